/*
 * Shows the user's account inside a tab and keeps the panel, the tray menu and the dynamic tabs in
 * step with the MyOpen3spConnection singleton. A listener registered in jbInit receives sign-in,
 * pre-sign-out and sign-out events. On sign-in, signIn fills the account labels, installs pending
 * application updates, registers tabs described by "open3sp.application" resources and swaps in
 * the account view. On sign-out, signOut reverses this. The Synchronizer methods hand backup and
 * restore to the connection behind a progress monitor. setControllingTab must run before any
 * sign-in or sign-out event reaches the panel, since those paths use parent and the tray items it
 * creates.
 */
package com.draredex.plugin.account;

import com.draredex.My3sp;
import com.draredex.core.sync.Synchronizer;
import com.draredex.core.sync.SynchronizerListener;
import com.draredex.core.sync.SyncronizationException;
import com.draredex.core.tabs.My3spTabs;
import com.draredex.core.ui.optionspanel.OptionPanel;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.draredex.core.ui.optionspanel.OptionPanelListener;
import com.draredex.core.ui.tab.My3spTabPanel;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SessionManager;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.UIUtil;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.io.IOUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

public class MyOpen3spAccountPanel extends JPanel implements Synchronizer,SysTrayMenuListener {
    /**
     * Preference read by setControllingTab; when true, sign-in starts as soon as the panel is
     * attached to its tab.
     */
    public static final String PREF_CONNECT_ON_STARTUP = "my3sp.myaccount.connectOnStartup";
    public static final String PROFILE_PROPERTY_SYNCHRONIZED_PATHS_TO_EXCLUDE = "my3sp.myaccount.synchronizedPathsToExclude";
    /**
     * Profile flag checked at the end of signIn; when true and the tab has a synchronizer, remote
     * settings are restored right after sign-in.
     */
    public static final String PROFILE_PROPERTY_RESTORE_ON_SIGN_IN = "my3sp.myaccount.restoreOnSignIn";
    /**
     * Profile flag checked in preSignOut; when true and a synchronizer exists, local settings are
     * backed up before the connection signs out.
     */
    public static final String PROFILE_PROPERTY_BACKUP_ON_SIGN_OUT = "my3sp.myaccount.backupOnSignOut";
    public static final String PREF_CONFIGURE_OPEN3SP_FRAME_GEOMETRY = "my3sp.open3sp.configureOpen3spFrameGeometry";
    private static Log log = LogFactory.getLog(MyOpen3spAccountPanel.class);
    ResourceIcon icon = new ResourceIcon(MyOpen3spAccountPanel.class,
                                         "open3sp.png");
    /**
     * getIcon returns this icon and getHighlightIcon returns the next one, so the tab can switch
     * between the two.
     */
    ResourceIcon tabicon = new ResourceIcon(MyOpen3spAccountPanel.class,
                                            "world.png");
    ResourceIcon tabiconhighlight = new ResourceIcon(MyOpen3spAccountPanel.class,
                                                     "worldhighlight.png");
    BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Set only by setControllingTab; supplies the application, tray icon, synchronizer and tab
     * selection used by the sign-in, sign-out and tray paths.
     */
    My3spTabPanel parent;
    /**
     * Grid of account labels built once in jbInit; signIn only refreshes the label texts and role
     * model before showing it again.
     */
    JPanel myAccount = new JPanel();
    /**
     * Title header; setComponent re-adds it on every swap so it stays at the top whatever is shown
     * below it.
     */
    JPanel panelNorth = new JPanel(new BorderLayout());
    /**
     * Shown whenever no one is signed in, and also used as the error-dialog owner for tray-started
     * sign-ins.
     */
    MyOpen3spSignInPanel signIn = new MyOpen3spSignInPanel();
    JLabel lblUsername = new JLabel();
    JLabel username = new JLabel();
    JLabel lblFullname = new JLabel();
    JLabel fullname = new JLabel();
    JLabel lblEmail = new JLabel();
    JLabel email = new JLabel();
    JLabel lblGroups = new JLabel();
    JLabel groups = new JLabel();
    JLabel lblRoles = new JLabel();
    JScrollPane panelRoles = new JScrollPane();
    BorderLayout borderLayout2 = new BorderLayout();
    JList listRoles = new JList();
    /**
     * The two tray items are always kept in opposite enabled states by setAvailableActions.
     */
    SysTrayMenuItem signInSysTrayMenuItem;
    SysTrayMenuItem signOutSysTrayMenuItem;
    /**
     * Added to the tray on sign-in only if its image resource is found; signOut removes it.
     */
    SysTrayMenuIcon systrayIcon;
    /**
     * Replaced by a fresh OptionPanel on every sign-in, so its listeners never outlive one
     * session's panel.
     */
    OptionPanel panel;
    /**
     * Tab classes registered during signIn, kept so signOut unregisters exactly those and no
     * others.
     */
    Vector dynamicTabs = new Vector();

    /**
     * An exception from jbInit is printed and not rethrown, so construction always completes even
     * if the layout is only partly built.
     */
    public MyOpen3spAccountPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Icon getIcon() {
        return tabicon;
    }


    public Icon getHighlightIcon() {
        return tabiconhighlight;
    }

    public String getTitle() {
        return "My Account";
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Creates tray items whose action commands "signin" and "signout" are the strings
     * menuItemSelected compares against. It then sets their enabled state from the current
     * connection state and registers the options tab.
     */
    public void setControllingTab(My3spTabPanel parent) {
        this.parent = parent;
        signInSysTrayMenuItem = new SysTrayMenuItem("Sign in", "signin");
        signInSysTrayMenuItem.addSysTrayMenuListener(this);
        signOutSysTrayMenuItem = new SysTrayMenuItem("Sign out", "signout");
        signOutSysTrayMenuItem.setEnabled(false);
        signOutSysTrayMenuItem.addSysTrayMenuListener(this);
        ((My3sp) parent.getApplication()).getTrayIcon().registerMenuItem(signOutSysTrayMenuItem);
        ((My3sp) parent.getApplication()).getTrayIcon().registerMenuItem(signInSysTrayMenuItem);
        setAvailableActions();
        parent.getApplication().addAdditionalOptionsTab(new MyOpen3spOptionsTab());
        
        // Connect if always connect has been set
        if(PreferencesStore.getBoolean(PREF_CONNECT_ON_STARTUP, false)) {
            // Sign-in runs on its own thread so the caller is not blocked while connecting; any
            // failure is shown in a dialog owned by this panel.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        MyOpen3spConnection.getInstance().signIn(MyOpen3spAccountPanel.this);
                    } catch (Exception e) {
                        SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this, "Could not connect to Open3SP:\n"
                            + e.getMessage(), "Open3SP Sign-in", e);
                    }
                }
            }).start();
        }
        
    }

    /**
     * Signed in enables only "Sign out"; signed out enables only "Sign in".
     */
    private void setAvailableActions() {
        boolean signedIn = MyOpen3spConnection.getInstance().isSignedIn();
        log.debug("Setting available actions (signed in = " + signedIn + ")");
        signInSysTrayMenuItem.setEnabled(!signedIn);
        signOutSysTrayMenuItem.setEnabled(signedIn);
    }

    /**
     * Builds the header and account grid, shows the sign-in panel and registers the connection
     * listener through which every later sign-in and sign-out reaches this panel.
     */
    void jbInit() throws Exception {

        signIn.setParent(this);
        setBackground(Color.white);
        myAccount.setBackground(Color.white);
        myAccount.setLayout(new GridBagLayout());

        lblUsername.setFont(My3sp.MY3SP_FONT);
        lblUsername.setText("Username: ");

        lblFullname.setFont(My3sp.MY3SP_FONT);
        lblFullname.setText("Fullname:");

        lblGroups.setFont(My3sp.MY3SP_FONT);
        lblGroups.setText("Group:");

        lblEmail.setFont(My3sp.MY3SP_FONT);
        lblEmail.setText("Email:");

        lblRoles.setFont(My3sp.MY3SP_FONT);
        lblRoles.setText("Roles:");

        panelRoles.setVerticalScrollBarPolicy(JScrollPane.
                                              VERTICAL_SCROLLBAR_ALWAYS);
        panelRoles.setBorder(BorderFactory.createEtchedBorder());
        listRoles.setBackground(Color.white);
        listRoles.setBorder(null);
        
        JPanel pglue = new JPanel();              
        pglue.setBackground(Color.white);
        panelNorth.add(pglue, BorderLayout.NORTH);
        JLabel ltitle = new JLabel("  My Account");
        ltitle.setFont(new Font("Dialog",Font.BOLD,14));
        panelNorth.add(ltitle, BorderLayout.CENTER);
        JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
        panelNorth.add(sep, BorderLayout.SOUTH);          


        // The same constraints object is reused for every row. Only insets change between a label
        // and its value, until the roles row changes fill, weight and padding.
        GridBagConstraints gbc = new GridBagConstraints();
        // Values get 30 pixels of left inset against 15 for labels, so each value sits 15 pixels
        // further right than its label, plus 2 pixels of bottom spacing.
        Insets labelInsets = new Insets(0, 15, 0, 25);
        Insets propertyInsets = new Insets(0, 30, 2, 25);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.weightx = 1;
        gbc.weighty = 0;
        // Adds 230 pixels to each component's minimum width so short values such as an empty label
        // still get a wide cell.
        gbc.ipadx = 230;

        // Username
        gbc.insets = labelInsets;
        UIUtil.jGridBagAdd(myAccount, lblUsername, gbc,
                           GridBagConstraints.REMAINDER);
        gbc.insets = propertyInsets;
        UIUtil.jGridBagAdd(myAccount, username, gbc,
                           GridBagConstraints.REMAINDER);

        // Fullname
        gbc.insets = labelInsets;
        UIUtil.jGridBagAdd(myAccount, lblFullname, gbc,
                           GridBagConstraints.REMAINDER);
        gbc.insets = propertyInsets;
        UIUtil.jGridBagAdd(myAccount, fullname, gbc,
                           GridBagConstraints.REMAINDER);

        // Group
        gbc.insets = labelInsets;
        UIUtil.jGridBagAdd(myAccount, lblGroups, gbc,
                           GridBagConstraints.REMAINDER);
        gbc.insets = propertyInsets;
        UIUtil.jGridBagAdd(myAccount, groups, gbc, GridBagConstraints.REMAINDER);

        // Email
        gbc.insets = labelInsets;
        UIUtil.jGridBagAdd(myAccount, lblEmail, gbc,
                           GridBagConstraints.REMAINDER);
        gbc.insets = propertyInsets;
        UIUtil.jGridBagAdd(myAccount, email, gbc, GridBagConstraints.REMAINDER);

        // Roles
        gbc.insets = labelInsets;
        UIUtil.jGridBagAdd(myAccount, lblRoles, gbc,
                           GridBagConstraints.REMAINDER);
        panelRoles.getViewport().add(listRoles, null);
        // The roles scroll pane alone gets weighty 1 and fill BOTH, so it takes all spare vertical
        // space; ipady adds 100 pixels to its height.
        gbc.ipady = 100;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.insets = new Insets(3,20,10,25);
        UIUtil.jGridBagAdd(myAccount, panelRoles, gbc,
                           GridBagConstraints.REMAINDER);

        panelNorth.setBackground(Color.white);
        setLayout(new BorderLayout());
        // Starts in the signed-out state; the listener below switches views later.
        setComponent(signIn);
        MyOpen3spConnection.getInstance().addConnectionListener(new MyOpen3spConnectionListener() {

            public void onSignIn(SessionManager sessionManager) {
                signIn();                
            }

            public void onSignOut() {
                signOut();                
            }

            // Any exception from the backup is caught and shown here, so it does not propagate out
            // of preSignOut.
            public void preSignOut() {
                try {
                    if(MyOpen3spConnection.getInstance().getMyOpen3spProfile().getApplicationPropertyBoolean(PROFILE_PROPERTY_BACKUP_ON_SIGN_OUT, false) && parent.getSyncronizer() != null) {
                        parent.getSyncronizer().backup();
                    }
                } catch (Exception e) {
                    SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this, null, "Error", e);
                }
            }            
        });

    }

    /**
     * Unregisters each recorded dynamic tab and empties the record, so a later sign-in starts with
     * none. It then returns to the sign-in panel, drops the tray icon and re-enables "Sign in".
     */
    private void signOut() {
        Iterator i = dynamicTabs.iterator();
        while(i.hasNext()) {
            My3spTabs.getInstance().unregisterDynamicTab((Class)i.next());
        }
        dynamicTabs.clear();
        setComponent(signIn);
        if(systrayIcon!=null) {
            ((My3sp) parent.getApplication()).getTrayIcon().
            removeIcon(systrayIcon);
        }
        setAvailableActions();
        repaint();        
    }

    private void signIn() {
        // The placeholder is shown while the account, the application updates and the dynamic tabs
        // are loaded. An IOException or NotConnectedException in that work ends it early and is
        // shown, but the account view and the options panel below are still shown.
        JLabel lbl = new JLabel("Signing in ...", SwingConstants.CENTER);
        lbl.setFont(My3sp.MY3SP_FONT);
        setComponent(lbl);
        try {
            MyOpen3spAccount account = MyOpen3spConnection.
                getInstance().getMyOpen3spAccount();
            username.setText(account.getUsername());
            fullname.setText(account.getFullname());
            groups.setText(account.getGroup());
            email.setText(account.getEmail());
            DefaultListModel model = new DefaultListModel();
            for (Object role : account.getRoles()) {
                model.addElement(role);
            }
            listRoles.setVisibleRowCount(3);
            listRoles.setModel(model);

            // delpoyed is true only when the lookup returns exactly "deployed"; any other value is
            // treated as development mode.
            boolean delpoyed = ConfigurationLoader.checkAndGetProperty("my3sp.environment", "deployed").equals("deployed");
            // The same array is passed to getAvailableApplications and cleanupApplications, so
            // both calls receive the same argument.
            String[] p = new String[] { "*" };
            ApplicationProvider[] applicationProviders = MyOpen3spConnection.
                getInstance().getAvailableApplications(delpoyed, p);
            // Only providers flagged as needing an update go to updateApplications; with 5
            // providers of which 2 are flagged, upd has length 2 while setApplications still
            // receives all 5.
            List updates = new ArrayList();
            for (int i = 0; i < applicationProviders.length; i++) {
                if (applicationProviders[i].isRequiresUpdate()) {
                    updates.add(applicationProviders[i]);
                }
            }

            // Pending updates are only installed here when running deployed
            try {
                // In development mode pending updates are skipped entirely and the provider list
                // is stored directly.
                if(updates.size() > 0 && delpoyed) {
                    ApplicationUpdatePane updatesPanel = new ApplicationUpdatePane();                    
                    setComponent(updatesPanel);
                    ApplicationProvider[] upd = new ApplicationProvider[updates.size()];
                    updates.toArray(upd);
                    // setApplications runs in finally, so the full provider list is still stored
                    // if updating fails; then the cleanup below is skipped.
                    try {
                        MyOpen3spConnection.getInstance().updateApplications(upd, updatesPanel, delpoyed);
                    } finally {
                        MyOpen3spConnection.getInstance().setApplications(applicationProviders);
                    }
                }
                else {
                    MyOpen3spConnection.getInstance().setApplications(applicationProviders);
                }
                // Cleanup any removed applications (in dev mode there are no install folders)
                if (delpoyed) {
                    MyOpen3spConnection.getInstance().cleanupApplications(applicationProviders, p);
                }
            } catch(java.io.IOException ioe) {
                // An IOException from updating, storing or cleanup is only logged, so dynamic-tab
                // loading below still runs.
                log.error(ioe);
            }
            
            // Each "open3sp.application" resource visible to the extension class loader is read as
            // a properties file. Only entries with both keys present and application.type equal to
            // "my3sp.tab" become tabs. A missing name or description is passed on as null.
            ClassLoader classLoader = ConfigurationLoader.getExtensionClassLoader();
            Enumeration projectresources = classLoader.getResources("open3sp.application");
            while (projectresources.hasMoreElements()) {
                try {

                    // Allow providers to add tabs to My 3SP dynamically

                    URL purl = (URL) projectresources.nextElement();
                    if (log.isDebugEnabled()) {
                        log.debug("Adding dynamic tab from " +
                                  purl.toExternalForm());
                    }
                    InputStream pin = purl.openStream();
                    Properties properties = new Properties();
                    properties.load(pin);
                    IOUtil.closeStream(pin);
                    if (properties.containsKey("application.class") &&
                        properties.containsKey("application.type")) {
                        if (properties.getProperty("application.type").equals(
                                "my3sp.tab")) {
                            Class tabClass = classLoader.
                                loadClass(properties.getProperty("application.class"));
                            My3spTabs.getInstance().registerDynamicTab(tabClass,
                                    properties.getProperty("application.name"),
                                    properties.getProperty(
                                    "application.description"));
                            // Recorded only after registration succeeds, so signOut never
                            // unregisters a class that was not registered.
                            dynamicTabs.add(tabClass);
                        }
                    }
                } catch (ClassNotFoundException cnfe) {
                }
            }
        } catch (IOException | NotConnectedException e) {
            SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this, null, "Error", e);
        }

        // Built after the try, so the sign-out, backup, restore and configure options are shown
        // even when loading the account failed.
        createOptionsPanel();

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(myAccount, BorderLayout.CENTER);
        mainPanel.add(panel, BorderLayout.SOUTH);
        setComponent(mainPanel);
        // The file extension comes from SysTrayMenuIcon.getExtension(), so the image name matches
        // the tray library's platform format; if no such resource exists, no tray icon is added.
        URL connectingIcon = getClass().getClassLoader().
            getResource("com/draredex/plugin/account/my3sp-signedin" + SysTrayMenuIcon.getExtension());
        if (connectingIcon != null) {
            systrayIcon = new SysTrayMenuIcon(connectingIcon);
            ((My3sp) parent.getApplication()).getTrayIcon().addIcon(
                systrayIcon);
        }
        
        try {
            // Any failure in the restore is shown but does not stop the tray actions from being
            // updated below.
            if(MyOpen3spConnection.getInstance().getMyOpen3spProfile().getApplicationPropertyBoolean(PROFILE_PROPERTY_RESTORE_ON_SIGN_IN, false) && parent.getSyncronizer() != null) {
                parent.getSyncronizer().synchronize();
            }
        } catch (Exception e) {
            SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this, null, "Error", e);
        }
        
        setAvailableActions();
        repaint();
    }
    
    /**
     * Every view change goes through here. removeAll and re-adding the header keep exactly two
     * children, and revalidate is needed because the hierarchy changes after the panel is
     * displayed.
     */
    private void setComponent(Component comp) {
        removeAll();
        add(panelNorth, BorderLayout.NORTH);
        add(comp, BorderLayout.CENTER);
        revalidate();
        repaint();        
    }

    /**
     * Builds four items in this order: sign out, backup, restore and configure. Each has its own
     * click handler that reports failures in a dialog owned by this panel.
     */
    private void createOptionsPanel() {
        Vector buttons = new Vector();
        ResourceIcon optionsWatermark = new ResourceIcon(MyOpen3spAccountPanel.class,
                "largecard.png");
        OptionPanelItem signOutOption = new OptionPanelItem(OptionPanel.ROUND_RED_BUTON_16x16,
                "Disconnect from the Open3SP Network");
        signOutOption.addMouseListener(new OptionPanelListener(signOutOption) {
            public void mouseClicked(MouseEvent evt) {
                try {
                    // The view is not reset here; the connection's sign-out fires preSignOut and
                    // onSignOut on the listener from jbInit, which does that.
                    MyOpen3spConnection.getInstance().signOut();
                } catch (IOException e) {
                    SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this, null, "Error", e);
                }
            }
        });
        buttons.add(signOutOption);

        OptionPanelItem backupOption = new OptionPanelItem(OptionPanel.ROUND_YELLOW_BUTON_16x16,
                                                           "Backup local settings");
        backupOption.addMouseListener(new OptionPanelListener(backupOption) {
            public void mouseClicked(MouseEvent evt) {
                try {
                    // Mouse events arrive on the Swing event thread, so the backup and its
                    // progress monitor run on that thread.
                    backup();
                } catch (Exception e) {
                    SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this,
                            "The backup operation failed!\n", "Backup", e);
                }
            }
        });
        buttons.add(backupOption);

        OptionPanelItem synchOption = new OptionPanelItem(OptionPanel.ROUND_BLUE_BUTON_16x16,
                                                           "Restore remote settings");
        synchOption.addMouseListener(new OptionPanelListener(synchOption) {
            public void mouseClicked(MouseEvent evt) {
                try {
                    synchronize();
                } catch (Exception e) {
                    SshToolsApplicationPanel.showErrorMessage(MyOpen3spAccountPanel.this,
                            "The restore operation failed!\n" + e.getMessage(), "Restore", e);
                }
            }
        });
        buttons.add(synchOption);

        OptionPanelItem configureOption = new OptionPanelItem(OptionPanel.
            ROUND_PURPLE_BUTON_16x16,
            "Configure Open3SP Connection");
        configureOption.addMouseListener(new OptionPanelListener(
            configureOption) {
            public void mouseClicked(MouseEvent evt) {
                // Opens the wizard on the connection's current profile, the same profile whose
                // flags control backup on sign-out and restore on sign-in.
                ConfigureOpen3spWizard.showWizard(MyOpen3spAccountPanel.this, MyOpen3spConnection.getInstance().getMyOpen3spProfile());
            }
        });
        buttons.add(configureOption);
        panel = new OptionPanel(buttons, optionsWatermark, OptionPanel.DARK_ORANGE);

    }

    /**
     * Commands match those given to the tray items in setControllingTab. Each action runs on a new
     * thread. Sign-in first selects this tab so the user sees the sign-in panel, while sign-out
     * failures are only logged.
     */
    public void menuItemSelected(SysTrayMenuEvent event) {
        if (event.getActionCommand().equals("signin")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        parent.setSelectedTab(getTitle());
                        MyOpen3spConnection.getInstance().signIn(signIn);
                    } catch (Exception e) {
                        SshToolsApplicationPanel.showErrorMessage(signIn, "Could not connect to Open3SP:\n"
                            + e.getMessage(), "Open3SP Sign-in", e);
                    }
                }
            }).start();
        } else if (event.getActionCommand().equals("signout")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        MyOpen3spConnection.getInstance().signOut();
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Tray icon clicks are deliberately ignored; only the menu items act.
     */
    public void iconLeftClicked(SysTrayMenuEvent event) {
    }

    public void iconLeftDoubleClicked(SysTrayMenuEvent event) {
    }

    // synchronize

    public void registerPath(String path) {
        // Paths are held by the connection singleton, and their count becomes the maximum of the
        // progress monitors in backup and synchronize.
        log.info("Registering " + path + " for synchronization");
        MyOpen3spConnection.getInstance().registerPath(path);
    }


    /**
     * The progress range runs from 0 to the number of registered paths. Any exception is rethrown
     * as a SyncronizationException carrying only its message, and the monitor is closed in every
     * case. Unlike synchronize, no listeners are notified.
     */
    public void backup()
                              throws SyncronizationException {
        log.info("Starting backup of all synchronized files and directories");
        ProgressMonitor pm = new ProgressMonitor(this, "Backing up",
                                                        "",
                                                        0,
                MyOpen3spConnection.getInstance().getRegisteredPathCount());
        try {
            MyOpen3spConnection.getInstance().backupLocalSettings(pm);
        } catch(Exception e) {
            throw new SyncronizationException(e.getMessage());
        } finally {
            pm.close();
        }
    }

    public void synchronize()
                              throws SyncronizationException {
        log.info("Starting synchronization of files and directories");
        // listenerList is the EventListenerList inherited from JComponent; iterating from the end
        // notifies listeners in reverse order of registration.
        Object[] listeners = listenerList.getListeners(SynchronizerListener.class);
        for (int i = listeners.length - 1; i >= 0; --i) {
            ((SynchronizerListener) listeners[i]).synchronizeStarted();
        }
        ProgressMonitor pm = new ProgressMonitor(this, "Synchronizing",
                                                        "",
                                                        0,
                MyOpen3spConnection.getInstance().getRegisteredPathCount());
        // synchronizeComplete is sent from the finally block, so every listener that saw
        // synchronizeStarted also sees completion, even when the restore throws.
        try {
            MyOpen3spConnection.getInstance().synchronizeFromRemoteSettings(pm);
        } catch(Exception e) {
            throw new SyncronizationException(e.getMessage());
        } finally {
            pm.close();
            // The array is fetched again, so listeners added or removed during the restore are
            // reflected in the completion notice.
            listeners = listenerList.getListeners(SynchronizerListener.class);
            for (int i = listeners.length - 1; i >= 0; --i) {
                ((SynchronizerListener) listeners[i]).synchronizeComplete();
            }
        }
    }

    public void deregisterPath(String path) {
        MyOpen3spConnection.getInstance().deregisterPath(path);
    }

    /**
     * Listeners are notified only by synchronize, with synchronizeStarted before the restore and
     * synchronizeComplete after it.
     */
    public void addSynchronizerListener(SynchronizerListener listener) {
        listenerList.add(SynchronizerListener.class, listener);
    }

    public void removeSynchronizerListener(SynchronizerListener listener) {
        listenerList.remove(SynchronizerListener.class, listener);
    }

}
