/*
 * Base for on-screen elements: an inclusive rectangle (left..right, top..bottom) plus the owning
 * ErrorCallback, whose position and id anchor the tags built here. The bounds helpers keep right
 * and bottom as last-pixel coordinates, so width is right - left + 1 and height is bottom - top +
 * 1. getMapTag and getElementTag report the element's center relative to its owner. buildRequest
 * uses the current page and the PropertyStore entries to either return request text at once, or
 * hand a filled Pair to a confirmation dialog and return an empty string.
 */
package app.ui;

public class Widget2
{
    byte kind;

    short left;

    int top;

    short right;

    int bottom;

    ErrorCallback owner;

    {
        kind = 0;
    }

    Widget2()
    {
    }

    /**
     * Leaves an empty box: width and height both come out as 0.
     */
    final void clearBounds()
    {
        left = 0;
        top = 0;
        right = -1;
        bottom = -1;
    }

    final void setBoundsFrom(Rect rect)
    {
        left = rect.left;
        top = rect.top;
        right = rect.right;
        bottom = rect.bottom;
    }

    /**
     * Example: setBounds(10, 20, 30, 40) gives right 39 and bottom 59; x and the right edge are
     * narrowed to short.
     */
    final void setBounds(int x, int y, int w, int h)
    {
        left = (short)x;
        top = y;
        right = (short)(left + w - 1);
        bottom = top + h - 1;
    }

    final void setWidth(int newWidth)
    {
        right = (short)(left + newWidth - 1);
    }

    final void setHeight(int newHeight)
    {
        bottom = top + newHeight - 1;
    }

    final int getWidth()
    {
        return right - left + 1;
    }

    final int getHeight()
    {
        return bottom - top + 1;
    }

    void onUpdate()
    {
    }

    void onToggle(boolean isOn)
    {
    }

    boolean handleEvent(int x, int y)
    {
        return false;
    }

    /**
     * Edges are inclusive, so a point on right or bottom counts as inside.
     */
    final boolean contains(int x, int y)
    {
        if (x < left || x > right || y < top || y > bottom)
        {
            return false;
        }
        return true;
    }

    /**
     * Requires owner to be set. Example: left 10 and right 29 give center 19, and with owner.left
     * 5 the x field is 14; y is the vertical center minus TabBar.barHeight and the owner's scroll
     * offset, and that offset drops the bar height when tabMode is non-zero.
     */
    final String getMapTag()
    {
        int scrollY = owner.top - (owner.tabMode == 0 ? 0 : TabBar.barHeight);
        return new StringBuffer().append(PageLoader.buildXyTag()).append("<mc,").append((left + right >> 1) - owner.left)
                .append(",").append((top + bottom >> 1) - TabBar.barHeight - scrollY).append(",").append(owner.left)
                .append(",").append(scrollY).append(",").append(owner.id).append(">\r\n").toString();
    }

    /**
     * Same coordinates as getMapTag, but under the EN tag and without the buildXyTag prefix.
     */
    final String getElementTag()
    {
        int scrollY = owner.top - (owner.tabMode == 0 ? 0 : TabBar.barHeight);
        return new StringBuffer().append("<EN,").append((left + right >> 1) - owner.left).append(",")
                .append((top + bottom >> 1) - TabBar.barHeight - scrollY).append(",").append(owner.left).append(",")
                .append(scrollY).append(",").append(owner.id).append(">\r\n").toString();
    }

    String getLabel()
    {
        if (this instanceof ErrorCallback)
        {
            return ((ErrorCallback)this).getLabel();
        }
        return null;
    }

    /**
     * Returns the request text followed by the map tag, or an empty string when a confirmation
     * dialog is shown instead, with the widget, the filled pair and the request text parked in
     * THJava. busy is set on each call.
     */
    public final String buildRequest(int index, Widget2 source)
    {
        String result = "";
        Pair pair = new Pair("", "", (byte)0);
        StringBuffer request = new StringBuffer();
        HttpTransfer.busy = true;
        // Entries are keyed by the decimal index string; index 0 never looks one up.
        if (index != 0 && !PropertyStore.hasEntry(new StringBuffer().append("").append(index).toString()))
        {
            THJava.newEntry = true;
            // With no stored entry, a dialog is shown only when fillEntry succeeds and both user
            // and password are non-empty.
            if (!PageLoader.currentPage.fillEntry(index, pair, request) || pair.password.equals("")
                    || pair.password.length() <= 0 || pair.user.equals("")
                    || pair.password.length() <= 0)
            {
                // A non-empty password without a usable pair still sets bit 0x800 in the current
                // tab's state.
                if (!pair.password.equals(""))
                {
                    TabManager.tabStates[THJava.currentTab] |= 0x800;
                }
                result = new StringBuffer().append(request.toString()).append(getMapTag()).toString();
            }
            else
            {
                THJava.pendingWidget = source;
                THJava.pendingPair = pair;
                THJava.pendingText = request.toString();
                Dialog2.show(Strings.get(58), Strings.get(256), Strings.get(51), 160, Strings.get(20), 161, THJava.currentTab);
            }
        }
        else
        {
            THJava.newEntry = false;
            // Index 0 skips fillEntry, so its result is the map tag alone.
            if (index != 0 && PageLoader.currentPage.fillEntry(index, pair, request))
            {
                Pair stored;
                // getEntry is non-null here because the outer test found the key. A dialog is
                // offered only when the filled pair differs from the stored one and both parts are
                // non-empty; an unchanged pair is sent straight away.
                if (!(stored = PropertyStore.getEntry(new StringBuffer().append("").append(index).toString())).user
                        .equals(pair.user)
                        || !stored.password.equals(pair.password))
                {
                    if (pair.password.equals("") || pair.password.length() <= 0 || pair.user.equals("")
                            || pair.password.length() <= 0)
                    {
                        result = new StringBuffer().append(request.toString()).append(getMapTag()).toString();
                    }
                    else
                    {
                        THJava.pendingWidget = source;
                        THJava.pendingPair = pair;
                        THJava.pendingText = request.toString();
                        Dialog2.show(Strings.get(58), Strings.get(259), Strings.get(260), 160,
                                Strings.get(20), 161, THJava.currentTab);
                    }
                }
                else
                {
                    result = new StringBuffer().append(request.toString()).append(getMapTag()).toString();
                }
            }
            else
            {
                result = new StringBuffer().append(request.toString()).append(getMapTag()).toString();
            }
        }
        return result;
    }
}
