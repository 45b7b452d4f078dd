/*
 * Handles pointer input, a popup selection mode and drawing helpers for the canvas, using static
 * fields that other UI classes share. openPopup refuses to start while any other modal activity is
 * flagged, then stores the cursor in content coordinates and moves it 20 pixels away from the
 * nearer edges. It then asks either the engine or the current page store to update before
 * repainting. The rendering helpers tile images, clip fills, and check once how the platform
 * blends alpha and applies translation. initStatics must run before the canvas is used because it
 * creates the lock and loads the icons.
 */
package app.ui;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Drawable, CommandListener {
	public static Object lock;
	public static int frameCounter;
	public static int tickCounter;
	public static boolean loading;
	public static boolean dragging;
	private boolean menuOpen = false;
	public static Panel panel;
	public static boolean exiting;
	public static byte screenMode;
	private boolean canScroll = false;
	public static boolean suspended;
	public boolean autoRepeat = true;
	public static boolean repaintPending;
	public static boolean inputLocked;
	private int blankFrames = 0;
	public static int selectionMode;
	public static int cursorWidth;
	public static int cursorHeight;
	public int headerHeight;
	public static int designWidth;
	public static int scaleNum;
	public int viewWidth;
	public int viewHeight;
	public int scaledWidth;
	public int scaledHeight;
	public int mapHeight;
	private int headerBottom;
	public int dirtyHeight;
	public int chunkHeight;
	public int contentHeight;
	public int scrollX;
	public int scrollY;
	private int prevWidth;
	private int prevHeight;
	private int prevMode;
	public static Image iconRss;
	public static Image iconCard;
	public static Image iconFinal;
	int cursorX = 0;
	int cursorY = 0;
	private int menuX = 0;
	private int colIndex = 0;
	private int cellSize2 = 8;
	private int panOriginX = 0;
	private int flashX = 0;
	public int scrollX2 = 0;
	public int scrollY2 = 0;
	public static int cursorState;
	public static Layer activeLayer;
	boolean drawing = false;
	public boolean busy = false;
	public static boolean dirty;
	public static boolean canDraw;
	public static int edgeOffset;
	private Timer timer = new Timer();
	public static int bufferIndex;
	/**
	 * Stays 0 until probeTranslate runs, which always leaves it at 1 or 2.
	 */
	int bufferCount = 0;
	public static int[] pixelBuffer;
	public static int bufferCapacity;
	public static int[] columnBuffer;
	public static int columnBufferCapacity;
	public static int hitCount;
	public static int lastY;
	public static byte currentTab;
	public static boolean animating;
	public static long armedTime;
	public boolean flag = false;
	public static byte drawState;
	public Rect currentMenu = null;
	public static String statusText;
	/**
	 * Bit set filled by detectRenderMode; 0 means the platform has not been probed yet.
	 */
	public static byte capabilities;
	byte menuIndex = 0;
	private int clipOffsetX = 0;
	private int clipOffsetY = 0;
	public static Overlay activeOverlay;
	public static boolean isInitialized;
	public static boolean isExiting;

	final boolean openPopup(int px, int py) {
		// Returns false with nothing changed if any other mode, overlay, text input, progress bar
		// or tab flag is active.
		if (menuOpen || dragging || drawState != 0
				|| (TabManager.tabStates[THJava.flagIndex] & 128) != 0
				|| (TabManager.tabStates[THJava.flagIndex] & 512) != 0
				|| (TabManager.tabStates[THJava.flagIndex] & 1) != 0
				|| busy || drawing || headerHeight > 0
				|| ProgressBar.visible[THJava.flagIndex]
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

		flag = false;
		resetState();
		drawState = 1;

		// Converts from screen to content coordinates: cursorX 50, scrollX2 0 and scrollX 120 give
		// menuX 170.
		menuX = cursorX - scrollX2 + scrollX;
		colIndex = cursorY - scrollY2 + scrollY;

		if (THJava.useEngine && THJava.engine != null) {
			clipOffsetX = THJava.engine.camera.offsetX;
			clipOffsetY = THJava.engine.camera.offsetY;
		}

		currentMenu = new Rect();
		THJava.setBusy(true);
		SoftKeyBar.instance.setSoftKey(Strings.getString(19), 164, 0);
		SoftKeyBar.instance.setSoftKey(Strings.getString(20),
				2, 1);

		// Shifts the cursor 20 pixels toward the side with room; with cursorY 300 and viewHeight2
		// 310, 320 > 310 so offY becomes -20 and cursorY ends at 280.
		int offX = 20;
		int offY = 20;
		if (cursorY + 20 > viewHeight2())
			offY = -20;
		if (cursorX + 20 > viewWidth2())
			offX = -20;

		// A second check against the engine's content bounds negates whatever sign was picked
		// above, so it can flip an offset back.
		if (THJava.useEngine && THJava.engine != null) {
			if ((colIndex + offY) > THJava.engine.panel.viewHeight)
				offY = -offY;
			if ((menuX + offX) > THJava.engine.viewWidth)
				offX = -offX;
		}

		cursorX += offX;
		cursorY += offY;

		drawSelection((Graphics) null);
		cursorState = 0;

		if (THJava.useEngine && THJava.engine != null) {
			THJava.engine.update(null, false, false);
		} else {
			PageLoader.currentPage.store.update(null, false, false);
		}

		repaint();
		cellSize2 = 4;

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
					g.drawImage(img, x + sx, y, 20);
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
		boolean ok;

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
			g.drawImage(Image.createRGBImage(buf, 1, 1, true), 0, 0, 20);
		else
			g.drawRGB(buf, 0, 1, 0, 0, 1, 1, true);

		test.getRGB(res, 0, 1, 0, 0, 1, 1);

		// Blending counts as working only if the read-back pixel matches neither of the two tested
		// values.
		ok = res[0] != -16777216 && res[0] != -1;
		return ok;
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

	final void setScreen(Rect screen) {
		// Acts only while menuIndex is 1; a null screen resets it to 0 so later calls return
		// early, but that null update is still passed on.
		if (menuIndex != 1)
			return;
		if (screen == null)
			menuIndex = 0;

		if (THJava.useEngine && THJava.engine != null) {
			THJava.engine.update(screen, false, true);
		} else {
			PageLoader.currentPage.store.update(screen, false, true);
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
				bufferCount = 1;
		} catch (Exception e) {
		} finally {
			// Any exception still leaves a value: bufferCount falls back to 2 unless the probe
			// already set 1.
			if (bufferCount == 0)
				bufferCount = 2;
		}
	}

	private void handlePointer(int px, int py, int type) {
		// The overlay gets first chance at the event while canScroll is set; consuming it clears
		// canScroll.
		if (canScroll && TabBar.isActive() && THJava.overlay != null) {
			if (THJava.overlay.handleEvent(px, py)) {
				canScroll = false;
				return;
			}
		}

		// With no panel open, the key handler may take the event before anything else.
		if (panel == null && THJava.keys.handleEvent(px, py, dragging)) {
			return;
		}

		// Events are dropped while busy or drawing.
		if (busy || drawing)
			return;

		if (activeOverlay != null) {
			activeOverlay.handlePointer(px, py);
			return;
		}

		cursorX = px;
		cursorY = py;
		// In the header only type 2 does anything: it centers on the point and returns without
		// moving into content.
		if (headerHeight != 0 && py <= headerBottom) {
			if (type == 2 && !busy && !drawing) {
				centerOn(px, py);
				handler(0);
				repaint();
			}
			return;
		}

		if (headerHeight != 0 && py > headerBottom) {
			// Moves the cursor into content coordinates below the header: headerBottom 40 and py
			// 100 give cursorY 59.
			cursorY -= headerBottom + 1;
		}
		// Keeps at least 10 pixels to the right edge; the bottom clamp applies only for
		// headerHeight 0 or 2.
		cursorX = Math.max(cursorX, 0);
		cursorX = Math.min(cursorX, viewWidth - 10);
		cursorY = Math.max(cursorY, 0);

		if (headerHeight == 0) {
			cursorY = Math.min(cursorY, viewHeight - 13);
		} else if (headerHeight == 2) {
			cursorY = Math.min(cursorY, contentHeight - 13);
		}

		handler(0);

		// Action 8 fires only for type 2 events outside the header while tab flags 512 and 256 are
		// clear.
		if ((headerHeight != 0 && py <= headerBottom)
				|| type != 2
				|| (TabManager.tabStates[THJava.flagIndex] & 512) != 0
				|| (TabManager.tabStates[THJava.flagIndex] & 256) != 0)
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
		// The band height comes from the level-2 cache image plus 6; the band spans period+21
		// pixels below TabBar.barHeight.
		int profileH = PageLoader.cacheForLevel(2, false).getHeight();
		int period = profileH + 6;

		g.setColor(0);
		g.drawRect(0, TabBar.barHeight, viewWidth2(), period + 21);
		g.fillRect(0, TabBar.barHeight, viewWidth2(), period + 21);

		if (THJava.uiMode == 1) {
			// Toolbar parts are painted only in mode 1 and only when all three exist.
			if (THJava.toolbar.left != null && THJava.toolbar.center != null && THJava.toolbar.right != null) {
				THJava.toolbar.left.paint(g);
				THJava.toolbar.center.paint(g);
				THJava.toolbar.right.paint(g);
			}
		}

		// Two one-pixel lines in different greys close the band at its last two rows.
		g.setColor(0x808080);
		g.fillRect(0, TabBar.barHeight + period + 20, viewWidth2(), 1);
		g.setColor(0xC0C0C0);
		g.fillRect(0, TabBar.barHeight + period + 21, viewWidth2(), 1);
		// Restores the caller's colour so later drawing is unaffected.
		g.setColor(prevColor);
	}

	public static void initStatics() {
		// Resets all shared state; a repeated call replaces the lock object, so holders of the old
		// one no longer synchronise with new users.
		isInitialized = true;
		isExiting = false;
		lock = new Object();
		frameCounter = 0;
		tickCounter = 0;
		loading = false;
		dragging = false;
		panel = null;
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
		cursorWidth = 10;
		cursorHeight = 14;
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
		bufferIndex = 0;
		pixelBuffer = null;
		bufferCapacity = 0;
		columnBuffer = null;
		columnBufferCapacity = 0;
		hitCount = 0;
		lastY = 0;
		currentTab = 0;
		animating = false;
		armedTime = 0L;
		drawState = 0;
		statusText = "";
		// Clearing capabilities makes the next openPopup probe the platform again.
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
	private void saveScreenshot(Image img, int format) {
		// The background path returns at once without waiting for the file to be written.
		if (THJava.screenshotFlags[0]) {
			new ScreenshotThread(this, AppConfig.settings[2], img, format,
					true).start();
			System.gc();
			return;
		}

		// Synchronous path
		ScreenshotJob job = new ScreenshotJob(this, AppConfig.settings[2], img,
				format, true);
		FileConnection fc = null;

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
				String f = (String) files.nextElement();
				if (f.endsWith("/"))
					f = f.substring(0, f.length() - 1);
				names.addElement(f);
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
			fc = (FileConnection) Connector.open("file:///" + job.fileName);
			if (!fc.exists()) {
				fc.create();
			}

			OutputStream out = fc.openOutputStream();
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
			// On failure the connection's target is deleted when deleteOnFail is set, then closed;
			// errors here raise a separate alert.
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
