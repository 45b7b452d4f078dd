/*
 * Keeps the widget tiles of a page: each Widget holds an id, type, active flag, name, description
 * and icon, wraps its text in layout and draws itself and its tooltip in paint and paintTooltip.
 * Server updates arrive through readUpdate, which parses tagged, varint-framed records into the
 * temporary list (kind 0) or the installed list (kind 1), or switches a widget on or off (kinds 3
 * and 4). The installed list is persisted in the "installedwidget" record store, whose first
 * record is the store version as decimal text and whose later records are serialized widgets.
 * saveToStore, loadFromStore, addWidget and removeWidget move widgets between that store and the
 * static arrays. Class loading runs initStatics, which loads the store and makes sure a built-in
 * widget with id 32000 exists.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreFullException;

import javax.microedition.rms.RecordStore;

/**
 * One tile on the widget page: id, type, active state, name/description text
 * and icon. The statics hold the installed and temporary widget lists, their
 * persistence in the "installedwidget" record store and the tooltip thread.
 */
public final class Widget {

    /**
     * Tile size in pixels; layout sets width from its argument but overwrites height with the
     * computed text height.
     */
    int width, height;
    /**
     * Identity used by addWidget, findWidget and setWidgetActive; the list arrays never hold two
     * widgets with the same id.
     */
    private int id;
    int type;
    /**
     * Mode passed to layout: 0 and 3 keep the default wrap width, 2 wraps to the tile width and
     * grows the height, 3 skips the text.
     */
    byte layoutMode = 0;
    private String name;
    private String description;
    /**
     * Wrapped text lines, name lines first and description lines after them; layoutedData records
     * where the name ends.
     */
    private Vector lines;
    Image icon;
    /**
     * Raw icon bytes, kept so the icon can be rebuilt in layout after a failed decode and written
     * out again by serialize.
     */
    byte[] iconData;
    boolean active;

    public static String largeImagePath;
    /**
     * Version written as the first store record; loadFromStore drops a store whose version is
     * lower, and readUpdate replaces it with the server's value.
     */
    public static int storeVersion;
    /**
     * Bit value 2 is set by readUpdate when a newer temporary-list version caused the store to be
     * deleted.
     */
    public static byte storeFlags;

    /**
     * Array with spare slots; only the first installedCount entries are valid, later slots may be
     * null.
     */
    public static Widget[] installedWidgets;
    public static int installedCount;

    /**
     * Same layout as installedWidgets, but filled by kind-0 updates and never written to the
     * record store.
     */
    public static Widget[] tempWidgets;
    public static int tempCount;

    /**
     * trimToSize on an empty vector keeps the initial capacity small until layout fills it.
     */
    public Widget() {
        this.lines = new Vector();
        this.lines.trimToSize();
    }

    /**
     * Reads the record format written by serialize: int id, int type, boolean active, two UTF
     * strings, an int icon length and that many icon bytes.
     */
    private static Widget deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        Widget widget = new Widget();

        try {
            // A truncated or corrupt record makes a read throw, and the whole widget is then
            // returned as null so loadFromStore skips it.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            widget.id = dataInputStream.readInt();
            widget.type = dataInputStream.readInt();
            widget.active = dataInputStream.readBoolean();
            widget.name = dataInputStream.readUTF();
            widget.description = dataInputStream.readUTF();
            int length;
            // A length of zero or less means no icon was stored, leaving both iconData and icon
            // null.
            if ((length = dataInputStream.readInt()) > 0) {
                widget.iconData = new byte[length];
                dataInputStream.read(widget.iconData);

                // An undecodable image only loses the icon; the bytes stay in iconData and layout
                // tries to decode them again.
                try {
                    widget.icon = Image.createImage(widget.iconData, 0, length);
                } catch (Exception e) {
                }
            }

            dataInputStream.close();
        } catch (Exception e) {
            widget = null;
        }

        return widget;
    }

    /**
     * Writes the fields in the order deserialize reads them; the icon is prefixed by its length,
     * with 0 when there is no icon.
     */
    private byte[] serialize() {
        byte[] data = null;

        // Any write failure is swallowed and null is returned instead of a partial record.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(this.id);
            out.writeInt(this.type);
            out.writeBoolean(this.active);
            out.writeUTF(this.name);
            out.writeUTF(this.description);
            if (this.iconData == null) {
                out.writeInt(0);
            } else {
                out.writeInt(this.iconData.length);
                out.write(this.iconData);
            }

            // Flushing before toByteArray makes sure all buffered output is in the byte array.
            out.flush();
            data = bytes.toByteArray();
            out.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Lays the tile out at the given size and mode, wrapping the name and
     * description into lines and recomputing the tile height.
     */
    final void layout(int tileWidth, int tileHeight, byte mode) {
        // Both codecs use font level index 1; the bold one measures name lines, the plain one
        // description lines, matching paint.
        Codec textCodec = PageLoader.fontForLevel(PageLoader.fontLevels[1], false);
        Codec textBoldCodec = PageLoader.fontForLevel(PageLoader.fontLevels[1], true);
        // Rebuilds an icon whose earlier decode failed or was never attempted.
        if (this.icon == null && this.iconData != null) {
            try {
                this.icon = Image.createImage(this.iconData, 0, this.iconData.length);
            } catch (Exception e) {
            }
        }

        this.width = tileWidth;
        this.height = tileHeight;
        // Takes 26 pixels off the usable width, matching paint, which insets the content by 13
        // pixels from the tile's top-left corner.
        tileWidth -= 26;

        // textOffset is both the default wrap width and the starting height; with mode 2 the wrap
        // width becomes the reduced tile width instead.
        int wrapWidth = textOffset;
        int textHeight = textOffset;

        this.layoutMode = mode;
        // The vector is reused and emptied, so wrapLines appends fresh lines rather than adding to
        // the previous layout.
        if (this.lines == null) {
            this.lines = new Vector();
        } else {
            this.lines.removeAllElements();
        }

        // Any other mode leaves the lines empty and the height at textOffset + 26.
        if (this.layoutMode == 0 || this.layoutMode == 2 || this.layoutMode == 3) {
            if (this.layoutMode == 2) {
                wrapWidth = tileWidth;
            }

            if (this.layoutMode != 3) {
                if (this.name != null) {
                    // After the name is wrapped, the line count so far is the number of name
                    // lines, stored in the low byte of layoutedData.
                    this.lines = ByteCodec.wrapLines(this.name, wrapWidth, textBoldCodec, this.lines);
                    this.layoutedData = this.lines.size();
                }

                if (this.description != null) {
                    this.lines = ByteCodec.wrapLines(this.description, wrapWidth, textCodec, this.lines);
                    // The description adds its own line count in the second byte; for example 2
                    // name lines and 3 description lines give 2 | 3 << 8 = 770.
                    this.layoutedData |= this.lines.size() - this.layoutedData << 8;
                }
            }

            // Only mode 2 adds the wrapped lines to the height; for example textOffset 40, 3 lines
            // of height 12 gives 40 + 36 + 26 = 102.
            if (this.layoutMode == 2) {
                textHeight += textCodec.lineHeight() * this.lines.size();
            }
        }

        this.lines.trimToSize();
        textHeight += 26;
        this.height = textHeight;
    }

    /**
     * True only when a page is loaded and its type is 2.
     */
    public static boolean isActiveScreen() {
        return PageLoader.currentPage != null && PageLoader.currentPage.type == 2;
    }

    /**
     * highlighted selects the highlighted frame. Does nothing until PageLoader.fontLevels exists.
     */
    final void paint(Graphics g, int startX, int startY, boolean highlighted) {
        if (PageLoader.fontLevels == null) {
            return;
        }
        // Paint does nothing before the font levels are set, so a tile can be painted only after
        // PageLoader has initialised them.
        Codec textCodec = PageLoader.fontForLevel(PageLoader.fontLevels[1], false);
        Codec boldCodec = PageLoader.fontForLevel(PageLoader.fontLevels[1], true);
        int tileWidth = this.width;
        int tileHeight = this.height;
        // The caller's colour is restored at the end because the frame and text change it.
        int savedColor = g.getColor();
        if (highlighted) {
            // highlighted tile: gradient edges, corner sprites and a filled centre
            int frameX = startX + 3;
            int frameY = startY + 3;
            int contentWidth = this.width - 6;
            int contentHeight = this.height - 6;
            ByteCodec.fillGradient(g, frameX + 10, frameY, contentWidth - 20, 10, 8825563, 3893453, 0, 0, 0);
            ByteCodec.fillGradient(g, frameX, frameY + 10, 10, contentHeight - 20, 8825563, 3893453, 0, 0, 1);
            ByteCodec.fillGradient(g, frameX + contentWidth - 10, frameY + 10, 10, contentHeight - 20, 3893453, 8825563, 0, 0, 1);
            ByteCodec.fillGradient(g, frameX + 10, frameY + contentHeight - 10, contentWidth - 20, 10, 3893453, 8825563, 0, 0, 0);
            // One corner image is drawn four times, each placed 10 pixels from the matching frame
            // edge.
            int cornerWidth = cornerImage.getWidth();
            int cornerHeight = cornerImage.getHeight();
            g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, 0, frameX, frameY, Graphics.TOP | Graphics.LEFT);
            // The rotations by 90, 180 and 270 degrees turn the one corner image to fit each corner.
            g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT90, frameX + contentWidth - 10, frameY, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, frameX + contentWidth - 10, frameY + contentHeight - 10, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT270, frameX, frameY + contentHeight - 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(3893453);
            g.fillRect(frameX + 10, frameY + 10, contentWidth - 20, contentHeight - 20);
            ByteCodec.drawBorder(g, frameX + 4, frameY + 4, contentWidth - 4, contentHeight - 4);
        } else {
            // An unselected tile gets a plain filled rectangle and a border inset by 4 pixels.
            g.setColor(0xFFFFFF);
            g.fillRect(startX, startY, this.width, this.height);
            ByteCodec.drawBorder(g, startX + 4, startY + 4, tileWidth - 8, tileHeight - 8);
        }

        // Content starts 13 pixels in, the same inset that layout subtracts twice from the width.
        startX += 13;
        startY += 13;
        if (this.icon != null) {
            // Centres the icon in the tile width less 20; for example a 100-pixel tile and a
            // 40-pixel icon place it 20 pixels right of the inset start.
            g.drawImage(this.icon, startX + (tileWidth - 20 - this.icon.getWidth() >> 1), startY, Graphics.TOP | Graphics.LEFT);
        }

        // The check mark appears only for active widgets other than type 6, while the bookmark
        // screen shows item type 35 and has no pending item.
        if (this.active && BookmarkListScreen.current != null && BookmarkListScreen.current.itemType == 35 && this.type != 6 && BookmarkListScreen.current.pendingItem == null && checkImage != null) {
            // The mark is centred with the icon's width when there is an icon, so it overlays the
            // icon.
            g.drawImage(checkImage, startX + (tileWidth - 20 - (this.icon != null ? this.icon : checkImage).getWidth() >> 1), startY, Graphics.TOP | Graphics.LEFT);
        }

        // Text starts textOffset pixels below the icon's top edge.
        int textY = startY + textOffset;
        g.setColor(0);

        // name lines use the bold codec, description lines the plain one
        Codec lineCodec = boldCodec;
        int lineHeight = boldCodec.lineHeight();

        for (int i = 0; i < this.lines.size(); ++i) {
            // The line whose index equals the name-line count is the first description line, so
            // the plain codec takes over from there.
            if (i == (this.layoutedData & 255)) {
                lineCodec = textCodec;
                lineHeight = textCodec.lineHeight();
            }

            // Lines are drawn from their baseline, so the ascent is added to the top of each line.
            lineCodec.drawText(g, Codec.encode((String) this.lines.elementAt(i)), startX, textY + lineCodec.getAscent());

            textY += lineHeight;
        }

        g.setColor(savedColor);
    }

    /**
     * Draws the description of this widget in a dark box with an arrow, near the cursor or under
     * the focused label, wrapped to the view width less 20.
     */
    final void paintTooltip(Graphics g) {
        GameCanvas gc = THJava.instance.getCanvas();
        String text = this.description;
        // A type-6 widget with no description shows string 276, the same text initStatics uses for
        // the built-in widget's name.
        if (this.type == 6 && (text == null || text.length() <= 0)) {
            text = Strings.get(276).toString();
        }

        int boxX = gc.cursorX;
        int boxY;
        // The box starts half a tile below the cursor; minY records the lowest top edge the box
        // may be moved up to.
        int minY = boxY = gc.cursorY + (this.height >> 1);
        int maxWidth = gc.viewWidth - 20;
        Font font = SoftKeyBar.createFont(Font.STYLE_PLAIN);
        // Tabs from wrapText are turned into newlines so that both sizing and drawing split the
        // text on '\n' only.
        String wrapped = ByteCodec.wrapText(text, maxWidth, font).replace('\t', '\n');
        int lineStart = 0;
        int newline;
        int boxWidth;
        // Single-line text is sized directly, with 5 pixels of padding and capped at the wrap
        // width.
        if ((newline = wrapped.indexOf('\n')) == -1) {
            boxWidth = Math.min(maxWidth, font.stringWidth(wrapped) + 5);
        } else {
            boxWidth = 0;
        }

        int lineCount = 0;
        for (; newline != -1; newline = wrapped.indexOf("\n", newline + 1)) {
            boxWidth = Math.max(boxWidth, font.stringWidth(wrapped.substring(lineStart, newline)) + 5);
            lineCount++;
            lineStart = newline;
        }

        // The text after the last newline adds one more line, so lineCount equals the newline
        // count plus one.
        lineCount++;
        LabelWidget label = null;
        if (GameCanvas.activeLayer instanceof LabelWidget) {
            label = (LabelWidget) GameCanvas.activeLayer;
        }

        // When a label has focus, the box is placed under the label, converted from page to screen
        // coordinates with the scroll and page offsets.
        if (label != null) {
            boxX = label.left - gc.scrollX + gc.pageOffsetX;
            minY = (boxY = label.top - gc.scrollY + gc.pageOffsetY + this.height) - this.height + 13;
        }

        // The 13-pixel arrow sits centred over the tile, just above the box.
        int arrowX = boxX + (this.width >> 1);
        int arrowY = boxY - 13;
        int boxHeight = lineCount * font.getHeight() + 5;
        int bottom = gc.viewHeight - SoftKeyBar.barHeight;
        // keep the box above the soft-key bar where there is room
        if (boxY + boxHeight > bottom) {
            // The shift is negative and moves the box up, but only if it stays below minY;
            // otherwise the box overlaps the bar.
            int shift = bottom - (boxY + boxHeight);
            if (boxY + shift > minY) {
                arrowY = (boxY += shift) - 13;
            }
        }

        // A box running past the right edge is moved left so it ends 2 pixels inside the view.
        if (boxX + boxWidth + 2 > gc.viewWidth) {
            boxX += gc.viewWidth - (boxX + boxWidth + 2);
        }

        // Draws the 10 by 13 pixel top-left region of the canvas's shared image as the arrow.
        g.drawRegion(gc.allImage, 0, 0, 10, 13, 0, arrowX, arrowY, 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is narrowed to the box for the backdrop and text and restored afterwards.
        g.setClip(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        if (PageLoader.getAlphaMode() == 0) {
            g.setColor(0);
            g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
        } else {
            // half-transparent black backdrop
            int[] shade = new int[boxHeight];

            for (int i = 0; i < boxHeight; ++i) {
                // Every pixel is 0x80000000 in ARGB, black at half alpha; a one-pixel column is
                // tiled across the box.
                shade[i] = Integer.MIN_VALUE;
            }

            GameCanvas.tileImage(g, Image.createRGBImage(shade, 1, boxHeight, true), null, boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        }

        int savedColor = g.getColor();
        Font savedFont = g.getFont();
        g.setFont(font);
        g.setColor(16777215);

        int lineEnd;
        // Each line is drawn and cut off the front of the string, advancing one font height; the
        // last line is drawn after the loop.
        while ((lineEnd = wrapped.indexOf('\n')) >= 0) {
            g.drawString(wrapped.substring(0, lineEnd), boxX + 2, boxY + 1, Graphics.TOP | Graphics.LEFT);
            wrapped = wrapped.substring(lineEnd + 1);
            boxY += font.getHeight();
        }

        g.drawString(wrapped, boxX + 2, boxY + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(savedColor);
        g.setFont(savedFont);
    }

    /**
     * Sets the active flag of the widget with this id in the given list and updates the store to
     * match; only the first count entries are searched.
     */
    private static void setWidgetActive(int widgetId, boolean active, Widget[] widgets, int count) {
        boolean reloaded = false;
        // Deactivating in the installed list first reloads it from the store, so the search sees
        // stored widgets; the reloaded list is cleared again at the end.
        if (!active && widgets == installedWidgets) {
            loadFromStore();
            widgets = installedWidgets;
            count = installedCount;
            reloaded = true;
        }

        int index;
        for (index = 0; index < count; ++index) {
            if (widgetId == widgets[index].id) {
                widgets[index].active = active;
                break;
            }
        }

        if (index < count) {
            // Activation appends the widget to the store; if the save fails the flag is put back
            // to false.
            if (active) {
                if (!saveToStore(widgets[index], false)) {
                    widgets[index].active = false;
                    return;
                }
            } else if (widgets != tempWidgets) {
                // Deactivation also clears the flag on the same id in the temporary list; that
                // recursive call takes the temporary-list branch and stops there.
                if (tempWidgets != null) {
                    setWidgetActive(widgetId, active, tempWidgets, tempCount);
                }

                // The widget then leaves the installed list and the store is rewritten from what
                // remains.
                removeWidget(widgets[index], 1);
                saveToStore((Widget) null, false);
            }
        }

        if (reloaded) {
            installedWidgets = null;
            installedCount = 0;
        }
    }

    /**
     * Gives the built-in widget new icon bytes, adds it to the installed list, rebuilds the store
     * with it and reloads the list from the rebuilt store.
     */
    static void setPlaceholderIcon(byte[] iconData) {
        try {
            placeholderWidget.iconData = iconData;
            placeholderWidget.icon = ImageView.loadImageFromBytes(iconData);
            addWidget(placeholderWidget, 1);
            saveToStore(placeholderWidget, true);
            installedCount = 0;
            installedWidgets = null;
            loadFromStore();
        } catch (Exception e) {
        }
    }

    /**
     * Appends one widget to the store, or, when {@code widget} is null or
     * {@code rebuild} is set, recreates the store with the version record,
     * the given widget and all installed widgets.
     */
    private static boolean saveToStore(Widget widget, boolean rebuild) {
        // Rebuilding deletes the store first, so the records written below start again at record 1
        // with the version.
        boolean success = true;
        if (widget == null || rebuild) {
            try {
                RecordStore.deleteRecordStore("installedwidget");
            } catch (Exception e) {
            }
        }

        RecordStore store = null;

        boolean result;
        try {
            int count;
            byte[] record;
            try {
                store = RecordStore.openRecordStore("installedwidget", true);
                if (widget == null || rebuild) {
                    count = installedCount;
                    // The version is stored as decimal text; loadFromStore parses it back with
                    // Integer.parseInt.
                    record = String.valueOf(storeVersion).getBytes();
                    store.addRecord(record, 0, record.length);
                    if (rebuild) {
                        // In rebuild mode the given widget is written right after the version,
                        // before the installed list.
                        System.out.println(">>>>>>>>>>>widget id:" + widget.id);
                        record = widget.serialize();
                        store.addRecord(record, 0, record.length);
                    }

                    for (int i = 0; i < count; ++i) {
                        record = installedWidgets[i].serialize();
                        store.addRecord(record, 0, record.length);
                    }

                    // Returning here still runs the finally block, which closes the store.
                    return success;
                }

                // Append mode adds one record to the existing store, creating it when missing.
                record = widget.serialize();
                store.addRecord(record, 0, record.length);
            } catch (RecordStoreFullException e) {
                // A full store shows a dialog with action 182 and remembers the widget so
                // retrySave can store it again.
                Dialog2.show(Strings.get(58), Strings.get(57), 1, 182, 0, THJava.currentTab);
                failedWidget = widget;
                success = false;
                return success;
            } catch (Exception e) {
                return false;
            }

            result = success;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        return result;
    }

    /**
     * Adds each stored widget to the installed list and returns false when the store is missing or
     * unreadable.
     */
    static boolean loadFromStore() {
        boolean resetStore = false;
        RecordStore recordStore = null;

        try {
            int recordId = 0;
            // The store is opened without creating it, so a missing store throws and the method
            // returns false.
            int numRecords = (recordStore = RecordStore.openRecordStore("installedwidget", false)).getNumRecords();
            ++recordId;
            int version;
            // the first record holds the store version; older stores are dropped
            if ((version = Integer.parseInt(new String(recordStore.getRecord(1)))) < storeVersion) {
                resetStore = true;
            } else {
                // Reads record ids 2 through the record count; records that fail to deserialize
                // are skipped.
                while (recordId < numRecords) {
                    ++recordId;
                    Widget widget;
                    if ((widget = deserialize(recordStore.getRecord(recordId))) != null) {
                        // Type-6 widgets stored without an icon get the large store image.
                        if (widget.type == 6 && widget.icon == null) {
                            widget.icon = ImageView.loadImage(largeImagePath);
                        }

                        // addWidget ignores ids already listed, so callers that want a fresh list
                        // clear installedWidgets first.
                        addWidget(widget, 1);
                    }
                }
            }

            // A stored version equal to or above the current one becomes the current version.
            storeVersion = version;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }

                // An outdated store is deleted only after it has been closed.
                if (resetStore) {
                    RecordStore.deleteRecordStore("installedwidget");
                }
            } catch (Exception e) {
            }

        }

        return true;
    }

    /**
     * List 0 is the temporary list, any other value the installed list; the array and count are
     * read from the statics and written back.
     */
    private static void addWidget(Widget widget, int list) {
        Widget[] widgets;
        int count;
        if (list == 0) {
            widgets = tempWidgets;
            count = tempCount;
        } else {
            widgets = installedWidgets;
            count = installedCount;
        }

        // A widget whose id is already listed is not added again.
        for (int i = 0; i < count; ++i) {
            if (widget.id == widgets[i].id) {
                return;
            }
        }

        if (widgets == null) {
            // Arrays start with 3 slots and grow by 3 when full; for example a full array of 3 is
            // copied into one of 6.
            widgets = new Widget[3];
        } else if (count == widgets.length) {
            Widget[] grown = new Widget[count + 3];

            for (int i = 0; i < count; ++i) {
                grown[i] = widgets[i];
            }

            widgets = grown;
        }

        widgets[count++] = widget;
        if (list == 0) {
            tempWidgets = widgets;
            tempCount = count;
        } else {
            installedWidgets = widgets;
            installedCount = count;
        }

    }

    /**
     * Removes by object identity, not by id, shifting the later entries down one place and
     * clearing the freed last slot.
     */
    private static void removeWidget(Widget widget, int list) {
        if (widget != null) {
            Widget[] widgets;
            int count;
            if (list == 0) {
                widgets = tempWidgets;
                count = tempCount;
            } else {
                widgets = installedWidgets;
                count = installedCount;
            }

            for (int i = 0; i < count; ++i) {
                if (widget == widgets[i]) {
                    int next = i + 1;

                    while (next < count) {
                        widgets[next - 1] = widgets[next++];
                    }

                    --count;
                    widgets[count] = null;
                    break;
                }
            }

            if (list == 0) {
                tempWidgets = widgets;
                tempCount = count;
            } else {
                installedWidgets = widgets;
                installedCount = count;
            }

        }
    }

    /** Reads 7-bit groups until a byte with the high bit set ends the number. */
    private static int readVarInt(InputReader reader) {
        // Groups are combined most significant first; for example the bytes 0x01 then 0x85 give 1
        // << 7 | 5 = 133.
        int value = 0;

        byte b;
        do {
            b = reader.readByte();
            value = value << 7 | b & 127;
        } while ((b & 128) == 0);

        return value;
    }

    /** Reads a byte count that must fit within the data still to be read. */
    private static int readLength(InputReader reader) {
        // A value that overflowed to negative, or a count longer than the bytes left, rejects the
        // update with an exception.
        int length = readVarInt(reader);
        if (length < 0 || length > reader.remaining) {
            throw new IllegalArgumentException();
        }

        return length;
    }

    /**
     * Parses one widget update: a kind byte, for kinds 0 and 1 a header with textOffset and
     * version, then tagged fields until tag -1.
     */
    static void readUpdate(InputReader reader) {
        Widget widget = null;
        boolean itemsDone = false;
        int widgetId = -1;
        byte kind = -1;

        try {
            byte tag = 0;
            if ((kind = reader.readByte()) == 1 || kind == 0) {
                textOffset = readVarInt(reader);
                int version = readVarInt(reader);
                // A newer version in a kind-0 update deletes the stored installed widgets and sets
                // storeFlags bit value 2.
                if (kind == 0 && version > storeVersion) {
                    try {
                        RecordStore.deleteRecordStore("installedwidget");
                    } catch (Exception e) {
                    }

                    storeFlags |= 2;
                }

                storeVersion = version;
            }

            if (kind == 1) {
                // Kind 1 replaces the installed list; the built-in widget is added first, so it
                // comes before the widgets received.
                installedCount = 0;
                installedWidgets = null;
                addWidget(placeholderWidget, 1);
                widgetsLoaded = true;
            } else if (kind == 0) {
                tempCount = 0;
                tempWidgets = null;
            }

            // Bytes left when the fields begin, used below to measure progress.
            long total = reader.remaining;

            while (tag != -1) {
                switch (tag = reader.readByte()) {
                    case 0:
                        // Tag 0 starts a new widget and adds it to the list named by the kind;
                        // after tag 6 it only sets the id that tag 3 looks up.
                        widgetId = readVarInt(reader);
                        if (!itemsDone) {
                            widget = new Widget();
                            if (kind == 1 || kind == 0) {
                                addWidget(widget, kind);
                            }

                            widget.id = widgetId;
                        }

                        try {
                            int percent;
                            // The share of bytes read so far is added to the tab's current
                            // percent; for example 250 of 1000 read at 30 percent gives 55, and
                            // 100 or more is not set.
                            if ((percent = (int) ((total - reader.remaining) * 100L / total) + THJava.instance.progress.percents[THJava.currentTab]) < 100) {
                                THJava.instance.progress.setPercent(THJava.currentTab, percent);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        // Tags 1, 2, 4 and 5 apply to the widget most recently started or found.
                        widget.type = readVarInt(reader);
                        break;
                    case 2: {
                        byte[] nameBytes = new byte[readLength(reader)];
                        reader.readFully(nameBytes);
                        widget.name = Codec.decode(nameBytes);
                        break;
                    }
                    case 3: {
                        int length;
                        // The icon is attached to the listed widget with the current id; kinds
                        // other than 0 and 1 leave widget null.
                        byte[] imageBytes = new byte[length = readLength(reader)];
                        reader.readFully(imageBytes);
                        widget = null;
                        if (kind == 0) {
                            widget = findWidget(widgetId, tempWidgets, tempCount);
                        } else if (kind == 1) {
                            widget = findWidget(widgetId, installedWidgets, installedCount);
                        }

                        if (widget != null) {
                            widget.iconData = imageBytes;

                            try {
                                widget.icon = Image.createImage(imageBytes, 0, length);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                    case 4:
                        widget.active = readVarInt(reader) == 1;
                        // Kind 3 updates the temporary list; kind 4 updates the installed list and
                        // then clears the flag on the same id in the temporary list.
                        if (kind == 3) {
                            setWidgetActive(widget.id, widget.active, tempWidgets, tempCount);
                        } else if (kind == 4) {
                            setWidgetActive(widget.id, widget.active, installedWidgets, installedCount);

                            for (int i = 0; i < tempCount; ++i) {
                                if (tempWidgets[i].id == widget.id) {
                                    tempWidgets[i].active = false;
                                    break;
                                }
                            }
                        }
                        break;
                    case 5: {
                        byte[] descriptionBytes = new byte[readLength(reader)];
                        reader.readFully(descriptionBytes);
                        widget.description = Codec.decode(descriptionBytes);
                        break;
                    }
                    case 6:
                        // Tag 6 ends new-widget creation; later tag-0 records only name an
                        // existing widget.
                        itemsDone = true;
                        break;
                    default:
                        break;
                }
            }

            if (kind == 1) {
                // A completed kind-1 update rewrites the whole store from the new installed list.
                saveToStore((Widget) null, false);
            }

        } catch (Exception e) {
            // On failure the widget being built is removed again for kind 1, or for kind 0 before
            // tag 6, and the exception is passed on.
            if (widget != null && (!itemsDone && kind == 0 || kind == 1)) {
                removeWidget(widget, kind);
            }

            throw e;
        }
    }

    /**
     * Returns the first of the first count entries with this id, or null.
     */
    private static Widget findWidget(int id, Widget[] widgets, int count) {
        for (int i = 0; i < count; ++i) {
            if (id == widgets[i].id) {
                return widgets[i];
            }
        }

        return null;
    }

    /**
     * Builds the request line sent to the gateway; for example kind 0 with a 240 by 320 view and a
     * 20-pixel tab bar gives "<WG 0 240 300>" followed by CRLF.
     */
    static String buildWidgetTag(Widget widget, int kind) {
        String entry = "<WG " + kind;
        if (kind == 0 || kind == 1) {
            entry = entry + " " + THJava.instance.getCanvas().viewWidth() + " " + (THJava.instance.getCanvas().viewHeight() - TabBar.barHeight);
        }

        if ((kind == 3 || kind == 4) && widget != null) {
            entry = entry + " " + widget.id;
        }

        // Kind 2 sends the view size, the widget id and its type; kinds 3 and 4 send only the id.
        if (kind == 2 && widget != null) {
            entry = entry + " " + THJava.instance.getCanvas().viewWidth() + " " + (THJava.instance.getCanvas().viewHeight() - TabBar.barHeight) + " " + widget.id + " " + widget.type;
        }

        return entry + ">\r\n";
    }

    /** Asks the gateway to uninstall the widget (<WG 4 id>). */
    static void requestUninstall(Widget widget) {
        THJava.sendCommand(THJava.currentTab, buildWidgetTag(widget, 4), 0);
    }

    static boolean isEditing() {
        // Editing means the bookmark screen is open in mode 1, the same mode getTooltipWidget
        // requires.
        return BookmarkListScreen.current != null && BookmarkListScreen.current.mode == 1;
    }

    static void startTooltipThread() {
        System.out.println("Starting tooltip thread");
        // An existing thread is stopped and waited for first, so only one tooltip thread runs.
        if (tooltipThread != null) {
            stopTooltipThread();
        }

        (tooltipThread = new TickerThread(THJava.instance.getCanvas(), (byte) 8)).start();
    }

    static Widget getTooltipWidget() {
        // A tooltip widget exists only when the tab state has bit 1 set, a label with a renderer
        // has focus, and the bookmark screen is in mode 1 with no pending item.
        if ((TabManager.tabStates[THJava.currentTab] & 1) != 0 && GameCanvas.activeLayer != null && GameCanvas.activeLayer instanceof LabelWidget && ((LabelWidget) GameCanvas.activeLayer).renderer != null && BookmarkListScreen.current != null && BookmarkListScreen.current.mode == 1 && BookmarkListScreen.current.pendingItem == null) {
            return ((LabelWidget) GameCanvas.activeLayer).renderer;
        } else {
            return null;
        }
    }

    /** Pauses the tooltip and wakes the tooltip thread. */
    static void pauseTooltip() {
        // Unlike stopTooltipThread this leaves the thread running.
        if (tooltipThread != null) {
            tooltipRunning = false;
            ByteCodec.wake(tooltipThread, tooltipThread);
        }

    }

    /** Stops the tooltip thread and waits for it to end. */
    static void stopTooltipThread() {
        if (tooltipThread != null) {
            System.out.println(">>>>Stopping tooltip thread");
            tooltipRunning = false;
            tooltipThread.stopped = true;
            ByteCodec.wake(tooltipThread, tooltipThread);

            // Blocks the caller, polling every 50 milliseconds, until the thread has ended; only
            // then are the references cleared.
            while (tooltipThread.isAlive()) {
                ByteCodec.sleep(50);
            }

            tooltipThread = null;
            tooltipWidget = null;
        }

    }

    /** Widget whose save failed because the record store was full. */
    public static Widget failedWidget;

    /**
     * Action 182 (the store-full box): activates and stores the widget whose save failed once more;
     * a store still full asks again.
     */
    static void retrySave() {
        // The field is cleared before the save, so a save that fails again because the store is
        // full sets it anew.
        Widget widget = failedWidget;
        failedWidget = null;
        if (widget != null) {
            widget.active = true;
            if (!saveToStore(widget, false)) {
                widget.active = false;
            }
        }
    }

    static boolean hasActiveWidget() {
        // Only the temporary list is checked.
        for (int i = 0; i < tempCount; i++) {
            if (tempWidgets[i].active) {

                return true;
            }

        }

        return false;
    }

    /** Corner sprite of the highlighted tile frame. */
    public static Image cornerImage;

    /** Check mark drawn over active widgets. */
    public static Image checkImage;

    /** Built-in store widget, created when no installed copy was found. */
    public static Widget placeholderWidget;

    /** Number of name lines in the low byte, of description lines in the next byte. */
    private int layoutedData;

    /** Received with widget updates; used as text offset and default wrap width. */
    public static int textOffset;

    /** True when the store widget was found among the installed widgets. */
    public static boolean widgetsLoaded;

    public static TickerThread tooltipThread;

    public static boolean tooltipRunning;

    public static Widget tooltipWidget;

    /**
     * Resets every static to its default, so calling it again restarts the widget state from the
     * store.
     */
    public static void initStatics() {
        largeImagePath = "/WebAppStoreLarge.png";
        storeVersion = 2;
        storeFlags = 0;
        failedWidget = null;
        placeholderWidget = null;
        cornerImage = ImageView.loadImage("/corner.png");
        checkImage = ImageView.loadImage("/check.png");
        textOffset = -1;
        widgetsLoaded = false;
        tooltipThread = null;
        tooltipRunning = false;
        tooltipWidget = null;
        // Views narrower than 200 pixels use the small store image.
        if (THJava.instance.getCanvas().viewWidth < 200) {
            largeImagePath = "/WebAppStoreSmall.png";
        }

        // Loads the stored widgets before looking for the built-in one among them.
        loadFromStore();
        // 32000 is the id of the built-in store widget
        widgetsLoaded = findWidget(32000, installedWidgets, installedCount) != null;
        if (!widgetsLoaded) {
            // No stored copy: a new active type-6 widget is made with id 32000, string 276 as name
            // and description, and the chosen store image.
            placeholderWidget = new Widget();
            placeholderWidget.type = 6;
            placeholderWidget.id = 32000;
            placeholderWidget.name = Strings.get(276).toString();
            placeholderWidget.description = placeholderWidget.name;
            placeholderWidget.icon = ImageView.loadImage(largeImagePath);
            placeholderWidget.active = true;

        } else if ((placeholderWidget = findWidget(32000, installedWidgets, installedCount)) != null) {
            placeholderWidget.name = Strings.get(276).toString();
            placeholderWidget.description = placeholderWidget.name;
        }
    }

    static {
        // Runs once when the class is loaded, before any static method is used.
        Static.regClass(20);
        initStatics();
    }
}
