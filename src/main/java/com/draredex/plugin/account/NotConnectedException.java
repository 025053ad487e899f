package com.draredex.plugin.account;

/**
 * Thrown by the Open3SP API when it is called while not signed in.
 */
public class NotConnectedException extends Exception {

    public NotConnectedException() {
        super("Not signed in to the Open3SP network");
    }
}
