/*
 * Reads commands line by line, from standard input or from a script file given as the only
 * argument, and drives one Engine through expansion, dictionary, word and setting operations. Each
 * line is split on whitespace. The first token picks the command, and the rest become arguments,
 * with multi-word names rejoined by single spaces. The iterator from the last expansion persists
 * across loop passes, so an empty line prints its next page. Errors are printed and the loop goes
 * on, except in script mode, where any error exits with status 1.
 */
package com.belvonor.engine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Test command-line interface for Belvonor Engine
 */
public class CLI {
  public static void main(String[] args) {
    BufferedReader reader;
    // Running count of results printed for the current expansion, so numbering carries over from
    // page to page.
    int r = 0;
    // True only in script mode; it both echoes each command and makes any error end the program.
    boolean echo = false;
    if (args.length == 0) {
      reader = new BufferedReader(new InputStreamReader(System.in));
    } else if (args.length == 1) {
      try {
        reader = new BufferedReader(new FileReader(args[0]));
        echo = true;
      } catch (IOException ex) {
        System.out.println(ex.getMessage());
        System.exit(1);
        // The return keeps reader definitely assigned on every path that reaches the loop.
        return;
      }
    } else {
      System.out.println("Usage: CLI [command script]");
      System.exit(1);
      return;
    }
    Engine e = new Engine();
    // Keeps a reference to every buffer mapped by loadmap; entries are never removed, even when a
    // dictionary is unloaded.
    Vector<MappedByteBuffer> mappedBuffers = new Vector<MappedByteBuffer>();
    // Stays null until the first successful x command, then is replaced by each new expansion and
    // kept after it runs out.
    Iterator<Result> i = null;
    while (true) {
      try {
        String[] cmd = getCommand(reader, echo);
        // Null means end of input, which ends the program like exit.
        if (cmd == null)
          break;
        // An empty line yields a single empty token, and so does a line with leading whitespace;
        // both page through the last expansion.
        if (cmd[0].isEmpty()) {
          if (i == null)
            continue;
          // Passes the running count back in, so after results 1 to 5 the next page starts at 6;
          // once exhausted, each empty line prints only the end marker.
          r = printResults(i, r, EXPANSIONS_PER_PAGE);
          continue;
        } else if (cmd[0].equals("help")) {
          System.out.print(
              "x [input]                  expand the given input\n" +
              "---\n" +
              "new                        create a new dictionary\n" +
              "load <filename>            load the given dictionary file\n" +
              "loadmap <filename>         load the given dictionary file memory-mapped\n" +
              "save <dictID> <filename>   save the given dictionary\n" +
              "unload <dictID>            unload the given dictionary\n" +
              "select <mainID> [<userID>] select the given dictionaries\n" +
              "gc <dictID>                garbage-collect\n" +
              "---\n" +
              "use [-abbrev <abbrev>] <word>\n" +
              "delword <word>\n" +
              "delabbrev <abbrev> <word>\n" +
              "---\n" +
              "set                        show all settings\n" +
              "set <key> <value>          set the given setting\n" +
              "reset [<key>]              reset the given setting, or all settings\n" +
              "telem                      show telemetry\n" +
              "exit                       exit the program\n");
        } else if (cmd[0].equals("x")) {
          String in = "";
          // With no argument the empty string is expanded, which expand allows.
          if (cmd.length == 1) {
          } else if (cmd.length == 2) {
            in = cmd[1];
          } else {
            throw new CLIException("Can only expand one word at a time, e.g. \"x fxpn\"");
          }
          Vector<Result> result = e.expand(in);
          if (result == null)
            throw new CLIException("Expansion failed");
          i = result.iterator();
          // Numbering restarts at 0, so the first result shows as 1.
          r = printResults(i, 0, EXPANSIONS_PER_PAGE);
        } else if (cmd[0].equals("new")) {
          String id = nextDictID();
          e.newDict(id);
        } else if (cmd[0].equals("load") || cmd[0].equals("loadmap")) {
          // Rejoining restores spaces in file names, though a run of several spaces collapses to
          // one.
          String name = join(cmd, " ", 1, cmd.length);
          if (name.isEmpty())
            throw new CLIException("Must specify a filename");
          // The ID is taken before loading, so a failed load still uses up a number.
          String id = nextDictID();
          try {
            if (cmd[0].equals("loadmap")) {
              // The mapping stays valid after the stream is closed.
              try (FileInputStream fis = new FileInputStream(name)) {
                FileChannel fc = fis.getChannel();
                // Maps the whole file read-only, and the dictionary is passed as starting at
                // offset 0 with the file's full length.
                MappedByteBuffer mb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                mappedBuffers.add(mb);
                e.loadDict(id, Engine.NO_FLAGS, name, mb, 0, (int)fc.size());
              }
            } else {
              e.loadDict(id, Engine.NO_FLAGS, name);
            }
            // A freshly loaded dictionary is selected at once as main, with an empty user ID.
            e.selectDict(id, "");
          } catch (IOException ex) {
            // Failures to open or map the file surface as CLI errors.
            throw new CLIException(ex.getMessage());
          }
        } else if (cmd[0].equals("save")) {
          if (cmd.length < 3)
            throw new CLIException("Must specify a loaded dictionary and a filename");
          e.saveDict(cmd[1], join(cmd, " ", 2, cmd.length));
        } else if (cmd[0].equals("unload")) {
          if (cmd.length < 2)
            throw new CLIException("Must specify a loaded dictionary");
          e.unloadDict(cmd[1]);
        } else if (cmd[0].equals("select")) {
          if (cmd.length < 2)
            throw new CLIException("Must specify a loaded dictionary");
          String main = cmd[1];
          String user = cmd.length > 2 ? cmd[2] : "";
          e.selectDict(main, user);
        } else if (cmd[0].equals("gc")) {
          if (cmd.length < 2)
            throw new CLIException("Must specify a loaded dictionary");
          e.gcDict(cmd[1]);
        } else if (cmd[0].equals("use")) {
          String w;
          String a = "";
          int from = 1;
          // The -abbrev option is recognised only directly after the command, e.g. "use -abbrev fx
          // belvonor engine" gives abbrev "fx" and word "belvonor engine".
          if (cmd.length > 1 && cmd[1].equals("-abbrev")) {
            if (cmd.length < 3)
              throw new CLIException("Must specify an abbrev");
            a = cmd[2];
            from = 3;
          }
          // With -abbrev at least four tokens are needed, otherwise at least two.
          if (cmd.length < from + 1)
            throw new CLIException("Must specify a word or phrase");
          w = join(cmd, " ", from, cmd.length);
          e.useWordInContext(w, a);
        } else if (cmd[0].equals("delword")) {
          if (cmd.length < 2)
            throw new CLIException("Must specify a word or phrase");
          String w = join(cmd, " ", 1, cmd.length);
          e.delWord(w);
        } else if (cmd[0].equals("delabbrev")) {
          if (cmd.length < 2)
            throw new CLIException("Must specify an abbrev");
          String a = cmd[1];
          if (cmd.length < 3)
            throw new CLIException("Must specify a word or phrase");
          // The abbrev comes first here, matching the parameter order of delAbbrev.
          e.delAbbrev(a, join(cmd, " ", 2, cmd.length));
        } else if (cmd[0].equals("set")) {
          if (cmd.length == 1) {
            Vector<String> k = e.getSettingKeys();
            Vector<String> d = new Vector<String>();
            Vector<String> v = new Vector<String>();
            Vector<String> t = new Vector<String>();
            // Each list is filled in key order, so index i in all four lists refers to the same
            // setting when printed.
            for (String key : k)
              d.add(e.getSettingDescription(key));
            for (String key : k)
              v.add(e.getSetting(key));
            for (String key : k)
              t.add(e.getSettingDefault(key));
            printProps(k, d, v, t);
          } else {
            String key = cmd[1];
            // The value is the rest of the line; "set key" alone passes the empty string.
            e.setSetting(key, join(cmd, " ", 2, cmd.length));
          }
        } else if (cmd[0].equals("reset")) {
          if (cmd.length < 2) {
            // Without a key, every setting listed by the engine is reset one at a time.
            for (String key: e.getSettingKeys())
              e.resetSetting(key);
          } else {
            String key = cmd[1];
            e.resetSetting(key);
          }
        } else if (cmd[0].equals("telem")) {
          Vector<String> k = e.getTelemetryKeys();
          Vector<String> d = new Vector<String>();
          Vector<String> v = new Vector<String>();
          for (String key : k)
            d.add(e.getTelemetryDescription(key));
          for (String key : k)
            v.add(e.getTelemetry(key));
          // Passing null defaults means no row is marked as changed.
          printProps(k, d, v, null);
        } else if (cmd[0].equals("exit")) {
          break;
        } else {
          throw new CLIException("Command not recognised. Try \"help\".");
        }
      } catch (BelvonorException ex) {
        // Engine errors are printed too; in script mode any engine error exits with status 1.
        System.out.println(ex.getMessage());
        if (echo)
          System.exit(1);
      } catch (CLIException ex) {
        System.out.println(ex.getMessage());
        if (echo)
          System.exit(1);
      }
    }
  }

  @SuppressWarnings("serial")
  static class CLIException extends Exception {
    public CLIException() {
    }

    public CLIException(String message) {
      super(message);
    }

    /**
     * Wraps a readLine failure; the message then comes from the cause's toString.
     */
    public CLIException(Throwable cause) {
      super(cause);
    }

    public CLIException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  private static final int EXPANSIONS_PER_PAGE = 5;
  /**
   * IDs are handed out as "1", "2", and so on, and are never reused within a run.
   */
  static int id = 1;

  private static String nextDictID() {
    return Integer.toString(id++);
  }

  /**
   * The prompt is printed before every read, even from a script. Echoing the line afterwards makes
   * script output read like an interactive session.
   */
  private static String[] getCommand(BufferedReader reader, boolean echo) throws CLIException {
    System.out.print("> ");
    String line;
    try {
      line = reader.readLine();
    } catch (IOException ex) {
      throw new CLIException(ex);
    }
    String[] result;
    if (line == null) {
      result = null;
    } else {
      if (echo)
        System.out.println(line);
      result = line.split("\\s+");
    }
    return result;
  }

  /**
   * Concatenates a[from] up to a[to-1] with separators between them, skipping indexes past the
   * array's end. For example, with tokens save, 2, a, b and from 2, to 4, it gives "a b"; if from
   * is at or past the end, it gives "".
   */
  private static String join(String[] a, String separator, int from, int to) {
    String out = "";
    for (int i = from; i < to && i < a.length; i++) {
      if (i > from)
        out += separator;
      out += a[i];
    }
    return out;
  }

  private static void printProps(List<String> keys, List<String> desc, List<String> values, List<String> defaults) {
    // Keeps each width at least 1, since the formatter rejects a left-justify flag without a
    // positive width.
    int wk = Math.max(1, getColWidth(keys));
    int wv = Math.max(1, getColWidth(values));
    // Rows start with "*" when the value differs from its default, else a space. Keys and values
    // are padded to their widest entry, and descriptions are not padded.
    for (int i = 0; i < keys.size(); i++)
      System.out.printf(
          (defaults != null && !defaults.get(i).equals(values.get(i)) ? "*" : " ") +
          " %-" + wk + "s | %-" + wv + "s | %s\n",
          keys.get(i), values.get(i), desc.get(i));
  }

  private static int getColWidth(List<String> col) {
    // Length of the longest string, or 0 for a null or empty list.
    int max = 0;
    if (col != null)
      for (String s : col)
        max = Math.max(s.length(), max);
    return max;
  }

  /**
   * Prints at most one page from the iterator and returns the updated count; the end marker is
   * printed only when a page runs out before it is full.
   */
  static int printResults(Iterator<Result> i, int r, int expansionsPerPage) {
    for (int j = 0; j < expansionsPerPage; j++) {
      if (!i.hasNext()) {
        System.out.println("=== END ===");
        return r;
      }
      Result result = i.next();
      // Inserts a bar at the match point, e.g. text "belvonor" with match point 3 prints as
      // "bel|vonor". The match point must lie between 0 and the text length.
      String s = result.getText().substring(0, result.getMatchPoint()) + "|" + result.getText().substring(result.getMatchPoint());
      System.out.printf("%2d %-20s %s\n", ++r, s, result.getDebug());
    }
    return r;
  }
}
