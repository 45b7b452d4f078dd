package app.ui;

import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas's key-hold task: armed by GameCanvas.scheduleTimer, it runs while a key is held.
 * Each run repeats the held key through GameCanvas.handleKey (or, for a text field, lets
 * typeChar turn the long press into the character) and then checks the long-press timeouts.
 * While a hold is running, further presses of the held key are left to it. The class also draws
 * the soft-key bar's clock (paintClock).
 */
final class Menu extends TimerTask {
    /** When the current hold began (its first run); GameCanvas.clearInput zeroes it on cancel. */
    static long holdStart;
    /** When the current hold last ran; the back-key release clears it. */
    static long lastRun;
    /** The task that is armed, or null. */
    private static Menu current;

    private final GameCanvas canvas;
    /** Runs so far; cancelTimer finishes a hold that ran at least once. */
    int count;
    /** The held key, or 1000 for a key typed into a text field. */
    int keyCode;
    /** The text-field key; 999 relayouts set it to 0. */
    int position;

    Menu(GameCanvas canvas, int keyCode, int position) {
        this.canvas = canvas;
        this.keyCode = keyCode;
        this.position = position;
        current = this;
    }

    public void run() {
        if (count++ == 0 && keyCode != 999) {
            holdStart = ByteCodec.currentTime();
        }
        lastRun = ByteCodec.currentTime();
        if (keyCode == 1000) {
            canvas.typeChar(position);
        } else if (keyCode != 0) {
            canvas.handleKey(keyCode);
        }
        canvas.checkTimeout();
        canvas.checkIdle();
    }

    /** True when a hold is running for this key: the task already repeats it. */
    static boolean isHeld(int keyCode) {
        Menu menu = current;
        return holdStart != 0L && menu != null && menu.keyCode == keyCode;
    }

    /**
     * The clock between the soft keys (SoftKeyBar.paint): "HH:MM" at the bar's centerX, 24-hour
     * with clockMode 1, 12-hour otherwise.
     */
    static void paintClock(Graphics g) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
        if (PropertyStore.clockMode != 1) {
            hour = hour % 12 == 0 ? 12 : hour % 12;
        }
        int minute = now.get(java.util.Calendar.MINUTE);
        String text = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        ByteCodec.fillGradient(g, SoftKeyBar.centerX - 2, SoftKeyBar.barY, SoftKeyBar.mainFont.stringWidth("88:88") + 4, SoftKeyBar.barHeight, 625856, 3564130, 0, 0, 0);
        g.setColor(16777215);
        g.drawString(text, SoftKeyBar.centerX, SoftKeyBar.barY + 2, Graphics.TOP | Graphics.LEFT);
    }
}
