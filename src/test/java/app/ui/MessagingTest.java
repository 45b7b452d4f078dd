/*
 * Drives the running MIDlet, started anew by Host.start before each test, to check two things:
 * that a sent text message reaches the SMS connection's SENT list with a report dialog, and that
 * tapping a phone number on a loaded page opens an option list whose first row asks the platform
 * to call that number.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Phone numbers in pages and text messages, sent through the JSR-120 stand-in. */
public class MessagingTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        // Leaving an overlay can uncover another one beneath it, so this loops until none is
        // active and no dialog or list carries over into the next test.
        while (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
        }
    }

    @Test
    public void messageIsSentToTheNumberAndReported() throws Exception {
        // SENT is shared by all tests, so its size taken here lets the wait below notice only this
        // test's message.
        final int before = org.microemu.cldc.sms.Connection.SENT.size();
        new SmsSender("5551234", "see you at 8").send();
        // Sending finishes asynchronously; the wait also requires the Dialog2 report, so the
        // assertion below does not run before the send has finished.
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return org.microemu.cldc.sms.Connection.SENT.size() > before && GameCanvas.activeOverlay instanceof Dialog2;
            }
        }, 5000));
        // Each SENT entry is the sms: address and the message body, joined by a tab.
        assertEquals("sms://5551234\tsee you at 8", org.microemu.cldc.sms.Connection.SENT.lastElement());
    }

    @Test
    public void tappedNumberOfAPageOffersCallAndMessageAndItsCallRowCalls() throws Exception {
        // the page's address typed in the address box: its request's end lets calls run again
        THJava.openInput(THJava.currentTab, 0x100, 0);
        TextInput.current.setValue(Host.web.url("/web/phone.html"));
        TextInput.current.confirm();
        assertTrue(Host.waitFor(() -> "Phone page".equals(Host.title()), 30000) && Host.idle());
        // the tel: link: its text, a 0 byte and the number
        java.util.Vector all = Host.page().head.elements;
        // Only the first element of kind 4 is tapped, at the centre of its bounds.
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
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final String[] asked = new String[1];
        // The proxy passes every MicroEmulator call on to the real emulator and records the
        // argument of platformRequest, so the request can be seen without changing what it does.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        asked[0] = (String) args[0];
                    }
                    return method.invoke(emulator, args);
                }));
        try {
            list.selectedIndex = 0;
            list.onItemSelected(117);
        } finally {
            // Restored in finally so that later tests never run against the proxy, even if the
            // selection throws.
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals("tel:5551234", asked[0]);
    }
}
