/*
 * Stand-in for the systray4j tray library (native, not served): a tray menu item with a check
 * state, shown as an AWT check box item where the desktop has a tray.
 */
package snoozesoft.systray4j;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;

public class CheckableMenuItem extends SysTrayMenuItem {
    boolean state;

    public CheckableMenuItem(String label) {
        super(label, label);
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        if (awtItem != null) {
            ((CheckboxMenuItem) awtItem).setState(state);
        }
    }

    MenuItem createAwtItem() {
        CheckboxMenuItem item = new CheckboxMenuItem(label, state);
        item.addItemListener(e -> {
            state = item.getState();
            fire();
        });
        item.setEnabled(enabled);
        awtItem = item;
        return item;
    }
}
