/*
 * Repaints a scrollable page on an LCDUI canvas in tile-sized chunks, scaling design coordinates
 * to screen pixels by the ratio scaleNum/designWidth. syncView chooses between a full redraw and
 * an incremental strip redraw by comparing the anchor and drag offsets, then hands each region to
 * drawTiles. drawTiles temporarily rewrites scrollX/scrollY and records the largest chunk extent
 * in cooldown and dirtyHeight, which syncView then uses for its final clip. paintLayer draws one
 * widget, clipped to its owner, the page clip and the current viewport, and always restores the
 * caller's Graphics clip. Soft-key and alert commands arrive in commandAction, which maps them to
 * midlet events or to exit.
 */
package app.ui;
import java.util.Timer;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Registered as the command listener for the exit alerts built in showExitAlert, so the commands
 * chosen in those alerts also reach commandAction.
 */
public final class GameCanvas extends Canvas implements CanvasHandler, CommandListener {
public static Object lock;
public static int status;
public static boolean paused;
public static boolean dragging;
private int stepCount = 0;
private boolean waiting = false;
private boolean handled = false;
public static boolean flagDirty;
/**
 * Screen-space rectangle of the chunk being painted, set by drawTiles; paintLayer clips every
 * widget to it.
 */
private Rect viewport = new Rect(0, 0, 0, 0);
public static byte viewState;
public static boolean drawing2;
public boolean autoRepeat = true;
public static boolean exiting;
private int idleTicks = 0;
public boolean needsRedraw = false;
private Command cmdBack;
private Command cmdBack2;
private Command cmdHelp;
private Command cmdOpen;
private Command cmdDown;
private Command cmdCancel;
public static int level;
public Image overlayImage = null;
public Image allSheet;
public static int designWidth;
public static int scaleNum;
public int screenWidth;
public int screenHeight;
public int mapHeight;
public int tileWidth;
public int tileHeight;
private int mapWidth;
private int headerHeight;
public int scaledWidth;
public int scaledHeight;
public int cursorMode;
public int cursorX;
public int cursorY;
private int chunkWidth;
private int chunkHeight;
/**
 * The anchor is where the view should be; dragX/dragY hold the anchor from the last sync, so their
 * difference is the strip that must be redrawn incrementally.
 */
private int anchorX;
private int anchorY;
private int dragX;
private int dragY;
/**
 * Widest chunk width painted during the current syncView; syncView uses it as the width of its
 * final clip.
 */
private int cooldown;
/**
 * Tallest chunk height painted during the current syncView; it becomes the height of the final
 * clip.
 */
private int dirtyHeight;
boolean flag2 = false;
Image allImage = ImageView.loadImage("/all.png");
int maxWidth = 0;
int maxHeight = 0;
private int menuX = 0;
private int colIndex = 0;
private int panOriginX = 0;
private int panOriginY = 0;
private int flashX = 0;
/**
 * drawTiles overwrites these while it walks the chunks and restores them before it returns.
 */
public int scrollX = 0;
public int scrollY = 0;
public static Widget2 activeLayer;
boolean drawing = false;
public boolean busy = false;
public static boolean viewReady;
private boolean loading = false;
private Timer timer = new Timer();
public static Panel scrollBar;
public static Panel hScrollBar;
public static int debugLevel;
public Image spriteImage = null;
public Sprite sprite = null;
public static int hitCount;
public static int lastY;
public static boolean animating;
/**
 * Set on every command; checkIdle compares it against the clock with an 800 ms threshold.
 */
public static long armedTime;
public boolean flag = false;
public static byte drawState;
public Rect currentMenu = null;
public static String statusText;
byte menuIndex = 0;
private int clipOffsetY = 0;
private int clipOffsetX = 0;

/**
 * Runs under the canvas monitor and keeps drawing true and viewReady false for the whole pass.
 * Passing incremental=false repaints the whole page area; passing true repaints only the strip
 * exposed by the change from drag to anchor.
 */
public final void syncView(boolean incremental) {
  synchronized (this) {
    drawing = true;
    THJava.collectGarbage();
    viewReady = false;
    cooldown = 0;
    dirtyHeight = 0;
    if (incremental) {
      int wtfLeft = anchorX;
      int wtfTop = anchorY;

      // Horizontal move only. Example: anchorX=100, dragX=130, scaledWidth=240 gives a strip 30
      // wide, and because dragX>anchorX the left edge becomes 100-(240-30)=-110.
      if (dragY == anchorY) {
        int wtfWidth;
        if(dragX < anchorX) {
          wtfWidth = anchorX - dragX;
        } else {
          wtfWidth = dragX - anchorX;
        }
        wtfWidth = Math.min(wtfWidth, scaledWidth);
        if (dragX > anchorX) {
          wtfLeft -= scaledWidth - wtfWidth;
        }
        // The vertical span is split around scrollY and the tile boundary: only the lower band is
        // drawn, only the upper band, or both when the exposed area straddles the boundary.
        if (scrollY >= anchorY) {
          drawTiles(wtfLeft, scrollY - tileHeight, wtfWidth, scaledHeight - anchorY - (tileHeight - scrollY));
        } else if (tileHeight - scrollY >= scaledHeight - anchorY) {
          drawTiles(wtfLeft, wtfTop, wtfWidth, anchorY - scrollY);
        } else {
          drawTiles(wtfLeft, wtfTop, wtfWidth, anchorY - scrollY);
          drawTiles(wtfLeft, scrollY - tileHeight, wtfWidth, scaledHeight - anchorY - (tileHeight - scrollY));
        }
      } else if (dragX == anchorX) {
        int wtfHeight;
        if(dragY < anchorY) {
          wtfHeight = anchorY - dragY;
        } else {
          wtfHeight = dragY - anchorY;
        }
        wtfHeight = Math.min(wtfHeight, scaledHeight);
        if (dragY > anchorY) {
          wtfTop -= scaledHeight - wtfHeight;
        }
        // The chunk width is limited to the page width plus the anchor when the page is narrower
        // than the remaining scaled width.
        if (scaledWidth - anchorX > Screen.currentPage.pageWidth) {
          chunkWidth = Screen.currentPage.pageWidth + anchorX;
        } else {
          chunkWidth = scaledWidth;
        }
        drawTiles(wtfLeft, wtfTop, chunkWidth, wtfHeight);
      }
    } else {
      // A full redraw first fills the header strip at the bottom of the map with the background
      // colour.
      Screen.graphics.setColor(Screen.bgColor);
      fillArea(0, mapHeight - headerHeight, mapWidth, headerHeight, Screen.graphics);
      if (scaledWidth - anchorX > Screen.currentPage.pageWidth) {
        chunkWidth = Screen.currentPage.pageWidth + anchorX;
      } else {
        chunkWidth = scaledWidth;
      }
      if (scaledHeight - anchorY > Screen.currentPage.pageHeight) {
        chunkHeight = Screen.currentPage.pageHeight + anchorY;
      } else {
        chunkHeight = scaledHeight;
      }
      drawTiles(anchorX, anchorY, chunkWidth, chunkHeight);
      // Makes the final clip at least one tile tall, even when every chunk was shorter.
      dirtyHeight = Math.max(dirtyHeight, tileHeight);
    }
    flagDirty = false;
    // The final clip spans the largest chunk that drawTiles recorded, and the view is then reset
    // to the real scroll position.
    Screen.currentPage.setClip(0, 0, cooldown, dirtyHeight);
    Screen.currentPage.setView(-scrollX, -scrollY, tileWidth, tileHeight);
    Screen.currentPage.paint();
    needsRedraw = false;
    // Recording the anchor as the drag position means the next incremental sync starts from zero
    // displacement.
    dragX = anchorX;
    dragY = anchorY;
    viewReady = true;
    drawing = false;
  }
}

// Renders the given area one tile-sized chunk at a time.
private void drawTiles(int x, int y, int w, int h) {
  // Columns and rows are counted by ceiling division. The first column and row take the leftover
  // width and height, and every later one is a full tile. Example: w=250 and tileWidth=100 give
  // numCols=3 with a first chunkWidth of 50.
  int offX = anchorX - x;
  int offY = anchorY - y;
  int savedScrollX = scrollX;
  int savedScrollY = scrollY;
  scrollX = anchorX;
  scrollY = anchorY;

  // These hold negative tile sizes, so subtracting them moves scrollX/scrollY forward one tile per
  // step.
  int clipX = -tileWidth;
  int clipY = -tileHeight;
  int clipRow = scrollY;

  int numCols = (w + tileWidth - 1) / tileWidth;
  int numRows = (h + tileHeight - 1) / tileHeight;
  // Scrolling starts (numCols-1) tiles before the region and advances one tile per column, so the
  // last column lines up with x.
  scrollX -= offX + tileWidth * (numCols - 1);
  int firstRowY = clipRow - (offY + tileHeight * (numRows - 1));
  chunkWidth = w - (numCols - 1) * tileWidth;
  int firstRowHeight = h - (numRows - 1) * tileHeight;

  // Before the loop, the whole region is clipped, outlined on screen with drawRect, and
  // invalidated once.
  Screen.currentPage.setClip(0, 0, w, h);
  Screen.currentPage.setView(-(scrollX - clipX * (numCols - 1)),
      -(firstRowY - clipY * (numRows - 1)), w, h);

  // Positions are truncated, while sizes are rounded to nearest with +designWidth/2. Example: w=5,
  // scaleNum=3, designWidth=2 gives (15+1)/2=8. The y value is shifted down by tileHeight.
  viewport.set((anchorX + (-scrollX + clipX * (numCols - 1))) * scaleNum / designWidth,
      tileHeight + (anchorY - (firstRowY - clipY * (numRows - 1))) * scaleNum / designWidth,
      (w * scaleNum + (designWidth >> 1)) / designWidth,
      (h * scaleNum + (designWidth >> 1)) / designWidth);
  Screen.graphics.drawRect(viewport.left, viewport.top, viewport.width() - 1, viewport.height() - 1);
  Screen.currentPage.invalidate(true, true);

  for (; numCols > 0; numCols--) {
    // Records the largest extents so that syncView can clip its final paint to them.
    cooldown = Math.max(cooldown, chunkWidth);
    int rowsLeft = numRows;
    chunkHeight = firstRowHeight;
    scrollY = firstRowY;
    for (; rowsLeft > 0; rowsLeft--) {
      dirtyHeight = Math.max(dirtyHeight, chunkHeight);
      Screen.currentPage.setClip(0, 0, chunkWidth, chunkHeight);
      Screen.currentPage.setView(-scrollX, -scrollY, chunkWidth, chunkHeight);
      // flagDirty is true only while paint() runs for a single chunk.
      flagDirty = true;
      viewport.set((anchorX - scrollX) * scaleNum / designWidth,
          tileHeight + (anchorY - scrollY) * scaleNum / designWidth,
          (chunkWidth * scaleNum + (designWidth >> 1)) / designWidth,
          (chunkHeight * scaleNum + (designWidth >> 1)) / designWidth);
      Screen.currentPage.paint();
      flagDirty = false;
      // Collects garbage after every chunk, so a large region pays this cost numCols*numRows
      // times.
      THJava.collectGarbage();
      scrollY -= clipY;
      chunkHeight = tileHeight;
    }
    scrollX -= clipX;
    chunkWidth = tileWidth;
  }

  // Restores the caller's scroll values, which every chunk overwrote.
  scrollX = savedScrollX;
  scrollY = savedScrollY;
}

/**
 * Only screens whose flags have bit 0x100 pause the media player when the canvas is hidden.
 * Nothing here resumes it.
 */
protected final void hideNotify() {
  if ((Screens.flags[THJava.activeScreen] & 0x100) != 0) {
    if (MediaManager.player != null) {
      MediaManager.player.pause();
    }
  }
}

/**
 * debugLevel 0 disables this method; an odd level moves hScrollBar and an even level moves
 * scrollBar. The thumb offset is proportional to the scroll offset. Example: offsetY=50,
 * getHeight2()=100 and document height 500 put the thumb 10 below the strip top. A zero document
 * dimension would make the division throw ArithmeticException.
 */
private void updateFrameSource() {
  if (debugLevel == 0) {
    return;
  }

  Panel scStrip;

  if (debugLevel % 2 == 1) {
    scStrip = hScrollBar;
  } else {
    scStrip = scrollBar;
  }

  int offsetX;
  int offsetY;

  // In scroll mode 0 the offset comes from cursor minus scroll; in other modes it is the negated
  // anchor.
  if (THJava.midlet.getCanvas().scrollMode == 0) {
    offsetX = cursorX - scrollX;
    offsetY = cursorY - scrollY;
  } else {
    offsetX = -anchorX;
    offsetY = -anchorY;
  }

  if (scStrip != null) {
    if (scStrip.vertical) {
      scStrip.thumb.top = scStrip.top
          + offsetY * scStrip.getHeight2()
              / Screen.currentPage.document.height;

      scStrip.thumb.bottom = scStrip.thumb.top + scStrip.thumbSize - 1;
      return;
    }
    scStrip.thumb.left = (short) (scStrip.left + offsetX * scStrip.getWidth2()
        / Screen.currentPage.document.width);

    scStrip.thumb.right = (short) (scStrip.thumb.left + scStrip.thumbSize - 1);
  }
}

/**
 * type selects the drawing: 0 or 2 copies from the sprite sheet, 1 fills a triangle or rectangle,
 * and 3 draws the given image. For type 2 the clipping owner is the grandparent rather than the
 * parent. All exceptions during drawing are swallowed, and the saved clip is restored on every
 * path after it has been changed.
 */
public final void paintLayer(Widget2 object, int type, Image image) {

  int clipX = Screen.graphics.getClipX();
  int clipY = Screen.graphics.getClipY();
  int clipWidth = Screen.graphics.getClipWidth();
  int clipHeight = Screen.graphics.getClipHeight();

  ErrorCallback owner;
  if (type == 2) {
  owner = object.owner.owner;
  }
  else {
    owner = object.owner;
  }

  // The visible area is the owner's bounds intersected with the widget. Only a top-level owner is
  // also intersected with the page clip.
  Rect kOffset = new Rect(owner.bounds);
  if (kOffset.top < object.top)
      kOffset.top = object.top;
  if (kOffset.bottom > object.bottom)
    kOffset.bottom = object.bottom;
  if (kOffset.left < object.left)
    kOffset.left = object.left;
  if (kOffset.right > object.right)
    kOffset.right = object.right;

  Rect page_clip = Screen.currentPage.clip;
  if (owner.owner == null) {
    if (kOffset.top < page_clip.top)
      kOffset.top = page_clip.top;
    if (kOffset.bottom > page_clip.bottom)
      kOffset.bottom = page_clip.bottom;
    if (kOffset.left < page_clip.left)
      kOffset.left = page_clip.left;
    if (kOffset.right > page_clip.right)
      kOffset.right = page_clip.right;
  }

  // This exit happens before the Graphics clip is touched, so nothing needs restoring here.
  if (kOffset.width() <= 0 || kOffset.height() <= 0)
    return;
  int scaledY;
  // Owners whose scrollType is not 0 also subtract their own scroll offset, so their content moves
  // with them.
  if (owner.scrollType == 0) {
    scaledY = (kOffset.top - TabBar.height + THJava.midlet.getCanvas().anchorY) * scaleNum
        / designWidth;
  } else {
    scaledY = (kOffset.top - owner.getOffsetY() - TabBar.height + THJava.midlet.getCanvas().anchorY)
        * scaleNum / designWidth;
  }

  int viewY = scaledY + tileHeight;
  int viewX = (kOffset.left - owner.getOffsetX()) * scaleNum / designWidth;
  // Sizes round up (+designWidth-1), so the clipped area never loses a partial pixel.
  int viewW = (kOffset.width() * scaleNum + (designWidth - 1)) / designWidth;
  int viewH = (kOffset.height() * scaleNum + (designWidth - 1)) / designWidth;

  Screen.graphics.setClip(viewport.left, viewport.top,
      viewport.width(), viewport.height());
  Screen.graphics.clipRect(viewX, viewY, viewW, viewH);

  try {

    // region of the sprite sheet
    if (type == 0 || type == 2) {
      // A negative source origin is clamped to 0 and the destination edge moves inward by the same
      // amount. Example: oY=-5 moves kOffset.top down 5 and the copy starts at row 0.
      int oX = kOffset.left - owner.getOriginX();
      int oY = kOffset.top - owner.getOriginY();
      if (oY < 0) {
        kOffset.top -= oY;
        oY = 0;
      }
      if (oX < 0) {
        kOffset.left -= oX;
        oX = 0;
      }
      hitCount = 0;
      lastY = 0;
      copyRegion(allSheet, Screen.graphics, oX, oY, kOffset.width(),
          kOffset.height(), viewX, viewY, viewW, viewH, scaleNum,
          designWidth);

    }
    // filled triangle or rectangle
    else if (type == 1) {

      TriangleMarker fGradient = (TriangleMarker) object;
      // Shape 1 is a triangle. Its first vertex is the clipped top-left, and its other two
      // vertices come from right/bottom and pointX/pointY. x2 holds the third vertex's y. Those x
      // values are scaled without subtracting the owner offset.
      if (fGradient.shape == 1) {

        int y, x2;
        if (owner.scrollType == 0) {
          y = (fGradient.bottom - TabBar.height + THJava.midlet.getCanvas().anchorY)
              * scaleNum / designWidth + tileHeight;
          x2 = (fGradient.pointY - TabBar.height + THJava.midlet.getCanvas().anchorY)
              * scaleNum / designWidth + tileHeight;
        } else {
          y = (fGradient.bottom - owner.getOffsetY() - TabBar.height + THJava.midlet.getCanvas().anchorY)
              * scaleNum
              / designWidth
              + tileHeight;
          x2 = (fGradient.pointY - owner.getOffsetY() - TabBar.height + THJava.midlet.getCanvas().anchorY)
              * scaleNum
              / designWidth
              + tileHeight;
        }

        Screen.graphics.fillTriangle(viewX, viewY, fGradient.right
            * scaleNum / designWidth, y, fGradient.pointX * scaleNum
            / designWidth, x2);

      } else {
        Screen.graphics.fillRect(viewX, viewY, viewW, viewH);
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
          if (((ImageView) object).filtered == false) {

            tile = Image.createImage(scaledW, scaledH);
            copyRegion(image, tile.getGraphics(), 0, 0, imageWidth,
                imageHeight, 0, 0, scaledW, scaledH, numerator,
                denominator);
          } else {
            tile = createScaledImage(null, 0, 0, scaledW, scaledH,
                image, 0, 0, numerator, denominator,
                ((ImageView) object).filtered);
          }

          if (tile != null) {
            int aWidth = tile.getWidth();
            int aHeight = tile.getHeight();
            if (aWidth == 0 || aHeight == 0) {
              Screen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
              return;
            }
            // The phase into the tile pattern is taken modulo the tile size, and a nonzero phase
            // adds one extra column or row. Example: viewW=50, aWidth=20 and tileOffsetX=5 give
            // 3+1=4 columns starting at viewX-5.
            int tileOffsetY = ((kOffset.top - object.top) * scaleNum
                / designWidth)
                % aHeight;
            int tileOffsetX = ((kOffset.left - object.left) * scaleNum
                / designWidth)
                % aWidth;
            int numTilesX = (viewW + aWidth - 1) / aWidth;
            int numTilesY = (viewH + aHeight - 1) / aHeight;
            numTilesX = Math.max(numTilesX, 1);
            numTilesY = Math.max(numTilesY, 1);

            numTilesX += (tileOffsetX == 0) ? 0 : 1;
            numTilesY += (tileOffsetY == 0) ? 0 : 1;
            int y3 = viewY - tileOffsetY;
            for (int i = 0; i < numTilesY; i++) {
              int x3 = viewX - tileOffsetX;
              for (int j = 0; j < numTilesX; j++) {
                // The anchor value 20 is Graphics.TOP|Graphics.LEFT.
                Screen.graphics.drawImage(tile, x3, y3, 20);
                x3 += aWidth;
              }
              y3 += aHeight;
            }
          }
        } else {

          // scale and use image region to
          // draw
          int imgOffsetX = kOffset.left - object.left;
          int imgOffsetY = kOffset.top - object.top;
          int imgW = kOffset.width();
          int imgH = kOffset.height();

          // In display mode 6, when the image size is more than 1 pixel off the widget size, the
          // scale ratio is multiplied by 4/3 and the source offsets and size by 3/4. Example:
          // imgOffsetX=40 becomes 30.
          if ((Math.abs(imageWidth - object.getWidth2()) > 1
              || Math
              .abs(imageHeight - object.getHeight2()) > 1)
              && PropertyStore.displayMode == 6) {

            numerator = scaleNum << 2;
            denominator = designWidth * 3;

            imgOffsetX = imgOffsetX * 3 >> 2;
            imgOffsetY = imgOffsetY * 3 >> 2;
            imgW = imgW * 3 >> 2;
            imgH = imgH * 3 >> 2;
          }

          if (imgOffsetX >= imageWidth || imgOffsetY >= imageHeight) {
            // visible area lies outside the image
            Screen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          // Negative offsets are clamped to the image edge, and sizes are kept at least 1 so that
          // the copy is never empty.
          imgOffsetX = Math.max(imgOffsetX, 0);
          imgOffsetY = Math.max(imgOffsetY, 0);
          imgW = Math.max(imgW, 1);
          imgH = Math.max(imgH, 1);

          if (((ImageView) object).filtered == false) {
            copyRegion(image, Screen.graphics, imgOffsetX, imgOffsetY,
                imgW, imgH, viewX, viewY, viewW, viewH,
                numerator, denominator);
          } else {
            createScaledImage(Screen.graphics, viewX, viewY, viewW,
                viewH, image, imgOffsetX, imgOffsetY, numerator,
                denominator, ((ImageView) object).filtered);

          }
        }
      }
    }
  } catch (Exception e) {
  }

  // set original clip
  Screen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
}

public final synchronized void onSizeChanged() {
}

/**
 * The strings at indices 19 and 20 swap cmdHelp with cmdBack2. Any other proposal first removes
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
      addCommand(cmdBack2);
      return;
    }
    if (0 == proposal.compareTo(Strings.get(20).toString())) {
      removeCommand(cmdBack2);
      addCommand(cmdHelp);
    }
  }
}

/**
 * Every command clears any drag and selection and restamps armedTime. In edit or menu mode,
 * commands map to event codes 5, 6 and 27 or to synthetic key presses, and resetState runs
 * afterwards. The label checks below still run in every mode.
 */
public final void commandAction(Command c, Displayable d) {

  InputState.lastKeyTime = 0L;
  try {
    // reset previous selection
    dragging = false;
    setSelection((Rect) null);

    armedTime = Clock.now();

    // tests for keys, which are handled on commands
    if (THJava.editMode || THJava.menuMode) {
      if (c == cmdOpen) {
        THJava.midlet.handleEvent(THJava.activeScreen, 5);
      } else if (c == cmdDown) {
        THJava.midlet.handleEvent(THJava.activeScreen, 6);
      } else if (c == cmdCancel) {
        THJava.midlet.handleEvent(THJava.activeScreen, 27);
      } else if (c == cmdBack) {
        keyPressed(10);
      } else if (c == cmdBack2) {
        keyPressed(SoftKeyBar.leftKey);
      } else if (c == cmdHelp) {
        keyPressed(SoftKeyBar.rightKey);
      }
      resetState();
    }

    // These labels are the ones showExitAlert puts on its alerts: index 18 exits the MIDlet, and
    // index 48 returns to this canvas.
    if (c.getLabel().equals(Strings.get(18).toString())) {
      THJava.midlet.destroyApp(true);
      THJava.midlet.notifyDestroyed();
      return;
    }
    if (c.getLabel().equals(Strings.get(48).toString())) {
      showScreen(this);
    }
  } catch (OutOfMemoryError e) {
    THJava.reportError(THJava.minMemory, (ErrorCallback) null);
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

  alert.setTimeout(-2);
  alert.setCommandListener(THJava.midlet.getCanvas());
  showScreen(alert);
  return true;
}

/**
 * Clears dragging before switching displayables, so a drag cannot continue across screens.
 */
static void showScreen(Displayable screen) {
  dragging = false;
  Display.getDisplay(THJava.midlet).setCurrent(screen);
}

/**
 * Garbage is collected only when an overlay was actually dropped.
 */
static void releaseBuffers() {

  GameCanvas gameCanvas = THJava.midlet.getCanvas();
  if (gameCanvas.overlayImage != null) {
    gameCanvas.overlayImage = null;

    THJava.collectGarbage();
  }
}

/**
 * Sets loading; refreshView clears it.
 */
final void markPending() {
  loading = true;
}

/**
 * In landscape the canvas width and height swap roles, so these return the opposite dimension.
 */
public final int viewWidth() {
  if (PropertyStore.portrait) {
    return getWidth();
  }
  return getHeight();
}

public final int viewHeight() {
  if (PropertyStore.portrait) {
    return getHeight();
  }
  return getWidth();
}

/**
 * drawState 1 short-circuits to event 36 plus a repaint. Otherwise, when nothing is busy or
 * drawing and the screen lacks flag 0x10, the centre of the active layer is selected. Example:
 * left=10 and width=30 give x=25. ImageView and Panel layers use the page selection at
 * maxWidth+cursorX instead.
 */
private void refreshView() {
  loading = false;
  if (1 == drawState) {
    THJava.midlet.handleEvent(THJava.activeScreen, 36);
    repaint();
    return;
  }
  if (!busy && !drawing && (Screens.flags[THJava.activeScreen] & 0x10) == 0) {
    if (!flag) {
      int xGrid, yGrid;

      xGrid = maxWidth + cursorX;
      yGrid = maxHeight + cursorY;

      if (activeLayer != null
          && !(activeLayer instanceof ImageView)
          && !(activeLayer instanceof Panel)) {
        int v3 = activeLayer.left
            + (activeLayer.getWidth2() >> 1);
        int v4 = activeLayer.top
            + (activeLayer.getHeight2() >> 1);
        activeLayer.select(v3, v4);
      } else if (Screen.currentPage != null) {
        Screen.currentPage.select(xGrid, yGrid);
      }

    }
    repaint();
    return;
  }
  if (activeLayer != null
      && activeLayer instanceof ShapeButton) {
    if (((ShapeButton) activeLayer).state == 1) {
      return;
    }
    return;
  }
}

/**
 * Fires handleKeyAction(-1,-1) only while flag is set and more than 800 ms have passed since the
 * last command stamped armedTime.
 */
final void checkIdle() {
  if (flag
      && Clock.now() - armedTime >
      800L) {
    if (handleKeyAction(-1, -1)) {
      return;
    }
  }
}

/**
 * Builds the rectangle spanning the corners (menuX, colIndex) and (maxWidth, maxHeight) in
 * scrolled coordinates. It takes the minimum corner and the absolute spans, so the result is the
 * same whichever way the selection was dragged. Example: 80 and maxWidth=20 give x=20 with width
 * 60. currentMenu must already be non-null.
 */
private void drawTriangles(Graphics g) {
  int selectX;
  int triangleHalfWidth;
  int selectY;
  int triangleHalfHeight;
  if (THJava.inFrame && THJava.frameWidget != null) {
    selectX = Math.min(menuX - cursorX + scrollX
            - (THJava.frameWidget.origin.left - clipOffsetX),
        maxWidth);
    selectY = Math.min(colIndex - cursorY + scrollY
            - (THJava.frameWidget.origin.top - clipOffsetY),
        maxHeight);

    triangleHalfWidth = Math.abs(menuX - cursorX
        + scrollX
        - (THJava.frameWidget.origin.left - clipOffsetX) - maxWidth);
    triangleHalfHeight = Math.abs(colIndex - cursorY
        + scrollY
        - (THJava.frameWidget.origin.top - clipOffsetY) - maxHeight);

    // currentMenu is stored before the rectangle is clamped to the frame, so it keeps the
    // unclipped selection.
    currentMenu.set(THJava.frameWidget.origin.left
            + (selectX + cursorX - scrollX)
            - THJava.frameWidget.left,
        THJava.frameWidget.origin.top
            + (selectY + cursorY - scrollY)
            - THJava.frameWidget.top, triangleHalfWidth, triangleHalfHeight);

    // Clamps the rectangle to the frame's left, top and right edges and to the top of its footer.
    if (selectX < THJava.frameWidget.left
        - cursorX + scrollX) {
      triangleHalfWidth -= (THJava.frameWidget.left - cursorX + scrollX - selectX);
      selectX = THJava.frameWidget.left - cursorX + scrollX;
    }

    if (selectY < THJava.frameWidget.top
        - cursorY + scrollY) {
      triangleHalfHeight -= (THJava.frameWidget.top - cursorY + scrollY - selectY);
      selectY = THJava.frameWidget.top - cursorY + scrollY;
    }

    if (selectX + triangleHalfWidth > THJava.frameWidget.right
        - cursorX + scrollX) {
      triangleHalfWidth -= (selectX + triangleHalfWidth - (THJava.frameWidget.right
          - cursorX + scrollX));
    }

    if (selectY + triangleHalfHeight > THJava.frameWidget.footer.top
        - cursorY + scrollY) {
      triangleHalfHeight -= (selectY
          + triangleHalfHeight - (THJava.frameWidget.footer.top
          - cursorY + scrollY));
    }
  }

  else {
    selectX = Math.min(menuX - cursorX + scrollX, maxWidth);
    selectY = Math.min(colIndex - cursorY + scrollY, maxHeight);

    triangleHalfWidth = Math.abs(menuX - cursorX
        + scrollX - maxWidth);
    triangleHalfHeight = Math.abs(colIndex - cursorY
        + scrollY - maxHeight);

    currentMenu.set(selectX + cursorX - scrollX, selectY + cursorY
            - scrollY, triangleHalfWidth,
        triangleHalfHeight);
  }

  // Drawn only when a Graphics is given. The colour is restored afterwards, but the stroke is
  // always reset to SOLID.
  if (g != null) {
    int prevColor = g.getColor();
    g.setColor(0, 0, 0);
    g.setStrokeStyle(Graphics.DOTTED);
    g
        .drawRect(selectX, selectY, triangleHalfWidth,
            triangleHalfHeight);
    g.setStrokeStyle(Graphics.SOLID);
    g.setColor(prevColor);
  }
}

}
