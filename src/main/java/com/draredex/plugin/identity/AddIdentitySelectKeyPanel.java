/*
 * Builds a wizard page where the user either points to an existing private key file or asks for a
 * new DSA or RSA key pair, and turns that choice into an SshPrivateKeyFile. The panel registers
 * itself as a listener only on the Browse button, which opens a file chooser and copies the chosen
 * path into the filename field. validatePage does the real work: for an existing file it checks
 * the path and parses the file; otherwise it generates a key pair of the chosen type and size and
 * wraps its private key in a new key file. The result is kept in one field and read back through
 * getExistingFile, which stays null until validatePage first succeeds. isNew tells the caller
 * which branch applies.
 */
package com.draredex.plugin.identity;

import com.draredex.core.ui.wizard.ValidationException;
import com.draredex.core.ui.wizard.WizardPage;
import com.sshtools.common.ui.IconWrapperPanel;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.j2ssh.transport.AlgorithmNotSupportedException;
import com.sshtools.j2ssh.transport.publickey.InvalidSshKeyException;
import com.sshtools.j2ssh.transport.publickey.SshKeyPair;
import com.sshtools.j2ssh.transport.publickey.SshKeyPairFactory;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.transport.publickey.SshtoolsPrivateKeyFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AddIdentitySelectKeyPanel 
  extends JPanel
  implements ActionListener, WizardPage {
  
  // Constants
  static final String X_ICON = Messages.getString("AddIdentitySelectKeyPanel.icon");
  static final String PAGE_TITLE = new String(Messages.getString("AddIdentitySelectKeyPanel.title")); 
  static final String PAGE_DESCRIPTION = 
    new String(Messages.getString("AddIdentitySelectKeyPanel.description") + Messages.getString("AddIdentitySelectKeyPanel.description2")); 

  /**
   * Set only by validatePage: either parsed from the chosen file or created from a freshly
   * generated key.
   */
  private SshPrivateKeyFile pkf;
  protected JTextField filename = new JTextField();
  protected JButton browse = new JButton(Messages.getString("AddIdentitySelectKeyPanel.browse.text"));
  /**
   * The combo boxes show these strings. validatePage and keyBits compare the selected type with
   * "DSA" and parse the selected size as an int, so the entries must keep this form.
   */
  protected Object[] types = new Object[]{"DSA", "RSA"};
  protected Object[] sizes = new Object[]{"2048", "1024"};
  protected JComboBox keytype = new JComboBox(types);
  protected JComboBox keysize = new JComboBox(sizes);
  protected JRadioButton generateNewKey = new JRadioButton(Messages.getString("AddIdentitySelectKeyPanel.generateNewKey.text")); 
  protected JRadioButton useExisting = new JRadioButton(Messages.getString("AddIdentitySelectKeyPanel.useExistingKey.text"));

  /**
   * Creates a new AddIdentitySelectKeyPanel object.
   */
  public AddIdentitySelectKeyPanel() {
    // Radio buttons
    ButtonGroup group = new ButtonGroup();
    group.add(useExisting);
    group.add(generateNewKey);
    // The group keeps exactly one mode selected. Existing-file mode starts selected, so
    // validatePage takes that branch unless the user switches.
    useExisting.setSelected(true);
    
    // Defaults for the GridBag layout
    Insets insets = new Insets(2, 2, 2, 2);
    // The wider left inset indents the labels under each radio button so they appear to belong to
    // it.
    Insets indentInsets = new Insets(2, 24, 2, 2);
    
    // SOUTH CONSTRAINTS
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = insets;
    c.weightx = 0;
    
    // SOUTH
    JPanel south = new JPanel(new GridBagLayout());
    
    // REMAINDER gives the strut, and then the radio button, a whole row each.
    c.gridwidth = GridBagConstraints.REMAINDER;
    south.setBorder(BorderFactory.createTitledBorder(Messages.getString("AddIdentitySelectKeyPanel.borderTitle")));
    south.add(Box.createVerticalStrut(10), c);
    
    // USE EXISTING KEY
    south.add(useExisting, c);
    c.insets = indentInsets;
    // The filename row has three cells: the label (width 1), the text field (RELATIVE, next to
    // last, weight 1 so it takes spare width) and Browse (REMAINDER, which ends the row).
    c.gridwidth = 1;
    c.weightx = 0;
    JLabel label = new JLabel(Messages.getString("AddIdentitySelectKeyPanel.filename.text"));
    // setLabelFor ties the label to the text field, which Swing uses for mnemonics and
    // accessibility.
    label.setLabelFor(filename);
    south.add(label, c);
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.weightx = 1;
    // The insets go back to normal after the label, so only the label carries the indent.
    c.insets = insets;
    south.add(filename, c);
    c.weightx = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    south.add(browse, c);
    // This is the only component the panel listens to, so actionPerformed always handles a Browse
    // press.
    browse.addActionListener(this);
    
    south.add(Box.createVerticalStrut(10), c);

    // GENERATE NEW KEY
    south.add(generateNewKey, c);
    c.insets = indentInsets;
    c.gridwidth = 1;
    south.add(new JLabel(Messages.getString("AddIdentitySelectKeyPanel.keyType.text")), c);
    c.insets = insets;
    c.gridwidth = GridBagConstraints.RELATIVE;
    south.add(keytype, c);
    c.gridwidth = GridBagConstraints.REMAINDER;    
    // The 30-pixel strut fills the REMAINDER cell that the Browse button occupies in the filename
    // row.
    south.add(Box.createHorizontalStrut(30), c);
    
    c.insets = indentInsets;
    c.gridwidth = 1;
    south.add(new JLabel(Messages.getString("AddIdentitySelectKeyPanel.size.text")), c);
    c.insets = insets;
    c.gridwidth = GridBagConstraints.RELATIVE;
    south.add(keysize, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    south.add(Box.createHorizontalStrut(30), c); 
    south.add(Box.createVerticalStrut(10), c);
        
    IconWrapperPanel w =
      new IconWrapperPanel(
        new ResourceIcon(
          AddIdentitySelectKeyPanel.class,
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
    // The chooser opens in the user's home directory. If the field is non-blank, that file is
    // preselected instead.
    JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
    
    // Text that is blank or only whitespace counts as no file; a non-blank value is passed on
    // untrimmed.
    if (!filename.getText().trim().equals("")) {
      chooser.setSelectedFile(new File(filename.getText()));
    }

    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(false);
    // Cancelling or closing the dialog leaves the field unchanged; only an approved choice
    // replaces it with the absolute path.
    if (chooser.showDialog(this, Messages.getString("AddIdentitySelectKeyPanel.chooser.title")) == JFileChooser.APPROVE_OPTION) {
      filename.setText(chooser.getSelectedFile().getAbsolutePath());
    }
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
   * @see com.draredex.core.ui.wizard.WizardPage#validatePage()
   */
  public void validatePage() throws ValidationException {
    // Existing-key branch. The checks run in order, each with its own message: blank name, then
    // missing file, then a parse failure.
    if(useExisting.isSelected()) {
      if(filename.getText().trim().equals(""))
        throw new ValidationException(Messages.getString("AddIdentitySelectKeyPanel.validate.error.noFileProvided"));
      
      File f = new File(filename.getText());
      if(!f.exists())
        throw new ValidationException(
            MessageFormat.format(Messages.getString("AddIdentitySelectKeyPanel.validate.error.fileDoesNotExist.text"),
                                 filename.getText()));
      try {
          // Any IOException from parsing is rethrown as a ValidationException that carries the
          // same message.
          pkf = SshPrivateKeyFile.parse(f);
      } catch (IOException e) {
          throw new ValidationException(e.getMessage());
      }
    } else {
        try {
            SshKeyPair pair;
            // Any type other than "DSA" maps to ssh-rsa. If the factory cannot supply the
            // algorithm, the outer catch reports the chosen type.
            if(keytype.getSelectedItem().toString().equals("DSA"))
                pair = 
                    SshKeyPairFactory.newInstance(
                            "ssh-dss");    
            else 
                pair = 
                    SshKeyPairFactory.newInstance(
                            "ssh-rsa");
            // Example: RSA with size 2048 generates a 2048-bit pair, while DSA generates 1024 bits
            // whatever the size combo shows.
            pair.generate(keyBits());
            
            try {
                // The new key file is created with a null passphrase in the SSHTools format; no
                // passphrase is applied on this page.
                pkf = 
                    SshPrivateKeyFile.create(
                            pair.getPrivateKey(),
                            null,
                            new SshtoolsPrivateKeyFormat());
          } catch (InvalidSshKeyException e) {
              // An InvalidSshKeyException from creating the file becomes a ValidationException
              // with a fixed message, and the exception's own detail is not passed on.
              throw new ValidationException(
                Messages.getString("AddIdentitySelectKeyPanel.validatet.error.failedToCreateFile"));
          }
        } catch (AlgorithmNotSupportedException e) {
           throw new ValidationException(
                MessageFormat.format(Messages.getString("AddIdentitySelectKeyPanel.validate.error.keyTypeNotSupported"),
                                     keytype.getSelectedItem()));
        }
        
    }
  }

  /**
   * The size of a new key: an ssh-dss key is 1024 bits (J2SSH signs it with SHA-1); RSA takes the
   * size combo's.
   */
  int keyBits() {
    // The size combo holds strings, hence the cast before Integer.parseInt; choosing RSA with
    // "1024" returns 1024.
    return keytype.getSelectedItem().equals("DSA") ? 1024 : Integer.parseInt((String) keysize.getSelectedItem());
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
  
  /**
   * Is the intention to create a new key.
   * 
   * @return true if a new key is to be generated
   */
  public boolean isNew() {
    // Reads the radio button as it is now, not as it was at the last validatePage.
    return generateNewKey.isSelected();
  }
  
  /**
   * If using an existing key file, returns the <code>SshPrivateKeyFile</code>.
   * 
   * @return SshPrivateKeyFile
   */
  public SshPrivateKeyFile getExistingFile() {
    // Returns whatever the most recent successful validatePage stored, which is the generated
    // key's file in new-key mode.
    return pkf;
  }
}
