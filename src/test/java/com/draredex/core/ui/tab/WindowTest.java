/*
 * Starts the whole application once through My3sp.main, with HTTP proxied to a WebStandIn, and
 * checks the main window. It covers the tab strip's selection and hover, the Options dialog
 * reordering and hiding tabs, the content panel and its links, the tray menu and icon stack, and
 * Exit. The tests share the static frame and tab panel, and later tests rely on the state earlier
 * ones leave, such as four tabs shown again. NAME_ASCENDING with letter prefixes fixes their
 * order, and Exit comes last because it disposes the frame.
 */
package com.draredex.core.ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draredex.My3sp;
import com.draredex.My3spTrayIcon;
import com.draredex.TestHome;
import com.draredex.Ui;
import com.draredex.core.tabs.My3spTabRegistration;
import com.draredex.core.tabs.My3spTabs;
import com.draredex.core.ui.content.My3spContentPanel;
import com.draredex.core.ui.optionspanel.OptionPanelItem;
import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.common.ui.SshToolsApplicationFrame;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.event.HyperlinkEvent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import snoozesoft.systray4j.CheckableMenuItem;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import standin.WebStandIn;

/**
 * The window around the tabs, started as a user starts it with the web stand-in as its proxy:
 * the tab strip, the tab layout options, My Content, the tray menu and, last, Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest {
  static File home = TestHome.create();
  /**
   * When BROWSER_LOG is unset the log is /dev/null, so browsed() reads an empty string and link
   * checks wait instead of failing at once.
   */
  static File browserLog = new File(System.getenv("BROWSER_LOG") == null ? "/dev/null" : System.getenv("BROWSER_LOG"));
  static SshToolsApplicationFrame frame;
  static My3spTabPanel tabs;
  /**
   * Kept so the content test can point the proxy one port higher and then restore it.
   */
  static int webPort;

  @BeforeClass
  public static void start() throws Exception {
    // The port falls between 20000 and 39999. The proxy properties send every HTTP request of the
    // program to this WebStandIn.
    webPort = 20000 + (int) (Math.random() * 20000);
    new WebStandIn(new File(System.getProperty("standin.data"), "web"), webPort);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(webPort));
    My3sp.main(new String[0]);
    // The first container the application holds is taken as the main frame. The first
    // My3spTabPanel inside it is taken as the tab strip.
    frame = (SshToolsApplicationFrame) My3sp.getInstance().getContainerAt(0);
    tabs = Ui.all(frame.getContentPane(), My3spTabPanel.class).get(0);
  }

  /**
   * Sends a left-button event 10 pixels in from the strip's offsets, at row tab. For example, with
   * offsety 5 and tabheight 30, tab 2 is hit at y = 5 + 60 + 10 = 75.
   */
  static void mouse(int id, int tab) throws Exception {
    Ui.edt(() -> tabs.dispatchEvent(new MouseEvent(tabs, id, 0, 0, tabs.offsetx + 10,
        tabs.offsety + tab * tabs.tabheight + 10, 1, false, MouseEvent.BUTTON1)));
  }

  /**
   * Rereads the whole log on every call and returns empty while it doesn't exist, so awaits can
   * poll it for a link.
   */
  static String browsed() throws Exception {
    return browserLog.exists() ? new String(Files.readAllBytes(browserLog.toPath())) : "";
  }

  @Test
  public void a_tabStripSelectsHighlightsAndFollowsChanges() throws Exception {
    // Four tabs show at start. The counts of three and four asserted later are measured against
    // this.
    assertEquals(4, tabs.displayedTabs.size());
    mouse(MouseEvent.MOUSE_CLICKED, 1);
    assertEquals(1, tabs.getSelectedTab());
    mouse(MouseEvent.MOUSE_MOVED, 2);
    assertEquals(2, tabs.highlight);

    // the selected tab disappears: the same index is kept, now showing the next tab
    My3spTabRegistration second = (My3spTabRegistration) My3spTabs.getInstance().getTabImplementors().get(1);
    // The tab at index 2 is recorded before the second registration is hidden. With index 1
    // selected, that tab should move into index 1.
    Object next = tabs.displayedTabs.get(2);
    Ui.edt(() -> My3spTabs.getInstance().hideTab(second));
    assertEquals(3, tabs.displayedTabs.size());
    assertEquals(1, tabs.getSelectedTab());
    assertEquals(next, tabs.displayedTabs.get(1));
    // a tab before the selected one disappears: the selection stays on the same tab
    Ui.edt(() -> My3spTabs.getInstance().showTab(second));
    // Tab 3 is selected. Hiding the first registration shifts every later tab up by one, so the
    // same tab is now at index 2.
    mouse(MouseEvent.MOUSE_CLICKED, 3);
    My3spTabRegistration first = (My3spTabRegistration) My3spTabs.getInstance().getTabImplementors().get(0);
    Ui.edt(() -> My3spTabs.getInstance().hideTab(first));
    assertEquals(2, tabs.getSelectedTab());
    // Shown again so the next test starts with all four tabs.
    Ui.edt(() -> My3spTabs.getInstance().showTab(first));
  }

  /**
   * Searches every menu of the frame's menu bar for an item labelled Options, keeping the last one
   * found. The click is queued with invokeLater so this thread is free to look for the dialog by
   * its Cancel button.
   */
  static Window options() throws Exception {
    JMenuItem item = null;
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      javax.swing.JMenu menu = frame.getJMenuBar().getMenu(i);
      for (int j = 0; j < menu.getItemCount(); j++) {
        if (menu.getItem(j) != null && "Options".equals(menu.getItem(j).getText())) {
          item = menu.getItem(j);
        }
      }
    }
    final JMenuItem options = item;
    javax.swing.SwingUtilities.invokeLater(options::doClick);
    return Ui.windowWith("Cancel");
  }

  @Test
  public void b_tabLayoutHidesShowsAndMovesTabsAndSavesTheOrder() throws Exception {
    // the first registration, whichever the plugin order of this folder makes it
    String firstName = ((My3spTabRegistration) My3spTabs.getInstance().getTabImplementors().get(0)).getName();
    // The registration order before the dialog, compared with the order after Ok.
    List before = My3spTabs.getInstance().getTabImplementors();
    Window dialog = options();
    JList checks = null;
    JList names = null;
    // The dialog's two three-row lists are told apart by content. The one whose first element is a
    // My3spTabRegistration lists the names, and the other is the check box list.
    for (JList l : Ui.all(dialog, JList.class)) {
      if (l.getModel().getSize() == 3 && l.getModel().getElementAt(0) instanceof My3spTabRegistration) {
        names = l;
      } else if (l.getModel().getSize() == 3) {
        checks = l;
      }
    }
    final JList checkList = checks;
    final JList nameList = names;
    JButton down = null;
    for (JButton b : Ui.all(dialog, JButton.class)) {
      // The move-down button has no text, so it is found by its tooltip.
      if ("Move the selected tab lower".equals(b.getToolTipText())) {
        down = b;
      }
    }
    final JButton moveDown = down;
    // Moving row 0 down swaps the first two registrations. The click two pixels inside row 0's
    // cell then toggles the box of the registration that was second.
    Ui.edt(() -> {
      nameList.setSelectedIndex(0);
      moveDown.doClick();
      // untick the row that is now first
      java.awt.Rectangle r = checkList.getCellBounds(0, 0);
      checkList.dispatchEvent(new MouseEvent(checkList, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
    });
    Ui.click(dialog, "Ok");

    // the options are applied once the dialog has closed
    Ui.await(() -> PreferencesStore.getInt(firstName.replace(' ', '_') + ".tabindex", -1) == 1);
    List after = My3spTabs.getInstance().getTabImplementors();
    // The first two registrations have swapped, and the one now first is hidden, so three of the
    // four tabs show.
    assertEquals(before.get(1), after.get(0));
    assertEquals(before.get(0), after.get(1));
    assertFalse(((My3spTabRegistration) after.get(0)).isVisible());
    assertEquals(3, tabs.displayedTabs.size());

    // Reopens Options and clicks row 0 of the check box list again, so the hidden tab shows again
    // for the tests that follow.
    dialog = options();
    final Window d2 = dialog;
    Ui.edt(() -> {
      JList l = null;
      for (JList c : Ui.all(d2, JList.class)) {
        // The check box list is the three-row list whose first element isn't a registration. It is
        // looked up again in the reopened dialog.
        if (c.getModel().getSize() == 3 && !(c.getModel().getElementAt(0) instanceof My3spTabRegistration)) {
          l = c;
        }
      }
      java.awt.Rectangle r = l.getCellBounds(0, 0);
      l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
    });
    Ui.click(dialog, "Ok");
    Ui.await(() -> tabs.displayedTabs.size() == 4);
  }

  @Test
  public void c_myContentShowsTheServedPageAndHandsLinksToTheBrowser() throws Exception {
    My3spContentPanel content = Ui.all(frame.getContentPane(), My3spContentPanel.class).get(0);
    // The lambda returns null until the first JEditorPane holds the welcome page fetched through
    // the proxy, then returns that pane for the hyperlink test.
    JEditorPane page = Ui.await(() -> {
      List<JEditorPane> panes = Ui.all(content, JEditorPane.class);
      return panes.size() > 0 && panes.get(0).getText().contains("Welcome to My3SP") ? panes.get(0) : null;
    });
    // An ACTIVATED event is what a click on a link produces. The panel must pass its URL to the
    // browser, which is seen in the log.
    Ui.edt(() -> page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED,
        urlOf("http://vendor.example/news"))));
    Ui.await(() -> browsed().contains("http://vendor.example/news"));

    Ui.option(content, "Visit http://vendor.example");
    Ui.await(() -> browsed().contains("openURL(http://vendor.example)"));

    // The proxy is moved to webPort + 1, where this test starts no server, so a new content panel
    // can't load its page and shows the connection error. The port is set back at the end.
    System.setProperty("http.proxyPort", String.valueOf(webPort + 1));
    My3spContentPanel offline = new My3spContentPanel();
    Ui.await(() -> Ui.text(offline).contains("Could not connect to http://www.content.example/dynamic/content.php"));
    System.setProperty("http.proxyPort", String.valueOf(webPort));
  }

  /**
   * Turns the checked exception from the URL constructor into an unchecked one so the call fits
   * inside the lambda above.
   */
  static URL urlOf(String s) {
    try {
      return new URL(s);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void d_trayMenuShowsHidesAndSwitchesIcons() throws Exception {
    My3spTrayIcon tray = ((My3sp) My3sp.getInstance()).getTrayIcon();
    CheckableMenuItem hide = (CheckableMenuItem) Ui.trayItem(tray, "Hide when minimised");
    // With hide-when-minimised ticked, an iconify event must hide the frame. Show must then make
    // it visible and set its state back to NORMAL.
    hide.setState(true);
    assertTrue(tray.isHideWhenMinimized());
    // what the window manager reports when the user minimises the window
    Ui.edt(() -> frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_ICONIFIED)));
    Ui.await(() -> !frame.isVisible());
    Ui.trayItem(tray, "Show").fire();
    Ui.await(() -> frame.isVisible() && frame.getState() == Frame.NORMAL);

    // A click on the tray icon must also bring back a hidden frame.
    Ui.edt(() -> frame.setVisible(false));
    tray.getMenu().getIcon().fireClicked(1);
    Ui.await(() -> frame.isVisible());

    // About is fired on its own thread so this thread is free for Ui.answer, which presses OK and
    // returns the dialog text.
    new Thread(() -> Ui.trayItem(tray, "About").fire()).start();
    assertTrue(Ui.answer("OK").contains("My3SP"));

    // Tray icons act as a stack: an added icon shows at once, and removing it brings back the one
    // shown before.
    SysTrayMenuIcon first = tray.getMenu().getIcon();
    SysTrayMenuIcon second = new SysTrayMenuIcon(WindowTest.class.getResource("/com/draredex/plugin/account/my3sp-signedin.png"));
    tray.addIcon(second);
    assertEquals(second, tray.getMenu().getIcon());
    tray.removeIcon(second);
    assertEquals(first, tray.getMenu().getIcon());
  }

  @Test
  public void e_exitClosesTheWindowEndsTheProgramAndSavesHideWhenMinimised() throws Exception {
    My3spTrayIcon tray = ((My3sp) My3sp.getInstance()).getTrayIcon();
    // Holds the exit code seen by the security manager, or -1 if no exit was attempted.
    final int[] status = { -1 };
    // This manager allows everything except exit. It records the code and throws, so the program's
    // exit path runs without ending the JVM. It is removed in finally so the rest of the run is
    // unaffected.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {
      }

      public void checkExit(int code) {
        status[0] = code;
        throw new SecurityException("exit " + code);
      }
    });
    try {
      Ui.trayItem(tray, "Exit").fire();
    } catch (SecurityException expected) {
    } finally {
      System.setSecurityManager(null);
    }
    assertEquals(0, status[0]);
    // Exit must have disposed the frame and saved the hide-when-minimised setting ticked in the
    // tray test to My3SP.properties.
    assertFalse(frame.isDisplayable());
    String prefs = new String(Files.readAllBytes(new File(My3sp.APPLICATION_DATA_DIR, "My3SP.properties").toPath()));
    assertTrue(prefs.contains(My3sp.PREF_MY3SP_HIDE_WHEN_MINIMIZED + "=true"));
  }
}
