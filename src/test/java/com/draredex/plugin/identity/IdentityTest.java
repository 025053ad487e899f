/*
 * Exercises the My Identity panel through Swing events, in one frame built before all tests and
 * shared by them. The fixture is started in show, before the panel exists, and is stopped only
 * after every test has run. Each test opens the add-identity wizard through its create item, moves
 * through the pages with Next, sets fields on the event thread and answers the dialogs that each
 * step raises. Identities stay in the identity directory and in the list from one test to the
 * next, so each test uses its own names. The count and popup helpers find list rows by their exact
 * text.
 */
package com.draredex.plugin.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draredex.StandInFixture;
import com.draredex.TestHome;
import com.draredex.Ui;
import com.draredex.core.identity.Identity;
import com.draredex.core.identity.My3spIdentity;
import com.draredex.core.profiles.My3spProfiles;
import com.draredex.core.ui.listview.ListItem;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.sshtools.common.configuration.SshToolsConnectionProfile;
import com.sshtools.common.ui.SessionManager;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My Identity as a user works it: the wizard, the list, the popup menu, the passphrase prompt and
 * the agent that later logs in with the key.
 */
public class IdentityTest {
  /**
   * Scratch directory for files that the tests write themselves, such as the missing path and the
   * non-key text file.
   */
  static File home = TestHome.create();
  static StandInFixture fixture;
  static My3spIdentityPanel panel;
  static JFrame frame;

  @BeforeClass
  public static void show() throws Exception {
    // The fixture supplies the SSH port and the data directory that the agent test logs in to.
    fixture = new StandInFixture().initJ2ssh();
    Ui.edt(() -> {
      panel = new My3spIdentityPanel();
      frame = new JFrame();
      frame.getContentPane().add(panel);
      frame.setSize(300, 450);
      frame.setVisible(true);
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    fixture.stop();
  }

  /**
   * Picks the option item whose text is exactly "Create a new identity"; if several match, the
   * last one is used.
   */
  static Window openWizard() throws Exception {
    OptionPanelItem create = null;
    for (OptionPanelItem item : Ui.all(panel, OptionPanelItem.class)) {
      if (item.getText().equals("Create a new identity")) {
        create = item;
      }
    }
    final OptionPanelItem item = create;
    Ui.edt(() -> {
      // Clicks by calling each of the item's mouse listeners directly with a synthetic single
      // click, rather than dispatching an event through the component.
      for (MouseListener l : item.getMouseListeners()) {
        l.mouseClicked(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
      }
    });
    Window wizard = Ui.windowWith("Next >");
    // The first Next leaves the opening page, so callers get the wizard on its key-selection page.
    Ui.click(wizard, "Next >");
    Ui.pageWhole(wizard);
    return wizard;
  }

  /**
   * Sets every showing text field to the name, which assumes the name field is the only one
   * visible on that page.
   */
  static void finish(Window wizard, String name) throws Exception {
    Ui.click(wizard, "Next >");
    Ui.pageWhole(wizard);
    Ui.edt(() -> {
      for (JTextField f : Ui.all(wizard, JTextField.class)) {
        if (f.isShowing()) {
          f.setText(name);
        }
      }
    });
    // Finish is clicked later because it can open a dialog (a rejected name, or the passphrase
    // prompt) that the caller must answer.
    Ui.clickLater(wizard, "Finish");
  }

  /** The wizard on its passphrase page, with a new key of this type and size. */
  static AddIdentityWizard generate(String type, String size) throws Exception {
    AddIdentityWizard w = (AddIdentityWizard) openWizard();
    Ui.edt(() -> {
      w.selectKey.generateNewKey.setSelected(true);
      w.selectKey.keytype.setSelectedItem(type);
      w.selectKey.keysize.setSelectedItem(size);
    });
    Ui.click(w, "Next >");
    Ui.pageWhole(w);
    return w;
  }

  static boolean listed(String name) {
    return count(name) > 0;
  }

  /**
   * Reads the first JList in the panel and counts exact text matches, so duplicate names are
   * counted separately.
   */
  static int count(String name) {
    JList list = Ui.all(panel, JList.class).get(0);
    int n = 0;
    for (int i = 0; i < list.getModel().getSize(); i++) {
      if (((ListItem) list.getModel().getElementAt(i)).getText().equals(name)) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void newProtectedKeyIsSavedListedAndUnlockedAtAdd() throws Exception {
    // Checks, in order, that mismatched passphrases are refused, that a name with a slash is
    // refused while the wizard stays open, and that "work" prompts for its passphrase at once.
    AddIdentityWizard w = generate("RSA", "1024");
    Window wizard = w;
    Ui.edt(() -> {
      w.passphrase.pwd.setText("secret");
      w.passphrase.pwd2.setText("other");
    });
    // Clicked later so that the mismatch message can be answered and its text checked.
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("do not match"));
    Ui.edt(() -> w.passphrase.pwd2.setText("secret"));
    Ui.click(wizard, "Next >");
    finish(wizard, "bad/name");
    assertTrue(Ui.answer("Ok").contains("could not be added"));
    assertTrue(wizard.isShowing());
    finish(wizard, "work");
    // prompt.startup: the passphrase is asked for at once, three times at most
    for (int i = 0; i < 3; i++) {
      Ui.answer("OK", "wrong");
    }
    assertTrue(Ui.answer("OK").contains("Too many bad passphrase attempts"));
    // After three wrong passphrases the identity is not listed, although it has already been
    // saved.
    assertFalse(listed("work"));
    // and again when the identities are loaded, as at start
    new Thread(() -> My3spIdentity.getInstance().loadIdentity()).start();
    // The reload runs on its own thread because the prompt it raises has to be answered from this
    // one.
    Ui.answer("OK", "secret");
    Ui.await(() -> listed("work"));
    assertFalse(wizard.isShowing());

    // Reopens the saved file to check what was stored: the private key that "secret" decrypts must
    // have the same fingerprint as the stored public key.
    Identity id = Identity.open(new File(My3spIdentity.MY_IDENTITY_DIRECTORY, "work.identity"));
    assertEquals("work", id.getName());
    assertTrue(id.isPassphraseProtected());
    assertEquals("true", id.getApplicationProperty("prompt.startup", null));
    assertEquals(id.getPublicKey().getFingerprint(), id.getPrivateKey("secret").getPublicKey().getFingerprint());
    assertTrue(panel.keystore.indexOf(id.getPublicKey()) >= 0);
  }

  @Test
  public void existingKeyFileIsCheckedBeforeUse() throws Exception {
    // The wizard starts with an empty existing-file name, so the first Next is refused.
    Window wizard = openWizard();
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("You must enter"));
    AddIdentityWizard w = (AddIdentityWizard) wizard;
    Ui.edt(() -> w.selectKey.filename.setText(new File(home, "missing").getPath()));
    Ui.clickLater(wizard, "Next >");
    assertTrue(Ui.answer("OK").contains("does not exist"));
    File notAKey = new File(home, "notakey.txt");
    try (FileWriter out = new FileWriter(notAKey)) {
      out.write("hello");
    }
    Ui.edt(() -> w.selectKey.filename.setText(notAKey.getPath()));
    Ui.clickLater(wizard, "Next >");
    // The message for a file that is not a key is answered without its text being checked, then
    // Cancel closes the wizard.
    Ui.answer("OK");
    Ui.click(wizard, "Cancel");
    assertFalse(wizard.isShowing());
  }

  @Test
  public void unprotectedKeyGoesToTheAgentWhichLogsIn() throws Exception {
    // DSA and 2048, the page's defaults
    Window wizard = generate("DSA", "2048");
    Ui.click(wizard, "Next >");
    finish(wizard, "agent");
    Ui.await(() -> listed("agent"));
    assertNotNull(System.getProperty("sshtools.agent"));

    Identity id = My3spIdentity.getInstance().getIdentity("agent");
    // The test expects a key of at most 1024 bits even though 2048 was selected.
    assertTrue(id.getPublicKey().getBitLength() <= 1024);
    File ssh = new File(fixture.data, "home/alice/.ssh");
    ssh.mkdirs();
    // Writes the key as OpenSSH text, parses it with Apache SSHD and saves it as alice's
    // authorized_keys under the fixture data, so that the server accepts it.
    java.security.PublicKey key = org.apache.sshd.common.config.keys.PublicKeyEntry
        .parsePublicKeyEntry(new String(com.sshtools.j2ssh.transport.publickey.SshPublicKeyFile
            .create(id.getPublicKey(), new com.sshtools.j2ssh.transport.publickey.OpenSSHPublicKeyFormat()).getBytes()).trim())
        .resolvePublicKey(null, null, null);
    try (FileWriter out = new FileWriter(new File(ssh, "authorized_keys"))) {
      out.write(PublicKeyEntry.toString(key) + "\n");
    }
    // The profile sets no password or key file, so the login is expected to use the key that the
    // agent holds.
    SshToolsConnectionProfile profile = new SshToolsConnectionProfile();
    profile.setHost("127.0.0.1");
    profile.setPort(fixture.sshPort);
    profile.setUsername("alice");
    SessionManager manager = My3spProfiles.getInstance().createConnection(profile, panel);
    assertTrue(manager.isConnected());
    manager.requestDisconnect();
  }

  @Test
  public void renameAndDeleteFromThePopupMenu() throws Exception {
    // Rename is tried with a slash, with the same name, with 51 characters and with a valid name,
    // and then Delete is tried on a duplicated name.
    Window wizard = generate("DSA", "1024");
    Ui.click(wizard, "Next >");
    finish(wizard, "old");
    Ui.await(() -> listed("old"));

    popup("old", "Rename");
    Ui.answer("OK", "a/b");
    assertTrue(Ui.answer("Ok").contains("could not be renamed"));
    // the rejected name is taken back, so a reload (as after a synchronization) lists it once
    Ui.edt(() -> My3spIdentity.getInstance().loadIdentity());
    assertEquals(1, count("old"));
    // an unchanged name keeps the identity
    popup("old", "Rename");
    Ui.answer("OK", "old");
    // An empty event-thread task lets the queued rename handling run before the count is taken.
    Ui.edt(() -> { });
    assertEquals(1, count("old"));
    assertTrue(new File(My3spIdentity.MY_IDENTITY_DIRECTORY, "old.identity").exists());
    popup("old", "Rename");
    Ui.answer("OK", "x".repeat(51));
    assertTrue(Ui.answer("Ok").contains("could not be renamed"));
    popup("old", "Rename");
    Ui.answer("OK", "new");
    Ui.await(() -> listed("new") && !listed("old"));
    assertTrue(new File(My3spIdentity.MY_IDENTITY_DIRECTORY, "new.identity").exists());
    assertFalse(new File(My3spIdentity.MY_IDENTITY_DIRECTORY, "old.identity").exists());
    // '&' and '"' are allowed in names, and read back after the reload that follows a rename
    popup("new", "Rename");
    Ui.answer("OK", "R&D \"new\"");
    Ui.await(() -> listed("R&D \"new\""));

    // a second identity of the same name replaces the first, and goes with one delete
    wizard = generate("DSA", "1024");
    Ui.click(wizard, "Next >");
    finish(wizard, "R&D \"new\"");
    Ui.await(() -> count("R&D \"new\"") == 2);
    popup("R&D \"new\"", "Delete");
    Ui.answer("Yes");
    Ui.await(() -> !listed("R&D \"new\""));
    assertFalse(new File(My3spIdentity.MY_IDENTITY_DIRECTORY, "R&D \"new\".identity").exists());
    assertFalse(My3spIdentity.getInstance().getIdentityNames().contains("R&D \"new\""));
  }

  static void popup(String item, String choice) throws Exception {
    JList list = Ui.all(panel, JList.class).get(0);
    Ui.edt(() -> {
      for (int i = 0; i < list.getModel().getSize(); i++) {
        if (((ListItem) list.getModel().getElementAt(i)).getText().equals(item)) {
          java.awt.Rectangle r = list.getCellBounds(i, i);
          // Sends a right-button press flagged as a popup trigger, 2 pixels inside each cell whose
          // text matches.
          list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
                                            r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        }
      }
    });
    // The menu choice is clicked later because Rename and Delete each open a dialog that the
    // caller answers.
    Ui.clickLater(frame, choice);
  }
}
