package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list screen of the start tab: one LabelWidget row per bookmark, history entry, saved page
 * or web-app widget (itemType), filtered by the typed text. It is shown as a view page (type 2)
 * of its own on a list tab (tab bit 0x1); the up/down keys move the choice, choosing a row opens
 * it.
 */
public final class BookmarkListScreen extends Widget2 implements EventHandler
{
    /** The screen shown on the start tab, or null. */
    static BookmarkListScreen current;
    /** Text the rows must contain; "" shows all. */
    static String filter = "";
    /** Row chosen last. */
    static int selected;
    /** Item waiting for the gateway's answer (type 1: the list must be read again). */
    static ContentItem pending;
    /** The rows are out of date. */
    static boolean dirty;
    static boolean refreshPending;
    static boolean repaintPending;

    int posX;
    int posY;
    /** The list has the focus. */
    boolean active;
    /** Kind of item listed: 1 bookmarks, 10 history, 2 saved pages, 35 web-app widgets. */
    int itemType;
    /** 1 while editing the widgets page: the catalogue is listed to install from. */
    int mode;
    /** Item whose install or uninstall waits for the gateway while mode is 1. */
    ContentItem pendingItem;

    /** First row shown. */
    int position;
    /** The page the list is shown on, or null. */
    Surface page;

    Vector rows = new Vector();
    private Vector shown = new Vector();

    BookmarkListScreen(int x, int y, int width, int height, int itemType, Surface page)
    {
        setBounds(x, y, width, height);
        posX = x;
        posY = y;
        this.itemType = itemType;
        this.page = page;
        current = this;
        fill();
    }

    /**
     * Shows the items of itemType (1 bookmarks, 10 history, 2 saved pages, 35 web-app widgets) as
     * the page of tab, with the first row chosen; the right key (2) goes back to the tab's page.
     */
    static void show(int itemType, int tab)
    {
        GameCanvas canvas = THJava.instance.getCanvas();
        Surface page = new Surface((byte) 2);
        page.setTitle(Strings.get(itemType == 10 ? 238 : itemType == 2 ? 6 : itemType == 35 ? 276 : 400).toString());
        page.pageWidth = canvas.viewWidth;
        page.pageHeight = canvas.viewHeight;
        filter = "";
        selected = 0;
        BookmarkListScreen screen = new BookmarkListScreen(0, TabBar.barHeight, canvas.viewWidth,
                SoftKeyBar.barY - TabBar.barHeight, itemType, page);
        TabManager.tabStates[tab] |= 1;
        PageLoader.currentPage = page;
        page.setRegion(0, 0, canvas.pageRegionWidth, canvas.pageRegionHeight);
        page.setClip(0, 0, canvas.pageRegionWidth, canvas.pageRegionHeight);
        canvas.resetScroll();
        screen.takeFocus();
        GameCanvas.dirty = true;
        canvas.relayout();
        SoftKeyBar.instance.setSoftKey(Strings.get(26), 2, 1);
        canvas.repaint();
    }

    /** The list is left (with the catalogue's tooltip): the tab shows its page again. */
    static void close(int tab)
    {
        Widget.stopTooltipThread();
        current = null;
        LabelWidget.activeItem = null;
        GameCanvas.activeLayer = null;
        THJava.showNode(tab);
        if (PageLoader.currentPage.type != 1)
        {
            TabManager.tabStates[tab] &= ~1;
        }
        GameCanvas.dirty = true;
        THJava.instance.getCanvas().relayout();
        THJava.closeMainMenu();
    }

    /** The list is the page shown. */
    static boolean shown()
    {
        return current != null && current.page != null && current.page == PageLoader.currentPage;
    }

    /** The item of the chosen row, or null. */
    static ContentItem selectedItem()
    {
        if (current == null || selected < 0 || selected >= current.shown.size())
        {
            return null;
        }
        return (ContentItem) current.shown.elementAt(selected);
    }

    final int width()
    {
        return getWidth();
    }

    final int height()
    {
        return getHeight();
    }

    /** The items of itemType from the store. */
    private static Vector source(int itemType)
    {
        Vector items = new Vector();
        if (PageLoader.store == null)
        {
            return items;
        }
        if (itemType == 2)
        {
            // Saved pages are triples (title, path, data).
            for (int i = 0; i + 1 < PageStore.savedPages.size(); i += 3)
            {
                ContentItem item = new ContentItem();
                item.title = (String) PageStore.savedPages.elementAt(i);
                item.url = (String) PageStore.savedPages.elementAt(i + 1);
                items.addElement(item);
            }
            return items;
        }
        if (itemType == 35)
        {
            // One row per web-app widget tile; its tile draws it.
            for (int i = 0; i < tiles().size(); i++)
            {
                items.addElement(new ContentItem());
            }
            return items;
        }
        Vector store = itemType == 10 ? PageLoader.store.history : PageLoader.store.favorites;
        for (int i = 0; i < store.size(); i++)
        {
            items.addElement(store.elementAt(i));
        }
        return items;
    }

    /**
     * The tiles of the widgets page: the store widget, then the installed widgets; while editing
     * (mode 1), the catalogue the gateway sent.
     */
    private static Vector tiles()
    {
        Vector tiles = new Vector();
        if (Widget.isEditing())
        {
            for (int i = 0; i < Widget.tempCount; i++)
            {
                tiles.addElement(Widget.tempWidgets[i]);
            }
            return tiles;
        }
        if (Widget.placeholderWidget != null && !Widget.widgetsLoaded)
        {
            tiles.addElement(Widget.placeholderWidget);
        }
        for (int i = 0; i < Widget.installedCount; i++)
        {
            tiles.addElement(Widget.installedWidgets[i]);
        }
        return tiles;
    }

    /** Items of kind whose title or address contains text; null when there are none. */
    static Vector find(String text, int kind)
    {
        Vector found = new Vector();
        Vector items = source(kind);
        for (int i = 0; i < items.size(); i++)
        {
            ContentItem item = (ContentItem) items.elementAt(i);
            if (matches(item, text))
            {
                found.addElement(item);
            }
        }
        return found.size() > 0 ? found : null;
    }

    private static boolean matches(ContentItem item, String text)
    {
        return text.length() == 0 || item.title != null && item.title.indexOf(text) >= 0
                || item.url != null && item.url.indexOf(text) >= 0;
    }

    /** The first item with this title (key) and label (value), or null. */
    static ContentItem findItem(Vector items, String key, String value)
    {
        for (int i = 0; i < items.size(); i++)
        {
            ContentItem item = (ContentItem) items.elementAt(i);
            if (key.equals(item.title) && (value == null ? item.label == null : value.equals(item.label)))
            {
                return item;
            }
        }
        return null;
    }

    /** Builds one row per item that passes the filter, on a fresh frame of the page. */
    private void fill()
    {
        rows.removeAllElements();
        shown.removeAllElements();
        pendingItem = null;
        if (itemType == 35 && mode == 0)
        {
            // An install adds to the widgets' store.
            Widget.loadFromStore();
        }
        if (page != null)
        {
            ErrorCallback frame = new ErrorCallback(0, 0, getWidth(), bottom + 1, 0, 0, (byte) 1);
            page.insert(frame);
            page.insert(new ColorPainter(PageLoader.bgColor));
            page.insert(new TriangleMarker(0, 0, getWidth(), bottom + 1, frame));
            page.insert(this);
            owner = frame;
        }
        Vector items = source(itemType);
        int rowHeight = rowHeight();
        int y = top;
        for (int i = 0; i < items.size(); i++)
        {
            ContentItem item = (ContentItem) items.elementAt(i);
            if (!matches(item, filter))
            {
                continue;
            }
            String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
            LabelWidget row = new LabelWidget(left, y, getWidth(), rowHeight, this, owner, item.url,
                    new ByteText(title != null ? title : ""), THJava.instance.getCanvas().favIcon, true, false);
            row.kind = (byte) (itemType == 10 ? 10 : 1);
            row.attachment = item;
            row.listener = this;
            if (itemType == 35)
            {
                // A web-app widget row is drawn by its tile.
                row.style = 7;
                row.renderer = (Widget) tiles().elementAt(i);
            }
            rows.addElement(row);
            shown.addElement(item);
            if (page != null)
            {
                owner.addFocusable(row);
            }
            y += rowHeight;
        }
        position = Math.max(Math.min(position, rows.size() - visibleRows()), 0);
        place();
        if (selected >= rows.size())
        {
            selected = Math.max(rows.size() - 1, 0);
        }
        if (page != null && page == PageLoader.currentPage)
        {
            // The shown list keeps the focus on the row at the choice.
            takeFocus();
        }
        dirty = false;
    }

    private int rowHeight()
    {
        if (itemType == 35)
        {
            // Tiles are laid out to the list's width; the tallest sets the row height.
            int height = 0;
            Vector tiles = tiles();
            for (int i = 0; i < tiles.size(); i++)
            {
                Widget tile = (Widget) tiles.elementAt(i);
                tile.layout(getWidth(), 0, (byte) 2);
                height = Math.max(height, tile.height);
            }
            return Math.max(height, 1);
        }
        Image icon = THJava.instance.getCanvas().favIcon;
        return Math.max(PageLoader.fontForLevel(2, false).lineHeight(), icon != null ? icon.getHeight() : 0) + 4;
    }

    private int visibleRows()
    {
        return Math.max(getHeight() / rowHeight(), 1);
    }

    /** Puts the rows from position on at the top of the screen. */
    private void place()
    {
        for (int i = 0; i < rows.size(); i++)
        {
            LabelWidget row = (LabelWidget) rows.elementAt(i);
            row.top = top + (i - position) * rowHeight();
            row.bottom = row.top + rowHeight() - 1;
        }
    }

    /**
     * An up (1) or down (6) key on the list: the choice moves to the row before or after the one
     * with the focus, and the rows move when it leaves the screen; with the list itself focused
     * only the rows move. False when nothing moved that way.
     */
    final boolean scroll(int direction)
    {
        int index = rows.indexOf(GameCanvas.activeLayer);
        if (index < 0)
        {
            int old = position;
            if (direction == 1 && position > 0)
            {
                position--;
            }
            else if (direction == 6 && position < rows.size() - visibleRows())
            {
                position++;
            }
            if (position == old)
            {
                return false;
            }
            place();
            redraw();
            return true;
        }
        int next = direction == 1 ? index - 1 : direction == 6 ? index + 1 : index;
        if (next == index || next < 0 || next >= rows.size())
        {
            return false;
        }
        if (next < position)
        {
            position = next;
        }
        else if (next >= position + visibleRows())
        {
            position = next - visibleRows() + 1;
        }
        place();
        focus((LabelWidget) rows.elementAt(next));
        redraw();
        return true;
    }

    /** The list takes the focus, on the chosen row. */
    private void takeFocus()
    {
        GameCanvas.activeLayer = this;
        LabelWidget.activeItem = null;
        if (rows.size() > 0)
        {
            focus((LabelWidget) rows.elementAt(selected));
        }
    }

    /** The row gets the focus and the choice; the cursor sits on it. */
    private void focus(LabelWidget row)
    {
        GameCanvas canvas = THJava.instance.getCanvas();
        // A tooltip shown waits for the new row to keep the focus.
        Widget.pauseTooltip();
        GameCanvas.activeLayer = row;
        canvas.cursorX = row.left - owner.getOffsetX() - canvas.scrollX + (row.getWidth() >> 1);
        canvas.cursorY = row.top - owner.getOffsetY() - canvas.scrollY + (row.getHeight() >> 1);
        handleItem(row, 10);
    }

    /** Draws the page again when the list is shown. */
    private void redraw()
    {
        if (page != null && page == PageLoader.currentPage)
        {
            GameCanvas.dirty = true;
            THJava.instance.getCanvas().redrawPage();
        }
        THJava.instance.getCanvas().repaint();
    }

    /** Reads the rows of the current screen again. */
    static void reload()
    {
        if (current != null)
        {
            current.fill();
            current.redraw();
        }
    }

    /** The next request's reply updates the widgets (<WG …>): the list is read again when it comes. */
    private static void awaitUpdate()
    {
        pending = new ContentItem();
        pending.kind = 1;
        TabManager.tabStates[THJava.currentTab] |= 0x8000;
    }

    /** Back from the catalogue to the installed widgets; false when not editing. */
    static boolean leaveEditing()
    {
        if (current == null || current.mode != 1)
        {
            return false;
        }
        current.mode = 0;
        Widget.stopTooltipThread();
        reload();
        return true;
    }

    /** Applies refreshPending (rebuild) and repaintPending (repaint) to the current screen. */
    static void updateList()
    {
        if (current == null)
        {
            return;
        }
        if (refreshPending || dirty)
        {
            refreshPending = false;
            current.fill();
        }
        if (repaintPending)
        {
            repaintPending = false;
            current.redraw();
        }
    }

    /**
     * A row event: 0 opens the row's item, 10 (key) and 12 (pointer) move the choice onto the
     * row.
     */
    final void handleItem(Widget2 widget, int event)
    {
        int index = rows.indexOf(widget);
        if (index < 0)
        {
            return;
        }
        selected = index;
        active = true;
        LabelWidget.activeItem = (LabelWidget) widget;
        if (event == 0)
        {
            ContentItem item = (ContentItem) shown.elementAt(index);
            if (mode == 1)
            {
                // A catalogue tile: the gateway installs it (<WG 3 id>) or uninstalls it (4).
                Widget tile = ((LabelWidget) widget).renderer;
                pendingItem = item;
                awaitUpdate();
                if (tile.active)
                {
                    Widget.requestUninstall(tile);
                }
                else
                {
                    THJava.send(THJava.currentTab, Widget.buildWidgetTag(tile, 3));
                }
            }
            else if (itemType == 35 && ((LabelWidget) widget).renderer.type == 6)
            {
                // The store widget: the catalogue to install from, each tile's description shown
                // as a tooltip.
                mode = 1;
                Widget.startTooltipThread();
                awaitUpdate();
                THJava.send(THJava.currentTab, Widget.buildWidgetTag(null, 0));
            }
            else if (itemType == 2)
            {
                // A saved page is a file.
                FileTask.selected = PageStore.savedPages.indexOf(item.title) / 3;
                FileTask.setPath(item.url);
                new Thread(new FileTask(2, (byte) 0, THJava.currentTab)).start();
            }
            else if (itemType == 35)
            {
                // Starts the web-app widget.
                THJava.send(THJava.currentTab, Widget.buildWidgetTag(((LabelWidget) widget).renderer, 2));
            }
            else if (item.url != null && item.url.length() > 0)
            {
                THJava.openUrl(THJava.currentTab, PageLoader.buildXyTag() + HttpTransfer.wrapUrl(item.url));
            }
        }
        else if (event == 12)
        {
            // The rows are drawn again with the choice on the tapped one.
            redraw();
        }
        THJava.instance.getCanvas().repaint();
    }

    public final void handleEvent(Widget2 widget, int action)
    {
        handleItem(widget, action);
    }

    /** A tap on the list itself (not on a row) goes to the row under it. */
    final boolean handleEvent(int x, int y)
    {
        if (!contains(x, y))
        {
            return false;
        }
        tapAt(x, y);
        return true;
    }

    /** The page draws the list: its rows, the chosen one highlighted. */
    final void onUpdate()
    {
        paint(PageLoader.graphics);
    }

    /** A tap gives the list the focus and hands it to the row under the point. */
    final void tapAt(int x, int y)
    {
        active = true;
        for (int i = 0; i < rows.size(); i++)
        {
            LabelWidget row = (LabelWidget) rows.elementAt(i);
            if (row.contains(x, y))
            {
                handleItem(row, i == selected ? 0 : 12);
                return;
            }
        }
    }

    final void paint(Graphics g)
    {
        for (int i = position; i < rows.size() && i < position + visibleRows(); i++)
        {
            LabelWidget row = (LabelWidget) rows.elementAt(i);
            LabelWidget.highlighted = active && i == selected;
            row.onUpdate();
        }
        LabelWidget.highlighted = false;
    }
}
