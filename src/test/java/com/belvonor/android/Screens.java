/*
 * Shares screen helpers among the tests: reset clears static engine state, and the others drive
 * the main looper, preference lists, dialogs and started activities. Several helpers idle the main
 * looper before or after acting, so posted UI work is done when the caller checks.
 */
package com.belvonor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helpers for the screens. */
class Screens {
  /** Forgets the engine EngineWrapper keeps across tests, and runs AsyncTasks in line. */
  static void reset() throws Exception {
    for (String f : new String[] {"sEngine", "lang", "langVersion"}) {
      java.lang.reflect.Field field = EngineWrapper.class.getDeclaredField(f);
      field.setAccessible(true);
      // sEngine becomes null and lang and langVersion empty, so the next caller finds no engine
      // loaded.
      field.set(null, f.equals("sEngine") ? null : "");
    }
    // Running AsyncTasks on the calling thread makes their results ready when the starting call
    // returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the row titled so in the preference list shown now, as a user taps it. */
  static void click(PreferenceFragmentActivity a, CharSequence title) {
    idle();
    RecyclerView list = ((PreferenceFragmentCompat)a.getSupportFragmentManager()
        .findFragmentById(android.R.id.content)).getListView();
    // Measuring and laying out at 480 x 8000 px makes the RecyclerView bind rows as children so
    // the loop can find them; a row beyond that height would not be found.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 8000);
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView t = (TextView)list.getChildAt(i).findViewById(android.R.id.title);
      if (t != null && title.toString().equals(t.getText().toString())) {
        list.getChildAt(i).performClick();
        idle();
        return;
      }
    }
    // A missing title fails the test instead of returning silently.
    fail("no row " + title);
  }

  static void click(PreferenceFragmentActivity a, int titleId) {
    click(a, a.getString(titleId));
  }

  static AlertDialog dialog() {
    idle();
    // Returns the most recently shown dialog, or null, cast to AlertDialog.
    return (AlertDialog)ShadowDialog.getLatestDialog();
  }

  static void press(AlertDialog d, int button) {
    d.getButton(button).performClick();
    idle();
  }

  static CharSequence message(AlertDialog d) {
    return ((TextView)d.findViewById(android.R.id.message)).getText();
  }

  static Intent started() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }
}
