/*
 * Tests that start the keyboard on a plain text field through Ime and swipe across it from its
 * centre with Ime.swipe. Left and right swipes remove or restore the word before the cursor, and a
 * right swipe can also pick the first suggestion. Vertical swipes step through the extra rows, the
 * candidate bar and hiding the keyboard.
 */
package com.belvonor.android;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Swipes across the Belvonor keyboard. */
@RunWith(BelvonorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class KeyboardGestureTest {
  @Test
  public void swipeLeftRemovesWordAndSwipeRightPutsItBack() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    // Swiping left removes only the unfinished "yo" and keeps the committed space before it.
    t.type("see yo");
    t.swipe(-200, 0);
    assertEquals("see ", t.text());
    t.swipe(200, 0);
    assertEquals("see yo", t.text());
    // after an auto-completion, swipe left gives back what was typed
    t.type(" tomo ");
    // Typing the spaces completes "yo" to "you" and "tomo" to "tomorrow".
    assertEquals("see you tomorrow ", t.text());
    t.swipe(-200, 0);
    assertEquals("see you tomo", t.text());
    t.swipe(200, 0);
    assertEquals("see you tomorrow ", t.text());
    // text the keyboard did not commit: the word before the cursor and its spaces
    t.et.append("soon  ");
    t.settle();
    t.swipe(-200, 0);
    // Text appended to the editor directly is removed together with its trailing spaces.
    assertEquals("see you tomorrow ", t.text());
  }

  @Test
  public void swipeRightPicksFirstSuggestion() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.type("tomo");
    t.swipe(200, 0);
    assertEquals("tomorrow ", t.text());
  }

  @Test
  public void swipeFromARepeatingKeyLeavesTheNextTapTyping() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    Keyboard.Key del = null;
    // The loop keeps the last repeatable key it finds, and the swipe starts on that key.
    for (Keyboard.Key k : t.kbd().getKeyboard().getKeys()) {
      if (k.repeatable) {
        del = k;
      }
    }
    t.touch(t.kbd(), del.x + del.width / 2, del.y + del.height / 2, 50, -200, 0);
    t.tap("s");
    // Only "s" appears, so the swipe left no repeat or deletion running that would change the next
    // tap.
    assertEquals("s", t.text());
  }

  @Test
  public void swipesUpAndDownShowRowsToggleExpansionAndHide() throws Exception {
    Ime t = Ime.start(TYPE_CLASS_TEXT, 0);
    t.swipe(0, -150);
    // Up shows the extra rows, down hides them, a second down hides the bar and up brings it back.
    // Two more downs then hide the keyboard.
    assertTrue(t.bar().showingExtraRows());
    t.swipe(0, 150);
    assertFalse(t.bar().showingExtraRows());
    t.swipe(0, 150);
    assertFalse(t.bar().isShown());
    t.swipe(0, -150);
    assertTrue(t.bar().isShown());
    t.swipe(0, 150);
    t.swipe(0, 150);
    assertFalse(t.s.isInputViewShown());
  }
}
