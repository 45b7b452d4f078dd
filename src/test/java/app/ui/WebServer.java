/*
 * Runs an in-process HTTP server for UI tests. Every request goes through one handler, which
 * records the request and then picks a response by path. /echo renders the submitted form fields,
 * /search renders the decoded query, and /download/ sends a file as an attachment, whole or from a
 * byte offset. Any other path is served from the /web resources, with a type chosen by its
 * extension. The constructor starts the server, url builds addresses from its bound host and port,
 * stop shuts it down, and tests read the last* fields after a request finishes.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test web server on the loopback address with an ephemeral port: serves the pages under /web of
 * the test resources, /download/<file> as an attachment (honouring "Range: bytes=N-" unless the
 * URL has a query; big.bin is 100 KB made here), /echo (a page listing what a form sent) and
 * /search?q= (a result page), and keeps the last request it saw.
 */
final class WebServer {
    private final HttpServer server;
    /** Method, path with query, and body of the last request. */
    volatile String lastMethod, lastPath;
    /**
     * Starts as an empty array, so readers see no body before the first request; the fields are
     * volatile because the handler runs on a server thread while tests read them.
     */
    volatile byte[] lastBody = new byte[0];

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port, and the backlog is 8; binding to loopback keeps
        // the server off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        // The root context matches every path, so serve does all the routing itself.
        server.createContext("/", this::serve);
        server.start();
    }

    /** An absolute URL on this server. */
    String url(String path) {
        // Reads the host and port back from the bound socket, because the port is known only after
        // binding.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            // The request is recorded before routing, so the last* fields are set even for
            // requests that end in a 404.
            byte[] body = readAll(ex.getRequestBody());
            lastMethod = ex.getRequestMethod();
            lastPath = path + (query == null ? "" : "?" + query);
            lastBody = body;
            if (path.equals("/")) {
                path = "/index.html";
            }
            if (path.equals("/echo")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                StringBuilder page = new StringBuilder("<html><head><title>Echo</title></head><body><p>")
                        .append(ex.getRequestMethod()).append("</p>");
                // GET forms carry their fields in the query and other methods in the body;
                // ISO-8859-1 maps each byte to one char, so byte counts and multipart offsets
                // survive the conversion.
                String data = ex.getRequestMethod().equals("GET") ? (query == null ? "" : query)
                        : new String(body, StandardCharsets.ISO_8859_1);
                if (type != null && type.startsWith("multipart/")) {
                    // With Content-Type multipart/form-data; boundary=XYZ this gives --XYZ, the
                    // delimiter between parts.
                    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                    for (String part : data.split(boundary)) {
                        int n = part.indexOf("name=\"");
                        int end = part.indexOf("\r\n\r\n");
                        if (n < 0 || end < 0) {
                            continue;
                        }
                        String name = part.substring(n + 6, part.indexOf('"', n + 6));
                        // Drops the CRLF before the next delimiter; Math.max keeps the end at or
                        // after the start when a part is too short to hold it.
                        String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                        int f = part.indexOf("filename=\"");
                        // A filename counts only inside the part's headers, and such a part is
                        // shown as its name and size, e.g. a.txt holding xyz shows as a.txt (3
                        // bytes).
                        if (f >= 0 && f < end) {
                            value = part.substring(f + 10, part.indexOf('"', f + 10)) + " (" + value.length() + " bytes)";
                        }
                        page.append("<p>").append(name).append('=').append(esc(value)).append("</p>");
                    }
                } else {
                    for (String pair : data.split("&")) {
                        if (!pair.isEmpty()) {
                            // URLDecoder turns + into a space and %XX escapes into UTF-8
                            // characters, so q=find+me shows as q=find me.
                            page.append("<p>").append(esc(URLDecoder.decode(pair, "UTF-8"))).append("</p>");
                        }
                    }
                }
                send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/search")) {
                // Only a leading q= is removed before decoding, so q=cats+ok shows Results for
                // cats ok.
                String q = query == null ? "" : URLDecoder.decode(query.replaceFirst("^q=", ""), "UTF-8");
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Results</title></head><body><p>Results for "
                        + esc(q) + "</p><p><a href=\"/web/page2.html\">Second page</a></p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean download = path.startsWith("/download/");
            // Strips the 10-character /download/ or 5-character /web/ prefix, or just the leading
            // slash, so /download/a.txt, /web/a.txt and /a.txt all look up /web/a.txt.
            String name = download ? path.substring(10) : path.startsWith("/web/") ? path.substring(5) : path.substring(1);
            InputStream in = WebServer.class.getResourceAsStream("/web/" + name);
            if (download && name.equals("big.bin")) {
                in = new java.io.ByteArrayInputStream(bigFile());
            }
            // A name containing .. gets a 404 even when a resource was found.
            if (in == null || name.contains("..")) {
                send(ex, 404, "text/html", "<html><body><p>Not found</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = readAll(in);
            if (download) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                // A query on a download URL turns range handling off, so the whole file comes back
                // with status 200.
                String range = query == null ? ex.getRequestHeaders().getFirst("Range") : null;
                if (range != null && range.startsWith("bytes=")) {
                    // "bytes=N-": the rest of the file from byte N
                    int from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
                    // Clamping keeps copyOfRange inside the array. For example, bytes=1000- on the
                    // 102400-byte big.bin sends Content-Range bytes 1000-102399/102400 and 101400
                    // bytes.
                    from = Math.min(from, data.length);
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(data, from, data.length));
                    return;
                }
                send(ex, 200, "application/octet-stream", data);
                return;
            }
            String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".xml") ? "application/rss+xml" : "text/plain";
            send(ex, 200, type, data);
        } finally {
            // Closing in finally ends the exchange even when handling throws.
            ex.close();
        }
    }

    /** /download/big.bin: 100 KB, byte i is i * 31 mod 256. */
    static byte[] bigFile() {
        byte[] data = new byte[100 * 1024];
        for (int i = 0; i < data.length; i++) {
            // Keeps the low eight bits, e.g. i = 9 gives 279, which is stored as 23.
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream o = ex.getResponseBody();
        o.write(data);
        o.close();
    }

    private static String esc(String s) {
        // Escapes & first, so the entities added by the later replacements are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Stops at end of stream, where read returns -1; the stream is closed here, so callers
        // must not reuse it.
        while ((n = in.read(buf)) > 0) {
            o.write(buf, 0, n);
        }
        in.close();
        return o.toByteArray();
    }
}
