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
        final MediaPlayer player = new MediaPlayer(0, 0, 80, 60, null, Host.web.url("/web/clip"), "0,1,", 2, 0);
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
    }
}
