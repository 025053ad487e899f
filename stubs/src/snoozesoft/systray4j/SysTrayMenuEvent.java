/*
 * Stand-in for the systray4j tray library (native, not served): the event that a tray item or icon
 * fires, carrying its action command.
 */
package snoozesoft.systray4j;

import java.util.EventObject;

public class SysTrayMenuEvent extends EventObject {
    private final String actionCommand;

    public SysTrayMenuEvent(Object source, String actionCommand) {
        super(source);
        this.actionCommand = actionCommand;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public String toString() {
        return "SysTrayMenuEvent[" + actionCommand + "]";
    }
}
