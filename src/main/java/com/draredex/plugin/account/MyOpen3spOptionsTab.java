/*
 * Options panel with one checkbox for signing in automatically at startup. The checkbox maps to
 * the boolean preference my3sp.myaccount.connectOnStartup. reset reads it, defaulting to
 * unchecked, and applyTab writes the current state back. validateTab always accepts. The
 * constructor ends with reset, so a new panel shows the stored value.
 */
package com.draredex.plugin.account;

import com.sshtools.common.ui.IconWrapperPanel;
import com.sshtools.common.ui.OptionsTab;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MyOpen3spOptionsTab extends JPanel implements OptionsTab {
	// Constants
	public static final String OPEN3SP_ICON = "/com/draredex/my3sp-icon-48x48.png";

	// Private instance variables
	private JCheckBox connectOnStartup;

	/**
	 * Creates a new MyOpen3spOptionsTab object.
	 */
	public MyOpen3spOptionsTab() {
		super();

		Insets in = new Insets(2, 2, 2, 2);

		JPanel content = new JPanel(new GridBagLayout());

		// Add the GridBag
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0;
		gbc.insets = in;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Overwritten two lines below; the 1.0 value is the one used, letting the checkbox stretch
		// horizontally.
		gbc.weightx = 0.0;

		gbc.weightx = 1.0;

		UIUtil.jGridBagAdd(content,
		                   connectOnStartup = new JCheckBox("Sign in on startup"),
		                   gbc, GridBagConstraints.REMAINDER);

		// The icon is drawn inside the panel by this wrapper, which is why getTabIcon returns
		// null.
		IconWrapperPanel cp = new IconWrapperPanel(new ResourceIcon(MyOpen3spOptionsTab.class, OPEN3SP_ICON),
		                                           content);
		setLayout(new BorderLayout());
		add(cp, BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		reset();
	}

	public void reset() {
		connectOnStartup.setSelected(PreferencesStore.getBoolean("my3sp.myaccount.connectOnStartup",
		                                                         false));
	}

	public String getTabContext() {
		return "Open3sp";
	}

	public Icon getTabIcon() {
		return null;
	}

	public String getTabTitle() {
		return "Open3sp";
	}

	public String getTabToolTipText() {
		return "Open3sp options.";
	}

	public int getTabMnemonic() {
		// The char 'p' is widened to its int code for the mnemonic.
		return 'p';
	}

	public Component getTabComponent() {
		return this;
	}

	public boolean validateTab() {
		return true;
	}

	public void applyTab() {
		PreferencesStore.putBoolean("my3sp.myaccount.connectOnStartup",
		                            connectOnStartup.isSelected());
	}

	public void tabSelected() {
	}
}
