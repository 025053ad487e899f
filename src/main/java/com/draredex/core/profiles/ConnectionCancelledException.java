/*
 * Checked exception with no message, signalling that a connection attempt was cancelled.
 */
package com.draredex.core.profiles;

public class ConnectionCancelledException extends Exception {
  public ConnectionCancelledException() {
    super();
  }


}
