/*
 * Callback that receives a widget and an action code for a user interface event.
 */
package app.ui;

public interface EventHandler {
    void handleEvent(final Widget2 widget, final int action);
}
