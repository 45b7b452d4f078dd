package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The list screen of the start tab: one LabelWidget row per bookmark, history entry, saved page
 * or web-app widget (itemType), filtered by the typed text. Choosing a row opens it.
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
    /** 1 while the rows are being rearranged. */
    int mode;
    /** Item being moved while mode is 1. */
    ContentItem pendingItem;

    /** First row shown. */
    int position;

    private Vector rows = new Vector();
    private Vector shown = new Vector();

    BookmarkListScreen(int x, int y, int width, int height, int itemType, ErrorCallback frame)
    {
        setBounds(x, y, width, height);
        posX = x;
        posY = y;
        this.itemType = itemType;
        owner = frame;
        current = this;
        fill();
    }

    final int width()
    {
        return getWidth2();
    }

    final int height()
    {
        return getHeight2();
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
        Vector store = itemType == 10 ? PageLoader.store.history : PageLoader.store.favorites;
        for (int i = 0; i < store.size(); i++)
        {
            items.addElement(store.elementAt(i));
        }
        return items;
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

    /** Builds one row per item that passes the filter. */
    private void fill()
    {
        rows.removeAllElements();
        shown.removeAllElements();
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
            LabelWidget row = new LabelWidget(left, y, getWidth2(), rowHeight, this, owner, item.url,
                    new ByteText(title), THJava.instance.getCanvas().favIcon, true, false);
            row.kind = 1;
            row.attachment = item;
            row.listener = this;
            rows.addElement(row);
            shown.addElement(item);
            y += rowHeight;
        }
        position = Math.max(Math.min(position, rows.size() - visibleRows()), 0);
        place();
        if (selected >= rows.size())
        {
            selected = Math.max(rows.size() - 1, 0);
        }
        dirty = false;
    }

    private int rowHeight()
    {
        return SoftKeyBar.smallFont.getHeight() + 4;
    }

    private int visibleRows()
    {
        return Math.max(getHeight2() / rowHeight(), 1);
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

    /** Moves the rows one up (1) or down (6); false when the list cannot move that way. */
    final boolean scroll(int direction)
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
        return true;
    }

    /** Reads the rows of the current screen again. */
    static void reload()
    {
        if (current != null)
        {
            current.fill();
            THJava.instance.getCanvas().repaint();
        }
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
            THJava.instance.getCanvas().repaint();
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
                pendingItem = pendingItem == null ? item : null;
            }
            else if (itemType == 2)
            {
                // A saved page is a file.
                FileTask.selected = PageStore.savedPages.indexOf(item.title) / 3;
                FileTask.setPath(item.url);
                new Thread(new FileTask(2, (byte) 0, THJava.currentTab)).start();
            }
            else if (item.url != null && item.url.length() > 0)
            {
                THJava.openUrl(THJava.currentTab, PageLoader.buildXyTag() + HttpTransfer.wrapUrl(item.url));
            }
        }
        THJava.instance.getCanvas().repaint();
    }

    public final void handleEvent(Widget2 widget, int action)
    {
        handleItem(widget, action);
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
            row.drawTo(g);
        }
        LabelWidget.highlighted = false;
    }
}
