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
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Canvas that handles key input, cursor movement, the long-press timer and scrolling.

public final class GameCanvas extends Canvas implements CommandListener {
    /**
     * Monitor for applyResize: the whole resize runs inside it, it may wait on it once, and it
     * notifies one waiter when done.
     */
    public static Object lock;
    /**
     * Key presses are dropped while this is positive and bit 0x08 is clear; for example 4 blocks
     * input while 8 or 12 lets it through.
     * Bit flags. Bit 1 defers resizing to a TickerThread (sizeChanged) or makes applyResize wait.
     * Bit 2 is set while applyResize runs. Bit 4 marks a call that came through sizeChanged.
     */
    public static int mode;
    public static boolean suspended;
    /**
     * Cleared on every key press; while set, tryMove only accepts a found widget when activeSide
     * is non-zero or the widget is a Panel.
     * While set, the touch-mode input reset is skipped, the step size is not forced to a page or
     * to the repeat floor, and the final tryMove is not called.
     * Set once a drag gesture begins, so later drag events skip the gesture-start handling.
     */
    public static boolean dragging;
    private int frameCount = 0;
    private boolean active = false;
    public static Panel focusedPanel;
    public static boolean fullScreen;
    private Rect clipArea = new Rect(0, 0, 0, 0);
    public static byte screenMode;
    /**
     * One-shot flag. When it is set on entry, autoRepeat is forced off for that key and the flag
     * is cleared at once.
     */
    private boolean scrolling = false;
    /**
     * Item that selectItemAt last shifted the view for, so reaching the same item again does not
     * shift twice; cleared when the pointer is over no item.
     */
    private Widget2 shiftedItem = null;
    /**
     * Set to false by a non-direction key and to true by a direction key when key repeat is on; in
     * qwerty mode, tryMove looks up widgets only while it is true or for direction 0.
     * Movement style, decided again on every key. True moves the cursor in small steps and scrolls
     * only at the margins. False scrolls the view by about three quarters of a page and then calls
     * tryMove.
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
     * Starts at 1; only at 1 are released keys remapped and does handleKeyCode take the
     * single-step path.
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
     * Compared with 2 after a left move and with 1 after a right move to decide whether
     * THJava.refreshUi runs. The value 1 also shrinks the right-hand margin so the cursor can keep
     * moving.
     */
    private int pendingAction = 0;
    public Image backBuffer = null;
    public static int fontHeight;
    /**
     * 0 enables the 50/56 combos and the combo window, 1 stops direction keys from calling
     * tryMove, and 2 counts the repeat interval as three fifths.
     * 0 uses viewHeight as the page size. Any other value uses splitHeight and turns on pan and
     * header tracking. One key code toggles between 0 and 2.
     * Nonzero enables the overview; drawEdge, clearMode and the extra steps in scrollTo and
     * recalcScale all test it.
     * Current view mode; only 0 and 2 change scroll state in the code here.
     */
    public int activeSide;
    /**
     * The page image PageLoader.graphics draws into; setViewSize makes it.
     * Source image copied back onto PageLoader.graphics when setMode shifts the view up.
     */
    public Image pageImage;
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
     * Pixels scrolled per move. It is set to three quarters of a page in page mode, raised to the
     * repeat floor, grown by 2 after a shift, and reduced by whatever part of a move the cursor
     * already covered.
     */
    private int stepSize;
    private int scrollLimitX;
    private int scrollLimitY;
    /**
     * Cursor position in view coordinates, used by tryMove and selectItemAt for hit tests.
     */
    int cursorX = 0;
    int cursorY = 0;
    /**
     * Probe depth along the move direction; tryMove sets it to 18, and the pan step in keyPressed
     * sets it to panOriginX.
     * Step size set per press in handleKeyCode from repeatSpeed and drawState.
     * Exposed by getMoveStep/setMoveStep; starts at 8 and resetMoveStep sets it to 18.
     */
    private int moveStep = 8;
    /**
     * After each key, a pan step through handleKeyAction(dirX) runs whenever drawState is 0 and
     * this value is not negative.
     */
    private int panOriginX = 0;
    private int dirX = 0;
    private int dirY = 0;
    /**
     * Top-left of the 10 by 13 focus marker in the strip.
     */
    private int markerX = 0;
    /**
     * The page origin in the page image: image x = page x + pageOffsetX, so the
     * rendered region starts at page x -pageOffsetX; pageOffsetY is the same for y.
     * Subtracted from scrollX by the 50/56 combo jumps to get the horizontal target passed to
     * scrollTo.
     */
    public int pageOffsetX = 0;
    /**
     * 1 when tryMove found a widget for activeLayer, 0 otherwise.
     */
    public static int cursorState;
    /**
     * Widget chosen by tryMove under the cursor; null when nothing was found or the widget was
     * rejected while dragging.
     */
    public static Widget2 activeLayer;
    /**
     * Claimed by keyPressed before keys 42, 35 and 53 are handled.
     * Set when a movement case starts and cleared at the end of the call, and also on two early
     * returns. A call that finds it already set does nothing.
     */
    public boolean busy = false;
    /**
     * When true, a handled key re-arms the timer through scheduleTimer; resetState clears it.
     */
    private boolean cancelled = false;
    /**
     * Delay key handed to the Menu task; zeroed when the timer is cancelled.
     */
    private int timerKey = 0;
    /**
     * Replaced on each scheduleTimer, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Task scheduled on timer; cancelTimer reads back its count and keyCode.
     */
    private Menu holdTask = null;
    /**
     * Kind of the last scroll a key made: 1 or 3 horizontal, 2 or 4 vertical; 0 (reset on every
     * key) leaves the scroll bars alone.
     */
    public static int scrollKind;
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
     * Start time compared against now to tell presses held longer than 800 ms.
     * Set on every command; checkIdle compares it against the clock with an 800 ms threshold.
     */
    public static long armedTime;
    /**
     * Cleared when the active dialog consumes a key, and set when action 8 arrives while the menu
     * bar is closed.
     */
    public boolean firePressed = false;
    /**
     * In state 1, only the two soft keys and negative key codes get through, and the right soft
     * key forces a full repaint. State 2 repaints once and returns to 0. Cursor moves and pan
     * steps only run in state 0.
     * When 1, drag scrolling follows the pointer's position against inner zones of the view
     * instead of the raw drag delta.
     */
    public static byte drawState;
    /**
     * The area selection (drawState 1) in content coordinates. redrawAreaStrip compares this
     * rectangle before and after drawSelectedArea to find the strip to
     * redraw.
     */
    public Rect selectedArea = null;
    public static String statusText;
    public static byte inputState;
    /**
     * Gets the first chance at moved drag events and blocks drag scrolling while non-null.
     */
    public static Screen activeOverlay;
    public static boolean isInitialized;
    /**
     * Set when the exit key combination is pressed, followed by a repaint.
     */
    public static boolean isExiting;
    /** Masthead of the tab bar. */
    public Image logo;
    /** TextInput holds the canvas state while it submits. */
    public boolean stateLocked;

    static {
        Static.regClass(2);
        initStatics();
    }

    /**
     * The one canvas: full screen with its own soft-key bar (not full screen with native commands,
     * so the platform shows them), the six native commands that mirror the soft keys, the view
     * sizes, and the page image the widgets draw into through PageLoader.graphics.
     */
    GameCanvas() {
        setFullScreenMode(!THJava.nativeCommands);
        cmdBack = new Command(Strings.get(48).toString(), Command.OK, 1);
        cmdLeftSoftKey = new Command(Strings.get(19).toString(), Command.SCREEN, 1);
        cmdHelp = new Command(Strings.get(20).toString(), Command.CANCEL, 1);
        cmdOpen = new Command(Strings.get(26).toString(), Command.BACK, 1);
        cmdDown = new Command(Strings.get(27).toString(), Command.STOP, 1);
        cmdCancel = new Command(Strings.get(29).toString(), Command.EXIT, 1);
        setCommandListener(this);
        setViewSize(viewWidth(), viewHeight());
        logo = ImageView.loadImage("/logo.png");
    }

    /**
     * Sizes the view (w by h) and the page image. The image is half a view taller than the view,
     * so the view can slide inside it before it has to be shifted, and keeps the overview strip
     * (mapWidth by headerHeight, half the view) below row pageRegionHeight. In overview mode
     * the strip is shown at the top down to bottomLimit, and the page (contentHeight high) below.
     */
    final void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        pageRegionWidth = w;
        pageRegionHeight = h + (h >> 1);
        mapWidth = w;
        headerHeight = h >> 1;
        bottomLimit = headerHeight;
        contentHeight = h - headerHeight - 1;
        splitHeight = contentHeight;
        mapHeight = pageRegionHeight + headerHeight;
        maxOffsetX = pageRegionWidth - viewWidth;
        maxOffsetY = pageRegionHeight - viewHeight;
        scrollX = Math.min(scrollX, maxOffsetX);
        scrollY = Math.min(scrollY, maxOffsetY);
        cursorX = Math.min(cursorX, w - 1);
        cursorY = Math.min(cursorY, h - 1);
        pageImage = null;
        pageImage = Image.createImage(pageRegionWidth, mapHeight);
        PageLoader.graphics = pageImage.getGraphics();
        recalcScale();
    }

    /**
     * Draws the page image at the view offset (in overview mode above the strip, with the strip's
     * view box and focus marker), the selection, the title band, the tab bar, the cursor, the
     * progress bar, the scroll bars, the overlay, the text field, the tooltip and last the soft-key
     * bar. On a rotated screen everything goes into spriteImage, shown turned a quarter.
     */
    protected final void paint(Graphics screen) {
        if (isExiting) {
            isExiting = false;
            THJava.instance.exit();
            return;
        }
        int w = viewWidth();
        int h = viewHeight();
        // The shown page's videos that were started draw their box and status line again into the
        // page image: the loader and the player repaint the canvas when the line changes.
        Surface shown = PageLoader.currentPage;
        for (int i = 0; shown != null && shown.head != null && i < shown.head.elements.size(); i++) {
            Object o = shown.head.elements.elementAt(i);
            MediaPlayer player = o instanceof MediaPlayer ? (MediaPlayer) o : null;
            if (player != null && player.state != 0) {
                player.owner.beginUpdate();
                player.onUpdate();
                PageLoader.restoreClip();
            }
        }
        if (backBuffer != null) {
            screen.setColor(0xFFFFFF);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.drawImage(backBuffer, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (PropertyStore.rotated && (spriteImage == null || spriteImage.getWidth() != w || spriteImage.getHeight() != h)) {
            spriteImage = Image.createImage(w, h);
            overlaySprite = null;
        }
        Graphics g = PropertyStore.rotated ? spriteImage.getGraphics() : screen;
        g.setClip(0, 0, w, h);
        g.setColor(PageLoader.bgColor);
        g.fillRect(0, 0, w, h);
        // In overview mode the page and the cursor sit below the strip.
        int pageTop = activeSide == 0 ? 0 : bottomLimit + 1;
        if (PageLoader.currentPage != null && pageImage != null) {
            g.drawRegion(pageImage, scrollX, scrollY, Math.min(w, pageRegionWidth - scrollX),
                    Math.min(h - pageTop, pageRegionHeight - scrollY), Sprite.TRANS_NONE, 0, pageTop, Graphics.TOP | Graphics.LEFT);
            if (activeSide != 0) {
                g.drawRegion(pageImage, 0, pageRegionHeight, mapWidth, headerHeight, Sprite.TRANS_NONE, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF0000);
                g.drawRect(viewBoxX, viewBoxY + edgeOffset, viewBoxW, viewBoxH + 1);
                g.drawRect(markerX, markerY + edgeOffset, 10, 13);
                g.setColor(0);
                g.drawLine(0, bottomLimit, w, bottomLimit);
            }
        }
        if (drawState == 1 && selectedArea != null) {
            drawSelectedArea(g);
        }
        drawTitleBar(g);
        if (THJava.tabBar != null) {
            THJava.tabBar.paintContent(g);
        }
        if (activeOverlay == null && drawState != 1) {
            // The cursor: an arrow 10 wide and 13 high with its tip at (cursorX, cursorY).
            g.setColor(0xFFFFFF);
            int cy = pageTop + cursorY;
            g.fillTriangle(cursorX, cy, cursorX, cy + 13, cursorX + 10, cy + 9);
            g.setColor(0);
            g.drawLine(cursorX, cy, cursorX, cy + 13);
            g.drawLine(cursorX, cy, cursorX + 10, cy + 9);
            g.drawLine(cursorX, cy + 13, cursorX + 10, cy + 9);
        }
        if (THJava.instance.progress != null && ProgressBar.visible[THJava.currentTab]) {
            THJava.instance.progress.paint(g);
        }
        if (vScrollBar != null) {
            vScrollBar.paint(g, 0, 0);
        }
        if (hScrollBar != null) {
            hScrollBar.paint(g, 0, 0);
        }
        if (activeOverlay != null) {
            activeOverlay.paint(g);
        }
        if ((TabManager.tabStates[THJava.currentTab] & 0x700) != 0 && TextInput.current != null) {
            TextInput.current.paint(g);
        }
        Widget tip = Widget.getTooltipWidget();
        if (Widget.tooltipRunning && tip != null) {
            tip.paintTooltip(g);
        }
        if (SoftKeyBar.instance != null) {
            SoftKeyBar.instance.paint(g);
        }
        if (PropertyStore.rotated) {
            if (overlaySprite == null) {
                overlaySprite = new Sprite(spriteImage);
                overlaySprite.setTransform(Sprite.TRANS_ROT90);
                overlaySprite.setPosition(0, 0);
            }
            overlaySprite.paint(screen);
        }
    }

    /**
     * A newly loaded page is shown (HttpTransfer): its scroll bars are attached at the page
     * image's size and the page is drawn into the image again.
     */
    final void relayout() {
        if (PageLoader.currentPage != null) {
            attachScrollbars(PageLoader.currentPage, pageImage.getWidth(), pageImage.getHeight());
            redrawPage();
        }
    }

    /** The native commands show the soft keys' labels again (Screen, THJava, TextInput). */
    final void refreshCommands() {
        if (SoftKeyBar.instance == null) {
            return;
        }
        if (SoftKeyBar.instance.leftItem != null) {
            updateCommands(SoftKeyBar.instance.leftItem.toString());
        }
        if (SoftKeyBar.instance.rightItem != null) {
            updateCommands(SoftKeyBar.instance.rightItem.toString());
        }
    }

    /** The scroll track of a text area (TextInput), in the colour set on g. */
    static void drawTrack(int x, int y, int w, int h, Graphics g) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Arms a fresh Menu task after cancelling any pending one. With bit 0x100, 0x200 or 0x400 set
     * in the current tab, or with an overlay showing, the task gets 1000 and the key; otherwise it
     * gets the key and -100000. Key 999 fires once after 300 ms; every other key fires after 600 ms and then every 200 ms
     * until the timer is cancelled.
     */
    public final void scheduleTimer(int delayKey) {
        // Must come first: it cancels and nulls the previous timer and clears cancelled, so at
        // most one task is ever pending.
        resetState();
        timerKey = delayKey;
        timer = new Timer();
        if (((TabManager.tabStates[THJava.currentTab] & 0x100) != 0)
                || ((TabManager.tabStates[THJava.currentTab] & 0x400) != 0)
                || ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0)
                || (activeOverlay != null)) {
            holdTask = new Menu(this, 1000, timerKey);
        } else {
            holdTask = new Menu(this, timerKey, -100000);
        }
        if (delayKey == 999) {
            timer.schedule(holdTask, 300L);
            return;
        }
        timer.schedule(holdTask, 600L, 200L);
    }

    /**
     * Stops the pending Menu task, if there is one, and clears the input state. If the task has
     * counted at least once and the tab is not in state 0x100 or 0x200, handleKey(0) runs first. A
     * task keyCode of 1 or 6 then marks the press as vertical for the bookmark step at the end.
     */
    private void cancelTimer() {
        if ((timer != null) && (holdTask != null)) {
            timerKey = 0;
            boolean verticalKey = false;
            if (
                    (holdTask.count > 0)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x100) == 0)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0)) {
                handleKey(0);
                // holdTask.keyCode is read here, before it is zeroed below, so this check must stay
                // ahead of the cancel.
                if ((holdTask.keyCode == 1) || (holdTask.keyCode == 6)) {
                    verticalKey = true;
                }
            }
            timer.cancel();
            holdTask.keyCode = 0;
            timer = null;
            holdTask = null;
            clearInput();
            // In click mode with tab bit 0x01 set, a vertical press on a LabelWidget whose kind
            // matches the current label goes to the bookmark list with 12. Kind 10 matches 10, and
            // any other label kind matches 0 or 1.
            if (
                    (THJava.clickMode)
                    && (activeLayer != null)
                    && (LabelWidget.activeItem != null)
                    && (activeLayer instanceof LabelWidget)
                    && (
                    (
                    (LabelWidget.activeItem.kind != 10)
                    && (
                    (((LabelWidget) activeLayer).kind == 0)
                    || (((LabelWidget) activeLayer).kind == 1)))
                    || ((LabelWidget.activeItem.kind == 10)
                    && (((LabelWidget) activeLayer).kind == 10)))
                    && (verticalKey)
                    && ((TabManager.tabStates[THJava.currentTab] & 0x01) == 1)) {
                if (BookmarkListScreen.current != null) BookmarkListScreen.current.handleItem(activeLayer, 12);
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
     * Ends the key hold with its timer, so the next press accelerates and reaches the key chain
     * again.
     */
    private void clearInput() {
        Menu.holdStart = 0L;
    }

    /**
     * TextInput calls this for a digit typed into a field; the long-press time for typeChar counts
     * from here.
     */
    final void keyTyped(int keyCode) {
        armedTime = ByteCodec.currentTime();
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
                    && (PageLoader.currentPage != null)
                    && (PageLoader.currentPage.head.elements.size() > 0)) {
                Rect rect = new Rect();
                Widget2 item = null;
                int index = 0;
                int size = PageLoader.currentPage.head.elements.size();
                // Stops at the first item that contains the pointer; index equals size when none
                // does.
                for (; index < size; index++) {
                    item = (Widget2) PageLoader.currentPage.head.elements.elementAt(index);
                    // Item positions are in content coordinates; subtracting the parent offset
                    // plus scroll gives view coordinates, matching cursorX and cursorY.
                    int offsetX = item.owner.getOffsetX() + scrollX;
                    int offsetY = item.owner.getOffsetY() + scrollY;
                    rect.set(
                            item.left - offsetX,
                            item.top - offsetY,
                            item.getWidth(),
                            item.getHeight());
                    if (
                            (cursorX >= rect.left)
                            && (cursorX <= rect.right)
                            && (cursorY >= rect.top)
                            && (cursorY <= rect.bottom)) {
                        break;
                    }
                }
                if (index == size) {
                    shiftedItem = null;
                    return;
                }
                // Only a newly reached item triggers a shift; shiftedItem remembers the item
                // already shifted for.
                if (item != shiftedItem) {
                    int shift = 0;
                    // Right overflow counts only once the pointer is past the first fifth of the
                    // item. With viewWidth 240 and an item at left 200, width 100, (240-100)>>1 is
                    // 70, so shift is 130 and the pointer moves 130 left, clamped at 0.
                    if (
                            (rect.right > viewWidth)
                            &&
                            (cursorX > rect.left + rect.width() / 5)) {
                        // >> binds looser than minus, so this subtracts half of (viewWidth -
                        // width), not half the width alone.
                        shift = Math.max((rect.left - (viewWidth - rect.width() >> 1)), 0);
                        direction = 5;
                        cursorX = Math.max((cursorX - shift), 0);
                    }
                    // Left overflow mirrors this. An item at left -50, width 100 in a 240 view
                    // gives 70 - (-50) = 120, moving the pointer right but never closer than 10
                    // pixels to the edge. If both overflows hold, this one wins.
                    if (
                            (rect.left < 0)
                            &&
                            (cursorX < rect.right - rect.width() / 5)) {
                        shift = Math.max(((viewWidth - rect.width() >> 1) - rect.left), 0);
                        direction = 2;
                        cursorX = Math.min((cursorX + shift), (viewWidth - 10));
                    }
                    // stepSize carries the shift to handleKeyAction, and scrolling marks the move
                    // as an automatic scroll.
                    if (shift != 0) {
                        shiftedItem = item;
                        stepSize = shift;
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
     * Moves the cursor one step and returns false when a scroll or a jump onto the item found took
     * the step; keyPressed then turns the key into 0. A dialog, a page pager or a Panel gets to
     * scroll first. Otherwise a rectangle next to the pointer is probed to pick activeLayer, and a
     * move puts the cursor on it. Exceptions are swallowed and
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
                if (Dialog.current.scroll(direction)) {
                    Dialog.current.ticker =
                            new TickerThread(this, (byte) 7);
                    Dialog.current.ticker.start();
                }
                return true;
            }
            // On pages of type 2, the list scrolls first. If it scrolls and the focus is
            // a bookmark list, an up move jumps to BookmarkListScreen.current, and an inactive
            // list is tapped at its centre with the key dropped.
            if (
                    (PageLoader.currentPage != null)
                    && (PageLoader.currentPage.type == 2)
                    && (
                    (direction == 1)
                    || (direction == 6)
                    || (direction == 2)
                    || (direction == 5))) {
                if (BookmarkListScreen.current != null && BookmarkListScreen.current.scroll(direction)) {
                    if ((activeLayer instanceof BookmarkListScreen)) {
                        BookmarkListScreen bookmarkListScreen = (BookmarkListScreen) activeLayer;
                        if (direction == 1) {
                            activeLayer = BookmarkListScreen.current;
                            bookmarkListScreen = BookmarkListScreen.current;
                            cursorX = (BookmarkListScreen.current.posX + (BookmarkListScreen.current.width() >> 1));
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
            moveStep = 18;
            Widget2 widget = null;
            int offsetX = 0;
            int offsetY = 0;
            int width;
            int height;
            if (direction == 2) {
                offsetX = -moveStep;
                width = moveStep;
                height = 8;
            } else if (direction == 5) {
                offsetX = 1;
                width = moveStep;
                height = 8;
            } else if (direction == 1) {
                offsetX -= 8;
                offsetY = -moveStep;
                width = 24;
                height = moveStep;
            } else if (direction == 6) {
                offsetX -= 8;
                offsetY = 1;
                width = 24;
                height = moveStep;
            } else {
                offsetX = 0;
                offsetY = 0;
                width = 1;
                height = 1;
            }
            // Example: pointer (100, 50), scroll (0, 200) and direction 1 give a 24 by 18 probe at
            // (92, 232).
            int probeX = cursorX + scrollX + offsetX;
            int probeY = cursorY + scrollY + offsetY;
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
            // On the tab bar the focus is the bar's button or tab under the cursor, and keys move
            // along the bar without a jump.
            if (THJava.tabBar != null && TabBar.isActive() && THJava.tabBar.containsPoint(cursorX, cursorY)) {
                widget = THJava.tabBar.getFocusedButton();
                direction = 0;
            } else if ((PageLoader.currentPage != null)
                    &&
                    (PageLoader.currentPage.head != null)
                    && (
                    (autoRepeat)
                    || (direction == 0)
                    || (!THJava.qwerty))) {
                widget = PageLoader.currentPage.head.findWidget(
                        cursorX + scrollX,
                        cursorY + scrollY,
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
                // A move puts the cursor on the centre of an item found off the cursor, and that
                // takes the step.
                if (direction != 0 && !widget.contains(cursorX + scrollX + widget.owner.getOffsetX(),
                        cursorY + scrollY + widget.owner.getOffsetY())) {
                    setFocus(widget, (widget.left + widget.right >> 1) - widget.right, widget.bottom - widget.top >> 1);
                    cursorX = Math.max(0, Math.min(cursorX, viewWidth - 10));
                    return false;
                }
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
                if (keyCode == SoftKeyBar.rightSoftKey) {
                    invalidateArea(null);
                }
            } else if (drawState == 2) {
                invalidateArea(null);
                drawState = 0;
            }
            // Before the key is processed, the dialog ticker is flagged stopped, passed to
            // ByteCodec.wake and dropped, and the dialog's pending flag is cleared.
            if (
                    ((TabManager.tabStates[THJava.currentTab] & 0x80) != 0)
                    && (Dialog.current != null)) {
                if (Dialog.current.ticker != null) {
                    Dialog.current.ticker.stopped = true;
                    ByteCodec.wake(Dialog.current.ticker, Dialog.current.ticker);
                    Dialog.current.ticker = null;
                }
                Dialog.current.pending = false;
            }
            if (
                    (drawState == 1)
                    && (keyCode != SoftKeyBar.leftSoftKey)
                    &&
                    (keyCode != SoftKeyBar.rightSoftKey)
                    && (keyCode >= 0)) {
                return;
            }
            // On a rotated screen the key is turned before anything else, except while text input
            // is active and the key is not a game-action key.
            if (
                    (PropertyStore.rotated)
                    && (
                    (!isTextInputActive())
                    || (isGameActionKey(keyCode)))) {
                keyCode = mapGameKey(keyCode);
            }
            if ((mode > 0) && ((mode & 0x08) != 8)) {
                return;
            }
            scrollKind = 0;
            // Holds the key after rotation but before the digit, mapKey and mode remapping;
            // overlays, tab views, text fields and the rerun below receive this value.
            int originalKey = keyCode;
            if (THJava.inputEnabled) {
                armedTime = ByteCodec.currentTime();
                // A second press within 130 ms of lastPressTime turns comboState 1 into 4, or 2
                // into 8.
                if (
                        (!THJava.qwerty)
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
                // but only if AppConfig.properties[1] parses to a non-zero integer. A non-integer
                // value makes parseInt throw, and only OutOfMemoryError is caught here.
                if (
                        (
                        (keyCode == -10)
                        ||
                        ((!timerWasArmed)
                        && (THJava.options[1])
                        && (keyCode == 57)))
                        && (Integer.parseInt(AppConfig.properties[1]) != 0)) {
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
                        (THJava.altKeys)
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
                        holdTime = (ByteCodec.currentTime() - lastPressTime);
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
                        && (PageLoader.currentPage != null)) {
                    int mappedKey = mapKey(keyCode);
                    if (THJava.qwerty) {
                        keyCode = mapKeyNoSound(mappedKey);
                    } else if (THJava.altKeys) {
                        keyCode = mapAltKey(mappedKey);
                    } else if (
                            (
                            (!THJava.qwerty)
                            && (!THJava.altKeys)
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
                    if (Menu.isHeld(keyCode)) {
                        return;
                    }
                    if (
                            (PropertyStore.rotated)
                            && ((!isTextInputActive())
                            || (isGameActionKey(originalKey)))) {
                        keyPressed(originalKey);
                        return;
                    }
                }
                // A key the filter consumes still re-arms the timer when cancelled is set, using
                // the game action for negative codes.
                if (SoftKeyBar.instance.handleKeyPress(keyCode,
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
                // Fire with the cursor on the tab bar acts on the bar's button or tab there.
                if (
                        (THJava.tabBar != null)
                        && (THJava.tabBar.handleKey(keyCode))) {
                    firePressed = false;
                    return;
                }
                if (
                        (activeOverlay != null)
                        && (activeOverlay.handleKey(originalKey,
                        false))) {
                    return;
                }
                if (backBuffer != null) {
                    return;
                }
                if (isTextInputActive()) {
                    // A keyCode of 8 produced by the mode remapping is swapped back to originalKey
                    // here.
                    int textKey = (!THJava.qwerty && !THJava.altKeys && !THJava.textKeyMode)
                            || (keyCode != 8) ? keyCode : originalKey;
                    // Digits, codes of 32 and above in qwerty or text-key mode, or 35 when
                    // hashKeyInput is on, tap the centre of a focused Container and switch
                    // TextInput.current to mode 5; the key then carries on down the chain.
                    if (
                            ((textKey >= 48)
                            && (textKey <= 57)
                            && (!THJava.textKeyMode)) || ((!THJava.qwerty)
                            && (THJava.textKeyMode)
                            && (textKey >= 32)) || ((THJava.qwerty)
                            && (textKey >= 32)) || ((THJava.hashKeyInput)
                            && (textKey == 35))) {
                        if ((activeLayer instanceof Container)) {
                            Container container = (Container) activeLayer;
                            container.handleEvent(
                                    (container.left
                                    + container.right) >> 1,
                                    (container.top
                                    + container.bottom) >> 1);
                        }
                        if (TextInput.current != null) {
                            TextInput.current.handleKey(5);
                        }
                    }
                }
                if (
                        (Menu.holdStart == 0L)
                        && (Menu.isHeld(keyCode))) {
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
                                (!THJava.qwerty)
                                && (!THJava.altKeys)
                                && (!THJava.textKeyMode)) || (keyCode != 8) ? keyCode : originalKey;
                        if (
                                (TextInput.current != null)
                                && (TextInput.current.consumesKey(inputKey))
                                && (TextInput.current != null)
                                && (TextInput.current.handleKey(inputKey))) {
                            scheduleTimer(inputKey);
                        } else if (TextInput.current != null) {
                            // Digits, fire and the list keys go to the field's own key handler.
                            TextInput.current.keyPressed(inputKey);
                        }
                    } catch (Exception exception) {
                    }
                    if (PropertyStore.inputStyle != 1) {
                        return;
                    }
                    pendingAction = 0;
                    if (TextInput.current != null) {
                        pendingAction = TextInput.current.scrollDirection();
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
                        && ((PropertyStore.inputStyle != 1)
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
                            ByteCodec.sleep(50);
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
                    if (THJava.qwerty) {
                        handleKeyCode(keyCode);
                        if (
                                (THJava.clickMode)
                                && (LabelWidget.activeItem != null)
                                && (LabelWidget.activeItem != null)
                                && (
                                (
                                (LabelWidget.activeItem.kind != 10)
                                &&
                                (
                                (LabelWidget.activeItem.kind == 0)
                                || (LabelWidget.activeItem.kind == 1)))
                                || ((LabelWidget.activeItem.kind == 10)
                                && (LabelWidget.activeItem.kind == 10)))
                                &&
                                (
                                (keyCode == 1)
                                || (keyCode == 6))
                                && ((TabManager.tabStates[THJava.currentTab] & 0x01) == 1)) {
                            if (BookmarkListScreen.current != null) BookmarkListScreen.current.handleItem(LabelWidget.activeItem,
                                    10);
                        }
                    } else if ((activeSide == 0) && (!THJava.panDisabled) && (!THJava.useEngine)) {
                        // comboState 4 with key 56 jumps to the page bottom, and 8 with key 50
                        // jumps to the top, keeping the horizontal position. tryMove(0) then picks
                        // the widget now under the pointer.
                        if ((comboState == 4) && (keyCode == 56)) {
                            scrollTo(-pageOffsetX + scrollX, PageLoader.currentPage.pageHeight);
                            tryMove(0);
                            comboState = 0;
                        } else if ((comboState == 8) && (keyCode == 50)) {
                            scrollTo(-pageOffsetX + scrollX, 0);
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
                    // Pan step after the key, with stepSize 6 and the pan origin as step length;
                    // these are reset below while drawState is still 0.
                    if (
                            (drawState == 0)
                            && (panOriginX >= 0)) {
                        stepSize = 6;
                        moveStep = panOriginX;
                        handleKeyAction(dirX);
                    }
                    // Re-arms the timer after the key is handled, so the delay counts from now.
                    if (true == cancelled) {
                        scheduleTimer(keyCode);
                    }
                    if (drawState == 0) {
                        resetMoveStep();
                        setPanOrigin(0, 0);
                    }
                    // Runs last, so the item check sees the pointer after all moves and pans.
                    selectItemAt(keyCode);
                    return;
                }
                int action;
                // Under inputType 1 the text-input direction decides, 1 giving action 5 and 2
                // giving action 2; otherwise the key's game action is used.
                if (PropertyStore.inputStyle == 1) {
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
                if ((action == 8) && (!SoftKeyBar.hasActivePanel())) {
                    firePressed = true;
                }
                handleKeyAction(action);
                // Same bookmark hand-off as in the qwerty branch, but driven by the game action.
                if (
                        (THJava.clickMode)
                        && (LabelWidget.activeItem != null)
                        && (LabelWidget.activeItem != null)
                        && (
                        (
                        (LabelWidget.activeItem.kind != 10)
                        && (
                        (LabelWidget.activeItem.kind == 0)
                        || (LabelWidget.activeItem.kind == 1)))
                        || ((LabelWidget.activeItem.kind == 10)
                        && (LabelWidget.activeItem.kind == 10)))
                        &&
                        (
                        (action == 1)
                        || (action == 6))
                        && ((TabManager.tabStates[THJava.currentTab] & 0x01) == 1)) {
                    if (BookmarkListScreen.current != null) BookmarkListScreen.current.handleItem(LabelWidget.activeItem,
                            10);
                }
                if (
                        (drawState == 0)
                        && (panOriginX >= 0)) {
                    stepSize = 6;
                    moveStep = panOriginX;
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
                    resetMoveStep();
                    setPanOrigin(0, 0);
                }
                selectItemAt(action);
                return;
            }
            return;
        } catch (OutOfMemoryError outOfMemoryError) {
            THJava.showError(
                    THJava.outOfMemory,
                    null);
            showExitAlert(0);
            return;
        }
    }

    /**
     * Redraws only the strip a cursor move added to or took from the selected area. It copies
     * selectedArea, then compares the copy with selectedArea as it stands after
     * drawSelectedArea(null). If the old rectangle is not fully inside
     * the new one, the part that fell out is repainted. Otherwise the newly added strip is
     * invalidated. Directions other than 1, 2, 5 and 6 leave the strip empty.
     */
    private void redrawAreaStrip(int direction) {
        Rect rect = new Rect(selectedArea);
        drawSelectedArea(null);
        // Example for direction 1: old bottom 200 and new bottom 180 give a strip from 180 with
        // height 200 - 180 + 1 = 21.
        if (rect.intersectArea(selectedArea) < (rect.width() * rect.height())) {
            Rect strip = new Rect();
            if (direction == 1) {
                strip.set(rect.left,
                        selectedArea.bottom,
                        rect.width(),
                        (rect.bottom - selectedArea.bottom) + 1);
            } else if (direction == 2) {
                strip.set(selectedArea.right,
                        rect.top,
                        (rect.right - selectedArea.right) + 1,
                        rect.height());
            } else if (direction == 6) {
                strip.set(rect.left,
                        rect.top,
                        rect.width(),
                        (selectedArea.top - rect.top) + 1);
            } else if (direction == 5) {
                strip.set(rect.left,
                        rect.top,
                        (selectedArea.left - rect.left) + 1,
                        rect.height());
            }
            invalidateArea(strip);
            return;
        }
        Rect strip = new Rect();
        if (direction == 1) {
            strip.set(rect.left,
                    selectedArea.top,
                    rect.width(),
                    (rect.top - selectedArea.top) + 1);
        } else if (direction == 2) {
            strip.set(selectedArea.left,
                    rect.top,
                    (rect.left - selectedArea.left) + 1,
                    rect.height());
        } else if (direction == 6) {
            strip.set(rect.left,
                    rect.bottom,
                    rect.width(),
                    (selectedArea.bottom - rect.bottom) + 1);
        } else if (direction == 5) {
            strip.set(rect.right,
                    rect.top,
                    (selectedArea.right - rect.right) + 1,
                    rect.height());
        }
        // The invalidation goes to the alternate view while it is showing, and to the page widgets
        // otherwise.
        if (
                (THJava.useEngine)
                && (THJava.engine != null)) {
            THJava.engine.invalidate(strip, false, false);
            return;
        }
        PageLoader.currentPage.head.invalidate(strip, false, false);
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
                && (PropertyStore.inputStyle == 1)
                &&
                (THJava.textInputEnabled);
    }
/*
 * Handles key input for the main canvas. Raw codes from full keyboards are translated by mapKey,
 * mapKeyNoSound and mapAltKey. Presses flow through handleKey to the key hook, then the current
 * text input, then the active overlay, and finally handleKeyAction. Releases reset press state and
 * send soft-key commands to THJava.runAction. Bits 8, 9 and 10 of the current tab's state switch keys
 * from navigation to text entry, and an 800 ms window after armedTime separates long presses from
 * short ones. Out-of-memory errors during key handling trim the page cache.
 */
	/**
	 * Carries the 1/64-pixel remainders of vertical overview shifts from one drawEdge call to the
	 * next, so fractional rows are not lost.
	 */
	public static int cycle;
	/**
	 * Auto-scroll state during strip drags: 0 none, 1 scrolling up because the marker is above row
	 * 50, 6 scrolling down because the pointer is below bottomLimit; changing away from a non-zero
	 * state calls syncView(true).
	 */
	private int clipStep = 0;
	/**
	 * When non-null, drags move this panel to the pan position plus the scroll offset.
	 * When non-null, every release goes through handlePointer and its scroller is released;
	 * pointerReleased clears it near the end.
	 */
	public static Panel draggedPanel;
	public static boolean refreshPending;
	public static byte viewMode;
	public static boolean isDirty;
	public static boolean digitTyped;
	private int blankFrames = 0;
	public static int baseWidth;
	public static int baseHeight;
	public static int baseOffset;
	public int viewX;
	public int pageRegionWidth;
	public int pageRegionHeight;
	public int marginTop;
	private int chunkWidth;
	private int gridStep;
	Image borderImage = ImageView.loadImage("/mhboarder.png");
	public int pageOffsetY = 0;
	public static int focusIndex;
	boolean layingOut = false;
	public boolean repainting = false;
	public static boolean animating;

	/**
	 * Acts only on full keyboards. Two pairs of codes scroll to the top or to the page height
	 * while keeping the horizontal offset. Two more pairs zoom on page types 0 and 1 when no
	 * overlay shows, and every other key goes to handleKeyAction.
	 */
	private void handleKeyCode(int keyCode)
	{
		if (THJava.qwerty)
		{
			if (keyCode == 84 || keyCode == 116)
			{
				// -pageOffsetX + scrollX keeps the current horizontal position; the view is resynced
				// only when activeSide is nonzero.
				scrollTo(-pageOffsetX + scrollX, 0);
				if (activeSide != 0)
				{
					syncView(false);
				}
				tryMove(0);
			}
			else if (keyCode == 66 || keyCode == 98)
			{
				scrollTo(-pageOffsetX + scrollX, PageLoader.currentPage.pageHeight);
				if (activeSide != 0)
				{
					syncView(false);
				}
				tryMove(0);
			}
			else if ((keyCode == 73 || keyCode == 105) && !ProgressBar.visible[THJava.currentTab] && PageLoader.currentPage != null && (PageLoader.currentPage.type == 0 || PageLoader.currentPage.type == 1))
			{
				// Zoom-in passes the current level and only runs below 5, or below 6 with
				// extraZoom; zoom-out passes level - 2 and only runs above level 1.
				if (PropertyStore.zoom < (THJava.extraZoom ? 6 : 5))
				{
					THJava.setZoom("", PropertyStore.zoom);
				}
			}
			else if ((keyCode == 79 || keyCode == 111) && !ProgressBar.visible[THJava.currentTab] && PageLoader.currentPage != null && (PageLoader.currentPage.type == 0 || PageLoader.currentPage.type == 1))
			{
				if (PropertyStore.zoom > 1)
				{
					THJava.setZoom("", PropertyStore.zoom - 2);
				}
			}
			else if (repeatSpeed == 1)
			{
				if (drawState == 1)
				{
					moveStep = 4;
				}
				handleKeyAction(keyCode);
			}
			else
			{
				if (drawState == 0)
				{
					// With drawState 0 the step is 18 per speed unit, otherwise 4 per unit;
					// repeatSpeed 2 gives 36 or 8.
					moveStep = repeatSpeed * 18;
				}
				else
				{
					moveStep = repeatSpeed << 2;
				}
				
				handleKeyAction(keyCode);
				if (drawState == 0)
				{
					tryMove(0);
				}
			}
		}
	}

	/**
	 * Runs on key release. It clears press state and remaps the code outside text mode, or fires
	 * the text input on code 10 in text mode. It then resolves any long press and handles soft key
	 * -11.
	 */
	protected final void keyReleased(int keyCode)
	{
		try
		{
			dragging = false;
			pendingAction = 0;
			// All three text-entry bits must be clear for remapping, which applies only to
			// non-negative codes when repeatSpeed is 1 or the keyboard is not qwerty.
			if ((TabManager.tabStates[THJava.currentTab] & 1 << 8) == 0 && (TabManager.tabStates[THJava.currentTab] & 1 << 9) == 0 && (TabManager.tabStates[THJava.currentTab] & 1 << 10) == 0)
			{
				if (keyCode >= 0 && (repeatSpeed == 1 || !THJava.qwerty))
				{
					keyCode = mapKey(keyCode);
					if (THJava.qwerty)
					{
						keyCode = mapKeyNoSound(keyCode);
					}
					if (THJava.altKeys)
					{
						keyCode = mapAltKey(keyCode);
					}
				}
			}
			else if (TextInput.current != null && TextInput.current.mode != 7 && keyCode == 10)
			{
				TextInput.current.confirm();
				firePressed = false;
			}
			resetState();
			updateScrollThumb();
			cycle = 0;
			stepSize = 6;
			dirY = 0;
			cancelled = false;
			// Resolves a pending animating or flagged press after the state reset above.
			finishPress();
			if (THJava.softKeys && keyCode == -11)
			{
				Menu.lastRun = 0L;
				if (THJava.qwerty || THJava.softKeys)
				{
					if (drawState == 1)
					{
						invalidateArea(null);
						THJava.instance.runAction(THJava.currentTab, 2);
					}
					else
					{
						int softKeyCode;
						// Outside text mode, or with an active panel, the soft key takes bar
						// command 0 only for a Dialog2 overlay with an empty bar and an action
						// whose id is not 41, otherwise command 1; in text mode it sends 92.
						if ((TabManager.tabStates[THJava.currentTab] & 1 << 8) == 0 && (TabManager.tabStates[THJava.currentTab] & 1 << 9) == 0 || SoftKeyBar.activePanel != null)
						{
							if (activeOverlay != null && activeOverlay instanceof Dialog2 && SoftKeyBar.instance.rightItem.length() <= 0 && Dialog2.current != null && Dialog2.current.getId() != 41)
							{
								softKeyCode = SoftKeyBar.instance.getAction(0);
							}
							else
							{
								softKeyCode = SoftKeyBar.instance.getAction(1);
							}
						}
						else
						{
							softKeyCode = 92;
						}
						// Command 5 from the bar is sent to the engine as 113.
						if (softKeyCode == 5)
						{
							softKeyCode = 113;
						} THJava.instance.runAction(THJava.currentTab, softKeyCode);
						repaint();
					}
				}
			} 

			// Trimming on release happens only on non-qwerty devices with bit 4 of the tab state
			// clear and free memory below minMemory.
			if (PageLoader.currentPage != null && (TabManager.tabStates[THJava.currentTab] & 16) == 0 && !THJava.qwerty && THJava.availableMemory() < THJava.minMemory)
			{
				PageLoader.currentPage.freeMemory(THJava.minMemory);
			} if (THJava.qwerty || activeSide == 0)
			{
				lastPressTime = ByteCodec.currentTime();
			}
		}
		catch (OutOfMemoryError e)
		{
			if (PageLoader.currentPage != null) PageLoader.currentPage.freeMemory(THJava.minMemory);
			showExitAlert(0);
		}
	}

	/**
	 * Polled to end an animating press held past 800 ms by sending command 34; finishPress sends
	 * the same command when the release itself comes late.
	 */
	final void checkTimeout()
	{
		if (animating && ByteCodec.currentTime() - armedTime > 800L)
		{
			animating = false;
			resetState();
			THJava.instance.runAction(THJava.currentTab, 34);
		}
	}

	/**
	 * After 800 ms with digitTyped set, replaces the character before the caret with keyCode, mapped
	 * first when mapChars is on. It then rebuilds the text string and refreshes; mode 0 rebuilds
	 * the URL list and mode 2 copies the text to THJava.inputText. The caret must be at least 1,
	 * since setCharAt throws on index -1.
	 */
	final void typeChar(int keyCode)
	{
		if (digitTyped && TextInput.current != null)
		{
			if (ByteCodec.currentTime() - armedTime > 800L)
			{
				resetState();
				if (THJava.mapChars)
				{
					TextInput.current.text.setCharAt(TextInput.current.caret - 1, TextInput.mapKey((char) keyCode));
				}
				else
				{
					TextInput.current.text.setCharAt(TextInput.current.caret - 1, (char) keyCode);
				}
				TextInput.current.textString = TextInput.current.text.toString();
				TextInput.current.refresh();
				if (TextInput.current.mode == 0)
				{
					TextInput.current.buildSuggestions(TextInput.current.textString);
				}
				else if (TextInput.current.mode == 2)
				{
					THJava.profileName = TextInput.current.textString;
				}
				digitTyped = false;
			}
		}
	}

	/**
	 * An animating press sends 34 if held past 800 ms, or 113 if shorter. A fire press refreshes
	 * the view, but a long one first tries startAreaSelection at (-1, -1) and stops there if the
	 * area selection started.
	 */
	private void finishPress()
	{
		if (animating)
		{
			animating = false;
			if (ByteCodec.currentTime() - armedTime > 800L)
			{
				THJava.instance.runAction(THJava.currentTab, 34);
			}
			else
			{
				THJava.instance.runAction(THJava.currentTab, 113);
			}
		}
		if (firePressed)
		{
			firePressed = false;
			resetState();
			if (ByteCodec.currentTime() - armedTime > 800L)
			{
				if (startAreaSelection(-1, -1))
				{
					return;
				}
				this.refreshView();
			}
			else
				this.refreshView();
		}
	}

	/**
	 * True only when gameActions is on, the code is negative and getGameAction returns 1, 2, 5 or
	 * 6; an exception from getGameAction counts as false.
	 */
	private boolean isGameActionKey(int keyCode)
	{
		if (THJava.gameActions && keyCode < 0)
		{
			try
			{
				int gameAction;
				if ((gameAction = this.getGameAction(keyCode)) != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6)
				{
					return false;
				}
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Applied after mapKey when altKeys is on; three codes are rewritten to other keypad codes and
	 * all others pass through.
	 */
	private static int mapAltKey(int keyCode)
	{
		if (keyCode == 79)
		{
			keyCode = 53;
		}
		else if (keyCode == 80)
		{
			keyCode = 42;
		}
		else if (keyCode == 32)
		{
			keyCode = 48;
		} return keyCode;
	}

	// Maps letter keys of a full keyboard to keypad codes and directions.
	final int mapKey(int keyCode)
	{
		// Code 113 always maps to 35; other letters map only with letterNav, and four of them map
		// to directions 1, 2, 6 and 5 and set autoRepeat. Several letters share a target, such as
		// 32 and 120 both giving 56.
		int mapped = keyCode;
		if (keyCode == 113)
		{
			mapped = 35;
		}
		else if (THJava.letterNav)
		{
			if (keyCode == 10)
			{
				mapped = 8;
			}
			else if (keyCode == 32)
			{
				mapped = 56;
			}
			else if (keyCode == 117)
			{
				mapped = 1;
				autoRepeat = true;
			}
			else if (keyCode == 104)
			{
				mapped = 2;
				autoRepeat = true;
			}
			else if (keyCode == 110)
			{
				mapped = 6;
				autoRepeat = true;
			}
			else if (keyCode == 107)
			{
				mapped = 5;
				autoRepeat = true;
			}
			else if (keyCode == 100)
			{
				mapped = 53;
			}
			else if (keyCode == 97)
			{
				mapped = 42;
			}
			else if (keyCode == 101)
			{
				mapped = 50;
			}
			else if (keyCode == 120)
			{
				mapped = 56;
			}
			else if (keyCode == 115)
			{
				mapped = 52;
			}
			else if (keyCode == 102)
			{
				mapped = 54;
			}
			else if (keyCode == 119)
			{
				mapped = 49;
			}
			else if (keyCode == 114 || keyCode == 103)
			{
				mapped = 51;
			}
			else if (keyCode == 122 || keyCode == 118)
			{
				mapped = 55;
			}
			else if (keyCode == 99)
			{
				mapped = 57;
			}
			else if (keyCode == 137)
			{
				mapped = 48;
			}
		}
		return mapped;
	}

	/**
	 * Applied after mapKey on qwerty devices: 10 becomes 8 and 8 becomes 0 regardless of
	 * letterNav; without letterNav code 71 becomes 53 and the other listed codes keep their value.
	 */
	static int mapKeyNoSound(int keyCode)
	{
		int mapped = keyCode;
		if (keyCode == 10)
		{
			mapped = 8;
		}
		else if (keyCode == 8)
		{
			mapped = 0;
		}
		else if (!THJava.letterNav)
		{
			if (keyCode == 53)
			{
				mapped = 53;
			}
			else if (keyCode == 55)
			{
				mapped = 55;
			}
			else if (keyCode == 57)
			{
				mapped = 57;
			}
			else if (keyCode == 71)
			{
				mapped = 53;
			}
		}
		return mapped;
	}

	/**
	 * Code 999 is an internal relayout request, also sent by handleKey itself when a key did not
	 * move the view.
	 */
	public final void handleKey(int keyCode)
	{
		pendingAction = 0;
		try
		{
			int oldPageY;
			if (keyCode == 999)
			{
				if (holdTask != null)
				{
					holdTask.position = 0;
				}
				// repainting and layingOut block reentry while the page is laid out to the view
				// size with the scroll offsets negated.
				if (PageLoader.currentPage != null && dragging && activeSide == 0 && !repainting && !layingOut)
				{
					repainting = true;
					layingOut = true;
					PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
					PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth, pageRegionHeight);
					PageLoader.currentPage.refresh(false, false);
					repaint();
					repainting = false;
					layingOut = false;
				}
			}
			else if (!SoftKeyBar.instance.handleKeyPress(keyCode, this))
			{
				if ((TabManager.tabStates[THJava.currentTab] & 1 << 8) != 0 || (TabManager.tabStates[THJava.currentTab] & 1 << 9) != 0 || (TabManager.tabStates[THJava.currentTab] & 1 << 10) != 0)
				{
					if (TextInput.current != null && !SoftKeyBar.hasActivePanel())
					{
						if (TextInput.current.mode == 9 && (keyCode == 6 || keyCode == 1))
						{
							// In mode 9, keys 6 and 1 move both Dialog.selection and the caret by
							// one step.
							if (keyCode == 6)
							{
								Dialog.selection++;
								TextInput.current.selectNext(1);
							}
							else if (keyCode == 1)
							{
								Dialog.selection--; TextInput.current.selectPrevious(1);
							}
						}
						else 
						{
							TextInput.current.handleKey(keyCode);
						}
						pendingAction = TextInput.current.scrollDirection();
						if (pendingAction == 0)
						{
							return;
						}
						// A caret result of 0 ends the press; 1 turns it into key 5 and any other
						// value into key 2, which then pass through the overlay and
						// handleKeyAction.
						if (pendingAction == 1)
						{
							keyCode = 5;
						}
						else
						{
							keyCode = 2;
						}
					}
				}
				if (activeOverlay != null && activeOverlay.handleKey(keyCode, true))
				{
					return;
				}

				focusIndex = 0;
				activeLayer = null;
				if (keyCode == 0 && drawState == 0)
				{
					tryMove(0);
					repaint();
				}
				else
				{
					// Positions and the pager offset are captured before and after handleKeyAction
					// to tell whether the key moved anything.
					oldPageY = -pageOffsetY + scrollY;
					int oldCursorY = cursorY;
					int oldPageX = -pageOffsetX + scrollX;
					int oldCursorX = cursorX;
					int oldPagerPosition = 0;
					int newPagerPosition = 1;
					if (BookmarkListScreen.current != null)
					{
						oldPagerPosition = BookmarkListScreen.current.position;
					}
					handleKeyAction(keyCode);
					if (BookmarkListScreen.current != null)
					{
						newPagerPosition = BookmarkListScreen.current.position;
					}
					// The key did not move the view: refresh instead.
					if ((keyCode == 1 || keyCode == 6) && oldPageY == -pageOffsetY + scrollY && oldCursorY == cursorY
							|| (keyCode == 2 || keyCode == 5) && oldPageX == -pageOffsetX + scrollX && oldCursorX == cursorX)
					{
						// With a pager, a change in the tile offset also counts as movement; when
						// dragging on side 0 the refresh is the 999 relayout, otherwise only the
						// region is repainted.
						if ((BookmarkListScreen.current == null || oldPagerPosition == newPagerPosition))
						{
							if (dragging && activeSide == 0)
							{
								handleKey(999);
							}
							else if (activeSide != 0)
							{
								updateScrollThumb();
							}
						}
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			if (PageLoader.currentPage != null) PageLoader.currentPage.freeMemory(THJava.minMemory);
		}
	}

	/**
	 * Runs only while bits 7 and 9 of the tab state are clear. It refreshes the previous active
	 * label if it belongs to the current bookmark list, then makes activeLayer the active label
	 * and refreshes it with highlighted set only during onUpdate. A non-label layer clears the
	 * active item.
	 */
	public static void updateCurrent()
	{
		if ((TabManager.tabStates[THJava.currentTab] & 1 << 9) == 0 && (TabManager.tabStates[THJava.currentTab] & 1 << 7) == 0)
		{
			if (LabelWidget.activeItem != null && LabelWidget.activeItem.layout == BookmarkListScreen.current)
			{
				LabelWidget.activeItem.onUpdate();
			} if (activeLayer instanceof LabelWidget)
			{
				LabelWidget.activeItem = (LabelWidget) activeLayer;
				if (LabelWidget.activeItem != null)
				{
					LabelWidget.highlighted = true;
					LabelWidget.activeItem.onUpdate();
					LabelWidget.highlighted = false;
				}
			}
			else
				LabelWidget.activeItem = null;
		}
	}
/*
 * Handles one key press for a scrolled page view. A movement key does one of three things: it
 * moves a cursor inside the visible view, slides the view's offset within the back buffer, or,
 * when the offset has run out, shifts the back-buffer image and asks the page to redraw the strip
 * it exposed. Other codes send controller actions, request zoom messages, jump to the top or
 * bottom of the page, or switch the active side. A point's page coordinate is -origin + offset +
 * cursor on each axis, and that sum ties pageOffsetX/Y, scrollX/Y and cursorX/Y together. State is
 * shared with THJava and other classes through static fields, and the busy and inFrame flags keep
 * calls from overlapping.
 */
    private boolean initialized = false;
    public boolean visible = false;
    private int frameIndex = 0;
    public static int keyCount;
    /**
     * Height used for the clip rectangle that is reset after every call.
     */
    public int mapHeight;
    public int contentHeight;
    /**
     * Page size for every non-zero side, used in place of viewHeight.
     */
    public int splitHeight;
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
    private int keyRepeat;
    private boolean inFrame = false;
    /**
     * Base cursor step. The real step is minStep + repeatCount / 2.
     */
    private int minStep = 8;
    /**
     * Count of consecutive moves, capped at 20 near the end of the method.
     */
    private int repeatCount = 0;
    /**
     * Set while a buffer shift is running so that a nested call cannot start another shift. It
     * also lets the edge rules move the cursor right up to the border.
     * Guard flags: pointer events are ignored while either is set, and centerOn holds both for its
     * whole redraw.
     */
    boolean drawing = false;
    /**
     * When false, every key except the two bypass codes is dropped.
     * placeStripMarkers does nothing unless this is set.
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
    /**
     * Bit 1 is set when the buffer was shifted and bit 2 when a pan changed. The next call checks
     * the bit for the current side, clears the flags and grows stepSize by 2.
     */
    private byte dirtyFlags = 0;
    /**
     * True when the press landed in a corner zone of the soft key bar.
     */
    public boolean menuOpen = false;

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
                        && keyCode != 0 || keyCode == 8 && (LabelWidget.activeItem == null
                        || LabelWidget.activeItem != null && LabelWidget.activeItem.kind != 5
                        && LabelWidget.activeItem.kind != 0 && LabelWidget.activeItem.kind != 1
                        && LabelWidget.activeItem.kind != 10))) {
                    THJava.resetInput();
                }
            }
            // Two codes skip the readiness checks. Every other code needs the transfer to be
            // ready, a loaded page and canDraw. The first two exits also clear busy.
            if (keyCode != 42 && keyCode != 53) {
                if (HttpTransfer.busy) {
                    busy = false;
                    return;
                }
                if (PageLoader.currentPage == null) {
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
            } else if (!dragging && ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0
                    || PropertyStore.mode != 1) || THJava.forceMode) {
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
            if (!autoRepeat && !dragging && ((TabManager.tabStates[THJava.currentTab] & 0x200) == 0
                    || PropertyStore.mode != 1)) {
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
                                && THJava.activePopup.zoomPanel != null
                                && THJava.activePopup.zoomPanel.scroll(false)) {
                            moved = true;
                            break;
                        }
                        // Checks a point 5 pixels above the cursor, in page coordinates, against
                        // the popup. If that point falls outside, the popup is closed.
                        if (THJava.popupActive && THJava.activePopup != null) {
                            int popupX = -pageOffsetX + scrollX + cursorX;
                            int popupY = -pageOffsetY + scrollY + cursorY;
                            if (activeSide != 0 && headerOffset > 0) {
                                popupY += headerOffset;
                            }
                            if (!THJava.activePopup.contains(popupX, popupY - 5)) {
                                if (drawState == 1) {
                                    THJava.instance.runAction(THJava.currentTab, 2);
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
                        } else if (autoRepeat && (pageOffsetY == 0 || drawing) && scrollY == 0 && oldY > 0) {
                            oldY = Math.max(oldY - (minStep + extraStep), 0);
                        } else if (scrollY - pageOffsetY > 0) {
                            if (minStep + extraStep > stepSize && !dragging) {
                                stepSize = minStep + extraStep;
                            }
                            if (TabManager.tabViews[THJava.currentTab] != null) {
                                TabManager.tabViews[THJava.currentTab].dirty = true;
                            }
                            scrollKind = 2;
                            // The offset can absorb the whole step. In autoRepeat mode the
                            // cursor's travel down to the margin counts against the step. For
                            // example, step 40, oldY 90 and margin 80 scroll the view by 30 and
                            // park the cursor at 80.
                            if (scrollY >= stepSize) {
                                deltaY = stepSize;
                                if (autoRepeat) {
                                    deltaY -= oldY - margin;
                                    deltaY = Math.max(deltaY, 0);
                                    oldY = margin;
                                }
                                PropertyStore.flagsF &= ~0x10;
                                scrollY -= deltaY;
                                scrollY = Math.min(scrollY, maxOffsetY);
                            } else if (!drawing && pageOffsetY != 0) {
                                drawing = true;
                                if (autoRepeat) {
                                    stepSize -= oldY - margin;
                                    stepSize = Math.max(stepSize, 0);
                                    oldY = margin;
                                }
                                // Part of the step the offset cannot cover. limit is the most the
                                // buffer may move while the view keeps its place.
                                deltaY = stepSize - scrollY;
                                int limit = maxOffsetY - scrollY + stepSize;
                                PropertyStore.flagsF &= ~0x10;
                                int shift;
                                // If less than one step of page is left above, jump to the page
                                // top: the offset becomes 0 and the buffer moves by the whole
                                // -pageOffsetY.
                                if (scrollY - pageOffsetY < stepSize) {
                                    scrollY = 0;
                                    shift = -pageOffsetY;
                                } else {
                                    shift = Math.min(limit, -pageOffsetY);
                                    scrollY = shift - deltaY;
                                }
                                // Moves the buffer image down by shift, marks the newly exposed
                                // top strip invalid, redraws the page into the buffer at the new
                                // origin and commits it.
                                if (shift > 0) {
                                    dirtyFlags |= 1;
                                    // Feature bit 0x10 decides whether the shift holds the canvas
                                    // monitor. Both paths do the same steps.
                                    if ((TabManager.tabStates[THJava.currentTab] & 0x10) != 0) {
                                        synchronized (this) {
                                            pageOffsetY += shift;
                                            copyRegion(pageImage, PageLoader.graphics, 0, 0, pageRegionWidth,
                                                    pageRegionHeight - shift, 0, shift);
                                            PageLoader.currentPage.setClip(0, 0, pageRegionWidth, shift);
                                            PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                    pageRegionHeight);
                                            PageLoader.currentPage.redraw();
                                        }
                                    } else {
                                        pageOffsetY += shift;
                                        copyRegion(pageImage, PageLoader.graphics, 0, 0, pageRegionWidth,
                                                pageRegionHeight - shift, 0, shift);
                                        PageLoader.currentPage.setClip(0, 0, pageRegionWidth, shift);
                                        PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                pageRegionHeight);
                                        PageLoader.currentPage.redraw();
                                    }
                                }
                                drawing = false;
                            } else if (scrollY > 0) {
                                PropertyStore.flagsF &= ~0x10;
                                if (autoRepeat) {
                                    oldY = Math.max(oldY - (stepSize - scrollY), 0);
                                }
                                scrollY = 0;
                            }

                            // On a non-zero side the pan must not stay below the page position. It
                            // is raised to match and the overview band is redrawn.
                            if (activeSide != 0 && anchorY < pageOffsetY - scrollY) {
                                dirtyFlags |= 2;
                                deltaY = pageOffsetY - scrollY - anchorY;
                                anchorY += deltaY;
                                scrollKind = 4;
                                chunkHeight = deltaY;
                                drawEdge((byte) 1);
                            }

                            // Back at the page top on a non-zero side, the header shows whatever
                            // part of the title the pan leaves. For example, titleHeight 20 and
                            // anchorY -5 give headerOffset 15.
                            if (headerOffset != TabBar.barHeight && activeSide != 0 && -pageOffsetY == 0
                                    && scrollY == 0 && -anchorY < TabBar.barHeight) {
                                headerOffset = TabBar.barHeight - -anchorY;
                            }

                            updateScrollThumb();
                        }
                        // The cursor is written back only after the scroll branches have taken
                        // their share of the step.
                        cursorY = oldY;
                        if (drawState == 1) {
                            redrawAreaStrip(1);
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
                        if (THJava.tabBar != null && TabBar.isActive()
                                && THJava.tabBar.containsPoint(cursorX, cursorY) && activeSide == 0) {
                            if (autoRepeat && cursorX >= minStep + extraStep) {
                                Widget2 target;
                                if ((target = THJava.tabBar.findTarget(cursorX, cursorY, 2)) != null) {
                                    // Item centre. For example, left 40 and width 30 give cursorX
                                    // 55; the row goes to the item's middle, so the next step
                                    // starts inside it.
                                    cursorX = target.left + (target.getWidth() >> 1);
                                    cursorY = target.top + (target.getHeight() >> 1);
                                }
                            } else {
                                cursorX = 0;
                            }
                            moved = true;
                        } else if (THJava.popupActive && THJava.activePopup != null
                                && THJava.activePopup.widthPanel != null
                                && THJava.activePopup.widthPanel.scroll(false)) {
                            moved = true;
                        } else {
                            if (THJava.popupActive && THJava.activePopup != null) {
                                int popupX = -pageOffsetX + scrollX + cursorX;
                                int popupY = -pageOffsetY + scrollY + cursorY;
                                if (activeSide != 0 && headerOffset > 0) {
                                    popupY += headerOffset;
                                }
                                // Dismissal test point, 5 pixels left of the cursor in page
                                // coordinates.
                                if (!THJava.activePopup.contains(popupX - 5, popupY)) {
                                    if (drawState == 1) {
                                        THJava.instance.runAction(THJava.currentTab, 2);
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
                            } else if (autoRepeat && (pageOffsetX == 0 || drawing) && scrollX == 0
                                    && oldX > 0) {
                                oldX = Math.max(oldX - (minStep + extraStep), 0);
                            } else if (scrollX - pageOffsetX > 0) {
                                // The horizontal step floor is minStep alone, without extraStep.
                                if (minStep > stepSize && !dragging) {
                                    stepSize = minStep;
                                }
                                scrollKind = 1;
                                if (TabManager.tabViews[THJava.currentTab] != null) {
                                    TabManager.tabViews[THJava.currentTab].dirty = true;
                                }
                                // Inside the buffer: the offset moves by the step, less, in
                                // autoRepeat mode, the cursor's distance to the margin, and the
                                // cursor parks at the margin.
                                if (scrollX >= stepSize) {
                                    deltaX = stepSize;
                                    if (autoRepeat) {
                                        deltaX -= oldX - limit;
                                        oldX = limit;
                                    }
                                    scrollX -= deltaX;
                                } else if (!drawing && pageOffsetX != 0) {
                                    drawing = true;
                                    if (autoRepeat) {
                                        int excess = oldX - limit;
                                        oldX = Math.max(oldX - excess, 0);
                                        stepSize -= excess;
                                    }

                                    deltaX = stepSize - scrollX;
                                    int copyWidth = maxOffsetX - scrollX + stepSize;
                                    // Near the page's left edge, jump straight to it: the offset
                                    // becomes 0 and the copy width becomes -pageOffsetX.
                                    if (scrollX - pageOffsetX < stepSize) {
                                        scrollX = 0;
                                        copyWidth = -pageOffsetX;
                                    } else {
                                        // Otherwise the copy is capped so that pageOffsetX cannot go
                                        // above 0. The cursor is pulled back by the amount the
                                        // copy would have overshot.
                                        if (copyWidth + pageOffsetX > 0) {
                                            oldX = Math.max(oldX - (copyWidth + pageOffsetX), 0);
                                            copyWidth = -pageOffsetX;
                                        }
                                        scrollX = copyWidth - deltaX;
                                    }

                                    // Moves the image right by copyWidth, invalidates the exposed
                                    // left strip and redraws the buffer at the new origin.
                                    if (copyWidth > 0) {
                                        PropertyStore.flagsF &= ~0x10;
                                        dirtyFlags |= 1;
                                        if ((TabManager.tabStates[THJava.currentTab] & 0x10) != 0) {
                                            synchronized (this) {
                                                pageOffsetX += copyWidth;
                                                copyRegion(pageImage, PageLoader.graphics, 0, 0,
                                                        pageRegionWidth - copyWidth, pageRegionHeight, copyWidth, 0);
                                                PageLoader.currentPage.setClip(0, 0, copyWidth, pageRegionHeight);
                                                PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                        pageRegionHeight);
                                                PageLoader.currentPage.redraw();
                                            }
                                        } else {
                                            pageOffsetX += copyWidth;
                                            copyRegion(pageImage, PageLoader.graphics, 0, 0,
                                                    pageRegionWidth - copyWidth, pageRegionHeight, copyWidth, 0);
                                            PageLoader.currentPage.setClip(0, 0, copyWidth, pageRegionHeight);
                                            PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                    pageRegionHeight);
                                            PageLoader.currentPage.redraw();
                                        }
                                    }
                                    drawing = false;
                                } else if (scrollX > 0) {
                                    scrollX = 0;
                                    oldX = limit;
                                }

                                // Raises the pan on a non-zero side so it does not stay left of
                                // the page position, and redraws the overview band.
                                if (activeSide != 0 && anchorX < pageOffsetX - scrollX) {
                                    dirtyFlags |= 2;
                                    deltaX = pageOffsetX - scrollX - anchorX;
                                    anchorX += deltaX;
                                    chunkWidth = deltaX;
                                    scrollKind = 3;
                                    drawEdge((byte) 3);
                                }

                                updateScrollThumb();
                            }
                            cursorX = oldX;
                            if (drawState == 1) {
                                redrawAreaStrip(2);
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
                        if (THJava.tabBar != null && TabBar.isActive()
                                && THJava.tabBar.containsPoint(cursorX, cursorY) && activeSide == 0) {
                            // List-mode jump to the next item on the right. If there is no room
                            // for a full step, the cursor goes to viewWidth - 10.
                            if (autoRepeat && cursorX + 10 + (minStep + extraStep) <= viewWidth) {
                                Widget2 target;
                                if ((target = THJava.tabBar.findTarget(cursorX, cursorY, 5)) != null) {
                                    cursorX = target.left + (target.getWidth() >> 1);
                                    cursorY = target.top + (target.getHeight() >> 1);
                                }
                            } else if (autoRepeat && cursorX + 10 < viewWidth) {
                                cursorX = viewWidth - 10;
                            }
                            moved = true;
                        } else if (THJava.popupActive && THJava.activePopup != null
                                && THJava.activePopup.widthPanel != null
                                && THJava.activePopup.widthPanel.scroll(true)) {
                            moved = true;
                        } else {
                            if (THJava.popupActive && THJava.activePopup != null) {
                                int popupX = -pageOffsetX + scrollX + cursorX;
                                int popupY = -pageOffsetY + scrollY + cursorY;
                                if (activeSide != 0 && headerOffset > 0) {
                                    popupY += headerOffset;
                                }
                                // Dismissal test point, 10 pixels right of the cursor.
                                if (!THJava.activePopup.contains(popupX + 10, popupY)) {
                                    if (drawState == 1) {
                                        THJava.instance.runAction(THJava.currentTab, 2);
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
                                    && (pageOffsetX - scrollX <= viewWidth - PageLoader.currentPage.pageWidth || drawing)
                                    && scrollX == maxOffsetX && oldX + 10 < viewWidth) {
                                oldX = Math.min(oldX + (minStep + extraStep), viewWidth - 10);
                            } else if (scrollX + viewWidth - pageOffsetX < PageLoader.currentPage.pageWidth) {
                                if (minStep > stepSize && !dragging) {
                                    stepSize = minStep;
                                }
                                scrollKind = 1;
                                if (TabManager.tabViews[THJava.currentTab] != null) {
                                    TabManager.tabViews[THJava.currentTab].dirty = true;
                                }
                                // Inside the buffer: the offset grows by the step, less, in
                                // autoRepeat mode, the room the cursor still had, and the cursor
                                // parks at the margin.
                                if (scrollX + stepSize <= maxOffsetX) {
                                    deltaX = stepSize;
                                    if (autoRepeat) {
                                        deltaX -= viewWidth - (oldX + 10);
                                        oldX = viewWidth - 10 - marginRight;
                                    }
                                    scrollX += deltaX;
                                } else if (!drawing && pageRegionWidth - pageOffsetX != PageLoader.currentPage.pageWidth) {
                                    drawing = true;
                                    if (autoRepeat) {
                                        int advance = viewWidth - 10 - marginRight - oldX;
                                        oldX = Math.min(oldX + advance, viewWidth - 10);
                                        stepSize -= advance;
                                    }

                                    // Copies offset plus step at most. For example, page 1000,
                                    // buffer 480 and pageOffsetX -400 leave 120 pixels; offset 100 and
                                    // step 60 want 160, so 120 are copied and the offset becomes
                                    // 40.
                                    int copyWidth = scrollX + stepSize;
                                    if (pageRegionWidth - pageOffsetX + copyWidth > PageLoader.currentPage.pageWidth) {
                                        copyWidth = PageLoader.currentPage.pageWidth - pageRegionWidth + pageOffsetX;
                                        scrollX = scrollX - copyWidth + stepSize;
                                        scrollX = Math.min(scrollX, maxOffsetX);
                                    } else {
                                        scrollX = 0;
                                    }

                                    // Moves the image left by copyWidth, invalidates the right
                                    // strip it exposed, and redraws the buffer at the lowered
                                    // origin.
                                    if (copyWidth > 0) {
                                        PropertyStore.flagsF &= ~0x10;
                                        dirtyFlags |= 1;
                                        if ((TabManager.tabStates[THJava.currentTab] & 0x10) != 0) {
                                            synchronized (this) {
                                                pageOffsetX -= copyWidth;
                                                copyRegion(pageImage, PageLoader.graphics, copyWidth, 0,
                                                        pageRegionWidth - copyWidth, pageRegionHeight, 0, 0);
                                                PageLoader.currentPage.setClip(pageRegionWidth - copyWidth, 0,
                                                        copyWidth, pageRegionHeight);
                                                PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                        pageRegionHeight);
                                                PageLoader.currentPage.redraw();
                                            }
                                        } else {
                                            pageOffsetX -= copyWidth;
                                            copyRegion(pageImage, PageLoader.graphics, copyWidth, 0,
                                                    pageRegionWidth - copyWidth, pageRegionHeight, 0, 0);
                                            PageLoader.currentPage.setClip(pageRegionWidth - copyWidth, 0, copyWidth,
                                                    pageRegionHeight);
                                            PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                    pageRegionHeight);
                                            PageLoader.currentPage.redraw();
                                        }
                                    }
                                    drawing = false;
                                } else if (scrollX < maxOffsetX) {
                                    scrollX = maxOffsetX;
                                    oldX = viewWidth - 10 - marginRight;
                                }

                                // On a non-zero side, lowers the pan so that the view's right edge
                                // stays within scaledWidth.
                                if (activeSide != 0 && scrollX + viewWidth - pageOffsetX > scaledWidth - anchorX) {
                                    dirtyFlags |= 2;
                                    deltaX = scrollX + viewWidth - pageOffsetX - scaledWidth + anchorX;
                                    anchorX -= deltaX;
                                    chunkWidth = deltaX;
                                    scrollKind = 3;
                                    drawEdge((byte) 4);
                                }

                                updateScrollThumb();
                            }
                            cursorX = oldX;
                            if (drawState == 1) {
                                redrawAreaStrip(5);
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
                                && THJava.activePopup.zoomPanel != null
                                && THJava.activePopup.zoomPanel.scroll(true)) {
                            moved = true;
                            break;
                        }
                        if (THJava.popupActive && THJava.activePopup != null) {
                            int popupX = -pageOffsetX + scrollX + cursorX;
                            int popupY = -pageOffsetY + scrollY + cursorY;
                            if (activeSide != 0 && headerOffset > 0) {
                                popupY += headerOffset;
                            }
                            // Dismissal test point, 10 pixels below the cursor.
                            if (!THJava.activePopup.contains(popupX, popupY + 10)) {
                                if (drawState == 1) {
                                    THJava.instance.runAction(THJava.currentTab, 2);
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
                                && (pageOffsetY - scrollY <= pageSize - PageLoader.currentPage.pageHeight || drawing)
                                && scrollY == maxOffsetY && oldY + 13 < pageSize) {
                            oldY = Math.min(oldY + (minStep + extraStep), pageSize - 13);
                        } else if (scrollY + pageSize - pageOffsetY < PageLoader.currentPage.pageHeight) {
                            if (minStep + extraStep > stepSize && !dragging) {
                                stepSize = minStep + extraStep;
                            }
                            scrollKind = 2;
                            if (TabManager.tabViews[THJava.currentTab] != null) {
                                TabManager.tabViews[THJava.currentTab].dirty = true;
                            }
                            // Inside the buffer: the offset grows by the step less the cursor's
                            // remaining room, never below 0, and is kept at or under maxOffsetY.
                            if (scrollY + stepSize <= maxOffsetY) {
                                deltaY = stepSize;
                                if (autoRepeat) {
                                    deltaY -= pageSize - marginBottom - (oldY + 13);
                                    deltaY = Math.max(deltaY, 0);
                                    oldY = pageSize - 13 - marginBottom;
                                }
                                PropertyStore.flagsF &= ~0x10;
                                scrollY += deltaY;
                                scrollY = Math.min(scrollY, maxOffsetY);
                            } else if (!drawing && pageRegionHeight - pageOffsetY != PageLoader.currentPage.pageHeight) {
                                drawing = true;
                                if (autoRepeat) {
                                    int yBefore = oldY;
                                    oldY = pageSize - 13 - marginBottom;
                                    stepSize -= Math.max(0, oldY - yBefore);
                                }

                                // Copies offset plus step, limited to the page left below the
                                // buffer and never below 0. Any step the copy cannot take stays in
                                // the offset.
                                int copyHeight = scrollY + stepSize;
                                PropertyStore.flagsF &= ~0x10;
                                if (pageRegionHeight - pageOffsetY + copyHeight > PageLoader.currentPage.pageHeight) {
                                    copyHeight = Math.max(0, PageLoader.currentPage.pageHeight - pageRegionHeight + pageOffsetY);
                                    scrollY = scrollY - copyHeight + stepSize;
                                    scrollY = Math.min(scrollY, maxOffsetY);
                                } else {
                                    scrollY = 0;
                                }

                                // Moves the image up by copyHeight, invalidates the bottom strip
                                // it exposed, and redraws the buffer at the new origin.
                                dirtyFlags |= 1;
                                if ((TabManager.tabStates[THJava.currentTab] & 0x10) != 0) {
                                    synchronized (this) {
                                        pageOffsetY -= copyHeight;
                                        copyRegion(pageImage, PageLoader.graphics, 0, copyHeight,
                                                pageRegionWidth, pageRegionHeight - copyHeight, 0, 0);
                                        PageLoader.currentPage.setClip(0, pageRegionHeight - copyHeight, pageRegionWidth,
                                                copyHeight);
                                        PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                                pageRegionHeight);
                                        PageLoader.currentPage.redraw();
                                    }
                                } else {
                                    pageOffsetY -= copyHeight;
                                    // This path also keeps pageOffsetY at 0 or below.
                                    pageOffsetY = Math.min(0, pageOffsetY);
                                    copyRegion(pageImage, PageLoader.graphics, 0, copyHeight, pageRegionWidth,
                                            pageRegionHeight - copyHeight, 0, 0);
                                    PageLoader.currentPage.setClip(0, pageRegionHeight - copyHeight, pageRegionWidth,
                                            copyHeight);
                                    PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth,
                                            pageRegionHeight);
                                    PageLoader.currentPage.redraw();
                                }
                                drawing = false;
                            } else if (scrollY < maxOffsetY) {
                                if (autoRepeat) {
                                    if (activeSide == 0 && headerOffset > 0) {
                                        headerOffset = 0;
                                    }
                                    oldY = Math.min(oldY + (stepSize - (maxOffsetY - scrollY)),
                                            pageSize - 13);
                                }
                                PropertyStore.flagsF &= ~0x10;
                                scrollY = maxOffsetY;
                            }

                            // On a non-zero side, the header is trimmed to the amount by which the
                            // view now runs past scaledHeight. A header that is still partly
                            // shown marks a vertical pan.
                            if (headerOffset > 0 && activeSide != 0) {
                                if (-pageOffsetY + scrollY + pageSize + anchorY + headerOffset > scaledHeight) {
                                    headerOffset = -pageOffsetY + scrollY + pageSize + anchorY + headerOffset
                                            - scaledHeight;
                                }
                                if (headerOffset > 0 && headerOffset < TabBar.barHeight) {
                                    scrollKind = 4;
                                }
                            }

                            // Once the view's bottom passes the content, the header is dropped and
                            // the pan is lowered by the overshoot.
                            if (activeSide != 0 && scrollY + pageSize - pageOffsetY > scaledHeight - anchorY) {
                                headerOffset = 0;
                                dirtyFlags |= 2;
                                scrollKind = 4;
                                deltaY = scrollY + pageSize - pageOffsetY - scaledHeight + anchorY;
                                anchorY -= deltaY;
                                chunkHeight = deltaY;
                                drawEdge((byte) 2);
                            }

                            updateScrollThumb();
                        }
                        cursorY = oldY;
                        if (drawState == 1) {
                            redrawAreaStrip(6);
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
                    if (drawState == 1) {
                        return;
                    }
                    refreshView();
                    break;
                // Sends action 24 only when no widget is active, the page exists and is not
                // locked, no progress bar runs for the slot, and feature bit 0x80 is clear. The
                // next two codes use the same guard.
                case 42:
                    if (!Widget.isActiveScreen() && PageLoader.currentPage != null
                            && !PageLoader.currentPage.locked
                            && !ProgressBar.visible[THJava.currentTab]
                            && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
                        THJava.instance.runAction(THJava.currentTab, 24);
                    }
                    break;
                case 48:
                    if (!Widget.isActiveScreen()
                            && PageLoader.currentPage != null
                            && !PageLoader.currentPage.locked
                            && !ProgressBar.visible[THJava.currentTab]
                            && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
                        THJava.instance.runAction(THJava.currentTab, 8);
                    }
                    break;
                // Passes the active slot's two bits of stateBits. For example, slot 2 shifts by 4
                // and masks with 3.
                case 49:
                    if (!Widget.isActiveScreen()
                            && PageLoader.currentPage != null
                            && !PageLoader.currentPage.locked
                            && !ProgressBar.visible[THJava.currentTab]
                            && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
                        HttpTransfer.processRequest(
                                PageLoader.stateBits >> (THJava.currentTab << 1) & 3, true);
                    }
                    break;
                case 51:
                    if ((TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
                        THJava.instance.runAction(THJava.currentTab, 28);
                    }
                    break;
                // Sets zoomMode from the controller canvas's side for page type 0, then toggles
                // the side between 0 and 2; any other side stays as it is. This code also skips
                // the readiness checks.
                case 53:
                    if (PageLoader.currentPage.type == 0) {
                        PageLoader.zoomMode = (byte) (2 - THJava.instance.getCanvas().activeSide);
                    }
                    if ((TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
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
                    if (!ProgressBar.visible[THJava.currentTab]
                            && (TabManager.tabStates[THJava.currentTab] & 1) == 0
                            && activeSide != 2
                            && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
                        THJava.instance.runAction(THJava.currentTab, 103);
                    }
                    break;
                case 57:
                    if (THJava.minCount < THJava.maxCount
                            && (TabManager.tabStates[THJava.currentTab] & 1) == 0) {
                        THJava.instance.runAction(THJava.currentTab, 4);
                    }
                    break;
                // Jumps to the page bottom at the current page X, brings a non-zero side back in
                // line, and then tries a move.
                case 66:
                case 98:
                    if (THJava.hasLinks) {
                        scrollTo(-pageOffsetX + scrollX, PageLoader.currentPage.pageHeight);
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
                            && !ProgressBar.visible[THJava.currentTab]
                            && PageLoader.currentPage != null
                            && (PageLoader.currentPage.type == 0
                                    || PageLoader.currentPage.type == 1)
                            && PropertyStore.zoom < (THJava.extraZoom ? 6 : 5)) {
                        THJava.setZoom("", PropertyStore.zoom);
                    }
                    break;
                // Passes zoom - 2 while the level is above 1. For example, level 3 passes 1.
                case 79:
                case 111:
                    if (THJava.hasLinks
                            && !ProgressBar.visible[THJava.currentTab]
                            && PageLoader.currentPage != null
                            && (PageLoader.currentPage.type == 0
                                    || PageLoader.currentPage.type == 1)
                            && PropertyStore.zoom > 1) {
                        THJava.setZoom("", PropertyStore.zoom - 2);
                    }
                    break;
                // Jumps to the page top at the current page X.
                case 84:
                case 116:
                    if (THJava.hasLinks) {
                        scrollTo(-pageOffsetX + scrollX, 0);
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
                placeStripMarkers();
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
            if (TabManager.tabViews[THJava.currentTab] != null
                    && TabManager.tabViews[THJava.currentTab].dirty) {
                TabManager.tabViews[THJava.currentTab].dirty = false;
                TabManager.tabViews[THJava.currentTab].refresh();
            }
            // One repaint per handled key. Early exits skip it.
            repaint();
        } catch (Exception e) {
            if (PageLoader.currentPage != null) {
                PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
            }
            PageLoader.graphics.setClip(0, 0, pageRegionWidth, mapHeight);
            drawing = false;
        } catch (OutOfMemoryError e) {
            // Running out of memory is handed to showExitAlert(0).
            showExitAlert(0);
        } finally {
            inFrame = false;
            PageLoader.graphics.setClip(0, 0, pageRegionWidth, mapHeight);
        }
        // Clears busy only when the call reaches the end normally.
        busy = false;
    }
/*
 * Keeps a scrollable page view and a scaled-down overview strip in step. The overview strip is
 * drawn on PageLoader's graphics starting at row pageRegionHeight. scrollTo clamps a requested point to
 * the page bounds, stores the view offset in pageOffsetX/pageOffsetY, and updates and re-renders the
 * page viewport. drawEdge shifts the existing overview content by the size of the newly exposed
 * band and redraws that band through copyRegion, which scales by the static ratio
 * scaleNum/designWidth. recalcScale sets that ratio, the scaled sizes and the shared pixelBuffer,
 * so it must run before any scaled drawing; the static buffers and weights are shared by every
 * instance.
 */
    public static int state;
    public static boolean sharedFlag;
    public boolean enabledFlag = true;
    /**
     * Page-to-strip scale is scaleNum/designWidth: a strip coordinate is a page coordinate times
     * scaleNum divided by designWidth, and centerOn applies the inverse.
     */
    public static int designWidth;
    /**
     * Numerator of the page-to-overview scale, paired with designWidth as the denominator; both
     * are set only by recalcScale.
     */
    public static int scaleNum;
    /**
     * Width of the mode-2 strip, used with headerHeight to clamp the markers.
     */
    private int mapWidth;
    /**
     * Extra right-hand bound for the strip markers, used only when it is smaller than mapWidth.
     */
    public static int lastViewWidth;
    /**
     * Page extent used to clamp the strip window and centerOn results.
     */
    public int scaledWidth;
    public int scaledHeight;
    private int viewBoxW;
    private int viewBoxH;
    private int hintX;
    private int hintY;
    private int chunkHeight;
    /**
     * Offset of the strip window within the page; setMode keeps it inside scaledWidth by
     * scaledHeight.
     * The anchor is where the view should be; dragX/dragY hold the anchor from the last sync, so their
     * difference is the strip that must be redrawn incrementally.
     */
    int anchorX;
    int anchorY;
    public static int focusMode;
    public static Widget2 focusWidget;
    /**
     * Scratch row or column for copyRegion, sized by recalcScale to 10 times bufferCapacity; the
     * nearest-neighbour path writes up to lineLen entries into it.
     */
    public static int[] pixelBuffer;
    public static int bufferCapacity;
    /**
     * Output row of the interpolating scaler, grown on demand by copyRegion and never shrunk.
     */
    public static int[] columnBuffer;
    public static int columnBufferCapacity;
    /**
     * Weights captured at output column 0 of each row and reused for the second sample of every
     * later column in that row.
     */
    public static int edgeStartWeight;
    public static int edgeEndWeight;
    /**
     * Bit 2 blocks updateViewport; bit 1 is held only while updateViewport runs.
     */
    public static byte viewportFlags;
    public boolean pendingFlag = false;

    /**
     * 滚动到指定坐标点，并更新页面的显示区域
     */
    public final void scrollTo(int x, int y) {
        // Vertical scroll is adjusted only when the page is taller than viewHeight; otherwise
        // scrollY and pageOffsetY keep their previous values.
        if (PageLoader.currentPage.pageHeight - this.viewHeight > 0) {
            // Past the limit, the view offset is pinned at the page bottom, and scrollY keeps the
            // leftover. Example: height 500, pageRegionHeight 200, viewHeight 180, y 350 gives
            // pageOffsetY -300 and scrollY 50, reduced by 30 to 20 so that scrollY+viewHeight stays
            // within 200.
            if (y > PageLoader.currentPage.pageHeight - this.pageRegionHeight) {
                this.pageOffsetY = -(PageLoader.currentPage.pageHeight - this.pageRegionHeight);
                this.pageOffsetY = Math.min(0, this.pageOffsetY);
                this.scrollY = y + this.pageOffsetY;
                this.scrollY -= Math.max(0, this.scrollY + this.viewHeight - Math.min(this.pageRegionHeight, PageLoader.currentPage.pageHeight));
                if (this.activeSide != 0) {
                    // With the overview active, scrollY is recomputed as min(height, y) minus the
                    // pinned pageOffsetY, which replaces the reduced value.
                    this.scrollY = Math.min(PageLoader.currentPage.pageHeight, y) - this.pageOffsetY;
                }
            } else {
                this.scrollY = 0;
                this.pageOffsetY = -y;
            }
        }
        // Horizontal scrolling always leaves scrollX at 0 and moves only pageOffsetX, which is
        // clamped to the rightmost offset.
        if (PageLoader.currentPage.pageWidth - this.viewWidth > 0) {
            if (x > PageLoader.currentPage.pageWidth - this.pageRegionWidth) {
                this.scrollX = 0;
                this.pageOffsetX = -(PageLoader.currentPage.pageWidth - this.pageRegionWidth);
            } else {
                this.scrollX = 0;
                this.pageOffsetX = -x;
            }
        }
        PageLoader.currentPage.setRegion(-this.pageOffsetX, -this.pageOffsetY, this.pageRegionWidth, this.pageRegionHeight);
        PageLoader.currentPage.setClip(0, 0, this.pageRegionWidth, this.pageRegionHeight);
        // Rendering is skipped while bit 0x10 is set in the active tab's state, but the viewport
        // and clip are still updated.
        if ((TabManager.tabStates[THJava.currentTab] & 0x10) == 0) {
            PageLoader.currentPage.redraw();
        }
        if (this.activeSide != 0) {
            this.setMode(2);
        }
    }

    /**
     * Nearest-neighbour scaler in which srcW/srcH act as a ratio: each destination pixel advances
     * srcH/srcW source pixels on both axes. Example: srcW 2 and srcH 1 give every source pixel two
     * destination pixels. It returns an image only when g is null, and null on failure or when
     * drawing directly.
     */
    private static Image createScaledImage(Graphics g, int destX, int destY, int destW, int destH, Image source, int srcX, int srcY, int srcW, int srcH, boolean reflective) {
        int sourceWidth = source.getWidth();
        // g 为 null 时生成整张图像，否则逐行绘制到 g 上
        boolean complete = g == null;
        int rowStart = 0;
        int row;
        int[] fullBuffer;
        int[] rowBuffer;
        try {
            if (complete) {
                // complete 模式时，整张图像做缓存
                fullBuffer = new int[destW * destH];
            } else {
                // 分行显示的模式，不需要整张图的内存
                fullBuffer = new int[destW];
            }
            // 源图像一行的缓冲
            rowBuffer = new int[sourceWidth];
        } catch (OutOfMemoryError e) {
            // Running out of memory for either buffer alerts the user and yields null.
            THJava.showError(THJava.outOfMemory, null);
            return null;
        }
        if (destW <= 0 || destH <= 0) {
            return null;
        }
        int lastRow = source.getHeight() - 1;
        // Counts the destination columns whose source column stays within the row. Example:
        // sourceWidth 10, srcX 0, srcW 2, srcH 1 gives 19, and column 18 reads source column 9.
        int colLimit = (sourceWidth - 1 - srcX) * srcW / srcH + 1;
        if (colLimit > destW) {
            colLimit = destW;
        }
        int sumX = 0;
        if (colLimit > destW) {
            colLimit = destW;
        }

        // 遍历destW*destH的区域，按比例从源图像取像素
        try {
            for (row = 0; row < destH; ++row) {
                // Source rows past the image bottom are clamped to the last row.
                int srcRow = srcY + sumX / srcW;
                if (srcRow > lastRow) {
                    srcRow = lastRow;
                }
                source.getRGB(rowBuffer, 0, sourceWidth, 0, srcRow, sourceWidth, 1);
                int sumY = 0;

                // 取整部分填入
                for (int i = rowStart; i < colLimit; ++i) {
                    fullBuffer[i] = rowBuffer[srcX + sumY / srcW];
                    sumY += srcH;
                }
                // 超出源图像的部分用行末像素填充
                for (int i = colLimit; i < destW + rowStart; ++i) {
                    fullBuffer[i] = rowBuffer[sourceWidth - 1];
                }
                if (complete) {
                    // In whole-image mode, each row is written at its own offset, so both the
                    // start and the limit advance by one destination row.
                    rowStart += destW;
                    colLimit += destW;
                } else {
                    g.drawRGB(fullBuffer, 0, destW, destX, destY + row, destW, 1, reflective);
                }
                sumX += srcH;
            }
            if (complete) return Image.createRGBImage(fullBuffer, destW, destH, true);
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Scales the source rectangle by num/den into the destination, drawing line by line and
     * stopping at dstH or dstW. pixelBuffer must already hold enough entries, which recalcScale
     * provides.
     */
    private static void copyRegion(Image srcImage, Graphics g, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int dstW, int dstH, int num, int den) {
        if (dstW == 0 || dstH == 0) {
            return;
        }

        // canDraw 为真时按最近邻方式缩放
        if (GameCanvas.canDraw) {
            int dy = dstY;
            int dx = dstX;
            int done = 0;
            // Length of a scaled line along the longer source side, for example 40 source pixels
            // at 10/15 give 26.
            int lineLen = Math.max(srcW, srcH) * num / den;
            int padding = 0;
            if (num > den) {
                // When enlarging, the source pixels are shifted right by padding. This keeps the
                // in-place expansion reading at index j*den/num+padding, which stays at or ahead
                // of the write index j, so unread pixels are never overwritten. When shrinking,
                // the read index is already at least j.
                padding = lineLen - Math.max(srcW, srcH);
            }

            try {
                // Wide regions are processed row by row and tall ones column by column; each line
                // is scaled along its length, and lines are repeated or skipped across.
                if (srcW > srcH) {
                    // 逐行缩放
                    int acc = srcY * num;
                    int yEnd = dstH + dstY;

                    for (; done < srcH && dy < yEnd; done = acc / num - srcY) {
                        srcImage.getRGB(GameCanvas.pixelBuffer, 0, srcW, srcX, srcY + done, srcW, 1);

                        // 像素后移，前面留出 padding 的位置
                        if (padding > 0) {
                            for (int l = srcW - 1; l >= 0; l--) {
                                GameCanvas.pixelBuffer[l + padding] = GameCanvas.pixelBuffer[l];
                            }
                        }

                        int j = 0;
                        int pos = 0;
                        while (j < lineLen) {
                            GameCanvas.pixelBuffer[j] = GameCanvas.pixelBuffer[pos / num + padding];
                            j++;
                            pos += den;
                        }
                        // 同一源行对应的目标行重复绘制
                        do {
                            g.drawRGB(GameCanvas.pixelBuffer, 0, lineLen, dstX, dy, lineLen, 1, false);
                            dy++;
                            acc += den;
                        } while (done == acc / num - srcY);
                    }
                    return;
                }
                // 逐列缩放
                int acc = srcX * num;
                int xEnd = dstW + dstX;

                for (; done < srcW && dx < xEnd; done = acc / num - srcX) {
                    srcImage.getRGB(GameCanvas.pixelBuffer, 0, 1, srcX + done, srcY, 1, srcH);
                    if (padding > 0) {
                        for (int m = srcH - 1; m >= 0; m--) {
                            GameCanvas.pixelBuffer[m + padding] = GameCanvas.pixelBuffer[m];
                        }
                    }

                    int j = 0;
                    int pos = 0;
                    while (j < lineLen) {
                        GameCanvas.pixelBuffer[j] = GameCanvas.pixelBuffer[pos / num + padding];
                        j++;
                        pos += den;
                    }
                    do {
                        g.drawRGB(GameCanvas.pixelBuffer, 0, 1, dx, dstY, 1, lineLen, false);
                        dx++;
                        acc += den;
                    } while (done == acc / num - srcX);
                }
                return;
            } catch (Exception e) {
                return;
            }
        } else {
            // 带权重的插值缩放，坐标以 1/64 像素为单位
            int step = (den << 6) / num;
            // Extra source rows read below each row for blending; 10/15 gives 2.
            int extraRows = (num + den) / num;
            if (srcX + srcW > srcImage.getWidth()) {
                srcW = srcImage.getWidth() - srcX;
            }

            // Output width rounded up from 1/64 units. Example: srcW 100 at 10/15 gives 4266,
            // which is 66 with a remainder of 42, so 67, then clamped to dstW.
            int scaled = (srcW * num << 6) / den;
            int outW = scaled >> 6;
            if ((scaled & 0x3F) > 0) {
                ++outW;
            }

            if (outW > dstW) {
                outW = dstW;
            }

            if (outW > GameCanvas.columnBufferCapacity) {
                GameCanvas.columnBuffer = new int[outW];
                GameCanvas.columnBufferCapacity = outW;
            }

            try {
                int acc = srcY * num;
                int yEnd = dstH + dstY;

                for (int fy = 0; fy < srcH << 6 && dstY < yEnd; fy += step) {
                    int row = fy >> 6;
                    // Near the image bottom, blending rows are dropped, and drawing stops once the
                    // row itself is outside the image.
                    if (srcY + row + extraRows + 1 > srcImage.getHeight()) {
                        extraRows = 0;
                        if (srcY + row + 1 > srcImage.getHeight()) {
                            return;
                        }
                    }

                    // Reads extraRows+1 source rows into pixelBuffer with stride srcW, so row r of
                    // the band starts at r*srcW.
                    srcImage.getRGB(GameCanvas.pixelBuffer, 0, srcW, srcX, srcY + row, srcW, extraRows + 1);

                    int col = 0;
                    int fx = 0;
                    while (col < outW) {
                        int colStep;
                        // The last column uses colStep 0, so its samples do not step sideways past
                        // the clamped width.
                        if (col == outW - 1) {
                            colStep = 0;
                        } else {
                            colStep = 1;
                        }

                        int startCol = fx >> 6;
                        int endPos = fx + step;
                        int endCol = endPos >> 6;
                        // Partial coverage of the first and last source pixel in 1/64 units.
                        // Example: fx 96, step 96 gives startCol 1 with weight 32, and endCol 3
                        // with weight 64 because an exact boundary counts as full.
                        int startWeight = 64 - (fx - (startCol << 6));
                        int endWeight = endPos - (endCol << 6);
                        if (endWeight == 0) {
                            endWeight = 64;
                        }
                        if (startCol == 0) {
                            GameCanvas.edgeStartWeight = startWeight;
                            GameCanvas.edgeEndWeight = endWeight;
                        }
                        if (endWeight < 64) {
                            endCol++;
                        }
                        int rows = Math.min(endCol - startCol, extraRows);
                        int half = rows >> 1;
                        int midOffset = half * srcW;
                        int rowOffset = srcW;
                        // Each channel adds value*weight/64 for the edge samples and the full
                        // value for interior samples, with 128 per pair. The sum is then
                        // normalised by (sum<<6)/weight and masked to 8 bits.
                        int first = GameCanvas.pixelBuffer[startCol + midOffset];
                        int second = GameCanvas.pixelBuffer[startCol + colStep * half];
                        int red = (((0xff0000 & first) >> 16) * startWeight >> 6) + (((0xff0000 & second) >> 16) * GameCanvas.edgeStartWeight >> 6);
                        int green = (((0xff00 & first) >> 8) * startWeight >> 6) + (((0xff00 & second) >> 8) * GameCanvas.edgeStartWeight >> 6);
                        int blue = ((0xff & first) * startWeight >> 6) + ((0xff & second) * GameCanvas.edgeStartWeight >> 6);
                        int weight = startWeight + GameCanvas.edgeStartWeight;
                        int k;
                        for (k = 1; k < rows - 1; k++) {
                            int pa = GameCanvas.pixelBuffer[startCol + midOffset + colStep * k];
                            int pb = GameCanvas.pixelBuffer[startCol + rowOffset + colStep * half];
                            red = red + ((0xff0000 & pa) >> 16) + ((0xff0000 & pb) >> 16);
                            green = green + ((0xff00 & pa) >> 8) + ((0xff00 & pb) >> 8);
                            blue = blue + (0xff & pa) + (0xff & pb);
                            weight += 128;
                            rowOffset += srcW;
                        }
                        int pa = GameCanvas.pixelBuffer[startCol + midOffset + colStep * k];
                        int pb = GameCanvas.pixelBuffer[startCol + rowOffset + colStep * half];
                        red = red + (((0xff0000 & pa) >> 16) * endWeight >> 6) + (((0xff0000 & pb) >> 16) * GameCanvas.edgeEndWeight >> 6);
                        green = green + (((0xff00 & pa) >> 8) * endWeight >> 6) + (((0xff00 & pb) >> 8) * GameCanvas.edgeEndWeight >> 6);
                        blue = blue + ((0xff & pa) * endWeight >> 6) + ((0xff & pb) * GameCanvas.edgeEndWeight >> 6);
                        weight = weight + (endWeight + GameCanvas.edgeEndWeight);
                        GameCanvas.columnBuffer[col] = (((red << 6) / weight & 0xff) << 16) + (((green << 6) / weight & 0xff) << 8)
                                + ((blue << 6) / weight & 0xff);
                        ++col;
                        fx += step;
                    }

                    do {
                        g.drawRGB(GameCanvas.columnBuffer, 0, outW, dstX, dstY, outW, 1, false);

                        ++dstY;
                        acc += den;
                    }
                    // 同一源行对应的目标行重复绘制
                    while (row == acc / num - srcY);
                }
                return;
            } catch (Exception e) {
                return;
            }

        }
    }

    /**
     * Redraws one band of the overview for a view edge: side 1 is the top, 2 the bottom, 3 the
     * left and 4 the right. Any other side skips the shift and scales from the current hint
     * position into the strip's corner.
     */
    private void drawEdge(byte side) {
        if (this.activeSide != 0) {
            int bandX = 0;
            int bandY = 0;
            switch (side) {
                case 1: {
                    // The hint position is the band's page coordinate: the view origin, or its far
                    // edge minus the band size, plus the anchor. Vertical bands take the full
                    // pageRegionWidth and horizontal ones the full pageRegionHeight.
                    this.hintX = this.anchorX - this.pageOffsetX;
                    this.hintY = this.scrollY - this.pageOffsetY + this.anchorY;
                    this.chunkWidth = this.pageRegionWidth;
                    break;
                }
                case 2: {
                    this.chunkWidth = this.pageRegionWidth;
                    this.hintX = this.anchorX - this.pageOffsetX;
                    this.hintY = this.scrollY + this.contentHeight - this.chunkHeight - this.pageOffsetY + this.anchorY;
                    break;
                }
                case 3: {
                    this.hintX = this.scrollX - this.pageOffsetX + this.anchorX;
                    this.hintY = this.anchorY - this.pageOffsetY;
                    this.chunkHeight = this.pageRegionHeight;
                    break;
                }
                case 4: {
                    this.chunkHeight = this.pageRegionHeight;
                    this.hintX = this.scrollX + this.viewWidth - this.chunkWidth - this.pageOffsetX + this.anchorX;
                    this.hintY = this.anchorY - this.pageOffsetY;
                    break;
                }
            }
            // Negative positions are clipped to 0 by shrinking the band by the same amount.
            if (this.hintX < 0) {
                this.chunkWidth += this.hintX;
                this.hintX = 0;
            }
            if (this.hintY < 0) {
                this.chunkHeight += this.hintY;
                this.hintY = 0;
            }
            int fromX = 0;
            int fromY = 0;
            int toX = 0;
            int toY = 0;
            int keepW = 0;
            int keepH = 0;
            switch (side) {
                case 1: {
                    toX = 0;
                    fromY = 0;
                    fromX = 0;
                    // Band height in overview pixels in 1/64 units. Example: chunkHeight 31 at
                    // 10/15 gives 1322, a shift of 20, with 42 carried into cycle; an extra row is
                    // added only once cycle exceeds 64.
                    int scaled = (this.chunkHeight * GameCanvas.scaleNum << 6) / GameCanvas.designWidth;
                    int shift = scaled >> 6;
                    // 累计小数部分，满一个像素时多移一行
                    GameCanvas.cycle += scaled & 0x3F;
                    if (GameCanvas.cycle > 64) {
                        ++shift;
                        GameCanvas.cycle -= 64;
                    }

                    // At least one row or column is always shifted, so a tiny band still moves the
                    // overview.
                    if (shift == 0) {
                        shift = 1;
                    }

                    // Top band: the kept rows move down by the shift and the new band is drawn at
                    // row 0. Bottom band: they move up and the band goes at row keepH.
                    keepH = this.headerHeight - shift;
                    toY = this.headerHeight - keepH;
                    keepW = this.mapWidth;
                    bandX = this.hintX * GameCanvas.scaleNum / GameCanvas.designWidth;
                    break;
                }
                case 2: {
                    int scaled = (this.chunkHeight * GameCanvas.scaleNum << 6) / GameCanvas.designWidth;
                    int shift = scaled >> 6;
                    GameCanvas.cycle += scaled & 0x3F;
                    if (GameCanvas.cycle > 64) {
                        ++shift;
                        GameCanvas.cycle -= 64;
                    }

                    if (shift == 0) {
                        shift = 1;
                    }
                    keepH = this.headerHeight - shift;
                    toY = 0;
                    toX = 0;
                    fromX = 0;
                    bandY = keepH;
                    fromY = this.headerHeight - keepH;
                    keepW = this.mapWidth;
                    bandX = this.hintX * GameCanvas.scaleNum / GameCanvas.designWidth;
                    break;
                }
                case 3: {
                    // Horizontal shifts are truncated, with no carried remainder, unlike the
                    // vertical cases.
                    int shift = this.chunkWidth * GameCanvas.scaleNum / GameCanvas.designWidth;
                    if (shift == 0) {
                        shift = 1;
                    }

                    // Left band: the content moves right and the band is drawn at column 0. Right
                    // band: it moves left and the band goes at column keepW.
                    keepW = this.mapWidth - shift;
                    toY = 0;
                    fromY = 0;
                    fromX = 0;
                    toX = this.mapWidth - keepW;
                    keepH = this.headerHeight;
                    bandY = this.hintY * GameCanvas.scaleNum / GameCanvas.designWidth;
                    break;
                }
                case 4: {
                    int shift = this.chunkWidth * GameCanvas.scaleNum / GameCanvas.designWidth;
                    if (shift == 0) {
                        shift = 1;
                    }

                    keepW = this.mapWidth - shift;
                    toY = 0;
                    toX = 0;
                    fromY = 0;
                    bandX = keepW;
                    fromX = this.mapWidth - keepW;
                    keepH = this.headerHeight;
                    bandY = this.hintY * GameCanvas.scaleNum / GameCanvas.designWidth;
                    break;
                }
            }
            // 移动已有的缩略图内容，并用背景色清空空出的部分
            if (fromX != toX || fromY != toY) {
                copyRegion(this.pageImage, PageLoader.graphics, fromX, fromY + this.pageRegionHeight, keepW, keepH, toX, toY + this.pageRegionHeight);
                PageLoader.graphics.setColor(PageLoader.bgColor);
                switch (side) {
                    case 1: {
                        fillClipped(0, this.pageRegionHeight, keepW, this.headerHeight - keepH, PageLoader.graphics);
                        break;
                    }
                    case 2: {
                        fillClipped(0, keepH + this.pageRegionHeight, keepW, this.headerHeight - keepH, PageLoader.graphics);
                        break;
                    }
                    case 3: {
                        fillClipped(0, this.pageRegionHeight, this.mapWidth - keepW, keepH, PageLoader.graphics);
                        break;
                    }
                    case 4: {
                        fillClipped(keepW, this.pageRegionHeight, this.mapWidth - keepW, keepH, PageLoader.graphics);
                    }
                }
            }
            // The band's hint position is converted back to page coordinates, then scaled into the
            // overview at (bandX, bandY) below pageRegionHeight, limited to mapWidth by headerHeight.
            copyRegion(this.pageImage, PageLoader.graphics, this.hintX + this.pageOffsetX - this.anchorX, this.hintY + this.pageOffsetY - this.anchorY, this.chunkWidth, this.chunkHeight, bandX, bandY + this.pageRegionHeight, this.mapWidth, this.headerHeight, GameCanvas.scaleNum, GameCanvas.designWidth);
        }
    }

    public final void updateViewport() {
        if ((GameCanvas.viewportFlags & 2) == 2) {
            return;
        }
        // Bit 1 is set around the selection; if it is still set afterwards, a dialog is shown, and
        // the bit is cleared on exit.
        GameCanvas.viewportFlags = (byte) (GameCanvas.viewportFlags | 1);
        if (PageLoader.currentPage != null) {
            PageLoader.currentPage.head.handleEvent(this.cursorX + this.scrollX, this.cursorY + this.scrollY);
        }
        if ((GameCanvas.viewportFlags & 1) == 1) {
            Dialog2.show(Strings.get(52), Strings.get(66), 1, 0, 0, THJava.currentTab);
        }
        GameCanvas.viewportFlags = (byte) (GameCanvas.viewportFlags & -2);
    }

    public final void clearMode() {
        // Resets the mode only when the overview is active.
        if (this.activeSide != 0) {
            this.setMode(0);
        }
    }

    public final void setFocus(Widget2 widget, int offsetX, int offsetY) {
        GameCanvas.focusWidget = widget;
        // focusMode is set to 1 even for a null widget, which keeps the previous cursorX/cursorY.
        GameCanvas.focusMode = 1;
        if (GameCanvas.focusWidget != null) {
            // Converts the widget's right and top edges from its owner's coordinates to the view
            // (less the view's offset in the page image), then adds the given offset.
            offsetX = widget.right - widget.owner.getOffsetX() - scrollX + offsetX;
            offsetY = widget.top - widget.owner.getOffsetY() - scrollY + offsetY;
            this.cursorX = offsetX;
            this.cursorY = offsetY;
        }
    }

    /**
     * 重新计算scaleNum 、 designWidth
     */
    public final void recalcScale() {
        if (PageLoader.currentPage != null) {
            // scale is the page-to-view width ratio in tenths. Over 8 times uses 1/8; from 1.5 to
            // 8 times maps the page width onto viewWidth exactly, so 960 on 240 gives 240/960;
            // narrower pages use 10/15.
            if (PageLoader.currentPage.pageWidth > this.viewWidth) {
                int scale = PageLoader.currentPage.pageWidth * 10 / this.viewWidth;
                if (scale > 80) {
                    GameCanvas.scaleNum = 1;
                    GameCanvas.designWidth = 8;
                } else if (scale >= 15) {
                    GameCanvas.scaleNum = this.viewWidth;
                    GameCanvas.designWidth = PageLoader.currentPage.pageWidth;
                } else {
                    GameCanvas.scaleNum = 10;
                    GameCanvas.designWidth = 15;
                }
            } else {
                GameCanvas.scaleNum = 10;
                GameCanvas.designWidth = 15;
            }
            // Size in page pixels that one overview strip covers, the inverse of the scale.
            this.scaledWidth = this.mapWidth * GameCanvas.designWidth / GameCanvas.scaleNum;
            this.scaledHeight = this.headerHeight * GameCanvas.designWidth / GameCanvas.scaleNum;
            GameCanvas.lastViewWidth = PageLoader.currentPage.pageWidth * GameCanvas.scaleNum / GameCanvas.designWidth;
            // pixelBuffer grows only when a scaled dimension exceeds the recorded capacity, so it
            // is never reallocated smaller.
            if (GameCanvas.bufferCapacity < this.scaledWidth || GameCanvas.bufferCapacity < this.scaledHeight) {
                GameCanvas.bufferCapacity = this.scaledWidth > this.scaledHeight ? this.scaledWidth : this.scaledHeight;
                GameCanvas.pixelBuffer = new int[10 * GameCanvas.bufferCapacity];
            }
            this.viewBoxW = this.viewWidth * GameCanvas.scaleNum / GameCanvas.designWidth;
            // Rounded to the nearest pixel by adding half the denominator. Example: contentHeight
            // 300 at 10/15 gives (3000+7)/15 = 200.
            this.viewBoxH = (this.contentHeight * GameCanvas.scaleNum + (GameCanvas.designWidth >> 1)) / GameCanvas.designWidth;
        }
        // Strip markers are placed even when there is no current page, as long as the overview is
        // active.
        if (this.activeSide != 0) {
            this.placeStripMarkers();
        }
    }
/*
 * Keeps a scrollable viewport over the current page from PageLoader and turns pointer presses and
 * drags into scrolling, key actions or text-input stepping. setMode switches the view between mode
 * 0 and mode 2. It moves scrollX/scrollY and pageOffsetX/pageOffsetY, redraws the page with setRegion
 * and setClip, and updates the scroll bars. In mode 2, placeStripMarkers maps page positions into
 * a smaller strip of mapWidth by headerHeight using scaleNum/designWidth, and centerOn maps
 * pointer positions back onto the page. pointerPressed must run before pointerDragged, because it
 * records the reference point, the press time and whether the press landed in that strip.
 */
    public static boolean loading;
    public static byte loadingPhase;
    public static boolean exiting;
    public static int debugLevel;
    public static int pendingIndex;
    public static Widget2 pendingWidget;
    /**
     * When set, redrawPage re-applies the region and clip before drawing; setMode sets it when
     * called while a draw is in progress.
     */
    public static boolean dirty;
    /**
     * Vertical offset added to every strip marker row; setMode sets it to the part of the tab bar
     * height not yet scrolled past.
     */
    public static int edgeOffset;
    public static Panel vScrollBar;
    public static Panel hScrollBar;
    /**
     * True only when the last press landed in the strip area in a mode other than 0; drags then
     * re-center the page under the pointer.
     */
    private boolean pointerDown = false;
    private boolean menuBarTapped = false;
    public boolean skipInputTap = false;
    public int headerHeight;
    /**
     * Rows at or above this count as the strip in mode 2; drags below it scroll downward.
     */
    public int bottomLimit;
    /**
     * Top-left of the viewport rectangle in the strip; viewBoxW by viewBoxH + 1 is its size.
     */
    private int viewBoxX;
    private int viewBoxY;
    /**
     * Copies of anchorX/anchorY, taken in setMode only while a draw is in progress.
     */
    private int dragX;
    private int dragY;
    /**
     * Reference point for drag deltas; each drag advances only the axis it acted on.
     */
    private int lastPointerX = 0;
    private int lastPointerY = 0;
    private int markerY = 0;

    /**
     * Switches the viewport mode, recalculating the scroll offsets so the
     * focused position stays roughly where it was.
     */
    public final void setMode(int newMode) {
        // Nothing changes when bit 1 or bit 0x200 of the current tab's state word is set.
        if ((TabManager.tabStates[THJava.currentTab] & 1) == 0
                && (TabManager.tabStates[THJava.currentTab] & 0x200) == 0) {
            // Starts from the current offsets; focusX/focusY carry the focus point in view pixels
            // and focusContentY carries its row in page content, so the focus can be placed again
            // after the mode changes.
            scrollKind = 0;
            int focusX = 0;
            int focusY = 0;
            boolean resized = false;
            int focusContentY = 0;
            int savedScrollX = this.scrollX;
            int newScrollY = this.scrollY;
            // Switching to mode 2 stops the current tab's view and clears MediaState.playing
            // first.
            if (newMode == 2 && TabManager.tabViews[THJava.currentTab] != null) {
                MediaPlayer.playing = false;
                TabManager.tabViews[THJava.currentTab].stop();
            }
            switch (this.activeSide) {
                case 0:
                    focusX = this.cursorX;
                    focusY = this.cursorY;
                    // Leaving mode 0 records the focus row minus the tab bar height, because the
                    // bar is counted differently in the strip layout.
                    focusContentY = this.scrollY - this.pageOffsetY + this.cursorY - TabBar.barHeight;
                    if (newMode != 0) {
                        resized = true;
                        if (PageLoader.currentPage != null) {
                            if (vScrollBar != null) {
                                // The scroll bars are resized to bottomLimit, the visible height
                                // in the strip layout, and given a thumb in proportion to page
                                // size.
                                vScrollBar.setSize(this.bottomLimit);
                                vScrollBar.setValue(this.scaledHeight * this.bottomLimit
                                        / (PageLoader.currentPage.pageHeight - TabBar.barHeight));
                            }
                            if (hScrollBar != null) {
                                hScrollBar.top = this.bottomLimit - 6;
                                hScrollBar.setSize(6);
                                hScrollBar.thumb.top = this.bottomLimit - 6;
                                hScrollBar.thumb.setHeight(6);
                                hScrollBar.setValue(this.scaledWidth * this.viewWidth / PageLoader.currentPage.pageWidth);
                            }
                        }
                        // Brings the tab bar back into view: with BAR_HEIGHT 20, scrollY 5 and
                        // pageOffsetY -10, 15 pixels have scrolled past, so newScrollY grows by 5 to
                        // 10.
                        if (TabBar.barHeight - (-this.pageOffsetY + this.scrollY) > 0) {
                            newScrollY += TabBar.barHeight - (-this.pageOffsetY + this.scrollY);
                        }
                        // If the focus row plus half the content height falls into the rows the
                        // strip will cover, the view is moved up and the back buffer is copied to
                        // match.
                        if (focusY + newScrollY + (this.contentHeight >> 1) + 1 > this.pageRegionHeight - this.headerHeight) {
                            focusContentY += TabBar.barHeight;
                            // Past the whole view height, the content moves up by the full
                            // headerHeight.
                            if (focusY + newScrollY + (this.contentHeight >> 1) + 1 > this.pageRegionHeight) {
                                int shiftedY = newScrollY + TabBar.barHeight;
                                copyRegion(this.pageImage, PageLoader.graphics, 0, this.headerHeight, this.pageRegionWidth,
                                        this.pageRegionHeight - this.headerHeight, 0, 0);
                                newScrollY = shiftedY - this.headerHeight;
                                this.pageOffsetY -= this.headerHeight;
                            } else {
                                // Otherwise it moves up only by the overlap: with focusY 100,
                                // newScrollY 10, contentHeight 40 and a limit of 160 - 40 = 120,
                                // the sum is 131, so the content moves up 11 rows.
                                int rowH = focusY + newScrollY + (this.contentHeight >> 1) + 1
                                        - (this.pageRegionHeight - this.headerHeight);
                                copyRegion(this.pageImage, PageLoader.graphics, 0, rowH, this.pageRegionWidth,
                                        this.pageRegionHeight - this.headerHeight, 0, 0);
                                newScrollY -= rowH;
                                this.pageOffsetY -= rowH;
                            }
                        }
                        // A negative offset is folded back into the focus row so the page never
                        // scrolls above its top.
                        if (newScrollY < 0) {
                            focusY += newScrollY;
                            newScrollY = 0;
                        }
                        // Redraws the header-sized band of the page, then fills the strip area at
                        // the bottom with the background color.
                        if (PageLoader.currentPage != null) {
                            PageLoader.currentPage.setClip(0, 0, this.mapWidth, this.headerHeight);
                            PageLoader.currentPage.setRegion(-this.pageOffsetX, -this.pageOffsetY, this.mapWidth, this.headerHeight);
                        }
                        PageLoader.graphics.setColor(PageLoader.bgColor);
                        fillClipped(0, this.mapHeight - this.headerHeight, this.mapWidth, this.headerHeight,
                                PageLoader.graphics);
                    }
                    break;
                case 2:
                    // Going back to mode 0 adds the tab bar height back to the focus row and keeps
                    // the current pan point.
                    if (newMode == 0) {
                        focusContentY = this.scrollY - this.pageOffsetY + this.cursorY + TabBar.barHeight;
                        focusX = this.cursorX;
                        focusY = this.cursorY;
                        break;
                    }
                    // Switching between other modes centers the focus in the view.
                    focusContentY = this.scrollY - this.pageOffsetY + this.cursorY;
                    focusX = this.viewWidth >> 1;
                    focusY = this.contentHeight >> 1;
                    break;
                default:
                    break;
            }
            this.activeSide = newMode;
            if (PageLoader.currentPage != null) {
                // adjustForTabBar is applied on every mode switch, before recalcScale
                // recalculates the bounds.
                PageLoader.currentPage.adjustForTabBar();
            }
            recalcScale();
            if (PageLoader.currentPage != null && newMode == 0) {
                // When switching to mode 0, a page no taller than mapHeight is pinned to the top;
                // a page scrolled beyond its bottom is pulled back so its last row meets
                // mapHeight.
                if (PageLoader.currentPage.pageHeight <= this.mapHeight) {
                    focusY += newScrollY - this.pageOffsetY;
                    this.pageOffsetY = 0;
                    newScrollY = 0;
                } else if (-this.pageOffsetY > PageLoader.currentPage.pageHeight - this.mapHeight) {
                    newScrollY += -PageLoader.currentPage.pageHeight + this.mapHeight - this.pageOffsetY;
                    this.pageOffsetY = this.mapHeight - PageLoader.currentPage.pageHeight;
                }
                // The excess over the scroll limit, and then any focus row within 13 of the
                // bottom, is moved between newScrollY and focusY, so the focus point stays where
                // it was on the page.
                if (newScrollY > this.maxOffsetY) {
                    focusY += newScrollY - this.maxOffsetY;
                    newScrollY = this.maxOffsetY;
                }
                if (focusY + 13 > this.viewHeight) {
                    newScrollY = focusY + 13 - this.viewHeight;
                    focusY -= newScrollY;
                }
            }
            // The horizontal offset is restored unchanged; only the vertical offset was
            // recalculated.
            this.scrollX = savedScrollX;
            this.scrollY = newScrollY;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            switch (this.activeSide) {
                case 0:
                    this.cursorX = focusX;
                    // The pan row is rebuilt from the saved content row under the new offsets and
                    // kept at zero or more.
                    this.cursorY = Math.max(focusContentY + this.pageOffsetY - this.scrollY, 0);
                    // An offset past its limit is clamped, and the pan point moves by the same
                    // amount so it stays over the same content.
                    if (-this.scrollX + this.maxOffsetX < 0) {
                        this.cursorX -= this.maxOffsetX - this.scrollX;
                        this.scrollX = this.maxOffsetX;
                    }
                    if (-this.scrollY + this.maxOffsetY < 0) {
                        this.cursorY -= this.maxOffsetY - this.scrollY;
                        this.scrollY = this.maxOffsetY;
                    }
                    // The scroll bars return to full view height, with thumbs sized to view over
                    // page.
                    if (PageLoader.currentPage != null) {
                        if (vScrollBar != null) {
                            vScrollBar.setSize(this.viewHeight);
                            vScrollBar.setValue(this.viewHeight * this.viewHeight / PageLoader.currentPage.pageHeight);
                        }
                        if (hScrollBar != null) {
                            hScrollBar.top = this.viewHeight - 6;
                            hScrollBar.setSize(6);
                            hScrollBar.thumb.top = this.viewHeight - 6;
                            hScrollBar.thumb.setHeight(6);
                            hScrollBar.setValue(this.viewWidth * this.viewWidth / PageLoader.currentPage.pageWidth);
                        }
                    }
                    break;
                case 2:
                    // Scrolls horizontally so the focus is centered, or goes straight to the right
                    // limit when centering would pass it.
                    if (focusX + this.scrollX > this.pageRegionWidth - (this.viewWidth >> 1)) {
                        this.scrollX = this.maxOffsetX;
                    } else if (focusX > this.viewWidth >> 1) {
                        this.scrollX += focusX - (this.viewWidth >> 1);
                    }
                    // Slides the strip window so the visible area stays inside it, but never lets
                    // it run past scaledWidth.
                    if (-this.anchorX > this.scrollX - this.pageOffsetX) {
                        this.anchorX = this.pageOffsetX - this.scrollX;
                    } else if (this.viewWidth + this.scrollX - this.pageOffsetX > this.scaledWidth - this.anchorX) {
                        this.anchorX = this.pageOffsetX - this.viewWidth - this.scrollX + this.scaledWidth;
                    }
                    // Same centering rule on the vertical axis, using half of contentHeight.
                    if (focusY + this.scrollY > this.pageRegionHeight - (this.contentHeight >> 1)) {
                        this.scrollY = this.maxOffsetY;
                    } else if (focusY > this.contentHeight >> 1) {
                        this.scrollY += focusY - (this.contentHeight >> 1);
                    }
                    if (-this.anchorY > this.scrollY - this.pageOffsetY) {
                        this.anchorY = this.pageOffsetY - this.scrollY;
                    } else if (this.contentHeight + this.scrollY - this.pageOffsetY > this.scaledHeight - this.anchorY) {
                        this.anchorY = this.pageOffsetY - this.contentHeight - this.scrollY + this.scaledHeight;
                    }
                    // The strip window never extends below the page bottom and never starts below
                    // zero.
                    if (PageLoader.currentPage != null && -this.anchorY + this.scaledHeight > PageLoader.currentPage.pageHeight) {
                        this.anchorY = Math.min(-PageLoader.currentPage.pageHeight + this.scaledHeight, 0);
                    }
                    if (this.drawing) {
                        this.dragX = this.anchorX;
                        this.dragY = this.anchorY;
                    }
                    // The pan row is kept between zero and contentHeight - 13, so the 13-pixel
                    // focus row stays on screen.
                    this.cursorY = Math.max(focusContentY + this.pageOffsetY - this.scrollY, 0);
                    if (this.cursorY > this.contentHeight - 13) {
                        this.cursorY = this.contentHeight - 13;
                    }
                    // edgeOffset becomes the part of the tab bar still visible above the strip
                    // window, or zero once the bar is scrolled past.
                    if (-this.pageOffsetY + this.scrollY - this.anchorY < TabBar.barHeight) {
                        edgeOffset = TabBar.barHeight - (-this.pageOffsetY + this.scrollY - this.anchorY);
                    } else {
                        edgeOffset = 0;
                    }
                    // Markers are recomputed before the pending widget is cleared.
                    placeStripMarkers();
                    pendingWidget = null;
                    pendingIndex = 0;
                    break;
                default:
                    break;
            }
            if (PageLoader.currentPage != null) {
                PageLoader.currentPage.setRegion(-this.pageOffsetX, -this.pageOffsetY, this.pageRegionWidth, this.pageRegionHeight);
                PageLoader.currentPage.setClip(0, 0, this.pageRegionWidth, this.pageRegionHeight);
                // In mode 0 the page is redrawn at once; a call during a draw only marks it dirty;
                // otherwise a resize asks for a full view sync.
                if (!this.drawing && this.activeSide == 0) {
                    this.drawing = true;
                    PageLoader.currentPage.redraw();
                    this.drawing = false;
                } else if (this.drawing) {
                    dirty = true;
                } else if (!this.drawing && resized) {
                    this.needsRedraw = true;
                    syncView(false);
                }
                // In any mode except 0, tryMove(0) runs after the redraw.
                if (this.activeSide != 0) {
                    tryMove(0);
                }
            }
        }
    }

    /**
     * Returns the value last set by setMoveStep or resetMoveStep, not the drag step in stepSize.
     */
    public final int getMoveStep() {
        return this.moveStep;
    }

    public final void setMoveStep(int newSize) {
        this.moveStep = newSize;
    }

    /**
     * Stores x in panOriginX and y in dirX.
     */
    public final void setPanOrigin(int x, int y) {
        this.panOriginX = x;
        this.dirX = y;
    }

    public final void resetMoveStep() {
        this.moveStep = 18;
    }

    /** Recomputes the overview marker positions from the current scroll state. */
    private void placeStripMarkers() {
        // Only runs in mode 2, and only while canDraw is set.
        if (!canDraw) {
            return;
        }
        if (this.activeSide != 2) {
            return;
        }
        // Maps the focus row into the strip: with cursorY 30, scrollY 10, pageOffsetY -20, anchorY 0,
        // scaleNum 1 and designWidth 4, the row is 60 * 1 / 4 = 15, plus edgeOffset.
        int pos = (this.cursorY + this.scrollY - this.pageOffsetY + this.anchorY) * scaleNum / designWidth + edgeOffset;
        // The 13-pixel marker is kept inside headerHeight, and it is pinned to the bottom whenever
        // bottomLimit is greater than headerHeight.
        if (pos < 0) {
            pos = 0;
        } else if (pos + 13 > this.headerHeight) {
            pos = this.headerHeight - 13;
        }
        if (this.bottomLimit > this.headerHeight) {
            pos = this.headerHeight - 13;
        }
        this.markerY = pos;
        // The marker is never placed above the visible tab bar strip.
        this.markerY = Math.max(this.markerY, edgeOffset);
        // The 10-pixel-wide marker is clamped to mapWidth, and also to lastViewWidth when that is
        // narrower; a view wider than the strip pins it to the right edge.
        pos = (this.cursorX + this.scrollX - this.pageOffsetX + this.anchorX) * scaleNum / designWidth;
        if (pos < 0) {
            pos = 0;
        } else if (pos + 10 > this.mapWidth) {
            pos = this.mapWidth - 10;
        } else if (lastViewWidth < this.mapWidth && pos + 10 > lastViewWidth) {
            pos = lastViewWidth - 10;
        }
        if (this.viewWidth > this.mapWidth) {
            pos = this.mapWidth - 10;
        }
        this.markerX = pos;
        // The viewport rectangle is computed the same way, from the scroll origin alone, with the
        // view box size in place of the marker size.
        int boxWidth = this.viewBoxW;
        int boxHeight = this.viewBoxH + 1;
        pos = (this.scrollY - this.pageOffsetY + this.anchorY) * scaleNum / designWidth + edgeOffset;
        if (pos < 0) {
            pos = 0;
        } else if (pos + boxHeight > this.headerHeight) {
            pos = this.headerHeight - boxHeight;
        }
        if (this.bottomLimit > this.headerHeight) {
            pos = this.headerHeight - boxHeight;
        }
        this.viewBoxY = pos;
        this.viewBoxY = Math.max(this.viewBoxY, edgeOffset);
        pos = (this.scrollX - this.pageOffsetX + this.anchorX) * scaleNum / designWidth;
        if (pos < 0) {
            pos = 0;
        } else if (pos + boxWidth > this.mapWidth) {
            pos = this.mapWidth - boxWidth;
        } else if (lastViewWidth < this.mapWidth && pos + boxWidth > lastViewWidth) {
            pos = lastViewWidth - boxWidth;
        }
        if (this.viewWidth > this.mapWidth) {
            pos = this.mapWidth - boxWidth;
        }
        this.viewBoxX = pos;
    }

    public final void resetScroll() {
        // Does nothing while no page is loaded.
        if (PageLoader.currentPage == null) {
            return;
        }
        this.pageOffsetX = 0;
        this.pageOffsetY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        scrollKind = 0;
        this.viewBoxX = 0;
        // Markers restart at edgeOffset, the same floor placeStripMarkers applies.
        this.viewBoxY = edgeOffset;
        this.markerX = 0;
        this.markerY = edgeOffset;
        this.anchorY = 0;
        this.anchorX = 0;
        this.dragY = 0;
        this.dragX = 0;
        PageLoader.currentPage.setRegion(0, 0, this.pageRegionWidth, this.pageRegionHeight);
        PageLoader.currentPage.setClip(0, 0, this.pageRegionWidth, this.pageRegionHeight);
        // A page smaller than the view gets a background fill first, so that no stale pixels stay
        // outside it.
        if (PageLoader.currentPage.pageWidth < this.pageRegionWidth || PageLoader.currentPage.pageHeight < this.pageRegionHeight) {
            PageLoader.graphics.setColor(PageLoader.bgColor);
            fillClipped(0, 0, this.pageRegionWidth, this.pageRegionHeight, PageLoader.graphics);
        }
        PageLoader.graphics.setColor(PageLoader.bgColor);
        // The area below the view region is always cleared.
        fillClipped(0, this.pageRegionHeight, this.scaledWidth, this.scaledHeight, PageLoader.graphics);
        // Markers are only recomputed outside mode 0.
        if (this.activeSide != 0) {
            placeStripMarkers();
        }
    }

    /**
     * Redraws the current page, re-applying the viewport first if it was marked dirty, and asks
     * for a repaint, so that the change shows at once.
     */
    public final synchronized void redrawPage() {
        // Synchronized on this canvas, so a redraw does not overlap another synchronized call;
        // exceptions while drawing are swallowed.
        Surface gc = PageLoader.currentPage;
        if (gc == null) {
            return;
        }
        try {
            if (dirty) {
                gc.setRegion(-this.pageOffsetX, -this.pageOffsetY, this.pageRegionWidth, this.pageRegionHeight);
                gc.setClip(0, 0, this.pageRegionWidth, this.pageRegionHeight);
            }
            gc.redraw();
        } catch (Exception ignored) {
            // drawing errors are ignored
        }
        repaint();
    }

    public final int getMode() {
        return this.activeSide;
    }

    /**
     * Sets drawing and busy for the whole call, so pointer events that arrive during the redraw
     * are dropped.
     */
    private void centerOn(int x, int y) {
        this.drawing = true;
        this.busy = true;
        // width is the smaller of page width and scaledWidth, and the page column pos is kept within
        // 0 to width - 10.
        int width = PageLoader.currentPage.pageWidth > this.scaledWidth ? this.scaledWidth : PageLoader.currentPage.pageWidth;
        int pos = Math.min(Math.max(x * designWidth / scaleNum, 0), width - 10);
        // Example with a view width of 240 and width 1000: pos 80 is near the left, so the region
        // stays at the window start; pos 300 gives pageOffsetX = anchorX - 180 and cursorX 120,
        // centering it; near the right end, the window's last view-width is shown.
        if (pos + 10 < this.viewWidth >> 1) {
            this.pageOffsetX = this.anchorX;
        } else if (pos + 10 + (this.viewWidth >> 1) < width) {
            this.pageOffsetX = (this.viewWidth >> 1) + this.anchorX - pos;
        } else {
            this.pageOffsetX = this.anchorX - width + this.viewWidth;
        }
        // The region origin is kept at or below zero, so the page never starts right of the view
        // edge.
        this.pageOffsetX = Math.min(this.pageOffsetX, 0);
        this.cursorX = pos + this.pageOffsetX - this.anchorX;
        this.scrollX = 0;
        // The pointer row, minus edgeOffset, goes through the same three cases against
        // contentHeight and scaledHeight, with the 13-pixel focus row.
        pos = Math.min(Math.max((y - edgeOffset) * designWidth / scaleNum, 0), this.scaledHeight - 13);
        if (pos + 13 < this.contentHeight >> 1) {
            this.pageOffsetY = this.anchorY;
        } else if (pos + 13 + (this.contentHeight >> 1) < this.scaledHeight) {
            this.pageOffsetY = (this.contentHeight >> 1) + this.anchorY - pos;
        } else {
            this.pageOffsetY = this.anchorY - this.scaledHeight + this.contentHeight;
        }
        this.pageOffsetY = Math.min(this.pageOffsetY, 0);
        this.pageOffsetY += edgeOffset;
        // Rows past the page bottom are moved into scrollY, so the page's last row meets
        // pageRegionHeight.
        if (this.pageOffsetY < this.pageRegionHeight - PageLoader.currentPage.pageHeight) {
            this.scrollY = this.pageRegionHeight - PageLoader.currentPage.pageHeight - this.pageOffsetY;
            this.pageOffsetY = this.pageRegionHeight - PageLoader.currentPage.pageHeight;
        } else {
            this.scrollY = 0;
        }
        this.pageOffsetY = Math.min(this.pageOffsetY, 0);
        // The focus row is set before placeStripMarkers reads it, then floored at zero after the
        // markers are placed.
        this.cursorY = pos - this.scrollY + this.pageOffsetY - this.anchorY - edgeOffset;
        placeStripMarkers();
        this.cursorY = Math.max(this.cursorY, 0);
        PageLoader.currentPage.setRegion(-this.pageOffsetX, -this.pageOffsetY, this.pageRegionWidth, this.pageRegionHeight);
        PageLoader.currentPage.setClip(0, 0, this.pageRegionWidth, this.pageRegionHeight);
        PageLoader.currentPage.redraw();
        this.drawing = false;
        this.busy = false;
    }

    /**
     * True when value is within radius of center on either side; isWithin(7, 3, 5) is true and
     * isWithin(9, 3, 5) is false.
     */
    private static boolean isWithin(int value, int center, int radius) {
        if (value - center <= radius && center - value <= radius) {
            return true;
        }
        return false;
    }

    /** Scrolls the page or the active text input as the pointer is dragged. */
    protected final void pointerDragged(int x, int y) {
        // While bit 0x200 is set, drags are ignored unless the current text input is in mode 7.
        if ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0
                && TextInput.current != null && TextInput.current.mode != 7) {
            return;
        }
        // The raw coordinates are kept so a restarted gesture goes through pointerPressed
        // unrotated.
        int rawX = x;
        int rawY = y;
        if (busy || drawing) {
            return;
        }
        if (ByteCodec.currentTime() - armedTime > 800L && startAreaSelection(x, y)) {
            return;
        }
        // In rotated mode the coordinates are turned a quarter turn: x becomes y, and y becomes
        // width - 1 - x.
        if (PropertyStore.rotated) {
            x = y;
            y = getWidth() - 1 - rawX;
        }
        // True when the pointer has moved more than 5 pixels on either axis since the reference
        // point; only such moves reach the overlay and the soft key bar.
        boolean pointerMoved = !(isWithin(y, this.lastPointerY, 5) && isWithin(x, this.lastPointerX, 5));
        if (pointerMoved) {
            if (activeOverlay != null
                    && activeOverlay.handlePointer(x, y)) {
                return;
            }
            if (SoftKeyBar.dispatchPointerPress(x, y)) {
                return;
            }
        }
        if ((!menuOpen
                && SoftKeyBar.activePanel == null
                && (TabManager.tabStates[THJava.currentTab] & 0x100) != 0
                || TextInput.current != null
                && TextInput.current.mode == 7
                && PropertyStore.inputStyle == 1) && TextInput.current != null) {
            // Vertical drags step the text input, except when a non-mode-7 input contains the
            // pointer.
            if (!(TextInput.current.mode != 7 && TextInput.current
                    .tapField(x, y))) {
                int distance = this.lastPointerY - y;
                // distance is negative when the pointer moved down; with step 10 and distance -25, it
                // steps 2 forward, and the reference row keeps the 5-pixel remainder for the next
                // drag.
                if (distance < 0 && -distance > TextInput.current.lineHeight) {
                    distance = -distance;
                    int lines = distance / TextInput.current.lineHeight;
                    if (TextInput.current.mode == 7) {
                        TextInput.current.caret = TextInput.current.caretFromPosition(
                                TextInput.current.caretX, TextInput.current.caretLine
                                        + lines * TextInput.current.lineHeight, true);
                        TextInput.current.refresh();
                    } else {
                        // Outside mode 7 the window moves only if its end stays within limit.
                        if (TextInput.current.lastVisible + lines <= TextInput.current.itemCount) {
                            TextInput.current.firstIndex += lines;
                            TextInput.current.lastVisible += lines;
                            TextInput.current.scrollOffset += lines;
                        }
                    }
                    this.lastPointerY = y - distance % TextInput.current.lineHeight;
                    armedTime = 0;
                } else {
                    // An upward drag steps back the same way, but outside mode 7 only while pos
                    // stays above zero.
                    if (distance > 0 && distance > TextInput.current.lineHeight) {
                        int lines = distance / TextInput.current.lineHeight;
                        if (TextInput.current.mode == 7) {
                            TextInput.current.caret = TextInput.current.caretFromPosition(
                                    TextInput.current.caretX, TextInput.current.caretLine
                                            - lines * TextInput.current.lineHeight, true);
                            TextInput.current.refresh();
                        } else {
                            if (TextInput.current.firstIndex - lines > 0) {
                                TextInput.current.firstIndex -= lines;
                                TextInput.current.lastVisible -= lines;
                                TextInput.current.scrollOffset -= lines;
                            }
                        }
                        this.lastPointerY = y + distance % TextInput.current.lineHeight;
                        armedTime = 0;
                    }
                }
            }
            return;
        }
        // After an edge auto-scroll, a vertical jump of more than 40 pixels restarts the gesture
        // as a fresh press.
        if (this.active && !isWithin(y, this.lastPointerY, 40) && dragging) {
            pointerPressed(rawX, rawY);
            return;
        }
        // First moved drag: mode 0 sends handlePointer phase 2 and auto-scroll state is cleared;
        // an open soft key panel ends the event.
        if (!dragging && pointerMoved) {
            if (SoftKeyBar.activePanel != null) {
                return;
            }
            if (this.activeSide == 0) {
                dragging = true;
                handlePointer(x, y, 2);
            }
            dragging = true;
            this.clipStep = 0;
        }
        if (draggedPanel != null) {
            handlePointer(x, y, 1);
            int px = this.cursorX + this.scrollX;
            y = this.cursorY + this.scrollY;
            draggedPanel.setPosition(px, y);
        } else if (dragging
                && pointerMoved && !exiting
                && activeOverlay == null) {
            // Any running auto-scroll timer is stopped before a new direction is chosen.
            cancelTimer();
            int dx = this.lastPointerX - x;
            int dy = this.lastPointerY - y;
            // Only the dominant axis acts: with dx 3 and dy -8, dx is dropped and only the
            // vertical reference advances, so small sideways drift builds up until it wins.
            if (Math.abs(dx) < Math.abs(dy)) {
                dx = 0;
                this.lastPointerY = y;
            } else {
                dy = 0;
                this.lastPointerX = x;
            }
            // In drawState 1 the pan point follows the pointer, floored at zero.
            if (drawState == 1) {
                this.cursorX = Math.max(0, x);
                this.cursorY = Math.max(0, y);
            }
            this.stepSize = 6;
            this.dirY = 0;
            this.cancelled = false;
            this.autoRepeat = false;
            if (this.activeSide == 0) {
                int innerWidth = 0;
                int innerHeight = 0;
                if (drawState == 1) {
                    // The edge zones are the outer quarter of the view: with a view height of 320,
                    // innerHeight is 240, so an upward drag at row 50 lies in the top zone and gets a
                    // step of 80 - 50 = 30.
                    innerWidth = viewWidth() - (viewWidth() >> 2);
                    innerHeight = viewHeight() - (viewHeight() >> 2);
                }
                if (dy > 0) {
                    this.stepSize = dy;
                    if (drawState == 1) {
                        if (y < this.viewHeight() - innerHeight) {
                            this.stepSize = this.viewHeight() - innerHeight - y;
                            this.stepSize = Math.max(12, this.stepSize);
                            scheduleTimer(1);
                            handleKeyAction(1);
                        }
                    } else {
                        handleKeyAction(6);
                        scheduleTimer(999);
                    }
                } else if (dy < 0) {
                    this.stepSize = -dy;
                    if (drawState == 1) {
                        if (y > innerHeight) {
                            this.stepSize = y - innerHeight;
                            this.stepSize = Math.max(12, this.stepSize);
                            scheduleTimer(6);
                            handleKeyAction(6);
                        }
                    } else {
                        handleKeyAction(1);
                        scheduleTimer(999);
                    }
                }
                // Defaults are restored before the horizontal pass; since one delta was zeroed, at
                // most one axis acts.
                this.stepSize = 6;
                this.dirY = 0;
                this.cancelled = false;
                this.autoRepeat = false;
                if (dx > 0) {
                    this.stepSize = dx;
                    if (drawState == 1) {
                        if (x < this.viewWidth() - innerWidth) {
                            this.stepSize = this.viewWidth() - innerWidth - x;
                            this.stepSize = Math.max(12, this.stepSize);
                            scheduleTimer(2);
                            handleKeyAction(2);
                        }
                    } else {
                        handleKeyAction(5);
                        scheduleTimer(999);
                    }
                } else {
                    if (dx < 0) {
                        this.stepSize = -dx;
                        if (drawState == 1) {
                            if (x > innerWidth) {
                                this.stepSize = x - innerWidth;
                                this.stepSize = Math.max(12, this.stepSize);
                                scheduleTimer(5);
                                handleKeyAction(5);
                            }
                        } else {
                            handleKeyAction(2);
                            scheduleTimer(999);
                        }
                    }
                }
            } else if (this.pointerDown) {
                pendingIndex = 0;
                if (y > this.bottomLimit) {
                    if (this.clipStep == 1) {
                        this.clipStep = 0;
                        syncView(true);
                    }
                    this.stepSize = y - this.bottomLimit;
                    scheduleTimer(6);
                    handleKeyAction(6);
                    this.clipStep = 6;
                } else {
                    // An earlier downward scroll, or an upward scroll once the pointer moves
                    // sideways or the marker is back at row 50 or lower, is ended with a view
                    // sync.
                    if (this.clipStep == 6
                            || (this.clipStep != 0 && (dx != 0 || this.viewBoxY >= 50))) {
                        this.clipStep = 0;
                        syncView(true);
                    }
                    centerOn(x, y);
                    // A marker above row 50 starts an upward scroll; viewBoxY 20 gives a step of 30.
                    if (this.viewBoxY < 50) {
                        this.stepSize = 50 - this.viewBoxY;
                        scheduleTimer(1);
                        handleKeyAction(1);
                        this.clipStep = 1;
                    }
                }
            }
        }
        // Auto-scrolling within 11 pixels of the top or bottom repaints that region and arms the
        // jump restart.
        if ((y < 11 || y > viewHeight - 11) && this.clipStep != 0) {
            updateScrollThumb();
            this.active = true;
        }
        repaint();
    }

    /** Handles a native pointer press (the start of a tap/drag gesture). */
    protected final void pointerPressed(int x, int y) {
        // Both tap flags are cleared even when the press is ignored because a draw is in progress.
        this.menuBarTapped = false;
        this.skipInputTap = false;
        if (busy || drawing) {
            return;
        }
        // A new press always stops any auto-scroll timer and clears the strip-press state.
        cancelTimer();
        this.pointerDown = false;
        invalidateArea(null);
        // While bit 0x80 is set, a press cancels and removes the pending dialog's ticker.
        if ((TabManager.tabStates[THJava.currentTab] & 0x80) != 0
                && Dialog.current != null) {
            if (Dialog.current.ticker != null) {
                Dialog.current.ticker.stopped = true;
                ByteCodec.wake(Dialog.current.ticker, Dialog.current.ticker);
                Dialog.current.ticker = null;
            }
            Dialog.current.pending = false;
        }
        // The press time is taken before rotation, and drags measure the area selection delay from it.
        armedTime = ByteCodec.currentTime();
        if (PropertyStore.rotated) {
            int originalX = x;
            x = y;
            y = getWidth() - 1 - originalX;
        }
        // The reference point is taken after rotation, so the deltas in pointerDragged use the
        // same axes.
        scrollKind = 0;
        this.lastPointerX = x;
        this.lastPointerY = y;
        this.active = false;
        // The two corner zones of the soft key bar set menuOpen; the right zone's width depends on
        // whether the right item shows Strings.get(40).
        if (y >= SoftKeyBar.barBaseY && (x < SoftKeyBar.barThreshold
                || x >= SoftKeyBar.screenWidth - (SoftKeyBar.instance.rightItem.equalsText(Strings.get(40))
                        ? SoftKeyBar.instance.rightLabelWidth : SoftKeyBar.barThreshold))) {
            this.menuOpen = true;
        } else {
            this.menuOpen = false;
            // Outside those zones, bit 0x400 ends the press unless debug mode is on.
            if ((TabManager.tabStates[THJava.currentTab] & 0x400) != 0
                    && !THJava.debugMode) {
                return;
            }
        }
        if (TabBar.isActive() && THJava.tabBar != null
                && THJava.tabBar.containsPoint(x, y)) {
            this.menuBarTapped = true;
            return;
        }
        // The soft-key bar may consume the press before the strip check.
        if (SoftKeyBar.instance.dispatchPointer(x, y, false)) {
            return;
        }
        // In modes other than 0, a press above bottomLimit with no panel, overlay or blocking tab
        // bit set jumps the page to the pressed strip position and marks the strip drag.
        if (this.activeSide != 0 && y < this.bottomLimit
                && SoftKeyBar.activePanel == null && activeOverlay == null
                && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0
                && (TabManager.tabStates[THJava.currentTab] & 0x100) == 0
                && (TabManager.tabStates[THJava.currentTab] & 0x200) == 0) {
            this.pointerDown = true;
            centerOn(x, y);
            pendingIndex = 0;
            repaint();
        }
    }
/*
 * Handles touch release, screen resizing, page redraws, scroll clamping and block copies for the
 * main drawing canvas, and coordinates them through static flags that other screens read and
 * write. The busy and drawing flags work as cooperative guards: every redraw path waits for
 * both to be clear and sets them while it renders. applyResize runs entirely under lock, using
 * mode bit 2 to mark itself busy and waiting once if bit 1 is set. pointerReleased routes a
 * release through input, handlePointer, drag finishing and redrawView, in that order, before
 * THJava.afterInput.
 */
    /**
     * Screen-space rectangle of the chunk being painted, set by drawTiles; paintLayer clips every
     * widget to it.
     */
    private Rect viewport = new Rect(0, 0, 0, 0);
    public int scrollPosX;
    public int scrollPosY;
    public int areaHeight;
    public int areaWidth;
    private int hintWidth;
    private int hintHeight;
    /**
     * When set and the page is ready, a release triggers redrawPage(1), which clears it again.
     */
    boolean flagDirty = false;
    Image favIcon = ImageView.loadImage("/fav.png");
    private int pressX = 0;
    private int dragSteps = 0;
    private int pressY = 0;
    private boolean dragStarted = false;
    /**
     * 50x50 scratch image; copyRegion moves pixels through it one tile at a time when copyArea is
     * not used.
     */
    private Image offscreen = Image.createImage(50, 50);
    private Graphics offscreenGraphics = offscreen.getGraphics();
    /**
     * Records PropertyStore.rotated as of the last resize, so applyResize knows whether
     * viewWidth/viewHeight were stored swapped.
     */
    private boolean wasRotated = false;
    public static byte screenState;
    public boolean ready = false;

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
        // A press held over 800 ms is first offered as a long press; if startAreaSelection takes it,
        // the release ends here and the press timer is not stopped.
        if (ByteCodec.currentTime() - armedTime > 800L && startAreaSelection(x, y)) {
            return;
        }
        cancelTimer();
        // A tap on the right bar while the tab is in an input state (bit 0x100 or 0x200) acts as
        // key code 8 on the current text input and nothing else happens.
        if (SoftKeyBar.activePanel == null && SoftKeyBar.isRightBarTap(x, y) && !menuBarTapped
                && ((TabManager.tabStates[THJava.currentTab] & 0x100) != 0 || (TabManager.tabStates[THJava.currentTab] & 0x200) != 0)) {
            if (TextInput.current != null) {
                TextInput.current.handleKey(8);
            }
            return;
        }
        // Tab bit 0x400 swallows the release unless a menu is open, scrolling is on or input is
        // active.
        if (!menuOpen && !menuBarTapped && (TabManager.tabStates[THJava.currentTab] & 0x400) != 0 && !THJava.inputActive) {
            return;
        }
        // On side 2 with input bit 0x100, releases are swallowed unless scrolling, a menu or a
        // soft-key panel is active.
        if (activeSide == 2 && !menuBarTapped && (TabManager.tabStates[THJava.currentTab] & 0x100) != 0 && !menuOpen && (SoftKeyBar.activePanel == null)) {
            return;
        }
        // In touch mode 1 a tap outside the focused text input either sends event 92 (input type
        // 6), moves the caret and sends 90 after a hold over 400 ms (bit 0x100), or sends 90
        // directly. Processing continues afterwards.
        if (!menuOpen && SoftKeyBar.activePanel == null && !menuBarTapped && ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0 ||
                (TabManager.tabStates[THJava.currentTab] & 0x100) != 0) &&
                PropertyStore.inputStyle == 1 && TextInput.current != null && !skipInputTap && !TextInput.current.tapField(x, y)) {
            if (TextInput.current.mode == 6) {
                THJava.instance.runAction(THJava.currentTab, 92);
            } else if (((TabManager.tabStates[THJava.currentTab] & 0x100) != 0)) {
                TextInput.current.tapList(x, y);
                if (ByteCodec.currentTime() - armedTime > 400 && armedTime != 0) {
                    THJava.instance.runAction(THJava.currentTab, 90);
                }
            } else {
                THJava.instance.runAction(THJava.currentTab, 90);
            }
        }
        // Taps, and any release while a layer or soft-key panel is active, go to handlePointer as
        // action 2. tapState ends at 1 only when drawState was 0 before the call and 1 after it.
        if (!dragging || draggedPanel != null || SoftKeyBar.activePanel != null) {
            dragging = false;
            // Whatever handlePointer does to armedTime is undone afterwards, so the press time
            // stays that of this gesture.
            long savedPressTime = armedTime;
            if (drawState == 0) {
                tapState = 2;
            }
            handlePointer(x, y, 2);
            if (drawState == 1 && tapState == 2) {
                tapState = 1;
            }
            armedTime = savedPressTime;
            // The dragged panel is let go.
            draggedPanel = null;
        }
        // In drawState 1 a plain release moves the cursor and sends event 2, then returns. This
        // skips the drag and autoRepeat reset below. The exception is a release that switched the
        // mode from 0 to 1 in this same call.
        if (tapState != 1 && !dragging && drawState == 1 && SoftKeyBar.activePanel == null) {
            cursorX = x;
            cursorY = y;
            THJava.instance.runAction(THJava.currentTab, 2);
            return;
        }
        cycle = 0;
        // Drag bookkeeping is reset for the next gesture.
        stepSize = 6;
        dragSteps = 0;
        dragStarted = false;
        // A finished drag re-renders the page once at its final scroll, and only on side 0 with
        // both guards free. Unlike redrawView, it does not retry if the guards are busy.
        if (dragging) {
            dragging = false;
            if (PageLoader.currentPage != null && activeSide == 0 && !busy && !drawing) {
                busy = true;
                drawing = true;
                PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
                PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth, pageRegionHeight);
                PageLoader.currentPage.redraw();
                busy = false;
                drawing = false;
            }
            if (drawState == 0) {
                tryMove(0);
            }
        }
        autoRepeat = true;
        draggedPanel = null;
        // redrawView comes before finishPress, so any pending page or selection redraw is
        // started before the release is finished.
        redrawView();
        finishPress();
        // Fires event 12 on the bookmark handler when link tracking is on, tab bit 1 is set and
        // the focused LabelWidget's style matches the link. Link kind 10 needs style 10; any other
        // kind needs style 0 or 1.
        if (THJava.linkTracking &&
                activeLayer != null && LabelWidget.activeItem != null &&
                activeLayer instanceof LabelWidget &&
                (LabelWidget.activeItem.kind != 10 && (((LabelWidget) activeLayer).style == 0 ||
                        ((LabelWidget) activeLayer).style == 1) ||
                        LabelWidget.activeItem.kind == 10 &&
                                ((LabelWidget) activeLayer).style == 10)
                &&
                (TabManager.tabStates[THJava.currentTab] & 1) == 1) {
            if (BookmarkListScreen.current != null) BookmarkListScreen.current.handleItem(activeLayer, 12);
        }
        THJava.afterInput();
    }

    /**
     * Serves at most one of three redraws per call: a dirty page, the selection, or a pending page
     * refresh. Each waits up to 20 × 50 ms (about one second) for the guards, then gives up
     * without error. The selection branch returns either way, so dirty waits for a later
     * call.
     */
    private void redrawView() {
        if (flagDirty && THJava.pageReady) {
            redrawPage(1);
        }
        // redraw the selection while it spans more than one point
        if (HttpTransfer.selectionEnabled && activeSide != 0 && (anchorX != dragX || anchorY != dragY)) {
            for (int i = 0; i < 20; i++) {
                if (!busy && !drawing) {
                    try {
                        busy = true;
                        syncView(true);
                    } catch (Exception e) {
                        if (PageLoader.currentPage != null) {
                            PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
                            PageLoader.graphics.setClip(0, 0, pageRegionWidth, mapHeight);
                        }
                    }
                    // busy is released whether or not syncView threw, so other redraw
                    // loops are not starved.
                    busy = false;
                    repaint();
                    return;
                }
                ByteCodec.sleep(50);
            }
            return;
        }
        if (dirty) {
            // The loop also stops early if dirty is cleared elsewhere while waiting; this
            // method never clears it.
            for (int i = 0; dirty && i < 20; i++) {
                if (!busy && !drawing) {
                    if (PageLoader.currentPage != null) {
                        try {
                            drawing = true;
                            PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth, pageRegionHeight);
                            PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
                            PageLoader.currentPage.redraw();
                        } catch (Exception e) {
                            PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
                            PageLoader.graphics.setClip(0, 0, pageRegionWidth, mapHeight);
                        }
                    }
                    drawing = false;
                    repaint();
                    return;
                }
                ByteCodec.sleep(50);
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
            // showExitAlert(0) runs.
            THJava.showError(THJava.outOfMemory, null);
            showExitAlert(0);
        }
    }

    public final void applyResize(int w, int h, boolean keepQwerty) {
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
                    if (PageLoader.currentPage == null) {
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
                        if (!this.wasRotated) {
                            if (!changed && Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()
                                    || viewHeight == h) {
                                break resize;
                            }
                        } else {
                            if (viewHeight == w && Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()) {
                                break resize;
                            }
                            if (viewWidth == h) {
                                if (activeOverlay != null && activeOverlay.getHeight() != h) {
                                    activeOverlay.onHide();
                                }
                                break resize;
                            }
                        }
                    }

                    try {
                        // A rotated buffer whose canvas now matches w and h in normal orientation
                        // drops rotation and frees the overlay, and the memory budget is lowered
                        // by 50000.
                        if (this.wasRotated && getHeight() == h && getWidth() == w &&
                                (viewWidth() == viewWidth || getWidth() == viewWidth)) {
                            PropertyStore.rotated = false;
                            this.spriteImage = null;
                            this.overlaySprite = null;
                            THJava.memoryBudget -= 50000;
                        }

                        if (PropertyStore.rotated && viewWidth != h) {
                            changed = true;
                        }

                        // The overlay is rebuilt with swapped dimensions (h by w) when it no
                        // longer matches the draw area.
                        if (spriteImage != null && wasRotated &&
                                (spriteImage.getWidth() != viewWidth() || spriteImage.getHeight() != viewHeight())) {
                            spriteImage = null;
                            spriteImage = Image.createImage(h, w);
                        }
                        // Remembered for the next call's swapped-size comparisons.
                        this.wasRotated = PropertyStore.rotated;
                        if (activeOverlay == null) {
                            THJava.instance.runAction(THJava.currentTab, 2);
                        }
                        // Every tab's view is invalidated and marked state 2, so each is laid out
                        // again when shown.
                        for (int tab = 0; tab < THJava.tabCount; tab++) {
                            if (TabManager.tabViews[tab] != null) {
                                TabManager.tabViews[tab].stop();
                            }
                        }
                        SoftKeyBar.instance.layout();
                        // qwerty is cleared unless the platform string contains "intent jte" or
                        // keepQwerty is true. The BOLT_KBD check comes after it, so that application
                        // property wins either way.
                        String platform = System.getProperty("microedition.platform");
                        if (platform != null && platform.toLowerCase().indexOf("intent jte") == -1 && !keepQwerty) {
                            THJava.qwerty = false;
                        }
                        String keyboard = THJava.instance.getAppProperty("BOLT_KBD");
                        if (keyboard != null && keyboard.indexOf("QWTY") >= 0) {
                            THJava.qwerty = true;
                        }
                        // The text input's contents and type are captured before layout can
                        // replace the input.
                        if ((TabManager.tabStates[THJava.currentTab] & 0x100) != 0 && TextInput.current != null) {
                            text = TextInput.current.getText();
                            THJava.selectInputType(inputType = (byte) TextInput.current.mode);
                        }
                        // Same size, not busy: scrollbars are reattached, the page is
                        // re-rendered in place and any selection is restored and redrawn.
                        if (!changed && !THJava.instance.getCanvas().busy) {
                            if (PageLoader.currentPage != null) {
                                attachScrollbars(PageLoader.currentPage, pageImage.getWidth(), pageImage.getHeight());
                                dirty = true;
                            }
                            THJava.instance.getCanvas().drawing = true;
                            THJava.instance.getCanvas().redrawPage();
                            THJava.instance.getCanvas().drawing = false;
                            if (activeSide != 0) {
                                recalcScale();
                                syncView(false);
                            }
                        }

                        SoftKeyBar.instance.layout();
                        if (THJava.tabBar != null) {
                            THJava.tabBar.setWidth(viewWidth());
                        }
                        if (activeOverlay != null) {
                            activeOverlay.onHide();
                        }

                        // A real size change sends events 97 or 92 according to the tab bits, and
                        // grows an active dialog's body to at least pageRegionHeight. It also cancels
                        // the pending task and drops the scrollbars before re-layout.
                        if (changed) {
                            // The view and the page image take the new size first.
                            setViewSize(viewWidth(), viewHeight());
                            if ((TabManager.tabStates[THJava.currentTab] & 0x400) != 0) {
                                THJava.instance.runAction(THJava.currentTab, 97);
                            }
                            if ((TabManager.tabStates[THJava.currentTab] & 0x200) != 0) {
                                THJava.instance.runAction(THJava.currentTab, 92);
                            }
                            if ((TabManager.tabStates[THJava.currentTab] & 0x080) != 0 && Dialog.current != null) {
                                Dialog.current.resized = true;
                                if (pageRegionHeight > Dialog.current.getHeight()) {
                                    Dialog.current.setHeight(pageRegionHeight);
                                }
                            }
                            // The current task is captured before cancel so it can be restarted on
                            // a new thread once the new layout is painted.
                            PendingTask run = PendingTask.current;
                            PendingTask.cancel();
                            hScrollBar = null;
                            vScrollBar = null;
                            if (Dialog.current == null) {
                                sendPageInfo();
                            }
                            if (PageLoader.currentPage != null && PageLoader.currentPage.type == 2) {
                                // Each tab holds two request bits in stateBits. Tab 2 shifts by
                                // 4 and masks 3, reading bits 4–5.
                                HttpTransfer.processRequest(PageLoader.stateBits >> (THJava.currentTab << 1) & 0x03, true);
                                scrollTo(-pageOffsetX + scrollX, -pageOffsetY + scrollY);
                                if (THJava.fitToWidth) {
                                    TabManager.rebuildAllViews(pageImage.getWidth(), pageImage.getHeight());
                                }
                                clampScroll();
                            } else {
                                // Scrollbars are attached only when the tab has no page yet;
                                // otherwise TabManager.resize handles layout before the scroll is
                                // clamped.
                                if (TabManager.findActiveNode(THJava.currentTab) == null) {
                                    attachScrollbars(PageLoader.currentPage, pageImage.getWidth(), pageImage.getHeight());
                                }
                                TabManager.rebuildAllViews(pageImage.getWidth(), pageImage.getHeight());
                                clampScroll();
                                dirty = true;
                                THJava.instance.getCanvas().drawing = true;
                                THJava.instance.getCanvas().redrawPage();
                                THJava.instance.getCanvas().drawing = false;
                                if (activeSide != 0) {
                                    setMode(2);
                                    syncView(false);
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
                    THJava.showError(THJava.outOfMemory, null);
                } finally {
                    // give the text input back its text and type
                    if (inputType >= 0) {
                        TextInput.defaultUrl = text;
                        THJava.restoreInputType(inputType);
                        TextInput.defaultUrl = null;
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
            THJava.showError(THJava.outOfMemory, null);
        }
    }

    public final void sendPageInfo() {
        // Twice the draw width less a 6-pixel margin: a draw width of 240 gives 468.
        int doubleWidth = 2 * (viewWidth() - 6);
        String info = "<FF,400," + mapHeight + ">\r\n" +
                "<PN," + viewWidth + "," + viewHeight + ">\r\n" +
                "<TW," + doubleWidth + ">\r\n";
        // Old tags are removed first, so each resize leaves at most one copy of each tag.
        HttpTransfer.removeTag("<FF,");
        HttpTransfer.removeTag("<PN,");
        HttpTransfer.removeTag("<TW,");
        // Content wider than the view, page mode not 2 and tab bit 1 clear: RF is added and the
        // info is sent now, or appended to Dialog.pendingCommands when THJava.queued is set. If
        // widths only differ otherwise, the tags are stored locally; equal widths leave them
        // removed.
        if (PageLoader.currentPage.pageWidth > viewWidth && PageLoader.currentPage.mode != 2
                && (TabManager.tabStates[THJava.currentTab] & 0x001) == 0) {
            info = info + "<RF>\r\n";
            if (THJava.queued) {
                Dialog.pendingCommands = Dialog.pendingCommands + info;
                return;
            }
            THJava.sendCommand(THJava.currentTab, info);
        } else if (PageLoader.currentPage.pageWidth != viewWidth) {
            HttpTransfer.appendTag(info);
        }
    }

    public final void clampScroll() {
        // With tab bit 1 and no dialog, cursorX is scaled by viewWidth/viewHeight using integer
        // division: 100 in a 320×240 view becomes 133. The scaled value is kept only if refocusing
        // lands on a BookmarkListScreen.
        if ((TabManager.tabStates[THJava.currentTab] & 1) != 0 && Dialog.current == null) {
            int oldCursorX = cursorX;
            cursorX = cursorX * viewWidth / viewHeight;
            activeLayer = null;
            tryMove(0);
            if (!(activeLayer instanceof BookmarkListScreen)) {
                cursorX = oldCursorX;
            }
        } else {
            // Cursor position relative to the page, used to keep the cursor over the same content
            // when pageOffsetX moves.
            int pageCursorX = cursorX - pageOffsetX;
            // keep the right edge inside the page
            if (-pageOffsetX + pageRegionWidth > PageLoader.currentPage.pageWidth) {
                pageOffsetX = -(PageLoader.currentPage.pageWidth - pageRegionWidth);
                pageOffsetX = Math.min(pageOffsetX, 0);
                cursorX = pageCursorX + pageOffsetX;
            }
            if (cursorX > viewWidth) {
                // A cursor past the view width scrolls the page left by the overshoot plus 10 and
                // sits 10 pixels inside the right edge.
                pageOffsetX -= cursorX + 10 - viewWidth;
                pageOffsetX = Math.min(pageOffsetX, 0);
                cursorX = viewWidth - 10;
            }
            // Page-relative cursor Y. If capping the cursor moved it up by d, scrollY takes d up
            // to maxOffsetY and pageOffsetY takes the rest.
            int pageCursorY = cursorY - pageOffsetY + scrollY;
            if (cursorY > viewHeight - 13) {
                cursorY = viewHeight - 13;
            }
            if (-pageOffsetY + scrollY + cursorY < pageCursorY) {
                int d;
                if ((d = pageCursorY + pageOffsetY - scrollY - cursorY) <= maxOffsetY - scrollY) {
                    scrollY += d;
                } else {
                    pageOffsetY -= d + scrollY - maxOffsetY;
                    scrollY = maxOffsetY;
                }
            }
            // keep the bottom edge inside the page
            if (-pageOffsetY + pageRegionHeight > PageLoader.currentPage.pageHeight) {
                int d = -pageOffsetY - (PageLoader.currentPage.pageHeight - pageRegionHeight);
                scrollY += d;
                pageOffsetY += d;
                if (pageOffsetY > 0) {
                    scrollY -= pageOffsetY;
                    pageOffsetY = 0;
                }
                if (scrollY > maxOffsetY) {
                    scrollY = maxOffsetY;
                }
                if (activeSide != 0) {
                    anchorY += d;
                }
                // The cursor is recomputed from its page position. Whatever still exceeds
                // viewHeight - 13 is pushed into scrollY.
                cursorY = pageCursorY + pageOffsetY - scrollY;
                if (cursorY > viewHeight - 13) {
                    scrollY += cursorY - viewHeight + 13;
                    cursorY = viewHeight - 13;
                }
            }
        }
        // Final bounds shared by both branches; scrollY is re-capped because the steps above can
        // raise it.
        if (cursorX > viewWidth) {
            cursorX = viewWidth - 10;
        }
        if (cursorY > viewHeight) {
            cursorY = viewHeight - 13;
        }
        if (scrollY > maxOffsetY) {
            scrollY = maxOffsetY;
        }
    }

    /**
     * A null page is ignored. The root is sized to the given area and laid out before the
     * scrollbars are built against it.
     */
    public final void attachScrollbars(Surface buffer, int width, int height) {
        if (buffer == null) {
            return;
        }
        // A page narrower than the area has its first TriangleMarker child stretched to the full
        // width; later markers are left alone.
        if (buffer.pageWidth < width) {
            int size = buffer.head.elements.size();
            for (int i = 0; i < size; i++) {
                if (buffer.head.elements.elementAt(i) instanceof TriangleMarker) {
                    ((TriangleMarker) buffer.head.elements.elementAt(i)).setWidth(width);
                    break;
                }
            }
        }
        buffer.head.setWidth(width);
        buffer.head.setHeight(height);
        buffer.head.layout();
        if (THJava.instance.getCanvas().activeSide == 0) {
            // On side 0 the 6-pixel bars run along the view's bottom and right edges. Otherwise
            // they span areaHeight with thumbs scaled from the scroll position: scrollPosY 500,
            // areaHeight 200 and page height 1000 give 100.
            hScrollBar = new Panel(0, viewHeight - 6, viewWidth, 6, buffer.head, false, true);
            vScrollBar = new Panel(viewWidth - 6, 0, 6, viewHeight, buffer.head, true, true);
        } else {
            hScrollBar = new Panel(0, areaHeight - 6, viewWidth, 6, buffer.head, false, true);
            (vScrollBar = new Panel(viewWidth - 6, 0, 6, areaHeight, buffer.head, true, true)).setPosition(scrollPosY * areaHeight / buffer.pageHeight);
            hScrollBar.setPosition(scrollPosX * viewWidth / buffer.pageWidth);
        }
        THJava.instance.getCanvas().updateScrollThumb();
        THJava.instance.getCanvas().repaint();
    }

    public final void setPainting(boolean value) {
        drawing = value;
    }

    public final boolean isPainting() {
        return drawing;
    }

    /**
     * Same retry-and-render pattern as redrawView. count 0 sets flagDirty and any other value
     * clears it. The flag is written before rendering, so it holds even if the render throws.
     */
    final void redrawPage(int count) {
        boolean clearFlag = count == 0;
        for (int i = 0; i < 20; i++) {
            if (!busy && !drawing) {
                try {
                    flagDirty = clearFlag;
                    drawing = true;
                    PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth, pageRegionHeight);
                    PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
                    PageLoader.currentPage.redraw();
                } catch (Exception e) {
                    PageLoader.currentPage.setClip(0, 0, pageRegionWidth, pageRegionHeight);
                    PageLoader.graphics.setClip(0, 0, pageRegionWidth, mapHeight);
                }
                drawing = false;
                repaint();
                return;
            }
            ByteCodec.sleep(50);
        }
    }

    public final void setBlocked(boolean value) {
        busy = value;
    }

    private void copyRegion(Image image, Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Identical source and destination need no copy.
        if (srcX == dstX && srcY == dstY) {
            return;
        }
        if (hasPointerEvents()) {
            // Where pointer events are supported, the platform copy is used directly.
            g.copyArea(srcX, srcY, width, height, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // copy in 50x50 tiles through the offscreen image, starting on the side away from the overlap
        int stepX = 50;
        int stepY = 50;
        int tileH = 50;
        int startX = srcX;
        int startDstX = dstX;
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
            for (int left = width; left > 0; left -= tileW) {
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
                offscreenGraphics.drawRegion(image, tileX, srcY, tileW, tileH, Sprite.TRANS_NONE, 0, 0, 0);
                g.drawRegion(offscreen, 0, 0, tileW, tileH, Sprite.TRANS_NONE, tileDstX, dstY, 0);
            }
        }
    }
/*
 * Repaints a scrollable page on an LCDUI canvas in tile-sized chunks, scaling design coordinates
 * to screen pixels by the ratio scaleNum/designWidth. syncView chooses between a full redraw and
 * an incremental strip redraw by comparing the anchor and drag offsets, then hands each region to
 * drawTiles. drawTiles temporarily rewrites pageOffsetX/pageOffsetY and records the largest chunk extent
 * in dirtyWidth and dirtyHeight, which syncView then uses for its final clip. paintLayer draws one
 * widget, clipped to its owner, the page clip and the current viewport, and always restores the
 * caller's Graphics clip. Soft-key and alert commands arrive in commandAction, which maps them to
 * midlet events or to exit.
 */
private int stepCount = 0;
private boolean waiting = false;
private boolean handled = false;
private int idleTicks = 0;
private Command cmdBack;
private Command cmdLeftSoftKey;
private Command cmdHelp;
private Command cmdOpen;
private Command cmdDown;
private Command cmdCancel;
public static int level;
/**
 * Widest chunk width painted during the current syncView; syncView uses it as the width of its
 * final clip.
 */
private int dirtyWidth;
/**
 * Tallest chunk height painted during the current syncView; it becomes the height of the final
 * clip.
 */
private int dirtyHeight;
boolean flag2 = false;
Image allImage = ImageView.loadImage("/all.png");
private int areaStartX = 0;
private int areaStartY = 0;
public static int hitCount;
public static int lastY;
byte menuIndex = 0;
private int clipOffsetY = 0;
private int clipOffsetX = 0;

/**
 * Runs under the canvas monitor and keeps drawing true and canDraw false for the whole pass.
 * Passing incremental=false repaints the whole page area; passing true repaints only the strip
 * exposed by the change from drag to anchor, or the whole area when both axes changed.
 */
public final void syncView(boolean incremental) {
  synchronized (this) {
    drawing = true;
    THJava.collectGarbage();
    canDraw = false;
    dirtyWidth = 0;
    dirtyHeight = 0;
    if (incremental && (dragY == anchorY || dragX == anchorX)) {
      int stripLeft = anchorX;
      int stripTop = anchorY;

      // Horizontal move only. Example: anchorX=100, dragX=130, scaledWidth=240 gives a strip 30
      // wide, and because dragX>anchorX the left edge becomes 100-(240-30)=-110.
      if (dragY == anchorY) {
        int stripWidth;
        if(dragX < anchorX) {
          stripWidth = anchorX - dragX;
        } else {
          stripWidth = dragX - anchorX;
        }
        stripWidth = Math.min(stripWidth, scaledWidth);
        if (dragX > anchorX) {
          stripLeft -= scaledWidth - stripWidth;
        }
        // The vertical span is split around pageOffsetY and the tile boundary: only the lower band is
        // drawn, only the upper band, or both when the exposed area straddles the boundary.
        if (pageOffsetY >= anchorY) {
          drawTiles(stripLeft, pageOffsetY - pageRegionHeight, stripWidth, scaledHeight - anchorY - (pageRegionHeight - pageOffsetY));
        } else if (pageRegionHeight - pageOffsetY >= scaledHeight - anchorY) {
          drawTiles(stripLeft, stripTop, stripWidth, anchorY - pageOffsetY);
        } else {
          drawTiles(stripLeft, stripTop, stripWidth, anchorY - pageOffsetY);
          drawTiles(stripLeft, pageOffsetY - pageRegionHeight, stripWidth, scaledHeight - anchorY - (pageRegionHeight - pageOffsetY));
        }
      } else if (dragX == anchorX) {
        int stripHeight;
        if(dragY < anchorY) {
          stripHeight = anchorY - dragY;
        } else {
          stripHeight = dragY - anchorY;
        }
        stripHeight = Math.min(stripHeight, scaledHeight);
        if (dragY > anchorY) {
          stripTop -= scaledHeight - stripHeight;
        }
        // The chunk width is limited to the page width plus the anchor when the page is narrower
        // than the remaining scaled width.
        if (scaledWidth - anchorX > PageLoader.currentPage.pageWidth) {
          chunkWidth = PageLoader.currentPage.pageWidth + anchorX;
        } else {
          chunkWidth = scaledWidth;
        }
        drawTiles(stripLeft, stripTop, chunkWidth, stripHeight);
      }
    } else {
      // A full redraw first fills the header strip at the bottom of the map with the background
      // colour.
      PageLoader.graphics.setColor(PageLoader.bgColor);
      fillClipped(0, mapHeight - headerHeight, mapWidth, headerHeight, PageLoader.graphics);
      if (scaledWidth - anchorX > PageLoader.currentPage.pageWidth) {
        chunkWidth = PageLoader.currentPage.pageWidth + anchorX;
      } else {
        chunkWidth = scaledWidth;
      }
      if (scaledHeight - anchorY > PageLoader.currentPage.pageHeight) {
        chunkHeight = PageLoader.currentPage.pageHeight + anchorY;
      } else {
        chunkHeight = scaledHeight;
      }
      drawTiles(anchorX, anchorY, chunkWidth, chunkHeight);
      // Makes the final clip at least one tile tall, even when every chunk was shorter.
      dirtyHeight = Math.max(dirtyHeight, pageRegionHeight);
    }
    loading = false;
    // The final clip spans the largest chunk that drawTiles recorded, and the view is then reset
    // to the real scroll position.
    PageLoader.currentPage.setClip(0, 0, dirtyWidth, dirtyHeight);
    PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, pageRegionWidth, pageRegionHeight);
    PageLoader.currentPage.redraw();
    needsRedraw = false;
    // Recording the anchor as the drag position means the next incremental sync starts from zero
    // displacement.
    dragX = anchorX;
    dragY = anchorY;
    canDraw = true;
    drawing = false;
  }
}

// Renders the given area one tile-sized chunk at a time.
private void drawTiles(int x, int y, int w, int h) {
  // Columns and rows are counted by ceiling division. The first column and row take the leftover
  // width and height, and every later one is a full tile. Example: w=250 and pageRegionWidth=100 give
  // numCols=3 with a first chunkWidth of 50.
  int offX = anchorX - x;
  int offY = anchorY - y;
  int savedScrollX = pageOffsetX;
  int savedScrollY = pageOffsetY;
  pageOffsetX = anchorX;
  pageOffsetY = anchorY;

  // These hold negative tile sizes, so subtracting them moves pageOffsetX/pageOffsetY forward one tile per
  // step.
  int clipX = -pageRegionWidth;
  int clipY = -pageRegionHeight;
  int clipRow = pageOffsetY;

  int numCols = (w + pageRegionWidth - 1) / pageRegionWidth;
  int numRows = (h + pageRegionHeight - 1) / pageRegionHeight;
  // Scrolling starts (numCols-1) tiles before the region and advances one tile per column, so the
  // last column lines up with x.
  pageOffsetX -= offX + pageRegionWidth * (numCols - 1);
  int firstRowY = clipRow - (offY + pageRegionHeight * (numRows - 1));
  chunkWidth = w - (numCols - 1) * pageRegionWidth;
  int firstRowHeight = h - (numRows - 1) * pageRegionHeight;

  // Before the loop, the whole region is clipped, outlined on screen with drawRect, and
  // invalidated once.
  PageLoader.currentPage.setClip(0, 0, w, h);
  PageLoader.currentPage.setRegion(-(pageOffsetX - clipX * (numCols - 1)),
      -(firstRowY - clipY * (numRows - 1)), w, h);

  // Positions are truncated, while sizes are rounded to nearest with +designWidth/2. Example: w=5,
  // scaleNum=3, designWidth=2 gives (15+1)/2=8. The y value is shifted down by pageRegionHeight.
  viewport.set((anchorX + (-pageOffsetX + clipX * (numCols - 1))) * scaleNum / designWidth,
      pageRegionHeight + (anchorY - (firstRowY - clipY * (numRows - 1))) * scaleNum / designWidth,
      (w * scaleNum + (designWidth >> 1)) / designWidth,
      (h * scaleNum + (designWidth >> 1)) / designWidth);
  PageLoader.graphics.drawRect(viewport.left, viewport.top, viewport.width() - 1, viewport.height() - 1);
  PageLoader.currentPage.refresh(true, true);

  for (; numCols > 0; numCols--) {
    // Records the largest extents so that syncView can clip its final paint to them.
    dirtyWidth = Math.max(dirtyWidth, chunkWidth);
    int rowsLeft = numRows;
    chunkHeight = firstRowHeight;
    pageOffsetY = firstRowY;
    for (; rowsLeft > 0; rowsLeft--) {
      dirtyHeight = Math.max(dirtyHeight, chunkHeight);
      PageLoader.currentPage.setClip(0, 0, chunkWidth, chunkHeight);
      PageLoader.currentPage.setRegion(-pageOffsetX, -pageOffsetY, chunkWidth, chunkHeight);
      // loading is true only while paint() runs for a single chunk.
      loading = true;
      viewport.set((anchorX - pageOffsetX) * scaleNum / designWidth,
          pageRegionHeight + (anchorY - pageOffsetY) * scaleNum / designWidth,
          (chunkWidth * scaleNum + (designWidth >> 1)) / designWidth,
          (chunkHeight * scaleNum + (designWidth >> 1)) / designWidth);
      PageLoader.currentPage.redraw();
      loading = false;
      // Collects garbage after every chunk, so a large region pays this cost numCols*numRows
      // times.
      THJava.collectGarbage();
      pageOffsetY -= clipY;
      chunkHeight = pageRegionHeight;
    }
    pageOffsetX -= clipX;
    chunkWidth = pageRegionWidth;
  }

  // Restores the caller's scroll values, which every chunk overwrote.
  pageOffsetX = savedScrollX;
  pageOffsetY = savedScrollY;
}

/**
 * Only screens whose flags have bit 0x100 pause the media player when the canvas is hidden.
 * Nothing here resumes it.
 */
protected final void hideNotify() {
  if ((TabManager.tabStates[THJava.currentTab] & 0x100) != 0) {
    if (TabManager.tabViews[THJava.currentTab] != null) {
      TabManager.tabViews[THJava.currentTab].stop();
    }
  }
}

/**
 * scrollKind 0 disables this method; an odd kind moves hScrollBar and an even kind moves
 * vScrollBar. The thumb offset is proportional to the scroll offset. Example: offsetY=50,
 * getHeight()=100 and document height 500 put the thumb 10 below the strip top. A zero document
 * dimension would make the division throw ArithmeticException.
 */
private void updateScrollThumb() {
  if (scrollKind == 0) {
    return;
  }

  Panel scrollBar;

  if (scrollKind % 2 == 1) {
    scrollBar = hScrollBar;
  } else {
    scrollBar = vScrollBar;
  }

  int offsetX;
  int offsetY;

  // In scroll mode 0 the offset comes from cursor minus scroll; in other modes it is the negated
  // anchor.
  if (THJava.instance.getCanvas().activeSide == 0) {
    offsetX = scrollX - pageOffsetX;
    offsetY = scrollY - pageOffsetY;
  } else {
    offsetX = -anchorX;
    offsetY = -anchorY;
  }

  if (scrollBar != null) {
    if (scrollBar.vertical) {
      scrollBar.thumb.top = scrollBar.top
          + offsetY * scrollBar.getHeight()
              / PageLoader.currentPage.head.getHeight();

      scrollBar.thumb.bottom = scrollBar.thumb.top + scrollBar.thumbSize - 1;
      return;
    }
    scrollBar.thumb.left = (short) (scrollBar.left + offsetX * scrollBar.getWidth()
        / PageLoader.currentPage.head.getWidth());

    scrollBar.thumb.right = (short) (scrollBar.thumb.left + scrollBar.thumbSize - 1);
  }
}

/**
 * type selects the drawing: 0 or 2 copies from the overlaySprite sheet, 1 fills a triangle or rectangle,
 * and 3 draws the given image. For type 2 the clipping owner is the grandparent rather than the
 * parent. All exceptions during drawing are swallowed, and the saved clip is restored on every
 * path after it has been changed.
 */
public final void paintLayer(Widget2 object, int type, Image image) {

  int clipX = PageLoader.graphics.getClipX();
  int clipY = PageLoader.graphics.getClipY();
  int clipWidth = PageLoader.graphics.getClipWidth();
  int clipHeight = PageLoader.graphics.getClipHeight();

  ErrorCallback owner;
  if (type == 2) {
  owner = object.owner.owner;
  }
  else {
    owner = object.owner;
  }

  // The visible area is the owner's bounds intersected with the widget. Only a top-level owner is
  // also intersected with the page clip.
  Rect visibleArea = new Rect(owner.viewRect);
  if (visibleArea.top < object.top)
      visibleArea.top = object.top;
  if (visibleArea.bottom > object.bottom)
    visibleArea.bottom = object.bottom;
  if (visibleArea.left < object.left)
    visibleArea.left = object.left;
  if (visibleArea.right > object.right)
    visibleArea.right = object.right;

  // The page clip is set in page-image coordinates; the page's region places it on the page.
  Surface page = PageLoader.currentPage;
  Rect pageClip = new Rect(page.clip.left + page.viewport.left, page.clip.top + page.viewport.top,
      page.clip.width(), page.clip.height());
  if (owner.owner == null) {
    if (visibleArea.top < pageClip.top)
      visibleArea.top = pageClip.top;
    if (visibleArea.bottom > pageClip.bottom)
      visibleArea.bottom = pageClip.bottom;
    if (visibleArea.left < pageClip.left)
      visibleArea.left = pageClip.left;
    if (visibleArea.right > pageClip.right)
      visibleArea.right = pageClip.right;
  }

  // This exit happens before the Graphics clip is touched, so nothing needs restoring here.
  if (visibleArea.width() <= 0 || visibleArea.height() <= 0)
    return;
  int scaledY;
  // Owners whose scrollType is not 0 also subtract their own scroll offset, so their content moves
  // with them.
  if (owner.scrollType == 0) {
    scaledY = (visibleArea.top - TabBar.barHeight + THJava.instance.getCanvas().anchorY) * scaleNum
        / designWidth;
  } else {
    scaledY = (visibleArea.top - owner.getOffsetY() - TabBar.barHeight + THJava.instance.getCanvas().anchorY)
        * scaleNum / designWidth;
  }

  int viewY = scaledY + pageRegionHeight;
  int viewX = (visibleArea.left - owner.getOffsetX()) * scaleNum / designWidth;
  // Sizes round up (+designWidth-1), so the clipped area never loses a partial pixel.
  int viewW = (visibleArea.width() * scaleNum + (designWidth - 1)) / designWidth;
  int viewH = (visibleArea.height() * scaleNum + (designWidth - 1)) / designWidth;

  PageLoader.graphics.setClip(viewport.left, viewport.top,
      viewport.width(), viewport.height());
  PageLoader.graphics.clipRect(viewX, viewY, viewW, viewH);

  try {

    // region of the overlaySprite sheet
    if (type == 0 || type == 2) {
      // A negative source origin is clamped to 0 and the destination edge moves inward by the same
      // amount. Example: sourceY=-5 moves visibleArea.top down 5 and the copy starts at row 0.
      int sourceX = visibleArea.left - owner.getOffsetX();
      int sourceY = visibleArea.top - owner.getOffsetY();
      if (sourceY < 0) {
        visibleArea.top -= sourceY;
        viewY -= sourceY * scaleNum / designWidth;
        sourceY = 0;
      }
      if (sourceX < 0) {
        visibleArea.left -= sourceX;
        viewX -= sourceX * scaleNum / designWidth;
        sourceX = 0;
      }
      hitCount = 0;
      lastY = 0;
      copyRegion(pageImage, PageLoader.graphics, sourceX, sourceY, visibleArea.width(),
          visibleArea.height(), viewX, viewY, viewW, viewH, scaleNum,
          designWidth);

    }
    // filled triangle or rectangle
    else if (type == 1) {

      TriangleMarker marker = (TriangleMarker) object;
      // Shape 1 is a triangle. Its first vertex is the clipped top-left, and its other two
      // vertices come from right/bottom and x3/y3. thirdY holds the third vertex's y. Those x
      // values are scaled without subtracting the owner offset.
      if (marker.shapeType == 1) {

        int y, thirdY;
        if (owner.scrollType == 0) {
          y = (marker.bottom - TabBar.barHeight + THJava.instance.getCanvas().anchorY)
              * scaleNum / designWidth + pageRegionHeight;
          thirdY = (marker.y3 - TabBar.barHeight + THJava.instance.getCanvas().anchorY)
              * scaleNum / designWidth + pageRegionHeight;
        } else {
          y = (marker.bottom - owner.getOffsetY() - TabBar.barHeight + THJava.instance.getCanvas().anchorY)
              * scaleNum
              / designWidth
              + pageRegionHeight;
          thirdY = (marker.y3 - owner.getOffsetY() - TabBar.barHeight + THJava.instance.getCanvas().anchorY)
              * scaleNum
              / designWidth
              + pageRegionHeight;
        }

        PageLoader.graphics.fillTriangle(viewX, viewY, marker.right
            * scaleNum / designWidth, y, marker.x3 * scaleNum
            / designWidth, thirdY);

      } else {
        PageLoader.graphics.fillRect(viewX, viewY, viewW, viewH);
      }

    } else if (type == 3) {

      if (image != null) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int numerator = scaleNum;
        int denominator = designWidth;
        // A tiled image is scaled once into a tile of at least 1x1. A filtered image uses
        // createScaledImage; otherwise copyRegion copies into a new mutable image.
        if (((ImageView) object).tiled) {
          int scaledW = (imageWidth * numerator + (denominator >> 1))
              / denominator;
          int scaledH = (imageHeight * numerator + (denominator >> 1))
              / denominator;

          scaledW = Math.max(scaledW, 1);
          scaledH = Math.max(scaledH, 1);

          Image tile;
          if (((ImageView) object).flipped == false) {

            tile = Image.createImage(scaledW, scaledH);
            copyRegion(image, tile.getGraphics(), 0, 0, imageWidth,
                imageHeight, 0, 0, scaledW, scaledH, numerator,
                denominator);
          } else {
            tile = createScaledImage(null, 0, 0, scaledW, scaledH,
                image, 0, 0, numerator, denominator,
                ((ImageView) object).flipped);
          }

          if (tile != null) {
            int tileWidth = tile.getWidth();
            int tileHeight = tile.getHeight();
            if (tileWidth == 0 || tileHeight == 0) {
              PageLoader.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
              return;
            }
            // The phase into the tile pattern is taken modulo the tile size, and a nonzero phase
            // adds one extra column or row. Example: viewW=50, tileWidth=20 and tileOffsetX=5 give
            // 3+1=4 columns starting at viewX-5.
            int tileOffsetY = ((visibleArea.top - object.top) * scaleNum
                / designWidth)
                % tileHeight;
            int tileOffsetX = ((visibleArea.left - object.left) * scaleNum
                / designWidth)
                % tileWidth;
            int numTilesX = (viewW + tileWidth - 1) / tileWidth;
            int numTilesY = (viewH + tileHeight - 1) / tileHeight;
            numTilesX = Math.max(numTilesX, 1);
            numTilesY = Math.max(numTilesY, 1);

            numTilesX += (tileOffsetX == 0) ? 0 : 1;
            numTilesY += (tileOffsetY == 0) ? 0 : 1;
            int tileY = viewY - tileOffsetY;
            for (int i = 0; i < numTilesY; i++) {
              int tileX = viewX - tileOffsetX;
              for (int j = 0; j < numTilesX; j++) {
                PageLoader.graphics.drawImage(tile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                tileX += tileWidth;
              }
              tileY += tileHeight;
            }
          }
        } else {

          // scale and use image region to
          // draw
          int imgOffsetX = visibleArea.left - object.left;
          int imgOffsetY = visibleArea.top - object.top;
          int imgW = visibleArea.width();
          int imgH = visibleArea.height();

          // In display mode 6, when the image size is more than 1 pixel off the widget size, the
          // scale ratio is multiplied by 4/3 and the source offsets and size by 3/4. Example:
          // imgOffsetX=40 becomes 30.
          if ((Math.abs(imageWidth - object.getWidth()) > 1
              || Math
              .abs(imageHeight - object.getHeight()) > 1)
              && PropertyStore.zoom == 6) {

            numerator = scaleNum << 2;
            denominator = designWidth * 3;

            imgOffsetX = imgOffsetX * 3 >> 2;
            imgOffsetY = imgOffsetY * 3 >> 2;
            imgW = imgW * 3 >> 2;
            imgH = imgH * 3 >> 2;
          }

          if (imgOffsetX >= imageWidth || imgOffsetY >= imageHeight) {
            // visible area lies outside the image
            PageLoader.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          // Negative offsets are clamped to the image edge, and sizes are kept at least 1 so that
          // the copy is never empty.
          imgOffsetX = Math.max(imgOffsetX, 0);
          imgOffsetY = Math.max(imgOffsetY, 0);
          imgW = Math.max(imgW, 1);
          imgH = Math.max(imgH, 1);

          if (((ImageView) object).flipped == false) {
            copyRegion(image, PageLoader.graphics, imgOffsetX, imgOffsetY,
                imgW, imgH, viewX, viewY, viewW, viewH,
                numerator, denominator);
          } else {
            createScaledImage(PageLoader.graphics, viewX, viewY, viewW,
                viewH, image, imgOffsetX, imgOffsetY, numerator,
                denominator, ((ImageView) object).flipped);

          }
        }
      }
    }
  } catch (Exception e) {
  }

  // set original clip
  PageLoader.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
}

public final synchronized void onSizeChanged() {
}

/**
 * The strings at indices 19 and 20 swap cmdHelp with cmdLeftSoftKey. Any other proposal first removes
 * open, down and cancel, then adds back the single one that matches index 26, 27 or 29, or none. A
 * null proposal throws NullPointerException.
 */
public final void updateCommands(String proposal) {
  if (!proposal.equals(Strings.get(19).toString())
      && !proposal.equals(Strings.get(20).toString())) {
    removeCommand(cmdOpen);
    removeCommand(cmdCancel);
    removeCommand(cmdDown);
    if (proposal.equals(Strings.get(26).toString())) {
      addCommand(cmdOpen);
      return;
    }
    if (proposal.equals(Strings.get(27).toString())) {
      addCommand(cmdDown);
      return;
    }
    if (proposal.equals(Strings.get(29).toString())) {
      addCommand(cmdCancel);
      return;
    }
  } else {
    if (0 == proposal.compareTo(Strings.get(19).toString())) {
      removeCommand(cmdHelp);
      addCommand(cmdLeftSoftKey);
      return;
    }
    if (0 == proposal.compareTo(Strings.get(20).toString())) {
      removeCommand(cmdLeftSoftKey);
      addCommand(cmdHelp);
    }
  }
}

/**
 * Every command clears any drag and selection and restamps armedTime. With native commands or
 * in menu mode, commands map to event codes 5, 6 and 27 or to synthetic key presses, and
 * resetState runs afterwards. The label checks below still run in every mode.
 */
public final void commandAction(Command c, Displayable d) {

  lastPressTime = 0L;
  try {
    // reset previous selection
    dragging = false;
    invalidateArea(null);

    armedTime = ByteCodec.currentTime();

    // tests for keys, which are handled on commands
    if (THJava.nativeCommands || THJava.menuMode != 0) {
      if (c == cmdOpen) {
        THJava.instance.runAction(THJava.currentTab, 5);
      } else if (c == cmdDown) {
        THJava.instance.runAction(THJava.currentTab, 6);
      } else if (c == cmdCancel) {
        THJava.instance.runAction(THJava.currentTab, 27);
      } else if (c == cmdBack) {
        keyPressed(10);
      } else if (c == cmdLeftSoftKey) {
        keyPressed(SoftKeyBar.leftSoftKey);
      } else if (c == cmdHelp) {
        keyPressed(SoftKeyBar.rightSoftKey);
      }
      resetState();
    }

    // These labels are the ones showExitAlert puts on its alerts: index 18 exits the MIDlet, and
    // index 48 returns to this canvas.
    if (c.getLabel().equals(Strings.get(18).toString())) {
      THJava.instance.destroyApp(true);
      THJava.instance.notifyDestroyed();
      return;
    }
    if (c.getLabel().equals(Strings.get(48).toString())) {
      showScreen(this);
    }
  } catch (OutOfMemoryError e) {
    THJava.showError(THJava.outOfMemory, null);
  }
}

/**
 * Type 0 is a memory check: it shows nothing and returns false while available memory is at least
 * minMemory. Any other type always shows the alert and returns true. Type 0 offers an exit
 * command, and other types offer the command that returns to the canvas.
 */
public static boolean showExitAlert(int type) {
  if (type == 0
      && THJava.availableMemory() >= THJava.minMemory) {
    return false;
  }
  Alert alert;
  if (type == 0) {
    alert = new Alert(Strings.get(52).toString(), Strings
        .get(57).toString(), null,
        AlertType.CONFIRMATION);
    alert.addCommand(new Command(Strings.get(18).toString(),
        Command.STOP, 1));
  } else {
    alert = new Alert(Strings.get(52).toString(),
        Strings.get(57)
            .toString() + Strings.get(302).toString(), null,
        AlertType.CONFIRMATION);
    alert.addCommand(new Command(Strings.get(48).toString(), Command.STOP, 1));
  }

  alert.setTimeout(Alert.FOREVER);
  alert.setCommandListener(THJava.instance.getCanvas());
  showScreen(alert);
  return true;
}

/**
 * Clears dragging before switching displayables, so a drag cannot continue across screens.
 */
static void showScreen(Displayable screen) {
  dragging = false;
  Display.getDisplay(THJava.instance).setCurrent(screen);
}

/**
 * Garbage is collected only when an overlay was actually dropped.
 */
static void releaseBuffers() {

  GameCanvas gameCanvas = THJava.instance.getCanvas();
  if (gameCanvas.backBuffer != null) {
    gameCanvas.backBuffer = null;

    THJava.collectGarbage();
  }
}

/**
 * Sets cancelled; refreshView clears it.
 */
final void markPending() {
  cancelled = true;
}

/**
 * In landscape the canvas width and height swap roles, so these return the opposite dimension.
 */
public final int viewWidth() {
  if (!PropertyStore.rotated) {
    return getWidth();
  }
  return getHeight();
}

public final int viewHeight() {
  if (!PropertyStore.rotated) {
    return getHeight();
  }
  return getWidth();
}

/**
 * drawState 1 short-circuits to event 36 plus a repaint. Otherwise, when nothing is busy or
 * drawing and the screen lacks flag 0x10, the centre of the active layer is selected. Example:
 * left=10 and width=30 give x=25. ImageView and Panel layers use the page selection at
 * cursorX+scrollX instead.
 */
private void refreshView() {
  cancelled = false;
  if (1 == drawState) {
    THJava.instance.runAction(THJava.currentTab, 36);
    repaint();
    return;
  }
  if (!busy && !drawing && (TabManager.tabStates[THJava.currentTab] & 0x10) == 0) {
    if (!firePressed) {
      int xGrid, yGrid;

      xGrid = cursorX + scrollX;
      yGrid = cursorY + scrollY;

      if (activeLayer != null
          && !(activeLayer instanceof ImageView)
          && !(activeLayer instanceof Panel)) {
        int centreX = activeLayer.left
            + (activeLayer.getWidth() >> 1);
        int centreY = activeLayer.top
            + (activeLayer.getHeight() >> 1);
        activeLayer.handleEvent(centreX, centreY);
      } else if (PageLoader.currentPage != null) {
        PageLoader.currentPage.head.handleEvent(xGrid, yGrid);
      }

    }
    repaint();
    return;
  }
  if (activeLayer != null
      && activeLayer instanceof ShapeButton) {
    if (((ShapeButton) activeLayer).mode == 1) {
      return;
    }
    return;
  }
}

/**
 * Fires startAreaSelection(-1,-1) only while firePressed is set and more than 800 ms have passed since the
 * last command stamped armedTime.
 */
final void checkIdle() {
  if (firePressed
      && ByteCodec.currentTime() - armedTime >
      800L) {
    if (startAreaSelection(-1, -1)) {
      return;
    }
  }
}

/**
 * Builds the rectangle spanning the corners (areaStartX, areaStartY) and (cursorX, cursorY) in
 * scrolled coordinates. It takes the minimum corner and the absolute spans, so the result is the
 * same whichever way the selection was dragged. Example: 80 and cursorX=20 give x=20 with width
 * 60. selectedArea must already be non-null.
 */
private void drawSelectedArea(Graphics g) {
  int selectX;
  int selectWidth;
  int selectY;
  int selectHeight;
  if (THJava.inFrame && THJava.frameWidget != null) {
    selectX = Math.min(areaStartX - scrollX + pageOffsetX
            - (THJava.frameWidget.viewRect.left - clipOffsetX),
        cursorX);
    selectY = Math.min(areaStartY - scrollY + pageOffsetY
            - (THJava.frameWidget.viewRect.top - clipOffsetY),
        cursorY);

    selectWidth = Math.abs(areaStartX - scrollX
        + pageOffsetX
        - (THJava.frameWidget.viewRect.left - clipOffsetX) - cursorX);
    selectHeight = Math.abs(areaStartY - scrollY
        + pageOffsetY
        - (THJava.frameWidget.viewRect.top - clipOffsetY) - cursorY);

    // selectedArea is stored before the rectangle is clamped to the frame, so it keeps the
    // unclipped selection.
    selectedArea.set(THJava.frameWidget.viewRect.left
            + (selectX + scrollX - pageOffsetX)
            - THJava.frameWidget.left,
        THJava.frameWidget.viewRect.top
            + (selectY + scrollY - pageOffsetY)
            - THJava.frameWidget.top, selectWidth, selectHeight);

    // Clamps the rectangle to the frame's left, top and right edges and to the top of its footer.
    if (selectX < THJava.frameWidget.left
        - scrollX + pageOffsetX) {
      selectWidth -= (THJava.frameWidget.left - scrollX + pageOffsetX - selectX);
      selectX = THJava.frameWidget.left - scrollX + pageOffsetX;
    }

    if (selectY < THJava.frameWidget.top
        - scrollY + pageOffsetY) {
      selectHeight -= (THJava.frameWidget.top - scrollY + pageOffsetY - selectY);
      selectY = THJava.frameWidget.top - scrollY + pageOffsetY;
    }

    if (selectX + selectWidth > THJava.frameWidget.right
        - scrollX + pageOffsetX) {
      selectWidth -= (selectX + selectWidth - (THJava.frameWidget.right
          - scrollX + pageOffsetX));
    }

    if (selectY + selectHeight > THJava.frameWidget.bottom
        - scrollY + pageOffsetY) {
      selectHeight -= (selectY
          + selectHeight - (THJava.frameWidget.bottom
          - scrollY + pageOffsetY));
    }
  }

  else {
    selectX = Math.min(areaStartX - scrollX + pageOffsetX, cursorX);
    selectY = Math.min(areaStartY - scrollY + pageOffsetY, cursorY);

    selectWidth = Math.abs(areaStartX - scrollX
        + pageOffsetX - cursorX);
    selectHeight = Math.abs(areaStartY - scrollY
        + pageOffsetY - cursorY);

    selectedArea.set(selectX + scrollX - pageOffsetX, selectY + scrollY
            - pageOffsetY, selectWidth,
        selectHeight);
  }

  // Drawn only when a Graphics is given. The colour is restored afterwards, but the stroke is
  // always reset to SOLID.
  if (g != null) {
    int prevColor = g.getColor();
    g.setColor(0, 0, 0);
    g.setStrokeStyle(Graphics.DOTTED);
    g
        .drawRect(selectX, selectY, selectWidth,
            selectHeight);
    g.setStrokeStyle(Graphics.SOLID);
    g.setColor(prevColor);
  }
}
/*
 * Handles pointer input, an area selection mode and drawing helpers for the canvas, using static
 * fields that other UI classes share. startAreaSelection refuses to start while any other modal activity is
 * flagged, then stores the cursor in content coordinates and moves it 20 pixels away from the
 * nearer edges. It then asks either the engine or the current page store to update before
 * repainting. The rendering helpers tile images, clip fills, and check once how the platform
 * blends alpha and applies translation. initStatics must run before the canvas is used because it
 * creates the lock and loads the icons.
 */
	public static boolean repaintPending;
	public static boolean inputLocked;
	public static int selectionMode;
	private int prevWidth;
	private int prevHeight;
	private int prevMode;
	public static Image iconRss;
	public static Image iconCard;
	public static Image iconFinal;
	/**
	 * Stays 0 until probeTranslate runs, which always leaves it at 1 or 2.
	 */
	int translateSupport = 0;
	/**
	 * Bit set filled by detectRenderMode; 0 means the platform has not been probed yet.
	 */
	public static byte capabilities;

	final boolean startAreaSelection(int px, int py) {
		// Returns false with nothing changed if any other mode, overlay, text input, progress bar
		// or tab flag is active.
		if (menuOpen || dragging || drawState != 0
				|| (TabManager.tabStates[THJava.currentTab] & 128) != 0
				|| (TabManager.tabStates[THJava.currentTab] & 512) != 0
				|| (TabManager.tabStates[THJava.currentTab] & 1) != 0
				|| busy || drawing || activeSide > 0
				|| ProgressBar.visible[THJava.currentTab]
				|| TextInput.current != null || SoftKeyBar.hasActivePanel()
				|| activeOverlay != null)
			return false;

		// Probing happens lazily; detectRenderMode always sets a nonzero bit, so this runs once
		// per initStatics.
		if (capabilities == 0)
			detectRenderMode();

		// Passing -1 for px keeps the existing cursor position.
		if (px != -1) {
			cursorX = px;
			cursorY = py;
		}

		firePressed = false;
		resetState();
		drawState = 1;

		// Converts from screen to content coordinates: cursorX 50, pageOffsetX 0 and scrollX 120 give
		// areaStartX 170.
		areaStartX = cursorX - pageOffsetX + scrollX;
		areaStartY = cursorY - pageOffsetY + scrollY;

		if (THJava.useEngine && THJava.engine != null) {
			clipOffsetX = THJava.engine.getOffsetX();
			clipOffsetY = THJava.engine.getOffsetY();
		}

		selectedArea = new Rect();
		THJava.setBusy(true);
		SoftKeyBar.instance.setSoftKey(Strings.get(19), 164, 0);
		SoftKeyBar.instance.setSoftKey(Strings.get(20),
				2, 1);

		// Shifts the cursor 20 pixels toward the side with room; with cursorY 300 and pageRegionHeight
		// 310, 320 > 310 so offY becomes -20 and cursorY ends at 280.
		int offX = 20;
		int offY = 20;
		if (cursorY + 20 > viewHeight())
			offY = -20;
		if (cursorX + 20 > viewWidth())
			offX = -20;

		// A second check against the engine's content bounds turns an offset that would pass them
		// back toward the content.
		if (THJava.useEngine && THJava.engine != null) {
			if ((areaStartY + offY) > THJava.engine.zoom)
				offY = -20;
			if ((areaStartX + offX) > THJava.engine.scale)
				offX = -20;
		}

		cursorX += offX;
		cursorY += offY;

		drawSelectedArea(null);
		cursorState = 0;

		if (THJava.useEngine && THJava.engine != null) {
			THJava.engine.invalidate(null, false, false);
		} else {
			PageLoader.currentPage.head.invalidate(null, false, false);
		}

		repaint();
		moveStep = 4;

		return true;
	}

	// Fills the given area with copies of the image, or of a one pixel wide RGB column when no image is given
	static void tileImage(Graphics g, Image img, int[] rgb, int x, int y, int w, int h) {
		// The caller's clip is saved and restored at the end, so tiling never leaks its clip.
		int savedX = g.getClipX(), savedY = g.getClipY();
		int savedW = g.getClipWidth(), savedH = g.getClipHeight();
		// A negative origin is trimmed into the area: x -5 with w 30 becomes x 0, w 25.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		g.setClip(x, y, w, h);

		int tileH, tileW;
		if (img != null) {
			tileH = img.getHeight();
			tileW = img.getWidth();
		} else {
			tileH = rgb.length;
			tileW = 1;
		}

		// Ceiling division, so a partial last tile is drawn and clipped: w 25 with tileW 10 gives
		// 3 columns.
		int cols = (w + tileW - 1) / tileW;
		int rows = (h + tileH - 1) / tileH;
		int sx = 0;

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (img != null) {
					g.drawImage(img, x + sx, y, Graphics.TOP | Graphics.LEFT);
				} else {
					// Without an image, the column is rgb.length pixels tall with scan length 1.
					g.drawRGB(rgb, 0, 1, x + sx, y, tileW, tileH, true);
				}
				sx += tileW;
			}
			// The y parameter itself is advanced row by row; sx restarts at the left for each row.
			sx = 0;
			y += tileH;
		}

		g.setClip(savedX, savedY, savedW, savedH);
	}

	// Draws a semi-transparent pixel over white and reports whether it was blended
	private static boolean checkAlphaBlend(boolean premultiplied) {
		int[] buf = new int[1];
		int[] res = new int[1];

		// A 1x1 white mutable image serves as the background to blend over.
		Image test = Image.createImage(1, 1);
		Graphics g = test.getGraphics();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 1, 1);

		buf[0] = 1610612736;
		// With false the pixel goes through an RGB image; with true it goes through drawRGB
		// directly.
		if (!premultiplied)
			g.drawImage(Image.createRGBImage(buf, 1, 1, true), 0, 0, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRGB(buf, 0, 1, 0, 0, 1, 1, true);

		test.getRGB(res, 0, 1, 0, 0, 1, 1);

		// Blending counts as working only if the read-back pixel matches neither of the two tested
		// values.
		return res[0] != -16777216 && res[0] != -1;
	}

	// Sets bit 2 when RGB images blend, bit 4 when only drawRGB blends, bit 1 when neither does
	static void detectRenderMode() {
		if (!checkAlphaBlend(false)) {
			if (checkAlphaBlend(true)) {
				capabilities |= 4;
			} else {
				capabilities |= 1;
			}
		} else {
			capabilities |= 2;
		}
	}

	final void invalidateArea(Rect area) {
		// Acts only while menuIndex is 1; a null area resets it to 0 so later calls return
		// early, but that null update is still passed on.
		if (menuIndex != 1)
			return;
		if (area == null)
			menuIndex = 0;

		if (THJava.useEngine && THJava.engine != null) {
			THJava.engine.invalidate(area, false, true);
		} else {
			PageLoader.currentPage.head.invalidate(area, false, true);
		}
	}

	// Checks whether drawRGB honours the graphics translation: 1 if not, 2 otherwise
	final void probeTranslate() {
		try {
			// A 1x2 image is painted white, translated down one row, and a pixel drawn at (0,0)
			// should land on row 1.
			Image test = Image.createImage(1, 2);
			Graphics g = test.getGraphics();
			int[] rgb = new int[1];
			g.setColor(255, 255, 255);
			rgb[0] = 0;
			g.fillRect(0, 0, 1, 2);
			g.translate(0, 1);
			g.drawRGB(rgb, 0, 1, 0, 0, 1, 1, false);
			test.getRGB(rgb, 0, 1, 0, 1, 1, 1);
			// If row 1 did not receive the drawn pixel, drawRGB ignored the translation.
			if (rgb[0] != -16777216)
				translateSupport = 1;
		} catch (Exception e) {
		} finally {
			// Any exception still leaves a value: translateSupport falls back to 2 unless the probe
			// already set 1.
			if (translateSupport == 0)
				translateSupport = 2;
		}
	}

	private void handlePointer(int px, int py, int type) {
		// The tab bar gets first chance at the event while menuBarTapped is set; consuming it clears
		// menuBarTapped.
		if (menuBarTapped && TabBar.isActive() && THJava.tabBar != null) {
			if (THJava.tabBar.handlePointer(px, py)) {
				menuBarTapped = false;
				return;
			}
		}

		// While no panel is being dragged, the soft-key bar may take the event before anything else.
		if (draggedPanel == null && SoftKeyBar.instance.dispatchPointer(px, py, true)) {
			return;
		}

		// Events are dropped while busy or drawing.
		if (busy || drawing)
			return;

		// A drag moves the overlay's content; a release is its tap (or the end of its drag).
		if (activeOverlay != null) {
			if (dragging)
				activeOverlay.handlePointer(px, py);
			else
				activeOverlay.resetScroll(px, py);
			return;
		}

		cursorX = px;
		cursorY = py;
		// In the header only type 2 does anything: it centers on the point and returns without
		// moving into content.
		if (activeSide != 0 && py <= bottomLimit) {
			if (type == 2 && !busy && !drawing) {
				centerOn(px, py);
				tryMove(0);
				repaint();
			}
			return;
		}

		if (activeSide != 0 && py > bottomLimit) {
			// Moves the cursor into content coordinates below the header: bottomLimit 40 and py
			// 100 give cursorY 59.
			cursorY -= bottomLimit + 1;
		}
		// Keeps at least 10 pixels to the right edge; the bottom clamp applies only for
		// activeSide 0 or 2.
		cursorX = Math.max(cursorX, 0);
		cursorX = Math.min(cursorX, viewWidth - 10);
		cursorY = Math.max(cursorY, 0);

		if (activeSide == 0) {
			cursorY = Math.min(cursorY, viewHeight - 13);
		} else if (activeSide == 2) {
			cursorY = Math.min(cursorY, contentHeight - 13);
		}

		tryMove(0);

		// Action 8 fires only for type 2 events outside the header while tab flags 512 and 256 are
		// clear.
		if ((activeSide != 0 && py <= bottomLimit)
				|| type != 2
				|| (TabManager.tabStates[THJava.currentTab] & 512) != 0
				|| (TabManager.tabStates[THJava.currentTab] & 256) != 0)
			return;

		handleKeyAction(8);
	}

	public static void fillClipped(int x, int y, int w, int h, Graphics g) {
		// Trims the left and top edges to the clip, then caps the size at the clip's right and
		// bottom: clip x 10 w 100 with x 5 w 50 gives x 10, w 45.
		if (x < g.getClipX()) {
			w -= g.getClipX() - x;
			x = g.getClipX();
		}

		if (y < g.getClipY()) {
			h -= g.getClipY() - y;
			y = g.getClipY();
		}

		g.fillRect(x, y,
				Math.min(w, g.getClipX() + g.getClipWidth() - x),
				Math.min(h, g.getClipY() + g.getClipHeight() - y));
	}

	private void drawTitleBar(Graphics g) {
		if (THJava.uiMode == 0)
			return;

		int prevColor = g.getColor();
		// The row height is the level-2 cache image's height plus 6; the band spans rowHeight+21
		// pixels below TabBar.barHeight.
		int textHeight = PageLoader.fontForLevel(2, false).getHeight();
		int rowHeight = textHeight + 6;

		g.setColor(0);
		g.drawRect(0, TabBar.barHeight, viewWidth(), rowHeight + 21);
		g.fillRect(0, TabBar.barHeight, viewWidth(), rowHeight + 21);

		if (THJava.uiMode == 1) {
			// Toolbar parts are painted only in mode 1 and only when all three exist.
			if (THJava.toolbar[0] != null && THJava.toolbar[1] != null && THJava.toolbar[2] != null) {
				THJava.toolbar[0].paint(g);
				THJava.toolbar[1].paint(g);
				THJava.toolbar[2].paint(g);
			}
		}

		// Two one-pixel lines in different greys close the band at its last two rows.
		g.setColor(0x808080);
		g.fillRect(0, TabBar.barHeight + rowHeight + 20, viewWidth(), 1);
		g.setColor(0xC0C0C0);
		g.fillRect(0, TabBar.barHeight + rowHeight + 21, viewWidth(), 1);
		// Restores the caller's colour so later drawing is unaffected.
		g.setColor(prevColor);
	}

	public static void initStatics() {
		// Resets all shared state; a repeated call replaces the lock object, so holders of the old
		// one no longer synchronise with new users.
		isInitialized = true;
		isExiting = false;
		lock = new Object();
		mode = 0;
		cycle = 0;
		loading = false;
		dragging = false;
		draggedPanel = null;
		exiting = false;
		suspended = false;
		repaintPending = false;
		inputLocked = false;
		int[][] offsets = {{0, 45}, {0, 115}, {100, 51}, {0, 62}, {90, 103}, {90, 48}, {90, 115}, {184, 287}, {91, 62},
				{116, 99}, {94, 79}, {36, 21}, {93, 46}, {137, 20}, {29, 91}, {3, 59}, {157, 115}, {203, 352},
				{103, 136}, {188, 303}, {187, 289}, {173, 275}, {178, 284}, {0, 26}, {174, 276}, {175, 170}, {176, 171},
				{177, 280}, {27, 285}, {98, 125}, {8, 30}, {129, 62}, {126, 5}, {125, 46}, {98, 124}, {136, 165},
				{37, 22}, {198, 64}, {198, 63}, {92, 122}, {180, 281}, {183, 281}, {6, 27}, {191, 31}, {5, 26}, {7, 28},
				{155, 115}, {4, 25}, {156, 23}, {123, 4}, {18, 42}, {130, 0}, {132, 151}, {134, 123}, {105, 46},
				{106, 47}, {24, 80}, {102, 275}, {138, 166}, {102, 275}, {19, 120}, {167, 263}, {17, 39}, {0, 145},
				{0, 146}, {117, 45}, {117, 48}, {25, 170}, {25, 171}, {119, 128}, {120, 20}, {121, 127}, {165, 261},
				{166, 262}, {145, 27}, {100, 107}, {100, 128}, {100, 48}, {0, 26}, {0, 20}, {2, 20}, {171, 46},
				{169, 99}, {170, 79}};
		selectionMode = 0;
		baseWidth = 10;
		baseHeight = 14;
		designWidth = 2;
		scaleNum = 1;
		iconRss = ImageView.loadImage("/rss.png");
		iconCard = ImageView.loadImage("/popup.png");
		iconFinal = ImageView.loadImage("/final.png");
		cursorState = 0;
		activeLayer = null;
		dirty = false;
		canDraw = true;
		edgeOffset = 0;
		scrollKind = 0;
		pixelBuffer = null;
		bufferCapacity = 0;
		columnBuffer = null;
		columnBufferCapacity = 0;
		hitCount = 0;
		lastY = 0;
		viewportFlags = 0;
		animating = false;
		armedTime = 0L;
		drawState = 0;
		statusText = "";
		// Clearing capabilities makes the next startAreaSelection probe the platform again.
		capabilities = 0;
		activeOverlay = null;
	}

	public final void showAlert(String title, String message) {
		// Uses error type 0 to show a title and message pair.
		HttpTransfer.showError(0, new ByteText(title), new ByteText(message));
	}

	// ------------------------------------------------------------------
	//  saveScreenshot
	//  Writes the image to a file under the configured folder.
	//  When screenshotFlags[0] is set the work is handed to a background
	//  ScreenshotThread; otherwise it is done here.
	// ------------------------------------------------------------------
	final void saveScreenshot(Image img, int format) {
		// The background path returns at once without waiting for the file to be written.
		if (THJava.screenshotFlags[0]) {
			new ScreenshotThread(this, AppConfig.properties[2], img, format,
					true).start();
			System.gc();
			return;
		}

		// Synchronous path
		ScreenshotJob job = new ScreenshotJob(this, AppConfig.properties[2], img,
				format, true);
		writeScreenshot(job);
	}

	/**
	 * Fire in area selection (action 36): the part of the page image inside the selection is
	 * saved as a PNG screenshot.
	 */
	final void saveSelection() {
		int x = Math.max(selectedArea.left + pageOffsetX, 0);
		int y = Math.max(selectedArea.top + pageOffsetY, 0);
		int w = Math.min(selectedArea.right + pageOffsetX + 1, pageRegionWidth) - x;
		int h = Math.min(selectedArea.bottom + pageOffsetY + 1, pageRegionHeight) - y;
		if (w > 0 && h > 0) {
			saveScreenshot(Image.createImage(pageImage, x, y, w, h, Sprite.TRANS_NONE), 1);
		}
	}

	/** Writes one screenshot job to its file; ScreenshotThread runs it in the background. */
	final void writeScreenshot(ScreenshotJob job) {
		FileConnection fc = null;
		OutputStream out = null;

		try {
			fc = (FileConnection) Connector
					.open("file:///" + job.folder);
			// The target folder is created on demand.
			if (!fc.exists()) {
				fc.mkdir();
			}

			// Avoid overwriting existing files by appending a counter
			Enumeration files = fc.list();
			// Directory entries end in "/", which is stripped so they are compared by plain name
			// too.
			Vector names = new Vector();
			while (files.hasMoreElements()) {
				String name = (String) files.nextElement();
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				names.addElement(name);
			}

			// Rescans after each rename until no case-insensitive match remains: with shot.png and
			// shot-1.png present, the name becomes shot-2.png.
			int count = 1;
			while (names.size() != 0) {
				int j = 0;
				while (!((String) names.elementAt(j))
						.equalsIgnoreCase(job.fileName)) {
					j++;
					if (j == names.size())
						break;
				}
				if (j == names.size())
					break;
				job.fileName = job.baseName + "-" + (count++)
						+ job.extension;
			}

			// The folder is prepended so fileName holds the full path for the open and the alerts.
			job.fileName = job.folder + job.fileName;
			// The folder's connection is closed first; fc stays null if the file does not open.
			fc.close();
			fc = null;
			fc = (FileConnection) Connector.open("file:///" + job.fileName);
			if (!fc.exists()) {
				fc.create();
			}

			out = fc.openOutputStream();
			// Format 1 is encoded into a byte array first; any other format streams through the
			// Codec constructor with value 100.
			if (job.format == 1) {
				byte[] encoded = ImageEncoder.encode(job.image);
				out.write(encoded, 0, encoded.length);
			} else {
				new Codec(job.image, 100, out);
			}

			out.flush();
			out.close();

			// Success returns here, skipping the cleanup below.
			System.gc();
			if (job.listener != null) {
				job.listener.showAlert("ScreenShot Saved:", job.fileName);
			}
			fc.close();
			return;
		} catch (Exception e) {
			// Ordinary exceptions and OutOfMemoryError are both reported with the file name and
			// error text, then fall through to cleanup.
			if (job.listener != null) {
				job.listener.showAlert("ScreenShot Saving Failed",
						job.fileName + "\n" + e.toString());
			}
		} catch (OutOfMemoryError oom) {
			if (job.listener != null) {
				job.listener.showAlert("ScreenShot Saving Failed",
						job.fileName + "\n" + oom.toString());
			}
		}

		try {
			// On failure the output stream is closed, the connection's target is deleted when
			// deleteOnFail is set, then closed; errors here raise a separate alert.
			if (out != null)
				out.close();
			if (job.deleteOnFail && fc != null)
				fc.delete();
			if (fc != null)
				fc.close();
		} catch (Exception e) {
			if (job.listener != null) {
				job.listener.showAlert("Delete Failed", job.fileName
						+ "\n" + e.toString());
			}
		}
	}
}
