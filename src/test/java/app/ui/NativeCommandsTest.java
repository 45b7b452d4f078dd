package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The browser started with -Dnative.commands=true: the soft keys are the platform's Commands. */
public class NativeCommandsTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("native.commands", "true");
        Host.start();
    }

    /** The canvas's Command with the text of the string id, or null. */
    private static Command command(int id) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < d.getCurrentUI().getCommandsUI().size(); i++) {
            Command c = ((CommandUI) d.getCurrentUI().getCommandsUI().elementAt(i)).getCommand();
            if (c.getLabel().equals(Strings.get(id).toString())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void optionsCommandOpensTheMenuAndCancelClosesIt() throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // keys reach the canvas once the start page's request has let go of it
        assertTrue(Host.waitFor(() -> HttpTransfer.activeConns[THJava.currentTab] == null && !HttpTransfer.busy
                && GameCanvas.mode == 0, 30000));
        assertNotNull(command(19));
        d.commandAction(command(19), d.getCurrent());
        assertTrue(Host.waitFor(() -> SoftKeyBar.activePanel != null, 5000));
        // the right soft key is now Cancel, and its Command has taken Options' place
        assertNull(command(19));
        d.commandAction(command(20), d.getCurrent());
        assertTrue(Host.waitFor(() -> SoftKeyBar.activePanel == null, 5000));
    }
}
