package app.ui;

/**
 * Holds an index and a value that are compared against and applied to the shared DownloadWorker.
 */
public final class CursorSlot implements Transfer {
    private final byte initialIndex;
    private byte currentIndex;
    private final int initialValue;
    private int currentValue;
    CursorSlot(byte initialIndex, int initialValue) {
        this.initialIndex = initialIndex;
        this.initialValue = initialValue;
        this.currentIndex = this.initialIndex;
        this.currentValue = this.initialValue;
    }

    public final int getConnId() {
        return this.currentIndex;
    }

    public final boolean isSynced() {
        // True only when both the worker's servedCount and its slot equal the stored values.
        return DownloadWorker.instance.servedCount == this.currentValue && DownloadWorker.instance.slot == this.currentIndex;
    }

    public final void resend() {
        DownloadWorker.instance.reset(this.currentIndex);
    }

    public final void onConnect(int step) {
        // The worker's ticker runs only the progress modes, never the connect step.
    }
}
