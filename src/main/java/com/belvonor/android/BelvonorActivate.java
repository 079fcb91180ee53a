/*
 * Guides the user through installing and activating the input method in steps: enabling it,
 * choosing it as the default, downloading a language pack, and then handing over to a help screen.
 * onWindowFocusChanged chooses the step from the launching intent's extras and from the system's
 * input-method settings. Background tasks read a server listing of language packs, pick the newest
 * one compatible with the app's major version, and copy it into internal storage, recording
 * installed flags and versions in shared preferences. An alarm receiver reads those preferences
 * and, when a check is due, starts a service that looks for newer packs and posts a notification
 * that reopens this activity in upgrade mode. Each installer step is also queued to a stats
 * service that sends the steps in batches.
 */
package com.belvonor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One activity whose screen is rebuilt for each installer step. It reads the extras "debug",
 * "upgradelang", "lang" and "setchosen" from its current intent.
 */
public class BelvonorActivate extends ActionBarActivity {
	private static final String tag = "belvonor";
	// a lang version is the string in form yy.vvv where "yy" is the app major release number, eg. "14".
	// only langpacks whose "yy" equals the app major release number are compatible.

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmm", Locale.US);

	/**
	 * to pass multiple language packs from the on-server filelist to InstallTask
	 */
	private static class ServerFile {
		/**
		 * Used to build the asset file name dict.<langcode>-<version>.fxpn and the preference keys
		 * lang.installed.<langcode> and lang.version.<langcode>.
		 */
		String langcode;
		/**
		 * Dotted version string; major() takes the part before the first dot and compare() orders
		 * two of these numerically, piece by piece.
		 */
		String version;
		String url;			// remote url to download from, or null=local assets
		/**
		 * Looked up once, at construction, from langcode; it is used only for display text.
		 */
		String langname;
		public ServerFile(String langcode, String version, String url) {
			super();
			this.langcode = langcode;
			this.version = version;
			this.url = url;
			this.langname = Belvonor.getLanguageName(langcode);
		}
	}

	/**
	 * getLangLatest answers this code without going to the server: it returns an asset-backed
	 * ServerFile with version "<major>.000".
	 */
	public static final String EMPTY_LANG_CODE = "empty";


	/**
	 * Not stored anywhere; getState works it out from the system settings every time it is called.
	 */
	public enum State {
		DISABLED,  // Belvonor has just been installed, it isn't enabled yet anywhere.
		INACTIVE,  // User has enabled Belvonor but has not yet set it as default
		ACTIVE;    // User has set Belvonor as their default input method
	}

	/**
	 * Written by UpgradeCheckService after a successful server check. Removing it makes the alarm
	 * receiver fall back to a default date far in the past, so the next check is due at once.
	 */
	private static final String PREF_LAST_UPDATE_OK = "last_update";
	
	/**
	 * Returns info on the current state of the Belvonor installer to aid in user instruction.
	 */
	public static State getState(Context ctx) {
		// Enabled input methods are matched on both package name and service class, so another
		// app's service with the same class name does not count.
		String service = Belvonor.class.getName();
		ContentResolver cr = ctx.getContentResolver();
		// Holds the id of the current default input method; comparing it with the matched entry's
		// id is what separates ACTIVE from INACTIVE.
		String active = Settings.Secure.getString(cr, Settings.Secure.DEFAULT_INPUT_METHOD);
		InputMethodManager imm = (InputMethodManager)
				ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only enabled input methods are listed, so if no entry matches, the keyboard is not
		// enabled at all and the result is DISABLED.
		for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
			if (imi.getComponent().getPackageName().equals(ctx.getPackageName()) &&
					imi.getServiceName().equals(service)) {
				if (imi.getId().equals(active))
					return State.ACTIVE;
				else
					return State.INACTIVE;
			}
		}
		return State.DISABLED;
	}
	
	/**
	 * Installer step names in the order setState accepts them; setState stores each one under
	 * PREF_STATE.
	 */
	static final String START    = "start";
	static final String ENABLE   = "enable";
	static final String ACTIVATE = "activate";
	static final String LANGUAGE = "language";
	static final String DOWNLOAD = "download";
	static final String TUTORIAL = "tutorial";
	
	/**
	 * Once this key exists, setState records nothing more; it is set when the final step is
	 * reached.
	 */
	static final String PREF_INSTALLED = "installed";
	static final String PREF_STATE = "install_state";
	static final String PREF_INSTALL_DATE = "install_date";
	
	/**
	 * Records an installer step and queues a stats ping, but only when moving forward exactly one
	 * step. For example, with "enable" stored, setState(ACTIVATE) stores "activate" and pings; a
	 * second setState(ACTIVATE) finds "activate" rather than "enable" and returns. START matches
	 * none of the conditions, so it always passes; onCreate guards it with the installer_started
	 * flag instead.
	 */
	private void setState(final String state) {
		Log.d(tag, String.format("setState(%s)", state));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains(PREF_INSTALLED))
			return;
		String old = prefs.getString(PREF_STATE, "");
		// Each accepted state requires its predecessor to be stored. This keeps a repeated focus
		// change from re-sending the same step.
		if ((state.equals(ENABLE) && !old.equals(START)) || (state.equals(ACTIVATE) && !old.equals(ENABLE)) ||
				(state.equals(LANGUAGE) && !old.equals(ACTIVATE)) || (state.equals(DOWNLOAD) && !old.equals(LANGUAGE)) ||
				(state.equals(TUTORIAL) && !old.equals(DOWNLOAD))) {
			Log.d(tag, "already been in state " + state);
			return;
		}
		prefs.edit().putString(PREF_STATE, state).commit();
		Intent i = new Intent(getApplicationContext(), SendStats.class);  // send some online statistics about how many installs
		i.putExtra("state", state);
		startService(i);
	}

	/**
	 * Service which sends a stats packet to the stats server to collect stats about install popularity.
	 */
	public static class SendStats extends IntentService {
		public SendStats() {
			super("SendStats");
		}

		/**
		 * Shared between onHandleIntent and the sender thread. Vector synchronizes each single
		 * call, and new states are only ever appended at the end.
		 */
		static Vector<String> states = new Vector<String>();
		/**
		 * At most one sender thread exists at a time; it sets this back to null when it finishes.
		 */
		static Thread sendThread = null;
		/**
		 * Seconds since the epoch of the latest queued state; volatile so the sender thread sees
		 * each update.
		 */
		static volatile long stamp;

		@Override
		protected synchronized void onHandleIntent(Intent intent) {
			states.add(intent.getStringExtra("state"));
			stamp = System.currentTimeMillis()/1000;  // last added state timestamp
			if (sendThread == null) {
				sendThread = new Thread() {
					public void run() {
						while (true) {
							try {
								Thread.sleep(60);
							} catch (InterruptedException e) {}
							long t = System.currentTimeMillis()/1000;
							// The wait restarts whenever a new state moves stamp forward, so a
							// quick run through several steps is sent as one request.
							if (stamp+120 < t)
								break;
						}
						if (!states.isEmpty())
							send();
						sendThread = null;
						// Stops the service once the batch has been handled, whether or not the
						// send succeeded.
						stopSelf();
					}
				};
				sendThread.start();
			}
		} 

		/**
		 * Tries up to three times. Each attempt builds the path from a snapshot of the queue, so
		 * [start, enable] becomes "/start/enable" appended to the stats URL, and sends it as a
		 * POST. A 200 response ends the loop; other responses and IO errors sleep 30 milliseconds
		 * and retry.
		 */
		synchronized void send() {
			for (int n=0; n<3; n++) {
				try {
					String log = "";
					List<String> sent = new ArrayList<String>(states);
					for (String state: sent)
						log += "/" + state;
					String url = "http://stats-server.example/log" + log;
					Log.d("belvonor", url);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost request = new HttpPost(url);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						Log.d("belvonor", "send ok");
						// Removes only as many entries from the front as were in the snapshot, so
						// states appended while the request was running stay queued.
						states.subList(0, sent.size()).clear();
						break;  // ok
					} else {
						Log.e("belvonor", "send failed " + response.getStatusLine());
					}
				} catch (MalformedURLException e) { e.printStackTrace(); }
				  catch (IOException e)           { e.printStackTrace(); }
				try { Thread.sleep(30); } catch (InterruptedException e) {}
			}
		}

	}

	/**
	 * The activity's current background task. While it is non-null, onWindowFocusChanged leaves
	 * the screen alone. It is set by the MyAsyncTask constructor and cleared by onPostExecute or
	 * cancelThread.
	 */
	AsyncTask<?,?,?> thread = null;

	/**
	 * Background task that registers itself as the activity's current task.
	 */	
	private abstract class MyAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
		public MyAsyncTask() {
			super();
			// Registering in the constructor means the most recently created task replaces any
			// earlier one, and only that one can be cancelled by cancelThread.
			thread = this;
		}
	
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(tag, "thread was cancelled!");						
		}
	
		@Override
		protected void onPostExecute(C result) {
			super.onPostExecute(result);
			// Clearing the field is what lets the next focus change rebuild the screen after the
			// task finishes.
			thread = null;
		}
	}

	// thread: kills any running background thread and forgets it.
	private void cancelThread() {
		// cancel(true) also interrupts the worker; InstallTask additionally checks isCancelled
		// between buffer writes and stops copying.
		if (thread != null) {
			Log.d(tag, "cancelling thread");						
			thread.cancel(true);
			thread = null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(tag, String.format("%h BelvonorActivate.onDestroy", this));
		// Cancelling before teardown means the task's onCancelled runs instead of onPostExecute,
		// so no result callback works on this activity's views after it is destroyed.
		cancelThread();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, String.format("%h BelvonorActivate.onCreate", this));
		// installer_started makes the START step be recorded only the first time the installer
		// opens with this app data.
		if (!App.prefs.contains("installer_started")) {
			App.prefs.edit().putBoolean("installer_started", true).commit();
			setState(START);
		}
		super.onCreate(savedInstanceState);
		Stats.inc(Stats.Count.count_activate);
		
		setContentView(R.layout.activate);

		// Each spinner starts on the default value named in string resources.
		initSpinner(R.id.spnLang, R.array.language_codes, R.string.default_language_pack);
		initSpinner(R.id.spnLayout, R.array.layouts, R.string.default_keyboard_layout);
	}
	
	/**
	 * Sets the spinner's dropdown row layout and selects the index of the default string in the
	 * resource array. The spinner's adapter must already be an ArrayAdapter, since it is cast.
	 */
	private void initSpinner(int spn, int res, int defID) {
		Spinner s = (Spinner)findViewById(spn);
		ArrayAdapter<CharSequence> adapt = (ArrayAdapter<CharSequence>)s.getAdapter();
		adapt.setDropDownViewResource(R.layout.spinner_dropdown_large);
		String[] langs = getResources().getStringArray(res);
		String defLang = getString(defID);
		s.setSelection(Arrays.asList(langs).indexOf(defLang));
	}

	/**
	 * Debug screen: lists every pack on the server, with no version filter, as a force-install
	 * button. It also adds a button that runs UpgradeCheckService with the debug flag, which shows
	 * a toast when no updates are found.
	 */
	private void createDebug() {
		Log.d(tag, "createDebug");
		new MyAsyncTask<Void,Void,Vector<ServerFile>>() {
			@Override
			protected Vector<ServerFile> doInBackground(Void... args) {
				try {
					return getAllServerFiles();
				} catch (IOException e) {
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Vector<ServerFile> files) {
				super.onPostExecute(files);
				// null means getAllServerFiles threw an IOException.
				if (files == null) {
					downloadFailed();
				} else {
					Log.d(tag, "createDebug postexec");
					findViewById(R.id.main_container).setVisibility(View.GONE);
					findViewById(R.id.debug_container).setVisibility(View.VISIBLE);
					final LinearLayout list = (LinearLayout)findViewById(R.id.act_debug);
					list.setVisibility(View.VISIBLE);
					list.removeAllViews();
					
					Button b = new Button(BelvonorActivate.this);
					b.setText("Run background update check/notifier");
					b.setLayoutParams(new ViewGroup.LayoutParams(
				            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent notifyer = new Intent(getApplicationContext(), UpgradeCheckService.class);
							notifyer.putExtra("debug", true);
							startService(notifyer);						
						}						
					});
					list.addView(b);		
					
					for (final ServerFile f: files) {
						Button bb = new Button(BelvonorActivate.this);
						bb.setText(String.format("%s %s %s", getString(R.string.install), f.langname, f.version));
						bb.setLayoutParams(new ViewGroup.LayoutParams(
					            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						bb.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.d(tag, "force install of " + f.langcode + "-" + f.version);
								new App.Toast(R.string.installing_language).show();
								// This InstallTask's own onPostExecute only toasts on success and
								// hides the progress bar.
								new InstallTask() {
									@Override
									protected void onPostExecute(Boolean result) {
										if (result) {
											new App.Toast(R.string.lang_install_ok).show();
										}
										findViewById(R.id.actProgress).setVisibility(View.INVISIBLE);
									}									
								}.execute(f);
							}
						});
						list.addView(bb);
					}

					// Switches the theme, then hides the normal step header and action button so
					// only the debug list remains.
					setTheme(android.R.style.Theme_NoTitleBar);
					
					((Button)findViewById(R.id.btnActivate)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.tvHeader)).setVisibility(View.GONE);
				}
			}			
		}.execute();
	}
	
	/**
	 * Keeps everything before the first dot and parses it, so "14.003" gives 14. A string that
	 * does not start with digits makes Integer.valueOf throw NumberFormatException.
	 */
	private static int major(String version) {
		return Integer.valueOf(version.replaceFirst("\\..*", ""));
	}

	/**
	 * @return languages that are currently installed
	 */
	public static List<String> getLangsInstalled() {
		// A language counts as installed when InstallTask has set its lang.installed.<code> flag.
		List<String> installed = new ArrayList<String>();
		for (Belvonor.Lang l : Belvonor.getLanguages())
			if (App.prefs.getBoolean("lang.installed."+l.code, false)) {
				installed.add(l.code);
				Log.d(tag, String.format("lang %s-%s is installed", l.code, getLangVersion(l.code)));
			}
		return installed;
	}	
	
	/**
	 * @param langCode
	 * @return The version string for the installed language pack
	 */
	private static String getLangVersion(String langCode) {
		// null when the language was never installed; InstallTask writes this key together with
		// the installed flag.
		return App.prefs.getString("lang.version."+langCode, null);
	}

	/**
	 * @return all files matching language pack name format on the server
	 * @throws IOException on network problems
	 */
	private static Vector<ServerFile> getAllServerFiles() throws IOException {
		// Reads the listing page line by line and takes every href of the form
		// dict.<code>-<digits>.<digits>.fxpn. For example, href="dict.de-14.002.fxpn" gives code
		// de and version 14.002. Each download URL is the listing URL with the file name appended
		// directly. The same file listed twice yields two entries.
		Log.d(tag, String.format("Belvonor version is %s", App.getPackageInfo().versionName));
		Vector<ServerFile> files = new Vector<ServerFile>();
		final String url = App.context.getString(R.string.url_lang);
		Log.d(tag, String.format("Listing %s", url));
		// try-with-resources closes the reader on every exit; IOExceptions reach the caller, which
		// treats them as a network failure.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new URL(url).openStream()))) {
			String line;
			// [^-]+ stops at the first hyphen, so the code is everything between "dict." and that
			// hyphen.
			Pattern pattern = Pattern.compile("href=\"(dict\\.([^-]+)-(\\d+\\.\\d+).fxpn)\"");
			while ((line = reader.readLine())!=null) {
				Matcher matcher = pattern.matcher(line);
				while (matcher.find()) {
					String filename = matcher.group(1);
					String langcode = matcher.group(2);
					String version  = matcher.group(3);
					Log.d(tag, String.format("found %s lang=%s ver=%s", filename, langcode, version));
					files.add(new ServerFile(langcode, version, url + filename));
				}
			}
		}
		return files;
	}

	/**
	 * @param langcode
	 * @return file compatible with this appversion and highest version number among available
	 */
	private ServerFile getLangLatest(String langcode) throws IOException {
		// Returns the highest-versioned server pack for this language whose major matches the
		// app's major, or null when there is none. For example, with app major 14 and server
		// versions 13.009, 14.002 and 14.010, it picks 14.010. A null result reaches
		// GetLatestServerFile, which reports it like a network failure.
		Log.d(tag, String.format("getLangLatest(%s)", langcode));
		ServerFile best = null;
		final int major = major(App.getPackageInfo().versionName);
		// A null url makes InstallTask copy the pack from the app's assets instead of downloading
		// it.
		if (langcode.equals(EMPTY_LANG_CODE))
			return new ServerFile(langcode, Integer.toString(major)+".000", null);
		
		for (ServerFile f : getAllServerFiles())
			if (f.langcode.equals(langcode) && major(f.version)==major && (best==null || compare(f.version, best.version)>0))
				best = f;
		if (best == null) 
			Log.e(tag, "no language pack found!");
		else
			Log.d(tag, String.format("getLangLatest = %s", best.url));
		return best;
	}
	
	/**
	 * @return map from langcode -> version info for langpacks that can be upgraded on this device
	 * @throws IOException if the network fails
	 */
	private static Map<String, ServerFile> getDictUpgrades() throws IOException {
		Log.d(tag, String.format("getDictUpgrades"));
		// Maps each installed language to the newest compatible server version that is strictly
		// newer than the installed one. For example, with de 14.002 installed and de-14.005 and
		// de-14.003 on the server, the map holds de -> 14.005, whatever order the listing uses.
		Map<String, ServerFile> upgrades = new HashMap<String, ServerFile>();
		Vector<ServerFile> remote = getAllServerFiles();
		List<String> installed = getLangsInstalled();
		final int major = major(App.getPackageInfo().versionName);
		for (ServerFile f : remote) {
			Log.d(tag, String.format("filtering %s-%s", f.langcode, f.version));
			if (!installed.contains(f.langcode)) {
				Log.d(tag, "discarding: lang not installed");
				continue;
			}
			if (major(f.version) != major) {
				Log.d(tag, "discarding: incompatible version");
				continue;
			}
			// compare() sorts versions numerically, so an installed 14.010 beats a remote 14.9.
			if (compare(getLangVersion(f.langcode), f.version) >= 0) {
				Log.d(tag, "discarding: installed version is same or newer");
				continue;
			}
			// An entry already in the map is replaced unless it is strictly newer, so equal
			// versions keep the later listing entry.
			if (upgrades.containsKey(f.langcode) && compare(upgrades.get(f.langcode).version, f.version) > 0) {
				Log.d(tag, "discarding: already found higher");
				continue;
			}
			Log.d(tag, "adding " + f.langcode + "-" + f.version);
			upgrades.put(f.langcode, new ServerFile(f.langcode, f.version, f.url));
		}
		return upgrades;
	}

	private static boolean serverHasUpgrades() throws IOException {
		// Throws on network failure rather than answering false, so UpgradeCheckService can tell
		// "no upgrades" apart from "could not check".
		return !getDictUpgrades().isEmpty();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, especially in onWindowFocusChanged, see the new
		// extras instead of the ones the activity was first started with.
		Log.d(tag, "BelvonorActivate.onNewIntent");
		super.onNewIntent(intent);
		Stats.inc(Stats.Count.count_activate);
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Outside debug mode, Back moves the task to the background rather than finishing, so the
		// installer stays where it was while the user is in system settings.
		Boolean debug = getIntent().getBooleanExtra("debug", false);
		if (debug)
			super.onBackPressed();
		else
			moveTaskToBack(true);
	}
	
	/**
	 * Refreshes the installer screen for the current step whenever the activity gains focus.
	 */	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Rebuilds the screen each time the window gains focus, which includes returning from
		// system settings or the input method picker, so the step always reflects current system
		// state. Branches are checked in this order: debug, upgradelang, a known lang extra, then
		// the help steps chosen by getState.
		Log.d(tag, "BelvonorActivate.onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
				
		if (!hasFocus) {
			Log.d(tag, "lost focus");
			return;
		} else if (thread != null)
			return;
		
		// Shows a long reminder toast and opens the system input method settings.
		View.OnClickListener keyrem = new View.OnClickListener() {
			public void onClick(View v) {
				new App.Toast(R.string.act_back_reminder).setDuration(Toast.LENGTH_LONG).show();
				final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(intent);
			}
		};
		
		// Opens the system chooser so the user can make this keyboard the default.
		View.OnClickListener picker = new View.OnClickListener() {
			public void onClick(View v) {
				final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showInputMethodPicker();
			}
		};	
	
		// reset visibility of the main views
		findViewById(R.id.actProgress).setVisibility(View.GONE);
		findViewById(R.id.main_container).setVisibility(View.VISIBLE);
		findViewById(R.id.debug_container).setVisibility(View.GONE);
		
		// set up message and action button
		CharSequence msg = null;
		CharSequence btn = null;
		CharSequence hdr = null;
		TextView header = (TextView)findViewById(R.id.tvHeader);
		TextView text   = (TextView)findViewById(R.id.tvText);
		Button button   = (Button)findViewById(R.id.btnActivate);
		
		// keyrem is the default action; only the DISABLED step leaves it unchanged.
		View.OnClickListener action = keyrem;
		Intent intent = getIntent();
		Boolean debug = intent.getBooleanExtra("debug", false);
		Boolean upgradelang = intent.getBooleanExtra("upgradelang", false);
		final String argLang = intent.getStringExtra("lang");
		final Boolean argSetChosen = intent.getBooleanExtra("setchosen", false);
		
		if (debug) {
			Log.d(tag, "BelvonorActivate debug mode");
			hdr = getText(R.string.server_wait);
			createDebug();			
			// With btn null, the shared code at the end hides the action button; the upgrade
			// branch shows it again later from its task's onPostExecute.
			btn = null;
			action = null;
			msg = null;
		} else if (upgradelang) {
			Log.d(tag, "BelvonorActivate upgrade mode");
			hdr = getText(R.string.updates_wait);
			
			// Runs getDictUpgrades off the main thread. null means a network error, an empty map
			// means nothing to upgrade, and otherwise the packs are listed with an install button.
			new MyAsyncTask<Void,Void,Map<String, ServerFile>>() {   // check for newer lang packs
				@Override
				protected Map<String, ServerFile> doInBackground(Void... args) {
					try {
						return getDictUpgrades();
					} catch (IOException e) {
						return null;
					}
				}
				
				@Override
				protected void onPostExecute(final Map<String, ServerFile> upgrades) {
					super.onPostExecute(upgrades);
					if (upgrades == null) {
						Log.d(tag, "network error");
						downloadFailed();
					} else if (upgrades.isEmpty()) {
						Log.d(tag, "no upgrades");
						new Frag.Alert()
							.setMessage(R.string.lang_not_upgraded)
							.setNegative(R.string.ok, new Frag.Alert.Listener() {
								public void run(FragmentActivity a) {
									a.finish();
								}								
							})
							.show(getSupportFragmentManager());
					} else {
						Log.d(tag, "do upgrades");
						CharSequence msg;
						msg = getString(R.string.lang_updates_available);
						for (ServerFile f : upgrades.values())
							msg = msg + String.format("\n\n\t\t%s (%s)", f.langname, f.version);
						setTitle(getString(R.string.upgrade));
						text.setText(msg);
						text.setVisibility(View.VISIBLE);

						button.setVisibility(View.VISIBLE);
						button.setText(getString(R.string.install));
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// All upgrades go to one InstallTask, which spreads its progress
								// bar evenly across them.
								ServerFile[] files = upgrades.values().toArray(new ServerFile[]{});
								InstallTask install = new InstallTask() {
									@Override
									protected void onPostExecute(final Boolean result) {
										super.onPostExecute(result);
										if (!result)
											return;
										finish();
										new App.Toast(R.string.lang_upgraded).show();
									}
								};
								install.execute(files);
							}
						});
					}
				}	
			}.execute();
			btn = null;
			action = null;
			msg = null;
		} else if (argLang != null && Belvonor.hasLanguage(argLang)) {  // download one lang
			Log.d(tag, "download " + argLang);
			hdr = getText(R.string.installing_language);
			// Makes the next alarm-driven update check due at once.
			App.prefs.edit().remove(PREF_LAST_UPDATE_OK).commit();
			findViewById(R.id.btnActivate).setVisibility(View.GONE);
			// One-element array so the anonymous task can fill it and pass it to
			// InstallTask.execute.
			final ServerFile[] files = new ServerFile[1];
			
			GetLatestServerFile latest = new GetLatestServerFile(argLang) {
				@Override
				protected void onPostExecute(ServerFile latest) {
					super.onPostExecute(latest);
					if (latest == null)
						return;
					files[0] = latest;
					InstallTask install = new InstallTask() {
						@Override
						protected void onPostExecute(final Boolean result) {
							super.onPostExecute(result);
							if (!result)
								return;
							if (argSetChosen)
								App.prefs.edit().putString(LANGUAGE, argLang).commit();
							Toast.makeText(getApplicationContext(), getString(R.string.lang_install_ok), Toast.LENGTH_SHORT).show();
							// If any old per-language package apps are still installed, the user
							// is asked to remove them; otherwise the activity closes.
							if (isOldDictInstalled())
								removeOldLangPacks();
							else
								finish();
						}						
					};
					install.execute(files);
					thread = install;
				}
			};
			latest.execute();
			thread = latest;
			action = null;
			btn = null;
			msg = null;
		} else {
			// help steps 0, 1
			if (getState(this) == State.DISABLED) {
				setState(ENABLE);
				hdr = getText(R.string.act_enable);
				btn = getText(R.string.act_enable_instruct);
				msg = getText(R.string.act_enable_warning);
			} else if (getState(this) == State.INACTIVE) {
				setState(ACTIVATE);
				hdr = getText(R.string.act_activate);
				btn = getText(R.string.act_activate_button);
				action = picker;
				msg = null;
			} else {
				// From here on, the keyboard is the default input method.
				action = null;

				// Final step: records completion, stores the install date in dateFormat's form,
				// and offers the help screen.
				if (langSelectedAndInstalled()) {
					setState(TUTORIAL);
					// Setting PREF_INSTALLED stops setState from recording any further steps.
					App.prefs.edit().putBoolean(PREF_INSTALLED, true).commit();
					String saveDate = dateFormat.format(Calendar.getInstance().getTime());
					App.prefs.edit().putString(PREF_INSTALL_DATE, saveDate).commit();

					findViewById(R.id.btnActivate).setVisibility(View.INVISIBLE);
					Frag.Alert install_done = new Frag.Alert()
					.setMessage(R.string.belvonor_install_done)
					.setNegative(R.string.ok, new Frag.Alert.Listener() {
						@Override
						public void run(FragmentActivity a) {
							Intent intent = new Intent(a, BelvonorHelp.class);
							intent.putExtra("installer", true);
							a.startActivity(intent);
							a.finish();
						}
					});
					install_done.show(getSupportFragmentManager());
				} else {  // third step: download language
					// Removing the last-check time makes an update check due as soon as the alarm
					// receiver next runs.
					App.prefs.edit().remove(PREF_LAST_UPDATE_OK).commit();

					findViewById(R.id.selectLang).setVisibility(View.VISIBLE);
					setState(LANGUAGE);
					hdr = getText(R.string.act_download);
					btn = getText(R.string.download);
					
					// The DOWNLOAD step is recorded only when the button is pressed, not when the
					// screen is shown.
					action = new View.OnClickListener() {
						public void onClick(View v) {
							setState(DOWNLOAD);
							downloadLanguage();
						}
					};
				}
			}
		}
		
		// Shared for all branches: a null header keeps the previous text, a null message hides the
		// text view, and a null button label hides the button.
		if (hdr != null)
			header.setText(hdr);
		if (msg != null) {
			text.setText(msg);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE );
		}
		if (btn != null) {
			button.setText(btn);
			button.setOnClickListener(action);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Tries to determine the latest version of new package that the given language is compatible with.
	 * @param lang
	 */
	private class GetLatestServerFile extends MyAsyncTask<Void, Void, ServerFile> {
		/**
		 * Language code passed to getLangLatest on the worker thread.
		 */
		String lang;
		public GetLatestServerFile(String lang) {
			super();
			this.lang = lang;
		}
		@Override
		protected ServerFile doInBackground(Void... args) {
			try {
				return getLangLatest(lang);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}			
		@Override
		protected void onPostExecute(final ServerFile latest) {
			super.onPostExecute(latest);
			// Subclasses call super first and then return early on null, so the failure dialog
			// comes only from here.
			if (latest == null) {
				Log.d(tag, "getlanglatest fail");
				downloadFailed();
			}
		}
	}

	private class InstallTask extends MyAsyncTask<ServerFile, Integer, Boolean> {
		/**
		 * Each pack is written to this temporary file first and renamed into place only after the
		 * whole copy, so a partial download never replaces an installed dictionary.
		 */
		protected static final String DICT_TMP = "dict.part";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(tag, String.format("onPreExecute"));
			findViewById(R.id.btnActivate).setVisibility(View.GONE);
						
			ProgressBar pb = (ProgressBar)findViewById(R.id.actProgress);
			pb.setVisibility(View.VISIBLE);
			pb.setMax(100);
		}
				
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			ProgressBar pb = (ProgressBar)findViewById(R.id.actProgress);
			pb.setProgress(progress[0]);
		}

		/**
		 * Downloads files in to dict.xx.fxpn in internal storage and saves metadata
		 * @return true on success, false on failure
		 */
		@Override
		protected Boolean doInBackground(ServerFile... sfs) {
			// n counts packs already installed; it places each pack's progress within the whole
			// batch.
			int n = 0;
			for (ServerFile sf : sfs) {
				try {
					InputStream is;
					int length;
					// Asset copies have no known length; -1 turns off progress publishing below.
					if (sf.url == null) {
						Log.d(tag, "DownloadTask: copying from assets");
						String assetfile = String.format("dict.%s-%s.fxpn", sf.langcode, sf.version);
						is = App.context.getAssets().open(assetfile);
						length = -1;
					} else {
						Log.d(tag, String.format("DownloadTask: downloading from %s", sf.url));
						URL url = new URL(sf.url);
				        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				        urlConnection.connect();			        
				        // getContentLength returns -1 when the server sends no length, which also
				        // turns off progress updates.
				        length = urlConnection.getContentLength();
				        is = urlConnection.getInputStream();
					}
	
					File f = App.context.getFileStreamPath(DICT_TMP);
				    FileOutputStream os = App.context.openFileOutput(f.getName(), Context.MODE_PRIVATE);
				    int bLength;
				    byte[] buffer = new byte[1024];
				    int total = 0;
				    int prevPercent = 0;
				    try {
					    while ((bLength = is.read(buffer)) > 0) {
					    	// A cancelled task returns false, but the finally block still closes
					    	// both streams first.
					    	if (isCancelled())
					    		return false;
					    	total += bLength;
					        os.write(buffer, 0, bLength);
					        // Worked example with two packs: halfway through the second (n=1),
					        // lang_max=0.5, dict_max=0.5 and all_max=0.5, giving 0.5+0.25=0.75,
					        // which publishes 75.
					        float lang_max = (float)total/length;  // between 0 and 1, progress for this lang item
					        float dict_max = (float)n/sfs.length;  // between 0 and 1, progress for all langs
					        float all_max  = 1f/sfs.length;        // approx size of one of the dicts
					        float dict_prog = dict_max + lang_max*all_max;
					        int percent = Math.round(dict_prog*100);
					        // Publishes only when the rounded percent changes, so each pack causes
					        // at most about a hundred UI updates.
					        if (length != -1 && percent != prevPercent) {
								publishProgress(percent);
								prevPercent = percent;
							}
					    }
				    } finally {
				    	is.close();
				    	os.close();
				    }
								    
				    // Installed dictionaries live at dict.<langcode>.fxpn with no version in the
				    // name; the version is kept only in preferences.
				    File dest = App.context.getFileStreamPath(String.format("dict.%s.fxpn", sf.langcode));
				    Log.d(tag, String.format("DownloadTask: installing to %s", dest));
				    if (dest.exists())
				    	dest.delete();
				    if (!f.renameTo(dest))
				    	throw new IOException("Failed to rename dictionary file");
				    
				    // The installed flag and version are written together; getDictUpgrades depends
				    // on both being present.
				    SharedPreferences.Editor edit = App.prefs.edit();
				    edit.putBoolean("lang.installed." + sf.langcode, true);
				    edit.putString("lang.version." + sf.langcode, sf.version);
				    edit.commit();
				    
				    // The first pack installed becomes the selected language when none has been
				    // chosen yet.
				    if (!App.prefs.contains(LANGUAGE))
				    	App.prefs.edit().putString(LANGUAGE, sf.langcode).commit();
					
					// When the selected language's dictionary was just replaced, a running
					// keyboard instance is told to save and restart so it loads the new file.
					if (sf.langcode.equals(App.prefs.getString(LANGUAGE, null))) {
						Belvonor belvonor = Belvonor.getInstance();
						if (belvonor != null) {
							belvonor.saveAndRestart();
						}
					}

					Log.d(tag, "lang install done");
					n++;
				} catch (IOException e) {
					Log.e(tag, "Language install failed");
					e.printStackTrace();
					return false;
				}
			}
			
			return true;
		}
				
		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				long freeSpace = ((long)stat.getAvailableBlocks()) * ((long)stat.getBlockSize());
				Log.d(tag, String.format("freespace=%d", freeSpace));
				if (freeSpace < 1024*1024) {
					Frag.Alert fail_freespace = new Frag.Alert()
					.setMessage(R.string.fail_freespace)
					.setNegative(R.string.ok, new Frag.Alert.Listener() {
						@Override
						public void run(FragmentActivity a) {
							((BelvonorActivate)a).restart();
						}
					});
					fail_freespace.show(getSupportFragmentManager());		
				} else {
					downloadFailed();
				}
				File dest = getApplication().getFileStreamPath(DICT_TMP);
				if (dest.exists())
					dest.delete();				
			}
		}		
	}

	/**
	 * Shown for network and listing failures. Cancel finishes the activity; the retry button is
	 * given a null listener.
	 */
	private void downloadFailed() {
		new Frag.Alert()
		.setMessage(R.string.download_fail)
		.setPositive(R.string.retry, null)
		.setNegative(R.string.cancel, new Frag.Alert.Listener() {
			@Override
			public void run(FragmentActivity a) {
				a.finish();
			}
		})
		.show(getSupportFragmentManager());				
	}

	/**
	 * Relaunches with the same intent, so the next focus change re-evaluates the step from fresh
	 * preferences.
	 */
	private void restart() {
		Log.d(tag, "Activate.restart()");
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}


	/**
	 * Service to check if a newer dictionary is available for installed language packs.
	 * @see AlarmReceiver
	 */
	public static class UpgradeCheckService extends IntentService {
		public UpgradeCheckService() {
			super("UpgradeCheckService");
		}

		/**
		 * A fixed id, so a newer upgrade notification replaces an older one instead of stacking.
		 */
		private static final int NOTIFY_UPGRADE = 3;  // GmailDownload uses 1 and 2
		/**
		 * Created in onCreate on the main thread so the worker thread in onHandleIntent can post
		 * toasts to it.
		 */
		Handler handler;
		
		@Override
		public void onCreate() {
			super.onCreate();
			handler = new Handler();
		}
		
		private void sendUpgradeAvailableNotification() {
			// The upgradelang extra makes the activity open in upgrade mode when the notification
			// is tapped.
			Intent upgrade = new Intent(this, BelvonorActivate.class);
			upgrade.putExtra("upgradelang", true);
			Notification n = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.ime_name))
				.setContentText(getString(R.string.lang_updates_notify))
				.setSmallIcon(R.drawable.belvonor_icon_32)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, upgrade, 0))
				.build();
			NotificationManagerCompat.from(this).notify(NOTIFY_UPGRADE, n);
		}
		
		/**
		 * Background service which checks if an upgraded language pack is available.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			// Makes up to three attempts, sleeping a minute after each IOException. Any successful
			// check, with or without upgrades, records PREF_LAST_UPDATE_OK, which puts off the
			// next check for seven days. If all three attempts fail, nothing is recorded, and the
			// alarm receiver may try again an hour after its last attempt.
			Log.d(tag, "IntentService.onHandleIntent");
			
			int n = 0;
			boolean debug = intent.getBooleanExtra("debug", false);
			while (n < 3) {
				try {
					Log.d(tag, "trying upgrade check connect");
					if (serverHasUpgrades()) {
						sendUpgradeAvailableNotification(); 
					} else if (debug) {
						handler.post(new Runnable() {
							@Override public void run() {
								Toast.makeText(UpgradeCheckService.this.getApplicationContext(), "no updates", Toast.LENGTH_LONG).show();
							}					
						});
					}
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// A fresh SimpleDateFormat with the same pattern is used on this worker
					// thread, because SimpleDateFormat instances are not thread-safe and
					// dateFormat is shared.
					prefs.edit().putString(PREF_LAST_UPDATE_OK, new SimpleDateFormat(dateFormat.toPattern(), Locale.US).format(new Date())).commit();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					n += 1;
					try {
						Log.d(tag, "sleeping...");
						Thread.sleep(60*1000);
					} catch (InterruptedException e1) {}
				}
			}
			Log.d(tag, "IntentService.onHandleIntent done");
			stopSelf();
		}
	}

	private static final String PREF_LAST_UPDATE_TRY = "last_update_try";
	
	/**
	 * Starts UpgradeCheckService when a network connection is present and an update check is due.
	 * 
	 * These prefs fields are used:
	 * 		LANGUAGE - used to determine if the user has a language activated yet
	 * 		PREF_LAST_UPDATE_OK  - date when we last succesfully queried the server for new language packs
	 * 		PREF_LAST_UPDATE_TRY - date when we tried to query the server
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Log.d(tag, "AlarmReceiver.onReceive");

	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	if (prefs.getString(LANGUAGE, null) == null) {
	    		Log.d(tag, "lang not set");
	    		return;
	    	}		    	
	    	
	    	ConnectivityManager cm =
	            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    boolean isConnected = activeNetwork!=null && activeNetwork.isConnectedOrConnecting();
		        
	    	if (!isConnected) {
	    		Log.d(tag, "no internet connection");
	    		return;
	    	}
	    	
	    	try {
	    		// only check every 7 days, and try at most once an hour
	    		Calendar lastUpdateOK = Calendar.getInstance();
	    		Calendar  timeForUpdate = Calendar.getInstance();
	    		Calendar now = Calendar.getInstance();
	    		// The default lies far in the past, so a missing value means a check is due.
	    		String lastStr = prefs.getString(PREF_LAST_UPDATE_OK, "20000101 0000");
	    		Log.d(tag, String.format("last ok update check was %s", lastStr));
	    		lastUpdateOK.setTime(dateFormat.parse(lastStr));
	    		timeForUpdate.setTime(lastUpdateOK.getTime());
	     	    // Seven days after the last successful check; for example, if the last success was
	     	    // three days ago, now is still before this time and the method returns.
	     	    timeForUpdate.add(Calendar.DATE, 7);
				Log.d(tag, String.format("next update due after %s", dateFormat.format(timeForUpdate.getTime())));
				Log.d(tag, String.format("it is now %s", dateFormat.format(now.getTime()))); 

		    	if (now.before(timeForUpdate)) {
		    		Log.d(tag, "this is not update time");
		    		return;
		    	}

	    		// check if <1h since last try
	    		Calendar shouldTry = Calendar.getInstance();
		    	String lastTry = prefs.getString(PREF_LAST_UPDATE_TRY, "20000101 0000");
				shouldTry.setTime(dateFormat.parse(lastTry));
				// The one-hour guard on attempts keeps repeated broadcasts from starting a new
				// check while recent attempts are failing.
				shouldTry.add(Calendar.HOUR, 1);
				if (now.before(shouldTry)) {
					Log.d(tag, "<1hr since last attempt, skipping");
					return;   // we tried recently, do nothing
				}
				
				String date = dateFormat.format(now.getTime());
	    	    // The attempt time is stored before the service starts, so broadcasts within the
	    	    // next hour are skipped even if this check never finishes.
	    	    prefs.edit().putString(PREF_LAST_UPDATE_TRY, date).commit();
				Log.d(tag, "starting UpgradeCheckService");
			    context.startService(new Intent(context, UpgradeCheckService.class));
			} catch (ParseException e) {
				e.printStackTrace();
				// delete the stored dates
				prefs.edit().remove(PREF_LAST_UPDATE_OK).commit();
				prefs.edit().remove(PREF_LAST_UPDATE_TRY).commit();
				throw new RuntimeException(e);
			}			
	    }
	}

	/**
	 * Returns true if the language defined in the LANGUAGE pref is installed.
	 */
	static public boolean langSelectedAndInstalled() {
		// With no LANGUAGE pref, the lookup key holds "null" as text and reads as not installed
		// unless that key was set.
		return langInstalled(App.prefs.getString(LANGUAGE, null));
	}

	static public boolean langInstalled(String code) {
		// True only after InstallTask has stored the pack for this code.
		return App.prefs.getBoolean("lang.installed."+code, false);
	}
	

	public static Dialog getInstallLangDialog(final Context context) {
		// OK starts this activity in a new task, since the context may not be an activity, passing
		// the selected language so the single-language download branch runs.
		AlertDialog.Builder builder = Belvonor.newAlertBuilder(context);
		builder.setMessage(context.getString(R.string.download_new_dict));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent activate = new Intent(context, BelvonorActivate.class);
						activate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						String lang = App.prefs.getString(LANGUAGE, null);
						if (lang != null)
							activate.putExtra("lang", lang);
						context.startActivity(activate);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//////// removing old langpacks
	
	/**
	 * Asks the user to uninstall the old language pack apps.
	 */
	public void removeOldLangPacks() {
		// Shows one dialog; OK opens the system uninstall screen for each old package found, then
		// finishes the activity.
		Log.d(tag, "removeOldLangPacks");
		final Vector<String> oldDicts = getOldDicts();
		Log.d(tag, "attempting to remove old language packs");
		AlertDialog.Builder alert = Belvonor.newAlertBuilder(this);
		alert.setMessage(getString(R.string.oldlang_uninstall));
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				for (String appName : oldDicts) {
					Log.d(tag, String.format("uninstalling %s", appName));
					Uri packageUri = Uri.parse("package:" + appName);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
					uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(uninstallIntent);
				}
				finish();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private boolean isOldDictInstalled() {
		return getOldDicts().size() > 0;
	}

	private Vector<String> getOldDicts() {
		// Asks the package manager about three fixed package names; NameNotFoundException means
		// that package is absent.
		Vector<String> oldDicts = new Vector<String>();
		String[] old = {"en.us", "en.uk" , "de"};
		for (String oldn : old) {
			try {
				String name = "com.belvonor.android.dict." + oldn;
				getPackageManager().getPackageInfo(name, 0);
				oldDicts.add(name);
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return oldDicts;		
	}
	
	
	
	///////////////////////////////////////////////////
	//////////// version comparison
	public static String normalisedVersion(String version) {
	    return normalisedVersion(version, ".", 4);
	}

	public static String normalisedVersion(String version, String sep, int maxWidth) {
	    // Splits on the literal separator and right-aligns each piece in maxWidth characters with
	    // leading spaces, so plain string comparison orders numbers correctly. For example, "14.2"
	    // gives "  14   2" and "14.10" gives "  14  10"; "   2" sorts before "  10" because a
	    // space sorts before '1'. Pieces longer than maxWidth are not cut.
	    String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
	    StringBuilder sb = new StringBuilder();
	    for (String s : split) {
	        sb.append(String.format("%" + maxWidth + 's', s));
	    }
	    return sb.toString();
	}

	private static int compare(String v1, String v2) {
	    // Returns a negative, zero or positive value, like String.compareTo, after normalising
	    // both versions to four-character pieces.
	    String s1 = normalisedVersion(v1);
	    String s2 = normalisedVersion(v2);
	    return s1.compareTo(s2);
	}
	
	/**
	 * Saves the chosen layout, maps the spinner position onto the language_codes array (their
	 * order must match), then fetches the newest compatible pack, installs it, selects it and
	 * restarts the activity.
	 */
	private void downloadLanguage() {
		TextView hdr = (TextView)findViewById(R.id.tvHeader);
		hdr.setText(getString(R.string.installing_language));
		getWindow().findViewById(R.id.selectLang).setVisibility(View.GONE);
		getWindow().findViewById(R.id.btnActivate).setVisibility(View.GONE);
		Spinner layoutSpn = (Spinner)getWindow().findViewById(R.id.spnLayout);
		String layout = (String)layoutSpn.getSelectedItem();
		App.prefs.edit().putString("layout", layout).commit();
		final Spinner spn = (Spinner)getWindow().findViewById(R.id.spnLang);
		int pos = spn.getSelectedItemPosition();
		// Stops without starting any task when nothing is selected; the header has already been
		// changed to the installing message.
		if (pos == Spinner.INVALID_POSITION) {
			Log.e(tag, "no language selected");
			return;
		}
		String[] langArray = getResources().getStringArray(R.array.language_codes);
		final String code = langArray[pos];
		Log.d(tag, "selected " + code);
		
		new GetLatestServerFile(code) {
			@Override
			protected void onPostExecute(final ServerFile latest) {
				super.onPostExecute(latest);	
				if (latest == null)
					return;				
				new InstallTask() {
					@Override
					protected void onPostExecute(final Boolean result) {
						super.onPostExecute(result);
						if (!result)
							return;
						// Always selects the chosen code, even when InstallTask already chose
						// another language earlier because none had been selected yet.
						App.prefs.edit().putString(LANGUAGE, code).commit();
						restart();
					}
				}.execute(new ServerFile[]{latest});					
			}						
		}.execute();
	}
}
