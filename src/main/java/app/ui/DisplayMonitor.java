package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Sits in front of an editor's command listener (the editor itself or its DisplayTracker): each
 * command on the attached screen is passed on while that screen is the one shown.
 */
final class DisplayMonitor implements CommandListener {
    Displayable screen;
    Display display;
    private CommandListener listener;
    private boolean forward;

    DisplayMonitor(Displayable screen, Display display, Object listener, boolean forward) {
        attach(screen, display, listener, forward);
    }

    /** Takes over the screen's commands; with forward set they go on to listener. */
    final void attach(Displayable screen, Display display, Object listener, boolean forward) {
        this.screen = screen;
        this.display = display;
        this.listener = (CommandListener) listener;
        this.forward = forward;
        screen.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (forward && listener != null && display.getCurrent() == screen) {
            listener.commandAction(command, displayable);
        }
    }
}
