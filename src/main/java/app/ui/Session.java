package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The form field that the inline text input edits, the form that holds it, and the drawing
 * helpers the input uses for masked and multi-line text.
 */
final class Session {
    /** Form field being edited; null while the input is not a form field. */
    static Container activeField;
    /** The form of activeField. */
    static ErrorCallback activeForm;

    /** The text shown for n hidden characters. */
    static String mask(int n) {
        StringBuffer masked = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * Draws text one line per font height, starting lineOffset pixels below y, with a new line
     * at each '\n' and at each '\t' soft-wrap mark. The caret and selection of a text area are
     * drawn on the same rows, 3 pixels in from x.
     */
    static void drawLines(Codec font, Graphics g, int x, int y, int lineOffset, String text) {
        int lineHeight = font.getHeight();
        int baseline = y + lineOffset + 1 + font.getAscent();
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            if (i == length || text.charAt(i) == '\n' || text.charAt(i) == '\t') {
                font.drawString(g, text.substring(start, i), x + 3, baseline);
                baseline += lineHeight;
                start = i + 1;
            }
        }
    }
}
