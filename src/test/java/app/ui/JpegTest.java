/*
 * Round-trips pixel arrays through Codec.writeJpeg and reads the bytes back with ImageIO, checking
 * that the size survives and how far each colour channel moves.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The screenshot JPEG writer: a standard decoder reads its output back close to the pixels. */
public class JpegTest {
    /**
     * ImageIO.read returns null when no registered reader knows the bytes, so an unreadable stream
     * fails at the first use of the image.
     */
    private static BufferedImage roundTrip(int[] rgb, int w, int h, int quality) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Codec.writeJpeg(rgb, w, h, quality, out);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void oddSizedImageDecodesCloseToItsPixels() throws Exception {
        int w = 21;
        int h = 13;
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 21 by 13 leaves partial 8-pixel blocks at the right and bottom edges; red climbs
                // 12 per column to 240, green 19 per row to 228, and blue jumps from 0x20 to 0xe0
                // between columns 9 and 10.
                rgb[y * w + x] = (x * 12) << 16 | (y * 19) << 8 | (x < 10 ? 0x20 : 0xe0);
            }
        }
        BufferedImage img = roundTrip(rgb, w, h, 100);
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        int worst = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = rgb[y * w + x];
                int b = img.getRGB(x, y);
                // s of 0, 8 and 16 picks blue, green and red in turn; the alpha byte is never
                // compared.
                for (int s = 0; s <= 16; s += 8) {
                    worst = Math.max(worst, Math.abs((a >> s & 0xff) - (b >> s & 0xff)));
                }
            }
        }
        assertTrue("largest channel error " + worst, worst <= 24);
    }

    @Test
    public void whiteAndLowQualityStillDecode() throws Exception {
        int[] rgb = new int[16 * 16];
        java.util.Arrays.fill(rgb, 0xffffff);
        BufferedImage img = roundTrip(rgb, 16, 16, 10);
        assertTrue((img.getRGB(8, 8) & 0xff) >= 250);
    }
}
