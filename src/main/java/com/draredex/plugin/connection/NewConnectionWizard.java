/*
 * Runs a Swing dialog wizard that creates a new SSH connection profile or edits an existing one.
 * The constructor picks new or edit mode from whether a profile is passed in. `initiateWizard`
 * then builds five fixed pages plus one page for each property-page class of every registered
 * session provider, and binds all of them to the same profile object. `NewConnectionWizardPanel`
 * moves between pages through `selectNextPage`, which skips the proxy page and unselected provider
 * pages. Its `finish` validates the name, applies the pages of the selected providers and
 * registers the profile with `My3spProfiles`. Subclasses supply `closed()`, which runs on window
 * closing, cancel and a successful finish.
 */
package com.draredex.plugin.connection;

import com.draredex.core.profiles.My3spProfiles;
import com.draredex.core.ui.wizard.ValidationException;
import com.draredex.core.ui.wizard.WizardPage;
import com.draredex.core.ui.wizard.WizardPanel;
import com.sshtools.common.configuration.InvalidProfileFileException;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SessionProvider;
import com.sshtools.common.ui.SessionProviderFactory;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.SshToolsConnectionHostTab;
import com.sshtools.common.ui.SshToolsConnectionProtocolTab;
import com.sshtools.common.ui.SshToolsConnectionProxyTab;
import com.sshtools.common.ui.SshToolsConnectionTab;
import com.sshtools.common.ui.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

/**
 * The class is abstract so that each caller decides what happens on close through `closed()`.
 * `showWizard` supplies a `closed()` that saves the dialog bounds.
 */
public abstract class NewConnectionWizard extends JDialog {
    //  Static
    final static ResourceIcon WIZARD_ICON = new ResourceIcon(NewConnectionWizard.class,
            "wizard-medium.png");
    final static ResourceIcon WELCOME_ICON = new ResourceIcon(NewConnectionWizard.class,
            "wizard.png");
    //  Static variables
    final static String WIZARD_WELCOME_NEW = new String("Welcome to the New Connection Wizard!");
    final static String WIZARD_WELCOME_EDIT = new String("Welcome to the Connection Wizard!");
    final static String WIZARD_MESSAGE_NEW = new String("Using this wizard you can create connections to SSH"
            + " servers on the network, configuring services such as terminal sessions,"
            + " VNC, Port forwarding, SFTP for use within My3SP");
    final static String WIZARD_MESSAGE_EDIT = new String("Using this wizard you can create connections"
            + " to SSH servers on the network, configuring services such as terminal sessions,"
            + " VNC, Port forwarding, SFTP for use within My3SP");
    final static String WIZARD_COMPLETE_NEW = new String("Completing the"
            + " New Connection Wizard");
    final static String WIZARD_COMPLETE_EDIT = new String("Completing the"
            + " Edit Connection Wizard");
    final static Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Preference key under which `showWizard`'s `closed()` stores the dialog bounds and from which
     * the next `showWizard` call reads them back.
     */
    final static String PREF_CONNECTION_FRAME_GEOMETRY = "my3sp.connection.connectionWizard.frameGeometry";
    /**
     * The mode constants are compared only against `NEW_MODE` in the panel, so any other value of
     * `wizardMode` behaves as edit mode.
     */
    final static int EDIT_MODE = 0;
    final static int NEW_MODE = 1;
    private NewConnectionWizardPanel wizardPanel;
    private SshToolsConnectionHostWizardPage host;
    private SshToolsConnectionProtocolWizardPage protocol;
    private My3spPropertiesPanel _3sp;
    private My3spMiscPropertiesPanel _3spMiscProperties;
    private ConnectionProxyWizardPage proxy;
    /**
     * The single profile object shared by every page through `setConnectionProfile`. `finish`
     * stores this same object, so in edit mode the caller's profile is changed in place.
     */
    private SshToolsConnectionProfile profile;
    /**
     * Group of the edited profile, used by `finish` to re-add it in edit mode. It stays null in
     * new mode and when the group lookup throws.
     */
    private String profileGroup;
    /**
     * Value of `my3sp.name` when editing started. `finish` removes the stored profile under this
     * name before saving it again.
     */
    private String oldProfileName;
    private int wizardMode;
    /**
     * All pages in the order `initiateWizard` adds them. `selectNextPage` walks this list by index
     * to find provider pages, so the fixed pages must come before the provider pages.
     */
    private Vector pagelist = new Vector();

    public NewConnectionWizard() {
        // A null profile selects new mode.
        this(null);
    }

    public NewConnectionWizard(SshToolsConnectionProfile profile) {
        // New mode starts from a fresh profile. Edit mode keeps the passed object and records its
        // current name and group so that `finish` can replace the stored entry.
        if(profile == null) {
            wizardMode = NEW_MODE;
            this.profile = new SshToolsConnectionProfile();
        } else {
            wizardMode = EDIT_MODE;
            this.profile = profile;
            oldProfileName = profile.getApplicationProperty("my3sp.name", null);

            // Get the group name using the profile name
            try {
                // A failed group lookup is ignored, which leaves `profileGroup` null for the later
                // re-add in `finish`.
                profileGroup = (My3spProfiles.getInstance().getGroupForSystem(oldProfileName));
            } catch(SshToolsApplicationException e) {
            }
        }

        // Closing through the window frame must run `closed()` just as cancel and finish do.
        // `DISPOSE_ON_CLOSE` takes care of disposing the dialog.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                closed();
            }
        });

        // Runs after the mode fields are set, because the pages are bound to `this.profile`.
        initiateWizard(this.profile);
    }

    abstract public void closed();

    /**
     * The anonymous subclass saves the bounds in `closed()`, and those bounds are restored on the
     * next call. Without saved bounds the dialog is centred.
     */
    public static void showWizard(SshToolsConnectionProfile profile) {
        NewConnectionWizard wizard = new NewConnectionWizard(profile) {
            public void closed() {
                PreferencesStore.putRectangle(PREF_CONNECTION_FRAME_GEOMETRY, this.getBounds());
            }
        };

        Rectangle rectangle = PreferencesStore.getRectangle(PREF_CONNECTION_FRAME_GEOMETRY,
                null);
        if(rectangle != null) {
            wizard.setBounds(rectangle);
        } else {
            UIUtil.positionComponent(SwingConstants.CENTER, wizard);
        }

        // `pack()` runs after `setBounds`, so the window takes its preferred size and the stored
        // rectangle mainly decides the position.
        wizard.pack();
        wizard.setResizable(false);
        wizard.setVisible(true);
    }

    public String getSummary() {
        // The host page's summary already includes the 3sp and protocol summaries.
        return host.getSummary();
    }

    /**
     * Builds the page list in this fixed order: 3sp, misc, host, protocol, proxy, then provider
     * pages. Each page is given the same profile before it is added.
     */
    private void initiateWizard(SshToolsConnectionProfile profile) {

        // Create 3sp PAGE
        _3sp = new My3spPropertiesPanel();
        _3sp.setConnectionProfile(profile);
        pagelist.add(_3sp);

        // Create 3sp MISC PAGE
        _3spMiscProperties = new My3spMiscPropertiesPanel();
        _3spMiscProperties.setConnectionProfile(profile);
        pagelist.add(_3spMiscProperties);

        // Create HOST PAGE
        host = new SshToolsConnectionHostWizardPage(this);
        host.setConnectionProfile(profile);
        pagelist.add(host);

        // Create PROTOCOL PAGE
        protocol = new SshToolsConnectionProtocolWizardPage(this);
        protocol.setConnectionProfile(profile);
        pagelist.add(protocol);

        // Create PROXY PAGE
        proxy = new ConnectionProxyWizardPage(this);
        proxy.setConnectionProfile(profile);
        pagelist.add(proxy);

        // Create TAB(S)
        Iterator it = SessionProviderFactory.getInstance().getSessionProviders().iterator();
        while(it.hasNext()) {
            SessionProvider provider = (SessionProvider) it.next();
            for(int i = 0; i < provider.getPropertyPages().length; i++) {
                try {
                    SshToolsConnectionTab tab = (SshToolsConnectionTab) provider.getPropertyPages()[i].newInstance();
                    tab.setConnectionProfile(profile);
                    pagelist.add(new WizardPropertyPage(tab, provider));
                } catch(Exception e) {
                }
            }
        }

        // Copy pages into an array
        WizardPage[] pages = new WizardPage[pagelist.size()];
        pagelist.toArray(pages);

        // The welcome text depends on whether the profile already has a host, not on `wizardMode`.
        if(profile.getHost() == null) {
            wizardPanel = new NewConnectionWizardPanel(this, pages, WIZARD_WELCOME_NEW, WIZARD_MESSAGE_NEW,
                    WIZARD_ICON, WELCOME_ICON, getSize());
        } else {
            wizardPanel = new NewConnectionWizardPanel(this, pages, WIZARD_WELCOME_EDIT, WIZARD_MESSAGE_EDIT,
                    WIZARD_ICON, WELCOME_ICON, getSize());
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.getContentPane().add(wizardPanel);

    }

    /**
     * Adapts the proxy tab to `WizardPage`. The wizard reference lets validation read the wizard's
     * proxy page fields.
     */
    static class ConnectionProxyWizardPage extends SshToolsConnectionProxyTab implements WizardPage {
        private final NewConnectionWizard wizard;

        public ConnectionProxyWizardPage(NewConnectionWizard wizard) {
            this.wizard = wizard;
        }

        // WIZARD PAGE METHODS
        public Component getPageComponent() {
            return this;
        }

        public void apply() {
            applyTab();
        }

        public String getPageTitle() {
            return new String("Proxy Server Settings");
        }

        public String getPageDescription() {
            return new String("You can configure your connections to pass through"
                    + " a proxy server here.");
        }

        /**
         * Checks run only when a proxy is in use. For example, with `noProxy` unchecked, a host of
         * "  " trims to "" and is rejected, and port 0 is rejected, in that order.
         */
        public void validatePage() throws ValidationException {
            if(!noProxy.isSelected()) {
                if(wizard.proxy.proxy.getText().trim().equals("")) {
                    throw new ValidationException("You must enter a host name!");
                }
                if(port.getValue().intValue() == 0) {
                    throw new ValidationException("You must enter a port number!");
                }
            }
        }
    }

    //  DEFINE WIZARD PAGE CLASS
    //  To allow the provision of an associated Tab and Provider
    //  Class.
    class WizardPropertyPage implements WizardPage {
        /**
         * Pairs a provider's tab with its provider. `finish` matches pages to the selected
         * services by provider, and `selectNextPage` matches them by tab class.
         */
        SshToolsConnectionTab tab;
        SessionProvider provider;

        WizardPropertyPage(SshToolsConnectionTab tab, SessionProvider provider) {
            this.tab = tab;
            this.provider = provider;
        }

        public Component getPageComponent() {
            // The tab must be a `Component`, or this cast throws when the page is shown.
            return (Component) tab;
        }

        /**
         * Compared against the provider's `getPropertyPages()` classes to decide whether the page
         * belongs to a selected service.
         */
        public Class getTabClass() {
            return tab.getClass();
        }

        public void apply() {
            tab.applyTab();
        }

        public String getPageTitle() {
            return tab.getTabTitle();
        }

        public String getPageDescription() {
            return tab.getTabToolTipText();
        }

        /**
         * A false result from `validateTab()` blocks the page with an empty message.
         */
        public void validatePage() throws ValidationException {
            if(!tab.validateTab()) {
                throw new ValidationException("");
            }
        }

        public SessionProvider getProvider() {
            return provider;
        }
    }

    /**
     * Protocol page. Its `validatePage` accepts any input.
     */
    static class SshToolsConnectionProtocolWizardPage extends SshToolsConnectionProtocolTab implements WizardPage {
        private final NewConnectionWizard wizard;

        SshToolsConnectionProtocolWizardPage(NewConnectionWizard wizard) {
            this.wizard = wizard;
        }

        // WIZARD PAGE METHODS
        public Component getPageComponent() {
            return this;
        }

        public String getPageTitle() {
            return new String("Protocol Settings");
        }

        public void apply() {
            applyTab();
        }

        public String getPageDescription() {
            return new String("You can optionally specify the SSH connection properties"
                    + " such as preferred encryption algorithm");
        }

        public void validatePage() throws ValidationException {
        }

        // SUMMARY TAB DETAILS
        public String getSummary() {
            String summary = new String();
            summary += "Protocol Settings: " + "\n";
            summary += " Public Key        : " + jComboPK.getSelectedItem().toString() + "\n";
            summary += " Key Ex. Method    : " + jComboKex.getSelectedItem().toString() + "\n";
            summary += " Cipher (Inbound)  : " + jComboCipherSC.getSelectedItem().toString() + "\n";
            summary += " Cipher (Outbound) : " + jComboCipherCS.getSelectedItem().toString() + "\n";
            summary += " Mac (Inbound)     : " + jComboMacSC.getSelectedItem().toString() + "\n";
            summary += " Mac (Outbound)    : " + jComboMacCS.getSelectedItem().toString() + "\n";
            summary += " Compression (Inb.): " + jComboCompSC.getSelectedItem().toString() + "\n";
            summary += " Compression (Out.): " + jComboCompCS.getSelectedItem().toString() + "\n";
            return summary;
        }
    }

    /**
     * Host page. Its summary combines the host, 3sp and protocol summaries.
     */
    static class SshToolsConnectionHostWizardPage extends SshToolsConnectionHostTab implements WizardPage {
        private final NewConnectionWizard wizard;

        SshToolsConnectionHostWizardPage(NewConnectionWizard wizard) {
            this.wizard = wizard;
        }

        // WIZARD PAGE METHODS
        public Component getPageComponent() {
            return this;
        }

        public void apply() {
            applyTab();
        }

        public String getPageTitle() {
            return new String("Host Connection Details");
        }

        public String getPageDescription() {
            return new String("Please specify the hostname, username and chosen"
                    + " authentication method for this connection.");
        }

        /**
         * With no auth method selected, `SHOW_AVAILABLE` is used. Any text containing "<" becomes
         * "any available authentication method", and otherwise, for example, "password" becomes
         * "password authentication.". Host and port come from the profile, so they show the values
         * last applied.
         */
        public String getSummary() {
            // Obtain the selected authentication method
            Object chosen = jListAuths.getSelectedValue();
            String authmethod = chosen == null ? SHOW_AVAILABLE : chosen.toString();
            if(authmethod.indexOf("<") > -1) {
                authmethod = " any available authentication method.";
            } else {
                authmethod = authmethod + " authentication.";
            }

            String summary = "Host " + wizard.profile.getHost() + " on port "
                    + wizard.profile.getPort() + ", using " + authmethod;

            // Obtain the 3sp summary settings
            summary += "\n\n" + wizard._3sp.getSummary();

            // Obtain the protocol summary settings
            summary += wizard.protocol.getSummary();

            return summary;
        }

        /**
         * Fields are checked in the order hostname, port, username, and only the first empty one
         * is reported. The port is checked for being non-empty, not for being numeric.
         */
        public void validatePage() throws ValidationException {
            if((jTextHostname.getText() == null) || jTextHostname.getText().trim().equals("")) {
                throw new ValidationException("You must enter a hostname! e.g. 'server.example'");
            } else if((jTextPort.getText() == null) || jTextPort.getText().trim().equals("")) {
                throw new ValidationException("You must enter a port! e.g. '22'");
            } else if((jTextUsername.getText() == null) || jTextUsername.getText().trim().equals("")) {
                throw new ValidationException("You must enter a username! e.g. 'root'");
            }
        }
    }

    /**
     * Drives navigation, cancel and finish for the wizard it was created with. It reads the
     * wizard's private fields directly.
     */
    static class NewConnectionWizardPanel extends WizardPanel {
        private final NewConnectionWizard wizard;

        NewConnectionWizardPanel(NewConnectionWizard wizard, WizardPage[] pages, String welcomeTitle,
                                 String welcomeMessage, Icon icon, Icon welcomeIcon, Dimension size) {
            super(pages, welcomeTitle, welcomeMessage, icon, welcomeIcon, size);
            this.wizard = wizard;
        }

        // WIZARD PANEL METHODS
        public void cancel() {
            // Disposes before `closed()`, matching the order in `finish`.
            wizard.dispose();
            wizard.closed();
        }

        /**
         * Rejects null or blank names and any name that contains one of the eight listed
         * characters. For example, "web:prod" fails on ":" and "web-prod" passes.
         */
        private void validateFilename(String profileName) throws InvalidProfileFileException {
            String[] axclude = {"/", ":", "\\", "*", "?", "<", ">", "|"};

            if((profileName == null) || profileName.trim().equals("")) {
                throw new InvalidProfileFileException("Filenames must consist of at least one valid character");
            } else {
                for(int i = 0; i <= axclude.length - 1; i++) {
                    if(profileName.indexOf(axclude[i]) > -1) {
                        throw new InvalidProfileFileException("Filenames must not contain any of the following characters \n/:\\*?<>|");
                    }
                }
            }
        }

        /**
         * On an invalid name, the error is shown and the wizard stays open with nothing saved. A
         * valid name is written to `my3sp.name` first, so the profile carries its new name before
         * it is stored.
         */
        public void finish(String connectionTitle) {
            try {
                validateFilename(connectionTitle);

                // Set the My3SP Profile Name
                wizard.profile.setApplicationProperty("my3sp.name", connectionTitle);
            } catch(InvalidProfileFileException invalid) {
                SshToolsApplicationPanel.showErrorMessage(this, "The profile is invalid!",
                        "Save Profile", invalid);
                return;
            }

            try {
                // Enumerate user's selected providers
                Object[] serv = wizard._3sp.getSelectedServices();

                // Apply the preferences of any user specified sessions, so
                // that thay are included in the ssh profile
                for(int j = 0; j < serv.length; j++) {
                    for(int i = 0; i < pages.length; i++) {
                        if((pages[i] instanceof WizardPropertyPage)
                                && ((WizardPropertyPage) pages[i]).getProvider().equals(serv[j])) {
                            pages[i].apply();
                        }
                    }
                }

                // New mode adds the profile to whatever group is currently selected in the tree.
                if(wizard.wizardMode == NewConnectionWizard.NEW_MODE) {
                    // Add the new profile to the selected group
                    My3spProfiles.getInstance().addProfile(My3spTree.getInstance().getSelectedGroup(),
                            wizard.profile, true);
                } else {
                    // If `removeProfile` throws, nothing has been re-added yet and
                    // `oldProfileName` still holds the previous name.
                    try {
                        // Delete the old profile
                        My3spProfiles.getInstance().removeProfile(wizard.oldProfileName);
                        // From here the profile is registered under its new name, also when the
                        // save below fails
                        wizard.oldProfileName = connectionTitle;

                        // Update existing connection
                        My3spProfiles.getInstance().addProfile(wizard.profileGroup,
                                wizard.profile, true);
                    } catch(Exception ex) {
                        // A save error in edit mode is reported here, and the wizard stays open,
                        // as in new mode, so that Finish can save the profile again.
                        SshToolsApplicationPanel.showErrorMessage(this, "Failed to save the profile!",
                                "Save Profile", ex);
                        return;
                    }
                }

                // Reached only after a successful save, so the dialog closes only then.
                wizard.dispose();
                wizard.closed();
            } catch(InvalidProfileFileException invalid) {
                SshToolsApplicationPanel.showErrorMessage(this, "Failed to save the profile!",
                        "Save Profile", invalid);
            }
        }

        public String getSummary() {
            return wizard.host.getSummary();
        }

        public String getFinishTitle() {
            if(wizard.wizardMode == NewConnectionWizard.NEW_MODE) {
                return NewConnectionWizard.WIZARD_COMPLETE_NEW;
            } else {
                return NewConnectionWizard.WIZARD_COMPLETE_EDIT;
            }
        }

        public String getFinishDescription() {
            if(wizard.wizardMode == NewConnectionWizard.NEW_MODE) {
                return "A new connection will be added to your My3SP"
                        + " configuration with the following details";
            } else {
                return "Here is a summary of your modified connection settings";
            }
        }

        public String getFinishNameDescription() {
            return new String("Please enter a name for this new connection");
        }

        public String getFinishName() {
            // Proposes the stored name and falls back to the host. For example, a new profile with
            // host "server.example" offers "server.example".
            return wizard.profile.getApplicationProperty("my3sp.name",
                    wizard.profile.getHost());
        }

        /**
         * `direction` 1 means next and any other value means previous. A page that is a
         * `SshToolsConnectionTab` is applied before moving on. A `WizardPropertyPage` is not such
         * a tab, so provider pages are applied only in `finish`.
         */
        public WizardPage selectNextPage(WizardPage currentPage, int direction) {
            // Apply changes to user profile
            if((currentPage != null) && currentPage instanceof SshToolsConnectionTab) {
                SshToolsConnectionTab currentConnectionPage = (SshToolsConnectionTab) currentPage;
                currentConnectionPage.applyTab();
            }

            // The fixed forward chain is 3sp, misc, host, then proxy if the misc checkbox is set,
            // otherwise protocol, and proxy then leads to protocol. Protocol and provider pages
            // fall through to the list scan below.
            if(direction == 1) {
                // NEXT PAGE SELECTION STRATEGY
                if(currentPage == null) {
                    return wizard._3sp;
                } else if(currentPage.equals(wizard._3sp)) {
                    return wizard._3spMiscProperties;
                } else if(currentPage.equals(wizard._3spMiscProperties)) {
                    return wizard.host;
                } else if(currentPage.equals(wizard.host)) {
                    if(wizard._3spMiscProperties.connectUsingProxyServer.isSelected()) {
                        return wizard.proxy;
                    } else {
                        return wizard.protocol;
                    }
                } else if(currentPage.equals(wizard.proxy)) {
                    return wizard.protocol;
                }

                // Obtain list of user selected providers/services
                Object[] servs = wizard._3sp.getSelectedServices();

                // For example, from protocol at index 3 the scan starts at index 4 (proxy). That
                // page is not a `WizardPropertyPage` and is skipped, and the first selected
                // provider page from index 5 on is returned. A null return means there are no
                // further pages.
                int i = wizard.pagelist.indexOf(currentPage);
                i++;

                // All that remains is for the user-selected providers
                while(i < wizard.pagelist.size()) {
                    Object obj = wizard.pagelist.elementAt(i);
                    if(obj instanceof WizardPropertyPage) {
                        Class cls = ((WizardPropertyPage) obj).getTabClass();

                        // Is this class part of a user-selected provider?
                        for(int j = 0; j < servs.length; j++) {
                            SessionProvider p = (SessionProvider) servs[j];
                            for(int k = 0; k < p.getPropertyPages().length; k++) {
                                if(p.getPropertyPages()[k].equals(cls)) {
                                    return (WizardPage) obj;
                                }
                            }
                        }
                    }

                    i++;
                }

                // End of pages
                return null;
            } else {
                // PREV PAGE SELECTION STRATEGY

                // Obtain list of user selected providers/services
                Object[] servs = wizard._3sp.getSelectedServices();

                // With no current page, the scan starts at the last index and includes that page.
                // Otherwise it starts one index before the current page and returns the nearest
                // earlier provider page of a selected service.
                int s = (currentPage == null) ? (wizard.pagelist.size() - 1)
                        : wizard.pagelist.indexOf(currentPage);
                s = s - ((currentPage == null) ? 0 : 1);

                while(s >= 0) {
                    Object obj = wizard.pagelist.elementAt(s);
                    if(obj instanceof WizardPropertyPage) {
                        Class cls = ((WizardPropertyPage) obj).getTabClass();

                        // Is this class part of a user-selected provider?
                        for(int j = 0; j < servs.length; j++) {
                            SessionProvider p = (SessionProvider) servs[j];
                            for(int k = 0; k < p.getPropertyPages().length; k++) {
                                if(p.getPropertyPages()[k].equals(cls)) {
                                    return (WizardPage) obj;
                                }
                            }
                        }
                    }

                    s--;
                }

                // No selected provider page precedes this one - step back
                // through the standard pages
                if((currentPage == null) || (currentPage instanceof WizardPropertyPage)) {
                    return wizard.protocol;
                } else {
                    if(currentPage.equals(wizard.protocol)) {
                        if(wizard._3spMiscProperties.connectUsingProxyServer.isSelected()) {
                            return wizard.proxy;
                        } else {
                            return wizard.host;
                        }
                    } else if(currentPage.equals(wizard.proxy)) {
                        return wizard.host;
                    } else if(currentPage.equals(wizard.host)) {
                        return wizard._3spMiscProperties;
                    } else if(currentPage.equals(wizard._3spMiscProperties)) {
                        return wizard._3sp;
                    }
                }
            }

            // The beginning.
            return null;
        }
    }
}
