package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ByteText {

    public static int forceCodec;
    private byte[] bytes;

    static {
        Static.regClass(37);
        cinitclone();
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
    
    public final boolean equalsText(ByteText bt) {
        if (bytes.length == bt.bytes.length && Codec.decode(bytes).equals(Codec.decode(bt.bytes))) {
            return true;
        }
        return false;
    }
    
    public final int length() {
        return Codec.decode(bytes).length();
    }

    public final int measureWidth(Codec charset, Font font) {
        if (forceCodec == 0 && font != null) {
            if (bytes != null) {
                return font.stringWidth(Codec.decode(bytes));
            } else {
                return 0;
            }
        }
        if (charset != null) {
            if (bytes != null) {
                return charset.stringWidth(bytes);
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

    public static int lineHeight(Codec charset, Font font) {
        if (charset != null) {
            return charset.lineHeight();
        } else {
            return font.getHeight();
        }
    }

    public final void draw(Graphics g, int x, int y, Codec charset, int anchor) {
        if (charset != null) {
            charset.drawText(g, bytes, x, y + charset.getAscent());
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

    public final void append(ByteText s) {
        bytes = concat(this, s).bytes;
    }
    
    public static ByteText concat(ByteText s1, ByteText s2) {
        ByteText s = new ByteText("");
        s.bytes = Codec.encode(Codec.decode(s1.bytes) + Codec.decode(s2.bytes));
        return s;
    }
    
    public static void cinitclone() {
        forceCodec = 0;
    }
}
