/*
 * Types into test fields through the Ime harness in a 360 x 640 dp configuration and checks the
 * text, the suggestion bar and what the engine learned. Each test starts a field with Ime.start
 * and may reopen it with other input types through open. tap, tapCode, type and hwKey send
 * on-screen and hardware keys, and pick taps a suggestion. Private fields of the service, the bar
 * and the keyboard view are read through Ime.get to check state that has no public getter.
 */
package com.belvonor.android;

import static android.text.InputType.*;
import static org.junit.Assert.*;

import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belvonor.engine.Result;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Typing on the Belvonor keyboard: keys, suggestions, learning, editing keys and field types. */
@RunWith(BelvonorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class KeyboardTypingTest {
  private static final int TEXT = TYPE_CLASS_TEXT;

  @Test
  public void typingComposesAndShowsSuggestions() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    assertTrue(t.kbd().isShown() && t.bar().isShown());
    t.tap("t");
    t.tap("h");
    t.tap("a");
    assertEquals("tha", t.text());
    assertTrue(t.suggestions().contains("thank"));
    // keys typed faster than the expansion interrupt the running one; the last input wins
    for (char c : "nk".toCharArray()) {
      // onKey is called directly with no settle between keys, so the second key arrives while the
      // first expansion may still be running.
      t.s.onKey(AutoCorrect.generateKeyPress(c));
    }
    t.settle();
    assertEquals("thank", t.text());
    assertEquals("thank", t.suggestions().get(0));
  }

  @Test
  public void separatorCompletesWithFirstSuggestionAndAutoSpace() throws Exception {
    Ime t = Ime.start(TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
    t.type("goo ");
    assertEquals("Good ", t.text());  // the capital typed first stays
    // The comma completes tomo with the top suggestion, goes right after the word and gets the
    // auto-space after it.
    t.type("tomo,");
    assertEquals("Good tomorrow, ", t.text());
  }

  @Test
  @Config(qualifiers = "+xhdpi")
  public void tappedSuggestionIsCommittedAndLearned() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    t.type("thank");
    // Index 1 is the second suggestion; 50 is a short press, as 800 is a long one in the space
    // test below.
    assertEquals("thanks", t.suggestions().get(1));
    t.pick(1, 50);
    assertEquals("thanks ", t.text());
    // the preview of the touched word has the bar's text size
    TextView preview = Ime.get(t.bar(), "mPreviewText");
    assertEquals("thanks", preview.getText().toString());
    assertEquals(((Paint) Ime.get(t.bar(), "mTextPaint")).getTextSize(), preview.getTextSize(), 0.5f);
    // Picking adds the word to the user words while it stays a main word, so both flags are set.
    assertEquals(Result.MAIN_WORDS | Result.USER_WORDS, t.engine().queryWord("thanks"));
  }

  @Test
  public void unknownWordIsLearnedAndOffered() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    t.type("zork ");
    assertEquals("zork ", t.text());
    // The space commits an unknown word as typed, learns it and shows a banner in the bar.
    assertEquals(Result.USER_WORDS, t.engine().queryWord("zork"));
    assertTrue(((String) Ime.get(t.bar(), "mBanner")).startsWith("New word learned"));
  }

  @Test
  public void longPressOnSpaceLearnsTheWord() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    t.type("th");
    // A long press on space adds a space and learns th; a second long press only adds another
    // space.
    t.tap(" ", 800);
    assertEquals("th ", t.text());
    assertEquals(Result.USER_WORDS, t.engine().queryWord("th"));
    t.tap(" ", 800);
    assertEquals("th  ", t.text());
  }

  @Test
  public void backspaceEditsWordThenText() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    t.type("see");
    // -5 is the delete code; while composing it removes the last letter of the word.
    t.tapCode(-5, 50);
    assertEquals("se", t.text());
    // The text is ab, a space and a surrogate pair, 5 chars; one delete with the cursor at 5
    // removes both chars of the pair.
    t.et.setText("ab \ud83d\ude00");
    t.et.setSelection(5);
    t.settle();
    t.tapCode(-5, 50);
    assertEquals("ab ", t.text());
    // With chars 0 to 2 selected, delete removes just the selection.
    t.et.setSelection(0, 2);
    t.settle();
    t.tapCode(-5, 50);
    assertEquals(" ", t.text());
  }

  @Test
  public void shiftCyclesLocksAndFollowsCapsMode() throws Exception {
    Ime t = Ime.start(TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
    // CAP_SENTENCES starts the empty field shifted, and one letter drops the shift.
    assertTrue(t.kbd().isShifted());
    t.tap("h");
    assertFalse(t.kbd().isShifted());
    // -1 is the shift code; three short presses step mShiftState through 3, 4 and 1, and a long
    // press then sets 4, so the next letters come out upper case.
    int[] states = new int[3];
    for (int i = 0; i < 3; i++) {
      t.tapCode(-1, 50);
      states[i] = Ime.get(t.s, "mShiftState");
    }
    assertArrayEquals(new int[] {3, 4, 1}, states);
    t.tapCode(-1, 800);
    assertEquals(4, (int) Ime.get(t.s, "mShiftState"));
    t.type("ey");
    assertEquals("HEY", t.text());
  }

  @Test
  public void symbolsLayerAndBack() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    // 123 opens symbols, shift there shows a page without %, and ABC returns to letters.
    t.tap("123");
    assertNotNull(t.find("%"));
    t.tapCode(-1, 50);
    assertNull(t.find("%"));
    t.tap("ABC");
    assertNotNull(t.find("q"));
  }

  @Test
  public void arrowKeysSendKeyEvents() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    List<Integer> keys = new ArrayList<>();
    t.et.setOnKeyListener((v, code, e) -> {
      // Down events are stored as their key code and up events as its negative, so each arrow tap
      // gives a pair; returning false leaves the event to the view.
      keys.add(e.getAction() == KeyEvent.ACTION_DOWN ? code : -code);
      return false;
    });
    t.tap("\u2190");
    t.tap("\u2192");
    assertEquals("[21, -21, 22, -22]", keys.toString());
  }

  @Test
  public void fieldsPickLayoutsAndPrediction() throws Exception {
    // A phone field shows a layout with # and no letters.
    Ime t = Ime.start(TYPE_CLASS_PHONE, 0);
    assertNotNull(t.find("#"));
    assertNull(t.find("q"));
    // A URI field shows a .com key and turns prediction off, so typing gives no suggestions.
    t.open(TEXT | TYPE_TEXT_VARIATION_URI, 0);
    t.tap(".com");
    t.type("tha");
    assertEquals(".comtha", t.text());
    assertTrue(t.suggestions().isEmpty());
    t.open(TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_GO);
    assertNotNull(t.find("@"));
    assertNull(t.find("www."));
    // The enter key, code newline, carries the action label, here Go.
    assertEquals("Go", t.find("\n").label.toString());
    for (int type : new int[] {TYPE_TEXT_VARIATION_PASSWORD, TYPE_TEXT_VARIATION_FILTER,
        TYPE_TEXT_VARIATION_EMAIL_ADDRESS}) {
      t.open(TEXT | type, 0);
      t.type("tha");
      assertTrue(t.suggestions().isEmpty());
    }
    for (int type : new int[] {TYPE_CLASS_NUMBER, TYPE_CLASS_DATETIME}) {
      t.open(type, 0);
      assertNotNull(t.find("%"));
    }
  }

  @Test
  public void hardwareKeys() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    t.hwKey(KeyEvent.KEYCODE_T, 0);
    t.hwKey(KeyEvent.KEYCODE_H, 0);
    assertEquals("th", t.text());
    assertTrue(t.suggestions().contains("thank"));
    t.hwKey(KeyEvent.KEYCODE_DEL, 0);
    assertEquals("t", t.text());
    t.hwKey(KeyEvent.KEYCODE_SPACE, 1);
    assertEquals("t ", t.text());
    assertEquals(Result.USER_WORDS, t.engine().queryWord("t"));
    t.hwKey(KeyEvent.KEYCODE_E, 1);
    assertEquals("t ", t.text());
    KeyboardView popup = Ime.get(t.kbd(), KeyboardView.class, "mMiniKeyboardView");
    assertEquals("\u00e8", popup.getKeyboard().getKeys().get(0).label);
  }

  @Test
  public void appCompletionsInFullscreen() throws Exception {
    // Landscape qualifiers make the field fullscreen.
    RuntimeEnvironment.setQualifiers("+land");
    Ime t = Ime.start(TEXT, 0);
    // fullscreen is known once the keyboard has been laid out and shown
    t.open(TEXT | TYPE_TEXT_FLAG_AUTO_COMPLETE, 0);
    // The second open comes after the keyboard was laid out and shown, so app completions are now
    // shown in the bar.
    t.open(TEXT | TYPE_TEXT_FLAG_AUTO_COMPLETE, 0);
    t.s.onDisplayCompletions(new CompletionInfo[] {
        new CompletionInfo(1, 0, "alpha"), new CompletionInfo(2, 1, "beta")});
    t.settle();
    assertEquals("[alpha, beta]", t.suggestions().toString());
    // Picking an app completion commits it with no auto-space.
    t.pick(1, 50);
    assertEquals("beta", t.text());
  }

  @Test
  public void debugCodesActAfterTheWord() throws Exception {
    Ime t = Ime.start(TEXT, 0);
    // A debug code acts only when a space ends the word, and then also reaches the engine setting.
    t.type("UUDDDBON");
    assertFalse(App.prefs.getBoolean("debug", false));
    t.type(" ");
    assertTrue(App.prefs.getBoolean("debug", false));
    assertEquals("1", t.engine().getSetting("debug"));
    t.type("UUDDPRONAG ");
    assertTrue(Ime.dialog().isShowing());
  }
}
