/*
 * Builds a wizard page that offers two mutually exclusive choices for when keys are prompted for,
 * shown in a titled box beside an icon. The constructor lays out every widget once. The wizard
 * then reads the title, description and component through the WizardPage methods. The page holds
 * no other state; its apply and action handling do nothing, and validatePage never throws.
 */
package com.draredex.plugin.identity;

import com.draredex.core.ui.wizard.ValidationException;
import com.draredex.core.ui.wizard.WizardPage;
import com.sshtools.common.ui.IconWrapperPanel;
import com.sshtools.common.ui.ResourceIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AddIdentityOptionsPanel 
  extends JPanel
  implements ActionListener, WizardPage {
  
  // Constants
  static final String X_ICON = Messages.getString("AddIdentityOptionsPanel.icon");
  static final String PAGE_TITLE = new String(Messages.getString("AddIdentityOptionsPanel.title")); 
  static final String PAGE_DESCRIPTION = 
    new String(Messages.getString("AddIdentityOptionsPanel.description")); 

  JLabel labelPrompt = new JLabel(Messages.getString("AddIdentityOptionsPanel.promptForKeys.text")); 
  JRadioButton promptStart = 
    new JRadioButton(Messages.getString("AddIdentityOptionsPanel.promptForKeys.uponLaunch.text")); 
  JRadioButton promptFirst = 
    new JRadioButton(Messages.getString("AddIdentityOptionsPanel.promptForKeys.uponKeyFirstUse.text"));
  
  /**
   * Creates a new AddIdentityOptionsPanel object.
   */
  public AddIdentityOptionsPanel() {
    // Defaults for the GridBag layout
    Insets insets = new Insets(2, 2, 2, 2);
    // The wider left inset pushes the radio buttons 24 pixels right of the prompt label, so they
    // read as its options.
    Insets indentInsets = new Insets(2, 24, 2, 2);
    
    // Radio button
    ButtonGroup group = new ButtonGroup();
    // Sharing one ButtonGroup means that selecting either button deselects the other.
    group.add(promptStart);
    group.add(promptFirst);
    // This selection does not last: further down, the launch option is selected and this button is
    // disabled.
    promptFirst.setSelected(true);
    
    // SOUTH CONSTRAINTS
    GridBagConstraints c = new GridBagConstraints();
    // NONE fill with zero weight keeps each component at its preferred width, and the WEST anchor
    // left-aligns it.
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = insets;
    c.weightx = 0;
    
    // SOUTH
    JPanel south = new JPanel(new GridBagLayout());
    
    // Layout
    c.gridwidth = GridBagConstraints.REMAINDER;
    // Every component below is added with REMAINDER width, so each takes a full row and they stack
    // vertically.
    south.setBorder(BorderFactory.createTitledBorder(Messages.getString("AddIdentityOptionsPanel.borderTitle")));
    south.add(Box.createVerticalStrut(10), c);
    c.weightx = 0;
    south.add(labelPrompt, c);
    
    // Changing the insets affects only components added after this point, so the prompt label
    // keeps the plain 2-pixel inset while both buttons are indented.
    c.insets = indentInsets;    
    c.weightx = 0;
    
    // GENERAL OPTIONS
    promptStart.setSelected(true);
    // Selecting through the group already deselects the other button. Disabling it leaves launch
    // prompting as the only choice a user can make.
    promptFirst.setSelected(false);
    promptFirst.setEnabled(false);
    south.add(promptStart, c);
    south.add(promptFirst, c);
    south.add(Box.createVerticalStrut(10), c);
    
    
    // The icon is loaded relative to this class.
    IconWrapperPanel w =
      new IconWrapperPanel(
        new ResourceIcon(
          AddIdentityOptionsPanel.class,
          X_ICON),
        south);

    // Main Panel
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    // At NORTH of a BorderLayout the wrapper keeps its preferred height at the top, and any spare
    // vertical space stays empty below it.
    add(w, BorderLayout.NORTH);
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e) {
  }

  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#getPageComponent()
   */
  public Component getPageComponent() {
    // The panel itself is the page component, so the wizard shows this same instance.
    return this;
  }
  
  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#apply()
   */
  public void apply(){

  }
  
  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#validatePage()
   */
  public void validatePage() throws ValidationException {
  }

  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#getPageTitle()
   */
  public String getPageTitle() {
    return PAGE_TITLE;
  }

  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#getPageDescription()
   */
  public String getPageDescription() {
    return PAGE_DESCRIPTION;
  }

}
