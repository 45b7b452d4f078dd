/*
 * A background thread whose mode picks one job: a resize (0), a progress and timeout watcher for a
 * transfer (2 and 4), a connect callback (3), a dialog repaint loop (7) or a tooltip loop (8). The
 * watcher modes drive ProgressBar.pendingValues and repaint the canvas while the transfer reports
 * isSynced, resending it after a timeout. The loops end when stopped is set, and transfer must be
 * set before start for modes 2, 3 and 4. Exceptions end the thread quietly, and running out of
 * memory shows an error.
 */
package app.ui;

public final class TickerThread extends Thread {
    private byte mode;
    boolean stopped;
    Transfer transfer;
    private long elapsedMs;
    private GameCanvas canvas;

    TickerThread(GameCanvas canvas, byte mode) {
        this.canvas = canvas;
        this.mode = mode;
    }

    public final void run() {
        try {
            if (this.mode == 0) {
                this.canvas.applyResize(this.canvas.getWidth(),
                        this.canvas.getHeight(), false);
                return;
            }
            if (this.mode == 2 || this.mode == 4) {
                final boolean hasBackBuffer = this.canvas.backBuffer != null;
                final ProgressBar progress = THJava.instance.progress;
                // The step limit is 20, or 10 above a value already pending. A pending value of 5
                // gives a limit of 15.
                int limit = 20;
                final int slot = this.transfer.getConnId();
                if (progress.pendingValues[slot] > 0) {
                    limit = 10 + progress.pendingValues[slot];
                }
                if (progress != null && progress.pendingValues[slot] <= 0 && this.transfer.isSynced()) {
                    progress.pendingValues[slot] = 0;
                }
                while (!this.stopped && this.transfer.isSynced()) {
                    if (!hasBackBuffer) {
                        // Without a back buffer, the pending step count is shown directly as the
                        // slot's percent.
                        progress.setPercent(slot, progress.pendingValues[slot]);
                    }
                    if (this.canvas.isShown() || hasBackBuffer) {
                        this.canvas.repaint();
                    }
                    // With a back buffer, the loop pauses 1 second and cycles GameCanvas.loadingPhase
                    // through 0 to 3 while the transfer is active.
                    if (hasBackBuffer) {
                        if (this.canvas.backBuffer != null) {
                            ByteCodec.sleep(1000);
                            if (this.transfer.isSynced()) {
                                GameCanvas.loadingPhase = (byte) (GameCanvas.loadingPhase + 1 & 0x3);
                                continue;
                            }
                        }
                    } else {
                        // Each step waits longer: 500 ms plus 32 ms per step, so step 10 waits 820
                        // ms. From 0 to a limit of 20 this takes about 16 s before time starts
                        // counting.
                        final int delay = 500 + (progress.pendingValues[slot] << 5);
                        sleep(delay);
                        if (this.transfer.isSynced()) {
                            if (progress.pendingValues[slot] < limit) {
                                progress.pendingValues[slot]++;
                                continue;
                            }
                            // At the limit, time is counted. Mode 4 completes the transfer after 180
                            // s. The other mode completes it after 30 s if a back buffer has
                            // appeared, or after 60 s otherwise.
                            if (progress.pendingValues[slot] == limit) {
                                this.elapsedMs += delay;
                                // elapsedMs grows only while the count sits at the limit, so the
                                // time spent counting up is not included.
                                if (this.mode == 4) {
                                    if (this.elapsedMs >= 180000L) {
                                        this.transfer.resend();
                                        return;
                                    }
                                    continue;
                                }
                                if (this.elapsedMs >= 30000L && this.canvas.backBuffer != null) {
                                    this.transfer.resend();
                                    return;
                                }
                                if (this.elapsedMs < 60000L) {
                                    continue;
                                }
                                // After this resend the loop breaks and the thread ends.
                                this.transfer.resend();
                            }
                        }
                    }
                    // Reached when the transfer goes inactive, the back buffer disappears, or the
                    // value has passed the limit.
                    break;
                }
                return;
            }
            if (this.mode == 3) {
                this.transfer.onConnect(this.mode);
                return;
            }
            if (this.mode == 7) {
                // Each pass marks the current dialog dirty and repaints, with ByteCodec.tick
                // between passes, until stopped.
                ByteCodec.tick(this, this);
                while (!this.stopped) {
                    Dialog.current.dirty = true;
                    this.canvas.repaint();
                    ByteCodec.tick(this, this);
                }
            } else if (this.mode == 8) {
                while (!this.stopped) {
                    final Widget tooltipBefore = Widget.getTooltipWidget();
                    ByteCodec.tick(this, this);
                    final Widget tooltipAfter = Widget.getTooltipWidget();
                    if (this.stopped) {
                        return;
                    }
                    // The tooltip is shown when it appeared during the tick or is unchanged across
                    // it. A switch to a different widget waits one more tick.
                    if (tooltipAfter != null
                            && (tooltipBefore == null || tooltipAfter == tooltipBefore)) {
                        Widget.tooltipRunning = true;
                        // No repaint happens while PageLoader.storeDirty is set, but
                        // tooltipRunning is still set.
                        if (!PageLoader.storeDirty) {
                            this.canvas.repaint();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError outOfMemoryError) {
            THJava.showError(THJava.outOfMemory, null);
        }
    }
}
