/*
 * Describes a registered tab: its name, description, implementing class, a visibility flag and a
 * preferred index. My3spTabOptions flips the flag and reorders the registrations; index stays 0
 * until setPreferredIndex is called.
 */
package com.draredex.core.tabs;

public class My3spTabRegistration {
  String name;
  String description;
  Class cls;
  boolean visible;
  int index;

  public My3spTabRegistration(String name, String description, Class cls, boolean visible) {
    this.name = name;
    this.description = description;
    this.cls = cls;
    this.visible = visible;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Class getImplementationClass() {
    return cls;
  }

  public boolean isVisible() {
    return visible;
  }

  public int getIndex() {
    return index;
  }

  public void setPreferredIndex(int idx) {
    index = idx;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * JList displays registrations through this, so the name is what appears in the list.
   */
  public String toString() {
    return name;
  }
}
