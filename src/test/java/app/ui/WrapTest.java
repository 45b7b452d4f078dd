/*
 * Checks ByteCodec's wrapping and truncation helpers with a real medium proportional font. Soft
 * breaks are marked with tabs that can be removed again, a word longer than the line is cut,
 * wrapLines appends to a given list, and truncate ends in an ellipsis within the width. The Font
 * and a Codec built from it are created once, after Host.start, and every test shares them.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping and cutting text to a width, with the device fonts of the running emulator. */
public class WrapTest {
    /**
     * The newline is a hard break that must come through wrapping alongside the soft breaks that
     * wrapping adds.
     */
    private static final String TEXT = "The quick brown fox jumps over the lazy dog\nand then sleeps";
    private static Font font;
    private static Codec codec;

    @BeforeClass
    public static void fonts() throws Exception {
        Host.start();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        codec = new Codec(font);
    }

    @Test
    public void softBreaksFollowTheSpaceAndComeOutAgain() {
        // A width of three words forces the longer first line to wrap at least once.
        int width = font.stringWidth("The quick brown");
        String wrapped = ByteCodec.wrapText(TEXT, width, font);
        assertTrue(wrapped.indexOf('\t') > 0);
        // formatSeparated gives the original text back, so the tabs are the only thing wrapping
        // adds.
        assertEquals(TEXT, ByteCodec.formatSeparated(wrapped, '\t').toString());
        String[] lines = split(wrapped.replace('\t', '\n'));
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
        }
        int tab = wrapped.indexOf('\t');
        // The break falls after a space, which stays at the end of the earlier line.
        assertEquals(' ', wrapped.charAt(tab - 1));
    }

    @Test
    public void wordLongerThanTheLineIsCut() {
        String word = "abcdefghijklmnopqrstuvwxyz";
        // At eight letters' width, the 26-letter word must span at least three lines, and joining
        // them must give the word back.
        int width = font.stringWidth("abcdefgh");
        Vector lines = ByteCodec.wrapLines(word, width, codec, null);
        assertTrue(lines.size() >= 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, codec.stringWidth(line) <= width);
            joined.append(line);
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void wrapLinesAppends() {
        Vector lines = ByteCodec.wrapLines("one", 1000, codec, null);
        // Passing the earlier Vector appends to it: one line plus two from the newline makes
        // three.
        ByteCodec.wrapLines("two\nthree", 1000, codec, lines);
        assertEquals(3, lines.size());
        assertEquals("three", lines.elementAt(2));
    }

    @Test
    public void truncateFitsWithEllipsis() {
        int width = font.stringWidth("The quick b");
        String cut = ByteCodec.truncate(TEXT, width, font, -1);
        assertTrue(cut.endsWith("..."));
        assertTrue(font.stringWidth(cut) <= width);
        assertEquals("short", ByteCodec.truncate("short", width, codec, -1));
        ByteText t = ByteCodec.truncate(new ByteText(TEXT), width, codec, codec.stringWidth("..."));
        assertTrue(t.measureWidth(codec, null) <= width);
    }

    /**
     * Text after the last newline is always kept as the final element, even when it is empty.
     */
    private static String[] split(String s) {
        Vector v = new Vector();
        int start = 0;
        int nl;
        while ((nl = s.indexOf('\n', start)) >= 0) {
            v.addElement(s.substring(start, nl));
            start = nl + 1;
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
