/*
 * Stand-in for the systray4j tray library (native, not served): one item of the tray menu. It keeps
 * its label, action command, enabled state and listeners, and mirrors them on the AWT menu item
 * that SysTrayMenu shows where the desktop has a tray.
 */
package snoozesoft.systray4j;

import java.awt.MenuItem;
import java.util.Vector;

public class SysTrayMenuItem {
    final String label;
    final String actionCommand;
    boolean enabled = true;
    final Vector listeners = new Vector();
    MenuItem awtItem;

    public SysTrayMenuItem(String label, String actionCommand) {
        this.label = label;
        this.actionCommand = actionCommand;
    }

    public void addSysTrayMenuListener(SysTrayMenuListener listener) {
        listeners.add(listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (awtItem != null) {
            awtItem.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    MenuItem createAwtItem() {
        awtItem = new MenuItem(label);
        awtItem.addActionListener(e -> fire());
        awtItem.setEnabled(enabled);
        return awtItem;
    }

    /**
     * Tells the listeners that this item was chosen; a disabled item is not chosen.
     */
    public void fire() {
        if (!enabled) {
            return;
        }
        SysTrayMenuEvent e = new SysTrayMenuEvent(this, actionCommand);
        for (Object l : (Vector) listeners.clone()) {
            ((SysTrayMenuListener) l).menuItemSelected(e);
        }
    }

    public String toString() {
        return label;
    }
}
