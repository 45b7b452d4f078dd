package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The video element: clips fetched by its MediaLoader and played through the host's media API. */
public class MediaTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void clipTheHostCannotPlayEndsWithTheErrorLine() throws Exception {
        assertTrue(Host.waitFor(() -> Host.title() != null, 15000));
        Host.idle();
        final ErrorCallback frame = Host.page().head;
        final MediaPlayer player = new MediaPlayer(frame.getOffsetX(), frame.getOffsetY() + TabBar.barHeight, 80, 40, frame,
                Host.web.url("/web/clip"), "0,1,", 2, 0);
        frame.addChild(player);
        assertEquals("", MediaPlayer.c(player));
        player.reset();
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return player.state == 4;
            }
        }, 10000));
        assertTrue(player.finished);
        assertFalse(MediaPlayer.m);
        assertEquals(Strings.get(52).toString(), player.l.toString());
        // the line shows in the player's (black) box on the page without another input
        assertTrue(Host.waitFor(() -> Host.screen(player.bottom - 2 - frame.getOffsetY() - Host.canvas().scrollY, 1)[
                player.right - 2 - frame.getOffsetX() - Host.canvas().scrollX] == 0, 3000));
        frame.elements.removeElement(player);
    }
}
