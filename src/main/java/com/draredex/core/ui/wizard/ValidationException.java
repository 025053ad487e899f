package com.draredex.core.ui.wizard;

/**
 * Thrown by a wizard page whose values cannot be accepted; the message is shown to the user.
 */
public class ValidationException extends Exception {

  public ValidationException(String message) {
    super(message);
  }
}
