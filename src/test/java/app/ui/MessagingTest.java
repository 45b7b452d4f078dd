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
    public void tappedNumberOffersCallAndMessage() {
        THJava.b(Codec.encode("5551234"));
        assertTrue(GameCanvas.activeOverlay instanceof OptionList);
        OptionList list = (OptionList) GameCanvas.activeOverlay;
        assertEquals(38, list.getLabelId());
        assertEquals("5551234", list.context);
    }
}
