package com.draredex.core.tabs;

import com.sshtools.common.ui.PreferencesStore;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.io.IOUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Provides the ability for tabs to be added dynamically. Tabs can either be
 * loaded from plugin descriptors or added at runtime.
 * </p>
 */
public class My3spTabs {

  Vector tabs = new Vector();
  My3spTabChangeListener listener;
  
  static My3spTabs instance;

  /**
   * Constructor. This should not be constructed directly, but obtained through
   * a call to <code>getInstance</code>. 
   *
   */
  My3spTabs() {
  }

  /**
   * Get the list of currently registered tabs
   * 
   * @return List of tabs
   */
  public List getTabImplementors() {
    return (List) tabs.clone();
  }

  /**
   * Load all tab plugins (those with a 'my3sp.plugin' descriptor available
   * from the extensions class loader).
   */
  public void loadPlugins() {

    // Get the extensions loader, descriptors may be in there
    ClassLoader loader = ConfigurationLoader.getExtensionClassLoader();

    log.info("Loading plugins");

    // Try to load the plugin descriptor
    URL url = null;

    try {
      Enumeration<URL> urls = loader.getResources("my3sp.plugin");

      // Try and read from all plugin descriptor files in the ClassPath
      while (urls.hasMoreElements()) {
        try {
          url = urls.nextElement();

          InputStream in = url.openStream();

          // Load the plugin descriptor
          Properties properties = new Properties();
          try {
            properties.load(in);
          } finally {
            IOUtil.closeStream(in);
          }

          // If the file does not contain a tab class or name then ignore it
          if (properties.containsKey("tab.class")
              && properties.containsKey("tab.name")) {
            My3spTabRegistration tab = new My3spTabRegistration(properties
                .getProperty("tab.name"), properties
                .containsKey("tab.description") ? properties.getProperty("tab.description") : 
                  "Unidentified tab",
                loader.loadClass(properties.getProperty("tab.class")), true);
            tabs.add(tab);
            
            String nm = tab.getName().replace(' ', '_');
            
            // Detect tab positions
            tab.setPreferredIndex(PreferencesStore.getInt(nm + ".tabindex", -1));
            
            log.info(properties.getProperty("tab.name")
                + " plugin installed");
          }
        } catch (Exception e) {

          // Just report the fact the plugin could not be installed
          log.warn(url.toExternalForm() + " plugin could not be loaded", e);
        }
      }
      
      reorderTabs();
    } catch (Exception e) {
      log.error("Plugins could not be loaded", e);
    }
    
    if(listener!=null) {
      listener.tabsChanged();
    }
  }

  /**
   * Set the single listener for tab changes.
   * 
   * @param listener
   * @see My3spTabChangeListener
   */
  public void setTabListener(My3spTabChangeListener listener) {
    this.listener = listener;
  }
  
  /**
   * Hide a tab.
   * 
   * @param tab
   *            tab to hide
   */
  public void hideTab(My3spTabRegistration tab) {
    tab.setVisible(false);
    
    if(listener!=null) {
      listener.tabsChanged();
    }
  }
  
  /**
   * Reorder the tabs using the list of tabs supplied. The list must contain
   * exactly the currently registered tabs.
   * 
   * @param tabs
   *            list of tabs in their new order
   * @throws Exception if the list is not suitable for reordering
   */
  public void reorderTabs(List tabs) throws Exception {
    Vector v = new Vector(tabs);

    if(!this.tabs.containsAll(tabs) || this.tabs.size()!=tabs.size()) {
      throw new Exception("List is not suitable for reorder");
    }
    this.tabs.clear();
    this.tabs.addAll(v);
    if(listener!=null) {
      listener.tabsChanged();
    }
    
    // Save the positions
    for(int i = 0; i < this.tabs.size(); i++) {
      My3spTabRegistration tab = (My3spTabRegistration) 
        this.tabs.get(i);
      String nm = tab.getName().replace(' ', '_');
      PreferencesStore.putInt(nm + ".tabindex", this.tabs.indexOf(tab));
    }
    
  }

  /**
   * Reorder the tabs after their preferred index; tabs without one (-1) keep their order after
   * the others.
   * 
   * @throws Exception
   */
  public void reorderTabs() throws Exception {
    Collections.sort(tabs, new Comparator() {
      public int compare(Object a, Object b) {
        int ia = ((My3spTabRegistration) a).getIndex();
        int ib = ((My3spTabRegistration) b).getIndex();
        return Integer.compare(ia < 0 ? Integer.MAX_VALUE : ia, ib < 0 ? Integer.MAX_VALUE : ib);
      }
    });
  }

  /**
   * Move a tab 'up' in the list of tabs.
   * 
   * @param tab
   *            tab to move up the ordering
   */
  public void moveUp(My3spTabRegistration tab) {
    int idx = tabs.indexOf(tab);
    if (idx > 0) {
      Object o = tabs.set(idx - 1, tab);
      tabs.set(idx, o);
      if (listener != null) {
        listener.tabsChanged();
      }
    }
  }

  /**
   * Move a tab 'down' in the list of tabs.
   * 
   * @param tab
   *            tab to move down the ordering
   */
  public void moveDown(My3spTabRegistration tab) {
    int idx = tabs.indexOf(tab);
    if (idx >= 0 && idx < tabs.size() - 1) {
      Object o = tabs.set(idx + 1, tab);
      tabs.set(idx, o);
      if (listener != null) {
        listener.tabsChanged();
      }
    }
  }

  /**
   * Make a tab visible.
   * 
   * @param tab
   *            tab to make visible
   * @see #hideTab(My3spTabRegistration)
   */
  public void showTab(My3spTabRegistration tab) {
    tab.setVisible(true);
    if (listener != null) {
      listener.tabsChanged();
    }
  }

  /**
   * Allows tabs to be added to the tabbed panel at runtime. Only
   * implementations of <code>My3spDynamicTab</code> are registered.
   * 
   * @param implementation
   *            tab implementation
   * @param name
   *            friendly name for the tab
   * @param description
   *            friendly description for the tab
   * @see com.draredex.core.tabs.My3spDynamicTab
   */
  public void registerDynamicTab(Class implementation, String name,
                                 String description) {
    if (My3spDynamicTab.class.isAssignableFrom(implementation)) {

      log.debug("Registering dynamic tab " + implementation.getName());

      // Create a registration so that the ui hosting the tabs can pick up the
      // state
      My3spTabRegistration tab = new My3spTabRegistration(name, description,
          implementation, true);
      tabs.add(tab);

      if (listener != null) {
        listener.tabsChanged();
      }
    }
  }

  /**
   * Remove a 'dynamic' tab. Use only as a pair to <code>registerDynamicTab</code>
   * when the tab is no longer required.
   * 
   * @param implementation tab implementation to remove
   * @see #registerDynamicTab(Class, String, String)
   */
  public void unregisterDynamicTab(Class implementation) {
    My3spTabRegistration tab = null;
    for (Iterator it = tabs.iterator(); it.hasNext();) {
      My3spTabRegistration candidate = (My3spTabRegistration) it.next();

      if (candidate.getImplementationClass().equals(implementation)) {
        tab = candidate;
        break;
      }
    }

    if (tab != null) {
      tabs.remove(tab);
      if (listener != null) {
        listener.tabsChanged();
      }
    }
  }

  /**
   * Get the current instance of the tab manager.
   * 
   * @return my3sp tabs instance
   */
  public static My3spTabs getInstance() {
    return instance == null ? (instance = new My3spTabs()) : instance;
  }

  static private Log log = LogFactory.getLog(com.draredex.core.tabs.My3spTabs.class);
}
