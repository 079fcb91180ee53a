/*
 * Tests the vocabulary download screen against the vocabulary server in Stubs, with en.uk
 * installed. enter() types a code and presses OK, then idles so the server's answer fills the
 * header and the list. install() goes on to pick the first listed vocabulary and install it. An
 * install leaves a backup of the earlier user dictionary, which the Menu activity can restore or
 * delete.
 */
package com.belvonor.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Vocabularies from the vocabulary server, and the backup menu. */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class VocabTest {
  @Before
  public void setUp() throws Exception {
    ServerJobs.setUp();
    TestLang.install();
  }

  /** Enters the code as the user does; @return the screen showing the server's answer */
  private static VocabDownload enter(String code) {
    VocabDownload v = Robolectric.buildActivity(VocabDownload.class).setup().get();
    ((EditText)v.findViewById(R.id.vocab_code)).setText(code);
    v.findViewById(R.id.btnOK).performClick();
    // Idling lets the server reply be applied on the main looper before the caller reads the
    // screen.
    Screens.idle();
    return v;
  }

  private static String header(VocabDownload v) {
    return ((TextView)v.findViewById(R.id.vocab_header)).getText().toString();
  }

  /** Installs the first vocabulary the code lists. */
  private static VocabDownload install(String code) {
    VocabDownload v = enter(code);
    RadioGroup list = (RadioGroup)v.findViewById(R.id.vocab_list);
    ((RadioButton)list.getChildAt(0)).performClick();
    v.findViewById(R.id.btnInstall).performClick();
    Screens.idle();
    return v;
  }

  @Test
  public void listedCodeInstallsTheChosenVocabularyWithABackup() throws Exception {
    EngineWrapper.getEngine().useWord("zorblax");
    VocabDownload v = enter("clinic7");
    RadioGroup list = (RadioGroup)v.findViewById(R.id.vocab_list);
    assertEquals(1, list.getChildCount());
    assertEquals("Medical terms", ((RadioButton)list.getChildAt(0)).getText().toString());
    v = install("clinic7");
    // A successful install finishes the screen.
    assertTrue(v.isFinishing());
    assertEquals(v.getString(R.string.vocab_installed), ShadowToast.getTextOfLatestToast());
    assertTrue(VocabDownload.backupExists());
    // The vocabulary adds both words and abbreviations ("bp" expands to "blood pressure") and
    // moves licensing to DEMO.
    assertTrue(DictEditorTest.userWords().contains("paracetamol"));
    assertTrue(ServerJobs.expand("bp").contains("blood pressure"));
    assertEquals(Licensing.State.DEMO, Licensing.getState());
  }

  @Test
  public void unknownCodeAndLanguageWithoutVocabulariesShowTheirErrors() {
    VocabDownload v = enter("NOSUCH");
    assertEquals(v.getString(R.string.unlock_unknown_code), header(v));
    App.prefs.edit().putString("language", "de").commit();
    // The upper-case code is still recognised, so for de the header shows no_vocabs rather than
    // the unknown-code error.
    v = enter("CLINIC7");
    assertEquals(v.getString(R.string.no_vocabs), header(v));
  }

  @Test
  public void menuRestoresTheBackupThenDeletesAnother() throws Exception {
    EngineWrapper.getEngine().useWord("zorblax");
    // zorblax is learned before the install, so it is what the backup holds.
    install("GARDEN3");
    VocabDownload.Menu m = Robolectric.buildActivity(VocabDownload.Menu.class).setup().get();
    Screens.click(m, R.string.restore_backup);
    AlertDialog d = Screens.dialog();
    ((CheckBox)d.findViewById(R.id.cbConfirmReset)).setChecked(true);
    Screens.press(d, DialogInterface.BUTTON_POSITIVE);
    // Restoring brings back exactly the words from before the install, uses up the backup and
    // disables the restore entry.
    assertEquals("zorblax", DictEditorTest.userWords());
    assertFalse(VocabDownload.backupExists());
    assertFalse(m.findPreference(m.getString(R.string.restore_backup)).isEnabled());
    // A second install makes a fresh backup. Deleting it leaves the installed words, such as
    // compost, in place.
    install("GARDEN3");
    m = Robolectric.buildActivity(VocabDownload.Menu.class).setup().get();
    Screens.click(m, R.string.delete_backup);
    Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(VocabDownload.backupExists());
    assertTrue(DictEditorTest.userWords().contains("compost"));
  }
}
