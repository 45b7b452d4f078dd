/*
 * A single run of page text drawn with the shared page font: it keeps the encoded characters, a
 * font style index, its bounds and a kind that changes how it draws and reacts. Each use of
 * PageLoader.pageFont sets this item's style and then puts style 0 back, since every item shares
 * that font. onUpdate culls against the owner's view, measures width lazily, draws under a
 * temporary clip and overlays underline or highlight; handleEvent turns a tap into a phone menu,
 * an action or a request sent for the current tab.
 */
package app.ui;

public final class TextItem extends Widget2{

    int linkIndex;
    byte[] chars;
    private byte fontIndex;
    byte flags;
    byte selection;
    byte mode;
    
    /**
     * Top is derived from the baseline: bottom 100 with ascent 12 gives top 89. Width is measured
     * here only when activeSide is nonzero; otherwise onUpdate measures it on first draw.
     */
    TextItem(int left, int bottom, byte[] chars, ErrorCallback host, byte fontIndex, byte flags) {
        this.flags = 0;
        linkIndex = 0;
        selection = 0;
        clearBounds();
        // swap the first two font styles for these tabs
        if ((TabManager.tabStates[THJava.currentTab] & 0x2000) != 0 && FileTask.version > 0 && FileTask.version <= 20) {
            // Style bit 1 maps to 2, otherwise bit 2 maps to 1; a style with neither bit, e.g. 4,
            // leaves the field at its default 0.
            if ((fontIndex & 1) == 1) {
                this.fontIndex = 2;
            } else if ((fontIndex & 2) == 2) {
                this.fontIndex = 1;
            }
        } else {
            this.fontIndex = fontIndex;
        }
        // With null chars only the owner is set and the bounds stay cleared.
        if (chars != null) {
            this.chars = chars;
            this.flags = flags;
            this.left = (short) left;
            this.bottom = bottom;
            Codec c;
            (c = PageLoader.pageFont).setStyle(this.fontIndex);
            top = (this.bottom - c.getAscent()) + 1;
            if (THJava.instance.getCanvas().activeSide != 0) {
                setWidth(c.stringWidth(this.chars));
            }
            setHeight(c.lineHeight());
            c.setStyle(0);
        }
        owner = host;
    }

    final void onUpdate() {
        // Nothing is drawn while a panel is being dragged.
        if (GameCanvas.dragging && GameCanvas.draggedPanel != null) {
            return;
        }
        // With flag 0x10 set, items above, below or right of the view are skipped before any
        // measuring.
        if ((PropertyStore.flagsF & 0x10) == 16 && (top > owner.viewRect.bottom || bottom < owner.viewRect.top || left > owner.viewRect.right)) {
            return;
        }
        Codec c;
        (c = PageLoader.pageFont).setStyle(fontIndex);
        // Right below left means the width is still unknown; once measured, the full four-sided
        // cull is applied.
        if (right < left) {
            setWidth(c.stringWidth(chars));
            if (top > owner.viewRect.bottom || bottom < owner.viewRect.top || left > owner.viewRect.right || right < owner.viewRect.left) {
                c.setStyle(0);
                return;
            }
        }
        int x = left - owner.getOffsetX();
        int y = top - owner.getOffsetY();
        PageLoader.saveClip();
        try {
            // The clip reaches one ascent above y and one descent below the line so glyph parts
            // outside the box are not cut off.
            PageLoader.graphics.clipRect(x, y - c.ascent, getWidth(), getHeight() + c.descent);
            c.drawText(PageLoader.graphics, chars, x, y + c.getAscent());
            if (kind == 4) {
                int col = PageLoader.graphics.getColor();
                PageLoader.graphics.setColor(65280);
                PageLoader.graphics.drawLine(x, (y + c.lineHeight()) - 2, x + getWidth(), (y + c.lineHeight()) - 2);
                PageLoader.graphics.setColor(col);
            }
            // Selection 1 highlights the search match: from THJava.matchOffset for the input
            // text's length, e.g. "hello world" with offset 6 and input "wor" highlights "wor"
            // after the width of "hello ". Selection 2 highlights the whole text.
            if (selection == 1 || selection == 2) {
                int offset = 0;
                int charCount = 0;
                if(selection == 1) {
                    offset = THJava.matchOffset;
                    charCount = THJava.inputText.length();
                } 
                String s = Codec.decode(chars);
                if(selection == 2) {
                    offset = 0;
                    charCount = s.length();
                }
                if (s == null || s.length() == 0) {
                    PageLoader.restoreClip();
                    c.setStyle(0);
                    return;
                }
                String prefix = s.substring(0, offset);
                int width = 0;
                if (prefix.length() > 0) {
                    width = c.stringWidth(prefix);
                }
                String hilite = s.substring(offset, offset + charCount);
                if (hilite.length() > 0) {
                    int hiliteWidth = c.stringWidth(hilite);
                    int col2 = PageLoader.graphics.getColor();
                    PageLoader.graphics.setColor(16777215);
                    if(selection == 1) {
                         // A search match first gets a white box one pixel larger on the top and
                         // left, framing the orange fill drawn over it.
                         GameCanvas.fillClipped(x + width - 1, y - 1, hiliteWidth + 1, c.lineHeight() + 1, PageLoader.graphics);
                        PageLoader.graphics.setColor(16750848);
                    } else {
                        PageLoader.graphics.setColor(11916799);
                    }
                    GameCanvas.fillClipped(x + width, y, hiliteWidth, c.lineHeight(), PageLoader.graphics);
                    if (selection == 1) {
                         PageLoader.graphics.setColor(255);
                     } else {
                        PageLoader.graphics.setColor(0);
                    }
                    c.drawText(PageLoader.graphics, hilite, x + width, y + c.getAscent());
                    PageLoader.graphics.setColor(col2);
                }
            }
            // Exceptions raised while drawing are swallowed, and the clip and font style are still
            // restored below.
            if (THJava.instance.getCanvas().activeSide != 0 && GameCanvas.loading) {
                THJava.instance.getCanvas().paintLayer(this, 0, null);
            }
        } catch (Exception e) {
        }
        PageLoader.restoreClip();
        c.setStyle(0);
    }


    
    final boolean handleEvent(int x, int y) {
        // A hit is always consumed, even when it does nothing; misses return false so other items
        // can be tried.
        if (contains(x, y)) {
            int pendingTab;
            // A pending tab that differs from the current one swallows the tap.
            if ((pendingTab = TabManager.findPendingTab()) >= 0 && pendingTab != THJava.currentTab) {
                return true;
            }
            String tag;
            if (kind == 4) {
                // the payload follows the zero-terminated text
                int i;
                // For 10 bytes with the zero at index 4, the payload is the 5 bytes from index 5.
                for (i = 0; chars[i] != 0; i++);
                byte[] data = new byte[chars.length - i - 1];
                System.arraycopy(chars, i + 1, data, 0, data.length);
                THJava.showPhoneMenu(data);
                return true;
            }
            if (kind == 3) {
                THJava.instance.runAction(THJava.currentTab, 31);
                return true;
            }
            // While a transfer is busy, taps are consumed without action.
            if (HttpTransfer.busy) {
                return true;
            }
            int xPos = left - owner.getOffsetX();
            int yPos = top - owner.getOffsetY();
            // A frame drawn around the item marks the tap before the request goes out.
            ImageView.drawFrame(PageLoader.graphics, xPos - 2, yPos, getWidth() + 2, getHeight() + 1);
            // Nonzero mode looks up this item's key in PageLoader, parses it as the link index and
            // builds the request from it; otherwise the busy flag is set and the map tag is sent.
            if (mode != 0) {
                linkIndex = Integer.parseInt(PageLoader.findKeyByValue(this));
                tag = buildRequest(linkIndex, this);
            } else {
                HttpTransfer.busy = true;
                tag = getMapTag();
            }
            // An empty tag sends nothing.
            if (!tag.equals("")) {
                THJava.send(THJava.currentTab, tag);
            }
            return true;
        }
        return false;
    }
}
