package com.draredex.plugin.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draredex.My3sp;
import com.draredex.StandInFixture;
import com.draredex.TestHome;
import com.draredex.Ui;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * "Sign in on startup" signs in at the next start; in the dev environment the applications come
 * from the local class path and nothing is downloaded. The profile's "Restore on sign in" and
 * "Backup on sign out" run at sign-in and sign-out.
 */
public class SignInOnStartupTest {
  static {
    TestHome.create();
  }

  @Test
  public void signsInAtStartWithoutDownloadingInDev() throws Exception {
    StandInFixture fixture = new StandInFixture();
    com.sshtools.common.configuration.SshToolsConnectionProfile profile = fixture.profile("alice", "wonderland");
    profile.setApplicationProperty("my3sp.shareconnection", false);
    profile.setApplicationProperty(MyOpen3spAccountPanel.PROFILE_PROPERTY_RESTORE_ON_SIGN_IN, true);
    profile.setApplicationProperty(MyOpen3spAccountPanel.PROFILE_PROPERTY_BACKUP_ON_SIGN_OUT, true);
    StandInFixture.writeProfile(profile, MyOpen3spConnection.OPEN3SP_PROFILE_FILE, "wonderland");
    File remote = new File(fixture.data, "home/alice/.my3sp/My Connection Groups/Remote");
    remote.mkdirs();
    fixture.profile("alice", "x").save(new File(remote, "r.profile").getAbsolutePath());
    try (FileWriter w = new FileWriter(new File(My3sp.APPLICATION_DATA_DIR, "My3SP.properties"))) {
      w.write(MyOpen3spAccountPanel.PREF_CONNECT_ON_STARTUP + "=true\n");
    }
    System.setProperty("my3sp.environment", "dev");
    My3sp.main(new String[0]);

    MyOpen3spAccountPanel account = Ui.all(((java.awt.Frame) My3sp.getInstance().getContainerAt(0)),
                                           MyOpen3spAccountPanel.class).get(0);
    Ui.await(() -> Ui.text(account).contains("Alice Example"));
    // signed in before the tray menu existed: the tray shows the signed-in icon once it does
    Ui.await(() -> ((My3sp) My3sp.getInstance()).getTrayIcon().getMenu().getIcon().toString().contains("my3sp-signedin"));
    assertFalse(new File(My3sp.PREF_DIR, "Open3sp Applications/my3sp.tab/DemoTab").exists());
    Ui.await(() -> new File(My3sp.PREF_DIR, "My Connection Groups/Remote/r.profile").isFile());

    fixture.profile("alice", "x").save(new File(My3sp.PREF_DIR, "My Connection Groups/Remote/l.profile").getAbsolutePath());
    MyOpen3spConnection.getInstance().signOut();
    assertTrue(new File(remote, "l.profile").isFile());
    fixture.stop();
  }
}
