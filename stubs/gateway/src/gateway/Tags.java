package gateway;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a request body of the browser's gateway protocol into its tag lines "<NAME args>\r\n".
 * Tags whose text may hold '>' or line breaks carry a length first (hex or decimal, counted in
 * characters; upload and relay bodies in bytes); those are read by length, the rest up to the
 * next ">". Bytes that follow the tags and do not start a tag (a mode record) end in "<BW>\r\n".
 */
final class Tags {

    /** One tag line: its name, the argument fields and, for uploads and relays, the raw bytes. */
    static final class Tag {
        final String name;
        final List<String> args = new ArrayList<>();
        byte[] data;

        Tag(String name) {
            this.name = name;
        }

        String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }

        int num(int i, int dflt) {
            try {
                return Integer.parseInt(arg(i).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        @Override
        public String toString() {
            return "<" + name + " " + args + (data != null ? " +" + data.length + " bytes" : "") + ">";
        }
    }

    /**
     * Field layout per tag: w = word, h = hex char count then text, d = decimal char count then
     * text, b = decimal byte count then bytes (to the end of the body when not positive). The rest
     * up to ">", and the whole of tags not listed, is split at commas or spaces.
     */
    private static String layout(String name) {
        switch (name) {
            case "tf": return "h";
            case "PM": return "wh";
            case "GS": return "wd";
            case "UA": return "h";
            case "UQ": return "ddd";
            case "UW": return "dd";
            case "DD": return "wd";
            case "HDP": return "wd";
            case "DR": return "dw";
            case "FN": return "d";
            case "FD": return "b";
            case "TD": return "dbb";
            default: return null;
        }
    }

    private final byte[] in;
    private int pos;

    private Tags(byte[] in) {
        this.in = in;
    }

    static List<Tag> parse(byte[] body) {
        return new Tags(body).all();
    }

    private List<Tag> all() {
        List<Tag> out = new ArrayList<>();
        while (pos < in.length) {
            int c = in[pos] & 0xFF;
            if (c == '\r' || c == '\n' || c == ' ') {
                pos++;
            } else if (c == 0 && pos + 8 <= in.length && in[pos + 1] == 1 && in[pos + 7] == 7) {
                // the upload trailer 00 01 .. 07
                pos += 8;
            } else if (c == '<') {
                Tag t = tag();
                if (t != null) {
                    out.add(t);
                }
            } else if (c == '>' && pos + 3 <= in.length && in[pos + 1] == '\r' && in[pos + 2] == '\n') {
                // the end of an upload or relay body that was read by length, then the upload trailer
                pos += 3;
                if (pos + 8 <= in.length && in[pos] == 0 && in[pos + 7] == 7) {
                    pos += 8;
                }
            } else {
                Tag mode = new Tag("MODE");
                mode.args.add(Integer.toString(c));
                int end = indexOf("<BW>\r\n", pos);
                int stop = end < 0 ? in.length : end;
                mode.data = slice(Math.min(pos + 5, stop), stop);
                // the record itself ends in ">\r\n" before "<BW>"
                if (mode.data.length >= 3 && mode.data[mode.data.length - 3] == '>') {
                    mode.data = java.util.Arrays.copyOf(mode.data, mode.data.length - 3);
                }
                out.add(mode);
                pos = end < 0 ? in.length : end + 6;
            }
        }
        return out;
    }

    private Tag tag() {
        pos++;
        int start = pos;
        while (pos < in.length && isNameChar(in[pos])) {
            pos++;
        }
        Tag t = new Tag(new String(in, start, pos - start, StandardCharsets.ISO_8859_1));
        String lay = layout(t.name);
        try {
            if (lay == null) {
                rest(t);
            } else {
                for (int i = 0; i < lay.length(); i++) {
                    sep();
                    char k = lay.charAt(i);
                    if (k == 'w') {
                        t.args.add(word());
                    } else {
                        String n = word();
                        t.args.add(n);
                        sep();
                        if (k == 'b') {
                            long len = Long.parseLong(n.trim());
                            int end = len <= 0 || pos + len > in.length ? bodyEnd() : (int) (pos + len);
                            t.data = slice(pos, end);
                            t.args.add(new String(t.data, StandardCharsets.ISO_8859_1));
                            pos = end;
                        } else {
                            int len = Integer.parseInt(n.trim(), k == 'h' ? 16 : 10);
                            t.args.add(chars(len));
                        }
                    }
                }
                rest(t);
            }
        } catch (RuntimeException e) {
            // a length that does not fit: keep what was read and go on after the next ">"
            int end = indexOf(">", pos);
            pos = end < 0 ? in.length : end + 1;
        }
        return t;
    }

    /** Remaining fields up to ">" split at commas or spaces, then the line end. */
    private void rest(Tag t) {
        int end = indexOf(">\r\n", pos);
        if (end < 0) {
            end = indexOf(">", pos);
        }
        if (end < 0) {
            end = in.length;
        }
        String s = new String(in, pos, end - pos, StandardCharsets.UTF_8);
        if (t.name.equals("url") || t.name.equals("LR") || t.name.equals("SD") || t.name.equals("SP")
                || t.name.equals("CL")) {
            if (s.startsWith(",") || s.startsWith(" ")) {
                s = s.substring(1);
            }
            if (s.length() > 0) {
                t.args.add(s);
            }
        } else {
            for (String f : s.split("[, ]")) {
                if (f.length() > 0) {
                    t.args.add(f);
                }
            }
        }
        pos = Math.min(in.length, end + 1);
    }

    /** For a body of unknown length: everything up to a final ">\r\n", or the end. */
    private int bodyEnd() {
        int end = in.length;
        if (end - 3 >= pos && in[end - 3] == '>' && in[end - 2] == '\r' && in[end - 1] == '\n') {
            end -= 3;
        }
        return end;
    }

    private void sep() {
        if (pos < in.length && (in[pos] == ' ' || in[pos] == ',')) {
            pos++;
        }
    }

    private String word() {
        int start = pos;
        while (pos < in.length && in[pos] != ' ' && in[pos] != ',' && in[pos] != '>') {
            pos++;
        }
        return new String(in, start, pos - start, StandardCharsets.UTF_8);
    }

    /** n characters of UTF-8 text. */
    private String chars(int n) {
        int start = pos;
        for (int i = 0; i < n && pos < in.length; i++) {
            int c = in[pos] & 0xFF;
            pos += c < 0x80 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
        }
        pos = Math.min(pos, in.length);
        return new String(in, start, pos - start, StandardCharsets.UTF_8);
    }

    private static boolean isNameChar(byte b) {
        return b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z';
    }

    private int indexOf(String s, int from) {
        byte[] p = s.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = from; i <= in.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (in[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private byte[] slice(int from, int to) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(in, from, Math.max(0, to - from));
        return o.toByteArray();
    }
}
