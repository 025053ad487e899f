/*
 * Swing action for one session provider. It shows the provider's name, icon, description and an
 * Alt+mnemonic accelerator. On activation it reads the connection node selected in the tree, loads
 * the profile stored under that node's host, instantiates the provider's panel class and opens a
 * `LaunchWindow` with both. Launch failures are reported in an error dialog, and any other failure
 * is only printed.
 */
package com.draredex.plugin.connection;

import com.draredex.My3sp;
import com.draredex.core.profiles.My3spProfiles;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SessionProvider;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.SshToolsApplicationSessionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Action that initiates the corresponding provider launch on activation.
 */
class SessionProviderAction extends AbstractAction {
    SessionProvider provider;

    /**
     * Creates a new SessionProviderAction object.
     *
     * @param provider session provider to launch
     */
    public SessionProviderAction(SessionProvider provider) {
        putValue(Action.NAME, provider.getName());
        putValue(Action.SMALL_ICON, provider.getSmallIcon());
        putValue(Action.SHORT_DESCRIPTION, provider.getName());
        // The accelerator is Alt plus the provider's mnemonic character.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(new Character(provider.getMnemonic()), KeyEvent.ALT_MASK));
        putValue(Action.LONG_DESCRIPTION, provider.getDescription());
        this.provider = provider;
    }

    /**
     * Implements the action event handler by performing a connection via the
     * provider
     *
     * @param evt action event details
     */
    public void actionPerformed(ActionEvent evt) {
        connect();
    }

    /**
     * Allows direct activation of the target provider session.
     */
    public void connect() {
        // Any exception from reading the tree selection is only printed, and no session opens.
        try {
            // Only connection nodes start a session. Other selected nodes are ignored.
            if(My3spTree.getInstance().getSelectionPath().getLastPathComponent() instanceof My3spConnectionTreeNode) {
                My3spConnectionTreeNode node = (My3spConnectionTreeNode)
                        My3spTree.getInstance().getSelectionPath().getLastPathComponent();
                final String hostName = new String(node.getHost());

                try {
                    // The node's host string is the key used to look up the stored profile.
                    SshToolsConnectionProfile profile = My3spProfiles.getInstance().getProfile(hostName);
                    // The provider class must be a `SshToolsApplicationSessionPanel` with a
                    // no-argument constructor, or the `Throwable` handler reports the failure.
                    SshToolsApplicationSessionPanel lpanel = (SshToolsApplicationSessionPanel) provider.getProviderClass().newInstance();
                    new LaunchWindow(My3sp.getInstance(), lpanel, profile, hostName);
                } catch(final Throwable t) {
                    // The error dialog is queued with `invokeLater`, so it is shown on the event
                    // dispatch thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SshToolsApplicationPanel.showErrorMessage(My3spTree.getInstance(),
                                    "The session could not be opened",
                                    "Start new session",
                                    t);
                        }
                    });
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
