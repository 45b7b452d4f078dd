/*
 * A single row of an option menu. It draws an optional icon, a marker character in a rounded box,
 * a truncated label and right-side arrow glyphs, and it reacts to keys. drawItem reads fonts, the
 * active panel and its codec from SoftKeyBar. onKey either opens the row's submenu as the active
 * panel, or closes the menu and runs the action bound to the row's id.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem {
    private String label;
    private ByteText text = null;
    private Image icon;
    private char marker = ' ';
    public ContentItem target = null;
    private boolean hasArrow = false;
    public OptionMenu subMenu = null;
    private int itemId;
    MenuStore handler = null;
    /**
     * label is taken from text, so text must not be null. Only when hasTarget is 1 are target and
     * showArrow kept, the icon replaced by the target's image if it has a path, and a missing icon
     * filled with the canvas favicon except for id 24. Otherwise the given icon is used as is.
     */
    public ListItem(int id, ByteText text, char marker, ContentItem target, OptionMenu subMenu, Image icon, boolean showArrow, int hasTarget) {
        this.label = text.toString();
        this.text = text;
        this.itemId = id;
        this.subMenu = subMenu;
        if (1 == hasTarget) {
            if (target.imagePath != null) {
                icon = ImageView.loadImage(target.imagePath);
            }

            if (icon == null && id != 24) {
                icon = THJava.instance.getCanvas().favIcon;
            }

            this.target = target;
            this.hasArrow = showArrow;
        }

        this.icon = icon;
        this.marker = marker;
    }

    /**
     * The height argument serves as the row's horizontal extent: the highlight width, the text
     * limit in codec mode, and the right edge for the arrow icon and submenu glyph. width limits
     * only plain-string text.
     */
    public final void drawItem(int x, int y, int height, boolean selected, Graphics g, int width) {
        int textColor = 0;
        if (selected) {
            g.setColor(1513365);
            g.fillRect(x, y, height, OptionMenu.itemHeight - 4);
            textColor = 16777215;
        }

        // Text starts after iconW, which is the icon's width or else GameCanvas.baseWidth, widened
        // to fit the marker.
        int iconW = GameCanvas.baseWidth;
        if (this.icon != null) {
            iconW = this.icon.getWidth();
            g.drawImage(this.icon, x + 1, y + SoftKeyBar.labelPad, 20);
        }

        // The marker is drawn twice, first offset one pixel right and down in another colour, then
        // on top, over a rounded box. The small font is restored afterwards because the plain-text
        // path below draws with g's current font.
        if (this.marker != ' ') {
            iconW = Math.max(iconW, SoftKeyBar.mainFont.charWidth(this.marker) + 2);
            g.setColor(1513365);
            g.fillRoundRect(x + 1, y, iconW, OptionMenu.itemHeight - 4, 5, 5);
            g.setFont(SoftKeyBar.mainFont);
            g.setColor(0);
            g.drawChar(this.marker, x + 1 + (iconW >> 1) + 1, y + 1, 17);
            g.setColor(16777215);
            g.drawChar(this.marker, x + 1 + (iconW >> 1), y, 17);
            g.setFont(SoftKeyBar.smallFont);
        }

        g.setColor(textColor);
        // In codec mode the truncated ByteText replaces the stored one, so later draws truncate
        // already shortened text. Otherwise label is refreshed from text, and 5 more pixels are
        // reserved when a submenu glyph follows.
        if (SoftKeyBar.activePanel != null && SoftKeyBar.activePanel.textCodec != null) {
            if (this.text != null) {
                this.text = ByteCodec.truncate(this.text, height - 2 - iconW, SoftKeyBar.activePanel.textCodec, -1);
                this.text.draw(g, x + 3 + iconW, y, SoftKeyBar.activePanel.textCodec, 0);
            }
        } else {
            if (this.text != null) {
                this.label = this.text.toString();
            }

            g.drawString(ByteCodec.truncate(this.label, width - 3 - iconW - (this.subMenu != null ? 5 : 0), g.getFont(), -1), x + 3 + iconW, y, 0);
        }

        if (this.hasArrow) {
            g.drawImage(GameCanvas.iconRss, x + height - 6 - GameCanvas.iconRss.getWidth(), y + SoftKeyBar.labelPad, 20);
        }

        if (this.subMenu != null) {
            // small right-pointing arrow for items that open a submenu
            int arrowX = x + height - 10;
            // Strokes of 5, 3 and 1 pixels, each starting one pixel lower, form a triangle; for
            // example, itemHeight 25 puts its top at y + 8.
            int arrowY = y + (OptionMenu.itemHeight - 9) / 2;
            g.drawLine(arrowX, arrowY, arrowX, arrowY + 4);
            g.drawLine(arrowX + 1, arrowY + 1, arrowX + 1, arrowY + 3);
            g.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 2);
        }

    }

    /**
     * With a submenu, RIGHT and FIRE open it at offset 0, scrolling to the cursor only when the
     * model has more than one entry. Otherwise only FIRE acts: it closes the menu, runs any
     * id-specific step, then runs the row's action.
     */
    public final void onKey(int keyCode) {
        if (this.subMenu != null) {
            switch (keyCode) {
                case Canvas.RIGHT:
                case Canvas.FIRE:
                    SoftKeyBar.rootPanel.next = this.subMenu;
                    SoftKeyBar.activePanel = this.subMenu;
                    SoftKeyBar.rootPanel.next.offset = 0;
                    if (SoftKeyBar.activePanel.model.first != SoftKeyBar.activePanel.model.last) {
                        SoftKeyBar.activePanel.scrollTo(SoftKeyBar.activePanel.model, SoftKeyBar.activePanel.model.cursor);
                    }
            }
        } else if (keyCode == Canvas.FIRE) {
            // The label is stored as lastUrl before the menu closes, because this check needs
            // activePanel still set.
            if (this.itemId == 131 && SoftKeyBar.activePanel != null) {
                PageStore.lastUrl = this.label;
            }

            // The menu closes before any id-specific step, and runAction still runs afterwards for
            // every id, including those handled here.
            SoftKeyBar.setActivePanel((OptionMenu)null);
            if (this.itemId == 35 && this.target != null) {
                if (THJava.filesEnabled && (TabManager.tabStates[THJava.currentTab] & 8192) != 0) {
                    THJava.instance.getCanvas();
                }

                // Id 35 opens the target's URL in the current tab, wrapped and prefixed with the
                // tag from buildXyTag.
                THJava.openUrl(THJava.currentTab, PageLoader.buildXyTag() + HttpTransfer.wrapUrl(this.target.url));
            } else if (this.itemId == 147 && this.target != null) {
                // Id 147 records the target's position in statusBarRecords. It then repaints the
                // element just before the page's active item inside its owner's update bracket,
                // and redraws the canvas.
                PageStore.endIndex = PageStore.statusBarRecords.indexOf(this.target);
                if (PageLoader.currentPage != null && PageLoader.currentPage.activeItem != null) {
                    PageLoader.currentPage.activeItem.owner.beginUpdate();
                    int index = PageLoader.currentPage.activeItem.owner.elements.indexOf(PageLoader.currentPage.activeItem) - 1;
                    ((Widget2)PageLoader.currentPage.activeItem.owner.elements.elementAt(index)).onUpdate();
                    PageLoader.currentPage.activeItem.owner.endUpdate();
                    THJava.instance.getCanvas().redrawPage();
                    THJava.instance.getCanvas().repaint();
                }
            } else if (this.itemId == 148 && this.handler != null) {
                this.handler.showMenu(-1, this.target);
                THJava.instance.getCanvas().redrawPage();
            }

            THJava.instance.runAction(THJava.currentTab, this.itemId);
        }

    }
}
