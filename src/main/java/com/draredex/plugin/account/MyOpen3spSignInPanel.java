/*
 * A white panel shown while the user is signed out, with a message and two clickable options in an
 * OptionPanel along the bottom. Sign in calls MyOpen3spConnection's signIn on a new thread. It
 * uses the account panel set through setParent as the parent component, or this panel if none was
 * set, and shows any exception in an error dialog. Configure opens ConfigureOpen3spWizard with the
 * saved profile when the profile file exists, and with null otherwise.
 */
package com.draredex.plugin.account;

import com.draredex.My3sp;
import com.draredex.core.ui.optionspanel.OptionPanel;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.draredex.core.ui.optionspanel.OptionPanelListener;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The face of My Account while signed out: sign in, or configure the Open3SP connection.
 */
public class MyOpen3spSignInPanel extends JPanel {
    /**
     * Set through setParent; while it is null, dialogs raised during sign-in are parented to this
     * panel instead.
     */
    MyOpen3spAccountPanel parent;

    public MyOpen3spSignInPanel() {
        super(new BorderLayout());
        setBackground(Color.white);
        JLabel message = new JLabel("You are not signed in",
                                    SwingConstants.CENTER);
        message.setFont(My3sp.MY3SP_FONT);
        add(message, BorderLayout.CENTER);

        Vector items = new Vector();
        OptionPanelItem signInOption = new OptionPanelItem(OptionPanel.ROUND_GREEN_BUTON_16x16,
                                                           "Sign in to the Open3SP Network");
        signInOption.addMouseListener(new OptionPanelListener(signInOption) {
            public void mouseClicked(MouseEvent evt) {
                // The connection may prompt for a password, so it runs off the event thread.
                new Thread(new Runnable() {
                    public void run() {
                        signIn();
                    }
                }).start();
            }
        });
        items.add(signInOption);

        OptionPanelItem configureOption = new OptionPanelItem(OptionPanel.ROUND_PURPLE_BUTON_16x16,
                                                              "Configure Open3SP Connection");
        configureOption.addMouseListener(new OptionPanelListener(configureOption) {
            public void mouseClicked(MouseEvent evt) {
                // The saved profile is loaded only when its file exists, so a first configuration
                // starts the wizard with null.
                ConfigureOpen3spWizard.showWizard(MyOpen3spSignInPanel.this,
                    MyOpen3spConnection.OPEN3SP_PROFILE_FILE.exists()
                    ? MyOpen3spConnection.getInstance().getMyOpen3spProfile() : null);
            }
        });
        items.add(configureOption);
        add(new OptionPanel(items, new ResourceIcon(MyOpen3spSignInPanel.class, "largecard.png"),
                            OptionPanel.DARK_GREEN), BorderLayout.SOUTH);
    }

    public void setParent(MyOpen3spAccountPanel parent) {
        this.parent = parent;
    }

    void signIn() {
        try {
            // Every exception that signIn throws is caught here.
            MyOpen3spConnection.getInstance().signIn(parent == null ? this : parent);
        } catch (Exception e) {
            // The exception's message is added below the fixed text, and the exception itself is
            // passed along to the error dialog.
            SshToolsApplicationPanel.showErrorMessage(this, "Could not connect to Open3SP:\n"
                + e.getMessage(), "Open3SP Sign-in", e);
        }
    }
}
