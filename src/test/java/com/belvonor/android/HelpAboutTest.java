/*
 * Tests that the help viewer, the debug statistics screen, the mail and vocabulary screens and the
 * ad screen each load, show or start what they should when built through Robolectric. The page
 * helper builds BelvonorHelp with an intent and reads the URL its WebView last loaded. Before each
 * test, setUp resets Screens and installs the test language pack, so every test starts from the
 * same preferences. The debug test depends on page having opened the help once, because that visit
 * is what the statistics count.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.PreferenceScreen;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Help and news, the statistics dialog, and the screens opened from the settings' others. */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class HelpAboutTest {
  @Before
  public void setUp() throws Exception {
    // Screens.reset runs first so no dialog or started activity from an earlier test is picked up
    // by the Screens lookups.
    Screens.reset();
    TestLang.install();
  }

  private static String page(Intent intent) {
    BelvonorHelp h = Robolectric.buildActivity(BelvonorHelp.class, intent).setup().get();
    return shadowOf((WebView)h.findViewById(R.id.webview)).getLastLoadedUrl();
  }

  @Test
  @Config(qualifiers = "de")
  public void helpShowsTheDeviceLanguagePageOrEnglish() {
    // With the locale confirmed as German, a null intent still loads the English help page, the
    // fallback the test name describes.
    assertEquals("de", Locale.getDefault().getLanguage());
    assertEquals("file:///android_asset/help/help-en.html", page(null));
  }

  @Test
  public void newsIsMarkedReadWhenViewed() {
    // A fresh test starts with the news flagged as updated, so the drop to false afterwards can
    // only come from viewing it.
    assertTrue(BelvonorHelp.isNewsUpdated());
    String url = page(new Intent().putExtra(BelvonorHelp.EXTRA_FILENAME, "help/news.html"));
    assertEquals("file:///android_asset/help/news.html", url);
    assertFalse(BelvonorHelp.isNewsUpdated());
  }

  @Test
  public void debugScreenShowsAndResetsTheStatistics() {
    App.prefs.edit().putBoolean("debug", true).commit();
    // Opening the help once is what makes the statistics read "help": 1 below.
    page(null);
    Debug d = Robolectric.buildActivity(Debug.class).setup().get();
    Screens.click(d, R.string.debug_stats);
    AlertDialog stats = Screens.dialog();
    assertTrue(Screens.message(stats).toString().contains("\"help\": 1"));
    // The neutral button resets the statistics and opens a new dialog, which the assertNotSame
    // proves, and that dialog no longer lists any count.
    Screens.press(stats, DialogInterface.BUTTON_NEUTRAL);
    AlertDialog reset = Screens.dialog();
    assertNotSame(stats, reset);
    assertFalse(Screens.message(reset).toString().contains("\"count\""));
    Screens.click(d, R.string.debug_disable);
    // The default of true means a false result can only come from the disable entry writing the
    // preference.
    assertFalse(App.prefs.getBoolean("debug", true));
    assertTrue(d.isFinishing());
  }

  @Test
  public void mailLearningOffersToChooseAnAccount() {
    GmailMenu g = Robolectric.buildActivity(GmailMenu.class).setup().get();
    assertEquals(g.getString(R.string.gmail_title), g.getSupportActionBar().getTitle());
    PreferenceScreen menu = g.getPreferenceScreen();
    // The menu holds exactly one entry, the account choice.
    assertEquals(1, menu.getPreferenceCount());
    assertEquals(g.getString(R.string.gmail_choose), menu.getPreference(0).getTitle());
  }

  @Test
  public void vocabularyScreenAsksForTheCode() {
    VocabDownload v = Robolectric.buildActivity(VocabDownload.class).setup().get();
    assertEquals(v.getString(R.string.enter_code),
        ((android.widget.TextView)v.findViewById(R.id.vocab_header)).getText().toString());
  }

  @Test
  public void vocabularyMenuOffersTheBackupOrForwardsWithoutOne() throws Exception {
    VocabDownload.Menu m = Robolectric.buildActivity(VocabDownload.Menu.class).setup().get();
    // Without a backup file the menu finishes at once and forwards to VocabDownload.
    assertTrue(m.isFinishing());
    assertEquals(VocabDownload.class.getName(), Screens.started().getComponent().getClassName());
    // createNewFile returning true proves no backup existed in the first half, and a second menu
    // built after it stays open.
    assertTrue(VocabDownload.backupFile().createNewFile());
    m = Robolectric.buildActivity(VocabDownload.Menu.class).setup().get();
    assertFalse(m.isFinishing());
    assertTrue(m.findPreference(m.getString(R.string.delete_backup)).isEnabled());
    assertTrue(m.findPreference(m.getString(R.string.restore_backup)).getSummary().toString()
        .startsWith("Backup of "));
  }

  @Test
  public void adScreenOpensAndSendsItsTaskBack() {
    // The window must gain focus before the ad screen moves its task to the back.
    BelvonorAd ad = Robolectric.buildActivity(BelvonorAd.class).setup().windowFocusChanged(true)
        .get();
    assertTrue(shadowOf(ad).isTaskMovedToBack());
  }
}
