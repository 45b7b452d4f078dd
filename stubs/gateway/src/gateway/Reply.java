package gateway;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the reply stream the browser's page parser reads: one tag byte per record followed by
 * its fields (varints, 8-byte keys, length-prefixed bytes and UTF-8 text). See the header of the
 * client's app.ui.PageParser for the records.
 */
final class Reply {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Reply tag(char c) {
        out.write(c);
        return this;
    }

    /** Big-endian groups of 7 bits; the last byte has bit 7 set. */
    Reply v(int value) {
        if (value < 0) {
            value = 0;
        }
        int n = 1;
        while (n < 5 && value >>> (7 * n) != 0) {
            n++;
        }
        for (int i = n - 1; i > 0; i--) {
            out.write(value >>> (7 * i) & 0x7F);
        }
        out.write(value & 0x7F | 0x80);
        return this;
    }

    Reply k(long key) {
        for (int i = 56; i >= 0; i -= 8) {
            out.write((int) (key >>> i) & 0xFF);
        }
        return this;
    }

    Reply b(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        v(data.length);
        out.write(data, 0, data.length);
        return this;
    }

    Reply s(String text) {
        return b(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    Reply raw(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    int size() {
        return out.size();
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    /** The one-byte reply that means "nothing to show". */
    static byte[] nothing() {
        return new byte[] {','};
    }

    /**
     * The id a form goes by in the browser, which keys saved logins by it: the site's host and the
     * form's number on the page (1-based), so that each site keeps its own; 0 for no form.
     */
    static int formId(Layout page, Layout.Form form) {
        int n = page.forms.indexOf(form) + 1;
        int at = page.url.indexOf("://");
        String host = at < 0 ? "" : page.url.substring(at + 3).split("[/?#]", 2)[0];
        return n == 0 || host.isEmpty() ? n : (host.hashCode() & 0x3FFFFF) << 8 | Math.min(n, 255);
    }

    /**
     * A laid-out page: 'P', the depth-0 frame, white background, its elements, 'E'. Buttons and
     * text fields carry their form's id (formId), links the numbers after the forms; text fields
     * carry the footer that submits their form by its number on the page.
     */
    static void page(Reply r, Layout page, int pageId, int screenH, int ascent) {
        r.tag('P').v(0).v(pageId).s(page.url).s(page.title).b(null);
        // tabMode 1: the <mc> X,Y of a tap are then the element centre relative to this frame
        r.tag('F').v(0).v(0).v(0).v(page.width).v(screenH).v(pageId).v(1);
        r.tag('C').v(0xFFFFFF);
        r.tag('R').v(0).v(0).v(page.width).v(page.height);
        int color = -1;
        for (Layout.Box b : page.boxes) {
            int want = b.kind == Layout.LINK || b.kind == Layout.IMAGE && b.href != null ? 0x0000CC : 0;
            if (want != color) {
                r.tag('C').v(want);
                color = want;
            }
            // links are numbered after the forms: a tapped link n also sends the fields of form n
            int link = b.href != null ? page.forms.size() + page.links.indexOf(b.href) + 1 : 0;
            switch (b.kind) {
                case Layout.TEXT:
                case Layout.LINK:
                    String number = number(b.href);
                    if (number != null) {
                        // kind 4: the text, a 0 byte and the number the browser offers to call or text
                        // (and draws after the text: a run that ends in it sends the rest as text)
                        String shown = b.text.endsWith(number) ? b.text.substring(0, b.text.length() - number.length()) : b.text;
                        r.tag('T').v(b.x).v(b.y + ascent).v(b.bold ? 1 : 0).v(0).v(4).v(0).s(shown + "\0" + number);
                        break;
                    }
                    r.tag('T').v(b.x).v(b.y + ascent).v((b.bold ? 1 : 0) | (link > 0 ? 4 : 0)).v(0).v(0).v(link)
                            .s(b.text);
                    break;
                case Layout.IMAGE:
                    r.tag('I').v(b.x).v(b.y).k(key(page.url, b.id)).v(b.w).v(b.h).b(b.png).v(link);
                    break;
                case Layout.CHECK:
                case Layout.RADIO:
                    r.tag('X').v(b.x).v(b.y).v(b.w).v(b.h).s(b.field.name).v(b.field.checked ? 1 : 0)
                            .v(b.kind == Layout.CHECK ? 1 : 0).s("").v(1);
                    break;
                case Layout.VIDEO:
                    // one clip, 0: the source's bytes, which the gateway serves under the base URL
                    int vh = b.h - b.controls - 2;
                    r.tag('M').v(b.x).v(b.y).v(b.w).v(vh).s(page.media + b.id + "/").s("0,").v(1).v(0);
                    for (int i = 0; i < 4; i++) {
                        r.tag('N').v(b.x + i * (b.controls + 2)).v(b.y + vh + 2).v(b.controls).v(b.controls).v(i + 1);
                    }
                    break;
                case Layout.SELECT:
                case Layout.LIST:
                    Reply opts = new Reply();
                    for (String label : b.field.options) {
                        opts.raw(new byte[] {0}).s(label).v(0).raw(new byte[] {0});
                    }
                    r.tag('L').v(b.x).v(b.y).v(b.w).v(b.h).b(opts.bytes()).v(b.field.selected)
                            .v(b.kind == Layout.SELECT ? 1 : 0);
                    break;
                case Layout.BUTTON:
                case Layout.FILE:
                    r.tag('B').v(b.x).v(b.y).v(b.w).v(b.h).s(b.text).v(formId(page, b.field.form))
                            .v(b.kind == Layout.FILE ? 1 : 0);
                    break;
                case Layout.FIELD:
                case Layout.PASSWORD:
                case Layout.AREA:
                    int form = page.forms.indexOf(b.field.form) + 1;
                    r.tag('Q').v(b.x).v(b.y).v(b.w).v(b.h).v(b.kind == Layout.FIELD ? 4 : b.kind == Layout.PASSWORD ? 5 : 7)
                            .v(formId(page, b.field.form)).v(0).v(0).s(b.field.value).s(form > 0 ? "<SU " + form + ">\r\n" : "");
                    break;
                default:
                    break;
            }
        }
        if (page.feed != null) {
            r.tag('f').s(page.title).s(page.feed);
        }
        r.tag('E').v(page.width).v(page.height);
    }

    /** The number of a tel: or sms: link, else null. */
    static String number(String href) {
        if (href == null || !href.toLowerCase().matches("(tel|sms):.*")) {
            return null;
        }
        return href.substring(4).replaceFirst("^//", "").split("[?;]")[0];
    }

    /** A non-zero image key from the page and the image's place on it. */
    static long key(String url, int id) {
        long k = ((long) (url == null ? 0 : url.hashCode()) << 32) ^ (id + 1);
        return k == 0 ? 1 : k;
    }
}
