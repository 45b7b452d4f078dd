package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A scroll bar: a track (this widget's box) with a thumb whose offset along the track shows how
 * far target is scrolled. A focused bar scrolls target by a step; dragging moves the thumb.
 */
public final class Panel extends Widget2 {
    boolean vertical;
    /** The thumb; its offset from the track start is the scroll position. */
    Widget2 thumb;
    int thumbSize;
    /** The frame the bar scrolls (null for a list's bar). */
    ErrorCallback target;
    /** The bar scrolls the page itself (through the canvas) when target is the page frame. */
    boolean scrollsPage;

    Panel(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
        vertical = true;
        thumb = new Widget2();
        thumb.setBounds(x, y, w, h);
        thumbSize = h;
    }

    Panel(int x, int y, int w, int h, ErrorCallback target, boolean vertical, boolean scrollsPage) {
        setBounds(x, y, w, h);
        this.target = target;
        this.vertical = vertical;
        this.scrollsPage = scrollsPage;
        owner = target;
        thumb = new Widget2();
        int visible = vertical ? target.getHeight() : target.getWidth();
        int content = vertical ? target.zoom : target.scale;
        int track = vertical ? h : w;
        thumbSize = content > 0 && visible < content ? track * visible / content : track;
        if (thumbSize < 4) {
            thumbSize = 4;
        }
        if (vertical) {
            thumb.setBounds(x, y, w, thumbSize);
        } else {
            thumb.setBounds(x, y, thumbSize, h);
        }
    }

    /** Thickness (horizontal bar) or length (vertical bar) of the bar. */
    final void setSize(int size) {
        setHeight(size);
    }

    /** Length of the thumb. */
    final void setValue(int size) {
        thumbSize = size < 4 ? 4 : size;
        if (vertical) {
            thumb.setHeight(thumbSize);
        } else {
            thumb.setWidth(thumbSize);
        }
    }

    /** Offset of the thumb from the start of the track. */
    final int getScroll() {
        return vertical ? thumb.top - top : thumb.left - left;
    }

    /** Puts the thumb at offset pos of the track (kept inside it). */
    final void setPosition(int pos) {
        int track = vertical ? getHeight() : getWidth();
        if (pos > track - thumbSize) {
            pos = track - thumbSize;
        }
        if (pos < 0) {
            pos = 0;
        }
        if (vertical) {
            thumb.setBounds(left, top + pos, getWidth(), thumbSize);
        } else {
            thumb.setBounds(left + pos, top, thumbSize, getHeight());
        }
    }

    /** Dragged to px,py: the thumb follows and target scrolls to match. */
    final void setPosition(int px, int py) {
        int track = vertical ? getHeight() : getWidth();
        setPosition((vertical ? py - top : px - left) - (thumbSize >> 1));
        if (target != null && track > 0) {
            int content = vertical ? target.zoom : target.scale;
            scrollTargetTo(getScroll() * content / track);
        }
    }

    /** Scrolls target one step (a quarter of its view) forward or back; false when it cannot. */
    final boolean scroll(boolean forward) {
        if (target == null) {
            return false;
        }
        int view = vertical ? target.getHeight() : target.getWidth();
        int content = vertical ? target.zoom : target.scale;
        int now = vertical ? (scrollsPage && target.owner == null ? target.getOffsetY() : target.scrollY)
                : (scrollsPage && target.owner == null ? target.getOffsetX() : target.scrollX);
        int next = now + (forward ? view >> 2 : -(view >> 2));
        if (next > content - view) {
            next = content - view;
        }
        if (next < 0) {
            next = 0;
        }
        if (next == now) {
            return false;
        }
        scrollTargetTo(next);
        int track = vertical ? getHeight() : getWidth();
        if (content > 0) {
            setPosition(next * track / content);
        }
        return true;
    }

    private void scrollTargetTo(int pos) {
        if (scrollsPage && target.owner == null) {
            GameCanvas canvas = THJava.instance.getCanvas();
            if (vertical) {
                canvas.scrollTo(target.getOffsetX(), pos);
            } else {
                canvas.scrollTo(pos, target.getOffsetY());
            }
            return;
        }
        if (vertical) {
            target.scrollY = pos;
        } else {
            target.scrollX = pos;
        }
        target.setRegion(target.viewRect.left, target.viewRect.top, target.viewRect.width(),
                target.viewRect.height());
        target.repaint();
    }

    /** Draws the bar at dx,dy: its box in grey. */
    final void paint(Graphics g, int dx, int dy) {
        g.setColor(0x808080);
        g.fillRect(left + dx, top + dy, getWidth(), getHeight());
    }

    /** A bar inside a frame: track and thumb on the page image. */
    final void onUpdate() {
        Graphics g = PageLoader.graphics;
        int col = g.getColor();
        int x = owner != null ? -owner.getOffsetX() + owner.scrollX : 0;
        int y = owner != null ? -owner.getOffsetY() + owner.scrollY : 0;
        g.setColor(0xE0E0E0);
        g.fillRect(left + x, top + y, getWidth(), getHeight());
        g.setColor(0x606060);
        g.fillRect(thumb.left + x, thumb.top + y, thumb.getWidth(), thumb.getHeight());
        g.setColor(col);
    }

    /** A small filled arrow 7 pixels wide at x,y: dir 5 points up, 6 down. */
    static void drawArrow(Graphics g, int x, int y, int dir) {
        if (dir == 5) {
            g.fillTriangle(x + 3, y, x, y + 4, x + 7, y + 4);
        } else {
            g.fillTriangle(x, y, x + 7, y, x + 3, y + 4);
        }
    }
}
