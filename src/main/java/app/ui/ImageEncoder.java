package app.ui;

import javax.microedition.lcdui.Image;

/**
 * PNG encoder for screenshots: 8-bit RGBA pixels from Image.getRGB, filter type 0 on every row,
 * packed into zlib "stored" (uncompressed) deflate blocks, with the CRC-32 and Adler-32 sums worked
 * out here, as CLDC has no java.util.zip.
 */
final class ImageEncoder {
    private static int[] crcTable;

    private ImageEncoder() {
    }

    /** The image as a complete PNG file. */
    static byte[] encode(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Raw scanlines: a filter byte, then R, G, B, A for each pixel.
        int rowLength = 1 + 4 * w;
        byte[] raw = new byte[rowLength * h];
        int[] row = new int[w];
        int p = 0;
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                int argb = row[x];
                raw[p++] = (byte) (argb >> 16);
                raw[p++] = (byte) (argb >> 8);
                raw[p++] = (byte) argb;
                raw[p++] = (byte) (argb >>> 24);
            }
        }
        // zlib stream: header 78 01, stored blocks of at most 65535 bytes, Adler-32 of the raw data.
        int blocks = Math.max(1, (raw.length + 65534) / 65535);
        byte[] z = new byte[2 + raw.length + 5 * blocks + 4];
        int q = 0;
        z[q++] = 0x78;
        z[q++] = 0x01;
        int off = 0;
        for (int b = 0; b < blocks; b++) {
            int len = Math.min(65535, raw.length - off);
            z[q++] = (byte) (b == blocks - 1 ? 1 : 0);
            z[q++] = (byte) len;
            z[q++] = (byte) (len >> 8);
            z[q++] = (byte) ~len;
            z[q++] = (byte) (~len >> 8);
            System.arraycopy(raw, off, z, q, len);
            q += len;
            off += len;
        }
        q = putInt(z, q, adler32(raw));

        byte[] header = new byte[13];
        putInt(header, 0, w);
        putInt(header, 4, h);
        header[8] = 8; // bit depth
        header[9] = 6; // colour type RGBA
        byte[] out = new byte[8 + (12 + header.length) + (12 + z.length) + 12];
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        System.arraycopy(signature, 0, out, 0, 8);
        int o = chunk(out, 8, "IHDR", header);
        o = chunk(out, o, "IDAT", z);
        chunk(out, o, "IEND", new byte[0]);
        return out;
    }

    /** Writes one chunk (length, type, data, CRC of type and data) at o; returns the end. */
    private static int chunk(byte[] out, int o, String type, byte[] data) {
        o = putInt(out, o, data.length);
        int start = o;
        for (int i = 0; i < 4; i++) {
            out[o++] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, out, o, data.length);
        o += data.length;
        return putInt(out, o, crc32(out, start, o - start));
    }

    private static int putInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
        return o + 4;
    }

    /** CRC-32 (polynomial 0xEDB88320) as PNG chunks use it. */
    static int crc32(byte[] b, int off, int len) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    /** Adler-32 of the uncompressed data, the zlib trailer. */
    static int adler32(byte[] b) {
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < b.length; i++) {
            s1 = (s1 + (b[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) | s1;
    }
}
