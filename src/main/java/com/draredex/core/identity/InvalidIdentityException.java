/*
 * Checked exception reporting failed identity loading, saving or naming, with a message.
 */
package com.draredex.core.identity;

public class InvalidIdentityException extends Exception {
  public InvalidIdentityException(String message) {
    super(message);
  }
}
