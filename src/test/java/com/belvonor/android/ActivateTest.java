/*
 * Robolectric tests of BelvonorActivate in the states that need no server: the input method not
 * enabled, enabled but not the default, and the default with a language installed. Each test
 * builds the activity after the enable state has been arranged in the shadow InputMethodManager
 * and secure settings. It then checks the header, text and button the activity shows, and what a
 * click or dialog button starts.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The installer's steps that need no server. */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ActivateTest {
  /**
   * Runs before every test, so each one starts from the same Screens state.
   */
  @Before
  public void setUp() throws Exception {
    Screens.reset();
  }

  /** Enables Belvonor in the input method settings, and makes it the default if asked. */
  private static void enable(boolean asDefault) {
    // The id of this InputMethodInfo, built from the package and the service class name, is what
    // the default input method setting must hold.
    InputMethodInfo imi = new InputMethodInfo(App.context.getPackageName(),
        Belvonor.class.getName(), "Belvonor", null);
    InputMethodManager imm =
        (InputMethodManager)App.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Lists exactly this one input method as enabled.
    shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(imi));
    // Without this write the input method is enabled but not selected, which the installer treats
    // as a separate step.
    if (asDefault)
      Settings.Secure.putString(App.context.getContentResolver(),
          Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
  }

  /** Opens the installer as Android does, its window gaining focus once shown. */
  private static BelvonorActivate start() {
    // The focus change is delivered after setup, so the checks see the activity as it is once its
    // window has focus.
    return Robolectric.buildActivity(BelvonorActivate.class).setup().windowFocusChanged(true).get();
  }

  private static String text(BelvonorActivate a, int id) {
    return ((TextView)a.findViewById(id)).getText().toString();
  }

  @Test
  public void notEnabledShowsEnableInstructionsOpeningInputMethodSettings() {
    // Nothing is enabled here, so the installer must be at its first step.
    BelvonorActivate a = start();
    assertEquals(a.getString(R.string.act_enable), text(a, R.id.tvHeader));
    assertEquals(a.getString(R.string.act_enable_warning), text(a, R.id.tvText));
    assertEquals(a.getString(R.string.act_enable_instruct), text(a, R.id.btnActivate));
    a.findViewById(R.id.btnActivate).performClick();
    // The button is expected to start the system's input method settings screen.
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, Screens.started().getAction());
  }

  @Test
  public void enabledButNotDefaultOffersThePicker() {
    enable(false);
    BelvonorActivate a = start();
    // Enabled but not the default is reported as INACTIVE.
    assertEquals(BelvonorActivate.State.INACTIVE, BelvonorActivate.getState(a));
    assertEquals(a.getString(R.string.act_activate), text(a, R.id.tvHeader));
    assertEquals(a.getString(R.string.act_activate_button), text(a, R.id.btnActivate));
    assertEquals(View.GONE, a.findViewById(R.id.tvText).getVisibility());
    a.findViewById(R.id.btnActivate).performClick();
    // In this state the button starts no activity.
    assertNull(Screens.started());
  }

  @Test
  public void doneShowsTheDoneDialogThenHelpWithItsCloseButton() throws Exception {
    // Enabled, default and with a language installed, the installer has nothing left to do, so the
    // done dialog shows at once.
    enable(true);
    TestLang.install();
    BelvonorActivate a = start();
    AlertDialog d = Screens.dialog();
    assertEquals(a.getString(R.string.belvonor_install_done), Screens.message(d).toString());
    // The negative button is the one expected to open help, finish the installer and record
    // PREF_INSTALLED.
    Screens.press(d, DialogInterface.BUTTON_NEGATIVE);
    Intent help = Screens.started();
    assertTrue(a.isFinishing());
    assertTrue(App.prefs.contains(BelvonorActivate.PREF_INSTALLED));
    // Help is built from the intent the installer started, to check that its close-tutorial button
    // shows.
    BelvonorHelp h = Robolectric.buildActivity(BelvonorHelp.class, help).setup().get();
    assertEquals(View.VISIBLE, h.findViewById(R.id.close_tutorial).getVisibility());
  }
}
