/*
 * Tab contract for synchronizing filesystems: paths are registered and deregistered by id, backup
 * and synchronize may fail with SyncronizationException, and listeners receive start and
 * completion events.
 */
package com.draredex.core.sync;

import com.draredex.core.tabs.My3spTab;

/**
 *  Interface for all tabs that synchronize filesystems.
 *
 */
public interface Synchronizer extends My3spTab {
    public void registerPath(String id);

    public void deregisterPath(String id);

    public void backup() throws SyncronizationException;
    
    public void synchronize() throws SyncronizationException;

    public void addSynchronizerListener(SynchronizerListener l);

    public void removeSynchronizerListener(SynchronizerListener l);
}
