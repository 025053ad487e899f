/*
 * A Swing action, bound to the Enter key, that connects to the host selected in the connection
 * tree using that host profile's default session provider. actionPerformed hands off to connect.
 * connect reads the tree's current selection and looks up the profile named by the node's host. It
 * then reads the "my3sp.defaultconnectiontype" property and runs a SessionProviderAction for each
 * provider whose name matches. Any exception along the way is printed and swallowed.
 */
package com.draredex.plugin.connection;

import com.draredex.core.profiles.My3spProfiles;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SessionProvider;
import com.sshtools.common.ui.SessionProviderFactory;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * This connects with the default action that would normally be called when the "Enter Key" is hit by the user.
 *
 *
 */
class DefaultConnectAction extends AbstractAction
{

    private static final String ACTION_COMMAND_KEY_CONNECT = "default-connect";
    private static final String NAME_CONNECT = "Connect";
    private static final String LARGE_ICON_CONNECT = "";
    private static final int    MNEMONIC_KEY_CONNECT = KeyEvent.VK_E;
    private static final String SHORT_DESCRIPTION_CONNECT =
	"Connect using default connection setting";
    private static final String LONG_DESCRIPTION_CONNECT =
	"Connect to the currently selected system using the default connection setting";

    private final ResourceIcon SMALL_ICON_CONNECT = new ResourceIcon(
								    DefaultConnectAction.class, "connect-16x16.png");

    public DefaultConnectAction()
    {
	putValue(NAME, NAME_CONNECT);
	putValue(SMALL_ICON, SMALL_ICON_CONNECT);
	putValue(SHORT_DESCRIPTION, SHORT_DESCRIPTION_CONNECT);
	// The key code with modifier mask 0 means a bare Enter press, with no Shift or Ctrl, triggers
	// the action.
	putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	putValue(LONG_DESCRIPTION, LONG_DESCRIPTION_CONNECT);
    }

    public void actionPerformed(ActionEvent e)
    {
	connect();
    }

    public void connect() {
	try {
	    // Only connection nodes are acted on, so a selected group node does nothing. With no
	    // selection, getSelectionPath returns null and the resulting NullPointerException lands in
	    // the catch below.
	    if(My3spTree.getInstance().getSelectionPath().getLastPathComponent() instanceof My3spConnectionTreeNode) {
		My3spConnectionTreeNode n = (My3spConnectionTreeNode) My3spTree.getInstance().
		    getSelectionPath().getLastPathComponent();
		//Assemble the Connection Profile
		String cp = new String(n.getHost());
		SshToolsConnectionProfile p =  My3spProfiles.getInstance().getProfile(cp);//Take the Connection Profile Name
		// A profile without this property makes the action a no-op.
		if(p.getApplicationProperty("my3sp.defaultconnectiontype", null) != null) {
		    String providerName = p.getApplicationProperty("my3sp.defaultconnectiontype", null);
		    List sessionProviders = SessionProviderFactory.getInstance().getSessionProviders();
		    for(Iterator i = sessionProviders.iterator(); i.hasNext();) {
			SessionProvider provider = (SessionProvider)i.next();
			// The loop never breaks, so if two providers share the name, each one starts a
			// connection.
			if(provider.getName().equals(providerName))
			    {
				new SessionProviderAction(provider).connect();
			    }
		    }
		}
	    }
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
    }
}
