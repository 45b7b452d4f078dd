/*
 * Drives the relay worker through the running MIDlet, which Host.start brings up before each test.
 * A relayed fetch of a test page must end with that page shown and both of the worker's
 * connections closed. Stop must end a waiting worker thread and clear its instance. A fetch whose
 * address cannot be opened must leave no instance behind and clear the tab's state bits, so a
 * later relay starts a new worker.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The client-side relay (DownloadWorker): fetches the gateway asks for, relayed back as <TD>. */
public class RelayTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void relayedPageIsShownAfterTheQueueDrains() throws Exception {
        final int tab = THJava.currentTab;
        // The handshake first: a relay result sent during it would be dropped.
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return HttpTransfer.connected;
            }
        }, 15000));
        // The array carries the address, the request headers, the tab number as text and an empty
        // last value.
        THJava.relayFetch(new String[] {Host.web.url("/web/page2.html"), "Accept: text/html\r\n", String.valueOf(tab), ""});
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                // The title alone is not enough: both state bits in 0x4020 must also have cleared
                // on the tab.
                return (TabManager.tabStates[tab] & 0x4020) == 0 && Host.page() != null
                        && "Second page".equals(Host.page().getTitle());
            }
        }, 15000));
        // the relay's source and gateway connections are closed once it is done
        for (int i = 0; i < 2; i++) {
            try {
                // Opening a stream on a closed connection throws IOException; reaching fail means
                // that connection was left open.
                DownloadWorker.connections[i].openInputStream();
                fail("connection " + i + " left open");
            } catch (java.io.IOException e) {
            }
        }
        // The worker may already have ended and cleared its instance, so stop is only called on
        // one still present.
        if (DownloadWorker.instance != null) {
            DownloadWorker.instance.stop();
        }
    }

    @Test
    public void stopEndsTheWaitingWorker() throws Exception {
        DownloadWorker worker = new DownloadWorker();
        Thread thread = new Thread(worker);
        thread.start();
        // The pause gives the worker time to reach its wait before stop is called.
        Thread.sleep(200);
        worker.stop();
        thread.join(3000);
        assertFalse(thread.isAlive());
        assertNull(DownloadWorker.instance);
    }

    @Test
    public void failedSetupEndsTheWorkerSoTheNextRelayStartsAnother() throws Exception {
        final int tab = THJava.currentTab;
        // An unknown scheme makes setup fail; only three values are passed here.
        THJava.relayFetch(new String[] {"nosuchscheme://x/", "", String.valueOf(tab)});
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return DownloadWorker.instance == null && (TabManager.tabStates[tab] & 0x4020) == 0;
            }
        }, 10000));
        // Bit 0x4000 is checked on its own as well, after the wait has seen both bits clear.
        assertEquals(0, TabManager.tabStates[tab] & 0x4000);
    }
}
