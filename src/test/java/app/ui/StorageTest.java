/*
 * Exercises the MIDlet's storage end to end: settings in RMS with a checksum, history and
 * bookmarks, saved pages, bookmark export and import, and file tasks that browse, upload, make
 * folders, delete and download. Each test starts the host, fixes the user names and makes the root
 * folder. It then acts through PropertyStore, PageStore or a FileTask run on the test thread and
 * checks the record stores, the host files or the shown page. Tests that change shared statics,
 * such as the gateway, the zoom, the saved-page list or the task list, put them back before they
 * end so later tests see the same defaults.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings, history, bookmarks, saved pages, files and downloads, driven through the running
 * MIDlet (memory record stores, JSR-75 root "c/" under the test home).
 */
public class StorageTest {
    @Before
    public void setUp() throws Exception {
        // The names are fixed before each test, because several tests clear them through
        // initStatics.
        Host.start();
        PropertyStore.name = "user1";
        PropertyStore.defaultName = "user1";
        // The empty name gives the root folder itself; file tasks below write into it.
        root("").mkdirs();
    }

    @After
    public void tearDown() {
        // Overlays are left one at a time until none remains, so the next test starts on the bare
        // page.
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        if (BookmarkListScreen.shown()) {
            // A bookmark list shown by a test is closed through action 2 on the current tab.
            THJava.instance.runAction(THJava.currentTab, 2);
        }
    }

    /** The JSR-75 root folder "c/" as a host file. */
    private static File root(String name) {
        // The path is built from the user.home property, so the JSR-75 root maps to a folder under
        // the emulator's file system there.
        return new File(System.getProperty("user.home") + "/.microemulator/filesystem/c/" + name);
    }

    /** Settings are read back from RMS as a new start would: the checksum header must pass. */
    private static void restartSettings() {
        // The statics are reset first, so the asserts see only what loadSettings read from the
        // store and not values left in memory.
        PropertyStore.initStatics();
        PropertyStore.loadSettings();
    }

    @Test
    public void settingsSurviveRestart() {
        byte level = PropertyStore.zoom;
        PropertyStore.zoom = 4;
        PropertyStore.server = "gateway.test";
        PropertyStore.pendingFlags = 1;
        // Zoom 4, a named gateway and flag bit 1 are saved together and must all come back after
        // the restart.
        PropertyStore.save();
        restartSettings();
        assertTrue(PropertyStore.loaded);
        assertEquals(4, PropertyStore.zoom);
        // the page text takes the saved level's fonts, and the next handshake names it (<FS 3>)
        assertEquals(3, PageLoader.fontLevels[1]);
        assertEquals(3, PageStore.fontScale);
        assertEquals("gateway.test", PropertyStore.server);
        assertEquals("user1", PropertyStore.name);
        assertEquals(1, PropertyStore.pendingFlags & 1);
        // The default gateway and the earlier zoom are saved again, so later tests connect to this
        // machine as before.
        PropertyStore.server = "localhost";
        PropertyStore.zoom = level;
        PropertyStore.save();
        restartSettings();
    }

    @Test
    public void settingsSavedBeforeAnyUserIdSurviveRestart() {
        // initStatics clears the names setUp gave, so this save runs as one made before the
        // handshake has named a user.
        PropertyStore.initStatics();
        PropertyStore.server = "gateway.test";
        PropertyStore.save();
        restartSettings();
        assertTrue(PropertyStore.loaded);
        assertEquals("gateway.test", PropertyStore.server);
        // The user names and the local gateway are restored and saved for the tests that follow.
        PropertyStore.name = "user1";
        PropertyStore.defaultName = "user1";
        PropertyStore.server = "localhost";
        PropertyStore.save();
        restartSettings();
    }

    @Test
    public void defaultGatewayIsThisMachine() {
        PropertyStore.initStatics();
        assertEquals("localhost", PropertyStore.server);
        // Only the default values are checked here; nothing is saved.
        assertEquals(1, PropertyStore.transport);
    }

    @Test
    public void loginEntryOfFirstSaveReadsBack() {
        PropertyStore.initStatics();
        PropertyStore.name = "user1";
        // The entry under key "3" holds a user and a password and must read back from the first
        // save unchanged.
        PropertyStore.putEntry("3", "alice", "secret");
        PropertyStore.save();
        restartSettings();
        assertTrue(PropertyStore.loaded);
        Pair pair = PropertyStore.getEntry("3");
        assertNotNull(pair);
        assertEquals("alice", pair.user);
        assertEquals("secret", pair.password);
    }

    @Test
    public void damagedSettingsRecordIsDropped() throws Exception {
        PropertyStore.save();
        RecordStore store = RecordStore.openRecordStore(PropertyStore.storeUser, false);
        byte[] record = store.getRecord(1);
        // XOR with 0x55 flips bits of the record's last byte, so the checksum check fails on the
        // next load.
        record[record.length - 1] ^= 0x55;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        restartSettings();
        // The damaged record is not loaded, and the store is left with no records at all.
        assertFalse(PropertyStore.loaded);
        // The store is opened with create set, so the count can be read even when no record is
        // left.
        RecordStore again = RecordStore.openRecordStore(PropertyStore.storeUser, true);
        assertEquals(0, again.getNumRecords());
        again.closeRecordStore();
        PropertyStore.name = "user1";
        // A fresh save puts valid settings back for later tests.
        PropertyStore.save();
    }

    @Test
    public void historyAndBookmarksSurviveRestart() {
        PropertyStore.save();
        restartSettings();
        PageStore store = PageLoader.store;
        store.addHistory("Visited", "http://example.test/a", null, null, null);
        store.saveHistory();
        store.addFavorite("Mark", "http://example.test/b", null, null);
        store.saveFavorites();
        // A new PageStore reads history and bookmarks back from their stores, as a restart would.
        PageStore reloaded = new PageStore();
        // The entry just added is expected first in history.
        assertEquals("http://example.test/a", ((ContentItem) reloaded.history.elementAt(0)).url);
        boolean found = false;
        // Other bookmarks may already be stored, so the one added is searched for instead of read
        // at a fixed place.
        for (int i = 0; i < reloaded.favorites.size(); i++) {
            found |= "Mark".equals(((ContentItem) reloaded.favorites.elementAt(i)).title);
        }
        assertTrue(found);
    }

    private static boolean shows(final String title) throws InterruptedException {
        // Waits up to 30 seconds for the shown page to carry the given title.
        return Host.waitFor(() -> Host.page() != null && title.equals(Host.page().getTitle()), 30000);
    }

    /** Opens a test page once the handshake has given a user id. */
    private static void open(String path, String title) throws InterruptedException {
        // The user id must be neither null nor the text "null", and no transfer may be running,
        // before a page is opened.
        assertTrue(Host.waitFor(() -> THJava.instance.userId != null && !"null".equals(THJava.instance.userId)
                && !HttpTransfer.busy, 30000));
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url(path)));
        assertTrue(shows(title));
    }

    @Test
    public void savedPageIsWrittenAndOpensAgain() throws Exception {
        final int tab = THJava.currentTab;
        open("/web/page2.html", "Second page");
        // The folder e/saved is made on the host so that both the file task and the saved-page
        // list point at a folder that exists.
        new File(System.getProperty("user.home") + "/.microemulator/filesystem/e/saved").mkdirs();
        FileTask.setPath("/e/saved/");
        PageStore.savePath = "/e/saved/";
        final int before = PageStore.savedPages.size();
        FileTask.names[tab] = "Kept";
        // Each saved page adds three entries to savedPages: the name first and the file path
        // second.
        FileTask.stopTransfer(tab);
        assertTrue(Host.waitFor(() -> PageStore.savedPages.size() == before + 3, 30000));
        assertEquals("Kept", PageStore.savedPages.elementAt(before));
        String file = (String) PageStore.savedPages.elementAt(before + 1);
        assertTrue(file, file.startsWith("/e/saved/") && file.endsWith(".blt"));
        byte[] data = Files.readAllBytes(new File(System.getProperty("user.home") + "/.microemulator/filesystem" + file).toPath());
        // The file's first byte must be 25 and the file must hold more than the three bytes
        // checked here.
        assertEquals(25, data[0]);
        assertTrue(data.length > 3);
        open("/web/index.html", "Test index");
        byte level = PropertyStore.zoom;
        // The zoom is set to a level other than the page's stored one: if data[1] is 2 it becomes
        // 3, otherwise 2, so the check after opening cannot pass by chance.
        PropertyStore.zoom = (byte) (data[1] == 2 ? 3 : 2);
        byte own = PropertyStore.zoom;
        // Pages are kept in triples, so dividing the name's place by 3 gives the page's number in
        // the list.
        FileTask.selected = before / 3;
        FileTask.setPath(file);
        new FileTask(2, (byte) 0, tab).run();
        assertTrue(shows("Second page"));
        // Opening the saved page switches the zoom to the level stored in its second byte.
        assertEquals(data[1], PropertyStore.zoom);
        // an address typed on the saved page's tab brings the user's own font level back
        THJava.openInput(tab, 0x100, 0);
        TextInput.current.setValue(Host.web.url("/web/index.html"));
        // the canvas drops keys while a reply is still laid out (GameCanvas.mode bit 1)
        assertTrue(Host.waitFor(() -> GameCanvas.mode == 0, 30000));
        Host.key(-5);
        assertTrue(shows("Test index"));
        // Loading a typed address on that tab puts back the zoom set before the saved page was
        // opened.
        assertEquals(own, PropertyStore.zoom);
        // The zoom the test started with is restored for later tests.
        PropertyStore.zoom = level;
    }

    @Test
    public void formFileIsUploadedAndSent() throws Exception {
        final int tab = THJava.currentTab;
        open("/web/form.html", "Form page");
        Files.write(root("up.txt").toPath(), "file body".getBytes("ISO-8859-1"));
        // The button stands in for the form's file field; the file task writes the chosen path
        // into its text.
        TextButton button = new TextButton(0, 0, 40, 20, Codec.encode("Browse"), null, 0);
        FileTask.view = button;
        FileTask.setPath("/c/up.txt");
        new FileTask(2, (byte) 1, tab).run();
        // The path shown is relative to the root, "/up.txt" for "/c/up.txt".
        assertEquals("/up.txt", Codec.decode(button.textData));
        // The form is sent (tag SU) until the echo carries the file: the upload may still be on
        // its way when the first one goes.
        boolean sent = false;
        // Up to 10 sends, each waiting 3 seconds for the echo server to report the body.
        for (int i = 0; i < 10 && !sent; i++) {
            THJava.send(tab, "<SU 1>\r\n");
            sent = Host.waitFor(() -> "/echo".equals(Host.web.lastPath)
                    && new String(Host.web.lastBody, "ISO-8859-1").contains("file body"), 3000);
        }
        assertTrue(sent);
        // The multipart part names only the file, not its folder.
        assertTrue(new String(Host.web.lastBody, "ISO-8859-1").contains("filename=\"up.txt\""));
    }

    @Test
    public void historyKeepsOneEntryPerUrl() {
        PageStore store = PageLoader.store;
        store.addHistory("One", "http://example.test/same", null, null, null);
        // A second entry with the same address replaces the first rather than adding one.
        store.addHistory("Two", "http://example.test/same", null, null, null);
        int count = 0;
        for (int i = 0; i < store.history.size(); i++) {
            count += "http://example.test/same".equals(((ContentItem) store.history.elementAt(i)).url) ? 1 : 0;
        }
        assertEquals(1, count);
        // The entry that replaces comes first and carries the new title.
        assertEquals("Two", ((ContentItem) store.history.elementAt(0)).title);
    }

    @Test
    public void bookmarksExportAndImport() throws Exception {
        PageStore store = PageLoader.store;
        // The list is cleared so the export holds just the one bookmark.
        store.favorites.removeAllElements();
        store.addFavorite("Exported", "http://example.test/x", null, null);
        File file = root("marks.bff");
        // The file is deleted first, so its existence afterwards proves this export wrote it.
        file.delete();
        FileTask.setPath("/c/");
        FileTask export = new FileTask(8, (byte) 3, 0);
        export.fileName = "marks.bff";
        export.run();
        assertTrue(file.exists());
        byte[] data = Files.readAllBytes(file.toPath());
        // An exported file starts with the four bytes "%bff", read as ISO-8859-1.
        assertEquals("%bff", new String(data, 0, 4, "ISO-8859-1"));
        // The bookmarks are cleared again, so whatever is found afterwards came from the import.
        store.favorites.removeAllElements();
        // the open Bookmarks list shows what is imported
        BookmarkListScreen.show(1, THJava.currentTab);
        FileTask.setPath("/c/marks.bff");
        new FileTask(2, (byte) 4, 0).run();
        assertEquals(1, store.favorites.size());
        assertEquals(1, BookmarkListScreen.current.rows.size());
        assertEquals("http://example.test/x", ((ContentItem) store.favorites.elementAt(0)).url);
    }

    @Test
    public void importRejectsFileWithoutMagic() throws Exception {
        File file = root("bad.bff");
        // A file that begins with "nope" lacks the magic, so the import must add nothing.
        Files.write(file.toPath(), "nope".getBytes("ISO-8859-1"));
        PageStore store = PageLoader.store;
        int before = store.favorites.size();
        FileTask.setPath("/c/bad.bff");
        new FileTask(2, (byte) 4, 0).run();
        assertEquals(before, store.favorites.size());
    }

    /** The file browser opened while a download writes: the download still ends complete. */
    @Test
    public void downloadEndsCompleteWhenAnotherFileTaskStartsMeanwhile() throws Exception {
        root("mid.bin").delete();
        FileTask.setPath("/c/");
        FileTask task = new FileTask(6, (byte) 2, 0);
        FileTask.tasks.addElement(task);
        // A stream of 3000 zero bytes that creates a new FileTask when half of it has been read,
        // while writeFile is still copying.
        java.io.InputStream in = new java.io.ByteArrayInputStream(new byte[3000]) {
            public synchronized int read() {
                if (pos == 1500) {
                    new FileTask(0, (byte) 0, 0);
                }
                return super.read();
            }
        };
        // The total of 3000 is given up front; the task must end in state 3 with every byte on
        // disk.
        FileTask.writeFile((byte) 2, in, "/c/mid.bin", 3000, null, task, 0, false);
        assertEquals(3, task.state);
        assertEquals(3000, root("mid.bin").length());
        // The task is taken off the shared list so it does not show up in later tests.
        FileTask.tasks.removeElement(task);
    }

    @Test
    public void downloadOfExistingNameGetsNumberedCopy() throws Exception {
        Files.write(root("file.txt").toPath(), new byte[] {1});
        File copy = root("file-1.txt");
        // The copy is deleted first, so its existence afterwards proves this download wrote it.
        copy.delete();
        PageLoader.downloadUrl = Host.web.url("/download/file.txt");
        FileTask.setPath("/c/");
        FileTask task = new FileTask(6, (byte) 2, 0);
        FileTask.tasks.addElement(task);
        task.run();
        // An existing file.txt makes the download choose file-1.txt: the number goes before the
        // extension.
        assertEquals("file-1.txt", task.fileName);
        assertTrue(copy.exists());
        FileTask.tasks.removeElement(task);
    }

    @Test
    public void restoredDownloadResumesWithRange() throws Exception {
        resume(Host.web.url("/download/big.bin"));
    }

    /** A server that ignores the Range header sends the whole file again, which replaces the part. */
    @Test
    public void restoredDownloadFromServerWithoutRangesIsWholeAgain() throws Exception {
        resume(Host.web.url("/download/big.bin?whole"));
    }

    /** A download paused at 40000 bytes, restored from the task store and resumed from url. */
    private static void resume(String url) throws Exception {
        byte[] big = WebServer.bigFile();
        // The part on disk holds the first 40000 bytes of the big file, matching the offset in the
        // task record.
        Files.write(root("big.bin").toPath(), java.util.Arrays.copyOf(big, 40000));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // The fields are written in the order loadTasks reads them: folder, name, size text,
        // address, two bytes and the offset reached.
        out.writeUTF("/c/");
        out.writeUTF("big.bin");
        out.writeUTF(ByteCodec.formatSize(big.length, false));
        out.writeUTF(url);
        out.writeByte(0);
        out.writeByte(6);
        out.writeLong(40000);
        RecordStore store = RecordStore.openRecordStore("dnld_store", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        FileTask.tasks.removeAllElements();
        FileTask.loadTasks();
        FileTask task = (FileTask) FileTask.tasks.elementAt(0);
        // A loaded task comes back in state 1; state 2 is set so that run carries on with the
        // download.
        assertEquals(1, task.state);
        task.state = 2;
        task.run();
        assertEquals(3, task.state);
        // Whether the server answers the range or sends the whole file, the result must equal the
        // full file byte for byte.
        assertArrayEquals(big, Files.readAllBytes(root("big.bin").toPath()));
        FileTask.tasks.removeAllElements();
    }

    @Test
    public void downloadsListSurvivesRestartPaused() {
        FileTask.tasks.removeAllElements();
        FileTask fresh = new FileTask(6, (byte) 2, 0);
        FileTask.tasks.addElement(fresh);
        FileTask later = new FileTask(6, (byte) 2, 0);
        later.fileName = "later.bin";
        FileTask.tasks.addElement(later);
        // Saving twice must not double the entries: two tasks are saved and two come back.
        FileTask.saveTasks();
        FileTask.saveTasks();
        FileTask.tasks.removeAllElements();
        FileTask.loadTasks();
        assertEquals(2, FileTask.tasks.size());
        // in the order they were saved
        assertEquals("later.bin", ((FileTask) FileTask.tasks.elementAt(1)).fileName);
        FileTask loaded = (FileTask) FileTask.tasks.elementAt(0);
        // A loaded task is in state 1 and has no total text until it runs again.
        assertEquals(1, loaded.state);
        assertNull(loaded.totalText);
        FileTask.tasks.removeAllElements();
    }

    @Test
    public void makeFolderAndDeleteFile() throws Exception {
        FileTask.setPath("/c/");
        // Type 3 makes the named folder under the path set just before.
        FileTask mkdir = new FileTask(3, (byte) 0, 0);
        mkdir.folder = "made";
        mkdir.run();
        assertTrue(root("made").isDirectory());
        Files.write(root("gone.txt").toPath(), new byte[] {1, 2});
        FileTask.setPath("/c/gone.txt");
        // Type 4 deletes the file the path points at.
        new FileTask(4, (byte) 1, 0).run();
        assertFalse(root("gone.txt").exists());
    }

    @Test
    public void savedPageFilesInFolderAreAdded() throws Exception {
        // A three-byte file with the ending .blt is enough for the folder scan to list it as a
        // saved page.
        Files.write(root("page1.blt").toPath(), new byte[] {25, 1, 0});
        FileTask.setPath("/c/");
        FileTask.listed = true;
        BookmarkListScreen.show(2, THJava.currentTab);
        new FileTask(1, (byte) 0, 0).run();
        Vector pages = PageStore.savedPages;
        // The shown list has one row per triple in savedPages.
        assertEquals(pages.size() / 3, BookmarkListScreen.current.rows.size());
        int at = pages.indexOf("/c/page1.blt");
        assertTrue(at >= 1);
        // The file's name sits just before its path in the list.
        assertEquals("page1.blt", pages.elementAt(at - 1));
        // Scanning a folder also makes it the save path.
        assertEquals("/c/", PageStore.savePath);
    }

    @Test
    public void savedPagesOfAStoreBeforeVersion3Load() throws Exception {
        // The current list is copied so it can be put back after the old-format store has replaced
        // it.
        Vector kept = new Vector();
        for (int i = 0; i < PageStore.savedPages.size(); i++) {
            kept.addElement(PageStore.savedPages.elementAt(i));
        }
        String path = PageStore.savePath;
        try {
            // The store may not exist yet; any error from deleting it is ignored.
            RecordStore.deleteRecordStore("Save Page");
        } catch (Exception e) {
        }
        // no format header: the save path, then name and file of each page
        RecordStore store = RecordStore.openRecordStore("Save Page", true);
        byte[][] records = {"/c/old/".getBytes(), Codec.encode("Old"), Codec.encode("/c/old/1.blt")};
        for (int i = 0; i < records.length; i++) {
            store.addRecord(records[i], 0, records[i].length);
        }
        store.closeRecordStore();
        int version = PropertyStore.version;
        // With the version set to 2 for the constructor only, PageStore reads the layout without a
        // header.
        PropertyStore.version = 2;
        new PageStore();
        PropertyStore.version = version;
        assertEquals("/c/old/", PageStore.savePath);
        // The old records give the save path and one page, which makes three entries in the list.
        assertEquals(3, PageStore.savedPages.size());
        assertEquals("Old", PageStore.savedPages.elementAt(0));
        assertEquals("/c/old/1.blt", PageStore.savedPages.elementAt(1));
        PageStore.savePath = path;
        PageStore.savedPages = kept;
        // The kept list is written back in the current format, then reloaded; the statics are
        // assigned again after the constructor reads the store.
        PageStore.saveSavedPages();
        new PageStore();
        PageStore.savePath = path;
        PageStore.savedPages = kept;
    }

    @Test
    public void savedPageTableRoundTrip() {
        byte[][][] table = new byte[][][] {{{1, 2}, {3}}, {{4}, null}};
        // The table goes through encodeTable and decodeTable and comes back with the same
        // contents.
        byte[][][] back = FileTask.decodeTable(FileTask.encodeTable(table));
        assertArrayEquals(table[0][0], back[0][0]);
        assertArrayEquals(table[1][0], back[1][0]);
        // A null cell comes back as null, and a null table encodes to something that decodes to
        // null.
        assertNull(back[1][1]);
        assertNull(FileTask.decodeTable(FileTask.encodeTable(null)));
    }

    @Test
    public void bundledKeyMapReadsThroughVarints() throws Exception {
        java.io.InputStream in = StorageTest.class.getResourceAsStream("/res/mapping/keyMap_0.dat");
        // The first two values are read and not checked; the third is the number of keys.
        PageLoader.readVarIntStream(in);
        PageLoader.readVarIntStream(in);
        int keys = PageLoader.readVarIntStream(in);
        java.util.Hashtable map = new java.util.Hashtable();
        for (int i = 0; i < keys; i++) {
            int code = PageLoader.readVarIntStream(in);
            StringBuffer chars = new StringBuffer();
            // Each key holds its code, then a count and that many character values.
            for (int n = PageLoader.readVarIntStream(in); n > 0; n--) {
                chars.append((char) PageLoader.readVarIntStream(in));
            }
            map.put(new Integer(code), chars.toString());
        }
        // The end of the stream straight after the last key shows every byte was read by this
        // layout.
        assertEquals(-1, in.read());
        assertEquals("abc2", map.get(new Integer('2')));
        assertEquals(" 0\u2386", map.get(new Integer('0')));
    }

    @Test
    public void downloadNameComesFromHeaderOrUrl() {
        // Quotes are stripped and %20 becomes a space.
        assertEquals("a b.zip", FileTask.sanitizeName("\"a%20b.zip\""));
        PageLoader.downloadUrl = "http://example.test/dir/report.pdf?x=1";
        // With no header, the name is the last segment of downloadUrl's path, without the query.
        assertEquals("report.pdf", FileTask.sanitizeName(null));
        // A slash inside the name becomes an underscore.
        assertEquals("x_y", FileTask.sanitizeName("x/y"));
    }
}
