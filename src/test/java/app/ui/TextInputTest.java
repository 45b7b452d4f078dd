/*
 * Drives text entry through the running MIDlet in the emulator: each test opens an input, sets its
 * text directly or sends key codes, and waits for the event thread to apply them. Most assertions
 * read the app's static state (THJava, TabManager.tabStates bits, TextInput.current, GameCanvas
 * overlays), so setUp waits for an idle canvas before a test and tearDown resets that state after
 * it. Bit 0x100 goes with the address box, 0x200 with form fields and the profile name, and 0x400
 * with the find bar. Full-screen editors are driven by calling their command listeners through
 * reflection, and private fields are read or set the same way.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Text entry, driven through the running MIDlet: the address box with its suggestions, web search,
 * form fields, the full-screen editor with its history and paste, find in page, the profile name
 * and the editor's prompts.
 */
public class TextInputTest {
    /**
     * The tab current at setUp; every test passes it to the input calls and reads its state bits
     * and connection.
     */
    private int tab;

    @Before
    public void setUp() throws Exception {
        Host.start();
        tab = THJava.currentTab;
        // Style 1 gives the inline TextInput that the tests type into; the history test switches
        // to 0, where openInput shows the full-screen TextBox, and tearDown puts 1 back.
        PropertyStore.inputStyle = 1;
        idle();
    }

    /** Keys are dropped while the canvas is busy or a page is still coming: waits for quiet. */
    private void idle() throws InterruptedException {
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                // Every part must hold at once: canvas shown, mode 0, no overlay, tab bits 0x4028
                // clear, no transfer busy and no connection open for this tab; up to 15 s is
                // allowed.
                return Host.canvas().isShown() && GameCanvas.mode == 0 && GameCanvas.activeOverlay == null
                        && (TabManager.tabStates[tab] & 0x4028) == 0 && !HttpTransfer.busy
                        && HttpTransfer.activeConns[tab] == null;
            }
        }, 15000);
    }

    @After
    public void tearDown() throws Exception {
        // Resets each static a test may change, so the next test starts with no input, no field,
        // find or address bit, no pick mode and no overlay.
        THJava.closeInput(-1);
        TabManager.tabStates[tab] &= ~0x700;
        PropertyStore.inputStyle = 1;
        THJava.pickMode = false;
        THJava.lastInput = "";
        // Overlays can be stacked, so leave() is called until none is left.
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
        // An editor test can leave a TextBox current; the canvas is shown again so the next setUp
        // can see it idle.
        if (Display.getDisplay(THJava.instance).getCurrent() != Host.canvas()) {
            GameCanvas.showScreen(Host.canvas());
        }
    }

    /** Keys reach the canvas on the emulator's event thread: waits until the text is as expected. */
    private static void assertTextBecomes(final String expected) throws InterruptedException {
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return TextInput.current != null && expected.equals(TextInput.current.getText());
            }
        }, 3000);
        // Asserts after the wait too, so a timeout fails showing the text that was there.
        assertEquals(expected, TextInput.current.getText());
    }

    private static void assertHolds(Host.Condition condition) throws InterruptedException {
        assertTrue(Host.waitFor(condition, 3000));
    }

    private static int key(int gameAction) {
        // Game actions map to device key codes through the canvas; digits and star are sent as
        // KEY_NUM constants directly.
        return Host.canvas().getKeyCode(gameAction);
    }

    private static boolean pageTitled(final String title) throws InterruptedException {
        // Returns instead of asserting so callers can wrap it in assertTrue.
        return Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Host.page() != null && title.equals(Host.page().getTitle());
            }
        }, 15000);
    }

    private void open(String path, String title) throws Exception {
        // the page shown before may have the same title: the new one is another Surface
        final Surface before = Host.page();
        THJava.openUrl(tab, PageLoader.buildXyTag() + HttpTransfer.wrapUrl(Host.web.url(path)));
        // Up to 30 s for a new Surface, then up to 15 s for the title, then idle so keys sent next
        // are not dropped.
        assertTrue(Host.waitFor(() -> Host.page() != before, 30000));
        assertTrue(pageTitled(title));
        idle();
    }

    /** The full-screen editor's box once it is shown. */
    private static TextBox shownBox() throws InterruptedException {
        // Gives null when no TextBox is current within 3 s; callers assert it is not null.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Display.getDisplay(THJava.instance).getCurrent() instanceof TextBox;
            }
        }, 3000);
        Displayable d = Display.getDisplay(THJava.instance).getCurrent();
        return d instanceof TextBox ? (TextBox) d : null;
    }

    /** Runs a command of a shown screen as the device would: through its command listener. */
    private static void command(Displayable d, Command c) throws Exception {
        // getDeclaredMethod finds the non-public accessor on Displayable itself, and setAccessible
        // lets the test call it.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    private static Command commandLabelled(Displayable d, String label) throws Exception {
        // Labels come from the string table, so callers pass Strings.get texts; the first command
        // with that label is returned, null if none matches.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    private static Command privateCommand(TextEditor editor, String name) throws Exception {
        // Reads a private Command field of the editor, such as primaryCommand, which no public
        // member exposes.
        Field f = TextEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(editor);
    }

    @Test
    public void typedAddressIsOpenedWithFire() throws Exception {
        THJava.openInput(tab, 0x100, 0);
        assertNotNull(TextInput.current);
        // setValue puts the whole address in at once; FIRE opens it, closes the box and clears bit
        // 0x100.
        TextInput.current.setValue(Host.web.url("/web/page2.html"));
        Host.key(key(Canvas.FIRE));
        assertTrue(pageTitled("Second page"));
        assertNull(TextInput.current);
        assertEquals(0, TabManager.tabStates[tab] & 0x100);
    }

    @Test
    public void typedLettersShowWithoutAnotherInput() throws Exception {
        THJava.openInput(tab, 0x100, 0);
        Field blink = TextInput.class.getDeclaredField("blinkInterval");
        blink.setAccessible(true);
        // 2^50 ms keeps the caret from ever blinking, so no blink redraw can show the letters: the
        // key handling alone must.
        blink.setLong(TextInput.current, 1L << 50);
        // Two different keys need no multi-tap timeout between them: 2 gives "a", 3 gives "d".
        Host.key(Canvas.KEY_NUM2);
        Host.key(Canvas.KEY_NUM3);
        assertTextBecomes("ad");
        // past the multi-tap timeout, which takes the letter's popup away
        Thread.sleep(1500);
        assertTrue(Host.screenIsCurrent());
    }

    @Test
    public void suggestionsListBookmarkOnceAndEndWithSearchRow() throws Exception {
        PageLoader.store.addFavorite("Deep", "http://www.example.org/deep/", null, null);
        PageLoader.store.addHistory("Deep", "http://example.org/deep", "", null, null);
        try {
            THJava.openInput(tab, 0x100, 0);
            TextInput.current.setValue("exa");
            assertEquals(2, TextInput.current.itemCount);
            Host.key(key(Canvas.DOWN));
            assertTextBecomes("http://www.example.org/deep/");
            // The history row is the same address without scheme, "www." and slash: not listed.
            Host.key(key(Canvas.DOWN));
            assertTextBecomes("exa");
        } finally {
            // Removes the last favourite, the one added above, and all history, so other tests see
            // no extra suggestions.
            PageLoader.store.favorites.removeElementAt(PageLoader.store.favorites.size() - 1);
            PageLoader.store.history.removeAllElements();
        }
    }

    @Test
    public void searchRowSendsTheTypedTextAsSearch() throws Exception {
        THJava.openInput(tab, 0x100, 0);
        TextInput.current.setValue("zzq");
        // One DOWN reaches the search row and FIRE sends the typed text; the test server records
        // the requested path.
        Host.key(key(Canvas.DOWN));
        Host.key(key(Canvas.FIRE));
        assertTrue(pageTitled("Results"));
        assertEquals("/search?q=zzq", Host.web.lastPath);
    }

    @Test
    public void upFromTheFirstRowCancelsTheAddressBox() throws Exception {
        THJava.openInput(tab, 0x100, 0);
        TextInput.current.setValue("abc");
        // UP on the first row, the typed text itself, closes the box and clears 0x100.
        Host.key(key(Canvas.UP));
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return TextInput.current == null;
            }
        });
        assertEquals(0, TabManager.tabStates[tab] & 0x100);
    }

    @Test
    public void formFieldTakesTheTextAndSendsIt() throws Exception {
        open("/web/form.html", "Form page");
        Container field = (Container) Host.page().fields.elementAt(0);
        // The form page's first field starts with "anna"; field data is UTF-8 bytes, hence
        // Codec.decode.
        assertEquals("anna", Codec.decode(field.data));
        THJava.editField(field, 10, 40, 100, 20, tab);
        // Mode 4 is what a form text field opens with here; the text area below gets 7.
        assertEquals(4, TextInput.current.mode);
        assertEquals("anna", TextInput.current.getText());
        // its right key cancels it, as the address box's
        assertEquals(92, SoftKeyBar.instance.getAction(1));
        TextInput.current.setValue("bob smith x");
        // FIRE writes the text back into the field's data and clears 0x200.
        Host.key(key(Canvas.FIRE));
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return TextInput.current == null;
            }
        });
        assertEquals("bob smith x", Codec.decode(field.data));
        assertEquals(0, TabManager.tabStates[tab] & 0x200);
    }

    @Test
    public void digitOnAFocusedFieldStartsTypingAfterItsText() throws Exception {
        open("/web/form.html", "Form page");
        Container field = (Container) Host.page().fields.elementAt(0);
        // Marking the field as the active layer stands for focus; a digit then starts inline
        // editing with the caret after "anna", so 2 adds "a".
        GameCanvas.activeLayer = field;
        Host.key(Canvas.KEY_NUM2);
        assertTextBecomes("annaa");
        assertEquals(4, TextInput.current.mode);
        assertTrue((TabManager.tabStates[tab] & 0x200) != 0);
    }

    @Test
    public void textAreaFireStartsANewLine() throws Exception {
        open("/web/form.html", "Form page");
        Container area = textArea();
        assertNotNull(area);
        THJava.editField(area, 10, 40, 120, 60, tab);
        assertEquals(7, TextInput.current.mode);
        TextInput.current.setValue("ab");
        // The caret stays where it was (at the start); right moves it past "a".
        Host.key(key(Canvas.RIGHT));
        // In a text area FIRE inserts a newline at the caret instead of confirming, giving "a\nb".
        Host.key(key(Canvas.FIRE));
        assertTextBecomes("a\nb");
        // confirm writes the text back and closes the input.
        TextInput.current.confirm();
        assertEquals("a\nb", Codec.decode(area.data));
        assertNull(TextInput.current);
    }

    /** The form page's text area (field type 7). */
    private static Container textArea() {
        // Keeps the last field of type 7, or null when the page has none.
        Container area = null;
        for (int i = 0; i < Host.page().fields.size(); i++) {
            Container c = (Container) Host.page().fields.elementAt(i);
            if (c.type == 7) {
                area = c;
            }
        }
        return area;
    }

    @Test
    public void textAreaEditorKeepsTextPast2048() throws Exception {
        open("/web/form.html", "Form page");
        Container area = textArea();
        THJava.editField(area, 10, 40, 120, 60, tab);
        TextEditor editor = new TextEditor(tab);
        // 600 times "word " reach 3000 characters, plus "end": 3003 in all, well past 2048.
        StringBuffer text = new StringBuffer();
        while (text.length() < 3000) {
            text.append("word ");
        }
        text.append("end");
        editor.textBox.setString(text.toString());
        // The editor is built for the field that editField just opened; OK writes its box text
        // back into that field.
        editor.commandAction(THJava.okCommand, editor.textBox);
        // the field keeps its text wrapped at tabs
        assertEquals(text.toString(), Codec.decode(area.data).replace("\t", ""));
    }

    @Test
    public void formFieldConfirmSubmitsItsForm() throws Exception {
        open("/web/form.html", "Form page");
        Container field = (Container) Host.page().fields.elementAt(0);
        THJava.editField(field, 10, 40, 100, 20, tab);
        // Ten characters: the length goes out as hex "a" (decimal "10" would be read as 16).
        TextInput.current.setValue("carl smith");
        // The OK key: the field's <tf,hexlen,text> and the form go out together.
        TextInput.current.confirm();
        // The echo page lists the submitted values; the whole ten characters must be there.
        assertTrue(pageTitled("Echo"));
        String shown = Host.page().getText();
        assertTrue(shown, shown.indexOf("name=carl smith ") >= 0);
    }

    @Test
    public void starKeyOpensTheEditorAndOkPutsTheTextBack() throws Exception {
        THJava.openInput(tab, 0x100, 0);
        TextInput.current.setValue("www.example.org");
        // Star opens the full-screen editor titled with string 59 and holding the box's text.
        Host.key(Canvas.KEY_STAR);
        TextBox box = shownBox();
        assertNotNull(box);
        assertEquals(Strings.get(59).toString(), box.getTitle());
        assertEquals("www.example.org", box.getString());
        box.setString("www.example.net");
        // OK copies the text back into the inline box, which stays open with 0x100 still set.
        command(box, THJava.okCommand);
        assertEquals("www.example.net", TextInput.current.getText());
        assertTrue((TabManager.tabStates[tab] & 0x100) != 0);
    }

    @Test
    public void historyRowPickedInTheEditorComesBackInTheAddressBox() throws Exception {
        PageLoader.store.addHistory("Old page", "http://old.example/", "", null, null);
        try {
            // Style 0 makes openInput show the TextBox directly instead of the inline box.
            PropertyStore.inputStyle = 0;
            THJava.openInput(tab, 0x100, 0);
            TextBox box = shownBox();
            assertNotNull(box);
            Command history = commandLabelled(box, Strings.get(238).toString());
            assertNotNull(history);
            command(box, history);
            assertTrue(GameCanvas.activeOverlay instanceof OptionList);
            // Picking a row of the history list brings the TextBox back holding that address and
            // turns pick mode off.
            GameCanvas.activeOverlay.onItemSelected(117);
            assertTrue(Host.waitFor(new Host.Condition() {
                public boolean holds() throws Exception {
                    Displayable d = Display.getDisplay(THJava.instance).getCurrent();
                    return d instanceof TextBox && "http://old.example/".equals(((TextBox) d).getString());
                }
            }, 3000));
            assertFalse(THJava.pickMode);
        } finally {
            PageLoader.store.history.removeAllElements();
        }
    }

    @Test
    public void pasteAppendsTheLastFindTextInTheFindEditor() throws Exception {
        // With 0x400 set the editor is the find editor, whose paste appends lastInput to the box
        // text.
        THJava.lastInput = " more";
        TabManager.tabStates[tab] |= 0x400;
        TextEditor editor = new TextEditor(tab);
        editor.textBox.setString("find");
        editor.commandAction(THJava.pasteCommand, editor.textBox);
        assertEquals("find more", editor.textBox.getString());
    }

    @Test
    public void findMarksMatchesAndStepsWithEight() throws Exception {
        open("/", "Test index");
        THJava.openInput(tab, 0x400, 1);
        THJava.inputText = "page";
        // After this action the matches are in choices with the first selected, and matchOffset is
        // where "page" starts in its lowercased text, so the search ignores case.
        THJava.instance.runAction(tab, 96);
        assertTrue(THJava.choosing);
        assertTrue(THJava.instance.choices.size() > 1);
        TextItem first = (TextItem) THJava.instance.choices.elementAt(0);
        assertEquals(1, first.selection);
        assertEquals(Codec.decode(first.chars).toLowerCase().indexOf("page"), THJava.matchOffset);
        // the bar's own thread draws the page again now and then: read it between two draws
        assertHolds(() -> marked(first));
        // 8 steps to the next match; the first loses its selection and its mark is drawn away.
        Host.key(Canvas.KEY_NUM8);
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return THJava.instance.choiceIndex == 1;
            }
        });
        assertEquals(0, first.selection);
        assertFalse("the first match is still marked", marked(first));
        // FIRE ends choosing, empties the matches and sets choiceIndex back to -1.
        Host.key(key(Canvas.FIRE));
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return !THJava.choosing && THJava.instance.choices.size() == 0;
            }
        });
        assertEquals(-1, THJava.instance.choiceIndex);
    }

    @Test
    public void rightKeyClosesTheFindBarAndTheAddressBox() throws Exception {
        open("/", "Test index");
        // As the main-menu test shows, 164 opens the menu and 242, run after closing it, opens the
        // find bar.
        THJava.instance.runAction(tab, 164);
        SoftKeyBar.setActivePanel(null);
        THJava.instance.runAction(tab, 242);
        // the match is in the page's last line, under the bar: the page goes up to show it
        THJava.inputText = "feed";
        THJava.instance.runAction(tab, 96);
        TextItem match = (TextItem) THJava.instance.choices.elementAt(0);
        // Page coordinates less the owner's offset and the canvas scroll give the match's screen
        // y, which must lie below the tab bar and at least 7 pixels above the find field.
        int y = match.top - match.owner.getOffsetY() - Host.canvas().scrollY;
        assertTrue(y >= TabBar.barHeight && y + match.getHeight() <= TextInput.current.fieldTop - 7);
        // The right soft key closes the find bar, clears the matches and scrolls back to the top,
        // on the same page.
        Host.key(SoftKeyBar.rightSoftKey);
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return TextInput.current == null && (TabManager.tabStates[tab] & 0x400) == 0;
            }
        });
        assertEquals(0, THJava.instance.choices.size());
        assertEquals(0, Host.canvas().scrollY);
        assertEquals("Test index", Host.title());
        // Options > Address: the right key closes the box, and only the box (Back would leave the page)
        THJava.instance.runAction(tab, 164);
        SoftKeyBar.setActivePanel(null);
        THJava.instance.runAction(tab, 3);
        Host.key(SoftKeyBar.rightSoftKey);
        assertHolds(() -> TextInput.current == null && (TabManager.tabStates[tab] & 0x100) == 0);
        assertEquals("Test index", Host.title());
        // Opening the box again and firing still loads a page, so closing it left no state behind.
        THJava.openInput(tab, 0x100, 0);
        TextInput.current.setValue(Host.web.url("/web/page2.html"));
        Host.key(key(Canvas.FIRE));
        assertTrue(pageTitled("Second page"));
    }

    @Test
    public void findRowOfTheMainMenuOpensTheFindBar() throws Exception {
        open("/", "Test index");
        THJava.instance.runAction(tab, 164);
        assertNotNull(SoftKeyBar.activePanel);
        // a chosen row closes the menu, then runs its action
        SoftKeyBar.setActivePanel(null);
        THJava.instance.runAction(tab, 242);
        assertNotNull(TextInput.current);
        assertTrue((TabManager.tabStates[tab] & 0x400) != 0);
        assertEquals("", TextInput.current.getText());
        // fieldTop and fieldHeight are private; the field's bottom must lie above the soft key
        // bar.
        Field top = TextInput.class.getDeclaredField("fieldTop");
        Field height = TextInput.class.getDeclaredField("fieldHeight");
        top.setAccessible(true);
        height.setAccessible(true);
        assertTrue(top.getInt(TextInput.current) + height.getInt(TextInput.current) < SoftKeyBar.barY);
        // the word typed, fire finds it
        TextInput.current.setValue("page");
        // FIRE searches while the bar stays open, so TextInput.current is still set afterwards.
        Host.key(key(Canvas.FIRE));
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return THJava.choosing && THJava.instance.choices.size() > 1;
            }
        });
        assertNotNull(TextInput.current);
    }

    /** The find mark's colour is in the page image where the item is drawn. */
    private static boolean marked(TextItem item) {
        // The item's page coordinates less its owner's offset give its place in the page image.
        int x = item.left - item.owner.getOffsetX();
        int y = item.top - item.owner.getOffsetY();
        int[] rgb = new int[item.getWidth() * item.getHeight()];
        Host.canvas().pageImage.getRGB(rgb, 0, item.getWidth(), x, y, item.getWidth(), item.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off and the RGB compared with the mark colour.
            if ((rgb[i] & 0xFFFFFF) == 16750848) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void findWithoutMatchShowsTheNotice() throws Exception {
        open("/", "Test index");
        THJava.openInput(tab, 0x400, 1);
        THJava.inputText = "qqzzxx";
        THJava.instance.runAction(tab, 96);
        // No match: the notice shows instead of a list to choose from; any key, here 2, takes it
        // away.
        assertTrue(THJava.showNotice);
        assertFalse(THJava.choosing);
        Host.key(Canvas.KEY_NUM2);
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return !THJava.showNotice;
            }
        });
    }

    @Test
    public void profileNameIsTypedWithMultiTap() throws Exception {
        THJava.profileName = "";
        // Two presses of 2 within the multi-tap time give "b", and the profile name follows each
        // change of the text.
        THJava.openInput(tab, 0x200, 2);
        Host.key(Canvas.KEY_NUM2);
        Host.key(Canvas.KEY_NUM2);
        assertTextBecomes("b");
        assertEquals("b", THJava.profileName);
        Host.key(Canvas.KEY_NUM3);
        assertTextBecomes("bd");
        assertEquals("bd", THJava.profileName);
    }

    @Test
    public void messageRowOfTheMainMenuSendsTheMessageToTheGateway() throws Exception {
        // 15 characters plus 11 '!' make the 26 the gateway must count.
        final String text = "hello world, hi!!!!!!!!!!!";
        THJava.instance.runAction(tab, 164);
        OptionMenu menu = SoftKeyBar.activePanel;
        Field label = ListItem.class.getDeclaredField("text");
        label.setAccessible(true);
        // Walks the menu with handleKey(6) until the row labelled with string 282 or the last row;
        // the row label is ListItem's private text, read by reflection.
        while (!Strings.get(282).toString().equals(label.get(menu.selectedItem()).toString()) && menu.cursor < menu.last) {
            menu.handleKey(6);
        }
        assertEquals(Strings.get(282).toString(), label.get(menu.selectedItem()).toString());
        // onKey(8) runs the row, which opens the message TextBox; its command labelled with string
        // 281 sends it.
        menu.selectedItem().onKey(8);
        TextBox box = shownBox();
        assertNotNull(box);
        box.setString(text);
        command(box, commandLabelled(box, Strings.get(281).toString()));
        assertTrue(pageTitled("Messages"));
        assertTrue(Host.page().getText().indexOf("hello world") >= 0);
        // The gateway reads the text by the hex count (26 = "1a"): a wrong count loses characters.
        assertTrue(gatewayMessages().contains(text));
    }

    /** PM texts the gateway stand-in received, from all its sessions. */
    private static java.util.List gatewayMessages() throws Exception {
        // Collects the private messages list of every user in the gateway's private users map.
        Field users = Host.gateway.getClass().getDeclaredField("users");
        users.setAccessible(true);
        java.util.List all = new java.util.ArrayList();
        for (Object user : ((java.util.Map) users.get(Host.gateway)).values()) {
            Field messages = user.getClass().getDeclaredField("messages");
            messages.setAccessible(true);
            all.addAll((java.util.List) messages.get(user));
        }
        return all;
    }

    @Test
    public void renamePromptReplacesTheSavedPageName() throws Exception {
        int at = PageStore.savedPages.size();
        // Saved pages take three entries each, so at / 3 is the index of the page just added.
        PageStore.savedPages.addElement("old");
        PageStore.savedPages.addElement("file:///c/1.blt");
        PageStore.savedPages.addElement("");
        try {
            FileTask.selected = at / 3;
            TextEditor editor = new TextEditor(3, tab);
            assertEquals("old", editor.textBox.getString());
            // A name of only spaces leaves the entry as it was and opens a Dialog2 instead.
            editor.textBox.setString("  ");
            editor.commandAction(privateCommand(editor, "primaryCommand"), editor.textBox);
            assertEquals("old", PageStore.savedPages.elementAt(at));
            assertTrue(GameCanvas.activeOverlay instanceof Dialog2);
            // its second button, which only closes it, reads Cancel
            assertEquals(Strings.get(20).toString(), SoftKeyBar.instance.rightItem.toString());
            GameCanvas.activeOverlay.leave();
            editor.textBox.setString("new name");
            // A real name replaces the entry in place.
            editor.commandAction(privateCommand(editor, "primaryCommand"), editor.textBox);
            assertEquals("new name", PageStore.savedPages.elementAt(at));
        } finally {
            // Removes the three entries added, whatever the test left.
            while (PageStore.savedPages.size() > at) {
                PageStore.savedPages.removeElementAt(at);
            }
        }
    }

    private static java.io.File root(String name) {
        // Emulator root "c" maps to this folder under the user's home.
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/c/" + name);
    }

    @Test
    public void exportPromptWritesTheNamedFile() throws Exception {
        final java.io.File file = root("mine.bff");
        // Deleted first, so its existing later proves this export wrote it.
        file.delete();
        FileTask.setPath("/c/");
        TextEditor editor = new TextEditor(13, tab);
        assertEquals("favdata", editor.textBox.getString());
        // The prompt starts with "favdata"; " mine " is trimmed and gets ".bff", giving mine.bff;
        // the file is written later, hence the wait.
        editor.textBox.setString(" mine ");
        editor.commandAction(privateCommand(editor, "primaryCommand"), editor.textBox);
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return file.exists();
            }
        });
    }

    @Test
    public void newFolderPromptMakesTheFolder() throws Exception {
        final java.io.File dir = root("made by test");
        dir.delete();
        FileTask.setPath("/c/");
        TextEditor editor = new TextEditor(1, tab);
        // The folder prompt starts with string 3; the typed name is used with its spaces, and the
        // folder appears later, hence the wait.
        assertEquals(Strings.get(3).toString(), editor.textBox.getString());
        editor.textBox.setString("made by test");
        editor.commandAction(privateCommand(editor, "primaryCommand"), editor.textBox);
        assertHolds(new Host.Condition() {
            public boolean holds() {
                return dir.isDirectory();
            }
        });
    }

    @Test
    public void savePagePromptKeepsTheNameForTheTab() throws Exception {
        open("/web/page2.html", "Second page");
        TextEditor editor = new TextEditor(2, tab);
        // The spaces around the name are trimmed before it is kept for the tab.
        editor.textBox.setString(" my page ");
        editor.commandAction(privateCommand(editor, "primaryCommand"), editor.textBox);
        assertEquals("my page", FileTask.names[tab]);
    }

    @Test
    public void fieldEditorCutsByCharactersNotBytes() throws Exception {
        ErrorCallback frame = new ErrorCallback(0, 0, 100, 100, 1, 0, (byte) 0);
        // Six UTF-8 bytes, three characters, in a field of at most five.
        Container field = new Container(0, 0, 50, 20, 4, 0, 5, false, Codec.encode("\u00e9\u00e9\u00e9"), "", frame);
        TextEditor editor = new TextEditor(field, tab);
        assertEquals("\u00e9\u00e9\u00e9", editor.textBox.getString());
    }

    @Test
    public void backInTheFieldEditorWithoutInlineInputDoesNotFail() throws Exception {
        ErrorCallback frame = new ErrorCallback(0, 0, 100, 100, 1, 0, (byte) 0);
        Container field = new Container(0, 0, 50, 20, 4, 0, 0, false, Codec.encode("x"), "", frame);
        // 0x200 is set while no inline TextInput exists; Back must then leave the data as it was
        // and throw nothing.
        TabManager.tabStates[tab] |= 0x200;
        TextEditor editor = new TextEditor(field, tab);
        editor.commandAction(THJava.backCommand, editor.textBox);
        assertEquals("x", Codec.decode(field.data));
    }

    @Test
    public void sameUrlIgnoresSchemeWwwAndSlash() {
        assertTrue(TextInput.sameUrl("http://www.a.org/", "a.org"));
        assertTrue(TextInput.sameUrl("HTTPS://A.org", "www.a.org/"));
        assertFalse(TextInput.sameUrl("a.org/x", "a.org"));
        assertFalse(TextInput.sameUrl("", "a.org"));
    }
}
