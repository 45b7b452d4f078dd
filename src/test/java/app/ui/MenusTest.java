/*
 * Opens the options menu, dialog boxes and option lists in the running MIDlet through key codes,
 * taps and direct THJava.runAction calls, and checks the soft-key actions, overlays and cursors
 * they leave. Some tests build menu records byte by byte for MenuStore; others go through the
 * gateway, tapping the start page's Help link to get its action list and reading back the checks
 * and language packs the gateway keeps. setUp waits for a drawn page and then runs tearDown, so
 * each test starts with no overlay, menu panel or list screen, whatever an earlier test left.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The options menu, dialog boxes, lists and server menus, driven through the running MIDlet. */
public class MenusTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        // Taps are dropped while the start page is being drawn.
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Host.title() != null && !Host.canvas().busy && !Host.canvas().drawing;
            }
        }, 20000));
        // Runs the cleanup before the test too, clearing what an earlier test class or a failed
        // test left open.
        tearDown();
    }

    @After
    public void tearDown() {
        // Overlays stack (see nestedBoxesCloseInnerFirst): leave drops the top one and makes the
        // next current, so the loop runs until none is left.
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        if (SoftKeyBar.activePanel != null) {
            THJava.closeMainMenu();
        }
        if (BookmarkListScreen.shown()) {
            // A menu row may have opened the list screen (bookmarks, history).
            THJava.instance.runAction(tab(), 2);
        }
    }

    private static int tab() {
        return THJava.currentTab;
    }

    @Test
    public void optionsKeyOpensMenuAndRightKeyClosesIt() throws Exception {
        // The soft keys send whatever action the bar holds, so these checks show the bar swapping
        // its set when the menu opens and restoring 164 when it closes.
        assertEquals(164, SoftKeyBar.instance.getAction(0));
        Host.key(SoftKeyBar.leftSoftKey);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return SoftKeyBar.activePanel != null;
            }
        }, 2000));
        assertEquals(101, SoftKeyBar.instance.getAction(0));
        assertEquals(127, SoftKeyBar.instance.getAction(1));
        Host.key(SoftKeyBar.rightSoftKey);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return SoftKeyBar.activePanel == null;
            }
        }, 2000));
        assertEquals(164, SoftKeyBar.instance.getAction(0));
    }

    @Test
    public void tapOnRightKeyClosesTheMenu() throws Exception {
        THJava.instance.runAction(tab(), 164);
        assertNotNull(SoftKeyBar.activePanel);
        // The tap lands in the right soft key's area, 2 pixels in from the right edge and 2 below
        // the bar's base line.
        Host.tap(SoftKeyBar.screenWidth - 2, SoftKeyBar.barBaseY + 2);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return SoftKeyBar.activePanel == null;
            }
        }, 2000));
    }

    @Test
    public void menuRowRunsItsActionThroughTheDispatcher() {
        // A menu row built with action 164 and given key code 8 runs that action through the same
        // dispatcher as runAction, opening the menu with no key event at all.
        new ListItem(164, new ByteText("b"), ' ', null, null, null, false, 0).onKey(8);
        assertNotNull(SoftKeyBar.activePanel);
        assertEquals(127, SoftKeyBar.instance.getAction(1));
    }

    @Test
    public void pressOnAPaintedRowSelectsItAndReleaseRunsIt() {
        THJava.instance.runAction(tab(), 164);
        OptionMenu menu = SoftKeyBar.activePanel;
        // Painting the bar offscreen lays out the rows; y then walks up from the row above the bar
        // until a press lands with the cursor on row 2, and y > 0 ends the search at the top if
        // none does.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(SoftKeyBar.screenWidth, SoftKeyBar.barBaseY + SoftKeyBar.barHeight);
        SoftKeyBar.instance.paint(image.getGraphics());
        int y = SoftKeyBar.barY - 1;
        while (y > 0 && !(menu.pointerPressed(10, y) && menu.cursor == 2)) {
            y--;
        }
        assertEquals(2, menu.cursor);
        // A press below barY hits no menu row, and the call returns false.
        assertFalse(menu.pointerPressed(10, SoftKeyBar.barY + 1));
        // Row 2 (stop or reload) runs on release over the pressed row.
        assertTrue(menu.pointerEvent(10, y, false));
        // Both calls report the event as handled; after the second, the active panel is no longer
        // this menu, since row 2's action has run.
        assertTrue(menu.pointerEvent(10, y, true));
        assertTrue(SoftKeyBar.activePanel != menu);
    }

    @Test
    public void boxWithLongWordsPaints() {
        // Forty copies of a 37-letter word with no spaces force lines to break inside words; the
        // box's height must still end at or above barBaseY, and key -2 is still taken by the box.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("averyveryverylongwordwithoutanyspaces ");
        }
        text.append("\n\nend\n");
        Dialog2 box = Dialog2.show(new ByteText("t"), new ByteText(text.toString()), 1, 0, 0, tab());
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        box.paint(image.getGraphics());
        assertTrue(box.getHeight() <= SoftKeyBar.barBaseY);
        assertTrue(box.handleKey(-2, false));
        box.leave();
    }

    @Test
    public void menuCursorWrapsBothWays() {
        THJava.instance.runAction(tab(), 164);
        OptionMenu menu = SoftKeyBar.activePanel;
        assertNotNull(menu);
        assertEquals(0, menu.cursor);
        // Key 1 from row 0 wraps to the last row and key 6 from there wraps back to 0; key 99 is
        // no menu key and returns false.
        assertTrue(menu.handleKey(1));
        assertEquals(menu.last, menu.cursor);
        assertTrue(menu.handleKey(6));
        assertEquals(0, menu.cursor);
        assertFalse(menu.handleKey(99));
    }

    @Test
    public void confirmBoxRunsNoActionOnCancelAndGivesKeysBack() {
        int left = SoftKeyBar.instance.getAction(0);
        Dialog2 box = Dialog2.show(new ByteText("t"), new ByteText("text"), 3, 0, 0, tab());
        assertSame(box, Dialog2.current);
        assertSame(box, GameCanvas.activeOverlay);
        // Running the box's own id as the action is the cancel path: it clears the current box and
        // the overlay and puts back the left soft key's earlier action.
        THJava.instance.runAction(tab(), box.getId());
        assertNull(Dialog2.current);
        assertNull(GameCanvas.activeOverlay);
        assertEquals(left, SoftKeyBar.instance.getAction(0));
    }

    @Test
    public void nestedBoxesCloseInnerFirst() {
        Dialog2 outer = Dialog2.show(new ByteText("a"), new ByteText("1"), 1, 0, 0, tab());
        Dialog2 inner = Dialog2.show(new ByteText("b"), new ByteText("2"), 1, 0, 0, tab());
        assertSame(inner, Dialog2.current);
        inner.leave();
        assertSame(outer, Dialog2.current);
        assertSame(outer, GameCanvas.activeOverlay);
        outer.leave();
        assertNull(Dialog2.current);
    }

    @Test
    public void downloadBoxOpenButtonGetsOpenAction() {
        Dialog2 box = Dialog2.showDialog(new ByteText("d"), new ByteText("x"), new ByteText("Stop"), Strings.get(20), 145, tab());
        // setLabel changes only the label id; setButtons with THJava.openLabel then makes the
        // box's id 33, the label just set, in place of the 145 it was built with.
        box.setLabel(33);
        assertEquals(33, box.getLabelId());
        assertEquals(145, box.getId());
        box.setButtons(THJava.openLabel, Strings.get(92));
        assertEquals(33, box.getId());
        box.leave();
    }

    @Test
    public void downloadBoxPaintsWhileItsTextChanges() {
        final Dialog2 box = Dialog2.showDialog(new ByteText("d"), new ByteText("x"), new ByteText("Stop"), Strings.get(20), 145, tab());
        // the download's thread sets the text while the box is drawn
        box.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics(), null) {
            // Each rectangle the box draws changes its text in the middle of the paint, as a
            // download thread can; the test passes when paint finishes without throwing.
            public void drawRect(int x, int y, int width, int height) {
                box.setText(new ByteText("y"), false);
            }
        });
        box.leave();
    }

    @Test
    public void pageInfoOpensABox() throws Exception {
        // Gateway name and address are set before action 7; the wait lets the page's own request
        // end, and any overlay that came up meanwhile is closed so the box from action 7 is the
        // only one.
        HttpTransfer.gatewayName = Codec.encode("gw");
        HttpTransfer.gatewayAddress = Codec.encode("127.0.0.1");
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return PageLoader.currentPage != null && PageLoader.currentPage.location != null
                        && HttpTransfer.activeConns[tab()] == null;
            }
        }, 10000));
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        THJava.instance.runAction(tab(), 7);
        assertSame(Dialog2.current, GameCanvas.activeOverlay);
        assertEquals(17, Dialog2.current.getId());
    }

    @Test
    public void checklistBackLeavesTheList() {
        // Built with a title, the list carries label 42 and puts 117 on the left soft key once
        // onShow makes it the overlay; action 2 then leaves it.
        OptionList list = new OptionList(new ByteText[] {new ByteText("A"), new ByteText("B")}, new ByteText("C"), tab());
        list.onShow();
        assertSame(list, GameCanvas.activeOverlay);
        assertEquals(42, list.getLabelId());
        assertEquals(117, SoftKeyBar.instance.getAction(0));
        THJava.instance.runAction(tab(), 2);
        assertNull(GameCanvas.activeOverlay);
    }

    @Test
    public void phoneListSecondRowOpensTheMessageComposer() {
        assertTrue(THJava.smsEnabled);
        // Built with label id 38 and the number as context; one -2 key moves to the second row and
        // 117 chooses it, which closes the list and opens the composer with the context as
        // recipient, closed again by commandAction with nulls.
        OptionList list = new OptionList(new ByteText[] {new ByteText("tel:123"), new ByteText("sms:123")}, 38, tab());
        list.context = "123";
        list.onShow();
        list.handleKey(-2, false);
        list.onItemSelected(117);
        assertNull(GameCanvas.activeOverlay);
        assertNotNull(Dialog.current);
        assertEquals("123", Dialog.current.recipient);
        Dialog.current.commandAction(null, null);
        assertNull(Dialog.current);
    }

    @Test
    public void listOpenedOnItsLastItemShowsIt() throws Exception {
        ByteText[] items = new ByteText[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ByteText("item " + i);
        }
        // Opened on item 39 of 40, the list scrolls so scrollTop plus visibleRows is 40 and the
        // last item is the bottom visible row; with 8 visible rows scrollTop would be 32.
        OptionList list = new OptionList(items, new ByteText("T"), 39, 0, tab());
        java.lang.reflect.Field top = OptionList.class.getDeclaredField("scrollTop");
        java.lang.reflect.Field rows = OptionList.class.getDeclaredField("visibleRows");
        top.setAccessible(true);
        rows.setAccessible(true);
        assertEquals(40, top.getInt(list) + rows.getInt(list));
    }

    @Test
    public void savePasswordWithoutFormClearsBusy() {
        // With no pending widget, action 161 has nothing to save but must still clear the busy
        // flag set here, or later input waits on it.
        THJava.pendingWidget = null;
        HttpTransfer.busy = true;
        THJava.instance.runAction(tab(), 161);
        assertFalse(HttpTransfer.busy);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        // Writes one byte, the value with bit 7 set; the records below only use values under 128.
        out.write(value | 128);
    }

    /**
     * Length-prefixed text: the encoded byte count through varint, then the bytes themselves.
     */
    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = Codec.encode(s);
        varint(out, b.length);
        out.write(b, 0, b.length);
    }

    @Test
    public void menuRecordVersionIsUnsignedAndMenusFillTheMenu() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four header bytes, the last 0x80, form the version; reading it as 128 and not -128 is
        // what the first assertion checks. The rest is one menu with two text pairs, and its row
        // ends up with a sub-menu.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0x80);
        varint(out, 1);
        varint(out, 2);
        text(out, "News");
        text(out, "news.example");
        varint(out, 7);
        varint(out, 1);
        text(out, "Top");
        text(out, "news.example/top");
        varint(out, 8);
        MenuStore.syncRecord(out.toByteArray(), false);
        assertEquals(128, MenuStore.version);
        assertEquals(1, MenuStore.count);
        OptionMenu root = new OptionMenu(1, 0, 100, false);
        // populateMenu adds the rows of menu 0 to root and returns how many it added.
        assertEquals(1, MenuStore.populateMenu(root, 0));
        assertNotNull(root.selectedItem().subMenu);
    }

    @Test
    public void cutMenuRecordDoesNotBreakTheMenu() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Version 1, then a first value of 2 but data that stops after the second entry's opening
        // values: syncRecord must keep the one complete menu without throwing, and that menu still
        // fills a row.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        varint(out, 2);
        varint(out, 1);
        text(out, "One");
        text(out, "one.example");
        varint(out, 3);
        varint(out, 1);
        MenuStore.syncRecord(out.toByteArray(), false);
        assertEquals(1, MenuStore.count);
        OptionMenu root = new OptionMenu(2, 0, 100, false);
        assertEquals(1, MenuStore.populateMenu(root, 0));
        assertNotNull(root.selectedItem());
    }

    private static String pageText() {
        // Joins the trimmed text of each TextItem on the shown page, each after a space, so
        // contains checks can span items.
        StringBuffer text = new StringBuffer();
        java.util.Vector all = Host.page().head.elements;
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof TextItem) {
                text.append(' ').append(Codec.decode(((TextItem) all.elementAt(i)).chars).trim());
            }
        }
        return text.toString();
    }

    private static OptionList shownList(final int type) throws InterruptedException {
        // Gateway replies come back later, so this waits for the overlay to be an OptionList with
        // the given label id.
        assertTrue(Host.waitFor(() -> GameCanvas.activeOverlay instanceof OptionList
                && ((OptionList) GameCanvas.activeOverlay).getLabelId() == type, 15000));
        return (OptionList) GameCanvas.activeOverlay;
    }

    /** The start page's Help link, tapped as the canvas passes a tap to the page. */
    private static OptionList openActionList() throws Exception {
        assertTrue(Host.idle());
        final Surface before = Host.page();
        // Waiting for a different Surface titled Start keeps the old page, possibly also titled
        // Start, from matching.
        THJava.showStartPage();
        assertTrue(Host.waitFor(() -> Host.page() != before && "Start".equals(Host.page().getTitle()), 20000));
        assertTrue(Host.idle());
        java.util.Vector all = Host.page().head.elements;
        TextItem link = null;
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof TextItem && "Help".equals(Codec.decode(((TextItem) all.elementAt(i)).chars).trim())) {
                link = (TextItem) all.elementAt(i);
            }
        }
        assertNotNull(link);
        // The link's width is set from the page font's measure of its text, so the midpoint used
        // for the tap falls on the text.
        link.setWidth(PageLoader.pageFont.stringWidth(link.chars));
        ErrorCallback head = Host.page().head;
        // Subtracting the frame offset turns page coordinates into those tapAt takes, as the
        // canvas would pass a tap; the action list that opens has label 19.
        Host.page().tapAt((link.left + link.right) / 2 - head.getOffsetX(), (link.top + link.bottom) / 2 - head.getOffsetY());
        return shownList(19);
    }

    /** Picks a row of the action list; the gateway's rows come back as a page or a list. */
    private static void pick(OptionList list, int row) {
        // Setting the index directly and choosing with 117 skips key navigation through the rows.
        list.selectedIndex = row;
        list.onItemSelected(117);
    }

    @Test
    public void helpLinkOpensTheActionListAndAGatewayRowShowsItsPage() throws Exception {
        OptionList list = openActionList();
        // Row 3 brings the gateway's page named help:, titled Help, whose text lists blocked
        // content, and no overlay is left.
        pick(list, 3);
        assertTrue(Host.waitFor(() -> "help:".equals(Host.page().getName()), 15000));
        assertEquals("Help", Host.page().getTitle());
        assertTrue(pageText(), pageText().contains("Blocked content"));
        assertNull(GameCanvas.activeOverlay);
    }

    @Test
    public void gatewayChecklistOkSendsTheChecksWhichTheGatewayKeeps() throws Exception {
        // Row 4 brings the gateway's checklist; fire on row 2 toggles that item and action 117
        // sends the checks. The help page fetched afterwards must list the blocked content the
        // gateway now holds, showing it kept the choice.
        pick(openActionList(), 4);
        OptionList checks = shownList(42);
        // Row 0 toggles all; row 2 is the second item (Pop-ups), unchecked here.
        checks.selectedIndex = 2;
        checks.handleKey(-5, false);
        THJava.instance.runAction(tab(), 117);
        assertNull(GameCanvas.activeOverlay);
        assertTrue(Host.idle());
        pick(openActionList(), 3);
        assertTrue(Host.waitFor(() -> "help:".equals(Host.page().getName()), 15000));
        // Runs of whitespace are collapsed so the phrase matches across the spaces and line breaks
        // between joined items.
        assertTrue(pageText(), pageText().replaceAll("\\s+", " ").contains("Blocked content: Images, Scripts"));
    }

    private static String[] rows(OptionList list) throws Exception {
        // The list's items array is private, so it is read by reflection and turned into strings.
        java.lang.reflect.Field f = OptionList.class.getDeclaredField("items");
        f.setAccessible(true);
        ByteText[] items = (ByteText[]) f.get(list);
        String[] rows = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            rows[i] = items[i].toString();
        }
        return rows;
    }

    private static int row(OptionList list, String label) throws Exception {
        String[] rows = rows(list);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].equals(label)) {
                return i;
            }
        }
        throw new AssertionError(label + " not in " + java.util.Arrays.asList(rows));
    }

    /** Back to the browser's own texts: English from the language list (the gateway sends an empty table). */
    private static void chooseEnglish() throws Exception {
        // Action 240 opens the language list with label 27; choosing English is done once string
        // 19 reads Options and the request has ended, so later tests start idle.
        THJava.instance.runAction(tab(), 240);
        OptionList list = shownList(27);
        pick(list, row(list, "English"));
        assertTrue(Host.waitFor(() -> "Options".equals(Strings.get(19).toString()), 15000));
        assertTrue(Host.idle());
    }

    @Test
    public void packListShowsTheGatewaysPacksAndChoosingOneInstallsIt() throws Exception {
        assertTrue(Host.idle());
        // Action 241 opens the gateway's pack list with label 25, which must offer at least
        // English and Deutsch.
        THJava.instance.runAction(tab(), 241);
        OptionList packs = shownList(25);
        assertTrue(java.util.Arrays.asList(rows(packs)).toString(), java.util.Arrays.asList(rows(packs)).containsAll(java.util.Arrays.asList("English", "Deutsch")));
        try {
            // Choosing Deutsch installs it: string 19 turns into Optionen and the language becomes
            // 2. finally goes back to English whatever happens, since the texts and language are
            // shared by later tests.
            pick(packs, row(packs, "Deutsch"));
            assertTrue(Host.waitFor(() -> "Optionen".equals(Strings.get(19).toString()), 15000));
            assertEquals(2, Strings.language);
        } finally {
            chooseEnglish();
        }
    }

    @Test
    public void chosenLanguageIsKeptAndTheNextHandshakeNamesIt() throws Exception {
        assertTrue(Host.idle());
        THJava.instance.runAction(tab(), 240);
        OptionList languages = shownList(27);
        try {
            pick(languages, row(languages, "Deutsch"));
            assertTrue(Host.waitFor(() -> "Sprache".equals(Strings.get(407).toString()), 15000));
            assertEquals(2, Strings.language);
            assertTrue(Host.idle());
            // as after a restart: the settings read again, English texts, a new handshake
            PropertyStore.language = 0;
            PropertyStore.loaded = false;
            PropertyStore.loadSettings();
            assertEquals(2, PropertyStore.language);
            Strings.load(new byte[0]);
            THJava.instance.restartConnection();
            assertTrue(Host.waitFor(() -> "Sprache".equals(Strings.get(407).toString()), 15000));
            // and the rest it held back for <EU> (<MA …>, <FS …>, …) has gone too
            assertTrue(Host.waitFor(() -> THJava.savedEuPayload == null, 15000));
        } finally {
            assertTrue(Host.idle());
            chooseEnglish();
        }
    }
}
