package app.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a display tree as a chain of ErrorCallback nodes ordered by depth, plus a cache of
 * CachedImage entries.
 */
public final class Surface {
    /**
     * head is the depth-0 node and tail is the node inserted last. findNode and insert walk from
     * tail through next() to reach shallower nodes.
     */
    public ErrorCallback head;
    public ErrorCallback tail;
    private Vector images;
    public Vector pending;
    public Vector children;
    String name;
    String title = null;
    /** The page's icon, image file bytes (null = none). */
    byte[] iconData = null;
    Rect clip;
    public Rect viewport;
    public int pageWidth;
    public byte type = 0;
    public byte mode = 0;
    public boolean locked = false;
    public int step = 1;
    public long lastTouch = 0L;
    public int pageHeight;
    public boolean visible = false;
    private boolean barTakenOff = false;
    public LabelWidget activeItem = null;
    /** Check boxes and radio buttons, for the radio groups. */
    Vector checkBoxes = new Vector();
    /** Link index (decimal) to the element carrying the link. */
    Hashtable links = new Hashtable();
    /** The form text fields in document order. */
    Vector fields = new Vector();
    /** Address of the page, UTF-8 (page info). */
    byte[] location;
    /** The page came from a saved file. */
    boolean local;
    /** Bytes the page was read from. */
    long savedSize;
    /** The element that had the cursor when the page was last shown. */
    Widget2 focus;

    Surface(byte type) {
        this.type = type;
        images = new Vector();
        pending = new Vector();
        children = new Vector();

        // Stays 200x200 until setRegion runs.
        viewport = new Rect(0, 0, 200, 200);
        clip = new Rect();
    }

    final void setClip(int x, int y, int width, int height) {
        clip.set(x, y, width, height);
    }

    /**
     * An OutOfMemoryError while releasing is reported through THJava.showError; other exceptions
     * are ignored.
     */
    final void compact() {
        images.trimToSize();
        pending.trimToSize();

        try {
            if (head != null) {
                head.release();
            }
        } catch (OutOfMemoryError e) {
            THJava.showError(THJava.outOfMemory, null);
        } catch (Exception e) {
        }
    }

    final void addImage(CachedImage img) {
        images.addElement(img);
    }

    public final void tapAt(int x, int y) {
        if (head != null) {
            head.handleEvent(x, y);
        }
    }

    /**
     * Only entries that also hold raw data lose their Image; Image-only entries keep it.
     */
    final void releaseImages() {
        int i = 0;
        int n = images.size();

        while (i < n) {
            CachedImage entry = (CachedImage) images.elementAt(i);
            if (entry.image != null && entry.data != null) {
                entry.image = null;
            }

            i++;
        }
    }

    /**
     * Needs a non-null head, and every element must be a Widget2. Widens pageWidth to the rightmost
     * edge past the page width and keeps the scrollbar proportional: scroll 120 at pageWidth 240
     * becomes 60 at 480.
     */
    final void updateMaxWidth() {
        int w = THJava.instance.getCanvas().viewWidth;
        int n = head.elements.size();
        TriangleMarker triMarker = null;

        for (int i = 0; i < n; i++) {
            if (triMarker == null &&
                    (head.elements.elementAt(i) instanceof TriangleMarker)) {
                triMarker = (TriangleMarker) head.elements.elementAt(i);
            }
            if (((Widget2) head.elements.elementAt(i)).right > w) {
                w = ((Widget2) head.elements.elementAt(i)).right;
            }
        }

        if (w > THJava.instance.getCanvas().viewWidth) {
            int scrollPos = pageWidth;
            pageWidth = w;
            head.scale = pageWidth;

            if (triMarker != null) {
                triMarker.setWidth(pageWidth);
            }

            Panel scrollbar = (head.depth > 0) ? head.widthPanel
                    : GameCanvas.hScrollBar;
            if (scrollbar != null) {
                scrollbar.setPosition(scrollbar.getScroll() * scrollPos / pageWidth);
            }
        }
    }

    /**
     * height must be non-zero, since the scroll position is divided by it. Only the first
     * TriangleMarker is updated. Scroll 60 at height 200 becomes 30 at height 400.
     */
    final void setPageHeight(int height) {
        int old = pageHeight;
        pageHeight = height;
        head.zoom = pageHeight;
        int i = 0;
        int n = head.elements.size();

        while (i < n) {
            if (head.elements.elementAt(i) instanceof TriangleMarker) {
                ((TriangleMarker) head.elements.elementAt(i)).setHeight(pageHeight);
                break;
            }

            i++;
        }

        Panel scrollbar = head.depth > 0 ? head.zoomPanel
                : GameCanvas.vScrollBar;
        if (scrollbar != null) {
            scrollbar.setPosition(scrollbar.getScroll() * old / pageHeight);
        }
    }

    /**
     * Evicts from the end of images until availableMemory reaches target or the cache is empty.
     * Garbage is collected whenever the remaining count is a multiple of 5, and once at the end.
     * An exception stops eviction early.
     */
    final void freeMemory(int target) {
        try {
            int n = images.size();

            while (THJava.availableMemory() < target &&
                    n > 0) {
                if (n % 5 == 0) {
                    System.gc();
                }

                CachedImage entry = (CachedImage) images.elementAt(--n);
                entry.image = null;
                entry.data = null;
                images.removeElementAt(n);
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Linear scan that stops at the first null or key-0 entry, so entries after an
     * Image-constructed one are never found.
     */
    final CachedImage findImage(long key) {
        int i = 0;
        int n = images.size();

        while (i < n) {
            CachedImage entry = (CachedImage) images.elementAt(i);
            if (entry == null || entry.key == 0L) {
                break;
            }
            if (entry.key == key) {
                return entry;
            }
            i++;
        }

        return null;
    }

    /**
     * Returns the nearest node before tail that is shallower than depth. Depth 0 gives null, and
     * any depth beyond tail gives tail.
     */
    final ErrorCallback findNode(int depth) {
        if (depth == 0) {
            return null;
        }

        if (depth > tail.depth) {
            return tail;
        }

        ErrorCallback n = tail;

        while (n.depth >= depth) {
            n = n.parentFrame();
        }

        return n;
    }

    /**
     * Non-node widgets attach to tail. A depth-0 node restarts the chain, and a deeper node
     * becomes tail's child. Otherwise the parent is the nearest shallower node. tail always
     * becomes the new node.
     */
    final void insert(Widget2 item) {
        if (!(item instanceof ErrorCallback)) {
            tail.addChild(item);
            tail.addFocusable(item);
            return;
        }

        ErrorCallback node = (ErrorCallback) item;
        if (node.depth == 0) {
            head = node;
            tail = node;
            return;
        }

        if (node.depth > tail.depth) {
            tail.addChild(item);
            tail.addFrame(item);
            node.linkTo(tail);
            tail = node;
            return;
        }

        ErrorCallback base = tail;

        // tail itself is skipped because it is at least as deep as node.
        do {
            base = base.parentFrame();
        } while (base.depth >= node.depth);

        base.addChild(item);
        base.addFrame(item);
        node.linkTo(base);
        tail = node;
    }

    /**
     * paused stays true for the whole update. While dragging in layout mode 0, only
     * onToggle(false) runs instead of onUpdate.
     */
    final void redraw() {
        GameCanvas.paused = true;
        GameCanvas.dirty = false;

        if (head != null) {
            // The page image ends at row pageRegionHeight: the overview strip below it is not drawn over.
            PageLoader.saveClip();
            PageLoader.graphics.clipRect(0, 0, THJava.instance.getCanvas().pageRegionWidth, THJava.instance.getCanvas().pageRegionHeight);
            if (!GameCanvas.dragging ||
                    THJava.instance.getCanvas().activeSide != 0) {
                if (head != null) {
                    head.onUpdate();
                }
            } else {
                head.onToggle(false);
            }
            PageLoader.restoreClip();

            setClip(0, 0, THJava.instance.getCanvas().pageRegionWidth, THJava.instance.getCanvas().pageRegionHeight);
        }

        GameCanvas.paused = false;
    }

    public final void setName(String name) {
        this.name = name;
        this.location = Codec.encode(name);
    }

    public final String getName() {
        return name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        if (title == null) {
            return "";
        }
        return title;
    }

    final void setRegion(int x, int y, int w, int h) {
        if (head != null) {
            // Shift down by the tab bar height when the layout mode is non-zero
            // and bit 0 of the current tab's state is clear
            if (THJava.instance.getCanvas().activeSide != 0 && (TabManager.tabStates[THJava.currentTab] & 0x0001) == 0) {
                head.setRegion(x, y + TabBar.barHeight, w, h);
            } else {
                head.setRegion(x, y, w, h);
            }
        }
        // Uses the same condition as above, so the viewport and head stay aligned.
        if (THJava.instance.getCanvas().activeSide != 0 && (TabManager.tabStates[THJava.currentTab] & 0x0001) == 0) {
            viewport.set(x, y + TabBar.barHeight, w, h);
        } else {
            viewport.set(x, y, w, h);
        }
    }

    /**
     * barTakenOff records whether barHeight + 2 has been taken off pageHeight, so repeated calls apply
     * it once. With barHeight 20, 100 becomes 78 and returns to 100 in layout mode 0.
     */
    final void adjustForTabBar() {
        if (THJava.instance.getCanvas().activeSide == 0) {
            if (barTakenOff) {
                pageHeight += TabBar.barHeight + 2;
                barTakenOff = false;
            }
        } else if (!barTakenOff) {
            pageHeight -= TabBar.barHeight + 2;
            barTakenOff = true;
        }
    }

    /**
     * toggle picks onToggle(state) over onUpdate; nothing happens without a head.
     */
    public final void refresh(boolean toggle, boolean state) {
        if (head != null) {
            GameCanvas.paused = true;
            GameCanvas.dirty = false;

            if (toggle) {
                head.onToggle(state);
            } else {
                head.onUpdate();
            }

            setClip(0, 0, THJava.instance.getCanvas().pageRegionWidth, THJava.instance.getCanvas().pageRegionHeight);

            GameCanvas.paused = false;
        }
    }

    /** Size of the page for page info ("n B"), or null when not known. */
    final String getSubtitle() {
        return savedSize > 0 ? savedSize + " B" : null;
    }

    /** All text of the page, lines in document order. */
    final String getText() {
        StringBuffer sb = new StringBuffer();
        if (head != null) {
            appendText(head, sb);
        }
        return sb.toString();
    }

    private static void appendText(ErrorCallback frame, StringBuffer sb) {
        int n = frame.elements.size();
        for (int i = 0; i < n; i++) {
            Object o = frame.elements.elementAt(i);
            if (o instanceof TextItem) {
                String t = Codec.decode(((TextItem) o).chars);
                int zero = t.indexOf(0);
                sb.append(zero >= 0 ? t.substring(0, zero) : t).append(' ');
            } else if (o instanceof ErrorCallback) {
                appendText((ErrorCallback) o, sb);
            }
        }
    }

    /** Clears the find-in-page marks and draws the page again. */
    final void restore() {
        if (head != null) {
            clearMarks(head);
            redraw();
        }
    }

    private static void clearMarks(ErrorCallback frame) {
        int n = frame.elements.size();
        for (int i = 0; i < n; i++) {
            Object o = frame.elements.elementAt(i);
            if (o instanceof TextItem) {
                ((TextItem) o).selection = 0;
            } else if (o instanceof ErrorCallback) {
                clearMarks((ErrorCallback) o);
            }
        }
    }

    /**
     * A password field of a form whose login was saved (PropertyStore, keyed by the form's id)
     * gets the saved password back, and the text field before it in the form the saved user, as
     * fillEntry pairs them.
     */
    final void restoreEntry(Container field) {
        Pair pair = PropertyStore.getEntry("" + field.formId);
        if (field.type != 5 || field.formId == 0 || pair == null) {
            return;
        }
        field.data = Codec.encode(pair.password);
        for (int i = fields.size() - 1; i >= 0; i--) {
            Container before = (Container) fields.elementAt(i);
            if (before != field && before.formId == field.formId && before.type != 5) {
                before.data = Codec.encode(pair.user);
                return;
            }
        }
    }

    /**
     * Puts into request, for every text field of form index, its map tag and <tf,...>; a text
     * field followed by a password field gives pair its user and password. True when the form
     * has a password field.
     */
    final boolean fillEntry(int index, Pair pair, StringBuffer request) {
        boolean login = false;
        String lastText = "";
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            Container field = (Container) fields.elementAt(i);
            if (field.formId != index) {
                continue;
            }
            String text = field.data == null ? "" : Codec.decode(field.data);
            // a text area's text holds the wrap marks TextInput put in
            if (field.type == 7) {
                text = ByteCodec.formatSeparated(text, '\t').toString();
            }
            request.append(field.getMapTag()).append("<tf,").append(Integer.toHexString(text.length()))
                    .append(",").append(text).append(">\r\n");
            if (field.type == 5) {
                login = true;
                pair.user = lastText;
                pair.password = text;
            } else {
                lastText = text;
            }
        }
        return login;
    }
}
