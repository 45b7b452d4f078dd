package app.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Page text: the conversion between String and the UTF-8 bytes that pages and records hold, and
 * per instance a font of one face and size with its metrics, drawing and style selection. The
 * Image constructor instead writes the image as a baseline JPEG (screenshots).
 */
public final class Codec {
    /**
     * Pixels the glyphs may reach above the line box and, in all, beyond it: the clips of the text
     * widgets grow by them. The MIDP fonts draw inside their box, so both stay 0.
     */
    int ascent;
    int descent;
    private Font font;
    private final int baseStyle;

    /** A codec drawing with this font; its style is the base that setStyle adds to. */
    Codec(Font font) {
        this.font = font;
        this.baseStyle = font.getStyle();
    }

    /**
     * Writes image to out as a baseline JPEG of the given quality (1..100, as in the IJG scale):
     * 8x8 blocks, no subsampling, the standard tables of the JPEG specification (Annex K).
     */
    Codec(Image image, int quality, OutputStream out) throws IOException {
        this.baseStyle = 0;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        writeJpeg(argb, w, h, quality, out);
    }

    static byte[] encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    static String decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * Height, baseline and width of "W" of the device fonts, one row per size (small, medium,
     * large), each row plain then bold: {height, baseline, width, height, baseline, width}.
     */
    static int[][] fontMetrics() {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        int[][] table = new int[3][];
        for (int i = 0; i < 3; i++) {
            Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[i]);
            Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, sizes[i]);
            table[i] = new int[] {plain.getHeight(), plain.getBaselinePosition(), plain.charWidth('W'),
                    bold.getHeight(), bold.getBaselinePosition(), bold.charWidth('W')};
        }
        return table;
    }

    final int lineHeight() {
        return font.getHeight();
    }

    /** Distance from the top of the line to the baseline. */
    final int getAscent() {
        return font.getBaselinePosition();
    }

    final int stringWidth(String text) {
        return text == null ? 0 : font.stringWidth(text);
    }

    final int charWidth(char ch) {
        return font.charWidth(ch);
    }

    final int stringWidth(byte[] text) {
        return stringWidth(decode(text));
    }

    /** Draws text with its baseline at y. */
    final void drawText(Graphics g, String text, int x, int y) {
        if (text == null) {
            return;
        }
        Font saved = g.getFont();
        g.setFont(font);
        g.drawString(text, x, y, Graphics.BASELINE | Graphics.LEFT);
        g.setFont(saved);
    }

    final void drawText(Graphics g, byte[] text, int x, int y) {
        drawText(g, decode(text), x, y);
    }

    /** Adds the style bits (Font.STYLE_*) to the base style; 0 goes back to the base style. */
    final void setStyle(int style) {
        font = Font.getFont(font.getFace(), baseStyle | style, font.getSize());
    }

    private static final int[] ZIGZAG = {0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19,
            26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15,
            23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
    private static final int[] LUMA_Q = {16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14,
            13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24,
            35, 55, 64, 81, 104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    private static final int[] CHROMA_Q = {17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99, 24,
            26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99};
    private static final int[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] AC_LUMA_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] AC_LUMA_VALUES = {0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21,
            0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23,
            0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17,
            0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a,
            0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a,
            0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a,
            0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99,
            0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7,
            0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5,
            0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1,
            0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa};
    private static final int[] AC_CHROMA_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] AC_CHROMA_VALUES = {0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31,
            0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1,
            0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1,
            0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39,
            0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
            0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79,
            0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97,
            0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5,
            0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3,
            0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea,
            0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa};

    /** Bit buffer of the entropy-coded data: bits go out high first, a 0xFF byte is followed by 0. */
    private static int bitBuffer;
    private static int bitCount;

    /** The JPEG file of the w by h pixels (0xRRGGBB, row by row). */
    static synchronized void writeJpeg(int[] argb, int w, int h, int quality, OutputStream out) throws IOException {
        int scale = quality < 50 ? 5000 / Math.max(quality, 1) : 200 - 2 * Math.min(quality, 100);
        int[][] q = new int[2][64];
        for (int i = 0; i < 64; i++) {
            int cq = i < 32 ? CHROMA_Q[i] : 99;
            q[0][i] = Math.max(1, Math.min(255, (LUMA_Q[i] * scale + 50) / 100));
            q[1][i] = Math.max(1, Math.min(255, (cq * scale + 50) / 100));
        }
        out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0,
                1, 1, 0, 0, 1, 0, 1, 0, 0});
        writeMarker(out, 0xdb, 2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                out.write(q[t][ZIGZAG[k]]);
            }
        }
        writeMarker(out, 0xc0, 17);
        out.write(new byte[] {8, (byte) (h >> 8), (byte) h, (byte) (w >> 8), (byte) w, 3, 1, 0x11, 0, 2, 0x11, 1,
                3, 0x11, 1});
        writeMarker(out, 0xc4, 2 + 4 * 17 + 12 + 162 + 12 + 162);
        writeTable(out, 0x00, DC_LUMA_BITS, DC_VALUES);
        writeTable(out, 0x10, AC_LUMA_BITS, AC_LUMA_VALUES);
        writeTable(out, 0x01, DC_CHROMA_BITS, DC_VALUES);
        writeTable(out, 0x11, AC_CHROMA_BITS, AC_CHROMA_VALUES);
        writeMarker(out, 0xda, 12);
        out.write(new byte[] {3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});
        int[][] dcCodes = {huffmanCodes(DC_LUMA_BITS, DC_VALUES), huffmanCodes(DC_CHROMA_BITS, DC_VALUES)};
        int[][] acCodes = {huffmanCodes(AC_LUMA_BITS, AC_LUMA_VALUES), huffmanCodes(AC_CHROMA_BITS, AC_CHROMA_VALUES)};
        double[][] cos = new double[8][8];
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                cos[u][x] = (u == 0 ? Math.sqrt(0.5) : 1.0) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
        bitBuffer = 0;
        bitCount = 0;
        int[] previousDc = new int[3];
        double[][] block = new double[3][64];
        for (int by = 0; by < h; by += 8) {
            for (int bx = 0; bx < w; bx += 8) {
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        int p = argb[Math.min(by + y, h - 1) * w + Math.min(bx + x, w - 1)];
                        int r = p >> 16 & 0xff;
                        int g = p >> 8 & 0xff;
                        int b = p & 0xff;
                        block[0][y * 8 + x] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        block[1][y * 8 + x] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                        block[2][y * 8 + x] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                    }
                }
                for (int c = 0; c < 3; c++) {
                    int t = c == 0 ? 0 : 1;
                    previousDc[c] = writeBlock(out, block[c], cos, q[t], previousDc[c], dcCodes[t], acCodes[t]);
                }
            }
        }
        if (bitCount > 0) {
            writeBits(out, (1 << (8 - bitCount)) - 1, 8 - bitCount);
        }
        out.write(0xff);
        out.write(0xd9);
    }

    private static void writeMarker(OutputStream out, int marker, int length) throws IOException {
        out.write(0xff);
        out.write(marker);
        out.write(length >> 8);
        out.write(length & 0xff);
    }

    private static void writeTable(OutputStream out, int classAndId, int[] bits, int[] values) throws IOException {
        out.write(classAndId);
        for (int i = 0; i < 16; i++) {
            out.write(bits[i]);
        }
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
    }

    /** Code of each symbol, as (length << 16) | code. */
    private static int[] huffmanCodes(int[] bits, int[] values) {
        int[] codes = new int[256];
        int code = 0;
        int k = 0;
        for (int len = 1; len <= 16; len++) {
            for (int i = 0; i < bits[len - 1]; i++) {
                codes[values[k++]] = len << 16 | code++;
            }
            code <<= 1;
        }
        return codes;
    }

    private static void writeCode(OutputStream out, int code) throws IOException {
        writeBits(out, code & 0xffff, code >>> 16);
    }

    private static void writeBits(OutputStream out, int value, int count) throws IOException {
        for (int i = count - 1; i >= 0; i--) {
            bitBuffer = bitBuffer << 1 | (value >> i & 1);
            if (++bitCount == 8) {
                out.write(bitBuffer);
                if (bitBuffer == 0xff) {
                    out.write(0);
                }
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    /** Size category of v: the number of bits of its magnitude. */
    private static int category(int v) {
        int n = 0;
        for (v = Math.abs(v); v != 0; v >>= 1) {
            n++;
        }
        return n;
    }

    /** Value bits of v in its category: negative values are sent as v - 1 in that many bits. */
    private static void writeValue(OutputStream out, int v, int size) throws IOException {
        writeBits(out, v < 0 ? v + (1 << size) - 1 : v, size);
    }

    /** Transforms, quantizes and codes one 8x8 block; returns its DC value. */
    private static int writeBlock(OutputStream out, double[] data, double[][] cos, int[] q, int previousDc,
            int[] dcCodes, int[] acCodes) throws IOException {
        double[] rows = new double[64];
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int x = 0; x < 8; x++) {
                    sum += cos[u][x] * data[y * 8 + x];
                }
                rows[y * 8 + u] = sum;
            }
        }
        int[] coefficients = new int[64];
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int y = 0; y < 8; y++) {
                    sum += cos[v][y] * rows[y * 8 + u];
                }
                double scaled = sum / q[v * 8 + u];
                coefficients[v * 8 + u] = (int) (scaled < 0 ? scaled - 0.5 : scaled + 0.5);
            }
        }
        int dc = coefficients[0];
        int diff = dc - previousDc;
        int size = category(diff);
        writeCode(out, dcCodes[size]);
        writeValue(out, diff, size);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            int ac = coefficients[ZIGZAG[k]];
            if (ac == 0) {
                run++;
                continue;
            }
            while (run > 15) {
                writeCode(out, acCodes[0xf0]);
                run -= 16;
            }
            size = category(ac);
            writeCode(out, acCodes[run << 4 | size]);
            writeValue(out, ac, size);
            run = 0;
        }
        if (run > 0) {
            writeCode(out, acCodes[0x00]);
        }
        return dc;
    }

    // The same members under the names the canvas, the text input and the session screen call them by.
    final int getHeight() { return lineHeight(); }
    final int getBaselineOffset() { return getAscent(); }
    final void drawString(Graphics g, String text, int x, int y) { drawText(g, text, x, y); }
}
