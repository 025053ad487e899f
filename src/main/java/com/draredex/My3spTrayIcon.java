/*
 * Shows the application in the system tray through Systray4J and routes tray events back to the
 * application. On systems other than Windows, init searches a fixed list of directories for the
 * systray4jd daemon, starts it and pipes its output to the console. If the daemon is still running
 * after half a second, init registers a shutdown hook that kills it. start builds the menu around
 * a bundled base icon, and addIcon and removeIcon switch the displayed icon; this object listens
 * to whichever icon is shown. init must run before start or addIcon, because it creates the icon
 * list both of them use.
 */
package com.draredex;

import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.io.IOStreamConnector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snoozesoft.systray4j.CheckableMenuItem;
import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

public class My3spTrayIcon implements SysTrayMenuListener { 
    /**
     * Package-visible so the shutdown hook can read it; stays null on Windows or when no daemon
     * file is found.
     */
    Process daemonProcess;
    private SysTrayMenu menu;
    /**
     * Icons in the order added; after start, index 0 holds the bundled base icon, and addIcon
     * appends each new icon at the end and shows it.
     */
    private List icons;
    private CheckableMenuItem hideWhenMinimized;
    private My3sp application;
    /**
     * Extra items from registerMenuItem; start appends them, so items registered after start are
     * stored but never put in the menu.
     */
    private List otherItems = new ArrayList();
    public void init(My3sp application) throws IOException {
        this.application = application;
        icons = new ArrayList();
        
        // Windows skips the daemon entirely; only other systems start the separate systray4jd
        // process.
        if(!System.getProperty("os.name").startsWith("Windows")) {          
            
            try {
        
                log.info("Locating Systray4J daemon");
                
            
                // Joins one search path with the platform path separator and splits it again, so
                // each entry of java.library.path becomes its own directory to try. The order is
                // the preferences Application Data folder, user.dir/bin, the j2ssh home bin, then
                // the library path; the first directory holding a file named systray4jd wins.
                StringTokenizer t = new StringTokenizer(My3sp.PREF_DIR + 
                                       File.separator +
                                       "Application Data" +
                                       File.pathSeparator +
                                       System.getProperty("user.dir") + 
                                       File.separator + 
                                       "bin" + 
                                       File.pathSeparator +
                                       ConfigurationLoader.getHomeDirectory() +
                                       File.separator +
                                       "bin" + 
                                       File.pathSeparator +
                                       System.getProperty("java.library.path"),
                                       File.pathSeparator); 
                
                File systray4jd = null;
                // Stops at the first hit; example: if both user.dir/bin and a library path entry
                // hold the file, the one under user.dir/bin is used.
                while(t.hasMoreTokens() && systray4jd==null) {
                    File f = new File(t.nextToken());
                    File t2 = new File(f, "systray4jd");
                    log.debug("Trying " + t2.getAbsolutePath());
                    if(t2.exists())
                        systray4jd = t2;
                }
                
                if(systray4jd!=null) {
                    log.info("Starting Systray4J daemon from " + systray4jd.getAbsolutePath()); 
                    // Runs the daemon with no arguments.
                    daemonProcess = Runtime.getRuntime().exec(new String[] {
                        systray4jd.getAbsolutePath()
                    });
                        
                    IOStreamConnector ioc = new IOStreamConnector();        
                    // Leaves System.out open when the daemon's output ends, so the application can
                    // still print to it.
                    ioc.setCloseOutput(false);        
                    ioc.connect(daemonProcess.getInputStream(),System.out);
             
                    ioc = new IOStreamConnector();        
                    ioc.setCloseOutput(false);        
                    // The same applies to standard error, which is copied to System.err.
                    ioc.connect(daemonProcess.getErrorStream(),System.err);
                    
                                                            
                    log.info("Systray4J daemon started, waiting for exit");
                    synchronized(daemonProcess) {        
                        // Gives the daemon up to 500 ms to exit at once; wait needs the monitor
                        // held, hence the synchronized block.
                        daemonProcess.wait(500);                            
                    
                
                        try {
                            // exitValue throws IllegalThreadStateException while the process runs,
                            // so reaching the next line means the daemon has already exited; a
                            // zero exit is accepted silently and no shutdown hook is added.
                            int r = daemonProcess.exitValue();
                            if(r!=0)
                                log.warn("Daemon exited with value of " + r + ", maybe it is already running");
                        } catch(IllegalThreadStateException ile) {
                            // Daemon still running
                            log.debug("Assume the daemon is running");
                            
                            // Registered only when the daemon is still running, so the JVM kills
                            // the process it started when it exits.
                            Runtime.getRuntime().addShutdownHook(new Thread() {
                                public void run() {
                                   if(daemonProcess!=null) {
                                        log.info("Shutting down Systray4J daemon");
                                        try {
                                            daemonProcess.destroy();
                                        } catch(Exception ex) {
                                            log.error(ex);
                                        }
                                    }
                                }
                            });
                            
                        }
                    }  
                    
                    
                } else {
                    log.error("Could not locate Systray4J daemon");
                }
            } catch(Exception e) {
                // Any failure, including an interrupted wait, is printed and rethrown as
                // IOException carrying the original message.
                e.printStackTrace();
                throw new IOException("Failed to start Systray4J daemon. " + e.getMessage());
            }         
            
        }
    }

    /**
     * The new icon becomes the displayed one; one added before start() has created the menu is
     * shown by start().
     */
    public void addIcon(SysTrayMenuIcon icon) {
        log.debug("Adding tray icon " + icon);
        icons.add(icon);
        if(menu!=null) {
            setIcon(icon);
        }
    }

    
    public void removeIcon(SysTrayMenuIcon icon) {
        log.debug("Removing tray icon " + icon);
        // Only the displayed icon needs replacing; it falls back to the second-last list entry.
        // Example: with icons [base, A, B] and B shown, removing B shows A. With one icon left the
        // menu keeps showing it.
        if(menu!=null && icon==menu.getIcon() && icons.size() > 1) {
            setIcon((SysTrayMenuIcon)icons.get(icons.size()-2));
        }
        icons.remove(icon);
    }

    private void setIcon(SysTrayMenuIcon icon) {
        log.debug("Setting tray icon " + icon);
        // The listener moves from the old icon to the new one, so only the displayed icon reports
        // clicks here.
        SysTrayMenuIcon oldIcon = menu.getIcon();
        if(oldIcon!=null) {
            oldIcon.removeSysTrayMenuListener(this);
        }
        icon.addSysTrayMenuListener(this);
        menu.setIcon(icon);
    }

    
    public void start() {
        log.debug("Starting tray icon");
        SysTrayMenuItem exitItem = new SysTrayMenuItem("Exit","exit");
        exitItem.addSysTrayMenuListener(this);
        SysTrayMenuItem aboutItem = new SysTrayMenuItem("About","about");
        aboutItem.addSysTrayMenuListener(this);
        SysTrayMenuItem showItem = new SysTrayMenuItem("Show","show");
        showItem.addSysTrayMenuListener(this);
        hideWhenMinimized = new CheckableMenuItem("Hide when minimised");

        // The file extension comes from SysTrayMenuIcon.getExtension, so the resource name matches
        // the icon format of the platform.
        URL url = getClass().getClassLoader().getResource("com/draredex/my3sp" + SysTrayMenuIcon.getExtension());            
        if(url!=null) {
            SysTrayMenuIcon icon = new SysTrayMenuIcon(url,"my3sp");
            // Clicks on the first icon reach this listener too, as setIcon does for later icons.
            icon.addSysTrayMenuListener(this);
            // Index 0 keeps the base icon ahead of any icons added through addIcon before start.
            icons.add(0, icon);
            menu = new SysTrayMenu(icon, ConfigurationLoader.getVersionString(application.getApplicationName(),application.getApplicationVersion()));
            // Icons added before start were only stored, since menu was still null; the last of
            // them now replaces the base icon.
            if(icons.size() > 1) {
                setIcon((SysTrayMenuIcon)icons.get(icons.size()-1));
            }
            // Items appear in this order: Exit, Hide when minimised, Show, About, then registered
            // items; only Exit, Show and About send commands to this listener.
            menu.addItem(exitItem);
            menu.addSeparator();
            menu.addItem(hideWhenMinimized);
            menu.addSeparator();
            menu.addItem(showItem);
            menu.addItem(aboutItem);
            
            if(otherItems.size()>0) {
                menu.addSeparator();                
                for (Iterator i = otherItems.iterator(); i.hasNext();) {
                    SysTrayMenuItem m = (SysTrayMenuItem) i.next();
                    menu.addItem(m);                                 
                }
            }
            
        } else {
            // Without the resource, menu stays null, so later addIcon calls only store icons.
            log.error("Could not locate system tray icon.");
        }
    }

    public void registerMenuItem(SysTrayMenuItem m) {
        otherItems.add(m);
    }
    
    public boolean isHideWhenMinimized() {
        // Returns false before start, since the checkbox is only created there.
        return hideWhenMinimized!=null && hideWhenMinimized.getState();
    }
    
    public void setHideWhenMinimized(boolean hideWhenMinimized) {
        // Calls made before start are dropped.
        if(this.hideWhenMinimized!=null) {
            this.hideWhenMinimized.setState(hideWhenMinimized);
        }
    }
    
    public SysTrayMenu getMenu() {
        return menu;
    }
    
    private void show() {
        // Show and a left click both make the first container visible; nothing happens when there
        // are no containers.
        if(application.getContainerCount() > 0) {
            application.getContainerAt(0).setContainerVisible(true);
        }        
    }
    
    public void menuItemSelected(SysTrayMenuEvent e) {
        log.debug(e);
        // Action commands match those given to the items in start; any other command is ignored.
        if(e.getActionCommand().equals("exit")) {
            log.debug("Got exit from system tray");
            if(application.getContainerCount() > 0) {
                // Exit closes only the first container; nothing here stops the JVM.
                application.closeContainer(application.getContainerAt(0));
            }
        } else if(e.getActionCommand().equals("about")) {
           application.showAbout(null);
        } else if(e.getActionCommand().equals("show")) {
           show();
        }
    }

    public void iconLeftClicked(SysTrayMenuEvent e) {
        log.debug(e);
        // Compares against the displayed icon, so clicks from an icon that was swapped out are
        // ignored.
        if(e.getSource()==menu.getIcon()) {
            show();
        }
    }
    
    public void iconLeftDoubleClicked(SysTrayMenuEvent e) {
        log.debug(e);
    }

    /**
     * Static, so it is set when the class loads and is usable from init and from the shutdown
     * hook.
     */
    static Log log = LogFactory.getLog(My3spTrayIcon.class);

}
