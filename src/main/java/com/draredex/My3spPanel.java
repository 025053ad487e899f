/*
 * Main panel that wraps a My3spTabPanel in a white bordered layout. It adds no extra connection
 * tabs, hides the New Window action and the tool bar, reports itself as never connected and allows
 * closing at any time.
 */
package com.draredex;

import com.draredex.core.ui.tab.My3spTabPanel;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplication;
import com.sshtools.common.ui.SshToolsApplicationException;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.SshToolsConnectionTab;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

public class My3spPanel
    extends SshToolsApplicationPanel {

  JPanel my3sp;
  My3spTabPanel tabs;
  /**
   * Empty rather than null, so callers get an array with no extra connection tabs.
   */
  SshToolsConnectionTab[] additionalTabs = new SshToolsConnectionTab[0];

  public My3spPanel() {
    setLayout(new BorderLayout());
    setBackground(Color.white);

    my3sp = new JPanel(new BorderLayout());
    tabs = new My3spTabPanel();
    my3sp.add(tabs, BorderLayout.CENTER);
    add(my3sp, BorderLayout.CENTER);
    setPreferredSize(new Dimension(280, 420));
  }

  public void init(SshToolsApplication app)
      throws SshToolsApplicationException {
    // The superclass is initialised before the tab panel so the application is registered on this
    // panel first.
    super.init(app);
    tabs.init(app);
  }

  public ResourceIcon getIcon() {
    return My3sp.MY3SP_SMALL_ICON;
  }

  public SshToolsConnectionTab[] getAdditionalConnectionTabs() {
    return additionalTabs;
  }

  /**
   * Hides the New Window action and the whole tool bar for this panel.
   */
  public void setAvailableActions() {
    setActionVisible("New Window", false);
    setToolBarVisible(false);
  }

  /**
   * Always false, because this panel holds no connection of its own.
   */
  public boolean isConnected() {
    return false;
  }

  public void close() {
  }

  public boolean canClose() {
    return true;
  }

}
