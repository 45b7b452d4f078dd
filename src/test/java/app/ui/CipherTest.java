/*
 * Checks the two ciphers in ByteCodec and its int byte orders. The tests share ByteCodec's static
 * key: each test sets it as it needs, and clearKey resets it after every test. Block tests call
 * transform on whole 8-byte blocks, encrypt tests call it on whole request bodies, and the last
 * two tests check putInt, writeIntAt and readIntAt on their own.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The settings-login cipher, the request cipher and the byte orders the settings check needs. */
public class CipherTest {
    @After
    public void clearKey() {
        // The key is static and outlives a test, so without this reset encryptIsIdentityWithoutKey
        // would depend on which test ran before it.
        ByteCodec.key = null;
    }

    @Test
    public void transformMatchesXteaVector() {
        // The key bytes 0 to 15 and the plain block "ABCDEFGH" must give exactly the eight bytes
        // fixed below.
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            k[i] = (byte) i;
        }
        ByteCodec.key = k;
        byte[] block = "ABCDEFGH".getBytes();
        ByteCodec.transform(block, 0, 8, block, 0, true, true);
        assertArrayEquals(new byte[] {0x49, 0x7d, (byte) 0xf3, (byte) 0xd0, 0x72, 0x61, 0x2c, (byte) 0xb5}, block);
    }

    @Test
    public void loginRoundTripsInPlace() {
        byte[] plain = Codec.encode("s3cr\u00e9t ");
        byte[] data = plain.clone();
        // transform is given the whole array, so the encoded text must fill whole 8-byte blocks.
        assertEquals(0, data.length % 8);
        ByteCodec.transform(data, 0, data.length, data, 0, true, false);
        assertFalse(Arrays.equals(plain, data));
        // The returned count must equal the plain length, and decrypting in place must restore
        // every byte.
        int n = ByteCodec.transform(data, 0, data.length, data, 0, false, false);
        assertEquals(plain.length, n);
        assertArrayEquals(plain, data);
    }

    @Test
    public void transformCopiesIntoAnotherArrayAtOffset() {
        // The "xx" and "yy" padding checks that only the 16 bytes from offset 2 are read, and that
        // the result starts at offset 4 of the target.
        byte[] src = "xxABCDEFGHIJKLMNOPyy".getBytes();
        byte[] enc = new byte[20];
        ByteCodec.transform(src, 2, 16, enc, 4, true, false);
        byte[] dec = new byte[16];
        ByteCodec.transform(enc, 4, 16, dec, 0, false, false);
        assertEquals("ABCDEFGHIJKLMNOP", new String(dec));
    }

    @Test
    public void encryptIsIdentityWithoutKey() {
        byte[] body = "<UI null>\r\n".getBytes();
        assertSame(body, ByteCodec.encrypt(body));
    }

    @Test
    public void encryptUndoesItselfAndKeepsLength() {
        ByteCodec.key = new byte[16];
        for (int i = 0; i < 16; i += 4) {
            // The key repeats 123456789 in big-endian order in each of its four 4-byte words.
            ByteCodec.putInt(123456789, ByteCodec.key, i);
        }
        // The body is 36 bytes long, which is not a multiple of 8, and it must still come back 36
        // bytes long. A second encrypt must undo the first.
        byte[] body = "<TI 0 0>\r\n<url,http://127.0.0.1/x>\r\n".getBytes();
        byte[] enc = ByteCodec.encrypt(body);
        assertEquals(body.length, enc.length);
        assertFalse(Arrays.equals(body, enc));
        assertArrayEquals(body, ByteCodec.encrypt(enc));
    }

    @Test
    public void putIntIsBigEndian() {
        byte[] b = new byte[4];
        ByteCodec.putInt(0x01020304, b, 0);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, b);
    }

    /** PropertyStore writes with writeIntAt, reverses each copy and reads it with readIntAt. */
    @Test
    public void reversedWriteReadsBack() {
        int[] values = {0, -1, 0x12345678, "payload".hashCode(), Integer.MIN_VALUE};
        for (int i = 0; i < values.length; i++) {
            byte[] b = new byte[8];
            ByteCodec.writeIntAt(values[i], b, 4);
            // Swapping bytes 4 and 7, then 5 and 6, reverses the four written bytes. readIntAt
            // must still give the value back, so the two methods use opposite byte orders.
            byte t = b[4];
            b[4] = b[7];
            b[7] = t;
            t = b[5];
            b[5] = b[6];
            b[6] = t;
            assertEquals(values[i], ByteCodec.readIntAt(b, 4));
        }
    }
}
