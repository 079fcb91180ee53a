/*
 * Holds the process-wide Context and default SharedPreferences, set in onCreate, and offers static
 * helpers that read them: package info, elapsed-time checks stored in preferences, formatted
 * styled text, forced crashes, main-thread dispatch, opening a store page, and a toast wrapper.
 * onCreate must have run before any helper or Toast is used, because context and prefs stay null
 * until then. Toast reuses one platform toast per key, so repeated messages replace each other
 * instead of queueing.
 */
package com.belvonor.android;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {
	/**
	 * Log tag used by onCreate and cantHappen.
	 */
	final static String tag = "belvonor.android";

    /**
     * Assigned only in onCreate; every static helper and Toast reads it.
     */
    static Context context;
    /**
     * Shared settings store, also read and written by AutoCorrectSettings.
     */
    static SharedPreferences prefs;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
		Log.d(tag, "Application.onCreate");
    	
    	App.context = this;
        
		// load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs after prefs is assigned because setDefaultPref reads it.
		setDefaultPrefs();
    }
    
	public void setDefaultPrefs() {
    	new PreferenceManager(this);
    	
    	setDefaultPref("number_keys", false);
    	setDefaultPref("arrow_keys", true);
		setDefaultPref("split", false);
    }

    private void setDefaultPref(String key, boolean defaultValue) {
    	// Writes only when the key is absent, so a value the user already chose is kept; apply
    	// saves asynchronously.
    	if (!prefs.contains(key))
    		prefs.edit().putBoolean(key, defaultValue).apply();
    }

	public static PackageInfo getPackageInfo() {
		return getPackageInfo(0);
	}
	
    public static PackageInfo getPackageInfo(int flags) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name is looked up, and a failure becomes an unchecked Error so
            // callers need no try block.
            throw new Error(e);
        }
        return pi;
    }
    
    /**
     * Returns true when more than the given seconds have passed since the time stored under key;
     * it never updates that time itself, so callers call resetInterval after acting. With no
     * stored time it stores now and returns defaultToTrue. Example: stored 100000 ms, now 170000
     * ms, seconds 60 gives 70000 > 60000, so true.
     */
    public static boolean checkInterval(String key, int seconds, boolean defaultToTrue) {
        long currentTime = System.currentTimeMillis();
        long lastTime = prefs.getLong(key, -1);
        
        if (lastTime == -1) {
        	resetInterval(key);
        	return defaultToTrue;
        }
        
        return (currentTime - lastTime > seconds * 1000);
    }
    
    public static void resetInterval(String key) {
        long currentTime = System.currentTimeMillis();
        // commit writes synchronously, so a following checkInterval sees the new time.
        prefs.edit().putLong(key, currentTime).commit();
    }
    
	/**
	 * Converts the styled resource text to HTML, runs String.format on that HTML so bold and other
	 * spans survive, then parses it back; params are therefore placed inside HTML before parsing.
	 */
	public static Spanned getText(int resId, Object... params) {
		return Html.fromHtml(String.format(Html.toHtml(new SpannedString(
				context.getText(resId))), params));
	}

    public static String concatSentences(String s1, String s2) {
    	return s1 + " " + s2;
    }
    
    public static void cantHappen(Throwable t) {
    	new Toast(R.string.cant_happen).setDuration(Toast.LENGTH_LONG).show();
    	Log.e(App.tag, "Can't happen", t);
    }
    
    public static void crash(String msg) {
    	crash(msg, null);
    }
    
    public static void crash(Throwable t) {
    	crash(null, t);
    }
	
    /**
     * With no message, the Throwable's text is used. On the main thread the runnable runs inline
     * and throws there, so the final throw is not reached; on another thread the Error is also
     * posted to the main looper, so the app fails even if the caller catches it.
     */
    public static void crash(String msg, Throwable t) {
    	msg = msg == null ? t.toString() : msg;
    	final Error err = new Error(msg, t);
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			throw err;
    		}
    	});
    	throw err;
    }

    /**
     * On the main thread the runnable runs synchronously before return; otherwise it is queued and
     * runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
    	Looper looper = Looper.getMainLooper();
    	
    	if (looper.getThread() == Thread.currentThread())
    		runnable.run();
		else
    		new Handler(looper).post(runnable);
    }
    
    public static void launchGooglePlay(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		// NEW_TASK lets a non-Activity context start the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
        	// Shown when no installed app handles market: URIs.
        	new Toast(R.string.market_unavailable).setDuration(Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Builder for toasts keyed by text by default; show reuses a cached platform toast for the
     * same key, so a rapid repeat updates the visible toast rather than stacking a new one.
     */
    public static class Toast {
    	private static final long TOAST_TIMEOUT = 60000;
    	/**
    	 * sLastToast and sCache are touched only inside show's runnable, which runs on the main
    	 * thread.
    	 */
    	private static long sLastToast = 0;
    	private static Map<String, android.widget.Toast> sCache =
    			new HashMap<String, android.widget.Toast>();

    	public final static int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    	public final static int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;
    	

    	private String mText;
    	private String mKey;
    	private int mDuration;
    	
    	public Toast(int textId, Object... params) {
    		// Formats the string resource with params; the result is also the default key.
    		this(context.getString(textId, params));
    	}
    	
    	public Toast(String text) {
    		setText(text).setKey(text).setDuration(LENGTH_SHORT);
    	}
    	
    	public Toast setText(String text) {
    		mText = text;
    		return this;
    	}
    	
    	public Toast setKey(String key) {
    		mKey = key;
    		return this;
    	}

    	public Toast setDuration(int duration) {
    		mDuration = duration;
    		return this;
    	}
    	
		void show() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// force a new toast after a minute
					long now = System.currentTimeMillis();
					// The cache is cleared if more than TOAST_TIMEOUT ms passed since the last
					// toast, e.g. last at 0 and now at 61000.
					if (now - sLastToast > TOAST_TIMEOUT)
						sCache.clear();
					
					android.widget.Toast toast = sCache.get(mKey);
					if (toast == null) {
						toast = android.widget.Toast.makeText(context, mText, mDuration);
						sCache.put(mKey, toast);
					}
					// Text and duration are reapplied because a cached toast under a custom key
					// may hold an earlier message.
					toast.setText(mText);
					toast.setDuration(mDuration);
					toast.show();
					
					sLastToast = now;
				}
			});
		}
    }
}
