package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser against the gateway stand-in and the test web server: the handshake brings the
 * start page, a URL opens through the gateway, and a tap on a link, read back by the client's own
 * parser, opens the linked page.
 */
public class BrowserTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static boolean shows(final String title) throws InterruptedException {
        return Host.waitFor(() -> title.equals(Host.title()), 30000);
    }

    /** The handshake is done and no request is under way. */
    private static boolean idle() throws InterruptedException {
        return Host.waitFor(() -> {
            for (int i = 0; i < HttpTransfer.activeConns.length; i++) {
                if (HttpTransfer.activeConns[i] != null) {
                    return false;
                }
            }
            return HttpTransfer.connected;
        }, 30000);
    }

    /** Back to the gateway's start page (what the menu's "start page" sends). */
    private static void home() throws InterruptedException {
        assertTrue(idle());
        THJava.send(THJava.currentTab, "<FIO>\r\n");
        assertTrue(String.valueOf(Host.title()), shows("Start"));
        // the start page was shown already: wait for this request's end, not for the title
        assertTrue(idle());
    }

    private static void open(String path, String title) throws InterruptedException {
        home();
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url(path)));
        assertTrue(String.valueOf(Host.title()), shows(title));
        // the page shows before its request has ended; taps are ignored until then
        assertTrue(idle());
        assertTrue(Host.waitFor(() -> !HttpTransfer.busy, 10000));
    }

    @Test
    public void handshakeGivesUserIdKeyAndGateway() throws Exception {
        assertTrue(Host.waitFor(() -> THJava.instance.userId != null && !THJava.instance.userId.equals("null"), 30000));
        assertTrue(THJava.instance.getSessionKey() != -1);
        assertEquals("Loopback gateway", Codec.decode(HttpTransfer.gatewayName));
    }

    @Test
    public void urlOpensThroughTheGateway() throws Exception {
        open("/web/index.html", "Test index");
        assertEquals("GET", Host.web.lastMethod);
        // laid out by the gateway, read back by the client's parser: one link a line at the margin
        Widget2 second = link("Second page");
        Widget2 form = link("Form page");
        assertEquals(2, second.left);
        assertEquals(2, form.left);
        assertTrue(form.top > second.bottom);
    }

    @Test
    public void addressWithHostAndPortOpensThePage() throws Exception {
        home();
        // "localhost:<port>/web/page2.html", as typed, with no scheme
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/page2.html").replaceFirst("^http://[^:]+",
                Host.RELAYED)));
        assertTrue(String.valueOf(Host.title()), shows("Second page"));
    }

    /** The shown page's link element whose text is the given one. */
    private static Widget2 link(String text) {
        java.util.Enumeration e = Host.page().links.elements();
        while (e.hasMoreElements()) {
            Widget2 w = (Widget2) e.nextElement();
            if (w instanceof TextItem && Codec.decode(((TextItem) w).chars).trim().equals(text)) {
                return w;
            }
        }
        throw new AssertionError("no link " + text);
    }

    @Test
    public void tapOnLinkOpensTheLinkedPage() throws Exception {
        open("/web/index.html", "Test index");
        Widget2 link = link("Second page");
        link.handleEvent((link.left + link.right) / 2, (link.top + link.bottom) / 2);
        assertTrue(String.valueOf(Host.title()), shows("Second page"));
    }

    @Test
    public void tapOnImageMapOpensTheAreasLink() throws Exception {
        open("/web/map.html", "Map page");
        ImageView map = (ImageView) Host.element(ImageView.class, null);
        // inside the circle at 60,30, r 15
        map.handleEvent(map.left + 60, map.top + 30);
        assertTrue(String.valueOf(Host.title()), shows("Form page"));
        open("/web/map.html", "Map page");
        map = (ImageView) Host.element(ImageView.class, null);
        // beside the rectangle and the circle: the default area
        map.handleEvent(map.left + 40, map.top + 5);
        assertTrue(String.valueOf(Host.title()), shows("Test index"));
    }

    /** Taps the element at its centre. */
    private static void tap(Widget2 w) {
        w.handleEvent((w.left + w.right) / 2, (w.top + w.bottom) / 2);
    }

    @Test
    public void formButtonSendsTheFormToItsServer() throws Exception {
        open("/web/form.html", "Form page");
        // the drawn box takes the tap, also right of its left edge
        CheckBox box = (CheckBox) Host.element(CheckBox.class, null);
        box.handleEvent(box.left + (box.bottom - box.top) - 2, (box.top + box.bottom) / 2);
        // the box's change has reached the gateway before the form goes
        assertTrue(idle());
        // the text area's text goes as typed, without the marks where its box wraps it
        Container note = (Container) Host.page().fields.elementAt(2);
        THJava.editField(note, 10, 40, 120, 60, THJava.currentTab);
        assertEquals(7, TextInput.current.mode);
        TextInput.current.setValue("one two three four five six");
        TextInput.current.confirm();
        assertTrue(idle() && Host.waitFor(() -> !HttpTransfer.busy, 10000));
        tap(Host.element(TextButton.class, "Send"));
        assertTrue(String.valueOf(Host.title()), shows("Echo"));
        String body = new String(Host.web.lastBody, "UTF-8");
        assertEquals("POST", Host.web.lastMethod);
        assertTrue(body, body.contains("name=\"name\"\r\n\r\nanna\r\n"));
        assertTrue(body, body.contains("name=\"agree\"\r\n\r\nyes\r\n"));
        assertTrue(body, body.contains("name=\"token\"\r\n\r\nt1\r\n"));
        assertTrue(body, body.contains("name=\"note\"\r\n\r\none two three four five six\r\n"));
        assertTrue(body, body.contains("name=\"go\"\r\n\r\nSend\r\n"));
    }

    @Test
    public void relayedPageIsFetchedByTheBrowserAndShown() throws Exception {
        home();
        String url = Host.web.url("/web/page2.html").replace(java.net.InetAddress.getLoopbackAddress().getHostAddress(),
                Host.RELAYED);
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(url));
        assertTrue(String.valueOf(Host.title()), shows("Second page"));
    }

    /** A link to a file: the download folder is asked, and "download here" fetches it there. */
    @Test
    public void downloadIsSavedInTheDownloadFolder() throws Exception {
        java.io.File file = new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/c/file.txt");
        file.getParentFile().mkdirs();
        PageStore.basePath = "/c/";
        open("/web/index.html", "Test index");
        tap(Host.element(TextItem.class, "Download file"));
        assertTrue(Host.waitFor(() -> GameCanvas.activeOverlay instanceof OptionList
                && GameCanvas.activeOverlay.getLabelId() == 28, 30000));
        OptionList folder = (OptionList) GameCanvas.activeOverlay;
        folder.selectedIndex = 0;
        folder.onItemSelected(117);
        byte[] expected = WebServer.readAll(BrowserTest.class.getResourceAsStream("/web/file.txt"));
        assertTrue(Host.waitFor(() -> file.length() == expected.length && ((FileTask) FileTask.tasks.lastElement()).state == 3, 30000));
        assertEquals(new String(expected, "UTF-8"), new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertFalse(((FileTask) FileTask.tasks.lastElement()).running);
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        // the Downloads list is titled so
        THJava.instance.runAction(THJava.currentTab, 32);
        java.lang.reflect.Field title = OptionList.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals(Strings.get(402).toString(), title.get(GameCanvas.activeOverlay).toString());
        GameCanvas.activeOverlay.leave();
    }

    @Test
    public void socketTransportCarriesTheRequests() throws Exception {
        home();
        PropertyStore.transport = 0;
        try {
            THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/page2.html")));
            assertTrue(String.valueOf(Host.title()), shows("Second page"));
            // no fall-back to HTTP
            assertEquals(0, PropertyStore.transport);
        } finally {
            PropertyStore.transport = 1;
        }
    }
}
