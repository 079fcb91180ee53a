/*
 * Builds a usage report as nested JSON, posts it to a configured URL, and keeps the interaction
 * counters that the report includes. Counters live in App.prefs under the Count constant names:
 * inc bumps one, reset removes all of them, and build reads each one present through putIfSet.
 * build gathers app, licensing, device, setting, language and counter values by dotted paths,
 * which put turns into nested objects, and send(String) posts the text. TextEntryState reads and
 * writes the same Count keys, and its saveStats triggers send().
 */
package com.belvonor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.belvonor.engine.Engine;
import com.belvonor.engine.BelvonorException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Stats {
	/**
	 * Sent as report.version in every built report.
	 */
	public static final int FORMAT_VERSION = 10;
	/**
	 * Preference key of a boolean that TextEntryState reads with a default of true, so reports go
	 * out unless it is stored as false.
	 */
	public static final String REPORTS_ENABLED = "reports_enabled";
	/**
	 * Preference keys copied into the report under setting.<key>, each one only when it is present
	 * in preferences.
	 */
	public static final String[] SETTINGS = {
		"debug",
		"layout",
		"prediction",
		"turbo",
		"auto_correct",
		"sound_theme",
		"visual_theme",
	};

	/**
	 * Each constant's name is also its preference key; build turns the leading count_ into a
	 * count. path, so count_pick0 ends up as pick0 inside a count object.
	 */
	public enum Count {
		// interactions
		count_chars_in,
		count_chars_out,
		count_chars_deleted,
		count_autocomplete,
		count_bypass,
		count_pick0,
		count_pick1,
		count_pick2,
		count_pick3,
		count_pick_more,
		
		// 1-click access UI elements
		count_window_shown,
		count_keyboard_menu,
		count_keyboard_switch_language,
				
		// interactions from the activation screen
		count_activate,
		count_help,
		count_dict_editor,
	
		// interactions from the settings screen
		count_settings,
		count_learning,
		count_learning_gmail,
		count_learning_anything,
		count_learning_gmail_run,
		count_settings_language_group,
		count_settings_lang_add_remove,
		count_settings_check_lang_update,
		count_settings_backup_lang,
		count_settings_restore_lang,
		count_settings_restore_lang_run,
		count_settings_reset_lang,
		count_settings_reset_lang_run,
		count_settings_prediction_group,
		count_settings_auto_correct_settings,
		count_settings_layout_group,
		count_settings_ui_group,
		count_settings_sizes,
		count_settings_timings,
		count_sound_theme,
		count_visual_theme,
		count_settings_other_group,
		count_settings_licensing_settings,
		count_settings_demo_mode,
		;
	}

	public static void send() throws IOException {
		send(build());
	}

	/**
	 * Synchronized on the class, so two sends never overlap. Posts the text plus a trailing
	 * newline as text/plain. Any status other than 200 becomes an IOException, which is logged and
	 * rethrown like transport errors, and the connection is disconnected in every case.
	 */
	public synchronized static void send(String data) throws IOException {
		Log.i("belvonor.android", "Trying to send report");
		data += "\n";
		HttpURLConnection conn = (HttpURLConnection) new URL(
				App.context.getString(R.string.url_stats)).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain");
			OutputStream os = conn.getOutputStream();
			os.write(data.getBytes());
			int resp = conn.getResponseCode();
			if (resp != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code " + resp);
			}
			Log.i("belvonor.android", "Sent report");
		} catch (IOException e) {
			Log.w("belvonor.android", "Failed to send report", e);
			throw e;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Stores the current time in milliseconds as a decimal string; build reports it as
	 * app.install_time by parsing it back to a long.
	 */
	public static void resetDeviceID() {
		App.prefs.edit().putString("device_id",
				String.valueOf(System.currentTimeMillis())).commit();
	}

	public static String build() {
		JSONObject data = new JSONObject();
		put(data, "report.version", FORMAT_VERSION);
		put(data, "report.time", System.currentTimeMillis());

		{
			PackageInfo pi = App.getPackageInfo();
			put(data, "app.package", pi.packageName);
			put(data, "app.version", pi.versionName);
		}
		try {
			put(data, "app.developer.name",
					Licensing.getCertificate().getIssuerDN().getName());
			put(data, "app.developer.key", Licensing.getPublicKey());
		} catch (CertificateException e) {
			Log.e("belvonor.android", "Failed to get developer information", e);
		}

		// Creates the value on the first build, so the parse below has a number to read when none
		// was stored yet.
		if (!App.prefs.contains("device_id")) {
			resetDeviceID();
		}
		put(data, "app.install_time",
				Long.parseLong(App.prefs.getString("device_id", "")));

		put(data, "app.license.state", Licensing.getState().toString());
		putIfSet(data, "app.license.key", "unlock_code");

		put(data, "device.manufacturer", android.os.Build.MANUFACTURER.toLowerCase());
		put(data, "device.model", android.os.Build.MODEL);
		put(data, "device.abi", new JSONArray(Arrays.asList(android.os.Build.SUPPORTED_ABIS)));
		put(data, "device.os.version", android.os.Build.VERSION.RELEASE);
		{
			// Length takes the larger dimension and width the smaller, so the result does not
			// depend on orientation: 1080x1920 and 1920x1080 both give length 1920 and width 1080.
			WindowManager winMan = (WindowManager)App.context.getSystemService(Context.WINDOW_SERVICE);
			Display dis = winMan.getDefaultDisplay();
			int x = dis.getWidth();
			int y = dis.getHeight();
			put(data, "device.screen.resolution.length", Math.max(x, y));
			put(data, "device.screen.resolution.width", Math.min(x, y));
		}
		{
			Configuration config = App.context.getResources()
					.getConfiguration();
			put(data, "device.keyboard.type", config.keyboard);
			put(data, "device.locale.language", config.locale.getLanguage());
			put(data, "device.locale.country", config.locale.getCountry());
		}

		for (String setting : SETTINGS) {
			putIfSet(data, "setting." + setting, setting);
		}

		put(data, "language.installed", BelvonorActivate.getLangsInstalled());
		putIfSet(data, "language.current", "language");

		{
			// Only the sizes of the dumped user dictionary are reported; if the dump fails, both
			// counts are left out and the rest of the report is still built.
			Vector<Engine.WordDump> words = new Vector<>();
			Vector<Engine.AbbrevDump> abbrevs = new Vector<>();
			try {
				EngineWrapper.getEngine().dumpUserDict(words, abbrevs);
				put(data, "language.custom_words", words.size());
				put(data, "language.custom_abbrevs", abbrevs.size());
			} catch (BelvonorException e) {
				Log.e("belvonor.android", "Failed to get word and abbrev counts", e);
			}
		}

		// Counters that were never incremented have no preference entry, so they are omitted
		// rather than sent as zero.
		for (Count i : Count.values()) {
			String name = i.toString();
			putIfSet(data, name.replace("count_", "count."), name);
		}

		String text = null;
		try {
			// Indents with four spaces; if conversion fails, App.crash handles the error and text
			// stays null.
			text = data.toString(4);
		} catch (JSONException e) {
			App.crash(e);
		}
		return text;
	}

	/**
	 * Copies a preference value into the report only when the key exists, keeping its stored type;
	 * re-reads the whole preference map on every call.
	 */
	private static void putIfSet(JSONObject data, String path, String prefKey) {
		Map<String, ?> all = App.prefs.getAll();
		if (all.containsKey(prefKey)) {
			put(data, path, all.get(prefKey));
		}
	}

	// Stores val under a dotted path, creating nested objects as needed.
	private static void put(JSONObject data, String path, Object val) {
		// Every component but the last names a nested object, created when missing:
		// device.screen.resolution.length walks device, screen and resolution, then stores length
		// in the innermost one. If an intermediate key already holds a non-object, getJSONObject
		// throws and App.crash is called. A Collection value is wrapped in a JSONArray first.
		try {
			if (val instanceof Collection<?>) {
				val = new JSONArray((Collection<?>) val);
			}
			String[] comps = path.split("\\.");
			for (int i = 0; i < comps.length; i++) {
				String comp = comps[i];
				if (i < comps.length - 1) {
					if (!data.has(comp)) {
						data.put(comp, new JSONObject());
					}
					data = data.getJSONObject(comp);
				} else {
					data.put(comp, val);
				}
			}
		} catch (JSONException e) {
			App.crash(e);
		}
	}

	/**
	 * Reads the stored count with 0 as the default, writes it back plus one with a synchronous
	 * commit, and returns the new value; the first call for a counter returns 1.
	 */
	public static int inc(Count count) {
		int result = App.prefs.getInt(count.toString(), 0) + 1;
		App.prefs.edit().putInt(count.toString(), result).commit();
		return result;
	}

	/**
	 * Removes every counter key in one commit; other preferences such as settings and device_id
	 * stay.
	 */
	public static void reset() {
		SharedPreferences.Editor edit = App.prefs.edit();
		for (Count i : Count.values()) {
			edit.remove(i.toString());
		}
		edit.commit();
	}
}
