/*
 * Robolectric tests of DictEditor, the user-dictionary screen with a tab of words and a tab of
 * abbreviations. They cover the empty placeholder, adding through the menu dialog, showing and
 * forgetting one entry, forgetting everything after a confirmation, and leaving for the language
 * settings when no language is set. Words are put straight into the engine with useWord, then open
 * builds a new editor that reads them. The lists are read back through each ListView's adapter,
 * and userWords checks the engine's own dump of the user dictionary.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvonor.engine.Engine.AbbrevDump;
import com.belvonor.engine.Engine.WordDump;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The two tab shadows replace Robolectric's default ones, so mTabHost's current view reflects the
 * tab actually shown.
 */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = {ShadowManagedDialogs.class, DictEditorTest.RealTabHost.class,
    DictEditorTest.RealTabSpec.class})
public class DictEditorTest {
  /** Robolectric's own TabHost shadow fakes the tabs; these let the framework's TabHost run. */
  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {}

  // Empty, so TabSpec runs the framework's own code.
  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {}

  @Before
  public void setUp() throws Exception {
    Screens.reset();
    // A language must be installed, since without one the editor leaves for the settings.
    TestLang.install();
  }

  /** The user dictionary's words, then its abbreviations, as the engine dumps them. */
  static String userWords() throws Exception {
    // dumpUserDict fills both vectors.
    Vector<WordDump> words = new Vector<>();
    Vector<AbbrevDump> abbrevs = new Vector<>();
    EngineWrapper.getEngine().dumpUserDict(words, abbrevs);
    // Brackets and commas are removed from the vectors' text. For example, [quixotic] with an
    // empty abbreviation vector gives "quixotic []", which becomes "quixotic".
    return (words + " " + abbrevs).replaceAll("[\\[\\],]", "").trim();
  }

  private static DictEditor open() {
    DictEditor d = Robolectric.buildActivity(DictEditor.class).setup().get();
    // Idles after setup so the lists are filled before a test reads them.
    Screens.idle();
    return d;
  }

  private static String list(DictEditor d, int id) {
    ListView l = (ListView)d.findViewById(id);
    StringBuilder s = new StringBuilder();
    // A list with no adapter reads as "", and each item ends with a semicolon, as in
    // "quixotic;zorblax;".
    for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
      s.append(l.getAdapter().getItem(i)).append(';');
    return s.toString();
  }

  /** Fills and confirms the add dialog from the menu. */
  private static void add(DictEditor d, String abbrev, String word) {
    // Add opens from the menu, and the latest dialog is taken to be its form.
    shadowOf(d).clickMenuItem(R.id.menu_add);
    Dialog dlg = ShadowDialog.getLatestDialog();
    ((EditText)dlg.findViewById(R.id.tvAbbrev)).setText(abbrev);
    ((EditText)dlg.findViewById(R.id.tvWord)).setText(word);
    dlg.findViewById(R.id.btnOK).performClick();
    // Idles so the lists are updated before the caller reads them.
    Screens.idle();
  }

  @Test
  public void listsWordsAndAbbreviationsWithPlaceholdersWhenEmpty() throws Exception {
    DictEditor d = open();
    // With an empty user dictionary the placeholder is the current tab content, showing
    // dict_empty.
    assertSame(d.findViewById(R.id.placeholder), d.mTabHost.getCurrentView());
    assertEquals(d.getString(R.string.dict_empty),
        ((TextView)d.findViewById(R.id.placeholder)).getText().toString());
    EngineWrapper.getEngine().useWord("zorblax");
    // The second argument adds "qx" as an abbreviation of quixotic, so quixotic is expected both
    // as a word and as an abbreviation.
    EngineWrapper.getEngine().useWord("quixotic", "qx");
    d = open();
    assertSame(d.mWordList, d.mTabHost.getCurrentView());
    assertEquals("quixotic;zorblax;", list(d, R.id.wordList));
    // Abbreviation items read as abbreviation, arrow, word.
    assertEquals("qx -> quixotic;", list(d, R.id.abbrevList));
  }

  @Test
  public void addsAWordButNotABlankOrAMainOne() {
    DictEditor d = open();
    shadowOf(d).clickMenuItem(R.id.menu_add);
    Dialog dlg = ShadowDialog.getLatestDialog();
    ((EditText)dlg.findViewById(R.id.tvWord)).setText("  ");
    // A word of only spaces leaves OK disabled.
    assertFalse(dlg.findViewById(R.id.btnOK).isEnabled());
    dlg.findViewById(R.id.btnCancel).performClick();
    // An empty abbreviation adds a plain word.
    add(d, "", "zorblax");
    assertEquals("zorblax;", list(d, R.id.wordList));
    // "the" is expected in the main dictionary, so it is refused with already_in_dict and the list
    // is unchanged.
    add(d, "", "the");
    assertEquals(d.getString(R.string.already_in_dict, "the"), ShadowToast.getTextOfLatestToast());
    assertEquals("zorblax;", list(d, R.id.wordList));
  }

  @Test
  public void addsAnAbbreviation() {
    DictEditor d = open();
    // The abbreviation "z b" is stored without its space as "zb", and the editor switches to the
    // abbreviation tab.
    add(d, "z b", "zorblax");
    assertEquals("zb -> zorblax;", list(d, R.id.abbrevList));
    assertSame(d.mAbbrevList, d.mTabHost.getCurrentView());
  }

  @Test
  public void showsAWordOrAnAbbreviationAndForgetsIt() throws Exception {
    EngineWrapper.getEngine().useWord("zorblax");
    EngineWrapper.getEngine().useWord("quixotic", "qx");
    DictEditor d = open();
    // Position 1 is zorblax, since the list reads "quixotic;zorblax;".
    d.mWordList.performItemClick(null, 1, 1);
    Dialog dlg = ShadowDialog.getLatestDialog();
    assertEquals("zorblax", ((EditText)dlg.findViewById(R.id.tvWord)).getText().toString());
    dlg.findViewById(R.id.btnForget).performClick();
    Screens.idle();
    assertEquals("quixotic;", list(d, R.id.wordList));
    // Position 0 of the abbreviation list is qx.
    d.mAbbrevList.performItemClick(null, 0, 0);
    dlg = ShadowDialog.getLatestDialog();
    assertEquals("qx", ((EditText)dlg.findViewById(R.id.tvAbbrev)).getText().toString());
    dlg.findViewById(R.id.btnForget).performClick();
    Screens.idle();
    assertEquals("", list(d, R.id.abbrevList));
    // Forgetting the abbreviation leaves quixotic itself as a user word.
    assertEquals("quixotic", userWords());
  }

  @Test
  public void forgetsAllWordsOnceConfirmed() throws Exception {
    EngineWrapper.getEngine().useWord("zorblax");
    EngineWrapper.getEngine().useWord("quixotic");
    DictEditor d = open();
    shadowOf(d).clickMenuItem(R.id.menu_forget_all);
    AlertDialog dlg = Screens.dialog();
    ((CheckBox)dlg.findViewById(R.id.cbConfirmReset)).setChecked(true);
    // The reset box must be checked before the positive button clears the dictionary.
    Screens.press(dlg, DialogInterface.BUTTON_POSITIVE);
    assertEquals("", list(d, R.id.wordList));
    assertEquals("", userWords());
    // Once the dictionary is empty again, the placeholder returns.
    assertSame(d.findViewById(R.id.placeholder), d.mTabHost.getCurrentView());
  }

  @Test
  public void withNoLanguageGoesToTheLanguageSettings() {
    // Removing the language makes the editor start the settings at the language key and finish
    // itself.
    App.prefs.edit().remove("language").commit();
    DictEditor d = open();
    assertEquals("language", Screens.started().getStringExtra(BelvonorSettings.EXTRA_KEY));
    assertTrue(d.isFinishing());
  }
}
