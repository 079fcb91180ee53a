/*
 * Holds one expansion: its text, a debug string, flags telling which sources produced it, and a
 * match point index into the text. The source constants are distinct bits, so several can be
 * combined in one flags value.
 */
package com.belvonor.engine;

public class Result {
  public static final int UNKNOWN_SOURCE = 0;
  public static final int GENERATED_WORDS = 0x0010;
  public static final int USER_ABBREVS = 0x0008;
  public static final int USER_WORDS = 0x0004;
  public static final int MAIN_ABBREVS = 0x0002;
  public static final int MAIN_WORDS = 0x0001;

  public String getText() {
    return text;
  }

  public String getDebug() {
    return debug;
  }

  public int getSourceFlags() {
    return sourceFlags;
  }

  public int getMatchPoint() {
    return matchPoint;
  }

  public Result(CharSequence text, String debug, int sourceFlags, int matchPoint) {
    // Copies the CharSequence into a String, so later changes to a mutable source do not alter the
    // result.
    this.text = text.toString();
    this.debug = debug;
    this.sourceFlags = sourceFlags;
    this.matchPoint = matchPoint;
  }

  public String text;
  public String debug;
  public int sourceFlags;
  public int matchPoint;
}
