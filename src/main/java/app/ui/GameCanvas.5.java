/*
 * Keeps a scrollable viewport over the current page from PageLoader and turns pointer presses and
 * drags into scrolling, key actions or text-input stepping. setMode switches the view between mode
 * 0 and mode 2. It moves scrollX/scrollY and scrollX2/scrollY2, redraws the page with setRegion
 * and setClip, and updates the scroll bars. In mode 2, clampScrollLimits maps page positions into
 * a smaller strip of mapWidth by headerHeight using scaleNum/designWidth, and centerOn maps
 * pointer positions back onto the page. pointerPressed must run before pointerDragged, because it
 * records the reference point, the press time and whether the press landed in that strip.
 */
package app.ui;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Canvas;

/**
 * {@code GameCanvas} is the application's main {@link javax.microedition.lcdui.Canvas}. It keeps the
 * viewport over the current page and handles pointer input on it.
 */
public final class GameCanvas extends Canvas implements Drawable, CommandListener {
    public static Object lock;
    public static int mode;
    public static boolean paused;
    /**
     * Set once a drag gesture begins, so later drag events skip the gesture-start handling.
     */
    public static boolean dragging;
    /**
     * When non-null, drags move this panel to the pan position plus the scroll offset.
     */
    public static Panel activeLayer2;
    public static boolean loading;
    public static byte mode2;
    public static boolean drawing2;
    public static boolean exiting;
    public static boolean isDirty;
    public static int debugLevel;
    public static int baseWidth;
    public static int baseHeight;
    /**
     * Page-to-strip scale is scaleNum/designWidth: a strip coordinate is a page coordinate times
     * scaleNum divided by designWidth, and centerOn applies the inverse.
     */
    public static int designWidth;
    public static int scaleNum;
    /**
     * Extra right-hand bound for the strip markers, used only when it is smaller than mapWidth.
     */
    public static int lastViewWidth;
    public static int pendingIndex;
    public static Widget2 pendingWidget;
    /**
     * When set, redrawPage re-applies the region and clip before drawing; setMode sets it when
     * called while a draw is in progress.
     */
    public static boolean dirty;
    /**
     * clampScrollLimits does nothing unless this is set.
     */
    public static boolean canDraw;
    /**
     * Vertical offset added to every strip marker row; setMode sets it to the part of the tab bar
     * height not yet scrolled past.
     */
    public static int edgeOffset;
    public static Panel leftPanelView;
    public static Panel hScrollBar;
    public static int bufferIndex;
    public static boolean animating;
    /**
     * Time of the last press, from ByteCodec.now(); drags only try openPopup once the elapsed
     * value exceeds 800, and zeroing it makes that test pass on later drags.
     */
    public static long armedTime;
    /**
     * When 1, drag scrolling follows the pointer's position against inner zones of the view
     * instead of the raw drag delta.
     */
    public static byte drawState;
    /**
     * Gets the first chance at moved drag events and blocks drag scrolling while non-null.
     */
    public static Screen activeOverlay;
    /**
     * True only when the last press landed in the strip area in a mode other than 0; drags then
     * re-center the page under the pointer.
     */
    private boolean pointerDown = false;
    /**
     * Auto-scroll state during strip drags: 0 none, 1 scrolling up because the marker is above row
     * 50, 6 scrolling down because the pointer is below bottomLimit; changing away from a non-zero
     * state calls syncView(true).
     */
    private int clipStep = 0;
    /**
     * Set when a drag reaches the top or bottom 11 pixels during auto-scroll; a later drag that
     * moves more than 40 pixels vertically then restarts the gesture through pointerPressed.
     */
    private boolean active = false;
    /**
     * True when the press landed in a corner zone of the soft key bar.
     */
    private boolean menuOpen = false;
    private boolean menuBarTapped = false;
    public boolean dirty2 = false;
    public boolean autoRepeat = true;
    private int blankFrames = 0;
    public boolean needsRedraw = false;
    public Image backBuffer = null;
    /**
     * Current view mode; only 0 and 2 change scroll state in the code here.
     */
    public int activeSide;
    /**
     * Source image copied back onto PageLoader.graphics when setMode shifts the view up.
     */
    public Image backBuffer2;
    public int viewWidth;
    public int viewHeight;
    public int mapHeight;
    /**
     * Full region size passed to setRegion and setClip on the current page.
     */
    public int viewWidth2;
    public int viewHeight2;
    /**
     * Width of the mode-2 strip, used with headerHeight to clamp the markers.
     */
    private int mapWidth;
    private int headerHeight;
    /**
     * Page extent used to clamp the strip window and centerOn results.
     */
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Rows at or above this count as the strip in mode 2; drags below it scroll downward.
     */
    public int bottomLimit;
    public int contentHeight;
    /**
     * scrollX/scrollY are a second offset inside the view, on top of the page region origin held
     * in scrollX2/scrollY2; scrollY2 is kept at or below zero and passed negated to setRegion.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Step size handed on with key actions and scheduled timers during drag scrolling; it is reset
     * to 6 before each axis and kept at least 12 in drawState 1.
     */
    private int cellSize;
    /**
     * Upper bound for scrollX in setMode.
     */
    private int extraWidth;
    /**
     * Used as the upper bound for scrollY in setMode.
     */
    private int maxScrollX;
    /**
     * Top-left of the viewport rectangle in the strip; cursorW by cursorH + 1 is its size.
     */
    private int clampX;
    private int clampY;
    private int cursorW;
    private int cursorH;
    private int chunkWidth;
    private int chunkHeight;
    /**
     * Offset of the strip window within the page; setMode keeps it inside scaledWidth by
     * scaledHeight.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Copies of anchorX/anchorY, taken in setMode only while a draw is in progress.
     */
    private int dragX;
    private int dragY;
    /**
     * Focus position within the view, in view pixels.
     */
    int panX = 0;
    int panY = 0;
    /**
     * Exposed by getCellSize/setCellSize; starts at 8 and resetCellSize sets it to 18.
     */
    private int cellSize2 = 8;
    /**
     * Reference point for drag deltas; each drag advances only the axis it acted on.
     */
    private int lastPointerX = 0;
    private int lastPointerY = 0;
    private int panOriginX = 0;
    private int dirX = 0;
    private int dirY = 0;
    /**
     * Top-left of the 10 by 13 focus marker in the strip.
     */
    private int flashX = 0;
    private int flashY = 0;
    public int scrollX2 = 0;
    public int scrollY2 = 0;
    /**
     * Guard flags: pointer events are ignored while either is set, and centerOn holds both for its
     * whole redraw.
     */
    boolean drawing = false;
    public boolean busy = false;
    private boolean cancelled = false;
    private Timer timer = new Timer();
    public Sprite overlaySprite = null;
    public boolean flag = false;

    /**
     * Switches the viewport mode, recalculating the scroll offsets so the
     * focused position stays roughly where it was.
     */
    public final void setMode(int newMode) {
        // Nothing changes when bit 1 or bit 0x200 of the current tab's state word is set.
        if ((TabManager.tabStates[THJava.tabState] & 1) == 0
                && (TabManager.tabStates[THJava.tabState] & 0x200) == 0) {
            // Starts from the current offsets; focusX/focusY carry the focus point in view pixels
            // and focusContentY carries its row in page content, so the focus can be placed again
            // after the mode changes.
            bufferIndex = 0;
            int focusX = 0;
            int focusY = 0;
            boolean resized = false;
            int focusContentY = 0;
            int savedScrollX = this.scrollX;
            int newScrollY = this.scrollY;
            // Switching to mode 2 stops the current tab's view and clears MediaState.playing
            // first.
            if (newMode == 2 && TabManager.tabViews[THJava.tabState] != null) {
                MediaState.playing = false;
                TabManager.tabViews[THJava.tabState].stop();
            }
            switch (this.activeSide) {
                case 0:
                    focusX = this.panX;
                    focusY = this.panY;
                    // Leaving mode 0 records the focus row minus the tab bar height, because the
                    // bar is counted differently in the strip layout.
                    focusContentY = this.scrollY - this.scrollY2 + this.panY - TabBar.BAR_HEIGHT;
                    if (newMode != 0) {
                        resized = true;
                        if (PageLoader.currentPage != null) {
                            if (leftPanelView != null) {
                                // The scroll bars are resized to bottomLimit, the visible height
                                // in the strip layout, and given a thumb in proportion to page
                                // size.
                                leftPanelView.setSize(this.bottomLimit);
                                leftPanelView.setValue(this.scaledHeight * this.bottomLimit
                                        / (PageLoader.currentPage.pageHeight - TabBar.BAR_HEIGHT));
                            }
                            if (hScrollBar != null) {
                                hScrollBar.barY = this.bottomLimit - 6;
                                hScrollBar.setSize(6);
                                hScrollBar.thumb.y = this.bottomLimit - 6;
                                hScrollBar.thumb.setHeight(6);
                                hScrollBar.setValue(this.scaledWidth * this.viewWidth / PageLoader.currentPage.pageWidth);
                            }
                        }
                        // Brings the tab bar back into view: with BAR_HEIGHT 20, scrollY 5 and
                        // scrollY2 -10, 15 pixels have scrolled past, so newScrollY grows by 5 to
                        // 10.
                        if (TabBar.BAR_HEIGHT - (-this.scrollY2 + this.scrollY) > 0) {
                            newScrollY += TabBar.BAR_HEIGHT - (-this.scrollY2 + this.scrollY);
                        }
                        // If the focus row plus half the content height falls into the rows the
                        // strip will cover, the view is moved up and the back buffer is copied to
                        // match.
                        if (focusY + newScrollY + (this.contentHeight >> 1) + 1 > this.viewHeight2 - this.headerHeight) {
                            focusContentY += TabBar.BAR_HEIGHT;
                            // Past the whole view height, the content moves up by the full
                            // headerHeight.
                            if (focusY + newScrollY + (this.contentHeight >> 1) + 1 > this.viewHeight2) {
                                int shiftedY = newScrollY + TabBar.BAR_HEIGHT;
                                copyRegion(this.backBuffer2, PageLoader.graphics, 0, this.headerHeight, this.viewWidth2,
                                        this.viewHeight2 - this.headerHeight, 0, 0);
                                newScrollY = shiftedY - this.headerHeight;
                                this.scrollY2 -= this.headerHeight;
                            } else {
                                // Otherwise it moves up only by the overlap: with focusY 100,
                                // newScrollY 10, contentHeight 40 and a limit of 160 - 40 = 120,
                                // the sum is 131, so the content moves up 11 rows.
                                int rowH = focusY + newScrollY + (this.contentHeight >> 1) + 1
                                        - (this.viewHeight2 - this.headerHeight);
                                copyRegion(this.backBuffer2, PageLoader.graphics, 0, rowH, this.viewWidth2,
                                        this.viewHeight2 - this.headerHeight, 0, 0);
                                newScrollY -= rowH;
                                this.scrollY2 -= rowH;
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
                            PageLoader.currentPage.setRegion(-this.scrollX2, -this.scrollY2, this.mapWidth, this.headerHeight);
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
                        focusContentY = this.scrollY - this.scrollY2 + this.panY + TabBar.BAR_HEIGHT;
                        focusX = this.panX;
                        focusY = this.panY;
                        break;
                    }
                    // Switching between other modes centers the focus in the view.
                    focusContentY = this.scrollY - this.scrollY2 + this.panY;
                    focusX = this.viewWidth >> 1;
                    focusY = this.contentHeight >> 1;
                    break;
                default:
                    break;
            }
            this.activeSide = newMode;
            if (PageLoader.currentPage != null) {
                // toggleMirror is applied on every mode switch, before updateScrollLimits
                // recalculates the bounds.
                PageLoader.currentPage.toggleMirror();
            }
            updateScrollLimits();
            if (PageLoader.currentPage != null && newMode == 0) {
                // When switching to mode 0, a page no taller than mapHeight is pinned to the top;
                // a page scrolled beyond its bottom is pulled back so its last row meets
                // mapHeight.
                if (PageLoader.currentPage.pageHeight <= this.mapHeight) {
                    focusY += newScrollY - this.scrollY2;
                    this.scrollY2 = 0;
                    newScrollY = 0;
                } else if (-this.scrollY2 > PageLoader.currentPage.pageHeight - this.mapHeight) {
                    newScrollY += -PageLoader.currentPage.pageHeight + this.mapHeight - this.scrollY2;
                    this.scrollY2 = this.mapHeight - PageLoader.currentPage.pageHeight;
                }
                // The excess over the scroll limit, and then any focus row within 13 of the
                // bottom, is moved between newScrollY and focusY, so the focus point stays where
                // it was on the page.
                if (newScrollY > this.maxScrollX) {
                    focusY += newScrollY - this.maxScrollX;
                    newScrollY = this.maxScrollX;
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
                    this.panX = focusX;
                    // The pan row is rebuilt from the saved content row under the new offsets and
                    // kept at zero or more.
                    this.panY = Math.max(focusContentY + this.scrollY2 - this.scrollY, 0);
                    // An offset past its limit is clamped, and the pan point moves by the same
                    // amount so it stays over the same content.
                    if (-this.scrollX + this.extraWidth < 0) {
                        this.panX -= this.extraWidth - this.scrollX;
                        this.scrollX = this.extraWidth;
                    }
                    if (-this.scrollY + this.maxScrollX < 0) {
                        this.panY -= this.maxScrollX - this.scrollY;
                        this.scrollY = this.maxScrollX;
                    }
                    // The scroll bars return to full view height, with thumbs sized to view over
                    // page.
                    if (PageLoader.currentPage != null) {
                        if (leftPanelView != null) {
                            leftPanelView.setSize(this.viewHeight);
                            leftPanelView.setValue(this.viewHeight * this.viewHeight / PageLoader.currentPage.pageHeight);
                        }
                        if (hScrollBar != null) {
                            hScrollBar.barY = this.viewHeight - 6;
                            hScrollBar.setSize(6);
                            hScrollBar.thumb.y = this.viewHeight - 6;
                            hScrollBar.thumb.setHeight(6);
                            hScrollBar.setValue(this.viewWidth * this.viewWidth / PageLoader.currentPage.pageWidth);
                        }
                    }
                    break;
                case 2:
                    // Scrolls horizontally so the focus is centered, or goes straight to the right
                    // limit when centering would pass it.
                    if (focusX + this.scrollX > this.viewWidth2 - (this.viewWidth >> 1)) {
                        this.scrollX = this.extraWidth;
                    } else if (focusX > this.viewWidth >> 1) {
                        this.scrollX += focusX - (this.viewWidth >> 1);
                    }
                    // Slides the strip window so the visible area stays inside it, but never lets
                    // it run past scaledWidth.
                    if (-this.anchorX > this.scrollX - this.scrollX2) {
                        this.anchorX = this.scrollX2 - this.scrollX;
                    } else if (this.viewWidth + this.scrollX - this.scrollX2 > this.scaledWidth - this.anchorX) {
                        this.anchorX = this.scrollX2 - this.viewWidth - this.scrollX + this.scaledWidth;
                    }
                    // Same centering rule on the vertical axis, using half of contentHeight.
                    if (focusY + this.scrollY > this.viewHeight2 - (this.contentHeight >> 1)) {
                        this.scrollY = this.maxScrollX;
                    } else if (focusY > this.contentHeight >> 1) {
                        this.scrollY += focusY - (this.contentHeight >> 1);
                    }
                    if (-this.anchorY > this.scrollY - this.scrollY2) {
                        this.anchorY = this.scrollY2 - this.scrollY;
                    } else if (this.contentHeight + this.scrollY - this.scrollY2 > this.scaledHeight - this.anchorY) {
                        this.anchorY = this.scrollY2 - this.contentHeight - this.scrollY + this.scaledHeight;
                    }
                    // The strip window never extends below the page bottom and never starts below
                    // zero.
                    if (-this.anchorY + this.scaledHeight > PageLoader.currentPage.pageHeight) {
                        this.anchorY = Math.min(-PageLoader.currentPage.pageHeight + this.scaledHeight, 0);
                    }
                    if (this.drawing) {
                        this.dragX = this.anchorX;
                        this.dragY = this.anchorY;
                    }
                    // The pan row is kept between zero and contentHeight - 13, so the 13-pixel
                    // focus row stays on screen.
                    this.panY = Math.max(focusContentY + this.scrollY2 - this.scrollY, 0);
                    if (this.panY > this.contentHeight - 13) {
                        this.panY = this.contentHeight - 13;
                    }
                    // edgeOffset becomes the part of the tab bar still visible above the strip
                    // window, or zero once the bar is scrolled past.
                    if (-this.scrollY2 + this.scrollY - this.anchorY < TabBar.BAR_HEIGHT) {
                        edgeOffset = TabBar.BAR_HEIGHT - (-this.scrollY2 + this.scrollY - this.anchorY);
                    } else {
                        edgeOffset = 0;
                    }
                    // Markers are recomputed before the pending widget is cleared.
                    clampScrollLimits();
                    pendingWidget = null;
                    pendingIndex = 0;
                    break;
                default:
                    break;
            }
            if (PageLoader.currentPage != null) {
                PageLoader.currentPage.setRegion(-this.scrollX2, -this.scrollY2, this.viewWidth2, this.viewHeight2);
                PageLoader.currentPage.setClip(0, 0, this.viewWidth2, this.viewHeight2);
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
     * Returns the value last set by setCellSize or resetCellSize, not the drag step in cellSize.
     */
    public final int getCellSize() {
        return this.cellSize2;
    }

    public final void setCellSize(int newSize) {
        this.cellSize2 = newSize;
    }

    /**
     * Stores x in panOriginX and y in dirX.
     */
    public final void setPanOrigin(int x, int y) {
        this.panOriginX = x;
        this.dirX = y;
    }

    public final void resetCellSize() {
        this.cellSize2 = 18;
    }

    /** Recomputes the overview marker positions from the current scroll state. */
    private void clampScrollLimits() {
        // Only runs in mode 2, and only while canDraw is set.
        if (!canDraw) {
            return;
        }
        if (this.activeSide != 2) {
            return;
        }
        int fys = this.panX;
        // Maps the focus row into the strip: with panY 30, scrollY 10, scrollY2 -20, anchorY 0,
        // scaleNum 1 and designWidth 4, the row is 60 * 1 / 4 = 15, plus edgeOffset.
        int t = (this.panY + this.scrollY - this.scrollY2 + this.anchorY) * scaleNum / designWidth + edgeOffset;
        // The 13-pixel marker is kept inside headerHeight, and it is pinned to the bottom whenever
        // bottomLimit is greater than headerHeight.
        if (t < 0) {
            t = 0;
        } else if (t + 13 > this.headerHeight) {
            t = this.headerHeight - 13;
        }
        if (this.bottomLimit > this.headerHeight) {
            t = this.headerHeight - 13;
        }
        this.flashY = t;
        // The marker is never placed above the visible tab bar strip.
        this.flashY = Math.max(this.flashY, edgeOffset);
        // The 10-pixel-wide marker is clamped to mapWidth, and also to lastViewWidth when that is
        // narrower; a view wider than the strip pins it to the right edge.
        t = (fys + this.scrollX - this.scrollX2 + this.anchorX) * scaleNum / designWidth;
        if (t < 0) {
            t = 0;
        } else if (t + 10 > this.mapWidth) {
            t = this.mapWidth - 10;
        } else if (lastViewWidth < this.mapWidth && t + 10 > lastViewWidth) {
            t = lastViewWidth - 10;
        }
        if (this.viewWidth > this.mapWidth) {
            t = this.mapWidth - 10;
        }
        this.flashX = t;
        // The viewport rectangle is computed the same way, from the scroll origin alone, with the
        // cursor size in place of the marker size.
        int cursorWidth = this.cursorW;
        int cursorHeight = this.cursorH + 1;
        t = (this.scrollY - this.scrollY2 + this.anchorY) * scaleNum / designWidth + edgeOffset;
        if (t < 0) {
            t = 0;
        } else if (t + cursorHeight > this.headerHeight) {
            t = this.headerHeight - cursorHeight;
        }
        if (this.bottomLimit > this.headerHeight) {
            t = this.headerHeight - cursorHeight;
        }
        this.clampY = t;
        this.clampY = Math.max(this.clampY, edgeOffset);
        t = (this.scrollX - this.scrollX2 + this.anchorX) * scaleNum / designWidth;
        if (t < 0) {
            t = 0;
        } else if (t + cursorWidth > this.mapWidth) {
            t = this.mapWidth - cursorWidth;
        } else if (lastViewWidth < this.mapWidth && t + cursorWidth > lastViewWidth) {
            t = lastViewWidth - cursorWidth;
        }
        if (this.viewWidth > this.mapWidth) {
            t = this.mapWidth - cursorWidth;
        }
        this.clampX = t;
    }

    public final void resetScroll() {
        // Does nothing while no page is loaded.
        if (PageLoader.currentPage == null) {
            return;
        }
        this.scrollX2 = 0;
        this.scrollY2 = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        bufferIndex = 0;
        this.clampX = 0;
        // Markers restart at edgeOffset, the same floor clampScrollLimits applies.
        this.clampY = edgeOffset;
        this.flashX = 0;
        this.flashY = edgeOffset;
        this.anchorY = 0;
        this.anchorX = 0;
        this.dragY = 0;
        this.dragX = 0;
        PageLoader.currentPage.setRegion(0, 0, this.viewWidth2, this.viewHeight2);
        PageLoader.currentPage.setClip(0, 0, this.viewWidth2, this.viewHeight2);
        // A page smaller than the view gets a background fill first, so that no stale pixels stay
        // outside it.
        if (PageLoader.currentPage.pageWidth < this.viewWidth2 || PageLoader.currentPage.pageHeight < this.viewHeight2) {
            PageLoader.graphics.setColor(PageLoader.bgColor);
            fillClipped(0, 0, this.viewWidth2, this.viewHeight2, PageLoader.graphics);
        }
        PageLoader.graphics.setColor(PageLoader.bgColor);
        // The area below the view region is always cleared.
        fillClipped(0, this.viewHeight2, this.scaledWidth, this.scaledHeight, PageLoader.graphics);
        // Markers are only recomputed outside mode 0.
        if (this.activeSide != 0) {
            clampScrollLimits();
        }
    }

    /** Redraws the current page, re-applying the viewport first if it was marked dirty. */
    public final synchronized void redrawPage() {
        // Synchronized on this canvas, so a redraw does not overlap another synchronized call;
        // exceptions while drawing are swallowed.
        Surface gc = PageLoader.currentPage;
        if (gc == null) {
            return;
        }
        try {
            if (dirty) {
                gc.setRegion(-this.scrollX2, -this.scrollY2, this.viewWidth2, this.viewHeight2);
                gc.setClip(0, 0, this.viewWidth2, this.viewHeight2);
            }
            gc.redraw();
        } catch (Exception ignored) {
            // drawing errors are ignored
        }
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
        // d is the smaller of page width and scaledWidth, and the page column is kept within 0 to
        // d - 10.
        int d = PageLoader.currentPage.pageWidth > this.scaledWidth ? this.scaledWidth : PageLoader.currentPage.pageWidth;
        int cn = Math.min(Math.max(x * designWidth / scaleNum, 0), d - 10);
        // Example with a view width of 240 and d 1000: column 80 is near the left, so the region
        // stays at the window start; column 300 gives scrollX2 = anchorX - 180 and panX 120,
        // centering it; near the right end, the window's last view-width is shown.
        if (cn + 10 < this.viewWidth >> 1) {
            this.scrollX2 = this.anchorX;
        } else if (cn + 10 + (this.viewWidth >> 1) < d) {
            this.scrollX2 = (this.viewWidth >> 1) + this.anchorX - cn;
        } else {
            this.scrollX2 = this.anchorX - d + this.viewWidth;
        }
        // The region origin is kept at or below zero, so the page never starts right of the view
        // edge.
        this.scrollX2 = Math.min(this.scrollX2, 0);
        this.panX = cn + this.scrollX2 - this.anchorX;
        this.scrollX = 0;
        // The pointer row, minus edgeOffset, goes through the same three cases against
        // contentHeight and scaledHeight, with the 13-pixel focus row.
        cn = Math.min(Math.max((y - edgeOffset) * designWidth / scaleNum, 0), this.scaledHeight - 13);
        if (cn + 13 < this.contentHeight >> 1) {
            this.scrollY2 = this.anchorY;
        } else if (cn + 13 + (this.contentHeight >> 1) < this.scaledHeight) {
            this.scrollY2 = (this.contentHeight >> 1) + this.anchorY - cn;
        } else {
            this.scrollY2 = this.anchorY - this.scaledHeight + this.contentHeight;
        }
        this.scrollY2 = Math.min(this.scrollY2, 0);
        this.scrollY2 += edgeOffset;
        // Rows past the page bottom are moved into scrollY, so the page's last row meets
        // viewHeight2.
        if (this.scrollY2 < this.viewHeight2 - PageLoader.currentPage.pageHeight) {
            this.scrollY = this.viewHeight2 - PageLoader.currentPage.pageHeight - this.scrollY2;
            this.scrollY2 = this.viewHeight2 - PageLoader.currentPage.pageHeight;
        } else {
            this.scrollY = 0;
        }
        this.scrollY2 = Math.min(this.scrollY2, 0);
        // The focus row is set before clampScrollLimits reads it, then floored at zero after the
        // markers are placed.
        this.panY = cn - this.scrollY + this.scrollY2 - this.anchorY - edgeOffset;
        clampScrollLimits();
        this.panY = Math.max(this.panY, 0);
        PageLoader.currentPage.setRegion(-this.scrollX2, -this.scrollY2, this.viewWidth2, this.viewHeight2);
        PageLoader.currentPage.setClip(0, 0, this.viewWidth2, this.viewHeight2);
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
        if ((TabManager.tabStates[THJava.tabState] & 0x200) != 0
                && TextInput.current != null && TextInput.current.mode != 7) {
            return;
        }
        // The raw coordinates are kept so a restarted gesture goes through pointerPressed
        // unrotated.
        int i = x;
        int j = y;
        if (busy || drawing) {
            return;
        }
        if (ByteCodec.now() - armedTime > 800L && openPopup(x, y)) {
            return;
        }
        // In rotated mode the coordinates are turned a quarter turn: x becomes y, and y becomes
        // width - 1 - x.
        if (PropertyStore.rotated) {
            x = y;
            y = getWidth() - 1 - i;
        }
        // True when the pointer has moved more than 5 pixels on either axis since the reference
        // point; only such moves reach the overlay and the soft key bar.
        boolean flag1 = !(isWithin(y, this.lastPointerY, 5) && isWithin(x, this.lastPointerX, 5));
        if (flag1) {
            if (activeOverlay != null
                    && activeOverlay.handlePointer(x, y)) {
                return;
            }
            if (SoftKeyBar.dispatchPointerPress(x, y)) {
                return;
            }
        }
        if (!menuOpen
                && SoftKeyBar.activePanel == null
                && (TabManager.tabStates[THJava.tabState] & 0x100) != 0
                || TextInput.current != null
                && TextInput.current.mode == 7
                && PropertyStore.touchMode == 1 && TextInput.current != null) {
            // Vertical drags step the text input, except when a non-mode-7 input contains the
            // pointer.
            if (!(TextInput.current.mode != 7 && TextInput.current
                    .contains(x, y))) {
                int f = this.lastPointerY - y;
                // f is negative when the pointer moved down; with step 10 and f -25, it steps 2
                // forward, and the reference row keeps the 5-pixel remainder for the next drag.
                if (f < 0 && -f > TextInput.current.step) {
                    f = -f;
                    int fCount = f / TextInput.current.step;
                    if (TextInput.current.mode == 7) {
                        TextInput.current.value = TextInput.current.select(
                                TextInput.current.index, TextInput.current.offset
                                        + fCount * TextInput.current.step, true);
                        TextInput.current.reset();
                    } else {
                        // Outside mode 7 the window moves only if its end stays within limit.
                        if (TextInput.current.end + fCount <= TextInput.current.limit) {
                            TextInput.current.pos += fCount;
                            TextInput.current.end += fCount;
                            TextInput.current.view += fCount;
                        }
                    }
                    this.lastPointerY = y - f % TextInput.current.step;
                    armedTime = 0;
                } else {
                    // An upward drag steps back the same way, but outside mode 7 only while pos
                    // stays above zero.
                    if (f > 0 && f > TextInput.current.step) {
                        int fCount = f / TextInput.current.step;
                        if (TextInput.current.mode == 7) {
                            TextInput.current.value = TextInput.current.select(
                                    TextInput.current.index, TextInput.current.offset
                                            - fCount * TextInput.current.step, true);
                            TextInput.current.reset();
                        } else {
                            if (TextInput.current.pos - fCount > 0) {
                                TextInput.current.pos -= fCount;
                                TextInput.current.end -= fCount;
                                TextInput.current.view -= fCount;
                            }
                        }
                        this.lastPointerY = y + f % TextInput.current.step;
                        armedTime = 0;
                    }
                }
            }
            return;
        }
        // After an edge auto-scroll, a vertical jump of more than 40 pixels restarts the gesture
        // as a fresh press.
        if (this.active && !isWithin(y, this.lastPointerY, 40) && dragging) {
            pointerPressed(i, j);
            return;
        }
        // First moved drag: mode 0 sends handlePointer phase 2 and auto-scroll state is cleared;
        // an open soft key panel ends the event.
        if (!dragging && flag1) {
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
        if (activeLayer2 != null) {
            handlePointer(x, y, 1);
            int px = this.panX + this.scrollX;
            y = this.panY + this.scrollY;
            activeLayer2.setPosition(px, y);
        } else if (dragging
                && flag1 && !exiting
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
                this.panX = Math.max(0, x);
                this.panY = Math.max(0, y);
            }
            this.cellSize = 6;
            this.dirY = 0;
            this.cancelled = false;
            this.autoRepeat = false;
            if (this.activeSide == 0) {
                int ph = 0;
                int phs = 0;
                if (drawState == 1) {
                    // The edge zones are the outer quarter of the view: with a view height of 320,
                    // phs is 240, so an upward drag at row 50 lies in the top zone and gets a step
                    // of 80 - 50 = 30.
                    ph = viewWidth() - (viewWidth() >> 2);
                    phs = viewHeight() - (viewHeight() >> 2);
                }
                if (dy > 0) {
                    this.cellSize = dy;
                    if (drawState == 1) {
                        if (y < this.viewHeight() - phs) {
                            this.cellSize = this.viewHeight() - phs - y;
                            this.cellSize = Math.max(12, this.cellSize);
                            scheduleTimer(1);
                            handleKeyAction(1);
                        }
                    } else {
                        handleKeyAction(6);
                        scheduleTimer(999);
                    }
                } else if (dy < 0) {
                    this.cellSize = -dy;
                    if (drawState == 1) {
                        if (y > phs) {
                            this.cellSize = y - phs;
                            this.cellSize = Math.max(12, this.cellSize);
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
                this.cellSize = 6;
                this.dirY = 0;
                this.cancelled = false;
                this.autoRepeat = false;
                if (dx > 0) {
                    this.cellSize = dx;
                    if (drawState == 1) {
                        if (x < this.viewWidth() - ph) {
                            this.cellSize = this.viewWidth() - ph - x;
                            this.cellSize = Math.max(12, this.cellSize);
                            scheduleTimer(2);
                            handleKeyAction(2);
                        }
                    } else {
                        handleKeyAction(5);
                        scheduleTimer(999);
                    }
                } else {
                    if (dx < 0) {
                        this.cellSize = -dx;
                        if (drawState == 1) {
                            if (x > ph) {
                                this.cellSize = x - ph;
                                this.cellSize = Math.max(12, this.cellSize);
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
                    this.cellSize = y - this.bottomLimit;
                    scheduleTimer(6);
                    handleKeyAction(6);
                    this.clipStep = 6;
                } else {
                    // An earlier downward scroll, or an upward scroll once the pointer moves
                    // sideways or the marker is back at row 50 or lower, is ended with a view
                    // sync.
                    if (this.clipStep == 6
                            || (this.clipStep != 0 && (dx != 0 || this.clampY >= 50))) {
                        this.clipStep = 0;
                        syncView(true);
                    }
                    centerOn(x, y);
                    // A marker above row 50 starts an upward scroll; clampY 20 gives a step of 30.
                    if (this.clampY < 50) {
                        this.cellSize = 50 - this.clampY;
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
            repaintRegion();
            this.active = true;
        }
        repaint();
    }

    /** Handles a native pointer press (the start of a tap/drag gesture). */
    protected final void pointerPressed(int x, int y) {
        // Both tap flags are cleared even when the press is ignored because a draw is in progress.
        this.menuBarTapped = false;
        this.dirty2 = false;
        if (busy || drawing) {
            return;
        }
        // A new press always stops any auto-scroll timer and clears the strip-press state.
        cancelTimer();
        this.pointerDown = false;
        setScreen((View) null);
        // While bit 0x80 is set, a press cancels and removes the pending dialog's model.
        if ((TabManager.tabStates[THJava.tabState] & 0x80) != 0
                && Dialog.pending != null) {
            if (Dialog.pending.model != null) {
                Dialog.pending.model.cancelled = true;
                ByteCodec.remove(Dialog.pending.model, Dialog.pending.model);
                Dialog.pending.model = null;
            }
            Dialog.pending.dismissed = false;
        }
        // The press time is taken before rotation, and drags measure the popup delay from it.
        armedTime = ByteCodec.now();
        if (PropertyStore.rotated) {
            int originalX = x;
            x = y;
            y = getWidth() - 1 - originalX;
        }
        // The reference point is taken after rotation, so the deltas in pointerDragged use the
        // same axes.
        bufferIndex = 0;
        this.lastPointerX = x;
        this.lastPointerY = y;
        this.active = false;
        // The two corner zones of the soft key bar set menuOpen; the right zone's width depends on
        // whether the right item shows Strings.text(40).
        if (y >= SoftKeyBar.barBaseY && (x < SoftKeyBar.barThreshold
                || x >= SoftKeyBar.screenWidth - (SoftKeyBar.instance.rightItem.equalsText(Strings.text(40))
                        ? SoftKeyBar.instance.rightLabelWidth : SoftKeyBar.barThreshold))) {
            this.menuOpen = true;
        } else {
            this.menuOpen = false;
            // Outside those zones, bit 0x400 ends the press unless debug mode is on.
            if ((TabManager.tabStates[THJava.tabState] & 0x400) != 0
                    && !THJava.debugMode) {
                return;
            }
        }
        if (TabBar.isActive() && THJava.menuBar != null
                && THJava.menuBar.isRightBarTap(x, y)) {
            this.menuBarTapped = true;
            return;
        }
        // The overlay may consume the press before the strip check.
        if (THJava.overlay.dispatchPointer(x, y, true)) {
            return;
        }
        // In modes other than 0, a press above bottomLimit with no panel, overlay or blocking tab
        // bit set jumps the page to the pressed strip position and marks the strip drag.
        if (this.activeSide != 0 && y < this.bottomLimit
                && SoftKeyBar.activePanel == null && activeOverlay == null
                && (TabManager.tabStates[THJava.tabState] & 0x80) == 0
                && (TabManager.tabStates[THJava.tabState] & 0x100) == 0
                && (TabManager.tabStates[THJava.tabState] & 0x200) == 0) {
            this.pointerDown = true;
            centerOn(x, y);
            pendingIndex = 0;
            repaint();
        }
    }

}
