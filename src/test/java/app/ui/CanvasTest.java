package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas in the running browser: key scrolling and the double-key jumps, focusing a link with
 * the direction keys and following it with fire, a tap on a link, overview mode on key 5, zoom,
 * the page-info tags, the low-memory alert, the key-hold timer and the screenshot of a selected area.
 */
public class CanvasTest {
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static void open(String path, final String title) throws InterruptedException {
        assertTrue(Host.waitFor(() -> Host.page() != null, 30000));
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url(path)));
        assertTrue(String.valueOf(Host.title()), Host.waitFor(() -> title.equals(Host.title()), 30000));
        // keys reach the page once the transfer has let go of the canvas
        assertTrue(Host.waitFor(() -> GameCanvas.mode == 0 && !HttpTransfer.busy, 30000));
        Thread.sleep(300);
    }

    /** A page far taller than the screen: one paragraph per query pair, of differing widths. */
    private static void openLongPage() throws InterruptedException {
        StringBuilder q = new StringBuilder("/echo?");
        for (int i = 0; i < 120; i++) {
            q.append("line").append(i).append("wwwwww", 0, i * 5 % 7).append('&');
        }
        open(q.toString(), "Echo");
        assertTrue(Host.page().pageHeight > 2 * Host.canvas().viewHeight);
    }

    /** Page row shown at the top of the view. */
    private static int viewTop() {
        GameCanvas c = Host.canvas();
        return -c.pageOffsetY + c.scrollY;
    }

    private static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Host.key(key);
            Thread.sleep(40);
        }
    }

    @Test
    public void downKeysScrollTheViewAndUpKeysComeBack() throws Exception {
        openLongPage();
        int top = viewTop();
        press(DOWN, 60);
        assertTrue(Host.waitFor(() -> viewTop() > top, 5000));
        int down = viewTop();
        press(UP, 60);
        assertTrue(Host.waitFor(() -> viewTop() < down, 5000));
    }

    @Test
    public void eightEightJumpsToTheBottomAndTwoTwoBackToTheTop() throws Exception {
        openLongPage();
        final GameCanvas c = Host.canvas();
        // the second press within 130 ms completes the pair
        assertTrue(pair(c, '8', () -> viewTop() + c.viewHeight >= Host.page().pageHeight - c.viewHeight));
        assertTrue(pair(c, '2', () -> viewTop() == 0));
    }

    /**
     * Presses key twice until the view reaches where the pair goes; a slow machine may let the
     * pair's 130 ms window pass. Single presses move 3/4 of a view, far less than the long page.
     */
    private static boolean pair(GameCanvas c, int key, Host.Condition reached) throws InterruptedException {
        for (int attempt = 0; attempt < 3; attempt++) {
            c.keyPressed(key);
            c.keyReleased(key);
            c.keyPressed(key);
            c.keyReleased(key);
            if (Host.waitFor(reached, 3000)) {
                return true;
            }
        }
        return false;
    }

    /** The text of the focused widget, when it is a link. */
    private static String focusedText() {
        Widget2 w = GameCanvas.activeLayer;
        return w instanceof TextItem ? Codec.decode(((TextItem) w).chars).trim() : null;
    }

    @Test
    public void directionKeysFocusALinkAndFireFollowsIt() throws Exception {
        open("/web/index.html", "Test index");
        // the cursor keeps its place across pages: back to the top left first
        press(UP, 20);
        press(LEFT, 20);
        for (int i = 0; i < 40 && !"Second page".equals(focusedText()); i++) {
            press(DOWN, 1);
        }
        assertEquals("Second page", focusedText());
        // the cursor is put on the link that fire follows
        Widget2 w = GameCanvas.activeLayer;
        GameCanvas c = Host.canvas();
        assertTrue(w.contains(c.cursorX + c.scrollX + w.owner.getOffsetX(), c.cursorY + c.scrollY + w.owner.getOffsetY()));
        Host.key(FIRE);
        assertTrue(String.valueOf(Host.title()), Host.waitFor(() -> "Second page".equals(Host.title()), 30000));
    }

    @Test
    public void tapOnALinkFollowsIt() throws Exception {
        open("/web/index.html", "Test index");
        Widget2 link = null;
        java.util.Enumeration e = Host.page().links.elements();
        while (e.hasMoreElements()) {
            Widget2 w = (Widget2) e.nextElement();
            if (w instanceof TextItem && Codec.decode(((TextItem) w).chars).trim().equals("Form page")) {
                link = w;
            }
        }
        assertNotNull(link);
        GameCanvas c = Host.canvas();
        // page image coordinates less the view's offset in the image
        int x = link.left - link.owner.getOffsetX() - c.scrollX + 2;
        int y = link.top - link.owner.getOffsetY() - c.scrollY + 2;
        Host.tap(x, y);
        assertTrue(String.valueOf(Host.title()), Host.waitFor(() -> Host.title() != null && Host.title().startsWith("Form"), 30000));
    }

    @Test
    public void dragUpScrollsThePage() throws Exception {
        openLongPage();
        int top = viewTop();
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.pointerPressed(80, 180);
        for (int y = 170; y >= 40; y -= 10) {
            d.pointerDragged(80, y);
            Thread.sleep(30);
        }
        d.pointerReleased(80, 40);
        assertTrue(Host.waitFor(() -> viewTop() > top, 5000));
    }

    @Test
    public void dragInTextEntryWithNoTextInputGoesOn() throws Exception {
        openLongPage();
        GameCanvas c = Host.canvas();
        assertEquals(null, TextInput.current);
        TabManager.tabStates[THJava.currentTab] |= 0x100;
        try {
            c.pointerPressed(80, 180);
            c.pointerDragged(80, 150);
            c.pointerReleased(80, 150);
        } finally {
            TabManager.tabStates[THJava.currentTab] &= ~0x100;
        }
    }

    @Test
    public void relayoutAfterTheKeyIsReleasedGoesOn() throws Exception {
        open("/web/index.html", "Test index");
        GameCanvas c = Host.canvas();
        c.keyPressed(DOWN);
        c.keyReleased(DOWN);
        // the hold timer is gone; the relayout it would have run
        c.handleKey(999);
    }

    @Test
    public void longPressStartsTheAreaSelectionAndTheRightSoftKeyEndsIt() throws Exception {
        openLongPage();
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.pointerPressed(60, 100);
        Thread.sleep(900);
        d.pointerReleased(60, 100);
        assertTrue(Host.waitFor(() -> GameCanvas.drawState == 1, 5000));
        Host.key(SoftKeyBar.rightSoftKey);
        assertTrue(Host.waitFor(() -> GameCanvas.drawState == 0, 5000));
    }

    @Test
    public void keyFiveTurnsTheOverviewOnAndOff() throws Exception {
        openLongPage();
        final GameCanvas c = Host.canvas();
        Host.key('5');
        assertTrue(Host.waitFor(() -> c.activeSide == 2, 5000));
        // the strip below the page image shows the page scaled down, down to its lower half
        assertTrue(Host.waitFor(() -> {
            int[] rgb = new int[c.viewWidth * (c.headerHeight / 2)];
            c.pageImage.getRGB(rgb, 0, c.viewWidth, 0, c.pageRegionHeight + c.headerHeight / 2, c.viewWidth, c.headerHeight / 2);
            for (int p : rgb) {
                if ((p & 0xFFFFFF) != (PageLoader.bgColor & 0xFFFFFF)) {
                    return true;
                }
            }
            return false;
        }, 5000));
        // a page down moves the strip with the page: its lines of text begin and end where a
        // redraw of the whole strip puts them (the two scalers may part by a pixel or two)
        int top = viewTop();
        Host.key('8');
        assertTrue(Host.waitFor(() -> viewTop() > top, 5000));
        Thread.sleep(300);
        String moved = stripLines(c);
        c.syncView(false);
        String drawn = stripLines(c);
        String[] m = moved.split(" ");
        String[] d = drawn.split(" ");
        assertEquals(moved + " / " + drawn, d.length, m.length);
        for (int i = 1; i < d.length; i++) {
            String[] a = m[i].split(",");
            String[] b = d[i].split(",");
            assertTrue(moved + " / " + drawn, Math.abs(Integer.parseInt(a[0]) - Integer.parseInt(b[0])) <= 2
                    && Math.abs(Integer.parseInt(a[1]) - Integer.parseInt(b[1])) <= 3);
        }
        Host.key('5');
        assertTrue(Host.waitFor(() -> c.activeSide == 0, 5000));
    }

    @Test
    public void aSyncAfterAPanOnBothAxesRepaintsTheStrip() throws Exception {
        openLongPage();
        final GameCanvas c = Host.canvas();
        Host.key('5');
        assertTrue(Host.waitFor(() -> c.activeSide == 2, 5000));
        Thread.sleep(300);
        try {
            javax.microedition.lcdui.Graphics g = c.pageImage.getGraphics();
            g.setColor(0xFF00FF);
            g.fillRect(0, c.pageRegionHeight, c.viewWidth, c.headerHeight);
            // a step down and a step right that nothing has drawn yet
            c.anchorY -= 8;
            c.anchorX -= 1;
            c.syncView(true);
            int[] rgb = new int[c.viewWidth * c.headerHeight];
            c.pageImage.getRGB(rgb, 0, c.viewWidth, 0, c.pageRegionHeight, c.viewWidth, c.headerHeight);
            int stale = 0;
            for (int p : rgb) {
                stale += (p & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
            }
            assertTrue(stale + " of " + rgb.length, stale < rgb.length / 2);
        } finally {
            Host.key('5');
            assertTrue(Host.waitFor(() -> c.activeSide == 0, 5000));
        }
    }

    /** The lines of text in the overview strip: " top,right" for each, top to bottom. */
    private static String stripLines(GameCanvas c) {
        StringBuilder lines = new StringBuilder();
        int[] row = new int[c.viewWidth];
        int right = -1;
        for (int y = 0; y <= c.headerHeight; y++) {
            int ink = -1;
            if (y < c.headerHeight) {
                c.pageImage.getRGB(row, 0, c.viewWidth, 0, c.pageRegionHeight + y, c.viewWidth, 1);
                for (int x = 0; x < row.length; x++) {
                    ink = (row[x] & 0xFFFFFF) != (PageLoader.bgColor & 0xFFFFFF) ? x : ink;
                }
            }
            if (ink >= 0 && right < 0) {
                lines.append(' ').append(y);
            } else if (ink < 0 && right >= 0) {
                lines.append(',').append(right);
            }
            right = ink < 0 ? -1 : Math.max(right, ink);
        }
        return lines.toString();
    }

    /** The device's screen takes w by h, as MicroEmulator's resizable device does. */
    private static void resize(int w, int h) {
        ((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, w, h));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    public void landscapeBarsSpanTheWidthAndOptionsOpensTheMenu() throws Exception {
        open("/web/index.html", "Test index");
        final GameCanvas c = Host.canvas();
        try {
            resize(220, 176);
            // GameCanvas.mode is 0 again once the resize has run to its end (a TickerThread runs it while a reply is laid out)
            assertTrue(Host.waitFor(() -> c.getWidth() == 220 && SoftKeyBar.screenWidth == 220 && GameCanvas.mode == 0, 5000));
            assertEquals(220, THJava.tabBar.getWidth());
            Host.tap(4, SoftKeyBar.barBaseY + 4);
            // past the key-hold timer's first run (600 ms): the menu stays open, nothing went back
            Thread.sleep(1000);
            assertTrue(SoftKeyBar.hasActivePanel());
            assertEquals("Test index", Host.title());
        } finally {
            THJava.closeMainMenu();
            resize(176, 220);
            Host.waitFor(() -> c.getWidth() == 176 && SoftKeyBar.screenWidth == 176, 5000);
        }
    }

    @Test
    public void zoomKeepsTheNewFontLevelAndBringsThePageBackForIt() throws Exception {
        open("/web/index.html", "Test index");
        byte level = PropertyStore.zoom;
        Surface before = Host.page();
        PropertyStore.zoom = 1;
        PageLoader.reinitFonts();
        int lineHeight = PageLoader.pageFont.lineHeight();
        try {
            // one level up from the first (<FS 1>) draws the text larger
            THJava.setZoom("", 1);
            assertEquals(2, PropertyStore.zoom);
            assertTrue(PageLoader.pageFont.lineHeight() > lineHeight);
            assertTrue(Host.waitFor(() -> Host.page() != before && "Test index".equals(Host.title()), 30000));
        } finally {
            THJava.setZoom("", level - 1);
            Host.idle();
        }
        assertEquals(level, PropertyStore.zoom);
    }

    @Test
    public void pageInfoReplacesTheOldScreenTags() throws Exception {
        open("/web/index.html", "Test index");
        HttpTransfer.pendingTags = "<PN,1,1>\r\n<TW,2>\r\n";
        Host.canvas().sendPageInfo();
        String tags = HttpTransfer.pendingTags == null ? "" : HttpTransfer.pendingTags;
        assertFalse(tags, tags.contains("<PN,1,1>"));
        assertFalse(tags, tags.contains("<TW,2>"));
    }

    @Test
    public void lowMemoryShowsTheExitAlert() throws Exception {
        int min = THJava.minMemory;
        Display display = Display.getDisplay(THJava.instance);
        try {
            assertFalse(GameCanvas.showExitAlert(0));
            THJava.minMemory = Integer.MAX_VALUE;
            assertTrue(GameCanvas.showExitAlert(0));
            assertTrue(Host.waitFor(() -> display.getCurrent() instanceof Alert, 5000));
        } finally {
            THJava.minMemory = min;
            GameCanvas.showScreen(Host.canvas());
        }
        assertTrue(Host.waitFor(() -> display.getCurrent() == Host.canvas(), 5000));
    }

    @Test
    public void aHeldKeyRunsTheHoldTimerUntilItIsCancelled() throws Exception {
        open("/web/index.html", "Test index");
        GameCanvas c = Host.canvas();
        c.scheduleTimer(0);
        assertTrue(Host.waitFor(() -> Menu.holdStart != 0L, 3000));
        c.resetState();
        assertEquals(0L, Menu.holdStart);
    }

    /** An image of w x h whose pixel x,y is opaque with red x, green y, blue 0x40. */
    private static Image gradient(final int w, final int h) {
        return new Image() {
            public int getWidth() {
                return w;
            }

            public int getHeight() {
                return h;
            }

            public void getRGB(int[] rgb, int off, int scan, int x, int y, int width, int height) {
                for (int i = 0; i < width; i++) {
                    rgb[off + i] = 0xFF000000 | ((x + i) & 0xFF) << 16 | (y & 0xFF) << 8 | 0x40;
                }
            }
        };
    }

    @Test
    public void pngEncoderWritesCheckedChunksAndAllPixels() throws Exception {
        // 300 x 250 RGBA rows make more than one stored deflate block
        byte[] png = ImageEncoder.encode(gradient(300, 250));
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        int p = 8;
        while (p < png.length) {
            int n = (png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16 | (png[p + 2] & 0xFF) << 8 | png[p + 3] & 0xFF;
            CRC32 crc = new CRC32();
            crc.update(png, p + 4, n + 4);
            int stored = (png[p + 8 + n] & 0xFF) << 24 | (png[p + 9 + n] & 0xFF) << 16 | (png[p + 10 + n] & 0xFF) << 8
                    | png[p + 11 + n] & 0xFF;
            assertEquals((int) crc.getValue(), stored);
            if (new String(png, p + 4, 4, "ISO-8859-1").equals("IDAT")) {
                idat.write(png, p + 8, n);
            }
            p += 12 + n;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(idat.toByteArray());
        byte[] raw = new byte[250 * (1 + 4 * 300)];
        assertEquals(raw.length, inflater.inflate(raw));
        assertTrue(inflater.finished());
        // row 7, pixel 10: filter byte, then R G B A
        int at = 7 * (1 + 4 * 300) + 1 + 4 * 10;
        assertEquals(0, raw[7 * (1 + 4 * 300)]);
        assertEquals(10, raw[at]);
        assertEquals(7, raw[at + 1]);
        assertEquals(0x40, raw[at + 2]);
        assertEquals((byte) 0xFF, raw[at + 3]);
    }

    /** Fire in area selection saves the area; a second shot gets a free name. */
    @Test
    public void selectedAreaIsSavedAsAScreenshotUnderAFreeName() throws Exception {
        openLongPage();
        String folder = AppConfig.properties[2];
        THJava.screenshotFlags[0] = false;
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.pointerPressed(60, 100);
        Thread.sleep(900);
        d.pointerReleased(60, 100);
        assertTrue(Host.waitFor(() -> GameCanvas.drawState == 1, 5000));
        Host.key(FIRE);
        assertTrue(Host.waitFor(() -> GameCanvas.activeOverlay instanceof Dialog2, 5000));
        GameCanvas.activeOverlay.leave();
        Host.key(FIRE);
        assertTrue(Host.waitFor(() -> GameCanvas.activeOverlay instanceof Dialog2, 5000));
        FileConnection first = (FileConnection) Connector.open("file:///" + folder + "screenshot.png");
        FileConnection second = (FileConnection) Connector.open("file:///" + folder + "screenshot-1.png");
        try {
            assertTrue(first.exists());
            assertTrue(second.exists());
            assertTrue(second.fileSize() > 50);
        } finally {
            first.close();
            second.close();
            GameCanvas.activeOverlay.leave();
            // the dialog gave the right soft key back as Back: action 2 leaves the area selection
            THJava.instance.runAction(THJava.currentTab, 2);
        }
    }
}
