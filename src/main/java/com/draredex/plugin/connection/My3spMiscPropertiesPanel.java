/*
 * Edits a connection profile's miscellaneous settings, serving as both a profile tab and a wizard
 * page. setConnectionProfile copies seven properties from the profile into five check boxes and
 * two numeric fields, and applyTab (also reached through apply) writes them back under the same
 * keys. Change listeners on the share, disconnect and reconnect check boxes keep the enabled state
 * of the dependent controls consistent as selections change. applyTab writes into the profile last
 * passed to setConnectionProfile, so that call must come first with a non-null profile.
 */
package com.draredex.plugin.connection;

import com.draredex.My3sp;
import com.draredex.core.ui.wizard.ValidationException;
import com.draredex.core.ui.wizard.WizardPage;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.IconWrapperPanel;
import com.sshtools.common.ui.NumericTextField;
import com.sshtools.common.ui.SshToolsConnectionTab;
import com.sshtools.common.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Miscellaneous properties page for a connection profile
 */
public class My3spMiscPropertiesPanel extends JPanel implements SshToolsConnectionTab, ActionListener, WizardPage {

    static final String ICON = "my3sp-icon.png";
    /**
     * Set only by setConnectionProfile and may be null; applyTab and getConnectionProfile both use
     * it.
     */
    protected SshToolsConnectionProfile profile;
    protected JComboBox combo;
    protected JCheckBox shareConnection;
    protected JCheckBox disconnectNoSessions;
    protected JCheckBox reconnect;
    protected JCheckBox noAuthenticationCache;
    protected JCheckBox connectUsingProxyServer;
    protected JLabel reconnectDelayLbl;
    protected NumericTextField reconnectDelay;
    protected JLabel reconnectRetryCountLbl;
    protected NumericTextField reconnectRetryCount;

    /**
     * Constructor
     */
    public My3spMiscPropertiesPanel() {

        // Create the layout

        Insets normal = new Insets(2, 8, 2, 2);
        // The heading sits 8 pixels from the left and the option check boxes use these 24-pixel
        // insets, so they appear nested under it.
        Insets indented = new Insets(2, 24, 2, 2);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = normal;
        JPanel top = new JPanel(new GridBagLayout());

        // Features

        constraints.weightx = 2;
        constraints.insets = normal;
        constraints.insets = normal;
        constraints.weightx = 2;
        // REMAINDER makes each component the last in its grid row, so the heading and every check
        // box get a row of their own.
        UIUtil.jGridBagAdd(top, new JLabel("Miscellaneous Options:"), constraints, GridBagConstraints.REMAINDER);
        constraints.insets = indented;
        UIUtil.jGridBagAdd(top, connectUsingProxyServer = new JCheckBox("Connect using a proxy server"),
            constraints, GridBagConstraints.REMAINDER);
        connectUsingProxyServer.setSelected(false);
        UIUtil.jGridBagAdd(top, noAuthenticationCache = new JCheckBox("Do not cache passwords in memory"),
            constraints, GridBagConstraints.REMAINDER);
        UIUtil.jGridBagAdd(top, shareConnection = new JCheckBox("Share a single connection for all sessions"),
            constraints, GridBagConstraints.REMAINDER);
        shareConnection.setSelected(true);
        UIUtil.jGridBagAdd(top,
            disconnectNoSessions = new JCheckBox("Disconnect shared connections when all sessions are closed"),
            constraints, GridBagConstraints.REMAINDER);
        UIUtil.jGridBagAdd(top, reconnect = new JCheckBox("Reconnect if the connection is dropped"), constraints,
            GridBagConstraints.REMAINDER);
        // Each numeric field is added as RELATIVE and its label as REMAINDER, so the pair share
        // one row; the 65-pixel left inset places the field below the reconnect check box's text.
        constraints.insets = new Insets(2, 65, 2, 2);
        // The field is given a range of 0 to 999, in seconds according to its label.
        UIUtil.jGridBagAdd(top, reconnectDelay = new NumericTextField(new Integer(0), new Integer(999)), constraints,
            GridBagConstraints.RELATIVE);
        constraints.insets = new Insets(3, 5, 2, 60);
        UIUtil.jGridBagAdd(top, reconnectDelayLbl = new JLabel("Seconds to wait between retries:"), constraints,
            GridBagConstraints.REMAINDER);
        constraints.insets = new Insets(2, 65, 2, 2);
        UIUtil.jGridBagAdd(top,
            reconnectRetryCount = new NumericTextField(new Integer(0), new Integer(999)), constraints,
            GridBagConstraints.RELATIVE);
        constraints.insets = new Insets(3, 5, 2, 60);
        UIUtil.jGridBagAdd(top, reconnectRetryCountLbl = new JLabel("No. of retries to attempt:"), constraints,
            GridBagConstraints.REMAINDER);
        // An empty label with weighty 1 takes all spare vertical space, keeping the options at the
        // top; weighty goes back to 0 so later components get none.
        constraints.weighty = 1;
        UIUtil.jGridBagAdd(top, new JLabel(), constraints, GridBagConstraints.REMAINDER);
        constraints.weighty = 0;

        // These starting selections match the defaults setConnectionProfile applies for a null
        // profile: share on, disconnect on, no password cache off, reconnect off.
        shareConnection.setSelected(true);
        disconnectNoSessions.setSelected(true);
        noAuthenticationCache.setSelected(false);
        // With share and disconnect both selected, the listener rule !true || !true gives false,
        // so reconnect and its delay and retry controls start disabled.
        reconnect.setEnabled(false);
        reconnect.setSelected(false);
        reconnectDelay.setEnabled(false);
        reconnectDelayLbl.setEnabled(false);
        reconnectRetryCount.setEnabled(false);
        reconnectRetryCountLbl.setEnabled(false);

        IconWrapperPanel centralPanel = new IconWrapperPanel(My3sp.MY3SP_LARGE_ICON, top);
        // Listening on the button model means this runs for any model change, not only a click.
        // The rule: disconnectNoSessions is offered only when sharing, and reconnect only when the
        // connection is not shared or is not dropped after the last session closes.
        shareConnection.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                disconnectNoSessions.setEnabled(shareConnection.isSelected());
                // Example: share on with disconnect off gives !true || !false = true, so reconnect
                // becomes available; share on with disconnect on gives false.
                reconnect.setEnabled(
                    !shareConnection.isSelected() || !disconnectNoSessions.isSelected());
                // These run after reconnect.setEnabled so they read its new enabled state; a
                // disabled reconnect greys out the fields even if it is still selected.
                reconnectDelay.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectDelayLbl.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectRetryCount.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectRetryCountLbl.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
            }
        });
        // Repeats the same recalculation so that toggling disconnectNoSessions alone also updates
        // reconnect and its fields.
        disconnectNoSessions.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                disconnectNoSessions.setEnabled(shareConnection.isSelected());
                reconnect.setEnabled(
                    !shareConnection.isSelected() || !disconnectNoSessions.isSelected());
                reconnectDelay.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectDelayLbl.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectRetryCount.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectRetryCountLbl.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
            }
        });
        // Setting reconnect's enabled state also changes its button model, so this listener runs
        // both when reconnect is toggled and when the two listeners above enable or disable it.
        reconnect.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The fields follow reconnect's selection while it is enabled, as in the two
                // listeners above, which set its enabled state.
                reconnectDelay.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectDelayLbl.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectRetryCount.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
                reconnectRetryCountLbl.setEnabled(reconnect.isEnabled() && reconnect.isSelected());
            }
        });
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(centralPanel, BorderLayout.CENTER);

        setAvailableActions();
    }

    /**
     * Set available actions
     */
    private void setAvailableActions() {
        // Implement if required
    }

    /**
     * Action performed
     *
     * @param e Action event
     */
    public void actionPerformed(ActionEvent e) {
        setAvailableActions();
    }

    /**
     * Get summary
     *
     * @return Summary
     */
    public String getSummary() {
        // Adds no text to the wizard summary.
        return "";
    }

    /**
     * Apply changes
     */
    public void apply() {
        // Wizard pages and connection tabs both end in applyTab, so either route stores the same
        // properties.
        applyTab();
    }

    /**
     * Set connection profile
     *
     * @param profile Connection profile
     */
    public void setConnectionProfile(SshToolsConnectionProfile profile) {
        // For a null profile every control is reset to its default; otherwise each key is read
        // with that same default. Each setSelected call fires the model listeners, so enabled
        // states are recomputed as the values load.
        this.profile = profile;
        shareConnection.setSelected(
            profile == null ? true : profile.getApplicationPropertyBoolean("my3sp.shareconnection", true));
        connectUsingProxyServer.setSelected(
            profile == null ? false : profile.getApplicationPropertyBoolean("my3sp.useproxyserver", false));
        disconnectNoSessions.setSelected(
            profile == null ? true : profile.getApplicationPropertyBoolean("my3sp.disconnectnosessions", true));
        noAuthenticationCache.setSelected(
            profile == null ? false : profile.getApplicationPropertyBoolean("my3sp.nocachepasswords", false));
        reconnect.setSelected(
            profile == null ? false : profile.getApplicationPropertyBoolean("my3sp.reconnectifdropped", false));
        // Delay and retry count are stored as ints defaulting to 0 and wrapped in Integer for the
        // numeric field.
        reconnectDelay.setValue(
            new Integer(profile == null ? 0 : profile.getApplicationPropertyInt("my3sp.reconnectdelay", 0)));
        reconnectRetryCount.setValue(
            new Integer(profile == null ? 0 : profile.getApplicationPropertyInt("my3sp.reconnectattempts", 0)));
    }

    /**
     * Get page component
     *
     * @return Page as an AWT Component
     */
    public Component getPageComponent() {
        // The panel itself is the page; getTabComponent returns it as the tab as well.
        return this;
    }

    /**
     * Get page title
     *
     * @return Page title i.e. the name to show on the left hand side of the wizard
     */
    public String getPageTitle() {
        return "Miscellaneous Connection Options";
    }

    /**
     * Get page description
     *
     * @return Page description i.e. the name to show at the top of the wizard page
     */
    public String getPageDescription() {
        return "Select any of the following miscellaneous options for your connection.";
    }

    /**
     * Get connection profile
     *
     * @return Connection profile
     */
    public SshToolsConnectionProfile getConnectionProfile() {
        return profile;
    }

    /**
     * Get tab context
     *
     * @return Tab context
     */
    public String getTabContext() {
        return "Connection";
    }

    /**
     * Get tab icon
     *
     * @return Tab icon
     */
    public Icon getTabIcon() {
        return null;
    }

    /**
     * Get tab title
     *
     * @return Tab title
     */
    public String getTabTitle() {
        return "My3SP";
    }

    /**
     * Get tab tool tip text
     *
     * @return Tab tool tip text
     */
    public String getTabToolTipText() {
        return "My3SP Miscellaneous Connection Options";
    }

    /**
     * Get tab mnemonic
     *
     * @return Tab mnemonic
     */
    public int getTabMnemonic() {
        return 'm';
    }

    /**
     * Get tab component
     *
     * @return Tab component
     */
    public Component getTabComponent() {
        return this;
    }

    /**
     * Validate tab
     *
     * @return True if tab is valid
     */
    public boolean validateTab() {
        // Accepts every combination of settings; validatePage likewise raises nothing.
        return true;
    }

    /**
     * Validate page and raise a ValidationException if any problems are detected
     *
     * @throws ValidationException Validation exception
     */
    public void validatePage()
            throws ValidationException {
    }

    /**
     * Apply changes to tab
     */
    public void applyTab() {
        // All seven keys are written every time, whatever the controls' enabled state, so a
        // disabled reconnect delay still keeps its last value in the profile.
        profile.setApplicationProperty("my3sp.shareconnection", shareConnection.isSelected());
        profile.setApplicationProperty("my3sp.useproxyserver", connectUsingProxyServer.isSelected());
        profile.setApplicationProperty("my3sp.disconnectnosessions", disconnectNoSessions.isSelected());
        profile.setApplicationProperty("my3sp.nocachepasswords", noAuthenticationCache.isSelected());
        profile.setApplicationProperty("my3sp.reconnectifdropped", reconnect.isSelected());
        // The delay and retry numbers are reduced to int, the same type setConnectionProfile reads
        // back with getApplicationPropertyInt.
        profile.setApplicationProperty("my3sp.reconnectdelay", reconnectDelay.getValue().intValue());
        profile.setApplicationProperty("my3sp.reconnectattempts", reconnectRetryCount.getValue().intValue());
    }

    /**
     * Tab selected
     */
    public void tabSelected() {
    }
}
