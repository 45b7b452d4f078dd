package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A form text field on a page: a box showing its text (masked for passwords). A tap opens the
 * text input on it; the text goes to the gateway as <tf,...> after the field's map tag.
 */
public final class Container extends Widget2 {
    /** The text, UTF-8. */
    byte[] data;
    /** 4 text, 5 password, 7 text area (the TextInput mode). */
    int type;
    /** Form the field belongs to (0 = none). */
    int formId;
    /** Most characters taken (0 = no limit). */
    int maxLength;
    boolean readOnly;
    boolean multiline;
    /** Sent after the field's text when the field submits its form. */
    String footer;
    /** The frame holding the field. */
    ErrorCallback form;
    /** Font the text is drawn and edited in; systemFont when customFont is null. */
    Codec customFont;
    Font systemFont;
    /** Told when the text changed. */
    EventHandler listener;

    Container(int x, int y, int w, int h, int type, int formId, int maxLength, boolean readOnly, byte[] data,
            String footer, ErrorCallback owner) {
        setBounds(x, y, w, h);
        this.type = type;
        this.formId = formId;
        this.maxLength = maxLength;
        this.readOnly = readOnly;
        this.multiline = type == 7;
        this.data = data;
        this.footer = footer;
        this.owner = owner;
        this.form = owner;
        this.customFont = PageLoader.pageFont;
        this.systemFont = Font.getDefaultFont();
    }

    /** What goes before the field's <tf,...>: its map tag. */
    final String getHeader() {
        return getMapTag();
    }

    final String getFooter() {
        return footer == null ? "" : footer;
    }

    /** The text as shown: stars for a password. */
    final String shownText() {
        String text = data == null ? "" : Codec.decode(data);
        if (type == 5) {
            return Session.mask(text.length());
        }
        return text;
    }

    final void onUpdate() {
        Graphics g = PageLoader.graphics;
        int x = left - owner.getOffsetX();
        int y = top - owner.getOffsetY();
        int col = g.getColor();
        g.setColor(readOnly ? 0xE0E0E0 : 0xFFFFFF);
        g.fillRect(x, y, getWidth(), getHeight());
        g.setColor(0x7F9DB9);
        g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        g.setColor(0);
        PageLoader.saveClip();
        g.clipRect(x + 1, y + 1, getWidth() - 2, getHeight() - 2);
        Codec font = customFont != null ? customFont : PageLoader.pageFont;
        if (multiline) {
            Session.drawLines(font, g, x, y, 0, shownText());
        } else {
            font.drawText(g, shownText(), x + 3, y + 1 + font.getAscent());
        }
        PageLoader.restoreClip();
        g.setColor(col);
    }

    /** A tap on the field opens the text input on it where it is shown. */
    final boolean handleEvent(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        if (readOnly || HttpTransfer.busy) {
            return true;
        }
        GameCanvas canvas = THJava.instance.getCanvas();
        THJava.prepareInput();
        THJava.editField(this, left - owner.getOffsetX() - canvas.scrollX, top - owner.getOffsetY() - canvas.scrollY,
                getWidth(), getHeight(), THJava.currentTab);
        return true;
    }

    /**
     * The editor took text: it goes to the gateway, as a change (kind 6) or, with submit, together
     * with the form (kind 4).
     */
    final void applyText(String text, boolean submit) {
        String payload = getHeader() + "<tf," + Integer.toHexString(text.length()) + "," + text + ">\r\n";
        if (submit) {
            if (formId != 0) {
                String formText = buildRequest(formId, this);
                if (formText.length() == 0) {
                    THJava.pendingData = THJava.pendingData + getFooter();
                    return;
                }
                payload = formText + getFooter();
            } else {
                payload = payload + getFooter();
            }
        }
        THJava.submit(THJava.currentTab, payload, submit ? 4 : 6);
    }
}
