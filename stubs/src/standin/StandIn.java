/*
 * Stand-in for the Open3SP server, any SSH host and the content and banner web servers, none of
 * which can be had here. One program: an SSH server on Apache MINA SSHD limited to what J2SSH 0.2.9
 * speaks, and an HTTP server that the program reaches as its web proxy. Every answer is computed
 * from the data folder given on the command line:
 *   users.properties            user=password
 *   accounts/<user>.properties  fullname, group, email, roles (comma separated), tunnel.N
 *   home/<user>/                the user's home: SFTP root, .ssh/authorized_keys, Applications/<type>/<name>/
 *   web/                        content.html, banners/*.png and banners/links.properties
 *   hostkey.ser                 the RSA host key, made at the first start and kept
 * Usage: java -cp "target/my3sp.jar:target/lib/*" standin.StandIn <ssh port> <http port> <data folder>
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class StandIn {
    final File data;
    SshServer sshd;
    WebStandIn web;

    public StandIn(File data) {
        this.data = data.getAbsoluteFile();
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn(new File(args[2]));
        standIn.startSsh(Integer.parseInt(args[0]));
        standIn.startWeb(Integer.parseInt(args[1]));
        System.out.println("Stand-in SSH on 127.0.0.1:" + args[0] + ", web proxy on 127.0.0.1:" + args[1]);
        Thread.currentThread().join();
    }

    public void startSsh(int port) throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // Matched by the OpenSSH rule of conf/automation.xml, which says where authorized keys live.
        CoreModuleProperties.SERVER_IDENTIFICATION.set(sshd, "OpenSSH_StandIn");
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(data, "hostkey.ser").toPath());
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        hostKey.setKeySize(2048);
        // Made (or read) now, so that the key file exists as soon as the server runs.
        hostKey.loadKeys(null);
        sshd.setKeyPairProvider(hostKey);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
            Collections.singletonList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setCipherFactories(Arrays.asList(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
        sshd.setMacFactories(Arrays.asList(BuiltinMacs.hmacsha1, BuiltinMacs.hmacmd5));
        sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa, BuiltinSignatures.dsa));
        sshd.setPasswordAuthenticator((user, password, session) -> password != null
            && password.equals(users().getProperty(user)));
        sshd.setPublickeyAuthenticator((user, key, session) -> authorized(user, key));
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        VirtualFileSystemFactory files = new VirtualFileSystemFactory();
        for (String user : users().stringPropertyNames()) {
            File home = home(user);
            home.mkdirs();
            files.setUserHomeDir(user, home.toPath());
        }
        sshd.setFileSystemFactory(files);
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.setGlobalRequestHandlers(Collections.singletonList(new Open3spRequests(this)));
        sshd.start();
    }

    public void startWeb(int port) throws IOException {
        web = new WebStandIn(new File(data, "web"), port);
    }

    public void stop() throws IOException {
        if (sshd != null) {
            sshd.stop(true);
        }
        if (web != null) {
            web.stop();
        }
    }

    Properties users() {
        return load(new File(data, "users.properties"));
    }

    Properties account(String user) {
        return load(new File(data, "accounts" + File.separator + user + ".properties"));
    }

    File home(String user) {
        return new File(data, "home" + File.separator + user);
    }

    boolean authorized(String user, PublicKey key) {
        Path keys = new File(home(user), ".ssh" + File.separator + "authorized_keys").toPath();
        if (!keys.toFile().exists()) {
            return false;
        }
        try {
            List<AuthorizedKeyEntry> entries = AuthorizedKeyEntry.readAuthorizedKeys(keys);
            for (AuthorizedKeyEntry entry : entries) {
                if (KeyUtils.compareKeys(key, entry.resolvePublicKey(null, PublicKeyEntryResolver.IGNORING))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    static Properties load(File file) {
        Properties p = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }
}
