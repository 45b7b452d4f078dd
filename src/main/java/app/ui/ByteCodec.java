package app.ui;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shared helpers: time, waiting, byte orders, text fitting and wrapping, panel drawing, and the
 * two ciphers.
 *
 * Block cipher (transform): XTEA on 8-byte blocks, 32 cycles, delta 0x9E3779B9, each block read
 * as two big-endian ints v0,v1 and the 16-byte key as four big-endian ints k[0..3]:
 *   encrypt: repeat 32 times { v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
 *            sum += delta; v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]); }
 *   decrypt: the same steps in reverse order, starting from sum = delta * 32.
 * Blocks are done one by one (no chaining); a trailing part shorter than 8 bytes is left as it is.
 * The key is the session key ByteCodec.key when the last argument is true, else SETTINGS_KEY,
 * which keeps the form logins in the settings record.
 *
 * Request cipher (encrypt): XTEA in counter mode under ByteCodec.key. Keystream block i
 * (i = 0, 1, 2, ...) is the XTEA encryption of the 8 bytes 00 00 00 00 followed by i as a
 * big-endian int; byte j of the body is XORed with byte j % 8 of keystream block j / 8. The length
 * stays the same, and applying encrypt again restores the body. While key is null the body is
 * returned unchanged. HttpTransfer sets key to the session int written four times big-endian
 * (putInt).
 */
public final class ByteCodec {
    /** 16-byte session key of the request cipher; null while there is none. */
    static byte[] key;
    /** The device platform name. */
    static String platform = System.getProperty("microedition.platform");
    private static final byte[] SETTINGS_KEY = {
            0x3a, 0x71, 0x0c, 0x5e, 0x29, 0x44, 0x6b, 0x17, 0x52, 0x0f, 0x66, 0x23, 0x78, 0x31, 0x4d, 0x08};
    private static final int DELTA = 0x9E3779B9;
    private static long lastId;

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /** A number not handed out before in this run; used for file names. */
    static synchronized long uniqueId() {
        long id = System.currentTimeMillis();
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return id;
    }

    /** Local date and time now, as formatTime gives it. */
    static String localTime() {
        return formatTime(currentTime(), 0);
    }

    /** Style 0 gives "yyyy-mm-dd hh:mm:ss" in local time, any other style only "hh:mm". */
    static String formatTime(long time, int style) {
        Calendar c = Calendar.getInstance();
        c.setTime(new java.util.Date(time));
        String hm = two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
        if (style != 0) {
            return hm;
        }
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
                + " " + hm + ":" + two(c.get(Calendar.SECOND));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Size in B, KB or MB; with decimal, KB and MB get one decimal place. */
    static String formatSize(long size, boolean decimal) {
        if (size < 1024) {
            return size + " B";
        }
        long unit = size < 1024 * 1024 ? 1024 : 1024 * 1024;
        String name = unit == 1024 ? " KB" : " MB";
        if (!decimal) {
            return size / unit + name;
        }
        long tenths = size * 10 / unit;
        return tenths / 10 + "." + tenths % 10 + name;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits on target, holding lock, until woken or half a second has passed. */
    static void tick(Object lock, Object target) {
        synchronized (lock) {
            try {
                target.wait(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Wakes every thread waiting on target, holding lock. */
    static void wake(Object lock, Object target) {
        synchronized (lock) {
            target.notifyAll();
        }
    }

    /** Big-endian int at off. */
    static int readIntAt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    /** Little-endian int at off, the opposite order of readIntAt (the settings check reverses it). */
    static void writeIntAt(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /** Big-endian int at off. */
    static void putInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * Enciphers (enc) or deciphers the len bytes at src[off] into dst[dOff] in 8-byte blocks;
     * src and dst may be the same. Returns the length of the plain text, len.
     */
    static int transform(byte[] src, int off, int len, byte[] dst, int dOff, boolean enc, boolean sessionKey) {
        byte[] kb = sessionKey ? key : SETTINGS_KEY;
        int[] k = {readIntAt(kb, 0), readIntAt(kb, 4), readIntAt(kb, 8), readIntAt(kb, 12)};
        int i = 0;
        for (; i + 8 <= len; i += 8) {
            int v0 = readIntAt(src, off + i);
            int v1 = readIntAt(src, off + i + 4);
            int sum;
            if (enc) {
                sum = 0;
                for (int r = 0; r < 32; r++) {
                    v0 += ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
                    sum += DELTA;
                    v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
                }
            } else {
                sum = DELTA * 32;
                for (int r = 0; r < 32; r++) {
                    v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
                    sum -= DELTA;
                    v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
                }
            }
            putInt(v0, dst, dOff + i);
            putInt(v1, dst, dOff + i + 4);
        }
        if (src != dst || off != dOff) {
            System.arraycopy(src, off + i, dst, dOff + i, len - i);
        }
        return len;
    }

    /** The request body under the session key (see the class comment); unchanged without a key. */
    static byte[] encrypt(byte[] data) {
        if (key == null) {
            return data;
        }
        int blocks = (data.length + 7) / 8;
        byte[] stream = new byte[blocks * 8];
        for (int i = 0; i < blocks; i++) {
            putInt(i, stream, i * 8 + 4);
        }
        transform(stream, 0, stream.length, stream, 0, true, true);
        byte[] out = new byte[data.length];
        for (int j = 0; j < data.length; j++) {
            out[j] = (byte) (data[j] ^ stream[j]);
        }
        return out;
    }

    /** The bytes as text: one character per byte when raw, else UTF-8; null gives "". */
    static String toText(byte[] bytes, boolean raw) {
        if (bytes == null) {
            return "";
        }
        if (!raw) {
            return Codec.decode(bytes);
        }
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            sb.append((char) (bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /** The text without any of the marker characters (the soft line breaks wrapText puts in). */
    static StringBuffer formatSeparated(String text, char marker) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != marker) {
                sb.append(ch);
            }
        }
        return sb;
    }

    private static int width(String s, Font font, Codec codec) {
        return codec != null ? codec.stringWidth(s) : font.stringWidth(s);
    }

    /**
     * The text cut to fit width, ending in "..." when cut. ellipsisWidth is the width of "...",
     * or -1 to measure it.
     */
    private static String fit(String text, int width, Font font, Codec codec, int ellipsisWidth) {
        if (text == null || width(text, font, codec) <= width) {
            return text;
        }
        if (ellipsisWidth < 0) {
            ellipsisWidth = width("...", font, codec);
        }
        int n = text.length();
        while (n > 0 && width(text.substring(0, n), font, codec) + ellipsisWidth > width) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    static String truncate(String text, int width, Font font, int ellipsisWidth) {
        return fit(text, width, font, null, ellipsisWidth);
    }

    static String truncate(String text, int width, Codec codec, int ellipsisWidth) {
        return fit(text, width, null, codec, ellipsisWidth);
    }

    static ByteText truncate(ByteText text, int width, Codec codec, int ellipsisWidth) {
        String s = text.toString();
        String cut = fit(s, width, null, codec, ellipsisWidth);
        return cut == s ? text : new ByteText(cut);
    }

    /**
     * Where a line must break to fit width, puts a '\t' after the last space that fits (or inside
     * a word too long for a line). '\n' in the text is kept as a break.
     */
    private static String wrap(String text, int width, Font font, Codec codec) {
        StringBuffer out = new StringBuffer(text.length() + 16);
        int start = 0;
        int len = text.length();
        while (start < len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            int lineStart = start;
            while (width(text.substring(lineStart, end), font, codec) > width) {
                int cut = end;
                while (cut > lineStart + 1 && width(text.substring(lineStart, cut), font, codec) > width) {
                    cut--;
                }
                int space = text.lastIndexOf(' ', cut - 1);
                if (space >= lineStart && space + 1 < end) {
                    cut = space + 1;
                }
                out.append(text.substring(lineStart, cut)).append('\t');
                lineStart = cut;
            }
            out.append(text.substring(lineStart, end));
            if (nl >= 0) {
                out.append('\n');
            }
            start = end + 1;
        }
        return out.toString();
    }

    static String wrapText(String text, int width, Font font) {
        return wrap(text, width, font, null);
    }

    static String wrapText(String text, int width, Codec codec) {
        return wrap(text, width, null, codec);
    }

    /** Adds the lines of text wrapped to width to lines (a new Vector when null). */
    static Vector wrapLines(String text, int width, Codec codec, Vector lines) {
        if (lines == null) {
            lines = new Vector();
        }
        String wrapped = wrap(text, width, null, codec).replace('\t', '\n');
        int start = 0;
        int nl;
        while ((nl = wrapped.indexOf('\n', start)) >= 0) {
            lines.addElement(wrapped.substring(start, nl));
            start = nl + 1;
        }
        lines.addElement(wrapped.substring(start));
        return lines;
    }

    /**
     * Fills the box with a gradient from c1 to c2: dir 0 runs top to bottom, dir 1 left to right.
     * roundLeft and roundRight leave the corner pixels of that side unpainted. The colour of g is
     * kept.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int roundLeft, int roundRight, int dir) {
        int saved = g.getColor();
        int steps = dir == 0 ? h : w;
        for (int i = 0; i < steps; i++) {
            int span = steps > 1 ? steps - 1 : 1;
            int r = ((c1 >> 16 & 0xff) * (span - i) + (c2 >> 16 & 0xff) * i) / span;
            int gr = ((c1 >> 8 & 0xff) * (span - i) + (c2 >> 8 & 0xff) * i) / span;
            int b = ((c1 & 0xff) * (span - i) + (c2 & 0xff) * i) / span;
            g.setColor(r, gr, b);
            if (dir == 0) {
                int edge = i == 0 || i == h - 1 ? 1 : 0;
                g.drawLine(x + edge * roundLeft, y + i, x + w - 1 - edge * roundRight, y + i);
            } else {
                int top = (i == 0 && roundLeft != 0) || (i == w - 1 && roundRight != 0) ? 1 : 0;
                g.drawLine(x + i, y + top, x + i, y + h - 1 - top);
            }
        }
        g.setColor(saved);
    }

    /** A sunken edge: dark top and left, light bottom and right. */
    static void drawBevel(Graphics g, int x, int y, int w, int h) {
        int saved = g.getColor();
        g.setColor(0x808080);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h - 1);
        g.setColor(0xffffff);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        g.setColor(saved);
    }

    /**
     * Fills the box with fill, draws its top and left edges in topLeft and its bottom and right
     * edges in bottomRight, inset by inset pixels, and leaves outline as the colour of g.
     */
    static void drawBevel(Graphics g, int x, int y, int w, int h, int topLeft, int fill, int bottomRight, int outline, int inset) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(topLeft);
        g.drawLine(x + inset + 1, y + inset + 1, x + w - 2 - inset, y + inset + 1);
        g.drawLine(x + inset + 1, y + inset + 1, x + inset + 1, y + h - 2 - inset);
        g.setColor(bottomRight);
        g.drawLine(x + inset + 1, y + h - 2 - inset, x + w - 2 - inset, y + h - 2 - inset);
        g.drawLine(x + w - 2 - inset, y + inset + 1, x + w - 2 - inset, y + h - 2 - inset);
        g.setColor(outline);
    }

    /** Rectangle outline from (x,y) to (x+w,y+h) in the colour of g, without its corner pixels. */
    static void drawOutline(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
    }

    /** A light grey rectangle outline of w by h pixels. */
    static void drawBorder(Graphics g, int x, int y, int w, int h) {
        int saved = g.getColor();
        g.setColor(0xb0b0b0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(saved);
    }

    /** A downward arrow centred in the box, in the colour of g. */
    static void drawArrow(Graphics g, int x, int y, int w, int h) {
        int half = Math.max(1, Math.min(w, h) / 4);
        int cx = x + w / 2;
        int cy = y + (h - half) / 2;
        g.fillTriangle(cx - half, cy, cx + half, cy, cx, cy + half);
    }

    /**
     * A vertical separator at x, and a small downward arrow at the right end of the w pixels
     * after it: the box offers a choice.
     */
    static void drawSeparator(Graphics g, int x, int y, int w, int h) {
        int saved = g.getColor();
        g.setColor(0x808080);
        g.drawLine(x, y + 2, x, y + h - 3);
        g.setColor(0xffffff);
        g.drawLine(x + 1, y + 2, x + 1, y + h - 3);
        g.setColor(saved);
        drawArrow(g, x + w - 10, y, 8, h);
    }
}
