/*
 * Tests the small text helpers, each against fixed inputs: UTF-8 encoding and decoding, joined
 * byte texts, size and tab-separated text formatting, raw byte-per-char conversion, growing ids,
 * waking a waiting thread, and the numbered string table. The string table is static and shared,
 * so the one test that loads a language pack restores the bundled English table in a finally
 * block.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Text conversion, size texts, soft-break removal, ids, waiting and the string table. */
public class TextHelpersTest {
    @Test
    public void codecRoundTripsNonAscii() {
        String s = "Gr\u00fc\u00dfe \u20ac \u4e2d <url,x>";
        byte[] b = Codec.encode(s);
        // In UTF-8, ü and ß take two bytes each and € and the CJK character three each, so the
        // byte count is the char count plus 1+1+2+2.
        assertEquals(s.length() + 1 + 1 + 2 + 2, b.length);
        assertEquals(s, Codec.decode(b));
        assertNull(Codec.decode(null));
        assertNull(Codec.encode(null));
    }

    @Test
    public void byteTextConcatKeepsBothParts() {
        ByteText t = ByteText.concat(new ByteText("\u00e9t\u00e9"), new ByteText(": 5%"));
        assertEquals("\u00e9t\u00e9: 5%", t.toString());
        assertEquals(7, t.length());
    }

    @Test
    public void formatSizeUnits() {
        // Below 1024 the count stays in bytes; 1536 with true gives 1.5 KB, and 5 * 512 * 1024 =
        // 2621440 is 2.5 MB. The 5 extra bytes of the fourth case do not show in "2 MB".
        assertEquals("1023 B", ByteCodec.formatSize(1023, true));
        assertEquals("1 KB", ByteCodec.formatSize(1024, false));
        assertEquals("1.5 KB", ByteCodec.formatSize(1536, true));
        assertEquals("2 MB", ByteCodec.formatSize(2 * 1024 * 1024 + 5, false));
        assertEquals("2.5 MB", ByteCodec.formatSize(5 * 512 * 1024, true));
    }

    @Test
    public void formatSeparatedDropsSoftBreaks() {
        // Each given separator char is dropped, here the tab, so "thr\tee" joins back into
        // "three"; spaces and newlines stay.
        assertEquals("one two\nthree", ByteCodec.formatSeparated("one \ttwo\nthr\tee", '\t').toString());
    }

    @Test
    public void rawTextIsOneCharPerByte() {
        // With true each byte becomes one char, so the two UTF-8 bytes of é show as two chars;
        // with false they decode to é.
        assertEquals("\u00c3\u00a9", ByteCodec.toText(new byte[] {(byte) 0xc3, (byte) 0xa9}, true));
        assertEquals("\u00e9", ByteCodec.toText(new byte[] {(byte) 0xc3, (byte) 0xa9}, false));
        assertEquals("", ByteCodec.toText(null, false));
    }

    @Test
    public void uniqueIdsGrow() {
        long last = ByteCodec.uniqueId();
        for (int i = 0; i < 1000; i++) {
            long id = ByteCodec.uniqueId();
            assertTrue(id > last);
            last = id;
        }
    }

    @Test
    public void wakeEndsTick() throws Exception {
        final Object lock = new Object();
        final long[] waited = new long[1];
        Thread t = new Thread() {
            public void run() {
                long start = System.currentTimeMillis();
                ByteCodec.tick(lock, lock);
                waited[0] = System.currentTimeMillis() - start;
            }
        };
        t.start();
        Thread.sleep(100);
        ByteCodec.wake(lock, lock);
        t.join(2000);
        assertTrue(waited[0] < 450);
    }

    private static byte[] english() {
        // Reads the bundled strings.txt resource to its end, so the test can reload the default
        // table after a language pack.
        try {
            java.io.InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void stringTableLoadsAndLanguagePackReplacesIt() {
        assertEquals("OK", Strings.get(48).toString());
        assertEquals(" free\n", Strings.get(300).toString());
        // An id with no entry gives an empty text, not null.
        assertEquals("", Strings.get(99999).toString());
        try {
            // Lines are an id, a space and the text; CRLF ends are accepted, \\ becomes one
            // backslash and \n a newline, and a line without a numeric id is skipped.
            Strings.load(Codec.encode("48 Bien\r\n52 Fehler \\\\ zwei\\nZeilen\nkein Text\n"));
            assertEquals("Bien", Strings.get(48).toString());
            assertEquals("Fehler \\ zwei\nZeilen", Strings.get(52).toString());
            // Loading replaces the whole table, so an id the pack does not list is empty even
            // though the English table had it.
            assertEquals("", Strings.get(58).toString());
        } finally {
            Strings.load(english());
        }
    }
}
