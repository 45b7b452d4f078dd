/*
 * Sends tag-line requests from the browser tabs to the gateway and passes each reply to the page
 * parser. Each request is an HttpTransfer whose run() entry point builds a handshake body with
 * buildFullRequest while not yet connected, and a short body with buildRequestBody afterwards.
 * sendRequest either POSTs over a new HTTP connection or writes a framed message onto one socket
 * shared by all tabs, optionally followed by uploaded bytes or a binary section chosen by mode.
 * Every request takes a rising per-tab stamp from touch, and isCurrent drops any request overtaken
 * by a later one on the same tab; replies on the shared socket are matched to requests by that
 * stamp. finishRequest then updates progress, history and soft keys under GameCanvas.lock.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public final class HttpTransfer implements Transfer, Runnable {
   /**
    * Tag text to send after the generated header tags; sendRequest sets it to null once the body
    * has been written, so the original text survives only in the copy run() keeps for
    * THJava.handOn.
    */
   private String payload;
   /**
    * Source of upload bytes, read in 1024-byte chunks up to contentLength and closed and cleared
    * by sendRequest when done; in mode 8 a single byte is taken from it instead.
    */
   private DataInputStream inputStream;
   private long contentLength;
   /**
    * Raw bytes appended after the encoded tag text by buildRequestBody, but only while hasPrefix
    * is set.
    */
   private byte[] prefixBytes;
   /**
    * Tag lines waiting to ride along on the next non-handshake request; appendTag and removeTag
    * edit it, and sendRequest clears it after a successful reply only if no other thread replaced
    * it meanwhile.
    */
   public static String pendingTags;
   /**
    * When true, sendRequest starts a progress ticker and waits for and parses the reply; when
    * false the reply is never read and the request ends right after sending.
    */
   boolean async;
   /**
    * Gates hiding the tab's progress bar when the request ends; sendRequest sets it when this
    * transfer, or nobody, still owns the tab while its bar is shown.
    */
   boolean resolved;
   /**
    * Makes run() copy the payload into pendingPayload so a handshake carries it, and stops a
    * zero-length reply from counting as empty.
    */
   boolean keepPayload;
   /**
    * Set by processRequest on the tab's running transfer: sendRequest then returns before sending
    * anything, and finishRequest skips its UI work for the shown tab.
    */
   private boolean deferred;
   /**
    * Set while a reply with a bad header is being drained from the shared stream; the next
    * sendRequest on a tab with state bit 8 resets the input stream when it finds it set, and
    * always clears it.
    */
   public static boolean streamReady;
   /**
    * The transfer currently owning each tab, indexed by tab; run() and the cleanup in sendRequest
    * clear a slot only when it still holds the same object.
    */
   public static HttpTransfer[] activeConns;
   public boolean forceHttps;
   /**
    * Starts at -1 and no code here changes it, so the cleanup in sendRequest and the history step
    * in finishRequest depend on THJava.keepConnections and on this value staying negative.
    */
   private int lastErrorCode;
   TabManager session;
   public static boolean busy;
   boolean hasPrefix;
   /**
    * Nonzero adds a binary section after the body: the mode byte, a 4-byte big-endian length and
    * then mode-specific data (blob for 5, favorites for 6, one input byte for 8).
    */
   byte mode;
   /**
    * The last non-handshake HTTP connection opened; closeConnection clears it when that connection
    * is closed.
    */
   public static HttpConnection activeHttp;
   /**
    * Serializes opening HTTP connections, closing them, and writes to the shared outStream so two
    * tabs never interleave frames.
    */
   public static Object connLock;
   /**
    * One stream connection shared by all tabs; closeStreams closes and clears it, and a null value
    * makes the next streaming request reopen it.
    */
   public static StreamConnection streamConn;
   public static OutputStream outStream;
   public static InputStream inStream;
   private boolean streaming;
   private OutputStream plainOut;
   private InputStream plainIn;
   /**
    * Guards lastTimes and the reading of reply headers from the shared inStream; touch, isStale
    * and the reply matcher all take it.
    */
   public static Object offsetLock;
   /**
    * Newest stamp handed out per tab; a request whose own stamp no longer equals its tab's entry
    * is stale and stops at its next check.
    */
   public static long[] lastTimes;
   private long stamp;
   /**
    * Low 16 bits are the tab index used for every per-tab array; the high 16 bits are the tab id
    * sent in the TI tag. Example: 0x00020001 is tab index 1 with id 2.
    */
   int connId;
   /**
    * Set by onConnect once the connection for pendingUrl opened; openConnection polls it. It is
    * static, so each constructor resets the one shared flag.
    */
   static boolean resyncing;
   /**
    * Set by onConnect when opening pendingUrl threw; openConnection then gives up with an
    * IOException.
    */
   private boolean connFailed;
   private String pendingUrl;
   /**
    * True after a handshake succeeded; run() and computeFlags use it to choose handshake or normal
    * requests, and sendRequest uses it to decide whether a session key applies.
    */
   public static boolean connected;
   public static boolean finished;
   /**
    * Set by setServer; once a user id exists too, later failures are reported with their exception
    * text instead of the connection dialog.
    */
   public static boolean errorShown;
   /**
    * Payload held over for the handshake: buildFullRequest prefixes it with settings tags and
    * sends it, and a successful handshake clears it.
    */
   public static String pendingPayload;
   /**
    * Accumulated name=value pairs from set-cookie headers, joined by "; " and sent in the x-cookie
    * header of HTTP requests only.
    */
   public static String cookie;
   /**
    * Consecutive handshake failures; drives the server and transport fallback in sendRequest and
    * is reset after a reply was parsed.
    */
   public static int failCount;
   /**
    * Per-tab and running reply byte totals, updated only while THJava.countBytes is set.
    */
   public static long[] bytesPerConn;
   public static long totalBytes;
   public static long totalBytesAll;
   /**
    * Records that buildRequestBody put pendingTags into this request, so they may be dropped after
    * the reply.
    */
   private boolean tagsAppended;
   /**
    * Frame header for the shared stream: flag, transport code, user prefix and stamp, then a
    * Length line.
    */
   private String header;
   private long contentLen;
   /**
    * HTTP status for plain requests, or 200 once a stream reply matched; a nonzero value other
    * than 200 selects the status error message.
    */
   private int responseCode;
   /**
    * The 52 characters following the 12-byte marker of a stream reply header: comma-separated
    * fields, length first and stamp last.
    */
   private String reply;
   /**
    * Result of the last parse; 36, or 44 with a one-byte body, makes sendRequest treat the reply
    * as empty.
    */
   private long lastResult;
   /**
    * With THJava.saveDownloads set, the reply body is written to a file instead of being parsed.
    */
   public boolean saveReply;
   private Connection connection;
   private boolean handshaking;
   /**
    * Marks a handshake that failed while writing or while reading the reply header on the stream;
    * the error handler then switches transport right away instead of retrying first.
    */
   private boolean errorFlag;
   /**
    * Set when a stream failure switched PropertyStore.transport to 1; a later SecurityException
    * then sets transport back to 0.
    */
   public static boolean abortFlag;
   /**
    * Payload sent again by finishRequest when pending flag 2 or 4 is set and this transfer still
    * owns the tab; cleared after sending.
    */
   public static String cachedPayload;
   /** Name and address of the gateway, from its replies (page info). */
   public static byte[] gatewayName;
   public static byte[] gatewayAddress;
   /** Area selection on the page is reported to the gateway. */
   public static boolean selectionEnabled = true;
   /** 2 while an upload started from a page is under way (1 once it went); true while the bookmark list is rebuilt. */
   static int uploadState;
   static boolean rebuilding;

   /**
    * Leaves payload null, mode 0 and hasPrefix false, so such a transfer sends only generated tags
    * unless fields are set afterwards.
    */
   HttpTransfer() {
      this.inputStream = null;
      this.contentLength = 0L;
      this.prefixBytes = null;
      this.async = true;
      this.resolved = true;
      this.keepPayload = false;
      this.deferred = false;
      this.forceHttps = false;
      this.lastErrorCode = -1;
      this.streaming = false;
      this.plainOut = null;
      this.plainIn = null;
      this.connId = 0;
      this.resyncing = false;
      this.connFailed = false;
      this.pendingUrl = "";
      this.tagsAppended = false;
      this.header = "";
      this.contentLen = 0L;
      this.responseCode = 0;
      this.reply = "";
      this.lastResult = 0L;
      this.saveReply = false;
      this.connection = null;
      this.handshaking = false;
      this.errorFlag = false;
   }

   /**
    * Upload transfer: contentLength bytes from inputStream follow the tag text on the wire, and
    * prefixBytes, when not null, are appended right after the encoded text.
    */
   public HttpTransfer(DataInputStream inputStream, byte[] prefixBytes, long contentLength) {
      this.inputStream = null;
      this.contentLength = 0L;
      this.prefixBytes = null;
      this.async = true;
      this.resolved = true;
      this.keepPayload = false;
      this.deferred = false;
      this.forceHttps = false;
      this.lastErrorCode = -1;
      this.streaming = false;
      this.plainOut = null;
      this.plainIn = null;
      this.connId = 0;
      this.resyncing = false;
      this.connFailed = false;
      this.pendingUrl = "";
      this.tagsAppended = false;
      this.header = "";
      this.contentLen = 0L;
      this.responseCode = 0;
      this.reply = "";
      this.lastResult = 0L;
      this.saveReply = false;
      this.connection = null;
      this.handshaking = false;
      this.errorFlag = false;
      this.mode = 0;
      this.inputStream = inputStream;
      this.contentLength = contentLength;
      this.prefixBytes = prefixBytes;
      this.hasPrefix = true;
   }

   /**
    * Plain text request; with hasPrefix false no prefix or upload data is sent.
    */
   public HttpTransfer(String payload) {
      this.inputStream = null;
      this.contentLength = 0L;
      this.prefixBytes = null;
      this.async = true;
      this.resolved = true;
      this.keepPayload = false;
      this.deferred = false;
      this.forceHttps = false;
      this.lastErrorCode = -1;
      this.streaming = false;
      this.plainOut = null;
      this.plainIn = null;
      this.connId = 0;
      this.resyncing = false;
      this.connFailed = false;
      this.pendingUrl = "";
      this.tagsAppended = false;
      this.header = "";
      this.contentLen = 0L;
      this.responseCode = 0;
      this.reply = "";
      this.lastResult = 0L;
      this.saveReply = false;
      this.connection = null;
      this.handshaking = false;
      this.errorFlag = false;
      this.payload = payload;
      this.hasPrefix = false;
   }

   /**
    * Builds the gateway URL for a scheme from computeFlags: 0 is HTTP on port 80 and 1 is HTTPS on
    * 443, both with the code as query followed by an encoded space; 2 is a raw socket on port 1080
    * and ignores the code. Any other scheme falls back to HTTP. Example: scheme 0, code 8 gives an
    * http URL ending in "?8%20".
    */
   static String buildUrl(String server, int code, int scheme) {
      switch (scheme) {
         case 0:
            return "http://" + server + ":80/cgi-bin/" + "thdoorkeeper" + "?" + code + "%20";
         case 1:
            return "https://" + server + ":443/cgi-bin/" + "thdoorkeeper" + "?" + code + "%20";
         case 2:
            return "socket://" + server + ":1080";
         default:
            return "http://" + server + ":80/cgi-bin/" + "thdoorkeeper" + "?" + code + "%20";
      }
   }

   /**
    * Switches the gateway host: the old server becomes previousServer only when it differs, both
    * server and proxyServer take the new host and the settings are saved. errorShown is set even
    * when the host is unchanged.
    */
   static void setServer(String host) {
      errorShown = true;
      if (PropertyStore.server != null && !PropertyStore.server.equals(host)) {
         PropertyStore.previousServer = PropertyStore.server;
      }

      PropertyStore.proxyServer = host;
      PropertyStore.server = host;
      PropertyStore.save();
   }

   /**
    * The active soft-key panel is closed first so the dialog gets the keys; dialog type 2 is shown
    * on the given tab.
    */
   public static void showError(int tab, ByteText title, ByteText text) {
      SoftKeyBar.setActivePanel(null);
      Dialog2.show(title, text, 2, 0, 0, tab);
   }

   /**
    * Parses a page from the given stream, or from a class resource when none is given, into the
    * given tab, with resume passed to the reader and contentLength bounding what it reads. After
    * the parse it finishes progress, soft keys and layout the same way finishRequest does for a
    * normal reply.
    */
   public static void loadPage(InputStream pageData, long contentLength, int tab, boolean resume) {
      InputReader previousReader = null;
      PageLoader.cancelled = false;
      InputStream input = pageData;

      try {
         // With no stream the method falls back to a class resource and returns without parsing if
         // that yields nothing; the finally block still runs.
         if (pageData == null) {
            input = THJava.instance.getClass().getResourceAsStream(null);
            if (input == null) {
               return;
            }
         }

         // The reader active before this one is kept and handed to releaseReader in the finally
         // block, whether or not the parse succeeds.
         previousReader = PageLoader.currentReader();
         InputReader reader = PageLoader.openReader(input);
         reader.resume = resume;
         reader.init();
         // Set after init so the byte limit is not reset by it.
         reader.remaining = contentLength;
         PageLoader.loadingTab = tab;
         PageLoader.loadingSession = null;
         THJava.parser.parse();
         input.close();
         if (PageLoader.currentPage != null) {
            THJava.restoreFocus(PageLoader.currentPage.focus);
         }

         // Only when state bit 32 is clear and bit 2 is set: the bar is filled by the missing
         // amount, so with 60 percent shown updateProgress gets 40.
         if ((TabManager.tabStates[tab] & 32) == 0 && (TabManager.tabStates[tab] & 2) != 0) {
            THJava.instance.updateProgress(tab, 100 - THJava.instance.progress.percents[tab]);
            // Bit 16 marks a tab awaiting a fresh page: the right soft key depends on whether a
            // panel is open, history indexes reset, the canvas relays out and scrolls to the top,
            // and the bit is cleared.
            if ((TabManager.tabStates[tab] & 16) != 0) {
               if (SoftKeyBar.activePanel == null) {
                  SoftKeyBar.instance.setSoftKey(Strings.get(26), 5, 1);
               } else {
                  SoftKeyBar.instance.setSoftKey(Strings.get(20), 2, 1);
               }

               THJava.backIndex = 0;
               THJava.forwardIndex = 0;
               GameCanvas.dirty = true;
               THJava.instance.getCanvas().relayout();
               if (THJava.instance.getCanvas().scrollY != 0) {
                  // Painting is switched off around resetScroll and on again afterwards, the same
                  // pattern finishRequest uses.
                  THJava.instance.getCanvas().setPainting(true);
                  THJava.instance.getCanvas().resetScroll();
                  THJava.instance.getCanvas().setPainting(false);
               }

               THJava.instance.getCanvas().repaint();
               TabManager.tabStates[tab] &= ~16;
            } else if ((TabManager.tabStates[tab] & 1) != 0) {
               THJava.instance.getCanvas().repaint();
               TabManager.tabStates[tab] &= ~16;
            }

            ProgressBar.visible[tab] = false;
            THJava.instance.getCanvas().repaint();
            THJava.showError(THJava.outOfMemory, null);
            PageLoader.currentPage.refresh(false, false);
         }
      } catch (OutOfMemoryError error) {
         THJava.showError(THJava.outOfMemory, null);
      } catch (Exception e) {
      } finally {
         // Pending flag 16 is cleared only once the tab has state bit 2, even when the parse
         // failed.
         if ((PropertyStore.pendingFlags & 16) != 0 && (TabManager.tabStates[tab] & 2) != 0) {
            PropertyStore.pendingFlags &= ~16;
         }

         PageLoader.releaseReader(previousReader);
         // A parse that failed skipped the close above.
         try {
            if (input != null) {
               input.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Abandons the load on the shown tab: closes a non-sticky option list, cancels pending work,
    * clears the text input and bookmark filter, marks the tab's transfer deferred and restarts the
    * page load when bit 16 is set, cancels the given request, then restores soft keys and progress
    * and sets finished.
    */
   public static void processRequest(int connId, boolean downloadRequest) {
      if (GameCanvas.activeOverlay != null && GameCanvas.activeOverlay instanceof OptionList && !((OptionList)GameCanvas.activeOverlay).sticky) {
         GameCanvas.exiting = false;
         GameCanvas.activeOverlay.leave();
      }

      THJava.cancelPending();

      try {
         THJava.inputText = "";
         TextInput.defaultUrl = null;
         BookmarkListScreen.filter = "";
         BookmarkListScreen.selected = 0;
         if (!GameCanvas.isInitialized) {
            // Returns before any loading state is touched while the canvas is not ready; finished
            // is then left unchanged.
            return;
         }

         THJava.setLoading(true);
         // Deferring and restarting the load happen only for download requests while canvas mode
         // bit 2 is clear.
         if ((GameCanvas.mode & 2) != 2 && downloadRequest) {
            if (activeConns[THJava.currentTab] != null) {
               activeConns[THJava.currentTab].deferred = true;
            }

            if ((TabManager.tabStates[THJava.currentTab] & 16) != 0) {
               PageLoader.beginLoad();
            }
         }

         try {
            // Out of memory while cancelling is reported here; other exceptions end this first
            // block silently and the UI reset below still runs.
            PageLoader.cancel(connId);
         } catch (OutOfMemoryError error) {
            THJava.showError(THJava.outOfMemory, null);
         }
      } catch (Exception e) {
      }

      try {
         // The back key is offered only when there is history (backIndex not negative); otherwise
         // an empty label is shown.
         if ((TabManager.tabStates[THJava.currentTab] & 16) != 0) {
            if (THJava.backIndex >= 0) {
               SoftKeyBar.instance.setSoftKey(Strings.get(25), 5, 1);
            } else {
               SoftKeyBar.instance.setSoftKey(THJava.emptyLabel, 0, 1);
            }

            THJava.instance.getCanvas().relayout();
            THJava.instance.getCanvas().repaint();
            TabManager.tabStates[THJava.currentTab] &= ~16;
         }

         if ((GameCanvas.mode & 2) != 2 && downloadRequest) {
            ProgressBar.visible[THJava.currentTab] = false;
         }

         THJava.instance.getCanvas().repaint();
         THJava.showError(THJava.outOfMemory, null);
         PageLoader.currentPage.refresh(false, false);
      } catch (Exception e) {
      }

      finished = true;
   }

   private static void storeCookie(HttpConnection conn) {
      try {
         String setCookie = conn.getHeaderField("set-cookie");
         if (setCookie == null) {
            return;
         }

         String value;
         int end;
         if ((end = setCookie.indexOf(';', 0)) == -1) {
            value = setCookie;
         } else {
            value = setCookie.substring(0, end);
         }

         // Only the part before the first ';' is kept, so "sid=abc; Path=/" stores "sid=abc".
         // Example: with cookie "a=1; b=2" and value "b=2", "; a=1; b=2; " already contains ";
         // b=2; ", so nothing changes.
         if (cookie != null) {
            // A cookie already kept is not added again.
            if (("; " + cookie + "; ").indexOf("; " + value + "; ") < 0) {
               cookie = cookie + "; " + value;
            }
            return;
         }

         cookie = value;
      } catch (Exception e) {
         return;
      }
   }

   public static String wrapUrl(String url) {
      if (url != null && url.length() > 0) {
         PageLoader.urls[THJava.currentTab] = url;
         if (url.toLowerCase().startsWith("https://")) {
            TabManager.tabStates[THJava.currentTab] |= 0x800;
         }

         return "<url," + url + ">\r\n";
      } else {
         return "";
      }
   }

   /**
    * Tags are joined with no separator, so callers pass complete lines ending in ">\r\n".
    */
   static void appendTag(String tag) {
      if (pendingTags == null) {
         pendingTags = tag;
      } else {
         pendingTags += tag;
      }

   }

   /**
    * Deletes every span from an occurrence of tagName through the next ">\r\n", terminator
    * included. Example: "<A 1>\r\n<B 2>\r\n" with "<A" becomes "<B 2>\r\n". The match is by
    * prefix, so "<A" also removes "<AB ...>" lines; a match with no terminator after it stops the
    * loop and stays.
    */
   static void removeTag(String tagName) {
      if (pendingTags == null) {
         return;
      }

      int startPos;
      while ((startPos = pendingTags.indexOf(tagName)) != -1) {
         int endPos;
         if ((endPos = pendingTags.indexOf(">\r\n", startPos + tagName.length())) == -1) {
            return;
         }

         pendingTags = pendingTags.substring(0, startPos) + pendingTags.substring(endPos + 3);
      }

   }

   /**
    * Thread entry for one request: sends a handshake when not connected, otherwise a normal
    * request, then reports success to THJava.handOn and releases the tab slot if this transfer
    * still holds it.
    */
   public final void run() {
      // Captured before sendRequest, which sets connected on a successful handshake.
      boolean handshake = !connected;
      // Kept because sendRequest sets payload to null after sending.
      String sent = this.payload;
      try {
         if (connected) {
            this.sendRequest(false);
         } else {
            // While disconnected, payloads carrying any of these tags, or any payload when
            // keepPayload is set, are parked in pendingPayload so the handshake body includes
            // them.
            if (this.payload != null && (this.payload.indexOf("<WG") != -1 || this.payload.indexOf("<SE") != -1 || this.payload.indexOf("<EU") != -1 || this.payload.indexOf("<url") != -1 || this.keepPayload || this.payload.indexOf("<FO") != -1 || this.payload.indexOf("<LN") != -1 || this.payload.indexOf("<BS") != -1 || this.payload.indexOf("<HDP") != -1)) {
               pendingPayload = this.payload;
            }

            this.sendRequest(true);
         }

         if (connected) {
            // handOn receives the tab index, whether this run began as a handshake and the payload
            // as it was before sending.
            THJava.handOn(this.connId & '\uffff', handshake, sent);
         }
      } catch (Exception ex) {
      } catch (OutOfMemoryError error) {
         THJava.showError(THJava.outOfMemory, null);
      }

      if (activeConns[this.connId & '\uffff'] == this) {
         activeConns[this.connId & '\uffff'] = null;
      }

   }

   /**
    * Builds the normal request body: user id tag, tab tags, queued pendingTags, the payload and,
    * when needed, the page URL, encoded by Codec and followed by prefixBytes for uploads.
    */
   private byte[] buildRequestBody() {
      String request = "<UI " + THJava.instance.userId + ">\r\n";
      int tabId = this.connId >> 16 & '\uffff';
      int connIndex;
      // A TN tag announces the tab when it is empty or its id differs from its index, unless state
      // bit 4096 shows a request on it was already sent; then the index doubles as the id.
      // Example: connId 0x00020001 on a tab without bit 4096 adds "<TN 1>" and "<TI 2 1>".
      if (TabManager.isTabEmpty(connIndex = this.connId & '\uffff') || tabId != connIndex) {
         if ((TabManager.tabStates[connIndex] & 4096) == 0) {
            request = request + "<TN " + connIndex + ">\r\n";
         } else {
            tabId = connIndex;
         }
      }

      request = request + "<TI " + tabId + " " + connIndex + ">\r\n";
      // pendingTags ride along when they exist and either there is no payload, the payload has
      // none of the KD, IQ, SM or SE tags, or the current tab's state bit 1 is clear.
      if ((this.payload == null || this.payload.indexOf("<KD>\r\n") < 0 && this.payload.indexOf("<IQ") < 0 && this.payload.indexOf("<SM") < 0 && this.payload.indexOf("<SE") < 0 || (TabManager.tabStates[THJava.currentTab] & 1) == 0) && pendingTags != null) {
         request = request + pendingTags;
         this.tagsAppended = true;
      }

      if (this.payload != null) {
         request = request + this.payload;
      }

      // An IQ request without a URL on a tab with bit 1 clear gets the current page name as url
      // tag, which also records it for the tab through wrapUrl.
      if ((TabManager.tabStates[THJava.currentTab] & 1) == 0 && request.indexOf("<IQ") >= 0 && request.indexOf("<url") < 0 && PageLoader.currentPage != null && PageLoader.currentPage.getName() != null) {
         request = request + wrapUrl(PageLoader.currentPage.getName());
      }

      byte[] encoded = Codec.encode(request);
      // Sized for the encoded text plus prefixBytes only when both are present, matching the copy
      // below.
      byte[] body = new byte[encoded.length + (this.prefixBytes != null && this.hasPrefix ? this.prefixBytes.length : 0)];
      System.arraycopy(encoded, 0, body, 0, encoded.length);
      int offset = encoded.length;
      if (this.prefixBytes != null && this.hasPrefix) {
         System.arraycopy(this.prefixBytes, 0, body, offset, this.prefixBytes.length);
      }

      return body;
   }

   /**
    * Returns the first transfer held by any tab other than excludeId, or null; sendRequest skips a
    * handshake while one exists.
    */
   private static HttpTransfer findOtherConn(int excludeId) {
      for(int i = 0; i < THJava.maxTabs; ++i) {
         if (i != excludeId && activeConns[i] != null) {
            return activeConns[i];
         }
      }

      return null;
   }

   /**
    * Sends one request and handles its reply: takes a new stamp, starts a progress ticker, picks
    * the transport, builds and optionally encrypts the body, writes it with any upload or binary
    * section, then waits for the loader, reads the matching reply and parses it or saves it to a
    * file. Failures pick an error dialog or a server and transport fallback; the finally block
    * closes HTTP resources and calls finishRequest.
    */
   public final void sendRequest(boolean handshake) {
      HttpConnection conn = null;
      this.handshaking = handshake;
      this.streaming = PropertyStore.transport == 0;
      boolean emptyReply = false;
      TickerThread ticker = null;
      GameCanvas canvas = THJava.instance.getCanvas();
      int connIndex = this.connId & '\uffff';
      // Bit 1 asks for a secure channel, bit 2 marks an upload and bit 4 the shared stream;
      // example: forceHttps on a streaming upload gives 7.
      int requestFlags = (this.forceHttps ? 1 : 0) | (this.hasPrefix ? 2 : 0) | (this.streaming ? 4 : 0);
      long replyStamp = 0L;
      this.errorFlag = false;
      // Only one handshake runs at a time: if another tab holds a transfer this one returns
      // without doing anything.
      if (handshake && findOtherConn(connIndex) != null) {
         return;
      }

      try {
         try {
            // A previous reply was left partly drained, so the stream is reset before the new
            // request; errors are ignored.
            if (this.streaming && streamReady && streamConn != null && (TabManager.tabStates[connIndex] & 8) != 0) {
               try {
                  streamConn.openInputStream().reset();
               } catch (Exception ex) {
               }
            }

            streamReady = false;
            // Taking a new stamp makes every older request on this tab stale at its next check.
            this.stamp = touch(connIndex);
            THJava.instance.progress.index = (byte)connIndex;
            // With a dialog open the ticker always starts; otherwise it starts only for async,
            // resolved requests on tabs with bit 32 clear, and upload tickers are held back until
            // the data is sent.
            if (Dialog.current != null) {
               ticker = new TickerThread(canvas, (byte)2);
               ticker.transfer = this;
               ticker.start();
            } else if (this.async) {
               ticker = new TickerThread(canvas, (byte)2);
               if (this.resolved && Dialog.current == null) {
                  if ((TabManager.tabStates[connIndex] & 32) == 0) {
                     THJava.instance.progress.pendingValues[connIndex] = 21;
                     ticker.transfer = this;
                     if (this.inputStream == null) {
                        ticker.start();
                     }
                  }

                  if ((TabManager.tabStates[connIndex] & 2) != 0) {
                     try {
                        THJava.instance.startProgress(connIndex);
                     } catch (Exception ex) {
                     }

                     THJava.refreshStatus();
                  }
               }

               // A deferred request stops here, before anything is sent; the finally block still
               // runs finishRequest.
               if (this.deferred) {
                  return;
               }
            }

            // A handshake keeps only the stream bit, so computeFlags sees neither the secure nor
            // the upload request.
            int sendFlags = handshake ? requestFlags & 4 : requestFlags;
            // Tabs with state bit 64 and bit 1 clear send non-URL payloads over a secure channel.
            if ((TabManager.tabStates[connIndex] & 64) != 0 && (TabManager.tabStates[connIndex] & 1) == 0 && this.payload != null && this.payload.indexOf("<url") < 0) {
               this.forceHttps = true;
               sendFlags |= 1;
            }

            // A forced secure request with connection type 1 uses plain HTTP requests instead of
            // the stream; any other case clears the proxy URL.
            if (this.forceHttps && PropertyStore.connectionType == 1) {
               if (this.streaming) {
                  this.streaming = false;
               }
            } else {
               PageLoader.proxyUrl = "";
            }

            // 251 clears bit 4, so a non-streaming request never asks computeFlags for the socket.
            int flags = sendFlags & (!this.streaming ? 251 : 255);
            boolean enableEncryption = false;
            // Transport codes 3 and 8 carry an encrypted body; the secure HTTPS code 0 and the
            // upload code 6 do not.
            int transportCode = computeFlags(flags);
            if ((transportCode &= '\uffff') == 3 || transportCode == 8) {
               enableEncryption = true;
            }

            // Before connecting there is no key and the cookie part says "00000"; once connected,
            // a key other than -1 is repeated four times to fill 16 key bytes. A -1 key while
            // connected leaves ByteCodec.key unchanged.
            int boltInfo = THJava.instance.getSessionKey();
            if (!connected) {
               ByteCodec.key = null;
               boltInfo = -1;
            } else if (boltInfo != -1) {
               ByteCodec.key = new byte[16];
               ByteCodec.putInt(boltInfo, ByteCodec.key, 0);
               ByteCodec.putInt(boltInfo, ByteCodec.key, 4);
               ByteCodec.putInt(boltInfo, ByteCodec.key, 8);
               ByteCodec.putInt(boltInfo, ByteCodec.key, 12);
            }

            byte[] requestBody = handshake ? this.buildFullRequest() : this.buildRequestBody();
            if (enableEncryption) {
               requestBody = ByteCodec.encrypt(requestBody);
            }

            // Any missing piece of the shared stream triggers a full close and reopen.
            if (this.streaming && (outStream == null || inStream == null || streamConn == null)) {
               closeStreams(inStream, outStream);
               this.openStreams(flags);
            }

            if (!this.streaming) {
               // Opening is serialized on connLock, and only non-handshake connections are
               // recorded in activeHttp.
               synchronized(connLock) {
                  conn = (HttpConnection)this.openConnection(flags);
                  if (!handshake) {
                     activeHttp = conn;
                  }
               }

               conn.setRequestMethod("POST");
               conn.setRequestProperty("Content-Type", "application/xml");
               conn.setRequestProperty("User-Agent", Strings.get(105).toString());
               AppConfig.addHeaders(conn);
            } else {
               // Stream frames start with a header line. The user prefix is the first five
               // characters of the user id, or "00000" for a handshake or missing id; codes below
               // 9 get a leading zero; the stamp is zero-padded to 15 digits. Example: encrypted,
               // code 3, id "abcdefg", stamp 1234 gives "03,03,abcde,000000000001234".
               String userPrefix = THJava.instance.userId;
               transportCode = computeFlags(flags) & '\uffff';
               if (!handshake && userPrefix != null && userPrefix.length() > 0) {
                  if (userPrefix.length() >= 5) {
                     userPrefix = userPrefix.substring(0, 5);
                  }
               } else {
                  userPrefix = "00000";
               }

               String transportText;
               if (transportCode < 9) {
                  transportText = "0" + transportCode;
               } else {
                  transportText = "" + transportCode;
               }

               String stampText = "" + this.stamp;
               stampText = "000000000000000".substring(0, 15 - stampText.length()) + stampText;
               this.header = (enableEncryption ? "03," : "00,") + transportText + "," + userPrefix + "," + stampText + "\r\n";
               long totalLength = requestBody.length;
               // The Length line also counts the upload bytes when they will follow on the stream,
               // or when a binary mode is set.
               if (this.hasPrefix && (this.inputStream != null || this.mode != 0)) {
                  totalLength += this.contentLength;
               }

               this.header = this.header + "Length=" + totalLength + "\r\n";
            }

            // The session part is added only for encrypted bodies; on HTTP the stored cookie is
            // put in front with "&" and the header is sent only when non-empty.
            String cookieHeader = "";
            if (enableEncryption) {
               cookieHeader = cookieHeader + "BOLTINFO=03" + (boltInfo < 0 ? "00000" : "" + boltInfo);
            }

            if (!this.streaming) {
               if (cookie != null) {
                  cookieHeader = cookie + "&" + cookieHeader;
               }

               if (cookieHeader.length() > 0) {
                  conn.setRequestProperty("x-cookie", cookieHeader);
               }
            }

            // Header and body are joined into one array so a single write under connLock puts the
            // whole frame on the stream.
            if (this.streaming) {
               if (!this.isCurrent()) {
                  return;
               }

               byte[] headerBytes = this.header.getBytes();
               int messageLength = headerBytes.length + requestBody.length;
               byte[] fullMessage = new byte[messageLength];
               System.arraycopy(headerBytes, 0, fullMessage, 0, headerBytes.length);
               System.arraycopy(requestBody, 0, fullMessage, headerBytes.length, requestBody.length);

               try {
                  // Requests go out in the order of their stamps: one overtaken meanwhile is not sent.
                  synchronized(connLock) {
                  if (!this.isCurrent()) {
                     return;
                  }

                  outStream.write(fullMessage);
                  outStream.flush();
                  }
                  // State bit 4096 records that a request reached this tab, which stops later
                  // bodies from sending TN.
                  TabManager.tabStates[connIndex] |= 4096;
               } catch (IOException ioe) {
                  // A handshake write failure is marked in errorFlag and rethrown as a plain
                  // IOException for the fallback logic; other requests, if still current, reopen
                  // the stream once and write again, stopping the ticker if reopening fails.
                  if (handshake) {
                     this.errorFlag = true;
                     throw new IOException();
                  }

                  if (!this.isCurrent()) {
                     return;
                  }

                  try {
                     this.openStreams(flags);
                  } catch (Exception se) {
                     if (ticker != null) {
                        ticker.stopped = true;
                     }

                     throw se;
                  }

                  outStream.write(fullMessage);
                  outStream.flush();
                  TabManager.tabStates[connIndex] |= 4096;
               }
            } else {
               // The HTTP body is written directly to the connection's output stream.
               this.plainOut = conn.openOutputStream();
               this.plainOut.write(requestBody);
            }

            int length;
            OutputStream target;
            // Binary section after the body: the mode byte, then a 4-byte big-endian length that
            // is the favorites count for modes 5 and 6, 0 for mode 7 and 1 otherwise. Example: 300
            // favorites are written as 0, 0, 1, 44. The section ends with ">\r\n<BW>\r\n".
            if (this.mode != 0) {
               if (this.streaming) {
                  target = outStream;
               } else {
                  target = this.plainOut;
               }

               target.write(this.mode);
               if (this.mode != 5 && this.mode != 6) {
                  if (this.mode == 7) {
                     length = 0;
                  } else {
                     length = 1;
                  }
               } else {
                  length = PageLoader.store.favorites.size();
               }

               target.write(length >>> 24);
               target.write(length >> 16 & 255);
               target.write(length >> 8 & 255);
               target.write(length & 255);
               if (this.mode == 5 && PropertyStore.blob != null) {
                  target.write(PropertyStore.blob);
               }

               if (this.mode == 6) {
                  writeFavorites(target);
               }

               if (this.mode == 8 && this.inputStream != null) {
                  target.write(this.inputStream.read());
               }

               target.write(">\r\n<BW>\r\n".getBytes());
               if (this.streaming) {
                  target.flush();
               }
            } else if (this.hasPrefix && this.inputStream != null) {
               TabManager.tabStates[connIndex] |= 8;
               int bytesSent = 0;
               byte[] readBuffer = new byte[1024];

               while(this.contentLength - bytesSent > 0L) {
                  if (PageLoader.cancelled) {
                     this.inputStream.close();
                     PageLoader.cancelled = false;
                     return;
                  }

                  int chunk = (int)Math.min(1024L, this.contentLength - bytesSent);
                  int bytesRead = 0;

                  try {
                     bytesRead = this.inputStream.read(readBuffer, 0, chunk);
                  } catch (Exception ex) {
                     break;
                  }

                  if (this.streaming) {
                     outStream.write(readBuffer, 0, bytesRead);
                  } else {
                     this.plainOut.write(readBuffer, 0, bytesRead);
                  }

                  bytesSent += bytesRead;
                  // Upload fills the bar up to 60 percent, leaving the rest for the reply: 2048 of
                  // 4096 bytes sent gives 30.
                  int uploadProgress = (int)(bytesSent * 60 / this.contentLength);
                  THJava.instance.updateProgress(connIndex, uploadProgress);
               }

               // The upload ends with ">\r\n" followed by the bytes 0 to 7, eleven bytes in all.
               String closeTag = ">\r\n";
               length = ">\r\n".getBytes().length;
               System.arraycopy(closeTag.getBytes(), 0, readBuffer, 0, length);

               for(int trailer = 0; trailer < 8; ++trailer) {
                  readBuffer[length++] = (byte)trailer;
               }

               if (this.streaming) {
                  outStream.write(readBuffer, 0, length);
                  outStream.flush();
               } else {
                  this.plainOut.write(readBuffer, 0, length);
               }

               // The ticker held back for uploads starts now at 60 percent, unless it is already
               // running.
               if (this.async && ticker.transfer == this && !ticker.isAlive()) {
                  THJava.instance.progress.percents[connIndex] = 60;
                  ticker.start();
               }

               if ((TabManager.tabStates[connIndex] & 8) != 0) {
                  TabManager.tabStates[connIndex] &= ~8;
                  if (uploadState == 2) {
                     uploadState = 1;
                  }
               }

               this.inputStream.close();
               this.inputStream = null;
            }

            // Kept to check later, by reference, that pendingTags was not replaced while the
            // request ran.
            String sentTags = pendingTags;
            this.payload = null;

            try {
               // A request containing "<QT" waits for no reply: its output stream is closed, which
               // also closes the shared stream connection, and the method returns.
               if (new String(requestBody).indexOf("<QT") >= 0) {
                  if (this.streaming) {
                     closeStreams(null, outStream);
                     return;
                  }

                  this.plainOut.flush();
                  closeStreams(null, this.plainOut);
                  return;
               }
            } catch (Exception ex) {
            }

            if (this.async) {
               // Wait until the loader is free, giving up when the request goes stale or is cancelled
               while (TabManager.findPendingTab() >= 0) {
                  ByteCodec.sleep(200);
                  if (this.stamp != lastTimes[connIndex]) {
                     return;
                  }

                  if (PageLoader.cancelled && (TabManager.tabStates[connIndex] & 2) != 0) {
                     return;
                  }
               }

               // State bit 8 stays set while the reply is being read and is cleared in the finally
               // block.
               TabManager.tabStates[connIndex] |= 8;
               InputReader reader = null;
               if (this.streaming) {
                  // The whole header search runs under offsetLock, so one reader at a time
                  // consumes the shared stream and touch cannot hand out a new stamp meanwhile.
                  synchronized(offsetLock) {
                  InputReader previous = PageLoader.currentReader();
                  long leftover = 0L;
                  // Bytes a previous reader on the same stream left unread are taken over and
                  // skipped, so reading starts at the next frame.
                  if (previous != null && previous.stream == inStream) {
                     leftover = previous.remaining;
                     previous.remaining = 0L;
                  }

                  reader = PageLoader.openReader(inStream);
                     if (this.stamp != lastTimes[connIndex]) {
                        return;
                     }

                     if (PageLoader.cancelled) {
                        PageLoader.cancelled = false;
                     }

                     reader.remaining = leftover;
                     reader.skip(leftover);
                     reader.init();
                     byte[] replyHeader = new byte[64];

                     // Skip replies of older requests until the one with our stamp arrives
                     do {
                        reader.remaining = 64L;

                        try {
                           // If nothing was consumed the reader's count is cleared before the
                           // error propagates, and a handshake marks errorFlag.
                           reader.readFully(replyHeader);
                        } catch (RuntimeException e) {
                           if (reader.remaining == 64L) {
                              reader.remaining = 0L;
                           }

                           if (handshake) {
                              this.errorFlag = true;
                           }

                           throw e;
                        }

                        // A header without the expected marker makes a handshake fail; otherwise
                        // the stream is drained until cancel, staleness, end of stream or an
                        // error, and this request ends without a reply while streamReady asks the
                        // next request to reset.
                        if (!checkBoltHeader(replyHeader)) {
                           if (handshake) {
                              this.errorFlag = true;
                              throw new IOException();
                           }

                           byte[] skipBuffer = new byte[2048];
                           streamReady = true;

                           while(true) {
                              if (PageLoader.cancelled || lastTimes[connIndex] != this.stamp) {
                                 return;
                              }

                              long skipped;
                              try {
                                 skipped = reader.stream.read(skipBuffer);
                              } catch (Exception e) {
                                 System.out.println("Resync Exception: " + e.toString());
                                 return;
                              }

                              if (skipped == -1L) {
                                 return;
                              }

                              System.out.println("Skipped = " + skipped + " bytes");
                           }
                        }

                        // Fields are split at commas: length first, stamp last. Example:
                        // "512,7,1234" padded with spaces gives contentLen 512 and stamp 1234; a
                        // field that does not parse leaves the earlier value.
                        this.reply = new String(replyHeader, 12, 52);
                        if ("".equals(this.reply) || !this.isCurrent()) {
                           return;
                        }

                        try {
                           this.contentLen = Long.parseLong(this.reply.substring(0, this.reply.indexOf(",")));
                        } catch (Exception e) {
                        }

                        try {
                           Long.parseLong(this.reply.trim().substring(this.reply.indexOf(",") + 1));
                        } catch (Exception e) {
                        }

                        try {
                           replyStamp = Long.parseLong(this.reply.trim().substring(this.reply.lastIndexOf(',') + 1));
                        } catch (Exception e) {
                        }

                        // A matching stamp with a nonzero length accepts this reply; anything else
                        // is skipped whole, counting bytes still in the reader's buffer, and a
                        // zero length forces the loop to continue.
                        if (replyStamp == this.stamp && this.contentLen != 0L) {
                           reader.remaining = this.contentLen;
                        } else {
                           if (this.contentLen == 0L) {
                              replyStamp = 0L;
                           }

                           if (reader.position < reader.buffer.length) {
                              this.contentLen += reader.buffer.length - reader.position;
                           }

                           reader.remaining = this.contentLen;
                           if (reader.remaining > 0L) {
                              try {
                                 reader.skip(reader.remaining);
                              } catch (Exception e) {
                              }
                           }
                        }
                     } while(replyStamp != this.stamp);

                     this.responseCode = 200;
                     // A cancel during the handshake still counts as connected when a user id
                     // exists, and nothing is parsed.
                     if (PageLoader.cancelled && handshake) {
                        if (THJava.instance.userId != null && THJava.instance.userId.length() > 0) {
                           connected = true;
                        }

                        return;
                     }

                     // Bytes already buffered are taken off the limit: length 1000 with 412
                     // buffered bytes leaves 588.
                     long remaining = reader.remaining;
                     if (reader.position < reader.buffer.length) {
                        remaining -= reader.buffer.length - reader.position;
                     }

                     reader.remaining = remaining;
                  }

                  if (!this.isCurrent()) {
                     return;
                  }
               } else {
                  // On HTTP a status other than 200 becomes an IOException, and the nonzero
                  // responseCode selects the status error message.
                  if (PageLoader.cancelled) {
                     PageLoader.cancelled = false;
                  }

                  this.responseCode = conn.getResponseCode();
                  TabManager.tabStates[connIndex] |= 4096;
                  this.contentLen = conn.getHeaderFieldInt("content-length", 0);
                  if (this.responseCode != 200) {
                     throw new IOException("Response status not OK");
                  }

                  this.plainIn = conn.openInputStream();
               }

               // A successful handshake marks the session connected, names the tab "None", clears
               // pending flag 1, drops the held payload and, on HTTP, stores the cookie.
               if (handshake) {
                  connected = true;
                  TabManager.tabNames[connIndex] = "None";
                  PropertyStore.pendingFlags &= ~1;
                  if (pendingPayload != null) {
                     pendingPayload = null;
                  }

                  if (!this.streaming) {
                     storeCookie(conn);
                  }
               } else if (sentTags != null && pendingTags == sentTags && this.tagsAppended) {
                  pendingTags = null;
               }

               busy = false;
               if (THJava.countBytes) {
                  bytesPerConn[connIndex] = this.contentLen;
                  totalBytes += this.contentLen;
                  totalBytesAll += this.contentLen;
               }

               // A tab waiting for a new page (bit 16, bit 32 clear) starts the load first, then
               // polls every 200 ms until bit 16 clears or a cancel arrives on a tab with bit 2.
               if (this.contentLen >= 1L) {
                  if ((TabManager.tabStates[connIndex] & 32) == 0 && (TabManager.tabStates[connIndex] & 16) != 0) {
                     PageLoader.beginLoad();

                     do {
                        ByteCodec.sleep(200);
                     } while((!PageLoader.cancelled || (TabManager.tabStates[connIndex] & 2) == 0) && (TabManager.tabStates[connIndex] & 16) != 0);
                  }

                  if (!this.isCurrent()) {
                     return;
                  }

                  if (ticker != null && ticker.isAlive()) {
                     ticker.stopped = true;
                  }

                  THJava.parser.errorCount = 0;
                  // Saved replies go to a file named by a unique id under FileTask.getPath(); the
                  // stream variant passes its reader so buffered bytes are included.
                  if (THJava.saveDownloads && this.saveReply) {
                     if (this.isCurrent()) {
                        PageLoader.loadingStamp = this.stamp;
                     }

                     if (this.streaming) {
                        FileTask.writeFile((byte)0, inStream, FileTask.getPath() + Long.toString(ByteCodec.uniqueId()) + ".blt", this.contentLen, reader, null, connIndex, this.forceHttps && PropertyStore.connectionType == 0);
                     } else {
                        FileTask.writeFile((byte)0, this.plainIn, FileTask.getPath() + Long.toString(ByteCodec.uniqueId()) + ".blt", this.contentLen, null, null, connIndex, this.forceHttps && PropertyStore.connectionType == 0);
                     }
                  } else {
                     if (!this.isCurrent()) {
                        return;
                     }

                     // Plain HTTP replies get a new reader; tabs with bit 32 clear get a fresh
                     // TabManager session to record the page in history.
                     if (!this.streaming) {
                        reader = PageLoader.openReader(this.plainIn);
                     }

                     reader.resume = false;
                     reader.remaining = this.contentLen;
                     if ((TabManager.tabStates[connIndex] & 32) == 0) {
                        this.session = new TabManager();
                     }

                     PageLoader.loadingStamp = this.stamp;
                     PageLoader.loadingTab = connIndex;
                     PageLoader.loadingSession = this.session;
                     PageLoader.bytesRead = 0L;
                     THJava.parser.parsedBytes = 0L;
                     this.lastResult = THJava.parser.parse();
                     if (!this.isCurrent()) {
                        return;
                     }
                  }

                  failCount = 0;
               } else if (!this.keepPayload) {
                  emptyReply = true;
               }

               if (this.lastResult == 44L && (int)this.contentLen == 1) {
                  emptyReply = true;
               }

               if (this.lastResult == 36L) {
                  emptyReply = true;
               }
            }

            // A normal request hides the progress bar only when it or nobody owns the tab and the
            // tab has no bit 32.
            if (!handshake) {
               if ((activeConns[connIndex] == this || activeConns[connIndex] == null) && ProgressBar.visible[connIndex]) {
                  this.resolved = true;
               }

               if ((TabManager.tabStates[connIndex] & 32) == 0 && this.resolved) {
                  ProgressBar.visible[connIndex] = false;
               }

               THJava.instance.getCanvas().repaint();
            }
         } catch (SecurityException e) {
            // Connector.open reports a denied permission as SecurityException; the message depends
            // on an open dialog, a forced secure channel, a handshake or a current request.
            if (abortFlag) {
               PropertyStore.transport = 0;
            }

            if (Dialog.current != null) {
               Dialog2.showChoice(Strings.get(52), Strings.get(54), THJava.closeLabel, 0, Strings.get(18), 20, connIndex);
            } else if (this.forceHttps && PropertyStore.connectionType == 1) {
               Dialog2.show(Strings.get(173), Strings.get(174), 3, 140, 0, connIndex);
            } else if (handshake) {
               if (THJava.instance.userId == null || !errorShown) {
                  if ((PropertyStore.featureFlags & 1) == 1 && (PropertyStore.featureFlags & 4) == 4) {
                     showError(connIndex, Strings.get(52), Strings.get(54));
                  } else {
                     SoftKeyBar.setActivePanel(null);
                     Dialog2.showChoice(Strings.get(52), Strings.get(54), THJava.closeLabel, 0, Strings.get(18), 20, connIndex);
                  }
               }
            } else if (this.isCurrent()) {
               if (this.resolved) {
                  ProgressBar.visible[connIndex] = false;
               }

               showError(connIndex, Strings.get(52), Strings.get(54));
            }
         } catch (OutOfMemoryError e) {
            // Memory is freed and the connection closed; an IOException while closing a handshake
            // brings up the connection-failed message.
            try {
               THJava.freeMemory();
               if (this.streaming) {
                  closeStreams(inStream, outStream);
               } else {
                  closeStreams(this.plainIn, this.plainOut);
               }
            } catch (OutOfMemoryError e1) {
               THJava.showError(THJava.outOfMemory, null);
            } catch (Exception e1) {
               if (e1 instanceof IOException && handshake && (THJava.instance.userId == null || !errorShown)) {
                  if ((PropertyStore.featureFlags & 4) != 4) {
                     SoftKeyBar.setActivePanel(null);
                     Dialog2.showChoice(Strings.get(52), Strings.get(53), THJava.closeLabel, 0, Strings.get(18), 20, connIndex);
                  } else {
                     showError(connIndex, Strings.get(52), Strings.get(53));
                  }
               }
            }

            if (this.resolved) {
               ProgressBar.visible[connIndex] = false;
            }
         } catch (Exception e) {
            // Only handshakes that are still current and fail with an IOException or certificate
            // error count, except EOF and interruption.
            if (handshake && this.isCurrent() && (e instanceof IOException || e instanceof CertificateException) && !(e instanceof EOFException) && !(e instanceof InterruptedIOException)) {
               ++failCount;
               // Fall back to the previous server first, then to the default one
               if (failCount == 1 && PropertyStore.previousServer != null && PropertyStore.previousServer.length() > 0) {
                  // First failure with a previousServer switches back to it and restarts; later
                  // failures switch to a fixed default host. Each switch then stores
                  // previousServer as proxyServer.
                  setServer(PropertyStore.previousServer);
                  PropertyStore.proxyServer = PropertyStore.previousServer;
                  PropertyStore.save();
               } else {
                  setServer("us.proxy.example");
                  PropertyStore.proxyServer = PropertyStore.previousServer;
                  PropertyStore.save();
               }

               // Trace: failure 1 restarts; failure 2 on the stream sets transport 1 and abortFlag
               // and restarts; from failure 3, or after errorFlag, transport 0 is set and the
               // error is shown below.
               if (failCount <= 1 && !this.errorFlag) {
                  THJava.instance.restartConnection();
                  return;
               }

               if ((failCount == 2 || this.errorFlag) && this.streaming) {
                  PropertyStore.transport = 1;
                  abortFlag = true;
                  THJava.instance.restartConnection();
                  return;
               }

               if (failCount > 2 || this.errorFlag) {
                  PropertyStore.transport = 0;
               }
            }

            if (this.isCurrent()) {
               if (this.resolved) {
                  ProgressBar.visible[connIndex] = false;
               }

               boolean dialogOpen = Dialog.current != null;
               // A known HTTP status shows message 56; after a session existed, exceptions are
               // reported with their text except plain IO, EOF and interruption, and
               // secure-channel problems show messages 173 and 174; all others show message 53.
               if (this.responseCode != 0 && this.responseCode != 200) {
                  if ((PropertyStore.featureFlags & 4) == 4 && !dialogOpen) {
                     showError(connIndex, Strings.get(52), Strings.get(56));
                  } else {
                     SoftKeyBar.setActivePanel(null);
                     Dialog2.showChoice(Strings.get(52), Strings.get(56), THJava.closeLabel, 0, Strings.get(18), 20, connIndex);
                  }
               } else if (THJava.instance.userId != null && errorShown) {
                  boolean report = true;
                  // Only the exact IOException class is silent here; other subclasses are still
                  // reported.
                  if (e instanceof IOException && (e instanceof EOFException || e instanceof InterruptedIOException || "java.io.IOException".equals(e.getClass().getName()))) {
                     report = false;
                  } else if (e instanceof CertificateException) {
                     ((CertificateException)e).getReason();
                     Dialog2.show(Strings.get(173), Strings.get(174), 3, 140, 0, connIndex);
                     report = false;
                  } else if (e instanceof ConnectionNotFoundException && conn instanceof HttpsConnection) {
                     Dialog2.show(Strings.get(173), Strings.get(174), 3, 140, 0, connIndex);
                     report = false;
                  } else if (this.forceHttps && PropertyStore.connectionType == 1) {
                     Dialog2.show(Strings.get(173), Strings.get(174), 3, 140, 0, connIndex);
                     report = false;
                  }

                  if (report) {
                     ByteText message = ByteText.concat(Strings.get(56), new ByteText("\n" + e.toString()));
                     showError(connIndex, Strings.get(52), message);
                     System.out.println("I m dead....");
                     // A reported stream error closes the shared stream and sets the cancel flag
                     // for the waiting loader.
                     if (this.streaming) {
                        closeStreams(inStream, outStream);
                        PageLoader.cancelled = true;
                     }
                  }
               } else if ((PropertyStore.featureFlags & 4) == 4 && !dialogOpen) {
                  showError(connIndex, Strings.get(52), Strings.get(53));
               } else {
                  SoftKeyBar.setActivePanel(null);
                  Dialog2.showChoice(Strings.get(52), Strings.get(53), THJava.closeLabel, 0, Strings.get(18), 20, connIndex);
               }
            }
         }
      } finally {
         try {
            // Cleanup: HTTP streams and the connection are closed under connLock, finishRequest
            // runs, bit 8 and pending flag 16 are cleared, and the tab slot is released.
            if (this.lastErrorCode < 0 || !THJava.keepConnections) {
               if (!this.streaming) {
                  closeStreams(this.plainIn, this.plainOut);
                  synchronized(connLock) {
                     closeConnection(conn);
                  }
               }

               this.finishRequest(connIndex, emptyReply, handshake);
               THJava.requestState = 1;
               if ((TabManager.tabStates[connIndex] & 8) != 0) {
                  TabManager.tabStates[connIndex] &= ~8;
                  if (uploadState == 2) {
                     uploadState = 1;
                  }

                  THJava.refreshStatus();
               }

               if ((TabManager.tabStates[connIndex] & 2) != 0 && (PropertyStore.pendingFlags & 16) != 0) {
                  PropertyStore.pendingFlags &= ~16;
               }

               if (this == activeConns[connIndex]) {
                  activeConns[connIndex] = null;
               }

               if (activeConns[connIndex] == null) {
                  ProgressBar.visible[connIndex] = false;
               }
            }
         } catch (OutOfMemoryError error) {
            THJava.showError(THJava.outOfMemory, null);
            GameCanvas.showExitAlert(0);
         } catch (Exception ex) {
         }
      }
   }

   /**
    * True when a newer stamp was taken for the tab since this one; offsetLock is reentrant, so
    * isCurrent may call it while holding it.
    */
   static boolean isStale(int connId, long stamp) {
      synchronized(offsetLock) {
         if (stamp == lastTimes[connId]) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Asks the gateway to reset a tab: the current reader is deactivated, the stream input is
    * reset, and an RST frame with the tab's latest stamp is written when connected; write errors
    * are ignored. Its Length counts the characters of the ASCII body.
    */
   static void sendReset(int connId) {
      InputReader inputReader = null;
      if (THJava.parser != null) {
         inputReader = PageLoader.currentReader();
      }

      if (inputReader != null) {
         inputReader.active = false;
      }

      if (streamConn != null) {
         try {
            streamConn.openInputStream().reset();
         } catch (IOException ex) {
         }

         String transportText = "00";
         String userPrefix;
         if ((userPrefix = THJava.instance.userId) != null && userPrefix.length() > 0) {
            if (userPrefix.length() >= 5) {
               userPrefix = userPrefix.substring(0, 5);
            }
         } else {
            userPrefix = "00000";
         }

         String message = "" + lastTimes[connId];
         message = "000000000000000".substring(0, 15 - message.length()) + message;
         message = "00," + transportText + "," + userPrefix + "," + message + "\r\n";
         String body = "<UI " + THJava.instance.userId + ">\r\n";
         body = body + "<TI " + connId + " " + connId + ">\r\n<RST>\r\n";
         message = message + "Length=" + body.length() + "\r\n" + body;
         if (outStream != null && connected) {
            try {
               outStream.write(message.getBytes());
               outStream.flush();
            } catch (Exception ex) {
            }
         }

      }
   }

   /**
    * New stamps are strictly rising per tab: max(now, previous + 1), so previous 1000 at time 1000
    * gives 1001. A gap of 10 minutes (2 with shortTimeout) closes the shared stream, so a
    * 12-minute pause forces a reopen.
    */
   static long touch(int connId) {
      synchronized(offsetLock) {
         long previous = lastTimes[connId];
         short idleMinutes = (short)(THJava.shortTimeout ? 2 : 10);
         lastTimes[connId] = Math.max(System.currentTimeMillis(), previous + 1L);
         if (streamConn != null && previous > 0L && (lastTimes[connId] - previous) / 60000L >= idleMinutes) {
            closeStreams(inStream, outStream);
         }
      }

      return lastTimes[connId];
   }

   /**
    * Checks this request's stamp against its tab's newest stamp under offsetLock.
    */
   private boolean isCurrent() {
      synchronized(offsetLock) {
         if (isStale(this.connId & '\uffff', this.stamp)) {
            return false;
         }
      }

      return true;
   }

   /**
    * A null connection is tolerated: the NullPointerException from close is swallowed.
    */
   private static void closeConnection(Connection conn) {
      try {
         conn.close();
      } catch (Exception ex) {
      }

      if (activeHttp == conn) {
         activeHttp = null;
      }

   }

   /**
    * Closes the given streams and always closes and clears the shared stream connection if one is
    * open; inStream and outStream keep their old references, and the null streamConn is what makes
    * sendRequest reopen.
    */
   static void closeStreams(InputStream input, OutputStream output) {
      if (input != null) {
         try {
            input.close();
         } catch (IOException ex) {
         }
      }

      if (output != null) {
         try {
            output.close();
         } catch (IOException ex) {
         }
      }

      if (streamConn != null) {
         try {
            streamConn.close();
         } catch (IOException ex) {
         }

         streamConn = null;
      }

   }

   /**
    * Compares the first 12 bytes with a fixed marker; an array shorter than 12 bytes counts as a
    * match.
    */
   private static boolean checkBoltHeader(byte[] data) {
      int i = 0;
      byte[] expected = new byte[]{66, 79, 76, 84, 68, 65, 84, 65, 76, 69, 78, 58};

      while(true) {
         try {
            if (i >= 12) {
               return true;
            }

            if (data[i] != expected[i]) {
               break;
            }
         } catch (Exception ex) {
            return true;
         }

         ++i;
      }

      return false;
   }

   /**
    * Returns the scheme for buildUrl in the high 16 bits and the transport code in the low 16.
    * Handshakes use code 8 and uploads code 6, both on the socket when streaming; otherwise secure
    * requests without socket preference get HTTPS with code 0 and the rest code 3. Example: flags
    * 5 without socket preference give 65536, HTTPS with code 0.
    */
   private static int computeFlags(int flags) {
      int scheme = 0;
      int transport = 3;
      boolean expectSecure = (flags & 1) != 0;
      boolean preferSocket = PropertyStore.connectionType == 0 && THJava.socketAllowed;
      boolean streaming = (flags & 4) != 0;
      boolean handshake = !connected;
      boolean upload = (flags & 2) != 0;
      if (handshake) {
         scheme = streaming ? 2 : 0;
         return scheme << 16 | 8;
      } else if (upload) {
         scheme = streaming ? 2 : 0;
         return scheme << 16 | 6;
      } else {
         if (streaming && expectSecure && !preferSocket) {
            transport = 0;
            scheme = 1;
         } else if (streaming && preferSocket && expectSecure) {
            transport = 3;
            scheme = 2;
         } else if (!preferSocket && expectSecure) {
            transport = 0;
            scheme = 1;
         } else if (streaming && !expectSecure) {
            transport = 3;
            scheme = 2;
         } else if (!streaming && preferSocket && expectSecure) {
            transport = 3;
            scheme = 0;
         }

         return scheme << 16 | transport & '\uffff';
      }
   }

   /**
    * Streaming handshakes open on another thread: pendingUrl is set and a TickerThread started,
    * while this thread checks once a second for up to 15 seconds for onConnect to report success
    * or failure. All other opens use Connector.open in read-write mode with timeouts.
    */
   private Connection openConnection(int flags) throws Exception {
      int channel;
      int transportCode = (channel = computeFlags(flags)) & '\uffff';
      int scheme = channel >> 16 & '\uffff';
      String url = buildUrl(PropertyStore.server, transportCode, scheme);
      if (this.streaming && this.handshaking) {
         TickerThread opener;
         (opener = new TickerThread(THJava.instance.getCanvas(), (byte)3)).transfer = this;
         this.resyncing = false;
         this.connFailed = false;
         this.pendingUrl = url;
         int attempts = 0;
         opener.start();

         // onConnect opens the connection on the other thread; wait up to 15 seconds for it
         while(attempts < 15 && !this.resyncing) {
            Thread.sleep(1000L);
            if (this.connFailed) {
               throw new IOException();
            }

            ++attempts;
         }

         // After 15 checks without an open connection the attempt fails.
         if (attempts == 15 && !this.resyncing) {
            throw new IOException();
         }
      } else {
         this.connection = Connector.open(AppConfig.rewriteUrl(url), 3, true);
      }

      return this.connection;
   }

   /**
    * Replaces the shared data streams with new ones from a fresh connection; the connection must
    * be a StreamConnection.
    */
   private void openStreams(int flags) throws Exception {
      inStream = (streamConn = (StreamConnection)this.openConnection(flags)).openDataInputStream();
      outStream = streamConn.openDataOutputStream();
   }

   /**
    * Picks the right soft key: stop while the tab loads or the download worker uses it; then a
    * panel key, a back key that depends on state bit 1, or a default key; screen mode 1 without a
    * panel gets its own key.
    */
   public static void updateSoftKeys(int connId) {
      if (ProgressBar.visible[connId] || DownloadWorker.instance != null && DownloadWorker.instance.slot == connId) {
         SoftKeyBar.instance.setSoftKey(Strings.get(27), 6, 1);
         THJava.setLoading(true);
      } else if ((GameCanvas.screenMode != 1 || SoftKeyBar.activePanel != null) && !Widget.isActiveScreen()) {
         if (SoftKeyBar.activePanel != null) {
            SoftKeyBar.instance.setSoftKey(Strings.get(20), 2, 1);
         } else if (THJava.backIndex >= 0 && !THJava.instance.getCanvas().menuOpen && (TabManager.tabStates[THJava.currentTab] & 128) == 0) {
            if ((TabManager.tabStates[THJava.currentTab] & 1) != 0) {
               SoftKeyBar.instance.setSoftKey(Strings.get(25), 5, 1);
            } else {
               SoftKeyBar.instance.setSoftKey(Strings.get(26), 5, 1);
            }
         } else if ((TabManager.tabStates[THJava.currentTab] & 128) == 0) {
            SoftKeyBar.instance.setSoftKey(Strings.get(40), 0, 1);
         }
      } else {
         SoftKeyBar.instance.setSoftKey(Strings.get(29), 27, 1);
      }

   }

   /**
    * Builds the handshake body: server, tab, platform and certificate tags, screen and font
    * metrics, user agent, settings and history tags, then pendingPayload rebuilt with preference
    * tags, all encoded by Codec.
    */
   private byte[] buildFullRequest() {
      StringBuffer rawRequest = new StringBuffer();
      // Text width is twice the view width less 6: 240 pixels give 468.
      int maxTW = 2 * (THJava.instance.getCanvas().viewWidth() - 6);
      if (PropertyStore.serviceDomain != null && PropertyStore.serviceDomain.length() > 0) {
         rawRequest.append("<SD," + PropertyStore.serviceDomain + ">\r\n");
      }

      if (PropertyStore.proxyServer != null && PropertyStore.proxyServer.length() > 0) {
         rawRequest.append("<SP," + PropertyStore.proxyServer + ">\r\n");
      }

      int tabId = this.connId >> 16 & '\uffff';
      int connIndex;
      if (TabManager.isTabEmpty(connIndex = this.connId & '\uffff') || tabId != connIndex) {
         if ((TabManager.tabStates[connIndex] & 4096) == 0) {
            rawRequest.append("<TN " + connIndex + ">\r\n");
         } else {
            tabId = connIndex;
         }
      }

      rawRequest.append("<TI " + tabId + " " + connIndex + ">\r\n");

      try {
         String profiles = System.getProperty("microedition.profiles");
         String config = System.getProperty("microedition.configuration");
         String platform = ByteCodec.platform;
         if (profiles == null) {
            profiles = "";
         }

         if (config == null) {
            config = "";
         }

         if (platform == null) {
            platform = "j2me";
         }

         // Each value is preceded by its length; missing platform properties are sent as empty
         // strings of length 0.
         rawRequest.append("<UQ " + profiles.length() + " " + profiles + " " + config.length() + " " + config + " " + platform.length() + " " + platform + ">\r\n");
      } catch (Exception ex) {
      }

      // Later checks override earlier ones, so a second certificate chain gives 3 even when the
      // others exist.
      int certLevel = 0;

      try {
         if (THJava.instance.getAppProperty("MIDlet-Certificate-1-1") != null) {
            certLevel = 1;
         }

         if (THJava.instance.getAppProperty("MIDlet-Certificate-1-3") != null) {
            certLevel = 2;
         }

         if (THJava.instance.getAppProperty("MIDlet-Certificate-2-1") != null) {
            certLevel = 3;
         }
      } catch (Exception ex) {
      }

      rawRequest.append(THJava.capabilityTags());

      String uaTag;
      try {
         if (THJava.instance.getAppProperty("BOLT-UA") == null) {
            THJava.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
         }

         String ua = AppConfig.properties[7].trim();
         String wp;
         if ((wp = THJava.instance.getAppProperty("BOLT-WP")) == null) {
            wp = "";
         }

         // Any failure while reading the agent values falls back to "<UW 0 0>".
         uaTag = "<UW " + ua.length() + " " + ua + " " + wp.length() + " " + wp + ">\r\n";
      } catch (Exception ex) {
         uaTag = "<UW 0 0>\r\n";
      }

      rawRequest.append("<MD,4>\r\n<VNS " + PageLoader.version + " " + certLevel + ">\r\n");
      String languageName = "";

      try {
         languageName = ((Settings)PageStore.lpkRecords.elementAt(Strings.language)).name;
      } catch (Exception ex) {
      }

      if (!"".equals(languageName)) {
         rawRequest.append("<CL," + languageName + ">\r\n");
      }

      rawRequest.append("<BI " + PageLoader.version + " " + "eja9dudxibdr" + ">\r\n");
      // The user agent length is written in hexadecimal: 26 characters give "1a".
      rawRequest.append("<FF,400," + THJava.instance.getCanvas().mapHeight + ">\r\n" + "<TW," + maxTW + ">\r\n" + "<PT J2ME>\r\n" + "<UA " + Integer.toHexString(PropertyStore.userAgent.length()) + " " + PropertyStore.userAgent + ">\r\n");
      rawRequest.append("<PN," + THJava.instance.getCanvas().viewWidth + "," + THJava.instance.getCanvas().viewHeight + ">\r\n");
      if (!Widget.widgetsLoaded) {
         rawRequest.append("<WI>\r\n");
      }

      String currentPayload = "";
      if (pendingPayload != null) {
         currentPayload = pendingPayload;
      }

      // Font metrics are sent unless the held payload carries an FO tag.
      if (currentPayload.indexOf("<FO") == -1) {
         rawRequest.append("<DFC " + PageLoader.defaultCharset() + ">\r\n");
         int[][] fontTable = Codec.fontMetrics();
         rawRequest.append(THJava.fontTags(PropertyStore.fontFace, fontTable[0]));
         rawRequest.append(THJava.fontMetricsTags(fontTable));
      }

      rawRequest.append("<IQ " + PropertyStore.imageQuality + ">\r\n" + "<JA " + THJava.jsrFlags + ">\r\n");
      rawRequest.append("<ZE 1>\r\n");
      rawRequest.append(uaTag);
      if (THJava.viewMode[this.connId & '\uffff']) {
         rawRequest.append("<VW>\r\n");
      }

      // On first start with no favorites the held payload goes into the body as is and is replaced
      // by start tags: FID when it contained a URL, otherwise FID and FIO with state bit 1 set on
      // the current tab.
      if (!PropertyStore.initialized && PageLoader.store.favorites.size() == 0) {
         String startTags = "";
         boolean hasUrl = false;
         if (pendingPayload != null) {
            String appendPayload = pendingPayload;
            rawRequest.append(appendPayload);
            if (appendPayload.indexOf("<url,") >= 0) {
               startTags = "<FID>\r\n";
               hasUrl = true;
            }
         }

         if (!hasUrl) {
            TabManager.tabStates[THJava.currentTab] |= 1;
            startTags = "<FID>\r\n<FIO>\r\n";
         }

         pendingPayload = startTags;
      }

      if (pendingPayload == null) {
         pendingPayload = "";
      }

      // Each tag is put in front of the previous, so the result starts MA, FS, SF, LP and then the
      // held payload.
      pendingPayload = "<LP 0 " + PageStore.lastPage + ">\r\n" + pendingPayload;
      pendingPayload = "<SF " + PageStore.sortFlags + ">\r\n" + pendingPayload;
      pendingPayload = "<FS " + PageStore.fontScale + ">\r\n" + pendingPayload;
      pendingPayload = "<MA " + MenuStore.version + ">\r\n" + pendingPayload;
      // With feature bit 1 clear and no EU tag, the built payload is parked in
      // THJava.savedEuPayload and only the EU tag is sent.
      if ((PropertyStore.featureFlags & 1) != 1 && pendingPayload.indexOf("<EU") == -1) {
         THJava.savedEuPayload = pendingPayload;
         pendingPayload = "<EU>\r\n";
      }

      // LN ends up first, then HL: LN 1 8 with the string language when feature bit 4 is clear,
      // otherwise LN 0 8 with the page language code.
      if (pendingPayload.indexOf("<LN") == -1) {
         pendingPayload = "<HL>\r\n" + pendingPayload;
         if ((PropertyStore.featureFlags & 4) != 4) {
            pendingPayload = "<LN 1 8 " + Strings.language + ">\r\n" + pendingPayload;
         } else {
            pendingPayload = "<LN 0 8 " + PageStore.languageCode + ">\r\n" + pendingPayload;
         }
      }

      // With no downloads the payload so far is parked in THJava.savedDdPayload and dropped,
      // leaving only the DD tag with a zero count.
      if (pendingPayload.indexOf("<DD") == -1) {
         String dtd = PageLoader.downloadDescriptor();
         if (PageLoader.downloadCount == 0) {
            THJava.savedDdPayload = pendingPayload;
            pendingPayload = "";
         }

         pendingPayload = "<DD " + PageLoader.downloadCount + " " + dtd.length() + " " + dtd + ">\r\n" + pendingPayload;
      }

      if (THJava.extendedCapable) {
         rawRequest.append("<EC>\r\n");
      }

      rawRequest.append("<LT " + ByteCodec.localTime() + ">\r\n");
      // Up to 10 matching bookmark items are listed in reverse order, each as a formatted time in
      // parentheses followed by its title.
      Vector blocked = BookmarkListScreen.find(Strings.get(110).toString(), 10);
      int count = blocked != null ? blocked.size() : 0;
      if (count > 0) {
         rawRequest.append("<LR");

         while(--count >= 0) {
            ContentItem item = (ContentItem)blocked.elementAt(count);
            rawRequest.append(" (" + ByteCodec.formatTime(item.timestamp, 0) + ")" + item.title);
         }

         rawRequest.append(">\r\n");
      }

      if (pendingPayload != null) {
         rawRequest.append(pendingPayload);
      }

      // Pending flag 1 is cleared only when a handshake succeeds, so the FO tag repeats until
      // then.
      if ((PropertyStore.pendingFlags & 1) == 1) {
         rawRequest.append("<FO>\r\n");
      }

      return Codec.encode(rawRequest.toString());
   }

   /**
    * Finishes a request in the UI under GameCanvas.lock: sets canvas mode bit 1 and waits for one
    * notify if bit 2 is set, then updates progress, soft keys, history and layout. A deferred or
    * empty reply on the shown tab returns early and skips the pending-flag handling after the
    * lock.
    */
   private void finishRequest(int connId, boolean emptyReply, boolean handshake) {
      if ((TabManager.tabStates[connId] & 32768) == 0 && (TabManager.tabStates[connId] & 16) != 0) {
         Widget.stopTooltipThread();
      }

      PageLoader.cancelled = false;
      GameCanvas canvas = THJava.instance.getCanvas();
      Surface page = PageLoader.currentPage;
      synchronized(GameCanvas.lock) {
         try {
            GameCanvas.mode |= 1;
            if ((GameCanvas.mode & 2) == 2) {
               GameCanvas.lock.wait();
            }

            if (this.isCurrent()) {
               busy = false;
            }

            if (!handshake && connId == THJava.currentTab) {
               if (this.deferred) {
                  return;
               }

               if (emptyReply) {
                  canvas.repaint();
                  return;
               }
            }

            // Focus is restored only while the canvas is visible.
            if (PageLoader.currentPage != null && canvas.isShown()) {
               THJava.restoreFocus(PageLoader.currentPage.focus);
            }

            int historyIndex;
            if ((TabManager.tabStates[connId] & 32) == 0) {
               if (this.async && this.resolved && this.isCurrent()) {
                  THJava.instance.updateProgress(connId, 100);
               }

               if (this.resolved && activeConns[connId] == this) {
                  ProgressBar.visible[connId] = false;
               }

               if (PropertyStore.layoutMode != 1 || PageLoader.currentPage == null) {
                  if ((TabManager.tabStates[connId] & 2) != 0) {
                     updateSoftKeys(connId);
                  }
               }

               if ((TabManager.tabStates[connId] & 16) != 0) {
                  try {
                     // The new session joins history only for a successful request on an unlocked
                     // page outside widget screens: with a tab count of 1 it becomes the pending
                     // page, otherwise it is inserted as a new node and made active.
                     if (this.lastErrorCode < 0 && !Widget.isActiveScreen() && PageLoader.currentPage != null && !PageLoader.currentPage.locked && this.session != null) {
                        if (this.session.view != null && (TabManager.tabStates[connId] & 4) != 0) {
                           TabManager.tabStates[connId] &= ~4;
                        }

                        if ((TabManager.tabCounts[connId] & '\uffff') == 1) {
                           TabManager.tabPending[connId] = this.session;
                        } else {
                           historyIndex = THJava.nextNode(connId);
                           TabManager.insertNode(connId, this.session.nodeId = historyIndex, this.session);
                           TabManager.setActiveNode(connId, historyIndex);
                           THJava.setNode(connId, historyIndex);
                        }

                        System.gc();
                     }
                  } catch (OutOfMemoryError error) {
                     THJava.showError(THJava.outOfMemory, null);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }

               // Relayout and scroll reset happen only when not painting, bit 32768 is clear and
               // the tab has bit 2.
               if (((TabManager.tabStates[connId] & 16) != 0 || GameCanvas.dirty) && !canvas.isPainting() && (TabManager.tabStates[connId] & 32768) == 0 && (TabManager.tabStates[connId] & 2) != 0) {
                  GameCanvas.dirty = true;
                  if ((TabManager.tabStates[connId] & 16) != 0) {
                     THJava.instance.getCanvas().relayout();
                  }

                  if (canvas.scrollY != 0) {
                     canvas.setPainting(true);
                     canvas.resetScroll();
                     canvas.setPainting(false);
                  }
               }

               if ((TabManager.tabStates[connId] & 2) != 0) {
                  // Bit 32768 requests a bookmark list rebuild: painting gets up to 10 waits of
                  // 200 ms (2 seconds) to finish, then the list reloads with painting off and
                  // rebuilding set.
                  if ((TabManager.tabStates[connId] & 32768) != 0) {
                     TabManager.tabStates[connId] &= ~32768;
                     if (BookmarkListScreen.pending != null && BookmarkListScreen.pending.kind == 1) {
                        historyIndex = 0;

                        while(canvas.isPainting() && historyIndex < 10) {
                           ++historyIndex;
                           ByteCodec.sleep(200);
                        }

                        canvas.setPainting(true);
                        rebuilding = true;

                        try {
                           BookmarkListScreen.dirty = true;
                           BookmarkListScreen.reload();
                           THJava.instance.getCanvas().relayout();
                        } catch (Exception eb) {
                           eb.printStackTrace();
                        } finally {
                           rebuilding = false;
                           canvas.setPainting(false);
                        }
                     }
                  }
               }

               TabManager.tabStates[connId] &= ~16;
               canvas.repaint();
               if (activeConns[connId] == this || activeConns[connId] != null && !activeConns[connId].resolved || handshake) {
                  canvas.repaint();
               }

               THJava.showError(THJava.outOfMemory, null);
               if (PageLoader.currentPage != null) {
                  page.refresh(false, false);
               }

               THJava.showError(THJava.outOfMemory, null);
            } else if (activeConns[connId] == null || activeConns[connId] == this) {
               canvas.repaint();
            }
         } catch (OutOfMemoryError error) {
            THJava.showError(THJava.outOfMemory, null);
         } catch (Exception ex) {
         } finally {
            try {
               // The mode bit is cleared and one waiting thread notified even when the update
               // failed.
               GameCanvas.mode &= ~1;
               GameCanvas.lock.notify();
            } catch (Exception ec) {
            } catch (OutOfMemoryError oom) {
               THJava.showError(THJava.outOfMemory, null);
            }

         }

      }

      // Pending flag 8 sends a key-state request; otherwise the owner of the tab resends
      // cachedPayload when flag 2 or 4 is set, using option 16 under flag 4 if it holds a KS tag.
      if ((PropertyStore.pendingFlags & 8) == 8) {
         THJava.instance.keyState = 2;
         THJava.send(connId, "<KS 0>\r\n", 0);
         PropertyStore.pendingFlags &= ~8;
      } else {
         if (activeConns[connId] == this) {
            if (((PropertyStore.pendingFlags & 2) == 2 || (PropertyStore.pendingFlags & 4) == 4) && cachedPayload != null) {
               busy = true;
               if ((PropertyStore.pendingFlags & 4) == 4) {
                  if (cachedPayload.indexOf("<KS") >= 0) {
                     THJava.send(connId, cachedPayload, 16);
                  } else {
                     THJava.send(connId, cachedPayload, 0);
                  }

                  PropertyStore.pendingFlags &= ~4;
               } else {
                  THJava.send(connId, cachedPayload);
               }

               cachedPayload = null;
            }

            PropertyStore.pendingFlags &= ~2;
         }

      }
   }

   /**
    * Writes favorites whose kind is not 2: the byte 8, a 2-byte count, then each record as a
    * 2-byte big-endian length and its bytes. Small records are batched in a 1024-byte buffer;
    * records of 1024 bytes or more flush the buffer and go out in chunks. A null stream only
    * counts bytes: two records of 10 and 20 bytes give 3 + 12 + 22 = 37. readFavorites reads this
    * layout.
    */
   public static int writeFavorites(OutputStream os) throws IOException {
      int totalBytes = 0;
      int bufOffset = 0;
      byte[] buffer = new byte[1024];
      int itemCount = 0;

      int i;
      for(i = 0; i < PageLoader.store.favorites.size(); ++i) {
         if (((ContentItem)PageLoader.store.favorites.elementAt(i)).kind != 2) {
            ++itemCount;
         }
      }

      if (os != null) {
         os.write(8);
         writeShort(itemCount, os);
      }

      totalBytes += 1 + 2;

      for(i = 0; i < PageLoader.store.favorites.size(); ++i) {
         ContentItem item;
         if ((item = (ContentItem)PageLoader.store.favorites.elementAt(i)).kind != 2) {
            byte[] data = PageStore.serializeRecord(item);
            totalBytes += 2 + data.length;
            if (os != null) {
               if (data.length >= 1024) {
                  if (bufOffset > 0) {
                     os.write(buffer, 0, bufOffset);
                     bufOffset = 0;
                  }

                  writeShort(data.length, os);
                  int written = 0;

                  while(written < data.length) {
                     int chunk = Math.min(1024, data.length - written);
                     System.arraycopy(data, written, buffer, 0, chunk);
                     os.write(buffer, 0, chunk);
                     written += chunk;
                  }

                  bufOffset = 0;
               } else {
                  if (bufOffset + 2 + data.length > 1024) {
                     os.write(buffer, 0, bufOffset);
                     bufOffset = 0;
                  }

                  buffer[bufOffset++] = (byte)(data.length >> 8);
                  buffer[bufOffset++] = (byte)data.length;
                  System.arraycopy(data, 0, buffer, bufOffset, data.length);
                  bufOffset += data.length;
               }
            }
         }
      }

      if (bufOffset > 0) {
         os.write(buffer, 0, bufOffset);
      }

      return totalBytes;
   }

   /**
    * High byte first, then low byte; 300 is written as 1, 44, and bits above 16 are lost.
    */
   private static void writeShort(int value, OutputStream os) throws IOException {
      os.write(value >> 8 & 255);
      os.write(value & 255);
   }

   /**
    * Reads the layout writeFavorites produces, with the first byte serving as the version for
    * deserialization and restored afterwards. Folders (kind 1) are added when their label is
    * non-empty and new, other items when no item with the same title and label exists. Any nonzero
    * count saves the favorites and returns true, even if nothing new was added.
    */
   public static boolean readFavorites(InputReader reader) {
      boolean added = false;
      int savedVersion = PropertyStore.version;
      PropertyStore.version = reader.readByte();
      int count = ((reader.readByte() & 255) << 8) + (reader.readByte() & 255);

      for(int i = 0; i < count; ++i) {
         byte[] data = new byte[((reader.readByte() & 255) << 8) + (reader.readByte() & 255)];
         reader.readFully(data);
         ContentItem item;
         if ((item = PageStore.deserializeRecord(data, true)) != null && item.url != null && item.title != null) {
            if (1 != item.kind) {
               if (BookmarkListScreen.findItem(PageLoader.store.favorites, item.title, item.label) == null) {
                  PageLoader.store.favorites.addElement(item);
               }
            } else if (!item.label.equals("") && !PageLoader.store.favFolders.contains(item.label)) {
               PageLoader.store.favorites.addElement(item);
               PageLoader.store.favFolders.addElement(item.label);
            }
         }
      }

      if (count > 0) {
         PageStore.favoritesDirty = true;
         PageLoader.store.saveFavorites();
         added = true;
      }

      PropertyStore.version = savedVersion;
      return added;
   }

   public final int getConnId() {
      return this.connId & '\uffff';
   }

   /**
    * Same check as isCurrent, but without taking offsetLock.
    */
   public final boolean isSynced() {
      return lastTimes[this.connId & '\uffff'] == this.stamp;
   }

   /**
    * Sets tab state 6 and runs finishRequest as a normal, non-empty completion.
    */
   public final void resend() {
      THJava.instance.setTabState(this.connId & '\uffff', 6);
      this.finishRequest(this.connId & '\uffff', false, false);
   }

   /**
    * Step 3 opens pendingUrl with the default mode and reports through resyncing or connFailed,
    * which openConnection polls.
    */
   public final void onConnect(int step) {
      if (step == 3) {
         try {
            this.connection = Connector.open(AppConfig.rewriteUrl(this.pendingUrl));
            this.resyncing = true;
         } catch (Exception ex) {
            this.connFailed = true;
         }

      }
   }

   /** Stop: the tab's request is dropped; on the shown tab the load is abandoned as by the tab bar. */
   static void stop(int tab) {
      // On the shown tab the tab's two bits from PageLoader.stateBits are passed on: tab 2 uses
      // bits 4 and 5. Other tabs lose their transfer, and a zero stamp makes any request still
      // running there stale.
      if (tab == THJava.currentTab) {
         processRequest(PageLoader.stateBits >> (tab << 1) & 3, true);
         return;
      }

      activeConns[tab] = null;
      lastTimes[tab] = 0L;
      TabManager.tabStates[tab] &= ~16;
      ProgressBar.visible[tab] = false;
   }

   /**
    * Resets the shared request state and sizes the per-tab arrays to THJava.maxTabs; cookie and
    * streamConn keep their values.
    */
   public static void initStatics() {
      pendingTags = null;
      streamReady = false;
      busy = false;
      lastTimes = new long[THJava.maxTabs];
      connected = false;
      finished = false;
      errorShown = false;
      pendingPayload = null;
      failCount = 0;
      totalBytes = 0L;
      totalBytesAll = 0L;
      abortFlag = false;
      cachedPayload = null;
      outStream = null;
      inStream = null;
      offsetLock = new Object();
      activeHttp = null;
      connLock = new Object();
      activeConns = new HttpTransfer[THJava.maxTabs];
      bytesPerConn = new long[THJava.maxTabs];

      for(int i = 0; i < THJava.maxTabs; ++i) {
         activeConns[i] = null;
         bytesPerConn[i] = 0L;
      }

   }

   static {
      Static.regClass(21);
      // Run at class loading, so the locks and per-tab arrays exist before any transfer is
      // created.
      initStatics();
   }
}
