/*
 * Stand-in for the systray4j tray library (native, not served): an icon for the tray, loaded from
 * an image URL, with the listeners told of clicks on it.
 */
package snoozesoft.systray4j;

import java.net.URL;
import java.util.Vector;

public class SysTrayMenuIcon {
    final URL url;
    final String actionCommand;
    final Vector listeners = new Vector();

    public SysTrayMenuIcon(URL url) {
        this(url, null);
    }

    public SysTrayMenuIcon(URL url, String actionCommand) {
        this.url = url;
        this.actionCommand = actionCommand;
    }

    /**
     * The file extension of tray icon images; the AWT tray reads PNG.
     */
    public static String getExtension() {
        return ".png";
    }

    public void addSysTrayMenuListener(SysTrayMenuListener listener) {
        listeners.add(listener);
    }

    public void removeSysTrayMenuListener(SysTrayMenuListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners of a left click (one click or two).
     */
    public void fireClicked(int clickCount) {
        SysTrayMenuEvent e = new SysTrayMenuEvent(this, actionCommand);
        for (Object o : (Vector) listeners.clone()) {
            SysTrayMenuListener l = (SysTrayMenuListener) o;
            if (clickCount == 2) {
                l.iconLeftDoubleClicked(e);
            } else {
                l.iconLeftClicked(e);
            }
        }
    }

    public String toString() {
        return "SysTrayMenuIcon[" + url + "]";
    }
}
