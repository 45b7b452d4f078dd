package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Sits in front of an editor's command listener (the editor itself or its DisplayTracker): each
 * command on the attached screen is passed on while that screen is the one shown.
 */
final class DisplayMonitor extends DisplayTracker {
    DisplayMonitor(Displayable screen, Display display, Object listener, boolean forward) {
        super(screen, display, listener, forward);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (display.getCurrent() == screen) {
            super.commandAction(command, displayable);
        }
    }
}
