package com.belvonor.engine;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Belvonor Engine: a text expansion engine
 */
public class Engine {
  // context type
  public static final String SET_CONTEXT = "context";

  // context setting (type SET_CONTEXT)
  public static final String SET_SHIFT = "shift";

  /**
   * Flags value for loadDict when no options are wanted; the CLI passes it for every load.
   */
  public static final int NO_FLAGS = 0;

  // shift flags
  public static final int SHIFT_UNKNOWN = 0;
  /**
   * Values for the SET_SHIFT context setting.
   */
  public static final int SHIFT_OFF = 1;
  public static final int SHIFT_ON = 3;
  public static final int SHIFT_LOCKED = 4;

  // context setting (type SET_CONTEXT)
  public static final String SET_TURBO = "turbo";

  // turbo flags
  public static final int TURBO_OFF = 0;
  /**
   * Values for the SET_TURBO context setting.
   */
  public static final int TURBO_BEST = 1;
  public static final int TURBO_ALL = 2;

  /**
   * One word from dumpUserDict together with its source flags. toString gives the bare word, so
   * lists of these print as plain words.
   */
  public static class WordDump {
    public WordDump(String wordStr, int sourceFlags) {
      this.wordStr = wordStr;
      this.sourceFlags = sourceFlags;
    }

    @Override
    public String toString() {
      return wordStr;
    }

    public String wordStr;
    public int sourceFlags;
  }

  /**
   * One abbreviation from dumpUserDict, printed as "abbrev -> word", e.g. "fx -> belvonor".
   */
  public static class AbbrevDump {
    public AbbrevDump(String abbrevStr, String wordStr) {
      this.abbrevStr = abbrevStr;
      this.wordStr = wordStr;
    }

    @Override
    public String toString() {
      return abbrevStr + " -> " + wordStr;
    }

    public String abbrevStr;
    public String wordStr;
  }

  /**
   * Expand a word
   * @param text the word to expand (may be empty)
   * @return list of expansions, or null if an error occurred
   */
  public synchronized native Vector<Result> expand(String text);

  /**
   * Interrupt the current operation in another thread.
   */
  public native void interrupt();

  /**
   * Load a dictionary from a file. The given {@param dictId} will be stored with the dictionary.
   * @param dictId identifier for this dictionary
   * @param flags zero or more flags
   * @param fileName path to the file containing the dictionary
   */
  public synchronized native void loadDict(String dictId, int flags, String fileName) throws BelvonorException;

  /**
   * Load a dictionary from a memory mapped buffer. The given {@param dictId} will be stored with the dictionary.
   * @param dictId identifier for this dictionary
   * @param flags zero or more flags
   * @param fileName virtual path to the mapped file containing the dictionary
   * @param buf buffer
   * @param offset offset, relative to the file containing the dictionary, where the dictionary begins
   * @param length length of the dictionary in the buffer
   */
  public synchronized native void loadDict(String dictId, int flags, String fileName, ByteBuffer buf, int offset, int length) throws BelvonorException;

  /**
   * Create a new empty dictionary. The given {@param dictId} will be stored with the dictionary.
   * @param dictId identifier for this dictionary
   */
  public synchronized native void newDict(String dictId) throws BelvonorException;

  /**
   * Save a dictionary to a file
   * @param dictId ID of the dictionary to save
   * @param fileName path to the file to be created or replaced
   */
  public synchronized native void saveDict(String dictId, String fileName) throws BelvonorException;

  /**
   * Unload the given dictionary.
   * @param dictId ID of the dictionary to unload
   */
  public synchronized native void unloadDict(String dictId) throws BelvonorException;

  /**
   * Select the given dictionaries to be used for expansions
   * @param mainId ID of the main dictionary
   * @param userId ID of the user dictionary (may be empty)
   */
  public synchronized native void selectDict(String mainId, String userId) throws BelvonorException;

  /**
   * Incorporate statistics from the given input into a user dictionary
   * @param word word to add
   */
  public synchronized void useWord(String word) throws BelvonorException {
    // An empty abbreviation means no abbreviation is associated with the word.
    useWord(word, "");
  }

  /**
   * Incorporate statistics from the given input into a user dictionary
   * @param word word to add
   * @param abbrev abbreviation to associate with the word (optional)
   */
  public synchronized native void useWord(String word, String abbrev) throws BelvonorException;

  /**
   * Incorporate statistics from the given input into a user dictionary, in context
   * @param word word to add
   */
  public synchronized void useWordInContext(String word) throws BelvonorException {
    // Same convention as useWord: "" means no abbreviation.
    useWordInContext(word, "");
  }

  /**
   * Incorporate statistics from the given input into a user dictionary, in context
   * @param word word to add
   * @param abbrev abbreviation to associate with the word (optional)
   */
  public synchronized native void useWordInContext(String word, String abbrev) throws BelvonorException;

  /**
   * Delete the specified word and any abbreviations associated with it
   * @param word word to delete
   */
  public synchronized native void delWord(String word) throws BelvonorException;

  /**
   * Delete the specified word, with an additional argument
   */
  public synchronized native void delWord(String word, String input) throws BelvonorException;

  /**
   * Delete the specified abbreviation from the specified word
   * @param word the word the abbreviation accesses
   * @param abbrev the abbreviation to delete
   */
  public synchronized native void delAbbrev(String abbrev, String word) throws BelvonorException;

  /**
   * Delete the specified abbreviation from the specified word, with an additional argument
   */
  public synchronized native void delAbbrev(String abbrev, String word, String input) throws BelvonorException;

  /**
   * Get the value of a telemetry property
   * @param key property name
   */
  public synchronized native String getTelemetry(String key) throws BelvonorException;
  
  /**
   * Get the human-readable description of a telemetry property
   */
  public synchronized native String getTelemetryDescription(String key) throws BelvonorException;
  
  /**
   * Get the value of a setting
   * @param key setting name
   */
  public synchronized native String getSetting(String key) throws BelvonorException;

  /**
   * Get the human-readable description of a setting
   */
  public synchronized native String getSettingDescription(String key) throws BelvonorException;
  
  /**
   * Get the default value of a setting
   */
  public synchronized native String getSettingDefault(String key) throws BelvonorException;
  
  /**
   * Set the value of a setting
   * @param key setting name
   * @param value setting value
   */
  public synchronized native void setSetting(String key, String value) throws BelvonorException;

  /**
   *
   * @return list of setting keys
   */
  public synchronized native Vector<String> getSettingKeys();
  
  /**
   * Set the value of a setting to its default value
   * @param key setting name
   */
  public synchronized native void resetSetting(String key) throws BelvonorException;
  
  /**
   * Get telemetry keys
   */
  public synchronized native Vector<String> getTelemetryKeys();

  /**
   * Check for the presence of a word in the dictionary
   */
  public synchronized native int queryWord(String word);
  
  /**
   * Check for the presence of an abbreviation in the dictionary
   */
  public synchronized native int queryWord(String word, String abbrev);


  /**
   * Garbage collect the specified dictionary
   */
  public synchronized native void gcDict(String dictId) throws BelvonorException;

  /**
   * Dump the contents of the user dictionary into the given vectors
   */
  public synchronized native void dumpUserDict(Vector<WordDump> words, Vector<AbbrevDump> abbrevs) throws BelvonorException;

  /**
   * Each Engine owns one native instance, created here and released only by finalize. The class
   * has no other release call, so native state lives until the object is collected.
   */
  public Engine() {
    this.nativeEngine = this.nativeInit();
  }

  /**
   * Holds the handle returned by nativeInit. No Java code reads it, hence the suppressed warning.
   */
  @SuppressWarnings("unused")
  private long nativeEngine;

  /**
   * Called once per Engine, from the constructor only.
   */
  private native long nativeInit();

  /**
   * Runs when the garbage collector reclaims the Engine, which is the only point where native
   * state is freed.
   */
  @Override
  protected void finalize() {
    nativeFinalize();
  }

  /**
   * Counterpart of nativeInit, called only from finalize.
   */
  private native void nativeFinalize();

  /**
   * Android is detected by a java.vendor value containing "android" in any letter case.
   */
  private static boolean onAndroid() {
    return System.getProperty("java.vendor").toLowerCase().contains("android");
  }

  static {
    // Libraries load in this fixed order when the class is first used. On Android the shared C++
    // runtime is loaded first. A missing library makes class initialisation fail, so no Engine can
    // be created.
    if (onAndroid()) {
      System.loadLibrary("c++_shared");
    }
    System.loadLibrary("belvonor");
    System.loadLibrary("belvonor_jni");
  }
}
