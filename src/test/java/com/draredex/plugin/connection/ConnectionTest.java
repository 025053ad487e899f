package com.draredex.plugin.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draredex.My3sp;
import com.draredex.StandInFixture;
import com.draredex.TestHome;
import com.draredex.Ui;
import com.draredex.core.profiles.My3spProfiles;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SshToolsApplicationFrame;
import com.sshtools.common.ui.SshToolsConnectionHostTab;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.TerminalSession;

/**
 * My Connections against the stand-in SSH server, worked through the tree's popup menus, the
 * option panel, in-place editing and the New Connection Wizard.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
  static File home = TestHome.create();
  static StandInFixture fixture;
  static SshToolsApplicationFrame frame;
  static My3spTree tree;
  static File groups = My3spProfiles.CONNECTION_GROUP_DIR;

  @BeforeClass
  public static void start() throws Exception {
    fixture = new StandInFixture();
    My3sp.main(new String[0]);
    frame = (SshToolsApplicationFrame) My3sp.getInstance().getContainerAt(0);
    tree = My3spTree.getInstance();
    // the connections tab is shown, as a user would select it
    Ui.edt(() -> Ui.all(frame.getContentPane(), com.draredex.core.ui.tab.My3spTabPanel.class).get(0)
        .setSelectedTab("My Connections"));
  }

  @AfterClass
  public static void stop() throws Exception {
    fixture.stop();
  }

  static TreePath path(String name) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
      DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
      if (n != root && n.getUserObject() != null && n.getUserObject().toString().equals(name)) {
        return new TreePath(n.getPath());
      }
    }
    return null;
  }

  static String shown(String name) throws Exception {
    String[] text = new String[1];
    Ui.edt(() -> {
      TreePath p = path(name);
      Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, p.getLastPathComponent(), false,
          true, false, 0, false);
      text[0] = ((javax.swing.JLabel) c).getText();
    });
    return text[0];
  }

  /** Selects the node and chooses an item of its popup menu. */
  static void popup(String node, String choice) throws Exception {
    Ui.edt(() -> {
      TreePath p = path(node);
      tree.setSelectionPath(p);
      Rectangle r = tree.getPathBounds(p);
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
                                        r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
    });
    Ui.clickLater(Ui.windowWith(choice), choice);
  }

  static void edit(String node, String text) throws Exception {
    Ui.edt(() -> {
      TreePath p = path(node);
      tree.setSelectionPath(p);
      tree.startEditingAtPath(p);
    });
    finishEditing(text);
  }

  static void finishEditing(String text) throws Exception {
    Ui.edt(() -> {
      JTextField field = Ui.all(tree, JTextField.class).get(0);
      field.setText(text);
      tree.stopEditing();
    });
  }

  static void option(String text) {
    for (OptionPanelItem item : Ui.all(frame.getContentPane(), OptionPanelItem.class)) {
      if (item.getText().equals(text)) {
        SwingUtilities.invokeLater(() -> {
          for (MouseListener l : item.getMouseListeners()) {
            l.mouseClicked(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
          }
        });
        return;
      }
    }
    throw new AssertionError(text);
  }

  @Test
  public void a_groupsAreCreatedRenamedAndDeleted() throws Exception {
    popup("My Connections", "Create New Group");
    Ui.await(() -> path("Untitled Group 1"));
    Ui.await(() -> tree.isEditing());
    finishEditing("Work");
    Ui.await(() -> new File(groups, "Work").isDirectory());
    assertTrue(new File(groups, "My Connections").isDirectory());

    edit("Work", "Servers");
    Ui.await(() -> new File(groups, "Servers").isDirectory() && !new File(groups, "Work").exists());

    popup("Servers", "Delete Group");
    Ui.answer("Yes");
    Ui.await(() -> !new File(groups, "Servers").exists() && path("Servers") == null);

    popup("My Connections", "Delete Group");
    Ui.answer("Yes");
    assertTrue(Ui.answer("Ok").contains("Could not delete My Connections"));
    assertTrue(new File(groups, "My Connections").isDirectory());
  }

  static void hostPage(Window wizard, String host, String port, String user) throws Exception {
    SshToolsConnectionHostTab tab = Ui.await(() -> {
      for (SshToolsConnectionHostTab t : Ui.all(wizard, SshToolsConnectionHostTab.class)) {
        if (t.isShowing()) {
          return t;
        }
      }
      return null;
    });
    for (String[] f : new String[][] { { "jTextHostname", host }, { "jTextPort", port }, { "jTextUsername", user } }) {
      Field field = SshToolsConnectionHostTab.class.getDeclaredField(f[0]);
      field.setAccessible(true);
      Ui.edt(() -> {
        try {
          ((JTextField) field.get(tab)).setText(f[1]);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
    }
  }

  static My3spPropertiesPanel services(Window wizard) throws Exception {
    return Ui.await(() -> {
      for (My3spPropertiesPanel p : Ui.all(wizard, My3spPropertiesPanel.class)) {
        if (p.isShowing()) {
          return p;
        }
      }
      return null;
    });
  }

  /** Drives the wizard from its services page to its finish page. */
  static void newConnection(Window wizard, boolean share, boolean reconnect) throws Exception {
    My3spPropertiesPanel services = services(wizard);
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("at least one service"));
    Ui.edt(() -> {
      Rectangle r = services.listCheckBox.getCellBounds(0, 0);
      services.listCheckBox.dispatchEvent(new MouseEvent(services.listCheckBox, MouseEvent.MOUSE_CLICKED, 0, 0,
                                                         r.x + 2, r.y + 2, 1, false));
    });
    Ui.click(wizard, "Next >");
    My3spMiscPropertiesPanel misc = Ui.all(wizard, My3spMiscPropertiesPanel.class).get(0);
    Ui.edt(() -> {
      misc.shareConnection.setSelected(share);
      misc.reconnect.setSelected(reconnect);
      misc.connectUsingProxyServer.setSelected(true);
    });
    Ui.click(wizard, "Next >");
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("You must enter a hostname"));
    hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "");
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("You must enter a username"));
    hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "alice");
    Ui.click(wizard, "Next >");
    // ticked, so the proxy page comes next; unticked, back and forth skips it
    assertTrue(Ui.text(wizard).contains("Proxy Server Settings"));
    Ui.click(wizard, "< Back");
    Ui.click(wizard, "< Back");
    Ui.edt(() -> misc.connectUsingProxyServer.setSelected(false));
    Ui.click(wizard, "Next >");
    Ui.click(wizard, "Next >");
    assertTrue(Ui.text(wizard).contains("Protocol Settings"));
    Ui.click(wizard, "Next >");
    assertTrue(Ui.text(wizard).contains("Terminal"));
    Ui.click(wizard, "Next >");
  }

  static void finish(Window wizard, String name) throws Exception {
    Ui.edt(() -> {
      for (JTextField f : Ui.all(wizard, JTextField.class)) {
        if (f.isShowing()) {
          f.setText(name);
        }
      }
    });
    Ui.clickLater(wizard, "Finish");
  }

  @Test
  public void b_newConnectionIsCheckedSavedInTheSelectedGroupAndShownOffline() throws Exception {
    Ui.edt(() -> tree.setSelectionPath(path("My Connections")));
    option("Create a new connection");
    Window wizard = Ui.windowWith("Next >");
    Ui.click(wizard, "Next >");
    newConnection(wizard, false, true);
    finish(wizard, "bad/name");
    assertTrue(Ui.answer("Ok").contains("The profile is invalid"));
    assertTrue(wizard.isShowing());
    finish(wizard, "web");
    Ui.await(() -> !wizard.isShowing());
    File saved = new File(groups, "My Connections/web.profile");
    assertTrue(saved.isFile());
    SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
    profile.open(saved.getAbsolutePath());
    assertEquals("Terminal", profile.getApplicationProperty(My3spProfiles.PROFILE_DEFAULT_SERVICE_TYPE, null));
    assertEquals("alice", profile.getUsername());
    assertEquals("web (Offline)", shown("web"));
  }

  @Test
  public void c_editingReplacesTheProfileAndKeepsTheDefaultService() throws Exception {
    popup("web", "Edit Connection Settings");
    Window wizard = Ui.windowWith("Next >");
    Ui.click(wizard, "Next >");
    assertEquals("Terminal", services(wizard).combo.getSelectedItem().toString());
    Ui.click(wizard, "Next >");
    Ui.click(wizard, "Next >");
    hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "bob");
    for (int i = 0; i < 4; i++) {
      Ui.click(wizard, "Next >");
    }
    Ui.click(wizard, "Finish");
    Ui.await(() -> !wizard.isShowing());
    SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
    profile.open(new File(groups, "My Connections/web.profile").getAbsolutePath());
    assertEquals("bob", profile.getUsername());
    assertEquals("Terminal", profile.getApplicationProperty(My3spProfiles.PROFILE_DEFAULT_SERVICE_TYPE, null));
    // back to alice for the connections that follow
    My3spProfiles.getInstance().getProfile("web").setUsername("alice");
  }

  @Test
  public void d_systemsAreRenamedInPlaceAndDeleted() throws Exception {
    edit("web", "site");
    Ui.await(() -> new File(groups, "My Connections/site.profile").isFile()
                   && !new File(groups, "My Connections/web.profile").exists());
    edit("site", "web");
    Ui.await(() -> path("web"));

    My3spProfiles.getInstance().addProfile("My Connections", fixture.profile("alice", "x"), false);
    SshToolsConnectionProfile spare = fixture.profile("alice", "x");
    spare.setApplicationProperty(My3spProfiles.PROFILE_CONNECTION_NAME, "spare");
    My3spProfiles.getInstance().addProfile("My Connections", spare, true);
    Ui.await(() -> path("spare"));
    popup("spare", "Delete System");
    Ui.answer("Yes");
    Ui.await(() -> path("spare") == null && !new File(groups, "My Connections/spare.profile").exists());
  }
}
