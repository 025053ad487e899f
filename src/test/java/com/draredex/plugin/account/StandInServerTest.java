package com.draredex.plugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draredex.StandInFixture;
import com.draredex.TestHome;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Open3SP stand-in serves the program's own client: sign in, the account, the tunnels and the
 * applications, all computed from its data folder.
 */
public class StandInServerTest {
  static {
    TestHome.create();
  }

  static StandInFixture fixture;

  @BeforeClass
  public static void start() throws Exception {
    fixture = new StandInFixture().initJ2ssh();
    fixture.writeOpen3spProfile("alice", "wonderland");
  }

  @AfterClass
  public static void stop() throws Exception {
    fixture.stop();
  }

  @Test
  public void signInReadsAccountTunnelsAndApplications() throws Exception {
    MyOpen3spConnection connection = MyOpen3spConnection.getInstance();
    assertTrue(connection.signIn(null));

    MyOpen3spAccount account = connection.getMyOpen3spAccount();
    assertEquals("alice", account.getUsername());
    assertEquals("Alice Example", account.getFullname());
    assertEquals("Engineering", account.getGroup());
    assertEquals("alice@example.test", account.getEmail());
    assertEquals(Arrays.asList("Administrator", "Developer"), account.getRoles());

    List tunnels = connection.getMyTunnels();
    assertEquals(1, tunnels.size());
    MyOpen3spTunnel tunnel = (MyOpen3spTunnel) tunnels.get(0);
    assertEquals("http", tunnel.getProtocol());
    assertEquals("inbound", tunnel.getDirection());
    assertEquals(10080, tunnel.getBind());
    assertEquals("127.0.0.1", tunnel.getHost());
    assertEquals(8088, tunnel.getPort());

    ApplicationProvider[] apps = connection.getAvailableApplications(true, new String[] { "*" });
    assertEquals(1, apps.length);
    assertEquals("DemoTab", apps[0].getName());
    assertEquals("Demo application tab", apps[0].getDescription());
    assertEquals("/Applications/my3sp.tab/DemoTab", apps[0].getRemotePath());
    File served = new File(fixture.data, "home/alice/Applications/my3sp.tab/DemoTab");
    assertEquals(new ApplicationProvider("my3sp.tab", "DemoTab", null, served).getChecksum(),
                 apps[0].getRemoteChecksum().longValue());
    assertTrue(apps[0].isRequiresUpdate());
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    SshClient ssh = new SshClient();
    ssh.connect(fixture.profile("alice", "wrong"), new IgnoreHostKeyVerification());
    PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
    pwd.setUsername("alice");
    pwd.setPassword("wrong");
    assertEquals(2, ssh.authenticate(pwd));
    ssh.disconnect();
  }
}
