package com.draredex.plugin.account;

import static org.junit.Assert.assertFalse;

import com.draredex.My3sp;
import com.draredex.StandInFixture;
import com.draredex.TestHome;
import com.draredex.Ui;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * "Sign in on startup" signs in at the next start; in the dev environment the applications come
 * from the local class path and nothing is downloaded.
 */
public class SignInOnStartupTest {
  static {
    TestHome.create();
  }

  @Test
  public void signsInAtStartWithoutDownloadingInDev() throws Exception {
    StandInFixture fixture = new StandInFixture();
    fixture.writeOpen3spProfile("alice", "wonderland");
    try (FileWriter w = new FileWriter(new File(My3sp.APPLICATION_DATA_DIR, "My3SP.properties"))) {
      w.write(MyOpen3spAccountPanel.PREF_CONNECT_ON_STARTUP + "=true\n");
    }
    System.setProperty("my3sp.environment", "dev");
    My3sp.main(new String[0]);

    MyOpen3spAccountPanel account = Ui.all(((java.awt.Frame) My3sp.getInstance().getContainerAt(0)),
                                           MyOpen3spAccountPanel.class).get(0);
    Ui.await(() -> Ui.text(account).contains("Alice Example"));
    assertFalse(new File(My3sp.PREF_DIR, "Open3sp Applications/my3sp.tab/DemoTab").exists());
    fixture.stop();
  }
}
