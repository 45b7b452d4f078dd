package gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The gateway stand-in on its own: request tag parsing, the handshake reply, layout and the
 * resolution of clicks and form input against the pages it sent, over HTTP and the socket.
 */
public class GatewayTest {
    private static HttpServer web;
    private static String base;
    private static volatile String lastQuery, lastBody, lastCookie;
    private static Gateway gateway;

    @BeforeClass
    public static void start() throws Exception {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            lastQuery = ex.getRequestURI().getRawQuery();
            lastBody = new String(Gateway.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            lastCookie = ex.getRequestHeaders().getFirst("Cookie");
            if (path.equals("/login")) {
                ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            }
            String name = path.equals("/") ? "index.html" : path.substring(path.lastIndexOf('/') + 1);
            InputStream in = GatewayTest.class.getResourceAsStream("/web/" + name);
            byte[] data = in != null ? Gateway.readAll(in)
                    : ("<html><body><p>got " + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            if (name.equals("notes.txt")) {
                data = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().add("Content-Type", name.equals("notes.txt") ? "text/plain" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".txt") ? "application/octet-stream"
                    : "text/html");
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        web.start();
        base = "http://" + web.getAddress().getAddress().getHostAddress() + ":" + web.getAddress().getPort() + "/";
        gateway = new Gateway(0, 0, base + "search?q=%s", "relay.example");
    }

    @AfterClass
    public static void stop() {
        web.stop(0);
    }

    /** The records of a reply: tag characters, page url and title, and the element records. */
    static final class Records {
        final StringBuilder tags = new StringBuilder();
        final List<Item> items = new ArrayList<>();
        String userId, url, title;
        int key, pageId;

        Item item(String text) {
            for (Item i : items) {
                if (i.text.equals(text)) {
                    return i;
                }
            }
            throw new AssertionError("no " + text + " in " + items);
        }
    }

    /** An element record: its tag, text and place (for 'T' y is the baseline, w and h are 0). */
    static final class Item {
        char tag;
        String text = "";
        int x, y, w, h;

        Item(char tag, String text, int x, int y, int w, int h) {
            this.tag = tag;
            this.text = text;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        /** The click the client sends for this element, its centre relative to the frame. */
        String click() {
            return w == 0 ? "<mc," + (x + 2) + "," + (y - 3) + ",0,0,0>\r\n"
                    : "<mc," + (x + w / 2) + "," + (y + h / 2) + ",0,0,0>\r\n";
        }

        @Override
        public String toString() {
            return tag + ":" + text;
        }
    }

    private static int v(DataInputStream in) throws Exception {
        int value = 0, b;
        do {
            b = in.readUnsignedByte();
            value = value << 7 | b & 0x7F;
        } while ((b & 0x80) == 0);
        return value;
    }

    private static byte[] b(DataInputStream in) throws Exception {
        byte[] d = new byte[v(in)];
        in.readFully(d);
        return d;
    }

    private static String s(DataInputStream in) throws Exception {
        return new String(b(in), StandardCharsets.UTF_8);
    }

    /** Reads a reply as the client's parser header describes it. */
    static Records read(byte[] reply) throws Exception {
        Records r = new Records();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(reply));
        while (in.available() > 0) {
            char t = (char) in.readUnsignedByte();
            r.tags.append(t);
            int x, y, w, h;
            switch (t) {
                case 'U': r.userId = s(in); v(in); r.key = v(in); break;
                case 'G': s(in); s(in); break;
                case 'm': b(in); break;
                case 'P': v(in); r.pageId = v(in); r.url = s(in); r.title = s(in); b(in); break;
                case 'F': for (int i = 0; i < 7; i++) v(in); break;
                case 'C': v(in); break;
                case 'R': for (int i = 0; i < 4; i++) v(in); break;
                case 'T': x = v(in); y = v(in); v(in); v(in); v(in); v(in);
                    r.items.add(new Item(t, s(in).trim(), x, y, 0, 0)); break;
                case 'I': x = v(in); y = v(in); in.readLong(); w = v(in); h = v(in); b(in); v(in);
                    r.items.add(new Item(t, "", x, y, w, h)); break;
                case 'X': x = v(in); y = v(in); v(in); h = v(in); String g = s(in); v(in); v(in); s(in); v(in);
                    r.items.add(new Item(t, g, x, y, h, h)); break;
                case 'L': x = v(in); y = v(in); w = v(in); h = v(in); b(in); v(in); v(in);
                    r.items.add(new Item(t, "", x, y, w, h)); break;
                case 'B': x = v(in); y = v(in); w = v(in); h = v(in); r.items.add(new Item(t, s(in), x, y, w, h));
                    v(in); v(in); break;
                case 'Q': x = v(in); y = v(in); w = v(in); h = v(in); for (int i = 0; i < 4; i++) v(in);
                    r.items.add(new Item(t, s(in), x, y, w, h)); s(in); break;
                case 'E': v(in); v(in); break;
                case 'f': s(in); r.items.add(new Item(t, s(in), 0, 0, 0, 0)); break;
                case 'D': r.items.add(new Item(t, s(in), 0, 0, 0, 0)); s(in); v(in); b(in); break;
                case 'O': r.items.add(new Item(t, s(in), 0, 0, 0, 0)); s(in); break;
                case 'Y': v(in); v(in); v(in); r.items.add(new Item(t, s(in), 0, 0, 0, 0)); break;
                case 'y': v(in); v(in); r.items.add(new Item(t, s(in), 0, 0, 0, 0)); break;
                case 'Z': v(in); r.items.add(new Item(t, s(in), 0, 0, 0, 0)); break;
                case 'W': widget(in, r); break;
                case 'H': for (int n = v(in); n > 0; n--) { x = v(in); r.items.add(new Item(t, s(in), x, 0, 0, 0)); }
                    r.title = s(in); break;
                case 'k': r.title = s(in); for (int n = v(in); n > 0; n--) r.items.add(new Item(t, s(in), 0, 0, 0, 0)); break;
                case ',': case '$': break;
                default: throw new AssertionError("unknown record " + t + " in " + r.tags);
            }
        }
        return r;
    }

    /** A 'W' record as Widget.readUpdate reads it; widget names become 'W' items. */
    private static void widget(DataInputStream in, Records r) throws Exception {
        int kind = in.readUnsignedByte();
        if (kind == 0 || kind == 1) {
            v(in);
            v(in);
        }
        int tag;
        while ((tag = in.readUnsignedByte()) != 0xFF) {
            if (tag == 0 || tag == 1 || tag == 4) {
                v(in);
            } else if (tag == 2) {
                r.items.add(new Item('W', s(in), kind, 0, 0, 0));
            } else if (tag == 3 || tag == 5) {
                b(in);
            }
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String handshakeBody(String extra) {
        return "<TI 0 0>\r\n<UQ 8 MIDP-2.0 9 CLDC-1.1 4 j2me>\r\n<MD,4>\r\n<FF,400,14>\r\n<TW,468>\r\n<PT J2ME>\r\n"
                + "<UA 5 agent>\r\n<PN,240,320>\r\n<IQ 2>\r\n<ZE 1>\r\n<UW 3 abc 0 >\r\n<LT 1>\r\n<DD 0 0 >\r\n"
                + "<LN 1 8 en>\r\n<HL>\r\n" + extra;
    }

    private String[] cookie = new String[1];

    private Records handshake(String extra) throws Exception {
        byte[] reply = gateway.request(8, ascii(handshakeBody(extra)), null, cookie);
        return read(reply);
    }

    /** A request as the client sends it once connected: encrypted with the session key. */
    private Records send(Records hs, String tags) throws Exception {
        byte[] body = ascii("<UI " + hs.userId + ">\r\n<TI 0 0>\r\n" + tags);
        byte[] reply = gateway.request(3, Cipher.decrypt(body, hs.key), cookie[0].split(";")[0] + "&BOLTINFO=03" + hs.key,
                new String[1]);
        return read(reply);
    }

    @Test
    public void tagLinesAreSplitByLengthWhereTheyCarryOne() {
        List<Tags.Tag> tags = Tags.parse(ascii("<UI 42>\r\n<tf,5,a>b\r\n>\r\n<mc,1,2,3,4,5>\r\n<GS 0 3 x y>\r\n"
                + "<FN 6 /a.txt>\r\n<FD 3 \u0001\u0002\u0003>\r\n\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007"));
        assertEquals("[UI, tf, mc, GS, FN, FD]", names(tags));
        assertEquals("a>b\r\n", tags.get(1).arg(1));
        assertEquals(5, tags.get(2).num(4, -1));
        assertEquals("x y", tags.get(3).arg(2));
        assertEquals("/a.txt", tags.get(4).arg(1));
        assertEquals(3, tags.get(5).data.length);
    }

    @Test
    public void relayRecordKeepsUrlHeadersAndBody() {
        List<Tags.Tag> tags = Tags.parse(ascii("<UI 7>\r\n<TD 3 a/b 19 HTTP/1.1 200 OK\r\n\r\n 4 <p>x>\r\n"));
        Tags.Tag td = tags.get(1);
        assertEquals("a/b", td.arg(1));
        assertEquals("HTTP/1.1 200 OK\r\n\r\n", td.arg(3));
        assertEquals("<p>x", new String(td.data, StandardCharsets.UTF_8));
    }

    @Test
    public void modeRecordAfterTheTagsIsKept() throws Exception {
        Records hs = handshake("");
        byte[] tags = ascii("<UI " + hs.userId + ">\r\n<TI 0 0>\r\n");
        byte[] record = {6, 0, 0, 0, 1, 8, 0, 0, '>', '\r', '\n', '<', 'B', 'W', '>', '\r', '\n'};
        byte[] body = new byte[tags.length + record.length];
        System.arraycopy(tags, 0, body, 0, tags.length);
        System.arraycopy(record, 0, body, tags.length, record.length);
        Gateway.User[] who = new Gateway.User[1];
        assertEquals(",", new String(gateway.handle(3, body, false, null, null, who), StandardCharsets.UTF_8));
        assertEquals(3, who[0].records.get(6).length);
    }

    @Test
    public void cipherIsItsOwnInverseAndChangesTheBody() {
        byte[] plain = ascii("<UI 10001>\r\n<url,http://x/>\r\n");
        byte[] enc = Cipher.decrypt(plain, 12345);
        assertTrue(!new String(enc, StandardCharsets.ISO_8859_1).contains("<UI"));
        assertEquals(new String(plain, StandardCharsets.UTF_8), new String(Cipher.decrypt(enc, 12345), StandardCharsets.UTF_8));
    }

    @Test
    public void handshakeGivesUserKeyAndStartPage() throws Exception {
        Records r = handshake("<FID>\r\n<FIO>\r\n");
        assertTrue(r.tags.toString(), r.tags.toString().matches("UGmYyYyZ?PFCR.*"));
        assertTrue(r.tags.toString().endsWith("E"));
        assertNotNull(r.userId);
        assertEquals("Start", r.title);
        assertTrue(cookie[0].startsWith("gw=" + r.userId));
    }

    @Test
    public void serverMenuEntryOpensItsUrl() throws Exception {
        Records hs = handshake("");
        assertEquals("Help", send(hs, "<xy,0,0>\r\n<SID 1 4>\r\n<url,help:>\r\n").title);
    }

    @Test
    public void pageIsLaidOutWithinTheScreenWidth() throws Exception {
        Records r = handshake("<url," + base + "index.html>\r\n");
        assertEquals("Test index", r.title);
        for (Item i : r.items) {
            assertTrue(i.toString(), i.x + i.w <= 240);
        }
        Item img = r.items.get(indexOfTag(r, 'I'));
        assertEquals(40, img.w);
        assertEquals(30, img.h);
        assertEquals(base + "feed.xml", r.item(base + "feed.xml").text);
        assertTrue(r.item("Second page").y > r.item("Test index").y);
    }

    private static int indexOfTag(Records r, char tag) {
        for (int i = 0; i < r.items.size(); i++) {
            if (r.items.get(i).tag == tag) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void linkClickOpensTheLinkedPage() throws Exception {
        Records hs = handshake("<url," + base + "index.html>\r\n");
        Records r = send(hs, hs.item("Second page").click());
        assertEquals("Second page", r.title);
    }

    @Test
    public void formInputAndSubmitGoToThePagesOwnServer() throws Exception {
        Records hs = handshake("<url," + base + "form.html>\r\n");
        assertEquals(",", send(hs, hs.item("anna").click() + "<tf,3,bob>\r\n").tags.toString());
        send(hs, hs.items.get(indexOfTag(hs, 'X')).click());
        send(hs, hs.items.get(indexOfTag(hs, 'L')).click() + "<dm,2>\r\n");
        send(hs, hs.item("Browse...").click() + "<FN 6 /a.txt>\r\n<FD 3 xyz>\r\n");
        send(hs, hs.item("Send").click());
        assertTrue(lastBody, lastBody.contains("name=\"name\"\r\n\r\nbob\r\n"));
        assertTrue(lastBody, lastBody.contains("name=\"agree\"\r\n\r\nyes\r\n"));
        assertTrue(lastBody, lastBody.contains("name=\"color\"\r\n\r\nb\r\n"));
        assertTrue(lastBody, lastBody.contains("name=\"size\"\r\n\r\ns\r\n"));
        assertTrue(lastBody, lastBody.contains("name=\"go\"\r\n\r\nSend\r\n"));
        assertTrue(lastBody, lastBody.contains("name=\"token\"\r\n\r\nt1\r\n"));
        assertTrue(lastBody, lastBody.contains("filename=\"a.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nxyz"));
    }

    @Test
    public void startPageSearchFormUsesTheSearchSetting() throws Exception {
        Records hs = handshake("<FID>\r\n<FIO>\r\n");
        Item field = hs.items.get(indexOfTag(hs, 'Q'));
        send(hs, field.click() + "<tf,4,dogs>\r\n");
        assertEquals("got /search", send(hs, hs.item("Search").click()).items.get(0).text);
        assertEquals("q=dogs", lastQuery);
    }

    @Test
    public void uploadAndSubmitWithoutATapFindTheFormPageOfTheTab() throws Exception {
        Records hs = handshake("<url," + base + "form.html>\r\n");
        send(hs, "<SU 1>\r\n");
        send(hs, "<FN 7 /up.txt>\r\n<FD 4 body>\r\n");
        send(hs, "<SU 1>\r\n");
        assertTrue(lastBody, lastBody.contains("filename=\"up.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nbody"));
    }

    @Test
    public void getFormPutsTheFieldsInTheQuery() throws Exception {
        Records hs = handshake("<url," + base + "form.html>\r\n");
        send(hs, hs.item("Get").click());
        assertEquals("q=find+me", lastQuery);
    }

    @Test
    public void cookiesOfASiteGoBackToItForTheSameUserOnly() throws Exception {
        Records a = handshake("");
        send(a, "<url," + base + "login>\r\n");
        send(a, "<url," + base + "page2.html>\r\n");
        assertEquals("sid=42", lastCookie);
        Records b = handshake("");
        send(b, "<url," + base + "page2.html>\r\n");
        assertEquals(null, lastCookie);
    }

    @Test
    public void plainTextKeepsItsLines() throws Exception {
        Records hs = handshake("");
        Records r = send(hs, "<url," + base + "notes.txt>\r\n");
        assertTrue(r.item("second line").y > r.item("first line").y);
    }

    @Test
    public void searchUsesTheSearchSetting() throws Exception {
        Records hs = handshake("");
        send(hs, "<GS 0 7 cats ok>\r\n");
        assertEquals("q=cats+ok", lastQuery);
    }

    @Test
    public void feedIsShownAsItsItems() throws Exception {
        Records hs = handshake("<url," + base + "feed.xml>\r\n");
        assertEquals("Test news", hs.title);
        assertEquals("Second page", send(hs, hs.item("First story").click()).title);
    }

    @Test
    public void relayHostIsHandedToTheClientAndTheRecordComesBackAsPage() throws Exception {
        Records hs = handshake("");
        Records r = send(hs, "<url,http://relay.example/x.html>\r\n");
        assertEquals("D$", r.tags.toString());
        String url = "http://relay.example/x.html", head = "HTTP/1.1 200 OK\r\ncontent-type:text/html\r\n\r\n";
        String page = "<html><p>relayed</p></html>";
        byte[] record = ascii("<UI " + hs.userId + ">\r\n<TD " + url.length() + " " + url + " " + head.length() + " " + head
                + " " + page.length() + " " + page + ">\r\n");
        assertEquals(1, gateway.request(7, record, null, new String[1]).length);
        r = send(hs, "<TDC 0>\r\n");
        assertEquals("relayed", r.items.get(0).text);
    }

    @Test
    public void downloadIsOfferedByItsUrl() throws Exception {
        Records hs = handshake("");
        Records r = send(hs, "<url," + base + "file.txt>\r\n");
        assertEquals("O$", r.tags.toString());
        assertEquals(base + "file.txt", r.items.get(0).text);
    }

    @Test
    public void languageChoiceBringsTheListAndThePack() throws Exception {
        Records hs = handshake("");
        Records r = send(hs, "<LN 1 8 2>\r\n<HL>\r\n");
        assertEquals("YyYyZ$", r.tags.toString());
        assertEquals("lpk:de", r.items.get(2).text);
        assertEquals("Deutsch", r.items.get(3).text);
        assertTrue(r.items.get(4).text.contains("\n26 Zur\u00fcck\n"));
    }

    @Test
    public void installedWidgetsListWhatWasInstalled() throws Exception {
        Records hs = handshake("");
        assertEquals("[W:Start, W:Search]", send(hs, "<WG 0 240 300>\r\n").items.toString());
        assertEquals("W", send(hs, "<WG 3 2>\r\n").tags.toString());
        assertEquals("[W:Search]", send(hs, "<WG 1 240 300>\r\n").items.toString());
        send(hs, "<WG 4 2>\r\n");
        assertEquals("[]", send(hs, "<WG 1 240 300>\r\n").items.toString());
    }

    @Test
    public void imageSizeMenuShowsTheImageAtThatSize() throws Exception {
        Records hs = handshake("<url," + base + "index.html>\r\n");
        Item img = hs.items.get(indexOfTag(hs, 'I'));
        String mc = img.click();
        Records r = send(hs, "<mp" + mc.substring(3, mc.length() - 3) + ",120,90>\r\n");
        Item big = r.items.get(indexOfTag(r, 'I'));
        assertEquals(120, big.w);
        assertEquals(90, big.h);
    }

    @Test
    public void helpLinkGivesActionsWhoseRowsGiveTheChecklistAndTheHelpPageWithTheChecks() throws Exception {
        Records hs = handshake("");
        Records actions = send(hs, hs.item("Help").click());
        assertEquals("H$", actions.tags.toString());
        assertEquals("[H:Start page, H:Bookmarks, H:Page info, H:Help, H:Block content]", actions.items.toString());
        assertEquals(Gateway.HELP_BLOCK, actions.item("Block content").x);
        Records checks = send(hs, "<HDP " + Gateway.HELP_BLOCK + " 0 >\r\n");
        assertEquals("k$", checks.tags.toString());
        assertEquals("[k:Images, k:Pop-ups, k:Scripts]", checks.items.toString());
        String data = "Images|1,Pop-ups|0,Scripts|1";
        send(hs, "<DR " + data.length() + " " + data + " 0>\r\n");
        Records help = send(hs, "<HDP " + Gateway.HELP_PAGE + " 0 >\r\n");
        assertEquals("Help", help.title);
        StringBuilder text = new StringBuilder();
        for (Item i : help.items) {
            text.append(' ').append(i.text);
        }
        assertTrue(text.toString(), text.toString().contains("Blocked content: Images, Scripts"));
    }

    @Test
    public void resetGetsNoReplyOnTheSocket() throws Exception {
        Records hs = handshake("");
        byte[] body = ascii("<UI " + hs.userId + ">\r\n<TI 0 0>\r\n<RST>\r\n");
        assertEquals(null, gateway.handle(0, body, false, null, null, new Gateway.User[1]));
    }

    @Test
    public void socketRepliesCarryLengthAndStampAndNeverZero() throws Exception {
        int port = reservePort();
        Gateway g = new Gateway(reservePort(), port, base, "");
        g.start();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream o = s.getOutputStream();
            byte[] body = ascii(handshakeBody(""));
            o.write(ascii("00,08,00000,000000000000123\r\nLength=" + body.length + "\r\n"));
            o.write(body);
            o.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[64];
            in.readFully(head);
            String h = new String(head, StandardCharsets.ISO_8859_1);
            assertTrue(h, h.startsWith("BOLTDATALEN:"));
            String[] f = h.substring(12).trim().split(",");
            assertEquals("000000000000123", f[f.length - 1]);
            byte[] reply = new byte[Integer.parseInt(f[0])];
            in.readFully(reply);
            Records r = read(reply);
            byte[] plain = ascii("<UI " + r.userId + ">\r\n<TI 0 0>\r\n<DR 3 A|1 0>\r\n");
            byte[] enc = Cipher.decrypt(plain, r.key);
            o.write(ascii("03,03," + r.userId.substring(0, 5) + ",000000000000124\r\nLength=" + enc.length + "\r\n"));
            o.write(enc);
            o.flush();
            in.readFully(head);
            h = new String(head, StandardCharsets.ISO_8859_1);
            assertTrue(h, h.startsWith("BOLTDATALEN:1,000000000000124 "));
            assertEquals(',', in.readUnsignedByte());
        } finally {
            g.stop();
        }
    }

    private static int reservePort() throws Exception {
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    private static String names(List<Tags.Tag> tags) {
        List<String> n = new ArrayList<>();
        for (Tags.Tag t : tags) {
            n.add(t.name);
        }
        return n.toString();
    }

}
