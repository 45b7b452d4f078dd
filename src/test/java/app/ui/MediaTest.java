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
    public void videoOfAPageFetchesItsClipThroughTheGatewayAndEndsWithTheErrorLine() throws Exception {
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/video.html")));
        assertTrue(Host.waitFor(() -> "Video page".equals(Host.title()), 30000) && Host.idle());
        final MediaPlayer player = (MediaPlayer) Host.element(MediaPlayer.class, null);
        ShapeButton play = (ShapeButton) Host.element(ShapeButton.class, null);
        assertEquals(1, play.mode);
        // also one each for the <object> and the <embed> of a video
        int players = 0;
        for (int i = 0; i < Host.page().head.elements.size(); i++) {
            players += Host.page().head.elements.elementAt(i) instanceof MediaPlayer ? 1 : 0;
        }
        assertEquals(3, players);
        assertEquals("", MediaPlayer.clipState(player));
        playToTheEnd(player, play);
        assertTrue(player.finished);
        assertFalse(MediaPlayer.playing);
        // clip 0 came from the gateway, which fetched the video's source
        assertEquals("/web/clip.3gp", Host.web.lastPath);
        // the line shows, white in the player's black box, on the screen without another input
        final ErrorCallback frame = Host.page().head;
        assertTrue(Host.waitFor(() -> {
            int[] rows = Host.screen(player.top - frame.getOffsetY() - Host.canvas().scrollY + 2, 12);
            int left = player.left - frame.getOffsetX() - Host.canvas().scrollX;
            boolean white = false;
            for (int i = 0; i < rows.length; i++) {
                int x = i % (rows.length / 12) - left;
                white |= x > 1 && x < player.getWidth() - 2 && rows[i] == 0xFFFFFF;
            }
            return white;
        }, 3000));
    }

    /** Play, then OK on "Play this media?": the player ends, on the error line. */
    private static void playToTheEnd(final MediaPlayer player, ShapeButton play) throws Exception {
        play.handleEvent((play.left + play.right) / 2, (play.top + play.bottom) / 2);
        assertTrue(Dialog2.current != null);
        Host.key(-5);
        assertTrue(Host.waitFor(() -> player.state == 4, 10000));
        assertEquals(Strings.get(52).toString(), player.statusLine.toString());
    }

    @Test
    public void videoWhoseClipIsMissingEndsWithTheErrorLine() throws Exception {
        THJava.openUrl(THJava.currentTab, HttpTransfer.wrapUrl(Host.web.url("/web/missing-video.html")));
        assertTrue(Host.waitFor(() -> "Missing video".equals(Host.title()), 30000) && Host.idle());
        playToTheEnd((MediaPlayer) Host.element(MediaPlayer.class, null), (ShapeButton) Host.element(ShapeButton.class, null));
        assertEquals("/web/missing.3gp", Host.web.lastPath);
    }
}
