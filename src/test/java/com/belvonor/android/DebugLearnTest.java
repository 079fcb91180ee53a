/*
 * Robolectric tests of the Debug activity's learning from text files: one file from the text-file
 * server and one from a Belvonor folder on external storage. A third test destroys the activity
 * while the file list is open. Before each test ServerJobs is set up, a test language is installed
 * and the activity is built. The learn helper clicks an entry, waits for the list dialog, picks
 * the named file and waits for the completion toast. Learning is checked through
 * ServerJobs.expand, which must not offer the word before and must offer it after.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The debug screen's learning from text files, on the text-file server and on the device. */
@RunWith(BelvonorTestRunner.class)
public class DebugLearnTest {
  private Debug d;

  @Before
  public void setUp() throws Exception {
    ServerJobs.setUp();
    TestLang.install();
    d = Robolectric.buildActivity(Debug.class).setup().get();
  }

  private static boolean toasted(String text) {
    return ShadowToast.showedToast(text);
  }

  /** Clicks the entry, waits for the file list and picks the named file. */
  private void learn(int entry, String file) throws Exception {
    Screens.click(d, entry);
    // The list arrives after the click returns, so the test waits for the dialog instead of
    // reading it at once.
    ServerJobs.await(() -> ShadowDialog.getLatestDialog() != null);
    AlertDialog list = (AlertDialog)ShadowDialog.getLatestDialog();
    // The index follows the dialog's item order, so a file name that is not listed gives -1.
    int i = Arrays.asList(shadowOf(list).getItems()).indexOf(file);
    shadowOf(list).clickOnItem(i);
    // Learning finishes after the pick, so the toast is awaited rather than checked once.
    ServerJobs.await(() -> toasted("Learning complete"));
  }

  @Test
  public void learnsAFileFromTheTextFileServer() throws Exception {
    // This check proves the word comes from the learned file and not from the installed language.
    assertFalse(ServerJobs.expand("lighth").contains("lighthouse"));
    learn(R.string.debug_learnwebtxt, "holiday.txt");
    assertTrue(ServerJobs.expand("lighth").contains("lighthouse"));
    // After learning, the part file must no longer exist.
    assertFalse(d.getFileStreamPath("txt.part").exists());
  }

  @Test
  public void learnsALocalFileInTheBelvonorFolderOrSaysThereIsNone() throws Exception {
    Screens.click(d, R.string.debug_learnlocaltxt);
    // With no folder yet, the learner reports an IOException as a toast.
    ServerJobs.await(() -> toasted("java.io.IOException: No text files found"));
    File dir = new File(Environment.getExternalStorageDirectory(), "Belvonor");
    dir.mkdirs();
    Files.writeString(new File(dir, "notes.txt").toPath(), "The quokka smiled.\n");
    learn(R.string.debug_learnlocaltxt, "notes.txt");
    assertTrue(ServerJobs.expand("quok").contains("quokka"));
  }

  @Test
  public void closingTheScreenWhileTheFileListIsOpenEndsTheLearner() throws Exception {
    // Uses a controller of its own so the lifecycle can be driven to destroy.
    ActivityController<Debug> c = Robolectric.buildActivity(Debug.class).setup();
    Screens.click(c.get(), R.string.debug_learnwebtxt);
    ServerJobs.await(() -> ShadowDialog.getLatestDialog() != null);
    c.pause().stop().destroy();
    // Ending the activity while the list is open must still release the learner's wake lock.
    ServerJobs.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
  }
}
