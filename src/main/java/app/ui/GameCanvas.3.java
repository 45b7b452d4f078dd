/*
 * Handles one key press for a scrolled page view. A movement key does one of three things: it
 * moves a cursor inside the visible view, slides the view's offset within the back buffer, or,
 * when the offset has run out, shifts the back-buffer image and asks the page to redraw the strip
 * it exposed. Other codes send controller actions, request zoom messages, jump to the top or
 * bottom of the page, or switch the active side. A point's page coordinate is -origin + offset +
 * cursor on each axis, and that sum ties originX/Y, offsetX/Y and cursorX/Y together. State is
 * shared with THJava and other classes through static fields, and the busy and inFrame flags keep
 * calls from overlapping.
 */
package app.ui;

import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

/**
 * Canvas whose instance fields hold the scroll geometry, and whose static fields are shared with
 * the rest of the UI.
 */
public final class GameCanvas extends Canvas implements Drawable, CommandListener {
    public static Object sharedObject;
    public static int pendingKey;
    public static boolean paused;
    /**
     * While set, the touch-mode input reset is skipped, the step size is not forced to a page or
     * to the repeat floor, and the final tryMove is not called.
     */
    public static boolean dragging;
    private boolean initialized = false;
    public static byte orientation;
    /**
     * One-shot flag. When it is set on entry, autoRepeat is forced off for that key and the flag
     * is cleared at once.
     */
    private boolean scrolling = false;
    public boolean visible = false;
    /**
     * Movement style, decided again on every key. True moves the cursor in small steps and scrolls
     * only at the margins. False scrolls the view by about three quarters of a page and then calls
     * tryMove.
     */
    public boolean autoRepeat = true;
    private int frameIndex = 0;
    /**
     * Compared with 2 after a left move and with 1 after a right move to decide whether
     * THJava.refreshUi runs. The value 1 also shrinks the right-hand margin so the cursor can keep
     * moving.
     */
    private int pendingAction = 0;
    public static int keyCount;
    /**
     * 0 uses viewHeight as the page size. Any other value uses splitHeight and turns on pan and
     * header tracking. One key code toggles between 0 and 2.
     */
    public int activeSide;
    /**
     * Image that is shifted in place by shiftImage when the view scrolls past what the buffer
     * holds.
     */
    public Image backBuffer;
    public int viewWidth;
    public int viewHeight;
    /**
     * Height used for the clip rectangle that is reset after every call.
     */
    public int screenHeight;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Horizontal and vertical extents that panX and panY are measured against on a non-zero side.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Page size for every non-zero side, used in place of viewHeight.
     */
    public int splitHeight;
    /**
     * Position of the visible view inside the back buffer. The movement branches keep it between 0
     * and maxOffsetX.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Pixels scrolled per move. It is set to three quarters of a page in page mode, raised to the
     * repeat floor, grown by 2 after a shift, and reduced by whatever part of a move the cursor
     * already covered.
     */
    private int stepSize;
    /**
     * Largest offset the view can take while staying inside the buffer. Scrolling further than
     * this needs an image shift.
     */
    private int maxOffsetX;
    private int maxOffsetY;
    private int scrollLimit;
    /**
     * Scratch amount of the last scroll or pan along that axis, kept in a field.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Extra pan of a non-zero side. It is raised or lowered so that the view's edge does not pass
     * the content's edge, and each change is followed by scheduleTimer.
     */
    private int panX;
    private int panY;
    private int lastKey;
    private int keyRepeat;
    boolean repaintPending = false;
    private boolean inFrame = false;
    Image allSheet = ((ResourceLoader) null).loadImage("/all.png");
    /**
     * Cursor position inside the visible view, in pixels. Local copies are changed during a move
     * and written back at the end of each branch.
     */
    int cursorX = 0;
    int cursorY = 0;
    /**
     * Base cursor step. The real step is minStep + repeatCount / 2.
     */
    private int minStep = 8;
    private int holdTime = 0;
    /**
     * Count of consecutive moves, capped at 20 near the end of the method.
     */
    private int repeatCount = 0;
    /**
     * Position of the buffer on the page. The shift branches move it by the copied width or
     * height, and their clamps keep it at or below zero.
     */
    public int originX = 0;
    public int originY = 0;
    /**
     * Set while a buffer shift is running so that a nested call cannot start another shift. It
     * also lets the edge rules move the cursor right up to the border.
     */
    boolean drawing = false;
    /**
     * Set when a movement case starts and cleared at the end of the call, and also on two early
     * returns. A call that finds it already set does nothing.
     */
    public boolean busy = false;
    /**
     * When false, every key except the two bypass codes is dropped.
     */
    public static boolean canDraw;
    /**
     * Vertical amount added to popup hit tests on a non-zero side. It follows the layout's title
     * height as the page scrolls.
     */
    public static int headerOffset;
    /**
     * Set by every movement. It drives the repeat counter and the growth of stepSize.
     */
    private boolean moved = false;
    private Timer timer = new Timer();
    /**
     * Bit 1 is set when the buffer was shifted and bit 2 when a pan changed. The next call checks
     * the bit for the current side, clears the flags and grows stepSize by 2.
     */
    private byte dirtyFlags = 0;
    /**
     * Records which kind of scroll happened last: 1 and 2 for horizontal and vertical view
     * scrolls, 3 and 4 for horizontal and vertical pans or header changes.
     */
    public static int scrollAxis;
    public boolean menuOpen = false;
    /**
     * When 1, every move also calls scrollViewport with its direction, and a popup dismissed by a
     * move first sends action 2.
     */
    public static byte inputMode;

    /**
     * Handles one key code end to end: the guards, the choice of movement mode, the per-direction
     * cursor, scroll and shift logic, and the shared follow-up of clamping, repeat growth, panel
     * refresh and repaint.
     */
    public final void handleKeyAction(int keyCode) {
        // Drops the key while a popup is open and another call is still inside this method.
        if (THJava.popupActive && inFrame) {
            return;
        }
        try {
            // Marks the call as running. The finally block clears it whatever path the call takes.
            inFrame = true;
            if (THJava.touchMode) {
                // In touch mode, vertical moves, and the select code when pointer events exist,
                // refresh the current item before anything else.
                if (keyCode == 8 && hasPointerEvents() || keyCode == 1 || keyCode == 6) {
                    updateCurrent();
                }
                // Outside dragging, input is reset for every code other than the move and select
                // codes. For the select code it is reset only when no control is focused or the
                // focused kind is not 5, 0, 1 or 10.
                if (!dragging && (keyCode != 1 && keyCode != 6 && keyCode != 8 && keyCode != 2 && keyCode != 5
                        && keyCode != 0 || keyCode == 8 && (((Control) null).focused == null
                        || ((Control) null).focused != null && ((Control) null).focused.kind != 5
                        && ((Control) null).focused.kind != 0 && ((Control) null).focused.kind != 1
                        && ((Control) null).focused.kind != 10))) {
                    THJava.resetInput();
                }
            }
            // Two codes skip the readiness checks. Every other code needs the transfer to be
            // ready, a loaded page and canDraw. The first two exits also clear busy.
            if (keyCode != 42 && keyCode != 53) {
                if (!((HttpTransfer) null).ready) {
                    busy = false;
                    return;
                }
                if (((PageLoader) null).page == null) {
                    busy = false;
                    return;
                }
                if (!canDraw) {
                    return;
                }
            }

            int oldX = cursorX;
            int oldY = cursorY;
            // Extra cursor step earned by repeating. For example, repeatCount 7 gives 3, so with
            // minStep 8 the cursor moves 11 pixels.
            int extraStep = repeatCount >> 1;
            int pageSize;

            // Chooses the page size for the active side. After a shift on the same side, stepSize
            // grows by 2 per call until it reaches half the page; with viewHeight 320 it stops
            // growing once it reaches 160.
            if (activeSide == 0) {
                if (moved && (dirtyFlags & 1) == 1) {
                    dirtyFlags = 0;
                    if (stepSize < viewHeight >> 1) {
                        stepSize += 2;
                    }
                }
                pageSize = viewHeight;
            } else {
                if (moved && (dirtyFlags & 2) == 2) {
                    dirtyFlags = 0;
                    if (stepSize < splitHeight >> 1) {
                        stepSize += 2;
                    }
                }
                pageSize = splitHeight;
            }

            // Folds four key codes onto the up, down, left and right cases below and forces
            // page-scroll mode for them.
            if (keyCode == 50) {
                keyCode = 1;
                autoRepeat = false;
            } else if (keyCode == 56) {
                keyCode = 6;
                autoRepeat = false;
            } else if (keyCode == 52) {
                keyCode = 2;
                autoRepeat = false;
            } else if (keyCode == 54) {
                keyCode = 5;
                autoRepeat = false;
            } else if (!dragging && ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x200) == 0
                    || ((PropertyStore) null).scrollMode != 1) || THJava.forceMode) {
                if (!THJava.forceMode) {
                    autoRepeat = true;
                }
            } else {
                autoRepeat = false;
            }

            // An open popup always moves in small cursor steps.
            if (THJava.popupActive) {
                autoRepeat = true;
            }

            // Page mode scrolls a page less a quarter. For example, pageSize 320 gives a step of
            // 320 - 80 = 240.
            if (!autoRepeat && !dragging && ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x200) == 0
                    || ((PropertyStore) null).scrollMode != 1)) {
                stepSize = pageSize - (pageSize >> 2);
            }
            // The one-shot flag overrides the choice made above, for this key only.
            if (scrolling) {
                autoRepeat = false;
                scrolling = false;
            }

            switch (keyCode) {
                // Up: moves the cursor up, scrolls the view up, or shifts the buffer down to show
                // page content above it.
                case 1:
                    if (!busy) {
                        busy = true;
                        // A popup's vertical scroll bar gets the key first. If the bar uses it,
                        // the cursor and view stay where they are.
                        if (THJava.popupActive && THJava.activePopup != null
                                && THJava.activePopup.verticalBar != null
                                && THJava.activePopup.verticalBar.consume(false)) {
                            moved = true;
                            break;
                        }
                        // Checks a point 5 pixels above the cursor, in page coordinates, against
                        // the popup. If that point falls outside, the popup is closed.
                        if (THJava.popupActive && THJava.activePopup != null) {
                            int popupX = -originX + offsetX + cursorX;
                            int popupY = -originY + offsetY + cursorY;
                            if (activeSide != 0 && headerOffset > 0) {
                                popupY += headerOffset;
                            }
                            if (!THJava.activePopup.contains(popupX, popupY - 5)) {
                                if (inputMode == 1) {
                                    THJava.controller.sendAction(THJava.activeSlot, 2);
                                }
                                THJava.popupActive = false;
                                THJava.activePopup = null;
                            }
                        }

                        // Top margin the cursor stops at before the view scrolls. It is a quarter
                        // page at most and never more than the cursor's own Y.
                        int margin = Math.min(pageSize >> 2, oldY);
                        moved = true;
                        // Inside the margin the cursor simply moves. For example, pageSize 320,
                        // oldY 100 and a step of 8 give a margin of 80; since 100 >= 88, the
                        // cursor goes to 92.
                        if (autoRepeat && oldY >= minStep + extraStep + margin) {
                            oldY -= minStep + extraStep;
                        } else if (autoRepeat && (originY == 0 || drawing) && offsetY == 0 && oldY > 0) {
                            oldY = Math.max(oldY - (minStep + extraStep), 0);
                        } else if (offsetY - originY > 0) {
                            if (minStep + extraStep > stepSize && !dragging) {
                                stepSize = minStep + extraStep;
                            }
                            if (((TabManager) null).panels[THJava.activeSlot] != null) {
                                ((TabManager) null).panels[THJava.activeSlot].dirty = true;
                            }
                            scrollAxis = 2;
                            // The offset can absorb the whole step. In autoRepeat mode the
                            // cursor's travel down to the margin counts against the step. For
                            // example, step 40, oldY 90 and margin 80 scroll the view by 30 and
                            // park the cursor at 80.
                            if (offsetY >= stepSize) {
                                deltaY = stepSize;
                                if (autoRepeat) {
                                    deltaY -= oldY - margin;
                                    deltaY = Math.max(deltaY, 0);
                                    oldY = margin;
                                }
                                ((PropertyStore) null).state &= ~0x10;
                                offsetY -= deltaY;
                                offsetY = Math.min(offsetY, maxOffsetY);
                            } else if (!drawing && originY != 0) {
                                drawing = true;
                                if (autoRepeat) {
                                    stepSize -= oldY - margin;
                                    stepSize = Math.max(stepSize, 0);
                                    oldY = margin;
                                }
                                // Part of the step the offset cannot cover. limit is the most the
                                // buffer may move while the view keeps its place.
                                deltaY = stepSize - offsetY;
                                int limit = maxOffsetY - offsetY + stepSize;
                                ((PropertyStore) null).state &= ~0x10;
                                int shift;
                                // If less than one step of page is left above, jump to the page
                                // top: the offset becomes 0 and the buffer moves by the whole
                                // -originY.
                                if (offsetY - originY < stepSize) {
                                    offsetY = 0;
                                    shift = -originY;
                                } else {
                                    shift = Math.min(limit, -originY);
                                    offsetY = shift - deltaY;
                                }
                                // Moves the buffer image down by shift, marks the newly exposed
                                // top strip invalid, redraws the page into the buffer at the new
                                // origin and commits it.
                                if (shift > 0) {
                                    dirtyFlags |= 1;
                                    // Feature bit 0x10 decides whether the shift holds the canvas
                                    // monitor. Both paths do the same steps.
                                    if ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x10) != 0) {
                                        synchronized (this) {
                                            originY += shift;
                                            shiftImage(backBuffer, ((PageLoader) null).graphics, 0, 0, bufferWidth,
                                                    bufferHeight - shift, 0, shift);
                                            ((PageLoader) null).page.invalidate(0, 0, bufferWidth, shift);
                                            ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                    bufferHeight);
                                            ((PageLoader) null).page.commit();
                                        }
                                    } else {
                                        originY += shift;
                                        shiftImage(backBuffer, ((PageLoader) null).graphics, 0, 0, bufferWidth,
                                                bufferHeight - shift, 0, shift);
                                        ((PageLoader) null).page.invalidate(0, 0, bufferWidth, shift);
                                        ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                bufferHeight);
                                        ((PageLoader) null).page.commit();
                                    }
                                }
                                drawing = false;
                            } else if (offsetY > 0) {
                                ((PropertyStore) null).state &= ~0x10;
                                if (autoRepeat) {
                                    oldY = Math.max(oldY - (stepSize - offsetY), 0);
                                }
                                offsetY = 0;
                            }

                            // On a non-zero side the pan must not stay below the page position. It
                            // is raised to match and a timer is scheduled.
                            if (activeSide != 0 && panY < originY - offsetY) {
                                dirtyFlags |= 2;
                                deltaY = originY - offsetY - panY;
                                panY += deltaY;
                                scrollAxis = 4;
                                scheduleTimer((byte) 1);
                            }

                            // Back at the page top on a non-zero side, the header shows whatever
                            // part of the title the pan leaves. For example, titleHeight 20 and
                            // panY -5 give headerOffset 15.
                            if (headerOffset != ((Layout) null).titleHeight && activeSide != 0 && -originY == 0
                                    && offsetY == 0 && -panY < ((Layout) null).titleHeight) {
                                headerOffset = ((Layout) null).titleHeight - -panY;
                            }

                            updateBuffers();
                        }
                        // The cursor is written back only after the scroll branches have taken
                        // their share of the step.
                        cursorY = oldY;
                        if (inputMode == 1) {
                            scrollViewport(1);
                        }
                        break;
                    }
                    // A call that arrives while busy ends here. The finally block still resets
                    // inFrame and the clip, and busy is left for the call that owns it to clear.
                    return;
                // Left: mirrors the up case on the X axis, with an extra jump between list items.
                case 2:
                    if (!busy) {
                        busy = true;
                        // In list mode, with an item under the cursor on the main side, the cursor
                        // jumps to the centre of the neighbouring item instead of scrolling.
                        // Without room for a step it goes to 0.
                        if (THJava.hitMap != null && ((Layout) null).isListMode()
                                && THJava.hitMap.hasItemAt(cursorX, cursorY) && activeSide == 0) {
                            if (autoRepeat && cursorX >= minStep + extraStep) {
                                Widget2 item2;
                                if ((item2 = THJava.hitMap.findNeighbor(cursorX, cursorY, 2)) != null) {
                                    // Item centre. For example, left 40 and width 30 give cursorX
                                    // 55.
                                    cursorX = item2.left + (item2.getWidth2() >> 1);
                                }
                            } else {
                                cursorX = 0;
                            }
                            moved = true;
                        } else if (THJava.popupActive && THJava.activePopup != null
                                && THJava.activePopup.horizontalBar != null
                                && THJava.activePopup.horizontalBar.consume(false)) {
                            moved = true;
                        } else {
                            if (THJava.popupActive && THJava.activePopup != null) {
                                int popupX = -originX + offsetX + cursorX;
                                int popupY = -originY + offsetY + cursorY;
                                if (activeSide != 0 && headerOffset > 0) {
                                    popupY += headerOffset;
                                }
                                // Dismissal test point, 5 pixels left of the cursor in page
                                // coordinates.
                                if (!THJava.activePopup.contains(popupX - 5, popupY)) {
                                    if (inputMode == 1) {
                                        THJava.controller.sendAction(THJava.activeSlot, 2);
                                    }
                                    THJava.popupActive = false;
                                    THJava.activePopup = null;
                                }
                            }

                            // Left margin, a quarter of the view width at most and never past the
                            // cursor.
                            int limit = Math.min(viewWidth >> 2, oldX);
                            moved = true;
                            if (autoRepeat && oldX >= minStep + extraStep + limit) {
                                oldX -= minStep + extraStep;
                            } else if (autoRepeat && (originX == 0 || drawing) && offsetX == 0
                                    && oldX > 0) {
                                oldX = Math.max(oldX - (minStep + extraStep), 0);
                            } else if (offsetX - originX > 0) {
                                // The horizontal step floor is minStep alone, without extraStep.
                                if (minStep > stepSize && !dragging) {
                                    stepSize = minStep;
                                }
                                scrollAxis = 1;
                                if (((TabManager) null).panels[THJava.activeSlot] != null) {
                                    ((TabManager) null).panels[THJava.activeSlot].dirty = true;
                                }
                                // Inside the buffer: the offset moves by the step, less, in
                                // autoRepeat mode, the cursor's distance to the margin, and the
                                // cursor parks at the margin.
                                if (offsetX >= stepSize) {
                                    deltaX = stepSize;
                                    if (autoRepeat) {
                                        deltaX -= oldX - limit;
                                        oldX = limit;
                                    }
                                    offsetX -= deltaX;
                                } else if (!drawing && originX != 0) {
                                    drawing = true;
                                    if (autoRepeat) {
                                        int excess = oldX - limit;
                                        oldX = Math.max(oldX - excess, 0);
                                        stepSize -= excess;
                                    }

                                    deltaX = stepSize - offsetX;
                                    int copyWidth = maxOffsetX - offsetX + stepSize;
                                    // Near the page's left edge, jump straight to it: the offset
                                    // becomes 0 and the copy width becomes -originX.
                                    if (offsetX - originX < stepSize) {
                                        offsetX = 0;
                                        copyWidth = -originX;
                                    } else {
                                        // Otherwise the copy is capped so that originX cannot go
                                        // above 0. The cursor is pulled back by the amount the
                                        // copy would have overshot.
                                        if (copyWidth + originX > 0) {
                                            oldX = Math.max(oldX - (copyWidth + originX), 0);
                                            copyWidth = -originX;
                                        }
                                        offsetX = copyWidth - deltaX;
                                    }

                                    // Moves the image right by copyWidth, invalidates the exposed
                                    // left strip and redraws the buffer at the new origin.
                                    if (copyWidth > 0) {
                                        ((PropertyStore) null).state &= ~0x10;
                                        dirtyFlags |= 1;
                                        if ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x10) != 0) {
                                            synchronized (this) {
                                                originX += copyWidth;
                                                shiftImage(backBuffer, ((PageLoader) null).graphics, 0, 0,
                                                        bufferWidth - copyWidth, bufferHeight, copyWidth, 0);
                                                ((PageLoader) null).page.invalidate(0, 0, copyWidth, bufferHeight);
                                                ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                        bufferHeight);
                                                ((PageLoader) null).page.commit();
                                            }
                                        } else {
                                            originX += copyWidth;
                                            shiftImage(backBuffer, ((PageLoader) null).graphics, 0, 0,
                                                    bufferWidth - copyWidth, bufferHeight, copyWidth, 0);
                                            ((PageLoader) null).page.invalidate(0, 0, copyWidth, bufferHeight);
                                            ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                    bufferHeight);
                                            ((PageLoader) null).page.commit();
                                        }
                                    }
                                    drawing = false;
                                } else if (offsetX > 0) {
                                    offsetX = 0;
                                    oldX = limit;
                                }

                                // Raises the pan on a non-zero side so it does not stay left of
                                // the page position, and schedules a timer.
                                if (activeSide != 0 && panX < originX - offsetX) {
                                    dirtyFlags |= 2;
                                    deltaX = originX - offsetX - panX;
                                    panX += deltaX;
                                    scrollAxis = 3;
                                    scheduleTimer((byte) 3);
                                }

                                updateBuffers();
                            }
                            cursorX = oldX;
                            if (inputMode == 1) {
                                scrollViewport(2);
                            }
                        }
                        // pendingAction 2 asks for a UI refresh after a left move.
                        if (pendingAction == 2) {
                            THJava.refreshUi();
                        }
                        break;
                    }
                    return;
                // Right: the counterpart of left. Page width bounds it, and 10 pixels are always
                // kept free at the right edge.
                case 5:
                    if (!busy) {
                        busy = true;
                        if (THJava.hitMap != null && ((Layout) null).isListMode()
                                && THJava.hitMap.hasItemAt(cursorX, cursorY) && activeSide == 0) {
                            // List-mode jump to the next item on the right. If there is no room
                            // for a full step, the cursor goes to viewWidth - 10.
                            if (autoRepeat && cursorX + 10 + (minStep + extraStep) <= viewWidth) {
                                Widget2 item5;
                                if ((item5 = THJava.hitMap.findNeighbor(cursorX, cursorY, 5)) != null) {
                                    cursorX = item5.left + (item5.getWidth2() >> 1);
                                }
                            } else if (autoRepeat && cursorX + 10 < viewWidth) {
                                cursorX = viewWidth - 10;
                            }
                            moved = true;
                        } else if (THJava.popupActive && THJava.activePopup != null
                                && THJava.activePopup.horizontalBar != null
                                && THJava.activePopup.horizontalBar.consume(true)) {
                            moved = true;
                        } else {
                            if (THJava.popupActive && THJava.activePopup != null) {
                                int popupX = -originX + offsetX + cursorX;
                                int popupY = -originY + offsetY + cursorY;
                                if (activeSide != 0 && headerOffset > 0) {
                                    popupY += headerOffset;
                                }
                                // Dismissal test point, 10 pixels right of the cursor.
                                if (!THJava.activePopup.contains(popupX + 10, popupY)) {
                                    if (inputMode == 1) {
                                        THJava.controller.sendAction(THJava.activeSlot, 2);
                                    }
                                    THJava.popupActive = false;
                                    THJava.activePopup = null;
                                }
                            }

                            // Right margin, a quarter of the view width. Past it, or with
                            // pendingAction 1, the margin shrinks to the space left; for example,
                            // width 240 and oldX 200 give 240 - 200 - 10 = 30.
                            int marginRight = viewWidth >> 2;
                            if (oldX > viewWidth - marginRight || pendingAction == 1) {
                                marginRight = viewWidth - oldX - 10;
                            }
                            moved = true;
                            if (autoRepeat
                                    && oldX + 10 + (minStep + extraStep) <= viewWidth - marginRight) {
                                oldX += minStep + extraStep;
                            } else if (autoRepeat
                                    && (originX - offsetX <= viewWidth - ((PageLoader) null).page.width || drawing)
                                    && offsetX == maxOffsetX && oldX + 10 < viewWidth) {
                                oldX = Math.min(oldX + (minStep + extraStep), viewWidth - 10);
                            } else if (offsetX + viewWidth - originX < ((PageLoader) null).page.width) {
                                if (minStep > stepSize && !dragging) {
                                    stepSize = minStep;
                                }
                                scrollAxis = 1;
                                if (((TabManager) null).panels[THJava.activeSlot] != null) {
                                    ((TabManager) null).panels[THJava.activeSlot].dirty = true;
                                }
                                // Inside the buffer: the offset grows by the step, less, in
                                // autoRepeat mode, the room the cursor still had, and the cursor
                                // parks at the margin.
                                if (offsetX + stepSize <= maxOffsetX) {
                                    deltaX = stepSize;
                                    if (autoRepeat) {
                                        deltaX -= viewWidth - (oldX + 10);
                                        oldX = viewWidth - 10 - marginRight;
                                    }
                                    offsetX += deltaX;
                                } else if (!drawing && bufferWidth - originX != ((PageLoader) null).page.width) {
                                    drawing = true;
                                    if (autoRepeat) {
                                        int advance = viewWidth - 10 - marginRight - oldX;
                                        oldX = Math.min(oldX + advance, viewWidth - 10);
                                        stepSize -= advance;
                                    }

                                    // Copies offset plus step at most. For example, page 1000,
                                    // buffer 480 and originX -400 leave 120 pixels; offset 100 and
                                    // step 60 want 160, so 120 are copied and the offset becomes
                                    // 40.
                                    int copyWidth = offsetX + stepSize;
                                    if (bufferWidth - originX + copyWidth > ((PageLoader) null).page.width) {
                                        copyWidth = ((PageLoader) null).page.width - bufferWidth + originX;
                                        offsetX = offsetX - copyWidth + stepSize;
                                        offsetX = Math.min(offsetX, maxOffsetX);
                                    } else {
                                        offsetX = 0;
                                    }

                                    // Moves the image left by copyWidth, invalidates the right
                                    // strip it exposed, and redraws the buffer at the lowered
                                    // origin.
                                    if (copyWidth > 0) {
                                        ((PropertyStore) null).state &= ~0x10;
                                        dirtyFlags |= 1;
                                        if ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x10) != 0) {
                                            synchronized (this) {
                                                originX -= copyWidth;
                                                shiftImage(backBuffer, ((PageLoader) null).graphics, copyWidth, 0,
                                                        bufferWidth - copyWidth, bufferHeight, 0, 0);
                                                ((PageLoader) null).page.invalidate(bufferWidth - copyWidth, 0,
                                                        copyWidth, bufferHeight);
                                                ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                        bufferHeight);
                                                ((PageLoader) null).page.commit();
                                            }
                                        } else {
                                            originX -= copyWidth;
                                            shiftImage(backBuffer, ((PageLoader) null).graphics, copyWidth, 0,
                                                    bufferWidth - copyWidth, bufferHeight, 0, 0);
                                            ((PageLoader) null).page.invalidate(bufferWidth - copyWidth, 0, copyWidth,
                                                    bufferHeight);
                                            ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                    bufferHeight);
                                            ((PageLoader) null).page.commit();
                                        }
                                    }
                                    drawing = false;
                                } else if (offsetX < maxOffsetX) {
                                    offsetX = maxOffsetX;
                                    oldX = viewWidth - 10 - marginRight;
                                }

                                // On a non-zero side, lowers the pan so that the view's right edge
                                // stays within contentWidth.
                                if (activeSide != 0 && offsetX + viewWidth - originX > contentWidth - panX) {
                                    dirtyFlags |= 2;
                                    deltaX = offsetX + viewWidth - originX - contentWidth + panX;
                                    panX -= deltaX;
                                    scrollAxis = 3;
                                    scheduleTimer((byte) 4);
                                }

                                updateBuffers();
                            }
                            cursorX = oldX;
                            if (inputMode == 1) {
                                scrollViewport(5);
                            }
                        }
                        // pendingAction 1 asks for a UI refresh after a right move.
                        if (pendingAction == 1) {
                            THJava.refreshUi();
                        }
                        break;
                    }
                    return;
                // Down: the counterpart of up. Page height bounds it, and 13 pixels are kept below
                // the cursor.
                case 6:
                    if (!busy) {
                        busy = true;
                        if (THJava.popupActive && THJava.activePopup != null
                                && THJava.activePopup.verticalBar != null
                                && THJava.activePopup.verticalBar.consume(true)) {
                            moved = true;
                            break;
                        }
                        if (THJava.popupActive && THJava.activePopup != null) {
                            int popupX = -originX + offsetX + cursorX;
                            int popupY = -originY + offsetY + cursorY;
                            if (activeSide != 0 && headerOffset > 0) {
                                popupY += headerOffset;
                            }
                            // Dismissal test point, 10 pixels below the cursor.
                            if (!THJava.activePopup.contains(popupX, popupY + 10)) {
                                if (inputMode == 1) {
                                    THJava.controller.sendAction(THJava.activeSlot, 2);
                                }
                                THJava.popupActive = false;
                                THJava.activePopup = null;
                            }
                        }

                        // Bottom margin, a quarter page. Past it, the margin shrinks to the space
                        // left; for example, page 320 and oldY 250 give 320 - 250 - 13 = 57.
                        int marginBottom = pageSize >> 2;
                        if (oldY > pageSize - marginBottom) {
                            marginBottom = pageSize - oldY - 13;
                        }

                        moved = true;
                        if (autoRepeat
                                && oldY + 13 + (minStep + extraStep) <= pageSize - marginBottom) {
                            oldY += minStep + extraStep;
                        } else if (autoRepeat
                                && (originY - offsetY <= pageSize - ((PageLoader) null).page.height || drawing)
                                && offsetY == maxOffsetY && oldY + 13 < pageSize) {
                            oldY = Math.min(oldY + (minStep + extraStep), pageSize - 13);
                        } else if (offsetY + pageSize - originY < ((PageLoader) null).page.height) {
                            if (minStep + extraStep > stepSize && !dragging) {
                                stepSize = minStep + extraStep;
                            }
                            scrollAxis = 2;
                            if (((TabManager) null).panels[THJava.activeSlot] != null) {
                                ((TabManager) null).panels[THJava.activeSlot].dirty = true;
                            }
                            // Inside the buffer: the offset grows by the step less the cursor's
                            // remaining room, never below 0, and is kept at or under maxOffsetY.
                            if (offsetY + stepSize <= maxOffsetY) {
                                deltaY = stepSize;
                                if (autoRepeat) {
                                    deltaY -= pageSize - marginBottom - (oldY + 13);
                                    deltaY = Math.max(deltaY, 0);
                                    oldY = pageSize - 13 - marginBottom;
                                }
                                ((PropertyStore) null).state &= ~0x10;
                                offsetY += deltaY;
                                offsetY = Math.min(offsetY, maxOffsetY);
                            } else if (!drawing && bufferHeight - originY != ((PageLoader) null).page.height) {
                                drawing = true;
                                if (autoRepeat) {
                                    int yBefore = oldY;
                                    oldY = pageSize - 13 - marginBottom;
                                    stepSize -= Math.max(0, oldY - yBefore);
                                }

                                // Copies offset plus step, limited to the page left below the
                                // buffer and never below 0. Any step the copy cannot take stays in
                                // the offset.
                                int copyHeight = offsetY + stepSize;
                                ((PropertyStore) null).state &= ~0x10;
                                if (bufferHeight - originY + copyHeight > ((PageLoader) null).page.height) {
                                    copyHeight = Math.max(0, ((PageLoader) null).page.height - bufferHeight + originY);
                                    offsetY = offsetY - copyHeight + stepSize;
                                    offsetY = Math.min(offsetY, maxOffsetY);
                                } else {
                                    offsetY = 0;
                                }

                                // Moves the image up by copyHeight, invalidates the bottom strip
                                // it exposed, and redraws the buffer at the new origin.
                                dirtyFlags |= 1;
                                if ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x10) != 0) {
                                    synchronized (this) {
                                        originY -= copyHeight;
                                        shiftImage(backBuffer, ((PageLoader) null).graphics, 0, copyHeight,
                                                bufferWidth, bufferHeight - copyHeight, 0, 0);
                                        ((PageLoader) null).page.invalidate(0, bufferHeight - copyHeight, bufferWidth,
                                                copyHeight);
                                        ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                                bufferHeight);
                                        ((PageLoader) null).page.commit();
                                    }
                                } else {
                                    originY -= copyHeight;
                                    // This path also keeps originY at 0 or below.
                                    originY = Math.min(0, originY);
                                    shiftImage(backBuffer, ((PageLoader) null).graphics, 0, copyHeight, bufferWidth,
                                            bufferHeight - copyHeight, 0, 0);
                                    ((PageLoader) null).page.invalidate(0, bufferHeight - copyHeight, bufferWidth,
                                            copyHeight);
                                    ((PageLoader) null).page.flushRegion(-originX, -originY, bufferWidth,
                                            bufferHeight);
                                    ((PageLoader) null).page.commit();
                                }
                                drawing = false;
                            } else if (offsetY < maxOffsetY) {
                                if (autoRepeat) {
                                    if (activeSide == 0 && headerOffset > 0) {
                                        headerOffset = 0;
                                    }
                                    oldY = Math.min(oldY + (stepSize - (maxOffsetY - offsetY)),
                                            pageSize - 13);
                                }
                                ((PropertyStore) null).state &= ~0x10;
                                offsetY = maxOffsetY;
                            }

                            // On a non-zero side, the header is trimmed to the amount by which the
                            // view now runs past contentHeight. A header that is still partly
                            // shown marks a vertical pan.
                            if (headerOffset > 0 && activeSide != 0) {
                                if (-originY + offsetY + pageSize + panY + headerOffset > contentHeight) {
                                    headerOffset = -originY + offsetY + pageSize + panY + headerOffset
                                            - contentHeight;
                                }
                                if (headerOffset > 0 && headerOffset < ((Layout) null).titleHeight) {
                                    scrollAxis = 4;
                                }
                            }

                            // Once the view's bottom passes the content, the header is dropped and
                            // the pan is lowered by the overshoot.
                            if (activeSide != 0 && offsetY + pageSize - originY > contentHeight - panY) {
                                headerOffset = 0;
                                dirtyFlags |= 2;
                                scrollAxis = 4;
                                deltaY = offsetY + pageSize - originY - contentHeight + panY;
                                panY -= deltaY;
                                scheduleTimer((byte) 2);
                            }

                            updateBuffers();
                        }
                        cursorY = oldY;
                        if (inputMode == 1) {
                            scrollViewport(6);
                        }
                        break;
                    }
                    return;
                // Select: resets state. With the menu open it schedules a timer; in input mode 1
                // it stops without a view refresh.
                case 8:
                    resetState();
                    if (menuOpen) {
                        scheduleTimer(8);
                        break;
                    }
                    if (inputMode == 1) {
                        return;
                    }
                    refreshView();
                    break;
                // Sends action 24 only when no widget is active, the page exists and is not
                // locked, no progress bar runs for the slot, and feature bit 0x80 is clear. The
                // next two codes use the same guard.
                case 42:
                    if (!((Widget) null).isActive() && ((PageLoader) null).page != null
                            && !((PageLoader) null).page.pageLocked
                            && !((ProgressBar) null).active[THJava.activeSlot]
                            && (((TabManager) null).lastFeatures[THJava.activeSlot] & 0x80) == 0) {
                        THJava.controller.sendAction(THJava.activeSlot, 24);
                    }
                    break;
                case 48:
                    if (!((Widget) null).isActive()
                            && ((PageLoader) null).page != null
                            && !((PageLoader) null).page.pageLocked
                            && !((ProgressBar) null).active[THJava.activeSlot]
                            && (((TabManager) null).lastFeatures[THJava.activeSlot] & 0x80) == 0) {
                        THJava.controller.sendAction(THJava.activeSlot, 8);
                    }
                    break;
                // Passes the active slot's two bits of modeBits. For example, slot 2 shifts by 4
                // and masks with 3.
                case 49:
                    if (!((Widget) null).isActive()
                            && ((PageLoader) null).page != null
                            && !((PageLoader) null).page.pageLocked
                            && !((ProgressBar) null).active[THJava.activeSlot]
                            && (((TabManager) null).lastFeatures[THJava.activeSlot] & 0x80) == 0) {
                        ((HttpTransfer) null).processRequest(
                                ((PageLoader) null).modeBits >> (THJava.activeSlot << 1) & 3, true);
                    }
                    break;
                case 51:
                    if ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x80) == 0) {
                        THJava.controller.sendAction(THJava.activeSlot, 28);
                    }
                    break;
                // Sets zoomMode from the controller canvas's side for page type 0, then toggles
                // the side between 0 and 2; any other side stays as it is. This code also skips
                // the readiness checks.
                case 53:
                    if (((PageLoader) null).page.pageType == 0) {
                        ((PageLoader) null).zoomMode = (byte) (2 - THJava.controller.getCanvas().activeSide);
                    }
                    if ((((TabManager) null).lastFeatures[THJava.activeSlot] & 0x80) == 0) {
                        if (activeSide == 0) {
                            setMode(2);
                            break;
                        }
                        if (activeSide == 2) {
                            setMode(0);
                        }
                    }
                    break;
                // Action 103 is not sent on side 2, or while the slot has progress or feature bit
                // 1 or 0x80 set.
                case 55:
                    if (!((ProgressBar) null).active[THJava.activeSlot]
                            && (((TabManager) null).lastFeatures[THJava.activeSlot] & 1) == 0
                            && activeSide != 2
                            && (((TabManager) null).lastFeatures[THJava.activeSlot] & 0x80) == 0) {
                        THJava.controller.sendAction(THJava.activeSlot, 103);
                    }
                    break;
                case 57:
                    if (THJava.minCount < THJava.maxCount
                            && (((TabManager) null).lastFeatures[THJava.activeSlot] & 1) == 0) {
                        THJava.controller.sendAction(THJava.activeSlot, 4);
                    }
                    break;
                // Jumps to the page bottom at the current page X, brings a non-zero side back in
                // line, and then tries a move.
                case 66:
                case 98:
                    if (THJava.hasLinks) {
                        scrollTo(-originX + offsetX, ((PageLoader) null).page.height);
                        if (activeSide != 0) {
                            syncView(false);
                        }
                        tryMove(0);
                    }
                    break;
                // Passes the current zoom level while it is below 6, or below 5 without extended
                // zoom, for page types 0 and 1.
                case 73:
                case 105:
                    if (THJava.hasLinks
                            && !((ProgressBar) null).active[THJava.activeSlot]
                            && ((PageLoader) null).page != null
                            && (((PageLoader) null).page.pageType == 0
                                    || ((PageLoader) null).page.pageType == 1)
                            && ((PropertyStore) null).zoomLevel < (THJava.extendedZoom ? 6 : 5)) {
                        THJava.controller.showMessage("", ((PropertyStore) null).zoomLevel);
                    }
                    break;
                // Passes zoomLevel - 2 while the level is above 1. For example, level 3 passes 1.
                case 79:
                case 111:
                    if (THJava.hasLinks
                            && !((ProgressBar) null).active[THJava.activeSlot]
                            && ((PageLoader) null).page != null
                            && (((PageLoader) null).page.pageType == 0
                                    || ((PageLoader) null).page.pageType == 1)
                            && ((PropertyStore) null).zoomLevel > 1) {
                        THJava.controller.showMessage("", ((PropertyStore) null).zoomLevel - 2);
                    }
                    break;
                // Jumps to the page top at the current page X.
                case 84:
                case 116:
                    if (THJava.hasLinks) {
                        scrollTo(-originX + offsetX, 0);
                        if (activeSide != 0) {
                            syncView(false);
                        }
                        tryMove(0);
                    }
                    break;
                default:
                    break;
            }
            // A non-zero side has its scroll limits clamped after every key.
            if (activeSide != 0) {
                clampScrollLimits();
            }
            // the step grows while a direction key keeps being repeated
            if (moved && repeatCount < 20) {
                repeatCount++;
                if (stepSize < minStep + (repeatCount >> 1) && !dragging) {
                    stepSize = minStep + (repeatCount >> 1);
                }
            }
            // Page-mode moves finish with tryMove.
            if (!autoRepeat && !dragging) {
                tryMove(0);
            }
            // A panel marked dirty by a scroll is refreshed once per call, and its flag is cleared
            // first.
            if (((TabManager) null).panels[THJava.activeSlot] != null
                    && ((TabManager) null).panels[THJava.activeSlot].dirty) {
                ((TabManager) null).panels[THJava.activeSlot].dirty = false;
                ((TabManager) null).panels[THJava.activeSlot].refresh();
            }
            // One repaint per handled key. Early exits skip it.
            repaint();
        } catch (Exception e) {
            if (((PageLoader) null).page != null) {
                ((PageLoader) null).page.invalidate(0, 0, bufferWidth, bufferHeight);
            }
            ((PageLoader) null).graphics.setClip(0, 0, bufferWidth, screenHeight);
            drawing = false;
        } catch (OutOfMemoryError e) {
            // Running out of memory is handed to THJava.handleOom.
            THJava.handleOom();
        } finally {
            inFrame = false;
            ((PageLoader) null).graphics.setClip(0, 0, bufferWidth, screenHeight);
        }
        // Clears busy only when the call reaches the end normally.
        busy = false;
    }
}
