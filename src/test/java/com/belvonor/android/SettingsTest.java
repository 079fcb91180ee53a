/*
 * Tests for the settings activity. Each test starts from a reset engine with en.uk installed and
 * chosen. It then opens the activity at the root, or at a named sub-screen through the EXTRA_KEY
 * extra, and clicks entries with the Screens helpers. Results are checked in App.prefs, in
 * dialogs, in started intents and in toasts. document() and pick() drive the file-picker flows:
 * document() backs a content URI with a one-row cursor, and pick() delivers the picker's result
 * across a pause and resume. Licensing is switched either by installing the unlock-key package or
 * by writing an unlock_code pref.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowManagedDialogs is required here. Without it, managed dialogs shown through showDialog
 * never appear, so the confirm and install dialogs these tests press could not be found.
 */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class SettingsTest {
  @Before
  public void setUp() throws Exception {
    Screens.reset();
    // Several asserts depend on en.uk being installed and chosen: the "English (UK)" summary, the
    // reverted choice, and the refused uninstall.
    TestLang.install();
  }

  /**
   * A null key opens the root screen, and a key opens that sub-screen. setup() runs the activity
   * through create, start and resume, so the preference tree exists before the controller is
   * returned.
   */
  private static ActivityController<BelvonorSettings> open(String key) {
    Intent i = new Intent(App.context, BelvonorSettings.class);
    if (key != null)
      i.putExtra(BelvonorSettings.EXTRA_KEY, key);
    return Robolectric.buildActivity(BelvonorSettings.class, i).setup();
  }

  @Test
  public void everyPreferenceAndSubScreenOpens() {
    BelvonorSettings s = open(null).get();
    PreferenceScreen root = s.getPreferenceScreen();
    for (int i = 0; i < root.getPreferenceCount(); i++) {
      PreferenceScreen group = (PreferenceScreen)root.getPreference(i);
      Screens.click(s, group.getTitle());
      // assertSame rather than assertEquals: the activity must show the very PreferenceScreen
      // object from the tree, not a rebuilt copy.
      assertSame(group, s.getPreferenceScreen());
      for (int j = 0; j < group.getPreferenceCount(); j++) {
        Preference p = group.getPreference(j);
        if (p instanceof PreferenceScreen) {
          Screens.click(s, p.getTitle());
          assertSame(p, s.getPreferenceScreen());
          // Back pops only the nested screen, so the group is showing again for the next child.
          s.onBackPressed();
        } else if (p.getIntent() != null) {
          Screens.click(s, p.getTitle());
          // Entries that carry an intent are checked only by component; extras are not compared.
          assertEquals(p.getIntent().getComponent(), Screens.started().getComponent());
        }
      }
      // Pops the group itself, and the root must be shown again before the next group is clicked.
      s.onBackPressed();
      assertSame(root, s.getPreferenceScreen());
    }
  }

  @Test
  public void launchOpensTheNamedScreen() {
    // launch only starts an activity. The intent it left behind is then built for real, which
    // covers both the extra that launch writes and how the activity reads it.
    BelvonorSettings.launch(App.context, "ui_group");
    BelvonorSettings s =
        Robolectric.buildActivity(BelvonorSettings.class, Screens.started()).setup().get();
    assertEquals("ui_group", s.getPreferenceScreen().getKey());
  }

  @Test
  public void listSummariesShowTheirValues() {
    BelvonorSettings s = open(null).get();
    assertEquals("English (UK)", s.findPreference("language").getSummary());
    assertEquals("QWERTY", s.findPreference("layout").getSummary());
    assertEquals("Classic", s.findPreference("visual_theme").getSummary());
    assertEquals("Silent", s.findPreference("sound_theme").getSummary());
  }

  /** Picks Deutsch, which is not installed, from the language list. */
  private static AlertDialog chooseGerman(BelvonorSettings s) {
    // The language list sits inside the language group, so the group is opened first.
    Screens.click(s, R.string.pref_language_group);
    Screens.click(s, R.string.pref_language);
    ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView()
        .performItemClick(null, 2, 2);
    // The third list item is picked, yet the pref still reads en.uk: a language that is not
    // installed is not kept as the choice.
    assertEquals("en.uk", App.prefs.getString("language", null));
    return Screens.dialog();
  }

  @Test
  public void choosingALanguageNotInstalledRevertsAndOffersToInstallIt() {
    BelvonorSettings s = open(null).get();
    AlertDialog d = chooseGerman(s);
    assertEquals("Deutsch", shadowOf(d).getTitle().toString());
    assertEquals(s.getString(R.string.lang_not_installed), Screens.message(d).toString());
    // The positive button starts the installer activity for de with setchosen set.
    Screens.press(d, DialogInterface.BUTTON_POSITIVE);
    Intent install = Screens.started();
    assertEquals(BelvonorActivate.class.getName(), install.getComponent().getClassName());
    assertEquals("de", install.getStringExtra("lang"));
    assertTrue(install.getBooleanExtra("setchosen", false));
  }

  @Test
  public void uninstallRemovesFileAndVersionButNotOfTheChosenLanguage() throws Exception {
    File de = App.context.getFileStreamPath("dict.de.fxpn");
    // Files.copy without REPLACE_EXISTING throws if dict.de.fxpn is already among the app's files.
    Files.copy(Paths.get("stubs/server/data/lang/dict.de-2.002.fxpn"), de.toPath());
    App.prefs.edit().putBoolean("lang.installed.de", true).putString("lang.version.de", "2.002")
        .commit();
    BelvonorSettings s = open("lang_add_remove").get();
    assertEquals(s.getString(R.string.version) + " 2.002",
        s.findPreference("lang.installed.de").getSummary());
    // A single click uninstalls; no confirmation dialog is pressed.
    Screens.click(s, "Deutsch");
    assertFalse(de.exists());
    assertFalse(App.prefs.contains("lang.version.de"));
    assertFalse(App.prefs.getBoolean("lang.installed.de", true));
    // Clicking the chosen language only shows a refusal message, and its flag and file stay in
    // place.
    Screens.click(s, "English (UK)");
    assertEquals(s.getString(R.string.uninstall_chosen_lang),
        Screens.message(Screens.dialog()).toString());
    assertTrue(App.prefs.getBoolean("lang.installed.en.uk", false));
    assertTrue(App.context.getFileStreamPath("dict.en.uk.fxpn").exists());
  }

  @Test
  public void resetDictionaryEmptiesItOnceConfirmed() throws Exception {
    EngineWrapper.getEngine().useWord("zorblax");
    BelvonorSettings s = open("language_group").get();
    Screens.click(s, R.string.reset_lang);
    AlertDialog d = Screens.dialog();
    Button forget = d.getButton(DialogInterface.BUTTON_POSITIVE);
    // The confirm button starts disabled and is enabled only by ticking the checkbox, so one tap
    // cannot wipe the user dictionary.
    assertFalse(forget.isEnabled());
    ((CheckBox)d.findViewById(R.id.cbConfirmReset)).setChecked(true);
    assertTrue(forget.isEnabled());
    Screens.press(d, DialogInterface.BUTTON_POSITIVE);
    // An empty string from userWords means no user words remain at all.
    assertEquals("", DictEditorTest.userWords());
  }

  @Test
  public void backupAndRestoreOfferTheUpgradeWithoutPro() {
    // No unlock package and no unlock code are set here, so this copy is the free version.
    BelvonorSettings s = open("language_group").get();
    Screens.click(s, R.string.backup_lang);
    assertEquals(s.getString(R.string.pro_features), Screens.message(Screens.dialog()).toString());
    Screens.click(s, R.string.restore_lang);
    // In the free version, restore starts no picker at all.
    assertNull(Screens.started());
  }

  /** A picked document: its display name for Export, and its bytes. */
  private static Uri document(String name) {
    // Only the URI carries the name. The cursor registered for it reports one row, and every
    // column index and value resolves to that name, so a display-name lookup returns it.
    Uri uri = Uri.parse("content://docs/" + name);
    shadowOf(App.context.getContentResolver()).setCursor(uri, new BaseCursor() {
      @Override public boolean moveToFirst() { return true; }
      @Override public int getColumnIndex(String column) { return 0; }
      @Override public String getString(int column) { return name; }
      @Override public void close() {}
    });
    return uri;
  }

  private static void pick(ActivityController<BelvonorSettings> c, Uri uri) {
    // Takes the picker request the screen started. It then pauses before delivering the result,
    // with the picked URI as data, and resumes after, matching the lifecycle around a returning
    // activity.
    Intent request = shadowOf(c.get()).getNextStartedActivityForResult().intent;
    c.pause();
    shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    c.resume();
  }

  /** Installs the unlock-key app, which makes this copy Pro. */
  static void installUnlockKeyApp() {
    PackageInfo pro = new PackageInfo();
    // Only the package name is set; the licensing status reads "Pro (unlock key app installed)"
    // once this package exists.
    pro.packageName = "com.belvonor.android.pro";
    shadowOf(App.context.getPackageManager()).installPackage(pro);
  }

  @Test
  public void backupWritesTheUserDictionaryAndRestoreReadsItBack() throws Exception {
    installUnlockKeyApp();
    EngineWrapper.getEngine().useWord("zorblax");
    BelvonorSettings s = open("licensing_settings").get();
    assertEquals("Pro (unlock key app installed)",
        s.findPreference("licensing_status").getSummary());
    assertFalse(s.findPreference("upgrade_with_market").isEnabled());
    // A second activity is opened on the language group; its controller is kept so pick can
    // deliver results to it.
    ActivityController<BelvonorSettings> c = open("language_group");
    s = c.get();

    Screens.click(s, R.string.backup_lang);
    Uri backup = document("user.fxpn");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Bytes written to the URI collect in this buffer, which later becomes the restore input.
    shadowOf(s.getContentResolver()).registerOutputStream(backup, written);
    pick(c, backup);
    // The backup completes through the main looper, so idling is needed before the toast exists.
    Screens.idle();
    assertEquals(s.getString(R.string.backup_created), ShadowToast.getTextOfLatestToast());

    // Emptying the user dictionary makes the restore the only way zorblax can come back.
    EngineWrapper.resetUserDict();
    Screens.click(s, R.string.restore_lang);
    // Registered before pick delivers the result, which is when the screen opens the stream.
    shadowOf(s.getContentResolver()).registerInputStream(backup,
        new ByteArrayInputStream(written.toByteArray()));
    pick(c, backup);
    // Restore asks for the same checkbox confirmation as reset does.
    AlertDialog d = Screens.dialog();
    ((CheckBox)d.findViewById(R.id.cbConfirmReset)).setChecked(true);
    Screens.press(d, DialogInterface.BUTTON_POSITIVE);
    assertEquals(s.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
    assertEquals("zorblax", DictEditorTest.userWords());
  }

  @Test
  public void backupFinishingAfterTheScreenWentToTheBackgroundStillReports() throws Exception {
    installUnlockKeyApp();
    EngineWrapper.getEngine().useWord("zorblax");
    ActivityController<BelvonorSettings> c = open("language_group");
    Screens.click(c.get(), R.string.backup_lang);
    Uri backup = document("user.fxpn");
    shadowOf(c.get().getContentResolver())
        .registerOutputStream(backup, new ByteArrayOutputStream());
    pick(c, backup);
    c.get().getSupportFragmentManager().executePendingTransactions();  // the backup runs
    // The activity is paused, stopped and has its state saved while the backup is still pending;
    // the toast must still appear once the looper idles.
    c.pause().stop().saveInstanceState(new Bundle());
    Screens.idle();
    assertEquals(c.get().getString(R.string.backup_created), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void licensingEntriesShowTheStateAndUpgradeOpensTheStore() {
    BelvonorSettings s = open("licensing_settings").get();
    assertEquals("Free version", s.findPreference("licensing_status").getSummary());
    assertTrue(s.findPreference("upgrade_with_market").isEnabled());
    Screens.click(s, R.string.upgrade_with_market);
    // Upgrade opens a market: URI for the pro package.
    assertEquals(Uri.parse("market://details?id=com.belvonor.android.pro"),
        Screens.started().getData());
    // With checkActivities on, starting an intent that no activity resolves fails, so the second
    // click takes the no-store path and shows market_unavailable.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Screens.click(s, R.string.upgrade_with_market);
    assertEquals(s.getString(R.string.market_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void decliningToInstallReopensTheLanguageChoice() {
    AlertDialog d = chooseGerman(open(null).get());
    // Declining closes the install offer and reopens the language list dialog, while en.uk stays
    // chosen.
    Screens.press(d, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(d.isShowing());
    assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("en.uk", App.prefs.getString("language", null));
  }

  @Test
  public void removingTheUnlockCodeReturnsToTheFreeState() {
    // Writing the pref directly is enough for the status to show the code form of Pro.
    App.prefs.edit().putString("unlock_code", "ABCD1234ABCD1234").commit();
    BelvonorSettings s = open("licensing_settings").get();
    assertEquals("Pro (unlock code)", s.findPreference("licensing_status").getSummary());
    assertFalse(s.findPreference("upgrade_with_market").isEnabled());
    Screens.click(s, R.string.upgrade_remove_code);
    // Confirming removal deletes the pref and refreshes the summary and the code entry's title on
    // the same screen, without reopening it.
    Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(App.prefs.contains("unlock_code"));
    assertEquals("Free version", s.findPreference("licensing_status").getSummary());
    assertEquals(s.getString(R.string.upgrade_with_code),
        s.findPreference("upgrade_with_code").getTitle());
  }
}
