/*
 * Turns key presses into cursor moves, scrolls and timer-driven actions for the current page,
 * dialog and tab. keyPressed is the entry point. It turns keys for a rotated screen, tracks how
 * fast a direction key repeats, and lets menus, dialogs, overlays, text fields and tab views
 * consume the key. Otherwise it calls tryMove, which probes a rectangle next to the pointer to
 * pick activeLayer, then handleKeyAction and finally selectItemAt. scheduleTimer, cancelTimer and
 * resetState keep at most one Menu task pending on a java.util.Timer. Much of the state is static
 * and shared with other classes, and most branches test bits of TabManager.tabStates for the
 * current tab.
 */
package app.ui;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Canvas;

// Canvas that handles key input, cursor movement, the long-press timer and scrolling.
public final class GameCanvas extends Canvas
        implements Handler,
                   CommandListener {
    public static Object lock;
    /**
     * Key presses are dropped while this is positive and bit 0x08 is clear; for example 4 blocks
     * input while 8 or 12 lets it through.
     */
    public static int mode;
    public static boolean suspended;
    /**
     * Cleared on every key press; while set, tryMove only accepts a found widget when activeSide
     * is non-zero or the widget is a Panel.
     */
    public static boolean dragging;
    private int frameCount = 0;
    private boolean active = false;
    public static Panel focusedPanel;
    public static boolean fullScreen;
    private Rect clipArea = new Rect(0, 0, 0, 0);
    public static byte screenMode;
    private boolean scrolling = false;
    /**
     * Item that selectItemAt last shifted the view for, so reaching the same item again does not
     * shift twice; cleared when the pointer is over no item.
     */
    private Page2 pendingScreen = null;
    /**
     * Set to false by a non-direction key and to true by a direction key when key repeat is on; in
     * qwerty mode, tryMove looks up widgets only while it is true or for direction 0.
     */
    public boolean autoRepeat = true;
    public static boolean soundOn;
    public static boolean vibrateOn;
    private int scrollOffset = 0;
    public boolean needsRedraw = false;
    /**
     * Milliseconds since the previous direction key, scaled for activeSide 2 or direction 1 before
     * it is compared with 300 and frameDelay.
     */
    private long holdTime = 0L;
    /**
     * Time of the last direction key seen by the repeat logic, and also the base of the 130 ms
     * combo window.
     */
    private long lastPressTime = 0L;
    /**
     * Repeat intervals shorter than this count as fast repeats that raise repeatStep.
     */
    private long frameDelay = 250L;
    /**
     * Repeat acceleration level kept between 1 and 10; tryMove only runs while it is 1, so
     * accelerated repeats skip widget hit-testing.
     */
    private int repeatSpeed = 1;
    /**
     * Counts fast repeats; once it is above 3, each further fast repeat raises repeatSpeed.
     */
    private int repeatStep = 0;
    /**
     * Last key seen by the repeat logic; acceleration only continues while the same direction
     * repeats.
     */
    private int lastKey = 0;
    /**
     * Direction read from TextInput.current when inputType is 1; in keyPressed 1 becomes action 5
     * and 2 becomes action 2.
     */
    private int pendingAction = 0;
    public static int screenWidth;
    public Image overlayImage = null;
    public static int screenHeight;
    public static int fontHeight;
    /**
     * 0 enables the 50/56 combos and the combo window, 1 stops direction keys from calling
     * tryMove, and 2 counts the repeat interval as three fifths.
     */
    public int activeSide;
    public Image backBuffer;
    public int viewWidth;
    public int viewHeight;
    public int viewLeft;
    public int viewTop;
    /**
     * scrollX and scrollY are added to pointer coordinates to get content coordinates, and
     * subtracted from item positions to get view coordinates.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Set to the pixel shift by selectItemAt and to 6 before a pan step, each time just before
     * handleKeyAction runs.
     */
    private int cellSize;
    private int scrollLimitX;
    private int scrollLimitY;
    /**
     * Cursor position in view coordinates, used by tryMove and selectItemAt for hit tests.
     */
    int pointerX = 0;
    int pointerY = 0;
    /**
     * Probe depth along the move direction; tryMove sets it to 18, and the pan step in keyPressed
     * sets it to panOriginX.
     */
    private int cellSize2 = 8;
    /**
     * After each key, a pan step through handleKeyAction(dirX) runs whenever drawState is 0 and
     * this value is not negative.
     */
    private int panOriginX = 0;
    private int dirX = 0;
    private int dirY = 0;
    private int flashX = 0;
    /**
     * Subtracted from scrollX by the 50/56 combo jumps to get the horizontal target passed to
     * scrollTo.
     */
    public int scrollX2 = 0;
    /**
     * 1 when tryMove found a widget for activeLayer, 0 otherwise.
     */
    public static int cursorState;
    /**
     * Widget chosen by tryMove under the cursor; null when nothing was found or the widget was
     * rejected while dragging.
     */
    public static Widget activeLayer;
    /**
     * Claimed by keyPressed before keys 42, 35 and 53 are handled.
     */
    public boolean busy = false;
    /**
     * When true, a handled key re-arms the timer through scheduleTimer; resetState clears it.
     */
    private boolean cancelled = false;
    /**
     * Delay key handed to the Menu task; zeroed when the timer is cancelled.
     */
    private int clickCount = 0;
    /**
     * Replaced on each scheduleTimer, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Task scheduled on timer; cancelTimer reads back its count and keyCode.
     */
    private Menu menu = null;
    public static int bufferIndex;
    public Image spriteImage = null;
    public Sprite overlaySprite = null;
    /**
     * Two-key combo state: 1 after key 56 and 2 after key 50. A next press within 130 ms shifts it
     * left by two, to 4 or 8, and the combo branch in keyPressed acts on those values.
     */
    private byte comboState = 0;
    public static byte orientation;
    public static boolean paused;
    /**
     * Time the current key arrived; reset to 0 at the start of each keyPressed.
     */
    public static long armedTime;
    /**
     * Cleared when the active dialog consumes a key, and set when action 8 arrives while the menu
     * bar is closed.
     */
    public boolean flag = false;
    /**
     * In state 1, only the two soft keys and negative key codes get through, and the right soft
     * key forces a full repaint. State 2 repaints once and returns to 0. Cursor moves and pan
     * steps only run in state 0.
     */
    public static byte drawState;
    /**
     * scrollViewport compares this rectangle before and after updateLayout to find the strip to
     * redraw.
     */
    public Rect currentMenu = null;
    public static String statusText;
    public static byte inputState;
    public static Overlay activeOverlay;
    public static boolean isInitialized;
    /**
     * Set when the exit key combination is pressed, followed by a repaint.
     */
    public static boolean isExiting;

    /**
     * Arms a fresh Menu task after cancelling any pending one. With bit 0x100, 0x200 or 0x400 set
     * in the current tab, or with an overlay showing, the task gets 1000 and the key; otherwise it
     * gets the key and -100000. Key 999 fires after 300 ms and every other key after 600 ms.
     */
    public final void scheduleTimer(int delayKey) {
        // Must come first: it cancels and nulls the previous timer and clears cancelled, so at
        // most one task is ever pending.
        resetState();
        clickCount = delayKey;
        timer = new Timer();
        if (((TabManager.tabStates[THJava.currentTab] & 0x100) != 0)
                || ((TabManager.tabStates[THJava.currentTab] & 0x400) != 0)
                || ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0)
                || (activeOverlay != null)) {
            menu = new Menu(this, 1000, clickCount);
        } else {
            menu = new Menu(this, clickCount, -100000);
        }
        if (delayKey == 999) {
            timer.schedule(menu, 300L);
            return;
        }
        timer.schedule(menu, 600L);
    }

    /**
     * Stops the pending Menu task, if there is one, and clears the input state. If the task has
     * counted at least once and the tab is not in state 0x100 or 0x200, handleKey(0) runs first. A
     * task keyCode of 1 or 6 then marks the press as vertical for the bookmark step at the end.
     */
    private void cancelTimer() {
        if ((timer != null) && (menu != null)) {
            clickCount = 0;
            boolean verticalKey = false;
            if (
                    (menu.count > 0)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x100) == 0)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0)) {
                handleKey(0);
                // menu.keyCode is read here, before it is zeroed below, so this check must stay
                // ahead of the cancel.
                if ((menu.keyCode == 1) || (menu.keyCode == 6)) {
                    verticalKey = true;
                }
            }
            timer.cancel();
            menu.keyCode = 0;
            timer = null;
            menu = null;
            clearInput();
            // In click mode with tab bit 0x01 set, a vertical press on a LabelWidget whose kind
            // matches the current label goes to the bookmark list with 12. Kind 10 matches 10, and
            // any other label kind matches 0 or 1.
            if (
                    (THJava.clickMode)
                    && (activeLayer != null)
                    && (THJava.currentLabel != null)
                    && (activeLayer instanceof LabelWidget)
                    && (
                    (
                    (THJava.currentLabel.kind != 10)
                    && (
                    (((LabelWidget) activeLayer).kind == 0)
                    || (((LabelWidget) activeLayer).kind == 1)))
                    || ((THJava.currentLabel.kind == 10)
                    && (((LabelWidget) activeLayer).kind == 10)))
                    && (verticalKey)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x01) == 1)) {
                BookmarkListScreen.current.handleItem(activeLayer, 12);
            }
        }
    }

    /**
     * Cancels any pending timer and clears cancelled, so the next key will not re-arm it.
     */
    public final void resetState() {
        cancelTimer();
        cancelled = false;
    }

    /**
     * After a move, hit-tests the pointer against the current page's items in view coordinates. If
     * the item under it sticks out of the view, the view scrolls by a shift that centres the item,
     * and the pointer moves by the same amount. Exceptions end the attempt silently.
     */
    private void selectItemAt(int direction) {
        try {
            if (
                    (
                    (direction == 1)
                    || (direction == 6)
                    || (direction == 2)
                    || (direction == 5))
                    && (PageManager.currentPage != null)
                    && (PageManager.currentPage.items.size() > 0)) {
                Rect rect = new Rect();
                Page2 page2 = null;
                int index = 0;
                int size = PageManager.currentPage.items.size();
                // Stops at the first item that contains the pointer; index equals size when none
                // does.
                for (; index < size; index++) {
                    page2 = (Page2) PageManager.currentPage.items.elementAt(index);
                    // Item positions are in content coordinates; subtracting the parent offset
                    // plus scroll gives view coordinates, matching pointerX and pointerY.
                    int offsetX = page2.parent.offsetX() + scrollX;
                    int offsetY = page2.parent.offsetY() + scrollY;
                    rect.set(
                            page2.posX - offsetX,
                            page2.posY - offsetY,
                            page2.width(),
                            page2.height());
                    if (
                            (pointerX >= rect.left)
                            && (pointerX <= rect.right)
                            && (pointerY >= rect.top)
                            && (pointerY <= rect.bottom)) {
                        break;
                    }
                }
                if (index == size) {
                    pendingScreen = null;
                    return;
                }
                // Only a newly reached item triggers a shift; pendingScreen remembers the item
                // already shifted for.
                if (page2 != pendingScreen) {
                    int shift = 0;
                    // Right overflow counts only once the pointer is past the first fifth of the
                    // item. With viewWidth 240 and an item at left 200, width 100, (240-100)>>1 is
                    // 70, so shift is 130 and the pointer moves 130 left, clamped at 0.
                    if (
                            (rect.right > viewWidth)
                            &&
                            (pointerX > rect.left + rect.width() / 5)) {
                        // >> binds looser than minus, so this subtracts half of (viewWidth -
                        // width), not half the width alone.
                        shift = Math.max((rect.left - (viewWidth - rect.width() >> 1)), 0);
                        direction = 5;
                        pointerX = Math.max((pointerX - shift), 0);
                    }
                    // Left overflow mirrors this. An item at left -50, width 100 in a 240 view
                    // gives 70 - (-50) = 120, moving the pointer right but never closer than 10
                    // pixels to the edge. If both overflows hold, this one wins.
                    if (
                            (rect.left < 0)
                            &&
                            (pointerX < rect.right - rect.width() / 5)) {
                        shift = Math.max(((viewWidth - rect.width() >> 1) - rect.left), 0);
                        direction = 2;
                        pointerX = Math.min((pointerX + shift), (viewWidth - 10));
                    }
                    // cellSize carries the shift to handleKeyAction, and scrolling marks the move
                    // as an automatic scroll.
                    if (shift != 0) {
                        pendingScreen = page2;
                        cellSize = shift;
                        scrolling = true;
                        handleKeyAction(direction);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Moves the cursor one step and returns false when a scroll took the step; keyPressed then
     * turns the key into 0. A dialog, a page pager or a Panel gets to scroll first. Otherwise a
     * rectangle next to the pointer is probed to pick activeLayer. Exceptions are swallowed and
     * true is returned, with activeLayer left as it was at that point.
     */
    final boolean tryMove(int direction) {
        try {
            // Unless the move is vertical and the tab has bit 0x80, the dialog ticker is only
            // restarted. A vertical move with 0x80 and a dialog scrolls the dialog body instead
            // and ends here.
            if (
                    (direction != 1)
                    && (direction != 6)
                    || ((TabManager.tabStates[THJava.currentTab] & 0x80) == 0)) {
                if ((Dialog.current != null) && (activeLayer != null)) {
                    Dialog.current.ticker =
                            new TickerThread(this, (byte) 7);
                    Dialog.current.ticker.start();
                }
            } else if (Dialog.current != null) {
                if (Dialog.current.view.body.scroller.scroll(direction)) {
                    Dialog.current.ticker =
                            new TickerThread(this, (byte) 7);
                    Dialog.current.ticker.start();
                }
                return true;
            }
            // On pages with layoutMode 1, the pager scrolls first. If it scrolls and the focus is
            // a bookmark list, an up move jumps to BookmarkListScreen.current, and an inactive
            // list is tapped at its centre with the key dropped.
            if (
                    (PageManager.currentPage != null)
                    && (PageManager.currentPage.layoutMode == 1)
                    && (
                    (direction == 1)
                    || (direction == 6)
                    || (direction == 2)
                    || (direction == 5))) {
                if (PageManager.currentPage.pager.scroll(direction)) {
                    if ((activeLayer instanceof BookmarkListScreen)) {
                        BookmarkListScreen bookmarkListScreen = (BookmarkListScreen) activeLayer;
                        if (direction == 1) {
                            activeLayer = BookmarkListScreen.current;
                            bookmarkListScreen = BookmarkListScreen.current;
                            pointerX = (BookmarkListScreen.current.posX + (BookmarkListScreen.current.width() >> 1));
                        }
                        if (bookmarkListScreen != null) {
                            if (!bookmarkListScreen.active) {
                                bookmarkListScreen.tapAt(bookmarkListScreen.posX + (bookmarkListScreen.width() >> 1),
                                        bookmarkListScreen.posY + (bookmarkListScreen.height() >> 1));
                                return false;
                            }
                            return true;
                        }
                    }
                    return true;
                }
                // When the pager cannot scroll, a focused LabelWidget keeps the focus.
                if ((activeLayer instanceof LabelWidget)) {
                    return true;
                }
            }
            // The probe is 18 pixels deep in the move direction. It is 8 high for horizontal
            // moves, 24 wide and shifted 8 left for vertical ones, and a 1x1 point for any other
            // direction.
            cellSize2 = 18;
            Widget widget = null;
            int offsetX = 0;
            int offsetY = 0;
            int width;
            int height;
            if (direction == 2) {
                offsetX = -cellSize2;
                width = cellSize2;
                height = 8;
            } else if (direction == 5) {
                offsetX = 1;
                width = cellSize2;
                height = 8;
            } else if (direction == 1) {
                offsetX -= 8;
                offsetY = -cellSize2;
                width = 24;
                height = cellSize2;
            } else if (direction == 6) {
                offsetX -= 8;
                offsetY = 1;
                width = 24;
                height = cellSize2;
            } else {
                offsetX = 0;
                offsetY = 0;
                width = 1;
                height = 1;
            }
            // Example: pointer (100, 50), scroll (0, 200) and direction 1 give a 24 by 18 probe at
            // (92, 232).
            int probeX = pointerX + scrollX + offsetX;
            int probeY = pointerY + scrollY + offsetY;
            Rect rect = new Rect(probeX, probeY, width, height);
            // A focused Panel first scrolls along its own axis, with true meaning down or right;
            // if it scrolled, the cursor stays put and false is returned.
            if ((activeLayer != null) && ((activeLayer instanceof Panel))) {
                Panel panel = (Panel) activeLayer;
                if (
                        (panel.vertical)
                        && (
                        (direction == 1)
                        || (direction == 6))) {
                    if (panel.scroll(direction == 6)) {
                        return false;
                    }
                } else if (
                        (!panel.vertical)
                        && (
                        (direction == 2)
                        || (direction == 5))
                        && (panel.scroll(direction == 5))) {
                    return false;
                }
            }
            // In qwerty mode, the widget lookup is skipped for a non-repeating key unless
            // direction is 0.
            if ((PageManager.currentPage != null)
                    &&
                    (PageManager.currentPage.widgets != null)
                    && (
                    (autoRepeat)
                    || (direction == 0)
                    || (!THJava.qwertyMode))) {
                widget = PageManager.currentPage.widgets.findWidget(
                        pointerX + scrollX,
                        pointerY + scrollY,
                        rect, direction);
            }
            // While dragging with activeSide 0, only a Panel may take the focus.
            if (
                    (widget != null)
                    && (
                    (!dragging)
                    || (activeSide != 0)
                    || (widget instanceof Panel))) {
                activeLayer = widget;
                cursorState = 1;
            } else {
                activeLayer = null;
                cursorState = 0;
            }
        } catch (Exception exception) {
        }
        return true;
    }

    /**
     * Runs only when no Menu hold is in progress. Keys not rotated as digits then go through their
     * game action: negative codes via getGameAction, others as they are. 1 becomes 2, 6 becomes 5,
     * 2 becomes 6 and 5 becomes 1, and every other key keeps its code.
     */
    private int mapGameKey(int keyCode) {
        if (Menu.holdStart == 0L) {
            boolean rotated = false;
            if (
                    ((TabManager.tabStates[THJava.currentTab] & 0x100) == 0)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x400) == 0)) {
                // Rotates the keypad directions by a quarter turn.
                if (keyCode == 50) {
                    keyCode = 52;
                    rotated = true;
                } else if (keyCode == 52) {
                    keyCode = 56;
                    rotated = true;
                } else if (keyCode == 56) {
                    keyCode = 54;
                    rotated = true;
                } else if (keyCode == 54) {
                    keyCode = 50;
                    rotated = true;
                } else if (keyCode == 117) {
                    keyCode = 104;
                } else if (keyCode == 104) {
                    keyCode = 110;
                } else if (keyCode == 110) {
                    keyCode = 107;
                } else if (keyCode == 107) {
                    keyCode = 117;
                } else if (keyCode == 101) {
                    keyCode = 115;
                } else if (keyCode == 115) {
                    keyCode = 120;
                } else if (keyCode == 120) {
                    keyCode = 102;
                } else if (keyCode == 102) {
                    keyCode = 101;
                }
            }
            if (!rotated) {
                int gameAction;
                // Negative codes are resolved through getGameAction, and a positive value is
                // compared as if it were already a game action.
                if (keyCode < 0) {
                    gameAction = getGameAction(keyCode);
                } else {
                    gameAction = keyCode;
                }
                if (gameAction == 1) {
                    keyCode = 2;
                } else if (gameAction == 6) {
                    keyCode = 5;
                } else if (gameAction == 2) {
                    keyCode = 6;
                } else if (gameAction == 5) {
                    keyCode = 1;
                }
            }
        }
        return keyCode;
    }

    /**
     * Entry point for key presses. The key passes a fixed chain, and the menu hold, key filter,
     * active dialog, overlay, menu and tab view may each consume it and return. Cursor movement
     * and handleKeyAction come last. Non-negative codes take the first movement branch, and
     * negative codes take the game-action branch. Running out of memory shows an alert and then
     * the exit alert.
     */
    protected final void keyPressed(int keyCode) {
        boolean timerWasArmed = false;
        try {
            armedTime = 0L;
            dragging = false;
            // drawState 1 keeps its state here; only the right soft key repaints the whole canvas.
            if (drawState == 1) {
                if (keyCode == Configuration.rightSoftKey) {
                    repaintArea((Rect) null);
                }
            } else if (drawState == 2) {
                repaintArea((Rect) null);
                drawState = 0;
            }
            // Before the key is processed, the dialog ticker is flagged stopped, passed to
            // Platform.waitFor and dropped, and the dialog's pending flag is cleared.
            if (
                    ((TabManager.tabStates[THJava.currentTab] & 0x80) != 0)
                    && (Dialog.current != null)) {
                if (Dialog.current.ticker != null) {
                    Dialog.current.ticker.stopped = true;
                    Platform.waitFor(Dialog.current.ticker, Dialog.current.ticker);
                    Dialog.current.ticker = null;
                }
                Dialog.current.pending = false;
            }
            if (
                    (drawState == 1)
                    && (keyCode != Configuration.leftSoftKey)
                    &&
                    (keyCode != Configuration.rightSoftKey)
                    && (keyCode >= 0)) {
                return;
            }
            // On a rotated screen the key is turned before anything else, except while text input
            // is active and the key is not a game-action key.
            if (
                    (Settings.rotated)
                    && (
                    (!isTextInputActive())
                    || (isGameActionKey(keyCode)))) {
                keyCode = mapGameKey(keyCode);
            }
            if ((mode > 0) && ((mode & 0x08) != 8)) {
                return;
            }
            bufferIndex = 0;
            // Holds the key after rotation but before the digit, mapKey and mode remapping;
            // overlays, tab views, text fields and the rerun below receive this value.
            int originalKey = keyCode;
            if (THJava.inputEnabled) {
                armedTime = Platform.currentTime();
                // A second press within 130 ms of lastPressTime turns comboState 1 into 4, or 2
                // into 8.
                if (
                        (!THJava.qwertyMode)
                        && (activeSide == 0)
                        && (comboState != 0)
                        && (armedTime - lastPressTime < 130L)) {
                    comboState <<= 2;
                }
                // With cancelled set, or in tab state 0x100 or 0x200, the pending timer is stopped
                // first. timerWasArmed is only set once isInitialized is true, and it then blocks
                // the 57 exit key and the digit mapping below.
                if (
                        (cancelled)
                        || ((TabManager.tabStates[THJava.currentTab] & 0x100) != 0)
                        || ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0)) {
                    if (isInitialized) {
                        timerWasArmed = true;
                    }
                    cancelTimer();
                }
                // Key -10, or 57 when options[1] is on and no timer was stopped, sets isExiting,
                // but only if ConfigManager.values[1] parses to a non-zero integer. A non-integer
                // value makes parseInt throw, and only OutOfMemoryError is caught here.
                if (
                        (
                        (keyCode == -10)
                        ||
                        ((!timerWasArmed)
                        && (THJava.options[1])
                        && (keyCode == 57)))
                        && (Integer.parseInt(ConfigManager.values[1]) != 0)) {
                    isExiting = true;
                    repaint();
                }
                if (
                        (!timerWasArmed)
                        && (THJava.options[5])) {
                    // Maps the digit characters to keypad and game-action codes.
                    String digitKeys = "1245678";
                    // indexOf takes the key as a character code: key 49 is index 0 and becomes 50,
                    // key 50 becomes -1, and codes not in the string, such as 51, stay unchanged.
                    int[] mappedKeys = { 50, -1, -3, -5, -4, 56, -2, };
                    int index;
                    if ((index = digitKeys.indexOf(keyCode)) != -1) {
                        keyCode = mappedKeys[index];
                    }
                }
                if (
                        (THJava.altKeyMode)
                        && (keyCode == 0)) {
                    return;
                }
                if (
                        (THJava.keyRepeatEnabled)
                        && (Menu.holdStart == 0L)) {
                    // Direction keys speed up when repeated quickly. With the same direction every
                    // 200 ms, under frameDelay, repeatStep goes 1, 2, 3, 4, and repeatSpeed
                    // becomes 2 on the fourth press and 3 on the fifth. A gap over 300 ms or
                    // another key resets to speed 1, step 0.
                    int direction = keyCode;
                    if (
                            (direction != 1)
                            &&
                            (direction != 6)
                            && (direction != 2)
                            && (direction != 5)) {
                        repeatSpeed = 1;
                        repeatStep = 0;
                        autoRepeat = false;
                        lastKey = direction;
                    } else {
                        holdTime = (Platform.currentTime() - lastPressTime);
                        // Adding the interval moves lastPressTime to the time just read.
                        lastPressTime += holdTime;
                        autoRepeat = true;
                        // activeSide 2 counts the interval as three fifths and direction 1 as four
                        // fifths, so those keys accelerate at longer gaps; 400 ms on activeSide 2
                        // counts as 240.
                        if (activeSide == 2) {
                            holdTime = holdTime * 3L / 5L;
                            repeatStep = Math.max(repeatStep, 1);
                        } else if (direction == 1) {
                            holdTime = (holdTime << 2) / 5L;
                        }
                        if ((holdTime <= 300L) && (lastKey == direction)) {
                            if (holdTime < frameDelay) {
                                repeatStep += 1;
                                if (repeatStep > 3) {
                                    repeatSpeed += 1;
                                }
                            } else if (repeatSpeed > 2) {
                                repeatSpeed = 2;
                                repeatStep = 2;
                            } else {
                                repeatSpeed -= 1;
                                repeatStep -= 1;
                            }
                            if (repeatSpeed > 10) {
                                repeatSpeed = 10;
                                repeatStep = 12;
                            } else if (repeatSpeed <= 0) {
                                repeatSpeed = 1;
                                repeatStep = Math.max(repeatStep, 0);
                            }
                        } else {
                            repeatSpeed = 1;
                            repeatStep = 0;
                            lastKey = direction;
                        }
                    }
                }
                // Only during plain page navigation is the key passed through mapKey. Qwerty and
                // alt modes use their own mappers, and in text-key mode a mapped 10 or 13 becomes
                // 8.
                if (
                        ((TabManager.tabStates[THJava.currentTab] & 0x100) == 0)
                        && ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0)
                        && (!isTextInputActive())
                        && ((TabManager.tabStates[THJava.currentTab] & 0x400) == 0)
                        && (PageManager.currentPage != null)) {
                    int mappedKey = mapKey(keyCode);
                    if (THJava.qwertyMode) {
                        keyCode = mapKeyNoSound(mappedKey);
                    } else if (THJava.altKeyMode) {
                        keyCode = mapAltKey(mappedKey);
                    } else if (
                            (
                            (!THJava.qwertyMode)
                            && (!THJava.altKeyMode)
                            && (!THJava.textKeyMode))
                            || (
                            (mappedKey != 10)
                            && (mappedKey != 13))) {
                        keyCode = mappedKey;
                    } else {
                        keyCode = 8;
                    }
                }
                // While a Menu hold is active the menu sees the key first; if it declines on a
                // rotated screen, the whole press reruns with originalKey.
                if (Menu.holdStart != 0L) {
                    if (Menu.handleKey(keyCode)) {
                        return;
                    }
                    if (
                            (Settings.rotated)
                            && ((!isTextInputActive())
                            || (isGameActionKey(originalKey)))) {
                        keyPressed(originalKey);
                        return;
                    }
                }
                // A key the filter consumes still re-arms the timer when cancelled is set, using
                // the game action for negative codes.
                if (THJava.keyFilter.consume(keyCode,
                        this)) {
                    if (cancelled) {
                        try {
                            if (keyCode < 0) {
                                scheduleTimer(getGameAction(keyCode));
                                return;
                            }
                            scheduleTimer(keyCode);
                            return;
                        } catch (Exception exception) {
                            return;
                        }
                    }
                    return;
                }
                if (
                        (THJava.activeDialog != null)
                        && (THJava.activeDialog.handleKey(keyCode))) {
                    flag = false;
                    return;
                }
                if (
                        (activeOverlay != null)
                        && (activeOverlay.handleKey(originalKey,
                        false))) {
                    return;
                }
                if (overlayImage != null) {
                    return;
                }
                if (isTextInputActive()) {
                    // A keyCode of 8 produced by the mode remapping is swapped back to originalKey
                    // here.
                    int textKey = (!THJava.qwertyMode && !THJava.altKeyMode && !THJava.textKeyMode)
                            || (keyCode != 8) ? keyCode : originalKey;
                    // Digits, codes of 32 and above in qwerty or text-key mode, or 35 when
                    // hashKeyEnabled is on, tap the centre of a focused Container and switch
                    // TextInput.current to mode 5; the key then carries on down the chain.
                    if (
                            ((textKey >= 48)
                            && (textKey <= 57)
                            && (!THJava.textKeyMode)) || ((!THJava.qwertyMode)
                            && (THJava.textKeyMode)
                            && (textKey >= 32)) || ((THJava.qwertyMode)
                            && (textKey >= 32)) || ((THJava.hashKeyEnabled)
                            && (textKey == 35))) {
                        if ((activeLayer instanceof Container)) {
                            Container container = (Container) activeLayer;
                            container.tapAt(
                                    (container.posX
                                    + container.endX) >> 1,
                                    (container.posY
                                    + container.endY) >> 1);
                        }
                        if (TextInput.current != null) {
                            TextInput.current.setMode(5);
                        }
                    }
                }
                if (
                        (Menu.holdStart == 0L)
                        && (Menu.handleKey(keyCode))) {
                    return;
                }
                // In tab states 0x100, 0x200 and 0x400, the key goes to TextInput.current, and a
                // handled key arms the timer. The press only continues with inputType 1 and a
                // non-zero text-input direction, which is kept as pendingAction.
                if (
                        ((TabManager.tabStates[THJava.currentTab] & 0x100) != 0)
                        || ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0)
                        || ((TabManager.tabStates[THJava.currentTab] & 0x400) != 0)) {
                    try {
                        int inputKey = (
                                (!THJava.qwertyMode)
                                && (!THJava.altKeyMode)
                                && (!THJava.textKeyMode)) || (keyCode != 8) ? keyCode : originalKey;
                        if (
                                (TextInput.current != null)
                                && (TextInput.current.accepts(inputKey))
                                && (TextInput.current != null)
                                && (TextInput.current.handleKey(inputKey))) {
                            scheduleTimer(inputKey);
                        }
                    } catch (Exception exception) {
                    }
                    if (Settings.inputType != 1) {
                        return;
                    }
                    pendingAction = 0;
                    if (TextInput.current != null) {
                        pendingAction = TextInput.current.direction();
                    }
                    if (pendingAction == 0) {
                        return;
                    }
                }
                if (
                        (TabManager.tabViews[THJava.currentTab] != null)
                        && (TabManager.tabViews[THJava.currentTab].handleKey(originalKey))) {
                    return;
                }
                // Non-negative codes are handled as keys here. Negative codes, and any key while
                // pendingAction is set under inputType 1, take the game-action branch further
                // down.
                if (
                        (keyCode >= 0)
                        && ((Settings.inputType != 1)
                        || (pendingAction == 0))) {
                    if ((keyCode == 42) || (keyCode == 35) || (keyCode == 53)) {
                        // Waits for the busy flag to be free before handling these keys.
                        int attempt;
                        // Gives up after 20 tries 50 ms apart, about one second, and drops the
                        // key.
                        for (attempt = 0; attempt < 20; attempt++) {
                            if (!busy) {
                                busy = true;
                                break;
                            }
                            Platform.sleep(50);
                        }
                        if (attempt == 20) {
                            return;
                        }
                    }
                    // Movement codes try to move the cursor first; a step that a scroll absorbed
                    // becomes key 0 before it is handled.
                    if (
                            (drawState == 0)
                            && (activeSide != 1)
                            &&
                            (
                            (keyCode == 1)
                            || (keyCode == 6)
                            || (keyCode == 2)
                            ||
                            (keyCode == 5))
                            && (repeatSpeed == 1)
                            && (false == tryMove(keyCode))) {
                        keyCode = 0;
                    }
                    if (THJava.qwertyMode) {
                        handleKeyCode(keyCode);
                        if (
                                (THJava.clickMode)
                                && (LabelWidget.focused != null)
                                && (THJava.currentLabel != null)
                                && (
                                (
                                (THJava.currentLabel.kind != 10)
                                &&
                                (
                                (LabelWidget.focused.kind == 0)
                                || (LabelWidget.focused.kind == 1)))
                                || ((THJava.currentLabel.kind == 10)
                                && (LabelWidget.focused.kind == 10)))
                                &&
                                (
                                (keyCode == 1)
                                || (keyCode == 6))
                                && ((TabManager.tabStates[THJava.currentTab] & 0x01) == 1)) {
                            BookmarkListScreen.current.handleItem(LabelWidget.focused,
                                    10);
                        }
                    } else if ((activeSide == 0) && (!THJava.panDisabled) && (!THJava.altViewActive)) {
                        // comboState 4 with key 56 jumps to the page bottom, and 8 with key 50
                        // jumps to the top, keeping the horizontal position. tryMove(0) then picks
                        // the widget now under the pointer.
                        if ((comboState == 4) && (keyCode == 56)) {
                            scrollTo(-scrollX2 + scrollX, PageManager.currentPage.contentHeight);
                            tryMove(0);
                            comboState = 0;
                        } else if ((comboState == 8) && (keyCode == 50)) {
                            scrollTo(-scrollX2 + scrollX, 0);
                            tryMove(0);
                            comboState = 0;
                        } else {
                            handleKeyAction(keyCode);
                            if (keyCode == 56) {
                                comboState = 1;
                            } else if (keyCode == 50) {
                                comboState = 2;
                            } else {
                                comboState = 0;
                            }
                        }
                    } else {
                        handleKeyAction(keyCode);
                        comboState = 0;
                    }
                    // Pan step after the key, with cellSize 6 and the pan origin as step length;
                    // these are reset below while drawState is still 0.
                    if (
                            (drawState == 0)
                            && (panOriginX >= 0)) {
                        cellSize = 6;
                        cellSize2 = panOriginX;
                        handleKeyAction(dirX);
                    }
                    // Re-arms the timer after the key is handled, so the delay counts from now.
                    if (true == cancelled) {
                        scheduleTimer(keyCode);
                    }
                    if (drawState == 0) {
                        resetCellSize();
                        setPanOrigin(0, 0);
                    }
                    // Runs last, so the item check sees the pointer after all moves and pans.
                    selectItemAt(keyCode);
                    return;
                }
                int action;
                // Under inputType 1 the text-input direction decides, 1 giving action 5 and 2
                // giving action 2; otherwise the key's game action is used.
                if (Settings.inputType == 1) {
                    if (pendingAction == 1) {
                        action = 5;
                    } else if (pendingAction == 2) {
                        action = 2;
                    } else {
                        action = getGameAction(keyCode);
                    }
                } else {
                    action = getGameAction(keyCode);
                }
                if (
                        (drawState == 0)
                        &&
                        (activeSide != 1)
                        &&
                        (
                        (action == 1)
                        || (action == 6)
                        || (action == 2)
                        ||
                        (action == 5))
                        && (false == tryMove(action))) {
                    action = 0;
                }
                if ((action == 8) && (!MenuBar.isOpen())) {
                    flag = true;
                }
                handleKeyAction(action);
                // Same bookmark hand-off as in the qwerty branch, but driven by the game action.
                if (
                        (THJava.clickMode)
                        && (LabelWidget.focused != null)
                        && (THJava.currentLabel != null)
                        && (
                        (
                        (THJava.currentLabel.kind != 10)
                        && (
                        (LabelWidget.focused.kind == 0)
                        || (LabelWidget.focused.kind == 1)))
                        || ((THJava.currentLabel.kind == 10)
                        && (LabelWidget.focused.kind == 10)))
                        &&
                        (
                        (action == 1)
                        || (action == 6))
                        && ((TabManager.tabStates[THJava.currentTab] & 0x01) == 1)) {
                    BookmarkListScreen.current.handleItem(LabelWidget.focused,
                            10);
                }
                if (
                        (drawState == 0)
                        && (panOriginX >= 0)) {
                    cellSize = 6;
                    cellSize2 = panOriginX;
                    handleKeyAction(dirX);
                }
                if (true == cancelled) {
                    // A horizontal action on a LabelWidget clears cancelled instead of re-arming
                    // the timer.
                    if (
                            (activeLayer instanceof LabelWidget)
                            &&
                            ((action == 2)
                            || (action == 5))) {
                        cancelled = false;
                    } else {
                        scheduleTimer(action);
                    }
                }
                if (drawState == 0) {
                    resetCellSize();
                    setPanOrigin(0, 0);
                }
                selectItemAt(action);
                return;
            }
            return;
        } catch (OutOfMemoryError outOfMemoryError) {
            THJava.showAlert(
                    THJava.outOfMemoryMessage,
                    (AlertCallback) null);
            showExitAlert(0);
            return;
        }
    }

    /**
     * Redraws only the strip a scroll exposed. It copies currentMenu, then compares the copy with
     * currentMenu as it stands after updateLayout(null). If the old rectangle is not fully inside
     * the new one, the part that fell out is repainted. Otherwise the newly added strip is
     * invalidated. Directions other than 1, 2, 5 and 6 leave the strip empty.
     */
    private void scrollViewport(int direction) {
        Rect rect = new Rect(currentMenu);
        updateLayout((Graphics) null);
        // Example for direction 1: old bottom 200 and new bottom 180 give a strip from 180 with
        // height 200 - 180 + 1 = 21.
        if (rect.intersectArea(currentMenu) < (rect.width() * rect.height())) {
            Rect rect2 = new Rect();
            if (direction == 1) {
                rect2.set(rect.left,
                        currentMenu.bottom,
                        rect.width(),
                        (rect.bottom - currentMenu.bottom) + 1);
            } else if (direction == 2) {
                rect2.set(currentMenu.right,
                        rect.top,
                        (rect.right - currentMenu.right) + 1,
                        rect.height());
            } else if (direction == 6) {
                rect2.set(rect.left,
                        rect.top,
                        rect.width(),
                        (currentMenu.top - rect.top) + 1);
            } else if (direction == 5) {
                rect2.set(rect.left,
                        rect.top,
                        (currentMenu.left - rect.left) + 1,
                        rect.height());
            }
            repaintArea(rect2);
            return;
        }
        Rect rect2 = new Rect();
        if (direction == 1) {
            rect2.set(rect.left,
                    currentMenu.top,
                    rect.width(),
                    (rect.top - currentMenu.top) + 1);
        } else if (direction == 2) {
            rect2.set(currentMenu.left,
                    rect.top,
                    (rect.left - currentMenu.left) + 1,
                    rect.height());
        } else if (direction == 6) {
            rect2.set(rect.left,
                    rect.bottom,
                    rect.width(),
                    (currentMenu.bottom - rect.bottom) + 1);
        } else if (direction == 5) {
            rect2.set(rect.right,
                    rect.top,
                    (currentMenu.right - rect.right) + 1,
                    rect.height());
        }
        // The invalidation goes to the alternate view while it is showing, and to the page widgets
        // otherwise.
        if (
                (THJava.altViewActive)
                && (THJava.altView != null)) {
            THJava.altView.invalidate(rect2, false, false);
            return;
        }
        PageManager.currentPage.widgets.invalidate(rect2, false, false);
    }

    /**
     * True only when the tab has none of bits 0x100, 0x200 and 0x400, the focus is a Container,
     * inputType is 1 and text input is enabled; keyPressed uses it to keep rotation and key
     * mapping out of text entry.
     */
    public static boolean isTextInputActive() {
        return
                (
                (TabManager.tabStates[THJava.currentTab] & 0x100) == 0)
                &&
                ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0)
                && ((TabManager.tabStates[THJava.currentTab] & 0x400) == 0)
                && (activeLayer != null)
                && ((activeLayer instanceof Container))
                && (Settings.inputType == 1)
                &&
                (THJava.textInputEnabled);
    }
}
