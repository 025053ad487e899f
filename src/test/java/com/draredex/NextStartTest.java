/*
 * Checks that preferences written to My3SP.properties before startup take effect. The main frame
 * must start iconified, the tray icon must hide when minimised, and the tabs must come in the
 * saved tabindex order. The static block runs TestHome first, so the file is written inside a
 * temporary home.
 */
package com.draredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draredex.core.tabs.My3spTabRegistration;
import com.draredex.core.tabs.My3spTabs;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * What was saved in one run is applied at the next start: start minimised, hide when minimised
 * and the order of the tabs.
 */
public class NextStartTest {
  static {
    TestHome.create();
  }

  @Test
  public void savedPreferencesAreAppliedAtStart() throws Exception {
    // The data folder may not exist yet in a fresh home, so it is created before the file is
    // written.
    My3sp.APPLICATION_DATA_DIR.mkdirs();
    try (FileWriter w = new FileWriter(new File(My3sp.APPLICATION_DATA_DIR, "My3SP.properties"))) {
      // Tab keys use underscores where tab names have spaces, so My_Account stands for "My
      // Account". The expected list follows the indexes 0, 1 and 2.
      w.write(My3sp.PREF_START_MINIMIZED + "=true\n" + My3sp.PREF_MY3SP_HIDE_WHEN_MINIMIZED + "=true\n"
              + "My_Account.tabindex=0\nMy_Identity.tabindex=1\nMy_Connections.tabindex=2\n");
    }
    My3sp.main(new String[0]);

    Frame frame = (Frame) My3sp.getInstance().getContainerAt(0);
    assertEquals(Frame.ICONIFIED, frame.getState());
    assertTrue(((My3sp) My3sp.getInstance()).getTrayIcon().isHideWhenMinimized());
    List names = new ArrayList();
    for (Object reg : My3spTabs.getInstance().getTabImplementors()) {
      names.add(((My3spTabRegistration) reg).getName());
    }
    assertEquals(Arrays.asList("My Account", "My Identity", "My Connections"), names);
  }
}
