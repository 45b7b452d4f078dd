/*
 * Checks the reply reader's byte accounting and the rectangle overlap area. Each reader test
 * builds an InputReader over an in-memory stream and asserts how reads count down remaining, that
 * reads fail once remaining or the stream runs out or the reader is stopped, and what a started
 * reader thread has taken ahead. The last test traces intersectArea through full, corner, touching
 * and clipped overlaps, and through a rectangle that is moved first.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The reply reader's limits and look-ahead, and the rectangle overlap rule. */
public class ReaderRectTest {
    /**
     * Fills the stream with 1, 2, 3 and so on, so each value read equals its position plus one and
     * a test can tell which byte came.
     */
    private static InputReader reader(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) (i + 1);
        }
        return new InputReader(new ByteArrayInputStream(data));
    }

    @Test
    public void readsStopAtRemaining() {
        InputReader r = reader(10);
        r.init();
        r.remaining = 3;
        assertEquals(1, r.readByte());
        byte[] two = new byte[2];
        // With remaining at 3, one byte is read singly and two in bulk; a further read must throw
        // because the count is spent.
        r.readFully(two);
        assertArrayEquals(new byte[] {2, 3}, two);
        assertEquals(0, r.remaining);
        try {
            r.readByte();
            fail("read past the reply");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void stoppedReaderRefusesToRead() {
        InputReader r = reader(10);
        r.readByte();
        r.active = false;
        try {
            r.readFully(new byte[2]);
            fail("read from a stopped reader");
        } catch (RuntimeException expected) {
        }
        // After init the next byte is 2, so the refused readFully consumed nothing from the
        // stream.
        r.init();
        assertEquals(2, r.readByte());
    }

    @Test
    public void endOfStreamThrowsUnchecked() {
        InputReader r = reader(2);
        byte[] three = new byte[3];
        try {
            // The stream holds only 2 bytes, and running out surfaces as a RuntimeException rather
            // than a checked one.
            r.readFully(three);
            fail("read past the stream");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void skipThenNextByteIsUnsigned() {
        byte[] data = {5, 6, 7, (byte) 0xC8};
        InputReader r = new InputReader(new ByteArrayInputStream(data));
        r.remaining = 4;
        r.skip(3);
        assertEquals(1, r.remaining);
        // Skipping 3 of 4 leaves 1 to read; the last byte is 0xC8, which nextByte returns unsigned
        // as 200, not -56.
        assertEquals(200, r.nextByte());
    }

    @Test
    public void preparedReaderHandsOutWhatItsThreadTookAhead() throws Exception {
        InputReader r = reader(300);
        r.length = 256;
        r.prepare();
        Thread t = new Thread(r);
        t.start();
        byte[] data = new byte[256];
        // The started thread fills the look-ahead and read hands back all 256 bytes of length, not
        // the 300 the stream holds.
        assertEquals(256, r.read(data));
        assertEquals(1, data[0]);
        // Byte 256 of the stream holds (byte) 256, which is 0.
        assertEquals((byte) 256, data[255]);
        t.join(1000);
        assertEquals(0, r.remaining);
    }

    @Test
    public void overlapCountsInclusiveEdges() {
        Rect a = new Rect(0, 0, 10, 10);
        assertEquals(100, a.intersectArea(new Rect(a)));
        // Taking the arguments as left, top, width and height: the square from 9 to 14 meets 0 to
        // 10 in one cell; one starting at x 10 only touches, giving 0; the next spans x 0 to 10
        // and y 8 to 10, so 10 times 2 is 20.
        assertEquals(1, a.intersectArea(new Rect(9, 9, 5, 5)));
        assertEquals(0, a.intersectArea(new Rect(10, 0, 5, 5)));
        assertEquals(20, a.intersectArea(new Rect(-3, 8, 20, 20)));
        Rect b = new Rect(2, 3, 4, 5);
        b.offsetX(-2);
        b.offsetY(-3);
        // The offsets move b to (0, 0, 4, 5), wholly inside a, so 4 times 5 gives 20.
        assertEquals(20, a.intersectArea(b));
    }
}
