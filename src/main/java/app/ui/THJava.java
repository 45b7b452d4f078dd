package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: owns the one GameCanvas, starts the stores, the bars and the handshake, and holds
 * the state and the actions that the other classes share.
 */
public final class THJava extends MIDlet {
    /** The one MIDlet; the files also reach it as midlet, app, core, C and controller. */
    public static THJava instance;
    /** Tab that is shown. */
    public static int currentTab;
    /** Most tabs at once; set before TabManager, ProgressBar and TabBar load. */
    public static int maxTabs = 3;
    public static int tabCount = 1;
    private GameCanvas canvas;

    public THJava() {
        instance = this;
    }

    /** The browser's canvas. */
    public final GameCanvas getCanvas() {
        return canvas;
    }

    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // == start (lead) ==
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // == canvas (A) ==

    // == core (B) ==

    // == pages and net (C) ==

    // == dialogs, menus, dispatcher (E) ==

    // == storage and files (F) ==

    // == text input (G) ==

    // == tabs, progress, media, sms, widgets, fonts, relay (H) ==
}
