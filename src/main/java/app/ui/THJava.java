package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: owns the one GameCanvas, starts the stores, the bars and the handshake, and holds
 * the state and the actions that the other classes share.
 */
public final class THJava extends MIDlet {
    /** The one MIDlet. */
    public static THJava instance;
    /** Tab that is shown. */
    public static int currentTab;
    /** Most tabs at once; set before TabManager, ProgressBar and TabBar load. */
    public static int maxTabs = 3;
    public static int tabCount = 1;
    private GameCanvas canvas;

    public THJava() {
        instance = this;
    }

    /** The browser's canvas. */
    public final GameCanvas getCanvas() {
        return canvas;
    }

    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // Application property Native-Commands or -Dnative.commands "true": the soft keys are
        // the platform's Commands.
        nativeCommands = "true".equals(getAppProperty("Native-Commands"))
                || "true".equals(System.getProperty("native.commands"));
        GameCanvas.initStatics();
        canvas = new GameCanvas();
        PropertyStore.detectDevStore();
        PropertyStore.loadSettings();
        // The language the gateway's last 'Z' record chose; the handshake names it in <LN …>.
        Strings.language = PropertyStore.language;
        PageLoader.store = new PageStore();
        FileTask.loadTasks();
        new FontLoader();
        new SoftKeyBar();
        progress = new ProgressBar();
        TabManager.resetAllTabs();
        tabBar = new TabBar(canvas.viewWidth);
        closeMainMenu();
        SoftKeyBar.instance.setSoftKey(Strings.get(40), 0, 1);
        Display.getDisplay(this).setCurrent(canvas);
        // The first request is the handshake; its reply carries the start page.
        send(currentTab, "");
    }

    protected void pauseApp() {
        saveStores();
    }

    protected void destroyApp(boolean unconditional) {
        if (DownloadWorker.instance != null) {
            DownloadWorker.instance.stop();
        }
        saveStores();
    }

    /**
     * Keyboard switches the canvas reads: a full keyboard (BOLT_KBD "QWTY"), characters typed by
     * keys, alternative key codes, '#' as a text key, letter keys as arrows, digits turned into
     * characters by TextInput.mapKey, and negative codes read as game actions.
     */
    static boolean qwerty;
    static boolean textKeyMode;
    static boolean altKeys;
    static boolean hashKeyInput;
    static boolean letterNav;
    static boolean mapChars;
    static boolean gameActions;
    /** Repeated direction keys speed up; the keypad joystick and the exit key are options[5] and [1]. */
    static boolean keyRepeatEnabled = true;
    /** Touch screen: move keys refresh the label under the cursor, other keys drop it. */
    static boolean touchMode;
    /** The back key (-11) acts as the right soft key. */
    static boolean softKeys;
    /** Key presses stamp armedTime for the long-press checks. */
    static boolean inputEnabled = true;
    /** Text fields take typed keys; inputActive lets releases through to a find bar (0x400). */
    static boolean textInputEnabled = true;
    static boolean inputActive;
    /** Page shortcuts (qwerty T, B, I, O) are on; zoom may go to level 6. */
    static boolean hasLinks = true;
    static boolean extraZoom;
    /** Key scrolling moves the view even in page-scroll mode; panning off. */
    static boolean forceMode;
    static boolean panDisabled;
    /** A page finished loading and the canvas may redraw it. */
    static boolean pageReady;
    /** Page info waits in Dialog.pendingCommands while a request is queued. */
    static boolean queued;
    /** Resizing re-lays the tabs out at the new width. */
    static boolean fitToWidth = true;
    /** Link tracking and click mode report focused links to the bookmark list (event 12). */
    static boolean linkTracking;
    static boolean clickMode;
    /** Pointer presses over the input zones are not swallowed. */
    static boolean debugMode;
    /** Saves screenshots on their own thread. */
    static boolean[] screenshotFlags = new boolean[1];
    /** Title band under the tab bar: 0 none, 1 with the toolbar. */
    static int uiMode;
    /** Free memory below minMemory trims the page images and brings up the exit alert. */
    static int minMemory = 100000;
    static int memoryBudget = 500000;
    /** The shown history node's id and the tab's last one: '9' goes forward while minCount is less. */
    static int minCount;
    static int maxCount;
    /** A scrolled frame of the page takes the direction keys while popupActive is set. */
    static boolean popupActive;
    static ErrorCallback activePopup;
    /** The frame the cursor is in, and the page node that replaces the page in selections. */
    static boolean inFrame;
    static ErrorCallback frameWidget;
    static boolean useEngine;
    static ErrorCallback engine;
    /** The status bar above the soft keys, and the three toolbar parts of the title band. */
    static Widget2 statusBar;
    static Screen[] toolbar = new Screen[3];

    static void collectGarbage() {
        System.gc();
    }

    static int availableMemory() {
        return (int) Runtime.getRuntime().freeMemory();
    }

    /**
     * Zoom: the font level becomes level + 1 and is kept, the fonts and the tab bar are made again,
     * and the page at url ("" is the shown page) comes back laid out for them (<FS level>).
     */
    static void setZoom(String url, int level) {
        PropertyStore.zoom = (byte) (level + 1);
        PropertyStore.save();
        PageStore.fontScale = level;
        PageLoader.reinitFonts();
        tabBar = new TabBar(instance.getCanvas().viewWidth);
        instance.getCanvas().applyResize(instance.getCanvas().getWidth(), instance.getCanvas().getHeight(), true);
        // The page comes back laid out for the new fonts, in place of the shown one.
        int[][] fonts = Codec.fontMetrics();
        reloadTab = currentTab;
        transmit(currentTab, currentTab, fontTags(PropertyStore.fontFace, fonts[0]) + fontMetricsTags(fonts) + "<FS "
                + PageStore.fontScale + ">\r\n" + (url.length() > 0 ? HttpTransfer.wrapUrl(url) : ""), 0);
    }

    /** Drops the label highlighted under the cursor (touch mode). */
    static void resetInput() {
        LabelWidget item = LabelWidget.activeItem;
        if (item != null) {
            LabelWidget.activeItem = null;
            item.onUpdate();
        }
    }

    /** The text field and the canvas are drawn again. */
    static void refreshUi() {
        if (TextInput.current != null) {
            TextInput.current.refresh();
        }
        instance.getCanvas().repaint();
    }

    /** After a pointer release the canvas shows what it changed. */
    static void afterInput() {
        instance.getCanvas().repaint();
    }

    /** Reads the gateway's replies and saved pages. */
    static PageParser parser = new PageParser();
    /** User id the gateway gave in the handshake reply ("null" is sent until then). */
    String userId;
    /** Session key of the handshake reply; -1 while there is none. */
    static int sessionKey = -1;
    /** Key state sent as <KS n> (2 after the key was reset). */
    int keyState;
    /** What the handshake tells about the device: JSR bits, capable of the extended set. */
    static int jsrFlags = jsrBits();
    static boolean extendedCapable = true;
    /** Per tab: the gateway sends the page for the overview (<VW>). */
    static boolean[] viewMode = new boolean[maxTabs];
    /** The payloads held back in the handshake until terms and downloads are settled. */
    static String savedEuPayload;
    static String savedDdPayload;

    /**
     * A request of tab was answered: after the handshake (its <DD …>) what it held back goes,
     * and what waited for <EU> goes once a request that carried <EU> is answered.
     */
    static void handOn(int tab, boolean handshake, String sent) {
        String next = handshake ? savedDdPayload : null;
        savedDdPayload = handshake ? null : savedDdPayload;
        if (next == null && savedEuPayload != null && (handshake || sent != null && sent.indexOf("<EU") >= 0)) {
            next = savedEuPayload;
            savedEuPayload = null;
        }
        if (next != null) {
            send(tab, next);
        }
    }

    /** A reply asked to be saved goes to a file instead of the parser. */
    static boolean saveDownloads;
    /** Connection options: keep the socket between requests, close it after 2 min idle, allow it. */
    static boolean keepConnections = true;
    static boolean shortTimeout;
    static boolean socketAllowed = true;
    /** History places: a node before / after the shown one (-1 none). */
    static int backIndex = -1;
    static int forwardIndex = -1;
    /** Tab whose reload replaces its shown node instead of adding one (-1 none). */
    static int reloadTab = -1;
    /** Shown for an out-of-memory. */
    static Object outOfMemory = new OutOfMemoryError();
    /** A form submit went to a new password (Widget2.buildRequest). */
    static boolean newEntry;
    /** Labels: text of a label without content; 1 draws labels without the page scroll (lists). */
    static ByteText emptyText = new ByteText("");
    static int drawMode;
    /** The label keeping the focus while focusLocked is set. */
    static LabelWidget focusedLabel;
    static boolean focusLocked;
    /** Images bigger than their place on the page are cut to the part shown. */
    static boolean cropImages = true;

    /** The part w x h at x,y of img as a new image. */
    static javax.microedition.lcdui.Image cropImage(javax.microedition.lcdui.Image img, int x, int y, int w, int h) {
        return javax.microedition.lcdui.Image.createImage(img, x, y, w, h, 0);
    }

    private static int jsrBits() {
        int bits = 0;
        String[] names = {"javax.microedition.io.file.FileConnection", "javax.wireless.messaging.MessageConnection",
                "javax.microedition.media.Player", "javax.microedition.m3g.Graphics3D"};
        for (int i = 0; i < names.length; i++) {
            try {
                Class.forName(names[i]);
                bits |= 1 << i;
            } catch (Throwable e) {
            }
        }
        return bits;
    }

    /** The session key, -1 when the gateway gave none. */
    final int getSessionKey() {
        return sessionKey;
    }

    /**
     * Every request of the browser goes out here: a transfer for tab (sent on behalf of tab src)
     * on its own thread. kind 2 (and 6) expects no page: the tab does not wait; 16 keeps the
     * payload through a new handshake.
     */
    static void transmit(int src, int tab, String payload, int kind) {
        if (instance.userId == null && PropertyStore.name != null && PropertyStore.name.length() > 0) {
            // The id the gateway gave in an earlier run.
            instance.userId = PropertyStore.name;
        }
        HttpTransfer t = new HttpTransfer(payload);
        t.connId = src << 16 | tab;
        t.keepPayload = (kind & 16) != 0;
        if ((kind & 2) == 0) {
            TabManager.tabStates[tab] |= 2 | 16;
        }
        HttpTransfer.activeConns[tab] = t;
        new Thread(t).start();
    }

    static void send(int tab, String payload, int kind) {
        transmit(tab, tab, payload, kind);
    }

    static void send(int tab, String payload) {
        transmit(tab, tab, payload, 0);
    }

    /** A form control changed (list pick): the gateway keeps the state, no page is awaited. */
    static void sendLater(int tab, String payload) {
        transmit(tab, tab, payload, 6);
    }

    static void sendCommand(int tab, String payload) {
        transmit(tab, tab, payload, 0);
    }

    static void sendCommand(int tab, String payload, int kind) {
        transmit(tab, tab, payload, kind);
    }

    static void submit(int tab, String payload, int kind) {
        if (payload != null && payload.length() > 0) {
            transmit(tab, tab, payload, kind);
        }
    }

    static void openUrl(int tab, String payload) {
        transmit(tab, tab, payload, 0);
    }

    static void openRequest(int tab, String payload) {
        transmit(tab, tab, payload, 0);
    }

    static void loadContent(int tab, String payload) {
        transmit(tab, tab, payload, 0);
    }

    /** Opens url in the shown tab. */
    static void openLink(String url) {
        transmit(currentTab, currentTab, PageLoader.buildXyTag() + HttpTransfer.wrapUrl(url), 0);
    }

    /** The gateway's start page in the shown tab. */
    static void showStartPage() {
        TabManager.tabStates[currentTab] |= 1;
        transmit(currentTab, currentTab, "<FIO>\r\n", 0);
    }

    /** Asks for the tab's page again; it replaces the shown history node. */
    static void reload(int tab) {
        String url = PageLoader.urls[tab];
        if (url == null && PageLoader.currentPage != null && tab == currentTab) {
            url = PageLoader.currentPage.getName();
        }
        if (url != null && url.length() > 0) {
            reloadTab = tab;
            transmit(tab, tab, HttpTransfer.wrapUrl(url), 0);
        }
    }

    /** Shows the page after the shown one in the tab's history (kept here; no request). */
    static void goForward(int tab) {
        int shown = TabManager.tabIds[tab] & 0xFFFF;
        TabManager after = null;
        for (int id = shown == 0xFFFF ? 0 : shown + 1; id < shown + 64 && after == null; id++) {
            after = TabManager.findNode(tab, id);
        }
        if (after == null || after.view == null) {
            return;
        }
        setNode(tab, after.nodeId);
        TabManager.setActiveNode(tab, after.nodeId);
        if (tab == currentTab) {
            showNode(tab);
        }
    }

    /**
     * The id the page that just came into tab gets in its history: the node after the shown one
     * (the shown one itself on a reload); nodes after the shown one are dropped.
     */
    static int nextNode(int tab) {
        int shown = tab == currentTab ? linkId : TabManager.tabIds[tab] & 0xFFFF;
        if (shown == 0xFFFF) {
            shown = -1;
        }
        if (reloadTab == tab && shown >= 0) {
            reloadTab = -1;
            return shown;
        }
        if (shown >= 0 && TabManager.findNode(tab, shown) != null) {
            TabManager.removeNodesAfter(tab, shown);
        } else {
            shown = -1;
            TabManager.tabHeads[tab] = null;
        }
        return shown + 1;
    }

    /** Node id becomes the shown one of tab (and the one the next page follows). */
    static void setNode(int tab, int id) {
        TabManager.tabIds[tab] = id << 16 | id;
        backIndex = TabManager.findNode(tab, id - 1) != null ? id - 1 : -1;
        forwardIndex = TabManager.findNode(tab, id + 1) != null ? id + 1 : -1;
        if (tab == currentTab) {
            linkId = id;
            pageId = id;
            TabManager.countHistory(tab);
        }
    }

    /** Connects again from the handshake (after a gateway change), keeping the held request. */
    final void restartConnection() {
        HttpTransfer.connected = false;
        HttpTransfer.closeStreams(HttpTransfer.inStream, HttpTransfer.outStream);
        HttpTransfer.outStream = null;
        HttpTransfer.inStream = null;
        HttpTransfer.streamConn = null;
        transmit(currentTab, currentTab, HttpTransfer.pendingPayload == null ? "" : HttpTransfer.pendingPayload, 16);
    }

    /** Sets state bits of tab (a timed-out request: 6 = shown as loaded and unread). */
    final void setTabState(int tab, int bits) {
        TabManager.tabStates[tab] |= bits;
        if (tab == currentTab) {
            getCanvas().repaint();
        }
    }

    /** Drops the requests not yet answered on the shown tab. */
    static void cancelPending() {
        HttpTransfer t = HttpTransfer.activeConns[currentTab];
        if (t != null) {
            HttpTransfer.lastTimes[currentTab] = 0;
            HttpTransfer.activeConns[currentTab] = null;
        }
        HttpTransfer.busy = false;
    }

    /** The shown tab is loading (Stop on the soft key) or not: the canvas keeps its page image meanwhile. */
    static void setLoading(boolean loading) {
        pageReady = !loading;
        instance.getCanvas().repaint();
    }

    /** Puts the cursor back on the element it was on in the shown page. */
    static void restoreFocus(Widget2 focus) {
        GameCanvas.activeLayer = focus;
        GameCanvas.cursorState = focus != null ? 1 : 0;
    }

    /** Soft keys and bars follow the state of the shown tab. */
    static void refreshStatus() {
        HttpTransfer.updateSoftKeys(currentTab);
        instance.getCanvas().repaint();
    }

    /**
     * Memory ran short: the pages not shown lose their images, and the message is shown (the
     * out-of-memory one when message is outOfMemory).
     */
    static void showError(Object message, ErrorCallback frame) {
        freeMemory();
        if (message == outOfMemory) {
            // Loads end with this call too: it frees memory and speaks only when memory stays short.
            if (availableMemory() >= 32768) {
                return;
            }
            message = Strings.get(57);
        }
        ByteText text = message instanceof ByteText ? (ByteText) message : new ByteText(String.valueOf(message));
        Dialog2.show(Strings.get(52), text, 2, 0, 0, currentTab);
    }

    /** Frees what can be loaded again: images of pages not shown, then garbage. */
    static void freeMemory() {
        for (int tab = 0; tab < maxTabs; tab++) {
            for (TabManager node = TabManager.tabHeads[tab]; node != null; node = TabManager.findNode(tab, node.nodeId + 1)) {
                if (node.view != null && node.view != PageLoader.currentPage) {
                    node.view.releaseImages();
                }
            }
        }
        System.gc();
    }

    /** Capability tags of the handshake: screen colours, alpha, pointer, formats. */
    static String capabilityTags() {
        Display display = Display.getDisplay(instance);
        GameCanvas canvas = instance.getCanvas();
        return "<CC " + display.numColors() + " " + display.numAlphaLevels() + " "
                + (canvas.hasPointerEvents() ? 1 : 0) + " " + (display.isColor() ? 1 : 0) + ">\r\n"
                + "<IF png jpg gif>\r\n";
    }

    /**
     * The font face and the size the page text is drawn in (<FT face row>: row of
     * fontMetricsTags, 0 small, 1 medium, 2 large); sizes is the small row of the metrics.
     */
    static String fontTags(int face, int[] sizes) {
        int level = PageLoader.fontLevels[1];
        return "<FT " + face + " " + (level <= 1 ? 0 : level - 1) + ">\r\n";
    }

    /** Metrics of each font size, one line a size: <FM i,h,baseline,wW,hBold,baselineBold,wWBold>. */
    static String fontMetricsTags(int[][] table) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < table.length; i++) {
            sb.append("<FM ").append(i);
            for (int j = 0; j < table[i].length; j++) {
                sb.append(',').append(table[i][j]);
            }
            sb.append(">\r\n");
        }
        return sb.toString();
    }

    /** Blank soft-key label: the key shows nothing. */
    static ByteText emptyLabel = new ByteText("");
    /** Dialog button that only closes the box. */
    static ByteText closeLabel = Strings.get(20);
    /** Button that opens a finished download (tag 33 box). */
    static ByteText openLabel = Strings.get(33);
    /** Page info is offered (action list row 7). */
    static boolean infoEnabled = true;
    /** Soft keys are pushed to the canvas again whenever a list changes them. */
    static boolean autoSoftKeys;
    static boolean touchSoftKeys;
    /** The history panel is open; its right key (137) closes it. */
    static boolean historyShown;
    /** The checklist's answer asks the gateway to keep the checks (<DR ... 1>). */
    static boolean saveChecks;
    /** Error kind reported by the action list's row 5 (ERRORTYPE=n). */
    static int errorType;
    /** 1 while no platform request (call, message) runs; 0 from a submitted text until its request ends. */
    static int requestState = 1;
    /** The form login held while the save-password box asks (actions 160, 161). */
    static Widget2 pendingWidget;
    static Pair pendingPair;
    static String pendingText;
    /** The soft keys are the platform's Commands; the bar takes no room. */
    static boolean nativeCommands;
    /** Enter (10, 13) and the select key (-5) act as fire in lists and boxes. */
    static boolean enterIsFire = true;
    static boolean selectIsFire;
    /** 1 while a search is typed; the text, its command and target wait for the menu to close. */
    static int searchMode;
    Object inputField;
    Object inputCommand;
    Object inputTarget;
    /** The main options menu is open; its keys are put back when it closes. */
    private static boolean mainMenuShown;

    /**
     * Runs a soft-key, menu or dialog action for a tab. A dialog box on top closes first; list
     * actions go to the list on top; the rest act on the page, the tabs or the menus.
     */
    public final void runAction(int tab, int action) {
        Screen overlay = GameCanvas.activeOverlay;
        if (overlay instanceof Dialog2) {
            overlay.leave();
            overlay = GameCanvas.activeOverlay;
        }
        if (mainMenuShown && SoftKeyBar.activePanel == null) {
            // A row of the main menu was taken (the row closed the menu).
            closeMainMenu();
        }
        switch (action) {
            case 0:
                break;
            case 2:
                if (overlay != null) {
                    overlay.onItemSelected(2);
                } else if (SoftKeyBar.activePanel != null) {
                    closeMainMenu();
                } else if (BookmarkListScreen.shown()) {
                    // Back from the list screen to the tab's page (from the widget catalogue to
                    // the installed widgets first).
                    if (!BookmarkListScreen.leaveEditing()) {
                        BookmarkListScreen.close(tab);
                    }
                } else if (GameCanvas.drawState == 1) {
                    // Leaves area selection.
                    GameCanvas.drawState = 0;
                    setBusy(false);
                    SoftKeyBar.instance.setSoftKey(Strings.get(19), 164, 0);
                    SoftKeyBar.setActivePanel(null);
                }
                break;
            case 25:
            case 117:
            case 124:
            case 165:
            case 166:
            case 169:
            case 170:
            case 171:
                if (overlay != null) {
                    overlay.onItemSelected(action);
                }
                break;
            case 127:
                if (overlay != null) {
                    overlay.onItemSelected(127);
                } else {
                    closeMainMenu();
                }
                break;
            case 101:
                // The left key of an open menu takes its selected row.
                if (SoftKeyBar.activePanel != null && SoftKeyBar.activePanel.selectedItem() != null) {
                    SoftKeyBar.activePanel.selectedItem().onKey(8);
                }
                break;
            case 164:
                showMainMenu(tab);
                break;
            case 137:
                closeMainMenu();
                break;
            case 7:
                OptionList.showPageInfo(tab);
                break;
            case 36:
                getCanvas().saveSelection();
                break;
            case 32:
                if (downloadsEnabled) {
                    String[] labels = FileTask.getTaskLabels();
                    ByteText[] items = new ByteText[labels.length];
                    for (int i = 0; i < labels.length; i++) {
                        items[i] = new ByteText(labels[i]);
                    }
                    OptionList list = new OptionList(items, Strings.get(402), 0, 32, tab);
                    list.sticky = true;
                    list.showContextMenu();
                }
                break;
            case 33:
                // Open on the finished-download box.
                FileTask.openSelected();
                break;
            case 145:
                // Stop the download chosen in the list, or the newest one.
                if (downloadsEnabled && FileTask.tasks.size() > 0) {
                    int index = overlay instanceof OptionList ? ((OptionList) overlay).selectedIndex : FileTask.tasks.size() - 1;
                    FileTask task = (FileTask) FileTask.tasks.elementAt(index);
                    if (task != null && task.state != 3) {
                        task.state = 4;
                    }
                    if (overlay != null) {
                        overlay.onItemSelected(127);
                    }
                }
                break;
            case 230:
                showBookmarks();
                break;
            case 231:
                // Adds the shown page to the bookmarks.
                if (PageLoader.currentPage != null && PageLoader.currentPage.location != null) {
                    String url = ByteCodec.toText(PageLoader.currentPage.location, false);
                    String title = PageLoader.currentPage.getTitle();
                    PageLoader.store.addFavorite(title != null ? title : url, url, null, null);
                    PageLoader.store.saveFavorites();
                }
                break;
            case 232:
                showHistory();
                break;
            case 233:
                showSavedPages(tab);
                break;
            case 239:
                BookmarkListScreen.show(35, tab);
                break;
            case 240:
                showLanguages(27, tab);
                break;
            case 242:
                // Find in page: the text is typed in the bar at the bottom, which starts empty.
                openInput(tab, 0x400, 3);
                break;
            case 243:
                openInput(tab, 0x200, 2);
                break;
            case 244:
                // A message to the gateway (<PM …>), written in the full-screen editor.
                new TextEditor(11, tab).start();
                break;
            case 245:
                // The element at the cursor: an image opens its size menu, nothing there the error box.
                getCanvas().updateViewport();
                break;
            case 241:
                showLanguages(25, tab);
                break;
            case 234:
                FileTask.listed = false;
                FileTask.setPath(PageStore.savePath);
                FileTask.startTask((byte) 0, tab);
                break;
            case 235:
                FileTask.setPath("/");
                FileTask.startTask((byte) 0, tab);
                break;
            case 236:
                FileTask.setPath(PageStore.basePath);
                new Thread(new FileTask(1, (byte) 3, tab)).start();
                break;
            case 237:
                FileTask.setPath(PageStore.basePath);
                FileTask.startTask((byte) 4, tab);
                break;
            case 125:
                // Delete the saved page chosen in the list.
                if (overlay instanceof OptionList) {
                    overlay.onItemSelected(127);
                    FileTask.selected = ((OptionList) overlay).selectedIndex;
                    FileTask.setPath((String) PageStore.savedPages.elementAt(FileTask.selected * 3 + 1));
                    new Thread(new FileTask(4, (byte) 0, tab)).start();
                } else if (BookmarkListScreen.shown() && BookmarkListScreen.selectedItem() != null) {
                    deleteListItem(tab, BookmarkListScreen.selectedItem());
                }
                break;
            case 126:
                // Browse for saved pages (.blt files) to add.
                if (overlay != null) {
                    overlay.leave();
                }
                FileTask.listed = true;
                FileTask.setPath(PageStore.savePath);
                FileTask.startTask((byte) 0, tab);
                break;
            case 129:
                // Rename the saved page chosen in the list.
                if (overlay instanceof OptionList) {
                    overlay.onItemSelected(127);
                    FileTask.selected = ((OptionList) overlay).selectedIndex;
                    new TextEditor(3, tab).start();
                } else if (BookmarkListScreen.shown() && BookmarkListScreen.current.itemType == 2
                        && BookmarkListScreen.selectedItem() != null) {
                    FileTask.selected = BookmarkListScreen.selected;
                    new TextEditor(3, tab).start();
                }
                break;
            case 90:
            case 92:
            case 96:
            case 97:
                inputEvent(tab, action);
                break;
            case 100:
                // The row chosen in the popup list over the text field.
                if (PopupMenu.active != null) {
                    PopupMenu.active.onItemSelected(117);
                }
                break;
            case 160:
            case 161:
                savePassword(tab, action == 160);
                break;
            case 27:
                exit();
                break;
            case 5:
            case 113:
                if (BookmarkListScreen.shown()) {
                    // Back in history from the list screen leaves it first.
                    BookmarkListScreen.close(tab);
                }
                TabManager.goBack(tab);
                break;
            case 6:
                HttpTransfer.stop(tab);
                break;
            case 4:
                // Key 9 while a later page is kept: forward in the tab's history.
                goForward(tab);
                break;
            case 20:
                // Exit on the network error box.
                exit();
                break;
            case 238:
                reload(tab);
                break;
            case 188:
                TabManager.openTab();
                break;
            case 189:
                TabManager.closeTab(tab);
                break;
            case 3:
                TextEditor.reopenInput(tab);
                break;
            case 109:
                // Back from the storage note to the download destination prompt.
                new Thread(new FileTask(1, (byte) 2, tab)).start();
                break;
            case 201: {
                // Overwrite confirmed: the export runs again without the check.
                FileTask task = new FileTask(8, (byte) 3, tab);
                task.fileName = FileTask.pendingName;
                task.askOverwrite = false;
                new Thread(task).start();
                break;
            }
            case 182:
                Widget.retrySave();
                break;
            case 133:
            case 149:
                ShapeButton.resetPending();
                break;
            case 141:
                new TextEditor(2, tab).start();
                break;
            case 142:
                new TextEditor(3, tab).start();
                break;
            case 200:
                new TextEditor(13, tab).start();
                break;
            default:
                break;
        }
        getCanvas().repaint();
    }

    /**
     * The main options menu: back, address, stop or reload, bookmarks, history, saved pages, files,
     * downloads, tabs, page info, the size of the image at the cursor, a message to the gateway,
     * the gateway's menus and exit. Each row runs its action id.
     */
    static void showMainMenu(int tab) {
        java.util.Vector ids = new java.util.Vector();
        java.util.Vector labels = new java.util.Vector();
        if (linkId >= 0 && (TabManager.tabStates[tab] & 0x10) == 0) {
            addRow(ids, labels, 5, 26);
        }
        addRow(ids, labels, 3, 59);
        if (PageLoader.currentPage != null) {
            addRow(ids, labels, 242, 409);
        }
        addRow(ids, labels, 243, 410);
        addRow(ids, labels, HttpTransfer.activeConns[tab] != null ? 6 : 238, HttpTransfer.activeConns[tab] != null ? 27 : 405);
        addRow(ids, labels, 230, 400);
        addRow(ids, labels, 231, 401);
        addRow(ids, labels, 232, 238);
        if (savePageEnabled) {
            addRow(ids, labels, 234, 406);
            addRow(ids, labels, 233, 6);
        }
        addRow(ids, labels, 239, 276);
        if (PageStore.promptEntries.size() > 0) {
            addRow(ids, labels, 240, 407);
        }
        if (PageStore.lpkRecords.size() > 0) {
            addRow(ids, labels, 241, 408);
        }
        if (BookmarkListScreen.shown() && BookmarkListScreen.current.itemType != 35) {
            // The chosen row of the list screen: delete; a saved page can also be renamed.
            addRow(ids, labels, 125, 46);
            if (BookmarkListScreen.current.itemType == 2) {
                addRow(ids, labels, 129, 62);
                addRow(ids, labels, 126, 5);
            }
        }
        if (downloadsEnabled) {
            addRow(ids, labels, 32, 402);
        }
        if (filesEnabled) {
            addRow(ids, labels, 235, 61);
            addRow(ids, labels, 236, 310);
            addRow(ids, labels, 237, 311);
        }
        if (tabCount < maxTabs) {
            addRow(ids, labels, 188, 403);
        }
        if (tabCount > 1) {
            addRow(ids, labels, 189, 404);
        }
        if (infoEnabled && PageLoader.currentPage != null) {
            addRow(ids, labels, 7, 172);
        }
        if (PageLoader.currentPage != null) {
            addRow(ids, labels, 245, 42);
        }
        addRow(ids, labels, 244, 282);
        OptionMenu root = new OptionMenu(ids.size() + MenuStore.count + 1, 0, SoftKeyBar.barY, false);
        int slot = 0;
        for (; slot < ids.size(); slot++) {
            root.addItem(((Integer) ids.elementAt(slot)).intValue(), (ByteText) labels.elementAt(slot), slot, null);
        }
        slot += MenuStore.populateMenu(root, slot);
        root.addItem(27, Strings.get(29), slot, null);
        SoftKeyBar.instance.setSoftKey(Strings.get(45), 101, 0);
        SoftKeyBar.instance.setSoftKey(Strings.get(20), 127, 1);
        mainMenuShown = true;
        SoftKeyBar.setActivePanel(root);
    }

    /**
     * The languages to choose (type 27, PageStore.promptEntries; the one in use is selected) or the
     * language packs (type 25, PageStore.lpkRecords, each shown by the name of its language).
     */
    static void showLanguages(int type, int tab) {
        java.util.Vector list = type == 25 ? PageStore.lpkRecords : PageStore.promptEntries;
        ByteText[] items = new ByteText[list.size()];
        int selected = 0;
        for (int i = 0; i < items.length; i++) {
            Settings entry = (Settings) list.elementAt(i);
            String label = entry.name;
            for (int j = 0; type == 25 && j < PageStore.promptEntries.size(); j++) {
                Settings language = (Settings) PageStore.promptEntries.elementAt(j);
                if (language.id == entry.id && language.group == entry.group) {
                    label = language.name;
                }
            }
            if (entry.id == Strings.language) {
                selected = i;
            }
            items[i] = new ByteText(label);
        }
        new OptionList(items, Strings.get(type == 25 ? 408 : 407), selected, type, tab).onShow();
    }

    private static void addRow(java.util.Vector ids, java.util.Vector labels, int action, int label) {
        ids.addElement(new Integer(action));
        labels.addElement(Strings.get(label));
    }

    /** The saved pages: a row opens its file; Options offers edit, delete, browse. */
    static void showSavedPages(int tab) {
        BookmarkListScreen.show(2, tab);
    }

    /** A saved page was deleted: the list screen shows the pages left. */
    static void refreshMenu() {
        BookmarkListScreen.reload();
    }

    /** Deletes the chosen row of the list screen: a saved page's file, a bookmark or a history entry. */
    private static void deleteListItem(int tab, ContentItem item) {
        if (BookmarkListScreen.current.itemType == 2) {
            FileTask.selected = BookmarkListScreen.selected;
            FileTask.setPath(item.url);
            new Thread(new FileTask(4, (byte) 0, tab)).start();
        } else if (BookmarkListScreen.current.itemType == 10) {
            PageLoader.store.history.removeElement(item);
            PageLoader.store.saveHistory();
            BookmarkListScreen.reload();
        } else {
            PageLoader.store.favorites.removeElement(item);
            PageStore.favoritesDirty = true;
            PageLoader.store.saveFavorites();
            BookmarkListScreen.reload();
        }
    }

    /** Closes the open menu panel and puts the page's soft keys back. */
    static void closeMainMenu() {
        mainMenuShown = false;
        historyShown = false;
        if (GameCanvas.activeOverlay == null) {
            SoftKeyBar.instance.setSoftKey(Strings.get(19), 164, 0);
        }
        SoftKeyBar.setActivePanel(null);
        if (BookmarkListScreen.shown() && GameCanvas.activeOverlay == null) {
            // The list screen's right key goes back to the tab's page.
            SoftKeyBar.instance.setSoftKey(Strings.get(26), 2, 1);
        }
    }

    /** The stored bookmarks on the list screen; a row opens its page. */
    static void showBookmarks() {
        BookmarkListScreen.show(1, currentTab);
    }

    /** The history on the list screen; a row opens its page. */
    static void showHistory() {
        BookmarkListScreen.show(10, currentTab);
    }

    /**
     * The search-provider chooser under the search box (label): one row per status-bar record;
     * the chosen row becomes PageStore.endIndex (ListItem 147).
     */
    final void chooseSearchProvider(LabelWidget label) {
        int count = PageStore.statusBarRecords.size();
        OptionMenu panel = new OptionMenu(count, 0, SoftKeyBar.barY, false);
        for (int i = 0; i < count; i++) {
            ContentItem record = (ContentItem) PageStore.statusBarRecords.elementAt(i);
            panel.addItem(new ListItem(147, new ByteText(record.title), ' ', record, null, null, false, 1), i);
        }
        panel.scrollTo(panel, Math.max(PageStore.endIndex, 0));
        SoftKeyBar.instance.setSoftKey(Strings.get(45), 101, 0);
        SoftKeyBar.instance.setSoftKey(Strings.get(20), 127, 1);
        mainMenuShown = true;
        SoftKeyBar.setActivePanel(panel);
    }

    /**
     * The save-password box: 160 stores the form's login, then both send the held form. The
     * form, its fields and the request text were kept when the box opened.
     */
    private void savePassword(int tab, boolean save) {
        if (save && pendingPair != null && pendingWidget != null) {
            // The form's index is the key: the one its widget passed to buildRequest.
            int index = pendingWidget instanceof TextButton ? ((TextButton) pendingWidget).linkIndex
                    : pendingWidget instanceof TextItem ? ((TextItem) pendingWidget).linkIndex
                    : pendingWidget instanceof Container ? ((Container) pendingWidget).formId
                    : ((ImageView) pendingWidget).linkIndex;
            PropertyStore.putEntry("" + index, pendingPair.user, pendingPair.password);
            PropertyStore.save();
        }
        if (pendingWidget != null) {
            // A form sent from its text field left its footer in pendingData while the box asked.
            send(tab, pendingText + pendingWidget.getMapTag() + pendingData);
        } else {
            HttpTransfer.busy = false;
        }
        pendingData = "";
        pendingPair = null;
        pendingWidget = null;
        pendingText = null;
    }

    /** Font and zoom levels 1 to 6 are the ones the bar and lists can draw. */
    static boolean isSupported(int level) {
        return level >= 1 && level <= 6;
    }

    /** Ends the MIDlet. */
    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Overlay mode starts: an open menu panel closes. */
    static void beginOverlay() {
        if (SoftKeyBar.activePanel != null) {
            closeMainMenu();
        }
    }

    /** Overlay mode ends: the page is painted again. */
    static void endOverlay() {
        setOverlay(false);
    }

    /** Repaints for an overlay shown over the page, or the whole page once it is gone. */
    static void setOverlay(boolean shown) {
        if (!shown) {
            GameCanvas.dirty = true;
        }
        instance.getCanvas().repaint();
    }

    /** Native commands follow the soft keys when the bar is not drawn. */
    static void updateSoftKeys() {
        if (nativeCommands || GameCanvas.fullScreen) {
            instance.getCanvas().refreshCommands();
        }
        instance.getCanvas().repaint();
    }

    /** The bar was touched: it is shown at its place. */
    static void onBarTouched() {
        instance.getCanvas().repaint();
    }

    /** A touch on the bar between the keys opens the options menu. */
    static void onBarTouchIgnored() {
        if (GameCanvas.activeOverlay == null) {
            showMainMenu(currentTab);
        }
    }

    /** JSR-75 file access is there: its version property is set, or its API is on the class path. */
    public static boolean filesEnabled = System.getProperty("microedition.io.file.FileConnection.version") != null
            || hasClass("javax.microedition.io.file.FileConnection");
    /** Downloads to files, saved pages (.blt) and bookmark files need file access. */
    public static boolean downloadsEnabled = filesEnabled;
    public static boolean savePageEnabled = filesEnabled;
    /** A finished download picked in the downloads list is opened at once. */
    public static boolean autoOpen = false;
    /** A page opened from a .blt file keeps the file's size. */
    public static boolean keepFileSize = true;
    /** Reply bytes are counted, and the total is kept with the settings. */
    public static boolean countBytes = true;
    /** Built for a handset's own platform; MicroEmulator is not one. */
    public static boolean nativePlatform = false;

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean hasText(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * The record store is full: drops the oldest count history entries (all of them when count is
     * negative) and rewrites History, so the caller's retry has room.
     */
    static void freeStorage(int count) {
        if (PageLoader.store == null) {
            return;
        }
        java.util.Vector history = PageLoader.store.history;
        int keep = count < 0 ? 0 : Math.max(history.size() - count, 0);
        while (history.size() > keep) {
            history.removeElementAt(history.size() - 1);
        }
        PageStore.historyDirty = true;
        PageLoader.store.saveHistory();
    }

    /** Rewrites history and favorites, e.g. in the current layout after an older settings format. */
    static void refreshStores() {
        PageLoader.store.saveHistory();
        PageLoader.store.saveFavorites();
    }

    /** Saves settings, history, bookmarks, downloads list and the other stores (pauseApp, destroyApp). */
    static void saveStores() {
        PropertyStore.save();
        if (PageLoader.store != null) {
            PageLoader.store.saveHistory();
            PageLoader.store.saveFavorites();
            PageStore.saveStatusBar();
            PageStore.saveLpk();
            PageStore.savePrompts();
        }
        FileTask.saveTasks();
    }

    /** Commands of the full-screen editor (TextEditor); an editor that offers History makes historyCommand. */
    static javax.microedition.lcdui.Command okCommand, submitCommand, clearCommand, pasteCommand, backCommand, closeCommand;
    static javax.microedition.lcdui.Command historyCommand;
    /** Device options, all off unless set; [2] and [3] put a DisplayTracker and a DisplayMonitor in front of the editor's commands. */
    static boolean[] options = new boolean[8];
    static DisplayTracker displayTracker;
    static DisplayMonitor displayMonitor;
    /** The profile name; the mode-2 text input edits it. */
    static String profileName = "";
    /** The find text as typed, and the one last accepted in the full-screen editor (Paste offers it again). */
    static String inputText = "";
    static String lastInput = "";
    /** The find bar is edited on the canvas; otherwise in the full-screen editor, and paintEditor draws it. */
    static boolean inlineInput = true;
    /** "Text not found" shows above the find bar until the next key. */
    static boolean showNotice;
    /** Find matches are being stepped with 2 and 8. */
    static boolean choosing;
    /** TextItems of the shown page that hold the find text, with the offset of the text in each. */
    java.util.Vector choices = new java.util.Vector();
    private java.util.Vector matchOffsets = new java.util.Vector();
    /** The match shown (-1 none), the one shown before it, and the offset TextItem marks it at. */
    int choiceIndex = -1;
    static int lastChoice = -1;
    static int matchOffset;
    /** Form-submit footers that had to wait because the form could not be put together yet. */
    static String pendingData = "";
    /** The editor leaves the find events 96/97 to the canvas (only in inline text mode). */
    static boolean deferEvents;
    /** A key reached the canvas since the last editor command. */
    static boolean keyPressed;
    /** Full-screen editor state; Back and Close reset it to 0. */
    static int editState;
    /** The URL history list is open from the editor; the picked row goes back into the reopened editor. */
    static boolean pickMode;
    /** The history list was left (a row taken, or cancelled) and the address input reopens. */
    static boolean picked;

    /** Makes the editor's commands once; a Command needs the device, so TextEditor's set-up calls this. */
    static void createCommands() {
        if (okCommand == null) {
            okCommand = new javax.microedition.lcdui.Command(Strings.get(48).toString(), javax.microedition.lcdui.Command.OK, 1);
            submitCommand = new javax.microedition.lcdui.Command(Strings.get(67).toString(), javax.microedition.lcdui.Command.SCREEN, 2);
            clearCommand = new javax.microedition.lcdui.Command(Strings.get(63).toString(), javax.microedition.lcdui.Command.SCREEN, 3);
            pasteCommand = new javax.microedition.lcdui.Command(Strings.get(64).toString(), javax.microedition.lcdui.Command.SCREEN, 4);
            backCommand = new javax.microedition.lcdui.Command(Strings.get(20).toString(), javax.microedition.lcdui.Command.BACK, 5);
            closeCommand = new javax.microedition.lcdui.Command(Strings.get(25).toString(), javax.microedition.lcdui.Command.BACK, 5);
        }
    }

    /** What Paste adds in the find editor: the find text accepted last. */
    static String getClipboard() {
        return lastInput;
    }

    /** Readies the canvas for a new text field: a field still open stops first. */
    static void prepareInput() {
        TextInput open = TextInput.current;
        if (open != null) {
            // close() forgets the form field, but the caller has already set the one the new
            // field edits.
            Container field = Session.activeField;
            ErrorCallback form = Session.activeForm;
            open.close();
            Session.activeField = field;
            Session.activeForm = form;
        }
        showNotice = false;
    }

    /**
     * Opens text entry on a tab below the tab bar: bit 0x100 for the address or search box, 0x200
     * for another field, 0x400 for the find bar (moved to the bottom), in the given TextInput mode;
     * Cancel on the right key closes it.
     */
    static void openInput(int tab, int bit, int mode) {
        TabManager.tabStates[tab] |= bit;
        GameCanvas canvas = instance.getCanvas();
        int top = TabBar.barHeight + 2;
        new TextInput(2, top, canvas.viewWidth - 4, SoftKeyBar.barY - top, mode, tab);
        if (bit == 0x400 && TextInput.current != null) {
            TextInput.current.moveToBottom();
        }
        if (SoftKeyBar.activePanel == null) {
            SoftKeyBar.setActivePanel(null);
        }
        canvas.repaint();
    }

    /**
     * A form field was taken: it is edited on the canvas at its place (x, y, w, h on screen), with
     * Cancel on the right key, or in the full-screen editor when text is not edited inline.
     */
    static void editField(Container field, int x, int y, int w, int h, int tab) {
        if (PropertyStore.inputStyle != 1) {
            new TextEditor(field, tab).start();
            return;
        }
        Session.activeField = field;
        Session.activeForm = field.form;
        TabManager.tabStates[tab] |= 0x200;
        TextInput.defaultUrl = field.data != null ? Codec.decode(field.data) : "";
        new TextInput(x, y, w, h, field.type, tab);
        // The field's text must not become the next address box's default.
        TextInput.defaultUrl = null;
        if (SoftKeyBar.activePanel == null) {
            SoftKeyBar.setActivePanel(null);
        }
        instance.getCanvas().repaint();
    }

    /** Before a re-layout the open address input closes; restoreInputType opens it again. */
    static void selectInputType(byte mode) {
        closeInput(mode);
    }

    static void restoreInputType(byte mode) {
        openInput(currentTab, 0x100, mode);
    }

    /**
     * Text entry on the shown tab ends (mode: the field's TextInput mode, -1 none): the field
     * stops, the find marks go, the input bits clear and the page gets its soft keys back. Safe to
     * call again.
     */
    static void closeInput(int mode) {
        if (TextInput.current != null) {
            TextInput.current.close();
        }
        instance.clearChoices();
        choosing = false;
        showNotice = false;
        TabManager.tabStates[currentTab] &= ~0x700;
        if (SoftKeyBar.activePanel == null) {
            SoftKeyBar.setActivePanel(null);
        }
        instance.getCanvas().repaint();
    }

    static void finishInput() {
        finishInput(-1);
    }

    /** Entry is over (submit, or Back or Close in the editor): as closeInput, and the editor state resets. */
    static void finishInput(int mode) {
        closeInput(mode);
        editState = 0;
    }

    /** Repaints the canvas after the input changed. */
    static void refreshScreen() {
        instance.getCanvas().repaint();
    }

    /**
     * runAction's text-input events: 90 leave the field (its value is kept, and sent if its form
     * wants each change), 92 cancel it, 96 find the accepted text, 97 the find editor was left.
     */
    final void inputEvent(int tab, int code) {
        TextInput input = TextInput.current;
        if (code == 90) {
            if (input != null) {
                input.commit(true, false);
            } else {
                closeInput(-1);
            }
        } else if (code == 92 || code == 97 && !choosing) {
            closeInput(input != null ? input.mode : -1);
        } else if (code == 96) {
            findText();
        }
    }

    /**
     * Looks for inputText (any case) in the text of the shown page and marks the first match;
     * with none, "Text not found" shows above the find bar.
     */
    final void findText() {
        clearChoices();
        String find = inputText.toLowerCase();
        if (find.length() > 0 && PageLoader.currentPage != null && PageLoader.currentPage.head != null) {
            collectMatches(PageLoader.currentPage.head, find);
        }
        if (choices.size() == 0) {
            showNotice = true;
        } else {
            choosing = true;
            moveChoice(true);
        }
        getCanvas().repaint();
    }

    private void collectMatches(ErrorCallback frame, String find) {
        for (int i = 0; i < frame.elements.size(); i++) {
            Object item = frame.elements.elementAt(i);
            if (item instanceof ErrorCallback) {
                collectMatches((ErrorCallback) item, find);
            } else if (item instanceof TextItem && ((TextItem) item).chars != null) {
                String text = Codec.decode(((TextItem) item).chars);
                // Text with an action keeps its payload after a 0 character; only the text is shown.
                if (text.indexOf(0) >= 0) {
                    text = text.substring(0, text.indexOf(0));
                }
                int at = text.toLowerCase().indexOf(find);
                if (at >= 0) {
                    choices.addElement(item);
                    matchOffsets.addElement(new Integer(at));
                }
            }
        }
    }

    /** Steps to the next (or previous) find match, round the ends, marks it and brings it into view. */
    final void moveChoice(boolean next) {
        int count = choices.size();
        if (count == 0) {
            return;
        }
        lastChoice = choiceIndex;
        if (lastChoice >= 0 && lastChoice < count) {
            TextItem shown = (TextItem) choices.elementAt(lastChoice);
            shown.selection = 0;
            // A text drawn again keeps the mark under it: the page is drawn again.
            getCanvas().redrawPage();
        }
        if (next) {
            choiceIndex = (choiceIndex + 1) % count;
        } else {
            choiceIndex = choiceIndex <= 0 ? count - 1 : choiceIndex - 1;
        }
        TextItem item = (TextItem) choices.elementAt(choiceIndex);
        matchOffset = ((Integer) matchOffsets.elementAt(choiceIndex)).intValue();
        item.selection = 1;
        GameCanvas canvas = getCanvas();
        canvas.setFocus(item, 0, 0);
        // A match out of the page left between the tab bar and the find bar goes to its middle;
        // one in the page's last lines goes up past the page's end, above the bar.
        int bottom = TextInput.current != null ? TextInput.current.fieldTop - 7 : SoftKeyBar.barY;
        if (canvas.cursorY < TabBar.barHeight || canvas.cursorY + item.getHeight() > bottom) {
            canvas.scrollTo(canvas.scrollX - canvas.pageOffsetX,
                    Math.max(0, canvas.scrollY - canvas.pageOffsetY + canvas.cursorY - (TabBar.barHeight + bottom) / 2));
            canvas.setFocus(item, 0, 0);
            canvas.scrollY += Math.max(0, canvas.cursorY + item.getHeight() - bottom);
            canvas.setFocus(item, 0, 0);
        }
        item.onUpdate();
        canvas.repaint();
    }

    /**
     * Removes the find marks from the page and forgets the matches; a page moved past its end for
     * a match goes back to its end.
     */
    private void clearChoices() {
        if (choiceIndex >= 0 && choiceIndex < choices.size()) {
            TextItem shown = (TextItem) choices.elementAt(choiceIndex);
            shown.selection = 0;
            GameCanvas canvas = getCanvas();
            canvas.scrollY = Math.min(canvas.scrollY,
                    Math.max(0, Math.min(canvas.pageRegionHeight, PageLoader.currentPage.pageHeight) - canvas.viewHeight));
            canvas.redrawPage();
        }
        choices.removeAllElements();
        matchOffsets.removeAllElements();
        choiceIndex = -1;
        lastChoice = -1;
    }

    /**
     * Draws the find bar while its text is edited in the full-screen editor: the find text (or
     * "Text not found"), and the 2/8 hints while matches are stepped.
     */
    final void paintEditor(javax.microedition.lcdui.Graphics g) {
        GameCanvas canvas = getCanvas();
        javax.microedition.lcdui.Font font = SoftKeyBar.smallFont;
        int height = font.getHeight() + 4;
        int y = SoftKeyBar.barY - height;
        g.setColor(16775628);
        g.fillRect(0, y, canvas.viewWidth, height);
        g.setColor(0);
        g.fillRect(0, y, canvas.viewWidth, 1);
        g.setFont(font);
        if (showNotice) {
            g.setColor(16711680);
            g.drawString(Strings.get(164).toString(), 2, y + 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        } else {
            g.drawString(inputText, 2, y + 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }
        if (choosing && choices.size() > 1) {
            g.setColor(255);
            g.drawString("2 " + Strings.get(253) + "  8 " + Strings.get(254), canvas.viewWidth - 2, y + 2,
                    javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
        }
    }

    /** A tab showing a saved page turns into a plain tab before it sends a new address or search. */
    final void beforeSubmit() {
        // The user's font level, kept by FileTask while the saved page showed, comes back.
        if ((TabManager.tabStates[currentTab] & 0x2000) != 0 && TabManager.tabKinds[currentTab] > 0) {
            PropertyStore.zoom = TabManager.tabKinds[currentTab];
            PageLoader.reinitFonts();
            tabBar = new TabBar(getCanvas().viewWidth);
        }
        TabManager.tabStates[currentTab] &= ~0x2000;
    }

    /** The tab bar; made at start, once the PageLoader fonts exist, as new TabBar(width). */
    static TabBar tabBar;
    /** The progress bar drawn over the shown tab while a page loads; made once the canvas exists. */
    ProgressBar progress;
    /** Tab a switch goes to. */
    static int targetTab;
    /**
     * History of the shown tab: linkId the node shown (-1 none), pageId the node the next page
     * follows, countLow/countHigh the halves of TabManager.tabCounts. TabManager.tabIds and
     * tabCounts keep them for the tabs not shown.
     */
    static int linkId = -1;
    static int pageId;
    static int countLow;
    static int countHigh;
    /** Tabs restored from saved pages load their page only when first shown. */
    static boolean lazyTabs;
    /** Key code 8 acts as fire on the tab bar too. */
    static boolean altFireKey;
    /** Per tab: non-null while the tab's feed entries are taken care of; the feed badge then hides. */
    static Object[] tabFeedState = new Object[maxTabs];
    /** Per tab: true while the tab is busy; its badges then hide. */
    static boolean[] tabBusy = new boolean[maxTabs];
    /** Per tab: true when the tab's video data is already on the device (no question before play). */
    static boolean[] hasData = new boolean[maxTabs];
    /** Popup badge: 1 with menuCount entries, 2 for the single other kind; 0 = no badge action. */
    static int menuMode;
    static int menuCount;
    /** Text messages can be sent (JSR-120 is present). */
    static boolean smsEnabled = hasMessaging();

    private static boolean hasMessaging() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Taps on the page are ignored while busy (loading, area selection); a tab switch clears it. */
    static void setBusy(boolean busy) {
        HttpTransfer.busy = busy;
    }

    /** Puts what was just drawn into the page on the screen at once (a button's pressed look). */
    static void refresh() {
        instance.getCanvas().repaint();
        instance.getCanvas().serviceRepaints();
    }

    /** Keeps the tab's history place and scroll, and pauses its video, before another tab shows. */
    static void detachTab(int tab) {
        TabManager.refreshTab(tab);
        TabManager.tabIds[tab] = (pageId << 16) | (linkId & 0xFFFF);
        TabManager.tabCounts[tab] = (countHigh << 16) | (countLow & 0xFFFF);
        if (TabManager.tabViews[tab] != null) {
            TabManager.tabViews[tab].stop();
        }
    }

    /** Shows tab to in place of tab from: its history place and its current page. */
    static void openTab(int from, int to) {
        currentTab = to;
        detachTab(from);
        linkId = TabManager.tabIds[to] & 0xFFFF;
        if (linkId == 0xFFFF) {
            linkId = -1;
        }
        pageId = TabManager.tabIds[to] >> 16 & 0xFFFF;
        countLow = TabManager.tabCounts[to] & 0xFFFF;
        countHigh = TabManager.tabCounts[to] >> 16 & 0xFFFF;
        showNode(to);
    }

    /**
     * Makes the tab's current history node (its pending one on a single-page tab) the shown page,
     * at the scroll it was left at; a tab without one shows a blank page.
     */
    static void showNode(int tab) {
        TabManager node = TabManager.findNode(tab, TabManager.tabIds[tab] & 0xFFFF);
        if ((TabManager.tabCounts[tab] & 0xFFFF) == 1 && TabManager.tabPending[tab] != null) {
            node = TabManager.tabPending[tab];
        }
        TabManager.countHistory(tab);
        GameCanvas canvas = instance.getCanvas();
        if (node != null && node.view != null) {
            PageLoader.currentPage = node.view;
            PageLoader.urls[tab] = node.view.getName();
            PageLoader.activeSession = node;
            canvas.resetScroll();
            canvas.scrollTo(node.viewX, node.viewY);
        } else {
            PageLoader.currentPage = PageLoader.createBlankPage();
            PageLoader.activeSession = null;
            canvas.resetScroll();
            canvas.redrawPage();
        }
        instance.progress.index = (byte) tab;
        canvas.repaint();
    }

    /** Repaints the tab bar after tab states changed. */
    static void updateTabs() {
        instance.getCanvas().repaint();
    }

    /** A load starts on the tab: its progress bar shows from 0 %. */
    final void startProgress(int tab) {
        progress.index = (byte) tab;
        progress.setPercent(tab, 0);
        progress.pendingValues[tab] = 0;
        ProgressBar.visible[tab] = true;
        getCanvas().repaint();
    }

    /** Moves the tab's progress on by delta percent (at most to 100). */
    final void updateProgress(int tab, int delta) {
        progress.setPercent(tab, progress.percents[tab] + delta);
        getCanvas().repaint();
    }

    /**
     * A tap on a phone number in a page (a text of kind 4 carries the number after its text):
     * offers calling it and, where messages can be sent, writing it a message (list type 38).
     */
    static void showPhoneMenu(byte[] payload) {
        String number = Codec.decode(payload);
        ByteText[] rows = new ByteText[smsEnabled ? 2 : 1];
        rows[0] = new ByteText("tel:" + number);
        if (smsEnabled) {
            rows[1] = new ByteText("sms:" + number);
        }
        OptionList list = new OptionList(rows, 38, currentTab);
        list.context = number;
        list.onShow();
    }

    /**
     * A fetch the gateway asks the client to make and relay (the reply's 'D' record: url, header
     * lines, tab, body): queued for the relay worker, which is started when none runs. The tab
     * waits (bits 0x4000 and 0x20) until the worker sends it <TDC n>.
     */
    static void relayFetch(String[] request) {
        if (DownloadWorker.instance == null) {
            new Thread(new DownloadWorker()).start();
        }
        TabManager.tabStates[Integer.parseInt(request[2])] |= 0x4020;
        DownloadWorker.instance.enqueue(request);
    }
}
