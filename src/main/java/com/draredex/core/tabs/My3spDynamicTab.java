package com.draredex.core.tabs;

/**
 * Adds show and hide hooks to My3spTab for tabs that can appear or disappear.
 */
public interface My3spDynamicTab extends My3spTab {


  /**
   * Dynamic tabs will be called when they can be made visible.
   */
  public void showTab();

  /**
   * Dynamic tabs will be called when they can be made invisible.
   */
  public void hideTab();


}
