/*
 * Tests that usage reports reach the statistics server and unlock codes reach the licence server,
 * both run by Stubs after ServerJobs.setUp. Each test instance stores a nanoTime id as device_id.
 * posts() keeps only recorded bodies that contain that id after "install_time", so a test counts
 * just its own posts. The tests then drive the debug screen, the launcher, the keyboard or the
 * licensing screen, and compare the filtered posts.
 */
package com.belvonor.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Usage reports to the statistics server, and unlock codes sent to the licence server. */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class StatsServerTest {
  /** Marks this test's reports: the device id is sent as app.install_time. */
  private final String id = String.valueOf(System.nanoTime());

  @Before
  public void setUp() throws Exception {
    ServerJobs.setUp();
    // Set before any screen is built, so every report this test causes carries the id.
    App.prefs.edit().putString("device_id", id).commit();
  }

  private List<String> posts(String path) throws Exception {
    // The id is matched unquoted after the JSON key, as a number.
    return ServerJobs.posts(path, "\"install_time\": " + id);
  }

  private List<String> reports() throws Exception {
    return posts("/stats");
  }

  @Test
  public void aboutStatisticsSendPostsTheReportShown() throws Exception {
    App.prefs.edit().putBoolean("debug", true).commit();
    Debug d = Robolectric.buildActivity(Debug.class).setup().get();
    Screens.click(d, R.string.debug_stats);
    AlertDialog stats = Screens.dialog();
    String shown = Screens.message(stats).toString();
    Screens.press(stats, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    // The posted body is exactly the report shown in the dialog plus a trailing newline.
    assertEquals(List.of(shown + "\n"), reports());
  }

  @Test
  public void launcherSendsTheFirstReportOnce() throws Exception {
    Robolectric.buildActivity(BelvonorLauncher.class).setup();
    // The first report is sent in the background; await idles the looper until last_report is
    // stored.
    ServerJobs.await(() -> App.prefs.contains("last_report"));
    assertEquals(1, reports().size());
    assertTrue(reports().get(0).contains("\"version\": \"2.194\""));
    // A second launcher start posts nothing new because last_report is now set.
    Robolectric.buildActivity(BelvonorLauncher.class).setup();
    assertEquals(1, reports().size());
  }

  @Test
  public void keyboardSendsTheWeeklyReportWhenAWeekHasPassed() throws Exception {
    // 8 × 24 × 3600 × 1000 = 691,200,000 ms, more than a week; the L keeps the product a long.
    long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
    App.prefs.edit().putLong("last_report", eightDaysAgo).putInt("count_pick0", 5).commit();
    Ime t = Ime.start(InputType.TYPE_CLASS_TEXT, 0);
    t.hide();
    // Counted right after hide, with no await, so the weekly report is already recorded when hide
    // returns.
    assertEquals(1, reports().size());
    assertTrue(reports().get(0).contains("\"pick0\": 5"));
    // last_report moves forward, so the second hide finds less than a week has passed and sends
    // nothing.
    assertTrue(App.prefs.getLong("last_report", 0) > eightDaysAgo);
    t.open(InputType.TYPE_CLASS_TEXT, 0);
    t.hide();
    assertEquals(1, reports().size());
  }

  @Test
  public void unlockCodeIsCheckedLocallyThenRefusedByTheServer() throws Exception {
    Intent i = new Intent(App.context, BelvonorSettings.class)
        .putExtra(BelvonorSettings.EXTRA_KEY, "licensing_settings");
    BelvonorSettings s = Robolectric.buildActivity(BelvonorSettings.class, i).setup().get();
    Screens.click(s, R.string.upgrade_with_code);
    Dialog d = ShadowDialog.getLatestDialog();
    EditText code = (EditText)d.findViewById(R.id.tvCode);
    code.setText("ABCD-1234");
    d.findViewById(R.id.btnOK).performClick();
    assertEquals(s.getString(R.string.unlock_invalid_code), ShadowToast.getTextOfLatestToast());
    // The short code is refused locally: a toast appears and nothing is posted to /unlock.
    assertTrue(posts("/unlock").isEmpty());
    code.setText("abcd-efgh-ijkl-1234");  // typed in groups
    d.findViewById(R.id.btnOK).performClick();
    AlertDialog refused = Screens.dialog();
    assertEquals(s.getString(R.string.unlock_unknown_code), Screens.message(refused).toString());
    // The body starts with the code as typed, keeping its dashes, then a newline and a JSON
    // object.
    assertTrue(posts("/unlock").get(0).startsWith("abcd-efgh-ijkl-1234\n{"));
    assertEquals(Licensing.State.NONE, Licensing.getState());
    assertEquals("Free version", s.findPreference("licensing_status").getSummary());
  }

  @Test
  public void unlockAnswerReachesTheScreenRotatedWhileItWaited() throws Exception {
    Intent i = new Intent(App.context, BelvonorSettings.class)
        .putExtra(BelvonorSettings.EXTRA_KEY, "licensing_settings");
    ActivityController<BelvonorSettings> c =
        Robolectric.buildActivity(BelvonorSettings.class, i).setup();
    Screens.click(c.get(), R.string.upgrade_with_code);
    Dialog d = ShadowDialog.getLatestDialog();
    ((EditText)d.findViewById(R.id.tvCode)).setText("abcd-efgh-ijkl-1234");
    d.findViewById(R.id.btnOK).performClick();
    // The server's answer arrives after recreate. The new instance must show the refusal dialog,
    // and no progress dialog may still be showing.
    BelvonorSettings s = c.recreate().get();
    assertEquals(s.getString(R.string.unlock_unknown_code),
        Screens.message(Screens.dialog()).toString());
    assertFalse(ShadowDialog.getShownDialogs().stream()
        .anyMatch(x -> x instanceof ProgressDialog && x.isShowing()));
  }
}
