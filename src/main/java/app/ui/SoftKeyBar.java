package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Canvas;

/**
 * SoftKeyBar — owns the bottom soft-key bar (left/right), their labels and the
 * keys they map to, and the option-menu panels that pop over it.
 */
final
public class SoftKeyBar {

	/** The current bar instance. */
	public static SoftKeyBar instance;

	/** Soft-key labels and the actions they run. */
	public ByteText leftItem = null;
	public ByteText rightItem = null;
	private int leftAction;
	private int rightAction;
	/** Head of the option-menu panel chain and the open panel. */
	public static OptionMenu rootPanel;
	public static OptionMenu activePanel;
	public static int initState;

	/** Soft-key key codes detected for the platform. */
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int barHeight;
	public static int screenWidth;
	public static int barThreshold;
	public static int labelPad;
	private int leftLabelWidth;
	public int rightLabelWidth;
	/** Fonts created in initStatics(). */
	public static Font smallFont;
	public static Font mainFont;

	public static int barY;
	public static int barBaseY;
	public static int centerX;

	static {
		// Statics are reset and the fonts created before any instance exists, because layout() in
		// the constructor reads mainFont.
		Static.regClass(5);
		initStatics();
	}

	public SoftKeyBar () {
		instance = this;
		// Layout runs before soft-key detection and does not depend on the key codes.
		layout();
		leftSoftKey = 0;
		rightSoftKey = 0;
		// Detection order: first a vendor class probe, then a second class probe, then key-name
		// probes. The first probe that succeeds decides the pair.
		try {
			/* if this throws ClassNotFound -> is no Siemens phone */
			Class.forName ("com.siemens.mp.lcdui.Image");
			leftSoftKey  = -1;
			rightSoftKey = -4;
		} catch (ClassNotFoundException e) {
			try {
				Class.forName ("com.motorola.phonebook.PhoneBookRecord");
				// With the second class present, the key name of -21 chooses between the negative
				// and the positive 21/22 pair.
				if (THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf ("SOFT") >= 0) {
					leftSoftKey  = -21;
					rightSoftKey = -22;
				} else {
					leftSoftKey  = 21;
					rightSoftKey = 22;
				}
			} catch (ClassNotFoundException e1) {
				// some devices do not report -6 / -7 as soft keys
				try {
					// All four checks run and a later match overwrites an earlier one, so the
					// priority is -21, then -202, then -6, then 21.
					if (THJava.instance.getCanvas().getKeyName(21).toUpperCase().indexOf ("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(21).toUpperCase().indexOf ("AUSWAHLTASTE") >= 0) {
						leftSoftKey  = 21;
						rightSoftKey = 22;
					}
					if (THJava.instance.getCanvas().getKeyName(-6).toUpperCase().indexOf ("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(-6).toUpperCase().indexOf ("AUSWAHLTASTE") >= 0) {
						leftSoftKey  = -6;
						rightSoftKey = -7;
					}
					if (THJava.instance.getCanvas().getKeyName(-202).toUpperCase().indexOf ("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(-202).toUpperCase().indexOf ("AUSWAHLTASTE") >= 0) {
						leftSoftKey  = -202;
						rightSoftKey = -203;
					}
					if (THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf ("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
						leftSoftKey  = -21;
						rightSoftKey = -22;
					}
				} catch (Exception ignored) {}
				// The scan stops once both keys are non-zero. A "SOFT" name containing "1"/"LEFT"
				// sets left and one containing "2"/"RIGHT" sets right, so one name can set both.
				for (int key = -127; (leftSoftKey == 0 || rightSoftKey == 0) && key < 127; key++) {
					try {
						String s;
						if ( (s = THJava.instance.getCanvas().getKeyName (key).toUpperCase()).indexOf ("SOFT") >= 0) {
							if (s.indexOf ("1") >= 0 || s.indexOf ("LEFT") >= 0) {
								leftSoftKey = key;
							}
							if (s.indexOf ("2") >= 0 || s.indexOf ("RIGHT") >= 0) {
								rightSoftKey = key;
							}
						}
					} catch (Exception ignored) {}
				}
				// The -6/-7 fallback applies only when nothing was found. If only one key was
				// found, the other stays 0.
				if (leftSoftKey == 0 && rightSoftKey == 0) {
					leftSoftKey  = -6;
					rightSoftKey = -7;
				}
			}
		}
		initState = 1;
	}

	/** True if an option-menu panel is currently open. */
	static final boolean hasActivePanel() {
		return activePanel != null;
	}

	/** Open (or clear) an option-menu panel and update the right soft-key label. */
	public static void setActivePanel (OptionMenu panel) {
		// The tab view is notified before activePanel changes, so it still sees the previous panel
		// state.
		if (TabManager.tabViews[THJava.currentTab] != null) {
			if (panel == null) {
				TabManager.tabViews[THJava.currentTab].onPanelClosed();
			} else {
				TabManager.tabViews[THJava.currentTab].onPanelOpened();
			}
		}
		// Opening a panel makes it both chain head and active panel. Cutting next means only this
		// panel is painted and receives taps.
		activePanel = rootPanel = panel;
		if (rootPanel != null) {
			rootPanel.next = null;
		} else if ((TabManager.tabStates[THJava.currentTab] & 0x700) != 0) {
			rootPanel = null;
			// An open box or the find bar keeps its own right key: Cancel closes it (action 92).
			instance.setSoftKey(Strings.get(20), 92, 1);
		} else if ((TabManager.tabStates[THJava.currentTab] & 0x100) == 0 && (TabManager.tabStates[THJava.currentTab] & 0x200) == 0 && (TabManager.tabStates[THJava.currentTab] & 0x80) == 0) {
			if (ProgressBar.visible[THJava.currentTab]) {
				// Label 27 with action 6 is set only while a request is outstanding, and it also
				// marks the app busy.
				if (HttpTransfer.activeConns[THJava.currentTab] != null) {
					instance.setSoftKey(Strings.get(27), 6, 1);
					THJava.setBusy (true);
				}
			} else if (THJava.historyShown) {
				instance.setSoftKey(Strings.get(20), 137, 1);
			} else if (THJava.countLow != 1 && !Widget.isActiveScreen()) {
				// With a negative linkId or bit 0x10 set, no label is set and the previous one
				// remains.
				if (THJava.linkId >= 0 && (TabManager.tabStates[THJava.currentTab] & 0x10) == 0) {
					if ((TabManager.tabStates[THJava.currentTab] & 1) != 0) {
						instance.setSoftKey(Strings.get(25), 5, 1);
					} else {
						instance.setSoftKey(Strings.get(26), 5, 1);
					}
				}
			} else {
				instance.setSoftKey(Strings.get(29), 27, 1);
			}
		}
		// Closing a panel during a search drops the pending input. searchMode 1 goes back to 0,
		// and any other non-zero mode is kept.
		if (panel == null && THJava.searchMode != 0) {
			if (THJava.searchMode == 1) {
				THJava.searchMode = 0;
			}
			THJava.instance.inputField = null;
			THJava.instance.inputCommand = null;
			THJava.instance.inputTarget = null;
		}
	}

	/** Render the option-menu panels and the soft-key bar. */
	public final void paint (Graphics g) {
		// Panels paint head to tail, so a panel later in the chain draws over earlier ones.
		for (OptionMenu panel = rootPanel; panel != null; panel = panel.next) {
			panel.paint (g);
		}
		// The bar is never drawn in full screen. While dragging a mode-0 page with no overlay or
		// panel open, it is hidden as well.
		if ( (!GameCanvas.dragging || PageLoader.currentPage == null || PageLoader.currentPage.mode != 0 || GameCanvas.activeOverlay != null || activePanel != null) && !GameCanvas.fullScreen) {
			int drawWidth;
			g.setFont (mainFont);
			// drawWidth is at least 3/8 of the width, or the wider label plus 2. The clock is
			// drawn only when the bars stop short of it. With centerX 100, a drawWidth under 102
			// shows it.
			if ( (drawWidth = Math.max (barThreshold, Math.max (this.leftLabelWidth, this.rightLabelWidth) + 2)) < centerX + 2 && PropertyStore.clockMode != 0) {
    			Menu.paintClock (g);
			}
			if (leftItem != null) {
				if (leftItem.length() > 0) {
					ByteCodec.fillGradient (g, 0, this.barY, drawWidth, barHeight, 625856, 3564130, 0, 1, 0);
					g.setColor (16777215);
					leftItem.draw (g, 1, this.barY + 2,null,0);
				}
				// rightItem is read only inside the leftItem check, so both labels are expected to
				// be assigned together.
				if (rightItem.length() > 0) {
					ByteCodec.fillGradient (g, screenWidth - drawWidth, this.barY, drawWidth, barHeight, 625856, 3564130, 1, 0, 0);
					g.setColor (16777215);
					// The right label is right-aligned with a 1-pixel margin. The left label
					// starts at x=1.
					rightItem.draw (g, screenWidth - this.rightLabelWidth - 1, this.barY + 2,null,0);
				}
			}
    	}
	}

	/** Handle a key press. True when handled or while a panel is open. */
	public final boolean handleKeyPress (int code, Canvas canvas) {
		boolean handled = false;
		try {
			// Soft keys take priority, and the panel only sees keys that are not soft keys.
			if (!(handled = triggerSoftKey (code)) && activePanel != null) {
				if (code < 0) { // negative codes are passed on as game actions
					handled = activePanel.handleKey (canvas.getGameAction (code));
				} else {
					handled = activePanel.handleKey (code);
				}
			}
		} catch (Exception ex) {
		}
		// If an exception is thrown, handled keeps whatever value it had before the failing call.
		if (handled) {
    		THJava.instance.getCanvas().repaint();
		}
		// An open panel swallows every key, handled or not, so nothing reaches the page below it.
		if (activePanel != null) {
			handled = true;
		}
		return handled;
	}

	/** Route a tap to the open panels; false when no panel open. */
	static boolean dispatchPointerPress (int x, int y) {
		if (activePanel != null) {
			boolean stole = false;
			// The panel after the root one, a sub-panel, gets the first chance at the tap. This
			// relies on rootPanel being set whenever activePanel is set, as setActivePanel
			// does.
			if (rootPanel.next != null) {
				stole = rootPanel.next.pointerPressed (x, y);
			}
			if (!stole) {
				stole = rootPanel.pointerPressed (x, y);
			}
			return stole;
		}
		return false;
	}

	/** Handle a bar tap/drag/release. True when consumed. */
	public final boolean dispatchPointer (int x, int y, boolean released) {
		boolean handled = false;
		try {
			if (!released) {
				// Any press at or below the bar top is consumed, even when neither label is hit.
				if (y >= barBaseY) {
					this.barY = barBaseY;
					THJava.onBarTouched();
					if (leftItem != null && x < barThreshold) {
						handled = triggerSoftKey (leftSoftKey);
					} else if (rightItem != null && x >= screenWidth - (rightItem.equalsText (Strings.get(40)) ? this.rightLabelWidth : barThreshold)) {
						handled = triggerSoftKey (rightSoftKey);
					}
					if (!handled && activePanel == null) {
						THJava.onBarTouchIgnored();
					}
					handled = true;
				} else if (activePanel != null) {
					if (rootPanel.next != null) {
						handled = rootPanel.next.pointerEvent (x, y, released);
					}
					// A press that the sub-panel rejects closes the sub-panel before the root
					// panel gets it.
					if (!handled) {
						rootPanel.next = null;
						handled = rootPanel.pointerEvent (x, y, released);
					}
				}
				// A press that no panel takes while one is open falls through to the right soft
				// key action.
				if (activePanel != null && !handled) {
					handled = triggerSoftKey (rightSoftKey);
				}
			} else if (activePanel != null) {
				// A release goes only to the active panel; one that runs a row is no tap on the page.
				handled = activePanel.pointerEvent (x, y, released);
			}
			// A release on the bar ends a press the bar took: it is no tap on the page.
			handled |= released && y >= barBaseY;
			if (handled) {
    			THJava.instance.getCanvas().repaint();
			}
		} catch (OutOfMemoryError oom) {
			THJava.showError(THJava.outOfMemory, null);
		}
		return handled;
	}

	/** Build a proportional font of the given style, sized by the configured font size. */
	static public Font createFont (int style) {
		// These are the MIDP size constants: 8 is SIZE_SMALL, 0 is SIZE_MEDIUM, 16 is SIZE_LARGE.
		// Settings 1–6 map two to each size, e.g. 3 gives medium. Any other value gives small.
		int[] sizeCodes = new int[] {8, 8, 0, 0, 16, 16};
		int fontSize = Font.SIZE_SMALL;
		if (PropertyStore.zoom > 0 && PropertyStore.zoom <= sizeCodes.length) {
			fontSize = sizeCodes[PropertyStore.zoom - 1];
		}
		return Font.getFont (Font.FACE_PROPORTIONAL, style, fontSize);
	}

	/** Recompute the bar layout. */
	public final void layout() {
		// The 4 pixels leave 2 above the label, which is drawn at barY+2, and 2 below it.
		barHeight = mainFont.getHeight() + 4;
		screenWidth = THJava.instance.getCanvas().viewWidth();
		if (!GameCanvas.fullScreen && !THJava.nativeCommands) {
			// With native commands or in full screen, the bar sits just below the viewport and
			// takes no height.
			this.barY = THJava.instance.getCanvas().viewHeight() - barHeight;
		} else {
			this.barY = THJava.instance.getCanvas().viewHeight();
		}
		barBaseY = this.barY;
		// Subtraction binds tighter than the shift, so this centers a clock-sized string. For
		// example, (240 - 40) >> 1 = 100.
		centerX = screenWidth - mainFont.stringWidth ("88:88") >> 1;
		// 3/8 of the width. For example, 240*3 >> 3 = 90.
		barThreshold = screenWidth * 3 >> 3;
		// labelPad changes only when the bar text is taller than baseHeight, otherwise it keeps
		// its old value. For example, (20 - 4 - 12) >> 1 = 2.
		if (barHeight - 4 > GameCanvas.baseHeight) {
			labelPad = barHeight - 4 - GameCanvas.baseHeight >> 1;
		}
		if (leftItem != null)
			leftLabelWidth = leftItem.measureWidth(null, mainFont);
		if (rightItem != null)
			rightLabelWidth = rightItem.measureWidth(null, mainFont);
	}

	/** Set left/right label (0=left). With an overlay open, set it on the innermost overlay instead. */
	public final void setSoftKey (ByteText label, int action, int side) {
		// Action 6 (Stop, set while a page loads) is dropped only if the font size is unsupported.
		if (action == 6 && !THJava.isSupported (PropertyStore.zoom)) {
			return;
		}
		if (GameCanvas.activeOverlay != null) {
			Screen root;
			// Walks parent links to the overlay with no parent. The label and action are stored
			// there, and the bar fields stay unchanged.
			for (root = GameCanvas.activeOverlay; root.parent != null; root = root.parent) {
			}
			if (side == 0) {
				root.savedLeftAction = action;
				root.leftItem = label;
			} else {
				root.savedRightAction = action;
				root.rightItem = label;
			}
			return;
		}

		switch (side) {
			case 0: // LEFT
				leftItem = label;
				leftAction = action;
				leftLabelWidth = label.measureWidth(PageLoader.level2Font, mainFont);
				// When the bar is not drawn, the label is also pushed to the canvas commands.
				if (THJava.nativeCommands || GameCanvas.fullScreen) THJava.instance.getCanvas().updateCommands(leftItem.toString());
				break;
			case 1: // RIGHT
				rightItem = label;
				rightAction = action;
				rightLabelWidth = label.measureWidth(PageLoader.level2Font, mainFont);
				if (THJava.nativeCommands || GameCanvas.fullScreen) THJava.instance.getCanvas().updateCommands(rightItem.toString());
				break;
			// Sides other than 0 and 1 are ignored.
			default:
				break;
		}
	}

	/** True when x,y hits the right soft key while it shows string 46. */
	static boolean isRightBarTap (int x, int y) {
		// Uses the same right hit zone as dispatchPointer. It needs instance and rightItem to be
		// non-null.
		return y >= barBaseY && x >= screenWidth - (instance.rightItem.equalsText (Strings.get(40)) ? instance.rightLabelWidth : barThreshold) && instance.rightItem.equalsText (Strings.get(46));
	}

	/** Soft-key action for a side (0=left). */
	final int getAction (int side) {
		return (side == 0) ? this.leftAction : this.rightAction;
	}

	/* map a key code to the left/right soft key and run its action. */
	private boolean triggerSoftKey (int keyCode) {
		// The argument is a key code. Left is checked first, so if both soft-key codes are equal,
		// left wins. A matching key with no label returns false.
		if (leftItem != null && keyCode == leftSoftKey) {
			THJava.instance.runAction(THJava.currentTab, this.leftAction);
			return true;
		} else if (rightItem != null && keyCode == rightSoftKey) {
			THJava.instance.runAction(THJava.currentTab, this.rightAction);
			return true;
		}
		return false;
	}

	/**
	 * Does not touch leftSoftKey/rightSoftKey. They keep their values until the constructor
	 * detects them again.
	 */
	static public void initStatics () {
		instance = null;
		rootPanel = null;
		activePanel = null;
		initState = 0;
		barHeight = 0;
		screenWidth = 0;
		barThreshold = 0;
		labelPad = 0;
		smallFont = createFont (Font.STYLE_PLAIN);
		mainFont = createFont (Font.STYLE_BOLD);
		barY = 0;
		barBaseY = 0;
		centerX = 0;
	}
}
