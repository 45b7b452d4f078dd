package app.ui;

/**
 * A transfer a TickerThread watches: the slot it runs for, whether it is still the current one,
 * what to do when it times out, and the step the ticker runs for it off the UI thread.
 */
interface Transfer {
    int getConnId();

    boolean isSynced();

    void resend();

    void onConnect(int step);
}
