package app.ui;

/**
 * A {@link Runnable} that hands a stored text to a {@link MediaPlayer} when run.
 */
public final class DeferredTextCall implements Runnable {

    private final MediaPlayer target;

    private final String text;

    DeferredTextCall(final MediaPlayer target, final String text) {
        this.target = target;
        this.text = text;
    }

    /**
     * The stored text is handed over unchanged, on whatever thread runs this.
     */
    public final void run() {
        this.target.handleText(this.text);
    }
}
