/*
 * Draws a check box or radio button with an optional label, and handles taps on it. When boxed,
 * the widget draws a white square that shows a cross when checked, and a tap toggles it. Otherwise
 * it draws one of two 9x9 icons, and a tap clears every check box on the current page that has the
 * same group name, then checks this one. After a change, the listener is called or, when there is
 * no listener, the widget's map tag is queued for the current tab. The two icons are static and
 * are built once when the class loads.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBox extends Widget2 {

    static {
        Static.regClass(22);
        // Builds the shared icons as soon as the class loads, so that they exist before any
        // instance paints.
        initStatics();
    }
    private boolean checked;
    private String groupName;
    private int boxSize;
    private LabelWidget label;
    /**
     * True draws a square that toggles; false draws an icon and behaves as a radio button within
     * its group.
     */
    boolean boxed;
    /**
     * When set, this gets the tap notification instead of the queued map tag, and the icon is
     * drawn one pixel lower.
     */
    EventHandler listener;

    CheckBox(int x, int y, int padding, int boxSize, byte[] group, boolean on, ErrorCallback owner, boolean boxed, ByteText label, int kind) {
        this.boxed = boxed;
        this.boxSize = boxSize;
        groupName = Codec.decode(group);
        checked = on;
        this.owner = owner;
        this.kind = (byte) kind;

        // The label starts padding plus this margin to the right of x, leaving room for the box.
        final int margin = 6;
        if (label != null && label.length() != 0) {
            // The vertical offset parses as (boxSize - fontHeight) >> 1, which centres the label
            // on the box. For example, boxSize 13 and a font height of 9 give 2; a taller font
            // gives 0.
            this.label = new LabelWidget(x + padding + margin, y + Math.max(0, boxSize - SoftKeyBar.smallFont.getHeight() >> 1),
                    0, 0, null, owner, "", label, null, false, false);
            this.label.useDefaultFont();
            this.label.measure();
            if (kind == 0) {
                this.label.setTextColor(0x808080);
            }
            // Width runs to the label's right edge, and height is the taller of the box and the
            // label.
            setBounds(x, y, this.label.right - x, Math.max(boxSize, this.label.getHeight()));
        } else {
            setBounds(x, y, padding, boxSize);
        }
    }

    final void onUpdate() {
        Graphics g = PageLoader.graphics;
        // Converts page coordinates into screen coordinates by subtracting the owner's scroll
        // offset.
        int dx = left - owner.getOffsetX();
        int dy = top - owner.getOffsetY();
        if (boxed) {
            int w = getWidth();
            int h = boxSize;
            int savedColor = g.getColor();
            // Centres the box vertically in the widget. For example, height 15 and boxSize 13 give
            // an offset of 1.
            dy += (getHeight() - boxSize >> 1);
            g.setColor(0xffffff);
            GameCanvas.fillClipped(dx, dy, w, h, g);

            g.setColor(0x0);
            // The sides are h - 1 because drawRect covers one pixel more than the given width and
            // height.
            g.drawRect(dx, dy, h - 1, h - 1);
            if (checked) {
                // The two diagonals form a cross when the box is checked.
                g.drawLine(dx, dy, dx + h - 1, dy + h - 1);
                g.drawLine(dx, dy + h - 1, dx + h - 1, dy);
            }
            // Restores the caller's colour so that painting done later is not affected.
            g.setColor(savedColor);
        } else {
            g.drawRegion(checked ? iconOn : iconOff, 0, 0, 9, 9, 0, dx, listener != null ? dy : dy - 1, 0);
        }
        // While loading, with a non-zero active side, the widget is also painted through the
        // canvas layer.
        if (THJava.instance.getCanvas().activeSide != 0 && GameCanvas.loading) {
            THJava.instance.getCanvas().paintLayer(this, 0, null);
        }
        if (label != null) {
            label.onUpdate();
        }
    }

    /**
     * Returns false only when the point lies outside the widget; any tap inside is consumed, even
     * one that changes nothing.
     */
    final boolean handleEvent(int x, int y) {
        if (contains(x, y)) {
            int pendingTab = TabManager.findPendingTab();
            // A tap made while another tab is pending is swallowed with no change.
            if (pendingTab >= 0 && pendingTab != THJava.currentTab) {
            } else {
                if (boxed) {
                    checked = !checked;
                    onUpdate();
                } else {
                    if (checked) {
                        // Tapping a radio button that is already checked does nothing: no repaint
                        // and no notification.
                        return true;
                    }
                    // radio button: uncheck the others of the same group
                    Vector v = PageLoader.currentPage.checkBoxes;
                    int n = v.size(), i = 0;
                    for (; i < n; ++i) {
                        CheckBox c;
                        // Null entries are skipped. This button is in the same group as itself, so
                        // it is cleared too, and it is checked again after the loop. In paint mode
                        // 0 each box in the list is repainted, not just the boxes in this group.
                        if ((c = (CheckBox) v.elementAt(i)) != null) {
                            if (c.groupName.equals(groupName)) {
                                c.checked = false;
                            }
                            if (owner.paintMode == 0) {
                                c.onUpdate();
                            }
                        }
                    }
                    checked = true;
                    // In other paint modes the whole owner repaints once, instead of each box
                    // painting itself.
                    if (owner.paintMode != 0) {
                        owner.repaint();
                    } else {
                        onUpdate();
                    }
                }
                if (listener != null) {
                    listener.handleEvent(this, 0);
                } else {
                    THJava.sendLater(THJava.currentTab, getMapTag());
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Never returns null; a null group name comes back as an empty string.
     */
    public final String getGroupName() {
        if (groupName == null) {
            return "";
        }
        return groupName;
    }

    private static Image iconOff;
    private static Image iconOn;

    /**
     * Each array holds one ARGB value per pixel of a 9x9 image, row by row. The final true tells
     * createRGBImage to keep the alpha channel.
     */
    public static void initStatics() {

        iconOff = Image.createRGBImage(new int[]{16777215, 16777215, -10066330, -16777216, -16777216, -16777216, -10066330,
                    16777215, 16777215, 16777215, -16777216, -10066330, -1, -1, -1, -5723923,
                    -12303190, 16777215, -10066330, -10066330, -1, -1, -1, -1,
                    -1, -5723923, -5723923, -16777216, -1, -1, -1, -1,
                    -1, -1, -1, -12303190, -16777216, -1, -1, -1,
                    -1, -1, -1, -1, -12303190, -16777216, -1, -1,
                    -1, -1, -1, -1, -1, -12303190, -10066330, -10066330,
                    -1, -1, -1, -1, -1, -5723923, -5723923, 16777215,
                    -16777216, -10066330, -1, -1, -1, -5723923, -12303190, 16777215,
                    16777215, 16777215, -5723923, -12303190, -12303190, -12303190, -5723923, 16777215,
                    16777215
                }, 9, 9, true);
        iconOn = Image.createRGBImage(new int[]{16777215, 16777215, -10066330, -16777216, -16777216, -16777216, -10066330,
                    16777215, 16777215, 16777215, -16777216, -10066330, -1, -1, -1, -5723923,
                    -12303190, 16777215, -10066330, -10066330, -1, -1, -1, -1,
                    -1, -5723923, -5723923, -16777216, -1, -1, -10066330, -16777216,
                    -10066330, -1, -1, -12303190, -16777216, -1, -1, -16777216,
                    -16777216, -16777216, -1, -1, -12303190, -16777216, -1, -1,
                    -10066330, -16777216, -10066330, -1, -1, -12303190, -10066330, -10066330,
                    -1, -1, -1, -1, -1, -5723923, -5723923, 16777215,
                    -16777216, -10066330, -1, -1, -1, -5723923, -12303190, 16777215,
                    16777215, 16777215, -5723923, -12303190, -12303190, -12303190, -5723923, 16777215,
                    16777215
                }, 9, 9, true);
    }
}
