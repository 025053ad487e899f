/*
 * Wizard panel that keeps its parent's preferred height but fixes its preferred width at 490
 * pixels.
 */
package com.draredex.plugin.identity;

import com.draredex.core.ui.wizard.WizardPage;

import java.awt.Dimension;

import javax.swing.Icon;

class SizedWizardPanel extends AddIdentityWizard.AddIdentityWizardPanel {
 
  private final AddIdentityWizard wizard;

  SizedWizardPanel(AddIdentityWizard wizard, WizardPage[] pages, String title, 
                   String description, Icon icon, Dimension dimension) {
      // The qualified super call supplies the enclosing wizard instance that the inner superclass
      // needs.
      wizard.super(pages, title, description, icon, dimension);
      this.wizard = wizard;
      
  }



  public Dimension getPreferredSize() {
      return new Dimension(490, super.getPreferredSize().height);
  }

}
