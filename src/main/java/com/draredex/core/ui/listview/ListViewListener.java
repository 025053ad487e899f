package com.draredex.core.ui.listview;

import java.awt.event.MouseEvent;

/**
 * Told of the mouse gestures made on a ListView's items.
 */
public interface ListViewListener {

  public void onSingleClick();

  public void onDoubleClick();

  public void onPopupTrigger(MouseEvent e);
}
