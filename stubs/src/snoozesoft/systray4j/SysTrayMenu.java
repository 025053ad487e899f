/*
 * Stand-in for the systray4j tray library (native, not served): the tray menu with its icon. It
 * keeps the icon, tool tip and items; where the desktop has a tray (java.awt.SystemTray) it shows
 * them as an AWT TrayIcon whose popup choices and clicks fire the same listeners.
 */
package snoozesoft.systray4j;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class SysTrayMenu {
    SysTrayMenuIcon icon;
    final String toolTip;
    final Vector items = new Vector();
    PopupMenu popup;
    TrayIcon trayIcon;

    public SysTrayMenu(SysTrayMenuIcon icon, String toolTip) {
        this.icon = icon;
        this.toolTip = toolTip;
        if (SystemTray.isSupported()) {
            try {
                popup = new PopupMenu();
                trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(icon.url), toolTip, popup);
                trayIcon.setImageAutoSize(true);
                trayIcon.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            SysTrayMenu.this.icon.fireClicked(e.getClickCount());
                        }
                    }
                });
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception e) {
                trayIcon = null;
                popup = null;
            }
        }
    }

    public void addItem(SysTrayMenuItem item) {
        items.add(item);
        if (popup != null) {
            popup.add(item.createAwtItem());
        }
    }

    public void addSeparator() {
        items.add(null);
        if (popup != null) {
            popup.addSeparator();
        }
    }

    /**
     * The items in menu order; null stands for a separator.
     */
    public Vector getItems() {
        return items;
    }

    public SysTrayMenuIcon getIcon() {
        return icon;
    }

    public void setIcon(SysTrayMenuIcon icon) {
        this.icon = icon;
        if (trayIcon != null) {
            trayIcon.setImage(Toolkit.getDefaultToolkit().getImage(icon.url));
        }
    }
}
