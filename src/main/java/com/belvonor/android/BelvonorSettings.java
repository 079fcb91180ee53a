/*
 * Runs the settings screen: it loads the preference tree from XML, adds one install checkbox per
 * language, keeps the summaries of theme, licensing and list preferences current, and routes
 * preference clicks to installs, uninstalls, backups and unlocks. As a shared-preference listener
 * it reverts a choice of a language that is not installed and offers to install it through a
 * dialog. An unlock code is accepted at once if it is in the offline set, otherwise it is checked
 * by an UnlockTask that posts to a server and reports back through onPostExecute. The task
 * survives rotation through the non-configuration instance. Export and import results are stored
 * in onActivityResult and handled in the next onResume.
 */
package com.belvonor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belvonor.engine.BelvonorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BelvonorSettings extends PreferenceFragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  /**
   * Keys whose summary shows the current value. The theme keys and the licensing status are
   * seeded here, and every list preference found in onCreate is added to them.
   */
  private Set<String> autoSummaryKeys = new HashSet<String>(Arrays.asList(new String[] {
    "sound_theme", "visual_theme", LICENSING_STATUS
  }));
  /**
   * True while the current intent has not been acted on; onResume navigates once and clears it,
   * onNewIntent sets it again, so later resumes keep the screen the user is on.
   */
  boolean newIntent = true;
  
  public static final String EXTRA_KEY = "key";
  /**
   * FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-activity context; the key goes under
   * EXTRA_KEY and onResume passes it to clickPref to open that screen or click that preference.
   */
  public static void launch(Context context, String key) {
    Intent intent = new Intent(context, BelvonorSettings.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(EXTRA_KEY, key);
    context.startActivity(intent);
  }
  
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Stats.inc(Stats.Count.count_settings);
    
    // The tree must be loaded before findPreference below, or the add/remove group would not be
    // found.
    addPreferencesFromResource(R.xml.prefs);
    
    PreferenceGroup addremove = (PreferenceGroup)findPreference(LANG_ADD_REMOVE);
    // Keeps the checkboxes in the order getLanguages returns them.
    addremove.setOrderingAsAdded(true);
    for (Belvonor.Lang lang: Belvonor.getLanguages()) {
      CheckBoxPreference installPref = new CheckBoxPreference(getPreferenceManager().getContext());
      installPref.setTitle(lang.name);
      // The pattern "lang.installed.<code>" is shared with refreshLang, langInstalled, uninstall
      // and the click handler; code "de" gives "lang.installed.de".
      String key = "lang.installed." + lang.code;
      installPref.setKey(key);
      installPref.setDefaultValue(false);
      addremove.addPreference(installPref);
    }
    
    // Collect the keys of all list preferences so their summaries show the chosen value
    makeListPrefsAutoSummary(rootScreen);
    
    // Registered here and unregistered in onDestroy; callbacks refresh summaries and guard the
    // chosen language.
    App.prefs.registerOnSharedPreferenceChangeListener(this);
    // An unlock request still running after a rotation reports to this screen.
    unlockTask = (UnlockTask)getLastCustomNonConfigurationInstance();
    if (unlockTask != null) {
      // Points the surviving task at this new instance so its onPostExecute dismisses the dialog
      // and updates the screen that is now shown.
      unlockTask.screen = this;
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so onResume reads the new extras rather than the ones this
    // activity was started with.
    setIntent(intent);
    newIntent = true;
  }
  
  private static final String STATE_PREV_LANG = "belvonor:prevLang";
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // prevLang is kept across recreation so a later revert of the language choice still has the
    // last installed language.
    outState.putString(STATE_PREV_LANG, prevLang);
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    prevLang = savedInstanceState.getString(STATE_PREV_LANG);
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return unlockTask;
  }
  @Override
  protected void onResume() {
    super.onResume();
    // Gates the language check in onSharedPreferenceChanged, so language changes written while
    // this screen is in the background are not reverted.
    visible = true;
    
    // Values may have changed while paused, so every tracked summary is redrawn.
    for (String key : autoSummaryKeys) {
      updateSummary(key);
    }
    
    if (newIntent) {
      newIntent = false;
      
      // Navigation from the previous intent is discarded before jumping to the requested place.
      screenStack.clear();
      
      Bundle extras = getIntent().getExtras();
      String key = null;
      if (extras != null) {
        key = extras.getString(EXTRA_KEY);
      }
      // A key sends clickPref searching the whole tree; without one the root screen is shown.
      if (key != null) {
        clickPref(key);
      }
      else {
        setPreferenceScreen(rootScreen);
      }
    }
    
    // Install flags and versions may have changed in another activity, so the checkboxes are
    // re-synced on every resume.
    refreshLang();
    
    // onActivityResult only stores the result; it is handled here so the export or import runs
    // with the activity resumed, and only results with RESULT_OK reach this point.
    if (activityResult != null) {
      if (activityResult.requestCode == REQUEST_EXPORT) {
        Export.exportResult(this, activityResult.data);
      }
      else if (activityResult.requestCode == REQUEST_IMPORT) {
        Export.importResult(this, activityResult.data);
      }
      // Cleared so each result is handled once, not again on the next resume.
      activityResult = null;
    }
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Refreshing again when focus returns covers changes made while a dialog or other window was
    // on top.
    if (hasFocus) {
      refreshLang();
    }
  }
  
  /**
   * For each language the checkbox takes the "lang.installed.<code>" flag and the summary shows
   * "lang.version.<code>"; a stored version "3" gives the version label followed by "3", and a
   * missing version gives an empty summary.
   */
  private void refreshLang() {
    for (Belvonor.Lang lang: Belvonor.getLanguages()) {
      final String key = "lang.installed." + lang.code;
      // The cast relies on onCreate having added a checkbox for every language that getLanguages
      // returns.
      CheckBoxPreference installed = (CheckBoxPreference)rootScreen.findPreference(key);
      installed.setChecked(App.prefs.getBoolean(key, false));
      
      String version = App.prefs.getString("lang.version." + lang.code, "");
      if (version.length() > 0) {
        version = String.format("%s %s", getString(R.string.version), version);
      }
      installed.setSummary(version);
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    visible = false;
  }
  
  @Override
  protected void onDestroy() {
    // Unregistered before teardown so no change callback reaches a destroyed screen.
    App.prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }
  
  public static final String DEMO_MODE = "demo_mode";
  public static final String LONG_PRESS_DELAY = "long_press_delay";
  public static final String AUTO_CORRECT = "auto_correct";
  public static final String AUTO_CORRECT_RESOLUTION = "auto_correct_resolution";
  public static final String AUTO_CORRECT_RADIUS = "auto_correct_radius";
  public static final String AUTO_CORRECT_WEIGHT = "auto_correct_weight";
  public static final String KEYTEXT_SCALE = "keytext_scale";
  public static final String KEYHEIGHT_PORTRAIT = "keyheight_portrait";
  public static final String KEYHEIGHT_LANDSCAPE = "keyheight_landscape";
  public static final String ALT_KEYTEXT_SCALE = "altkeytext_scale";
  public static final String PREDICTION_ROWS_EXTRA = "prediction_lines_extra";
  public static final String PREDICTION_ROWS = "prediction_lines";
  public static final String PREDICTION_SCALE = "prediction_scale";
  public static final String LICENSING = "licensing_settings";
  public static final String PREDICTION = "prediction";
  public static final String TURBO = "turbo";
  public static final String LANGUAGE = "language";
  public static final String LANG_ADD_REMOVE = "lang_add_remove";
  public static final String LICENSING_STATUS = "licensing_status";
  public static final String LAYOUT = "layout";
  
  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    String key = preference.getKey();
    
    try {
      // The counter name is built from the key, so "reset_lang" counts under
      // count_settings_reset_lang; keys with no matching enum constant make valueOf throw and are
      // not counted.
      Stats.inc(Stats.Count.valueOf("count_settings_" + key));
    }
    catch (IllegalArgumentException e) {}
    
    // Before a sub-screen opens, the summaries of its direct children that are tracked are
    // refreshed; returning false leaves the click unconsumed.
    if (preference instanceof PreferenceScreen) {
      PreferenceScreen screen = (PreferenceScreen)preference;
      for (int i = 0; i < screen.getPreferenceCount(); i++) {
        Preference prefOnScreen = screen.getPreference(i);
        if (prefOnScreen.getKey() != null && autoSummaryKeys.contains(prefOnScreen.getKey())) {
          updateSummary(prefOnScreen.getKey());
        }
      }
      return false;
    }
    
    if (key == null) return false;
    
    if (key.equals(LANGUAGE)) {
      // Remembers the current language before the list opens so a choice of an uninstalled
      // language can be undone; if the current one is itself not installed it becomes "", and the
      // listener then sees "" equal to prevLang and shows no dialog.
      prevLang = App.prefs.getString(LANGUAGE, "");
      if (!langInstalled(prevLang)) {
        prevLang = "";
        App.prefs.edit().putString(LANGUAGE, prevLang).commit();
      }
      return false;
    }
    else if (key.equals("upgrade_with_market")) {
      App.launchGooglePlay(this, "com.belvonor.android.pro");
    }
    else if (key.equals("upgrade_with_code")) {
      // PRO_CODE means a code is already stored, so the same entry offers its removal instead.
      if (Licensing.getState() == Licensing.State.PRO_CODE) {
        showDialog(DLG_REMOVE_CODE);
      }
      else {
        showDialog(DLG_UNLOCK_CODE);
      }
    }
    else if (key.equals("backup_lang")) {
      if (Licensing.getState() == Licensing.State.NONE) {
        Licensing.offerUpgrade(this);
      }
      else {
        // Only non-NONE states reach backup; the result comes back with REQUEST_EXPORT and is
        // handled in onResume.
        startActivityForResult(Export.exportIntent("fxpn"), REQUEST_EXPORT);
      }
    }
    else if (key.equals("restore_lang")) {
      if (Licensing.getState() == Licensing.State.NONE) {
        Licensing.offerUpgrade(this);
      }
      else {
        startActivityForResult(Export.importIntent(), REQUEST_IMPORT);
      }
    }
    else if (key.equals("reset_lang")) {
      // The dictionary is reset only after the positive button; a failure is logged and the screen
      // is left as is.
      new Frag.ConfirmedAlert()
        .setTitle(R.string.reset_lang)
        .setMessage(R.string.confirm_reset)
        .setPositive(R.string.confirm_reset_button, new Frag.Alert.Listener() {
          @Override public void run(FragmentActivity act) {
            try {
              Stats.inc(Stats.Count.count_settings_reset_lang_run);
              EngineWrapper.resetUserDict();
            }
            catch (BelvonorException e) {
              Log.e("belvonor.android", "Failed to reset dictionary", e);
            }
          }
        })
        .setNegative(R.string.cancel, null)
      .show(getSupportFragmentManager());
    }
    else if (key.startsWith("lang.installed.")) {
      Log.d("belvonor.android", "change install state");
      // makeInstalled is the value the checkbox now holds; installed state is judged by whether a
      // version is stored, not by the flag.
      final String lang = key.replace("lang.installed.", "");
      boolean makeInstalled = App.prefs.getBoolean(key, false);
      boolean isInstalled = App.prefs.contains("lang.version." + lang);
      if (makeInstalled && !isInstalled) {
        // The flag is put back to false so the box stays unchecked until the activation activity
        // finishes the install.
        App.prefs.edit().putBoolean(key, false).commit();
        Log.d("belvonor.android", "install " + lang);
        Intent intent = new Intent(this, BelvonorActivate.class);
        intent.putExtra("lang", lang);
        startActivity(intent);
      }
      else if (!makeInstalled && isInstalled) {
        Log.d("belvonor.android", "uninstall " + lang);
        // The chosen language may not be uninstalled: the flag is restored to true and a dialog
        // explains why.
        if (lang.equals(App.prefs.getString(LANGUAGE, null))) {
          App.prefs.edit().putBoolean("lang.installed." + lang, true).commit();
          showDialog(DLG_UNINSTALL_CHOSEN_LANG);
        }
        else {
          uninstall(lang);
        }
      }
      
      // Re-syncs every checkbox with the flags, which may just have been reverted above.
      refreshLang();
    }
    else {
      // Other keys are not consumed here.
      return false;
    }
    
    return true;
  }
  
  /**
   * Uninstalls the given language by erasing various values from the preferences,
   * then deleting the dictionary file on disk.
   * 
   * This does not check that the lang is not the chosen language.
   */
  private void uninstall(String lang) {
    Log.d("belvonor.android", "really uninstalling " + lang);
    SharedPreferences.Editor editor = App.prefs.edit();
    editor.putBoolean("lang.installed." + lang, false);
    editor.remove("lang.version." + lang);
    editor.commit();
    // The preferences are committed first, so the language counts as not installed even before its
    // dictionary file in the app's private files directory is removed.
    getFileStreamPath("dict." + lang + ".fxpn").delete();
    Toast.makeText(this, getString(R.string.uninstall_lang), Toast.LENGTH_SHORT).show();
  }
  
  boolean visible = false;
  /**
   * Last installed language seen before the user opened the language list; used to undo a choice
   * of an uninstalled one.
   */
  String prevLang = "";
  @SuppressWarnings("deprecation")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if (autoSummaryKeys.contains(key)) {
      updateSummary(key);
    }
    
    // Reverting to prevLang fires this listener again with prevLang as the new value; it then
    // equals prevLang, so the dialog is shown once per bad choice.
    if (visible && key.equals(LANGUAGE)) {
      final String newLang = prefs.getString(key, "");
      if (!newLang.equals(prevLang)) {
        if (!langInstalled(newLang)) {
          Log.d("belvonor.android", String.format("lang %s not installed", newLang));
          prefs.edit().putString(LANGUAGE, prevLang).commit();
          Bundle args = new Bundle();
          args.putString(LANGUAGE, newLang);
          showDialog(DLG_LANG_NOT_INSTALLED, args);
        }
      }
    }
  }
  
  /**
   * Reads only the install flag; an empty code looks up "lang.installed." and is false unless that
   * key was written.
   */
  private boolean langInstalled(String code) {
    return App.prefs.getBoolean("lang.installed." + code, false);
  }
  
  /**
   * Holds one pending export or import result between onActivityResult and onResume.
   */
  private static class ActivityResult {
    int requestCode;
    Intent data;
  }
  private static final int REQUEST_EXPORT = 1;
  private static final int REQUEST_IMPORT = 2;
  
  ActivityResult activityResult = null;
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only export and import are captured, and only when they succeeded; other request codes go to
    // the superclass.
    if (requestCode == REQUEST_EXPORT || requestCode == REQUEST_IMPORT) {
      if (resultCode == RESULT_OK) {
        activityResult = new ActivityResult();
        activityResult.requestCode = requestCode;
        activityResult.data = data;
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  private boolean clickPref(String targetKey) {
    return clickPref(rootScreen, targetKey);
  }
  /**
   * Depth-first search of the tree: a matching sub-screen is shown, while a matching leaf shows
   * its containing screen and is clicked, so the key LANGUAGE opens the screen holding the
   * language list and pops the list open; returns false when nothing matches.
   */
  private boolean clickPref(PreferenceScreen screen, String targetKey) {
    for (int i = 0; i < screen.getPreferenceCount(); ++i) {
      Preference preference = screen.getPreference(i);
      String key = preference.getKey();
      if (preference instanceof PreferenceScreen) {
        PreferenceScreen subScreen = (PreferenceScreen)preference;
        if (targetKey.equals(key)) {
          setPreferenceScreen(subScreen);
          return true;
        }
        else if (clickPref(subScreen, targetKey)) {
          return true;
        }
      }
      else if (targetKey.equals(key)) {
        setPreferenceScreen(screen);
        screen.getPreference(i).performClick();
        return true;
      }
    }
    return false;
  }
 
  
  /** Find all the list preferences and add them to autoSummaryKeys */
  private void makeListPrefsAutoSummary(PreferenceScreen screen) {
    // Nested screens are searched recursively; list preferences without a key are skipped because
    // summaries are looked up by key.
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      Preference pref = screen.getPreference(i);
      if (pref instanceof ListPreference && pref.getKey() != null) {
        autoSummaryKeys.add(pref.getKey());
      }
      else if (pref instanceof PreferenceScreen) {
          makeListPrefsAutoSummary((PreferenceScreen)pref);
      }
    }
  }
 
  /**
   * Theme keys map the current theme value to the string resource "theme_<value>"; licensing uses
   * the state's ordinal as an index into licensing_states, so the array must follow the enum
   * order; list preferences show the entry for the stored value. A null summary leaves the old one
   * in place.
   */
  private void updateSummary(String key) {
    Preference pref = findPreference(key);
    
    CharSequence summary = null;
    if (key.equals("sound_theme") || key.equals("visual_theme")) {
      String value = ThemeSettings.getCurrentTheme(this, key);
      summary = getString(getResources().getIdentifier("theme_" + value, "string", getPackageName()));
    }
    else if (key.equals(LICENSING_STATUS)) {
      Licensing.State state = Licensing.getState();
      summary = getResources().getStringArray(R.array.licensing_states)[state.ordinal()];
      
      Preference upgradeMarket = findPreference("upgrade_with_market");
      Preference upgradeCode = findPreference("upgrade_with_code");
      // PRO disables both upgrade entries, PRO_CODE keeps only the code entry as a remove action,
      // and every other state enables both.
      if (state == Licensing.State.PRO) {
        upgradeMarket.setEnabled(false);
        upgradeCode.setEnabled(false);
        upgradeCode.setTitle(R.string.upgrade_with_code);
      }
      else if (state == Licensing.State.PRO_CODE) {
        upgradeMarket.setEnabled(false);
        upgradeCode.setEnabled(true);
        upgradeCode.setTitle(R.string.upgrade_remove_code);
      }
      else {
        upgradeMarket.setEnabled(true);
        upgradeCode.setEnabled(true);
        upgradeCode.setTitle(R.string.upgrade_with_code);
      }
    }
    else if (pref instanceof ListPreference) {
      ListPreference list = (ListPreference)pref;
      // The list's value is reloaded from the preferences because it can be changed behind the
      // widget, as when a language choice is reverted; "" matches no entry, so getEntry gives null
      // and the summary stays.
      list.setValue(App.prefs.getString(key, ""));
      summary = list.getEntry();
    }
    
    if (summary != null) {
      pref.setSummary(summary);
    }
  }
  private static final int DLG_GENERIC = 1;
  private static final int DLG_PROGRESS = 99;
  private static final int DLG_LANG_NOT_INSTALLED = 10;
  private static final int DLG_UNINSTALL_CHOSEN_LANG = 11;
  private static final int DLG_UNLOCK_CODE = 20;
  private static final int DLG_REMOVE_CODE = 21;
  
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(final int id, Bundle args) {
    switch (id) {
      case DLG_GENERIC: {
        AlertDialog.Builder builder = Belvonor.newAlertBuilder(this);
        // The message is a placeholder; onPrepareDialog fills it from the "msg" argument each time
        // the dialog is shown.
        builder.setMessage("");
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
      }
      case DLG_PROGRESS: {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.contacting_server));
		dialog.setIndeterminate(true);
		// Canceling the progress dialog cancels the task without interrupting it; a canceled
		// AsyncTask does not run onPostExecute, so no result dialog follows.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if (unlockTask != null) {
					unlockTask.cancel(false);
				}
			}
		});
        return dialog;
      }
      
      case DLG_UNINSTALL_CHOSEN_LANG: {
        AlertDialog.Builder builder = Belvonor.newAlertBuilder(this);
        builder.setMessage(R.string.uninstall_chosen_lang);
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
      }
      
      case DLG_LANG_NOT_INSTALLED: {
        AlertDialog.Builder builder = Belvonor.newAlertBuilder(this);
        builder.setMessage(R.string.lang_not_installed);
        // No returns the user to the language list via clickPref; the Yes button is replaced in
        // onPrepareDialog with one that knows which language was chosen.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
          dismissDialog(id);
          clickPref(LANGUAGE);
        } });
        builder.setPositiveButton(R.string.yes, null);
        return builder.create();
      }
      
      case DLG_UNLOCK_CODE: {
        final Dialog dialog = Belvonor.createDialog(this, R.layout.unlock_code, R.layout.dialog_buttons_ok_cancel);
        final Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
        final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
        final EditText tvCode = (EditText)dialog.findViewById(R.id.tvCode);
        
        // OK starts disabled and the watcher enables it only while the trimmed text is non-empty.
        btnOK.setEnabled(false);
        tvCode.addTextChangedListener(new TextWatcher() {
          public void afterTextChanged(Editable s) {
            btnOK.setEnabled(tvCode.getText().toString().trim().length() > 0);
          }
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        
        btnOK.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            String code = tvCode.getText().toString();
            // A code that fails local validation keeps the dialog open and shows a toast; a valid
            // one is handed to unlock.
            if (Licensing.validateUnlockCode(code) != null) {
              dismissDialog(id);
              unlock(code);
            }
            else {
              Toast.makeText(BelvonorSettings.this, R.string.unlock_invalid_code, Toast.LENGTH_LONG).show();
            }
          }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dismissDialog(id);
          }
        });
        
        return dialog;
      }
      
      case DLG_REMOVE_CODE: {
        AlertDialog.Builder builder = Belvonor.newAlertBuilder(this); 
        builder.setMessage(R.string.confirm_remove_code);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
          dismissDialog(id);
          // Removing the stored code and redrawing the licensing summary also resets the upgrade
          // entries through updateSummary.
          App.prefs.edit().remove("unlock_code").commit();
          updateSummary(LICENSING_STATUS);
        } });
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
      }
    }
    
    return null;
  }
  
  abstract class UnlockTask extends AsyncTask<Void, Void, String> {
    /**
     * Starts as the creating instance and is reassigned in onCreate after recreation.
     */
    BelvonorSettings screen = BelvonorSettings.this;
  }
  UnlockTask unlockTask = null;
  private void unlock(final String code) {
	  // Offline codes succeed without a network request; any other code is sent to the server.
	  if (Licensing.OFFLINE_CODES.contains(code)) {
		  unlockSuccess(code);
	  }
	  else {
		  // Removing before showing forces a newly built progress dialog instead of a cached one.
		  removeDialog(DLG_PROGRESS);
		  showDialog(DLG_PROGRESS);
		  unlockTask = new UnlockTask() {
		    @Override protected String doInBackground(Void... params) {
		      HttpURLConnection conn = null;
		      try {
		        conn = (HttpURLConnection)new URL(getString(R.string.url_unlock)).openConnection();
		        conn.setDoOutput(true);
		        conn.setRequestProperty("Content-Type", "text/plain");
		        // The request body is the code and the Stats.build() text, each on its own line.
		        String msg = code + "\n" + Stats.build() + "\n";
		        conn.getOutputStream().write(msg.getBytes());
		        
		        int response = conn.getResponseCode();
		        // A non-200 reply becomes an IOException and is reported through
		        // unlock_request_failed with its message.
		        if (response != HttpURLConnection.HTTP_OK) {
		          throw new IOException("Response code " + response);
		        }
		        
		        String respStr = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
		        if (respStr == null || respStr.length() == 0) {
		          throw new IOException("Empty response");
		        }
		        respStr = respStr.trim();
		        
		        // The server answers with the name of a string resource
		        int msgId = getResources().getIdentifier(respStr.trim(), "string", getPackageName());
		        // A reply naming no string resource is shown raw inside unlock_other_problem; the
		        // name unlock_ok falls through to null, meaning success; any other known name
		        // shows that string.
		        if (msgId == 0) {
		          return getString(R.string.unlock_other_problem, respStr);
		        }
		        else {
		          if (msgId != R.string.unlock_ok) {
		            return getString(msgId);
		          }
		        }
		      }
		      catch (IOException e) {
		        return getString(R.string.unlock_request_failed, e.getMessage());
		      }
		      finally {
		        if (conn != null) {
		          // Runs on every path, including early returns and exceptions.
		          conn.disconnect();
		        }
		      }
		      return null; // success
		    }
		    @Override protected void onPostExecute(String result) {
		    	// Uses screen rather than the outer instance so the result reaches the activity
		    	// shown after a rotation.
		    	screen.dismissDialog(DLG_PROGRESS);
		    	if (result == null) {
		    		screen.unlockSuccess(code);
		    	}
		    	else {
		    		screen.showGenericDialog(result);
		    	}
		    }
		  };
		  unlockTask.execute();
	  }
  }
  private void unlockSuccess(String code) {
    // The code is stored before the summary is redrawn, so the licensing status and upgrade
    // entries reflect the unlock.
    App.prefs.edit().putString("unlock_code", code).commit();
    new App.Toast(R.string.unlock_ok).show();
    updateSummary(LICENSING_STATUS);
  }
  
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog, Bundle args) {
    switch (id) {
      case DLG_GENERIC: {
        String msg = args.getString("msg");
        if (msg != null) {
          ((AlertDialog)dialog).setMessage(msg);
        }
        break;
      }
      case DLG_UNLOCK_CODE: {
        EditText tvCode = (EditText)dialog.findViewById(R.id.tvCode);
        // Clearing the text fires the watcher, which disables OK again.
        tvCode.setText("");
        break;
      }
      case DLG_LANG_NOT_INSTALLED: {
        final AlertDialog alert = (AlertDialog)dialog;
        final String lang = args.getString("language");
   
        ListPreference languagePref = (ListPreference)findPreference(LANGUAGE);
        // The title is the list entry whose value is the requested language code.
        alert.setTitle(languagePref.getEntries()[languagePref.findIndexOfValue(lang)]);
        
        // The button is replaced on every show so its listener captures the language of this
        // request; activation is started with setchosen.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
          dismissDialog(id);
          
          Intent intent = new Intent(getApplicationContext(), BelvonorActivate.class);
          intent.putExtra("lang", lang);
          intent.putExtra("setchosen", true);
          startActivity(intent);
        } });
        break;
      }
    }
  }
  
  /**
   * Passes the message under "msg", which onPrepareDialog writes into the generic alert.
   */
  private void showGenericDialog(String msg) {
    Bundle args = new Bundle();
    args.putString("msg", msg);
    showDialog(DLG_GENERIC, args);
  }
}
