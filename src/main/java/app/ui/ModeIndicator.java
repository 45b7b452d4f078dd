package app.ui;

/**
 * The abc / ABC / 123 label in the corner of the text field: the time it was shown, 0 while it
 * is hidden.
 */
final class ModeIndicator {
    static long shownAt;
}
