/*
 * Keeps page history, favorites (with feeds and folders), saved pages, lpk and prompt settings and
 * status-bar records in MIDP record stores, plus per-tab feed entries held only in memory. The
 * constructor loads the stores through loadStores, which calls loadStore once per store name. The
 * save methods call saveStore, which rewrites a whole store from its Vector. ContentItem records
 * pass through serializeRecord and deserializeRecord, and the other stores use a layout chosen by
 * the store name. PropertyStore.version selects older layouts on load. Most state is static and
 * shared, and historyDirty and favoritesDirty gate the history and favorites writes.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import javax.microedition.rms.RecordStore;

public final class PageStore {

    /**
     * From version 4 on, favoriteIndex, favoriteLimit and homeUrl are the first three records of
     * the Favorites store, written before any item.
     */
    public static int favoriteIndex;
    public static int favoriteLimit;
    public static String homeUrl;
    /**
     * Held in the record right after the Save Page format header.
     */
    public static String savePath;
    /**
     * A flat list in groups of three: two strings, then a byte[][][] table or null. saveStore
     * writes index i as a table when (i + 1) % 3 == 0.
     */
    public static Vector savedPages;
    public static String basePath;
    /**
     * Stored alone in record 1 of the lpk store. lpkRecords holds the Settings entries that follow
     * it.
     */
    public static byte lpkHeader;
    public static Vector lpkRecords;
    /**
     * Record 1 of dprompts. Its entries are read back only when Strings.language is 8.
     */
    public static byte promptsHeader;
    public static Vector promptEntries;
    /**
     * startIndex and endIndex are the first two records of sbarRec, as decimal strings.
     * statusBarRecords holds the ContentItems after them.
     */
    public static int startIndex;
    public static Vector statusBarRecords;
    public static int endIndex;
    /**
     * When false, loadStores skips history, favorites, folders and status-bar records and instead
     * writes the still empty favorites over the Favorites store.
     */
    public static boolean loadOnStart;
    public static boolean historyDirty;
    public static boolean favoritesDirty;
    public static String defaultText;
    // Sent to the gateway in the handshake (<LP>, <SF>, <FS>, <LN>); lastUrl is the link last
    // picked from a menu.
    public static String lastUrl;
    public static int lastPage;
    public static int sortFlags;
    public static int fontScale;
    public static String languageCode;

    /**
     * Newest first. addHistory keeps its estimated size near 8192 by dropping the oldest entries.
     */
    public Vector history = new Vector();
    public Vector favorites = new Vector();
    public int recordCount = 0;
    /**
     * Folder labels, taken from favorites of kind 1.
     */
    Vector favFolders = new Vector();
    /**
     * Per-tab arrays filled by addEntry. An array can be longer than entryCounts[tab], and only
     * the first entryCounts[tab] slots are used. entryLabels runs in parallel.
     */
    public ByteText[][] entries = new ByteText[THJava.maxTabs][];
    private String[][] entryLabels = new String[THJava.maxTabs][];
    public int[] entryCounts = new int[THJava.maxTabs];
    /**
     * Set by touchFavorite when no feed matches the URL, and cleared by clearEntries.
     */
    public boolean pendingReset;

    static {
        Static.regClass(13);
        initStatics();
    }

    /**
     * Deserialize a binary byte array into a ContentItem.
     */
    static ContentItem deserializeRecord(byte[] data, boolean skipString) {
        // Data of 8 bytes or fewer gives null. Fields are read in the order serializeRecord writes
        // them, and PropertyStore.version decides which fields exist in the stored layout.
        if (data == null || data.length > 8) {
            ContentItem item = new ContentItem();
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                item.title = in.readUTF();
                item.url = in.readUTF();
                item.extra = in.readUTF();
                if (PropertyStore.version > 1) {
                    item.label = in.readUTF();
                } else {
                    // Before version 2 a caller can pass skipString to skip one stored string. That
                    // string is read and discarded, and label becomes empty.
                    if (skipString) {
                        in.readUTF();
                    }
                    item.label = "";
                }
                // The kind byte exists from version 3 on. Versions 1 and 2 get kind 0.
                if (PropertyStore.version < 4 && PropertyStore.version <= 2) {
                    item.kind = 0;
                } else {
                    item.kind = in.readByte();
                }
                // From version 7 on: a count, then for each image a length-prefixed first array
                // and a second array whose zero length means null.
                if (PropertyStore.version > 6) {
                    short countHTML = in.readShort();
                    if (countHTML > 0) {
                        item.images = new byte[2][countHTML][];
                        for (int j = 0; j < countHTML; j++) {
                            short countRAW = in.readShort();
                            item.images[0][j] = new byte[countRAW];
                            in.read(item.images[0][j]);
                            if ((countRAW = in.readShort()) > 0) {
                                item.images[1][j] = new byte[countRAW];
                                in.read(item.images[1][j]);
                            } else {
                                item.images[1][j] = null;
                            }
                        }
                    }
                }
                short dataLen;
                // With a zero length, data keeps the ContentItem default.
                if ((dataLen = in.readShort()) > 0) {
                    item.data = new byte[dataLen];
                    in.read(item.data);
                }
                item.timestamp = in.readLong();
                item.status = in.readByte();
                // Flags exist from version 4 on.
                if (PropertyStore.version > 3) {
                    item.flags = in.readInt();
                } else {
                    item.flags = 0;
                }
                // The checksum is the OR of the title and URL hash codes. For example, title "a"
                // (97) and url "b" (98) give 97 | 98 = 99. On a mismatch the method returns null,
                // and loadStore skips the record.
                if (PropertyStore.version > 1) {
                    int expectedHash = (item.title != null) ? item.title.hashCode() : 0;
                    int actualHash = (item.url != null) ? item.url.hashCode() : 0;
                    int checksum = in.readInt();
                    if (checksum != (expectedHash | actualHash)) {
                        in.close();
                        return null;
                    }
                }
                in.close();
            } catch (Exception e) {
            }
            // Read errors are swallowed, so a short record returns a partly filled item rather
            // than null.
            return item;
        } else {
            return null;
        }
    }

    /**
     * Serialize a ContentItem into a binary byte array.
     */
    static byte[] serializeRecord(ContentItem item) {
        // Always writes the newest layout, so a store read in an older layout is upgraded on its
        // next save. Null strings are written as "", whose hash is 0 like the null case in the
        // checksum, so the check on load still holds.
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(baos);

            out.writeUTF(item.title != null ? item.title : "");
            out.writeUTF(item.url != null ? item.url : "");
            out.writeUTF(item.extra != null ? item.extra : "");
            out.writeUTF(item.label != null ? item.label : "");
            out.writeByte(item.kind);

            // images[1] must have at least as many entries as images[0]. A null second image is
            // written as length 0.
            if (item.images == null) {
                out.writeShort(0);
            } else {
                out.writeShort(item.images[0].length);
                for (int i = 0; i < item.images[0].length; i++) {
                    out.writeShort(item.images[0][i].length);
                    out.write(item.images[0][i]);
                    if (item.images[1][i] != null) {
                        out.writeShort(item.images[1][i].length);
                        out.write(item.images[1][i]);
                    } else {
                        out.writeShort(0);
                    }
                }
            }

            if (item.data == null) {
                out.writeShort(0);
            } else {
                out.writeShort(item.data.length);
                out.write(item.data);
            }

            out.writeLong(item.timestamp);
            out.writeByte(item.status);
            out.writeInt(item.flags);

            // Compute checksum
            int hash1 = (item.title != null) ? item.title.hashCode() : 0;
            int hash2 = (item.url != null) ? item.url.hashCode() : 0;
            out.writeInt(hash1 | hash2);

            out.flush();
            data = baos.toByteArray();
            out.close();
        } catch (Exception e) {
        }
        // Stays null if writing fails before toByteArray.
        return data;
    }

    private void loadStores() {
        // Nothing loads until PropertyStore has loaded, because every layout depends on its
        // version.
        if (PropertyStore.loaded) {
            if (loadOnStart) {
                loadStore("History", this.history);
                historyDirty = false;
                clearEntries(THJava.currentTab);
                loadStore("Favorites", this.favorites);
                // Before version 8, feeds had their own store. loadStore does not clear the vector
                // for Feeds in that case, so they are appended to favorites with kind 10.
                if (PropertyStore.version <= 7) {
                    loadStore("Feeds", this.favorites);
                }
                favoritesDirty = false;
                if (PropertyStore.version == 2) {
                    loadStore("FavFolders", this.favFolders);
                }
                loadStore("sbarRec", statusBarRecords);
            } else {
                // At construction favorites is still empty, so marking it dirty and saving
                // replaces the stored favorites with an empty list.
                historyDirty = true;
                favoritesDirty = true;
                saveFavorites();
            }
            if (THJava.savePageEnabled) {
                loadStore("Save Page", savedPages);
            }
            loadStore("lpk", lpkRecords);
            loadStore("dprompts", promptEntries);
            // Version 2 kept folder names in a separate store. Each name becomes a kind 1 favorite
            // with title and label equal to the name and an empty URL.
            if (PropertyStore.version == 2) {
                int count = this.favFolders.size();
                favoritesDirty = true;
                for (int i = 0; i < count; i++) {
                    final ContentItem folder;
                    (folder = new ContentItem()).title = folder.label = (String) this.favFolders.elementAt(i);
                    folder.url = "";
                    folder.kind = 1;
                    this.favorites.addElement(folder);
                }
                try {
                    // Deleting FavFolders after the merge stops a second migration. Because
                    // favoritesDirty is set, the next saveFavorites writes the folders into
                    // Favorites.
                    RecordStore.deleteRecordStore("FavFolders");
                } catch (Exception ex) {
                }
            } else {
                // Newer layouts hold folders inside favorites, so the label list is rebuilt from
                // the kind 1 entries.
                for (int j = 0; j < this.favorites.size(); ++j) {
                    if (1 == ((ContentItem) this.favorites.elementAt(j)).kind) {
                        this.favFolders.addElement(((ContentItem) this.favorites
                                .elementAt(j)).label);
                    }
                }
            }
        }
    }

    PageStore() {
        MenuStore.syncRecord(null, true);
        this.loadStores();
    }

    /**
     * Fills vector from the named store, choosing the layout by name and PropertyStore.version.
     * Errors end the load quietly, and the entries read so far stay.
     */
    private static void loadStore(final String name, final Vector vector) {
        // Before version 8, Feeds shares the favorites vector, so clearing it would drop the
        // favorites just loaded.
        if (PropertyStore.version > 7 || !name.equals("Feeds")) {
            vector.removeAllElements();
        }
        RecordStore recordStore = null;
        try {
            byte[] data = null;
            recordStore = RecordStore.openRecordStore(name, true);
            // record counts the records consumed so far. saveStore recreates each store, so IDs
            // run from 1 and the next record is record + 1.
            int record = 0;
            final int numRecords = recordStore.getNumRecords();
            if (name.equals("Save Page")) {
                if (THJava.savePageEnabled) {
                    byte format = -1;
                    if (numRecords > 0) {
                        // From version 3 on, the first record is a one-byte format header. The
                        // save path follows it. Before, there is no header: the old format (0).
                        if (PropertyStore.version >= 3) {
                            data = recordStore.getRecord(1);
                            record++;
                        }
                        // format is 0 before version 3, because data is still null there. It stays
                        // -1 when the store is empty.
                        format = data != null ? data[0] : 0;
                        data = recordStore.getRecord(record + 1);
                        savePath = new String(data);
                        record++;
                    }
                    // i counts list positions from 1, so positions 3, 6, … are tables. Records
                    // [header, path, a, b, T, c, d, U] load as [a, b, T, c, d, U]. Before version
                    // 8 the table position consumes no record, so that record is read again as the
                    // next string.
                    for (int i = 1; record < numRecords; ++i) {
                        data = recordStore.getRecord(1 + record);
                        if (i % 3 == 0) {
                            byte[][][] tab = null;
                            if (format > 24) {
                                tab = FileTask.decodeTable(data);
                            }
                            vector.addElement(tab);
                            if (PropertyStore.version > 7) {
                                record++;
                            }
                        } else {
                            vector.addElement(Codec.decode(data));
                            record++;
                        }
                    }
                    // Formats 0 to 24 get one extra null at the end. An empty store (format -1)
                    // gets none.
                    if (format >= 0 && format <= 24) {
                        vector.addElement(null);
                    }
                }
            } else if (name.equals("lpk") || name.equals("dprompts")) {
                if (numRecords > 0) {
                    data = recordStore.getRecord(1);
                    if (name.equals("lpk")) {
                        lpkHeader = data[0];
                    } else if (Strings.language == 8) {
                        promptsHeader = data[0];
                    } else {
                        record = numRecords;
                    }
                    record++;
                }
                // Each Settings takes four records: kind, id, name and group. Before version 8,
                // lpk entries had no group record.
                while (record < numRecords) {
                    final Settings settings = new Settings();
                    settings.kind = recordStore.getRecord(record + 1)[0];
                    record++;
                    settings.id = recordStore.getRecord(record + 1)[0];
                    record++;
                    settings.name = Codec.decode(recordStore.getRecord(record + 1));
                    record++;
                    if (PropertyStore.version <= 7 && name.equals("lpk")) {
                        settings.group = 0;
                    } else {
                        settings.group = recordStore.getRecord(record + 1)[0];
                        record++;
                    }
                    vector.addElement(settings);
                }
            } else {
                if (name.equals("sbarRec") && numRecords > 0) {
                    data = recordStore.getRecord(1);
                    record++;
                    startIndex = Integer.parseInt(new String(data));
                    data = recordStore.getRecord(record + 1);
                    record++;
                    endIndex = Integer.parseInt(new String(data));
                }
                // homeUrl is trimmed because saveStore writes " " for an empty one.
                if (name.equals("Favorites") && PropertyStore.version >= 4) {
                    data = recordStore.getRecord(++record);
                    favoriteIndex = Integer.parseInt(new String(data));
                    data = recordStore.getRecord(++record);
                    favoriteLimit = Integer.parseInt(new String(data));
                    data = recordStore.getRecord(++record);
                    homeUrl = Codec.decode(data);
                    homeUrl = homeUrl.trim();
                }
                while (record < numRecords) {
                    data = recordStore.getRecord(1 + record);
                    Object item;
                    if (PropertyStore.version == 2 && name.equals("FavFolders")) {
                        item = new String(data);
                    } else {
                        // A record that fails its checksum or lacks a URL or title is skipped, and
                        // the load goes on with the next record.
                        if ((item = deserializeRecord(data, false)) == null || ((ContentItem) item).url == null
                                || ((ContentItem) item).title == null) {
                            record++;
                            continue;
                        }
                        if (PropertyStore.version <= 7 && name.equals("Feeds")) {
                            ((ContentItem) item).kind = 10;
                        }
                    }
                    vector.addElement(item);
                    record++;
                }
            }
        } catch (Exception e) {
        }
        try {
            // Closing is in its own try, so the store is closed even after a parse error.
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public final void addHistory(String title, final String url, final String extra, final byte[] data,
            final byte[][][] images) {
        historyDirty = true;
        // The dirty flag is set before this check, so even an ignored call marks history as
        // changed.
        if (url == null || url.length() == 0) {
            return;
        }
        if (title.length() == 0 && url != null) {
            title = url;
        }
        // A 300-character title becomes its first 253 characters plus "...", which is 256.
        if (title.length() > 256) {
            title = title.substring(0, 253) + "...";
        }
        int size = this.history.size();
        final ContentItem item;
        (item = new ContentItem()).title = title;
        item.url = url;
        item.extra = extra;
        item.data = data;
        item.images = images;
        item.timestamp = ByteCodec.currentTime();
        try {
            int i = 0;
            // A URL already in history is replaced by the new item and moved to the front, with no
            // size trimming.
            while (i < size) {
                if (((ContentItem) this.history.elementAt(i)).url.equals(url)) {
                    this.history.removeElementAt(i);
                    this.history.insertElementAt(item, 0);
                    break;
                }
                ++i;
            }
            if (i >= size) {
                // The new item is counted by characters, without the fixed 9 that recordSize adds.
                int totalSize = ((title != null) ? title.length() : 0)
                        + ((url != null) ? url.length() : 0)
                        + ((extra != null) ? extra.length() : 0)
                        + ((data != null) ? data.length : 0)
                        + this.historySize();
                // drop the oldest entries until the history fits into 8 KB
                while (totalSize > 8192 && size > 0) {
                    // For example, with history at 8000 and a 300-character new item, the total is
                    // 8300. Dropping one oldest entry of size 150 gives 8150, and trimming stops.
                    totalSize -= recordSize((ContentItem) this.history.elementAt(size - 1));
                    this.history.removeElementAt(size - 1);
                    size = this.history.size();
                }
                this.history.insertElementAt(item, 0);
            }
        } catch (Exception ex) {
        }
    }

    private static int recordSize(final ContentItem contentItem) {
        // An estimate in characters rather than encoded bytes. A null field counts as 2, and a
        // fixed 9 is added per item.
        int size = ((contentItem.title != null) ? contentItem.title.length() : 2)
                + ((contentItem.url != null) ? contentItem.url.length() : 2)
                + ((contentItem.extra != null) ? contentItem.extra.length() : 2)
                + ((contentItem.data != null) ? contentItem.data.length : 2);
        size += 9;
        return size;
    }

    private int historySize() {
        int total = 0;
        for (int size = this.history.size(), i = 0; i < size; ++i) {
            total += recordSize((ContentItem) this.history.elementAt(i));
        }
        return total;
    }

    public final void saveHistory() {
        if (historyDirty) {
            saveStore("History", this.history);
            historyDirty = false;
        }
    }

    public static void saveSavedPages() {
        if (THJava.savePageEnabled) {
            saveStore("Save Page", savedPages);
        }
    }

    public static void saveLpk() {
        saveStore("lpk", lpkRecords);
    }

    public static void savePrompts() {
        // If the store is full, THJava.freeStorage(-1) runs and the save is tried once more. The
        // result of the retry is ignored.
        if (!saveStore("dprompts", promptEntries)) {
            THJava.freeStorage(-1);
            saveStore("dprompts", promptEntries);
        }
    }

    public static void saveStatusBar() {
        if (!saveStore("sbarRec", statusBarRecords)) {
            THJava.freeStorage(-1);
            saveStore("sbarRec", statusBarRecords);
        }
    }

    /**
     * Rewrites the whole store from vector and returns false only when the store is full.
     */
    private static synchronized boolean saveStore(final String name, final Vector vector) {
        boolean saved = true;
        try {
            // Deleting first means each save starts from record ID 1, as loadStore expects. An
            // empty vector leaves no store at all, except for Save Page.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        if (vector.size() != 0 || name.equals("Save Page")) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                final int size = vector.size();
                if (name.equals("Save Page")) {
                    // With saving disabled, the Save Page store is recreated empty.
                    if (THJava.savePageEnabled) {
                        final byte[] header;
                        byte[] record = header = new byte[1];
                        // A header of 25 is above 24, so loadStore decodes the table records.
                        header[0] = 25;
                        recordStore.addRecord(record, 0, record.length);
                        record = savePath.getBytes();
                        recordStore.addRecord(record, 0, record.length);
                        for (int i = 0; i < size; ++i) {
                            // Index i is a table when (i + 1) % 3 == 0, matching loadStore's
                            // positions 3, 6, … counted from 1. Other entries are stored through
                            // toString and Codec.encode.
                            record = (((i + 1) % 3 == 0) ? FileTask.encodeTable((byte[][][]) vector.elementAt(i)) : Codec.encode(vector.elementAt(i).toString()));
                            recordStore.addRecord(record, 0, record.length);
                        }
                    }
                } else if (name.equals("lpk") || name.equals("dprompts")) {
                    final byte[] oneByte = new byte[1];
                    if (name.equals("lpk")) {
                        oneByte[0] = lpkHeader;
                    } else {
                        oneByte[0] = promptsHeader;
                    }
                    recordStore.addRecord(oneByte, 0, oneByte.length);
                    // Four records per entry, with the group always written, which is the version
                    // 8 layout that loadStore reads.
                    for (int j = 0; j < size; ++j) {
                        final Settings settings = (Settings) vector.elementAt(j);
                        oneByte[0] = settings.kind;
                        recordStore.addRecord(oneByte, 0, oneByte.length);
                        oneByte[0] = settings.id;
                        recordStore.addRecord(oneByte, 0, oneByte.length);
                        final byte[] record = Codec.encode(settings.name);
                        recordStore.addRecord(record, 0, record.length);
                        oneByte[0] = settings.group;
                        recordStore.addRecord(oneByte, 0, oneByte.length);
                    }
                } else {
                    if (name.equals("sbarRec")) {
                        byte[] record = String
                                .valueOf(startIndex)
                                .getBytes();
                        recordStore.addRecord(record, 0, record.length);
                        record = String.valueOf(endIndex).getBytes();
                        recordStore.addRecord(record, 0, record.length);
                    }
                    if (name.equals("Favorites")) {
                        byte[] record = String.valueOf(favoriteIndex).getBytes();
                        recordStore.addRecord(record, 0, record.length);
                        record = String.valueOf(favoriteLimit).getBytes();
                        recordStore.addRecord(record, 0, record.length);
                        // An empty homeUrl is stored as " ", and loadStore trims it back to "".
                        if (homeUrl.length() == 0) {
                            record = Codec.encode(" ");
                        } else {
                            record = Codec.encode(homeUrl);
                        }
                        recordStore.addRecord(record, 0, record.length);
                    }
                    for (int k = 0; k < size; ++k) {
                        final byte[] record = serializeRecord((ContentItem) vector.elementAt(k));
                        recordStore.addRecord(record, 0, record.length);
                    }
                }
            } catch (Exception e) {
                // Other errors still return true, and the store may be left partly written.
                if (e instanceof RecordStoreFullException) {
                    saved = false;
                }
            }
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
            return saved;
        }
        return true;
    }

    /**
     * Appends at the end without saving. The caller must call saveFavorites.
     */
    public final void addFavorite(final String title, final String url, final byte[] data, final byte[][][] images) {
        favoritesDirty = true;
        final ContentItem item;
        (item = new ContentItem()).title = title;
        item.url = url;
        item.data = data;
        item.timestamp = ByteCodec.currentTime();
        this.favorites.addElement(item);
        item.images = images;
    }

    public final void saveFavorites() {
        // The flag is cleared even when the retry also fails, so those changes are not written
        // again until the next change.
        if (favoritesDirty) {
            if (!saveStore("Favorites", this.favorites)) {
                THJava.freeStorage(-1);
                saveStore("Favorites", this.favorites);
            }
        }
        favoritesDirty = false;
    }

    public final void touchFavorite(final String url) {
        ((ContentItem) this.history.elementAt(0)).status = 1;
        for (int size = this.favorites.size(), i = 0; i < size; ++i) {
            final ContentItem item;
            // Only feeds (kind 10) match. The first match gets the current time, status 0 and an
            // immediate save.
            if (url.equals((item = (ContentItem) this.favorites.elementAt(i)).url) && item.kind == 10) {
                item.timestamp = ByteCodec.currentTime();
                item.status = 0;
                favoritesDirty = true;
                saveFavorites();
                return;
            }
        }
        this.pendingReset = true;
    }

    public final void addEntry(final int tab, final String text, final String label) {
        // Capacity starts at 3 and grows by 3 when full. The 4th entry copies into arrays of 6,
        // and the 7th into arrays of 9.
        if (this.entries[tab] == null) {
            this.entries[tab] = new ByteText[3];
            this.entryLabels[tab] = new String[3];
        } else if (this.entryCounts[tab] == this.entries[tab].length) {
            final ByteText[] entries = new ByteText[this.entryCounts[tab] + 3];
            final String[] entryLabels = new String[this.entryCounts[tab] + 3];
            for (int i = 0; i < this.entryCounts[tab]; ++i) {
                entries[i] = this.entries[tab][i];
                entryLabels[i] = this.entryLabels[tab][i];
            }
            this.entries[tab] = entries;
            this.entryLabels[tab] = entryLabels;
        }
        this.entries[tab][this.entryCounts[tab]] = new ByteText(text);
        this.entryLabels[tab][this.entryCounts[tab]] = label;
        this.entryCounts[tab]++;
    }

    public final void clearEntries(final int tab) {
        this.entries[tab] = null;
        this.entryLabels[tab] = null;
        this.entryCounts[tab] = 0;
        // Also clears the flag that touchFavorite sets.
        this.pendingReset = false;
    }

    public final void setFavoriteState(final String url, final int state) {
        for (int size = this.favorites.size(), i = 0; i < size; ++i) {
            final ContentItem item;
            if (url.equals((item = (ContentItem) this.favorites.elementAt(i)).url) && item.kind == 10) {
                // Only the first matching feed changes. The state is cast to byte and saved at
                // once.
                item.status = (byte) state;
                favoritesDirty = true;
                saveFavorites();
                break;
            }
        }
    }

    public final boolean hasFavorite(final String url) {
        for (int size = this.favorites.size(), i = 0; i < size; ++i) {
            final ContentItem item;
            // Plain favorites with the same URL do not count, only kind 10.
            if (url.equals((item = (ContentItem) this.favorites.elementAt(i)).url) && item.kind == 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the tab's feed entry index; index must be below PageLoader.store.entryCounts[tab].
     */
    public static void openEntry(final int tab, final int index) {
        // Reads the label through PageLoader.store rather than an instance, so it works on the
        // shared store. The label is wrapped and placed after PageLoader.buildXyTag().
        THJava.openUrl(tab, new StringBuffer().append(PageLoader.buildXyTag())
                .append(HttpTransfer.wrapUrl(PageLoader.store.entryLabels[tab][index])).toString());
    }

    public static void initStatics() {
        favoriteIndex = 0;
        // 16777215 is 0xFFFFFF.
        favoriteLimit = 16777215;
        homeUrl = "";
        savePath = "/";
        savedPages = new Vector();
        basePath = "/";
        lpkHeader = 0;
        lpkRecords = new Vector();
        promptsHeader = 0;
        promptEntries = new Vector();
        startIndex = 0;
        statusBarRecords = new Vector();
        // -1 is the endIndex used until sbarRec is loaded.
        endIndex = -1;
        loadOnStart = true;
        historyDirty = false;
        favoritesDirty = false;
        defaultText = "";
        lastUrl = null;
        lastPage = 0;
        sortFlags = 0;
        fontScale = 0;
        languageCode = "";
    }
}
