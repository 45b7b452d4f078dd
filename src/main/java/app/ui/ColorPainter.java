/*
 * Sets the shared page graphics colour to its stored value on every update or toggle.
 */
package app.ui;

public final class ColorPainter extends Widget2 {
    int color;
    ColorPainter(int color) {
        this.color = color;
        this.clearBounds();
    }

    final void onToggle(boolean visible) {
        this.onUpdate();
    }

    final void onUpdate() {
        PageLoader.graphics.setColor(this.color);
    }
}
