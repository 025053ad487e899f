package com.draredex.core.ui.listview;

import javax.swing.Icon;

/**
 * One entry of a ListView, identified by its text.
 */
public interface ListItem {

  public String getText();

  public Icon getIcon();

  public Icon getSelectedIcon();
}
