/*
 * Stand-in for a session provider of the terminal products that plug into j2ssh-common (not
 * served): the "Terminal" provider. It opens a session channel through the session manager with
 * the profile's terminal type and size (SshTermTerminalTab), starts the shell, shows what the
 * server sends in a text area and sends what the user types.
 */
package standin;

import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationSessionPanel;
import com.sshtools.common.ui.SshToolsConnectionTab;
import com.sshtools.j2ssh.connection.ChannelEventListener;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.sshterm.SshTermTerminalTab;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TerminalSession extends SshToolsApplicationSessionPanel {
    final JTextArea screen = new JTextArea(24, 80);
    SessionChannelClient session;

    public TerminalSession() {
        super(new BorderLayout());
        screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        screen.setEditable(false);
        screen.setFocusable(true);
        screen.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                send(String.valueOf(e.getKeyChar() == '\r' ? '\n' : e.getKeyChar()));
            }
        });
        add(new JScrollPane(screen), BorderLayout.CENTER);
    }

    public boolean onOpenSession() throws IOException {
        session = manager.openSession();
        session.requestPseudoTerminal(
            currentConnectionProfile.getApplicationProperty(SshTermTerminalTab.PROFILE_TERMINAL_TYPE, "vt100"),
            currentConnectionProfile.getApplicationPropertyInt(SshTermTerminalTab.PROFILE_TERMINAL_COLUMNS, 80),
            currentConnectionProfile.getApplicationPropertyInt(SshTermTerminalTab.PROFILE_TERMINAL_ROWS, 24),
            0, 0, "");
        if (!session.startShell()) {
            throw new IOException("The server refused to start a shell");
        }
        show(session.getInputStream());
        show(session.getStderrInputStream());
        return true;
    }

    void show(final InputStream in) {
        Thread reader = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = in.read(b)) > -1; ) {
                    final String text = new String(b, 0, n);
                    SwingUtilities.invokeLater(() -> {
                        // Output is appended to the text area as plain text; unlike a terminal
                        // emulator, this stub does not interpret control or escape sequences, so
                        // they show up on the screen as ordinary characters.
                        screen.append(text);
                        screen.setCaretPosition(screen.getDocument().getLength());
                    });
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends text to the shell as if typed.
     */
    public void send(String text) {
        try {
            OutputStream out = session.getOutputStream();
            out.write(text.getBytes());
            out.flush();
        } catch (IOException e) {
            screen.append("\n[" + e.getMessage() + "]\n");
        }
    }

    public String getScreenText() {
        return screen.getText();
    }

    public SshToolsConnectionTab[] getAdditionalConnectionTabs() {
        return new SshToolsConnectionTab[0];
    }

    public void addEventListener(ChannelEventListener listener) {
    }

    public boolean requiresConfiguration() {
        return false;
    }

    public String getId() {
        return "terminal";
    }

    public boolean canClose() {
        return true;
    }

    public void close() {
        try {
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
        }
    }

    public void setAvailableActions() {
    }

    public ResourceIcon getIcon() {
        return new ResourceIcon("/com/draredex/plugin/connection/connect-16x16.png");
    }
}
