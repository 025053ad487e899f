/*
 * Callback with no arguments, fired when the set of tabs changes.
 */
package com.draredex.core.tabs;

public interface My3spTabChangeListener {
  public void tabsChanged();
}
