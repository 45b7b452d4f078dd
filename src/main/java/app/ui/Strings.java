package app.ui;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The user-interface texts by id. The English table ships as the resource /strings.txt; a
 * language pack in the same layout replaces it (load). Layout: UTF-8 lines "id text", where "\n"
 * in the text stands for a line break and "\\" for a backslash.
 */
public final class Strings {
    /** Id of the language in use. */
    static int language;
    private static Hashtable table;

    /** The text with this id; an id the table lacks gives an empty text. */
    static ByteText get(int id) {
        if (table == null) {
            table = new Hashtable();
            try {
                InputStream in = Strings.class.getResourceAsStream("/strings.txt");
                byte[] buf = new byte[4096];
                int n = 0;
                int k;
                while ((k = in.read(buf, n, buf.length - n)) > 0) {
                    n += k;
                    if (n == buf.length) {
                        byte[] grown = new byte[n * 2];
                        System.arraycopy(buf, 0, grown, 0, n);
                        buf = grown;
                    }
                }
                in.close();
                byte[] data = new byte[n];
                System.arraycopy(buf, 0, data, 0, n);
                load(data);
            } catch (Exception e) {
            }
        }
        String text = (String) table.get(new Integer(id));
        return new ByteText(text != null ? text : "");
    }

    /** Replaces the table with the one in data (the layout of /strings.txt); empty data: /strings.txt again. */
    static void load(byte[] data) {
        Hashtable loaded = new Hashtable();
        String all = Codec.decode(data);
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int space = line.indexOf(' ');
            if (space <= 0) {
                continue;
            }
            try {
                loaded.put(Integer.valueOf(line.substring(0, space)), unescape(line.substring(space + 1)));
            } catch (NumberFormatException e) {
            }
        }
        table = data.length > 0 ? loaded : null;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                ch = s.charAt(++i);
                sb.append(ch == 'n' ? '\n' : ch);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
