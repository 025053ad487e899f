package com.draredex;

import com.draredex.core.tabs.My3spTabOptions;
import com.sshtools.common.ui.EmptyIcon;
import com.sshtools.common.ui.OptionsTab;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplication;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Application entry point: sets up logging, the tray icon and the single main window, and holds
 * process-wide preference keys and UI constants.
 */
public class My3sp extends SshToolsApplication {
    /**
     * Stays null when "user.home" cannot be read, and APPLICATION_DATA_DIR then stays null too.
     */
    public static File PREF_DIR = null;
    public static File APPLICATION_DATA_DIR;

    public static String INSTALLTION_UID;
    static {
        // Initialise the application data directory with default locations
        // before we do anything else.
        String userHome = ConfigurationLoader.checkAndGetProperty("user.home", null);
        if (userHome != null) {
            // Both directories derive from the user's home, so each user account has its own
            // settings.
            PREF_DIR = new File(userHome + File.separator + ".my3sp");
            APPLICATION_DATA_DIR = new File(PREF_DIR, "Application Data");
            // mkdirs also creates PREF_DIR as the parent. Its result is ignored, so a directory
            // that cannot be created only shows up later, when something is written there.
            APPLICATION_DATA_DIR.mkdirs();
        }
    }
    /**
     * Assigned only in main; null when the class is used without going through main.
     */
    private static SshToolsApplication instance;
    private static Log log = LogFactory.getLog(My3sp.class);

    /**
     * Static and shared. Null when main has not run or tray setup failed, so every user must check
     * for null.
     */
    private static My3spTrayIcon trayIcon;

    public My3spTrayIcon getTrayIcon() {
        return trayIcon;
    }

    public void init(String[] args)
        throws SshToolsApplicationException {
        // The base initialisation runs first; the menu icons and the two extra options tabs come
        // after it.
        super.init(args);
        initMy3SP();
        additionalOptionsTabs.add(new My3spTabOptions());

        // Application preferences
        additionalOptionsTabs.add(new My3spOptionsTab());
    }

    /**
     * Replace the menu check icons with empty icons large enough for both
     * the checkbox and radio button check icons.
     */
    public static void initMy3SP() {
        // Both look-and-feel keys must exist; a missing icon makes getIconWidth throw here.
        Icon checkboxIcon = UIManager.getIcon("CheckBoxMenuItem.checkIcon");
        Icon radioButtonIcon = UIManager.getIcon("RadioButtonMenuItem.checkIcon");
        // The width is the larger of the two checks, so either mark fits the same gutter. The
        // height comes from the checkbox icon only.
        UIManager.put("MenuItem.checkIcon", new EmptyIcon(Math.max(checkboxIcon.getIconWidth(), radioButtonIcon.getIconWidth()), checkboxIcon.getIconHeight()));
        UIManager.put("Menu.checkIcon", new EmptyIcon(Math.max(checkboxIcon.getIconWidth(), radioButtonIcon.getIconWidth()), checkboxIcon.getIconHeight()));
    }

    /**
     * Constructor
     */
    public My3sp() {
        this(My3spFrame.class);
    }

    /**
     * Constructor
     *
     * @param frameClass the container frame class
     */
    public My3sp(Class frameClass) {
        super(My3spPanel.class, frameClass);
    }

    /**
     * Exit the application.
     */
    public void exit() {
        // Saved before the base exit runs. Without a tray icon the preference is stored as false.
        PreferencesStore.putBoolean(PREF_MY3SP_HIDE_WHEN_MINIMIZED, trayIcon != null
                                    && trayIcon.isHideWhenMinimized());

        super.exit();
    }

    /**
     * If any options tabs are to be added to the options dialog, those tabs
     * should be returned here.
     * @return OptionTabs This method returns null by default
     */
    public OptionsTab[] getAdditionalOptionTabs() {
        // The extra tabs are supplied through additionalOptionsTabs in init, not through this
        // method.
        return null;
    }

    /**
     * This method returns the name of the application that is displayed in the
     * applications title bar.
     *
     * @return String
     */
    public String getApplicationName() {
        return "My3SP";
    }

    /**
     * This method names the file that holds the application version, which is read with
     * ConfigurationLoader.getVersionString.
     *
     * @return String
     */
    public String getApplicationVersion() {
        return "my3sp.properties";
    }

    public Icon getApplicationLargeIcon() {
        return new ResourceIcon(My3sp.class, "my3sp-icon-42x42.png");
    }
    public String getAboutLicenseDetails() {
        return "My3SP is licensed under the GPL (http://www.gnu.org/licenses)\n";
    }

    /**
     * This method returns the URL to be displayed in the about container.
     * @return String
     */
    public String getAboutURL() {
        return "http://vendor.example";
    }

    /**
     * A My3SP Specific application preference directory
     */
    public File getApplicationPreferencesDirectory() {
        // Null when the home directory was unavailable at class load.
        return APPLICATION_DATA_DIR;
    }

    /**
     * This method returns the list of authors and contributors.
     *
     * @return String
     */
    public String getAboutAuthors() {
        return "(c) 2003 Example Vendor Ltd";
    }

    /**
     * Static access to the application instance
     *
     * @return application instance
     */
    public static SshToolsApplication getInstance() {
        return instance;
    }

    public static final Color MY3SP_BACKGROUND_COLOR = Color.white;
    public static final Color MY3SP_APPLICATION_COLOR = new Color(82, 121, 206);
    public static final Color MY3SP_ALT_COLOR = new Color(10, 36, 106);
    public static Font MY3SP_FONT = new Font("Tahoma", Font.PLAIN, 11);
    public static final String PREF_MY3SP_HIDE_WHEN_MINIMIZED = "com.draredex.My3sp.hideWhenMinimized";
    public static final String PREF_START_MINIMIZED = "com.draredex.My3sp.startMinimized";
    public static final ResourceIcon MY3SP_LARGE_ICON =
        new ResourceIcon(My3sp.class, "my3sp-icon-42x42.png");
    public static final ResourceIcon MY3SP_SMALL_ICON =
        new ResourceIcon(My3sp.class, "my3sp-icon-16x16.png");

    public static final void main(String[] args) {
        My3sp my3sp;
        try {
            // Logging is configured only when no commons-logging implementation is named by system
            // property. Otherwise that choice is left alone.
            if (System.getProperty("org.apache.commons.logging.Log") == null) {
                if (System.getProperty("log4j.properties") != null) {
                    try {
                        Properties p = new Properties();
                        // The "log4j.properties" system property holds a file path, resolved
                        // through ConfigurationLoader.
                        InputStream in = ConfigurationLoader.loadFile(System.getProperty("log4j.properties"));
                        try {
                            p.load(in);
                        } finally {
                            in.close();
                        }
                        org.apache.log4j.PropertyConfigurator.configure(p);
                    } catch (IOException ex) {
                        // On error, fall back to the default logging setup
                        BasicConfigurator.configure();
                    }
                } else {
                    BasicConfigurator.configure();
                }
            }
            // Create the application instance
            my3sp = new My3sp();
            // Set before init so getInstance already works while the application and its frame
            // initialise.
            instance = my3sp;

            // Created before init because the frame's iconify listener reads it through
            // getTrayIcon.
            trayIcon = new My3spTrayIcon();
            try {
                trayIcon.init(my3sp);
            } catch (IOException ex) {
                // Only an IOException disables the tray. Any other failure reaches the outer catch
                // and ends startup.
                log.error("Could not initialise tray icon. Disabling.");
                trayIcon = null;
            }

            // Initialize the application
            my3sp.init(args);

            // Creates and shows the frame, which runs the splash-screen loader.
            my3sp.newContainer();

            if (trayIcon != null) {
                trayIcon.start();
                // The saved preference is applied only after the tray has started. It defaults to
                // false.
                trayIcon.setHideWhenMinimized(PreferencesStore.getBoolean(PREF_MY3SP_HIDE_WHEN_MINIMIZED,
                                                                          false));
            }
        } catch (Exception ex) {
            // Any startup failure shows an error dialog and ends the process with exit status 0.
            SshToolsApplicationPanel.showErrorMessage(null,
                "An error occured whilst initializing My3SP", "Error", ex);
            System.exit(0);
        }
    }
}
