/*
 * Holds a piece of text as encoded bytes and turns it back into a String through Codec whenever it
 * is compared, counted, joined or drawn. Width measurement and drawing pick either a Codec
 * renderer or the platform Font, steered by the static forceCodec switch, which the class
 * initializer resets to 0.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ByteText {

    public static int forceCodec;
    private byte[] bytes;

    static {
        Static.regClass(37);
        initStatics();
    }

    public ByteText(String text) {
        bytes = Codec.encode(text);
    }

    public ByteText(Object text) {
        bytes = Codec.encode((String) text);
    }
    
    public ByteText(byte[] bytes) {
        this.bytes = bytes;
    }
    
    public ByteText(ByteText bt) {
        bytes = bt.bytes;
    }

    public final void setText(String text) {
        bytes = Codec.encode(text);
    }
    
    /**
     * Byte lengths are compared first as a quick reject, so two texts whose encodings differ in
     * length are never equal here, whatever they decode to.
     */
    public final boolean equalsText(ByteText bt) {
        if (bytes.length == bt.bytes.length && Codec.decode(bytes).equals(Codec.decode(bt.bytes))) {
            return true;
        }
        return false;
    }
    
    public final int length() {
        return Codec.decode(bytes).length();
    }

    /**
     * Font wins when forceCodec is 0 and a font is given; otherwise a non-null codec measures the
     * raw bytes, and only then does the font measure the decoded text. Null bytes always measure
     * 0.
     */
    public final int measureWidth(Codec codec, Font font) {
        if (forceCodec == 0 && font != null) {
            if (bytes != null) {
                return font.stringWidth(Codec.decode(bytes));
            } else {
                return 0;
            }
        }
        if (codec != null) {
            if (bytes != null) {
                return codec.stringWidth(bytes);
            } else {
                return 0;
            }
        }
        if (bytes != null) {
            return font.stringWidth(Codec.decode(bytes));
        } else {
            return 0;
        }
    }

    public static int lineHeight(Codec codec, Font font) {
        if (codec != null) {
            return codec.lineHeight();
        } else {
            return font.getHeight();
        }
    }

    public final void draw(Graphics g, int x, int y, Codec codec, int anchor) {
        if (codec != null) {
            // The codec path draws at a baseline, so the top y is shifted down by the ascent and
            // the anchor is not used.
            codec.drawText(g, bytes, x, y + codec.getAscent());
        } else if (bytes != null) {
            g.drawString(Codec.decode(bytes), x, y, anchor);
        }
    }

    public final String toString() {
        return Codec.decode(bytes);
    }
    
    public static boolean isCodecForced() {
        if (forceCodec > 0) {
            return true;
        }
        return false;
    }

    /**
     * Both texts are decoded, joined and re-encoded, so the result is a fresh array rather than
     * raw byte concatenation.
     */
    public final void append(ByteText s) {
        bytes = concat(this, s).bytes;
    }
    
    public static ByteText concat(ByteText s1, ByteText s2) {
        ByteText s = new ByteText("");
        s.bytes = Codec.encode(Codec.decode(s1.bytes) + Codec.decode(s2.bytes));
        return s;
    }
    
    public static void initStatics() {
        forceCodec = 0;
    }
}
