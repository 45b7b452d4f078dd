/*
 * Keeps the state of every tab in parallel static arrays indexed by tab id, and for each tab a
 * chain of nodes in ascending nodeId order, each holding a page view and its scroll bars. The
 * order of tabs in the bar is a doubly linked list packed into tabPacked: the next tab in the high
 * half, the previous tab in the low half. openTab and closeTab splice that list, and switchTab
 * reloads THJava's current-tab fields from the packed tabIds and tabCounts. insertNode,
 * removeNodesAfter and goBack walk the node chains. initStatics runs from the static block and
 * creates every array with THJava.maxTabs entries, so all the methods rely on it having run first.
 */
package app.ui;

/**
 * Each instance is one node of a tab's chain: a page view with its viewport, scroll bars and a
 * selected flag; the static members hold the state of all tabs.
 */
final
public class TabManager {
    /** Next node in this tab's chain. */
    private TabManager next;

    /** Heads of the per-tab node chains. */
    public static TabManager[] tabHeads;
    /**
     * A node per tab kept outside the chain; findFreeTab treats a tab holding one as in use, and
     * refreshTab and clearTabNodes drop it.
     */
    public static TabManager[] tabPending;

    /** Packed navigation ids: high and low 16 bits (0xFFFF in the low half = none). */
    public static int[] tabIds;

    /**
     * Two 16-bit counters per tab; switchTab loads the low half into THJava.countLow and the high
     * half into THJava.countHigh.
     */
    public static int[] tabCounts;

    /**
     * Bit flags per tab. Value 1 lets switchTab restore the tab directly, 4 marks a new empty tab,
     * 0x2000 a tab that tryOpenLazyTab loads from its label, and 0x4000 or 8 a tab that
     * findPendingTab reports.
     */
    public static short[] tabStates;

    /**
     * Order of the tabs in the bar: the next tab in the high half, the previous tab in the low half
     * (0xFFFF = none). Use getNextTab()/getPreviousTab().
     */
    public static int[] tabPacked;

    /**
     * isTabEmpty counts a tab as empty only when it has no name here and no 0x20 state bit.
     */
    public static String[] tabNames;

    public static byte[][] tabIcons;

    /** Per-tab view (null = none). */
    public static MediaPlayer[] tabViews;

    /**
     * tryOpenLazyTab hands this label to FileTask as the path it loads.
     */
    public static String[] tabLabels;
    public static byte[] tabKinds;

    /** Id of this node within its tab's chain. */
    public int nodeId;

    /**
     * Page surface of this node; layoutNodeViews skips a node whose view is null.
     */
    public Surface view;
    /**
     * refreshTab stores the head frame's offset plus the canvas scroll here, together with the
     * canvas viewport size, so the node keeps its scroll position.
     */
    public int viewX;
    public int viewY;
    public int viewW;
    public int viewH;

    /**
     * Rebuilt by layoutNodeViews as 6-pixel Panels along the bottom and right edges; cleared
     * whenever the node leaves its chain.
     */
    Panel hScrollBar;
    Panel vScrollBar;
    /**
     * setActiveNode sets this on the node whose id matches and clears it on all the others;
     * findActiveNode returns the first node that has it set.
     */
    private boolean selected;
    public static String title;

    static {
        // Registers with Static under id 6, then builds the per-tab arrays before any method can
        // use them.
        Static.regClass(6);
        initStatics();
    }

    /**
     * insertNode orders the chain by its nodeId argument, while later walks compare this field, so
     * the chain stays sorted only when the two agree.
     */
    public TabManager() {
        this.view = null;
        this.selected = false;
        this.hScrollBar = null;
        this.vScrollBar = null;
        this.viewX = 0;
        this.viewY = 0;
        this.viewW = 0;
        this.viewH = 0;
        this.nodeId = 0;
    }

    /**
     * Returns the lowest tab with no chain and no pending node that has none of the state bits 1,
     * 4, 8 or 0x2000, or -1. Example: tab 0 has a chain and tab 1 has state 4, so tab 2 is
     * returned if it is clear.
     */
    static int findFreeTab() {
        int idx = 0;
        while (idx < THJava.maxTabs) {
            if (TabManager.tabHeads[idx] == null && TabManager.tabPending[idx] == null) {
                if ((TabManager.tabStates[idx] & 1) != 0) {
                    ++idx;
                    continue;
                }
                if ((TabManager.tabStates[idx] & 4) != 0) {
                    ++idx;
                    continue;
                }
                if ((TabManager.tabStates[idx] & 8) != 0) {
                    ++idx;
                    continue;
                }
                if ((TabManager.tabStates[idx] & 0x2000) != 0) {
                    ++idx;
                    continue;
                }
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    /**
     * Every tab is scanned and a later match overwrites an earlier one, so the highest index with
     * bit 0x4000, or with bit 8 when it is not the current tab, is returned; -1 if there is none.
     */
    static int findPendingTab() {
        int result = -1;
        int idx = 0;
        while (idx < THJava.maxTabs) {
            if ((TabManager.tabStates[idx] & 0x4000) != 0) {
                result = idx;
            }
            if ((TabManager.tabStates[idx] & 8) != 0 && idx != THJava.currentTab) {
                result = idx;
            }
            ++idx;
        }
        return result;
    }

    /**
     * The tab with no next tab. The shift is arithmetic, so a negative packed value never matches.
     * After resetAllTabs, tab 0 holds maxTabs+3 in the high half and is found here.
     */
    static int findLastTab() {
        for (int idx = 0; idx < THJava.maxTabs; ++idx) {
            if (TabManager.tabPacked[idx] >> 16 > THJava.maxTabs) {
                return idx;
            }
        }
        return -1;
    }

    static int findFirstTab() {
        for (int idx = 0; idx < THJava.maxTabs; ++idx) {
            // The tab with no previous tab: the low half read as a signed short. The 0xFFFF "none"
            // marker reads as -1 and matches. Returns 0, not -1, when nothing matches.
            if ((short)TabManager.tabPacked[idx] < 0) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * The mask after the arithmetic shift gives 0 to 65535; callers read any value not below
     * maxTabs as "no next tab". Example: packed (3 << 16) | 1 gives 3.
     */
    static int getNextTab(final int tabId) {
        return TabManager.tabPacked[tabId] >> 16 & 0xFFFF;
    }

    /**
     * Example: packed (3 << 16) | 1 gives 1; a low half of 0xFFFF gives -1.
     */
    static int getPreviousTab(final int tabId) {
        int value = TabManager.tabPacked[tabId];
        if ((value & 0xFFFF) == 65535) {
            return -1;
        }
        value &= 0xFFFF;
        return value;
    }

    /**
     * newNode is the node to insert. Its position comes from the nodeId argument, not
     * newNode.nodeId. Any node already holding nodeId is first unlinked and has its view and
     * scroll bars cleared.
     */
    static void insertNode(final int tabId, final int nodeId, final TabManager newNode) {
        if (newNode == null || tabId < 0) {
            return;
        }
        if (tabId >= 0) {
            TabManager before = null;
            TabManager node = TabManager.tabHeads[tabId];

            // First pass: unlink any node that already has this id and clear its fields, so each
            // id occurs at most once in the chain.
            while (node != null && node.nodeId != nodeId) {
                before = node;
                node = node.next;
            }
            if (node != null) {
                if (before != null) {
                    before.next = node.next;
                }
                else {
                    TabManager.tabHeads[tabId] = node.next;
                }
                node.view = null;
                node.next = null;
                node.vScrollBar = null;
                node.hScrollBar = null;
            }
        }
        // Second pass: stop at the first node with a larger id, so the new node goes after every
        // node with an id up to its own. Example: ids 1, 3, 5 and nodeId 4 give before = 3 and
        // node = 5.
        TabManager before = null;
        TabManager node = TabManager.tabHeads[tabId];

        while (node != null && node.nodeId <= nodeId) {
            before = node;
            node = node.next;
        }
        // The four cases are an empty chain, an append at the tail, a new head and an insertion
        // between two nodes.
        if (before == null && node == null) {
            TabManager.tabHeads[tabId] = newNode;
            TabManager.tabHeads[tabId].next = null;
        }
        else if (before != null && node == null) {
            before.next = newNode;
            newNode.next = null;
        }
        else if (before == null && node != null) {
            newNode.next = node;
            TabManager.tabHeads[tabId] = newNode;
        }
        else if (before != null && node != null) {
            newNode.next = node;
            before.next = newNode;
        }
    }

    /**
     * A pending node is dropped and the counters are zeroed, with nothing else done. Otherwise,
     * for a tab with state bit 2, the node for THJava.linkId records the current viewport and
     * PageLoader.buildXyTag runs, even when the page has no head frame.
     */
    static void refreshTab(final int tabId) {
        TabManager tabNode = null;
        if (TabManager.tabPending[tabId] != null) {
            clearTabNodes(tabId);
            TabManager.tabCounts[tabId] = 0;
            return;
        }
        if ((TabManager.tabStates[tabId] & 0x2) != 0 && (tabNode = findNode(tabId, THJava.linkId)) != null && PageLoader.currentPage != null) {
            ErrorCallback frame = PageLoader.currentPage.head;
            if (frame != null) {
                final int scrollX = frame.getOffsetX() + THJava.instance.getCanvas().scrollX;
                final int scrollY = frame.getOffsetY() + THJava.instance.getCanvas().scrollY;
                tabNode.viewX = scrollX;
                tabNode.viewY = scrollY;
                tabNode.viewW = THJava.instance.getCanvas().viewWidth;
                tabNode.viewH = THJava.instance.getCanvas().viewHeight;
            }
            PageLoader.buildXyTag();
        }
    }

    /**
     * Linear search; null for a negative tab, an empty chain or an id that is not in the chain.
     */
    static TabManager findNode(final int tabId, final int nodeId) {
        if (tabId < 0 || TabManager.tabHeads[tabId] == null) {
            return null;
        }
        TabManager node;
        for (node = TabManager.tabHeads[tabId]; node != null; node = node.next) {
            if (node.nodeId == nodeId) {
                return node;
            }
        }
        return null;
    }

    /**
     * Only the pending node is cleared, and its fields are nulled before the slot is emptied; the
     * chain itself is left as it is.
     */
    static void clearTabNodes(final int tabId) {
        if (TabManager.tabPending[tabId] != null) {
            TabManager.tabPending[tabId].vScrollBar = null;
            TabManager.tabPending[tabId].hScrollBar = null;
            TabManager.tabPending[tabId].view = null;
            TabManager.tabPending[tabId].next = null;
            TabManager.tabPending[tabId] = null;
        }
    }

    /**
     * Recurses down to the tail and clears nodes from the tail back to this one; the recursion
     * depth equals the chain length. PageLoader.activeSession is released if it points at any of
     * these nodes.
     */
    private static void deleteNodeChain(final TabManager node) {
        if (node == null) {
            return;
        }
        deleteNodeChain(node.next);
        if (PageLoader.activeSession == node) {
            PageLoader.activeSession = null;
        }
        node.view = null;
        node.vScrollBar = null;
        node.hScrollBar = null;
        node.next = null;
    }

    /**
     * Covers only tab ids below THJava.tabCount. A tab with nodes loses its whole chain (and gets
     * state bit 4) and its pending node; the label width is zeroed for every tab.
     */
    static void clearAllTabs() {
        for (int idx = 0; idx < THJava.tabCount; ++idx) {
            if (TabManager.tabHeads[idx] != null || TabManager.tabPending[idx] != null) {
                removeNodesAfter(idx, -1);
                clearTabNodes(idx);
            }
            ProgressBar.labelWidths[idx] = 0;
        }
    }

    /**
     * Keeps the nodes with ids up to afterNodeId and unlinks the rest, clearing their fields.
     * Example: ids 1, 2, 5, 7 with afterNodeId 2 keep 1 and 2. An afterNodeId of -1 drops the
     * whole chain and sets state bit 4.
     */
    static void removeNodesAfter(final int tabId, final int afterNodeId) {
        if (tabId < 0 || TabManager.tabHeads[tabId] == null) {
            return;
        }
        if (afterNodeId == -1) {
            deleteNodeChain(TabManager.tabHeads[tabId].next);
            if (PageLoader.activeSession == TabManager.tabHeads[tabId]) {
                PageLoader.activeSession = null;
            }
            TabManager.tabHeads[tabId].view = null;
            TabManager.tabHeads[tabId].vScrollBar = null;
            TabManager.tabHeads[tabId].hScrollBar = null;
            TabManager.tabHeads[tabId].next = null;
            TabManager.tabHeads[tabId] = null;
            TabManager.tabStates[tabId] |= 4;
            return;
        }
        // When even the head is past the cut, the chain is dropped by clearing the head alone;
        // this also keeps prev non-null in the loop below.
        if (TabManager.tabHeads[tabId].nodeId > afterNodeId) {
            TabManager.tabHeads[tabId] = null;
            return;
        }
        TabManager curr = null;
        TabManager prev = null;
        curr = TabManager.tabHeads[tabId];
        while (curr != null) {
            if (curr.nodeId <= afterNodeId) {
                prev = curr;
                curr = curr.next;
            }
            else {
                // prev is set here, because the head passed the check above; the loop relies on
                // the ascending order, so everything after the first larger id goes.
                TabManager rest = prev.next;
                prev.next = null;
                while (rest != null) {
                    curr = rest.next;
                    if (PageLoader.activeSession == rest) {
                        PageLoader.activeSession = null;
                    }
                    rest.view = null;
                    rest.next = null;
                    rest.vScrollBar = null;
                    rest.hScrollBar = null;
                    rest = curr;
                }
                break;
            }
        }
    }

    /**
     * Covers only tab ids below THJava.tabCount, for every chain node and for any pending node.
     */
    static void rebuildAllViews(final int canvasWidth, final int canvasHeight) {
        for (int idx = 0; idx < THJava.tabCount; ++idx) {
            TabManager node = null;
            for (node = TabManager.tabHeads[idx]; node != null; node = node.next) {
                layoutNodeViews(node, canvasWidth, canvasHeight);
            }
            if (TabManager.tabPending[idx] != null) {
                layoutNodeViews(TabManager.tabPending[idx], canvasWidth, canvasHeight);
            }
        }
    }

    /**
     * Resizes and lays out the view, then creates new scroll bars. When the canvas activeSide is
     * not 0, each bar is placed in proportion to the anchor offset. Example: anchorY -300,
     * viewHeight 200 and pageHeight 1200 place it at 300 * 200 / 1200 = 50.
     */
    private static void layoutNodeViews(final TabManager node, final int canvasWidth, final int canvasHeight) {
        if (node == null) {
            return;
        }
        Surface view = node.view;
        if (view == null) {
            return;
        }
        view.head.setWidth(canvasWidth);
        view.head.setHeight(canvasHeight);
        view.head.layout();
        final int scrollSize = 6;
        final int screenWidth = THJava.instance.getCanvas().viewWidth;
        final int screenHeight = THJava.instance.getCanvas().viewHeight;
        if (THJava.instance.getCanvas().activeSide == 0) {
            node.hScrollBar = new Panel(0, screenHeight - scrollSize, screenWidth, scrollSize, view.head, false, true);
            node.vScrollBar = new Panel(screenWidth - scrollSize, 0, scrollSize, screenHeight, view.head, true, true);
            return;
        }
        final int viewHeight = THJava.instance.getCanvas().viewHeight;
        final int viewX = -THJava.instance.getCanvas().anchorX;
        final int viewY = -THJava.instance.getCanvas().anchorY;
        node.hScrollBar = new Panel(0, viewHeight - scrollSize, screenWidth, scrollSize, view.head, false, true);
        node.vScrollBar = new Panel(screenWidth - scrollSize, 0, scrollSize, viewHeight, view.head, true, true);
        node.vScrollBar.setPosition(viewY * viewHeight / view.pageHeight);
        node.hScrollBar.setPosition(viewX * screenWidth / view.pageWidth);
    }

    static TabManager findActiveNode(final int tabId) {
        if (tabId < 0 || TabManager.tabHeads[tabId] == null) {
            return null;
        }
        TabManager node;
        for (node = TabManager.tabHeads[tabId]; node != null; node = node.next) {
            if (node.selected) {
                return node;
            }
        }
        return null;
    }

    /**
     * Every node is visited, so an id that is not in the chain leaves no node selected.
     */
    static void setActiveNode(final int tabId, final int nodeId) {
        if (tabId < 0 || TabManager.tabHeads[tabId] == null) {
            return;
        }
        TabManager node = null;
        for (node = TabManager.tabHeads[tabId]; node != null; node = node.next) {
            if (node.nodeId == nodeId) {
                node.selected = true;
            }
            else {
                node.selected = false;
            }
        }
    }

    /**
     * Returns the lowest tab whose connection exists and is marked busy, or -1.
     */
    static int findBusyTab() {
        for (int idx = 0; idx < THJava.maxTabs; ++idx) {
            if (HttpTransfer.activeConns[idx] != null && HttpTransfer.activeConns[idx].busy) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns 2 whenever findPendingTab finds any tab, otherwise the given tab.
     */
    static int resolveTab(final int tabIx) {
        if (findPendingTab() >= 0) {
            return 2;
        }
        return tabIx;
    }

    static boolean isTabEmpty(final int tabId) {
        return TabManager.tabNames[tabId] == null && (TabManager.tabStates[tabId] & 0x20) == 0;
    }

    /**
     * An out-of-range target is ignored. A tab with state bit 1 is restored from its packed
     * fields. Example: tabIds 0x0003FFFF give pageId 3 and linkId -1. processRequest receives the
     * tab's 2-bit field of PageLoader.stateBits (bits 2 and 3 for tab 1). Any other tab goes to
     * THJava.openTab.
     */
    static void switchTab(final short fromTab, final short toTab) {
        if (toTab < 0 || toTab >= THJava.maxTabs) {
            return;
        }
        THJava.targetTab = toTab;
        byte tabKind = PageLoader.savedFlag;
        if ((TabManager.tabStates[fromTab] & 1) == 0) {
            tabKind = (byte) THJava.instance.getCanvas().activeSide;
        }
        if (tryOpenLazyTab(fromTab, toTab)) {
            return;
        }
        if ((TabManager.tabStates[toTab] & 1) != 0) {
            THJava.currentTab = toTab;
            THJava.detachTab(fromTab);
            // tabStates holds shorts, so this clears state values 1 and 2 only.
            TabManager.tabStates[toTab] &= 0xFFFCFFFC;
            THJava.linkId = TabManager.tabIds[toTab] & 0xFFFF;
            if (THJava.linkId == 65535) {
                THJava.linkId = -1;
            }
            THJava.pageId = TabManager.tabIds[toTab] >> 16 & 0xFFFF;
            THJava.countLow = TabManager.tabCounts[toTab] & 0xFFFF;
            THJava.countHigh = TabManager.tabCounts[toTab] >> 16 & 0xFFFF;
            THJava.showNode(toTab);
            HttpTransfer.processRequest(PageLoader.stateBits >> (THJava.currentTab << 1) & 0x3, false);
            PageLoader.savedFlag = tabKind;
        }
        else {
            THJava.setBusy(false);
            if ((TabManager.tabStates[toTab] & 4) != 0) {
                // A new empty tab is not opened while another tab is pending or busy; the return
                // also skips the progress index update.
                if (findPendingTab() >= 0 || findBusyTab() >= 0) {
                    return;
                }
                THJava.openTab(fromTab, toTab);
            }
            else {
                THJava.openTab(fromTab, toTab);
            }
        }
        THJava.instance.progress.index = (byte) THJava.currentTab;
    }

    /**
     * Applies only with THJava.lazyTabs on, state bit 0x2000 set and a label present. It shows a
     * blank page at once, painted synchronously with painting errors ignored, and then loads the
     * label in a FileTask thread. FileTask.path is static, so it is set before the task starts. A
     * true result makes switchTab stop.
     */
    static boolean tryOpenLazyTab(final short fromTab, final short toTab) {
        if (THJava.lazyTabs && (TabManager.tabStates[toTab] & 0x2000) != 0 && TabManager.tabLabels[toTab] != null) {
            THJava.currentTab = toTab;
            THJava.detachTab(fromTab);
            TabManager.tabStates[toTab] &= -2;
            TabManager.tabStates[toTab] |= 2;
            THJava.linkId = 0;
            THJava.pageId = 0;
            THJava.countHigh = 0;
            THJava.countLow = 0;
            PageLoader.currentPage = PageLoader.createBlankPage();
            try {
                final GameCanvas c = THJava.instance.getCanvas();
                GameCanvas.dirty = true;
                c.setPainting(true);
                c.redrawPage();
                c.setPainting(false);
                GameCanvas.dirty = false;
            }
            catch (Exception ex) {}
            FileTask.path = TabManager.tabLabels[toTab];
            FileTask fileTask = new FileTask(2, (byte)0, toTab);
            Thread thread = new Thread(fileTask);
            thread.start();
            THJava.instance.progress.index = (byte) THJava.currentTab;
            return true;
        }
        return false;
    }

    /**
     * A tabPacked value of 0 leaves the tab out of the bar order; openTab only uses a free tab
     * whose tabPacked is 0.
     */
    static void resetTab(final int tabId) {
        THJava.detachTab(tabId);
        TabManager.tabPending[tabId] = (TabManager.tabHeads[tabId] = null);
        // 65535 puts 0xFFFF in the low half, the "none" link, like the -1 used in initStatics.
        TabManager.tabIds[tabId] = 65535;
        TabManager.tabStates[tabId] = 0;
        TabManager.tabPacked[tabId] = 0;
        TabManager.tabNames[tabId] = null;
        TabManager.tabIcons[tabId] = null;
        TabManager.tabViews[tabId] = null;
        TabManager.tabLabels[tabId] = null;
        TabManager.tabKinds[tabId] = 0;
        HttpTransfer.activeConns[tabId] = null;
        ProgressBar.visible[tabId] = false;
        THJava.instance.progress.percents[tabId] = 0;
        THJava.instance.progress.pendingValues[tabId] = 0;
        THJava.instance.progress.cachedPercents[tabId] = 0;
        THJava.instance.progress.fillPixels[tabId] = 0;
        PageLoader.store.clearEntries(tabId);
    }

    /**
     * Leaves tab 0 as the only tab: no next tab (maxTabs + 3) and no previous tab (0xFFFF).
     * Example: with maxTabs 4 it holds 0x0007FFFF.
     */
    static void resetAllTabs() {
        int idx = 0;
        while (idx < THJava.maxTabs) {
            resetTab(idx);
            ++idx;
        }
        PageLoader.stateBits = 2;
        THJava.currentTab = 0;
        THJava.targetTab = 0;
        THJava.tabCount = 1;
        TabManager.tabPacked[THJava.currentTab] = ((THJava.maxTabs + 3 << 16 & 0xFFFF0000) | 0xFFFF);
    }

    /**
     * Action 188: a new empty tab (state 4) goes after the last tab in the bar and is shown. Nothing
     * happens when every tab is in use.
     */
    static void openTab() {
        final int tab = findFreeTab();
        if (tab < 0 || TabManager.tabPacked[tab] != 0 || THJava.tabCount >= THJava.maxTabs) {
            return;
        }
        // Walk from the first tab along the next links to the tab whose next is not below maxTabs.
        int last = findFirstTab();
        while (getNextTab(last) < THJava.maxTabs) {
            last = getNextTab(last);
        }
        // Example: order 0, 2 and new tab 1 give tab 2 next 1, and tab 1 next maxTabs + 3 with
        // previous 2.
        TabManager.tabPacked[last] = (tab << 16) | (TabManager.tabPacked[last] & 0xFFFF);
        TabManager.tabPacked[tab] = ((THJava.maxTabs + 3) << 16) | last;
        TabManager.tabIds[tab] = 0xFFFF;
        TabManager.tabCounts[tab] = 0;
        TabManager.tabStates[tab] = 4;
        ++THJava.tabCount;
        THJava.openTab(THJava.currentTab, tab);
    }

    /**
     * Action 189: closes the tab; when it is shown, its right neighbour is shown instead, or the
     * left one for the last tab. The last remaining tab stays.
     */
    static void closeTab(final int tab) {
        // The packed fields are read before resetTab zeroes them at the end.
        if (THJava.tabCount <= 1) {
            return;
        }
        final int next = getNextTab(tab);
        final int previous = getPreviousTab(tab);
        // Splice the tab out. Example: order 0, 2, 1 and closing 2 give tab 0 next 1 and tab 1
        // previous 0.
        if (previous >= 0) {
            TabManager.tabPacked[previous] = (next << 16) | (TabManager.tabPacked[previous] & 0xFFFF);
        }
        if (next < THJava.maxTabs) {
            TabManager.tabPacked[next] = (TabManager.tabPacked[next] & 0xFFFF0000) | (TabManager.tabPacked[tab] & 0xFFFF);
        }
        // If switchTab returned without changing the current tab, THJava.openTab is called
        // directly so the closed tab is not left on screen.
        if (tab == THJava.currentTab) {
            final int shown = (next < THJava.maxTabs) ? next : previous;
            switchTab((short) tab, (short) shown);
            if (THJava.currentTab == tab) {
                THJava.openTab(tab, shown);
            }
        }
        if (DownloadWorker.instance != null && DownloadWorker.instance.slot == tab) {
            DownloadWorker.instance.reset(tab);
        }
        resetTab(tab);
        --THJava.tabCount;
    }

    /** THJava.minCount and maxCount become the shown node's id and the id of the tab's last node. */
    static void countHistory(final int tab) {
        // As the chain is ascending, maxCount ends as its largest id; with an empty chain both
        // equal the low half of tabIds.
        THJava.minCount = TabManager.tabIds[tab] & 0xFFFF;
        THJava.maxCount = THJava.minCount;
        for (TabManager node = TabManager.tabHeads[tab]; node != null; node = node.next) {
            THJava.maxCount = node.nodeId;
        }
    }

    /**
     * Back: shows the page before the current one in the tab's history from the copy kept here;
     * the gateway is not asked. Nothing happens on the first page.
     */
    static void goBack(final int tab) {
        // Find the node for the tab's current link id (the low half of tabIds) and the node before
        // it.
        TabManager before = null;
        TabManager node = TabManager.tabHeads[tab];
        while (node != null && node.nodeId != (TabManager.tabIds[tab] & 0xFFFF)) {
            before = node;
            node = node.next;
        }
        // Nothing happens when the id is not in the chain, the node is the head, or the node
        // before it has no view.
        if (node == null || before == null || before.view == null) {
            return;
        }
        // The high half (the page id) is kept and the low half becomes the previous node's id.
        TabManager.tabIds[tab] = (TabManager.tabIds[tab] & 0xFFFF0000) | before.nodeId;
        if (tab == THJava.currentTab) {
            THJava.linkId = before.nodeId;
            THJava.showNode(tab);
        }
    }

    /**
     * Each tabIds entry starts at -1, which puts 0xFFFF, "none", in both halves.
     */
    public static void initStatics() {
        title = "";
        tabHeads = null;
        tabPending = null;
        tabHeads = new TabManager[THJava.maxTabs];
        tabPending = new TabManager[THJava.maxTabs];
        tabIds = new int[THJava.maxTabs];
        tabCounts = new int[THJava.maxTabs];
        tabStates = new short[THJava.maxTabs];
        tabPacked = new int[THJava.maxTabs];
        tabNames = new String[THJava.maxTabs];
        tabIcons = new byte[THJava.maxTabs][];
        tabViews = new MediaPlayer[THJava.maxTabs];
        tabLabels = new String[THJava.maxTabs];
        tabKinds = new byte[THJava.maxTabs];
        for (int idx = 0; idx < THJava.maxTabs; ++idx) {
            TabManager.tabPending[idx] = (TabManager.tabHeads[idx] = null);
            TabManager.tabIds[idx] = -1;
            TabManager.tabStates[idx] = 0;
            TabManager.tabPacked[idx] = 0;
            TabManager.tabNames[idx] = null;
            TabManager.tabIcons[idx] = null;
            TabManager.tabViews[idx] = null;
            TabManager.tabLabels[idx] = null;
            TabManager.tabKinds[idx] = 0;
        }
    }
}
