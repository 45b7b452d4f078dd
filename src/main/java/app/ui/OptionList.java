/*
 * Shows a scrollable, selectable list of ByteText items as the canvas overlay, in one of three
 * forms. It can drop down over a ListBox on the page, fill the screen under a header, or pop up
 * under the tab bar; a checkable variant adds a toggle-all first row. Each constructor fixes the
 * geometry, mostly through layout(). onShow() or showContextMenu() then installs the list as
 * GameCanvas.activeOverlay and sets its soft keys. paint() draws rows from scrollTop with a
 * highlight and scroll bar, while handleKey, handlePointer and resetScroll move selectedIndex and
 * scrollTop. onItemSelected() dispatches soft key and menu codes, and for full-screen and popup
 * lists runItemAction() picks the behaviour from listType.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// OptionList — displays lists (file browser, settings, etc.)
public final class OptionList extends Screen {
    // 1 when shown as a plain popup list
    private byte popupMode;
    // tab the list belongs to; its actions run for that tab
    int tabId;
    // pointer drag: last y (0 when no drag), whether the rows or the thumb are dragged, and the
    // fraction of a row carried between moves in 1/64 rows
    private int dragY;
    private boolean dragContent;
    private int dragRemainder;
    // the list stays open when a new page request starts (the downloads list)
    boolean sticky;
    // step used by the navigation keys when items are laid out in columns
    private int columns = 1;
    // soft key action restored by showMenu()
    private int pendingAction = 0;
    /**
     * Source list box for the drop-down form; null for every other constructor, and its presence
     * selects drop-down positioning in onHide() and the list box's row height in paint(), layout()
     * and resetScroll().
     */
    private ListBox listBox = null;
    // index of the first visible item
    private int scrollTop = 0;
    /**
     * Number of item slots that fit the list's height, set by layout() or the popup constructor;
     * scrolling is clamped to items minus this value and the scroll bar appears only while it is
     * smaller than the item count.
     */
    private int visibleRows = 1;
    /**
     * Index into items of the highlighted entry; in a checkable list index 0 is the toggle-all
     * entry, not a caller item.
     */
    public int selectedIndex = 0;
    /**
     * Created only when not every item fits; handlePointer() returns false while it is null, so
     * pointer drags need it.
     */
    private Panel scrollBar = null;
    /**
     * True only through the checkable constructor, which also fills checkStates and the check
     * images.
     */
    private boolean checkable = false;
    /**
     * Set by the private constructor; layout() then uses the whole view under the header instead
     * of fitting the list to its items.
     */
    boolean fullScreen = false;
    private ByteText title = Strings.get(58);
    /**
     * Chooses the case in runItemAction(); 19, 25, 32 and 42 also change drawing, soft keys or
     * saving in this class.
     */
    private int listType = 0;
    private ByteText[] items = null;
    /**
     * Filled only by the popup constructor, true where PageLoader.store reports a favourite for
     * the item's text.
     */
    private boolean[] favoriteFlags = null;
    /**
     * Parallel to items for listType 19; runItemAction() switches on the entry at selectedIndex.
     */
    private int[] actionIds = null;
    /**
     * Measures and draws text whenever normalFont is null, which is the case while the ByteText
     * codec is forced.
     */
    private Codec codec = null;
    /**
     * Static, so the font each constructor assigns here is shared by every OptionList, not only
     * the new one.
     */
    public static Font normalFont;
    public static Font boldFont;
    /**
     * Caller-supplied object read by runItemAction(): an ImageView for listType 4, a phone number
     * String for 38 and a MenuStore for 148.
     */
    Object context = null;
    // rows taken by one item; download entries use two lines
    private int rowSpan = 1;
    private Image checkedImage = null;
    private Image uncheckedImage = null;
    /**
     * One byte per entry of items, 1 for checked and 0 for unchecked; entry 0 mirrors the
     * toggle-all row.
     */
    private byte[] checkStates = null;

    static {
        // initStatics() gives normalFont and boldFont their defaults when the class loads.
        Static.regClass(36);
        initStatics();
    }

    /**
     * Builds the drop-down form: takes the list box's items, selection, row codec and font, and
     * places the list over the box in screen coordinates.
     */
    OptionList(ListBox listBox, int tabId) {
        this.tabId = tabId;
        this.listBox = listBox;
        selectedIndex = this.listBox.selected;
        items = new ByteText[this.listBox.items.size()];
        this.listBox.items.copyInto(items);
        codec = this.listBox.rowFont;
        normalFont = this.listBox.font;
        // Page coordinates become screen coordinates by subtracting the owner's offset and the
        // canvas scroll.
        left = (short) (this.listBox.left - this.listBox.owner.getOffsetX() - THJava.instance.getCanvas().scrollX);
        // With a platform font the list is raised by one line: by the font's height (or the
        // codec's line height if the box has no font) when bit 0x80 of the tab state is set,
        // otherwise by the codec's line height.
        if (!ByteText.isCodecForced()) {
            normalFont = this.listBox.font;
            top = this.listBox.top - this.listBox.owner.getOffsetY() - THJava.instance.getCanvas().scrollY
                    - ((TabManager.tabStates[this.tabId] & 0x80) != 0 ? (normalFont != null ? normalFont.getHeight() : codec.lineHeight()) : codec.lineHeight());
        } else {
            // While ByteText.forceCodec is set, text is measured and drawn with the codec, not a
            // platform Font.
            normalFont = null;
            // In the forced-codec case the list is raised by one codec line only when bit 0x80 of
            // the tab state is set.
            top = this.listBox.top - this.listBox.owner.getOffsetY() - THJava.instance.getCanvas().scrollY
                    - ((TabManager.tabStates[this.tabId] & 0x80) != 0 ? codec.lineHeight() : 0);
        }
        // When the canvas's active side is 2, a header sits above the page, so the list moves down
        // by its height plus one.
        if (THJava.instance.getCanvas().activeSide == 2) {
            top += THJava.instance.getCanvas().headerHeight + 1;
        }
        // layout() then fits the width to the widest item and keeps the box above the soft key
        // bar.
        layout();
    }

    /**
     * Menu form (listType 19): actionIds[i] is the command behind items[i], and the array is
     * copied so later changes to the caller's array do not reach this list.
     */
    OptionList(int[] actionIds, ByteText[] items, ByteText title, int tabId) {
        this(items, title, 0, 19, tabId, false);
        this.actionIds = new int[actionIds.length];
        System.arraycopy(actionIds, 0, this.actionIds, 0, actionIds.length);
    }

    OptionList(ByteText[] items, ByteText title, int selectedIndex, int listType, int tabId) {
        this(items, title, selectedIndex, listType, tabId, false);
    }

    /**
     * Shared full-screen constructor; every non-drop-down constructor except the popup one ends
     * here and so calls layout() with fullScreen set.
     */
    private OptionList(ByteText[] items, ByteText title, int selectedIndex, int listType, int tabId,
            boolean checkable) {
        this.tabId = tabId;
        this.checkable = checkable;
        this.selectedIndex = selectedIndex;
        fullScreen = true;
        this.listType = listType;
        if (this.checkable) {
            // the first entry toggles all others
            this.items = new ByteText[items.length + 1];
            this.items[0] = Strings.get(323);
            System.arraycopy(items, 0, this.items, 1, items.length);
        } else {
            this.items = items;
        }
        this.title = title;
        // The small soft key font is the default; it is dropped for the codec while the codec is
        // forced.
        normalFont = SoftKeyBar.smallFont;
        PageLoader.ensureFonts();
        codec = PageLoader.fontForLevel(1, false);
        if (ByteText.isCodecForced()) {
            normalFont = null;
        }
        String first;
        // A downloads list whose first item has non-empty text gets two rows per item, one for the
        // name and one for the detail line drawn by paint().
        if (THJava.downloadsEnabled && this.listType == 32 && this.items.length > 0
                && (first = this.items[0].toString()) != null && !"".equals(first)
                && first.substring(first.lastIndexOf(10) + 1) != null) {
            rowSpan = 2;
        }
        layout();
    }

    /**
     * Popup form placed at the left edge just under the tab bar; it sets its size here and does
     * not call layout().
     */
    OptionList(ByteText[] items, int listType, int tabId) {
        this.tabId = tabId;
        left = 1;
        top = TabBar.barHeight + 1;
        popupMode = 1;
        normalFont = SoftKeyBar.createFont(Font.STYLE_PLAIN);
        // All items are shown if their total height fits in the view minus three tab bar heights,
        // otherwise 5 rows; e.g. 12 rows of 16 px need 192 px, which fits 300 - 3*20 = 240, while
        // 20 rows need 320 and get 5.
        visibleRows = items.length * normalFont.getHeight()
                <= THJava.instance.getCanvas().viewHeight() - 3 * TabBar.barHeight ? items.length : 5;
        int width = THJava.instance.getCanvas().viewWidth() - 2;
        // Caps the fallback of 5 rows at the item count for short lists.
        if (items.length < visibleRows) {
            visibleRows = items.length;
        }
        int height = visibleRows * normalFont.getHeight();
        setWidth(width);
        setHeight(height);
        selectedIndex = 0;
        this.items = items;
        // Marks each item whose text PageLoader.store holds as a favourite; every flag stays false
        // when there is no store.
        if (this.items != null) {
            favoriteFlags = new boolean[this.items.length];
            for (int i = 0; i < this.items.length; i++) {
                String text = this.items[i].toString();
                if (PageLoader.store != null && PageLoader.store.hasFavorite(text)) {
                    favoriteFlags[i] = true;
                } else {
                    favoriteFlags[i] = false;
                }
            }
            // A 7 px scroll bar is placed on the right edge only when some items are out of view.
            if (visibleRows < this.items.length) {
                scrollBar = new Panel(left + getWidth() - 6, top + 1, 7, getHeight() - 1);
            }
        }
        this.listType = listType;
    }

    /**
     * Replaces the items after the download task list changes; visibleRows, scrollTop and
     * selectedIndex are not recomputed here, so callers adjust the selection themselves.
     */
    final void setItems(String[] labels) {
        items = new ByteText[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = new ByteText(labels[i]);
        }
    }

    /**
     * Returns listType, the value that selects the action in runItemAction().
     */
    final int getLabelId() {
        return listType;
    }

    /**
     * Restores the list's own soft keys after the context menu: the left key gets pendingAction,
     * the right key gets action 2 (back), and setActivePanel(null) closes any open OptionMenu.
     */
    private void showMenu() {
        GameCanvas.activeOverlay = null;
        // An empty downloads list gets an empty left label with action 0, so nothing can be
        // opened.
        if (THJava.downloadsEnabled && listType == 32 && items.length == 0) {
            SoftKeyBar.instance.setSoftKey(THJava.emptyLabel, 0, 0);
        } else {
            SoftKeyBar.instance.setSoftKey(Strings.get(19), pendingAction, 0);
        }
        SoftKeyBar.instance.setSoftKey(Strings.get(20), 2, 1);
        GameCanvas.activeOverlay = this;
        SoftKeyBar.setActivePanel(null);
        THJava.updateSoftKeys();
    }

    /**
     * Opens the list with a context menu (action 124) on the left key; it returns at once if
     * another OptionList is already the overlay.
     */
    final void showContextMenu() {
        if (GameCanvas.activeOverlay instanceof OptionList) {
            return;
        }
        // Remembered so onHide() and showMenu() can put action 124 back on the left key later.
        pendingAction = 124;
        enter();
        // With no items the left key runs action 126 instead, except in the downloads list, where
        // it is left blank.
        if (items.length > 0) {
            SoftKeyBar.instance.setSoftKey(Strings.get(19), 124, 0);
        } else if (listType == 32) {
            SoftKeyBar.instance.setSoftKey(THJava.emptyLabel, 0, 0);
        } else {
            SoftKeyBar.instance.setSoftKey(Strings.get(5), 126, 0);
        }
        SoftKeyBar.instance.setSoftKey(Strings.get(20), 2, 1);
        THJava.setOverlay(true);
        GameCanvas.exiting = true;
        GameCanvas.activeOverlay = this;
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Opens the list with a select key (action 117) on the left, labelled per record for listType
     * 25 and with its own label for checkable lists; it does nothing while another OptionList is
     * the overlay.
     */
    final void onShow() {
        if (GameCanvas.activeOverlay instanceof OptionList) {
            return;
        }
        enter();
        GameCanvas.exiting = true;
        // listType 25 labels the select key from the currently selected record, so
        // notifyItemChanged() sets it.
        if (listType == 25) {
            notifyItemChanged();
        } else if (checkable) {
            SoftKeyBar.instance.setSoftKey(Strings.get(48), 117, 0);
            THJava.instance.getCanvas().refreshCommands();
        } else {
            SoftKeyBar.instance.setSoftKey(Strings.get(45), 117, 0);
            if (THJava.autoSoftKeys || THJava.touchSoftKeys) {
                THJava.instance.getCanvas().refreshCommands();
            }
        }
        SoftKeyBar.instance.setSoftKey(Strings.get(20), 2, 1);
        THJava.setOverlay(true);
        GameCanvas.activeOverlay = this;
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Runs when the list is hidden; a drop-down list is placed over its list box again, since the
     * page may have scrolled meanwhile.
     */
    final void onHide() {
        if (listBox != null) {
            left = (short) (listBox.left - listBox.owner.getOffsetX() - THJava.instance.getCanvas().scrollX);
            // Here the fallback without bit 0x80 is the list box's own row codec height.
            top = listBox.top - listBox.owner.getOffsetY() - THJava.instance.getCanvas().scrollY
                    - ((TabManager.tabStates[tabId] & 0x80) != 0 ? (normalFont != null ? normalFont.getHeight() : codec.lineHeight()) : listBox.rowFont.lineHeight());
            if (THJava.instance.getCanvas().activeSide == 2) {
                top += THJava.instance.getCanvas().headerHeight + 1;
            }
        }
        // The popup form is never laid out again, so its size from the constructor stays.
        if (listBox != null || fullScreen) {
            layout();
        }
        // A list opened with a context menu shows its soft keys again once it is shown again.
        if (pendingAction != 0) {
            showMenu();
        }
    }

    /**
     * Draws the header or box frame, then the visible rows from scrollTop clipped to the list
     * area, then the scroll bar, and restores the caller's font and clip.
     */
    final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        // Full-screen lists draw a header above top and a gradient body below it; popup and
        // drop-down lists draw a framed box instead.
        if (popupMode != 1 && fullScreen) {
            if (listType != 19) {
                // A header gradient fills rows 0 to top, a body gradient fills top to the bottom
                // of the view, and 5 px of extra width covers the gap left of the list.
                ByteCodec.fillGradient(graphics, 0, 0, width + 5, top, 1347522, 14083314, 0, 0, 0);
                ByteCodec.fillGradient(graphics, 0, top, width + 5,
                        THJava.instance.getCanvas().viewHeight() - top, 15775275, 16777215, 0, 0, 0);
                graphics.setColor(16777215);
                int titleX = 5;
                if (THJava.instance.getCanvas().logo != null) {
                    graphics.drawImage(THJava.instance.getCanvas().logo, 5, 0, 20);
                    titleX = 5 + (THJava.instance.getCanvas().logo.getWidth() + 2);
                }
                // The title goes right of the logo, in the bold font or, without a font, in the
                // level-2 codec.
                if (normalFont != null && !ByteText.isCodecForced()) {
                    graphics.setFont(boldFont);
                    graphics.drawString(title.toString(), titleX, 2, 20);
                } else {
                    title.draw(graphics, titleX, 2, PageLoader.fontForLevel(2, false), 0);
                }
            } else {
                // The menu form (listType 19) paints a white screen with a gradient header ending
                // 3 px above the logo's bottom.
                int barHeight = TabBar.barHeight;
                int logoHeight = THJava.instance.getCanvas().logo.getHeight();
                int logoWidth = THJava.instance.getCanvas().logo.getWidth();
                graphics.setColor(16777215);
                int logoY = 0;
                // A logo shorter than the tab bar is centred in it; e.g. bar 24 and logo 16 give
                // logoY 4 and headerBottom 17.
                if (logoHeight < barHeight) {
                    logoY = 0 + (barHeight - logoHeight >> 1);
                }
                int headerBottom = logoHeight + logoY - 3;
                graphics.fillRect(0, 0, THJava.instance.getCanvas().viewWidth(),
                        THJava.instance.getCanvas().viewHeight());
                ByteCodec.fillGradient(graphics, 0, 0, THJava.instance.getCanvas().viewWidth(), headerBottom,
                        625856, 3948613, 0, 0, 0);
                graphics.drawImage(THJava.instance.getCanvas().borderImage, -3, logoY + logoHeight - 4, 0);
                graphics.drawImage(THJava.instance.getCanvas().logo, 0, logoY, 0);
                graphics.setColor(16777215);
                ByteText caption = Strings.get(39);
                Codec titleCodec = PageLoader.titleCodec;
                // The shift binds after the subtraction, so the caption's y is (headerBottom -
                // lineHeight) / 2; e.g. 17 and 12 give 2.
                caption.draw(graphics, logoWidth + 5, headerBottom - titleCodec.lineHeight() >> 1, titleCodec, 0);
            }
            graphics.setColor(0);
        } else {
            // A 3 px shadow is drawn right of and below the box before the white fill and black
            // border.
            graphics.setColor(9418123);
            graphics.fillRect(left + width, top + 3, 3, height - 2);
            graphics.fillRect(left + 3, top + height, width, 3);
            graphics.setColor(16777215);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(0);
            graphics.drawRect(left, top, width, height);
        }
        int count = items.length;
        int barWidth = 0;
        // 6 px on the right are kept for the scroll bar only when some items are out of view.
        if (visibleRows < count) {
            barWidth = 6;
        }
        // The caller's clip is saved here and put back at the end, since rows are clipped to the
        // list area.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(left, top, width - barWidth, height);
        int rowHeight;
        int ellipsisWidth;
        // Row height is the font height, else the list box's row height, else the codec's line
        // height; the ellipsis width is needed for truncation.
        if (normalFont != null) {
            rowHeight = normalFont.getHeight();
            ellipsisWidth = normalFont.stringWidth("...");
        } else {
            if (listBox != null) {
                rowHeight = listBox.rowHeight;
            } else {
                rowHeight = codec.lineHeight();
            }
            ellipsisWidth = codec.stringWidth("...");
        }
        int x = left + 1;
        int y = top + 1;
        Font oldFont = graphics.getFont();
        if (normalFont != null) {
            graphics.setFont(normalFont);
        }
        int checkWidth = 0;
        // The text moves right by the check image width, leaving room for the image drawn left of
        // it.
        if (checkable && checkedImage != null) {
            checkWidth = checkedImage.getWidth();
            x += checkWidth;
        }
        // Rows are drawn from scrollTop until y passes the bottom of the box, so rows below the
        // view are skipped.
        for (int index = scrollTop; index < count; index++) {
            String text = items[index].toString();
            String detail = null;
            // A download entry's text holds a name up to the first newline and a detail after the
            // last one; the name is drawn first and the detail on a second row.
            if (THJava.downloadsEnabled && listType == 32) {
                String head = text.substring(0, text.indexOf(10));
                detail = text.substring(text.lastIndexOf(10) + 1);
                text = head;
            }
            if (text != null) {
                if (selectedIndex == index) {
                    graphics.setColor(1001940);
                    graphics.fillRect(x, y, width - barWidth, rowHeight);
                    graphics.setColor(16777215);
                }
                int lineHeight = rowHeight;
                if (checkable) {
                    // Checkable rows are at least the check image's width plus 2 high.
                    lineHeight = Math.max(lineHeight, checkWidth + 2);
                    if (checkedImage != null && uncheckedImage != null) {
                        if (checkStates[index] == 1) {
                            // Anchor 10 is Graphics.RIGHT | VCENTER, so the image's right edge
                            // sits at x - 1, centred in the row, left of the text.
                            graphics.drawImage(checkedImage, x - 1, y + (lineHeight >> 1), 10);
                        } else {
                            graphics.drawImage(uncheckedImage, x - 1, y + (lineHeight >> 1), 10);
                        }
                    }
                }
                // Text is cut to the list width minus the scroll bar and check image, with the
                // ellipsis width passed for the ending.
                if (normalFont != null) {
                    graphics.drawString(ByteCodec.truncate(text, width - barWidth - checkWidth, normalFont,
                            ellipsisWidth), x + 1, y, 20);
                } else {
                    // The codec draws from a baseline, so its ascent is added to the row top.
                    codec.drawText(graphics, ByteCodec.truncate(text, width - barWidth - checkWidth, codec, ellipsisWidth),
                            x + 1, y + codec.getAscent());
                }
                // The detail row is highlighted too when selected and drawn in the bold font, but
                // truncated with the normal font's measurements.
                if (THJava.downloadsEnabled && detail != null) {
                    y += lineHeight;
                    if (selectedIndex == index) {
                        graphics.setColor(1001940);
                        graphics.fillRect(x, y, width - barWidth, rowHeight);
                        graphics.setColor(16777215);
                    }
                    if (normalFont != null) {
                        graphics.setFont(boldFont);
                        graphics.drawString(ByteCodec.truncate(detail, width - barWidth, normalFont, ellipsisWidth),
                                x + 1, y, 20);
                        graphics.setFont(normalFont);
                    } else {
                        String clipped = ByteCodec.truncate(detail, width - barWidth, codec, ellipsisWidth);
                        codec.drawText(graphics, clipped, x + 1, y + codec.getAscent());
                    }
                }
                y += lineHeight;
                if (selectedIndex == index) {
                    graphics.setColor(0);
                }
                // Stops once the next row would start below the box.
                if (y > top + height) {
                    break;
                }
            }
        }
        if (visibleRows < count) {
            graphics.setClip(left + width - barWidth - 1, top, 7, height + 1);
            // Thumb size and position are proportional to rows; e.g. height 100, 5 of 20 visible
            // and scrollTop 10 give a 25 px thumb 50 px down.
            int thumbHeight = height * visibleRows / count;
            int thumbY = height * scrollTop / count;
            scrollBar.setBounds(left + width - barWidth, top + thumbY + 1, barWidth - 1, thumbHeight);
            scrollBar.paint(graphics, 0, 0);
        }
        graphics.setFont(oldFont);
        // Puts back the clip saved before the rows were drawn.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets position, size, visibleRows, scrollTop and the scroll bar, either for the full screen
     * or to fit a drop-down around its items above the soft key bar.
     */
    private void layout() {
        int width;
        int height;
        // Full-screen lists start below the font or tab bar height, or below the logo if it is
        // taller, with the menu form (19) using the tab bar height or 4 px more than the logo.
        if (fullScreen) {
            left = 5;
            if (normalFont != null) {
                top = normalFont.getHeight() + 1;
            } else {
                top = TabBar.barHeight + 1;
            }
            if (THJava.instance.getCanvas().logo != null && THJava.instance.getCanvas().logo.getHeight() > top) {
                top = THJava.instance.getCanvas().logo.getHeight();
                if (listType == 19) {
                    if (TabBar.barHeight > top) {
                        top = TabBar.barHeight;
                    } else {
                        top += 4;
                    }
                }
            }
            // The body spans the view width less the 5 px margin and ends just above the soft key
            // bar.
            width = THJava.instance.getCanvas().viewWidth() - 5;
            height = SoftKeyBar.barBaseY - TabBar.barHeight - 1;
        } else {
            // A drop-down never starts above the tab bar or within 5 px of the left edge.
            top = Math.max(top, TabBar.barHeight);
            left = (short) Math.max(left, 5);
            int maxWidth;
            // The minimum width is the list box's width. It grows to fit the widest item plus 6 px.
            maxWidth = listBox.getWidth();
            for (int i = 0; i < items.length; i++) {
                int itemWidth;
                if (normalFont != null) {
                    itemWidth = normalFont.stringWidth(items[i].toString()) + 6;
                } else {
                    // Without a font the text is encoded and measured with the list box's row
                    // codec.
                    byte[] encoded = Codec.encode(items[i].toString());
                    itemWidth = listBox.rowFont.stringWidth(encoded) + 6;
                }
                maxWidth = Math.max(maxWidth, itemWidth);
            }
            int totalHeight;
            if (normalFont != null) {
                totalHeight = items.length * normalFont.getHeight() + 5;
            } else if (listBox != null) {
                totalHeight = items.length * listBox.rowHeight + 5;
            } else {
                totalHeight = items.length * codec.lineHeight() + 5;
            }
            int maxBottom = SoftKeyBar.barBaseY - 5;
            // The height is capped at barBaseY - 5, and a list that would end below that line
            // moves up so its bottom meets it.
            height = Math.min(totalHeight, maxBottom);
            if (top + height > maxBottom) {
                top = SoftKeyBar.barBaseY - 5 - height;
            }
            // The width is capped at view width - 10; a list that would pass that edge moves left
            // to view width - 5 - width.
            int maxRight = THJava.instance.getCanvas().viewWidth() - 10;
            width = Math.min(maxWidth, maxRight);
            if (left + width > maxRight) {
                left = (short) (THJava.instance.getCanvas().viewWidth() - 5 - width);
            }
        }
        // Rows that fit are (height - 2) / (rowSpan * row height); a drop-down that cannot show
        // all items shrinks to whole rows plus 5, e.g. height 150 and row 16 give 9 rows and
        // height 149.
        if (normalFont != null) {
            visibleRows = (height - 2) / (rowSpan * normalFont.getHeight());
            if (visibleRows < items.length && !fullScreen) {
                height = visibleRows * normalFont.getHeight() + 5;
            }
        } else if (listBox != null) {
            visibleRows = (height - 2) / (rowSpan * listBox.rowHeight);
            if (visibleRows < items.length && !fullScreen) {
                height = visibleRows * listBox.rowHeight + 5;
            }
        } else {
            visibleRows = (height - 2) / (rowSpan * codec.lineHeight());
            if (visibleRows < items.length && !fullScreen) {
                height = visibleRows * codec.lineHeight() + 5;
            }
        }
        setWidth(width);
        setHeight(height);
        // One item is kept above the selection, then the window is clamped; e.g. 20 items, 9 rows
        // and selection 15 give 14, clamped to 11.
        scrollTop = selectedIndex - 1;
        if (scrollTop + visibleRows > items.length) {
            scrollTop = items.length - visibleRows;
        }
        scrollTop = Math.max(scrollTop, 0);
        // The scroll bar is rebuilt because position and size may have changed.
        if (visibleRows < items.length) {
            scrollBar = new Panel(left + getWidth() - 6, top + 1, 7, getHeight() - 1);
        }
    }

    /**
     * Handles soft key and menu action codes for this list; most paths close the list through
     * super.leave() or return to the list's soft keys through action 127.
     */
    final void onItemSelected(int action) {
        switch (action) {
            // Back: pick mode marks a pick and runs tab action 3, otherwise the list closes.
            case 2:
                GameCanvas.exiting = false;
                if (THJava.pickMode) {
                    THJava.picked = true;
                    THJava.instance.runAction(tabId, 3);
                } else {
                    super.leave();
                }
                // Going back from a checkable list still sends the items, but with mask 0, so
                // every flag is sent as 0.
                if (checkable) {
                    saveCheckedItems(0);
                }
                // With a page loaded, the page is redrawn at once with the dirty flag set, and the
                // flag is cleared after.
                if (PageLoader.currentPage != null && PageLoader.currentPage.head != null) {
                    GameCanvas canvas;
                    (canvas = THJava.instance.getCanvas()).setPainting(false);
                    GameCanvas.dirty = true;
                    canvas.setPainting(true);
                    canvas.redrawPage();
                    canvas.setPainting(false);
                    GameCanvas.dirty = false;
                    return;
                }
                break;
            // Select, from the soft key (117) or a listType 25 action.
            case 25:
            case 117:
                // In pick mode the selected text is stored through action 31 and the list is not
                // closed here.
                if (THJava.pickMode) {
                    runItemAction(31);
                    return;
                }
                // Checkable lists send their states as they stand (mask 1).
                if (checkable) {
                    saveCheckedItems(1);
                } else {
                    // Full-screen and popup lists close and run their listType's action, but the
                    // downloads list (32) stays open.
                    if (fullScreen || popupMode == 1) {
                        GameCanvas.exiting = false;
                        if (listType != 32) {
                            super.leave();
                            runItemAction(listType);
                            return;
                        }
                        break;
                    }
                    // A drop-down only reports a changed selection; choosing the same item just
                    // closes it.
                    if (listBox.selected != selectedIndex) {
                        listBox.selected = (short) selectedIndex;
                        if (listBox.handler == null) {
                            HttpTransfer.busy = true;
                            // Without a handler, the choice is sent to the current tab as the map
                            // tag followed by "<dm," for drop-downs or "<lm," otherwise, the index
                            // and ">"; e.g. index 3 on a drop-down adds "<dm,3>" and CRLF.
                            THJava.sendLater(THJava.currentTab, new StringBuffer().append(listBox.getMapTag())
                                    .append(listBox.dropDown ? "<dm," : "<lm,").append(listBox.selected)
                                    .append(">\r\n").toString());
                        } else {
                            listBox.handler.handleEvent(listBox, 0);
                        }
                        // The list box is redrawn between its owner's begin and end update calls.
                        listBox.owner.beginUpdate();
                        listBox.onUpdate();
                        listBox.owner.endUpdate();
                    }
                }
                GameCanvas.exiting = false;
                super.leave();
                return;
            // Context menu: for the downloads list the entries depend on the selected task's
            // state, otherwise the menu holds four fixed actions.
            case 124:
                {
                    OptionMenu menu = null;
                    int position = 0;
                    if (THJava.downloadsEnabled && listType == 32) {
                        FileTask task;
                        if ((task = (FileTask) FileTask.tasks.elementAt(selectedIndex)) != null) {
                            // A task with a URL gets three entries (one to change its running
                            // state); without a URL it gets two.
                            int size = task.url == null ? 2 : 3;
                            menu = new OptionMenu(size, 0, SoftKeyBar.barY, false);
                            if (task.url != null) {
                                // States 1 and 4 offer action 166 (which sets state 2 and starts
                                // the task); states 0 and 2 offer 165 (which sets state 1); any
                                // other state offers 171.
                                if (task.state != 1 && task.state != 4) {
                                    if (task.state != 0 && task.state != 2) {
                                        menu.addItem(171, Strings.get(46), position++, null);
                                    } else {
                                        menu.addItem(165, Strings.get(261), position++, null);
                                    }
                                } else {
                                    menu.addItem(166, Strings.get(262), position++, null);
                                }
                            }
                            // States 3 and 4 offer removal (169); all others offer 145; the last
                            // entry is always 170, clearing finished tasks.
                            if (task.state != 3 && task.state != 4) {
                                menu.addItem(145, Strings.get(27), position++, null);
                            } else {
                                menu.addItem(169, Strings.get(99), position++, null);
                            }
                            menu.addItem(170, Strings.get(79), position, null);
                        }
                    } else {
                        (menu = new OptionMenu(4, 0, SoftKeyBar.barY, false)).addItem(117, Strings.get(45), 0, null);
                        menu.addItem(129, Strings.get(62), 1, null);
                        menu.addItem(125, Strings.get(46), 2, null);
                        menu.addItem(126, Strings.get(5), 3, null);
                    }
                    // While the menu is open, the left key runs 101 and the right key 127, which
                    // returns to the list's own keys.
                    GameCanvas.activeOverlay = null;
                    SoftKeyBar.instance.setSoftKey(Strings.get(45), 101, 0);
                    SoftKeyBar.instance.setSoftKey(Strings.get(20), 127, 1);
                    GameCanvas.activeOverlay = this;
                    SoftKeyBar.setActivePanel(menu);
                    return;
                }
            case 127:
                showMenu();
                return;
            // Sets the selected task to state 1 unless it is in state 3, then shows the list keys
            // again.
            case 165:
                if (THJava.downloadsEnabled) {
                    FileTask task;
                    if ((task = (FileTask) FileTask.tasks.elementAt(selectedIndex)) != null && task.state != 3) {
                        task.state = 1;
                    }
                    onItemSelected(127);
                    return;
                }
                break;
            // A task in state 3 is left as it is; otherwise it goes to state 2 and its thread
            // starts once, as the running flag stops a second start.
            case 166:
                if (THJava.downloadsEnabled) {
                    FileTask task;
                    if ((task = (FileTask) FileTask.tasks.elementAt(selectedIndex)) != null) {
                        if (task.state == 3) {
                            onItemSelected(127);
                            return;
                        }
                        task.state = 2;
                    }
                    if (!task.running) {
                        task.running = true;
                        new Thread(task).start();
                    }
                    onItemSelected(127);
                    return;
                }
                break;
            // Removes the selected task and moves the selection up by one unless it was first;
            // e.g. removing task 2 of 3 selects task 1.
            case 169:
                if (THJava.downloadsEnabled) {
                    FileTask task;
                    if ((task = (FileTask) FileTask.tasks.elementAt(selectedIndex)) != null) {
                        FileTask.tasks.removeElement(task);
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                    }
                    setItems(FileTask.getTaskLabels());
                    onItemSelected(127);
                    THJava.instance.getCanvas().repaint();
                    return;
                }
                break;
            // Removes every task in state 3 or 4, scanning backwards so removals do not skip the
            // next element.
            case 170:
                if (THJava.downloadsEnabled) {
                    for (int i = FileTask.tasks.size() - 1; i >= 0; i--) {
                        FileTask task;
                        if ((task = (FileTask) FileTask.tasks.elementAt(i)) != null
                                && (task.state == 3 || task.state == 4)) {
                            FileTask.tasks.removeElement(task);
                        }
                    }
                    // The last remaining task is selected; with none left, selectedIndex keeps its
                    // old value.
                    if (FileTask.tasks.size() > 0) {
                        selectedIndex = FileTask.tasks.size() - 1;
                    }
                    setItems(FileTask.getTaskLabels());
                    onItemSelected(127);
                    THJava.instance.getCanvas().repaint();
                    return;
                }
                break;
            // For a selected task in state 3, a new FileTask of kind 4 runs on its own thread
            // while the list stays open.
            case 171:
                {
                    FileTask task;
                    if (THJava.downloadsEnabled
                            && (task = (FileTask) FileTask.tasks.elementAt(selectedIndex)) != null
                            && task.state == 3) {
                        FileTask retry = new FileTask(4, (byte) 2, tabId);
                        new Thread(retry).start();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Moves the selection with the navigation keys, wrapping at both ends and keeping it in view,
     * or acts on FIRE; every key is reported as handled.
     */
    final boolean handleKey(int keyCode, boolean isInternal) {
        // translateKey maps the raw code to the game action or number key used in the switch.
        int key = translateKey(keyCode);
        boolean moved = false;
        boolean forward = false;
        switch (key) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.KEY_NUM2:
                // With columns, UP and '2' step a whole row; LEFT always steps a single item.
                // The down branch treats DOWN and '8' against RIGHT the same way.
                if (columns > 1 && key != Canvas.LEFT) {
                    if (selectedIndex - columns >= 0) {
                        selectedIndex -= columns;
                    } else {
                        // Up from the top row wraps to the same column in the last row; e.g. 3
                        // columns, 10 items and selection 1 give -2 + 12 = 10, clamped to item 9.
                        selectedIndex = selectedIndex - columns + (items.length + columns - 1) / columns * columns;
                        selectedIndex = Math.min(selectedIndex, items.length - 1);
                        if (scrollTop + visibleRows - 1 < selectedIndex) {
                            scrollTop = (selectedIndex - visibleRows + columns) / columns * columns;
                        }
                    }
                } else if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    // Up from the first item wraps to the last and scrolls it to the bottom; e.g.
                    // 20 items and 9 rows give selection 19 and scrollTop 11.
                    selectedIndex = Math.max(items.length - 1, 0);
                    scrollTop = Math.max(selectedIndex - visibleRows + 1, 0);
                    if (columns > 1) {
                        scrollTop = (scrollTop + columns - 1) / columns * columns;
                    }
                }
                // Scrolls up by one step when the selection moves above the window.
                if (selectedIndex < scrollTop && scrollTop >= columns) {
                    scrollTop -= columns;
                }
                // The select key label follows the selection in listType 25, and the downloads
                // list refreshes its commands when soft keys are automatic.
                if (listType == 25 || THJava.autoSoftKeys && THJava.downloadsEnabled && listType == 32) {
                    notifyItemChanged();
                }
                moved = true;
                // Moves schedule the canvas timer with the raw key code, except for internal
                // calls.
                forward = true;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (columns > 1 && key != Canvas.RIGHT) {
                    if (selectedIndex + columns <= items.length - 1) {
                        selectedIndex += columns;
                    } else if (selectedIndex / columns < (items.length - 1) / columns) {
                        selectedIndex = items.length - 1;
                    } else {
                        // Down from the last row wraps to the same column in the first row; e.g.
                        // from 9, 9 + 3 - 12 = 0.
                        selectedIndex = selectedIndex + columns - (items.length + columns - 1) / columns * columns;
                        selectedIndex = Math.max(selectedIndex, 0);
                        scrollTop = 0;
                    }
                } else if (selectedIndex < items.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                    scrollTop = 0;
                }
                // Scrolls down one step when the selection passes the bottom of the window.
                if (selectedIndex >= scrollTop + visibleRows) {
                    scrollTop += columns;
                }
                moved = true;
                forward = true;
                // Only listType 25 and the downloads list with automatic soft keys update the left
                // key after a move.
                if (listType != 25 && (!THJava.autoSoftKeys || !THJava.downloadsEnabled || listType != 32)) {
                    break;
                }
                notifyItemChanged();
                break;
            case Canvas.FIRE:
                if (checkable) {
                    checkStates[selectedIndex] = (byte) (1 ^ checkStates[selectedIndex]);
                    // Toggling entry 0 copies its state to all entries; unchecking any other entry
                    // clears entry 0, while checking all of them does not set it again.
                    if (selectedIndex == 0) {
                        for (int i = 1; i < checkStates.length; i++) {
                            checkStates[i] = checkStates[0];
                        }
                    } else if (checkStates[selectedIndex] == 0) {
                        checkStates[0] = 0;
                    }
                    THJava.instance.getCanvas().repaint();
                } else if (0 == items.length && title.equalsText(Strings.get(6))) {
                    THJava.instance.runAction(tabId, 126);
                } else {
                    onItemSelected(117);
                }
                return true;
            default:
                break;
        }
        if (moved) {
            THJava.instance.getCanvas().repaint();
        }
        if (forward && !isInternal) {
            THJava.instance.getCanvas().scheduleTimer(keyCode);
        }
        return true;
    }

    /**
     * Sets the left key label from the selected record's kind for listType 25 and refreshes the
     * commands when soft keys are automatic or touch.
     */
    private void notifyItemChanged() {
        if (listType == 25 && selectedIndex < PageStore.lpkRecords.size()) {
            Screen previous = GameCanvas.activeOverlay;
            GameCanvas.activeOverlay = null;
            // Records of kind 1 get label 171, all others label 170, both with action 117.
            if (((Settings) PageStore.lpkRecords.elementAt(selectedIndex)).kind != 1) {
                SoftKeyBar.instance.setSoftKey(Strings.get(170), 117, 0);
                if (THJava.autoSoftKeys || THJava.touchSoftKeys) {
                    THJava.instance.getCanvas().refreshCommands();
                }
            } else {
                SoftKeyBar.instance.setSoftKey(Strings.get(171), 117, 0);
                if (THJava.autoSoftKeys || THJava.touchSoftKeys) {
                    THJava.instance.getCanvas().refreshCommands();
                }
            }
            GameCanvas.activeOverlay = previous;
            return;
        }
        // The downloads list only refreshes its commands when soft keys are automatic or touch.
        if (THJava.downloadsEnabled && listType == 32 && (THJava.autoSoftKeys || THJava.touchSoftKeys)) {
            THJava.instance.getCanvas().refreshCommands();
        }
    }

    /**
     * Drags the thumb or the rows; the first call starts a drag and later calls scroll by the
     * distance moved, and it returns false only when there is no scroll bar.
     */
    final boolean handlePointer(int x, int y) {
        if (scrollBar != null) {
            // A press inside the thumb drags the thumb; a press elsewhere in the list drags the
            // rows.
            if (dragY == 0) {
                if (x > scrollBar.left && x < scrollBar.right && y > scrollBar.thumb.top
                        && y < scrollBar.thumb.bottom) {
                    dragContent = false;
                    dragY = y;
                } else if (x > left && x < right && y > top && y < bottom) {
                    dragContent = true;
                    dragY = y;
                }
            } else {
                int total = 0;
                if (listBox != null) {
                    total = listBox.items.size();
                } else if (items != null) {
                    total = items.length;
                }
                // Nothing moves until the pointer has gone at least one scroll position's share of
                // the height, (bottom - top) / (total - visibleRows) px, and dragY is only updated
                // after a move, so smaller moves add up.
                if (Math.abs(dragY - y) > (bottom - top) / (total - visibleRows)) {
                    int step;
                    if (dragContent) {
                        // The step is in 1/64 rows: the rows move by visibleRows per height, the
                        // thumb by total per height; e.g. height 100, 20 items and 5 rows turn 10
                        // px into 32 (content) or 128 (thumb, 2 rows).
                        step = (Math.abs(dragY - y) * visibleRows << 6) / (bottom - top);
                    } else {
                        step = (Math.abs(dragY - y) * total << 6) / (bottom - top);
                    }
                    // keep the fractional part (in 1/64 rows) between moves
                    dragRemainder += step & 0x3f;
                    int rows = step >> 6;
                    if (dragRemainder > 64) {
                        rows++;
                        dragRemainder -= 64;
                    }
                    // Dragging rows moves the list the other way from the thumb: pulling rows down
                    // scrolls toward the top.
                    if (dragContent) {
                        rows = -rows;
                    }
                    if (y < dragY) {
                        scrollTop -= rows;
                    } else {
                        scrollTop += rows;
                    }
                    // scrollTop is clamped to total - visibleRows and then to 0.
                    scrollTop = Math.min(scrollTop, total - visibleRows);
                    scrollTop = Math.max(scrollTop, 0);
                    dragY = y;
                    THJava.instance.getCanvas().repaint();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles pointer release: ends a drag, pages through a tap on the scroll bar track, or
     * selects the tapped row.
     */
    final void resetScroll(int x, int y) {
        // Releasing after a drag only ends the drag, so the release does not also count as a tap.
        if (dragY != 0) {
            dragY = 0;
            return;
        }
        // A tap in the scroll bar column below or above the thumb scrolls by visibleRows - 1 rows,
        // clamped to the item range.
        if (scrollBar != null && x > scrollBar.left && x < scrollBar.right && y > top && y < bottom) {
            int total = 0;
            if (listBox != null) {
                total = listBox.items.size();
            } else if (items != null) {
                total = items.length;
            }
            if (y > scrollBar.thumb.bottom) {
                scrollTop += visibleRows - 1;
            } else if (y < scrollBar.thumb.top) {
                scrollTop -= visibleRows - 1;
            }
            scrollTop = Math.min(scrollTop, total - visibleRows);
            scrollTop = Math.max(scrollTop, 0);
            return;
        }
        // The row is scrollTop plus the tap offset divided by the item height; e.g. top 40, row
        // 16, tap at 90 and scrollTop 3 give 3 + 50/16 = 6.
        if (contains(x, y)) {
            int checkHeight = 0;
            if (checkable) {
                checkHeight = checkedImage.getHeight() + 2;
            }
            int index;
            if (normalFont != null) {
                // In checkable lists a row is at least the check image's height plus 2 high,
                // matching paint().
                index = scrollTop + (y - top) / (rowSpan * Math.max(checkHeight, normalFont.getHeight()));
            } else if (listBox != null) {
                index = scrollTop + (y - top) / (rowSpan * listBox.rowHeight);
            } else {
                index = scrollTop + (y - top) / (rowSpan * Math.max(checkHeight, codec.lineHeight()));
            }
            // Taps below the last item select the last one.
            if (index >= items.length) {
                index = items.length - 1;
            }
            // A second tap on the selected row selects it: checkable lists pass code 8 (the value
            // of Canvas.FIRE) to handleKey and others run action 117; a first tap only moves the
            // selection.
            if (selectedIndex == index) {
                if (checkable) {
                    handleKey(8, false);
                    return;
                }
                onItemSelected(117);
                return;
            }
            selectedIndex = index;
            if (listType == 25 || THJava.autoSoftKeys && THJava.downloadsEnabled && listType == 32) {
                notifyItemChanged();
            }
            THJava.instance.getCanvas().repaint();
        }
    }

    /**
     * Runs the action for the selected item according to listType; it is called after the list has
     * closed or, in pick mode, with 31.
     */
    private void runItemAction(int action) {
        switch (action) {
            // Reports the chosen index to the ImageView held in context.
            case 4:
                if (context != null) {
                    ((ImageView) context).reportSize(selectedIndex);
                    return;
                }
                break;
            case 11:
                return;
            case 16:
                return;
            case 17:
                return;
            // Menu form: actionIds 0, 6, 7 and 9 open local screens, and any other id is sent to
            // the tab as an HDP request.
            case 19:
                switch (actionIds[selectedIndex]) {
                    case 0:
                        THJava.showStartPage();
                        return;
                    case 6:
                        THJava.showBookmarks();
                        return;
                    case 7:
                        // The page info box opens only when info is enabled; otherwise nothing
                        // happens.
                        if (THJava.infoEnabled) {
                            showPageInfo(tabId);
                            return;
                        }
                        break;
                    case 9:
                        PageLoader.showUpdatePrompt();
                        return;
                    default:
                        {
                            // The request is "<HDP id len arg>" with CRLF, where len counts the
                            // argument's characters.
                            String command = "<HDP " + actionIds[selectedIndex] + " ";
                            String argument = "";
                            if (actionIds[selectedIndex] == 5) {
                                argument = "ERRORTYPE=" + THJava.errorType;
                            }
                            // E.g. id 3 gives "<HDP 3 0 >"; id 5 with error type 2 gives "<HDP 5
                            // 11 ERRORTYPE=2>"; the canvas is shown again after sending.
                            String request = command + argument.length() + " " + argument + ">\r\n";
                            THJava.send(tabId, request);
                            GameCanvas.showScreen(THJava.instance.getCanvas());
                            break;
                        }
                }
                return;
            // File browser: at the root path every entry navigates; otherwise entry 0 lists or
            // opens an editor, entry 2 opens editor 1 and the others navigate.
            case 20:
                if (THJava.filesEnabled) {
                    FileTask.selected = selectedIndex;
                    // FileTask.selected is set first because navigate() and the tasks read the
                    // chosen entry from it.
                    if (FileTask.getPath().equals("/")) {
                        FileTask.navigate(tabId);
                        return;
                    }
                    if (selectedIndex != 0) {
                        if (selectedIndex == 2) {
                            new TextEditor(1, tabId).start();
                            return;
                        }
                        FileTask.navigate(tabId);
                        return;
                    }
                    // Entry 0 starts a FileTask of kind 1 when the folder is listed, else opens
                    // editor 2 when no transfer is busy.
                    if (FileTask.listed) {
                        FileTask task = new FileTask(1, (byte) 0, tabId);
                        new Thread(task).start();
                        return;
                    }
                    if (!HttpTransfer.busy) {
                        new TextEditor(2, tabId).start();
                        return;
                    }
                }
                break;
            case 21:
                // A saved page: its file opens.
                FileTask.selected = selectedIndex;
                // Saved pages are stored as triples, element 3*i + 1 being the path; e.g. entry 2
                // reads element 7.
                FileTask.setPath((String) PageStore.savedPages.elementAt(3 * selectedIndex + 1));
                new Thread(new FileTask(2, (byte) 0, tabId)).start();
                return;
            case 22:
                FileTask.selected = selectedIndex;
                FileTask.navigate(tabId);
                break;
            case 23:
                THJava.showHistory();
                return;
            // Opens stored entry selectedIndex in this tab.
            case 24:
                PageStore.openEntry(tabId, selectedIndex);
                return;
            case 25:
                THJava.openLink(((Settings) PageStore.lpkRecords.elementAt(selectedIndex)).name);
                return;
            // Language choice: nothing happens if the chosen entry's id is the current language.
            case 27:
                try {
                    Settings entry;
                    // A type 2 page's open dialog is closed before switching.
                    if ((entry = (Settings) PageStore.promptEntries.elementAt(selectedIndex)).id != Strings.language) {
                        if (PageLoader.currentPage != null && PageLoader.currentPage.type == 2
                                && Dialog.current != null) {
                            Dialog.current.close();
                        }
                        String command = "<LN 1 8 " + entry.id + ">\r\n";
                        String request = command + "<HL>\r\n";
                        int size = PageStore.lpkRecords.size();
                        boolean opened = false;
                        // Each record of kind 0 with the same group and name is opened; only when
                        // none matches is "<LN 1 8 id>" with "<HL>" sent to the tab.
                        for (int i = 0; i < size; i++) {
                            Settings record;
                            if ((record = (Settings) PageStore.lpkRecords.elementAt(i)).group == entry.group
                                    && record.kind == 0 && record.name.equals(entry.name)) {
                                THJava.openLink(record.name);
                                opened = true;
                            }
                        }
                        if (!opened) {
                            THJava.send(tabId, request);
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            // Download folder choice: entry 0 saves at the base path, entry 1 shows storage info,
            // entry 2 lists the base path.
            case 28:
                if (THJava.filesEnabled && THJava.downloadsEnabled) {
                    FileTask.selected = selectedIndex;
                    // At the root path a kind 2 task starts; otherwise a new download task of kind
                    // 6 with a sanitized name is queued in FileTask.tasks and started.
                    if (selectedIndex == 0) {
                        FileTask.setPath(PageStore.basePath);
                        if (PageStore.basePath.equals("/")) {
                            FileTask.startTask((byte) 2, tabId);
                            return;
                        }
                        FileTask task = new FileTask(6, (byte) 2, tabId);
                        FileTask.tasks.addElement(task);
                        task.fileName = FileTask.sanitizeName(task.fileName);
                        new Thread(task).start();
                        return;
                    }
                    // Shows the storage details in a dialog with a second button label.
                    if (selectedIndex == 1) {
                        PageLoader.storageInfo = FileTask.storageInfo();
                        ByteText message = ByteText.concat(Strings.get(218),
                                ByteText.concat(new ByteText(": " + PageLoader.storageInfo + "\n"), Strings.get(100)));
                        Dialog2.show(Strings.get(58), message, 3, 109, 0, tabId).secondaryLabel = Strings.get(222);
                        return;
                    }
                    if (selectedIndex == 2) {
                        FileTask.listed = true;
                        FileTask.setPath(PageStore.basePath);
                        FileTask.startTask((byte) 2, tabId);
                        return;
                    }
                }
                break;
            // Same layout as listType 20 for downloads: root navigates, entry 2 opens editor 8 and
            // entry 0 lists or queues a kind 6 download.
            case 29:
                if (THJava.filesEnabled && THJava.downloadsEnabled) {
                    FileTask.selected = selectedIndex;
                    if (FileTask.getPath().equals("/")) {
                        FileTask.navigate(tabId);
                        return;
                    }
                    if (selectedIndex != 0) {
                        if (selectedIndex == 2) {
                            new TextEditor(8, tabId).start();
                            return;
                        }
                        FileTask.navigate(tabId);
                        return;
                    }
                    if (FileTask.listed) {
                        FileTask task = new FileTask(1, (byte) 2, tabId);
                        new Thread(task).start();
                        return;
                    }
                    // Without a listing and with no busy transfer, entry 0 queues and starts the
                    // download as in listType 28.
                    if (!HttpTransfer.busy) {
                        FileTask task = new FileTask(6, (byte) 2, tabId);
                        FileTask.tasks.addElement(task);
                        task.fileName = FileTask.sanitizeName(task.fileName);
                        new Thread(task).start();
                        return;
                    }
                }
                break;
            // Keeps the selected text for the editor; in pick mode it also marks the pick and runs
            // tab action 3.
            case 31:
                TextEditor.savedText = items[selectedIndex].toString();
                if (THJava.pickMode) {
                    THJava.picked = true;
                    THJava.instance.runAction(tabId, 3);
                    return;
                }
                break;
            // context holds a number; entry 1 opens an SMS dialog when SMS is enabled, otherwise a
            // platform request is made.
            case 38:
                if (context != null) {
                    try {
                        if (selectedIndex == 1 && THJava.smsEnabled) {
                            Dialog dialog;
                            (dialog = new Dialog(7)).recipient = (String) context;
                            dialog.show();
                            return;
                        }
                        // requestState guards the platform request: it runs only at 1, is 2 during
                        // the call and returns to 1 afterwards or on an exception.
                        if (THJava.requestState == 1) {
                            THJava.requestState++;
                            // Entry 1 uses "sms:", others "tel:"; e.g. entry 0 with "123" requests
                            // "tel:123".
                            String url = (selectedIndex == 1 ? "sms:" : "tel:") + (String) context;
                            THJava.instance.platformRequest(url);
                            THJava.requestState = 1;
                        }
                        return;
                    } catch (Exception e) {
                        THJava.requestState = 1;
                        return;
                    }
                }
                break;
            // Listing with kind 3: entry 0 at root starts the task and elsewhere opens editor 13
            // when no transfer is busy; entry 1 lists the base path.
            case 39:
                if (THJava.filesEnabled) {
                    FileTask.selected = selectedIndex;
                    if (selectedIndex == 0) {
                        FileTask.setPath(PageStore.basePath);
                        if (PageStore.basePath.equals("/")) {
                            FileTask.startTask((byte) 3, tabId);
                            return;
                        }
                        if (!HttpTransfer.busy) {
                            new TextEditor(13, tabId).start();
                            return;
                        }
                        break;
                    }
                    if (selectedIndex == 1) {
                        FileTask.listed = true;
                        FileTask.setPath(PageStore.basePath);
                        FileTask.startTask((byte) 3, tabId);
                        return;
                    }
                }
                break;
            // Same browser rules as listType 20 with kind 3 tasks and editors 12 and 13.
            case 40:
                if (THJava.filesEnabled) {
                    FileTask.selected = selectedIndex;
                    if (FileTask.getPath().equals("/")) {
                        FileTask.navigate(tabId);
                        return;
                    }
                    if (selectedIndex != 0) {
                        if (selectedIndex == 2) {
                            new TextEditor(12, tabId).start();
                            return;
                        }
                        FileTask.navigate(tabId);
                        return;
                    }
                    if (FileTask.listed) {
                        FileTask task = new FileTask(1, (byte) 3, tabId);
                        new Thread(task).start();
                        return;
                    }
                    if (!HttpTransfer.busy) {
                        new TextEditor(13, tabId).start();
                        return;
                    }
                }
                break;
            // Maps the choice to a screen for the current tab, not the list's tab.
            case 43:
                {
                    int screen = -1;
                    // Mode 1 gives 30 for entry 0, 29 for entry 1 when there is more than one
                    // menu, otherwise 27; mode 2 always gives 29; any other mode gives -1.
                    if (THJava.menuMode == 1 && selectedIndex == 0) {
                        screen = 30;
                    } else if (THJava.menuMode != 2
                            && (THJava.menuMode != 1 || THJava.menuCount <= 1 || selectedIndex != 1)) {
                        if (THJava.menuMode == 1) {
                            screen = 27;
                        }
                    } else {
                        screen = 29;
                    }
                    THJava.instance.runAction(THJava.currentTab, screen);
                    return;
                }
            // Asks the MenuStore in context to show the chosen menu.
            case 148:
                ((MenuStore) context).showMenu(selectedIndex, null);
                return;
            default:
                break;
        }
    }

    /**
     * The page info box: title, address (and the note for saved pages), and the gateway's name and
     * address.
     */
    static void showPageInfo(int tabId) {
                            // Location, gateway name and gateway address are turned into text
                            // first, as every line of the message uses one of them.
                            String location = ByteCodec.toText(PageLoader.currentPage.location, false);
                            String gatewayName = ByteCodec.toText(HttpTransfer.gatewayName, false);
                            String gatewayAddress = ByteCodec.toText(HttpTransfer.gatewayAddress, false);
                            // Bit 0x2000 of the tab state appends string 228 to the shown address.
                            if ((TabManager.tabStates[tabId] & 0x2000) != 0) {
                                location = location + Strings.get(228).toString();
                            }
                            ByteText label = Strings.get(223);
                            ByteText separator = new ByteText(" : ");
                            ByteText newline = new ByteText("\n");
                            // The first line is label 223, " : " and the page title, or string 227
                            // when the page has none.
                            ByteText info = ByteText.concat(ByteText.concat(label, separator),
                                    PageLoader.currentPage.getTitle() != null
                                            ? new ByteText(PageLoader.currentPage.getTitle())
                                            : Strings.get(227));
                            // Only non-local pages get a second line with label 229 and the
                            // subtitle, or 227 when there is none.
                            if (!PageLoader.currentPage.local) {
                                ByteText withLabel = ByteText.concat(
                                        ByteText.concat(info, ByteText.concat(newline, Strings.get(229))), separator);
                                if (PageLoader.currentPage.getSubtitle() != null) {
                                    info = ByteText.concat(withLabel,
                                            new ByteText(PageLoader.currentPage.getSubtitle()));
                                } else {
                                    info = ByteText.concat(withLabel, Strings.get(227));
                                }
                            }
                            // Then the address line and the gateway name and address lines follow,
                            // each after its label.
                            ByteText message = ByteText.concat(
                                    ByteText.concat(
                                            ByteText.concat(info,
                                                    ByteText.concat(ByteText.concat(newline, Strings.get(224)),
                                                            ByteText.concat(separator, new ByteText(location)))),
                                            newline),
                                    ByteText.concat(
                                            ByteText.concat(Strings.get(225), new ByteText(gatewayName + "\n")),
                                            ByteText.concat(Strings.get(226), new ByteText(gatewayAddress))));
                            // The box is shown through Dialog2 for this tab with title 172 and
                            // button label 26.
                            Dialog2.show(Strings.get(172), message, Strings.get(26), 17, new ByteText(""), 0, tabId);
    }

    final void leave() {
        super.leave();
    }

    /**
     * Checkable form (listType 42): every entry, including toggle-all, starts checked, and the
     * check images are loaded from resources.
     */
    OptionList(ByteText[] items, ByteText title, int tabId) {
        this(items, title, 0, 42, tabId, true);
        // Sized from this.items, so it counts the added toggle-all entry too.
        checkStates = new byte[this.items.length];
        for (int i = 0; i < checkStates.length; i++) {
            checkStates[i] = 1;
        }
        checkedImage = ImageView.loadImage("/check.png");
        uncheckedImage = ImageView.loadImage("/uncheck.png");
    }

    /**
     * For listType 42, sends each real item as "text|flag", flag being its state AND mask, so mask
     * 0 sends all zeros.
     */
    private void saveCheckedItems(int mask) {
        if (listType == 42) {
            String data = "";
            // Starts at 1 to skip the toggle-all entry and puts a comma before each item after the
            // first.
            for (int i = 1; i < checkStates.length; i++) {
                if (i != 1) {
                    data = data + ",";
                }
                data = data + items[i] + "|" + (checkStates[i] & mask);
            }
            int length = data.length();
            // E.g. items A (checked) and B (unchecked) with mask 1 give "A|1,B|0", length 7, sent
            // as "<DR 7 A|1,B|0 1>" when saveChecks is set.
            String command = "<DR " + length + " " + data;
            int flag;
            if (THJava.saveChecks) {
                flag = 1;
            } else {
                flag = 0;
            }
            String request = command + " " + flag + ">\r\n";
            THJava.send(THJava.currentTab, request);
        }
    }

    /**
     * Resets the shared fonts to the soft key bar's small and main fonts; it is also called from
     * the static initializer.
     */
    public static void initStatics() {
        normalFont = SoftKeyBar.smallFont;
        boldFont = SoftKeyBar.mainFont;
    }
}
