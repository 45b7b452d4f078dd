/*
 * Draws a cached image at a page position, either looked up by id from the current page on first
 * use or handed in ready-made. onToggle and onUpdate share the same first-use step: find the
 * image, take its size unless tiled, and stop early if it lies outside the owner's view rectangle.
 * onToggle paints the decoded image into a canvas layer, while onUpdate draws into
 * PageLoader.graphics, optionally cropped to the visible area or repeated across the bounds when
 * tiled. decodeImage decodes bytes once and stores the result back on the cached object. A tap
 * either opens an option menu or sends a request built from the link index.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageView extends Widget2 
{

    /**
     * Key passed to PageLoader.currentPage.findImage until the image is resolved.
     */
    private long imageId;
    /**
     * Passed to buildRequest when the image is tapped.
     */
    int linkIndex;
    /**
     * Set only after imageData is known to be non-null; once true, the lookup by imageId is
     * skipped.
     */
    private boolean loaded = false;
    private CachedImage imageData;
    /**
     * When true, the widget keeps its own size and the image is repeated to fill it instead of
     * resizing the widget.
     */
    boolean tiled = false;
    boolean hovered = false;
    /**
     * Copied from imageData.dirty each time the image is resolved.
     */
    boolean flipped = false;
    /** Images are drawn for a black page background (no cropping to the shown part). */
    static boolean wantBlack;


    /**
     * Defers the image lookup to the first onToggle or onUpdate call.
     */
    ImageView(int x, int y, long imageId_, ErrorCallback parentPage,
            int linkIndex) 
    {
        clearBounds();
        imageId = imageId_;
        left = (short)x;
        top = y;
        this.linkIndex = linkIndex;
        owner = parentPage;
    }

    /**
     * A null image leaves loaded false, so later calls fall back to findImage with the unset
     * imageId.
     */
    ImageView(int x, int y, CachedImage imageData_, ErrorCallback page) 
    {
        clearBounds();
        left = (short)x;
        top = y;
        imageData = imageData_;
        if (imageData_ != null) {
            loaded = true;
            flipped = imageData.dirty;
            setWidth(imageData_.width);
            setHeight(imageData_.height);
        }
        owner = page;
    }

    /**
     * With on false this only redraws through onUpdate; with on true the decoded image is painted
     * into canvas layer 3.
     */
    final void onToggle(boolean on) 
    {
        if (!on) {
            onUpdate();
            return;
        }
        if (!loaded) {
            imageData = PageLoader.currentPage.findImage(imageId);
            if (imageData == null)
                return;
            flipped = imageData.dirty;
            if (!tiled) {
                setWidth(imageData.width);
                setHeight(imageData.height);
            }
            loaded = true;
            // The visibility test runs only on the call that first loads the image; later calls
            // draw whatever the position.
            if (top > owner.viewRect.bottom
                    || bottom < owner.viewRect.top
                    || left > owner.viewRect.right
                    || right < owner.viewRect.left)
                return; // image is outside window bounds
        }
        else {
            if (imageData == null)
                return;
        }
        // Decoding can run out of memory; that case shows an error instead of propagating.
        try {
            Image img;
            if ((img = decodeImage(imageData)) != null)
                THJava.instance.getCanvas().paintLayer(this,
                        3, img);
        }
        catch (OutOfMemoryError e) {
            THJava.showError(THJava.outOfMemory, null);
        }
    }

    final void onUpdate() 
    {
        Graphics graphics = PageLoader.graphics;
        if (!loaded) {
            imageData = PageLoader.currentPage.findImage(imageId);
            if (imageData == null) {
                return;
            }
            flipped = imageData.dirty;
            if (!tiled) {
                setWidth(imageData.width);
                setHeight(imageData.height);
            }
            loaded = true;
            if (top > owner.viewRect.bottom
                    || bottom < owner.viewRect.top
                    || left > owner.viewRect.right
                    || right < owner.viewRect.left)
                return; // image is outside window bounds
        }
        else {
            if (imageData == null)
                return;
        }
        // Position of the cropped part inside the full image, reused below to draw the crop at the
        // same place.
        int hOffset = 0, vOffset = 0;
        Image img = decodeImage(imageData);
        boolean resize = false;
        int xOff = owner.getOffsetX();
        int yOff = owner.getOffsetY();
        // Cropping happens only when cropImages is on, the image decoded, it differs from the
        // widget by more than one pixel in width or height, wantBlack is off and zoom is 6. A
        // 100x80 image in a 100x81 widget is drawn uncropped.
        if ((!THJava.cropImages) || img == null
                || (Math.abs(img.getWidth() - getWidth()) <= 1 && 
                    Math.abs(img.getHeight() - getHeight()) <= 1) || wantBlack
                || (PropertyStore.zoom != 6))
            resize = false;
        else
            resize = true;

        // crop the image to the visible part of the window
        if (!tiled && resize) {
            ErrorCallback window = owner;
            int imageLeft = left;
            int imageRight = right;
            int imageTop = top;
            int imageBottom = bottom;
            Rect rect = null;
            Rect windowRect = null;
            // clipRect only narrows the shared clip, so it is saved here and restored in the
            // finally block even if a step throws.
            PageLoader.saveClip();
            try {
                // The view rectangle is clamped to the image bounds, shifted by the owner offsets,
                // and intersected with the clip narrowed to the image's screen rectangle.
                windowRect = new Rect(window.viewRect);
                windowRect.top = Math.max(windowRect.top, imageTop);
                windowRect.bottom = Math.min(windowRect.bottom, imageBottom);
                windowRect.left = (short) Math.max(windowRect.left,
                        imageLeft);
                windowRect.right = (short) Math.min(windowRect.right,
                        imageRight);
                windowRect.offsetX(xOff);
                windowRect.offsetY(yOff);
                PageLoader.graphics.clipRect(imageLeft
                        - xOff, imageTop - yOff, getWidth(),
                        getHeight());
                rect = new Rect(graphics
                        .getClipX(), graphics.getClipY(), graphics
                        .getClipWidth(), graphics.getClipHeight());
                rect = ErrorCallback.intersect(rect, windowRect);
                if (rect != null) {
                    // Offsets are in page coordinates from the image corner: visible top 30, yOff
                    // 100 and imageTop 120 give vOffset 10.
                    vOffset = rect.top + yOff - imageTop;
                    hOffset = rect.left + xOff - imageLeft;
                    // align the offsets down to a multiple of 4
                    int mod;
                    // Rounding the offset down grows the size by the same amount so the far edge
                    // stays put: vOffset 10 gives mod 2, vOffset 8 and height plus 2.
                    if ((mod = (vOffset) & 3) > 0) {
                        vOffset = vOffset - mod;
                        rect.setHeight(rect
                                .height()+mod);
                    }

                    if ((mod = (hOffset) & 3) > 0) {
                        hOffset = hOffset - mod;
                        rect.setWidth(rect
                                .width() + mod);
                    }
                }
            }
            finally {
                PageLoader.restoreClip();
                // An empty intersection, or a failure before it, falls back to the whole image
                // rectangle.
                if (rect == null) {
                    rect = new Rect(
                            imageLeft, imageTop, getWidth(),
                            getHeight());
                }
            }
            if (rect.width() <= 0 || rect.height() <= 0)
                return;
            // Other exceptions are ignored, leaving img as it was before the call.
            try {
                img = THJava.cropImage(img, hOffset, vOffset, rect
                        .width(), rect.height());
            }
            catch (OutOfMemoryError e) {
                THJava.showError(THJava.outOfMemory, null);
            }
            catch (Exception e) {
            }
        }

        if (img != null) {
            if (!tiled) {
                if (THJava.cropImages) {
                    if (!resize) {
                        // With wantBlack at zoom 6, a white rectangle is filled behind the image
                        // first and the previous color is restored afterwards.
                        if (wantBlack
                                && (PropertyStore.zoom == 6)) {
                            int color = graphics.getColor();
                            graphics.setColor(0xffffff);
                            graphics.fillRect(left - xOff,
                                    top - yOff, getWidth(),
                                    getHeight());
                            graphics.drawImage(img, left - xOff,
                                    top - yOff, Graphics.TOP
                                            | Graphics.LEFT);
                            graphics.setColor(color);
                        }
                        else {
                            graphics.drawImage(img, left - xOff,
                                    top - yOff, Graphics.TOP
                                            | Graphics.LEFT);
                        }
                    }
                    else {
                        // The crop is drawn at its offset inside the widget so it lines up with
                        // the uncropped position.
                        graphics.drawImage(img, (left) - xOff
                                + hOffset, (top) - yOff + vOffset, Graphics.TOP | Graphics.LEFT );
                    }
                }
                else {
                    graphics.drawImage(img, left - xOff,
                                      top - yOff, Graphics.TOP
                                              | Graphics.LEFT);
                }
            }
            else {
                int imageWidth = img.getWidth();
                int imageHeight = img.getHeight();
                // Returning here avoids the modulo by zero below; the clip has not been saved yet.
                if (imageWidth == 0 || imageHeight == 0)
                    return;
                ErrorCallback window = owner;
                int imageLeft = left;
                int imageRight = right;
                int imageTop = top;
                int imageBottom = bottom;
                Rect windowRect = new Rect(window.viewRect);
                windowRect.top = Math.max(windowRect.top, imageTop);
                windowRect.bottom = Math.min(windowRect.bottom, imageBottom);
                windowRect.left = (short) Math.max(windowRect.left, imageLeft);
                windowRect.right = (short) Math.min(windowRect.right, imageRight);
                PageLoader.saveClip();
                graphics.clipRect(imageLeft - xOff, imageTop
                        - yOff, getWidth(), getHeight());
                windowRect.offsetX(xOff);
                windowRect.offsetY(yOff);
                Rect rect = new Rect(graphics
                        .getClipX(), graphics.getClipY(), graphics
                        .getClipWidth(), graphics.getClipHeight());
                rect = ErrorCallback.intersect(rect, windowRect);
                if (rect != null) {
                    int xOffset, xMaxOffset, yOffset, yMaxOffset, xStart, yStart, xWidth, yWidth;
                    // How far into a tile the visible left edge falls, e.g. visible x 130,
                    // imageLeft 100, tile width 16 gives 14, so drawing starts 14 pixels left of
                    // the edge. A partial first tile needs one extra tile to reach the far edge.
                    xOffset = (rect.left + xOff - imageLeft)
                            % imageWidth;
                    xMaxOffset = rect.width();
                    if (xOffset != 0)
                        xMaxOffset += imageWidth;
                    yOffset = (rect.top + yOff - imageTop)
                            % imageHeight;
                    yMaxOffset = rect.height();
                    if (yOffset != 0)
                        yMaxOffset += imageHeight;
                    xStart = rect.left - xOffset;
                    yStart = rect.top - yOffset;
                    // The <= bounds draw one tile more than needed; the clip set above trims the
                    // excess.
                    for (yWidth = 0; yWidth <= yMaxOffset; yWidth += imageHeight) {
                        for (xWidth = 0; xWidth <= xMaxOffset; xWidth += imageWidth) {
                            graphics.drawImage(img, xStart, yStart,
                                               Graphics.TOP
                                               | Graphics.LEFT);
                            xStart += imageWidth;
                        }
                        xStart = rect.left - xOffset;
                        yStart += imageHeight;
                    }
                }
                PageLoader.restoreClip();
            }
        }
    }

    /**
     * Returns true when the tap is consumed, false when the image is not resolved yet or the tap
     * is outside.
     */
    final boolean handleEvent(int eventX, int eventY) 
    {
        if (imageData == null)
            return false;

        if (contains(eventX, eventY)) {
            int pendingTab = TabManager.findPendingTab();
            if (pendingTab >= 0) {
            	// A pending tab other than the current one swallows the tap.
            	if (pendingTab != THJava.currentTab)
            		return true;
            }
            // When the low bit of viewportFlags is set, it is cleared and the option menu opens
            // instead of the tooltip. The next tap then behaves normally again.
            if ( (GameCanvas.viewportFlags & 1) ==
                1)
            {
                GameCanvas.viewportFlags &= ~1;
                if (imageData != null && !HttpTransfer.busy) {
                    // Four-entry menu titled by Strings.get(42), with this widget as its context
                    // so the chosen entry can act on it.
                    final OptionList menu = new OptionList(new ByteText[] {
                                                 Strings.get(81),
                                                 Strings.get(82),
                                                 Strings.get(83),
                                                 Strings.get(84),
                                            }, Strings.get(42),
                        0, 4, THJava.currentTab);
                    menu.context = this;
                    menu.onShow();
                }
                return true;
            }
            // While a transfer is busy, taps are consumed without effect.
            if (HttpTransfer.busy)
                return true;
                    int xOff = owner.getOffsetX();
                    int yOff = owner.getOffsetY();
                    // The frame is drawn straight away as feedback before the request is built.
                    drawFrame(PageLoader.graphics,
                              left - xOff, top - yOff, getWidth(), getHeight());
                    // The bounds are collapsed to the tap point while buildRequest runs, then put
                    // back.
                    short oleft=left,oright=right;
                    int otop=top,oBottom=bottom;
                    left=(short)eventX;
                    top=eventY;
                    right=(short)eventX;
                    bottom=eventY;
                    final String request = buildRequest(linkIndex, this);
                    // An empty request sends nothing, but the bounds are still restored below.
                    if (!request.equals("")) {
                            THJava.sendCommand(THJava.currentTab,
                                    request);
                    }
                    left=oleft;top=otop;right=oright;bottom=oBottom;
            return true;
        }
        return false;
    }
    /**
     * A solid yellow rectangle overdrawn by a dotted black one; the stroke goes back to solid but
     * the color is left black. w - 1 and h - 1 are used because drawRect covers one pixel more
     * than its size.
     */
    static void drawFrame(Graphics g, int xx, int yy, int w,
        int h) 
    {
        g.setColor(0xffff00);
        g.drawRect(xx, yy, w - 1, h - 1);
        g.setColor(0x000000);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(xx, yy, w - 1, h - 1);
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Returns the stored image if present; otherwise decodes data and stores the result. A failed
     * decode stores null, so the next call tries again, and null data returns null.
     */
    private static Image decodeImage(CachedImage cachedImage) 
    {
        Image img = null;
        if (cachedImage.image == null) {
            if (cachedImage.data != null) {
                try {
                    try {
                        img = Image.createImage(cachedImage.data, 0,
                            cachedImage.data.length);
                    }
                    catch (OutOfMemoryError e) {
                        THJava.showError(THJava.outOfMemory, null);
                        // After an out-of-memory failure the decode is retried once through
                        // loadImageFromBytes.
                        img = loadImageFromBytes(cachedImage.data);
                    }
                }catch (Exception e) {}
                cachedImage.image = img;
            }
        }
        else {
            img = cachedImage.image;
        }
        return img;
    }

    /**
     * which 1 reports canvas width and height, 2 only width, 3 only height; anything else reports
     * zeros.
     */
    public final void reportSize(int which) {
        int width = 0, height = 0;
        if (1 == which) {
            width = THJava.instance.getCanvas().getWidth();
            height = THJava.instance.getCanvas().getHeight();
        } else if (2 == which) {
            width = THJava.instance.getCanvas().getWidth();
        } else if (3 == which) {
            height = THJava.instance.getCanvas().getHeight();
        }

        String newRecord = getMapTag();
        // For a tag "<mc,A>\r\n", this keeps ",A>\r\n", the next line drops the last three
        // characters leaving ",A", and the record becomes "<mp,A,w,h>\r\n".
        newRecord = newRecord.substring(newRecord.indexOf("<mc,") + 3);
        newRecord = newRecord.substring(0, newRecord.length() - 3);
        newRecord = new StringBuffer().append("<mp").append(newRecord).append(
            ",").append(width).append(",").append(height).append(">\r\n")
            .toString();

        THJava.sendCommand(THJava.currentTab, newRecord);
    }

	/**
	 * Loads an image by resource name, returning null on any exception.
	 */
	public static Image loadImage(String url) {
		Image image = null;
		try {
			image = Image.createImage(url);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Returns null on failure; out of memory is also reported to the user.
	 */
	public static Image loadImageFromBytes(byte[] data) {
		Image image = null;
		try {
			image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			THJava.showError(THJava.outOfMemory, null);
		}
		return image;
	}
}
