package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Stands between a full-screen editor and its command listener: it keeps the screen and display
 * it was attached to and passes each command on to the listener.
 */
class DisplayTracker implements CommandListener {
    Displayable screen;
    Display display;
    private CommandListener listener;
    private boolean forward;

    DisplayTracker(Displayable screen, Display display, Object listener, boolean forward) {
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

    public void commandAction(Command command, Displayable displayable) {
        if (forward && listener != null) {
            listener.commandAction(command, displayable);
        }
    }
}
