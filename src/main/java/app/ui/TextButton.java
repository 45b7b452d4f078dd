/*
 * A page button drawn either as a framed, centred text label or as one of several icons, depending
 * on its flag bits. The static drawFrame paints the framed look, which ShapeButton also uses.
 * handleEvent sends taps to the file picker or to an attached EventHandler. Otherwise it turns the
 * link index into a request that is opened or cached for later.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextButton extends Widget2 {
    private boolean selected;
    /**
     * Cached text width used for centring; it is recomputed on each paint only when font is set.
     */
    int textWidth;
    /**
     * Bit 1 opens the file picker. Bits 2, 4, 8, 16 and 32 pick an icon and route taps to action.
     * Bit 64 selects the tabbed frame, its own font level and a separate text colour.
     */
    byte flags = 0;
    byte[] textData;
    EventHandler action = null;
    int linkIndex = 0;
    Font font = null;
    /**
     * Tabbed frames are bevels whose fill and top-left colours swap when selected. Plain frames
     * are a flat fill plus two edge lines. Unselected draws the bottom and right lines two pixels
     * in; selected draws the top and left lines one pixel in.
     */
    static final void drawFrame(int x, int y, int w, int h, boolean selected, boolean tabbed) {
        Graphics g = PageLoader.graphics;
        int fillColor;
        int borderTl;
        int borderBr;
        int outlineColor;
        if (!selected) {
            if (tabbed) {
                fillColor = -11842738;
                borderTl = -3947581;
                borderBr = 0;
                outlineColor = 0;
                ByteCodec.drawBevel(g, x, y, w, h, borderTl, fillColor, borderBr, outlineColor, 0);
                ByteCodec.drawOutline(g, x, y, w - 1, h - 1);
            } else {
                g.setColor(16053488);
                GameCanvas.fillClipped(x, y, w, h, g);
                g.setColor(14078149);
                g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
                g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);
            }
        } else if (tabbed) {
            fillColor = -3947581;
            borderTl = -11842738;
            borderBr = 0;
            outlineColor = 0;
            ByteCodec.drawBevel(g, x, y, w, h, borderTl, fillColor, borderBr, outlineColor, 0);
            ByteCodec.drawOutline(g, x, y, w - 1, h - 1);
        } else {
            g.setColor(12500153);
            GameCanvas.fillClipped(x, y, w, h, g);
            g.setColor(8684417);
            g.drawLine(x + 1, y + 1, x + w - 3, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 3);
        }
    }

    /**
     * Text width is measured once here with the page font. The font stays null, so
     * paintContent draws through a codec.
     */
    TextButton(int x, int y, int w, int h, byte[] text, ErrorCallback owner, int linkIndex) {
        this.selected = false;
        this.textData = text;
        this.linkIndex = linkIndex;
        this.textWidth = PageLoader.pageFont.stringWidth(this.textData);
        this.setBounds(x, y, w, h);
        this.owner = owner;
        this.kind = 1;
        this.font = null;
    }

    /**
     * Builds an icon-style button with no text; its flags choose the icon and action receives the
     * taps.
     */
    TextButton(int x, int y, int w, ErrorCallback owner, byte flags, EventHandler action) {
        this.action = action;
        this.flags = flags;
        this.setBounds(0, x, y, w);
        this.owner = owner;
        this.kind = 1;
    }

    final void onUpdate() {
        this.paintContent(PageLoader.graphics);
    }

    final void paintContent(Graphics g) {
        // Without an owner, the bounds are used directly as screen coordinates.
        int absX = this.left - (this.owner != null ? this.owner.getOffsetX() : 0);
        int absY = this.top - (this.owner != null ? this.owner.getOffsetY() : 0);
        int w = this.getWidth();
        int h = this.getHeight();
        // Icon bits are tested in the order 2, 4, 8, 16, 32, so the lowest set bit wins. The logo
        // case draws at the raw bounds, without the owner offset.
        if ((this.flags & 2) != 0) {
            g.drawRegion(GameCanvas.iconFinal, 0, 0, 20, 20, 0, absX, absY, 0);
        } else if ((this.flags & 4) != 0) {
            g.drawRegion(GameCanvas.iconFinal, 20, 0, 20, 20, 0, absX, absY, 0);
        } else if ((this.flags & 8) != 0) {
            int logoHeight = THJava.instance.getCanvas().logo.getHeight();
            g.drawImage(THJava.instance.getCanvas().borderImage, this.left - 3, this.top + logoHeight - 4, 0);
            g.drawImage(THJava.instance.getCanvas().logo, this.left, this.top, 0);
        } else if ((this.flags & 16) != 0) {
            g.drawRegion(GameCanvas.iconRss, 0, 0, 11, 11, 0, absX, absY, 0);
        } else if ((this.flags & 32) != 0) {
            g.drawRegion(GameCanvas.iconCard, 0, 0, 14, 14, 0, absX, absY, 0);
        } else {
            Codec textCodec = PageLoader.fontForLevel(0, (this.flags & 64) != 0);
            String textStr = null;
            int textHeight = textCodec.lineHeight();
            // A set font overrides the codec: the bytes are decoded and measured again with that
            // font.
            if (this.font != null) {
                if (this.textData != null) {
                    textStr = Codec.decode(this.textData);
                }

                this.textWidth = this.font.stringWidth(textStr);
                textHeight = this.font.getHeight();
            }

            int savedColor = g.getColor();
            drawFrame(absX, absY, w, h, this.selected, (this.flags & 64) != 0);
            if ((this.flags & 64) == 0) {
                g.setColor(15476);
                g.drawRect(absX, absY, w - 1, h - 1);
            }

            // Centring example: absX 10, w 60 and textWidth 40 give textX 10 + 1 + 10 = 21.
            int textX = absX + 1 + (w - this.textWidth >> 1);
            int textY = absY + (h - textHeight >> 1);
            if ((this.flags & 64) != 0) {
                g.setColor(16777215);
            } else if (this.kind == 1) {
                g.setColor(0);
            } else {
                g.setColor(8421504);
            }

            if (this.font != null) {
                g.setFont(this.font);
                g.drawString(textStr, textX, textY, 20);
            } else {
                // Codec text is placed by its baseline, hence the added ascent; the font path uses
                // a top-left anchor instead.
                textCodec.drawText(g, this.textData, textX, textY + textCodec.getAscent());
            }

            if (THJava.instance.getCanvas().activeSide != 0 && GameCanvas.loading) {
                THJava.instance.getCanvas().paintLayer(this, 0, null);
            }

            g.setColor(savedColor);
        }
    }

    final boolean handleEvent(int x, int y) {
        // Bit-1 buttons consume every tap inside them. They start the file picker at root, with
        // this button as its view, only when files are enabled and no other tab has a pending
        // load.
        if ((this.flags & 1) != 0 && this.contains(x, y)) {
            int targetTab;
            if ((targetTab = TabManager.findPendingTab()) >= 0 && targetTab != THJava.currentTab) {
                return true;
            } else if (THJava.filesEnabled) {
                FileTask.setPath("/");
                FileTask.view = this;
                FileTask.startTask((byte)1, THJava.currentTab);
                return true;
            } else {
                return true;
            }
        } else if ((this.flags & 2) != 0 || (this.flags & 4) != 0 || (this.flags & 8) != 0 || (this.flags & 16) != 0 || (this.flags & 32) != 0) {
            // Icon buttons consume a tap only if it lands inside and an action is set; otherwise
            // the event is left unhandled.
            if (this.contains(x, y)) {
                if (this.action != null) {
                    this.action.handleEvent(this, this.flags);
                    return true;
                }

                return false;
            }

            return false;
        } else if (this.contains(x, y) && this.owner != null) {
            int targetTab;
            if ((targetTab = TabManager.findPendingTab()) >= 0 && targetTab != THJava.currentTab) {
                return true;
            } else {
                // While a transfer is busy the tap is consumed but ignored, unless flagsF bit 2 is
                // set. Otherwise the button is painted selected, refreshed, and painted normal
                // again before acting.
                if (!HttpTransfer.busy || (PropertyStore.flagsF & 2) == 2) {
                    // flash the pressed state before acting
                    this.selected = true;
                    this.owner.beginUpdate();
                    this.paintContent(PageLoader.graphics);
                    THJava.refresh();
                    this.selected = false;
                    this.paintContent(PageLoader.graphics);
                    this.owner.endUpdate();
                    String url = "";
                    if (this.action != null) {
                        this.action.handleEvent(this, 0);
                    } else {
                        // Without an action, the link index is turned into a request; with an
                        // action, url stays empty and nothing is opened.
                        url = buildRequest(this.linkIndex, this);
                    }

                    if (!url.equals("")) {
                        // With flagsF bit 2, the request is held in cachedPayload instead of being
                        // opened at once.
                        if ((PropertyStore.flagsF & 2) == 2) {
                            HttpTransfer.cachedPayload = url;
                        } else {
                            THJava.openUrl(THJava.currentTab, url);
                        }
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public final ByteText getData() {
        return new ByteText(this.textData);
    }
}
