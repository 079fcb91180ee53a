/*
 * Tests the command-line driver with scripts written to temporary files, one command per line. The
 * main case runs CLI.main in this JVM with System.out swapped for a buffer. Cases that end in
 * System.exit run CLI in a child JVM instead, built from the same code-source location and library
 * path, and read its merged output and exit code. assertInOrder checks that output fragments
 * appear in sequence.
 */
package com.belvonor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the engine through CLI scripts. */
public class CLITest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File script(String... lines) throws IOException {
    File f = tmp.newFile();
    Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    return f;
  }

  /** Runs the CLI in a child JVM, for the cases that call System.exit; returns exit code and output. */
  private Object[] runChild(String... args) throws Exception {
    // The location CLI's class was loaded from is the child's whole classpath.
    String classes = new File(CLI.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    ProcessBuilder pb = new ProcessBuilder(java,
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", classes, CLI.class.getName());
    pb.command().addAll(Arrays.asList(args));
    // Merging stderr into stdout lets one read capture everything.
    pb.redirectErrorStream(true);
    Process p = pb.start();
    // All output is read before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Object[] {p.waitFor(), out};
  }

  /**
   * Each part is searched from just after the previous match. With "ab ab" and the parts "a", "b",
   * "a", the matches are at 0, 1 and 3.
   */
  private static void assertInOrder(String out, String... parts) {
    int from = 0;
    for (String part : parts) {
      int at = out.indexOf(part, from);
      assertTrue("missing in order: \"" + part + "\" in\n" + out, at >= 0);
      from = at + part.length();
    }
  }

  @Test
  public void scriptLearnsExpandsSavesAndReloads() throws Exception {
    String saved = new File(tmp.getRoot(), "u.fxpn").getPath();
    // Dictionary 1 is main and 2 is user. turbo 2 lets "hlo" match. Dictionary 2 is then saved,
    // unloaded and loaded back as main.
    File s = script("new", "new", "select 1 2", "use hello", "use help",
        "use -abbrev hw hello world", "x he", "x hw", "set turbo 2", "x hlo",
        "save 2 " + saved, "unload 2", "load " + saved, "x he");
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    CLI.id = 1;
    try {
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      CLI.main(new String[] {s.getPath()});
    } finally {
      // The original stream is restored in finally, even if the script throws.
      System.setOut(old);
    }
    assertInOrder(buf.toString("UTF-8"),
        "> x he\n", " 1 he|llo world", " 2 he|lp ", " 3 he|llo ", "=== END ===",
        "> x hw\n", " 1 |hello world", "=== END ===",
        "> x hlo\n", " 1 hello| world", " 2 hello| ", "=== END ===",
        // reloaded as the main dictionary: equal weights, ties in word order
        "> x he\n", " 1 he|llo ", " 2 he|llo world", " 3 he|lp ", "=== END ===");
    String file = new String(Files.readAllBytes(new File(saved).toPath()), StandardCharsets.UTF_8);
    // The saved file starts with the version-1 header and stores the abbreviation as an A line.
    assertTrue(file.startsWith("FXPN\t1\n"));
    assertTrue(file.contains("\nA\thw\thello world\n"));
  }

  @Test
  public void failingScriptExitsWithOne() throws Exception {
    // delword on an unknown word fails the script: exit code 1, the failing command is echoed, and
    // the later "x he" never runs.
    Object[] r = runChild(script("new", "new", "select 1 2", "delword nothere", "x he").getPath());
    assertEquals(1, r[0]);
    assertTrue((String) r[1], ((String) r[1]).contains("> delword nothere\n"));
    assertFalse((String) r[1], ((String) r[1]).contains("x he"));
  }

  @Test
  public void twoArgumentsPrintUsage() throws Exception {
    Object[] r = runChild("a", "b");
    assertEquals(1, r[0]);
    assertTrue(((String) r[1]).contains("Usage: CLI [command script]"));
  }
}
