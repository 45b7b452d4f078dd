/*
 * Background thread that feeds a MediaPlayer numbered clip segments named baseUrl + index +
 * ".3gp", one at a time. After a one-second start delay, run repeatedly waits out pauses, waits
 * until the player's segments list names the wanted index, then loads that segment according to
 * player.mode into data. After each load it sets paused and notifies, and resumeLoading clears
 * paused to ask for the next one, so producer and player alternate through these shared fields.
 * The stopped flag parks the thread and cancelled ends it; status reads 0 while running, 1 while
 * parked and 2 once run has returned.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class MediaLoader extends Thread {
    boolean paused;
    ContentConnection connection;
    DataInputStream stream;
    String baseUrl;
    byte[] data;
    int index;
    String segments;
    String state;
    int status;
    boolean stopped;
    boolean cancelled;
    boolean ended;
    final MediaPlayer player;

    public MediaLoader(MediaPlayer player) {
        this.player = player;
        this.paused = false;
        this.connection = null;
        this.stream = null;
        this.ended = false;
        this.data = null;
        this.index = -1;
        this.segments = ""; 
        this.state = "unknown";
        this.status = -1;  
        this.stopped = false; 
        this.baseUrl = "";
    }

    public final void run() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }

        this.index = 0;
        this.status = 0;
        this.stopped = false;
        this.cancelled = false;
        int previousIndex = -1;
        StringBuffer buffer = new StringBuffer();

        // The outer loop survives stop/restart cycles; only cancelled leaves it.
        while(!this.cancelled) {
            while(!this.stopped) {
                // Woken by resumeLoading's notify; the loop re-checks paused so a spurious wake
                // does not skip the wait.
                while(this.paused && !this.cancelled) {
                    synchronized(this) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (this.cancelled || this.stopped) {
                    break;
                }

                String[] dots = {".", "..", "..."};
                int dotIndex = 0;

                // wait until the current segment is listed (for live video also until the previous one is complete)
                while((this.segments.indexOf(this.index + ",") < 0 || (this.player.flags & 2) != 0 && previousIndex >= 0 && this.segments.indexOf(previousIndex + ",-1") >= 0) && !this.cancelled) {
                    // Any server state other than "started" or "unknown" while still waiting ends
                    // the thread instead of waiting forever.
                    if (!this.state.equals("started") && !this.state.equals("unknown")) {
                        this.cancelled = true;
                        this.stopped = true;
                        break;
                    }

                    this.player.waitForSegments();
                    this.player.statusLine = ByteText.concat(Strings.get(241), new ByteText(dots[dotIndex]));
                    dotIndex = (dotIndex + 1) % 3;
                    THJava.instance.getCanvas().repaint();
                }

                // Live video jumps to the second-to-last listed number: for "5,6,7," the text from
                // the last comma is dropped, leaving "5,6,7", then everything up to the previous
                // comma, leaving "7", so index becomes 7.
                if (this.segments.indexOf(this.index + ",") >= 0 && (this.player.flags & 2) != 0) {
                    System.out.println("this is a live video");
                    buffer.append(this.segments);
                    int lastComma;
                    if ((lastComma = buffer.toString().lastIndexOf(44)) >= 0) {
                        int previousComma;
                        if ((previousComma = (buffer = buffer.delete(lastComma, buffer.length())).toString().lastIndexOf(44)) >= 0) {
                            buffer = buffer.delete(0, previousComma + 1);

                            try {
                                // An unparsable number leaves index unchanged.
                                this.index = Integer.parseInt(buffer.toString());
                            } catch (Exception e) {
                            }
                        }

                        // Emptied so the next pass parses only the fresh segment list.
                        buffer.delete(0, buffer.length());
                    }
                }

                // Mode 0 downloads nothing: data becomes the base URL's bytes, and all three flags
                // are set so the loop ends right after the waiter is notified.
                if (this.player.mode == 0) {
                    this.data = this.baseUrl.getBytes();
                    this.paused = true;
                    this.cancelled = true;
                    this.stopped = true;
                    synchronized(this) {
                        this.notifyAll();
                    }
                }

                if (this.cancelled) {
                    break;
                }

                try {
                    this.loadMedia();
                } catch (Exception e) {
                    // A clip that cannot be fetched ends playing on the error line, as one the host cannot play.
                    this.player.statusLine = Strings.get(52);
                    this.cancelled = true;
                    this.stopped = true;
                }

                // Paused stays set until resumeLoading, so exactly one segment is handed over per
                // request.
                this.paused = true;
                synchronized(this) {
                    this.notifyAll();
                }

                previousIndex = this.index;
                if ((this.player.flags & 2) != 0) {
                    // Live indexes wrap after 179 back to 0; other media just count up.
                    this.index = (this.index + 1) % 180;
                } else {
                    ++this.index;
                }
            }

            // Parked state: data is dropped and status reads 1. If the server reports "finished"
            // and the next index is not listed, ended marks the stream as fully played.
            while(this.stopped && !this.cancelled) {
                if (this.state.equals("finished") && this.segments.indexOf(this.index + ",") < 0) {
                    this.ended = true;
                }

                this.data = null;
                this.status = 1;
                synchronized(this) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // In modes 1 and 2 a finished stream with no further listed segment cancels the thread
            // once it is released from the parked loop.
            if ((this.player.mode == 1 || this.player.mode == 2) && this.state.equals("finished") && this.segments.indexOf(this.index + ",") < 0) {
                this.stopped = true;
                this.cancelled = true;
            }
        }

        this.data = null;
        this.status = 2;
    }

    private void loadMedia() throws IOException {
        int received = 0;
        this.player.loading = true;
        String url = this.baseUrl + this.index + ".3gp";
        // Progress text is shown only while the player has no clip state or has reached endOfMedia
        // and is not stopped, so a playing clip keeps its own status line.
        if ((MediaPlayer.clipState(this.player) == "" || MediaPlayer.clipState(this.player) == "endOfMedia") && !this.player.stopped) {
            if (this.player.mode == 1) {
                this.player.statusLine = ByteText.concat(Strings.get(240), new ByteText( ": 0%"));
            } else if (this.player.mode == 2) {
                this.player.statusLine = Strings.get(150);
            }

            if (!MediaPlayer.playing) {
                THJava.instance.getCanvas().repaint();
            }
        }

        if (this.player.mode == 1) {
            try {
                this.connection = (ContentConnection) Connector.open(AppConfig.rewriteUrl(url));
            } catch (Exception e) {
            }
            try {
                this.stream = this.connection.openDataInputStream();
                int length = (int) this.connection.getLength();
                // A negative length means the server sent none.
                if (length < 0) {
                    // A clip whose length the server does not give is read to its end.
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    byte[] chunk = new byte[2048];
                    for (int n; !this.cancelled && (n = this.stream.read(chunk)) != -1; ) {
                        whole.write(chunk, 0, n);
                    }
                    // Setting received equal to length makes the chunked loop below do nothing for
                    // this case.
                    received = length = whole.size();
                    this.data = whole.toByteArray();
                } else {
                    this.data = new byte[length];
                }

                // Reads at most 2048 bytes per call into the preallocated array; cancellation or
                // end of stream stops early and leaves the rest zero. Progress uses the count
                // before the current chunk, e.g. 5120 of 20480 bytes shows 25%.
                for(int read = -1; received < length && !this.cancelled && (read = this.stream.read(this.data, received, Math.min(length - received, 2048))) != -1; received += read) {
                    if ((MediaPlayer.clipState(this.player) == "" || MediaPlayer.clipState(this.player) == "endOfMedia") && !this.player.stopped) {
                        this.player.statusLine = ByteText.concat(Strings.get(240), new ByteText( ": " + received * 100 / length + "%"));
                        if (!MediaPlayer.playing) {
                            THJava.instance.getCanvas().repaint();
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                this.data = null;
                THJava.showError(THJava.outOfMemory, null);
            } finally {
                this.player.loading = false;
                if (this.stream != null) {
                    this.stream.close();
                    this.stream = null;
                }

                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }

            }
        } else if (this.player.mode == 2) {
            // Mode 2 transfers no content: data carries the segment URL's bytes instead.
            this.player.loading = false;
            this.data = url.getBytes();
        }

        if (!MediaPlayer.playing) {
            THJava.instance.getCanvas().repaint();
        }

    }

    /**
     * Wakes a single waiter; the paused check in run makes the wake take effect only after paused
     * is cleared here.
     */
    public final void resumeLoading() {
        this.paused = false;
        synchronized(this) {
            this.notify();
        }
    }
}
