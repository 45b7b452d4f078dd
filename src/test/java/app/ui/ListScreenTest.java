/*
 * Drives the running browser through Host to show list views of favourites, history and saved
 * pages by action number, moves the selection with raw key codes or a tap, and checks what the
 * list, the page store and the shown page hold afterwards. Tests first open pages from the test
 * web server so history has entries, and settle is called after each key so the next one reaches a
 * drawn page. tearDown leaves any list still shown with action 2, so the next test starts on a
 * page.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The list screen (BookmarkListScreen) in the running browser: bookmarks, history and saved pages
 * shown as a list page of the tab, chosen with the keys or a tap (the widgets page: WidgetTest).
 */
public class ListScreenTest {
    /**
     * Raw key codes handed to Host.key: the list takes -2 as a step down and -5 as a choice of the
     * selected row.
     */
    private static final int DOWN = -2;
    private static final int FIRE = -5;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Host.start only waits for a user id to exist; this also waits until it is not the text
        // "null", a page is shown and no request is busy, since every test starts from a loaded
        // page.
        assertTrue(Host.waitFor(() -> THJava.tabBar != null && THJava.instance.userId != null
                && !"null".equals(THJava.instance.userId) && Host.page() != null && !HttpTransfer.busy, 30000));
    }

    @After
    public void tearDown() {
        // Action 2 is the right soft key's action while the list shows (see
        // historyRowIsDeletedAndBackShowsThePageAgain); a failed test would otherwise leave the
        // list over the next test's page.
        if (BookmarkListScreen.shown()) {
            THJava.instance.runAction(THJava.currentTab, 2);
        }
    }

    private static void open(String path, final String title) throws InterruptedException {
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url(path)));
        assertTrue(String.valueOf(Host.title()), Host.waitFor(() -> title.equals(Host.title()), 30000));
        // The title can appear before the request ends; mode 0, no busy flag and no connection
        // left for the tab mark the load as over, and the 300 ms pause gives the canvas time after
        // that.
        assertTrue(Host.waitFor(() -> GameCanvas.mode == 0 && !HttpTransfer.busy
                && HttpTransfer.activeConns[THJava.currentTab] == null, 30000));
        Thread.sleep(300);
    }

    /** Keys and taps reach the page once the canvas has drawn it. */
    private static void settle() throws InterruptedException {
        assertTrue(Host.waitFor(() -> !Host.canvas().busy && !Host.canvas().drawing && !HttpTransfer.busy, 10000));
        Thread.sleep(100);
    }

    /** The list is the shown page, a view page on a list tab. */
    private static void assertListShown(int itemType) throws InterruptedException {
        settle();
        // Page type 2 and bit 0 of the tab's state together mark a list view; leaving the list
        // clears that bit again, as the history test below waits for.
        assertTrue(BookmarkListScreen.shown());
        assertEquals(itemType, BookmarkListScreen.current.itemType);
        assertEquals(2, Host.page().type);
        assertEquals(1, TabManager.tabStates[THJava.currentTab] & 1);
    }

    @Test
    public void bookmarkChosenWithDownAndFireOpens() throws Exception {
        open("/web/index.html", "Test index");
        String url = Host.web.url("/web/page2.html");
        // addFavorite appends, so the new bookmark is the last row; the test relies on the list
        // showing favourites in store order with row 0 selected on open.
        PageLoader.store.addFavorite("Second", url, null, null);
        THJava.instance.runAction(THJava.currentTab, 230);
        assertListShown(1);
        // With three stored favourites row is 2, so two DOWN presses, each followed by settle,
        // reach the new bookmark.
        int row = PageLoader.store.favorites.size() - 1;
        for (int i = 0; i < row; i++) {
            Host.key(DOWN);
            settle();
        }
        assertEquals(url, BookmarkListScreen.selectedItem().url);
        Host.key(FIRE);
        assertTrue(String.valueOf(Host.title()), Host.waitFor(() -> "Second page".equals(Host.title()), 30000));
        assertFalse(BookmarkListScreen.shown());
    }

    @Test
    public void historyRowIsDeletedAndBackShowsThePageAgain() throws Exception {
        open("/web/page2.html", "Second page");
        open("/web/index.html", "Test index");
        // Kept to check that leaving the list brings back this same Surface object, not a reloaded
        // page.
        Surface before = Host.page();
        THJava.instance.runAction(THJava.currentTab, 232);
        assertListShown(10);
        int count = PageLoader.store.history.size();
        ContentItem first = BookmarkListScreen.selectedItem();
        // The first history entry is the row selected on open, so action 125 below removes exactly
        // it and the size drops by one.
        assertSame(PageLoader.store.history.elementAt(0), first);
        THJava.instance.runAction(THJava.currentTab, 125);
        assertEquals(count - 1, PageLoader.store.history.size());
        assertFalse(PageLoader.store.history.contains(first));
        assertEquals(2, SoftKeyBar.instance.getAction(1));
        Host.key(SoftKeyBar.rightSoftKey);
        // the list lets go first, then the tab's page comes back and its list bit goes
        assertTrue(Host.waitFor(() -> !BookmarkListScreen.shown() && (TabManager.tabStates[THJava.currentTab] & 1) == 0, 5000));
        assertSame(before, Host.page());
    }

    @Test
    public void tapOnAHistoryRowOpensIt() throws Exception {
        open("/web/page2.html", "Second page");
        open("/web/index.html", "Test index");
        THJava.instance.runAction(THJava.currentTab, 232);
        assertListShown(10);
        String url = Host.web.url("/web/page2.html");
        LabelWidget row = null;
        for (int i = 0; i < BookmarkListScreen.current.rows.size(); i++) {
            LabelWidget r = (LabelWidget) BookmarkListScreen.current.rows.elementAt(i);
            if (url.equals(r.attachment.url)) {
                row = r;
                break;
            }
        }
        GameCanvas c = Host.canvas();
        // Row coordinates are page coordinates: subtracting the frame offset and the canvas scroll
        // gives screen coordinates, and the 4 and 2 pixel inset lands inside the row's box, which
        // must lie within the view for the tap to reach it.
        assertTrue(row.top >= 0 && row.bottom < c.viewHeight);
        Host.tap(row.left - row.owner.getOffsetX() - c.scrollX + 4, row.top - row.owner.getOffsetY() - c.scrollY + 2);
        assertTrue(String.valueOf(Host.title()), Host.waitFor(() -> "Second page".equals(Host.title()), 30000));
    }

    @Test
    public void historyOpenedByATapOnTheMenuRowDrawsItsRowsAndTakesDownAndFire() throws Exception {
        open("/web/page2.html", "Second page");
        open("/web/form.html", "Form page");
        // The query repeats line& 60 times, giving the echo page a long body before the view is
        // scrolled to y 300.
        open("/echo?" + "line&".repeat(60), "Echo");
        // opened from a page scrolled down: the list shows from its top
        Host.canvas().scrollTo(0, 300);
        THJava.instance.runAction(THJava.currentTab, 164);
        OptionMenu menu = SoftKeyBar.activePanel;
        // The menu is painted once into an offscreen image so its rows have positions;
        // pointerPressed is then probed from just above the bar upward until it lands on the row
        // whose private itemId, read by reflection, is 232.
        SoftKeyBar.instance.paint(javax.microedition.lcdui.Image.createImage(SoftKeyBar.screenWidth,
                SoftKeyBar.barBaseY + SoftKeyBar.barHeight).getGraphics());
        Field id = ListItem.class.getDeclaredField("itemId");
        id.setAccessible(true);
        int y = SoftKeyBar.barY - 1;
        while (!(menu.pointerPressed(10, y) && id.getInt(menu.selectedItem()) == 232)) {
            y--;
        }
        // the release runs the row and is no tap on the list: the first row keeps the focus
        Host.tap(10, y);
        assertListShown(10);
        // Although the page underneath was scrolled to 300, the list starts at its top: page
        // offset plus scroll is 0 and the first row sits below the tab bar.
        assertEquals(0, Host.canvas().pageOffsetY + Host.canvas().scrollY);
        assertTrue(((LabelWidget) BookmarkListScreen.current.rows.elementAt(0)).top >= TabBar.barHeight);
        // the third row's band shows its (black) text
        LabelWidget row = (LabelWidget) BookmarkListScreen.current.rows.elementAt(2);
        Host.canvas().repaint();
        Host.canvas().serviceRepaints();
        // The row's band is converted to screen rows; Host.screen drops alpha, so any pixel
        // exactly 0 is black text drawn in that band.
        int[] band = Host.screen(row.top - row.owner.getOffsetY() - Host.canvas().scrollY, row.getHeight());
        boolean drawn = false;
        for (int i = 0; i < band.length; i++) {
            drawn |= band[i] == 0;
        }
        assertTrue(drawn);
        // History element 1 is expected on the second row, which one DOWN from the first row
        // selects.
        final String url = ((ContentItem) PageLoader.store.history.elementAt(1)).url;
        Host.key(DOWN);
        settle();
        Host.key(FIRE);
        assertTrue(Host.waitFor(() -> url.equals(ByteCodec.toText(Host.page().location, false)), 30000));
    }

    @Test
    public void savedPageRowIsDeletedThroughTheList() throws Exception {
        // A saved page takes three slots in PageStore.savedPages, a title, a path and a third
        // element, here null; the entry is appended after any existing ones.
        PageStore.savedPages.addElement("Gone");
        PageStore.savedPages.addElement("/c/gone.blt");
        PageStore.savedPages.addElement(null);
        THJava.instance.runAction(THJava.currentTab, 233);
        assertListShown(2);
        final int pages = PageStore.savedPages.size();
        // DOWN is pressed until the selection reaches the added title, whatever rows come before
        // it.
        while (!"Gone".equals(BookmarkListScreen.selectedItem().title)) {
            Host.key(DOWN);
            settle();
        }
        THJava.instance.runAction(THJava.currentTab, 125);
        // Deleting the row removes all three slots, so the size drops by 3, and the list stays
        // shown afterwards.
        assertTrue(Host.waitFor(() -> PageStore.savedPages.size() == pages - 3, 10000));
        assertFalse(PageStore.savedPages.contains("Gone"));
        assertTrue(BookmarkListScreen.shown());
    }

    @Test
    public void savedPageIsRenamedFromTheList() throws Exception {
        PageStore.savedPages.addElement("Old name");
        PageStore.savedPages.addElement("/c/old.blt");
        PageStore.savedPages.addElement(null);
        try {
            THJava.instance.runAction(THJava.currentTab, 233);
            assertListShown(2);
            while (!"Old name".equals(BookmarkListScreen.selectedItem().title)) {
                Host.key(DOWN);
                settle();
            }
            THJava.instance.runAction(THJava.currentTab, 129);
            // Rename shows an LCDUI TextBox holding the current title; the test writes the new
            // name and calls the editor's primary command itself, reading the box's listener and
            // that command from private fields by reflection, instead of pressing a key in the
            // box.
            final Display display = Display.getDisplay(THJava.instance);
            assertTrue(Host.waitFor(() -> display.getCurrent() instanceof TextBox, 5000));
            TextBox box = (TextBox) display.getCurrent();
            assertEquals("Old name", box.getString());
            Field listener = Displayable.class.getDeclaredField("listener");
            listener.setAccessible(true);
            TextEditor editor = (TextEditor) listener.get(box);
            Field primary = TextEditor.class.getDeclaredField("primaryCommand");
            primary.setAccessible(true);
            box.setString("New name");
            editor.commandAction((Command) primary.get(editor), box);
            assertEquals("New name", BookmarkListScreen.selectedItem().title);
        } finally {
            // The path is the second slot, so the title sits at at - 1; removing index at - 1
            // three times shifts each following slot into it. With the title at 4 and the path at
            // 5, indices 4, 4 and 4 remove title, path and the null. at > 0 skips this when
            // indexOf finds no path and gives -1.
            int at = PageStore.savedPages.indexOf("/c/old.blt");
            for (int i = 0; at > 0 && i < 3; i++) {
                PageStore.savedPages.removeElementAt(at - 1);
            }
        }
    }
}
