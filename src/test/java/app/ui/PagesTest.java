/*
 * Tests the browser end to end through the running MIDlet and the gateway and web server held by
 * Host: tab history, reload, stop, form submission, saved logins, radio and drop-down controls,
 * image taps, page info and failover when the gateway goes away. The later tests hand-build byte
 * streams with the Stream class and feed them to the client's reply parser through parse, in a tab
 * other than the shown one. They also check frame hit-testing, scroll-bar clamping and gateway URL
 * rewriting without the network. The tests share the MIDlet's static state, so those that change
 * statics such as the server, transport, tab states or gateway names put them back in finally
 * blocks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages and the net: history, form controls, image taps, page info and a lost gateway through the
 * running MIDlet and the gateway stand-in; the reply stream, the frame, the scroll bar and the
 * gateway address rules on their own.
 */
public class PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet is started once for the whole class, and the wait keeps any test from
        // starting while the first request still holds the tab's connection slot.
        Host.start();
        // The start page comes with the handshake reply.
        Host.waitFor(() -> HttpTransfer.connected && Host.page() != null
                && HttpTransfer.activeConns[THJava.currentTab] == null, 30000);
    }

    private static boolean shows(final String title) throws InterruptedException {
        // True once the title matches and the current tab's connection slot is empty, meaning the
        // request that brought the page has ended; waits up to 30 seconds.
        return Host.waitFor(() -> title.equals(Host.title()) && HttpTransfer.activeConns[THJava.currentTab] == null, 30000);
    }

    private static void open(String path, String title) throws InterruptedException {
        // The page is fetched from the local web server through the gateway-wrapped address, and
        // the current title is used as the failure message if the expected page never shows.
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url(path)));
        assertTrue(String.valueOf(Host.title()), shows(title));
        // taps are ignored until the request that brought the page has ended
        assertTrue(Host.idle());
    }

    /** A tap at the element's centre, through the page as the canvas sends it. */
    private static void tap(Widget2 w) {
        // A TextItem whose right edge lies before its left has not been given a width yet; it is
        // sized from the page font's width of its characters so the centre computed below falls on
        // the text.
        if (w.right < w.left && w instanceof TextItem) {
            w.setWidth(PageLoader.pageFont.stringWidth(((TextItem) w).chars));
        }
        ErrorCallback head = Host.page().head;
        // tapAt takes coordinates relative to the head frame's offset, so that offset is
        // subtracted from the element's absolute centre.
        Host.page().tapAt((w.left + w.right) / 2 - head.getOffsetX(), (w.top + w.bottom) / 2 - head.getOffsetY());
    }

    @Test
    public void backForwardAndReloadKeepEachPageOnceInTheTabHistory() throws Exception {
        open("/web/index.html", "Test index");
        int index = THJava.linkId;
        tap(Host.element(TextItem.class, "Second page"));
        assertTrue(shows("Second page"));
        int second = THJava.linkId;
        // Following a link gives the new page the next history id.
        assertEquals(index + 1, second);
        TabManager.goBack(THJava.currentTab);
        assertEquals("Test index", Host.title());
        assertEquals(index, THJava.linkId);
        // key 9 goes forward while a later page is kept
        Host.key(javax.microedition.lcdui.Canvas.KEY_NUM9);
        assertTrue(Host.waitFor(() -> "Second page".equals(Host.title()), 5000));
        Surface before = Host.page();
        THJava.reload(THJava.currentTab);
        // The reload shows the same title, so its arrival is detected by a new Surface object
        // instead.
        assertTrue(Host.waitFor(() -> Host.page() != before, 30000));
        assertTrue(shows("Second page"));
        // The reload replaced the shown node instead of adding one.
        assertEquals(second, THJava.linkId);
        assertSame(Host.page(), TabManager.findNode(THJava.currentTab, second).view);
        // No node after the reloaded one means the reload did not append a history entry.
        assertEquals(null, TabManager.findNode(THJava.currentTab, second + 1));
    }

    @Test
    public void pageLinesLieBetweenTheTabBarAndTheSoftKeys() throws Exception {
        open("/web/index.html", "Test index");
        // the page's y counts the tab bar, and its height lets the last line scroll above the soft keys
        assertTrue(Host.element(TextItem.class, "Test index").top >= TabBar.barHeight);
        // The gap subtracted is the distance from the soft key bar's top to the bottom of the
        // view.
        assertTrue(Host.element(TextItem.class, "News feed").bottom
                < Host.page().pageHeight - (Host.canvas().viewHeight - SoftKeyBar.barY));
    }

    @Test
    public void reloadAfterBackAsksForTheShownPage() throws Exception {
        open("/web/index.html", "Test index");
        open("/web/page2.html", "Second page");
        TabManager.goBack(THJava.currentTab);
        Surface before = Host.page();
        // After going back, reload must fetch the shown index page, not the newest page in the
        // history.
        THJava.reload(THJava.currentTab);
        assertTrue(Host.waitFor(() -> Host.page() != before, 30000));
        assertTrue(String.valueOf(Host.title()), shows("Test index"));
    }

    @Test
    public void pointerTapOnALinkOpensIt() throws Exception {
        open("/web/index.html", "Test index");
        Widget2 link = Host.element(TextItem.class, "Second page");
        // The link is given its width before tapping, as in tap, so the centre falls on its text.
        link.setWidth(PageLoader.pageFont.stringWidth(((TextItem) link).chars));
        ErrorCallback head = Host.page().head;
        GameCanvas canvas = Host.canvas();
        // Host.tap takes canvas coordinates, so the canvas scroll is subtracted as well as the
        // frame offset, unlike tap, which goes through the page.
        Host.tap((link.left + link.right) / 2 - head.getOffsetX() - canvas.scrollX,
                (link.top + link.bottom) / 2 - head.getOffsetY() - canvas.scrollY);
        assertTrue(String.valueOf(Host.title()), shows("Second page"));
    }

    @Test
    public void aNewPageAfterGoingBackDropsTheForwardPages() throws Exception {
        open("/web/index.html", "Test index");
        int index = THJava.linkId;
        open("/web/page2.html", "Second page");
        TabManager.goBack(THJava.currentTab);
        open("/web/form.html", "Form page");
        // The form page takes the id the second page had, so the forward entry is replaced rather
        // than kept.
        assertEquals(index + 1, THJava.linkId);
        assertEquals("Form page", TabManager.findNode(THJava.currentTab, index + 1).view.getTitle());
        THJava.goForward(THJava.currentTab);
        // There is nothing later in the history, so going forward leaves the form page shown.
        assertEquals("Form page", Host.title());
    }

    @Test
    public void theRightSoftKeyIsStopWhileAPageLoads() throws Exception {
        open("/web/index.html", "Test index");
        int tab = THJava.currentTab;
        // Forcing the progress bar visible makes the tab look as if it is loading; the finally
        // block hides it again and refreshes the status so later tests see the normal soft keys.
        ProgressBar.visible[tab] = true;
        try {
            HttpTransfer.updateSoftKeys(tab);
            assertEquals(6, SoftKeyBar.instance.getAction(1));
        } finally {
            ProgressBar.visible[tab] = false;
            THJava.setLoading(false);
            THJava.refreshStatus();
        }
    }

    @Test
    public void stopAbandonsTheLoadAndHidesTheProgress() throws Exception {
        open("/web/index.html", "Test index");
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/page2.html")));
        // Bit 16 of the tab's state is set as soon as openUrl starts the load, and stop must clear
        // it.
        assertEquals(16, TabManager.tabStates[THJava.currentTab] & 16);
        // The wait also accepts the second page already shown, in case the load ends before the
        // progress bar is seen.
        assertTrue(Host.waitFor(() -> ProgressBar.visible[THJava.currentTab] || Host.page().getTitle().equals("Second page"), 10000));
        HttpTransfer.stop(THJava.currentTab);
        assertFalse(ProgressBar.visible[THJava.currentTab]);
        assertEquals(0, TabManager.tabStates[THJava.currentTab] & 16);
        // An abandoned load does not stop the shown page from being drawn.
        final int[] painted = new int[1];
        // The probe counts its own onUpdate calls, which shows whether the frame drew it.
        Widget2 probe = new Widget2() {
            void onUpdate() {
                painted[0]++;
            }
        };
        probe.setBounds(0, 0, 4, 4);
        ErrorCallback head = Host.page().head;
        // The region is set to 100 by 100 at the origin so that the 4 by 4 probe lies inside it.
        head.setRegion(0, 0, 100, 100);
        // With the load marked cancelled, the frame must still draw its child exactly once.
        PageLoader.cancelled = true;
        head.addChild(probe);
        head.onUpdate();
        // The probe is removed and the flag reset, so the page is left as it was loaded.
        head.elements.removeElement(probe);
        PageLoader.cancelled = false;
        assertEquals(1, painted[0]);
        assertTrue(Host.idle());
    }

    @Test
    public void textFieldSubmitSendsItsTextWithTheForm() throws Exception {
        open("/web/form.html", "Form page");
        Container name = (Container) Host.page().fields.elementAt(0);
        // The first field of form.html is expected to be of type 4; its data and shown text are
        // set together before applyText submits the form.
        assertEquals(4, name.type);
        name.data = Codec.encode("bob");
        name.applyText("bob", true);
        assertTrue(String.valueOf(Host.title()), shows("Echo"));
        String body = new String(Host.web.lastBody, "UTF-8");
        // The multipart body must carry the field's part with "bob" as its value.
        assertTrue(body, body.contains("name=\"name\"\r\n\r\nbob\r\n"));
    }

    @Test
    public void savedLoginComesBackWhenTheFormIsShownAgain() throws Exception {
        open("/web/form.html", "Form page");
        Container secret = (Container) Host.page().fields.elementAt(1);
        assertEquals(5, secret.type);
        // The saved login is kept in PropertyStore under the form id as a string; the finally
        // block removes it so no other test finds the form filled in.
        String key = "" + secret.formId;
        try {
            // typed in the password field, which then sends its form
            secret.data = Codec.encode("pw1");
            secret.applyText("pw1", true);
            assertTrue(Host.waitFor(() -> GameCanvas.activeOverlay instanceof Dialog2, 5000));
            // "Save the login for this site?": Save
            THJava.instance.runAction(THJava.currentTab, 160);
            assertTrue(shows("Echo"));
            open("/web/form.html", "Form page");
            // Opening the form again refills both fields from the saved entry.
            assertEquals("anna", Codec.decode(((Container) Host.page().fields.elementAt(0)).data));
            assertEquals("pw1", Codec.decode(((Container) Host.page().fields.elementAt(1)).data));
        } finally {
            if (PropertyStore.entries != null) {
                PropertyStore.entries.remove(key);
            }
        }
    }

    @Test
    public void radioTapChecksItAndUnchecksItsGroup() throws Exception {
        open("/web/form.html", "Form page");
        java.util.Vector boxes = Host.page().checkBoxes;
        // Elements 1 and 2 of checkBoxes are expected to be one radio group, with small checked at
        // first.
        CheckBox small = (CheckBox) boxes.elementAt(1);
        CheckBox large = (CheckBox) boxes.elementAt(2);
        assertTrue(checked(small));
        tap(large);
        assertTrue(checked(large));
        assertFalse(checked(small));
        // A radio tap must not start a request: the tab goes idle and the page stays.
        assertTrue(Host.idle());
        assertEquals("Form page", Host.title());
    }

    private static boolean checked(CheckBox box) throws Exception {
        // checked is a private field of CheckBox, so it is read through reflection.
        java.lang.reflect.Field f = CheckBox.class.getDeclaredField("checked");
        f.setAccessible(true);
        return f.getBoolean(box);
    }

    @Test
    public void dropDownPickIsSentAndTheFormKeepsIt() throws Exception {
        open("/web/form.html", "Form page");
        ListBox drop = (ListBox) Host.element(ListBox.class, null);
        assertTrue(drop.dropDown);
        tap(drop);
        OptionList list = (OptionList) GameCanvas.activeOverlay;
        // The third option is picked; the tap before it opened the OptionList as the active
        // overlay.
        list.selectedIndex = 2;
        list.onItemSelected(117);
        assertEquals(2, drop.selected);
        // The control's label must record the pick as index 2.
        assertTrue(drop.getLabel().endsWith("<dm,2>\r\n"));
        assertTrue(Host.idle());
        assertEquals("Form page", Host.title());
        tap(Host.element(TextButton.class, "Send"));
        assertTrue(shows("Echo"));
        String body = new String(Host.web.lastBody, "UTF-8");
        // The sent form carries the picked option's value for the color field.
        assertTrue(body, body.contains("name=\"color\"\r\n\r\nb\r\n"));
    }

    @Test
    public void imageTapSendsTheTapPointAndTheSizeMenuItsSizes() throws Exception {
        open("/web/index.html", "Test index");
        ImageView image = (ImageView) Host.element(ImageView.class, null);
        // Drawing the image once gives it its size, expected to be 40 wide.
        image.onUpdate();
        assertEquals(40, image.getWidth());
        String tag = image.getMapTag();
        // The image's map tag carries an "<mc," entry.
        assertTrue(tag, tag.indexOf("<mc,") >= 0);
        tap(image);
        assertTrue(Host.idle());
        // the main menu's Image size row acts on the element at the cursor
        GameCanvas canvas = Host.canvas();
        ErrorCallback head = Host.page().head;
        // With the cursor at the top-left corner, action 245 finds no image there and shows a
        // Dialog2, which is closed before retrying.
        canvas.cursorX = 0;
        canvas.cursorY = 0;
        THJava.instance.runAction(THJava.currentTab, 245);
        assertTrue(GameCanvas.activeOverlay instanceof Dialog2);
        GameCanvas.activeOverlay.leave();
        // The cursor is in canvas coordinates, so both the frame offset and the canvas scroll are
        // subtracted from the image's centre.
        canvas.cursorX = (image.left + image.right) / 2 - head.getOffsetX() - canvas.scrollX;
        canvas.cursorY = (image.top + image.bottom) / 2 - head.getOffsetY() - canvas.scrollY;
        THJava.instance.runAction(THJava.currentTab, 245);
        OptionList menu = (OptionList) GameCanvas.activeOverlay;
        // The size menu keeps the image itself as its context.
        assertSame(image, menu.context);
        menu.selectedIndex = 1;
        menu.onItemSelected(117);
        assertTrue(Host.idle());
        // Picking a size row loads another page, so the title must change.
        assertTrue(String.valueOf(Host.title()), !"Test index".equals(Host.title()));
    }

    @Test
    public void pageInfoHasTitleAddressAndGateway() throws Exception {
        open("/web/index.html", "Test index");
        // The page keeps its location encoded; decoded, it equals the address that was requested.
        assertEquals(Host.web.url("/web/index.html"), Codec.decode(Host.page().location));
        assertEquals("Loopback gateway", Codec.decode(HttpTransfer.gatewayName));
        assertTrue(Codec.decode(HttpTransfer.gatewayAddress).length() > 0);
        assertFalse(Host.page().local);
        assertNotNull(Host.page().getSubtitle());
    }

    @Test
    public void lostGatewayShowsTheErrorAndFailsOverToTheFallbackHost() throws Exception {
        open("/web/index.html", "Test index");
        // With the gateway stopped, the next request can only fail.
        Host.gateway.stop();
        String server = PropertyStore.server;
        try {
            // The dialog, previous server, connection flag and fail count are cleared so the wait
            // below sees only this request's failures.
            Dialog2.current = null;
            PropertyStore.previousServer = null;
            HttpTransfer.connected = false;
            HttpTransfer.failCount = 0;
            THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/page2.html")));
            // Waits up to 60 seconds for the error dialog and two failures.
            assertTrue(Host.waitFor(() -> Dialog2.current != null && HttpTransfer.failCount == 2, 60000));
            // the error's detail on a line of its own
            java.lang.reflect.Field text = Dialog2.class.getDeclaredField("text");
            text.setAccessible(true);
            // The dialog text is string 56, then a newline, then the exception, which comes from
            // java.net.
            assertTrue(text.get(Dialog2.current).toString().startsWith(Strings.get(56) + "\njava.net."));
            // After the failures the server is switched to the fallback host, and the old server
            // is remembered as the previous one.
            assertEquals("us.proxy.example", PropertyStore.server);
            assertEquals(server, PropertyStore.previousServer);
        } finally {
            // A stopped gateway is replaced by a new one on the same ports, so the remaining tests
            // can still reach the net.
            Host.gateway = new gateway.Gateway(80, 1080, Host.web.url("/search?q=%s"), "");
            Host.gateway.start();
        }
        // The fallback host is the gateway host too: the next request connects again.
        Dialog2.current = null;
        open("/web/page2.html", "Second page");
        assertTrue(HttpTransfer.connected);
        // The server settings are put back after the check, so later tests use the original
        // server.
        PropertyStore.server = server;
        PropertyStore.previousServer = null;
    }

    @Test
    public void socketSkipsTheReplyOfARequestOvertakenByTheNextOne() throws Exception {
        open("/web/index.html", "Test index");
        // Transport 0 is used for the requests below; the finally block sets it back to 1.
        PropertyStore.transport = 0;
        try {
            open("/web/page2.html", "Second page");
            THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/form.html")));
            // The first request is out; its reply, read or not yet, must not hold up the next one.
            Thread.sleep(50);
            THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/index.html")));
            assertTrue(String.valueOf(Host.title()), shows("Test index"));
            // A further load succeeds, which shows the skipped reply left the connection usable.
            open("/web/page2.html", "Second page");
        } finally {
            PropertyStore.transport = 1;
        }
    }

    // ---- the reply stream, read by the client's parser ----

    private static final class Stream {
        /**
         * Holds the bytes written so far; each method returns the Stream so records can be
         * chained.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Stream tag(char t) {
            out.write(t);
            return this;
        }

        /**
         * Writes the value as base-128 groups, most significant first, with bit 128 set only on
         * the final byte to end the number. For example, 300 splits into groups 44 and 2 and is
         * written as 0x02, then 44|128, which is 0xAC. The unsigned shift makes a negative value
         * take all five groups.
         */
        Stream v(int value) {
            int n = 0;
            int[] groups = new int[5];
            do {
                groups[n++] = value & 127;
                value >>>= 7;
            } while (value != 0);
            for (int i = n - 1; i >= 0; i--) {
                out.write(groups[i] | (i == 0 ? 128 : 0));
            }
            return this;
        }

        Stream b(byte[] data) {
            // Byte data is written with its length first, as a number in the form v writes.
            v(data.length);
            out.write(data, 0, data.length);
            return this;
        }

        Stream s(String text) {
            // Text is encoded with Codec and then written as length-prefixed bytes.
            return b(Codec.encode(text));
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Parses data as a reply for tab into the history node; returns the tag of the last record read. */
    private static long parse(byte[] data, int tab, TabManager node) {
        // The current reader, loading tab and session are saved and put back in finally, so
        // parsing a test stream does not disturb the MIDlet's own loading; the error count is
        // reset so each test reads only its own errors.
        InputReader previous = PageLoader.currentReader();
        InputReader reader = PageLoader.openReader(new ByteArrayInputStream(data));
        // remaining is set to the whole stream's length so the parser can read every byte.
        reader.remaining = data.length;
        int loadingTab = PageLoader.loadingTab;
        TabManager session = PageLoader.loadingSession;
        PageLoader.loadingTab = tab;
        PageLoader.loadingSession = node;
        THJava.parser.errorCount = 0;
        try {
            return THJava.parser.parse();
        } finally {
            PageLoader.loadingTab = loadingTab;
            PageLoader.loadingSession = session;
            PageLoader.releaseReader(previous);
        }
    }

    private static int otherTab() {
        // Picks the last tab, or tab 0 when the last one is current, so that with at least two
        // tabs the parsed replies go to a tab other than the shown one.
        return THJava.currentTab == THJava.maxTabs - 1 ? 0 : THJava.maxTabs - 1;
    }

    @Test
    public void emptyRepliesEndTheParseWithTheirTag() {
        int tab = otherTab();
        // A stream holding only ',' ends the parse at once and returns that tag.
        assertEquals(',', parse(new byte[] {','}, tab, null));
        byte[] name = HttpTransfer.gatewayName;
        byte[] address = HttpTransfer.gatewayAddress;
        try {
            // The 'G' record's two strings become the gateway name and address; the parse ends at
            // '$', so the trailing 'G' is never read.
            assertEquals('$', parse(new Stream().tag('G').s("n").s("a").tag('$').tag('G').bytes(), tab, null));
            assertEquals(0, THJava.parser.errorCount);
            assertEquals("n", Codec.decode(HttpTransfer.gatewayName));
        } finally {
            HttpTransfer.gatewayName = name;
            HttpTransfer.gatewayAddress = address;
        }
    }

    @Test
    public void unknownTagStopsTheParseAndCountsAnError() {
        int tab = otherTab();
        // An unknown tag ends the parse with exactly one error counted.
        parse(new byte[] {'~', ','}, tab, null);
        assertEquals(1, THJava.parser.errorCount);
    }

    @Test
    public void pageRecordsBuildFramesElementsLinksAndFields() {
        int tab = otherTab();
        short state = TabManager.tabStates[tab];
        TabManager node = new TabManager();
        byte[] options = new Stream().tag('\0').s("one").v(0).tag('\0').bytes();
        // The 'P' record opens a page with its address and title, and the two 'F' records open
        // frames, the second nested at depth 1 inside the first. The final 'E' record gives the
        // page size, 260 by 400, which the assertions below check.
        byte[] data = new Stream().tag('P').v(0).v(7).s("http://h/p").s("Made").b(new byte[0])
                .tag('F').v(0).v(0).v(0).v(200).v(300).v(5).v(1)
                .tag('C').v(0xFFFFFF).tag('R').v(0).v(0).v(200).v(300)
                .tag('T').v(4).v(20).v(0).v(0).v(0).v(3).s("link")
                .tag('X').v(4).v(40).v(2).v(10).s("g").v(1).v(0).s("r").v(1)
                .tag('L').v(4).v(60).v(80).v(16).b(options).v(0).v(1)
                .tag('Q').v(4).v(80).v(80).v(16).v(5).v(2).v(0).v(0).s("pw").s("<SU 2>\r\n")
                .tag('F').v(1).v(100).v(100).v(50).v(50).v(9).v(1)
                .tag('B').v(100).v(100).v(40).v(16).s("Go").v(2).v(0)
                .tag('E').v(260).v(400).bytes();
        try {
            parse(data, tab, node);
            assertEquals(0, THJava.parser.errorCount);
            Surface page = node.view;
            assertNotNull(page);
            // The page is built into the given history node, not shown as the current page.
            assertNotSame(page, PageLoader.currentPage);
            assertEquals("Made", page.getTitle());
            assertEquals("http://h/p", page.getName());
            assertEquals(5, page.head.id);
            assertEquals(400, page.pageHeight);
            assertEquals(260, page.pageWidth);
            ErrorCallback inner = (ErrorCallback) page.head.elements.lastElement();
            assertEquals(1, inner.depth);
            assertSame(page.head, inner.owner);
            assertTrue(inner.elements.elementAt(0) instanceof TextButton);
            // The link is registered under id "3", the value written just before its text in the
            // 'T' record.
            assertTrue(page.links.get("3") instanceof TextItem);
            assertEquals(1, ((TextItem) page.links.get("3")).mode);
            assertEquals(1, page.checkBoxes.size());
            assertEquals(1, page.fields.size());
            // Parsing a page record sets bit 16 of the tab's state; the finally block restores the
            // saved state.
            assertEquals(16, TabManager.tabStates[tab] & 16);
            Pair pair = new Pair("", "", (byte) 0);
            StringBuffer request = new StringBuffer();
            assertTrue(page.fillEntry(2, pair, request));
            assertEquals("pw", pair.password);
            // fillEntry for form 2 fills the pair's password and adds a "<tf,2,pw>" line to the
            // request.
            assertTrue(request.toString(), request.toString().endsWith("<tf,2,pw>\r\n"));
        } finally {
            TabManager.tabStates[tab] = state;
        }
    }

    @Test
    public void fillEntryPairsTheTextFieldBeforeThePassword() {
        Surface page = PageLoader.createBlankPage();
        // The first two fields, a text field and a password field, are in form 1; the third, a
        // text field, is in form 2.
        page.fields.addElement(new Container(0, 0, 10, 10, 4, 1, 0, false, Codec.encode("ann"), "", page.head));
        page.fields.addElement(new Container(0, 20, 10, 10, 5, 1, 0, false, Codec.encode("pw"), "", page.head));
        page.fields.addElement(new Container(0, 40, 10, 10, 4, 2, 0, false, Codec.encode("other"), "", page.head));
        Pair pair = new Pair("", "", (byte) 0);
        StringBuffer request = new StringBuffer();
        // Form 1's text field becomes the user and its password field the password; the other
        // form's text is left out of the request.
        assertTrue(page.fillEntry(1, pair, request));
        assertEquals("ann", pair.user);
        assertEquals("pw", pair.password);
        assertFalse(request.toString().indexOf("other") >= 0);
        // Form 2 has no password field, so there is no entry to fill.
        assertFalse(page.fillEntry(2, new Pair("", "", (byte) 0), new StringBuffer()));
    }

    @Test
    public void frameTapGoesToTheLastElementDrawnThere() {
        Surface page = PageLoader.createBlankPage();
        final int[] hits = new int[2];
        Widget2 under = new Widget2() {
            boolean handleEvent(int x, int y) {
                hits[0]++;
                return contains(x, y);
            }
        };
        under.setBounds(0, 0, 50, 50);
        Widget2 over = new Widget2() {
            boolean handleEvent(int x, int y) {
                hits[1]++;
                return contains(x, y);
            }
        };
        over.setBounds(10, 10, 20, 20);
        page.insert(under);
        // over is inserted after under and lies inside it, so it is the last element drawn at
        // 15,15.
        page.insert(over);
        // The point lies in both elements, but only the later one receives the tap.
        page.tapAt(15, 15);
        assertEquals(0, hits[0]);
        assertEquals(1, hits[1]);
        // 40,40 is outside over's bounds, so the tap falls through to under.
        page.tapAt(40, 40);
        assertEquals(1, hits[0]);
    }

    @Test
    public void scrollBarThumbStaysInsideItsTrack() {
        Surface page = PageLoader.createBlankPage();
        page.head.zoom = 400;
        Panel bar = new Panel(0, 0, 6, 100, page.head, true, false);
        bar.setValue(25);
        // With value 25 on a bar 100 high, the scroll is clamped to 75, which is 100 minus 25; a
        // negative position is clamped to 0.
        bar.setPosition(500);
        assertEquals(75, bar.getScroll());
        bar.setPosition(-3);
        assertEquals(0, bar.getScroll());
    }

    @Test
    public void gatewayAddressesGoToTheGatewayHostAndOthersStay() {
        String host = AppConfig.gatewayHost;
        // Gateway addresses, whether HTTP on port 80, a socket on port 1080 or an empty host, are
        // rewritten to AppConfig.gatewayHost; any other address is returned unchanged.
        assertEquals("http://" + host + ":80/cgi-bin/thdoorkeeper?8%20",
                AppConfig.rewriteUrl("http://us.proxy.example:80/cgi-bin/thdoorkeeper?8%20"));
        assertEquals("socket://" + host + ":1080", AppConfig.rewriteUrl("socket://" + PropertyStore.server + ":1080"));
        assertEquals("http://" + host + ":80/x", AppConfig.rewriteUrl("http://:80/x"));
        assertEquals("http://example.org/a.3gp", AppConfig.rewriteUrl("http://example.org/a.3gp"));
    }
}
