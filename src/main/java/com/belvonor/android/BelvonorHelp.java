/*
 * Shows a help or news page from the app's assets in a WebView and tracks whether the news page
 * has changed since the user last read it. reset picks the file from the launching intent or the
 * locale and loads it. When that file is the news page, reset stores a SHA-1 hash of the asset in
 * preferences, and isNewsUpdated compares the stored hash with a fresh one. In installer mode a
 * close button returns the user to the launcher.
 */
package com.belvonor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Activity to display help and news to the user.
 */
public class BelvonorHelp extends Activity
{
    public static final String EXTRA_FILENAME = "filename";

    /** Tag name for debug log */
    private static final String tag = "belvonor.android";

    /** Preferences key for the hash of the last read news */
    private static final String LAST_READ_NEWS = "last_read_help";

    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(tag, "BelvonorHelp.onCreate");
        setContentView(R.layout.help);

        wv = (WebView)findViewById(R.id.webview);
        WebSettings wsettings = wv.getSettings();
        // Skipping the cache makes each load read the asset again.
        wsettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        Intent intent = getIntent();
        boolean isInstaller = intent.getBooleanExtra("installer", false);
        if (isInstaller) {
            Log.d(tag, "Help: post-install");
            Button btnOK = (Button)findViewById(R.id.close_tutorial);
            btnOK.setVisibility(View.VISIBLE);
            btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(tag, "closing installer");
                    // If the launcher is already in the task, CLEAR_TOP drops the activities above
                    // it, and the gameover extra makes the launcher's onNewIntent finish it.
                    Intent i = new Intent(
                            getApplicationContext(), BelvonorLauncher.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("gameover", true);
                    startActivity(i);
                    finish();
                }
            });
        }

        reset();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets reset read the new filename extra instead of the one
        // the activity was first started with.
        setIntent(intent);
        reset();
    }

    private void reset() {
        Stats.inc(Stats.Count.count_help);

        String fn = getIntent().getStringExtra(EXTRA_FILENAME);
        if (fn == null)
            fn = helpFilename(this);
        wv.loadUrl("file:///android_asset/" + fn);

        if (fn.equals(newsFilename())) {
            onNewsViewed();
        }
    }

    public static void onNewsViewed() {
        App.prefs.edit().putString(LAST_READ_NEWS,
                                   getFileHash(newsFilename())).commit();
    }

    public static boolean isNewsUpdated() {
        try {
            return !App.prefs.getString(LAST_READ_NEWS, "").equals(
                    getFileHash(newsFilename()));
        } catch (ClassCastException cce) {
            return true;
        }
    }

    public static String helpFilename(Context context) {
        // For default language "fr" this yields "help/help-fr.html". Opening and closing the asset
        // only probes that it exists, and a missing file falls back to "help/help-en.html".
        String fn = helpFilename(Locale.getDefault().getLanguage());
        try {
            context.getAssets().open(fn).close();
            return fn;
        }
        catch (IOException ignore) {
            return helpFilename("en");
        }
    }

    private static String helpFilename(String lang) {
        return "help/help-" + lang + ".html";
    }

    private static String getFileHash(String fn) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[8192];
            int len;
            InputStream in = App.context.getAssets().open(fn);
            while ((len = in.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
            in.close();

            String hash = "";
            byte[] digest = md.digest();
            for (byte b : digest) {
                // Each digest byte becomes two uppercase hex digits, so the 20-byte SHA-1 digest
                // gives a 40-character string.
                hash += String.format("%02X", b);
            }
            return hash;
        }
        catch (Exception e) {
            Log.e(tag, "Failed to hash help file", e);
            return "";
        }
    }

    public static String newsFilename() {
        return "help/news.html";
    }
}
