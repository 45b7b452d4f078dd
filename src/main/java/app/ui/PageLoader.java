package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page side of the browser: the shown page and the graphics it paints on, the fonts pages
 * use, the reader a reply is parsed from and the state of the load in progress.
 */
public final class PageLoader {
    /** The shown page. */
    public static Surface currentPage;
    /** Graphics of the page image the widgets paint on. */
    public static Graphics graphics;
    /** Page background colour. */
    public static int bgColor = 0xFFFFFF;
    /** Bookmarks, history and feed entries. */
    public static PageStore store;
    /** Set to stop the parse and the painting of the load in progress. */
    public static boolean cancelled;
    /** Tab, history node, request stamp and byte count of the reply being parsed. */
    public static int loadingTab;
    public static TabManager loadingSession;
    public static long loadingStamp;
    public static long bytesRead;
    /** The node whose page is shown. */
    public static TabManager activeSession;
    /** Two bits per tab handed to HttpTransfer.processRequest when a load is abandoned. */
    public static int stateBits = 2;
    /** The kind of the tab switched away from, kept across TabManager.switchTab. */
    public static byte savedFlag;
    /** Overview mode (2 - canvas.activeSide) chosen with key 5 on a page. */
    public static byte zoomMode;
    /** Set while the stores are written; the tooltip ticker waits. */
    public static boolean storeDirty;
    /** The address last asked for in each tab. */
    public static String[] urls = new String[THJava.maxTabs];
    /** Address of a secure page fetched by the device itself ("" when none). */
    public static String proxyUrl = "";
    /** Address of the download the gateway asked for last, and the request header lines to send with it. */
    public static String downloadUrl;
    public static String downloadHeaders;
    /** Time of the last request of the tab a file job runs for. */
    public static long eventTime;
    /** Saved pages and downloads received. */
    public static int downloadCount;
    /** Protocol version sent in the handshake. */
    public static int version = 3;
    /** Font of the page text (its style picks the font index), of level 2, level 3, and of titles. */
    public static Codec pageFont;
    public static Codec level2Font;
    public static Codec level3Font;
    public static Codec titleCodec;
    /** Font levels: small text, normal text, headings. */
    public static int[] fontLevels;
    /** Storage text of the settings screen. */
    public static String storageInfo = "";

    private static Codec[] fonts;
    private static InputReader reader;
    private static int[] clipStack = new int[32];
    private static int clipDepth;

    static {
        reinitFonts();
    }

    private PageLoader() {
    }

    /** Font of level 0..3 (small, normal, medium, large), plain or bold. */
    static Codec fontForLevel(int level, boolean bold) {
        ensureFonts();
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        int i = (level << 1) + (bold ? 1 : 0);
        if (fonts[i] == null) {
            int[] sizes = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            fonts[i] = new Codec(Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    sizes[level]));
        }
        return fonts[i];
    }

    /** Makes the fonts if there are none yet. */
    static void ensureFonts() {
        if (fonts == null) {
            reinitFonts();
        }
    }

    /**
     * Makes the fonts again, sized for the zoom level (PropertyStore.zoom 1..6): each level's
     * three fonts are FontLoader.fontIndex's, from font 8 at level 0 up to level 3.
     */
    static void reinitFonts() {
        fonts = new Codec[8];
        fontLevels = new int[3];
        for (int i = 0; i < 3; i++) {
            fontLevels[i] = Math.min(FontLoader.fontIndex(PropertyStore.zoom, i) - 8, 3);
        }
        pageFont = fontForLevel(fontLevels[1], false);
        level2Font = fontForLevel(2, false);
        level3Font = fontForLevel(3, false);
        titleCodec = fontForLevel(2, true);
    }

    /** 0 when the display has no alpha blending: boxes are drawn opaque and fonts are bundled. */
    static int getAlphaMode() {
        return Display.getDisplay(THJava.instance).numAlphaLevels() > 2 ? 1 : 0;
    }

    /** Starts reading a reply from in; the reader becomes the current one. */
    static InputReader openReader(InputStream in) {
        reader = new InputReader(in);
        reader.init();
        return reader;
    }

    static InputReader currentReader() {
        return reader;
    }

    /** Ends the current reader and makes previous (may be null) current again. */
    static void releaseReader(InputReader previous) {
        if (reader != null && reader != previous) {
            reader.active = false;
        }
        reader = previous;
    }

    /**
     * A reply is about to be read: tabs waiting for a page (bit 16) stop waiting; the parser sets
     * the bit again when the reply holds a page.
     */
    static void beginLoad() {
        for (int i = 0; i < THJava.maxTabs; i++) {
            if ((HttpTransfer.activeConns[i] != null || i == THJava.currentTab)
                    && (TabManager.tabStates[i] & 16) != 0) {
                TabManager.tabStates[i] &= ~16;
            }
        }
    }

    /**
     * Abandons the load in progress. mode (two bits of stateBits): 0 keeps the shown page as it
     * is, otherwise the shown page is unlocked and drawn again.
     */
    static void cancel(int mode) {
        cancelled = true;
        if (currentPage != null) {
            currentPage.locked = false;
            if (mode != 0 && currentPage.head != null) {
                currentPage.redraw();
            }
        }
    }

    /** Reads a varint as Widget.readVarInt does: 7 bits a byte, the last byte has bit 7 set. */
    static int readVarIntStream(InputStream in) throws IOException {
        int value = 0;
        int b;
        do {
            if ((b = in.read()) < 0) {
                throw new IOException();
            }
            value = value << 7 | b & 127;
        } while ((b & 128) == 0);
        return value;
    }

    /** "<xy,X,Y>" with the scroll position of the shown page, so the gateway can come back to it. */
    static String buildXyTag() {
        if (currentPage == null || currentPage.head == null) {
            return "";
        }
        GameCanvas canvas = THJava.instance.getCanvas();
        return "<xy," + (currentPage.head.getOffsetX() + canvas.scrollX) + ","
                + (currentPage.head.getOffsetY() + canvas.scrollY) + ">\r\n";
    }

    /** The link index under which the parser registered w on the shown page, or "0". */
    static String findKeyByValue(Widget2 w) {
        if (currentPage != null) {
            Enumeration keys = currentPage.links.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (currentPage.links.get(key) == w) {
                    return (String) key;
                }
            }
        }
        return "0";
    }

    /** An empty white page of the view's size. */
    static Surface createBlankPage() {
        GameCanvas canvas = THJava.instance.getCanvas();
        int w = canvas.viewWidth;
        int h = canvas.viewHeight;
        Surface page = new Surface((byte) 0);
        ErrorCallback frame = new ErrorCallback(0, 0, w, h, 0, 0, (byte) 1);
        page.insert(frame);
        page.insert(new ColorPainter(bgColor));
        page.insert(new TriangleMarker(0, 0, w, h, frame));
        page.pageWidth = w;
        page.pageHeight = h;
        frame.scale = w;
        frame.zoom = h;
        return page;
    }

    /** Pushes the clip of graphics; restoreClip pops it. */
    static void saveClip() {
        if (clipDepth + 4 > clipStack.length) {
            int[] grown = new int[clipStack.length << 1];
            System.arraycopy(clipStack, 0, grown, 0, clipDepth);
            clipStack = grown;
        }
        clipStack[clipDepth++] = graphics.getClipX();
        clipStack[clipDepth++] = graphics.getClipY();
        clipStack[clipDepth++] = graphics.getClipWidth();
        clipStack[clipDepth++] = graphics.getClipHeight();
    }

    static void restoreClip() {
        if (clipDepth >= 4) {
            clipDepth -= 4;
            graphics.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2],
                    clipStack[clipDepth + 3]);
        }
    }

    /** Charset pages are sent in. */
    static String defaultCharset() {
        return "UTF-8";
    }

    /** The content types the client saves as downloads, ';'-separated. */
    static String downloadDescriptor() {
        StringBuffer sb = new StringBuffer();
        if (DownloadWorker.dataTypes != null) {
            for (int i = 0; i < DownloadWorker.dataTypes.length; i++) {
                sb.append(DownloadWorker.dataTypes[i]).append(';');
            }
        }
        return sb.toString();
    }

    /** Asks whether to fetch the newer client the gateway offered. */
    static void showUpdatePrompt() {
        Dialog2.show(Strings.get(58), Strings.get(315), Strings.get(51), 0, Strings.get(20), 0, THJava.currentTab);
    }
}
