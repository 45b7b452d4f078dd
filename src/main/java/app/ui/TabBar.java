/*
 * Draws a tab strip across the top of the screen and routes presses on it. The strip holds a logo
 * button, one cell per open tab in the order given by TabManager's chain, a wider cell for the
 * current tab carrying optional badge and close buttons, and a next button when fewer than maxTabs
 * tabs are open. paintContent rebuilds tabOrder, selectedIndex and the left-to-right hitAreas list
 * on each paint. handleKey, handlePointer, getFocusedButton, handleTap and findTarget all read
 * that state, so they depend on a paint having run first. Button presses come back through
 * handleEvent as flag bits, and the vertical offset rule is repeated in paintContent,
 * containsPoint, getBounds and getFocusedButton.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends Widget2 implements EventHandler
{
    /**
     * Scratch image filled by drawIcon on each call; it is only a holder and is not a cache
     * between tabs.
     */
    private Image icon;
    private Codec font;
    /**
     * Shared by every instance. The constructor sets it to the font line height plus 4, with a
     * floor of 20, and initStatics resets it to 0.
     */
    public static int barHeight;
    private int buttonSize;
    /**
     * Width of an unselected tab cell: a quarter of the view width left after the logo, less 20
     * more px when maxTabs is below tabCount.
     */
    private int tabWidth;
    /**
     * Width of the current tab's cell. It is two cells plus one more cell for each unused tab
     * slot, less buttonSize when the next button is shown.
     */
    private int lastTabWidth;
    /**
     * Slot index to tab id, filled by paintContent; -1 marks a slot that is skipped and takes no
     * width.
     */
    private int[] tabOrder;
    /**
     * Slot in tabOrder holding the current tab, as found by the last paint; the input handlers use
     * it to find the selected tab id.
     */
    private int selectedIndex;
    /**
     * Slots 0 to 4 hold the next, close, logo, feed-list and menu buttons; the byte each one gets
     * matches a bit that handleEvent tests.
     */
    private TextButton[] buttons;
    /**
     * Clickable rectangles in the order they were painted, which is left to right; findTarget
     * depends on that order.
     */
    private Vector hitAreas;
    /**
     * Insert position for the next hit area; it is reset to 0 together with hitAreas, so it always
     * equals hitAreas.size() during a paint.
     */
    private byte hitCount;

    public TabBar(int width)
    {
        this.buttons = new TextButton[5];
        this.font = PageLoader.level3Font;
        super.owner = null;
        this.tabOrder = new int[THJava.maxTabs];
        this.hitAreas = new Vector();
        // A 14 px line height gives 18, raised to the 20 px floor; an 18 px line height gives 22.
        TabBar.barHeight = Math.max(this.font.lineHeight() + 4, 20);
        this.setBounds(0, 0, width, TabBar.barHeight);
        this.buttonSize = 20;
        // Shift binds looser than minus, so the whole difference is quartered: a 240 px view with
        // a 24 px logo gives 216 >> 2 = 54.
        this.tabWidth = THJava.instance.getCanvas().viewWidth - ((THJava.maxTabs < THJava.tabCount) ? 20 : 0) - THJava.instance.getCanvas().logo.getWidth() >> 2;
        // With tabWidth 54, maxTabs 4 and tabCount 2 this is 108 + 108 - 20 = 196.
        this.lastTabWidth = (this.tabWidth << 1) + (THJava.maxTabs - THJava.tabCount) * this.tabWidth - ((THJava.tabCount < THJava.maxTabs) ? this.buttonSize : 0);
        // Each 20 px-high button gets half the gap between the bar height and 20 as its first
        // argument, which is 1 for a 22 px bar.
        this.buttons[0] = new TextButton(Math.abs(TabBar.barHeight - 20) >> 1, this.buttonSize, 20, this.owner, (byte)2, this);
        this.buttons[1] = new TextButton(Math.abs(TabBar.barHeight - 20) >> 1, this.buttonSize, 20, this.owner, (byte)4, this);
        // The logo button takes the logo image's own size instead of buttonSize.
        this.buttons[2] = new TextButton(0, THJava.instance.getCanvas().logo.getWidth(), THJava.instance.getCanvas().logo.getHeight(), this.owner, (byte)8, this);
        this.buttons[3] = new TextButton(Math.abs(TabBar.barHeight - 20) >> 1, this.buttonSize, 20, this.owner, (byte)16, this);
        this.buttons[4] = new TextButton(Math.abs(TabBar.barHeight - 20) >> 1, this.buttonSize, 20, this.owner, (byte)32, this);
    }
    
    final void paintContent(final Graphics graphics) {
        // By default the strip sits edgeOffset - barHeight down. The offset falls to 0 on side 0
        // with no positive edgeOffset, when the current tab has state bit 0x1, or while its
        // progress bar shows.
        int offset = GameCanvas.edgeOffset - TabBar.barHeight;
        final int width = this.getWidth();
        final int height = this.getHeight();
        if ((THJava.instance.getCanvas().activeSide == 0 && GameCanvas.edgeOffset <= 0) || (TabManager.tabStates[THJava.currentTab] & 0x1) != 0x0 || ProgressBar.visible[THJava.currentTab]) {
            offset = 0;
        }
        // Font, colour and clip are saved here and restored in finally, so the caller's graphics
        // state survives even when painting throws.
        final Font font = graphics.getFont();
        final int color = graphics.getColor();
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        try {
            // The clip reaches 10 px below the bar plus its offset.
            graphics.setClip(0, 0, width, height + offset + 10);
            if (THJava.tabCount > 0) {
                this.hitCount = 0;
                // A fresh list on each paint, so rectangles from the previous layout cannot be
                // hit.
                this.hitAreas = new Vector();
                ByteCodec.fillGradient(graphics, left, offset, width, height, 625856, 3948613, 0, 0, 0);
                if (this.buttons[2] != null) {
                    final int logoHeight = THJava.instance.getCanvas().logo.getHeight();
                    // The logo is centred vertically only when the bar is taller than the image;
                    // otherwise it starts at the offset.
                    final Rect logoArea = new Rect(left, offset + ((TabBar.barHeight > logoHeight) ? (TabBar.barHeight - logoHeight >> 1) : 0), this.buttons[2].getWidth(), this.buttons[2].getHeight());
                    this.hitAreas.insertElementAt(logoArea, this.hitCount++);
                    this.buttons[2].setBoundsFrom(logoArea);
                    this.buttons[2].paintContent(graphics);
                }
                // Widths are recomputed on each paint because tabCount can change after
                // construction.
                this.tabWidth = THJava.instance.getCanvas().viewWidth - ((THJava.maxTabs < THJava.tabCount) ? 20 : 0) - THJava.instance.getCanvas().logo.getWidth() >> 2;
                this.lastTabWidth = (this.tabWidth << 1) + (THJava.maxTabs - THJava.tabCount) * this.tabWidth - ((THJava.tabCount < THJava.maxTabs) ? this.buttonSize : 0);
                // tabOrder maps each slot to a tab id by following the chain from findFirstTab
                // through getNextTab. A slot holding -1 is skipped below and takes no width.
                int previous = TabManager.findFirstTab();
                this.tabOrder[0] = previous;
                for (int i = 1; i < THJava.tabCount; ++i) {
                    // The test looks at the previous id, so the slot after an id greater than
                    // tabCount gets -1; the slot after that asks getNextTab for the successor of
                    // -1.
                    this.tabOrder[i] = ((previous > THJava.tabCount) ? -1 : TabManager.getNextTab(previous));
                    previous = this.tabOrder[i];
                }
                // Tab cells start just right of the logo.
                int cursorX = THJava.instance.getCanvas().logo.getWidth();
                for (short slot = 0; slot < THJava.tabCount; ++slot) {
                    if (this.tabOrder[slot] != -1) {
                        int span;
                        // The current tab gets the wide cell, and its slot is recorded for the
                        // input handlers.
                        if (this.tabOrder[slot] == THJava.currentTab) {
                            this.selectedIndex = slot;
                            span = this.lastTabWidth;
                        }
                        else {
                            span = this.tabWidth;
                        }
                        final short tabId = (short)this.tabOrder[slot];
                        final int isSelected = (this.tabOrder[slot] == THJava.currentTab) ? 1 : 0;
                        // Every cell after the first starts 1 px in from its slot, so the bar
                        // background shows as a divider; the gap stays inside the span.
                        int gap = 0;
                        if (slot > 0) {
                            gap = 1;
                        }
                        // Only unselected tabs paint their own background and hit area. The
                        // selected tab shows the bar gradient, and its hit areas come from its
                        // buttons.
                        if (isSelected == 0) {
                            final Rect tabArea = new Rect(cursorX + gap, 0, span - gap, offset + height - 1);
                            this.hitAreas.insertElementAt(tabArea, this.hitCount++);
                            // State bit 0x4 switches the end colour of the tab's gradient.
                            ByteCodec.fillGradient(graphics, cursorX + gap, 0, span - gap, offset + height - 1, 625856, ((TabManager.tabStates[tabId] & 0x4) != 0x0) ? 16777215 : 750243, 0, 0, 0);
                            graphics.setColor(0);
                            graphics.drawLine(cursorX + gap, 0, cursorX + gap, offset + height - 1);
                            graphics.drawLine(cursorX + gap, 0, cursorX + span - 1, 0);
                        }
                        graphics.setColor(16777215);
                        // Room for the close button is held back only when more than one tab is
                        // open, the same condition that draws it below.
                        final int closeSpace = (THJava.tabCount > 1) ? this.buttonSize : 0;
                        // While a dialog is open, the selected tab shows the dialog title instead
                        // of its own.
                        if (Dialog.current != null && isSelected != 0) {
                            this.drawLabel(graphics, cursorX, offset + 2, span - closeSpace, 7, tabId);
                        }
                        else if ((TabManager.tabStates[tabId] & 0x100) != 0x0 && ((TabManager.tabStates[tabId] & 0x80) != 0x0 || (TabManager.tabStates[tabId] & 0x1) == 0x0)) {
                            this.drawLabel(graphics, cursorX, offset + 2, span, 2, tabId);
                        }
                        else if ((TabManager.tabStates[tabId] & 0x1) != 0x1 && ((TabManager.tabStates[tabId] & 0x80) == 0x0 || Dialog.current == null || Dialog.state != 0)) {
                            byte badges = 0;
                            int reserved = 0;
                            // Bit 1 asks for the feed-list badge: the tab has no feed state, has
                            // stored entries and is not busy.
                            if (THJava.tabFeedState[tabId] == null && PageLoader.store.entryCounts[tabId] > 0 && !THJava.tabBusy[tabId]) {
                                badges = 1;
                            }
                            // Bit 2 asks for the count badge when the low 16 bits of the tab's
                            // count are non-zero and the tab is not busy.
                            if ((TabManager.tabCounts[tabId] & 0xFFFF) > 0 && !THJava.tabBusy[tabId]) {
                                badges |= 2;
                            }
                            // The icon is drawn only in cells at least 20 px wide.
                            if (span >= 20) {
                                this.drawIcon(graphics, cursorX + 4, offset, tabId);
                            }
                            if (isSelected != 0) {
                                Rect feedArea = null;
                                Rect countArea = null;
                                // The feed badge needs 20 px plus the close space and must still
                                // leave at least 20 px. With span 130 and closeSpace 20 it sits
                                // at cursorX + 94, 11 by 11.
                                if ((badges & 0x1) != 0x0 && cursorX + span > closeSpace + 20 && span - 20 - closeSpace >= 20) {
                                    feedArea = new Rect(cursorX + span - 20 - closeSpace + 4, offset + (Math.abs(TabBar.barHeight - 11) >> 1) - 1, 11, 11);
                                    reserved += 20;
                                }
                                // When the feed badge is shown, the count badge moves 20 px
                                // further left: 130 - 20 - 16 - 20 = 74, so it sits at cursorX + 74,
                                // and 74 >= 20 lets it in.
                                if ((badges & 0x2) != 0x0 && cursorX + span > reserved + 16 + closeSpace && span - reserved - 16 - closeSpace >= 20) {
                                    countArea = new Rect(cursorX + span - reserved - 16 - closeSpace, offset + (Math.abs(TabBar.barHeight - 14) >> 1) - 1, 14, 14);
                                    reserved += 20;
                                }
                                // Count is inserted before feed because it lies to the left (cursorX
                                // + 74 against cursorX + 94 in the example), which keeps hitAreas
                                // sorted by x.
                                if (countArea != null) {
                                    // Badge buttons are set to null when hidden and rebuilt when
                                    // shown again; the input handlers skip null slots.
                                    if (this.buttons[4] == null) {
                                        this.buttons[4] = new TextButton(Math.abs(TabBar.barHeight - 20) >> 1, this.buttonSize, 20, this.owner, (byte)32, this);
                                    }
                                    this.hitAreas.insertElementAt(countArea, this.hitCount++);
                                    this.buttons[4].setBoundsFrom(countArea);
                                    this.buttons[4].paintContent(graphics);
                                }
                                else {
                                    this.buttons[4] = null;
                                }
                                if (feedArea != null) {
                                    if (this.buttons[3] == null) {
                                        this.buttons[3] = new TextButton(Math.abs(TabBar.barHeight - 20) >> 1, this.buttonSize, 20, this.owner, (byte)16, this);
                                    }
                                    this.hitAreas.insertElementAt(feedArea, this.hitCount++);
                                    this.buttons[3].setBoundsFrom(feedArea);
                                    this.buttons[3].paintContent(graphics);
                                }
                                else {
                                    this.buttons[3] = null;
                                }
                                // The close space is counted last so that the title stops before
                                // the close button too.
                                reserved += closeSpace;
                            }
                            // The title starts after the icon at cursorX + 20 and needs more than 16
                            // px left after reserved. With 130 and reserved 60 it gets 50 px.
                            if (span - reserved - 36 > 0) {
                                this.drawLabel(graphics, cursorX + 20, offset + 2, span - reserved - 20, 1, tabId);
                            }
                        }
                        else if (span - ((isSelected != 0) ? 20 : 0) - 40 >= 0) {
                            // Draws a fixed four-glyph mark in place of a title
                            final int available = span - ((isSelected != 0) ? 20 : 0);
                            final int glyphColor = (isSelected != 0) ? 16777215 : 2236962;
                            int glyphX;
                            // The mark is 40 px wide, with glyphs at 0, 12, 24 and 30. With 62 px
                            // available it starts at cursorX + 4 + 10 = cursorX + 14.
                            if (available > 42) {
                                glyphX = cursorX + 4 + (available - 42 >> 1);
                            }
                            else {
                                glyphX = cursorX + 4;
                            }
                            graphics.setColor(glyphColor);
                            // Centres the 10 px-high glyphs on the widget's height, moved down by
                            // the offset.
                            final int glyphY = offset + (this.getHeight() - 10 >> 1);
                            graphics.drawRect(glyphX, glyphY, 7, 5);
                            graphics.drawRect(glyphX + 1, glyphY + 1, 5, 3);
                            graphics.drawRect(glyphX, glyphY + 4, 9, 5);
                            graphics.drawRect(glyphX + 1, glyphY + 5, 7, 3);
                            final int secondX = glyphX + 12;
                            graphics.drawRect(secondX, glyphY, 9, 9);
                            graphics.drawRect(secondX + 1, glyphY + 1, 7, 7);
                            final int thirdX = secondX + 12;
                            graphics.fillRect(thirdX, glyphY, 2, 10);
                            graphics.fillRect(thirdX + 2, glyphY + 8, 5, 2);
                            final int fourthX = thirdX + 6;
                            graphics.fillRect(fourthX, glyphY, 10, 2);
                            graphics.fillRect(fourthX + 4, glyphY + 2, 2, 8);
                        }
                        else {
                            final int labelWidth;
                            // Kind -1 falls to the default text in drawLabel; a negative width
                            // draws nothing.
                            if ((labelWidth = span - 4 - ((isSelected != 0) ? 20 : 0)) >= 0) {
                                this.drawLabel(graphics, cursorX + 2, offset + 2, labelWidth, -1, tabId);
                            }
                        }
                        // The close button sits inside the selected cell, which is why closeSpace
                        // was kept free of badges and title.
                        if (THJava.tabCount > 1 && isSelected != 0 && this.buttons[1] != null) {
                            // Flush with the selected tab's right edge; a 22 px bar gives y = offset
                            // + 0.
                            final Rect closeArea = new Rect(cursorX + gap + span - this.buttonSize, offset + (Math.abs(TabBar.barHeight - 20) >> 1) - 1, this.buttonSize, 20);
                            this.hitAreas.insertElementAt(closeArea, this.hitCount++);
                            this.buttons[1].setBoundsFrom(closeArea);
                            this.buttons[1].paintContent(graphics);
                        }
                        // The gap is inside the span, so cells tile without overlap; handleTap and
                        // getFocusedButton advance by the same spans.
                        cursorX += span;
                    }
                }
                // The next button is shown only while tabCount < maxTabs and is pinned to the
                // widget's right edge.
                if (THJava.tabCount < THJava.maxTabs && this.buttons[0] != null) {
                    final Rect nextArea = new Rect(this.getWidth() - this.buttonSize, offset + (Math.abs(TabBar.barHeight - 20) >> 1) - 1, this.buttonSize, 20);
                    this.hitAreas.insertElementAt(nextArea, this.hitCount++);
                    this.buttons[0].setBoundsFrom(nextArea);
                    this.buttons[0].paintContent(graphics);
                }
                this.hitAreas.trimToSize();
            }
        }
        catch (Exception ex) {}
        finally {
            graphics.setFont(font);
            graphics.setColor(color);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * kind picks the text source: 1 is the tab title, 2 is a fixed message, 7 is the dialog title,
     * and anything else gives the default string.
     */
    private void drawLabel(final Graphics graphics, int x, int y, int width, final int kind, final short tab) {
        ByteText text = Strings.get(58);
        switch (kind) {
            case 1: {
                // Title order: a tab with exactly one pending entry shows a prefix and that
                // entry's title, then the current page title, then a stored name when bit 0x2000
                // is set, then the node's view title.
                if ((TabManager.tabCounts[tab] & 0xFFFF) == 1 && (TabManager.tabStates[tab] & 0x1) != 0x1 && TabManager.tabPending[tab] != null && TabManager.tabPending[tab].view != null) {
                    text = ByteText.concat(ByteText.concat(Strings.get(249), new ByteText(": ")), new ByteText(TabManager.tabPending[tab].view.title));
                    break;
                }
                if (tab == THJava.currentTab && PageLoader.currentPage != null) {
                    text = new ByteText(PageLoader.currentPage.title);
                    break;
                }
                // A stored name wins over the node lookup only when bit 0x2000 is set.
                if ((TabManager.tabStates[tab] & 0x2000) != 0x0 && TabManager.tabNames[tab] != null) {
                    text = new ByteText(TabManager.tabNames[tab]);
                    break;
                }
                final TabManager node;
                if ((node = TabManager.findNode(tab, TabManager.tabIds[tab] & 0xFFFF)) == null) {
                    if (TabManager.tabNames[tab] != null) {
                        text = new ByteText(TabManager.tabNames[tab]);
                    }
                }
                else if (TabManager.tabHeads[tab] != null && node.view != null) {
                    text = new ByteText(node.view.title);
                }
                if (text != null && !text.equals("")) {
                    break;
                }
                // The view's name is used only when no title text was found above.
                if (node.view != null && !"".equals(node.view.getName())) {
                    text = new ByteText(node.view.getName());
                    break;
                }
                text = Strings.get(58);
                break;
            }
            case 2: {
                // Text input in mode 6 selects string 115, and any other state selects 229.
                text = Strings.get((TextInput.current != null && TextInput.current.mode == 6) ? 115 : 229);
                break;
            }
            case 7: {
                text = Dialog.current.title;
                break;
            }
            default: {
                text = Strings.get(58);
                break;
            }
        }
        // The text is first cut to fit width, and the width is then measured on the cut text, so
        // centring uses what is actually drawn.
        final ByteText fitted = ByteCodec.truncate(text, width, this.font, -1);
        final int textWidth = fitted.measureWidth(this.font, null);
        if (kind == 1) {
            // Keep the title centred on the bar where the tab allows it
            final int center = this.getWidth() >> 1;
            int mid;
            if ((mid = x + (width >> 1)) > center) {
                // For a tab right of the bar centre the label moves left to line up with the bar
                // centre, if that keeps it inside the cell. With bar width 240, x 100, width 100
                // and text width 40, the shift is 30 - 30 = 0 and the text spans 100 to 140,
                // centred on 120. With text width 80 the shift is 10 - 30 < 0, so x stays at 100.
                if ((width - textWidth >> 1) - (mid - center) >= 0) {
                    x += (width - textWidth >> 1) - (mid - center);
                }
            }
            else {
                // At or left of centre the label is simply centred in its own width.
                x += width - textWidth >> 1;
            }
        }
        else {
            x += width - textWidth >> 1;
        }
        // Vertical centring happens only when the bar has more than 4 px spare over the font line
        // height.
        if (this.font.lineHeight() + 4 < TabBar.barHeight) {
            y += TabBar.barHeight - this.font.lineHeight() >> 1;
        }
        final int color = graphics.getColor();
        // Labels of tabs other than the current one are drawn in black; the caller's colour is put
        // back afterwards.
        if (tab != THJava.currentTab) {
            graphics.setColor(0);
        }
        fitted.draw(graphics, x, y, this.font, 0);
        graphics.setColor(color);
    }
    
    private void drawIcon(final Graphics graphics, final int x, int y, final short tab) {
        // Reset on each call, so a tab with no image source gets favIcon rather than the
        // previous tab's image.
        this.icon = null;
        // Same source order as the kind 1 title in drawLabel, so the icon and title of a tab come
        // from the same record.
        if ((TabManager.tabCounts[tab] & 0xFFFF) == 1 && (TabManager.tabStates[tab] & 0x1) != 0x1 && TabManager.tabPending[tab] != null && TabManager.tabPending[tab].view != null) {
            this.icon = ImageView.loadImageFromBytes(TabManager.tabPending[tab].view.iconData);
        }
        else if (tab == THJava.currentTab && PageLoader.currentPage != null) {
            this.icon = ImageView.loadImageFromBytes(PageLoader.currentPage.iconData);
        }
        else if ((TabManager.tabStates[tab] & 0x2000) != 0x0 && TabManager.tabNames[tab] != null && TabManager.tabIcons[tab] != null) {
            this.icon = ImageView.loadImageFromBytes(TabManager.tabIcons[tab]);
        }
        else {
            final TabManager node = TabManager.findNode(tab, TabManager.tabIds[tab] & 0xFFFF);
            if (TabManager.tabHeads[tab] != null && node != null && node.view != null && node.view.iconData != null) {
                this.icon = ImageView.loadImageFromBytes(node.view.iconData);
            }
            else if (node == null && TabManager.tabIcons[tab] != null) {
                this.icon = ImageView.loadImageFromBytes(TabManager.tabIcons[tab]);
            }
        }
        if (this.icon == null) {
            // Any tab without its own image gets the canvas's shared favIcon.
            this.icon = THJava.instance.getCanvas().favIcon;
        }
        if (this.icon != null) {
            if (this.icon.getHeight() < TabBar.barHeight) {
                y += TabBar.barHeight - this.icon.getHeight() >> 1;
            }
            try {
                // A failed draw leaves the space blank instead of ending the paint.
                graphics.drawImage(this.icon, x, y, 0);
            }
            catch (Exception ex) {}
        }
    }
    
    final boolean containsPoint(final int x, final int y) {
        int offset = GameCanvas.edgeOffset - TabBar.barHeight;
        if ((THJava.instance.getCanvas().activeSide == 0 && GameCanvas.edgeOffset <= 0) || (TabManager.tabStates[THJava.currentTab] & 0x1) != 0x0 || ProgressBar.visible[THJava.currentTab]) {
            offset = 0;
        }
        // Bounds are inclusive on every side and the height is extended by the same offset
        // paintContent uses, so a point exactly at getWidth() still counts.
        return x >= 0 && x <= this.getWidth() && y >= 0 && y <= offset + this.getHeight();
    }
    
    @Override
    public final void handleEvent(final Widget2 source, final int flags) {
        // Button callbacks are ignored while another screen is active or the current page is
        // locked.
        if (Widget.isActiveScreen()) {
            return;
        }
        if (PageLoader.currentPage != null && PageLoader.currentPage.locked) {
            return;
        }
        // Next button (flag 2) and close button (flag 4) each run one numbered action on the
        // current tab and stop.
        if ((flags & 0x2) != 0x0) {
            THJava.instance.runAction(THJava.currentTab, 188);
            return;
        }
        if ((flags & 0x4) != 0x0) {
            THJava.instance.runAction(THJava.currentTab, 189);
            return;
        }
        // Logo press: a tab with bit 0x1 and no 0x80 loads a fixed start document. Otherwise, with
        // no progress bar and no 0x80, it re-requests the page.
        if ((flags & 0x8) != 0x0) {
            if ((TabManager.tabStates[THJava.currentTab] & 0x1) != 0x0 && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0x0) {
                THJava.loadContent(THJava.currentTab, "<url,www.mobile-web.example>\r\n");
                return;
            }
            if (!ProgressBar.visible[THJava.currentTab] && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0x0) {
                // Each tab owns two bits of stateBits. Tab 2 shifts by 4 and keeps bits 4 and 5,
                // which gives a value from 0 to 3.
                HttpTransfer.processRequest(PageLoader.stateBits >> (THJava.currentTab << 1) & 0x3, true);
            }
        }
        else if ((flags & 0x10) != 0x0) {
            // Feed badge: a single stored entry opens directly, and more entries are listed in an
            // OptionList for the selected tab.
            final int tabId = this.tabOrder[this.selectedIndex];
            final int count;
            if ((count = PageLoader.store.entryCounts[tabId]) == 1) {
                PageStore.openEntry(tabId, 0);
                return;
            }
            final ByteText[] items = new ByteText[count];
            for (int i = 0; i < count; ++i) {
                items[i] = PageLoader.store.entries[tabId][i];
            }
            new OptionList(items, 24, tabId).onShow();
        }
        else if ((flags & 0x20) != 0x0 && THJava.menuMode > 0) {
            // Menu size: mode 1 gives 2 items, or 3 items when menuCount > 1, and mode 2 gives 1.
            // Mode 1 with menuCount 2 lists strings 348, 350 and 351; mode 1 with menuCount 1
            // lists 348 and 351; mode 2 lists 349.
            int size = 1;
            int index = 0;
            if (THJava.menuMode == 1) {
                size = 2 + ((THJava.menuCount > 1) ? 1 : 0);
            }
            final ByteText[] options = new ByteText[size];
            if (THJava.menuMode == 1) {
                options[index++] = Strings.get(348);
            }
            if (THJava.menuMode == 2 || (THJava.menuMode == 1 && THJava.menuCount > 1)) {
                options[index++] = ((THJava.menuMode == 2) ? Strings.get(349) : Strings.get(350));
            }
            if (THJava.menuMode == 1) {
                options[index] = Strings.get(351);
            }
            new OptionList(options, 43, this.tabOrder[this.selectedIndex]).onShow();
        }
    }
    
    final boolean handleKey(int keyCode) {
        if (Widget.isActiveScreen()) {
            return false;
        }
        if (PageLoader.currentPage != null && PageLoader.currentPage.locked) {
            return false;
        }
        // Keys pass to the strip only when no overlay is up and the strip is active.
        if (GameCanvas.activeOverlay != null || !this.isActive()) {
            return false;
        }
        // Tabs in any of states 0x80, 0x100, 0x200 or 0x400 take no strip input.
        if ((TabManager.tabStates[THJava.currentTab] & 0x80) != 0x0 || (TabManager.tabStates[THJava.currentTab] & 0x100) != 0x0 || (TabManager.tabStates[THJava.currentTab] & 0x200) != 0x0 || (TabManager.tabStates[THJava.currentTab] & 0x400) != 0x0) {
            return false;
        }
        final int nodeId = TabManager.tabIds[THJava.currentTab] & 0xFFFF;
        final TabManager node = TabManager.findNode(THJava.currentTab, nodeId);
        // A current node whose view is of type 2 also blocks strip input.
        if (TabManager.tabHeads[THJava.currentTab] != null && node != null && node.view != null && node.view.type == 2) {
            return false;
        }
        try {
            final GameCanvas canvas;
            // Goes on only for a negative key code that maps to FIRE, or for code 8 when
            // altFireKey is set.
            if (((canvas = THJava.instance.getCanvas()).getGameAction(keyCode) != Canvas.FIRE || keyCode >= 0) && (!THJava.altFireKey || keyCode != 8)) {
                return false;
            }
            int px = canvas.cursorX;
            int py = canvas.cursorY;
            // The cursor is moved by edgeOffset into the strip's coordinates when the strip is
            // slid in from another side.
            if (canvas.activeSide != 0 && GameCanvas.edgeOffset > 0) {
                py += GameCanvas.edgeOffset;
            }
            // Short-circuit order decides precedence: next, close, logo, feed, count, then a tab
            // switch. The first button that takes the point wins, and each badge is tried only
            // under the same conditions paint used to show it, apart from the busy check.
            return (THJava.tabCount < THJava.maxTabs && this.buttons[0] != null && this.buttons[0].handleEvent(px, py)) || (THJava.tabCount > 1 && this.buttons[1] != null && this.buttons[1].handleEvent(px, py)) || (this.buttons[2] != null && this.buttons[2].handleEvent(px, py)) || (THJava.tabFeedState[this.tabOrder[this.selectedIndex]] == null && PageLoader.store.entryCounts[this.tabOrder[this.selectedIndex]] > 0 && this.buttons[3] != null && this.buttons[3].handleEvent(px, py)) || ((TabManager.tabCounts[this.tabOrder[this.selectedIndex]] & 0xFFFF) > 0 && this.buttons[4] != null && this.buttons[4].handleEvent(px, py)) || (THJava.tabCount > 1 && this.handleTap(px, py));
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    final boolean handlePointer(int x, int y) {
        if (Widget.isActiveScreen()) {
            return false;
        }
        if (PageLoader.currentPage != null && PageLoader.currentPage.locked) {
            return false;
        }
        if (GameCanvas.activeOverlay != null || !this.isActive()) {
            return false;
        }
        if ((TabManager.tabStates[THJava.currentTab] & 0x80) != 0x0 || (TabManager.tabStates[THJava.currentTab] & 0x100) != 0x0 || (TabManager.tabStates[THJava.currentTab] & 0x200) != 0x0 || (TabManager.tabStates[THJava.currentTab] & 0x400) != 0x0) {
            return false;
        }
        final int nodeId = TabManager.tabIds[THJava.currentTab] & 0xFFFF;
        final TabManager node = TabManager.findNode(THJava.currentTab, nodeId);
        if (TabManager.tabHeads[THJava.currentTab] != null && node != null && node.view != null && node.view.type == 2) {
            return false;
        }
        try {
            boolean hit = false;
            // Pointer order differs from handleKey: logo, next, feed, close, count, and only then
            // a tab switch through handleTap.
            if (this.buttons[2] != null && this.buttons[2].handleEvent(x, y)) {
                hit = true;
            }
            else if (THJava.tabCount < THJava.maxTabs && this.buttons[0] != null && this.buttons[0].handleEvent(x, y)) {
                hit = true;
            }
            else if (THJava.tabFeedState[this.tabOrder[this.selectedIndex]] == null && PageLoader.store.entryCounts[this.tabOrder[this.selectedIndex]] > 0 && this.buttons[3] != null && this.buttons[3].handleEvent(x, y)) {
                hit = true;
            }
            else if (THJava.tabCount > 1 && this.buttons[1] != null && this.buttons[1].handleEvent(x, y)) {
                hit = true;
            }
            else if ((TabManager.tabCounts[this.tabOrder[this.selectedIndex]] & 0xFFFF) > 0 && this.buttons[4] != null && this.buttons[4].handleEvent(x, y)) {
                hit = true;
            }
            return hit || this.handleTap(x, y);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Returns the current tab's cell. Its width leaves out 20 px for the close button when more
     * than one tab is open, and its height comes from the level 2 font on views wider than 160 px
     * or the level 1 font otherwise, with a floor of 20.
     */
    final Rect getBounds() {
        this.tabWidth = (THJava.instance.getCanvas().viewWidth - ((THJava.maxTabs < THJava.tabCount) ? 20 : 0) - THJava.instance.getCanvas().logo.getWidth() >> 2);
        this.lastTabWidth = (this.tabWidth << 1) + (THJava.maxTabs - THJava.tabCount) * this.tabWidth - ((THJava.tabCount < THJava.maxTabs) ? this.buttonSize : 0);
        int width = THJava.instance.getCanvas().logo.getWidth();
        int offset = GameCanvas.edgeOffset - TabBar.barHeight;
        if ((THJava.instance.getCanvas().activeSide == 0 && GameCanvas.edgeOffset <= 0) || (TabManager.tabStates[THJava.currentTab] & 0x1) != 0x0 || ProgressBar.visible[THJava.currentTab]) {
            offset = 0;
        }
        final int max = Math.max(PageLoader.fontForLevel((THJava.instance.getCanvas().viewWidth > 160) ? 2 : 1, false).lineHeight() + 4, 20);
        // Walks the slots, adding tabWidth for each tab until it reaches the current tab; -1 slots
        // take no width, as in paintContent.
        for (int i = 0; i < THJava.tabCount; ++i) {
            if (this.tabOrder[i] == THJava.currentTab) {
                return new Rect(width, offset, this.lastTabWidth - ((THJava.tabCount > 1) ? 20 : 0), max);
            }
            if (this.tabOrder[i] != -1) {
                width += this.tabWidth;
            }
        }
        // When the current tab is not in tabOrder, the whole strip width at the origin is
        // returned.
        return new Rect(0, 0, THJava.instance.getCanvas().viewWidth, max);
    }
    
    // Returns the hit area at (x, y), or its neighbour for direction 5 (next) or 2 (previous)
    final Widget2 findTarget(final int x, final int y, final int direction) {
        // A non-null empty widget is returned when no area matches, so only a null hitAreas gives
        // null.
        Widget2 result = new Widget2();
        if (this.hitAreas == null) {
            return null;
        }
        final int size = this.hitAreas.size();
        Rect target = null;
        for (int i = 0; i < size; ++i) {
            final Rect area = (Rect) this.hitAreas.elementAt(i);
            // A point inside an area moves to the next or previous area for directions 5 and 2,
            // and any other direction keeps the area itself.
            if (x >= area.left && x <= area.right && y >= area.top && y <= area.bottom) {
                if (direction == 5 && i + 1 < size) {
                    target = (Rect) this.hitAreas.elementAt(i + 1);
                }
                else if (direction == 2 && i - 1 >= 0) {
                    target = (Rect) this.hitAreas.elementAt(i - 1);
                }
                else {
                    target = area;
                }
                break;
            }
            // Areas wholly left of x are skipped; the y test applies only to the inside check
            // above.
            if (area.right < x) {
                continue;
            }
            // The first area to the right of x is taken for direction 5, and the one before it for
            // direction 2. With a logo spanning 0 to 23 and a tab spanning 25 to 78, x 24 with
            // direction 5 lands on the tab.
            if (direction == 5) {
                target = area;
            }
            else if (direction == 2 && i - 1 >= 0) {
                target = (Rect) this.hitAreas.elementAt(i - 1);
            }
            break;
        }
        if (target != null) {
            result = new Widget2();
            result.setBounds(target.left, target.top, target.width(), target.height());
        }
        return result;
    }
    
    private boolean handleTap(int x, final int y) {
        // Only presses inside the strip, while it is active, are considered.
        if (!this.containsPoint(x, y) || !this.isActive()) {
            return false;
        }
        int tabX = THJava.instance.getCanvas().logo.getWidth();
        // A press on the logo is consumed here without switching tabs; handleEvent handles the
        // logo action itself.
        if (this.buttons[2] != null && this.buttons[2].contains(x, y)) {
            return true;
        }
        for (int i = 0; i < THJava.tabCount; ++i) {
            // An empty slot takes no width, as in paintContent.
            if (this.tabOrder[i] == -1) {
                continue;
            }
            final int span = (this.tabOrder[i] == THJava.currentTab) ? this.lastTabWidth : this.tabWidth;
            // Both ends are inclusive, so a press on a shared edge goes to the left tab. The 1 px
            // divider is part of the span here.
            if (x >= tabX && x <= tabX + span) {
                if (this.selectedIndex > i) {
                    // Both directions switch from the selected tab's id to the pressed tab's id.
                    TabManager.switchTab((short)this.tabOrder[this.selectedIndex], (short)this.tabOrder[i]);
                    return true;
                }
                if (this.selectedIndex < i) {
                    TabManager.switchTab((short)this.tabOrder[this.selectedIndex], (short)this.tabOrder[i]);
                    return true;
                }
                // A press on the already selected tab is consumed with no switch.
                if (this.selectedIndex == i) {
                    return true;
                }
            }
            tabX += span;
        }
        return false;
    }
    
    final Widget2 getFocusedButton() {
        if (!this.isActive()) {
            return null;
        }
        final GameCanvas canvas;
        final int px = (canvas = THJava.instance.getCanvas()).cursorX;
        final int py = canvas.cursorY;
        final int tabId = this.tabOrder[this.selectedIndex];
        // Buttons are tested in the same order as handleKey, so focus shows the button a FIRE
        // press would trigger.
        if (THJava.tabCount < THJava.maxTabs && this.buttons[0] != null && this.buttons[0].contains(px, py)) {
            return this.buttons[0];
        }
        if (THJava.tabCount > 1 && this.buttons[1] != null && this.buttons[1].contains(px, py)) {
            return this.buttons[1];
        }
        if (this.buttons[2] != null && this.buttons[2].contains(px, py)) {
            return this.buttons[2];
        }
        if (THJava.tabFeedState[tabId] == null && PageLoader.store.entryCounts[tabId] > 0 && this.buttons[3] != null && this.buttons[3].contains(px, py)) {
            return this.buttons[3];
        }
        if ((TabManager.tabCounts[tabId] & 0xFFFF) > 0 && this.buttons[4] != null && this.buttons[4].contains(px, py)) {
            return this.buttons[4];
        }
        // With one tab there is no other tab to focus.
        if (THJava.tabCount == 1) {
            return null;
        }
        final Widget2 tabWidget = new Widget2();
        int tabX = THJava.instance.getCanvas().logo.getWidth();
        int offset = GameCanvas.edgeOffset - TabBar.barHeight;
        if ((THJava.instance.getCanvas().activeSide == 0 && GameCanvas.edgeOffset <= 0) || (TabManager.tabStates[THJava.currentTab] & 0x1) != 0x0 || ProgressBar.visible[THJava.currentTab]) {
            offset = 0;
        }
        for (int i = 0; i < THJava.tabCount; ++i) {
            if (this.tabOrder[i] == -1) {
                continue;
            }
            final int span = (this.tabOrder[i] == THJava.currentTab) ? this.lastTabWidth : this.tabWidth;
            // Only unselected tabs give a focus widget, and only x is tested. The widget covers
            // the whole slot from the strip offset at bar height.
            if (px >= tabX && px <= tabX + span && this.tabOrder[i] != THJava.currentTab) {
                tabWidget.setBounds(tabX, offset, span, TabBar.barHeight);
                return tabWidget;
            }
            tabX += span;
        }
        return null;
    }
    
    static boolean isActive() {
        // The strip takes input on side 0, or on any side while edgeOffset is positive.
        return THJava.instance.getCanvas().activeSide == 0 || GameCanvas.edgeOffset > 0;
    }
    
    public static void initStatics() {
        TabBar.barHeight = 0;
    }
    
    static {
        // The class registers itself under id 11 and resets barHeight when it loads.
        Static.regClass(11);
        initStatics();
    }
}
