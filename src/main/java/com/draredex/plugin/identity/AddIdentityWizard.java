/*
 * A dialog that adds an SSH identity through three wizard pages: key selection, passphrase and
 * options. finish turns the choices into a private key file and a SECSH public key file, then
 * stores them with a prompt.startup property through My3spIdentity. AddIdentityWizardPanel steps
 * through the pages in array order, builds the summary from the pages' current values and hands
 * Finish to the dialog. Cancel and a successful finish both dispose the dialog and then call
 * closed; a failed finish shows an error and leaves the dialog open.
 */
package com.draredex.plugin.identity;

import com.draredex.core.identity.My3spIdentity;
import com.draredex.core.ui.wizard.WizardPage;
import com.draredex.core.ui.wizard.WizardPanel;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.j2ssh.transport.publickey.SECSHPublicKeyFormat;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.transport.publickey.SshPublicKeyFile;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JDialog;

/**
 * Dialog that adds an identity: choose or generate a key, protect it with a passphrase, choose
 * when to be prompted, then name it.
 */
public abstract class AddIdentityWizard extends JDialog {
  AddIdentitySelectKeyPanel selectKey = new AddIdentitySelectKeyPanel();
  AddIdentityPassphrasePanel passphrase = new AddIdentityPassphrasePanel();
  AddIdentityOptionsPanel options = new AddIdentityOptionsPanel();

  public AddIdentityWizard() {
    setTitle("New Identity");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WizardWindowListener(this));
    getContentPane().add(new SizedWizardPanel(this,
        new WizardPage[] { selectKey, passphrase, options },
        "Welcome to the New Identity Wizard!",
        "Using this wizard you can create an identity: an SSH key that My3SP offers to the"
        + " systems you connect to.",
        new ResourceIcon(AddIdentityWizard.class, "wizard-medium.png"), new Dimension(490, 360)));
  }

  /**
   * Runs when the dialog closes, whether cancelled or finished.
   */
  public abstract void closed();

  /**
   * Stores the identity under the name given; a refused name keeps the wizard open.
   */
  void finish(String name) {
    try {
      SshPrivateKeyFile pkf = selectKey.getExistingFile();
      String phrase = passphrase.getPassphrase();
      SshPrivateKey key;
      if (pkf.isPassphraseProtected()) {
        // An existing protected key keeps its file; the passphrase entered must open it.
        key = pkf.toPrivateKey(phrase);
      } else {
        // An unprotected key is read without a passphrase. If a passphrase was typed, the key is
        // written into a new protected file in the same format; an empty passphrase keeps the
        // original file unchanged.
        key = pkf.toPrivateKey(null);
        if (phrase.length() > 0) {
          pkf = SshPrivateKeyFile.create(key, phrase, pkf.getFormat());
        }
      }
      // The public half is always written in SECSH format, whatever the format of the private key
      // file.
      SshPublicKeyFile pub = SshPublicKeyFile.create(key.getPublicKey(), new SECSHPublicKeyFormat());
      HashMap properties = new HashMap();
      // Stored as the string "true" or "false".
      properties.put("prompt.startup", String.valueOf(options.promptStart.isSelected()));
      // An exception thrown here or by any earlier step skips dispose and closed, so the user can
      // correct the entries and press Finish again.
      My3spIdentity.getInstance().addIdentity(name, pub, pkf, properties);
    } catch (Exception ex) {
      SshToolsApplicationPanel.showErrorMessage(this, "The identity could not be added!",
          "New Identity", ex);
      return;
    }
    dispose();
    closed();
  }

  class AddIdentityWizardPanel extends WizardPanel {

    AddIdentityWizardPanel(WizardPage[] pages, String title, String description, Icon icon,
                           Dimension dimension) {
      super(pages, title, description, icon, icon, dimension);
    }

    public WizardPage selectNextPage(WizardPage currentPage, int direction) {
      // Examples with three pages: leaving the welcome step gives null and 1, so i = -1 + 1 = 0,
      // the key page. Leaving the finish step gives null and -1, so i = 3 - 1 = 2, the options
      // page. Moving forward from the options page gives 2 + 1 = 3, which is out of range, so null
      // leads to the finish step.
      int i = currentPage == null ? (direction == 1 ? -1 : pages.length) : indexOf(currentPage);
      i += direction;
      return i >= 0 && i < pages.length ? pages[i] : null;
    }

    /**
     * Compares by reference, so only the page objects in this array are found; any other page
     * gives -1.
     */
    int indexOf(WizardPage page) {
      for (int i = 0; i < pages.length; i++) {
        if (pages[i] == page) {
          return i;
        }
      }
      return -1;
    }

    public void cancel() {
      dispose();
      closed();
    }

    public void finish(String name) {
      AddIdentityWizard.this.finish(name);
    }

    public String getSummary() {
      // Example: a new key with a passphrase and prompting on gives "A new <type> key of <bits>
      // bits, protected by a passphrase, prompted for when My3SP is launched.".
      return (selectKey.isNew() ? "A new " + selectKey.keytype.getSelectedItem() + " key of "
              + selectKey.keyBits() + " bits" : "The key in " + selectKey.filename.getText())
             + (passphrase.getPassphrase().length() > 0 ? ", protected by a passphrase" : ", without a passphrase")
             + (options.promptStart.isSelected() ? ", prompted for when My3SP is launched." : ".");
    }

    public String getFinishTitle() {
      return "Completing the New Identity Wizard";
    }

    public String getFinishDescription() {
      return "A new identity will be added with the following details";
    }

    public String getFinishNameDescription() {
      return "Please enter a name for this new identity";
    }

    public String getFinishName() {
      return "";
    }
  }
}
