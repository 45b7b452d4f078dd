/*
 * Draws one progress bar inside the tab bar's bounds: an outlined white box with a fill, a
 * right-aligned percent label and a centered caption. setPercent stores the fill width, label and
 * percent for a slot, and paint draws the slot chosen by index. paint re-reads the bounds on each
 * call. The static visible and labelWidths arrays are shared and sized by initStatics.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    private short barX;
    private short barY;
    byte index;
    public static boolean[] visible;
    short[] cachedPercents;
    private short barHeight;
    short[] percents;
    short[] pendingValues;
    int[] fillPixels;
    private short barWidth;
    private String[] labels;
    public static int[] labelWidths;

    static {
        Static.regClass(15);
        initStatics();
    }

    public ProgressBar() {
        this.labels = new String[THJava.maxTabs];
        this.fillPixels = new int[THJava.maxTabs];
        this.pendingValues = new short[THJava.maxTabs];
        this.percents = new short[THJava.maxTabs];
        this.cachedPercents = new short[THJava.maxTabs];
        // The view width is used until paint first reads the tab bar bounds. A setPercent before
        // that scales by this width.
        this.barWidth = (short) THJava.instance.getCanvas().viewWidth();
        for (int i = 0; i < THJava.maxTabs; ++i) {
            visible[i] = false;
            this.labels[i] = "0%";
        }
    }

    final void readBounds() {
        final Rect bounds = THJava.tabBar.getBounds();
        this.barX = bounds.left;
        this.barY = (short) bounds.top;
        this.barWidth = (short) bounds.width();
        this.barHeight = (short) bounds.height();
    }

    public final void setPercent(final int slot, int percent) {
        if (percent > 100) {
            percent = 100;
        }
        // For example, 50 percent on a 240-pixel bar gives 120 pixels. Values above 100 are
        // clamped to 100.
        this.fillPixels[slot] = percent * this.barWidth / 100;
        this.labels[slot] = percent + "%";
        this.percents[slot] = (short) percent;
    }

    public final void paint(final Graphics graphics) {
        // Draws only if bit 0x2 is set for the tab, the slot is visible or is the download
        // worker's slot, and the page font exists.
        if ((TabManager.tabStates[this.index] & 0x2) == 0x0) {
            return;
        }
        if (!visible[this.index]) {
            if (DownloadWorker.instance == null || DownloadWorker.instance.slot != this.index) {
                return;
            }
        }
        if (PageLoader.pageFont == null) {
            return;
        }
        // The caption width is measured once per tab and cached. A value of 0 or less means it has
        // not been measured. The smaller font level is chosen when the view is at most 150 pixels
        // high.
        if (labelWidths[this.index] <= 0) {
            if (PageLoader.pageFont != null) {
                final Codec font = PageLoader
                        .fontForLevel(THJava.instance.getCanvas().viewHeight <= 150 ? 1
                                : 2, false);
                labelWidths[this.index] = Strings.get(150).measureWidth(font,
                        null);
            }
        }
        try {
            this.readBounds();
        } catch (Exception ex) {
        }
        // Records the percent as of this paint.
        this.cachedPercents[this.index] = this.percents[this.index];
        graphics.setColor(0);
        graphics.drawRect(this.barX, this.barY, this.barWidth - 1,
                this.barHeight - 1);
        graphics.setColor(16777215);
        graphics.fillRect(this.barX + 1, this.barY + 1, this.barWidth - 2,
                this.barHeight - 2);
        graphics.setColor(3368652);
        graphics.fillRect(this.barX + 1, this.barY + 1, this.fillPixels[this.index] - 2, this.barHeight - 2);
        final Codec level3Font = PageLoader.level3Font;
        final int textWidth = level3Font
                .stringWidth(this.labels[this.index]);
        final int space = this.barWidth - textWidth;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(0);
        // The percent label ends 10 pixels from the right edge.
        level3Font.drawText(graphics, this.labels[this.index],
                this.barX + this.barWidth - textWidth - 10, this.barY + 3
                        + level3Font.lineHeight());
        graphics.setColor(16777215);
        graphics.setClip(this.barX + 1, this.barY + 1, this.fillPixels[this.index] - 2, this.barHeight - 2);
        // The caption is drawn only when it fits beside the percent label. It is centered in the
        // remaining space, or moved to the left edge if centering would reach that space's end.
        if (space > labelWidths[this.index]) {
            int textX = this.barX
                    + (space - labelWidths[this.index] >> 1);
            if (textX + labelWidths[this.index] >= this.barX + space) {
                textX = this.barX;
            }
            // drawn twice: light over the filled part, dark over the rest
            Strings.get(150).draw(graphics, textX,
                    this.barY + 3, level3Font, 0);
            graphics.setColor(0);
            graphics.setClip(this.barX + this.fillPixels[this.index] - 1, this.barY + 1, this.barWidth - this.fillPixels[this.index], this.barHeight - 2);
            Strings.get(150).draw(graphics, textX,
                    this.barY + 3, level3Font, 0);
        }
        // Restores the caller's clip, which the two-colour caption drawing changed.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void initStatics() {
        ProgressBar.labelWidths = new int[THJava.maxTabs];
        visible = new boolean[THJava.maxTabs];
    }
}
