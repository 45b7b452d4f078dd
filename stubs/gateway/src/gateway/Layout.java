package gateway;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Lays an HTML page out for one client screen: text runs, links, images and form controls, each
 * with its rectangle in page coordinates, flowed into lines of the screen width with the client's
 * character width and line height.
 */
final class Layout {

    static final int TEXT = 0, LINK = 1, IMAGE = 2, FIELD = 3, PASSWORD = 4, AREA = 5, CHECK = 6,
            RADIO = 7, SELECT = 8, LIST = 9, BUTTON = 10, FILE = 11, VIDEO = 12;

    /** One laid-out item. */
    static final class Box {
        int kind, x, y, w, h;
        String text = "";
        boolean bold;
        int heading;
        String href, src;
        Field field;
        byte[] png;
        int id;
        /** An image's <map> and the size its area coordinates are given in. */
        Element map;
        int mapW, mapH;
        /** A video's row of player buttons: their size (the video is above them). */
        int controls;

        boolean contains(int px, int py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }

        boolean active() {
            return kind != TEXT || href != null;
        }

        /** The link of the map area at px,py of the image (relative to it), or null. */
        String area(int px, int py) {
            if (map == null) {
                return null;
            }
            double sx = px * (double) mapW / Math.max(1, w), sy = py * (double) mapH / Math.max(1, h);
            String fallback = null;
            for (Element a : map.select("area")) {
                String link = a.absUrl("href").isEmpty() ? a.attr("href") : a.absUrl("href");
                String shape = a.attr("shape").toLowerCase();
                double[] c = new double[0];
                try {
                    c = java.util.Arrays.stream(a.attr("coords").split("[\\s,]+")).mapToDouble(Double::parseDouble).toArray();
                } catch (NumberFormatException e) {
                    // no coordinates: only a default area applies
                }
                java.awt.Shape at = null;
                if (shape.equals("default")) {
                    fallback = fallback == null && a.hasAttr("href") ? link : fallback;
                } else if (shape.startsWith("circ") && c.length >= 3) {
                    at = new java.awt.geom.Ellipse2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
                } else if (shape.startsWith("poly") && c.length >= 6) {
                    java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
                    p.moveTo(c[0], c[1]);
                    for (int i = 2; i + 1 < c.length; i += 2) {
                        p.lineTo(c[i], c[i + 1]);
                    }
                    p.closePath();
                    at = p;
                } else if (c.length >= 4) {
                    at = new java.awt.geom.Rectangle2D.Double(Math.min(c[0], c[2]), Math.min(c[1], c[3]),
                            Math.abs(c[2] - c[0]), Math.abs(c[3] - c[1]));
                }
                if (at != null && at.contains(sx, sy)) {
                    return a.hasAttr("href") ? link : null;
                }
            }
            return fallback;
        }

        @Override
        public String toString() {
            return kind + "@" + x + "," + y + " " + w + "x" + h + " " + text + (href != null ? " ->" + href : "");
        }
    }

    /** A form: where it goes and its controls in document order. */
    static final class Form {
        String action = "", method = "get", enctype = "";
        final List<Field> fields = new ArrayList<>();
    }

    /** A form control and its current state. */
    static final class Field {
        Form form;
        String type = "text", name = "", value = "";
        boolean checked;
        final List<String> options = new ArrayList<>(), values = new ArrayList<>();
        int selected;
        boolean multiple;
        String fileName;
        byte[] fileData;
    }

    /**
     * Screen and font: width, height, character width, line height; the heights of the client's
     * tab bar and soft-key bar (a page's y counts the tab bar, its height both) and its text size.
     */
    static final class Screen {
        int width = 176, height = 208, charWidth = 6, lineHeight = 14, zoom, tabBar = 20, softKeys = 18, sizeRow;

        int cw() {
            return Math.max(1, charWidth + (charWidth * zoom) / 4);
        }

        int lh() {
            return Math.max(1, lineHeight + (lineHeight * zoom) / 4);
        }
    }

    /** Fetches image bytes for a URL, or null. */
    interface Loader {
        byte[] load(String url);
    }

    String url, title = "", feed;
    /** Base URL of the page's video clips: + box id + "/" + clip number + ".3gp". */
    String media = "";
    /** What the page was made from, for laying it out again. */
    Gateway.Fetched source;
    int width, height;
    final List<Box> boxes = new ArrayList<>();
    final List<Form> forms = new ArrayList<>();
    final List<String> links = new ArrayList<>();

    private final Screen screen;
    private final Loader loader;
    private final int margin = 2;
    private int x, y, lineH;
    private final List<Box> line = new ArrayList<>();
    private Form form;

    private Layout(Screen screen, String url, Loader loader) {
        this.screen = screen;
        this.url = url;
        this.loader = loader;
        this.width = screen.width;
    }

    /** Lays out HTML text fetched from url. */
    static Layout html(String html, String url, Screen screen, Loader loader) {
        return html(Jsoup.parse(html, url), url, screen, loader);
    }

    /** Lays out a parsed HTML document fetched from url. */
    static Layout html(Document doc, String url, Screen screen, Loader loader) {
        Layout l = new Layout(screen, url, loader);
        l.title = doc.title();
        for (Element e : doc.select("link[rel=alternate]")) {
            String type = e.attr("type");
            if (type.contains("rss") || type.contains("atom")) {
                l.feed = e.absUrl("href");
                break;
            }
        }
        l.x = l.margin;
        l.y = screen.tabBar + l.margin;
        l.walk(doc.body(), false, 0, null);
        l.newLine();
        l.height = l.y + l.margin + screen.softKeys;
        for (Box b : l.boxes) {
            l.width = Math.max(l.width, b.x + b.w + l.margin);
        }
        return l;
    }

    /** Lays out a feed (RSS or Atom) as its title and a list of item links. */
    static Layout feed(String xml, String url, Screen screen) {
        Document doc = Jsoup.parse(xml, url, org.jsoup.parser.Parser.xmlParser());
        StringBuilder h = new StringBuilder("<html><head><title>");
        Element t = doc.selectFirst("channel > title, feed > title");
        String title = t != null ? t.text() : url;
        h.append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
        for (Element item : doc.select("item, entry")) {
            Element it = item.selectFirst("title");
            Element ln = item.selectFirst("link");
            String href = ln == null ? "" : ln.hasAttr("href") ? ln.attr("href") : ln.text();
            h.append("<p><a href=\"").append(esc(href)).append("\">").append(esc(it != null ? it.text() : href))
                    .append("</a></p>");
        }
        h.append("</body></html>");
        return html(h.toString(), url, screen, null);
    }

    /** A page showing one image scaled to w x h (0 for the original size). */
    static Layout image(byte[] data, String url, Screen screen, int w, int h) {
        Layout l = new Layout(screen, url, null);
        l.title = url.substring(url.lastIndexOf('/') + 1);
        Box b = new Box();
        b.kind = IMAGE;
        b.png = png(data, w > 0 ? w : -1, h > 0 ? h : -1);
        if (b.png == null) {
            return html("<p>" + esc(url) + "</p>", url, screen, null);
        }
        int[] size = size(b.png);
        b.w = size[0];
        b.h = size[1];
        b.text = l.title;
        l.x = l.margin;
        l.y = screen.tabBar + l.margin;
        l.place(b);
        l.newLine();
        l.width = Math.max(l.width, b.w + 2 * l.margin);
        l.height = l.y + l.margin + screen.softKeys;
        return l;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean block(String tag) {
        switch (tag) {
            case "p": case "div": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
            case "ul": case "ol": case "li": case "tr": case "table": case "form": case "blockquote":
            case "pre": case "dl": case "dt": case "dd": case "hr": case "section": case "article":
            case "header": case "footer": case "nav": case "fieldset": case "address": case "center":
                return true;
            default:
                return false;
        }
    }

    private void walk(Node node, boolean bold, int heading, String href) {
        for (Node n : node.childNodes()) {
            if (n instanceof TextNode) {
                text(((TextNode) n).text(), bold, heading, href);
                continue;
            }
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.normalName();
            if (tag.equals("script") || tag.equals("style") || tag.equals("head") || tag.equals("title")) {
                continue;
            }
            boolean blk = block(tag);
            if (blk || tag.equals("br")) {
                newLine();
            }
            switch (tag) {
                case "a":
                    String link = e.hasAttr("href") ? e.absUrl("href") : null;
                    if (link != null && link.isEmpty()) {
                        link = e.attr("href");
                    }
                    walk(e, bold, heading, link);
                    String number = Reply.number(link);
                    if (number != null && !e.text().contains(number)) {
                        // the browser draws a tel: or sms: link's number after its text
                        text(" " + number, bold, heading, link);
                    }
                    break;
                case "b": case "strong": case "th":
                    walk(e, true, heading, href);
                    break;
                case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                    walk(e, true, tag.charAt(1) - '0', href);
                    break;
                case "pre":
                    // line breaks kept
                    for (String ln : e.wholeText().split("\r?\n")) {
                        text(ln, bold, heading, href);
                        newLine();
                    }
                    break;
                case "li":
                    text("\u2022 ", bold, heading, null);
                    walk(e, bold, heading, href);
                    break;
                case "img":
                    image(e, href);
                    break;
                case "video":
                    Element source = e.selectFirst("source[src]");
                    video(e, e.hasAttr("src") ? e.absUrl("src") : source != null ? source.absUrl("src") : "");
                    break;
                case "object":
                case "embed":
                    String data = e.absUrl(tag.equals("object") ? "data" : "src");
                    if (e.attr("type").startsWith("video/")
                            || data.matches("(?i).*\\.(mp4|m4v|3gp|3g2|mov|webm|ogv|avi|mpe?g|wmv|flv)([?#].*)?")) {
                        video(e, data);
                    } else {
                        walk(e, bold, heading, href);
                    }
                    break;
                case "form":
                    Form f = new Form();
                    f.action = e.hasAttr("action") ? e.absUrl("action") : url;
                    if (f.action.isEmpty()) {
                        f.action = e.attr("action").isEmpty() ? url : e.attr("action");
                    }
                    f.method = e.attr("method").isEmpty() ? "get" : e.attr("method").toLowerCase();
                    f.enctype = e.attr("enctype");
                    forms.add(f);
                    Form outer = form;
                    form = f;
                    walk(e, bold, heading, href);
                    form = outer;
                    break;
                case "input":
                    input(e);
                    break;
                case "textarea":
                    control(AREA, e, e.text(), screen.cw() * Math.max(8, Math.min(e.attr("cols").isEmpty() ? 20
                            : Integer.parseInt(e.attr("cols")), 40)), screen.lh() * Math.max(2, e.attr("rows").isEmpty()
                            ? 3 : Integer.parseInt(e.attr("rows"))) + 4);
                    break;
                case "select":
                    select(e);
                    break;
                case "button":
                    Box b = control(BUTTON, e, e.text(), 0, 0);
                    b.field.type = e.attr("type").isEmpty() ? "submit" : e.attr("type");
                    b.field.value = e.attr("value");
                    break;
                default:
                    walk(e, bold, heading, href);
            }
            if (blk) {
                newLine();
                if (tag.equals("p") || tag.startsWith("h") && tag.length() == 2) {
                    y += screen.lh() / 3;
                }
            }
        }
    }

    private void text(String s, boolean bold, int heading, String href) {
        if (href != null && !links.contains(href)) {
            links.add(href);
        }
        int cw = screen.cw() + (bold ? 1 : 0);
        int avail = width - 2 * margin;
        for (String word : s.split("(?<=\\s)")) {
            String w = word.replace('\u00a0', ' ');
            if (w.trim().isEmpty() && x == margin) {
                continue;
            }
            int ww = w.length() * cw;
            if (x + w.trim().length() * cw > margin + avail && x > margin) {
                newLine();
                w = w.trim().isEmpty() ? "" : w;
                ww = w.length() * cw;
                if (w.isEmpty()) {
                    continue;
                }
            }
            Box last = line.isEmpty() ? null : line.get(line.size() - 1);
            if (w.trim().isEmpty() && (last == null || last.kind > LINK)) {
                // a space between controls is only room
                x += ww;
                continue;
            }
            if (last != null && last.kind <= LINK && last.x + last.w == x && last.bold == bold
                    && last.heading == heading && (href == null ? last.href == null : href.equals(last.href))) {
                last.text += w;
                last.w += ww;
                x += ww;
                continue;
            }
            Box b = new Box();
            b.kind = href != null ? LINK : TEXT;
            b.text = w;
            b.bold = bold;
            b.heading = heading;
            b.href = href;
            b.w = ww;
            b.h = screen.lh();
            place(b);
        }
    }

    private void image(Element e, String href) {
        String src = e.absUrl("src");
        byte[] data = loader != null && !src.isEmpty() ? loader.load(src) : null;
        int w = e.attr("width").matches("\\d+") ? Integer.parseInt(e.attr("width")) : -1;
        int h = e.attr("height").matches("\\d+") ? Integer.parseInt(e.attr("height")) : -1;
        byte[] png = data == null ? null : png(data, w, h);
        if (png != null) {
            int[] size = size(png), given = size;
            int max = width - 2 * margin;
            if (size[0] > max) {
                png = png(png, max, -1);
                size = size(png);
            }
            Box b = new Box();
            b.kind = IMAGE;
            b.png = png;
            b.w = size[0];
            b.h = size[1];
            b.text = e.attr("alt");
            b.src = src;
            b.href = href;
            if (href != null && !links.contains(href)) {
                links.add(href);
            }
            String use = e.attr("usemap");
            for (Element m : e.ownerDocument().select("map")) {
                if (b.map == null && use.equals("#" + (m.hasAttr("name") ? m.attr("name") : m.id()))) {
                    b.map = m;
                    b.mapW = given[0];
                    b.mapH = given[1];
                }
            }
            place(b);
        } else if (!e.attr("alt").isEmpty()) {
            text("[" + e.attr("alt") + "]", false, 0, href);
        }
    }

    /** A video player (its source fetched clip by clip through the gateway) over its buttons. */
    private void video(Element e, String src) {
        if (src.isEmpty()) {
            walk(e, false, 0, null);
            return;
        }
        int w = Math.min(width - 2 * margin, e.attr("width").matches("\\d+") ? Integer.parseInt(e.attr("width")) : 160);
        int h = e.attr("height").matches("\\d+") ? Integer.parseInt(e.attr("height")) : w * 3 / 4;
        Box b = new Box();
        b.kind = VIDEO;
        b.src = src;
        b.controls = screen.lh() + 4;
        b.w = Math.max(w, 4 * (b.controls + 2));
        b.h = h + b.controls + 2;
        place(b);
    }

    private void input(Element e) {
        String type = e.attr("type").toLowerCase();
        if (type.isEmpty()) {
            type = "text";
        }
        int lh = screen.lh();
        Box b;
        switch (type) {
            case "hidden":
                Field f = new Field();
                f.type = type;
                f.name = e.attr("name");
                f.value = e.attr("value");
                f.form = form;
                if (form != null) {
                    form.fields.add(f);
                }
                return;
            case "checkbox":
            case "radio":
                b = control(type.equals("radio") ? RADIO : CHECK, e, "", lh, lh);
                b.field.value = e.hasAttr("value") ? e.attr("value") : "on";
                b.field.checked = e.hasAttr("checked");
                break;
            case "submit": case "reset": case "button": case "image":
                String label = e.attr("value");
                if (label.isEmpty()) {
                    label = type.equals("reset") ? "Reset" : "Submit";
                }
                b = control(BUTTON, e, label, 0, 0);
                b.field.value = e.attr("value");
                break;
            case "file":
                b = control(FILE, e, "Browse...", 0, 0);
                break;
            case "password":
                b = control(PASSWORD, e, "", fieldWidth(e), lh + 4);
                b.field.value = e.attr("value");
                break;
            default:
                b = control(FIELD, e, e.attr("value"), fieldWidth(e), lh + 4);
                b.field.value = e.attr("value");
        }
        b.field.type = type;
    }

    private int fieldWidth(Element e) {
        int size = e.attr("size").matches("\\d+") ? Integer.parseInt(e.attr("size")) : 14;
        return Math.min(width - 2 * margin, screen.cw() * Math.max(4, size) + 4);
    }

    private void select(Element e) {
        boolean multiple = e.hasAttr("multiple");
        int size = e.attr("size").matches("\\d+") ? Integer.parseInt(e.attr("size")) : multiple ? 4 : 1;
        Field f = new Field();
        int longest = 4, i = 0;
        for (Element o : e.select("option")) {
            f.options.add(o.text());
            f.values.add(o.hasAttr("value") ? o.attr("value") : o.text());
            longest = Math.max(longest, o.text().length());
            if (o.hasAttr("selected")) {
                f.selected = i;
            }
            i++;
        }
        int w = Math.min(width - 2 * margin, longest * screen.cw() + screen.lh() + 6);
        int h = size > 1 ? size * screen.lh() + 4 : screen.lh() + 4;
        Box b = control(size > 1 ? LIST : SELECT, e, f.options.isEmpty() ? "" : f.options.get(f.selected), w, h);
        b.field.options.addAll(f.options);
        b.field.values.addAll(f.values);
        b.field.selected = f.selected;
        b.field.multiple = multiple;
        b.field.type = "select";
    }

    private Box control(int kind, Element e, String text, int w, int h) {
        Box b = new Box();
        b.kind = kind;
        b.text = text;
        b.w = w > 0 ? w : Math.min(width - 2 * margin, text.length() * screen.cw() + 8);
        b.h = h > 0 ? h : screen.lh() + 6;
        b.field = new Field();
        b.field.name = e.attr("name");
        b.field.form = form;
        if (form != null) {
            form.fields.add(b.field);
        }
        place(b);
        x += 2;
        return b;
    }

    private void place(Box b) {
        if (x + b.w > width - margin && x > margin) {
            newLine();
        }
        b.x = x;
        b.y = y;
        b.id = boxes.size();
        x += b.w;
        lineH = Math.max(lineH, b.h);
        line.add(b);
        boxes.add(b);
    }

    private void newLine() {
        if (line.isEmpty()) {
            return;
        }
        // align the line's items on its bottom
        for (Box b : line) {
            b.y += lineH - b.h;
        }
        y += lineH + 1;
        x = margin;
        lineH = 0;
        line.clear();
    }

    /** The box at a page point, or the active box nearest to it within two lines. */
    Box at(int px, int py) {
        Box best = null;
        long bestD = Long.MAX_VALUE;
        for (Box b : boxes) {
            if (b.contains(px, py) && (best == null || b.active())) {
                if (b.active()) {
                    return b;
                }
                best = b;
            }
        }
        if (best != null) {
            return best;
        }
        int reach = 2 * screen.lh();
        for (Box b : boxes) {
            if (!b.active()) {
                continue;
            }
            long dx = Math.max(0, Math.max(b.x - px, px - (b.x + b.w)));
            long dy = Math.max(0, Math.max(b.y - py, py - (b.y + b.h)));
            long d = dx * dx + dy * dy;
            if (d < bestD && dx <= reach && dy <= reach) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    Box boxOf(Field f) {
        for (Box b : boxes) {
            if (b.field == f) {
                return b;
            }
        }
        return null;
    }

    /** Image bytes re-encoded as PNG, scaled to w x h (-1 keeps the ratio or the original). */
    static byte[] png(byte[] data, int w, int h) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return null;
            }
            int sw = src.getWidth(), sh = src.getHeight();
            if (w <= 0 && h <= 0) {
                w = sw;
                h = sh;
            } else if (w <= 0) {
                w = Math.max(1, sw * h / sh);
            } else if (h <= 0) {
                h = Math.max(1, sh * w / sw);
            }
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Width and height from a PNG header. */
    static int[] size(byte[] png) {
        int w = (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16 | (png[18] & 0xFF) << 8 | png[19] & 0xFF;
        int h = (png[20] & 0xFF) << 24 | (png[21] & 0xFF) << 16 | (png[22] & 0xFF) << 8 | png[23] & 0xFF;
        return new int[] {w, h};
    }
}
