/*
 * Options tab with one checkbox bound to the start-minimized preference. reset loads the stored
 * value into the checkbox, and applyTab writes the checkbox state back. The frame reads this
 * preference when it is first shown.
 */
package com.draredex;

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

public class My3spOptionsTab
    extends JPanel
    implements OptionsTab {

  public static final String MY3SP_ICON = "/com/draredex/my3sp-icon-48x48.png";
  /**
   * Holds the unsaved choice until applyTab stores it.
   */
  private JCheckBox startMinimized;

  public My3spOptionsTab() {
    IconWrapperPanel wrapper;
    Insets insets = new Insets(2, 2, 2, 2);
    JPanel panel = new JPanel(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.weighty = 1.0;
    c.insets = insets;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;

    c.weightx = 0;

    c.weightx = 1;
    UIUtil.jGridBagAdd(panel,
                       startMinimized = new JCheckBox("Start Minimized"), c,
                       GridBagConstraints.REMAINDER);

    wrapper = new IconWrapperPanel(new ResourceIcon(My3spOptionsTab.class, MY3SP_ICON),
                                   panel);

    setLayout(new BorderLayout());
    add(wrapper, BorderLayout.CENTER);
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    // Called so a new tab shows the stored value; the default is false when nothing is stored.
    reset();
  }

  public void reset() {
    startMinimized.setSelected(PreferencesStore.getBoolean(My3sp.PREF_START_MINIMIZED, false));
  }

  public String getTabContext() {
    return "My3sp";
  }

  public Icon getTabIcon() {
    return null;
  }

  public String getTabTitle() {
    return "My3sp";
  }

  public String getTabToolTipText() {
    return "My3sp options.";
  }

  public int getTabMnemonic() {
    return 'p';
  }

  public Component getTabComponent() {
    return this;
  }

  /**
   * Always true, since a checkbox value cannot be invalid.
   */
  public boolean validateTab() {
    return true;
  }

  public void applyTab() {
    // Takes effect on the next first-time show of the frame, not on the current window.
    PreferencesStore.putBoolean(My3sp.PREF_START_MINIMIZED, startMinimized.isSelected());
  }

  public void tabSelected() {
  }

}
