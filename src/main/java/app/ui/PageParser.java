package app.ui;

/**
 * Reads a gateway reply (or a saved .blt file, which holds the same bytes) from
 * PageLoader.currentReader() and builds the page and applies the other instructions it carries.
 * THJava.parser is the one instance.
 *
 * Reply stream: a sequence of records, each one tag byte followed by its fields, read until the
 * reader has no bytes left or a ',' or '$' record ends it. parse() returns the tag of the last
 * record read as a long (0 for an empty stream).
 * Field types:
 *   V  varint as Widget.readVarInt reads it: big-endian groups of 7 bits, every byte but the last
 *      has bit 7 clear, the last byte has bit 7 set (0 = 0x80, 300 = 0x02 0xAC). Values are
 *      non-negative ints.
 *   K  8 bytes, a big-endian long (image keys; never 0).
 *   B  V length, then that many bytes.
 *   S  B holding UTF-8 text (Codec.decode).
 * Page records (a page is 'P', then 'F' depth 0, then frames and elements in document order,
 * then 'E'; elements belong to the frame inserted last):
 *   'P' V type, V pageId, S url, S title, B favicon (length 0 = none). Starts a new Surface(type)
 *       (0 a web page, 1 the start page, 2 a view that blocks the tab bar). pageId is the
 *       gateway's own number of the page (the client numbers its history itself and does not
 *       use it). Clears the feed entries of the loading tab.
 *   'F' V depth, V x, V y, V w, V h, V id, V tabMode. A frame (ErrorCallback): x,y its place on
 *       the page, w,h its visible size, id the frame id sent back in <mc,...>; tabMode non-zero
 *       when its y counts the tab bar (then the <mc,X,Y,...> of a tap holds the element centre
 *       relative to the frame's x,y). The first frame of a page has depth 0.
 *   'C' V rgb. Colour change (ColorPainter) for the elements that follow.
 *   'R' V x, V y, V w, V h. Filled rectangle (TriangleMarker); the first one in the depth-0 frame
 *       is the page background and grows with the page.
 *   'V' V x1, V y1, V x2, V y2, V x3, V y3. Filled triangle (TriangleMarker).
 *   'T' V x, V baseline, V font, V flags, V kind, V link, B text. Text run (TextItem): font is the
 *       font index (style bits), flags the TextItem flags, kind 0 plain, 3 special action,
 *       4 text with a payload after a 0 byte; link is the link index (0 = not a link).
 *   'I' V x, V y, K key, V w, V h, B data, V link. Image with its bytes (PNG/JPEG); the bytes are
 *       cached on the page under key, link as for 'T' (0 = image-map click).
 *   'J' V x, V y, K key, V link. Image by key, the bytes sent before in an 'I' or 'K' record.
 *   'K' K key, V w, V h, B data. Image bytes cached on the page, no element.
 *   'X' V x, V y, V padding, V boxSize, B group, V checked, V boxed, S caption, V kind.
 *       Check box (boxed 1) or radio button (boxed 0) of the radio group named by group;
 *       kind 0 = disabled (grey caption).
 *   'L' V x, V y, V w, V h, B options, V selected, V dropDown. List (dropDown 0) or drop-down
 *       (dropDown 1). options: records as ListBox reads them: 1 flag byte, V length + UTF-8
 *       label, V n, n times {1 byte, V length + key bytes, V length + value bytes}, 1 byte.
 *   'B' V x, V y, V w, V h, B label, V index, V flags. Button (TextButton); index is the form or
 *       link index sent on a tap; flags 1 = file-upload button, 64 = tabbed look.
 *   'A' V x, V y, V w, V h, S text, V flags. Label (LabelWidget); flags 1 = enabled, 2 = large,
 *       4 = search-provider label (style 4).
 *   'M' V x, V y, V w, V h, S baseUrl, S segments, V mode, V flags. Media player: baseUrl +
 *       segment number + ".3gp" are its clips; segments "0,1,2" ("n,-1" = more to come); mode
 *       0 single URL, 1 bytes with percent label, 2 URL; flags bit 2 = live.
 *   'N' V x, V y, V w, V h, V mode. A button of the media player made last (ShapeButton): mode
 *       1 play/pause, 2 stop, 3 volume up, 4 volume down.
 *   'Q' V x, V y, V w, V h, V type, V formId, V maxLength, V flags, B value, S footer. Form text
 *       field (Container): type 4 text, 5 password, 7 text area; formId the form it belongs to
 *       (0 = none; also the key of the form's saved login, so the gateway keeps it apart per
 *       site); maxLength 0 = no limit; flags 1 = read-only; footer is sent after the field's
 *       <tf,...> when the field submits its form. A password field of a form with a saved login
 *       gets the saved pair back (Surface.restoreEntry).
 *   'E' V width, V height. End of the page: its final width and height. The page is shown.
 * Other records:
 *   'U' S userId, V hasKey, V key. User id and (hasKey 1) session key after the handshake.
 *   'G' S name, S address. Gateway name and address (page info).
 *   'm' B data. Server menus, bytes as MenuStore.syncRecord stores them.
 *   'W' update bytes as Widget.readUpdate reads them (kind byte, ..., ends with tag byte 0xFF).
 *   'D' S url, S headers, V tab, B body (length 0 = GET). A fetch for the client to relay
 *       (DownloadWorker.enqueue); headers are "Key: value\r\n" lines.
 *   'O' S url, S headers. A download: the download folder is asked (FileTask 1, action 2) and
 *       the download manager fetches url itself, with the headers ("Key: value\r\n" lines).
 *   'Y' V kind, V group, V id, S name. A language pack entry (PageStore.lpkRecords), kept; it
 *       replaces the entry with the same id and group. kind 1 = installed (fonts of its own),
 *       0 = offered: name is the link that installs it (OptionList type 25).
 *   'y' V id, V group, S name. A language the user can choose (PageStore.promptEntries, OptionList
 *       type 27), kept; it replaces the entry with the same id and group.
 *   'Z' V id, B data. A language pack: the text table as Strings.load reads it (empty = the
 *       browser's own texts); it replaces the texts shown, and id becomes the language in use
 *       (Strings.language, kept in the settings as PropertyStore.language and sent in a handshake's
 *       <LN 1 8 id>).
 *   'f' S title, S url. A feed entry of the loading tab.
 *   'H' V count, count times {V id, S label}, S title. An action list (OptionList type 19) shown
 *       over the loading tab: a chosen row runs its id (0 start page, 6 bookmarks, 7 page info,
 *       9 update prompt) or sends <HDP id len arg> for any other id.
 *   'k' S title, V count, count times S item. A checklist (OptionList type 42) of the items, all
 *       checked, below its toggle-all row; OK sends <DR len item|state,... flag>.
 *   ',' Nothing to show (the reply is only this byte).
 *   '$' End of a reply that carries no page; the UI stops waiting.
 * Unknown tags end the parse (errorCount is raised).
 */
public final class PageParser {
    /** Errors met while parsing; reset by the caller before each reply. */
    int errorCount;
    /** Bytes taken from the reader by the records parsed so far. */
    long parsedBytes;
    private InputReader in;
    private Surface page;
    private ErrorCallback frame;
    private MediaPlayer player;

    /**
     * Reads the records of PageLoader.currentReader() for PageLoader.loadingTab; returns the tag
     * of the last record read (0 when there was none).
     */
    final long parse() {
        in = PageLoader.currentReader();
        int tab = PageLoader.loadingTab;
        long last = 0;
        page = null;
        frame = null;
        player = null;
        try {
            while (left() > 0 && !PageLoader.cancelled) {
                int tag = in.readByte();
                parsedBytes++;
                last = tag;
                if (tag == ',' || tag == '$') {
                    break;
                }
                if (!record(tag, tab)) {
                    errorCount++;
                    break;
                }
            }
        } catch (OutOfMemoryError e) {
            errorCount++;
            THJava.showError(THJava.outOfMemory, null);
        } catch (RuntimeException e) {
            errorCount++;
        }
        PageLoader.bytesRead = parsedBytes;
        if (page != null && page.head != null && !PageLoader.cancelled) {
            showPage(tab);
        }
        page = null;
        frame = null;
        player = null;
        return last;
    }

    /** Bytes of the reply not read yet. */
    private long left() {
        return in.remaining + (in.buffer.length - in.position);
    }

    /** A V field. */
    private int readVarInt() {
        int value = 0;
        byte b;
        do {
            b = in.readByte();
            parsedBytes++;
            value = value << 7 | b & 127;
        } while ((b & 128) == 0);
        return value;
    }

    /** A K field. */
    private long readKey() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | in.readByte() & 0xFF;
        }
        parsedBytes += 8;
        return value;
    }

    /** A B field. */
    private byte[] readBytes() {
        int length = readVarInt();
        if (length < 0 || length > left()) {
            throw new IllegalArgumentException();
        }
        byte[] data = new byte[length];
        in.readFully(data);
        parsedBytes += length;
        return data;
    }

    /** An S field. */
    private String readString() {
        return Codec.decode(readBytes());
    }

    /** Reads one record after its tag; false for a tag not known. */
    private boolean record(int tag, int tab) {
        switch (tag) {
            case 'P': {
                int type = readVarInt();
                readVarInt();
                String url = readString();
                String title = readString();
                byte[] icon = readBytes();
                page = new Surface((byte) type);
                page.setName(url);
                page.setTitle(title);
                page.iconData = icon.length > 0 ? icon : null;
                page.local = (TabManager.tabStates[tab] & 0x2000) != 0;
                // Type 1 is the start page; any other page makes the tab a web tab.
                if (type == 1) {
                    TabManager.tabStates[tab] |= 1;
                } else {
                    TabManager.tabStates[tab] &= ~1;
                }
                page.locked = true;
                PageLoader.ensureFonts();
                PageLoader.pageFont = PageLoader.fontForLevel(PageLoader.fontLevels[1], false);
                if (PageLoader.store != null) {
                    PageLoader.store.clearEntries(tab);
                }
                PageLoader.urls[tab] = url;
                return true;
            }
            case 'F': {
                int depth = readVarInt();
                ErrorCallback f = new ErrorCallback(readVarInt(), readVarInt(), readVarInt(), readVarInt(), 0, depth, (byte) 0);
                f.id = readVarInt();
                f.tabMode = (byte) readVarInt();
                page.insert(f);
                frame = f;
                return true;
            }
            case 'C':
                add(new ColorPainter(readVarInt()));
                return true;
            case 'R':
                add(new TriangleMarker(readVarInt(), readVarInt(), readVarInt(), readVarInt(), frame));
                return true;
            case 'V':
                add(new TriangleMarker(readVarInt(), readVarInt(), readVarInt(), readVarInt(), readVarInt(), readVarInt(), frame));
                return true;
            case 'T': {
                int x = readVarInt();
                int baseline = readVarInt();
                byte font = (byte) readVarInt();
                byte flags = (byte) readVarInt();
                int kind = readVarInt();
                int link = readVarInt();
                TextItem item = new TextItem(x, baseline, readBytes(), frame, font, flags);
                item.kind = (byte) kind;
                if (link != 0) {
                    item.mode = 1;
                    page.links.put(Integer.toString(link), item);
                }
                add(item);
                return true;
            }
            case 'I': {
                int x = readVarInt();
                int y = readVarInt();
                long key = readKey();
                short w = (short) readVarInt();
                short h = (short) readVarInt();
                page.addImage(new CachedImage(readBytes(), key, w, h));
                add(new ImageView(x, y, key, frame, readVarInt()));
                return true;
            }
            case 'J': {
                int x = readVarInt();
                int y = readVarInt();
                long key = readKey();
                add(new ImageView(x, y, key, frame, readVarInt()));
                return true;
            }
            case 'K': {
                long key = readKey();
                short w = (short) readVarInt();
                short h = (short) readVarInt();
                page.addImage(new CachedImage(readBytes(), key, w, h));
                return true;
            }
            case 'X': {
                int x = readVarInt();
                int y = readVarInt();
                int padding = readVarInt();
                int boxSize = readVarInt();
                byte[] group = readBytes();
                boolean checked = readVarInt() == 1;
                boolean boxed = readVarInt() == 1;
                String caption = readString();
                CheckBox box = new CheckBox(x, y, padding, boxSize, group, checked, frame, boxed,
                        new ByteText(caption), readVarInt());
                page.checkBoxes.addElement(box);
                add(box);
                return true;
            }
            case 'L': {
                int x = readVarInt();
                int y = readVarInt();
                int w = readVarInt();
                int h = readVarInt();
                byte[] options = readBytes();
                int selected = readVarInt();
                add(new ListBox(x, y, w, h, options, selected, frame, readVarInt() == 1));
                return true;
            }
            case 'B': {
                int x = readVarInt();
                int y = readVarInt();
                int w = readVarInt();
                int h = readVarInt();
                byte[] label = readBytes();
                TextButton button = new TextButton(x, y, w, h, label, frame, readVarInt());
                button.flags = (byte) readVarInt();
                add(button);
                return true;
            }
            case 'A': {
                int x = readVarInt();
                int y = readVarInt();
                int w = readVarInt();
                int h = readVarInt();
                String text = readString();
                int flags = readVarInt();
                LabelWidget label = new LabelWidget(x, y, w, h, null, frame, text, new ByteText(text), null,
                        (flags & 1) != 0, (flags & 2) != 0);
                if ((flags & 4) != 0) {
                    label.style = 4;
                    page.activeItem = label;
                }
                add(label);
                return true;
            }
            case 'M': {
                int x = readVarInt();
                int y = readVarInt();
                int w = readVarInt();
                int h = readVarInt();
                String baseUrl = readString();
                String segments = readString();
                int mode = readVarInt();
                player = new MediaPlayer(x, y, w, h, frame, baseUrl, segments, mode, readVarInt());
                add(player);
                return true;
            }
            case 'N': {
                int x = readVarInt();
                int y = readVarInt();
                int w = readVarInt();
                int h = readVarInt();
                add(new ShapeButton(x, y, w, h, player, frame, (byte) readVarInt()));
                return true;
            }
            case 'Q': {
                int x = readVarInt();
                int y = readVarInt();
                int w = readVarInt();
                int h = readVarInt();
                int type = readVarInt();
                int formId = readVarInt();
                int maxLength = readVarInt();
                boolean readOnly = (readVarInt() & 1) != 0;
                byte[] value = readBytes();
                Container field = new Container(x, y, w, h, type, formId, maxLength, readOnly, value, readString(), frame);
                page.fields.addElement(field);
                page.restoreEntry(field);
                add(field);
                return true;
            }
            case 'E': {
                int width = readVarInt();
                int height = readVarInt();
                if (page != null && page.head != null) {
                    page.pageWidth = page.head.getWidth();
                    page.head.scale = page.pageWidth;
                    page.updateMaxWidth();
                    if (width > page.pageWidth) {
                        page.pageWidth = width;
                        page.head.scale = width;
                    }
                    page.setPageHeight(height > 0 ? height : 1);
                    page.savedSize = PageLoader.bytesRead + parsedBytes;
                }
                return true;
            }
            case 'U': {
                String id = readString();
                boolean hasKey = readVarInt() == 1;
                int key = readVarInt();
                THJava.instance.userId = id;
                THJava.sessionKey = hasKey ? key : -1;
                PropertyStore.name = id;
                PropertyStore.defaultName = id;
                PropertyStore.save();
                return true;
            }
            case 'G':
                HttpTransfer.gatewayName = readBytes();
                HttpTransfer.gatewayAddress = readBytes();
                return true;
            case 'm':
                MenuStore.syncRecord(readBytes(), false);
                return true;
            case 'W': {
                long before = left();
                Widget.readUpdate(in);
                parsedBytes += before - left();
                return true;
            }
            case 'D': {
                String url = readString();
                String headers = readString();
                int relayTab = readVarInt();
                byte[] body = readBytes();
                THJava.relayFetch(new String[] {url, headers, Integer.toString(relayTab),
                        Codec.decode(body)});
                return true;
            }
            case 'O':
                PageLoader.downloadUrl = readString();
                PageLoader.downloadHeaders = readString();
                PageLoader.downloadCount++;
                FileTask.setPath(PageStore.basePath);
                new Thread(new FileTask(1, (byte) 2, tab)).start();
                return true;
            case 'Y': {
                Settings entry = new Settings();
                entry.kind = (byte) readVarInt();
                entry.group = (byte) readVarInt();
                entry.id = (byte) readVarInt();
                entry.name = readString();
                keep(PageStore.lpkRecords, entry);
                PageStore.saveLpk();
                return true;
            }
            case 'y': {
                Settings entry = new Settings();
                entry.id = (byte) readVarInt();
                entry.group = (byte) readVarInt();
                entry.name = readString();
                keep(PageStore.promptEntries, entry);
                PageStore.savePrompts();
                return true;
            }
            case 'Z': {
                int id = readVarInt();
                Strings.load(readBytes());
                Strings.language = id;
                PropertyStore.language = (byte) id;
                PropertyStore.save();
                return true;
            }
            case 'f': {
                String title = readString();
                String url = readString();
                if (PageLoader.store != null) {
                    PageLoader.store.addEntry(tab, title, url);
                }
                return true;
            }
            case 'H': {
                int count = readVarInt();
                int[] ids = new int[count];
                ByteText[] labels = new ByteText[count];
                for (int i = 0; i < count; i++) {
                    ids[i] = readVarInt();
                    labels[i] = new ByteText(readString());
                }
                new OptionList(ids, labels, new ByteText(readString()), tab).onShow();
                return true;
            }
            case 'k': {
                ByteText title = new ByteText(readString());
                ByteText[] items = new ByteText[readVarInt()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new ByteText(readString());
                }
                new OptionList(items, title, tab).onShow();
                return true;
            }
            default:
                return false;
        }
    }

    /** Adds a language entry to the list, in place of the one with the same id and group. */
    private static void keep(java.util.Vector list, Settings entry) {
        for (int i = 0; i < list.size(); i++) {
            Settings kept = (Settings) list.elementAt(i);
            if (kept.id == entry.id && kept.group == entry.group) {
                list.setElementAt(entry, i);
                return;
            }
        }
        list.addElement(entry);
    }

    /** An element of the frame read last, in document order. */
    private void add(Widget2 item) {
        if (item.owner == null) {
            item.owner = frame;
        }
        page.insert(item);
    }

    /**
     * The page read is ready: it becomes the history node's view and, on the shown tab, the
     * shown page; bit 16 tells finishRequest to put it into the tab's history.
     */
    private void showPage(int tab) {
        page.locked = false;
        if (PageLoader.loadingSession != null) {
            PageLoader.loadingSession.view = page;
        } else {
            TabManager node = new TabManager();
            node.view = page;
            PageLoader.loadingSession = node;
        }
        TabManager.tabStates[tab] &= ~0x4;
        if (!page.local && page.type != 1 && PageLoader.store != null) {
            PageLoader.store.addHistory(page.getTitle(), page.getName(), null, null, null);
        }
        if (tab == THJava.currentTab) {
            PageLoader.currentPage = page;
            PageLoader.activeSession = PageLoader.loadingSession;
            GameCanvas canvas = THJava.instance.getCanvas();
            page.setRegion(0, 0, canvas.pageRegionWidth, canvas.pageRegionHeight);
            page.setClip(0, 0, canvas.pageRegionWidth, canvas.pageRegionHeight);
            canvas.scrollTo(0, 0);
        }
        TabManager.tabStates[tab] |= 16;
    }
}
