/*
 * Keeps a scrollable page view and a scaled-down overview strip in step. The overview strip is
 * drawn on PageLoader's graphics starting at row viewHeight2. scrollTo clamps a requested point to
 * the page bounds, stores the view offset in scrollX2/scrollY2, and updates and re-renders the
 * page viewport. drawEdge shifts the existing overview content by the size of the newly exposed
 * band and redraws that band through copyRegion, which scales by the static ratio
 * scaleNum/designWidth. recalcScale sets that ratio, the scaled sizes and the shared pixelBuffer,
 * so it must run before any scaled drawing; the static buffers and weights are shared by every
 * instance.
 */
package app.ui;

import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

// Scrolling the view, scaled drawing of image regions and redrawing the
// scaled overview after a scroll.
// Declared elsewhere and used here:
//   public final void setMode(int mode)
//   private void clampScrollLimits()
//   copyArea(Image, Graphics, int, int, int, int, int, int)
//   fillArea(int, int, int, int, Graphics)
public final class GameCanvas
extends Canvas implements Drawable, CommandListener {
    public static Object lock;
    public static int state;
    /**
     * Carries the 1/64-pixel remainders of vertical overview shifts from one drawEdge call to the
     * next, so fractional rows are not lost.
     */
    public static int cycle;
    private boolean active = false;
    public boolean flag = false;
    public static boolean sharedFlag;
    public boolean enabledFlag = true;
    private int blankFrames = 0;
    public Image backBuffer = null;
    /**
     * Nonzero enables the overview; drawEdge, clearMode and the extra steps in scrollTo and
     * recalcScale all test it.
     */
    public int activeSide;
    public Image backBuffer2;
    public static int designWidth;
    /**
     * Numerator of the page-to-overview scale, paired with designWidth as the denominator; both
     * are set only by recalcScale.
     */
    public static int scaleNum;
    public int viewWidth;
    public int viewHeight;
    public int viewWidth2;
    public int viewHeight2;
    private int mapWidth;
    private int headerHeight;
    public static int lastViewWidth;
    public int scaledWidth;
    public int scaledHeight;
    public int contentHeight;
    public int scrollX;
    public int scrollY;
    private int cursorW;
    private int cursorH;
    private int hintX;
    private int hintY;
    private int chunkWidth;
    private int chunkHeight;
    private int anchorX;
    private int anchorY;
    int focusX = 0;
    int focusY = 0;
    /**
     * Negated page offset of the view: scrollTo stores -dx/-dy here, and setViewport receives the
     * negation back.
     */
    public int scrollX2 = 0;
    public int scrollY2 = 0;
    public static int focusMode;
    public static Widget2 focusWidget;
    public static boolean canDraw;
    private boolean cancelled = false;
    private Timer timer = new Timer();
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
    public static byte currentTab;
    public boolean pendingFlag = false;

    /**
     * 滚动到指定坐标点，并更新页面的显示区域
     */
    public final void scrollTo(int xx, int yy) {
        int dx = xx;
        int dy = yy;
        // Vertical scroll is adjusted only when the page is taller than viewHeight; otherwise
        // scrollY and scrollY2 keep their previous values.
        if (((PageLoader) null).currentPage.height - this.viewHeight > 0) {
            // Past the limit, the view offset is pinned at the page bottom, and scrollY keeps the
            // leftover. Example: height 500, viewHeight2 200, viewHeight 180, dy 350 gives
            // scrollY2 -300 and scrollY 50, reduced by 30 to 20 so that scrollY+viewHeight stays
            // within 200.
            if (dy > ((PageLoader) null).currentPage.height - this.viewHeight2) {
                this.scrollY2 = -(((PageLoader) null).currentPage.height - this.viewHeight2);
                this.scrollY2 = Math.min(0, this.scrollY2);
                this.scrollY = dy + this.scrollY2;
                this.scrollY -= Math.max(0, this.scrollY + this.viewHeight - Math.min(this.viewHeight2, ((PageLoader) null).currentPage.height));
                if (this.activeSide != 0) {
                    // With the overview active, scrollY is recomputed as min(height, dy) minus the
                    // pinned scrollY2, which replaces the reduced value.
                    this.scrollY = Math.min(((PageLoader) null).currentPage.height, dy) - this.scrollY2;
                }
            } else {
                this.scrollY = 0;
                this.scrollY2 = -dy;
            }
        }
        // Horizontal scrolling always leaves scrollX at 0 and moves only scrollX2, which is
        // clamped to the rightmost offset.
        if (((PageLoader) null).currentPage.width - this.viewWidth > 0) {
            if (dx > ((PageLoader) null).currentPage.width - this.viewWidth2) {
                this.scrollX = 0;
                this.scrollX2 = -(((PageLoader) null).currentPage.width - this.viewWidth2);
            } else {
                this.scrollX = 0;
                this.scrollX2 = -dx;
            }
        }
        ((PageLoader) null).currentPage.setViewport(-this.scrollX2, -this.scrollY2, this.viewWidth2, this.viewHeight2);
        ((PageLoader) null).currentPage.setClip(0, 0, this.viewWidth2, this.viewHeight2);
        // Rendering is skipped while bit 0x10 is set in the active tab's state, but the viewport
        // and clip are still updated.
        if ((((TabManager) null).tabStates[THJava.activeTab] & 0x10) == 0) {
            ((PageLoader) null).currentPage.render();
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
        int xx = 0;
        int yy;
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
            THJava.alert(THJava.outOfMemory, null);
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
            for (yy = 0; yy < destH; ++yy) {
                // Source rows past the image bottom are clamped to the last row.
                int sb = srcY + sumX / srcW;
                if (sb > lastRow) {
                    sb = lastRow;
                }
                source.getRGB(rowBuffer, 0, sourceWidth, 0, sb, sourceWidth, 1);
                int sumY = 0;

                // 取整部分填入
                for (int xx2 = xx; xx2 < colLimit; ++xx2) {
                    fullBuffer[xx2] = rowBuffer[srcX + sumY / srcW];
                    sumY += srcH;
                }
                // 超出源图像的部分用行末像素填充
                for (int xx3 = colLimit; xx3 < destW + xx; ++xx3) {
                    fullBuffer[xx3] = rowBuffer[sourceWidth - 1];
                }
                if (complete) {
                    // In whole-image mode, each row is written at its own offset, so both the
                    // start and the limit advance by one destination row.
                    xx += destW;
                    colLimit += destW;
                } else {
                    g.drawRGB(fullBuffer, 0, destW, destX, destY + yy, destW, 1, reflective);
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
            Graphics g2 = g;
            Image src = srcImage;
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
                        src.getRGB(GameCanvas.pixelBuffer, 0, srcW, srcX, srcY + done, srcW, 1);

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
                            g2.drawRGB(GameCanvas.pixelBuffer, 0, lineLen, dstX, dy, lineLen, 1, false);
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
                    src.getRGB(GameCanvas.pixelBuffer, 0, 1, srcX + done, srcY, 1, srcH);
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
                        g2.drawRGB(GameCanvas.pixelBuffer, 0, 1, dx, dstY, 1, lineLen, false);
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
            int x1 = 0;
            int y1 = 0;
            switch (side) {
                case 1: {
                    // The hint position is the band's page coordinate: the view origin, or its far
                    // edge minus the band size, plus the anchor. Vertical bands take the full
                    // viewWidth2 and horizontal ones the full viewHeight2.
                    this.hintX = this.anchorX - this.scrollX2;
                    this.hintY = this.scrollY - this.scrollY2 + this.anchorY;
                    this.chunkWidth = this.viewWidth2;
                    break;
                }
                case 2: {
                    this.chunkWidth = this.viewWidth2;
                    this.hintX = this.anchorX - this.scrollX2;
                    this.hintY = this.scrollY + this.contentHeight - this.chunkHeight - this.scrollY2 + this.anchorY;
                    break;
                }
                case 3: {
                    this.hintX = this.scrollX - this.scrollX2 + this.anchorX;
                    this.hintY = this.anchorY - this.scrollY2;
                    this.chunkHeight = this.viewHeight2;
                    break;
                }
                case 4: {
                    this.chunkHeight = this.viewHeight2;
                    this.hintX = this.scrollX + this.viewWidth - this.chunkWidth - this.scrollX2 + this.anchorX;
                    this.hintY = this.anchorY - this.scrollY2;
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
                    x1 = this.hintX * GameCanvas.scaleNum / GameCanvas.designWidth;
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
                    y1 = keepH;
                    fromY = this.headerHeight - keepH;
                    keepW = this.mapWidth;
                    x1 = this.hintX * GameCanvas.scaleNum / GameCanvas.designWidth;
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
                    y1 = this.hintY * GameCanvas.scaleNum / GameCanvas.designWidth;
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
                    x1 = keepW;
                    fromX = this.mapWidth - keepW;
                    keepH = this.headerHeight;
                    y1 = this.hintY * GameCanvas.scaleNum / GameCanvas.designWidth;
                    break;
                }
            }
            // 移动已有的缩略图内容，并用背景色清空空出的部分
            if (fromX != toX || fromY != toY) {
                copyArea(this.backBuffer2, ((PageLoader) null).graphics, fromX, fromY + this.viewHeight2, keepW, keepH, toX, toY + this.viewHeight2);
                ((PageLoader) null).graphics.setColor(((PageLoader) null).bgColor);
                switch (side) {
                    case 1: {
                        fillArea(0, this.viewHeight2, keepW, this.headerHeight - keepH, ((PageLoader) null).graphics);
                        break;
                    }
                    case 2: {
                        fillArea(0, keepH + this.viewHeight2, keepW, this.headerHeight - keepH, ((PageLoader) null).graphics);
                        break;
                    }
                    case 3: {
                        fillArea(0, this.viewHeight2, this.mapWidth - keepW, keepH, ((PageLoader) null).graphics);
                        break;
                    }
                    case 4: {
                        fillArea(keepW, this.viewHeight2, this.mapWidth - keepW, keepH, ((PageLoader) null).graphics);
                    }
                }
            }
            // The band's hint position is converted back to page coordinates, then scaled into the
            // overview at (x1, y1) below viewHeight2, limited to mapWidth by headerHeight.
            copyRegion(this.backBuffer2, ((PageLoader) null).graphics, this.hintX + this.scrollX2 - this.anchorX, this.hintY + this.scrollY2 - this.anchorY, this.chunkWidth, this.chunkHeight, x1, y1 + this.viewHeight2, this.mapWidth, this.headerHeight, GameCanvas.scaleNum, GameCanvas.designWidth);
        }
    }

    public final void updateViewport() {
        if ((GameCanvas.currentTab & 2) == 2) {
            return;
        }
        // Bit 1 is set around the selection; if it is still set afterwards, a dialog is shown, and
        // the bit is cleared on exit.
        GameCanvas.currentTab = (byte) (GameCanvas.currentTab | 1);
        if (((PageLoader) null).currentPage != null) {
            ((PageLoader) null).currentPage.selectAt(this.focusX + this.scrollX, this.focusY + this.scrollY);
        }
        if ((GameCanvas.currentTab & 1) == 1) {
            ((Dialog2) null).show(((Strings) null).get(52), ((Strings) null).get(66), 1, 0, 0, THJava.activeTab);
        }
        GameCanvas.currentTab = (byte) (GameCanvas.currentTab & -2);
    }

    public final void clearMode() {
        // Resets the mode only when the overview is active.
        if (this.activeSide != 0) {
            this.setMode(0);
        }
    }

    public final void setFocus(Widget2 widget, int offsetX, int offsetY) {
        GameCanvas.focusWidget = widget;
        // focusMode is set to 1 even for a null widget, which keeps the previous focusX/focusY.
        GameCanvas.focusMode = 1;
        if (GameCanvas.focusWidget != null) {
            // Converts the widget's right and top edges from its owner's coordinates to the view
            // relative to the current origin, then adds the given offset.
            offsetX = widget.right - widget.owner.getOffsetX() - THJava.controller.current().originX + offsetX;
            offsetY = widget.top - widget.owner.getOffsetY() - THJava.controller.current().originY + offsetY;
            this.focusX = offsetX;
            this.focusY = offsetY;
        }
    }

    /**
     * 重新计算scaleNum 、 designWidth
     */
    public final void recalcScale() {
        if (((PageLoader) null).currentPage != null) {
            // scale is the page-to-view width ratio in tenths. Over 8 times uses 1/8; from 1.5 to
            // 8 times maps the page width onto viewWidth exactly, so 960 on 240 gives 240/960;
            // narrower pages use 10/15.
            if (((PageLoader) null).currentPage.width > this.viewWidth) {
                int scale = ((PageLoader) null).currentPage.width * 10 / this.viewWidth;
                if (scale > 80) {
                    GameCanvas.scaleNum = 1;
                    GameCanvas.designWidth = 8;
                } else if (scale >= 15) {
                    GameCanvas.scaleNum = this.viewWidth;
                    GameCanvas.designWidth = ((PageLoader) null).currentPage.width;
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
            GameCanvas.lastViewWidth = ((PageLoader) null).currentPage.width * GameCanvas.scaleNum / GameCanvas.designWidth;
            // pixelBuffer grows only when a scaled dimension exceeds the recorded capacity, so it
            // is never reallocated smaller.
            if (GameCanvas.bufferCapacity < this.scaledWidth || GameCanvas.bufferCapacity < this.scaledHeight) {
                GameCanvas.bufferCapacity = this.scaledWidth > this.scaledHeight ? this.scaledWidth : this.scaledHeight;
                GameCanvas.pixelBuffer = new int[10 * GameCanvas.bufferCapacity];
            }
            this.cursorW = this.viewWidth * GameCanvas.scaleNum / GameCanvas.designWidth;
            // Rounded to the nearest pixel by adding half the denominator. Example: contentHeight
            // 300 at 10/15 gives (3000+7)/15 = 200.
            this.cursorH = (this.contentHeight * GameCanvas.scaleNum + (GameCanvas.designWidth >> 1)) / GameCanvas.designWidth;
        }
        // Scroll limits are clamped even when there is no current page, as long as the overview is
        // active.
        if (this.activeSide != 0) {
            this.clampScrollLimits();
        }
    }

}
