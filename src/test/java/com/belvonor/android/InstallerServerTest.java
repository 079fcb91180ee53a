/*
 * Tests that drive the installer activity and its services against the language server that
 * ServerJobs.setUp prepares. They check the lang.version, lang.installed, language and layout
 * preferences, the dictionary files, toasts, dialogs, notifications and started services.
 * serverUnreachable routes HTTP through a dead proxy, and tearDown removes that proxy so the next
 * test reaches the server again. upgradeCheck runs the check service's handler synchronously and
 * returns the notifications it posted. installed sets the en.uk version so the server's 2.002 pack
 * is newer than it or equal to it.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The installer's jobs that talk to the language server and the install-statistics server. */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class InstallerServerTest {
  @Before
  public void setUp() throws Exception {
    ServerJobs.setUp();
  }

  @After
  public void tearDown() {
    // Both properties are cleared after every test, so a proxy set by serverUnreachable cannot
    // leak into later tests.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Sends every HTTP request to a closed port, until the test ends. */
  private static void serverUnreachable() {
    System.setProperty("http.proxyHost", "127.0.0.1");
    // Port 9 on the loopback address is expected to refuse connections, so requests through this
    // proxy fail instead of reaching the server.
    System.setProperty("http.proxyPort", "9");
  }

  /** Runs the upgrade check as its alarm does; @return the notifications posted */
  private static List<Notification> upgradeCheck() {
    // Calling onHandleIntent directly runs the check on the test thread, so its notifications are
    // already posted when they are read.
    Robolectric.setupService(BelvonorActivate.UpgradeCheckService.class).onHandleIntent(new Intent());
    NotificationManager nm =
        (NotificationManager)App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getAllNotifications();
  }

  private static BelvonorActivate start(Intent intent) {
    return Robolectric.buildActivity(BelvonorActivate.class, intent).setup()
        .windowFocusChanged(true).get();
  }

  /** Installs the en.uk pack as the installer leaves it, but at the given version. */
  private static void installed(String version) throws Exception {
    TestLang.install();
    // This overwrites the version after TestLang.install: 2.001 makes the server's 2.002 pack an
    // upgrade, while 2.002 makes it equal.
    App.prefs.edit().putString("lang.version.en.uk", version).commit();
  }

  private static String pref(String key) {
    return App.prefs.getString(key, null);
  }

  private static Intent nextService() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  @Test
  public void chosenLanguageAndLayoutAreDownloadedInstalledAndExpanded() throws Exception {
    // Registers Belvonor as the only enabled input method and as the default one before the
    // installer opens.
    InputMethodInfo imi = new InputMethodInfo(App.context.getPackageName(),
        Belvonor.class.getName(), "Belvonor", null);
    shadowOf((InputMethodManager)App.context.getSystemService(Context.INPUT_METHOD_SERVICE))
        .setEnabledInputMethodInfoList(Collections.singletonList(imi));
    Settings.Secure.putString(App.context.getContentResolver(),
        Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
    BelvonorActivate a = start(null);
    assertEquals(a.getString(R.string.act_download),
        ((TextView)a.findViewById(R.id.tvHeader)).getText().toString());
    ((Spinner)a.findViewById(R.id.spnLang)).setSelection(2);
    ((Spinner)a.findViewById(R.id.spnLayout)).setSelection(1);
    // By the assertions below, spinner positions 2 and 1 are language de and layout qwertz. The
    // click starts the download and install, which Screens.idle runs to completion.
    a.findViewById(R.id.btnActivate).performClick();
    Screens.idle();
    assertEquals(100, ((ProgressBar)a.findViewById(R.id.actProgress)).getProgress());
    assertTrue(App.prefs.getBoolean("lang.installed.de", false));
    assertEquals("2.002", pref("lang.version.de"));
    assertEquals("de", pref("language"));
    assertEquals("qwertz", pref("layout"));
    assertTrue(a.isFinishing());
    // The installer finishes itself after starting another BelvonorActivate.
    assertEquals(BelvonorActivate.class.getName(), Screens.started().getComponent().getClassName());
    // The expansion shows that the engine now uses the installed German dictionary.
    assertTrue(ServerJobs.expand("viell").contains("vielleicht"));
  }

  @Test
  public void emptyLanguageComesFromTheAssets() throws Exception {
    App.prefs.edit().putString("language", "empty").commit();
    // The "empty" language is installed as version 2.000 and written to dict.empty.fxpn in the
    // app's private files.
    start(new Intent().putExtra("lang", "empty"));
    Screens.idle();
    assertEquals("2.000", pref("lang.version.empty"));
    assertTrue(App.context.getFileStreamPath("dict.empty.fxpn").exists());
  }

  @Test
  public void oneLanguageFromTheSettingsIsInstalledAndChosen() throws Exception {
    installed("2.002");
    // setchosen makes the newly installed en.us the chosen language even though en.uk was
    // installed first.
    BelvonorActivate a = start(new Intent().putExtra("lang", "en.us").putExtra("setchosen", true));
    Screens.idle();
    assertEquals("2.002", pref("lang.version.en.us"));
    assertEquals("en.us", pref("language"));
    assertEquals(a.getString(R.string.lang_install_ok), ShadowToast.getTextOfLatestToast());
    assertTrue(a.isFinishing());
    assertTrue(ServerJobs.expand("neighb").contains("neighbor"));
  }

  @Test
  public void checkNotifiesOfANewerPackWhichTheNotificationInstalls() throws Exception {
    installed("2.001");
    // Version 2.001 is older than the server's 2.002, so the check posts a notification whose
    // content intent opens the installer on the upgrade.
    Notification n = upgradeCheck().get(0);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(BelvonorActivate.class.getName(), open.getComponent().getClassName());
    BelvonorActivate a = start(open);
    Screens.idle();
    assertTrue(((TextView)a.findViewById(R.id.tvText)).getText().toString()
        .endsWith("English (UK) (2.002)"));
    a.findViewById(R.id.btnActivate).performClick();
    Screens.idle();
    assertEquals("2.002", pref("lang.version.en.uk"));
    assertEquals(a.getString(R.string.lang_upgraded), ShadowToast.getTextOfLatestToast());
    assertTrue(ServerJobs.expand("tomo").contains("tomorrow"));
  }

  @Test
  public void withTheNewestPackNoNotificationAndTheUpgradeSaysSo() throws Exception {
    installed("2.002");
    // With 2.002 already installed the check posts nothing, and an explicit upgrade request shows
    // the not-upgraded dialog.
    assertTrue(upgradeCheck().isEmpty());
    BelvonorActivate a = start(new Intent().putExtra("upgradelang", true));
    AlertDialog d = Screens.dialog();
    assertEquals(a.getString(R.string.lang_not_upgraded), Screens.message(d).toString());
  }

  @Test
  public void alarmStartsTheCheckWhenDueAndOnlyThen() throws Exception {
    App.prefs.edit().putString("language", "en.uk").commit();
    // With only a language set and no record of an update, the connectivity broadcast finds the
    // check due and starts the service.
    App.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Screens.idle();
    assertEquals(BelvonorActivate.UpgradeCheckService.class.getName(),
        nextService().getComponent().getClassName());
    // Recording today's date as the last update and removing the last try makes the check not due,
    // so the boot broadcast starts no service.
    App.prefs.edit().remove("last_update_try")
        .putString("last_update", BelvonorActivate.dateFormat.format(new java.util.Date())).commit();
    App.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Screens.idle();
    assertNull(nextService());
  }

  @Test
  public void debugListOffersEveryPackAndInstallsTheOneClicked() throws Exception {
    BelvonorActivate a = start(new Intent().putExtra("debug", true));
    Screens.idle();
    LinearLayout list = (LinearLayout)a.findViewById(R.id.act_debug);
    // The debug list has six buttons: the second installs Deutsch 1.900, and the first starts a
    // service with the debug extra.
    assertEquals(6, list.getChildCount());
    Button de = (Button)list.getChildAt(1);
    assertEquals("Install Deutsch 1.900", de.getText().toString());
    de.performClick();
    Screens.idle();
    assertEquals("1.900", pref("lang.version.de"));
    assertEquals(a.getString(R.string.lang_install_ok), ShadowToast.getTextOfLatestToast());
    while (nextService() != null); // the install steps
    // Draining the started services first leaves the queue empty, so the next service read is the
    // one this click started.
    list.getChildAt(0).performClick();
    assertTrue(nextService().getBooleanExtra("debug", false));
  }

  @Test
  public void unreachableServerShowsTheFailedDownloadAlert() throws Exception {
    serverUnreachable();
    BelvonorActivate a = start(new Intent().putExtra("lang", "en.uk"));
    AlertDialog d = Screens.dialog();
    assertEquals(a.getString(R.string.download_fail), Screens.message(d).toString());
    // The negative button closes the installer without marking en.uk as installed.
    Screens.press(d, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(a.isFinishing());
    assertFalse(App.prefs.contains("lang.installed.en.uk"));
  }

  @Test
  public void upgradeWhosePackCantBeDownloadedShowsTheFailedDownloadAlert() throws Exception {
    installed("2.001");
    BelvonorActivate a = start(new Intent().putExtra("upgradelang", true));
    Screens.idle();
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);  // 4 MB free
    serverUnreachable();  // listed, but the pack can't be had
    a.findViewById(R.id.btnActivate).performClick();
    AlertDialog d = Screens.dialog();
    assertEquals(a.getString(R.string.download_fail), Screens.message(d).toString());
    // After the failed download no download thread remains and the installed version stays at
    // 2.001.
    assertNull(a.thread);
    assertEquals("2.001", pref("lang.version.en.uk"));
  }

  @Test
  public void installStepsArePostedOnceTheyGoQuiet() throws Exception {
    start(null);
    BelvonorActivate.SendStats s = Robolectric.setupService(BelvonorActivate.SendStats.class);
    // Each queued intent is handed to the stats service in turn, as the framework would deliver
    // them.
    for (Intent i; (i = nextService()) != null; )
      s.onHandleIntent(i);
    Thread sender = BelvonorActivate.SendStats.sendThread;
    // Subtracting 121, one more than two minutes in seconds, makes the sender see the quiet time
    // as already over. The join then waits at most 20 s for it to post.
    s.stamp -= 121; // the sender waits for two quiet minutes
    sender.join(20000);
    assertTrue(BelvonorActivate.SendStats.states.isEmpty());
    // At least one request to /log/start/enable must have reached the server, and the state queue
    // must be empty.
    assertFalse(ServerJobs.posts("/log/start/enable", "").isEmpty());
  }
}
