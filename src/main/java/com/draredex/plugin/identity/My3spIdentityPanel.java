/*
 * Shows the user's identities as a tab whose list mirrors the add and remove callbacks of the
 * My3spIdentity singleton. Each added identity can have its private key unlocked and put into a
 * KeyStore, which an SSH agent socket listener serves. The panel starts that listener on the first
 * addition and again after it stops. User actions, such as the popup's delete and rename and the
 * option panel's new-identity wizard, go back to My3spIdentity rather than editing the list
 * directly. A finished synchronization reloads the identities.
 */
package com.draredex.plugin.identity;

import com.draredex.My3sp;
import com.draredex.core.identity.Identity;
import com.draredex.core.identity.My3spIdentity;
import com.draredex.core.identity.My3spIdentityListener;
import com.draredex.core.sync.SynchronizerListener;
import com.draredex.core.tabs.My3spTab;
import com.draredex.core.ui.listview.DefaultListItem;
import com.draredex.core.ui.listview.ListItem;
import com.draredex.core.ui.listview.ListView;
import com.draredex.core.ui.listview.ListViewListener;
import com.draredex.core.ui.optionspanel.OptionPanel;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.draredex.core.ui.optionspanel.OptionPanelListener;
import com.draredex.core.ui.tab.My3spTabPanel;
import com.sshtools.common.authentication.PassphraseDialog;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.ui.UIUtil;
import com.sshtools.j2ssh.agent.AgentNotAvailableException;
import com.sshtools.j2ssh.agent.KeyConstraints;
import com.sshtools.j2ssh.agent.KeyStore;
import com.sshtools.j2ssh.agent.SshAgentSocketListener;
import com.sshtools.j2ssh.transport.publickey.InvalidSshKeyException;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.util.StartStopState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class My3spIdentityPanel extends JPanel
    implements My3spTab, ListViewListener, SynchronizerListener {
  /**
   * Preference key for the new-identity wizard's bounds, written when the wizard closes and read
   * before it is shown.
   */
  static final String PREF_NEW_IDENTITY_WIZARD_FRAME_GEOMETRY = "my3sp.identity.newIdentityWizard.frameGeometry";

  /**
   * The logger
   */
  private static Log log = LogFactory.getLog(My3spIdentityPanel.class);

  /**
   * Built at field initialization, before jbInit runs, so buildPopupMenu can attach it to a menu
   * item.
   */
  private DeleteIdentityAction deleteidentityaction = new
      DeleteIdentityAction(this);

  private RenameIdentityAction renameidentityaction = new
      RenameIdentityAction(this);

  private MouseListener popupListener;

  private JPopupMenu identitypopup = new JPopupMenu();

  BorderLayout borderLayout1 = new BorderLayout();

  JPanel panelWest = new JPanel();

  JPanel panelNorth = new JPanel(new BorderLayout());

  JPanel panelEast = new JPanel();

  JLabel addIdentity = new JLabel();

  ListView listview = new ListView();

  ResourceIcon icon = new ResourceIcon(My3spIdentityPanel.class,
                                       Messages.getString(
      "My3spIdentityPanel.tab.icon"));

  ResourceIcon iconHighlight = new ResourceIcon(My3spIdentityPanel.class,
      Messages.getString("My3spIdentityPanel.tab.highlightedIcon"));

  ResourceIcon identity = new ResourceIcon(My3spIdentityPanel.class,
                                           Messages.getString(
                                               "My3spIdentityPanel.item.icon"));

  ResourceIcon identityselected = new ResourceIcon(My3spIdentityPanel.class,
      Messages.getString("My3spIdentityPanel.item.selectedIcon"));

  GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Null until the first identity is added; startupAgent replaces it once it reports STOPPED.
   */
  SshAgentSocketListener agent = null;

  /**
   * One store shared by every listener startupAgent creates, so keys added earlier are still
   * served after the agent is started again.
   */
  KeyStore keystore = new KeyStore();

  /**
   * Set only through setControllingTab and used there to reach its synchronizer.
   */
  My3spTabPanel controllingTab;

  /**
   * Any exception from jbInit is printed and swallowed, which leaves a partly built panel; the
   * list view listener is then never registered.
   */
  public My3spIdentityPanel() {
    try {
      jbInit();
      listview.addListViewListener(this);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Icon getIcon() {
    return icon;
  }

  public Icon getHighlightIcon() {
    return iconHighlight;
  }

  public String getTitle() {
    return Messages.getString("My3spIdentityPanel.title");
  }

  public Component getComponent() {
    return this;
  }

  public void setControllingTab(My3spTabPanel panel) {
    this.controllingTab = panel;
    // With no synchronizer the path is not registered, so synchronizeComplete is never called and
    // the list refreshes only through identity callbacks.
    if (controllingTab.getSyncronizer() != null) {
      controllingTab.getSyncronizer().registerPath("My Identity");
      controllingTab.getSyncronizer().addSynchronizerListener(this);
    }
  }

  /* ----------------------------------------------------------------------------------------------------------- */

  //  Component initialization
  void jbInit() throws Exception {

    // The title header goes north, the list in the centre and empty white panels at the sides;
    // createOptionsPanel adds the option bar to the south.
    setBackground(Color.white);
    setLayout(borderLayout1);

    JPanel panel = new JPanel();
    panel.setBackground(Color.white);
    panelNorth.add(panel, BorderLayout.NORTH);
    JLabel label = new JLabel(Messages.getString(
        "My3spIdentityPanel.title.text"));
    label.setFont(new Font("Dialog", Font.BOLD, 14));
    panelNorth.add(label, BorderLayout.CENTER);
    JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
    panelNorth.add(separator, BorderLayout.SOUTH);

    panelWest.setBackground(Color.white);
    panelEast.setBackground(Color.white);
    panelNorth.setBackground(Color.white);

    add(panelWest, java.awt.BorderLayout.WEST);
    add(panelNorth, java.awt.BorderLayout.NORTH);
    add(panelEast, java.awt.BorderLayout.EAST);
    add(listview, java.awt.BorderLayout.CENTER);

    // The listener is registered on the application-wide singleton, so identity changes made
    // anywhere reach this panel's list.
    My3spIdentity.getInstance().addIdentityListener(new My3spIdentityListener() {
      public void onAddIdentity(String name) {
        // The identity is looked up by the name just reported and used without a null check.
        Identity id = My3spIdentity.getInstance().getIdentity(name);

        //  Start the ssh agent if its not already running. This is so we can put
        //  the users key into the agent
        try {
          startupAgent();
        }
        catch (Exception ex) {
          // An agent failure is reported but does not stop the method: the key is still loaded
          // into the keystore and the list item still added.
          SshToolsApplicationPanel.showErrorMessage(
              My3spIdentityPanel.this,
              Messages.getString(
                  "My3spIdentityPanel.error.agentListenerFailedToStart.text"),
              Messages.getString(
                  "My3spIdentityPanel.error.agentListenerFailedToStart.title"),
              ex);
        }

        //The prompt starting up option allows the user to add as few or as many
        //keys to the agent as they want
        if (id.getApplicationPropertyBoolean("prompt.startup", true)) {
          SshPrivateKey key = null;
          if (id.isPassphraseProtected()) {
            //Try 3 times to get the right passphrase
            for (int i = 0; i < 3; ++i) {
              try {
                PassphraseDialog dialog =
                    new PassphraseDialog( (Frame) SwingUtilities.getAncestorOfClass(
                    Frame.class, My3spIdentityPanel.this),
                                         id.getName());
                dialog.setVisible(true);

                //If the user cancelled then return
                if (dialog.isCancelled()) {
                  // Cancelling returns before the list item is added, so this identity does not
                  // appear in the list.
                  return;
                }

                //Try and get our private key, this may fail because of incorrect
                //passphrase. If it does try again
                key = id.getPrivateKey(new String(dialog.getPassphrase()));
                break;
              }
              catch (InvalidSshKeyException ex2) {
              }
            }
          }
          else { //Unprotected
            try {
              // Unprotected keys are read with a null passphrase; a failure here also leaves the
              // key null and shows the same message as repeated bad passphrases.
              key = id.getPrivateKey(null);

            }
            catch (InvalidSshKeyException ex1) {
            }
          }

          // A null key returns early, so the identity is neither put into the agent nor shown in
          // the list.
          if (key == null) {
            JOptionPane.showMessageDialog(My3spIdentityPanel.this,
                                          Messages.getString(
                "My3spIdentityPanel.error.toManyBadPassphraseAttempts.text"));
            return;
          }

          //  Add it to the agent
          try {
            // Uses default key constraints; a failure is reported, and the list item is still
            // added below.
            keystore.addKey(key, key.getPublicKey(), id.getDescription(),
                            new
                            KeyConstraints());
          }
          catch (Exception ex) {
            SshToolsApplicationPanel.showErrorMessage(My3spIdentityPanel.this,
                Messages.getString(
                "My3spIdentityPanel.error.identityCouldNotBeAdded.text"),
                Messages.getString(
                "My3spIdentityPanel.error.identityCouldNotBeAdded.title"), ex);
          }

        }

        // The identity name is the item's text, and onRemoveIdentity and both actions find it by
        // that text.
        listview.addListItem(new DefaultListItem(id.getName(), identity,
                                                 identityselected));
      }

      public void onRemoveIdentity(String name) {
        listview.removeListItem(name);
      }
    });

    createOptionsPanel();
    buildPopupMenu();
  }

//-----------------------------------------------------------------------------------
  protected void refreshListView() {
    //Clear all items and then reload the identities, which re-adds them
    listview.clear();
    // Only RenameIdentityAction calls this, so the item under the old name disappears after a
    // rename.
    My3spIdentity.getInstance().loadIdentity();
  }

  protected void buildPopupMenu() {

    // Delete comes first and rename second; both act on whatever list item is selected when they
    // fire.
    identitypopup.setFont(My3sp.MY3SP_FONT);

    JMenuItem mi = new JMenuItem();
    mi.setAction(deleteidentityaction);
    identitypopup.add(mi);
    mi = new JMenuItem();
    mi.setAction(renameidentityaction);
    identitypopup.add(mi);
  }

  private void createOptionsPanel() {
    // The option bar offers a single entry, which opens the new-identity wizard.
    Vector items = new Vector();
    ResourceIcon largeIcon = new ResourceIcon(My3spIdentityPanel.class,
        Messages.getString("My3spIdentityPanel.largeIcon"));

    OptionPanelItem item1 = new OptionPanelItem(OptionPanel.
                                                ROUND_YELLOW_BUTON_16x16,
                                                Messages.getString(
        "My3spIdentityPanel.option.createNewIdentity.text"));
    item1.addMouseListener(new OptionPanelListener(item1) {

      public void mouseClicked(MouseEvent e) {
        //The add new identity stores its frame geometry in the preferences
        AddIdentityWizard wizard = new AddIdentityWizard() {
          public void closed() {
            PreferencesStore.putRectangle(
                My3spIdentityPanel.PREF_NEW_IDENTITY_WIZARD_FRAME_GEOMETRY,
                getBounds());
          }
        };

        // Null default: with no saved bounds the wizard is centred instead.
        Rectangle dialogBounds = PreferencesStore.getRectangle(
            My3spIdentityPanel.PREF_NEW_IDENTITY_WIZARD_FRAME_GEOMETRY, null);

        if (dialogBounds != null) {
          wizard.setBounds(dialogBounds);
        }
        else {
          UIUtil.positionComponent(SwingConstants.CENTER, wizard);
        }

        wizard.pack();
        // A fresh wizard is built on each click, so separate clicks can open more than one at a
        // time.
        wizard.setResizable(false);
        wizard.setVisible(true);
      }
    });
    items.add(item1);

    // Added to the south after jbInit has filled the other regions of the border layout.
    add(new OptionPanel(items, largeIcon, OptionPanel.DARK_BLUE),
        java.awt.BorderLayout.SOUTH);

  }

  private void startupAgent() throws AgentNotAvailableException, IOException {
    // Only a missing or stopped listener gets replaced. Any other state keeps the running
    // listener, so repeated identity additions never start a second agent.
    if ( (agent == null) || (agent.getState().getValue() == StartStopState.STOPPED)) {
      log.info("Starting up the My3SP agent");
      // The address is localhost plus the port from configureNewLocation; a port of 5555, for
      // example, gives "localhost:5555". The same string is passed to the listener and published
      // in the system property.
      String path = "localhost:" +
          String.valueOf(SshAgentSocketListener.configureNewLocation());
      agent = new SshAgentSocketListener(path, keystore);
      agent.start();
      // My3spProfiles.establishConnection finds the agent through this property.
      System.setProperty("sshtools.agent", path);
    }
  }

  /**
   * Method from ListViewListener
   */
  public void onSingleClick() {

  }

  /**
   * Method from ListViewListener
   */
  public void onDoubleClick() {

  }

  /**
   * Method from ListViewListener when a pop up trigger event occurs
   */
  public void onPopupTrigger(MouseEvent e) {
    // The instanceof test also rejects null, so the menu shows only while an item is selected;
    // each action checks the selection again when it runs.
    if ( (listview.getSelectedItem() != null)
        && (listview.getSelectedItem() instanceof ListItem)) {
      identitypopup.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  /**
   * Method from ListViewListener when a rename trigger event occurs
   */
  public void onRename(String oldName, String newName) {
  }

  //--------------------------------------
  //
  //  Implementation of SynchronizerListener
  //
  //--------------------------------------
  public void synchronizeComplete() {
    // Unlike refreshListView, the list is not cleared before identities are reloaded.
    log.debug("Synchronize complete, refreshing identities");
    My3spIdentity.getInstance().loadIdentity();
  }

  public void synchronizeStarted() {
  }

  //----------------------------------
  //
  //  Static Inner Class
  //
  //----------------------------------
  static class DeleteIdentityAction extends AbstractAction {

    /**
     * The panel whose list view supplies the selected identity.
     */
    private final My3spIdentityPanel owner;

    /**
     * Label, mnemonic, icon, tooltip, accelerator and long description all come from the message
     * bundle.
     */
    public DeleteIdentityAction(My3spIdentityPanel panel) {
      this.owner = panel;
      putValue(NAME,
               Messages.getString("My3spIdentityPanel.action.deleteIdentity.name"));
      putValue(MNEMONIC_KEY,
               UIUtil.parseMnemonicString(Messages.getString(
          "My3spIdentityPanel.action.deleteIdentity.mnemonic")));
      putValue(SMALL_ICON,
               new ResourceIcon(My3spIdentityPanel.class,
                                Messages.getString(
          "My3spIdentityPanel.action.deleteIdentity.icon")));
      putValue(SHORT_DESCRIPTION,
               Messages.getString(
          "My3spIdentityPanel.action.deleteIdentity.shortDescription"));
      putValue(ACCELERATOR_KEY,
               UIUtil.parseAcceleratorString(Messages.getString(
          "My3spIdentityPanel.action.deleteIdentity.accelerator")));
      putValue(LONG_DESCRIPTION,
               Messages.getString(
          "My3spIdentityPanel.action.deleteIdentity.longDescription"));
    }

    public void actionPerformed(ActionEvent evt) {
      // Null fails the instanceof test, so with no selection nothing happens.
      if (owner.listview.getSelectedItem() instanceof ListItem) {
        ListItem item = owner.listview.getSelectedItem();
        try {
          //Display a confirmation
          String message = new String(java.text.MessageFormat.format(
              Messages.getString(
              "My3spIdentityPanel.action.deleteIdentity.confirm.text"),
              item.getText()));
          String title = new String(Messages.getString(
              "My3spIdentityPanel.action.deleteIdentity.confirm.title"));
          int response = JOptionPane.showConfirmDialog(owner, message, title,
              JOptionPane.YES_NO_OPTION);
          if (response == JOptionPane.YES_OPTION) {
            // No list item is removed here; the list changes only through the onRemoveIdentity
            // callback registered in jbInit.
            My3spIdentity.getInstance().removeIdentity(item.getText());
          }
        }
        catch (Exception ex) {
          // Any exception, including one from building the confirmation text, is shown with the
          // identity name in the message.
          SshToolsApplicationPanel.showErrorMessage(owner,
              java.text.MessageFormat.format(Messages.getString(
              "My3spIdentityPanel.action.deleteIdentity.error.couldNotRemove.text"),
                                             item.getText()),
              Messages.getString(
              "My3spIdentityPanel.action.deleteIdentity.error.couldNotRemove.title"),
              ex);
        }
      }
    }
  }

  static class RenameIdentityAction extends AbstractAction {
    private final My3spIdentityPanel owner;

    /**
     * Sets the same six display properties as the delete action, from rename keys in the bundle.
     */
    public RenameIdentityAction(My3spIdentityPanel panel) {
      this.owner = panel;
      putValue(NAME,
               Messages.getString(
          "My3spIdentityPanel.action.renameIdentity.name"));
      putValue(MNEMONIC_KEY,
               UIUtil.parseMnemonicString(Messages.getString(
          "My3spIdentityPanel.action.renameIdentity.mnemonic")));
      putValue(SMALL_ICON,
               new ResourceIcon(My3spIdentityPanel.class,
                                Messages.getString(
          "My3spIdentityPanel.action.renameIdentity.icon")));
      putValue(SHORT_DESCRIPTION,
               Messages.getString(
          "My3spIdentityPanel.action.renameIdentity.shortDescription"));
      putValue(ACCELERATOR_KEY,
               UIUtil.parseAcceleratorString(Messages.getString(
          "My3spIdentityPanel.action.renameIdentity.accelerator")));
      putValue(LONG_DESCRIPTION,
               Messages.getString(
          "My3spIdentityPanel.action.renameIdentity.longDescription"));

    }

    public void actionPerformed(ActionEvent evt) {
      if (owner.listview.getSelectedItem() instanceof ListItem) {
        ListItem item = owner.listview.getSelectedItem();
        //Ask for the new name
        String newName = JOptionPane.showInputDialog(owner,
            Messages.getString(
            "My3spIdentityPanel.action.renameIdentity.enterNewName.text"),
            Messages.getString(
            "My3spIdentityPanel.action.renameIdentity.enterNewName.title"),
            JOptionPane.QUESTION_MESSAGE);

        // A cancelled dialog (null) or a blank answer does nothing. Otherwise the name is passed
        // untrimmed, so "  work " is used with its spaces.
        if ( (newName != null) && (!newName.trim().equals(""))) {
          try {
            My3spIdentity.getInstance().renameIdentity(item.getText(),
                newName);
            // The list is rebuilt from the identities after the rename succeeds; a failed rename
            // skips this and leaves the list as it was.
            owner.refreshListView();
          }
          catch (Exception ex) {
            SshToolsApplicationPanel.showErrorMessage(owner,
                  java.text.MessageFormat.format(Messages.getString(
                  "My3spIdentityPanel.action.error.couldNotRename.text"),
                  item.getText()),
                  Messages.getString(
                  "My3spIdentityPanel.action.couldNotRename.title"), ex);
          }
        }
      }
    }
  }
}
