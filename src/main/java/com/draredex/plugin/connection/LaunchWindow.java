/*
 * Opens a session window for a profile on a background thread that the constructor starts. run
 * initialises the client panel and frame, then removes the panel's Exit and Connect actions. It
 * asks My3spProfiles for a SessionManager under the profile's "my3sp.name" context and opens the
 * session. Only after that is the frame sized, centred and shown. A cancelled connection ends
 * silently, and any other failure is reported in an error dialog on the event dispatch thread.
 */
package com.draredex.plugin.connection;

import com.draredex.core.profiles.ConnectionCancelledException;
import com.draredex.core.profiles.My3spProfiles;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SessionManager;
import com.sshtools.common.ui.SshToolsApplication;
import com.sshtools.common.ui.SshToolsApplicationFrame;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.SshToolsApplicationSessionPanel;
import com.sshtools.common.ui.UIUtil;

import java.awt.Dimension;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LaunchWindow implements Runnable {
    /*
     * Initial size of session window
     */
    static final Dimension SMALL_TERMINAL_SIZE = new Dimension(640, 480);
    static final Dimension MEDIUM_TERMINAL_SIZE = new Dimension(800, 600);
    static final Dimension LARGE_TERMINAL_SIZE = new Dimension(1024, 768);

    SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
    SshToolsApplicationSessionPanel clientPanel = null;
    SshToolsApplication parent = null;
    Thread selfThread = null;
    String title;

    public LaunchWindow(SshToolsApplication parent, SshToolsApplicationSessionPanel clientPanel,
			SshToolsConnectionProfile profile, String title)
    {
	this.clientPanel = clientPanel;
	this.profile = profile;
	this.parent = parent;
	this.title = title;
	// All fields are assigned before the thread starts, so run sees them. Constructing a
	// LaunchWindow is enough to launch the window.
	selfThread = new Thread(this);
	selfThread.start();
    }

    public void run()
	{
	    SshToolsApplicationFrame frame = new SshToolsApplicationFrame();

	    try {
		// Initialize and connect using the passed profile

		clientPanel.init(parent);

		// Add the window content
		frame.init(parent, clientPanel);
		frame.setTitle(title);
		frame.setIconImage(clientPanel.getIcon().getImage());
		clientPanel.deregisterAction(clientPanel.getAction("Exit"));
		clientPanel.deregisterAction(clientPanel.getAction("Connect"));
		clientPanel.setAvailableActions();


		// Connect and open a session
		String context = profile.getApplicationProperty("my3sp.name", null);
		// Connecting happens before the frame is shown, so a cancelled or failed connection leaves
		// the frame never displayed.
		SessionManager mgr = My3spProfiles.getInstance().createConnection(context, clientPanel);
		clientPanel.openSession(mgr, profile);

		// Show the application
		frame.setSize(SMALL_TERMINAL_SIZE);
		// Centring runs after setSize, so it positions the 640x480 frame rather than a zero-sized
		// one.
		UIUtil.positionComponent(SwingConstants.CENTER, frame);
		frame.setVisible(true);
	    } catch (ConnectionCancelledException ex) { }
	      catch (final Exception ex) {
		    try {
			// The dialog is built on the event dispatch thread while this worker thread waits. Any
			// error from the hand-off itself is discarded.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				    SshToolsApplicationPanel.showErrorMessage(clientPanel, "Failed to connect!",
									      "My3sp Profile",
									      ex);
				}
			    });
		    } catch (Throwable bex) {
		    }
		}
	  }

}
