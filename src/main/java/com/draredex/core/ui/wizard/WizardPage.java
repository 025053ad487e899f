package com.draredex.core.ui.wizard;

import java.awt.Component;

/**
 * One step of a WizardPanel.
 */
public interface WizardPage {

  public Component getPageComponent();

  public String getPageTitle();

  public String getPageDescription();

  /**
   * Called before the wizard moves forward from this page.
   */
  public void validatePage() throws ValidationException;

  public void apply();
}
