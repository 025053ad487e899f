/*
 * Runs the application against a StandInFixture, which provides an SSH server and a data folder.
 * My Account is worked through configuration, a refused and then a successful sign-in, installing
 * applications, backup and restore, tunnels, sign-out and a second sign-in. All tests share one
 * running program and its sign-in state, so NAME_ASCENDING with letter prefixes fixes their order.
 * The c_ to e_ tests need c_'s sign-in, and g_ starts from f_'s sign-out.
 */
package com.draredex.plugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draredex.My3sp;
import com.draredex.My3spTrayIcon;
import com.draredex.StandInFixture;
import com.draredex.TestHome;
import com.draredex.Ui;
import com.draredex.core.tabs.My3spTabRegistration;
import com.draredex.core.tabs.My3spTabs;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SshToolsApplicationFrame;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/**
 * My Account against the Open3SP stand-in, worked as a user works it: configure, sign in with the
 * password prompt, the applications and their tab, backup and restore, the tunnel API, sign out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
  static File home = TestHome.create();
  static StandInFixture fixture;
  static SshToolsApplicationFrame frame;
  static MyOpen3spAccountPanel account;
  static My3spTrayIcon tray;
  /**
   * The local folder for installed my3sp.tab applications. The connections folder below is one of
   * the paths that backup and restore copy.
   */
  static File apps = new File(My3sp.PREF_DIR, "Open3sp Applications/my3sp.tab");
  static File connections = new File(My3sp.PREF_DIR, "My Connection Groups/My Connections");

  @BeforeClass
  public static void start() throws Exception {
    fixture = new StandInFixture();
    // Made before start as an installed application the server doesn't list, so c_ can check that
    // sign-in removes it.
    new File(apps, "Gone").mkdirs();
    My3sp.main(new String[0]);
    frame = (SshToolsApplicationFrame) My3sp.getInstance().getContainerAt(0);
    account = Ui.all(frame.getContentPane(), MyOpen3spAccountPanel.class).get(0);
    tray = ((My3sp) My3sp.getInstance()).getTrayIcon();
  }

  @AfterClass
  public static void stop() throws Exception {
    fixture.stop();
  }

  @Test
  public void a_configureSavesHostPortUserAndSynchronizerChoices() throws Exception {
    // Chooses the configure entry of the sign-in panel's option menu. The wizard it opens is found
    // by its Next > button.
    Ui.option(account.signIn, "Configure Open3SP Connection");
    Window wizard = Ui.windowWith("Next >");
    Ui.click(wizard, "Next >");
    Ui.hostPage(wizard, "127.0.0.1", String.valueOf(fixture.sshPort), "alice");
    // Four pages after the host page are accepted as they are, ending on the page with the
    // synchronize check boxes.
    for (int i = 0; i < 4; i++) {
      Ui.pageWhole(wizard);
      Ui.click(wizard, "Next >");
    }
    Ui.pageWhole(wizard);
    // Unticking My Identity puts that path in the exclusion property checked below. The backup and
    // restore boxes are turned off so this sign-in and sign-out are not set to copy settings
    // themselves.
    Ui.edt(() -> {
      for (JCheckBox c : Ui.all(wizard, JCheckBox.class)) {
        if (c.getText().equals("My Identity")) {
          c.setSelected(false);
        }
        if (c.getText().equals("Backup on sign out") || c.getText().equals("Restore on sign in")) {
          c.setSelected(false);
        }
      }
    });
    Ui.click(wizard, "Next >");
    String summary = Ui.text(wizard);
    // The summary pads its labels, so the port is matched after "Port:" followed by five spaces.
    assertTrue(summary.contains("Hostname: 127.0.0.1") && summary.contains("Port:     " + fixture.sshPort)
               && summary.contains("Username: alice"));
    Ui.click(wizard, "Finish");
    Ui.await(() -> !wizard.isShowing());

    // Reads the saved profile file back to compare each wizard choice with what was written.
    SshToolsConnectionProfile saved = new SshToolsConnectionProfile();
    saved.open(MyOpen3spConnection.OPEN3SP_PROFILE_FILE.getAbsolutePath());
    assertEquals("127.0.0.1", saved.getHost());
    assertEquals(fixture.sshPort, saved.getPort());
    assertEquals("alice", saved.getUsername());
    // Wizard choices are stored as application properties: sharing off, and My Identity as the one
    // excluded path.
    assertEquals("false", saved.getApplicationProperty("my3sp.shareconnection", null));
    assertEquals("My Identity", saved.getApplicationProperty("my3sp.myaccount.synchronizedPathsToExclude", null));
  }

  @Test
  public void b_refusedPasswordLeavesTheSignInPanel() throws Exception {
    // The wrong password is refused, the choice of another method is cancelled, and the error is
    // acknowledged with Ok.
    Ui.option(account.signIn, "Sign in to the Open3SP Network");
    Ui.password("wrong");
    // asked which method to try again with: give up
    Ui.clickLater(Ui.windowWith("Proceed"), "Cancel");
    Ui.answer("Ok");
    // The sign-in panel is still a child of the account panel, so the account view has not
    // replaced it.
    assertEquals(account, account.signIn.getParent());
    assertFalse(MyOpen3spConnection.getInstance().isSignedIn());
  }

  @Test
  public void c_signInShowsTheAccountInstallsApplicationsAndAddsTheirTab() throws Exception {
    // Sign in is fired from the tray on its own thread so this thread can answer the password
    // prompt.
    new Thread(() -> Ui.trayItem(tray, "Sign in").fire()).start();
    Ui.password("wonderland");
    Ui.await(() -> Ui.text(account).contains("Alice Example"));
    String shown = Ui.text(account);
    assertTrue(shown.contains("alice") && shown.contains("Engineering") && shown.contains("alice@example.test"));
    // The account view's first list shows the two applications the server offers.
    assertEquals(2, Ui.all(account, javax.swing.JList.class).get(0).getModel().getSize());
    // The tray switches to Sign out and to the signed-in icon once the sign-in has finished.
    Ui.await(() -> !Ui.trayItem(tray, "Sign in").isEnabled() && Ui.trayItem(tray, "Sign out").isEnabled());
    assertTrue(tray.getMenu().getIcon().toString().contains("my3sp-signedin"));

    // The served DemoTab jar is installed locally, and the leftover Gone folder is removed.
    assertTrue(new File(apps, "DemoTab/demotab.jar").isFile());
    assertFalse(new File(apps, "Gone").exists());
    ApplicationProvider installed = (ApplicationProvider) MyOpen3spConnection.getInstance().applications().next();
    // the type the server gave, not the pattern asked for; the copy matches the server's
    assertEquals("my3sp.tab", installed.getApplicationType());
    assertEquals(installed.getRemoteChecksum().longValue(), installed.getChecksum());
    boolean demo = false;
    // A tab registration named DemoTab shows that the installed application added its tab.
    for (Object o : My3spTabs.getInstance().getTabImplementors()) {
      demo |= ((My3spTabRegistration) o).getName().equals("DemoTab");
    }
    assertTrue(demo);
  }

  @Test
  public void d_backupAndRestoreCopyTheRegisteredPaths() throws Exception {
    // A local profile is written under My Connections. Backup must copy it to the same relative
    // path under .my3sp in alice's remote home, and must leave out My Identity, excluded in a_.
    connections.mkdirs();
    Files.write(new File(connections, "web.profile").toPath(), "local".getBytes());
    Ui.option(Ui.all(account, com.draredex.core.ui.optionspanel.OptionPanel.class).get(0), "Backup local settings");
    File remote = new File(fixture.data, "home/alice/.my3sp/My Connection Groups/My Connections/web.profile");
    // the whole copy, not just the file it creates first
    Ui.await(() -> remote.isFile() && new String(Files.readAllBytes(remote.toPath())).equals("local"));
    assertFalse(new File(fixture.data, "home/alice/.my3sp/My Identity").exists());

    // The remote copy is changed, and restore must bring that content back over the local file.
    Files.write(remote.toPath(), "remote".getBytes());
    Ui.option(Ui.all(account, com.draredex.core.ui.optionspanel.OptionPanel.class).get(0), "Restore remote settings");
    Ui.await(() -> new String(Files.readAllBytes(new File(connections, "web.profile").toPath())).equals("remote"));
  }

  @Test
  public void e_tunnelsForwardThroughTheServer() throws Exception {
    MyOpen3spConnection connection = MyOpen3spConnection.getInstance();
    MyOpen3spTunnel listed = (MyOpen3spTunnel) connection.getMyTunnels().get(0);
    // The first listed tunnel is compared as one joined string of protocol, direction, bind port,
    // host and port.
    assertEquals("http inbound 10080 127.0.0.1 8088", listed.getProtocol() + " " + listed.getDirection() + " "
                 + listed.getBind() + " " + listed.getHost() + " " + listed.getPort());
    // A local server socket on a free port is the tunnel's target. The inbound tunnel listens on a
    // second free port and forwards through the SSH server to it.
    try (ServerSocket target = new ServerSocket(0)) {
      int bind = StandInFixture.freePort();
      MyOpen3spTunnel tunnel = new MyOpen3spTunnel("echo", "inbound", bind, "127.0.0.1", target.getLocalPort());
      assertFalse(connection.isTunnelActive(tunnel));
      connection.startTunnel(tunnel);
      assertTrue(connection.isTunnelActive(tunnel));
      // Both ends are opened in one try statement so they close together. Four bytes are sent each
      // way and must arrive unchanged.
      try (Socket client = new Socket("127.0.0.1", bind); Socket served = target.accept()) {
        client.getOutputStream().write("ping".getBytes());
        byte[] b = new byte[4];
        served.getInputStream().read(b);
        assertEquals("ping", new String(b));
        served.getOutputStream().write("pong".getBytes());
        client.getInputStream().read(b);
        assertEquals("pong", new String(b));
      }
      connection.stopTunnel(tunnel);
      assertFalse(connection.isTunnelActive(tunnel));
      // An outbound tunnel must be refused with an IOException. The AssertionError is reached only
      // if startTunnel returns normally.
      try {
        connection.startTunnel(new MyOpen3spTunnel("out", "outbound", bind, "127.0.0.1", 1));
        throw new AssertionError("outbound tunnel accepted");
      } catch (java.io.IOException refused) {
      }
    }
    // Turning on auto-reconnect is stored in the profile as the open3sp.keepalive property.
    connection.setAutoReconnect(true);
    assertTrue(connection.getMyOpen3spProfile().getApplicationPropertyBoolean("open3sp.keepalive", false));
  }

  @Test
  public void f_signOutRemovesTheTabAndRestoresTheSignInPanel() throws Exception {
    // Disconnect must bring back the sign-in panel, remove the DemoTab tab and switch the tray to
    // Sign in with the plain icon.
    Ui.option(Ui.all(account, com.draredex.core.ui.optionspanel.OptionPanel.class).get(0), "Disconnect from the Open3SP Network");
    Ui.await(() -> account.signIn.getParent() == account);
    assertFalse(MyOpen3spConnection.getInstance().isSignedIn());
    for (Object o : My3spTabs.getInstance().getTabImplementors()) {
      assertFalse(((My3spTabRegistration) o).getName().equals("DemoTab"));
    }
    Ui.await(() -> Ui.trayItem(tray, "Sign in").isEnabled() && !Ui.trayItem(tray, "Sign out").isEnabled());
    assertFalse(tray.getMenu().getIcon().toString().contains("my3sp-signedin"));
    // Any call that needs the server must throw NotConnectedException once signed out.
    try {
      MyOpen3spConnection.getInstance().getMyTunnels();
      throw new AssertionError("answered while signed out");
    } catch (NotConnectedException expected) {
    }
  }

  @Test
  public void g_signInRemovesApplicationsTheServerNoLongerLists() throws Exception {
    // Removing DemoTab from the served applications folder leaves it unlisted. The next sign-in
    // must then delete the local copy and not register its tab.
    File served = new File(fixture.data, "home/alice/Applications/my3sp.tab/DemoTab");
    new File(served, "demotab.jar").delete();
    served.delete();
    new Thread(() -> Ui.trayItem(tray, "Sign in").fire()).start();
    Ui.password("wonderland");
    Ui.await(() -> MyOpen3spConnection.getInstance().isSignedIn() && Ui.text(account).contains("Alice Example"));
    Ui.await(() -> !new File(apps, "DemoTab").exists());
    for (Object o : My3spTabs.getInstance().getTabImplementors()) {
      assertFalse(((My3spTabRegistration) o).getName().equals("DemoTab"));
    }
  }
}
