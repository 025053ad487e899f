/*
 * Stand-in for the systray4j tray library (native, not served): a listener of tray menu items and
 * tray icons.
 */
package snoozesoft.systray4j;

public interface SysTrayMenuListener {

    void menuItemSelected(SysTrayMenuEvent e);

    void iconLeftClicked(SysTrayMenuEvent e);

    void iconLeftDoubleClicked(SysTrayMenuEvent e);
}
