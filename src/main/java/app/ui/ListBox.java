/*
 * Shows labels decoded from a byte stream, either as a scrolling list box or as a drop-down box,
 * and opens an option list when tapped. The constructor parses the items, and onUpdate paints the
 * current state into the shared page graphics. In the list form, the visible rows shift to keep
 * the selected row on screen. The drop-down form shows only the selected label next to an arrow
 * button. getLabel writes the selection as a tagged line, with a marker for the mode.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListBox extends Widget2 {

    Vector items = new Vector();          // ByteText labels
    int rowHeight;
    /**
     * Index into items of the selected row. The drop-down form passes it straight to elementAt.
     */
    short selected;
    boolean dropDown;
    EventHandler handler;
    byte focusIndex = -1;                // -1: no focus
    Codec rowFont = PageLoader.pageFont;
    /**
     * When non-null, painting uses this Font, plain fillRect calls and a fixed 9-pixel highlight.
     * Otherwise it uses the level-0 page font and clipped fills.
     */
    Font font = null;

    /**
     * Creates a new instance
     *
     * @param x left position
     * @param y top position
     * @param w width
     * @param h height
     * @param data encoded item labels, may be null
     * @param selectedIndex index of the selected item
     * @param owner the page that contains this widget
     * @param drop true=dropdown box; false=list box
     */
    public ListBox(int x, int y, int w, int h, byte[] data, int selectedIndex, ErrorCallback owner, boolean drop) {
        dropDown = drop;
        // Row height comes from the page font at construction time.
        rowHeight = rowFont.lineHeight();
        if (data != null) {
            parseItems(data);
        }
        setBounds(x, y, w, h);
        selected = (short) selectedIndex;
        this.owner = owner;
        kind = 1;
        handler = null;
        font = null;
        focusIndex = -1;
    }

    /**
     * Each record is a flag byte, a varint length, the UTF-8 label bytes and a varint pair count.
     * Each pair is a byte, a varint key length, the key, a varint value length and the value. One
     * trailing byte closes the record. Any exception ends parsing, and the labels added so far are
     * kept.
     */
    private void parseItems(byte[] data) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // Parsing continues while more than one byte remains, so a lone trailing byte ends it.
            while (in.available() > 1) 
            {
                // skip the leading flag byte
                in.read();

                // read label
                byte[] b = new byte[PageLoader.readVarIntStream(in)];
                in.read(b);
                ByteText t = new ByteText("");
                try {
                    t = new ByteText(new String(b, "UTF-8"));
                } catch (Exception e) {}
                // A label that fails to decode is still added, empty, so later labels keep their
                // indexes.
                items.addElement(t);
                // read value pairs
                int n = PageLoader.readVarIntStream(in);
                int length;
                byte[][][] pairs = null;
                if (n > 0) {
                    pairs = new byte[2][n][];
                }
                for (int i = 0; i < n; ++i) {
                    // Only the low 7 bits are kept. They are stored ahead of the key bytes, so
                    // each key array is length + 1 long.
                    byte offset = (byte) (in.read() & 0x7f);
                    length = PageLoader.readVarIntStream(in);
                    pairs[0][i] = new byte[length + 1];
                    pairs[0][i][0] = offset;
                    in.read(pairs[0][i], 1, length);
                    // A zero-length value is stored as null instead of an empty array.
                    if ((length = PageLoader.readVarIntStream(in)) > 0) {
                        pairs[1][i] = new byte[length];
                        in.read(pairs[1][i]);
                    } else {
                        pairs[1][i] = null;
                    }
                }
                in.skip(1);
            }
        } catch (Exception ex) {
        }
    }

    final void onUpdate() {
        Graphics g = PageLoader.graphics;
        Codec s = PageLoader.fontForLevel(0, false);
        int dx = left - owner.getOffsetX();
        int dy = top - owner.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int savedColor = g.getColor();

        if (font != null) {
            g.setFont(font);
        }
        if (!dropDown) {
            // list box
            g.setColor(0xffffff);
            if (font != null) {
                g.fillRect(dx, dy, w, h);
            } else {
                GameCanvas.fillClipped(dx, dy, w, h, g);
            }
            g.setColor(0x7f9db9);
            g.drawRect(dx, dy, w - 1, h - 1);
            g.setColor(0xf6f6f6);
            // Saves the clip and narrows it to the box so that rows past the bottom are cut off.
            // restoreClip below must pair with this call.
            PageLoader.saveClip();
            g.clipRect(dx, dy, w, h);

            // first visible row keeps the selection in view
            int count = items.size(), shown = h / s.lineHeight(), offset = 0;
            if (selected >= shown) {
                // Scrolls so the selection sits near the middle. For example, h 50 and line height
                // 10 give 5 shown rows; with selected 7, offset = 7 - 5 + 2 + 1 = 5.
                offset = selected - shown + (shown / 2) + 1;
            }
            // Clamps the offset so the last page is full. When there are fewer items than rows,
            // the max with 0 keeps the offset at 0.
            offset = Math.min(offset, count - shown);
            offset = Math.max(offset, 0);
            int yy = 0;

            // Rows are drawn to the end of the list; the clip hides any row below the box.
            for (int i = offset; i < count; ++i) {
                ByteText t = (ByteText) items.elementAt(i);
                int textClr = 0;
                if (selected == i) {
                    g.setColor(0x316ac5);
                    if (font != null) {
                        g.fillRect(dx + 1, dy + 1 + yy, w - 3, 9);
                    } else {
                        GameCanvas.fillClipped(dx + 1, dy + 1 + yy, w - 3, s.lineHeight() + 1, g);
                    }
                    textClr = 0xffffff;
                }
                g.setColor(textClr);
                if (font != null) {
                    // Anchor 20 is TOP | LEFT in the MIDP Graphics API, so the text hangs down
                    // from the given point.
                    t.draw(g, dx + 3, dy + 1 + yy, null, 20);
                    yy += font.getHeight();
                } else {
                    t.draw(g, dx + 3, dy + 1 + yy, s, 0);
                    yy += s.lineHeight();
                }
            }

            PageLoader.restoreClip();
        } else {
            // drop-down box
            ByteText t = items.size() > 0 ? (ByteText) items.elementAt(selected) : new ByteText(" ");

            g.setColor(0xffffff);
            if (font != null) {
                g.fillRect(dx, dy, w, h);
            } else {
                GameCanvas.fillClipped(dx, dy, w, h, g);
            }
            g.setColor(0x7f9db9);
            g.drawRect(dx, dy, w - 1, h - 1);
            // The arrow button is an h by h square at the right edge, with a divider line at its
            // left side.
            g.drawLine(dx + w - h, dy, dx + w - h, dy + h - 1);
            ByteCodec.fillGradient(g, dx + w - h + 1, dy + 1, h - 2, h - 2, 0xffc3c3c3, 0xff4b4b4e, 0, 0, 0);
            ByteCodec.drawArrow(PageLoader.graphics, dx + w - h + 1, dy + 1, h - 2, h - 2);
            PageLoader.saveClip();
            // Text is clipped to w - h so that it never runs over the button.
            g.clipRect(dx, dy, w - h, h);
            g.setColor(0);
            if (font != null) {
                t.draw(g, dx + 2, dy + 2, null, 20);
            } else {
                t.draw(g, dx + 2, dy + 1, s, 0);
            }
            PageLoader.restoreClip();
        }
        if (THJava.instance.getCanvas().activeSide != 0 && GameCanvas.loading) {
            THJava.instance.getCanvas().paintLayer(this, 0, null);
        }
        g.setColor(savedColor);
    }

    final boolean handleEvent(int x, int y) {
        int pendingTab = TabManager.findPendingTab();
        // another tab is pending or a transfer is running: consume the event
        if (pendingTab >= 0 && pendingTab != THJava.currentTab) {
        } else if (HttpTransfer.busy) {
        } else if (!GameCanvas.exiting && contains(x, y)) {
            new OptionList(this, THJava.currentTab).onShow();
            return true;
        } else {
            return false;
        }
        return true;
    }

    final String getLabel() {
        StringBuffer sb = new StringBuffer();
        // For example, a drop-down with selection 3 produces the map tag followed by "<dm,3>" and
        // a CRLF.
        sb.append(getMapTag());
        sb.append(dropDown ? "<dm," : "<lm,");
        sb.append(selected);
        sb.append(">");
        sb.append("\r\n");
        return sb.toString();
    }
}
