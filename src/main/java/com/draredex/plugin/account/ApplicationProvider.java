package com.draredex.plugin.account;

import com.sshtools.j2ssh.io.UnsignedInteger64;
import com.sshtools.j2ssh.util.ExtensionClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Describes an application and its local install directory.</p>
 *
 *
 */
public class ApplicationProvider {
  String type;
  String name;
  String description;
  String priviledge;
  File installdir;
  UnsignedInteger64 remoteChecksum;
  String remotePath;
  boolean requiresUpdate;
  private static Log log = LogFactory.getLog(ApplicationProvider.class);

  /**
   * Constructor for the ApplicationProvider object
   *
   * @param type
   * @param name        
   */
  protected ApplicationProvider(String type, String name,
                                String description, File installdir) {
    this.type = type;
    this.name = name;
    this.description = description;
    this.installdir = installdir;
  }

  
  /**
   * Load the classpath required to launch this application.
   *
   * @param loader
   */
  public void loadClasspath(ExtensionClassLoader loader) {
    // The install directory itself goes on the classpath first, so loose classes and resources at
    // its top level are found; below it, only jar files are added.
    loader.add(installdir);
    recurseLoadClasspath(installdir, loader);
  }

  /**
   * Recursive method to load the classpath with all jar files found in a given
   * directory and its subdirectories.
   *
   * @param dir
   * @param loader
   */
  private void recurseLoadClasspath(File dir, ExtensionClassLoader loader) {
    if(dir==null) {
      return;
    }
    File[] listing = dir.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read, so such a branch
    // adds nothing.
    if(listing==null) {
      return;
    }

    for (int i = 0; i < listing.length; i++) {
      if (listing[i].isDirectory()) {
        recurseLoadClasspath(listing[i], loader);
      } else {
        if (listing[i].getName().endsWith(".jar")) {
          loader.add(listing[i]);
        }
      }
    }
  }

  /**
   * Add the files and folders from the directory provided
   * to the checksum calculator.
   *
   * @param topDir
   * @param checksum
   */
  private void recurseChecksumDirectory(File topDir, Checksum checksum) {
    // One 32 KB buffer is shared by every file in this directory; each nested directory allocates
    // its own.
    byte[] buffer = new byte[32768];
    File[] listing = topDir.listFiles();
    if(listing==null) {
      return;
    }
    
    for(int i=0;i<listing.length;i++) {
      // Each entry's name is folded in before its contents, so a renamed or newly added empty file
      // still changes the sum.
      checksum.update(
          listing[i].getName().getBytes(), 
          0, 
          listing[i].getName().length());
      
      if(listing[i].isDirectory()) {
        recurseChecksumDirectory(listing[i], checksum);
      } else {
        // A file that cannot be opened or read contributes its name and whatever bytes came before
        // the error.
        try {
          log.debug("Adding " + listing[i].getAbsolutePath() + " to checksum");
          FileInputStream fin = 
            new FileInputStream(listing[i]);
          try {
            int read = 0;
            // read returns -1 only at end of stream; zero-length reads are skipped rather than
            // ending the loop.
            while( (read = fin.read(buffer, 0, buffer.length)) > -1) {
              if(read > 0)
                checksum.update(buffer,0,read );
            }
          } finally {
            fin.close();
          }
        } catch (IOException e) {
        }
      }
    }
    
  }
  
  public boolean isRequiresUpdate() {
    return requiresUpdate;
  }

  public void setRequiresUpdate(boolean requiresUpdate) {
    this.requiresUpdate = requiresUpdate;
  }

  /**
   * Type of the application
   *
   * @return
   */
  public String getApplicationType() {
    return this.type;
  }

  /**
   * The remote checksum to compare with
   *
   * @return
   */
  public UnsignedInteger64 getRemoteChecksum() {
    return remoteChecksum;
  }

  /**
   * The remote checksum to compare with
   *
   * @param remoteChecksum
   */
  public void setRemoteChecksum(UnsignedInteger64 remoteChecksum) {
    this.remoteChecksum = remoteChecksum;
  }

  /**
   * Remote path of the application
   * 
   * @param remotePath
   */
  public void setRemotePath(String remotePath) {
    this.remotePath = remotePath;
  }

  /**
   * Remote path of the application
   * 
   * @return
   */
  public String getRemotePath() {
    return remotePath;
  }

  /**
   * This rereads the whole install tree on every call; nothing is cached.
   */
  public long getChecksum() {
    // Generate a local checksum of the application directory
    log.debug("Starting checksum");
    // Adler-32 occupies only the low 32 bits of the returned long, so the value is never negative.
    Adler32 ck = new Adler32();
    recurseChecksumDirectory(installdir, ck);
    return ck.getValue();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public File getInstallDir() {
    return installdir;
  }
}
