package org.velrenex.proxy;

/**
 * This is a checked exception, so callers must catch or declare it.
 */
public class BrowserException extends Exception {

  /**
   * Constructor.
   * @param message Message of the exception.
   */
  public BrowserException(String message) {
    super(message);
  }
}
