/*
 * A framed media control button that draws a small glyph chosen by mode. When tapped, it stops,
 * starts, disposes or changes the volume of its MediaPlayer. handleEvent draws the pressed state,
 * acts, then redraws it released. A player that needs confirmation is parked in the static pending
 * field until resetPending is called.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShapeButton extends Widget2 {
    /**
     * The player this button acts on; it is also registered as the current tab's view on the first
     * press if none is set.
     */
    private MediaPlayer target;
    private boolean pressed;
    /**
     * Used only in mode 1: 1 draws a triangle and starts the player on press, 0 draws two bars and
     * stops it.
     */
    public byte shape = 1;
    public byte mode;
    /**
     * Holds a player waiting on a confirmation dialog; resetPending resets it and clears this
     * field.
     */
    public static MediaPlayer pending;
    public static void resetPending() {
        pending.reset();
        pending = null;
    }

    public ShapeButton(int x, int y, int w, int h, MediaPlayer target, ErrorCallback owner, byte mode) {
        this.pressed = false;
        this.setBounds(x, y, w, h);
        this.target = target;
        this.owner = owner;
        this.mode = mode;
        this.kind = 1;
    }

    /**
     * The frame comes from TextButton.drawFrame, shown pressed while pressed is set, with bounds
     * converted to screen by subtracting the owner's offset. By mode, the glyph around the centre
     * is: 1, a triangle or two bars depending on shape; 2, a square; 3, a cross; 4, a bar.
     */
    final void onUpdate() {
        Graphics g = PageLoader.graphics;
        TextButton.drawFrame(this.left - this.owner.getOffsetX(), this.top - this.owner.getOffsetY(), this.getWidth(), this.getHeight(), this.pressed, false);
        int cx = (this.left + this.right >> 1) - this.owner.getOffsetX();
        int cy = (this.top + this.bottom >> 1) - this.owner.getOffsetY();
        g.setColor(0);
        if (this.mode == 1) {
            if (this.shape == 1) {
                g.fillTriangle(cx - 4, cy - 4, cx - 4, cy + 4, cx + 4, cy);
            } else {
                g.fillRect(cx - 5, cy - 4, 4, 8);
                g.fillRect(cx + 1, cy - 4, 4, 8);
            }
        } else if (this.mode == 2) {
            g.fillRect(cx - 4, cy - 4, 8, 8);
        } else if (this.mode == 3) {
            g.fillRect(cx - 4, cy - 1, 8, 2);
            g.fillRect(cx - 1, cy - 4, 2, 8);
        } else if (this.mode == 4) {
            g.fillRect(cx - 4, cy - 1, 8, 2);
        }
    }

    /**
     * Returns false only for points outside the bounds. While another tab has a pending load, the
     * tap is consumed without acting.
     */
    final boolean handleEvent(int x, int y) {
        if (this.contains(x, y)) {
            int targetTab;
            if ((targetTab = TabManager.findPendingTab()) >= 0 && targetTab != THJava.currentTab) {
                return true;
            } else {
                this.pressed = true;
                if (TabManager.tabViews[THJava.currentTab] == null) {
                    TabManager.tabViews[THJava.currentTab] = this.target;
                }

                this.owner.beginUpdate();
                this.onUpdate();
                THJava.refresh();
                if (this.mode == 1) {
                    if (this.shape == 0) {
                        this.target.stopped = true;
                        this.target.decoder.stop();
                        this.target.state = 2;
                    } else if (!this.target.finished) {
                        // Centring example: left 100, width 200 and viewWidth 240 give scrollX 100
                        // - 20 = 80. A negative scrollY falls back to the top minus the tab bar
                        // height.
                        if (this.target.isCentered()) {
                            int scrollX = this.target.left - (THJava.instance.getCanvas().viewWidth - this.target.getWidth() >> 1);
                            int scrollY = this.target.top - (THJava.instance.getCanvas().viewHeight - this.target.getHeight() >> 1);
                            if (scrollY < 0) {
                                scrollY = this.target.top - TabBar.barHeight;
                            }

                            THJava.instance.getCanvas().scrollTo(scrollX, scrollY);
                            this.target.redraw = false;
                        }

                        // With no decoder yet, a player with flag 4 set needs valueKa nonzero, or
                        // an error is shown. Otherwise it resets at once only when flagsG bit 2 is
                        // set and no notice is due. Failing that, it becomes pending and a dialog
                        // is shown: the notice variant appears once, when videoNoticeDue is 1 and
                        // the tab has no data, and clears that flag.
                        if (this.target.decoder == null) {
                            if ((this.target.flags & 4) == 0 || PropertyStore.valueKa != 0) {
                                if ((PropertyStore.flagsG & 2) == 2 && PropertyStore.videoNoticeDue != 1) {
                                    this.target.reset();
                                } else {
                                    pending = this.target;
                                    if (PropertyStore.videoNoticeDue == 1 && !THJava.hasData[THJava.currentTab]) {
                                        PropertyStore.videoNoticeDue = 0;
                                        Dialog2.show(Strings.get(58), Strings.get(239), Strings.get(48), 149, Strings.get(20), 133, THJava.currentTab);
                                    } else {
                                        Dialog2.show(Strings.get(58), Strings.get(162), Strings.get(48), 133, THJava.closeLabel, 0, THJava.currentTab);
                                    }
                                }
                            } else {
                                HttpTransfer.showError(THJava.currentTab, Strings.get(52), Strings.get(315));
                            }
                        } else {
                            this.target.decoder.start();
                        }

                        // State 1 is set on every path through this branch, including the error
                        // and dialog paths.
                        this.target.state = 1;
                    }

                    this.pressed = false;
                    this.onUpdate();
                    THJava.refresh();
                    this.owner.endUpdate();
                } else if (this.mode == 2) {
                    // Mode 2 clears the shared playing flag, disposes the player, and sets state 4
                    // after the update bracket closes.
                    MediaPlayer.playing = false;
                    this.target.dispose();
                    this.pressed = false;
                    this.onUpdate();
                    this.owner.endUpdate();
                    this.target.state = 4;
                } else if (this.mode == 3 || this.mode == 4) {
                    // The keys '1' and '0' turn the volume up and down.
                    int keyCode = this.mode == 3 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM0;
                    if (this.target != null && this.target.isReady()) {
                        this.target.changeVolume(keyCode);
                    }

                    this.pressed = false;
                    this.onUpdate();
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public static void initStatics() {
        pending = null;
    }

    static {
        Static.regClass(7);
        initStatics();
    }
}
