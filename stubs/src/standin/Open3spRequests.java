/*
 * Part of the Open3SP server stand-in (see StandIn): answers the three global requests that
 * MyOpen3spConnection sends, from the data folder, with the reply data in the order its callers
 * read it.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.Adler32;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.RequestHandler.Result;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.ConnectionServiceRequestHandler;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;

public class Open3spRequests implements ConnectionServiceRequestHandler {
    final StandIn standIn;

    Open3spRequests(StandIn standIn) {
        this.standIn = standIn;
    }

    public Result process(ConnectionService service, String request, boolean wantReply, Buffer buffer) throws Exception {
        Session session = service.getSession();
        String user = session.getUsername();
        Buffer reply = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS);
        if (request.equals("myaccount@open3sp.com")) {
            Properties account = standIn.account(user);
            reply.putString(user);
            reply.putString(account.getProperty("fullname", ""));
            reply.putString(account.getProperty("group", ""));
            reply.putString(account.getProperty("email", ""));
            List<String> roles = list(account.getProperty("roles", ""));
            reply.putUInt(roles.size());
            for (String role : roles) {
                reply.putString(role);
            }
        } else if (request.equals("myvpn@open3sp.com")) {
            Properties account = standIn.account(user);
            List<String[]> tunnels = new ArrayList<>();
            for (int i = 1; account.getProperty("tunnel." + i) != null; i++) {
                tunnels.add(account.getProperty("tunnel." + i).split(","));
            }
            reply.putUInt(tunnels.size());
            for (String[] t : tunnels) {
                reply.putString(t[0].trim());
                reply.putString(t[1].trim());
                reply.putUInt(Integer.parseInt(t[2].trim()));
                reply.putString(t[3].trim());
                reply.putUInt(Integer.parseInt(t[4].trim()));
            }
        } else if (request.equals("myapplications@open3sp.com")) {
            String type = buffer.getString();
            File root = new File(standIn.home(user), "Applications");
            List<File> apps = new ArrayList<>();
            File[] types = root.listFiles(File::isDirectory);
            for (int i = 0; types != null && i < types.length; i++) {
                if (type.equals("*") || type.equals(types[i].getName())) {
                    File[] dirs = types[i].listFiles(File::isDirectory);
                    if (dirs != null) {
                        apps.addAll(Arrays.asList(dirs));
                    }
                }
            }
            reply.putUInt(apps.size());
            for (File app : apps) {
                reply.putString(app.getName());
                reply.putString(description(app));
                reply.putString("/Applications/" + app.getParentFile().getName() + "/" + app.getName());
                reply.putString(app.getParentFile().getName());
                reply.putLong(checksum(app));
            }
        } else {
            return Result.Unsupported;
        }
        session.writePacket(reply);
        return Result.Replied;
    }

    /**
     * The application.description of the open3sp.application descriptor in the folder's jars.
     */
    static String description(File app) throws IOException {
        File[] jars = app.listFiles((d, n) -> n.endsWith(".jar"));
        for (int i = 0; jars != null && i < jars.length; i++) {
            try (JarFile jar = new JarFile(jars[i])) {
                JarEntry entry = jar.getJarEntry("open3sp.application");
                if (entry != null) {
                    Properties p = new Properties();
                    p.load(jar.getInputStream(entry));
                    return p.getProperty("application.description", app.getName());
                }
            }
        }
        return app.getName();
    }

    static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<>();
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }

    /**
     * Adler-32 over each entry's name and then its contents, folders recursively, in listing order:
     * the sum the client computes over its installed copy.
     */
    static long checksum(File dir) throws IOException {
        Adler32 sum = new Adler32();
        add(dir, sum);
        return sum.getValue();
    }

    static void add(File dir, Adler32 sum) throws IOException {
        File[] entries = dir.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++) {
            byte[] name = entries[i].getName().getBytes();
            sum.update(name, 0, Math.min(name.length, entries[i].getName().length()));
            if (entries[i].isDirectory()) {
                add(entries[i], sum);
            } else {
                try (FileInputStream in = new FileInputStream(entries[i])) {
                    byte[] b = new byte[32768];
                    for (int n; (n = in.read(b)) > -1; ) {
                        sum.update(b, 0, n);
                    }
                }
            }
        }
    }
}
