/*
 * Builds a wizard page with two password fields, where a passphrase is typed once and then again
 * to confirm it. validatePage throws a ValidationException unless both fields hold exactly the
 * same characters. After that check, getPassphrase hands back the first field's text. The layout
 * is made once in the constructor: a titled box of label-and-field rows, wrapped with an icon and
 * pinned to the top of the panel.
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
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class AddIdentityPassphrasePanel 
  extends JPanel
  implements ActionListener, WizardPage {
  
  // Constants
  static final String X_ICON = Messages.getString("AddIdentityPassphrasePanel.icon");
  static final String PAGE_TITLE = new String(Messages.getString("AddIdentityPassphrasePanel.title")); 
  static final String PAGE_DESCRIPTION = 
    new String(Messages.getString("AddIdentityPassphrasePanel.description")); 

  JLabel labelPassphrase = new JLabel(Messages.getString("AddIdentityPassphrasePanel.enterPassphrase.text")); 
  JLabel labelConfirm = new JLabel(Messages.getString("AddIdentityPassphrasePanel.confirmPassphrase.text"));
  JPasswordField pwd = new JPasswordField();
  JPasswordField pwd2 = new JPasswordField();
  
  /**
   * Creates a new AddIdentityPassphrasePanel object.
   */
  public AddIdentityPassphrasePanel() {
    // Defaults for the GridBag layout
    Insets insets = new Insets(2, 2, 2, 2);
    
    // SOUTH CONSTRAINTS
    GridBagConstraints c = new GridBagConstraints();
    // HORIZONTAL fill lets each password field stretch across the width of its cell.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = insets;
    c.weightx = 0;
    
    // SOUTH
    JPanel south = new JPanel(new GridBagLayout());
    
    // Layout
    c.gridwidth = GridBagConstraints.REMAINDER;
    south.setBorder(BorderFactory.createTitledBorder(Messages.getString("AddIdentityPassphrasePanel.borderTitle")));
    south.add(Box.createVerticalStrut(10), c);
    
    // Passphrase
    c.gridwidth = 1;
    // Each row is a label with width 1 and zero weight, followed by a field that ends the row with
    // REMAINDER and weight 1, so all extra width goes to the field.
    c.weightx = 0;
    south.add(labelPassphrase, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1;
    c.insets = insets;
    south.add(pwd, c);
    
    // Confirm passphrase
    c.gridwidth = 1;
    c.weightx = 0;
    south.add(labelConfirm, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1;
    c.insets = insets;
    south.add(pwd2, c);    
    
    // The constraints still hold REMAINDER from the last row, so the strut gets a row of its own
    // and pads the bottom of the box by 10 pixels.
    south.add(Box.createVerticalStrut(10), c);
    
    IconWrapperPanel w =
      new IconWrapperPanel(
        new ResourceIcon(
          AddIdentityPassphrasePanel.class,
          X_ICON),
        south);

    // Main Panel
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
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
    return this;
  }
  
  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#apply()
   */
  public void apply(){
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
  
  /* (non-Javadoc)
   * @see com.draredex.core.ui.wizard.WizardPage#validatePage()
   */
  public void validatePage() throws ValidationException {
    // Arrays.equals compares the two char arrays element by element. For example, abc against abd
    // throws, while abc against abc passes. Two empty fields are equal, so an empty passphrase is
    // accepted.
    if(!Arrays.equals(pwd.getPassword(), pwd2.getPassword()))
      throw new ValidationException(Messages.getString("AddIdentityPassphrasePanel.validate.error.passphrasesDontMatch.text"));
  }
  
  /**
   * Get the passphrase entered, or an empty string for no password.
   * 
   * @return passphrase
   */
  public String getPassphrase() {
    // Only the first field is read; after a successful validatePage it matches the confirmation
    // field. An empty field yields an empty string.
    return new String(pwd.getPassword());
  }

}
