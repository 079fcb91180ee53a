/*
 * Checked exception that the native Engine methods declare for failed dictionary, word and setting
 * operations.
 */
package com.belvonor.engine;

@SuppressWarnings("serial")
public class BelvonorException extends Exception {
  public BelvonorException(String message) {
    super(message);
  }

  public BelvonorException(String message, Throwable cause) {
    super(message, cause);
  }
}
