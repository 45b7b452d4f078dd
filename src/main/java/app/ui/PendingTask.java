package app.ui;

/**
 * The background job of the shown page (at most one). A resize cancels it and, once the new
 * layout is drawn, runs it again on a new thread; a job that is no longer current stops.
 */
abstract class PendingTask implements Runnable {
    /** The job that runs, or null. */
    static PendingTask current;

    /** The running job is told to stop: it is no longer current. */
    static void cancel() {
        current = null;
    }
}
