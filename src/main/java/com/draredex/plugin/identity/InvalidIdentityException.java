/*
 * Checked exception that carries only a detail message, passed straight to Exception.
 */
package com.draredex.plugin.identity;

public class InvalidIdentityException
    extends Exception {

    /**
     * @param message detail message
     */
    public InvalidIdentityException(String message) {
        super(message);
    }

}
