package app.ui;

/**
 * Rectangle with inclusive edges: right is left plus width minus 1, bottom is top plus height
 * minus 1.
 */
public final class Rect {
    short left;
    int top;
    short right;
    int bottom;

    Rect() {
    }

    Rect(int x, int y, int w, int h) {
        set(x, y, w, h);
    }

    Rect(Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    final void set(int x, int y, int w, int h) {
        left = (short) x;
        top = y;
        right = (short) (x + w - 1);
        bottom = y + h - 1;
    }

    final int width() {
        return right - left + 1;
    }

    final int height() {
        return bottom - top + 1;
    }

    final void setWidth(int w) {
        right = (short) (left + w - 1);
    }

    final void setHeight(int h) {
        bottom = top + h - 1;
    }

    final void offsetX(int dx) {
        left += dx;
        right += dx;
    }

    final void offsetY(int dy) {
        top += dy;
        bottom += dy;
    }

    /** Area shared with r, 0 when they do not overlap. */
    final int intersectArea(Rect r) {
        int w = Math.min(right, r.right) - Math.max(left, r.left) + 1;
        int h = Math.min(bottom, r.bottom) - Math.max(top, r.top) + 1;
        if (w <= 0 || h <= 0) {
            return 0;
        }
        return w * h;
    }
}
