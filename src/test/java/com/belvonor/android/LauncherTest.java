/*
 * Checks what the launcher activity shows and where its entries lead, using Screens to click rows,
 * read dialogs and take started intents. setUp resets the shared engine state and stores
 * last_report as 0 before each test.
 */
package com.belvonor.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class LauncherTest {
  @Before
  public void setUp() throws Exception {
    Screens.reset();
    // as after the first report: sending it is a server job, tested with the stand-ins
    App.prefs.edit().putLong("last_report", 0).commit();
  }

  @Test
  public void piracyWarningComesFirstAndClosingItFinishesTheLauncher() {
    // Built straight after setUp, the launcher shows the piracy warning before starting anything;
    // its negative button finishes the activity.
    BelvonorLauncher launcher = Robolectric.buildActivity(BelvonorLauncher.class).setup().get();
    AlertDialog d = Screens.dialog();
    assertEquals(launcher.getString(R.string.piracy_warning), Screens.message(d).toString());
    assertNull(Screens.started());
    Screens.press(d, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void aboutShowsTitleWithVersionAndContactLink() {
    BelvonorLauncher launcher = Robolectric.buildActivity(BelvonorLauncher.class).setup().get();
    Screens.click(launcher, R.string.menu_about);
    AlertDialog d = Screens.dialog();
    // The About title holds the version, and the neutral button opens the contact link with
    // ACTION_VIEW.
    assertEquals("Belvonor 2.194", org.robolectric.Shadows.shadowOf(d).getTitle().toString());
    Screens.press(d, DialogInterface.BUTTON_NEUTRAL);
    Intent i = Screens.started();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals(Uri.parse(launcher.getString(R.string.url_contact)), i.getData());
  }

  @Test
  public void debugEntryOnlyWithDebugOn() {
    // Whether the debug row exists is settled when the launcher is built, so it is built again
    // after debug is turned on.
    BelvonorLauncher launcher = Robolectric.buildActivity(BelvonorLauncher.class).setup().get();
    assertNull(launcher.findPreferenceByTitle(R.string.debug));
    App.prefs.edit().putBoolean("debug", true).commit();
    launcher = Robolectric.buildActivity(BelvonorLauncher.class).setup().get();
    Screens.click(launcher, R.string.debug);
    assertEquals(Debug.class.getName(), Screens.started().getComponent().getClassName());
  }

  @Test
  public void gameoverFromHelpClosesTheLauncher() {
    ActivityController<BelvonorLauncher> launcher =
        Robolectric.buildActivity(BelvonorLauncher.class).setup();
    // With the installer extra, closing the tutorial starts an intent carrying gameover and
    // finishes help; delivering that intent to the launcher finishes it too.
    Intent help = new Intent(App.context, BelvonorHelp.class).putExtra("installer", true);
    BelvonorHelp helpScreen = Robolectric.buildActivity(BelvonorHelp.class, help).setup().get();
    helpScreen.findViewById(R.id.close_tutorial).performClick();
    Intent back = Screens.started();
    assertTrue(back.getBooleanExtra("gameover", false));
    assertTrue(helpScreen.isFinishing());
    launcher.newIntent(back);
    assertTrue(launcher.get().isFinishing());
  }

  @Test
  public void installLangDialogOpensTheInstallerForTheChosenLanguage() {
    App.prefs.edit().putString("language", "de").commit();
    // The dialog reads the language preference, so the installer intent carries de.
    AlertDialog d = (AlertDialog)BelvonorActivate.getInstallLangDialog(App.context);
    d.show();
    Screens.press(d, DialogInterface.BUTTON_POSITIVE);
    Intent i = Screens.started();
    assertEquals(BelvonorActivate.class.getName(), i.getComponent().getClassName());
    assertEquals("de", i.getStringExtra("lang"));
  }
}
