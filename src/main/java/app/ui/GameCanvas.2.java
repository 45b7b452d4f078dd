/*
 * Handles key input for the main canvas. Raw codes from full keyboards are translated by mapKey,
 * mapKeyNoSound and mapAltKey. Presses flow through handleKey to the key hook, then the current
 * text input, then the active overlay, and finally handleKeyAction. Releases reset press state and
 * send soft-key commands to THJava.engine. Bits 8, 9 and 10 of the current tab's state switch keys
 * from navigation to text entry, and an 800 ms window after armedTime separates long presses from
 * short ones. Out-of-memory errors during key handling trim the page cache.
 */
package app.ui;

import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Canvas;

// Key handling, key mapping and the long-press checks of the main canvas.
public final class GameCanvas extends Canvas implements Drawable, CommandListener
{
	public static Object lock;
	public static int screenMode;
	public static int cycle;
	public static boolean busy;
	public static boolean dragging;
	private int clipStep = 0;
	private boolean active = false;
	public static Panel activeLayer2;
	public static boolean refreshPending;
	public static byte viewMode;
	public static boolean ready;
	public boolean autoRepeat = true;
	public static boolean isDirty;
	public static boolean drawing2;
	private int blankFrames = 0;
	private long lastPressTime = 0L;
	/**
	 * Starts at 1; only at 1 are released keys remapped and does handleKeyCode take the
	 * single-step path.
	 */
	private int repeatSpeed = 1;
	/**
	 * Cleared on every press and release; handleKey stores the text input's caret result here.
	 */
	private int pendingAction = 0;
	public static int baseWidth;
	public Image offscreen = null;
	public static int baseHeight;
	public static int baseOffset;
	public int activeSide;
	public int viewX;
	public int viewWidth2;
	public int viewHeight2;
	public int marginTop;
	public int scrollX;
	public int scrollY;
	private int cursorH;
	private int chunkWidth;
	private int gridStep;
	Image allImage = Resources.loadImage("/all.png");
	Image borderImage = Resources.loadImage("/mhboarder.png");
	int cursorX = 0;
	int cursorY = 0;
	/**
	 * Step size set per press in handleKeyCode from repeatSpeed and drawState.
	 */
	private int cellSize2 = 8;
	private int dirX = 0;
	private int dirY = 0;
	private int flashX = 0;
	public int scrollX2 = 0;
	public int scrollY2 = 0;
	public static int focusIndex;
	public static Widget2 activeLayer;
	boolean layingOut = false;
	public boolean repainting = false;
	private boolean cancelled = false;
	private Timer timer = new Timer();
	private Menu menu = null;
	public Image overlayImage = null;
	public Sprite cursorSprite = null;
	public static byte inputMode;
	public static boolean animating;
	/**
	 * Start time compared against now to tell presses held longer than 800 ms.
	 */
	public static long armedTime;
	public boolean flag = false;
	public static byte drawState;
	public static Screen activeOverlay;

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
				// -scrollX2 + scrollX keeps the current horizontal position; the view is resynced
				// only when activeSide is nonzero.
				scrollTo(-scrollX2 + scrollX, 0);
				if (activeSide != 0)
				{
					syncView(false);
				}
				tryMove(0);
			}
			else if (keyCode == 66 || keyCode == 98)
			{
				scrollTo(-scrollX2 + scrollX, PageView.current.height);
				if (activeSide != 0)
				{
					syncView(false);
				}
				tryMove(0);
			}
			else if ((keyCode == 73 || keyCode == 105) && !Overlay.visible[THJava.currentTab] && PageView.current != null && (PageView.current.type == 0 || PageView.current.type == 1))
			{
				// Zoom-in passes the current level and only runs below 5, or below 6 with
				// extraZoom; zoom-out passes level - 2 and only runs above level 1.
				if (Zoom.level < (THJava.extraZoom ? 6 : 5))
				{
					THJava.engine.setZoom("", Zoom.level);
				}
			}
			else if ((keyCode == 79 || keyCode == 111) && !Overlay.visible[THJava.currentTab] && PageView.current != null && (PageView.current.type == 0 || PageView.current.type == 1))
			{
				if (Zoom.level > 1)
				{
					THJava.engine.setZoom("", Zoom.level - 2);
				}
			}
			else if (repeatSpeed == 1)
			{
				if (drawState == 1)
				{
					cellSize2 = 4;
				}
				handleKeyAction(keyCode);
			}
			else
			{
				if (drawState == 0)
				{
					// With drawState 0 the step is 18 per speed unit, otherwise 4 per unit;
					// repeatSpeed 2 gives 36 or 8.
					cellSize2 = repeatSpeed * 18;
				}
				else
				{
					cellSize2 = repeatSpeed << 2;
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
			int code = keyCode;
			dragging = false;
			pendingAction = 0;
			// All three text-entry bits must be clear for remapping, which applies only to
			// non-negative codes when repeatSpeed is 1 or the keyboard is not qwerty.
			if ((ThinksandFixes.tabStates[THJava.currentTab] & 1 << 8) == 0 && (ThinksandFixes.tabStates[THJava.currentTab] & 1 << 9) == 0 && (ThinksandFixes.tabStates[THJava.currentTab] & 1 << 10) == 0)
			{
				if (code >= 0 && (repeatSpeed == 1 || !THJava.qwerty))
				{
					code = mapKey(code);
					if (THJava.qwerty)
					{
						code = mapKeyNoSound(code);
					}
					if (THJava.altKeys)
					{
						code = mapAltKey(code);
					}
				}
			}
			else if (TextInput.current != null && TextInput.current.mode != 7 && code == 10)
			{
				TextInput.current.fire();
				flag = false;
			}
			resetState();
			repaintRegion();
			cycle = 0;
			cursorH = 6;
			dirY = 0;
			cancelled = false;
			// Resolves a pending animating or flagged press after the state reset above.
			finishPress();
			if (THJava.softKeys && code == -11)
			{
				GameCanvas canvas = this;
				Menu.lastOpened = 0L;
				if (THJava.qwerty || THJava.softKeys)
				{
					if (drawState == 1)
					{
						canvas.setScreen((Rect) null);
						THJava.engine.sendCommand(THJava.currentTab, 2);
					}
					else
					{
						int softKeyCode;
						// Outside text mode, or with an active panel, the soft key takes bar
						// command 0 only for a Dialog2 overlay with an empty bar and an action
						// whose id is not 41, otherwise command 1; in text mode it sends 92.
						if ((ThinksandFixes.tabStates[THJava.currentTab] & 1 << 8) == 0 && (ThinksandFixes.tabStates[THJava.currentTab] & 1 << 9) == 0 || SoftKeyBar.activePanel != null)
						{
							if (activeOverlay != null && activeOverlay instanceof Dialog2 && SoftKeyBar.instance.items.count() <= 0 && Dialog2.action != null && Dialog2.action.getId() != 41)
							{
								softKeyCode = SoftKeyBar.instance.commandAt(0);
							}
							else
							{
								softKeyCode = SoftKeyBar.instance.commandAt(1);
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
						} THJava.engine.sendCommand(THJava.currentTab, softKeyCode);
						canvas.repaint();
					}
				}
			} 

			// Trimming on release happens only on non-qwerty devices with bit 4 of the tab state
			// clear and the cache above its limit.
			if (THJava.pageCache != null && (ThinksandFixes.tabStates[THJava.currentTab] & 16) == 0 && !THJava.qwerty && THJava.cacheSize > THJava.cacheLimit())
			{
				THJava.trimCache(THJava.cacheSize, (Callback) null);
			} if (THJava.qwerty || activeSide == 0)
			{
				lastPressTime = Misc.now();
			}
		}
		catch (OutOfMemoryError e)
		{
			THJava.trimCache(THJava.cacheSize, (Callback) null);
			showExitAlert(0);
		}
	}

	/**
	 * Polled to end an animating press held past 800 ms by sending command 34; finishPress sends
	 * the same command when the release itself comes late.
	 */
	final void checkTimeout()
	{
		if (animating && Misc.now() - armedTime > 800L)
		{
			animating = false;
			resetState();
			THJava.engine.sendCommand(THJava.currentTab, 34);
		}
	}

	/**
	 * After 800 ms with drawing2 set, replaces the character before the caret with keyCode, mapped
	 * first when mapChars is on. It then rebuilds the text string and refreshes; mode 0 rebuilds
	 * the URL list and mode 2 copies the text to THJava.inputText. The caret must be at least 1,
	 * since setCharAt throws on index -1.
	 */
	final void typeChar(int keyCode)
	{
		if (drawing2 && TextInput.current != null)
		{
			if (Misc.now() - armedTime > 800L)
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
					TextInput.current.buildUrlList(TextInput.current.textString);
				}
				else if (TextInput.current.mode == 2)
				{
					THJava.inputText = TextInput.current.textString;
				}
				drawing2 = false;
			}
		}
	}

	/**
	 * An animating press sends 34 if held past 800 ms, or 113 if shorter. A flagged press
	 * refreshes the view, but a long one first tries openPopup at (-1, -1) and stops there if a
	 * popup opened.
	 */
	private void finishPress()
	{
		if (animating)
		{
			animating = false;
			if (Misc.now() - armedTime > 800L)
			{
				THJava.engine.sendCommand(THJava.currentTab, 34);
			}
			else
			{
				THJava.engine.sendCommand(THJava.currentTab, 113);
			}
		}
		if (flag)
		{
			flag = false;
			resetState();
			if (Misc.now() - armedTime > 800L)
			{
				if (openPopup(-1, -1))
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
			int before;
			if (keyCode == 999)
			{
				menu.position = 0;
				// repainting and layingOut block reentry while the page is laid out to the view
				// size with the scroll offsets negated.
				if (PageView.current != null && dragging && activeSide == 0 && !repainting && !layingOut)
				{
					repainting = true;
					layingOut = true;
					PageView.current.setBounds(0, 0, viewWidth2, viewHeight2);
					PageView.current.setViewport(-scrollX2, -scrollY2, viewWidth2, viewHeight2);
					PageView.current.update(false, false);
					repaint();
					repainting = false;
					layingOut = false;
				}
			}
			else if (!THJava.keyHook.handle(keyCode, this))
			{
				if ((ThinksandFixes.tabStates[THJava.currentTab] & 1 << 8) != 0 || (ThinksandFixes.tabStates[THJava.currentTab] & 1 << 9) != 0 || (ThinksandFixes.tabStates[THJava.currentTab] & 1 << 10) != 0)
				{
					if (TextInput.current != null && !SoftKeyBar.hasActivePanel())
					{
						if (TextInput.current.mode == 9 && (keyCode == 6 || keyCode == 1))
						{
							// In mode 9, keys 6 and 1 move both Dialog.selection and the caret by
							// one step.
							int step = keyCode;
							if (keyCode == 6)
							{
								Dialog.selection++;
								TextInput.current.moveRight(1);
							}
							else if (step == 1)
							{
								Dialog.selection--; TextInput.current.moveLeft(1);
							}
						}
						else 
						{
							TextInput.current.handleKey(keyCode);
						}
						pendingAction = TextInput.current.getCaretX();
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
				if (activeOverlay != null && activeOverlay.onKey(keyCode, true))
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
					before = -scrollY2 + scrollY;
					int oldSideY = cursorY;
					int oldX = -scrollX2 + scrollX;
					int oldSideX = cursorX;
					int beforeTiles = 0;
					int afterTiles = 1;
					if (THJava.paging && THJava.pager != null)
					{
						beforeTiles = THJava.pager.position - THJava.pager.range.start;
					}
					handleKeyAction(keyCode);
					if (THJava.paging && THJava.pager != null)
					{
						afterTiles = THJava.pager.position - THJava.pager.range.start;
					}
					// The key did not move the view: refresh instead.
					if ((keyCode == 1 || keyCode == 6) && before == -scrollY2 + scrollY && oldSideY == cursorY
							|| (keyCode == 2 || keyCode == 5) && oldX == -scrollX2 + scrollX && oldSideX == cursorX)
					{
						// With a pager, a change in the tile offset also counts as movement; when
						// dragging on side 0 the refresh is the 999 relayout, otherwise only the
						// region is repainted.
						if ((THJava.pager == null || beforeTiles == afterTiles))
						{
							if (dragging && activeSide == 0)
							{
								handleKey(999);
							}
							else if (activeSide != 0)
							{
								repaintRegion();
							}
						}
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			THJava.trimCache(THJava.cacheSize, (Callback) null);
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
		if ((ThinksandFixes.tabStates[THJava.currentTab] & 1 << 9) == 0 && (ThinksandFixes.tabStates[THJava.currentTab] & 1 << 7) == 0)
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
}
