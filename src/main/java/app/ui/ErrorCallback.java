package app.ui;

import java.util.Vector;

/**
 * A frame of a page: a box on the page holding elements in document order. The depth-0 frame is
 * the whole page; deeper frames sit inside the frame they were linked to. Painting, toggling and
 * taps go to the elements; the visible part is viewRect, in page coordinates.
 */
public class ErrorCallback extends Widget2 {
    /** Non-zero when the frame's y counts the tab bar (the <mc,...> tags subtract it). */
    byte tabMode;
    /** Frame id the gateway gave; sent back in <mc,...>. */
    int id;
    int depth;
    /** The elements, child frames included, in document order. */
    Vector elements;
    /** Content width and height. */
    int scale;
    int zoom;
    /** Scroll bars of a frame with its own scrolling. */
    Panel widthPanel;
    Panel zoomPanel;
    /** The visible part of the frame, page coordinates. */
    Rect viewRect;
    /** Non-zero: a change of one element repaints the whole frame. */
    byte paintMode;
    /** 0 for frames that scroll with the page, 1 for frames with their own scroll offset. */
    byte scrollType;
    /** Own scroll offset (scrollType 1). */
    int scrollX;
    int scrollY;
    /** Elements that take taps and the cursor. */
    private Vector focusable;
    /** The frame this one was linked to (shallower), or null. */
    private ErrorCallback parentFrame;

    ErrorCallback(int x, int y, int w, int h, int id, int depth, byte tabMode) {
        setBounds(x, y, w, h);
        this.id = id;
        this.depth = depth;
        this.tabMode = tabMode;
        this.scale = w;
        this.zoom = h;
        this.scrollType = (byte) (depth > 0 ? 1 : 0);
        elements = new Vector();
        focusable = new Vector();
        viewRect = new Rect(x, y, w, h);
    }

    /** x of page coordinates that is drawn at x 0 of the page image. */
    final int getOffsetX() {
        if (owner == null) {
            return viewRect.left;
        }
        return owner.getOffsetX() + scrollX;
    }

    final int getOffsetY() {
        if (owner == null) {
            return viewRect.top;
        }
        return owner.getOffsetY() + scrollY;
    }

    final void addChild(Widget2 item) {
        elements.addElement(item);
    }

    /** Elements that react to taps are also kept for the cursor. */
    final void addFocusable(Widget2 item) {
        if (item instanceof TextItem && ((TextItem) item).mode == 0 && item.kind != 3 && item.kind != 4) {
            return;
        }
        if (item instanceof TriangleMarker || item instanceof ColorPainter) {
            return;
        }
        focusable.addElement(item);
    }

    /** A child frame: its elements take part in the cursor search through it. */
    final void addFrame(Widget2 item) {
        focusable.addElement(item);
    }

    /** Makes parent the frame this one belongs to. */
    final void linkTo(ErrorCallback parent) {
        owner = parent;
        parentFrame = parent;
    }

    /** The frame this one was linked to. */
    final ErrorCallback parentFrame() {
        return parentFrame;
    }

    /** The visible region; child frames get their box cut to it. */
    final void setRegion(int x, int y, int w, int h) {
        viewRect.set(x, y, w, h);
        int n = elements.size();
        for (int i = 0; i < n; i++) {
            Object o = elements.elementAt(i);
            if (o instanceof ErrorCallback) {
                ((ErrorCallback) o).clipTo(viewRect);
            }
        }
    }

    private void clipTo(Rect parent) {
        Rect r = intersect(new Rect(left, top, getWidth(), getHeight()), parent);
        setRegion(r.left + scrollX, r.top + scrollY, r.width(), r.height());
    }

    /** The overlap of a and b (empty when none). */
    static Rect intersect(Rect a, Rect b) {
        int l = Math.max(a.left, b.left);
        int t = Math.max(a.top, b.top);
        int r = Math.min(a.right, b.right);
        int btm = Math.min(a.bottom, b.bottom);
        if (r < l || btm < t) {
            return new Rect(l, t, 0, 0);
        }
        return new Rect(l, t, r - l + 1, btm - t + 1);
    }

    private boolean visible(Widget2 w) {
        if (w.right < w.left) {
            return true;
        }
        return !(w.top > viewRect.bottom || w.bottom < viewRect.top || w.left > viewRect.right
                || w.right < viewRect.left);
    }

    /** Paints the visible elements, clipped to the frame. */
    final void onUpdate() {
        if (owner != null && (viewRect.width() <= 0 || viewRect.height() <= 0)) {
            return;
        }
        PageLoader.saveClip();
        try {
            if (owner != null) {
                PageLoader.graphics.clipRect(viewRect.left - owner.getOffsetX() - scrollX,
                        viewRect.top - owner.getOffsetY() - scrollY, viewRect.width(), viewRect.height());
            }
            int n = elements.size();
            for (int i = 0; i < n; i++) {
                Widget2 w = (Widget2) elements.elementAt(i);
                if (visible(w)) {
                    w.onUpdate();
                }
            }
            if (widthPanel != null) {
                widthPanel.onUpdate();
            }
            if (zoomPanel != null) {
                zoomPanel.onUpdate();
            }
        } finally {
            PageLoader.restoreClip();
        }
    }

    final void onToggle(boolean state) {
        int n = elements.size();
        for (int i = 0; i < n; i++) {
            Widget2 w = (Widget2) elements.elementAt(i);
            if (visible(w)) {
                w.onToggle(state);
            }
        }
    }

    /**
     * A tap at x,y: the last element drawn there takes it first. The page frame gets the point in
     * page-image coordinates (the canvas cursor plus its offset in the image) and turns it into
     * page coordinates; frames inside pass it on with their own scroll offset added.
     */
    final boolean handleEvent(int x, int y) {
        if (owner == null) {
            x += getOffsetX();
            y += getOffsetY();
        } else {
            if (x < viewRect.left || x > viewRect.right || y < viewRect.top || y > viewRect.bottom) {
                return false;
            }
            x += scrollX;
            y += scrollY;
        }
        for (int i = elements.size() - 1; i >= 0; i--) {
            Widget2 w = (Widget2) elements.elementAt(i);
            if (w instanceof TriangleMarker || w instanceof ColorPainter) {
                continue;
            }
            if (w.handleEvent(x, y)) {
                return true;
            }
        }
        return false;
    }

    /** The frame's id, as sent back to the gateway. */
    final String getLabel() {
        return Integer.toString(id);
    }

    /**
     * The focusable element nearest to x,y whose box meets probe, for a move (direction 1, 6, 2 or
     * 5: up, down, left, right) one ahead of x,y and not on it before any other; looked for in
     * child frames too.
     * The page frame gets x,y and probe in page-image coordinates, as handleEvent.
     */
    final Widget2 findWidget(int x, int y, Rect probe, int direction) {
        if (owner == null) {
            x += getOffsetX();
            y += getOffsetY();
            probe = new Rect(probe.left + getOffsetX(), probe.top + getOffsetY(), probe.width(), probe.height());
        }
        Widget2 best = null;
        int bestDistance = Integer.MAX_VALUE;
        int n = focusable.size();
        for (int i = 0; i < n; i++) {
            Widget2 w = (Widget2) focusable.elementAt(i);
            if (w instanceof ErrorCallback) {
                w = ((ErrorCallback) w).findWidget(x, y, probe, direction);
                if (w == null) {
                    continue;
                }
            } else if (w.right < probe.left || w.left > probe.right || w.bottom < probe.top
                    || w.top > probe.bottom) {
                continue;
            }
            int cx = (w.left + w.right) >> 1;
            int cy = (w.top + w.bottom) >> 1;
            int d = Math.abs(cx - x) + Math.abs(cy - y);
            // For a move, an item ahead that the point is not on yet comes before the others.
            if (direction == 1 && cy >= y || direction == 6 && cy <= y || direction == 2 && cx >= x
                    || direction == 5 && cx <= x || direction != 0 && w.contains(x, y)) {
                d += 0x10000;
            }
            if (d < bestDistance) {
                bestDistance = d;
                best = w;
            }
        }
        return best;
    }

    /**
     * Paints again the elements that meet r (all of them when r is null): with toggle through
     * onToggle(state), otherwise through onUpdate.
     */
    final void invalidate(Rect r, boolean toggle, boolean state) {
        PageLoader.saveClip();
        try {
            if (r != null) {
                PageLoader.graphics.clipRect(r.left - getOffsetX(), r.top - getOffsetY(), r.width(), r.height());
            }
            int n = elements.size();
            for (int i = 0; i < n; i++) {
                Widget2 w = (Widget2) elements.elementAt(i);
                if (r != null && w.right >= w.left
                        && (w.right < r.left || w.left > r.right || w.bottom < r.top || w.top > r.bottom)) {
                    continue;
                }
                if (toggle) {
                    w.onToggle(state);
                } else {
                    w.onUpdate();
                }
            }
        } finally {
            PageLoader.restoreClip();
        }
    }

    /** Paints the whole frame again and shows it. */
    final void repaint() {
        beginUpdate();
        onUpdate();
        endUpdate();
    }

    /** Around painting one element: the frame clip is set, and endUpdate shows the result. */
    final void beginUpdate() {
        PageLoader.saveClip();
        PageLoader.graphics.clipRect(viewRect.left - getOffsetX(), viewRect.top - getOffsetY(), viewRect.width(),
                viewRect.height());
    }

    final void endUpdate() {
        PageLoader.restoreClip();
        THJava.instance.getCanvas().repaint();
    }

    /** After the frame was resized: the content is at least as big as the frame, and the
     * background rectangle (the first TriangleMarker) covers it. */
    final void layout() {
        if (scale < getWidth()) {
            scale = getWidth();
        }
        if (zoom < getHeight()) {
            zoom = getHeight();
        }
        int n = elements.size();
        for (int i = 0; i < n; i++) {
            if (elements.elementAt(i) instanceof TriangleMarker) {
                TriangleMarker bg = (TriangleMarker) elements.elementAt(i);
                bg.setWidth(scale);
                bg.setHeight(zoom);
                break;
            }
        }
        viewRect.set(viewRect.left, viewRect.top, getWidth(), getHeight());
    }

    /** Frees what can be made again: the element lists are trimmed, child frames too. */
    final void release() {
        elements.trimToSize();
        focusable.trimToSize();
        int n = elements.size();
        for (int i = 0; i < n; i++) {
            Object o = elements.elementAt(i);
            if (o instanceof ErrorCallback) {
                ((ErrorCallback) o).release();
            }
        }
    }
}
