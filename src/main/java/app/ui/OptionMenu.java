package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * An options-menu panel over the soft-key bar: a column of ListItem rows, one of them selected.
 * A row with a submenu opens it as the next panel in SoftKeyBar's chain.
 */
public final class OptionMenu
{
    /** Row height, set from the bar font. */
    static int itemHeight;

    /** The submenu panel painted over this one, or null. */
    OptionMenu next;
    /** First row shown. */
    int offset;
    /** Draws the labels when set; otherwise the bar's font does. */
    Codec textCodec;
    /** Row range and selected row: this panel itself. */
    OptionMenu model;
    int first;
    int last;
    int cursor;

    private ListItem[] items;
    private int x;
    /** Bottom edge for a panel over the bar; a submenu is placed beside its parent's row. */
    private int y;
    private boolean submenu;
    private int top;
    private int width;
    private int rows;
    /** Row under the last press, -1 when the press was outside. */
    private int pressedRow = -1;

    OptionMenu(int slots, int x, int y, boolean submenu)
    {
        items = new ListItem[slots];
        this.x = x;
        this.y = y;
        this.submenu = submenu;
        model = this;
        first = 0;
        last = slots - 1;
        itemHeight = SoftKeyBar.smallFont.getHeight() + 4;
    }

    final ListItem addItem(int id, ByteText label, int slot, OptionMenu sub)
    {
        ListItem item = new ListItem(id, label, ' ', null, sub, null, false, 0);
        items[slot] = item;
        return item;
    }

    final ListItem addItem(int id, String label, int slot, OptionMenu sub)
    {
        return addItem(id, new ByteText(label), slot, sub);
    }

    /** Puts a ready row (e.g. one with a bookmark target) at slot. */
    final void addItem(ListItem item, int slot)
    {
        items[slot] = item;
    }

    /** Moves the cursor to row and scrolls the panel so that row shows. */
    final void scrollTo(OptionMenu model, int row)
    {
        model.cursor = row;
        if (row < offset)
        {
            offset = row;
        }
        else if (rows > 0 && row >= offset + rows)
        {
            offset = row - rows + 1;
        }
    }

    /** The selected row's item. */
    final ListItem selectedItem()
    {
        return items[cursor];
    }

    /** Places the panel: over the bar at x, or beside the parent's selected row for a submenu. */
    private void layout(OptionMenu parent)
    {
        int screenWidth = SoftKeyBar.screenWidth;
        width = Math.max(screenWidth * 5 / 8, 100);
        width = Math.min(width, screenWidth - 4);
        int bottom = y;
        if (submenu && parent != null)
        {
            bottom = parent.top + (parent.cursor - parent.offset + 1) * itemHeight + 2;
            x = Math.min(parent.x + 16, screenWidth - width - 2);
        }
        int maxRows = Math.max((SoftKeyBar.barBaseY - TabBar.barHeight - 4) / itemHeight, 1);
        rows = Math.min(items.length, maxRows);
        top = bottom - rows * itemHeight - 4;
        if (top < TabBar.barHeight)
        {
            top = TabBar.barHeight;
        }
        if (x + width > screenWidth)
        {
            x = Math.max(screenWidth - width, 0);
        }
        scrollTo(this, cursor);
    }

    final void paint(Graphics g)
    {
        OptionMenu parent = null;
        for (OptionMenu panel = SoftKeyBar.rootPanel; panel != null && panel != this; panel = panel.next)
        {
            parent = panel;
        }
        layout(parent);
        int height = rows * itemHeight + 4;
        g.setColor(9418123);
        g.fillRect(x + 3, top + 3, width, height);
        g.setColor(16777215);
        g.fillRect(x, top, width, height);
        g.setColor(0);
        g.drawRect(x, top, width, height);
        g.setFont(SoftKeyBar.smallFont);
        for (int i = offset; i < offset + rows && i < items.length; i++)
        {
            if (items[i] != null)
            {
                items[i].drawItem(x + 2, top + 2 + (i - offset) * itemHeight + 2, width - 4, i == cursor, g, width - 4);
            }
        }
    }

    /** Keys are game actions or digit codes: 2/8 move, 5/6 and fire act, 4/left closes a submenu. */
    final boolean handleKey(int key)
    {
        switch (key)
        {
            case 1:
            case 50:
                scrollTo(this, cursor > 0 ? cursor - 1 : items.length - 1);
                return true;
            case 6:
            case 56:
                scrollTo(this, cursor < items.length - 1 ? cursor + 1 : 0);
                return true;
            case 2:
            case 52:
                if (SoftKeyBar.rootPanel != this && SoftKeyBar.rootPanel != null)
                {
                    SoftKeyBar.rootPanel.next = null;
                    SoftKeyBar.activePanel = SoftKeyBar.rootPanel;
                }
                return true;
            case 5:
            case 54:
                if (items[cursor] != null)
                {
                    items[cursor].onKey(5);
                }
                return true;
            case 8:
            case 53:
                if (items[cursor] != null)
                {
                    items[cursor].onKey(8);
                }
                return true;
            default:
                return false;
        }
    }

    private int rowAt(int px, int py)
    {
        if (px < x || px > x + width || py < top + 2 || py >= top + 2 + rows * itemHeight)
        {
            return -1;
        }
        return offset + (py - top - 2) / itemHeight;
    }

    /** A press on a row selects it and makes this the active panel. */
    final boolean pointerPressed(int px, int py)
    {
        int row = rowAt(px, py);
        if (row < 0 || row >= items.length)
        {
            return false;
        }
        scrollTo(this, row);
        SoftKeyBar.activePanel = this;
        return true;
    }

    /** Press selects the row; release on the pressed row runs it. */
    final boolean pointerEvent(int px, int py, boolean released)
    {
        int row = rowAt(px, py);
        if (!released)
        {
            pressedRow = row;
            return pointerPressed(px, py);
        }
        if (row >= 0 && row < items.length && row == pressedRow && items[row] != null)
        {
            pressedRow = -1;
            items[row].onKey(8);
            THJava.instance.getCanvas().repaint();
            return true;
        }
        pressedRow = -1;
        return false;
    }
}
