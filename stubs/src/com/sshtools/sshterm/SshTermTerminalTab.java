/*
 * Stand-in for the terminal settings tab of a separate terminal product (not served): a connection
 * tab for the terminal type, columns and rows, read from and applied to the profile's application
 * properties. The Terminal session provider stand-in reads the same properties.
 */
package com.sshtools.sshterm;

import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SshToolsConnectionTab;
import com.sshtools.common.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SshTermTerminalTab extends JPanel implements SshToolsConnectionTab {
    public static final String PROFILE_TERMINAL_TYPE = "sshterm.terminal.type";
    public static final String PROFILE_TERMINAL_COLUMNS = "sshterm.terminal.columns";
    public static final String PROFILE_TERMINAL_ROWS = "sshterm.terminal.rows";

    protected JComboBox type = new JComboBox(new String[] { "vt100", "vt220", "xterm", "ansi" });
    protected JSpinner columns = new JSpinner(new SpinnerNumberModel(80, 20, 512, 1));
    protected JSpinner rows = new JSpinner(new SpinnerNumberModel(24, 5, 256, 1));
    protected SshToolsConnectionProfile profile;

    public SshTermTerminalTab() {
        super(new BorderLayout());
        type.setEditable(true);
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        UIUtil.jGridBagAdd(panel, new JLabel("Terminal type"), c, GridBagConstraints.RELATIVE);
        UIUtil.jGridBagAdd(panel, type, c, GridBagConstraints.REMAINDER);
        UIUtil.jGridBagAdd(panel, new JLabel("Columns"), c, GridBagConstraints.RELATIVE);
        UIUtil.jGridBagAdd(panel, columns, c, GridBagConstraints.REMAINDER);
        UIUtil.jGridBagAdd(panel, new JLabel("Rows"), c, GridBagConstraints.RELATIVE);
        UIUtil.jGridBagAdd(panel, rows, c, GridBagConstraints.REMAINDER);
        add(panel, BorderLayout.NORTH);
    }

    public void setConnectionProfile(SshToolsConnectionProfile profile) {
        this.profile = profile;
        type.setSelectedItem(profile.getApplicationProperty(PROFILE_TERMINAL_TYPE, "vt100"));
        columns.setValue(Integer.valueOf(profile.getApplicationPropertyInt(PROFILE_TERMINAL_COLUMNS, 80)));
        rows.setValue(Integer.valueOf(profile.getApplicationPropertyInt(PROFILE_TERMINAL_ROWS, 24)));
    }

    public SshToolsConnectionProfile getConnectionProfile() {
        return profile;
    }

    public String getTabContext() {
        return "Connection";
    }

    public Icon getTabIcon() {
        return null;
    }

    public String getTabTitle() {
        return "Terminal";
    }

    public String getTabToolTipText() {
        return "The terminal type and size of the interactive shell.";
    }

    public int getTabMnemonic() {
        return 't';
    }

    public Component getTabComponent() {
        return this;
    }

    public boolean validateTab() {
        return true;
    }

    public void applyTab() {
        profile.setApplicationProperty(PROFILE_TERMINAL_TYPE, String.valueOf(type.getSelectedItem()));
        profile.setApplicationProperty(PROFILE_TERMINAL_COLUMNS, ((Integer) columns.getValue()).intValue());
        profile.setApplicationProperty(PROFILE_TERMINAL_ROWS, ((Integer) rows.getValue()).intValue());
    }

    public void tabSelected() {
    }
}
