package app.ui;

import java.io.InputStream;

/**
 * Reader over a gateway reply, a saved page or a font record. remaining counts the bytes still to
 * take from the stream; buffer holds bytes taken ahead (position is the next one to hand out).
 * Run on a thread after prepare(), it takes length bytes ahead into buffer, and read() waits for
 * them. The read methods throw no checked exception: a failed or ended stream, or a reader made
 * inactive (its connection was reset or another reader took over), throws RuntimeException.
 */
public final class InputReader implements Runnable {
    InputStream stream;
    byte[] buffer = new byte[0];
    int position;
    long remaining = Long.MAX_VALUE;
    long length;
    boolean closed;
    boolean verify = true;
    boolean resume;
    boolean active = true;
    /** Bytes of buffer already filled by run(). */
    private int filled;

    InputReader(InputStream stream) {
        this.stream = stream;
    }

    /** Starts a new reply: drops the bytes taken ahead and marks the reader active. */
    final void init() {
        buffer = new byte[0];
        position = 0;
        filled = 0;
        closed = false;
        active = true;
    }

    /** Makes room for the length bytes that run() takes ahead. */
    final void prepare() {
        buffer = new byte[(int) length];
        position = 0;
        filled = 0;
        remaining = length;
    }

    /** Takes the prepared bytes ahead from the stream. */
    public final void run() {
        try {
            while (filled < buffer.length && !closed) {
                int n = stream.read(buffer, filled, buffer.length - filled);
                if (n < 0) {
                    break;
                }
                synchronized (this) {
                    filled += n;
                    remaining -= n;
                    notifyAll();
                }
            }
        } catch (Exception e) {
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    /** Fills b from the bytes taken ahead by run(), waiting for them; returns the count read. */
    final int read(byte[] b) {
        int n = 0;
        synchronized (this) {
            while (n < b.length) {
                if (position < filled) {
                    int k = Math.min(b.length - n, filled - position);
                    System.arraycopy(buffer, position, b, n, k);
                    position += k;
                    n += k;
                } else if (closed) {
                    break;
                } else {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        return n;
    }

    final void close() {
        closed = true;
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    private void checkActive() {
        if (!active) {
            throw new RuntimeException("reader stopped");
        }
    }

    final byte readByte() {
        checkActive();
        if (position < buffer.length) {
            return buffer[position++];
        }
        if (remaining <= 0) {
            throw new RuntimeException("end of data");
        }
        int b;
        try {
            b = stream.read();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        if (b < 0) {
            throw new RuntimeException("end of data");
        }
        remaining--;
        return (byte) b;
    }

    /** The next byte as 0..255. */
    final int nextByte() {
        return readByte() & 0xff;
    }

    final void readFully(byte[] b) {
        checkActive();
        int n = 0;
        while (n < b.length && position < buffer.length) {
            b[n++] = buffer[position++];
        }
        while (n < b.length) {
            if (remaining <= 0) {
                throw new RuntimeException("end of data");
            }
            int k;
            try {
                k = stream.read(b, n, (int) Math.min(b.length - n, remaining));
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            if (k < 0) {
                throw new RuntimeException("end of data");
            }
            n += k;
            remaining -= k;
        }
    }

    /** Passes over n bytes, first those taken ahead, then from the stream. */
    final void skip(long n) {
        checkActive();
        while (n > 0 && position < buffer.length) {
            position++;
            n--;
        }
        byte[] tmp = new byte[(int) Math.min(n, 2048)];
        while (n > 0) {
            int k;
            try {
                k = stream.read(tmp, 0, (int) Math.min(n, tmp.length));
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            if (k < 0) {
                throw new RuntimeException("end of data");
            }
            n -= k;
            remaining -= k;
        }
    }
}
