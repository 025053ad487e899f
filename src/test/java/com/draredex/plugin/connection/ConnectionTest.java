/*
 * Runs the application against a StandInFixture SSH server and works the My Connections tree.
 * Groups and systems are created, renamed, deleted and dragged between groups. New and edited
 * profiles go through the wizard's checks, and sessions are connected, shared, disconnected and
 * reconnected after drops. Identities are then installed on the server. The helpers find nodes by
 * their text, read the label the renderer draws, and drive popup menus, in-place editing and real
 * mouse drags. The tests run in name order and build on one another: the "web" profile made in b_
 * is renamed, moved to "Other" and connected in each later test, and the tests that turn sharing
 * on turn it off again.
 */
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
import com.sshtools.common.ui.SessionManager;
import com.sshtools.common.ui.SshToolsApplicationFrame;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;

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
  /**
   * The folder holding one subfolder per group, each with its .profile files. Disk state is
   * checked here against what the tree shows.
   */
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

  /**
   * Walks every node depth first and returns the path to the first non-root node whose user
   * object's text equals name, or null. Depth-first order meets children before their parents, so
   * a system named like its group would match first. Ui.await(() -> path(x)) waits until the node
   * exists.
   */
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

  /**
   * Asks the tree's renderer for the node's component, unselected and expanded at row 0, and
   * returns its JLabel text, which carries a status such as "(Offline)". This runs on the event
   * thread, and the text comes out through the one-element array.
   */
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

  /** Selects the node and opens its popup menu. */
  static void showPopup(String node) throws Exception {
    // A MOUSE_PRESSED with button 3 and the popup-trigger flag set, five pixels inside the node's
    // row, opens the tree's popup menu.
    Ui.edt(() -> {
      TreePath p = path(node);
      tree.setSelectionPath(p);
      Rectangle r = tree.getPathBounds(p);
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
                                        r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
    });
  }

  /** Chooses an item of the node's popup menu. */
  static void popup(String node, String choice) throws Exception {
    showPopup(node);
    // The menu is found as the window showing the choice, and the item is clicked with clickLater
    // so this thread is free to answer any dialog the choice opens.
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

  /**
   * The editor's text field is the first JTextField inside the tree. stopEditing commits the text,
   * and the rename on disk follows from that.
   */
  static void finishEditing(String text) throws Exception {
    Ui.edt(() -> {
      JTextField field = Ui.all(tree, JTextField.class).get(0);
      field.setText(text);
      tree.stopEditing();
    });
  }

  static void option(String text) {
    Ui.option(frame.getContentPane(), text);
  }

  @Test
  public void a_groupsAreCreatedRenamedAndDeleted() throws Exception {
    popup("My Connections", "Create New Group");
    // A new group gets the name Untitled Group 1 and goes straight into editing, which
    // finishEditing then completes with the real name.
    Ui.await(() -> path("Untitled Group 1"));
    Ui.await(() -> tree.isEditing());
    finishEditing("Work");
    Ui.await(() -> new File(groups, "Work").isDirectory());
    // The My Connections folder must still exist beside the new group.
    assertTrue(new File(groups, "My Connections").isDirectory());

    edit("Work", "Servers");
    Ui.await(() -> new File(groups, "Servers").isDirectory() && !new File(groups, "Work").exists());

    popup("Servers", "Delete Group");
    Ui.answer("Yes");
    Ui.await(() -> !new File(groups, "Servers").exists() && path("Servers") == null);

    // Deleting My Connections is confirmed but then refused with an error, and its folder stays.
    popup("My Connections", "Delete Group");
    Ui.answer("Yes");
    assertTrue(Ui.answer("Ok").contains("Could not delete My Connections"));
    assertTrue(new File(groups, "My Connections").isDirectory());
  }

  /**
   * Waits for the wizard's showing My3spPropertiesPanel, which is the services page, and returns
   * it.
   */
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
    Ui.pageWhole(wizard);
    // Next with no service ticked is refused. clickLater leaves this thread free to read and close
    // the message.
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("at least one service"));
    // A click two pixels inside row 0 of the service list ticks the first service, so the next
    // Next is accepted.
    Ui.edt(() -> {
      Rectangle r = services.listCheckBox.getCellBounds(0, 0);
      services.listCheckBox.dispatchEvent(new MouseEvent(services.listCheckBox, MouseEvent.MOUSE_CLICKED, 0, 0,
                                                         r.x + 2, r.y + 2, 1, false));
    });
    Ui.click(wizard, "Next >");
    Ui.pageWhole(wizard);
    My3spMiscPropertiesPanel misc = Ui.all(wizard, My3spMiscPropertiesPanel.class).get(0);
    // Sharing and reconnect come from the caller. The proxy box is ticked so the proxy page can be
    // checked, and it is unticked again below.
    Ui.edt(() -> {
      misc.shareConnection.setSelected(share);
      misc.reconnect.setSelected(reconnect);
      misc.connectUsingProxyServer.setSelected(true);
    });
    Ui.click(wizard, "Next >");
    Ui.pageWhole(wizard);
    // An empty hostname and then an empty username are each refused before the host page with
    // alice is accepted.
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("You must enter a hostname"));
    Ui.hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "");
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("You must enter a username"));
    Ui.hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "alice");
    Ui.click(wizard, "Next >");
    // ticked, so the proxy page comes next; unticked, back and forth skips it
    assertTrue(Ui.text(wizard).contains("Proxy Server Settings"));
    Ui.pageWhole(wizard);
    // Two Backs return to this misc page. After the proxy box is unticked, two Nexts pass the host
    // page and land on Protocol Settings, so the proxy page was skipped.
    Ui.click(wizard, "< Back");
    Ui.click(wizard, "< Back");
    Ui.edt(() -> misc.connectUsingProxyServer.setSelected(false));
    Ui.click(wizard, "Next >");
    Ui.click(wizard, "Next >");
    assertTrue(Ui.text(wizard).contains("Protocol Settings"));
    Ui.pageWhole(wizard);
    Ui.click(wizard, "Next >");
    assertTrue(Ui.text(wizard).contains("Terminal"));
    // Leaves the wizard on the page after Terminal, where finish types the connection name.
    Ui.click(wizard, "Next >");
  }

  /**
   * Writes the name into every showing text field, which on the final page is the name field, then
   * clicks Finish with clickLater so an error dialog can be answered.
   */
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
    // A name containing a slash is rejected as an invalid profile, and the wizard stays open for a
    // second attempt.
    finish(wizard, "bad/name");
    assertTrue(Ui.answer("Ok").contains("The profile is invalid"));
    assertTrue(wizard.isShowing());
    finish(wizard, "web");
    Ui.await(() -> !wizard.isShowing());
    // The profile is saved in the group that was selected before the wizard opened.
    File saved = new File(groups, "My Connections/web.profile");
    assertTrue(saved.isFile());
    SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
    profile.open(saved.getAbsolutePath());
    assertEquals("Terminal", profile.getApplicationProperty(My3spProfiles.PROFILE_DEFAULT_SERVICE_TYPE, null));
    assertEquals("alice", profile.getUsername());
    // A saved profile with no session is labelled with (Offline).
    assertEquals("web (Offline)", shown("web"));
  }

  @Test
  public void c_editingReplacesTheProfileAndKeepsTheDefaultService() throws Exception {
    popup("web", "Edit Connection Settings");
    Window wizard = Ui.windowWith("Next >");
    Ui.click(wizard, "Next >");
    // The edit wizard opens with the saved default service already chosen in the combo box.
    assertEquals("Terminal", services(wizard).combo.getSelectedItem().toString());
    Ui.click(wizard, "Next >");
    Ui.click(wizard, "Next >");
    // Only the username is changed, to bob. The four Nexts that follow keep the other pages as
    // they are.
    Ui.hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "bob");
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

    // a save that fails keeps the wizard open, and the next Finish saves the profile
    File blocked = new File(groups, "My Connections/blocked.profile/x");
    // A non-empty directory named blocked.profile sits where the profile named blocked would be
    // written, so saving under that name fails.
    blocked.mkdirs();
    popup("web", "Edit Connection Settings");
    Window again = Ui.windowWith("Next >");
    // From the start of the edit wizard, seven Nexts reach the page with the name field.
    for (int i = 0; i < 7; i++) {
      Ui.click(again, "Next >");
    }
    finish(again, "blocked");
    assertTrue(Ui.answer("Ok").contains("Failed to save the profile"));
    // An empty event-thread task lets events queued by closing the error dialog finish before the
    // wizard's visibility is checked.
    Ui.edt(() -> { });
    assertTrue(again.isShowing());
    finish(again, "web");
    Ui.await(() -> !again.isShowing());
    assertTrue(new File(groups, "My Connections/web.profile").isFile());
    assertEquals("web (Offline)", shown("web"));
    // Removes the inner folder first, because the outer one can only be deleted once empty.
    blocked.delete();
    blocked.getParentFile().delete();
  }

  @Test
  public void d_systemsAreRenamedInPlaceAndDeleted() throws Exception {
    // Renaming a system in place renames its .profile file, and renaming it back restores web for
    // the later tests.
    edit("web", "site");
    Ui.await(() -> new File(groups, "My Connections/site.profile").isFile()
                   && !new File(groups, "My Connections/web.profile").exists());
    edit("site", "web");
    Ui.await(() -> path("web"));

    // Two profiles are added through My3spProfiles. Only the one named spare is then looked for in
    // the tree.
    My3spProfiles.getInstance().addProfile("My Connections", fixture.profile("alice", "x"), false);
    SshToolsConnectionProfile spare = fixture.profile("alice", "x");
    spare.setApplicationProperty(My3spProfiles.PROFILE_CONNECTION_NAME, "spare");
    My3spProfiles.getInstance().addProfile("My Connections", spare, true);
    Ui.await(() -> path("spare"));
    // an unchanged name changes nothing
    edit("spare", "spare");
    edit("My Connections", "My Connections");
    Ui.edt(() -> { });
    assertEquals(null, Ui.find("Ok"));
    assertTrue(new File(groups, "My Connections/spare.profile").isFile() && path("web") != null);
    // Delete System asks for confirmation, then removes both the node and its .profile file.
    popup("spare", "Delete System");
    Ui.answer("Yes");
    Ui.await(() -> path("spare") == null && !new File(groups, "My Connections/spare.profile").exists());
  }

  /**
   * Moves the real mouse with java.awt.Robot in screen coordinates, so the tree must be on screen
   * and in front. Each point is 10 pixels in from the row's left edge, at its vertical centre.
   */
  static void drag(String from, String to) throws Exception {
    java.awt.Point[] at = new java.awt.Point[2];
    Ui.edt(() -> {
      Rectangle a = tree.getPathBounds(path(from));
      Rectangle b = tree.getPathBounds(path(to));
      java.awt.Point origin = tree.getLocationOnScreen();
      at[0] = new java.awt.Point(origin.x + a.x + 10, origin.y + a.y + a.height / 2);
      at[1] = new java.awt.Point(origin.x + b.x + 10, origin.y + b.y + b.height / 2);
    });
    java.awt.Robot robot = new java.awt.Robot();
    robot.setAutoDelay(40);
    robot.mouseMove(at[0].x, at[0].y);
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    // away first, so the drag has started whatever the distance, then onto the target
    for (int i = 1; i <= 10; i++) {
      robot.mouseMove(at[0].x + 3 * i, at[0].y + 4 * i);
    }
    for (int i = 1; i <= 10; i++) {
      // After the first ten steps, which move 30 right and 40 down, ten more go from there to the
      // target in equal tenths. For a target 100 pixels below the start, y goes +46, +52, and so
      // on up to +100.
      robot.mouseMove(at[0].x + 30 + (at[1].x - at[0].x - 30) * i / 10, at[0].y + 40 + (at[1].y - at[0].y - 40) * i / 10);
    }
    robot.mouseMove(at[1].x, at[1].y);
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
  }

  @Test
  public void e_draggingASystemOntoAnotherGroupMovesIt() throws Exception {
    // The Other group is made directly through My3spProfiles, and the test waits for its node
    // before dragging.
    My3spProfiles.getInstance().addGroup("Other");
    Ui.await(() -> path("Other"));
    Ui.edt(() -> {
      // The frame is brought to the front so that the Robot's presses land on the tree and not on
      // another window.
      frame.toFront();
      tree.setSelectionPath(path("web"));
    });
    drag("web", "Other");
    Ui.await(() -> new File(groups, "Other/web.profile").isFile() && !new File(groups, "My Connections/web.profile").exists());
    Ui.await(() -> path("web") != null && path("web").getParentPath().getLastPathComponent().toString().equals("Other"));

    // Web is dragged again onto Other, which is now its own parent. The drop is refused with an
    // error, and the file stays where it is.
    Ui.edt(() -> tree.setSelectionPath(path("web")));
    drag("web", "Other");
    assertTrue(Ui.answer("OK").contains("Destination node cannot be a parent"));
    assertTrue(new File(groups, "Other/web.profile").isFile());
  }

  /** Chooses an item of a submenu of the node's popup menu. */
  static void submenu(String node, String menu, String item) throws Exception {
    // Looks through the JMenus of the window showing the submenu label, checking items only in the
    // menu whose text matches. The matching item is clicked later on the event thread, and the
    // selection path is cleared so the popup closes. If nothing matches, it fails with the item's
    // text.
    showPopup(node);
    for (javax.swing.JMenu m : Ui.all(Ui.windowWith(menu), javax.swing.JMenu.class)) {
      for (int i = 0; m.getText().equals(menu) && i < m.getItemCount(); i++) {
        javax.swing.JMenuItem choice = m.getItem(i);
        if (choice != null && choice.getText().equals(item)) {
          SwingUtilities.invokeLater(() -> {
            choice.doClick();
            javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
          });
          return;
        }
      }
    }
    throw new AssertionError(item);
  }

  /** The terminal of a newly opened session window. */
  static TerminalSession terminal(java.util.Set<TerminalSession> known) throws Exception {
    // Polls every showing window for a TerminalSession not yet in known, adds it and returns it.
    // Each call therefore hands back the session opened since the previous one, and the shared
    // terminals set carries this across tests.
    return Ui.await(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing()) {
          for (TerminalSession t : Ui.all(w, TerminalSession.class)) {
            if (!known.contains(t)) {
              known.add(t);
              return t;
            }
          }
        }
      }
      return null;
    });
  }

  static java.util.Set<TerminalSession> terminals = new java.util.HashSet<>();

  static void typed(TerminalSession t, String command, String expected) throws Exception {
    // Sends the command with a newline, then waits until the expected text appears on the terminal
    // screen.
    t.send(command + "\n");
    Ui.await(() -> t.getScreenText().contains(expected));
  }

  @Test
  public void f_connectOpensATerminalSessionAndDisconnectAllEndsIt() throws Exception {
    Ui.edt(() -> tree.setSelectionPath(path("web")));
    option("Connect to the selected computer");
    Ui.password("wonderland");
    TerminalSession t = terminal(terminals);
    typed(t, "echo hi", "hi");
    // The system's label reads Connected, and the group label Other (1/1).
    Ui.await(() -> shown("web").equals("web (Connected)") && shown("Other").equals("Other (1/1)"));

    // asked for, so no reconnect although the profile has "Reconnect if dropped"
    Field manager = com.sshtools.common.ui.SshToolsApplicationSessionPanel.class.getDeclaredField("manager");
    manager.setAccessible(true);
    SessionManager session = (SessionManager) manager.get(t);
    popup("web", "Disconnect All Sessions");
    Ui.await(() -> shown("web").equals("web (Offline)") && !session.isConnected());
    // A reconnect started after the disconnect would show within these two seconds, so the check
    // is repeated once they pass.
    Thread.sleep(2000);
    assertFalse(session.isConnected());

    // shared: the second session, through "Connect to System Using", reuses the connection
    My3spProfiles.getInstance().getProfile("web").setApplicationProperty(My3spProfiles.PROFILE_SHARE_CONNECTION, true);
    // Enter on the selected node opens a session too, the same as the option.
    Ui.edt(() -> {
      tree.setSelectionPath(path("web"));
      tree.dispatchEvent(new java.awt.event.KeyEvent(tree, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
                                                     java.awt.event.KeyEvent.VK_ENTER, '\n'));
    });
    typed(terminal(terminals), "echo one", "one");
    submenu("web", "Connect to System Using", "Terminal");
    typed(terminal(terminals), "echo two", "two");
    // Both terminals count as one connection, because sharing is on.
    assertEquals(1, My3spProfiles.getInstance().getConnectionCount("web"));
    // a second shared connection: Disconnect All closes both
    SshToolsConnectionProfile other = fixture.profile("alice", "wonderland");
    other.setApplicationProperty(My3spProfiles.PROFILE_CONNECTION_NAME, "db");
    My3spProfiles.getInstance().addProfile("My Connections", other, false);
    // A second connection is opened for db without the tree, and its own isConnected must go false
    // after Disconnect All on web.
    SessionManager db = My3spProfiles.getInstance().createConnection("db", tree);
    popup("web", "Disconnect All Sessions");
    Ui.await(() -> shown("web").equals("web (Offline)") && !db.isConnected());
    assertEquals(0, My3spProfiles.getInstance().getConnectionCount("db"));
    // Sharing is turned off again so the later tests open separate connections.
    My3spProfiles.getInstance().getProfile("web").setApplicationProperty(My3spProfiles.PROFILE_SHARE_CONNECTION, false);
  }

  @Test
  public void g_aDroppedConnectionIsReconnectedOrGivenUp() throws Exception {
    Ui.edt(() -> tree.setSelectionPath(path("web")));
    option("Connect to the selected computer");
    typed(terminal(terminals), "echo up", "up");
    assertEquals(1, My3spProfiles.getInstance().getConnectionCount("web"));

    // A reconnect delay of 7 becomes the maximum of the countdown bar in the dialog shown when the
    // server stops.
    My3spProfiles.getInstance().getProfile("web").setApplicationProperty(My3spProfiles.PROFILE_RECONNECT_DELAY, 7);
    fixture.standIn.stop();
    Window dialog = Ui.windowWith("Connect Now");
    assertEquals(7, Ui.all(dialog, javax.swing.JProgressBar.class).get(0).getMaximum());
    // The SSH server restarts on the same port before Connect Now is used.
    fixture.standIn.startSsh(fixture.sshPort);
    // a second click while the attempt runs starts no second attempt
    javax.swing.AbstractButton now = Ui.button(dialog, "Connect Now");
    // Both clicks run in one event-thread task, so the second comes while the first attempt is
    // still running. One server session two seconds later shows that only one attempt ran.
    Ui.edt(() -> {
      now.doClick();
      now.doClick();
    });
    Ui.await(() -> !dialog.isShowing());
    Thread.sleep(2000);
    assertEquals(1, serverSessions().size());
    assertEquals(1, My3spProfiles.getInstance().getConnectionCount("web"));
    assertEquals("web (Connected)", shown("web"));

    // On the next stop, Cancel gives up, and the web count falls to zero. The server is then
    // restarted for the tests that follow.
    fixture.standIn.stop();
    Window again = Ui.windowWith("Connect Now");
    Ui.click(again, "Cancel");
    Ui.await(() -> My3spProfiles.getInstance().getConnectionCount("web") == 0);
    fixture.standIn.startSsh(fixture.sshPort);
  }

  static java.util.List<org.apache.sshd.common.session.Session> serverSessions() throws Exception {
    // Reads the private sshd field of standin.StandIn by reflection and copies its active sessions
    // into a new list, so callers can close sessions without changing the list they loop over.
    Field sshd = standin.StandIn.class.getDeclaredField("sshd");
    sshd.setAccessible(true);
    return new java.util.ArrayList<>(((org.apache.sshd.server.SshServer) sshd.get(fixture.standIn)).getActiveSessions());
  }

  /** The server drops every connection and stays up. */
  static java.util.List<org.apache.sshd.common.session.Session> drop() throws Exception {
    // The closed sessions are returned so the caller can check that the session after a reconnect
    // is a new one.
    java.util.List<org.apache.sshd.common.session.Session> dropped = serverSessions();
    for (org.apache.sshd.common.session.Session s : dropped) {
      s.close(true);
    }
    return dropped;
  }

  @Test
  public void gg_aDropIsReconnectedAtOnceEachTimeAndASharedOneAnew() throws Exception {
    Ui.edt(() -> tree.setSelectionPath(path("web")));
    option("Connect to the selected computer");
    typed(terminal(terminals), "echo up", "up");
    // no password is kept, so the reconnect asks for it while the tree is drawn
    My3spProfiles.getInstance().getProfile("web").clearAuthenticationCache();
    // The server drops the connection twice. Only the first reconnect is answered with a password,
    // so the second must log in again without a prompt. Each time the one session left must be new
    // and authenticated.
    for (int i = 0; i < 2; i++) {
      java.util.List<org.apache.sshd.common.session.Session> dropped = drop();
      if (i == 0) {
        Ui.edt(() -> tree.repaint());
        Ui.password("wonderland");
      }
      Ui.await(() -> serverSessions().size() == 1 && !dropped.contains(serverSessions().get(0))
                     && ((org.apache.sshd.server.session.ServerSession) serverSessions().get(0)).isAuthenticated());
    }
    assertEquals(1, My3spProfiles.getInstance().getConnectionCount("web"));
    popup("web", "Disconnect All Sessions");
    Ui.await(() -> My3spProfiles.getInstance().getConnectionCount("web") == 0);

    // shared: the dropped connection is not handed out again
    My3spProfiles.getInstance().getProfile("web").setApplicationProperty(My3spProfiles.PROFILE_SHARE_CONNECTION, true);
    // With sharing on, a dropped shared connection must leave the count at zero, and the next
    // createConnection must hand out a new, connected one.
    My3spProfiles.getInstance().createConnection("web", tree);
    drop();
    Ui.await(() -> My3spProfiles.getInstance().getConnectionCount("web") == 0);
    SessionManager again = My3spProfiles.getInstance().createConnection("web", tree);
    assertTrue(again.isConnected());
    popup("web", "Disconnect All Sessions");
    Ui.await(() -> My3spProfiles.getInstance().getConnectionCount("web") == 0);
    My3spProfiles.getInstance().getProfile("web").setApplicationProperty(My3spProfiles.PROFILE_SHARE_CONNECTION, false);
  }

  /** A new unprotected identity, unlocked at once into the program's agent. */
  static void identity(String name) throws Exception {
    com.sshtools.j2ssh.transport.publickey.SshKeyPair pair =
        com.sshtools.j2ssh.transport.publickey.SshKeyPairFactory.newInstance("ssh-dss");
    // A 1024-bit ssh-dss pair. The private key file is written with a null passphrase, and
    // prompt.startup is passed as a string property.
    pair.generate(1024);
    java.util.HashMap properties = new java.util.HashMap();
    properties.put("prompt.startup", "true");
    com.draredex.core.identity.My3spIdentity.getInstance().addIdentity(name,
        com.sshtools.j2ssh.transport.publickey.SshPublicKeyFile.create(pair.getPublicKey(),
            new com.sshtools.j2ssh.transport.publickey.SECSHPublicKeyFormat()),
        com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile.create(pair.getPrivateKey(), null,
            new com.sshtools.j2ssh.transport.publickey.SshtoolsPrivateKeyFormat()), properties);
  }

  @Test
  public void h_configureSystemWithIdentityInstallsTheKeyThatThenLogsIn() throws Exception {
    identity("key1");
    submenu("web", "Configure System with Identity", "key1");
    // Waits for an OK dialog whose text reports success, passing over any other OK window.
    Window done = Ui.await(() -> {
      Window w = Ui.find("OK");
      return w != null && Ui.text(w).contains("successfully configured") ? w : null;
    });
    Ui.click(done, "OK");
    // its SFTP channel closed, the connection ends
    Ui.await(() -> My3spProfiles.getInstance().getConnectionCount("web") == 0);
    // The server's authorized_keys must now hold an ssh-dss entry.
    File keys = new File(fixture.data, "home/alice/.ssh/authorized_keys");
    assertTrue(new String(java.nio.file.Files.readAllBytes(keys.toPath())).contains("ssh-dss "));

    // a second identity, then both at once
    identity("key2");
    submenu("web", "Configure System with Identity", "Configure With All Identities");
    // With two identities, the option for all of them reports configuring multiple identities in
    // one OK dialog.
    Window all = Ui.await(() -> {
      Window w = Ui.find("OK");
      return w != null && Ui.text(w).contains("multiple identities") ? w : null;
    });
    Ui.click(all, "OK");
    Ui.await(() -> My3spProfiles.getInstance().getConnectionCount("web") == 0);

    // without a password the agent's key logs in
    My3spProfiles.getInstance().getProfile("web").clearAuthenticationCache();
    // After the cache is cleared, the connection must open with no Proceed window, which would
    // otherwise ask for another method.
    Ui.edt(() -> tree.setSelectionPath(path("web")));
    option("Connect to the selected computer");
    typed(terminal(terminals), "echo key", "key");
    assertEquals(null, Ui.find("Proceed"));
  }
}
