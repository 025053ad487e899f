package com.draredex;

import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.configuration.XmlConfigurationContext;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import standin.StandIn;

/**
 * Starts the stand-in servers on a copy of the sample data folder and makes their host key known.
 */
public class StandInFixture {
  public File data;
  public StandIn standIn;
  public int sshPort;
  public int webPort;

  public StandInFixture() throws Exception {
    data = Files.createTempDirectory("standin").toFile();
    Path source = new File(System.getProperty("standin.data")).toPath();
    try (Stream<Path> paths = Files.walk(source)) {
      // Files.walk yields the root first and every directory before its contents, so each folder
      // exists before its files are copied. The root maps to data itself, and REPLACE_EXISTING
      // lets it replace the empty temporary directory.
      for (Path p : (Iterable<Path>) paths::iterator) {
        Files.copy(p, data.toPath().resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    standIn = new StandIn(data);
    sshPort = freePort();
    webPort = freePort();
    standIn.startSsh(sshPort);
    standIn.startWeb(webPort);
    knowHost();
  }

  /**
   * For tests that do not start the program, whose splash loader does this.
   */
  public StandInFixture initJ2ssh() throws Exception {
    XmlConfigurationContext context = new XmlConfigurationContext();
    context.setFailOnError(false);
    ConfigurationLoader.initialize(false, context);
    return this;
  }

  /**
   * Port 0 asks the operating system for a free port; the socket is closed before the number is
   * returned, so the server can bind it.
   */
  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  void knowHost() throws Exception {
    File ssh = new File(System.getProperty("user.home"), ".ssh");
    ssh.mkdirs();
    // Loads the RSA key pair kept in hostkey.ser inside the copied data folder, or generates one
    // if the file is absent.
    SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(data, "hostkey.ser").toPath());
    hostKey.setAlgorithm("RSA");
    String key = PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic());
    try (FileWriter w = new FileWriter(new File(ssh, "known_hosts"))) {
      w.write("127.0.0.1 " + key + "\n");
    }
  }

  /**
   * A profile for the stand-in that carries the password method, so no dialog is shown.
   */
  public SshToolsConnectionProfile profile(String user, String password) {
    SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
    profile.setHost("127.0.0.1");
    profile.setPort(sshPort);
    profile.setUsername(user);
    // The password method is attached with both username and password filled in.
    PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
    pwd.setUsername(user);
    pwd.setPassword(password);
    profile.addAuthenticationMethod(pwd);
    return profile;
  }

  /**
   * Saves a profile with its password: J2SSH reads a stored Password property back but never
   * writes one.
   */
  public static void writeProfile(SshToolsConnectionProfile profile, File file, String password) throws Exception {
    file.getParentFile().mkdirs();
    profile.save(file.getAbsolutePath());
    // The saved XML is edited as text: a Password property is inserted right after the Username
    // property, and only where that exact element text appears.
    String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    String user = "<AuthenticationProperty Name=\"Username\" Value=\"" + profile.getUsername() + "\"/>";
    xml = xml.replace(user, user + "<AuthenticationProperty Name=\"Password\" Value=\"" + password + "\"/>");
    Files.write(file.toPath(), xml.getBytes("UTF-8"));
  }

  public void stop() throws Exception {
    standIn.stop();
  }
}
