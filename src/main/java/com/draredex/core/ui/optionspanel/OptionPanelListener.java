package com.draredex.core.ui.optionspanel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The mouse listener of one option item: it highlights the item while the pointer is over it.
 * Callers override mouseClicked to carry out the option.
 */
public class OptionPanelListener extends MouseAdapter {
  static final Color HIGHLIGHT = new Color(255, 204, 0);
  private OptionPanelItem item;
  private Color old;

  public OptionPanelListener(OptionPanelItem item) {
    this.item = item;
  }

  public void mouseEntered(MouseEvent e) {
    old = item.getForeground();
    item.setForeground(HIGHLIGHT);
  }

  public void mouseExited(MouseEvent e) {
    item.setForeground(old);
  }
}
