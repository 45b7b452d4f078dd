package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Phone numbers in pages and text messages, sent through the JSR-120 stand-in. */
public class MessagingTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
    }

    @Test
    public void messageIsSentToTheNumberAndReported() throws Exception {
        final int before = org.microemu.cldc.sms.Connection.SENT.size();
        new SmsSender("5551234", "see you at 8").send();
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return org.microemu.cldc.sms.Connection.SENT.size() > before && GameCanvas.activeOverlay instanceof Dialog2;
            }
        }, 5000));
        assertEquals("sms://5551234\tsee you at 8", org.microemu.cldc.sms.Connection.SENT.lastElement());
    }

    @Test
    public void tappedNumberOfAPageOffersCallAndMessage() throws Exception {
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/phone.html")));
        assertTrue(Host.waitFor(() -> "Phone page".equals(Host.title()), 30000) && Host.idle());
        // the tel: link: its text, a 0 byte and the number
        java.util.Vector all = Host.page().head.elements;
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof TextItem && ((TextItem) all.elementAt(i)).kind == 4) {
                TextItem number = (TextItem) all.elementAt(i);
                number.handleEvent((number.left + number.right) / 2, (number.top + number.bottom) / 2);
                break;
            }
        }
        assertTrue(GameCanvas.activeOverlay instanceof OptionList);
        OptionList list = (OptionList) GameCanvas.activeOverlay;
        assertEquals(38, list.getLabelId());
        assertEquals("5551234", list.context);
    }
}
