/*
 * Adds per-application batch notifications to the file transfer progress callbacks.
 */
package com.draredex.plugin.account;

import com.sshtools.j2ssh.FileTransferProgress;

public interface ApplicationUpdateProgress extends FileTransferProgress {
        
  public void startDownloadingApplications(ApplicationProvider [] applications);
  
  public void nextApplication(int index);
}
