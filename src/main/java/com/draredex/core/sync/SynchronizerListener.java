/*
 * Listener notified when a synchronization starts and when it completes.
 */
package com.draredex.core.sync;

import java.util.EventListener;

public interface SynchronizerListener extends EventListener {
    public void synchronizeStarted();
    public void synchronizeComplete();
}
