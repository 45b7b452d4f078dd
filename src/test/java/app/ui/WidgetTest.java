package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The web-app widgets page: updates from the gateway (<WG …> replies) and the store. */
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

    @Test
    public void catalogueUpdateFillsTheTemporaryList() {
        Widget.readUpdate(update(0, new int[] {5, 6}, new String[] {"Weather", "News"}));
        assertEquals(2, Widget.tempCount);
        assertEquals(1, Widget.tempWidgets[1].type);
        assertEquals("<WG 3 6>\r\n", Widget.buildLogEntry(Widget.tempWidgets[1], 3));
        assertEquals(10, Widget.textOffset);
    }

    @Test
    public void installedListKeepsTheStoreWidgetFoundInTheStore() {
        Widget.readUpdate(update(1, new int[] {7}, new String[] {"Mail"}));
        // Loading again finds the store widget (id 32000) among the stored ones.
        Widget.installedWidgets = null;
        Widget.installedCount = 0;
        Widget.cinitclone();
        Widget.readUpdate(update(1, new int[] {8}, new String[] {"Chat"}));
        assertEquals(2, Widget.installedCount);
        assertSame(Widget.placeholderWidget, Widget.installedWidgets[0]);
        assertEquals(6, Widget.installedWidgets[0].type);
    }
}
