/*
 * Handles touch release, screen resizing, page redraws, scroll clamping and block copies for the
 * main drawing canvas, and coordinates them through static flags that other screens read and
 * write. The blocked and painting flags work as cooperative guards: every redraw path waits for
 * both to be clear and sets them while it renders. applyResize runs entirely under lock, using
 * mode bit 2 to mark itself busy and waiting once if bit 1 is set. pointerReleased routes a
 * release through input, handlePointer, drag finishing and refreshView, in that order, before
 * THJava.afterInput.
 */
package app.ui;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements QueueListener, CommandListener {

    /**
     * Monitor for applyResize: the whole resize runs inside it, it may wait on it once, and it
     * notifies one waiter when done.
     */
    public static Object lock;
    /**
     * Bit flags. Bit 1 defers resizing to a TickerThread (sizeChanged) or makes applyResize wait.
     * Bit 2 is set while applyResize runs. Bit 4 marks a call that came through sizeChanged.
     */
    public static int mode;
    public static int cycle;
    public static boolean paused;
    public static boolean dragging;
    private boolean pointerDown = false;
    private int clipStep = 0;
    private boolean active = false;
    private boolean menuOpen = false;
    /**
     * When non-null, every release goes through handlePointer and its scroller is released;
     * pointerReleased clears it near the end.
     */
    public static Panel activeLayer2;
    public static boolean loading;
    private Rect viewport = new Rect(0, 0, 0, 0);
    public static byte mode2;
    private boolean canScroll = false;
    private TriangleMarker pendingScreen = null;
    public boolean dirty2 = false;
    public static boolean drawing2;
    public boolean autoRepeat = true;
    public static boolean exiting;
    public static boolean isDirty;
    private int frameCount = 0;
    public boolean needsRedraw = false;
    public static int contentWidth;
    public Image backBuffer = null;
    public static int baseWidth;
    public static int baseHeight;
    public int activeSide;
    public Image backBuffer2;
    public int viewWidth;
    public int viewHeight;
    public int clipHeight;
    public int canvasWidth;
    public int canvasHeight;
    public int scrollPosX;
    public int scrollPosY;
    public int areaHeight;
    public int areaWidth;
    public int offsetX;
    public int offsetY;
    private int dirtyHeight;
    /**
     * Upper bound for offsetY; clampScroll never leaves offsetY above it.
     */
    private int maxOffsetY;
    private int hintWidth;
    /**
     * Selection endpoints; refreshView redraws the selection only when start and end differ, and
     * clampScroll shifts selStartY with the page.
     */
    private int selStartX;
    private int selStartY;
    private int selEndX;
    private int selEndY;
    private int hintHeight;
    /**
     * When set and the page is ready, a release triggers redrawPage(1), which clears it again.
     */
    boolean flagDirty = false;
    Image favIcon = ImageView.load("/fav.png");
    int cursorX = 0;
    int cursorY = 0;
    private int pressX = 0;
    private int dragSteps = 0;
    private int pressY = 0;
    /**
     * Page scroll offsets kept as zero or negative values; the page is scrolled to -scrollX,
     * -scrollY, and clampScroll caps both at 0 where it adjusts them.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public static Widget currentWidget;
    /**
     * painting and blocked guard rendering: redraw loops spin up to 20 times at 50 ms until both
     * are false.
     */
    boolean painting = false;
    public boolean blocked = false;
    public static boolean pageRefresh;
    private boolean dragStarted = false;
    private int repeatCount = 0;
    private Timer timer = new Timer();
    /**
     * 50x50 scratch image; copyRegion moves pixels through it one tile at a time when copyArea is
     * not used.
     */
    private Image offscreen = Image.createImage(50, 50);
    private Graphics offscreenGraphics = offscreen.getGraphics();
    public static Panel leftPanelView;
    public static Panel hScrollBar;
    public Image overlayImage = null;
    public Sprite overlaySprite = null;
    /**
     * Records PropertyStore.rotated as of the last resize, so applyResize knows whether
     * viewWidth/viewHeight were stored swapped.
     */
    private boolean bufferReady = false;
    public static byte screenState;
    public static boolean busy;
    /**
     * Time of the last press; releases compare it against 800 ms (long press) and 400 ms (held tap
     * in a text field).
     */
    public static long pressTime;
    public boolean ready = false;
    public static byte pointerMode;
    public static String statusText;
    public static OverlayScreen activeOverlay;

    protected final void pointerReleased(int x, int y) {
        pointerDown = false;
        int tapState = 0;
        // In rotated mode touch coordinates are turned back a quarter turn: with width 240, a
        // release at (10, 50) becomes (50, 229).
        if (PropertyStore.rotated) {
            int oldX = x;
            x = y;
            y = getWidth() - 1 - oldX;
        }
        // A press held over 800 ms is first offered as a long press; if handleLongPress takes it,
        // the release ends here and the press timer is not stopped.
        if (MathUtil.now() - pressTime > 800L && handleLongPress(x, y)) {
            return;
        }
        stopPressTimer();
        // A tap on the right bar while the tab is in an input state (bit 0x100 or 0x200) acts as
        // key code 8 on the current text input and nothing else happens.
        if (SoftKeyBar.activePanel == null && SoftKeyBar.isRightBarTap(x, y) && !canScroll
                && ((TabRegistry.tabStates[THJava.currentTab] & 0x100) != 0 || (TabRegistry.tabStates[THJava.currentTab] & 0x200) != 0)) {
            if (TextInput.current != null) {
                TextInput.current.handleKey(8);
            }
            return;
        }
        // Tab bit 0x400 swallows the release unless a menu is open, scrolling is on or input is
        // active.
        if (!menuOpen && !canScroll && (TabRegistry.tabStates[THJava.currentTab] & 0x400) != 0 && !THJava.inputActive) {
            return;
        }
        // On side 2 with input bit 0x100, releases are swallowed unless scrolling, a menu or a
        // soft-key panel is active.
        if (activeSide == 2 && !canScroll && (TabRegistry.tabStates[THJava.currentTab] & 0x100) != 0 && !menuOpen && (SoftKeyBar.activePanel == null)) {
            return;
        }
        // In touch mode 1 a tap outside the focused text input either sends event 92 (input type
        // 6), moves the caret and sends 90 after a hold over 400 ms (bit 0x100), or sends 90
        // directly. Processing continues afterwards.
        if (!menuOpen && SoftKeyBar.activePanel == null && !canScroll && ((TabRegistry.tabStates[THJava.currentTab] & 0x200) != 0 ||
                (TabRegistry.tabStates[THJava.currentTab] & 0x100) != 0) &&
                PropertyStore.touchMode == 1 && TextInput.current != null && !dirty2 && !TextInput.current.contains(x, y)) {
            if (TextInput.current.type == 6) {
                THJava.instance.sendEvent(THJava.currentTab, 92);
            } else if (((TabRegistry.tabStates[THJava.currentTab] & 0x100) != 0)) {
                TextInput.current.moveCaret(x, y);
                if (MathUtil.now() - pressTime > 400 && pressTime != 0) {
                    THJava.instance.sendEvent(THJava.currentTab, 90);
                }
            } else {
                THJava.instance.sendEvent(THJava.currentTab, 90);
            }
        }
        // Taps, and any release while a layer or soft-key panel is active, go to handlePointer as
        // action 2. tapState ends at 1 only when pointerMode was 0 before the call and 1 after it.
        if (!dragging || activeLayer2 != null || SoftKeyBar.activePanel != null) {
            dragging = false;
            // Whatever handlePointer does to pressTime is undone afterwards, so the press time
            // stays that of this gesture.
            long savedPressTime = pressTime;
            if (pointerMode == 0) {
                tapState = 2;
            }
            handlePointer(x, y, 2);
            if (pointerMode == 1 && tapState == 2) {
                tapState = 1;
            }
            pressTime = savedPressTime;
            if (activeLayer2 != null && activeLayer2.scroller != null) {
                activeLayer2.scroller.release();
            }
        }
        // In pointerMode 1 a plain release moves the cursor and sends event 2, then returns. This
        // skips the drag and autoRepeat reset below. The exception is a release that switched the
        // mode from 0 to 1 in this same call.
        if (tapState != 1 && !dragging && pointerMode == 1 && SoftKeyBar.activePanel == null) {
            cursorX = x;
            cursorY = y;
            THJava.instance.sendEvent(THJava.currentTab, 2);
            return;
        }
        cycle = 0;
        // Drag bookkeeping is reset for the next gesture.
        dirtyHeight = 6;
        dragSteps = 0;
        dragStarted = false;
        // A finished drag re-renders the page once at its final scroll, and only on side 0 with
        // both guards free. Unlike refreshView, it does not retry if the guards are busy.
        if (dragging) {
            dragging = false;
            if (PageLoader.currentPage != null && activeSide == 0 && !blocked && !painting) {
                blocked = true;
                painting = true;
                PageLoader.currentPage.setViewport(0, 0, canvasWidth, canvasHeight);
                PageLoader.currentPage.scrollTo(-scrollX, -scrollY, canvasWidth, canvasHeight);
                PageLoader.currentPage.render();
                blocked = false;
                painting = false;
            }
            if (pointerMode == 0) {
                updateFocus(0);
            }
        }
        autoRepeat = true;
        activeLayer2 = null;
        // refreshView comes before finishRelease, so any pending page or selection redraw is
        // started before the release is finished.
        refreshView();
        finishRelease();
        // Fires event 12 on the bookmark handler when link tracking is on, tab bit 1 is set and
        // the focused LabelWidget's style matches the link. Link kind 10 needs style 10; any other
        // kind needs style 0 or 1.
        if (THJava.linkTracking &&
                currentWidget != null && THJava.currentLink != null &&
                currentWidget instanceof LabelWidget &&
                (THJava.currentLink.kind != 10 && (((LabelWidget) currentWidget).style == 0 ||
                        ((LabelWidget) currentWidget).style == 1) ||
                        THJava.currentLink.kind == 10 &&
                                ((LabelWidget) currentWidget).style == 10)
                &&
                (TabRegistry.tabStates[THJava.currentTab] & 1) == 1) {
            BookmarkListScreen.handler.fire(currentWidget, 12);
        }
        THJava.afterInput();
    }

    /**
     * Serves at most one of three redraws per call: a dirty page, the selection, or a pending page
     * refresh. Each waits up to 20 × 50 ms (about one second) for the guards, then gives up
     * without error. The selection branch returns either way, so pageRefresh waits for a later
     * call.
     */
    private void refreshView() {
        if (flagDirty && THJava.pageReady) {
            redrawPage(1);
        }
        // redraw the selection while it spans more than one point
        if (TransferManager.selectionEnabled && activeSide != 0 && (selStartX != selEndX || selStartY != selEndY)) {
            for (int i = 0; i < 20; i++) {
                if (!blocked && !painting) {
                    try {
                        blocked = true;
                        drawSelection(true);
                    } catch (Exception e) {
                        if (PageLoader.currentPage != null) {
                            PageLoader.currentPage.setViewport(0, 0, canvasWidth, canvasHeight);
                            PageLoader.graphics.setClip(0, 0, canvasWidth, clipHeight);
                        }
                    }
                    // blocked is released whether or not drawSelection threw, so other redraw
                    // loops are not starved.
                    blocked = false;
                    repaint();
                    return;
                }
                MathUtil.sleep(50);
            }
            return;
        }
        if (pageRefresh) {
            // The loop also stops early if pageRefresh is cleared elsewhere while waiting; this
            // method never clears it.
            for (int i = 0; pageRefresh && i < 20; i++) {
                if (!blocked && !painting) {
                    if (PageLoader.currentPage != null) {
                        try {
                            painting = true;
                            PageLoader.currentPage.scrollTo(-scrollX, -scrollY, canvasWidth, canvasHeight);
                            PageLoader.currentPage.setViewport(0, 0, canvasWidth, canvasHeight);
                            PageLoader.currentPage.render();
                        } catch (Exception e) {
                            PageLoader.currentPage.setViewport(0, 0, canvasWidth, canvasHeight);
                            PageLoader.graphics.setClip(0, 0, canvasWidth, clipHeight);
                        }
                    }
                    painting = false;
                    repaint();
                    return;
                }
                MathUtil.sleep(50);
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        try {
            // While bit 1 is set, the resize is handed to a TickerThread. Otherwise bit 4 brackets
            // applyResize, which then compares the new size against the stored view before doing
            // any work.
            if ((mode & 1) == 1) {
                new TickerThread(this, (byte) 0).start();
                return;
            }
            mode |= 4;
            applyResize(w, h, false);
            mode &= ~4;
        } catch (OutOfMemoryError o) {
            // On out-of-memory the error is reported with the current budget, then
            // recoverMemory(0) runs.
            THJava.reportOutOfMemory(THJava.memoryBudget, (ErrorScreen) null);
            recoverMemory(0);
        }
    }

    public final void applyResize(int w, int h, boolean b) {
        try {
            synchronized (lock) {
                // wait once if a resize thread is running
                if (((mode |= 2) & 1) == 1) {
                    lock.wait();
                }
                // Filled only when a text input is active, so the finally block can give the input
                // back its text and type after re-layout.
                String text = "";
                byte inputType = -1;
                resize:
                try {
                    // With no document, nothing is laid out; control jumps to the finally block
                    // and the lock is still released normally.
                    if (THJava.document == null) {
                        break resize;
                    }

                    boolean changed = false;
                    // Without bit 4 (a direct call) the size always counts as changed. Through
                    // sizeChanged it counts as changed when the width along the stored orientation
                    // differs from w.
                    if ((mode & 4) != 4) {
                        changed = true;
                    } else {
                        if ((PropertyStore.rotated ? viewHeight : viewWidth) != w) {
                            changed = true;
                        }
                        // Not rotated last time: stop when the height is unchanged, or when the
                        // width is unchanged and this canvas is not on screen. Rotated last time:
                        // the stored sizes are swapped, so they are compared crosswise against w
                        // and h.
                        if (!this.bufferReady) {
                            if (!changed && Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()
                                    || viewHeight == h) {
                                break resize;
                            }
                        } else {
                            if (viewHeight == w && Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()) {
                                break resize;
                            }
                            if (viewWidth == h) {
                                if (activeOverlay != null && activeOverlay.getLayoutHeight() != h) {
                                    activeOverlay.relayout();
                                }
                                break resize;
                            }
                        }
                    }

                    try {
                        // A rotated buffer whose canvas now matches w and h in normal orientation
                        // drops rotation and frees the overlay, and the memory budget is lowered
                        // by 50000.
                        if (this.bufferReady && getHeight() == h && getWidth() == w &&
                                (getDrawWidth() == viewWidth || getWidth() == viewWidth)) {
                            PropertyStore.rotated = false;
                            this.overlayImage = null;
                            this.overlaySprite = null;
                            THJava.memoryBudget -= 50000;
                        }

                        if (PropertyStore.rotated && viewWidth != h) {
                            changed = true;
                        }

                        // The overlay is rebuilt with swapped dimensions (h by w) when it no
                        // longer matches the draw area.
                        if (overlayImage != null && bufferReady &&
                                (overlayImage.getWidth() != getDrawWidth() || overlayImage.getHeight() != getDrawHeight())) {
                            overlayImage = null;
                            overlayImage = Image.createImage(h, w);
                        }
                        // Remembered for the next call's swapped-size comparisons.
                        this.bufferReady = PropertyStore.rotated;
                        if (activeOverlay == null) {
                            THJava.instance.sendEvent(THJava.currentTab, 2);
                        }
                        // Every tab's view is invalidated and marked state 2, so each is laid out
                        // again when shown.
                        for (int tab = 0; tab < THJava.tabCount; tab++) {
                            if (TabRegistry.tabViews[tab] != null && TabRegistry.tabViews[tab].view != null) {
                                TabRegistry.tabViews[tab].view.invalidate();
                                TabRegistry.tabViews[tab].state = 2;
                            }
                        }
                        SoftKeyBar.layout.reset();
                        // qwerty is cleared unless the platform string contains "intent jte" or b
                        // is true. The BOLT_KBD check comes after it, so that application property
                        // wins either way.
                        String s = System.getProperty("microedition.platform");
                        if (s != null && s.toLowerCase().indexOf("intent jte") == -1 && !b) {
                            THJava.qwerty = false;
                        }
                        requestSoftOrdinal(THJava.instance);
                        String keyboard = THJava.instance.getAppProperty("BOLT_KBD");
                        if (keyboard != null && keyboard.indexOf("QWTY") >= 0) {
                            THJava.qwerty = true;
                        }
                        // The text input's contents and type are captured before layout can
                        // replace the input.
                        if ((TabRegistry.tabStates[THJava.currentTab] & 0x100) != 0 && TextInput.current != null) {
                            text = TextInput.current.getText();
                            THJava.selectInputType(inputType = (byte) TextInput.current.type);
                        }
                        // Same size, not blocked: scrollbars are reattached, the page is
                        // re-rendered in place and any selection is restored and redrawn.
                        if (!changed && !THJava.instance.getCanvas().blocked) {
                            if (PageLoader.currentPage != null) {
                                attachScrollbars(PageLoader.currentPage, backBuffer2.getWidth(), backBuffer2.getHeight());
                                pageRefresh = true;
                            }
                            THJava.instance.getCanvas().painting = true;
                            THJava.instance.getCanvas().renderPage();
                            THJava.instance.getCanvas().painting = false;
                            if (activeSide != 0) {
                                restoreSelection();
                                drawSelection(false);
                            }
                        }

                        THJava.instance.softKeys.update();
                        if (THJava.statusBar != null) {
                            THJava.statusBar.setWidth(getDrawWidth());
                        }
                        if (activeOverlay != null) {
                            activeOverlay.relayout();
                        }

                        // A real size change sends events 97 or 92 according to the tab bits, and
                        // grows an active dialog's body to at least canvasHeight. It also cancels
                        // the pending task and drops the scrollbars before re-layout.
                        if (changed) {
                            if ((TabRegistry.tabStates[THJava.currentTab] & 0x400) != 0) {
                                THJava.instance.sendEvent(THJava.currentTab, 97);
                            }
                            if ((TabRegistry.tabStates[THJava.currentTab] & 0x200) != 0) {
                                THJava.instance.sendEvent(THJava.currentTab, 92);
                            }
                            if ((TabRegistry.tabStates[THJava.currentTab] & 0x080) != 0 && Dialog.active != null) {
                                Dialog.active.resized = true;
                                if (canvasHeight > Dialog.active.form.body.height) {
                                    Dialog.active.form.body.setHeight(canvasHeight);
                                }
                            }
                            // The current task is captured before cancel so it can be restarted on
                            // a new thread once the new layout is painted.
                            PendingTask run = PendingTask.current;
                            PendingTask.cancel();
                            hScrollBar = null;
                            leftPanelView = null;
                            if (Dialog.active == null) {
                                sendPageInfo();
                            }
                            if (PageLoader.currentPage != null && PageLoader.currentPage.layoutMode == 1) {
                                // Each tab holds two alignment bits in alignFlags. Tab 2 shifts by
                                // 4 and masks 3, reading bits 4–5.
                                TransferManager.setAlignment(PageLoader.alignFlags >> (THJava.currentTab << 1) & 0x03, true);
                                moveView(-scrollX + offsetX, -scrollY + offsetY);
                                if (THJava.fitToWidth) {
                                    TabRegistry.resize(backBuffer2.getWidth(), backBuffer2.getHeight());
                                }
                                clampScroll();
                            } else {
                                // Scrollbars are attached only when the tab has no page yet;
                                // otherwise TabRegistry.resize handles layout before the scroll is
                                // clamped.
                                if (TabRegistry.pageFor(THJava.currentTab) == null) {
                                    attachScrollbars(PageLoader.currentPage, backBuffer2.getWidth(), backBuffer2.getHeight());
                                }
                                TabRegistry.resize(backBuffer2.getWidth(), backBuffer2.getHeight());
                                clampScroll();
                                pageRefresh = true;
                                THJava.instance.getCanvas().painting = true;
                                THJava.instance.getCanvas().renderPage();
                                THJava.instance.getCanvas().painting = false;
                                if (activeSide != 0) {
                                    setMode(2);
                                    drawSelection(false);
                                }
                            }
                            repaint();

                            if (run != null) {
                                new Thread(run).start();
                            }
                        }
                    } catch (Exception ex) {
                    }
                } catch (OutOfMemoryError oom) {
                    THJava.reportOutOfMemory(THJava.memoryBudget, (ErrorScreen) null);
                } finally {
                    // give the text input back its text and type
                    if (inputType >= 0) {
                        InputBuffer.pendingText = text;
                        THJava.restoreInputType(inputType);
                        InputBuffer.pendingText = "";
                        if (TextInput.current != null) {
                            TextInput.current.setText(text);
                        }
                    }
                }
                // Clearing bit 2 and notifying releases one thread that waited at the top of this
                // method.
                mode &= ~2;
                lock.notify();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
            THJava.reportOutOfMemory(THJava.memoryBudget, (ErrorScreen) null);
        }
    }

    public final void sendPageInfo() {
        // Twice the draw width less a 6-pixel margin: a draw width of 240 gives 468.
        int doubleWidth = 2 * (getDrawWidth() - 6);
        String info = "<FF,400," + clipHeight + ">\r\n" +
                "<PN," + viewWidth + "," + viewHeight + ">\r\n" +
                "<TW," + doubleWidth + ">\r\n";
        // Old tags are removed first, so each resize leaves at most one copy of each tag.
        TransferManager.removeTag("<FF,");
        TransferManager.removeTag("<PN,");
        TransferManager.removeTag("<TW,");
        // Content wider than the view, wrapMode not 2 and tab bit 1 clear: RF is added and the
        // info is sent now, or appended to Dialog.pendingCommands when THJava.queued is set. If
        // widths only differ otherwise, the tags are stored locally; equal widths leave them
        // removed.
        if (contentWidth > viewWidth && PageLoader.currentPage.wrapMode != 2
                && (TabRegistry.tabStates[THJava.currentTab] & 0x001) == 0) {
            info = info + "<RF>\r\n";
            if (THJava.queued) {
                Dialog.pendingCommands = Dialog.pendingCommands + info;
                return;
            }
            THJava.sendCommand(THJava.currentTab, info);
        } else if (contentWidth != viewWidth) {
            TransferManager.appendTag(info);
        }
    }

    public final void clampScroll() {
        // With tab bit 1 and no dialog, cursorX is scaled by viewWidth/viewHeight using integer
        // division: 100 in a 320×240 view becomes 133. The scaled value is kept only if refocusing
        // lands on a BookmarkListScreen.
        if ((TabRegistry.tabStates[THJava.currentTab] & 1) != 0 && Dialog.active == null) {
            int oldCursorX = cursorX;
            cursorX = cursorX * viewWidth / viewHeight;
            currentWidget = null;
            updateFocus(0);
            if (!(currentWidget instanceof BookmarkListScreen)) {
                cursorX = oldCursorX;
            }
        } else {
            // Cursor position relative to the page, used to keep the cursor over the same content
            // when scrollX moves.
            int oldcursorX = cursorX - scrollX;
            // keep the right edge inside the page
            if (-scrollX + canvasWidth > PageLoader.currentPage.width) {
                scrollX = -(PageLoader.currentPage.width - canvasWidth);
                scrollX = Math.min(scrollX, 0);
                cursorX = oldcursorX + scrollX;
            }
            if (cursorX > viewWidth) {
                // A cursor past the view width scrolls the page left by the overshoot plus 10 and
                // sits 10 pixels inside the right edge.
                scrollX -= cursorX + 10 - viewWidth;
                scrollX = Math.min(scrollX, 0);
                cursorX = viewWidth - 10;
            }
            // Page-relative cursor Y. If capping the cursor moved it up by d, offsetY takes d up
            // to maxOffsetY and scrollY takes the rest.
            int oldcursorY = cursorY - scrollY + offsetY;
            if (cursorY > viewHeight - 13) {
                cursorY = viewHeight - 13;
            }
            if (-scrollY + offsetY + cursorY < oldcursorY) {
                int d;
                if ((d = oldcursorY + scrollY - offsetY - cursorY) <= maxOffsetY - offsetY) {
                    offsetY += d;
                } else {
                    scrollY -= d + offsetY - maxOffsetY;
                    offsetY = maxOffsetY;
                }
            }
            // keep the bottom edge inside the page
            if (-scrollY + canvasHeight > PageLoader.currentPage.height) {
                int d = -scrollY - (PageLoader.currentPage.height - canvasHeight);
                offsetY += d;
                scrollY += d;
                if (scrollY > 0) {
                    offsetY -= scrollY;
                    scrollY = 0;
                }
                if (offsetY > maxOffsetY) {
                    offsetY = maxOffsetY;
                }
                if (activeSide != 0) {
                    selStartY += d;
                }
                // The cursor is recomputed from its page position. Whatever still exceeds
                // viewHeight - 13 is pushed into offsetY.
                cursorY = oldcursorY + scrollY - offsetY;
                if (cursorY > viewHeight - 13) {
                    offsetY += cursorY - viewHeight + 13;
                    cursorY = viewHeight - 13;
                }
            }
        }
        // Final bounds shared by both branches; offsetY is re-capped because the steps above can
        // raise it.
        if (cursorX > viewWidth) {
            cursorX = viewWidth - 10;
        }
        if (cursorY > viewHeight) {
            cursorY = viewHeight - 13;
        }
        if (offsetY > maxOffsetY) {
            offsetY = maxOffsetY;
        }
    }

    /**
     * A null page is ignored. The root is sized to the given area and laid out before the
     * scrollbars are built against it.
     */
    public final void attachScrollbars(Page buffer, int width, int height) {
        if (buffer == null) {
            return;
        }
        // A page narrower than the area has its first TriangleMarker child stretched to the full
        // width; later markers are left alone.
        if (buffer.width < width) {
            int size = buffer.root.children.size();
            for (int i = 0; i < size; i++) {
                if (buffer.root.children.elementAt(i) instanceof TriangleMarker) {
                    ((TriangleMarker) buffer.root.children.elementAt(i)).setWidth(width);
                    break;
                }
            }
        }
        buffer.root.setWidth(width);
        buffer.root.setHeight(height);
        buffer.root.layout();
        if (THJava.instance.getCanvas().activeSide == 0) {
            // On side 0 the 6-pixel bars run along the view's bottom and right edges. Otherwise
            // they span areaHeight with thumbs scaled from the scroll position: scrollPosY 500,
            // areaHeight 200 and page height 1000 give 100.
            hScrollBar = new Panel(0, viewHeight - 6, viewWidth, 6, buffer.root, false, true);
            leftPanelView = new Panel(viewWidth - 6, 0, 6, viewHeight, buffer.root, true, true);
        } else {
            hScrollBar = new Panel(0, areaHeight - 6, viewWidth, 6, buffer.root, false, true);
            (leftPanelView = new Panel(viewWidth - 6, 0, 6, areaHeight, buffer.root, true, true)).setPosition(scrollPosY * areaHeight / buffer.height);
            hScrollBar.setPosition(scrollPosX * viewWidth / buffer.width);
        }
        THJava.instance.getCanvas().layoutScrollbars();
        THJava.instance.getCanvas().refreshScreen();
    }

    public final void setPainting(boolean value) {
        painting = value;
    }

    public final boolean isPainting() {
        return painting;
    }

    /**
     * Same retry-and-render pattern as refreshView. count 0 sets flagDirty and any other value
     * clears it. The flag is written before rendering, so it holds even if the render throws.
     */
    final void redrawPage(int count) {
        boolean clearFlag = count == 0;
        for (int i = 0; i < 20; i++) {
            if (!blocked && !painting) {
                try {
                    flagDirty = clearFlag;
                    painting = true;
                    PageLoader.currentPage.scrollTo(-scrollX, -scrollY, canvasWidth, canvasHeight);
                    PageLoader.currentPage.setViewport(0, 0, canvasWidth, canvasHeight);
                    PageLoader.currentPage.render();
                } catch (Exception e) {
                    PageLoader.currentPage.setViewport(0, 0, canvasWidth, canvasHeight);
                    PageLoader.graphics.setClip(0, 0, canvasWidth, clipHeight);
                }
                painting = false;
                repaint();
                return;
            }
            MathUtil.sleep(50);
        }
    }

    public final void setBlocked(boolean value) {
        blocked = value;
    }

    private void copyRegion(Image image, Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Identical source and destination need no copy.
        if (srcX == dstX && srcY == dstY) {
            return;
        }
        if (hasPointerEvents()) {
            // Where pointer events are supported, the platform copy is used directly; 20 is
            // Graphics.TOP | Graphics.LEFT.
            g.copyArea(srcX, srcY, width, height, dstX, dstY, 20);
            return;
        }
        // copy in 50x50 tiles through the offscreen image, starting on the side away from the overlap
        int stepX = 50;
        int stepY = 50;
        int tileH = 50;
        int startX = srcX;
        int startDstX = dstX;
        int columns = width;
        // Start positions sit one step before the first tile, since each loop pass advances before
        // copying. A rightward move walks from the right edge leftwards: width 120 reads columns
        // 70 and 20 (50 wide), then 0 (20 wide).
        if (srcX < dstX) {
            stepX = -50;
            startX = srcX + width;
            startDstX = dstX + width;
        } else {
            startX -= 50;
            startDstX -= 50;
        }
        // The same choice vertically. srcY and dstY are reused as the running tile row.
        if (srcY < dstY) {
            stepY = -50;
            srcY += height;
            dstY += height;
        } else {
            srcY -= 50;
            dstY -= 50;
        }
        for (; height > 0; height -= tileH) {
            // The last, shorter row: a reverse walk steps back only its own height, so it ends
            // exactly at the region edge, while a forward walk steps the usual 50.
            if (height < tileH) {
                tileH = height;
                if (stepY < 0) {
                    srcY -= tileH;
                    dstY -= tileH;
                } else {
                    srcY += stepY;
                    dstY += stepY;
                }
            } else {
                srcY += stepY;
                dstY += stepY;
            }
            int tileW = 50;
            int tileX = startX;
            int tileDstX = startDstX;
            for (int left = columns; left > 0; left -= tileW) {
                if (left < tileW) {
                    tileW = left;
                    if (stepX < 0) {
                        tileX -= tileW;
                        tileDstX -= tileW;
                    } else {
                        tileX += stepX;
                        tileDstX += stepX;
                    }
                } else {
                    tileX += stepX;
                    tileDstX += stepX;
                }
                // Each tile is first read into the scratch image at its origin, then drawn at the
                // destination. A tile is always read before any overlapping tile is written.
                offscreenGraphics.drawRegion(image, tileX, srcY, tileW, tileH, 0, 0, 0, 0);
                g.drawRegion(offscreen, 0, 0, tileW, tileH, 0, tileDstX, dstY, 0);
            }
        }
    }
}
