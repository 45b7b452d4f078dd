package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

/** The web-app widgets page: the catalogue, updates from the gateway (<WG …> replies) and the store. */
public class WidgetTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** An update as Widget.readUpdate reads it: kind, text offset, version, then the tags. */
    private static InputReader update(int kind, int[] ids, String[] names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kind);
        out.write(0x80 | 10);
        out.write(0x80 | Widget.storeVersion);
        for (int i = 0; i < ids.length; i++) {
            out.write(0);
            out.write(0x80 | ids[i]);
            out.write(1);
            out.write(0x80 | 1);
            byte[] name = Codec.encode(names[i]);
            out.write(2);
            out.write(0x80 | name.length);
            out.write(name, 0, name.length);
        }
        out.write(6);
        out.write(0xFF);
        return new InputReader(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The tile of the widget with the id on the list screen (2: the gateway's Search widget). */
    private static LabelWidget tile(int id) {
        for (int i = 0; i < BookmarkListScreen.current.rows.size(); i++) {
            LabelWidget row = (LabelWidget) BookmarkListScreen.current.rows.elementAt(i);
            if (Widget.buildWidgetTag(row.renderer, 3).equals("<WG 3 " + id + ">\r\n")) {
                return row;
            }
        }
        return null;
    }

    /** The widgets as a start reads them from the store. */
    private static void restart() {
        Widget.installedWidgets = null;
        Widget.installedCount = 0;
        Widget.initStatics();
    }

    /**
     * The store tile opens the gateway's catalogue, where a focused tile shows its description and
     * a chosen one is installed; back shows it among the installed widgets, where it starts; chosen
     * again in the catalogue it is uninstalled.
     */
    @Test
    public void storeTileOpensTheCatalogueToInstallAndUninstallFrom() throws Exception {
        assertTrue(Host.idle());
        // as on a first start: no widget store, and the catalogue's request comes with a
        // handshake, whose <WI> brings the installed widgets to store
        try {
            RecordStore.deleteRecordStore("installedwidget");
        } catch (RecordStoreException e) {
        }
        restart();
        HttpTransfer.connected = false;
        THJava.instance.runAction(THJava.currentTab, 239);
        BookmarkListScreen list = BookmarkListScreen.current;
        assertEquals(35, list.itemType);
        // the first tile, chosen at the start, is the store widget: fire opens the catalogue
        assertSame(Widget.placeholderWidget, LabelWidget.activeItem.renderer);
        Host.key(-5);
        assertTrue(Host.waitFor(() -> tile(2) != null, 15000));
        assertEquals(1, list.mode);
        assertTrue(Host.idle());
        Host.key(-2);
        assertTrue(Host.waitFor(() -> Widget.tooltipRunning, 5000));
        Host.key(-5);
        assertTrue(Host.waitFor(() -> tile(2) != null && tile(2).renderer.active, 15000));
        // the rows read again keep the focus on the chosen tile
        assertSame(tile(2), GameCanvas.activeLayer);
        assertSame(tile(2), LabelWidget.activeItem);
        assertTrue(Host.idle());
        THJava.instance.runAction(THJava.currentTab, 2);
        assertEquals(0, list.mode);
        // the store tile once, then the installed one
        assertEquals(2, list.rows.size());
        // after a restart the installed widgets are read from the store
        restart();
        BookmarkListScreen.reload();
        assertSame(Widget.placeholderWidget, ((LabelWidget) list.rows.elementAt(0)).renderer);
        // an installed tile starts its widget: the gateway's page for it
        final Surface page = Host.page();
        list.handleItem(tile(2), 0);
        assertTrue(Host.waitFor(() -> Host.page() != page && Host.page().type != 2, 30000));
        assertTrue(Host.idle());
        // uninstalled from the catalogue by taps (the first gives the tile the focus), it leaves
        // the installed widgets
        THJava.instance.runAction(THJava.currentTab, 239);
        list = BookmarkListScreen.current;
        list.handleItem((Widget2) list.rows.elementAt(0), 0);
        assertTrue(Host.waitFor(() -> tile(2) != null && tile(2).renderer.active, 15000));
        assertTrue(Host.idle());
        final int[] before = drawn(tile(2));
        tap(tile(2));
        assertTrue(Host.waitFor(() -> LabelWidget.activeItem == tile(2) && !Arrays.equals(before, drawn(tile(2))), 3000));
        tap(tile(2));
        assertTrue(Host.waitFor(() -> tile(2) != null && !tile(2).renderer.active, 15000));
        assertTrue(Host.idle());
        // Options > Back leaves the catalogue, and its tooltip, for the page before
        THJava.instance.runAction(THJava.currentTab, 5);
        assertNull(Widget.getTooltipWidget());
        assertNull(Widget.tooltipThread);
        THJava.instance.runAction(THJava.currentTab, 239);
        assertNull(tile(2));
        THJava.instance.runAction(THJava.currentTab, 2);
    }

    /** The page image where the row is drawn. */
    private static int[] drawn(LabelWidget row) {
        int[] rgb = new int[row.getWidth() * row.getHeight()];
        Host.canvas().pageImage.getRGB(rgb, 0, row.getWidth(), row.left - row.owner.getOffsetX(),
                row.top - row.owner.getOffsetY(), row.getWidth(), row.getHeight());
        return rgb;
    }

    private static void tap(LabelWidget row) {
        GameCanvas c = Host.canvas();
        Host.tap(row.left - row.owner.getOffsetX() - c.scrollX + 4, row.top - row.owner.getOffsetY() - c.scrollY + 4);
    }

    @Test
    public void tooltipDrawsADescriptionWithABlankLine() throws Exception {
        Widget widget = new Widget();
        java.lang.reflect.Field description = Widget.class.getDeclaredField("description");
        description.setAccessible(true);
        description.set(widget, "Mail\n\nNews");
        widget.paintTooltip(javax.microedition.lcdui.Image.createImage(Host.canvas().viewWidth, Host.canvas().viewHeight).getGraphics());
    }

    @Test
    public void catalogueUpdateFillsTheTemporaryList() {
        Widget.readUpdate(update(0, new int[] {5, 6}, new String[] {"Weather", "News"}));
        assertEquals(2, Widget.tempCount);
        assertEquals(1, Widget.tempWidgets[1].type);
        assertEquals("<WG 3 6>\r\n", Widget.buildWidgetTag(Widget.tempWidgets[1], 3));
        assertEquals(10, Widget.textOffset);
    }

    @Test
    public void installedListKeepsTheStoreWidgetFoundInTheStore() {
        Widget.readUpdate(update(1, new int[] {7}, new String[] {"Mail"}));
        // Loading again finds the store widget (id 32000) among the stored ones.
        restart();
        Widget.readUpdate(update(1, new int[] {8}, new String[] {"Chat"}));
        assertEquals(2, Widget.installedCount);
        assertSame(Widget.placeholderWidget, Widget.installedWidgets[0]);
        assertEquals(6, Widget.installedWidgets[0].type);
    }
}
