package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Single worker thread that serves queued requests one at a time. Each request is fetched over
 * connections[0] and relayed, wrapped in a tunnel record, as the body of a POST on connections[1].
 * When the queue drains, a "<TDC code>" result is handed to the tab.
 */
public final class DownloadWorker implements Runnable {
    public static DownloadWorker instance = null;
    /**
     * Index 0 is the source connection and index 1 the destination. They are static so reset can
     * close them from another thread.
     */
    public static HttpConnection[] connections = null;
    private Vector queue = null;
    /**
     * These counters change only under lock, and reset rewinds all three together.
     */
    private int readIndex = 0;
    private int enqueuedCount = 0;
    private int pendingCount = 0;
    private boolean stopped = false;
    private Object lock = new Object();
    /**
     * Tab index of the request being served, or -1 when idle or cancelled. relayResponse polls it
     * to stop early.
     */
    byte slot = -1;
    /**
     * Incremented once per finished request, whatever its outcome, and passed to the next
     * CursorSlot.
     */
    int servedCount = 0;
    /**
     * Filled from a "dltype" header line. Each entry is a content type followed by a two-character
     * suffix such as ":1".
     */
    public static String[] dataTypes = null;

    public DownloadWorker() {
        instance = this;
        queue = new Vector();
        connections = new HttpConnection[2];
    }

    public final void run() {
        ProgressBar progress = THJava.instance.progress;
        TickerThread ticker = null;
        int errCode = 0;
        byte slotIndex = 0;

        while (!stopped) {
            synchronized (lock) {
                // Loops on spurious wakeups and interrupts until enqueue adds work or stop ends
                // the worker.
                while (pendingCount <= 0 && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            String[] request;
            // Null when reset emptied the queue after the wait; the outer loop then waits again.
            if ((request = dequeue()) != null) {
                // Cleared when a connection cannot be set up; the worker then ends after cleanup
                boolean connected = true;
                try {
                    errCode = 0;

                    // Field 2 of the request holds the tab index
                    slotIndex = (byte) Integer.parseInt(request[2]);

                    slot = slotIndex;

                    ticker = new TickerThread(THJava.instance.getCanvas(), (byte) 4);
                    ticker.transfer = new CursorSlot(slotIndex, servedCount);

                    // Progress values above 50 restart from zero for this tab.
                    if (progress.pendingValues[slotIndex] > 50) {
                        progress.pendingValues[slotIndex] = 0;
                    }

                    ticker.start();

                    HttpTransfer.updateSoftKeys(slotIndex);

                    try {
                        // Request layout: [0] URL, [1] CRLF-terminated header lines, [3] optional
                        // body. A non-empty body makes the source a POST with an XML content type.
                        boolean isPost = (request.length >= 4 && request[3].length() > 0);
                        connections[0] = openConnection(isPost, request[0]);
                        applyHeaders(connections[0], request[1]);

                        if (request.length >= 4 && request[3].length() > 0) {
                            connections[0].setRequestProperty("Content-Type", "application/xml");
                        }

                        // Set after the header block, so this User-Agent is the one applied last.
                        connections[0].setRequestProperty("User-Agent", Strings.get(105).toString());
                    } catch (Exception e) {
                        // Result codes: 0 success, 1 redraw needed, 2 relay failed, 3 connection
                        // not found, 5 setup failed. A setup failure also ends the worker after
                        // cleanup.
                        errCode = 5;
                        connected = false;
                    }

                    if (connected) {
                        // The destination URL depends only on PropertyStore.city, not on the
                        // request.
                        String relayUrl = HttpTransfer.buildUrl(PropertyStore.city, 7, 0);

                        try {
                            // The destination is always a POST, and the null header block adds no
                            // further headers.
                            connections[1] = openConnection(true, relayUrl);
                            connections[1].setRequestProperty("Content-Type", "application/xml");
                            connections[1].setRequestProperty("User-Agent", Strings.get(105).toString());
                            applyHeaders(connections[1], null);
                        } catch (Exception e) {
                            errCode = 5;
                            connected = false;
                        }
                    }

                    if (connected) {
                        try {
                            relayResponse(request[0],
                                    connections[0],
                                    connections[1],
                                    (request.length >= 4 && request[3].length() > 0) ? request[3] : null);
                        } catch (Exception e) {
                            // Any relay failure closes both connections here. Only the exact
                            // "BOLT_CONNECTION_NOT_FOUND" message maps to code 3.
                            String errMsg = e.getMessage();

                            try {
                                connections[0].close();
                            } catch (Exception ex) {
                            }
                            try {
                                connections[1].close();
                            } catch (Exception ex) {
                            }

                            errCode = 2;
                            if (errMsg != null && errMsg.equals("BOLT_CONNECTION_NOT_FOUND")) {
                                errCode = 3;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Stop the ticker thread and clear the slot registration.
                    ticker.stopped = true;
                    slot = -1;
                    servedCount++;

                    // Lets other threads run before deciding whether the queue has drained.
                    Thread.yield();

                    // When the queue is empty, clear bit 14 and bit 5 of the tab state
                    // and report the result code to the tab.
                    if (pendingCount <= 0) {
                        TabManager.tabStates[slotIndex] &= 0xFFFFBFFF;       // clear bit 14
                        TabManager.tabStates[slotIndex] &= 0xFFFFFFDF;       // clear bit 5

                        THJava.updateTabs();

                        if (THJava.instance.getCanvas().needsRedraw) {
                            errCode = 1;
                        }

                        HttpTransfer result = new HttpTransfer("<TDC " + errCode + ">\r\n");
                        result.connId = (slotIndex << 16) | slotIndex;
                        HttpTransfer.activeConns[slotIndex] = result;

                        new Thread(result).start();
                    }

                    // Rethrowing ends run. If the queue was empty, the tab has already been sent
                    // its result.
                    throw t;
                }

                // --- Tear down ticker and complete the slot ---
                ticker.stopped = true;
                slot = -1;
                servedCount++;

                Thread.yield();

                // Only the request that leaves the queue empty reports, so a batch sends one
                // result carrying the last request's code.
                if (pendingCount <= 0) {
                    TabManager.tabStates[slotIndex] &= 0xFFFFBFFF;       // clear bit 14
                    TabManager.tabStates[slotIndex] &= 0xFFFFFFDF;       // clear bit 5

                    THJava.updateTabs();

                    if (THJava.instance.getCanvas().needsRedraw) {
                        // A pending redraw replaces any other code with 1.
                        errCode = 1;
                    }

                    HttpTransfer result = new HttpTransfer("<TDC " + errCode + ">\r\n");
                    // The slot fills both 16-bit halves: slot 3 gives 0x00030003.
                    result.connId = (slotIndex << 16) | slotIndex;
                    HttpTransfer.activeConns[slotIndex] = result;

                    // The result is delivered on its own thread and registered in activeConns by
                    // slot.
                    new Thread(result).start();
                }

                // A setup failure ends the worker, and requests still queued are not served. A
                // connection it opened is closed first.
                if (!connected) {
                    for (int i = 0; i < 2; i++) {
                        try {
                            connections[i].close();
                        } catch (Exception e) {
                        }
                    }
                    instance = null;
                    return;
                }
            }
        }
    }

    /**
     * Adds a request and wakes run. Returns 1 when queued and 2 when the pending limit is reached.
     */
    final byte enqueue(String[] request) {
        synchronized (lock) {
            if (pendingCount >= 0xFF) {
                return 2;
            }

            queue.addElement(request);
            enqueuedCount++;
            pendingCount++;
            lock.notifyAll();

            return 1;
        }
    }

    /**
     * Entries are read in order through readIndex but stay in the vector; only reset empties it
     * and rewinds the index. Returns null when nothing is pending.
     */
    private String[] dequeue() {
        synchronized (lock) {
            if (pendingCount <= 0) {
                return null;
            }

            String[] r = (String[]) queue.elementAt(readIndex);
            readIndex++;
            pendingCount--;

            return r;
        }
    }

    /**
     * Sends the optional body, reads the source status and headers, writes one tunnel record to
     * dst, then checks dst's status. Failures surface as IOExceptions whose messages are the
     * markers DATA_POST_ERROR, BOLT_CONNECTION_NOT_FOUND or BOLT_HTTP_RESPONSE_NOT_OK, which run
     * inspects.
     */
    private void relayResponse(String url,
                               HttpConnection src,
                               HttpConnection dst,
                               String postBody)
            throws IOException {
        InputStream srcIn = null;
        OutputStream dstOut = null;

        try {
            // ----------------------------------------------------------------
            // PHASE 1 — If there is a request body, write it to the source
            // connection before reading the response.
            // ----------------------------------------------------------------
            try {
                if (postBody != null && postBody.length() > 0) {
                    OutputStream pout = src.openOutputStream();
                    pout.write(postBody.getBytes());
                    pout.close();
                }
            } catch (IOException e) {
                throw new IOException("DATA_POST_ERROR");
            }

            // ----------------------------------------------------------------
            // PHASE 2 — Read the HTTP status code from the source connection,
            // unless the transfer has already been cancelled (slot < 0).
            // ----------------------------------------------------------------
            int statusCode;
            try {
                // A -1 here later fails the 200/206 check unless a body was synthesised.
                statusCode = (slot >= 0) ? src.getResponseCode() : -1;
            } catch (ConnectionNotFoundException ex) {
                throw new IOException("BOLT_CONNECTION_NOT_FOUND");
            }

            // ----------------------------------------------------------------
            // PHASE 3 — Handle HTTP 301 / 302 redirects by synthesising a
            // JavaScript redirect page.
            // ----------------------------------------------------------------
            String htmlBody = "";
            if (statusCode == 301 || statusCode == 302) {
                String redirectUrl = src.getHeaderField("Location");
                htmlBody = new StringBuffer()
                        .append("<html><head><script type=\"text/javascript\">location.href=\"")
                        .append(escapeScriptString(redirectUrl))
                        .append("\"</script></head><body></body></html>")
                        .toString();
            }

            // ----------------------------------------------------------------
            // PHASE 4 — Determine the content length and collect the headers.
            // A download content type replaces the body with the text "download".
            // ----------------------------------------------------------------
            long size = src.getLength();
            // getLength gives -1 when the length is unknown, which still means stream to the end. A
            // synthesised redirect page replaces the source's length, whatever it was.
            if (size == 0L || htmlBody.length() > 0) {
                size = htmlBody.length();
            }

            Object[] headerResult;
            // readHeaders always sets result[0]. It rebuilds content-length from the size passed
            // here, so a redirect reports its synthesised length.
            if (!((headerResult = readHeaders(src, size))[0] == null)
                    && (((Integer) headerResult[0]).intValue() == 1)) {
                htmlBody = "download";
                size = 8L;
            }

            String headers = (String) headerResult[1];

            // This counts characters. It equals the bytes written by getBytes only when every
            // header character encodes to one byte, and the same holds for url.length below.
            long headerByteCount = headers.length();     // bytes of the header block

            // ----------------------------------------------------------------
            // PHASE 5 — Without a synthesised body, only 200 and 206 are accepted.
            // ----------------------------------------------------------------
            if (statusCode != 200 &&
                    statusCode != 206 &&
                    "".equals(htmlBody)) {
                // Redirect and download bodies skip this check.
                throw new IOException("BOLT_HTTP_RESPONSE_NOT_OK");
            }

            long byteCounter;

            try {
                // Read from srcIn and write to dstOut.
                srcIn = src.openInputStream();
                dstOut = dst.openOutputStream();
                // Example record start for uiId 7, URL "a/b", no source headers and size 0: "<UI
                // 7>\r\n<TD 3 a/b 19 HTTP/1.1 200 OK\r\n\r\n 0 ".
                byteCounter = 0L;

                // Write the tunnel header.
                // Format: <UI id>\r\n<TD urlLen url headerLen headers bodyLen body>
                dstOut.write(new StringBuffer()
                        .append("<UI ").append(THJava.instance.userId).append(">\r\n")
                        .append("<TD ").append(url.length())
                        .append(" ").append(url)
                        .append(" ").append(headerByteCount)
                        .append(" ").append(headers)
                        .append(" ").append(size)
                        .append(" ")
                        .toString().getBytes());

                // ----------------------------------------------------------------
                // PHASE 6 — Stream the body if htmlBody is empty; otherwise write
                // the synthesised body.
                // ----------------------------------------------------------------
                if ("".equals(htmlBody)) {
                    byte[] buf = new byte[4096];

                    // Read until the content-length is reached, the stream ends,
                    // or slot < 0 means the transfer was cancelled.
                    while ((byteCounter < size || size <= 0L) && slot >= 0) {
                        long n;
                        if ((n = srcIn.read(buf)) == -1L) break;
                        if (n > 0L) {
                            dstOut.write(buf, 0, (int) n);
                            byteCounter += n;
                        }
                    }

                    // A cancelled transfer ends here without closing the record.
                    if (slot < 0) {
                        // The finally block still closes both streams, and dst's status is never
                        // read.
                        return;
                    }

                    // Terminate the record.
                    dstOut.write(">\r\n".getBytes());
                } else {
                    // Synthesised bodies are written without the ">\r\n" terminator.
                    dstOut.write(htmlBody.getBytes());
                }

                // ----------------------------------------------------------------
                // PHASE 7 — Read the response code of the destination connection,
                // read one byte of its response, then validate the code.
                // ----------------------------------------------------------------
                int dstStatus;
                try {
                    // Reading the response code moves dst out of its setup state, so the record
                    // written above is sent before the status arrives.
                    dstStatus = dst.getResponseCode();
                } catch (ConnectionNotFoundException e) {
                    throw new IOException("BOLT_CONNECTION_NOT_FOUND");
                }

                InputStream dstIn = dst.openInputStream();
                dstIn.read();
                dstIn.close();

                if (dstStatus != 200 && dstStatus != 206) {
                    throw new IOException("BOLT_HTTP_RESPONSE_NOT_OK");
                }

            } finally {
                // Always close both streams, then both connections; a stream may be null if opening
                // failed.
                try {
                    srcIn.close();
                } catch (Exception e) {
                }
                try {
                    dstOut.close();
                } catch (Exception e) {
                }
                try {
                    src.close();
                } catch (Exception e) {
                }
                try {
                    dst.close();
                } catch (Exception e) {
                }
            }

        } catch (Throwable t) {
            throw t;
        }
    }

    private static String escapeScriptString(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) sb.append('0');
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Each header must end with CRLF, and text after the last CRLF is ignored. Lines without a
     * colon are skipped. Values start two characters after the colon, so "Key: value" is expected.
     * A "dltype" line is not sent; it replaces dataTypes instead.
     */
    private static void applyHeaders(HttpConnection conn, String headerBlock) throws IOException {
        if (conn == null) return;
        if (headerBlock == null) return;

        // Walk the header block line by line.
        // Lines end with "\r\n". Each line is "Key-Name: value".
        while (headerBlock.indexOf("\r\n") != -1) {
            int crlf = headerBlock.indexOf("\r\n");
            String line = headerBlock.substring(0, crlf);
            headerBlock = headerBlock.substring(crlf + "\r\n".length());

            int colon;
            // 58 is ':' and 59 below is ';'.
            if ((colon = line.indexOf(58)) != -1) {
                // Matched case-insensitively.
                if (line.toLowerCase().startsWith("dltype")) {
                    // The dltype value (starting 2 characters after the colon, skipping ": ")
                    // is a ';'-terminated list of content types.
                    String mimeList = line.substring(colon + 2);
                    if (mimeList != null) {
                        // One token per ';'
                        int count = 0;
                        int start = -1;
                        while ((start = mimeList.indexOf(59, start + 1)) >= 0) count++;

                        // Allocate the array and parse each token
                        dataTypes = new String[count];
                        start = -1;
                        int end;
                        int idx = 0;
                        while ((end = mimeList.indexOf(59, start + 1)) >= 0) {
                            dataTypes[idx++] = mimeList.substring(start + 1, end);
                            start = end;
                        }
                    }
                } else {
                    String key = line.substring(0, colon);
                    String val = line.substring(colon + 2);
                    conn.setRequestProperty(key, val);
                }
            }
        }
    }

    /**
     * Returns {Integer flag, header block}. The block always opens with "HTTP/1.1 200 OK",
     * whatever the real status. It drops the source content-length, adds one when contentLength is
     * positive, and ends with a blank line. An exception ends the header walk but still returns
     * what was collected.
     */
    private static Object[] readHeaders(HttpConnection conn, long contentLength) {
        StringBuffer sb = new StringBuffer();
        Object[] result = new Object[2];

        try {
            result[0] = new Integer(0);
            sb.append("HTTP/1.1 200 OK\r\n");

            int i = 0;
            String key = conn.getHeaderFieldKey(i);
            String val = conn.getHeaderField(i);

            while (key != null && val != null) {
                // Check the Content-Type against the dataTypes array.
                // If there's a match ending in ":1", this response is a download.
                if (key.toLowerCase().equals("content-type")) {
                    // The first entry whose type, minus its suffix, occurs in the Content-Type
                    // value wins, even when its suffix is not ":1".
                    for (int j = 0; dataTypes != null && j < dataTypes.length; j++) {
                        // Each entry ends with a two-character suffix such as ":1"
                        if (val.indexOf(dataTypes[j].substring(0, dataTypes[j].length() - 2)) >= 0) {
                            // Flag the result as type 1 (download); the body becomes
                            // the 8-character text "download"
                            if (dataTypes[j].endsWith(":1")) {
                                result[0] = new Integer(1);
                                contentLength = 8;
                            }
                            break;
                        }
                    }
                }

                // Compared case-insensitively; the length is added back after the loop.
                if (!key.toLowerCase().equals("content-length")) {
                    sb.append(key);
                    sb.append(":");
                    sb.append(val);
                    sb.append("\r\n");
                }

                key = conn.getHeaderFieldKey(++i);
                val = conn.getHeaderField(i);
            }
        } catch (Exception e) {
        }

        if (contentLength > 0L) {
            sb.append("content-length:" + contentLength + "\r\n");
        }

        sb.append("\r\n");
        result[1] = sb.toString();

        return result;
    }

    private static HttpConnection openConnection(boolean isPost, String url) throws IOException {
        // Mode 3 is Connector.READ_WRITE, and the last argument requests timeout exceptions. The
        // method stays GET unless isPost is set.
        HttpConnection conn =
                (HttpConnection) Connector.open(AppConfig.rewriteUrl(url), 3, true);

        AppConfig.addHeaders(conn);

        if (isPost) {
            conn.setRequestMethod("POST");
        }

        return conn;
    }

    /**
     * Cancels the current transfer, empties the queue and closes both connections. The parameter
     * slot shadows the field, and -1 means every tab. The field is cleared first so relayResponse
     * sees the cancellation.
     */
    public final void reset(int slot) {
        this.slot = -1;

        synchronized (lock) {
            queue.removeAllElements();
            pendingCount = 0;
            enqueuedCount = 0;
            readIndex = 0;
        }

        // Close the stream/connection layers in a defined order:
        // inputStream[0], connection[0], outputStream[1], connection[1]
        try {
            // Each close is wrapped separately so one failure does not skip the rest.
            if (connections[0] != null) {
                connections[0].openInputStream().close();
            }
        } catch (IOException e) {
        }
        try {
            if (connections[0] != null) {
                connections[0].close();
            }
        } catch (IOException e) {
        }
        try {
            if (connections[1] != null) {
                connections[1].openOutputStream().close();
            }
        } catch (IOException e) {
        }
        try {
            if (connections[1] != null) {
                connections[1].close();
            }
        } catch (IOException e) {
        }

        // Clear bit 14 and bit 5 of the tab state, for the given slot
        // or for all slots when slot is negative
        if (slot < 0) {
            for (int i = 0; i < THJava.tabCount; i++) {
                // 16384 is bit 14 and 32 is bit 5, matching the masks.
                if ((TabManager.tabStates[i] & 16384) != 0) {
                    TabManager.tabStates[i] &= 0xFFFFBFFF;
                }
                if ((TabManager.tabStates[i] & 32) != 0) {
                    TabManager.tabStates[i] &= 0xFFFFFFDF;
                }
            }
        } else if ((TabManager.tabStates[slot] & 16384) != 0) {
            // For a single slot, bit 5 is cleared only when bit 14 was set.
            TabManager.tabStates[slot] &= 0xFFFFBFFF;
            if ((TabManager.tabStates[slot] & 32) != 0) {
                TabManager.tabStates[slot] &= 0xFFFFFFDF;
            }
        }

        Thread.yield();
    }

    /**
     * Order matters: reset cancels and drains first, then stopped is set and waiters are woken.
     */
    public final void stop() {
        reset(-1);
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        instance = null;
    }

    /**
     * Only drops static references; a running worker keeps its own fields.
     */
    public static void clearStatics() {
        instance = null;
        connections = null;
        dataTypes = null;
    }

    static {
        Static.regClass(1);
        DownloadWorker.clearStatics();
    }
}
