/*
 * Test helpers that drive Swing as a user would, with lookups keyed on visible button text and
 * limited to showing components. await polls a condition until it yields a value and, on timeout,
 * fails with the windows and buttons that were on screen. Clicks run on the event thread, either
 * waiting for the result or queued when the click will open a modal dialog. Further helpers answer
 * authentication dialogs, fill J2SSH's host tab through its private fields, check wizard page
 * sizes and pick tray menu items by label.
 */
package com.draredex;

import com.sshtools.common.ui.SshToolsConnectionHostTab;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives Swing as a user would: finds components and dialogs, clicks buttons, answers dialogs.
 */
public class Ui {

  /**
   * Walks the tree depth first, checking each child before its descendants; the root itself is
   * never checked.
   */
  public static <T> List<T> all(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Container) {
        found.addAll(all((Container) c, type));
      }
    }
    return found;
  }

  public static AbstractButton button(Container root, String text) {
    for (AbstractButton b : all(root, AbstractButton.class)) {
      // Only a showing button counts, so a same-text button in a hidden card or closed dialog is
      // skipped; the first match in tree order wins.
      if (text.equals(b.getText()) && b.isShowing()) {
        return b;
      }
    }
    throw new AssertionError("No button " + text);
  }

  public static void click(Container root, String text) throws Exception {
    AbstractButton b = button(root, text);
    // invokeAndWait returns only after the button's listeners have finished.
    SwingUtilities.invokeAndWait(b::doClick);
  }

  public static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Waits up to 20 s for the condition.
   */
  public static <T> T await(Callable<T> condition) throws Exception {
    // 200 tries with 100 ms sleeps give the 20 seconds; an exception from the condition counts as
    // not met yet.
    for (int i = 0; i < 200; i++) {
      T v = null;
      try {
        v = condition.call();
      } catch (Exception e) {
      }
      // Any non-null value other than Boolean.FALSE ends the wait, so a condition can return
      // either a found object or true.
      if (v != null && !Boolean.FALSE.equals(v)) {
        return v;
      }
      Thread.sleep(100);
    }
    // Before failing, the message lists every showing window by class name together with its
    // button texts, to show what was on screen instead.
    StringBuilder showing = new StringBuilder("Timed out waiting; showing:");
    for (Window w : Window.getWindows()) {
      if (w.isShowing()) {
        showing.append(" [").append(w.getClass().getSimpleName());
        for (AbstractButton b : all(w, AbstractButton.class)) {
          showing.append(" '").append(b.getText()).append('\'');
        }
        showing.append(']');
      }
    }
    throw new AssertionError(showing.toString());
  }

  /**
   * The first showing window with a button of this text.
   */
  public static Window windowWith(String buttonText) throws Exception {
    return await(() -> find(buttonText, false));
  }

  public static Window find(String buttonText) {
    return find(buttonText, false);
  }

  static Window find(String buttonText, boolean modal) {
    for (Window w : Window.getWindows()) {
      // With modal set, only showing modal Dialogs qualify; without it, any showing window does.
      if (w.isShowing() && (!modal || (w instanceof Dialog && ((Dialog) w).isModal()))) {
        for (AbstractButton b : all(w, AbstractButton.class)) {
          if (buttonText.equals(b.getText()) && b.isShowing()) {
            return w;
          }
        }
      }
    }
    return null;
  }

  /**
   * The text a window shows in its labels and text components.
   */
  public static String text(Container w) {
    StringBuilder s = new StringBuilder();
    // Labels come first, then text components, each followed by a newline; a null label text
    // appears as "null".
    for (JLabel l : all(w, JLabel.class)) {
      s.append(l.getText()).append('\n');
    }
    for (JTextComponent t : all(w, JTextComponent.class)) {
      s.append(t.getText()).append('\n');
    }
    return s.toString();
  }

  /**
   * Waits for a modal dialog with the button, clicks it, and returns what the dialog said.
   */
  public static String answer(String buttonText) throws Exception {
    return answer(buttonText, null);
  }

  /**
   * The same, typing the text into the dialog's first text field first.
   */
  public static String answer(String buttonText, String typed) throws Exception {
    Window w = await(() -> find(buttonText, true));
    // The text is captured before the click, while the dialog still shows it.
    String said = text(w);
    if (typed != null) {
      // The first JTextComponent in tree order receives the text, on the event thread.
      edt(() -> all(w, JTextComponent.class).get(0).setText(typed));
    }
    click(w, buttonText);
    return said;
  }

  /**
   * Clicks without waiting for what the click runs, for clicks that open a modal dialog.
   */
  public static void clickLater(Container root, String text) {
    AbstractButton b = button(root, text);
    // invokeLater returns at once, so the caller can go on to await the dialog that the click
    // opens.
    SwingUtilities.invokeLater(b::doClick);
  }

  /**
   * Clicks an option of an option panel, as its mouse listeners hear it, without waiting.
   */
  public static void option(Container panel, String text) {
    for (com.draredex.core.ui.optionspanel.OptionPanelItem item : all(panel, com.draredex.core.ui.optionspanel.OptionPanelItem.class)) {
      if (item.getText().equals(text)) {
        SwingUtilities.invokeLater(() -> {
          for (java.awt.event.MouseListener l : item.getMouseListeners()) {
            // A MOUSE_CLICKED event with button 1 and click count 1 is handed straight to each
            // listener on the event thread, which reaches the overridden mouseClicked of the
            // option.
            l.mouseClicked(new java.awt.event.MouseEvent(item, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
          }
        });
        return;
      }
    }
    throw new AssertionError(text);
  }

  public static snoozesoft.systray4j.SysTrayMenuItem trayItem(com.draredex.My3spTrayIcon tray, String label) {
    for (Object o : tray.getMenu().getItems()) {
      // Menu entries are matched by their toString, and null entries are skipped.
      if (o != null && o.toString().equals(label)) {
        return (snoozesoft.systray4j.SysTrayMenuItem) o;
      }
    }
    throw new AssertionError(label);
  }

  /** Fails unless the wizard's showing page has room for its preferred size. */
  public static void pageWhole(Window wizard) {
    for (Component c : all(wizard, Component.class)) {
      java.awt.Dimension wanted = c.getPreferredSize();
      // Only showing components that are WizardPage instances are checked; one narrower or shorter
      // than its preferred size fails.
      if (c instanceof com.draredex.core.ui.wizard.WizardPage && c.isShowing()
          && (c.getWidth() < wanted.width || c.getHeight() < wanted.height)) {
        throw new AssertionError(c.getClass().getSimpleName() + " cut: " + c.getSize() + " < " + wanted);
      }
    }
  }

  /** Fills the host page that the wizard shows, as J2SSH's host tab keeps its fields. */
  public static void hostPage(Window wizard, String host, String port, String user) throws Exception {
    // Waits until a host tab is showing in the wizard, since it may appear only after a page
    // change.
    SshToolsConnectionHostTab tab = await(() -> {
      for (SshToolsConnectionHostTab t : all(wizard, SshToolsConnectionHostTab.class)) {
        if (t.isShowing()) {
          return t;
        }
      }
      return null;
    });
    for (String[] f : new String[][] { { "jTextHostname", host }, { "jTextPort", port }, { "jTextUsername", user } }) {
      // The names are private fields of J2SSH's host tab, reached by reflection; each setText runs
      // on the event thread.
      Field field = SshToolsConnectionHostTab.class.getDeclaredField(f[0]);
      field.setAccessible(true);
      edt(() -> {
        try {
          ((JTextField) field.get(tab)).setText(f[1]);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
    }
  }

  /** Answers the method and password prompts, when they come. */
  public static void password(String password) throws Exception {
    Window first = await(() -> {
      // The first prompt is either the method chooser with a Proceed button, or an OK dialog that
      // holds a password field; an OK dialog without one is ignored.
      Window w = find("Proceed");
      if (w == null) {
        w = find("OK");
        w = w != null && !all(w, JPasswordField.class).isEmpty() ? w : null;
      }
      return w;
    });
    // No password field means the chooser came first: the "password" entry is selected, Proceed is
    // clicked without waiting, and the password dialog is awaited next.
    if (all(first, JPasswordField.class).isEmpty()) {
      edt(() -> {
        JList list = all(first, JList.class).get(0);
        for (int i = 0; i < list.getModel().getSize(); i++) {
          if (list.getModel().getElementAt(i).toString().equals("password")) {
            list.setSelectedIndex(i);
          }
        }
      });
      clickLater(first, "Proceed");
    }
    Window prompt = await(() -> {
      Window w = find("OK");
      return w != null && !all(w, JPasswordField.class).isEmpty() ? w : null;
    });
    // The password is typed on the event thread, and OK is clicked without waiting for what it
    // starts.
    edt(() -> all(prompt, JPasswordField.class).get(0).setText(password));
    clickLater(prompt, "OK");
  }
}
