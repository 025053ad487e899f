/*
 * A ListItem that returns the text and the two icons it was built with; toString also returns the
 * text, so default renderings and string lookups show the same label.
 */
package com.draredex.core.ui.listview;

import javax.swing.Icon;

public class DefaultListItem implements ListItem {
  private String text;
  private Icon icon;
  private Icon selectedIcon;

  public DefaultListItem(String text, Icon icon, Icon selectedIcon) {
    this.text = text;
    this.icon = icon;
    this.selectedIcon = selectedIcon;
  }

  public String getText() {
    return text;
  }

  public Icon getIcon() {
    return icon;
  }

  public Icon getSelectedIcon() {
    return selectedIcon;
  }

  public String toString() {
    return text;
  }
}
