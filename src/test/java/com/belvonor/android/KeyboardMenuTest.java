/*
 * Tests that start the keyboard through Ime and check the results of its menus and dialogs. They
 * read the latest dialog from Robolectric's shadows, the flags that engine().queryWord reports for
 * a word, the activity started next and the latest toast. The menu helper long-presses a
 * suggestion for 800 ms and clicks the first entry whose text starts with the given prefix,
 * failing the test if none does. started turns the next started activity into its class for direct
 * comparison.
 */
package com.belvonor.android;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.belvonor.engine.Result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The keyboard's menus and dialogs: the suggestion menu, the Belvonor button and its menu, the
 * dialogs shown in the keyboard window, voice key, themes and saving the user dictionary.
 */
@RunWith(BelvonorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class KeyboardMenuTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static AlertDialog alert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Long-presses the suggestion and picks the menu entry starting with the given text. */
  private static void menu(Ime t, String word, String entry) {
    // The word must be among the current suggestions, otherwise indexOf gives -1 and the lookup of
    // its position throws.
    t.pick(t.suggestions().indexOf(word), 800);
    CharSequence[] items = shadowOf(alert()).getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().startsWith(entry)) {
        shadowOf(alert()).clickOnItem(i);
        t.settle();
        return;
      }
    }
    fail(entry + " not in menu");
  }

  private Class<?> started() throws Exception {
    return Class.forName(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void suggestionMenuActionsReachTheEngine() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.type("tha");
    menu(t, "thank", "Save \"tha\"");
    // Saving "tha" flags "thank" as a user abbreviation for it. Deleting the abbreviation clears
    // that flag, and resetting the word leaves only the main-dictionary flag.
    assertEquals(Result.USER_ABBREVS, t.engine().queryWord("thank", "tha"));
    menu(t, "thank", "Delete abbreviation \"tha\"");
    assertEquals(0, t.engine().queryWord("thank", "tha"));
    menu(t, "thank", "Reset word");
    assertEquals(Result.MAIN_WORDS, t.engine().queryWord("thank"));
    t.type(" zork zo");
    menu(t, "zork", "Delete word");
    assertEquals(0, t.engine().queryWord("zork"));
  }

  @Test
  public void buttonWhileLoadingAsksToWait() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    List<Runnable> tasks = new ArrayList<>();
    // Queued tasks are collected instead of run, so running only the first one leaves the service
    // mid-load when the button is pressed.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    t.s.saveAndRestart();
    tasks.remove(0).run();
    t.settle();
    t.button();
    assertEquals("Please wait…", ShadowToast.getTextOfLatestToast());
    tasks.remove(0).run();
    t.settle();
    assertNotNull(t.engine());
  }

  @Test
  public void withoutLanguageAsksToInstallAndButtonOpensSettings() throws Exception {
    // Without a language pack the keyboard asks to download one, and afterwards its button opens
    // the settings at the language key.
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0, false);
    assertEquals(app.getString(R.string.download_new_dict), shadowOf(alert()).getMessage());
    alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    t.settle();
    assertEquals(BelvonorActivate.class, started());
    t.button();
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(BelvonorSettings.class.getName(), i.getComponent().getClassName());
    assertEquals("language", i.getStringExtra(BelvonorSettings.EXTRA_KEY));
  }

  @Test
  public void buttonAfterLearnedWordDeletesItOrOpensEditor() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.type("zork ");
    t.button();
    // The button after a newly learned word shows a dialog titled with that word: the positive
    // button deletes it and the neutral one opens the dictionary editor.
    assertEquals("zork", shadowOf(alert()).getTitle());
    alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    t.settle();
    assertEquals(0, t.engine().queryWord("zork"));
    t.type("qwx ");
    t.button();
    alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    t.settle();
    assertEquals(DictEditor.class, started());
  }

  @Test
  public void mainMenuItems() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    // Copying the German pack and marking it installed gives the language switch its two entries,
    // and item 1 then selects German.
    Files.copy(Paths.get("stubs/server/data/lang/dict.de-2.002.fxpn"),
        app.getFileStreamPath("dict.de.fxpn").toPath());
    App.prefs.edit().putBoolean("lang.installed.de", true).putString("lang.version.de", "2.002")
        .commit();
    int[] ids = {R.id.menu_settings, R.id.menu_dict_editor, R.id.menu_more};
    Class<?>[] screens = {BelvonorSettings.class, DictEditor.class, BelvonorLauncher.class};
    for (int i = 0; i < ids.length; i++) {
      t.button();
      Ime.dialog().findViewById(ids[i]).performClick();
      assertEquals(screens[i], started());
    }
    t.type("thank");
    t.button();
    assertEquals("Insert text", ((TextView) Ime.dialog().findViewById(R.id.menu_insert)).getText());
    Ime.dialog().findViewById(R.id.menu_insert).performClick();
    t.settle();
    assertEquals("thank ", t.text());
    // Inserting commits the composing word plus a space and adds the user-word flag to it. A
    // second insert with nothing composing adds only another space.
    assertEquals(Result.MAIN_WORDS | Result.USER_WORDS, t.engine().queryWord("thank"));
    t.button();
    Ime.dialog().findViewById(R.id.menu_insert).performClick();
    t.settle();
    assertEquals("thank  ", t.text());
    t.button();
    Ime.dialog().findViewById(R.id.menu_onoff).performClick();
    t.settle();
    // The on/off entry shows its toast and hides the candidate bar.
    assertEquals(app.getString(R.string.swipe_up_expansion_on), ShadowToast.getTextOfLatestToast());
    assertFalse(t.bar().isShown());
    t.button();
    Ime.dialog().findViewById(R.id.menu_switch_lang).performClick();
    assertEquals(2, shadowOf(alert()).getItems().length);
    shadowOf(alert()).clickOnItem(1);
    t.settle();
    assertEquals("de", App.prefs.getString("language", ""));
    assertEquals(Result.MAIN_WORDS, t.engine().queryWord("danke"));
  }

  @Test
  public void proNagAfterEnoughCharacters() throws Exception {
    // These counters and a long-past last nag make the upgrade nag due as soon as the keyboard
    // starts.
    App.prefs.edit().putLong("last_nag", 1).putInt("count_chars_out", 345)
        .putInt("count_chars_in", 100).commit();
    Ime.start(TYPE_CLASS_TEXT, 0);
    assertTrue(shadowOf(alert()).getMessage().toString().contains("about 200 keystrokes"));
  }

  @Test
  public void licenceChangeToProIsAnnounced() throws Exception {
    // With the unlock key app installed, the keyboard announces the unlock on start and stores PRO
    // as the last licensing state.
    SettingsTest.installUnlockKeyApp();
    Ime.start(TYPE_CLASS_TEXT, 0);
    assertEquals(app.getString(R.string.unlock_ok), shadowOf(alert()).getMessage());
    assertEquals(Licensing.State.PRO.ordinal(), App.prefs.getInt("last_licensing_state", 0));
  }

  @Test
  public void voiceKeyWithoutRecognizerShowsToast() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    // Long-pressing "123" tries voice input. With no recognizer it shows a toast, and the letter
    // keys stay on screen.
    t.tap("123", 800);
    assertEquals(app.getString(R.string.speech_unavailable), ShadowToast.getTextOfLatestToast());
    assertNotNull(t.find("q"));
  }

  @Test
  public void themesAreAppliedWhenShown() throws Exception {
    App.prefs.edit().putString("visual_theme", "dark").putString("sound_theme", "android")
        .commit();
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    // The dark theme makes the key text white, and the "android" sound theme creates a sound pool.
    assertEquals(0xFFFFFFFF, (int) Ime.get(t.kbd(), KeyboardView.class, "mKeyTextColor"));
    assertNotNull(Ime.get(t.kbd(), KeyboardView.class, "mSoundPool"));
  }

  @Test
  public void userDictionaryIsSavedWhenHidden() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.type("zork ");
    // Hiding the keyboard writes the user dictionary for en.uk, which must then contain the
    // learned "zork".
    t.hide();
    File f = new File(EngineWrapper.userDictFilename("en.uk"));
    assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("zork"));
  }
}
