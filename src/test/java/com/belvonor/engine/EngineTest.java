/*
 * Unit tests of Engine's rules and error paths. Dictionary text starts with an "FXPN\t1" header
 * followed by tab-separated W, A, P and T lines; write() stores such text in a temp file for
 * loadDict. use() learns words in order, so later words count as used more recently, which several
 * ranking asserts rely on. The tests cover load errors, ids, settings and telemetry, source flags,
 * option groups, shifting, turbo, context pairs, decay, dump order, loading from buffers and
 * interruption from another thread.
 */
package com.belvonor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine's rules and error paths. Each test starts with empty dictionaries "main" and "user" selected. */
public class EngineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Engine e;

  @Before
  public void setUp() throws Exception {
    e = new Engine();
    e.newDict("main");
    e.newDict("user");
    e.selectDict("main", "user");
  }

  private String write(String content) throws IOException {
    File f = tmp.newFile();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f.getPath();
  }

  private List<String> texts(String input) {
    List<String> out = new ArrayList<>();
    for (Result r : e.expand(input))
      out.add(r.getText());
    return out;
  }

  private void use(String... words) throws BelvonorException {
    for (String w : words)
      e.useWordInContext(w);
  }

  @Test
  public void malformedFilesDoNotLoad() throws Exception {
    // Each must be refused: an empty file, header version 2, a W line missing a field, a
    // non-numeric field, and a negative T value.
    for (String bad : new String[] {"", "FXPN\t2\n", "FXPN\t1\nW\tx\t1\n", "FXPN\t1\nW\tx\tone\t0\n",
        "FXPN\t1\nT\t-1\n"}) {
      String f = write(bad);
      assertThrows(bad, BelvonorException.class, () -> e.loadDict("d", 0, f));
    }
    assertThrows(BelvonorException.class, () -> e.loadDict("d", 0, tmp.getRoot() + "/absent.fxpn"));
    // A blank line is allowed in a valid file, and lookups ignore case ("Good Day").
    e.loadDict("d", 0, write("FXPN\t1\n\nT\t4\nW\tgood day\t2.5\t3\nA\tgd\tgood day\nP\tsay\tgood day\t1\n"));
    e.selectDict("d", "");
    assertEquals(Result.MAIN_WORDS, e.queryWord("Good Day"));
    assertEquals(Result.MAIN_ABBREVS, e.queryWord("good day", "gd"));
  }

  @Test
  public void idsAndUserDictionaryErrors() throws Exception {
    // Duplicate and unknown ids throw. Once user is unloaded, learning and dumping throw too.
    assertThrows(BelvonorException.class, () -> e.newDict("main"));
    assertThrows(BelvonorException.class, () -> e.selectDict("nope", ""));
    assertThrows(BelvonorException.class, () -> e.saveDict("nope", tmp.getRoot() + "/x"));
    e.unloadDict("user");
    assertThrows(BelvonorException.class, () -> e.unloadDict("user"));
    assertThrows(BelvonorException.class, () -> e.useWord("word"));
    assertThrows(BelvonorException.class, () -> e.dumpUserDict(new Vector<>(), new Vector<>()));
  }

  @Test
  public void settingsAndTelemetry() throws Exception {
    assertEquals(Arrays.asList("context", "shift", "turbo", "debug", "half-life"), e.getSettingKeys());
    for (String[] bad : new String[][] {{"shift", "2"}, {"turbo", "3"}, {"debug", "yes"},
        {"half-life", "0"}, {"half-life", "-5"}, {"nope", "1"}})
      assertThrows(bad[0], BelvonorException.class, () -> e.setSetting(bad[0], bad[1]));
    // resetSetting returns turbo to its default, "0".
    e.setSetting("turbo", "2");
    e.resetSetting("turbo");
    assertEquals("0", e.getSetting("turbo"));
    use("one", "two");
    e.expand("o");
    assertEquals(Arrays.asList("expansions", "expansions-interrupted", "words-learned"), e.getTelemetryKeys());
    // One expand and two learned words are counted.
    assertEquals("1", e.getTelemetry("expansions"));
    assertEquals("2", e.getTelemetry("words-learned"));
    assertThrows(BelvonorException.class, () -> e.getTelemetry("nope"));
  }

  @Test
  public void queryAndDelete() throws Exception {
    e.loadDict("m", 0, write("FXPN\t1\nW\tworld\t2\t0\nA\two\tworld\n"));
    e.selectDict("m", "user");
    e.useWord("world");
    e.useWord("hello", "hl");
    // Source flags are bits OR-ed together, one for each dictionary and kind that holds the word.
    assertEquals(Result.MAIN_WORDS | Result.USER_WORDS, e.queryWord("world"));
    assertEquals(Result.USER_WORDS, e.queryWord("HELLO"));
    assertEquals(0, e.queryWord("nope"));
    assertEquals(Result.USER_ABBREVS, e.queryWord("hello", "hl"));
    Vector<Result> wo = e.expand("wo");
    assertEquals(1, wo.size());  // reached by the abbreviation and as a prefix, listed once
    assertEquals(Result.MAIN_ABBREVS | Result.MAIN_WORDS | Result.USER_WORDS, wo.get(0).getSourceFlags());
    assertEquals(Result.USER_ABBREVS | Result.USER_WORDS, e.expand("hl").get(0).getSourceFlags());
    e.delAbbrev("hl", "hello", "hl");
    assertEquals(0, e.queryWord("hello", "hl"));
    assertThrows(BelvonorException.class, () -> e.delAbbrev("hl", "hello"));
    e.delWord("Hello", "hel");  // the extra argument is the typed input
    assertEquals(0, e.queryWord("hello"));
    // A second delete of the same user word throws.
    assertThrows(BelvonorException.class, () -> e.delWord("hello"));
    // delWord removes only the user copy; the main dictionary's world remains.
    e.delWord("world");
    assertEquals(Result.MAIN_WORDS, e.queryWord("world"));
  }

  @Test
  public void optionGroupsShiftAndGenerated() throws Exception {
    use("jello", "hello", "a b", "x\uD83D\uDE00yz", "[zz", "h\u00e9llo");
    // The option group counts as one typed character, and the remaining letters match regardless
    // of case, so the match point is 5: the group plus ELLO.
    Vector<Result> r = e.expand("[h80,j20]ELLO");
    assertEquals(Arrays.asList("hello", "jello"), Arrays.asList(r.get(0).getText(), r.get(1).getText()));
    assertEquals(5, r.get(0).getMatchPoint());
    // Here too the group is one character, giving 3 for a, the group and b.
    assertEquals(3, e.expand("a[(32)90,x10]b").get(0).getMatchPoint());
    assertEquals(3, e.expand("x\uD83D\uDE00").get(0).getMatchPoint());  // UTF-16 units
    assertEquals(Collections.singletonList("[zz"), texts("[zz"));  // not a group: '[' stands for itself
    e.setSetting("shift", "3");
    assertEquals(Arrays.asList("H\u00e9llo", "Hello"), texts("h"));  // h\u00e9llo was used last
    e.setSetting("shift", "4");
    assertEquals(Arrays.asList("H\u00c9LLO", "HELLO"), texts("h"));
    use("HELLO");  // a picked suggestion is learned as the word it was shifted from
    e.setSetting("shift", "1");
    // With shift 1, hello now ranks first, because picking HELLO taught hello.
    assertEquals(Arrays.asList("hello", "h\u00e9llo"), texts("h"));
    // Digits yield a generated result, whose debug text stays empty until debug is set to 1.
    Result g = e.expand("42").get(0);
    assertEquals("42", g.getText());
    assertEquals(Result.GENERATED_WORDS, g.getSourceFlags());
    assertEquals("", g.getDebug());
    e.setSetting("debug", "1");
    assertTrue(e.expand("he").get(0).getDebug().contains("prefix"));
  }

  @Test
  public void aCapitalTypedFirstCapitalisesTheResults() throws Exception {
    use("good");
    e.setSetting("shift", "1");
    Result r = e.expand("Goo").get(0);
    assertEquals("Good", r.getText());
    assertEquals(3, r.getMatchPoint());
    use("Good");  // the picked suggestion is learned as the known word
    assertEquals(Collections.singletonList("good"), texts("goo"));
  }

  @Test
  public void turboLevels() throws Exception {
    use("acorn");
    for (int i = 0; i < 8; i++)
      use("abc" + i);
    // Turbo 0 gives only acorn for "ac". Turbo 1 gives 6 results and turbo 2 gives all 9: acorn
    // plus abc0 to abc7.
    assertEquals(Collections.singletonList("acorn"), texts("ac"));
    e.setSetting("turbo", "1");
    assertEquals(6, texts("ac").size());
    e.setSetting("turbo", "2");
    assertEquals(9, texts("ac").size());
    assertEquals(3, e.expand("ac").get(0).getMatchPoint());  // "abc7", used last, ranks first
  }

  @Test
  public void contextPairs() throws Exception {
    // wonder is used three times with no context and world twice after "hello". With no context
    // wonder ranks first. A context ending in Hello, whatever its case and punctuation, puts world
    // first and makes it the only result for empty input.
    use("wonder", "wonder", "wonder");
    e.setSetting("context", "I said hello");
    use("world", "world");
    e.setSetting("context", "");
    assertEquals("wonder", texts("wo").get(0));
    e.setSetting("context", "Oh, 'Hello'! ");
    assertEquals("world", texts("wo").get(0));
    assertEquals(Collections.singletonList("world"), texts(""));
  }

  @Test
  public void decayAndGc() throws Exception {
    e.setSetting("half-life", "1");
    use("old");
    e.useWord("kept", "k");
    e.setSetting("context", "old");
    use("new");
    // With half-life 1, empty input offers only the word paired with the context "old".
    assertEquals(Collections.singletonList("new"), texts(""));
    for (int i = 0; i < 10; i++)
      use("new");
    assertEquals(Arrays.asList("new", "old"), texts("[n50,o50]"));
    // gc drops old but keeps kept, which was learned with the abbreviation k.
    e.gcDict("user");
    assertEquals(0, e.queryWord("old"));
    assertEquals(Result.USER_WORDS, e.queryWord("kept"));
    assertEquals(Collections.emptyList(), texts(""));  // the pair named "old"
  }

  @Test
  public void dumpIsInJavaStringOrder() throws Exception {
    e.loadDict("m", 0, write("FXPN\t1\nW\tb\t1\t0\n"));
    e.selectDict("m", "user");
    e.useWord("b", "a");
    e.useWord("\uFF21");
    e.useWord("\uD83D\uDE00", "a");  // sorts before U+FF21 in UTF-16, after it in code points
    e.useWord("B");
    e.useWord("a b");
    Vector<Engine.WordDump> words = new Vector<>();
    Vector<Engine.AbbrevDump> abbrevs = new Vector<>();
    e.dumpUserDict(words, abbrevs);
    // Sorted with String.compareTo on UTF-16 units: B (0x42), "a b", b, the surrogate pair
    // (0xD83D), then U+FF21.
    assertEquals("[B, a b, b, \uD83D\uDE00, \uFF21]", words.toString());
    // The third dumped word, b, is in both main and user.
    assertEquals(Result.MAIN_WORDS | Result.USER_WORDS, words.get(2).sourceFlags);
    assertEquals("[a -> b, a -> \uD83D\uDE00]", abbrevs.toString());
  }

  @Test
  public void savedDictionaryLoadsFromBuffers() throws Exception {
    use("hello", "h\u00e9llo \uD83D\uDE00");
    String f = tmp.getRoot() + "/u.fxpn";
    e.saveDict("user", f);
    byte[] dict = Files.readAllBytes(new File(f).toPath());
    // Four bytes of junk before and after, so the dictionary starts at offset 4.
    String padded = write("junk" + new String(dict, StandardCharsets.UTF_8) + "junk");
    try (FileInputStream in = new FileInputStream(padded)) {
      MappedByteBuffer mb = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, in.getChannel().size());
      // A length of dict.length + 4 runs into the trailing junk and is refused.
      assertThrows(BelvonorException.class, () -> e.loadDict("m", 0, padded, mb, 0, dict.length + 4));
      e.loadDict("m", 0, padded, mb, 4, dict.length);
    }
    ByteBuffer direct = ByteBuffer.allocateDirect(dict.length).put(dict);
    e.loadDict("d", 0, "direct", direct, 0, dict.length);
    // A heap buffer with a one-byte length is refused.
    assertThrows(BelvonorException.class, () -> e.loadDict("w", 0, "heap", ByteBuffer.wrap(dict), 0, 1));
    e.selectDict("m", "");
    // The dictionary loaded from the mapped region answers with both saved words in order.
    assertEquals(Arrays.asList("hello", "h\u00e9llo \uD83D\uDE00"), texts("h"));
  }

  @Test
  public void interruptFromAnotherThread() throws Exception {
    StringBuilder big = new StringBuilder("FXPN\t1\n");
    for (int i = 0; i < 100000; i++)
      big.append("W\tw").append(i).append("\t1\t0\n");
    e.loadDict("big", 0, write(big.toString()));
    e.selectDict("big", "user");
    e.interrupt();
    assertNotNull(e.expand("w"));  // each expand clears an earlier request
    AtomicBoolean done = new AtomicBoolean();
    Thread t = new Thread(() -> {
      while (!done.get())
        e.interrupt();
    });
    t.start();
    Vector<Result> r = new Vector<>();
    try {
      // The other thread keeps requesting interrupts, so the loop stops at the first expand that
      // returns null, or after 100 tries.
      for (int i = 0; i < 100 && r != null; i++)
        r = e.expand("w");
    } finally {
      done.set(true);
      t.join();
    }
    assertNull(r);
    assertNotEquals("0", e.getTelemetry("expansions-interrupted"));
    // With the thread stopped, an uninterrupted expand returns 30 results from the 100,000
    // matching words.
    assertEquals(30, e.expand("w").size());
  }
}
