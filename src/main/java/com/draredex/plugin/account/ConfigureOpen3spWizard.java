/*
 * Runs a modal dialog that edits a given Open3SP connection profile, or builds a new one, across
 * five pages: host, protocol, proxy, terminal and synchronizer settings. showWizard picks the
 * owner window, restores the saved geometry and blocks while the dialog is shown. When the dialog
 * closes, showWizard stores the geometry and reports whether the user cancelled. Every page gets
 * the same profile object when it is built. The wizard panel writes page values into that profile
 * while the user moves between pages and again on finish, saves it to the Open3SP profile file,
 * and sets the shared cancelled flag on cancel, on a window close or when the save fails.
 */
package com.draredex.plugin.account;

import com.draredex.core.ui.wizard.ValidationException;
import com.draredex.core.ui.wizard.WizardPage;
import com.draredex.core.ui.wizard.WizardPanel;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.SshToolsConnectionHostTab;
import com.sshtools.common.ui.SshToolsConnectionProtocolTab;
import com.sshtools.common.ui.SshToolsConnectionProxyTab;
import com.sshtools.common.ui.SshToolsConnectionTab;
import com.sshtools.common.ui.Tab;
import com.sshtools.common.ui.UIUtil;
import com.sshtools.sshterm.SshTermTerminalTab;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Holds the page instances, the profile and the mode in fields that the nested page and panel
 * classes read directly through their wizard reference.
 */
public class ConfigureOpen3spWizard extends JDialog {

    final static ResourceIcon WIZARD_ICON =
        new ResourceIcon(ConfigureOpen3spWizard.class, "wizard-medium.png");

    final static ResourceIcon WELCOME_ICON =
        new ResourceIcon(ConfigureOpen3spWizard.class, "wizard.png");

    final static String WIZARD_WELCOME = new String("Welcome to the Open3SP Configuration Wizard!");

    final static String WIZARD_MESSAGE =
        new String("Using this wizard you can configure your Open3SP connection");

    final static String WIZARD_COMPLETE_NEW = new String("Completing the Open3SP Configuration Wizard");

    final static Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();

    /**
     * One of the two values of wizardMode; getFinishDescription uses the mode to choose its
     * summary heading.
     */
    final static int EDIT_MODE = 0;

    final static int NEW_MODE = 1;

    // Private instance variables

    private NewConnectionWizardPanel wizardPanel;

    private SshToolsConnectionHostWizardPage host;

    private SshToolsConnectionProtocolWizardPage protocol;

    private SshToolsConnectionProxyWizardPage proxy;

    private SshTermTerminalWizardPage terminal;

    private SshToolsConnectionProfile profile;

    private SynchronizerWizardPage synchronizer;

    /**
     * Set once in init from whether a profile was passed in; NEW_MODE when the argument was null.
     */
    private int wizardMode;

    /**
     * Package-private so that the window listener and NewConnectionWizardPanel can set it. It
     * starts false, so a finish whose save succeeds leaves it false and showWizard returns true.
     */
    boolean cancelled;

    /**
     * Creates a new ConfigureOpen3spWizard object.
     *
     * @param parent owning dialog
     * @param edit profile to edit, or null to create a new one
     */
    public ConfigureOpen3spWizard(Dialog parent, SshToolsConnectionProfile edit) {
        // The dialog is modal (true), so setVisible in showWizard does not return until the dialog
        // is disposed.
        super(parent, true);
        init(edit);
    }

    /**
     * Creates a new ConfigureOpen3spWizard object.
     *
     * @param parent owning frame
     * @param edit profile to edit, or null to create a new one
     */
    public ConfigureOpen3spWizard(Frame parent, SshToolsConnectionProfile edit) {
        super(parent, true);
        init(edit);
    }

    /**
     * A null argument gives a fresh profile in NEW_MODE. Otherwise the caller's own object becomes
     * the profile and is changed in place, so the caller sees what the pages write into it.
     */
    private void init(SshToolsConnectionProfile edit) {
        this.profile = edit;

        if (profile == null) {
            wizardMode = NEW_MODE;
            profile = new SshToolsConnectionProfile();
        } else {
            wizardMode = EDIT_MODE;
            profile = edit;
        }

        // Must run after profile is resolved, because every page is loaded from it as it is
        // created.
        initiateWizard(profile);
    }

    /**
     * Shows the wizard modally.
     *
     * @param parent component used to find the owning window
     * @param connectionToEdit profile to edit, or null to create a new one
     *
     * @return false if the wizard was cancelled
     */
    public static boolean showWizard(Component parent,
                                     SshToolsConnectionProfile connectionToEdit) {
        // A null component gives a null window, which falls through to the ownerless branch below.
        Window w = (parent == null) ? null
                                    : (Window) SwingUtilities.getAncestorOfClass(Window.class,
                                                                                 parent);
        ConfigureOpen3spWizard wizard = null;

        if (w instanceof Dialog) {
            wizard = new ConfigureOpen3spWizard((Dialog) w, connectionToEdit);
        } else if (w instanceof Frame) {
            wizard = new ConfigureOpen3spWizard((Frame) w, connectionToEdit);
        } else {
            // The cast picks the Dialog constructor; a bare null would match both the Dialog and
            // Frame constructors and would not compile.
            wizard = new ConfigureOpen3spWizard((Dialog) null, connectionToEdit);
        }

        // A null default means no stored geometry, and the dialog is then centred instead.
        Rectangle r = PreferencesStore.getRectangle("my3sp.open3sp.configureOpen3spFrameGeometry", null);

        if (r != null) {
            wizard.setBounds(r);
        } else {
            UIUtil.positionComponent(SwingConstants.CENTER, wizard);
        }

        // pack resets the size to the preferred size after setBounds, so a stored rectangle keeps
        // its location, not its width and height.
        wizard.pack();
        wizard.setResizable(false);
        // Blocks here until cancel, finish or the close button disposes the dialog.
        wizard.setVisible(true);
        // Geometry is stored on every exit path, cancelled or not, so the next call reopens at the
        // same place.
        PreferencesStore.putRectangle("my3sp.open3sp.configureOpen3spFrameGeometry", wizard.getBounds());

        // For example, a close-button exit sets cancelled to true, and the method returns false.
        return !wizard.cancelled;
    }

    private void initiateWizard(SshToolsConnectionProfile profile) {
        // The close button only sets the flag here; DISPOSE_ON_CLOSE, set below, then disposes the
        // dialog so that showWizard resumes.
        addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent evt) {
                    cancelled = true;
                }
            });

        // Create wizard pages
        host = new SshToolsConnectionHostWizardPage(this);
        host.setConnectionProfile(profile);

        protocol = new SshToolsConnectionProtocolWizardPage(this);
        protocol.setConnectionProfile(profile);

        proxy = new SshToolsConnectionProxyWizardPage(this);
        proxy.setConnectionProfile(profile);

        terminal = new SshTermTerminalWizardPage(this);
        terminal.setConnectionProfile(profile);

        synchronizer = new SynchronizerWizardPage(this);
        synchronizer.setConnectionProfile(profile);

        // Gives WizardPanel the page set; the next and back order is decided in selectNextPage,
        // not by this array.
        WizardPage[] pages = new WizardPage[] {
                host, protocol, proxy, terminal, synchronizer
            };
        wizardPanel =
            new NewConnectionWizardPanel(this, pages, WIZARD_WELCOME, WIZARD_MESSAGE,
                                         WIZARD_ICON, WELCOME_ICON, getSize());
        getContentPane().add(wizardPanel);
        // Without dispose on close, the modal setVisible call in showWizard would not return after
        // the close button is used.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    // ---------------------------------------------------------------------------//
    // Wizard page classes//
    // ---------------------------------------------------------------------------//

    static class SshToolsConnectionHostWizardPage extends SshToolsConnectionHostTab
            implements WizardPage {
        private final ConfigureOpen3spWizard wizard;

        SshToolsConnectionHostWizardPage(ConfigureOpen3spWizard w) {
            wizard = w;
        }

        public Component getPageComponent() {
            return this;
        }

        public String getPageTitle() {
            return "Host Connection Details";
        }

        /**
         * Delegates to the inherited applyTab, which is the same call that finish and
         * selectNextPage make on this page.
         */
        public void apply() {
            applyTab();
        }

        public String getPageDescription() {
            return "Please specify the hostname, username and chosen authentication method"
            + " for the Open3SP connection.";
        }

        /**
         * Empty, so it never throws and this page never rejects its input.
         */
        public void validatePage() throws ValidationException {
        }
    }

    /**
     * Wraps the inherited protocol tab with a fixed title and description; apply delegates to the
     * tab's applyTab, and validation accepts anything.
     */
    static class SshToolsConnectionProtocolWizardPage extends SshToolsConnectionProtocolTab
            implements WizardPage {
        private final ConfigureOpen3spWizard wizard;

        SshToolsConnectionProtocolWizardPage(ConfigureOpen3spWizard w) {
            wizard = w;
        }

        public Component getPageComponent() {
            return this;
        }

        public String getPageTitle() {
            return "Protocol settings";
        }

        public String getPageDescription() {
            return "You can optionally specify the SSH connection properties such"
                   + " as preferred encryption algorithm";
        }

        public void validatePage() throws ValidationException {
        }

        public void apply() {
            applyTab();
        }
    }

    /**
     * Wraps the inherited proxy tab in the same way; validatePage never throws.
     */
    static class SshToolsConnectionProxyWizardPage extends SshToolsConnectionProxyTab
            implements WizardPage {
        private final ConfigureOpen3spWizard wizard;

        SshToolsConnectionProxyWizardPage(ConfigureOpen3spWizard w) {
            wizard = w;
        }

        public Component getPageComponent() {
            return this;
        }

        public String getPageTitle() {
            return "Proxy settings";
        }

        public String getPageDescription() {
            return "You can optionally specify a proxy to connect through";
        }

        public void validatePage() throws ValidationException {
        }

        public void apply() {
            applyTab();
        }
    }

    /**
     * Wraps the inherited terminal tab in the same way; finish calls its applyTab directly.
     */
    static class SshTermTerminalWizardPage extends SshTermTerminalTab
            implements WizardPage {
        private final ConfigureOpen3spWizard wizard;

        SshTermTerminalWizardPage(ConfigureOpen3spWizard w) {
            wizard = w;
        }

        public Component getPageComponent() {
            return this;
        }

        public String getPageTitle() {
            return "Terminal settings";
        }

        public String getPageDescription() {
            return "Select your terminal preferences for the interactive shell.";
        }

        public void validatePage() throws ValidationException {
        }

        public void apply() {
            applyTab();
        }
    }

    /**
     * A page written here rather than inherited. It shows one checkbox per registered synchronizer
     * path plus two sign-in and sign-out options, and stores them as application properties on the
     * profile.
     */
    static class SynchronizerWizardPage extends javax.swing.JPanel implements WizardPage,
        Tab {
        private JCheckBox restoreOnSignIn;

        private JCheckBox backupOnSignOut;

        /**
         * Holds the checkboxes in creation order. Each checkbox's text is the path itself, and
         * that text is the key used both when loading and when saving.
         */
        private List paths;

        /**
         * Set only by setConnectionProfile; applyTab dereferences it, so a profile must be set
         * before anything is applied.
         */
        private SshToolsConnectionProfile profile;

        private final ConfigureOpen3spWizard wizard;

        /**
         * Creates a new SynchronizerWizardPage object.
         */
        public SynchronizerWizardPage(ConfigureOpen3spWizard wizard) {
            super(new BorderLayout());
            this.wizard = wizard;
            paths = new ArrayList();

            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;

            // Headings sit 2 pixels from the left edge, and the checkboxes under them are indented
            // 26 pixels.
            Insets catLabels = new Insets(2, 2, 0, 0);
            Insets catPaths = new Insets(2, 26, 0, 0);
            c.insets = catLabels;
            c.fill = GridBagConstraints.BOTH;
            UIUtil.jGridBagAdd(panel, new JLabel("Categories"), c,
                               GridBagConstraints.REMAINDER);
            c.insets = catPaths;

            // Checkboxes are built only here, so paths registered after this page is constructed
            // get no checkbox.
            for (Iterator i = MyOpen3spConnection.getInstance().registeredPaths();
                     i.hasNext();) {
                String p = (String) i.next();
                JCheckBox cb = new JCheckBox(p);
                paths.add(cb);
                UIUtil.jGridBagAdd(panel, cb, c, GridBagConstraints.REMAINDER);
            }

            c.insets = catLabels;
            UIUtil.jGridBagAdd(panel, new JLabel("Options"), c, GridBagConstraints.REMAINDER);
            c.insets = catPaths;
            restoreOnSignIn = new JCheckBox("Restore on sign in");
            restoreOnSignIn.setMnemonic('r');
            UIUtil.jGridBagAdd(panel, restoreOnSignIn, c, GridBagConstraints.REMAINDER);
            backupOnSignOut = new JCheckBox("Backup on sign out");
            backupOnSignOut.setMnemonic('b');
            UIUtil.jGridBagAdd(panel, backupOnSignOut, c, GridBagConstraints.REMAINDER);
            add(panel, BorderLayout.CENTER);
        }

        public Component getPageComponent() {
            return this;
        }

        public String getPageTitle() {
            return "Synchronizer";
        }

        public String getPageDescription() {
            return "You can synchronize some of your My3sp settings with an Open3sp server. This means"
            + " wherever you login, all of your profiles, groups and other configuration information"
            + " goes with you!";
        }

        public void validatePage() throws ValidationException {            
        }

        public void apply() {
            applyTab();
        }

        /**
         * The Tab members return null or 0 where the page has no context, icon, tooltip or
         * mnemonic, and the tab title reuses the page title.
         */
        public String getTabContext() {
            return null;
        }

        public Icon getTabIcon() {
            return null;
        }

        public String getTabTitle() {
            return getPageTitle();
        }

        public String getTabToolTipText() {
            return null;
        }

        public int getTabMnemonic() {
            return 0;
        }

        public Component getTabComponent() {
            return this;
        }

        /**
         * Converts the exception-based page check into a boolean. On failure it shows the error
         * message before returning false.
         */
        public boolean validateTab() {
            try {
                validatePage();

                return true;
            } catch (ValidationException ex) {
                SshToolsApplicationPanel.showErrorMessage(this, null, "Error", ex);

                return false;
            }
        }

        /**
         * Stores the options and the unselected paths (as a comma separated
         * exclusion list) in the profile.
         */
        public void applyTab() {
            // Paths are saved as exclusions, not inclusions. With paths a, b and c and only b
            // unticked, the stored value is "b"; with a and c unticked, it is "a,c"; with all
            // ticked, it is an empty string.
            profile.setApplicationProperty("my3sp.myaccount.restoreOnSignIn",
                                           restoreOnSignIn.isSelected());
            profile.setApplicationProperty("my3sp.myaccount.backupOnSignOut",
                                           backupOnSignOut.isSelected());
            StringBuffer excluded = new StringBuffer();

            for (Iterator i = paths.iterator(); i.hasNext();) {
                JCheckBox cb = (JCheckBox) i.next();

                if (!cb.isSelected()) {
                    // The comma goes before every name except the first, so there is no leading or
                    // trailing separator.
                    if (excluded.length() > 0) {
                        excluded.append(",");
                    }

                    excluded.append(cb.getText());
                }
            }

            profile.setApplicationProperty("my3sp.myaccount.synchronizedPathsToExclude",
                                           excluded.toString());
        }

        public void tabSelected() {
        }

        /**
         * Missing option properties default to false. The exclusion list defaults to an empty
         * string, which yields no tokens, so every path starts ticked.
         */
        public void setConnectionProfile(SshToolsConnectionProfile profile) {
            this.profile = profile;
            restoreOnSignIn.setSelected(profile.getApplicationPropertyBoolean("my3sp.myaccount.restoreOnSignIn",
                                                                              false));
            backupOnSignOut.setSelected(profile.getApplicationPropertyBoolean("my3sp.myaccount.backupOnSignOut",
                                                                               false));
            StringTokenizer t = new StringTokenizer(profile.getApplicationProperty("my3sp.myaccount.synchronizedPathsToExclude",
                                                                                   ""), ",");
            // Used as a set: only the keys matter, and the values are always empty strings.
            HashMap excluded = new HashMap();

            while (t.hasMoreTokens()) {
                excluded.put(t.nextToken(), "");
            }

            for (Iterator i = paths.iterator(); i.hasNext();) {
                JCheckBox cb = (JCheckBox) i.next();
                // A checkbox is ticked unless its path was excluded. With "b" stored, a and c are
                // ticked and b is not, and a path never seen before starts ticked.
                cb.setSelected(!excluded.containsKey(cb.getText()));
            }
        }
    }

    /**
     * Drives navigation, cancel and finish for the dialog, and reads the owner's fields directly.
     */
    static class NewConnectionWizardPanel extends WizardPanel {
        private final ConfigureOpen3spWizard wizard;

        NewConnectionWizardPanel(ConfigureOpen3spWizard wizard, WizardPage[] pages,
                                 String start, String startsub, Icon icon, Icon pageIcon,
                                 Dimension size) {
            super(pages, start, startsub, icon, pageIcon, size);
            this.wizard = wizard;
            // The finish page hides the name field, since getFinishName always returns the same
            // fixed name.
            getFinishPage().setNameVisible(false);
        }

        /**
         * Width is fixed at 460 pixels, and only the height follows the superclass's layout.
         */
        public Dimension getPreferredSize() {
            return new Dimension(460, super.getPreferredSize().height);
        }

        /**
         * The flag is set before dispose, because dispose is what lets showWizard return and read
         * it.
         */
        public void cancel() {
            wizard.cancelled = true;
            wizard.dispose();
        }

        /**
         * Writes the page values into the profile that the caller passed, or into the new one, and
         * then saves it. A save error is reported, and the dialog is disposed as cancelled.
         */
        public void finish(String name) {
            // Copies each page's current values into the shared profile before saving. Unlike
            // selectNextPage, this calls applyTab directly, whatever the page type.
            wizard.host.applyTab();
            wizard.protocol.applyTab();
            wizard.terminal.applyTab();
            wizard.synchronizer.applyTab();
            // Connection sharing is written as false on every finish, whatever the profile held
            // before.
            wizard.profile.setApplicationProperty("my3sp.shareconnection", false);


            try {
                // Saves to the absolute path of the fixed Open3SP profile file, overwriting
                // whatever that file held.
                wizard.profile.save(MyOpen3spConnection.OPEN3SP_PROFILE_FILE.getAbsolutePath());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(wizard,
                                              "An error occured whilst saving the Open3SP profile\n"
                                              + e.getMessage(),
                                              "Configure Open3SP",
                                              JOptionPane.ERROR_MESSAGE);
                // A failed save is reported and then treated as a cancel, so showWizard returns
                // false even though the profile object was already changed in memory.
                wizard.cancelled = true;
            }

            // Runs on both the success path and the failure path, ending the modal wait.
            wizard.dispose();
        }

        /**
         * Built from the profile at call time, so it shows whatever the pages have applied so far.
         */
        public String getSummary() {
            return "Your Open3SP profile:\nHostname: " + wizard.profile.getHost()
            + "\nPort:     " + wizard.profile.getPort() + "\nUsername: "
            + wizard.profile.getUsername();
        }

        public String getFinishTitle() {
            return "Completing the Open3SP configuration Wizard";
        }

        /**
         * NEW_MODE means init received a null profile; any other mode is treated as editing.
         */
        public String getFinishDescription() {
            if (wizard.wizardMode == NEW_MODE) {
                return "Your Open3SP profile will be created with the following details:";
            }
            return "Here is a summary of your modified Open3SP profile settings:";
        }

        public String getFinishNameDescription() {
            return "Please enter a name for this new connection";
        }

        public String getFinishName() {
            return "Open3SP Profile";
        }

        /**
         * Applies the page being left, if it is a SshToolsConnectionTab, and then maps the current
         * page to its neighbour. A direction of 1 moves forward; any other value moves back.
         */
        public WizardPage selectNextPage(WizardPage currentPage, int direction) {
            // Call the applyTab method on the current page to ensure its values
            // are applied
            if ((currentPage != null)
                    && (currentPage instanceof SshToolsConnectionTab)) {
                ((SshToolsConnectionTab) currentPage).applyTab();
            }

            // Return the next (or previous page) based on the current one;
            // a direction of 1 means forward
            if (direction == 1) {
                // A null current page starts at host when moving forward and at synchronizer when
                // moving back. For example, forward from proxy gives terminal, while forward from
                // synchronizer, or back from host, gives null because there is no further page.
                if (currentPage == null) {
                    return wizard.host;
                } else if (currentPage.equals(wizard.host)) {
                    return wizard.protocol;
                } else if (currentPage.equals(wizard.protocol)) {
                    return wizard.proxy;
                } else if (currentPage.equals(wizard.proxy)) {
                    return wizard.terminal;
                } else if (currentPage.equals(wizard.terminal)) {
                    return wizard.synchronizer;
                } else {
                    return null;
                }
            } else {
                // Previous page
                if (currentPage == null) {
                    return wizard.synchronizer;
                } else if (currentPage == wizard.synchronizer) {
                    return wizard.terminal;
                } else if (currentPage.equals(wizard.terminal)) {
                    return wizard.proxy;
                } else if (currentPage.equals(wizard.proxy)) {
                    return wizard.protocol;
                } else if (currentPage.equals(wizard.protocol)) {
                    return wizard.host;
                } else {
                    return null;
                }
            }
        }
    }
}
