package com.draredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.draredex.core.tabs.My3spTabRegistration;
import com.draredex.core.tabs.My3spTabs;
import com.sshtools.common.ui.SshToolsApplicationFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start as a user runs it: My3sp.main initialises J2SSH on the home layout, the plugin
 * descriptors in lib/ext register their tabs, and the tab panel shows them beside My Content.
 */
public class My3spStartTest {
  static {
    TestHome.create();
  }

  @Test
  public void startShowsThePluginTabsBesideMyContent() throws Exception {
    My3sp.main(new String[0]);

    List names = new ArrayList();
    for (Object reg : My3spTabs.getInstance().getTabImplementors()) {
      names.add(((My3spTabRegistration) reg).getName());
    }
    assertEquals(3, names.size());
    assertEquals(true, names.contains("My Account") && names.contains("My Connections")
                 && names.contains("My Identity"));

    SshToolsApplicationFrame frame = (SshToolsApplicationFrame) My3sp.getInstance().getContainerAt(0);
    My3spPanel panel = (My3spPanel) frame.getApplicationPanel();
    assertNotNull(panel);
    names.add("My3SP Dynamic Content");
    for (int i = 0; i < names.size(); i++) {
      panel.tabs.setSelectedTab((String) names.get(i));
      assertEquals(i, panel.tabs.getSelectedTab());
    }
  }
}
