package app.ui;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Video element of a page (also reached as the tab's view, TabManager.tabViews): its MediaLoader
 * fetches the clips baseUrl + n + ".3gp" and this plays them one after the other through the
 * host's javax.microedition.media, with a status line in its box. ShapeButtons control it.
 */
public final class MediaPlayer extends Widget2 implements Runnable, PlayerListener {
    /** Flags from the page: bit 2 marks a live video, bit 4 a stream that needs valueKa. */
    int flags;
    /** Where the clips come from: 0 baseUrl alone, 1 the clip bytes, 2 the clip URLs. */
    int mode;
    /** Status line drawn in the box. */
    ByteText statusLine;
    /** True while a clip is fetched. */
    boolean loading;
    /** True once playing was stopped by the user; the loader then leaves the status line. */
    boolean stopped;
    /** True while a clip plays; the canvas is then not repainted over it. */
    static boolean playing;
    /** 0 idle, 1 playing, 2 paused, 4 stopped. */
    byte state;
    /** True after the last clip has played. */
    boolean finished;
    /** True when the box must be drawn again at its new place. */
    boolean redraw;
    /** Set when the page scrolled under the box; refresh() clears it. */
    boolean dirty;
    /** Plays the current clip; null until playing starts. */
    Decoder decoder;
    String baseUrl;
    String segments;
    private MediaLoader loader;
    private VolumeControl volume;
    private boolean clipEnded;
    private boolean pausedByPanel;

    /**
     * Plays one clip; start and stop report no errors, as ShapeButton calls them directly. Starting
     * again after a pause lets the following clips start by themselves too.
     */
    final class Decoder {
        final Player player;

        Decoder(Player player) {
            this.player = player;
        }

        final void start() {
            try {
                this.player.start();
                playing = true;
                stopped = false;
            } catch (Exception e) {
            }
        }

        final void stop() {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
            playing = false;
        }
    }

    /**
     * segments lists the clip numbers, "0,1,2,"; a trailing "-1" after the last one means more are
     * to come.
     */
    MediaPlayer(int x, int y, int w, int h, ErrorCallback owner, String baseUrl, String segments, int mode, int flags) {
        this.setBounds(x, y, w, h);
        this.owner = owner;
        this.baseUrl = baseUrl;
        this.segments = segments;
        this.mode = mode;
        this.flags = flags;
        this.statusLine = new ByteText("");
    }

    /** The clip state as MediaLoader compares it: "" without a clip, "endOfMedia" after one. */
    static String clipState(MediaPlayer player) {
        if (player.decoder == null) {
            return "";
        }
        if (player.clipEnded) {
            return "endOfMedia";
        }
        return "started";
    }

    /** Waits half a second before the loader looks at the segment list again. */
    final void waitForSegments() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
    }

    /** Takes a new segment list from the gateway and hands it to the loader. */
    final void handleText(String text) {
        this.segments = text;
        if (this.loader != null) {
            this.loader.state = text.endsWith("-1") ? "started" : "finished";
            this.loader.segments = text;
        }
    }

    /** Starts playing from the first clip. */
    final void reset() {
        this.dispose();
        this.stopped = false;
        this.finished = false;
        if (this.mode != 0) {
            this.loader = new MediaLoader(this);
            this.loader.baseUrl = this.baseUrl;
            this.loader.segments = this.segments;
            this.loader.state = this.segments.endsWith("-1") ? "started" : "finished";
            this.loader.start();
        }
        this.state = 1;
        new Thread(this).start();
    }

    /** Ends playing and fetching; a later play starts again from the first clip. */
    final void dispose() {
        this.stopped = true;
        if (this.loader != null) {
            this.loader.cancelled = true;
            this.loader.stopped = true;
            this.loader.resumeLoading();
            this.loader = null;
        }
        Decoder old = this.decoder;
        this.decoder = null;
        this.volume = null;
        if (old != null) {
            old.player.close();
        }
        playing = false;
        this.finished = false;
        this.statusLine = new ByteText("");
        synchronized (this) {
            this.notifyAll();
        }
    }

    /** Pauses the clip that plays. */
    final void stop() {
        if (this.decoder != null) {
            this.stopped = true;
            this.decoder.stop();
            this.state = 2;
        }
    }

    /** True when the box is not wholly inside the view, so it is centred before playing. */
    final boolean isCentered() {
        GameCanvas canvas = THJava.instance.getCanvas();
        int x = this.left - this.owner.getOffsetX();
        int y = this.top - this.owner.getOffsetY();
        return x < 0 || y < TabBar.barHeight || x + this.getWidth() > canvas.viewWidth || y + this.getHeight() > canvas.viewHeight;
    }

    /** True when a clip is loaded and its volume can be set. */
    final boolean isReady() {
        return this.decoder != null && this.volume != null;
    }

    /** Key '1' raises the volume by 10, key '0' lowers it. */
    final void changeVolume(int keyCode) {
        if (keyCode == 49) {
            this.volume.setLevel(this.volume.getLevel() + 10);
        } else if (keyCode == 48) {
            this.volume.setLevel(this.volume.getLevel() - 10);
        }
    }

    /** The keys '1' and '0' set the volume while a clip plays. */
    final boolean handleKey(int keyCode) {
        if (this.state == 1 && (keyCode == 49 || keyCode == 48) && this.isReady()) {
            this.changeVolume(keyCode);
            return true;
        }
        return false;
    }

    /** An option menu covers the box: the clip pauses until the menu closes. */
    final void onPanelOpened() {
        if (this.state == 1 && this.decoder != null) {
            this.decoder.stop();
            this.pausedByPanel = true;
        }
    }

    final void onPanelClosed() {
        if (this.pausedByPanel && this.decoder != null) {
            this.decoder.start();
        }
        this.pausedByPanel = false;
    }

    /** Draws the box again after the page scrolled under it. */
    final void refresh() {
        this.redraw = true;
        THJava.instance.getCanvas().repaint();
    }

    final void onUpdate() {
        Graphics g = PageLoader.graphics;
        int x = this.left - this.owner.getOffsetX();
        int y = this.top - this.owner.getOffsetY();
        g.setColor(0);
        g.fillRect(x, y, this.getWidth(), this.getHeight());
        if (this.statusLine != null) {
            g.setColor(16777215);
            this.statusLine.draw(g, x + 2, y + 2, PageLoader.level3Font, 0);
        }
        this.redraw = false;
    }

    /** Plays the clips the loader fetches, each one as soon as the one before has ended. */
    public final void run() {
        MediaLoader source = this.loader;
        while (this.state != 4 && !this.finished) {
            String url = null;
            byte[] clip = null;
            if (source == null) {
                // Mode 0 plays baseUrl once.
                url = this.baseUrl;
            } else {
                synchronized (source) {
                    while (!source.paused && source.status != 2 && source == this.loader) {
                        try {
                            source.wait(1000L);
                        } catch (InterruptedException e) {
                        }
                    }
                    clip = source.data;
                    source.data = null;
                }
                if (source != this.loader) {
                    return;
                }
                if (clip == null) {
                    if (source.status == 2 || source.ended) {
                        this.finished = true;
                        break;
                    }
                    source.resumeLoading();
                    continue;
                }
                if (this.mode == 2) {
                    url = new String(clip);
                }
            }
            try {
                Player player = url != null ? Manager.createPlayer(url) : Manager.createPlayer(new ByteArrayInputStream(clip), "video/3gpp");
                player.addPlayerListener(this);
                player.realize();
                this.volume = (VolumeControl) player.getControl("VolumeControl");
                this.clipEnded = false;
                Decoder current = this.decoder = new Decoder(player);
                if (!this.stopped) {
                    current.start();
                }
                if (source != null) {
                    // The next clip is fetched while this one plays.
                    source.resumeLoading();
                }
                synchronized (this) {
                    while (!this.clipEnded && this.decoder == current) {
                        this.wait(1000L);
                    }
                }
                if (this.decoder != current) {
                    return;
                }
                player.close();
            } catch (Exception e) {
                // A clip the host cannot play ends playing; the loader stops and leaves the line.
                this.stopped = true;
                if (source != null) {
                    source.cancelled = true;
                    source.stopped = true;
                    source.resumeLoading();
                }
                this.statusLine = Strings.get(52);
                this.finished = true;
            }
            if (source == null) {
                this.finished = true;
            }
        }
        playing = false;
        if (this.finished) {
            this.state = 4;
        }
        THJava.instance.getCanvas().repaint();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            synchronized (this) {
                this.clipEnded = true;
                this.notifyAll();
            }
        }
    }
}
