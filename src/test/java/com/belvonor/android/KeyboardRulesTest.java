/*
 * Exercises core keyboard behaviour through the Ime harness and directly on TextEntryState,
 * Keyboard, KeyboardSwitcher and AutoCorrect. Each test builds its own objects from the
 * Robolectric application. Preferences written through App.prefs last for the rest of the test, so
 * settings such as expand_delay, arrow_keys or layout are written before the object that reads
 * them is built or rebuilt. The key helper finds keys by label for the layout checks.
 */
package com.belvonor.android;

import static android.text.InputType.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import com.belvonor.android.TextEntryState.Selection;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the keyboard rests on: committing words with separators and auto-space, selection
 * tracking, key options, keyboard modes and keyboard layouts (screen 320 x 470 px).
 */
@RunWith(BelvonorTestRunner.class)
public class KeyboardRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Returns the first key whose label, turned into a string, equals the given one, or null when
   * none does; a key with a null label reads as "null".
   */
  private static Keyboard.Key key(Keyboard k, String label) {
    for (Keyboard.Key key : k.getKeys()) {
      if (label.equals(String.valueOf(key.label))) {
        return key;
      }
    }
    return null;
  }

  @Test
  public void commitPlacesSeparatorsAndAutoSpace() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.type("tomo");
    t.s.pickSuggestion(0, t.bar().getSuggestions().get(0));
    t.settle();
    assertEquals("tomorrow ", t.text());
    // punctuation goes before the auto-space, and a typed space replaces it
    t.type(". ");
    assertEquals("tomorrow. ", t.text());
    // a letter above U+FFFF is one key press of the word
    t.key(0x20000);
    t.type("a.");
    assertEquals("tomorrow. \ud840\udc00a. ", t.text());
    // A person-name field still completes the word, but the expected text shows no auto-space
    // after the comma.
    t.open(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PERSON_NAME, 0);
    t.type("tomo,");
    assertEquals("tomorrow,", t.text());
  }

  @Test
  public void hidingDuringASlowExpansionWaitsForIt() throws Exception {
    // A one-second expansion delay keeps the expansion thread asleep long enough for the hide to
    // land in the middle of an expansion.
    App.prefs.edit().putString("expand_delay", "1000").commit();
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.s.onKey(AutoCorrect.generateKeyPress('t'));
    Thread exp = Ime.get(t.s, "mExpansionThread");
    // Polls every 10 ms, at most 200 times (about 2 s), until the thread's stack shows it
    // sleeping; if that never happens the loop ends and the test goes on.
    for (int i = 0; i < 200 && !List.of(exp.getStackTrace()).toString().contains("sleep"); i++) {
      Thread.sleep(10);
    }
    // the hidden window clears the request that the expansion is still working on
    t.hide();
    // With the delay back at 0, the new field must still get suggestions, which shows the cleared
    // request left the expansion free to run again.
    App.prefs.edit().putString("expand_delay", "0").commit();
    t.open(TYPE_CLASS_TEXT, 0);
    t.type("tha");
    assertTrue(t.suggestions().contains("thank"));
  }

  @Test
  public void selectionTracking() throws Exception {
    TextEntryState tes = new TextEntryState(app);
    // The cursor starts at 0 and the keyboard moves it by 3 and then by 1, so the editor reports 3
    // and 4 that both return true.
    tes.setSelection(new Selection(0));
    tes.cursorMoved(3);
    tes.cursorMoved(1);
    // the editor may report a step the keyboard has gone past
    assertTrue(tes.onUpdateSelection(new Selection(3)));
    assertTrue(tes.onUpdateSelection(new Selection(4)));
    // A report the keyboard did not cause returns false, and the stored selection then equals
    // Selection(1, 2).
    assertFalse(tes.onUpdateSelection(new Selection(2, 1)));
    assertEquals(new Selection(1, 2), tes.getSelection());
    // Moving 5 back from that selection would go below zero; the cursor position then reads -1.
    tes.cursorMoved(-5);
    assertEquals(-1, tes.getCursorPos());
    // a cursor moved in the editor ends the word being composed
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.type("tha");
    // Moving the cursor in the editor, then settling, must drop the composing span (start -1), so
    // the next letter goes in at position 1 instead of extending tha.
    t.et.setSelection(1);
    t.settle();
    assertEquals(-1, BaseInputConnection.getComposingSpanStart(t.et.getText()));
    t.type("x");
    assertEquals("txha", t.text());
  }

  @Test
  public void keyOptionsAroundATouch() {
    // Arrow keys are turned off before the view and layout are built, so the touch points below
    // fall on the keys they name.
    App.prefs.edit().putBoolean("arrow_keys", false).commit();
    KeyboardView v = new LatinKeyboardView(app, null);
    v.setKeyboard(new Keyboard(app, R.xml.kbd_qwerty));
    List<Keyboard.Key> keys = v.getKeyboard().getKeys();
    // between q and w: both, most likely first, only letters, summing to 1
    List<AutoCorrect.KeyOption> o = AutoCorrect.getInstance().getKeyOptions(v, 30, 25);
    assertEquals("qw", "" + keys.get(o.get(0).code).label + keys.get(o.get(1).code).label);
    double sum = 0;
    for (AutoCorrect.KeyOption k : o) {
      assertTrue(Character.isLetter(keys.get(k.code).codes[0]));
      sum += k.prob;
    }
    assertEquals(1, sum, 1e-6);
    // on the space bar: space alone
    o = AutoCorrect.getInstance().getKeyOptions(v, 160, 175);
    assertEquals(1, o.size());
    assertEquals(' ', keys.get(o.get(0).code).codes[0]);
    assertEquals(1, o.get(0).prob, 1e-6);
  }

  @Test
  public void switcherModes() {
    LatinKeyboardView v = new LatinKeyboardView(app, null);
    KeyboardSwitcher ks = new KeyboardSwitcher(app);
    ks.setInputView(v);
    // Mode 5 with the send action gives a layout with an @ key and a Send key.
    ks.setKeyboardMode(5, EditorInfo.IME_ACTION_SEND);
    assertNotNull(key(v.getKeyboard(), "@"));
    assertNotNull(key(v.getKeyboard(), "Send"));
    ks.toggleSymbols();
    assertFalse(ks.isAlphabetMode());
    // Shift on the symbols layer switches to a page without %, and shifting again brings % back.
    ks.toggleShift();
    assertNull(key(v.getKeyboard(), "%"));
    ks.toggleShift();
    assertNotNull(key(v.getKeyboard(), "%"));
    ks.toggleSymbols();
    assertTrue(ks.isAlphabetMode());
    // Split mode leaves a gap of more than three key widths between g and h.
    ks.setSplit(true);
    Keyboard k = v.getKeyboard();
    assertTrue(key(k, "h").x - key(k, "g").x > 3 * key(k, "g").width);
    ks.setKeyboardMode(3, 0);
    assertTrue(ks.isAlphabetMode());
    assertNotNull(key(v.getKeyboard(), "#"));
    App.prefs.edit().putString("layout", "qwertz").commit();
    ks.clearKeyboards();
    ks.setKeyboardMode(1, 0);
    assertNotNull(key(v.getKeyboard(), "\u00fc"));
  }

  @Test
  public void layoutsParse() {
    App.prefs.edit().putBoolean("number_keys", true).putBoolean("arrow_keys", false).commit();
    // With number keys on and arrow keys off, the url variant is six rows of 50 px, with a
    // starting 16 px in.
    Keyboard k = new Keyboard(app, R.xml.kbd_qwerty, "url");
    assertEquals(6 * 50, k.getHeight());
    assertEquals(16, key(k, "a").x, 0.01);
    // The .com key sends text, not codes, so its codes are null.
    assertNull(key(k, ".com").codes);
    assertEquals(".com", key(k, ".com").text);
    assertEquals("\u00e8\u00e9\u00ea\u00eb", key(k, "e").popupCharacters);
    assertEquals(R.xml.kbd_popup_empty, key(k, "e").popupKeyboard);
    // popup keys fill rows from the bottom, here from the right
    k = new Keyboard(app, R.xml.kbd_popup_empty, "abcdefghijkl", -1, true, 0);
    assertEquals(320, k.getWidth());
    assertEquals(100, k.getHeight());
    assertEquals(288, key(k, "a").x, 0.01);
    assertEquals(50, key(k, "a").y, 0.01);
    assertEquals(0, key(k, "k").y, 0.01);
    // A resource that is not a keyboard throws an Error naming the tag it could not parse.
    try {
      new Keyboard(app, R.xml.prefs);
      fail();
    } catch (Error e) {
      assertTrue(e.getMessage().contains("Unknown tag: PreferenceScreen"));
    }
  }
}
