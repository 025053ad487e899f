/*
 * Contract for a tab: its icons, component and title, plus the tab panel that controls it.
 */
package com.draredex.core.tabs;

import com.draredex.core.ui.tab.My3spTabPanel;

import java.awt.Component;

import javax.swing.Icon;

public interface My3spTab {
  
  public Icon getIcon();
  public Icon getHighlightIcon();
  public Component getComponent();
  public String getTitle();
  
  public void setControllingTab(My3spTabPanel tabPanel);
  
}
