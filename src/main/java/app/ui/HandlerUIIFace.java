/*
 * Declares a pair of no-argument callbacks for show and hide events.
 */
package app.ui;

public interface HandlerUIIFace {
    void onShow();

    void onHide();
}
