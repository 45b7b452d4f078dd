/*
 * Tests tabs through the running MIDlet: adding and closing, taps and keys on the tab bar,
 * switching between tabs, going back in a tab's kept pages, the sorted chain of kept nodes, and
 * the progress bar. Tests add tabs through action 188 or TabManager.openTab and switch with
 * switchTab or input. Setup records the tab shown at start. Teardown closes every other tab and
 * shows that first tab again, so each test starts with a single tab.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tabs: new, close, switch, the kept history and the progress bar, through the running MIDlet. */
public class TabsTest {
    /**
     * The tab current when the test began; teardown returns to it.
     */
    private int first;

    @Before
    public void setUp() throws Exception {
        Host.start();
        first = THJava.currentTab;
    }

    @After
    public void tearDown() {
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        // Back to the one tab the other tests expect.
        while (THJava.tabCount > 1) {
            // Closes the current tab unless it is the first one; otherwise it closes the tab after
            // the first.
            int other = THJava.currentTab != first ? THJava.currentTab : TabManager.getNextTab(first);
            // A next tab at maxTabs or above means there is none, so the tab before the first is
            // closed instead.
            if (other >= THJava.maxTabs) {
                other = TabManager.getPreviousTab(first);
            }
            TabManager.closeTab(other);
        }
        if (THJava.currentTab != first) {
            THJava.openTab(THJava.currentTab, first);
        }
    }

    /** A node holding a blank page, as a loaded page would leave it in the tab's history. */
    private static TabManager node(int tab, int id) {
        // The node gets a blank page as its view and goes into the tab's chain under the given id.
        TabManager node = new TabManager();
        node.nodeId = id;
        node.view = PageLoader.createBlankPage();
        TabManager.insertNode(tab, id, node);
        return node;
    }

    @Test
    public void newTabGoesLastAndIsShownAndCloseUnlinksIt() {
        int count = THJava.tabCount;
        // Action 188 is expected to add a tab, make it current and link it straight after the
        // first.
        THJava.instance.runAction(first, 188);
        int added = THJava.currentTab;
        assertEquals(count + 1, THJava.tabCount);
        assertTrue(added != first);
        // The new tab has state bit 4 set, the same bit an emptied chain leaves set further down.
        assertEquals(4, TabManager.tabStates[added] & 4);
        assertEquals(added, TabManager.getNextTab(first));
        assertEquals(first, TabManager.getPreviousTab(added));

        // Action 189 closes the tab: the count drops, the first tab is shown again and the closed
        // tab's packed slot is 0.
        THJava.instance.runAction(added, 189);
        assertEquals(count, THJava.tabCount);
        assertEquals(first, THJava.currentTab);
        assertEquals(0, TabManager.tabPacked[added]);
        // A next tab above maxTabs means the first tab now has no successor.
        assertTrue(TabManager.getNextTab(first) > THJava.maxTabs);
    }

    /** Opens a page far taller than the screen in tab, shown, and scrolls it 300 px down. */
    private static void openLongPageScrolled(int tab) throws Exception {
        StringBuilder q = new StringBuilder("/echo?");
        // Sixty query fields make the echo page far taller than the screen.
        for (int i = 0; i < 60; i++) {
            q.append("line").append(i).append('&');
        }
        THJava.openUrl(tab, HttpTransfer.wrapUrl(Host.web.url(q.toString())));
        assertTrue(Host.waitFor(() -> "Echo".equals(Host.title()), 30000));
        // The page must be idle before scrolling, or the scroll could land on a page still being
        // laid out.
        assertTrue(Host.idle());
        Host.canvas().scrollTo(0, 300);
    }

    @Test
    public void aNewTabShowsItsBlankPageAtOnce() throws Exception {
        openLongPageScrolled(first);
        THJava.instance.runAction(first, 188);
        // The repaint is serviced at once, so the check below sees the first frame drawn after the
        // tab was added.
        Host.canvas().serviceRepaints();
        // no text of the previous tab's page shows between the bars (the cursor aside)
        GameCanvas c = Host.canvas();
        // The screen band between the tab bar and the soft key bar, read row by row.
        int[] shown = Host.screen(TabBar.barHeight, SoftKeyBar.barY - TabBar.barHeight);
        for (int i = 0; i < shown.length; i++) {
            // Index to position: with a width of 240, index 500 is x 20 and y two rows below the
            // tab bar.
            int x = i % c.getWidth();
            int y = TabBar.barHeight + i / c.getWidth();
            // The cursor box covers 11 by 14 pixels from cursorX and cursorY, edges included.
            boolean cursor = x >= c.cursorX && x <= c.cursorX + 10 && y >= c.cursorY && y <= c.cursorY + 13;
            // Any pixel equal to 0 outside the cursor box fails the test.
            assertTrue(x + "," + y, cursor || shown[i] != 0);
        }
    }

    @Test
    public void tapsOnTheBarOpenATabAndSwitchBack() throws Exception {
        final int count = THJava.tabCount;
        // The wait's result is not checked; it only gives the first page time to load.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Host.page() != null && Host.page().getTitle().length() > 0;
            }
        }, 15000);
        // Overlays are left so the taps reach the tab bar.
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        final Surface shown = Host.page();
        // The repaint and pause give the bar time to be drawn in its current layout before it is
        // tapped.
        Host.canvas().repaint();
        Thread.sleep(300);
        // The new-tab button takes the right end of the bar.
        Host.tap(Host.canvas().viewWidth - 10, TabBar.barHeight / 2);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return THJava.tabCount == count + 1 && THJava.currentTab != first;
            }
        }, 3000));
        Host.canvas().repaint();
        Thread.sleep(300);
        // The first tab now sits, unselected, right after the logo.
        Host.tap(Host.canvas().logo.getWidth() + 5, TabBar.barHeight / 2);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return THJava.currentTab == first;
            }
        }, 3000));
        // The same surface object comes back, so switching tabs keeps the page rather than loading
        // it again.
        assertSame(shown, Host.page());
    }

    @Test
    public void fireWithTheCursorOnTheBarSwitchesTabs() throws Exception {
        assertTrue(Host.idle());
        THJava.instance.runAction(first, 188);
        assertTrue(Host.waitFor(() -> THJava.currentTab != first, 3000));
        Host.canvas().repaint();
        Thread.sleep(300);
        // up onto the bar, left to its start, right past the logo to the first tab
        for (int i = 0; i < 40; i++) {
            // Thirty presses of -1, then ten of -3, with a short pause between keys.
            Host.key(i < 30 ? -1 : -3);
            Thread.sleep(20);
        }
        // At most 5 presses of -4, stopping once the cursor is past the logo.
        for (int i = 0; i < 5 && Host.canvas().cursorX <= Host.canvas().logo.getWidth(); i++) {
            Host.key(-4);
            Thread.sleep(100);
        }
        Host.key(-5);
        assertTrue(Host.waitFor(() -> THJava.currentTab == first, 3000));
    }

    @Test
    public void noTabBeyondMaxTabs() {
        while (THJava.tabCount < THJava.maxTabs) {
            THJava.instance.runAction(THJava.currentTab, 188);
        }
        int shown = THJava.currentTab;
        // One more add at the limit is ignored: the count stays at maxTabs and the shown tab does
        // not change.
        THJava.instance.runAction(shown, 188);
        assertEquals(THJava.maxTabs, THJava.tabCount);
        assertEquals(shown, THJava.currentTab);
    }

    @Test
    public void switchingBackShowsTheTabsPageAgain() throws Exception {
        TabManager.openTab();
        int a = THJava.currentTab;
        TabManager kept = node(a, 7);
        // linkId is set to the kept node's id so that, once b is opened, the switch back can be
        // seen to restore it.
        THJava.linkId = 7;
        TabManager.openTab();
        int b = THJava.currentTab;
        assertTrue(b != a);
        openLongPageScrolled(b);
        assertFalse(PageLoader.currentPage == kept.view);

        // A switch to an empty tab waits while another tab still loads.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return TabManager.findPendingTab() < 0 && TabManager.findBusyTab() < 0;
            }
        }, 10000);
        TabManager.switchTab((short) b, (short) a);
        assertEquals(a, THJava.currentTab);
        // The switch brings back the id of the tab's kept page and shows that page.
        assertEquals(7, THJava.linkId);
        assertSame(kept.view, PageLoader.currentPage);
        // the short page shows from its top, not at the long page's scroll
        assertEquals(0, Host.canvas().pageOffsetY);
    }

    @Test
    public void switchingToAStartPageTabShowsItsKeptPage() {
        TabManager.openTab();
        int a = THJava.currentTab;
        TabManager kept = node(a, 7);
        THJava.linkId = 7;
        TabManager.openTab();
        int b = THJava.currentTab;
        // Bit 1: the tab shows the gateway's start page (taken the other way through switchTab).
        TabManager.tabStates[a] |= 1;

        TabManager.switchTab((short) b, (short) a);
        assertEquals(a, THJava.currentTab);
        // The switch clears bit 1 and also bit 2, since the mask is 3.
        assertEquals(0, TabManager.tabStates[a] & 3);
        assertSame(kept.view, PageLoader.currentPage);
    }

    @Test
    public void backShowsThePreviousKeptPageAndStopsAtTheFirst() {
        TabManager.openTab();
        int tab = THJava.currentTab;
        TabManager older = node(tab, 3);
        node(tab, 9);
        // The tab is placed on node 9, the newer of the two.
        TabManager.tabIds[tab] = 9;

        // goBack moves to the next lower id in the chain, 3 here, and sets linkId to it as well.
        TabManager.goBack(tab);
        assertSame(older.view, PageLoader.currentPage);
        // The low 16 bits of tabIds hold the current node's id.
        assertEquals(3, TabManager.tabIds[tab] & 0xFFFF);
        assertEquals(3, THJava.linkId);

        // With no node older than 3, a second goBack stays where it is.
        TabManager.goBack(tab);
        assertEquals(3, TabManager.tabIds[tab] & 0xFFFF);
        assertSame(older.view, PageLoader.currentPage);
    }

    @Test
    public void historyChainStaysSortedAndAnEqualIdReplaces() {
        int tab = 0;
        // The first tab whose packed slot is 0 is taken as an unused tab for the chain.
        while (TabManager.tabPacked[tab] != 0) {
            tab++;
        }
        node(tab, 5);
        node(tab, 2);
        node(tab, 9);
        TabManager again = node(tab, 5);
        // Inserted as 5, 2, 9 and 5 again, the chain starts at 2, so nodes are kept in ascending
        // id order.
        assertEquals(2, TabManager.tabHeads[tab].nodeId);
        // The second node with id 5 replaced the first rather than sitting next to it.
        assertSame(again, TabManager.findNode(tab, 5));

        // Every id is greater than -1, so this empties the chain and sets state bit 4 on the tab.
        TabManager.removeNodesAfter(tab, -1);
        assertNull(TabManager.tabHeads[tab]);
        assertEquals(4, TabManager.tabStates[tab] & 4);
        // The tab is reset so the slot is unused again for other tests.
        TabManager.resetTab(tab);
    }

    @Test
    public void progressShowsFromZeroAndStopsAtHundred() {
        THJava.instance.startProgress(first);
        assertTrue(ProgressBar.visible[first]);
        // Starting shows the bar at 0 percent.
        assertEquals(0, THJava.instance.progress.percents[first]);
        THJava.instance.updateProgress(first, 70);
        assertEquals(70, THJava.instance.progress.percents[first]);
        THJava.instance.updateProgress(first, 70);
        // Passing the same value twice ends the bar: 70 then 70 gives 100.
        assertEquals(100, THJava.instance.progress.percents[first]);
        // The bar is hidden by hand so it does not show in later tests.
        ProgressBar.visible[first] = false;
    }
}
