/*
 * Checked exception with a message, thrown by synchronizer backup and synchronize.
 */
package com.draredex.core.sync;

public class SyncronizationException extends Exception {
    public SyncronizationException(String msg) {
        super(msg);
    }
}
