/*
 * Main application window. Its init registers a listener that hides the window on minimize when
 * the tray icon is set to hide when minimized, then shows a splash screen. While the splash screen
 * is up, My3spLoader initialises J2SSH and loads plugins, profiles and identity, in that order.
 * setContainerVisible honours the start-minimized preference on the first show and otherwise
 * brings the window forward and restores it.
 */
package com.draredex;

import com.draredex.core.identity.My3spIdentity;
import com.draredex.core.profiles.My3spProfiles;
import com.draredex.core.tabs.My3spTabs;
import com.draredex.core.ui.splash.SplashScreen;
import com.draredex.core.ui.splash.SplashScreenTasks;
import com.sshtools.common.configuration.XmlConfigurationContext;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplication;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.common.ui.SshToolsApplicationFrame;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.StandardAction;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class My3spFrame extends SshToolsApplicationFrame {
    /**
     * Static, so it is shared by every frame, and it is set only in the start-minimized branch.
     * The preference therefore minimizes just the first frame shown while it is on, and later
     * shows take the restore path.
     */
    private static boolean frameInitialised;
    protected static Log log = LogFactory.getLog(My3spFrame.class);

    // Private instance variables
    private StandardAction fullScreenAction;

    /**
     * Constructor
     */
    public My3spFrame() {
        setIconImage(new ResourceIcon(My3spFrame.class,
                                      "my3sp-icon-16x16.png").getImage());

        getContentPane().setBackground(Color.white);
    }

    public void setContainerVisible(boolean visible) {
        if (visible) {
            if (!frameInitialised
                && PreferencesStore.getBoolean(My3sp.PREF_START_MINIMIZED, false)) {
                // The state is set to iconified before the superclass makes the frame visible, so
                // it appears already minimized rather than first showing at normal size.
                setState(ICONIFIED);
                super.setContainerVisible(visible);
                frameInitialised = true;
            } else {
                super.setContainerVisible(visible);
                // When the window is shown again, for example after being hidden on minimize, it
                // is raised and, if still iconified, returned to normal size.
                toFront();

                if (getState() == ICONIFIED) {
                    setState(NORMAL);
                }
            }
        } else {
            super.setContainerVisible(visible);
        }
    }

    /**
     * Initalize the frame, add the window listener and show the splash
     * screen while application resources are loaded.
     *
     * @param application application
     * @param panel The application panel
     */
    public void init(final SshToolsApplication application,
                     SshToolsApplicationPanel panel)
        throws SshToolsApplicationException {
        // The superclass init runs first, so the application panel and frame contents exist before
        // listeners are added and the splash screen starts.
        super.init(application, panel);

        // Frame Listeners
        addWindowListener(new WindowAdapter() {
                              public void windowIconified(WindowEvent evt) {
                                  // The application is cast to My3sp, whose tray icon is null when
                                  // the tray icon failed to initialise, so the null check keeps
                                  // minimize working without it.
                                  My3sp my3sp = (My3sp) application;
                                  My3spTrayIcon trayIcon = my3sp.getTrayIcon();

                                  if ((trayIcon != null)
                                      && trayIcon.isHideWhenMinimized()) {
                                      // The window is hidden instead of left iconified, so it can
                                      // then only be reached through the tray icon.
                                      setContainerVisible(false);
                                  }
                              }
                          });

        // Show the splash screen
        new SplashScreen(new ResourceIcon(My3sp.class, "my3sp-splash.png"),
                         new My3spLoader(), this);
    }

    /**
     * Add container specific actions to the ApplicationPanel
     */
    private void addFullScreenActions() {
        // Discard cached actions and tool bar.
        getApplicationPanel().rebuildActionComponents();
    }

    /**
     * Deregister the fullscreen action then call super.closeContainer
     */
    public void closeContainer() {
        // The action is deregistered from the panel before the superclass closes the container.
        getApplicationPanel().deregisterAction(fullScreenAction);
        super.closeContainer();
    }

    /**
     * Implementation of SplashScreenTasks to load up application
     * reources during our splash screen show.
     */
    class My3spLoader implements SplashScreenTasks {
        /**
         * Runs four loading stages. Sleeps pad the timing so that stage n finishes no earlier than
         * n seconds after start, which keeps the splash screen up for at least four seconds.
         */
        public void performTasks(SplashScreen splash) {
            long time = System.currentTimeMillis();
            // Five steps, matching the five completeOperation calls in this method.
            splash.reset(5);
            splash.completeOperation();
            splash.setOperationText("Initializing J2SSH");

            // Make sure J2SSH is setup without failing on configuration errors
            try {
                XmlConfigurationContext context = new XmlConfigurationContext();
                // Configuration errors are not fatal here, and any exception from initialisation
                // is ignored so the splash screen carries on to the next stage.
                context.setFailOnError(false);
                ConfigurationLoader.initialize(false, context);
            } catch (Exception ioe) {
            }

            try {
                // Example: if initialisation took 300 ms, this sleeps 700 ms. If it took 1200 ms,
                // the remaining time is negative and there is no sleep.
                if ((1000 - (System.currentTimeMillis() - time)) > 0) {
                    Thread.sleep(1000 - (System.currentTimeMillis() - time));
                }
            } catch (InterruptedException ie) {
            }

            splash.completeOperation();
            splash.setOperationText("Loading plugins");

            // Load Plugins
            My3spTabs.getInstance().loadPlugins();

            try {
                if ((2000 - (System.currentTimeMillis() - time)) > 0) {
                    Thread.sleep(2000 - (System.currentTimeMillis() - time));
                }
            } catch (InterruptedException ie) {
            }

            splash.completeOperation();
            splash.setOperationText("Loading profiles");

            // Load stored profiles
            My3spProfiles.getInstance().loadProfiles();

            try {
                if ((3000 - (System.currentTimeMillis() - time)) > 0) {
                    Thread.sleep(3000 - (System.currentTimeMillis() - time));
                }
            } catch (InterruptedException ie) {
            }

            splash.completeOperation();
            splash.setOperationText("Loading identity");

            // Load and register identity components
            My3spIdentity.getInstance().loadIdentity();

            try {
                if ((4000 - (System.currentTimeMillis() - time)) > 0) {
                    Thread.sleep(4000 - (System.currentTimeMillis() - time));
                }
            } catch (InterruptedException ie) {
            }

            // This last call completes the fifth step and finishes the progress.
            splash.completeOperation();
        }
    }
}
