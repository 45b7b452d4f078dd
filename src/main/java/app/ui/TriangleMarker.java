/*
 * Paints a filled shape in the page graphics, shifted by the owner's offset. It draws a rectangle
 * from its bounds, or, with the six-point constructor, a triangle whose vertices sit in left/top,
 * right/bottom and x3/y3.
 */
package app.ui;

public final class TriangleMarker extends Widget2 {
    short x3;
    int y3;
    byte shapeType = 0;
    TriangleMarker(int x, int y, int w, int h, ErrorCallback owner) {
        this.setBounds(x, y, w, h);
        this.owner = owner;
    }

    TriangleMarker(int x1, int y1, int x2, int y2, int x3, int y3, ErrorCallback owner) {
        this.left = (short)x1;
        this.top = y1;
        this.right = (short)x2;
        this.bottom = y2;
        this.x3 = (short)x3;
        this.y3 = y3;
        this.shapeType = 1;
        this.owner = owner;
    }

    /**
     * When not visible it paints directly; when visible it goes through the canvas layer painter.
     */
    final void onToggle(boolean visible) {
        if (!visible) {
            this.onUpdate();
        } else {
            THJava.instance.getCanvas().paintLayer(this, 1, null);
        }
    }

    final void onUpdate() {
        if (this.shapeType == 1) {
            PageLoader.graphics.fillTriangle(this.left - this.owner.getOffsetX(), this.top - this.owner.getOffsetY(), this.right - this.owner.getOffsetX(), this.bottom - this.owner.getOffsetY(), this.x3 - this.owner.getOffsetX(), this.y3 - this.owner.getOffsetY());
        } else if (this.shapeType == 0) {
            GameCanvas.fillClipped(this.left - this.owner.getOffsetX(), this.top - this.owner.getOffsetY(), this.getWidth(), this.getHeight(), PageLoader.graphics);
        }
    }
}
