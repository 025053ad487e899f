/*
 * A Swing panel that draws a vertical strip of image tabs down its left edge and shows the
 * selected tab's component in a card area to the right. init builds the panel, registers it as the
 * My3spTabs listener, creates the built-in content tab and fills displayedTabs from the
 * registrations. tabsChanged rebuilds that list and tries to keep the same tab selected. Dynamic
 * tabs get showTab or hideTab as they enter or leave the list. Mouse movement sets the highlighted
 * row, clicks select a row, and paint draws one image per row and then outlines the content area.
 */
package com.draredex.core.ui.tab;

import com.draredex.core.sync.Synchronizer;
import com.draredex.core.tabs.My3spDynamicTab;
import com.draredex.core.tabs.My3spTab;
import com.draredex.core.tabs.My3spTabChangeListener;
import com.draredex.core.tabs.My3spTabRegistration;
import com.draredex.core.tabs.My3spTabs;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplication;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays a tab that may be selected in turn 'hosts' a UI component represested
 * by the tab instance.
 */
public class My3spTabPanel
    extends JPanel implements My3spTabChangeListener {
  protected static Log log = LogFactory.getLog(My3spTabPanel.class);

// ---------------------------------------------------------------- VARIABLES //

  CardLayout layout = new CardLayout();
  /**
   * Holds one card per tab component, keyed by the component's name, which createTab sets to the
   * tab's title; setSelectedTab shows cards by that name.
   */
  JPanel currentTab = new JPanel(layout);
  /**
   * Tab strip images; paintTabs and getTabsHeight pick one per row by the same rules, so the
   * outline drawn in paint meets the bottom of the strip.
   */
  Icon whiteStart = new ResourceIcon(My3spTabPanel.class,
                                     "tab-white-start.png");
  Icon whiteEnd = new ResourceIcon(My3spTabPanel.class, "tab-white-end.png");
  Icon blueStart = new ResourceIcon(My3spTabPanel.class, "tab-blue-start.png");
  Icon blueMid = new ResourceIcon(My3spTabPanel.class, "tab-blue-mid.png");
  Icon blueEnd = new ResourceIcon(My3spTabPanel.class, "tab-blue-end.png");
  Icon blueStartBeforeWhite = new ResourceIcon(My3spTabPanel.class,
      "tab-blue-startbeforewhite.png");
  Icon blueBeforeWhite = new ResourceIcon(My3spTabPanel.class,
                                          "tab-blue-beforewhite.png");
  Color my3spblue = new Color(82, 121, 206);
  /**
   * Tabs shown in the strip, in row order; a tab's position here is its row for clicks, painting
   * and selection.
   */
  Vector displayedTabs = new Vector();
  /**
   * The first Synchronizer tab found; once set, later refreshes do not replace it.
   */
  Synchronizer synchronizer;

  /**
   * Built-in content tab, created in jbInit and appended as the last row on every refresh.
   */
  My3spTabRegistration content = new My3spTabRegistration("My Content",
      "3SP Interactive Content", com.draredex.core.ui.content.My3spContentPanel.
      class,
      true);

  /**
   * Maps each registration to its tab instance, or to null when creation failed; instances are
   * kept across refreshes, so a tab that is hidden and shown again is the same object.
   */
  HashMap registeredTabs = new HashMap();
  int index = 0;
  /**
   * Row under the mouse, or -1 when the mouse is not over the strip.
   */
  int highlight = -1;
  /**
   * Strip geometry: rows start at (5,5) and are 31 wide and 47 tall, so the content area starts at
   * x 36.
   */
  int offsetx = 5;
  int offsety = 5;
  int tabwidth = 31;
  int tabheight = 47;
  SshToolsApplication application;

// -------------------------------------------------------- PUBLIC METHODS //

  /**
   * Creates a new My3spTabPanel object.
   */
  public My3spTabPanel() {
  }

  public void init(SshToolsApplication application) {
    this.application = application;
    // Any exception from jbInit is only printed, which leaves the panel partly built.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Synchronizer getSyncronizer() {
    return synchronizer;
  }

  public SshToolsApplication getApplication() {
    return application;
  }

// ------------------------------------------------------- PRIVATE METHODS //

  private void refreshTabRegistrations() {
    log.debug("Refreshing tab registrations");
    // Obtain all the tab registrations from Tabs
    // add them to the registeredTabs
    List it = My3spTabs.getInstance().getTabImplementors();
    // A copy is needed because displayedTabs is rebuilt from empty; tabs hidden in the main loop
    // are removed from the copy so the later loop does not hide them twice.
    List previouslyDisplayed = (List)displayedTabs.clone();
    displayedTabs.clear();
    My3spTabRegistration reg;
    // A synchronizer is created first, so that the tabs created after it can register their paths
    // with it in setControllingTab.
    for (Iterator i = it.iterator(); i.hasNext(); ) {
      reg = (My3spTabRegistration) i.next();
      // Only the first Synchronizer registration found while synchronizer is null is created here,
      // so the tabs created in the next loop find it set.
      if (!registeredTabs.containsKey(reg) && synchronizer == null
          && Synchronizer.class.isAssignableFrom(reg.getImplementationClass())) {
        registeredTabs.put(reg, createTab(reg));
        synchronizer = (Synchronizer) registeredTabs.get(reg);
      }
    }
    for (Iterator i = it.iterator(); i.hasNext(); ) {
      reg = (My3spTabRegistration)i.next();
      log.debug("Processing " + reg.getName() + " tab");
      // If not previously registered, create it now
      if (!registeredTabs.containsKey(reg)) {
        log.debug("Not registered, so creating new instance");
        registeredTabs.put(reg, createTab(reg));
      }
      if (registeredTabs.get(reg) == null) {
        log.error(reg.getName() + " tab could not be created");
        continue;
      }

      // May or may not actually be visible.
      My3spTab tab;
      if (reg.isVisible()) {
        // Registration is visible, so the tab should be displayed
        log.debug("Tab is visible, will make visible again");
        // Visible tabs are appended in the order My3spTabs returns them, which is the strip order.
        displayedTabs.add(tab = (My3spTab) registeredTabs.get(reg));
      }
      else {
        // It is no longer visible, so we need to test if it was displayed
        // previously, and if so tell it to hide
        log.debug("Tab is invisible, is it dynamic and previousluy displayed?");
        tab = (My3spTab) registeredTabs.get(reg);
        if (previouslyDisplayed.contains(tab)
            && My3spDynamicTab.class.isAssignableFrom(tab.getClass())) {
          log.debug("Tab is previously displayed and dynamic, hiding");
          ( (My3spDynamicTab) tab).hideTab();
          previouslyDisplayed.remove(tab);
        }
        else {
          log.debug("Not previously displayed or not dynamic");
        }
      }

      // If the tab has just been shown, and is dynamic, tell it that it
      // is now showing
      if (reg.isVisible() && !previouslyDisplayed.contains(tab)
          && My3spDynamicTab.class.isAssignableFrom(tab.getClass())) {
        // showTab is called only when a dynamic tab becomes visible. Any Throwable it throws is
        // logged so the refresh still finishes.
        try {
          log.debug("Dynamic, so showing");
          ( (My3spDynamicTab) tab).showTab();
        }
        catch (Throwable t) {
          log.error(reg.getName() + " tab could not be shown", t);
        }
      }
    }

    // Hides dynamic tabs that were shown before but are not in the new list, such as a tab whose
    // registration no longer appears in getTabImplementors and so was not seen above.
    for (Iterator p = previouslyDisplayed.iterator(); p.hasNext(); ) {
      My3spTab tab = (My3spTab) p.next();
      log.debug("Testing if previously displayed " + tab.getTitle() +
                " should be hidden");
      if (!displayedTabs.contains(tab)
          && My3spDynamicTab.class.isAssignableFrom(tab.getClass())) {
        log.debug("Hiding tab " + tab.getTitle());
        ( (My3spDynamicTab) tab).hideTab();
      }
    }

    // Fallback when no synchronizer was set: any registered instance implementing Synchronizer is
    // taken, in HashMap iteration order; null entries fail instanceof.
    for (Iterator i = registeredTabs.values().iterator(); i.hasNext(); ) {
      My3spTab tab = (My3spTab) i.next();
      if (tab instanceof Synchronizer && synchronizer == null)
        synchronizer = (Synchronizer) tab;
    }
    // The content tab is appended whatever its visibility, so it is always the last row.
    displayedTabs.add(registeredTabs.get(content));

  }

  void jbInit() throws Exception {
    // A null layout means currentTab keeps the bounds set here; 300x300 is only a starting size,
    // as paint resizes it.
    setLayout(null);
    currentTab.setBackground(Color.white);
    currentTab.setBounds(new Rectangle(offsetx + tabwidth, offsety + 1, 300,
                                       300));
    setBackground(my3spblue);
    add(currentTab, null);
    My3spTabs.getInstance().setTabListener(this);

    // The content tab must exist before the refresh, whose last step appends
    // registeredTabs.get(content).
    registeredTabs.put(content, createTab(content));
    refreshTabRegistrations();
    setSelectedTab(0);
    addMouseMotionListener(new MouseMotionListener() {
      public void mouseMoved(MouseEvent e) {
        // Repaints only when the row under the mouse changes.
        int i = isMouseOverTab(e.getX(), e.getY());
        if (i != highlight) {
          highlight = i;
          invalidate();
          repaint();
        }
      }

      public void mouseDragged(MouseEvent e) {
      }
    });
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int i = isMouseOverTab(e.getX(), e.getY());
        // Clicks outside the strip give -1 and are ignored.
        if (i >= 0)
          setSelectedTab(i);
      }
    });

  }

  /**
   * Returns the index of the tab under the given point, or -1 if none.
   */
  final int isMouseOverTab(int x, int y) {
    // Bounds are strict, so x must be 6 to 35. With 3 tabs, y must be 6 to 145; y 60 gives
    // (60-5)/47 = 1, the second row.
    if (x > offsetx && x < offsetx + tabwidth &&
        y > offsety && y < offsety + tabheight * displayedTabs.size()) {
      return (y - offsety) / tabheight;
    }
    else {
      return -1;
    }
  }

  private My3spTab createTab(My3spTabRegistration reg) {
    try {
      // newInstance needs an accessible no-arg constructor; only the two caught exceptions give
      // null, and anything else reaches the caller.
      My3spTab inst = (My3spTab) reg.getImplementationClass().newInstance();
      Component c = inst.getComponent();
      // The name is both the card key and what setSelectedTab(String) matches.
      c.setName(inst.getTitle());
      // The size is taken from currentTab when the tab is created, which is 300x300 during jbInit.
      c.setSize(currentTab.getWidth(), currentTab.getHeight());
      currentTab.add(c, c.getName());
      inst.setControllingTab(this);
      return inst;
    }
    catch (IllegalAccessException ex) {
      return null;
    }
    catch (InstantiationException ex) {
      return null;
    }
  }

  /**
   * Each displayed tab is cast to Component, so tab objects must be Components named like their
   * cards; with no match the selection is unchanged.
   */
  public void setSelectedTab(String name) {
    for (int i = 0; i < displayedTabs.size(); i++) {
      Component c = (Component) displayedTabs.get(i);
      if (c.getName().equals(name)) {
        setSelectedTab(i);
        return;
      }
    }
  }

  public void setSelectedTab(int index) throws IndexOutOfBoundsException {
    // Rejects any index outside the list, including every index when the list is empty.
    if (index < displayedTabs.size() && index >= 0) {
      Component tab = (Component) displayedTabs.get(index);
      this.index = index;
      layout.show(currentTab, tab.getName());
      invalidate();
      repaint();
    }
    else {
      throw new IndexOutOfBoundsException();
    }
  }

  public int getSelectedTab() {
    return index;
  }

  /**
   * Row images stack by their own heights through os, while tab icons sit at fixed steps of
   * tabheight, at x 6 and y 10 + i*47. The selected row uses whiteStart, or whiteEnd if it is
   * last; the row just above it uses a before-white image; other rows use blueStart, blueEnd or
   * blueMid by position. Example with 4 tabs and index 2: blueStart, blueBeforeWhite, whiteStart,
   * blueEnd.
   */
  private void paintTabs(Graphics g) {
    int os = offsety;
    for (int i = 0; i < displayedTabs.size(); i++) {
      My3spTab t = (My3spTab) displayedTabs.get(i);
      if (i == index) {
        if (index < displayedTabs.size() - 1) {
          whiteStart.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += whiteStart.getIconHeight();
        }
        else {
          whiteEnd.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += whiteEnd.getIconHeight();
        }
      }
      else if (i == index - 1) {
        if (i == 0) {
          blueStartBeforeWhite.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += blueStartBeforeWhite.getIconHeight();
        }
        else {
          blueBeforeWhite.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += blueBeforeWhite.getIconHeight();
        }
      }
      else {
        if (i == 0) {
          blueStart.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += blueStart.getIconHeight();
        }
        else if (i == displayedTabs.size() - 1) {
          blueEnd.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += blueEnd.getIconHeight();
        }
        else {
          blueMid.paintIcon(this, g, offsetx, os);
          if (i == highlight) {
            t.getHighlightIcon().paintIcon(this, g, offsetx + 1,
                                           offsety + 5 + i * tabheight);
          }
          else {
            t.getIcon().paintIcon(this, g, offsetx + 1,
                                  offsety + 5 + i * tabheight);
          }
          os += blueMid.getIconHeight();
        }
      }
    }
  }

  /**
   * Repeats the image choice of paintTabs and sums the heights; both must change together or the
   * left border line will not meet the strip.
   */
  private int getTabsHeight() {
    int h = 0;
    for (int i = 0; i < displayedTabs.size(); i++) {
      if (i == index) {
        if (index < displayedTabs.size() - 1) {
          h += whiteStart.getIconHeight();
        }
        else {
          h += whiteEnd.getIconHeight();
        }
      }
      else if (i == index - 1) {
        if (i == 0) {
          h += blueStartBeforeWhite.getIconHeight();
        }
        else {
          h += blueBeforeWhite.getIconHeight();
        }
      }
      else {
        if (i == 0) {
          h += blueStart.getIconHeight();
        }
        else if (i == displayedTabs.size() - 1) {
          h += blueEnd.getIconHeight();
        }
        else {
          h += blueMid.getIconHeight();
        }
      }
    }
    return h;
  }

  public void paint(Graphics g) {
    // Before painting children, the content area is stretched to fill the panel, leaving a 5-pixel
    // margin on the right and bottom.
    currentTab.setSize(getWidth() - currentTab.getBounds().x - 5,
                       getHeight() - currentTab.getBounds().y - 5);
    validate();
    super.paint(g);
    g.setColor(new Color(0, 48, 156));
    Rectangle r = currentTab.getBounds();
    paintTabs(g);
    // Draws the top, right and bottom edges of the content area; the left edge is drawn only below
    // the height of the tab strip.
    g.drawLine(r.x, r.y - 1, r.width + r.x, r.y - 1);
    g.drawLine(r.x + r.width, r.y - 1, r.x + r.width, r.height + r.y);
    g.drawLine(r.x + r.width, r.height + r.y, r.x, r.height + r.y);
    g.drawLine(r.x - 1, r.height + r.y, r.x - 1, r.y + getTabsHeight() - 1);
  }

  public void tabsChanged() {
    int oldindex = index;
    // The content tab is always in the list after init, so this lookup has an entry.
    My3spTab tab = (My3spTab) displayedTabs.get(index);
    refreshTabRegistrations();
    // A tab that is still shown is followed to its new row.
    if (displayedTabs.contains(tab)) {
      index = displayedTabs.indexOf(tab); // Set to where it's new index is
    }
    else {
      // A removed tab's row is kept if it is still a valid row, or else moved to the last row.
      // Example: index 3 with the new size 3 gives 2; index 1 with size 4 stays 1, now another
      // tab.
      if (oldindex < displayedTabs.size() - 1) {
        index = oldindex;
      }
      else {
        index = displayedTabs.size() - 1;
      }

    }
    setSelectedTab(index);
    repaint();
  }
}
