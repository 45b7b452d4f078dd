package app.ui;

import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import gateway.Gateway;

/**
 * Test harness: starts, once per test JVM, the gateway stand-in on loopback (HTTP port 80, socket
 * port 1080, the ports the browser uses; pages on host RELAYED are relayed by the browser), the
 * test web server and the MIDlet app.ui.THJava in
 * MicroEmulator's headless host (memory record stores, JSR-75 files under a temporary home), and
 * offers key and pointer events on the canvas, waiting for a condition and the shown page.
 */
final class Host {
    /** A condition polled by waitFor. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Host name whose pages the gateway hands to the browser to fetch and relay back. */
    static final String RELAYED = "localhost";
    static WebServer web;
    static Gateway gateway;
    private static boolean started;

    private Host() {
    }

    /**
     * Starts everything once; later calls return at once. Fails when the MIDlet does not come up
     * (the servers stay up, a later call does not start them again).
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        if (web == null) {
            web = new WebServer();
            gateway = new Gateway(80, 1080, web.url("/search?q=%s"), RELAYED);
            gateway.start();
            System.setProperty("user.home", Files.createTempDirectory("thjava-home").toString());
        }
        // Headless.main runs startApp on the calling thread and returns once startApp has; THJava
        // must be loaded there, once the emulator's device exists.
        final Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "app.ui.THJava"});
            }
        }, "emulator");
        emulator.setDaemon(true);
        emulator.start();
        emulator.join(30000);
        if (emulator.isAlive() || MIDletBridge.getCurrentMIDlet() == null || THJava.instance == null
                || THJava.instance.getCanvas() == null || MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            throw new IllegalStateException("THJava did not start");
        }
        // startApp may still be making the bars when the canvas already exists, and tab changes
        // during the handshake (and the rest it sends after) would cancel its reply: the tests
        // begin once these are done.
        waitFor(new Condition() {
            public boolean holds() {
                return THJava.tabBar != null && THJava.instance.userId != null && THJava.savedDdPayload == null
                        && THJava.savedEuPayload == null && HttpTransfer.activeConns[THJava.currentTab] == null;
            }
        }, 15000);
        started = true;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key (MIDP key code, e.g. Canvas.KEY_NUM5 or -5 for fire). */
    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Taps the screen at x,y. */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /** Polls every 50 ms until the condition holds (true) or the time is up (false). */
    static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The page the browser shows. */
    static Surface page() {
        return PageLoader.currentPage;
    }

    /** The shown page's title, or null. */
    static String title() {
        Surface page = page();
        return page == null ? null : page.getTitle();
    }

    /** The shown tab's request has ended (taps and keys are taken again). */
    static boolean idle() throws InterruptedException {
        return waitFor(() -> !HttpTransfer.busy && HttpTransfer.activeConns[THJava.currentTab] == null, 15000);
    }

    /** The browser's canvas. */
    static GameCanvas canvas() {
        return THJava.instance.getCanvas();
    }

    /** The device screen's pixels (0xRRGGBB) in rows y to y + h - 1, as its last repaint left them. */
    static int[] screen(int y, int h) {
        java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.impl.DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
        int[] rgb = shown.getRGB(0, y, shown.getWidth(), h, null, 0, shown.getWidth());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The screen above the soft-key bar (whose clock may turn) shows what a repaint now draws. */
    static boolean screenIsCurrent() throws InterruptedException {
        // repaints the program has asked for are done first; only a missing request leaves the screen behind
        canvas().serviceRepaints();
        int[] shown = steadyScreen();
        canvas().repaint();
        canvas().serviceRepaints();
        return java.util.Arrays.equals(shown, steadyScreen());
    }

    /** The rows above the soft-key bar once two reads 50 ms apart agree: another thread's paint may be half done. */
    private static int[] steadyScreen() throws InterruptedException {
        final int[][] last = new int[1][];
        waitFor(() -> {
            int[] now = screen(0, SoftKeyBar.barY);
            boolean same = java.util.Arrays.equals(last[0], now);
            last[0] = now;
            return same;
        }, 1000);
        return last[0];
    }

    /** The first element of the shown page of that type, with that text when text is set. */
    static Widget2 element(Class type, String text) {
        java.util.Vector all = page().head.elements;
        for (int i = 0; i < all.size(); i++) {
            Object o = all.elementAt(i);
            byte[] t = o instanceof TextButton ? ((TextButton) o).textData : o instanceof TextItem ? ((TextItem) o).chars : null;
            if (type.isInstance(o) && (text == null || t != null && Codec.decode(t).trim().equals(text))) {
                return (Widget2) o;
            }
        }
        throw new AssertionError("no " + type.getName() + " " + text);
    }
}
