/*
 * Runs a one- or multi-line text entry field drawn on the canvas: it takes keypad, half-qwerty or
 * text-keyboard keys (with multi-tap cycling), draws the field with caret, selection and mode
 * label, and in modes 0 and 9 drops a list of URL suggestions below the field. The constructor
 * picks font and starting text from static state, then either hands input to a full-screen
 * TextEditor or, under inputStyle 1, starts this object as a thread. keyPressed routes keys to
 * handleKey and insertChar, and each edit ends in refresh, which recomputes caretX, textShift and
 * the mode-7 wrapping that paint then reads. Key handling, painting and the run loop's multi-tap
 * timeout all lock this instance. The static current marks the open field until close clears it,
 * and submit and commit send the text through THJava.submit.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Only one instance is meant to be live at a time: the constructor publishes itself in current and
 * close clears it, while its run loop keeps going until close sets stopped.
 */
public final class TextInput implements Runnable {
	int left;
	private int top;
	private int width;
	private int height;
	/**
	 * Selects behaviour throughout: 0 and 9 show the suggestion list, 7 is the wrapped multi-line
	 * field with a 10240 limit, 4, 5 and 7 are form fields under inputStyle 1, and 5 and 8 draw
	 * masked text; setFont may replace it with the active field's type.
	 */
	int mode;
	/**
	 * Set at the end of the constructor and cleared by close and initStatics, so other code can
	 * find the field now being edited.
	 */
	public static TextInput current;
	/**
	 * Seeds the starting text in modes 3, 8 and 9, in the form-field modes and as the first choice
	 * of the default branch.
	 */
	public static String defaultUrl;
	public static String homeUrl;
	/**
	 * Fallback start text when no page name applies; selectNext also stores the typed text here
	 * when the user moves past the last suggestion.
	 */
	public static String altUrl;
	/**
	 * The character the last key produced; a confirmed multi-tap writes it back before the caret
	 * and the popup marks it.
	 */
	private char lastChar;

	// suggestion list (modes 0 and 9)
	private int listWidth;
	private int listHeight;
	private int rowsHeight;
	private int fullListWidth;
	/**
	 * Element 0 is the text the user typed; elements 1..itemCount are the rows, the last of them
	 * the search row added by buildSuggestions.
	 */
	private Vector items = null;
	int itemCount;
	/**
	 * 0 means the typed text itself is selected; firstIndex..lastVisible is the window of rows
	 * drawn, and scrollOffset counts rows scrolled from the top.
	 */
	private int selectedIndex;
	int firstIndex;
	int lastVisible;
	private boolean scrollable;
	int lineHeight = 1;
	private int scrollBarWidth = 5;
	private int scrollThumbHeight = 20;
	/**
	 * Pixels the scroll thumb moves per row scrolled; paint places the thumb at top + scrollOffset
	 * * scrollStep.
	 */
	private int scrollStep = 0;
	int scrollOffset = 0;

	// text content
	int maxLength = 2048;
	boolean readOnly = false;
	/**
	 * text is the editable buffer and textString its snapshot; every edit re-takes the snapshot
	 * because countLines, caretFromPosition and refresh read only textString.
	 */
	StringBuffer text = new StringBuffer();
	String textString = "";
	/**
	 * lastKey and repeatCount drive multi-tap: repeated presses of the same key raise repeatCount,
	 * which indexes that key's character list.
	 */
	private int lastKey = Integer.MIN_VALUE;
	private int repeatCount = 0;

	// font state for drawing
	private Codec boundFont = null;
	private Font font = null;

	// field geometry
	int fieldTop = 0;
	private int fieldHeight = 0;
	/**
	 * Horizontal offset of single-line text inside the field: 1 normally, negative when refresh
	 * scrolls the text so the caret stays visible.
	 */
	private int textShift = 1;

	// multi-tap timing
	private long lastKeyTime = 0L;
	/**
	 * A pending multi-tap character is confirmed by the run loop once this many milliseconds pass
	 * after the last key.
	 */
	private long multiTapTimeout = 1000L;

	// caret state
	int caret = 0;
	int caretX = 0;
	int caretLine = 0;
	private int caretColumn = 0;
	private int lineOffset = 1;
	/**
	 * selectionStart/selectionLength mark a highlighted span that the next character key or back
	 * key deletes as a whole.
	 */
	int selectionStart = 0;
	private int selectionLength = 0;
	boolean selected = false;

	// blink state
	private boolean blinkOn = true;
	private long blinkInterval = 500L;
	private long lastBlinkTime = 0L;
	/**
	 * True when the next key inserts a new character; false while the last character is still
	 * cycling, so another press of the same key overwrites it instead of inserting.
	 */
	private boolean newCharPending = true;

	private Canvas canvas = null;
	private boolean stopped = false;
	private boolean cursorHidden = false;
	boolean charMode = false;
	private int index = 0;
	// 0: lower, 1: upper, 2: digits
	byte inputMode = 0;
	/**
	 * Characters of the last key, upper-cased in inputMode 1, which paintCharPopup lists above the
	 * field.
	 */
	private char[] charBuffer;
	private Hashtable keyMap;
	/**
	 * loadKeyChars re-reads the key map from the record store whenever this is true; paintField
	 * sets it again while the mode label shows.
	 */
	private boolean reloadKeyMap = true;
	/**
	 * multiTapPending is set once the character popup has been painted; it lets LEFT/RIGHT cycle
	 * the popup (multiTapActive) and FIRE confirm the pending character in handleKey.
	 */
	private boolean multiTapActive = false;
	private boolean multiTapPending = false;
	public static boolean multiTapEnabled;

	static {
		// Registers the class and resets the shared statics when the class loads.
		Static.regClass(26);
		initStatics();
	}

	/**
	 * index selects this tab's word in TabManager.tabStates, whose bits choose many layout and
	 * key-handling branches below.
	 */
	public TextInput(int left, int top, int width, int height, int mode, int index) {
		this.index = index;
		THJava.prepareInput();
		this.left = left;
		this.top = Math.min(20, this.left);
		// Mode 7 keeps the field inside the view width; at this point top still holds Math.min(20,
		// left), and the next line replaces it with the real top.
		this.width = (mode == 7) && (width > THJava.instance.getCanvas().viewWidth - this.top)
				? (THJava.instance.getCanvas().viewWidth - this.top) : width;
		this.top = top;
		this.mode = mode;
		if (this.mode == 7) {
			this.maxLength = 10240;
		}
		// Either a Codec or a javax Font; setFont sorts it by instanceof into boundFont or font,
		// and each drawing path tests boundFont first.
		Object font;
		if (Session.activeField != null) {
			if (Session.activeField.customFont != null) {
				font = Session.activeField.customFont;
			} else {
				font = Session.activeField.systemFont;
			}
		} else {
			font = PageLoader.fontForLevel(2, false);
		}

		// Mode 7 keeps the requested height in listHeight, which paintField uses for the
		// background fill even when height is clamped below.
		if (mode == 7) {
			this.listHeight = height;
		}

		// Mode 7 also keeps its height three tab-bar heights short of the view height.
		this.height = (mode == 7) && (height > THJava.instance.getCanvas().viewHeight - TabBar.barHeight * 3)
				? (THJava.instance.getCanvas().viewHeight - TabBar.barHeight * 3)
				: height;

		// The 10 passed for other modes survives only if setFont switches mode to 4, 5 or 7 from
		// the active field; otherwise setFont sets fieldHeight to the font height plus 5.
		if (PropertyStore.inputStyle == 1) {
			if ((mode != 4) && (mode != 5) && (mode != 7)) {
				setFont(top, 10, font);
			} else {
				setFont(top, this.height, font);
			}
			// Modes 2 and 3 shrink the whole control to the field itself, with no list area below
			// it.
			if (mode == 2 || mode == 3) {
				this.height = this.fieldHeight;
			}
		}

		String currentValue = "";

		if (mode == 2) {
			currentValue = THJava.profileName;
		} else if (mode == 3 || mode == 8 || mode == 9) {
			if (defaultUrl != null && !(defaultUrl.equals(""))) {
				currentValue = defaultUrl;
			}
		} else if (mode == 6) {
			if (homeUrl != null && !(homeUrl.equals(""))) {
				currentValue = homeUrl;
			}
		} else if (PropertyStore.inputStyle == 1 && ((mode == 4) || (mode == 5) || (mode == 7))) {
			if (defaultUrl != null) {
				currentValue = defaultUrl;
			}
		} else {
			if (defaultUrl != null && defaultUrl.length() > 0) {
				currentValue = defaultUrl;
			} else {
				currentValue = "www.";
			}
			// The current page's address is preferred unless bit 0x01 is set or the page is a
			// type-2 view (it blocks the tab bar); altUrl is the fallback.
			if ((PageLoader.currentPage != null) && PageLoader.currentPage.getName() != null
					&& (TabManager.tabStates[this.index] & 0x01) == 0) {
				if (PageLoader.currentPage.type != 2) {
					currentValue = PageLoader.currentPage.getName();
				}
			} else if ((altUrl != null) && !(altUrl.equals(""))
					&& (TabManager.tabStates[this.index] & 0x01) == 0) {
				currentValue = altUrl;
			}
			if (currentValue.length() > this.maxLength) {
				currentValue = currentValue.substring(0, this.maxLength);
			}
		}

		// Resets the list window so that row 1, the first suggestion, is the first one drawn.
		this.scrollable = false;
		this.lastVisible = 1;
		this.firstIndex = 1;
		this.itemCount = 0;
		this.selectedIndex = 0;

		// setText places the caret at the end of the text, except in mode 7 with text, where the
		// caret keeps its current value.
		setText(currentValue);

		if (PropertyStore.inputStyle == 1) {
			this.stopped = false;

			// pre-select the initial text
			if (mode != 7 && currentValue != null && currentValue.length() > 0) {
				setSelection(0, currentValue.length());
			}
			// The list sits below the field. fullListWidth holds the list width with its scroll bar, and
			// rowsHeight is the height left for rows.
			if (mode == 0 || mode == 9) {
				this.top += this.fieldHeight;
				this.fullListWidth = width;
				this.rowsHeight = (this.height - this.fieldHeight);
			}

			// lineHeight stays 1 when no font was bound; buildSuggestions and the row spacing in
			// paint use it.
			if (this.boundFont != null) {
				this.lineHeight = this.boundFont.getHeight();
			} else if (this.font != null) {
				this.lineHeight = this.font.getHeight();
			}
		}
		current = this;
		// With inputStyle other than 1 this is always true; with inputStyle 1 it holds only when
		// inlineInput is off and bit 0x400 of the tab state is set. Mode 6 gives editMode 7, which
		// restores TextEditor.savedText before the editor starts.
		if (!THJava.inlineInput && (TabManager.tabStates[this.index] & 0x400) != 0
				|| PropertyStore.inputStyle != 1 && (THJava.inlineInput || (TabManager.tabStates[this.index] & 0x400) == 0)) {
			if ((TextEditor.editMode = (byte) (this.mode + 1)) == 7) {
				current.setValue(TextEditor.savedText);
			}
			new TextEditor(this.index).start();
			return;
		}
		// Inline editing: the run loop blinks the caret, times out multi-tap characters and
		// requests redraws until close sets stopped.
		if (PropertyStore.inputStyle == 1) {
			new Thread(current).start();
		}
	}

	final synchronized void paint(Graphics graphics) {
		// Same test as in the constructor: while the full-screen editor owns input, this draws
		// only the editor, and only when bit 0x400 is set.
		if (!THJava.inlineInput && (TabManager.tabStates[this.index] & 0x400) != 0
				|| PropertyStore.inputStyle != 1 && (THJava.inlineInput || (TabManager.tabStates[this.index] & 0x400) == 0)) {
			if (((TabManager.tabStates[this.index] & 0x400) != 0) && (current != null)) {
				THJava.instance.paintEditor(graphics);
			}
			return;
		}
		graphics.setColor(this.mode == 3 ? 16777215 : 16775628);
		// With bit 0x400 the field sits in a band at the bottom of the view, so the band above
		// fieldTop is filled and topped with a one-pixel line.
		if ((TabManager.tabStates[this.index] & 0x400) != 0) {
			graphics.fillRect(0, this.fieldTop - 7, THJava.instance.getCanvas().viewWidth,
					THJava.instance.getCanvas().viewHeight - this.fieldTop + 5);
			graphics.setColor(0);
			graphics.fillRect(0, this.fieldTop - 7, THJava.instance.getCanvas().viewWidth, 1);
		}

		if ((PopupMenu.active != null) && ((TabManager.tabStates[this.index] & 0x100) != 0)
				&& (((TabManager.tabStates[this.index] & 0x01) == 0) || ((TabManager.tabStates[this.index] & 0x80) != 0))) {
			// The popup menu is drawn with OptionMenu.itemHeight set to the tab-bar height, and
			// the shared value is put back afterwards.
			int itemHeight = OptionMenu.itemHeight;
			OptionMenu.itemHeight = TabBar.barHeight;
			PopupMenu.active.paint(graphics);
			OptionMenu.itemHeight = itemHeight;
		}

		paintField(graphics);

		if ((this.mode == 0) || (this.mode == 9)) {
			// The list state is copied into locals, so the drawing below works on one consistent
			// snapshot of firstIndex, lastVisible and the selection.
			int boxWidth = 0;
			int boxHeight = 0;
			int selection = 0;
			int first = 0;
			int last = 0;
			boolean hasScrollBar = false;
			String[] rows = null;
			int count = 0;
			int offset = 0;
			if (this.itemCount > 0) {
				count = this.itemCount;
				boxWidth = this.listWidth;
				boxHeight = this.listHeight;
				selection = this.selectedIndex;
				first = this.firstIndex;
				last = this.lastVisible;
				hasScrollBar = this.scrollable;
				offset = this.scrollOffset;
				int row;
				try {
					// rows holds items first..last; with no room for it the error is reported and
					// the whole list is skipped.
					rows = new String[last - first + 1];
					row = 0;
				} catch (OutOfMemoryError ex) {
					THJava.showError(THJava.outOfMemory, null);
					return;
				}
				for (; row < rows.length; row++) {
					rows[row] = this.items.elementAt(first + row).toString();
				}
			}
			Codec customFont = this.boundFont;
			Font systemFont = this.font;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			try {
				if (count > 0) {
					graphics.setColor(16777215);
					graphics.fillRect(this.left, this.top + 2, boxWidth, boxHeight);
					graphics.setColor(0);
					graphics.drawRect(this.left, this.top + 2, boxWidth, boxHeight);
					graphics.setClip(this.left, this.top + 2, boxWidth, boxHeight);
					int y = this.top + 2;
					// Rows are drawn lineHeight + 1 apart, the same pitch buildSuggestions used to
					// decide how many rows fit, and each is cut to boxWidth first.
					for (int i = first; i <= last; i++) {
						String str = rows[i - first];
						if (this.boundFont != null) {
							str = ByteCodec.truncate(str, boxWidth, customFont, -1);
						} else if (this.font != null) {
							str = ByteCodec.truncate(str, boxWidth, this.font, -1);
						}
						// The selected row gets a filled bar and light text; the colour is set
						// back to 0 for the next rows.
						if (i == selection) {
							graphics.setColor(3238597);
							graphics.fillRect(this.left, y, boxWidth, this.lineHeight);
							graphics.setColor(16777215);
							if (customFont != null) {
								customFont.drawString(graphics, str, this.left + 2, y + this.boundFont.getAscent());
							} else if (systemFont != null) {
								graphics.setFont(systemFont);
								graphics.drawString(str, this.left + 2, y, 20);
							}
							graphics.setColor(0);
						} else if (customFont != null) {
							customFont.drawString(graphics, str, this.left + 2, y + this.boundFont.getAscent());
						} else {
							graphics.setFont(systemFont);
							graphics.drawString(str, this.left + 2, y, 20);
						}
						y += this.lineHeight + 1;
					}
					// The scroll bar sits just right of the list at left + boxWidth, and the thumb
					// height and step come from buildSuggestions.
					if (hasScrollBar) {
						graphics.setClip(this.left + boxWidth, this.top + 2, this.scrollBarWidth, boxHeight + 1);
						graphics.setColor(0);
						graphics.drawRect(this.left + boxWidth, this.top + 2, this.scrollBarWidth - 1, boxHeight);
						graphics.setColor(16777215);
						graphics.fillRect(this.left + boxWidth + 1, this.top + 2, this.scrollBarWidth - 2, boxHeight);
						int thumbY = this.top + offset * this.scrollStep;
						graphics.setColor(0);
						graphics.drawRect(this.left + boxWidth, thumbY, this.scrollBarWidth - 1,
								this.scrollThumbHeight);
						graphics.setColor(8421504);
						graphics.fillRect(this.left + boxWidth + 1, thumbY, this.scrollBarWidth - 2,
								this.scrollThumbHeight);
					}
				}
			} catch (Exception ex) {
			} catch (OutOfMemoryError ex) {
				THJava.showError(THJava.outOfMemory, null);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	final synchronized boolean keyPressed(int keyCode) {
		try {
			boolean handled = false;
			GameCanvas screen = THJava.instance.getCanvas();
			String oldText = this.text.toString();
			if (THJava.showNotice) {
				THJava.showNotice = false;
			}
			int action;
			// Negative codes are device keys mapped to MIDP game actions (1 UP, 6 DOWN, 2 LEFT, 5
			// RIGHT, 8 FIRE); non-negative codes are compared as actions directly.
			if (keyCode < 0) {
				action = screen.getGameAction(keyCode);
			} else {
				action = keyCode;
			}

			if (!(THJava.choosing)) {
				// Keys are edited here unless inputStyle is 0 while the canvas is shown. Digits,
				// and under textKeyMode the letters listed, are also passed to keyTyped and
				// flagged in digitTyped.
				if (PropertyStore.inputStyle != 0
						|| Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()) {
					GameCanvas.digitTyped = false;
					if ((keyCode >= 48 && keyCode <= 57)
							|| (THJava.textKeyMode && ((keyCode == 119) || (keyCode == 101) ||
									(keyCode == 114) || (keyCode == 115) || (keyCode == 100) ||
									(keyCode == 102) || (keyCode == 122) || (keyCode == 120) ||
									(keyCode == 99) || (keyCode == 43)))) {
						screen.keyTyped(keyCode);
						GameCanvas.digitTyped = true;
					}
					handled = handleKey(keyCode);
				}
			} else {
				// While a choice list is open, FIRE (but not key '5') closes it: the chosen item's
				// selection is reset, the page restored and redrawn; keys '2' and '8' step the
				// choice back and forward. Every key is consumed.
				if (8 == action && keyCode != 53) {
					THJava.choosing = false;
					THJava.showNotice = false;

					if (THJava.instance.choices.size() > 0) {
						TextItem item = (TextItem) THJava.instance.choices
								.elementAt(THJava.instance.choiceIndex);
						item.selection = 0;
						item.onUpdate();

						PageLoader.currentPage.restore();

						THJava.instance.getCanvas().redrawPage();

						THJava.instance.choices.removeAllElements();
						THJava.lastChoice = -1;
					}

					THJava.instance.choiceIndex = -1;
					THJava.refreshScreen();

				} else if (0x32 == keyCode && (!THJava.showNotice)) {
					THJava.instance.moveChoice(false);

				} else if (0x38 == keyCode && !THJava.showNotice) {
					THJava.instance.moveChoice(true);
				}
				handled = true;
			}
			// The text after handling is published to THJava.instance.inputText, and in mode 2
			// also becomes the profile name.
			String newText = this.text.toString();
			THJava.instance.inputText = newText;
			if (this.mode == 2) {
				THJava.profileName = THJava.instance.inputText;
			}
			// These keys act as FIRE in the checks that follow.
			if (THJava.altKeys && keyCode == -5) {
				action = 8;
			}
			if (THJava.qwerty && keyCode == -8) {
				action = 8;
			}

			// List modes: an edit that changed the text rebuilds the suggestions; UP and DOWN move
			// through rows, DOWN building the list first if it is empty; FIRE submits and finishes
			// input, holding stateLocked during the submit when GameCanvas.mode is not 0.
			if (this.mode == 0 || this.mode == 9) {
				if (handled) {
					if (oldText != null && newText != null && !(oldText.equals(newText))) {
						buildSuggestions(newText);
					}
					return true;
				}
				if (action == 1) {
					selectPrevious(1);
					return true;
				}
				if (action == 6) {
					if (this.itemCount <= 0) {
						buildSuggestions(newText);
					}
					selectNext(1);
					return true;
				}
				if (action == 8) {
					if (GameCanvas.mode != 0) {
						THJava.instance.getCanvas().stateLocked = true;
					}
					submit(false);
					THJava.finishInput();
					screen.stateLocked = false;
				}
				return false;
			}
			// Modes 3, 4 and 5 give UP and DOWN to action 90 and report them as consumed.
			if (((this.mode == 3) || (this.mode == 4) || (this.mode == 5))
					&& ((action == 1) || (action == 6))) {
				THJava.instance.runAction(this.index, 90);
				return true;
			}
			// Mode 6: DOWN with more than one status-bar record opens the search-provider choice
			// for the active item; otherwise UP or DOWN runs action 92. Both report the key as not
			// consumed.
			if ((this.mode == 6) && ((action == 6) || (action == 1))) {
				if (PageStore.statusBarRecords.size() > 1 && action == 6) {
					if (PageLoader.currentPage != null && PageLoader.currentPage.activeItem != null) {
						THJava.instance.chooseSearchProvider(PageLoader.currentPage.activeItem);
					}
					return false;
				}
				THJava.instance.runAction(this.index, 92);
				return false;
			}

			if (handled) {
				return true;
			}
			// Other modes: a FIRE the editor did not use commits the text and closes the field.
			if (action == 8) {
				commit(true, false);
			}
			return false;

		} catch (Exception ex) {
		} catch (OutOfMemoryError ex) {
			THJava.showError(THJava.outOfMemory, null);
			return false;
		}
		return false;
	}

	/**
	 * Mode 0 follows the same path as FIRE in keyPressed; other modes commit and close, forcing a
	 * submit in modes 4 and 5.
	 */
	final void confirm() {
		if (this.mode == 0) {
			if (GameCanvas.mode != 0) {
				THJava.instance.getCanvas().stateLocked = true;
			}
			submit(false);
			THJava.finishInput();
			THJava.instance.getCanvas().stateLocked = false;
		} else {
			commit(true, this.mode == 4 || this.mode == 5);
		}
	}

	final void close() {
		// Setting stopped ends the run loop at its next check; the short sleep gives that thread a
		// chance to run first.
		if (PropertyStore.inputStyle == 1) {
			GameCanvas.digitTyped = false;
			this.stopped = true;
			ByteCodec.sleep(10);
		}
		// The active field is told of its new value before the shared session fields and current
		// are cleared.
		if ((this.mode == 0 || (PropertyStore.inputStyle == 1 && ((this.mode == 4) || (this.mode == 5)
				|| (this.mode == 7)))) && Session.activeField != null) {
			Session.activeField.onUpdate();
		}
		Session.activeField = null;
		Session.activeForm = null;
		current = null;
	}

	/**
	 * For modes 4 and 5, returns 1 when the caret lies past the right view edge and 2 when it lies
	 * left of x 3, otherwise 0. Example: left 10, caretX 165, textShift 1 and viewWidth 176 give
	 * 10 + 166 + 3 = 179 > 176, so 1 if width is at least 164.
	 */
	final int scrollDirection() {
		if ((this.mode == 4) || (this.mode == 5)) {
			int caretOffset = this.caretX + this.textShift;

			if ((this.left + caretOffset + 3 > THJava.instance.getCanvas().viewWidth) && (caretOffset < this.width + 3)) {
				return 1;
			}
			if (this.left + caretOffset < 3) {
				return 2;
			}
		}
		return 0;
	}

	final void commit(boolean close, boolean force) {
		// The listener hears event 0 before the value is stored.
		if ((Session.activeField != null) && (Session.activeField.listener != null)) {
			Session.activeField.listener.handleEvent(Session.activeField, 0);
		}
		// The encoded text goes into the active field when non-empty; modes 3, 4, 5, 7 and 9 store
		// an empty text too.
		if ((Session.activeField != null) && (this.text.toString() != null)
				&& ((this.text.toString().length() > 0) || (this.mode == 4)
						|| (this.mode == 5) || (this.mode == 3) || (this.mode == 9) || (this.mode == 7))) {
			Session.activeField.data = Codec.encode(this.text.toString());
			Session.activeField.onUpdate();
		}
		// Form modes 4, 5 and 7 submit when forced, when the field has no form id, or when Config
		// does not contain that id in decimal; mode 6 always submits.
		if (((Session.activeField != null) && ((this.mode == 4) || (this.mode == 5) || (this.mode == 7)))
				&& ((force)
						|| (Session.activeField.formId == 0) ||
						!(Config.contains(new StringBuffer().append("")
								.append(Session.activeField.formId)
								.toString())))
				|| (this.mode == 6)) {
			submit(force);
		}
		if (close) {
			THJava.closeInput(this.mode);
		}
	}

	/**
	 * Back keys are always consumed, and arrows too in the editing modes. An invalid key code
	 * leaves action at -1000, which matches nothing.
	 */
	final boolean consumesKey(int keyCode) {
		if (isBackKey(keyCode)) {
			return true;
		}
		// Other modes, 8 and 9 among them, consume only back keys.
		if ((this.mode == 0) || (this.mode == 2) || (this.mode == 3) || (this.mode == 4)
				|| (this.mode == 5) || (this.mode == 6) || (this.mode == 7)) {
			int action = -1000;
			try {
				if (keyCode < 0) {
					action = THJava.instance.getCanvas().getGameAction(keyCode);
				} else {
					action = keyCode;
				}
			} catch (IllegalArgumentException e) {
			}
			if ((action == 6) || (action == 1) || (action == 2) || (action == 5)) {
				return true;
			}
		}
		return false;
	}

	public final void moveToBottom() {
		// With no status bar the find bar keeps two lines above the soft keys: the field, and the
		// 2/8 hints beside it.
		this.top = SoftKeyBar.barY - (THJava.statusBar != null ? THJava.statusBar.getHeight() : this.fieldHeight << 1) - 10;
		this.fieldTop = this.top;
	}

	final void submit(boolean appendFooter) {
		// Mode 5 additionally sets bit 0x800 of this tab's state; source becomes 2 for
		// inputStyle-1 form fields, and 0 only when the last row, the search row, is highlighted.
		THJava.requestState = 0;
		// 0: a suggestion was picked, 1: plain text, 2: form field
		int source = this.selectedIndex == this.itemCount && this.itemCount > 0
				&& this.items != null ? 0 : 1;
		if (this.mode == 5) {
			TabManager.tabStates[this.index] |= 0x800;
		}
		if ((PropertyStore.inputStyle == 1) && ((this.mode == 4) || (this.mode == 5) || this.mode == 7)) {
			source = 2;
		}
		String value;
		// For the search row the value is the typed text in items[0], not the row label shown in
		// the list.
		if ((source == 0) && (this.items != null)) {
			value = this.items.elementAt(0).toString();
		} else {
			value = this.text.toString();
		}
		// Read-only fields send nothing; mode 5 keeps leading and trailing spaces, while other
		// modes trim them.
		if (value != null && !(this.readOnly)) {
			if (this.mode != 5) {
				value = value.trim();
			}
			if (Session.activeField != null && this.mode == 6) {
				Session.activeField.data = Codec.encode(value);
				Session.activeField.onUpdate();
			}

			// An empty value sends nothing except in mode 7, but the field is still closed at the
			// end.
			if (value.length() > 0 || this.mode == 7) {
				if (this.mode != 6 && Session.activeField != null && source != 0) {
					Session.activeField.data = Codec.encode(value);
					Session.activeField.onUpdate();
				}
				HttpTransfer.busy = true;

				if ((source != 0) && (this.mode != 6)) {
					if (PropertyStore.inputStyle == 1 && source == 2) {
						if (this.mode == 7) {
							value = ByteCodec.formatSeparated(value, '\t').toString();
						}
						// Form payload: header, then "<tf,", the length in hexadecimal, the value
						// and ">\r\n", then the footer if asked. Example: a 20-character value
						// gives "<tf,14,...>".
						String payload = new StringBuffer()
								.append(Session.activeField.getHeader())
								.append("<tf,")
								.append(Integer.toHexString(value.length()))
								.append(",").append(value)
								.append(">\r\n")
								.append(appendFooter ? Session.activeField.getFooter() : "")
								.toString();
						// With a footer and a form id the built request replaces the payload; when
						// it is empty the footer is only added to pendingData and the field closes
						// without sending.
						if (appendFooter && Session.activeField.formId != 0) {
							String tooltip = Session.activeField.buildRequest(Session.activeField.formId,
									Session.activeField);
							if (tooltip == "") {
								THJava.pendingData = new StringBuffer()
										.append(THJava.pendingData)
										.append(Session.activeField.getFooter())
										.toString();
								THJava.closeInput(this.mode);
								return;
							}
							payload = new StringBuffer()
									.append(tooltip)
									.append(Session.activeField.getFooter())
									.toString();
						}
						Config.flags |= 2;
						THJava.submit(this.index, payload, appendFooter ? 4 : 6);
					} else {
						if (THJava.filesEnabled && (TabManager.tabStates[this.index] & 0x2000) != 0) {
							THJava.instance.beforeSubmit();
						}
						// Plain text is sent as a URL through wrapUrl with kind 0, after
						// beforeSubmit when files are enabled and bit 0x2000 is set.
						THJava.submit(this.index, HttpTransfer.wrapUrl(value), 0);
					}
				} else {
					// The search row and mode 6 send "<GS id len value>\r\n" with a decimal
					// length, where id is the flags of the status-bar record at PageStore.endIndex
					// or 0. Example: "hello" with no record gives "<GS 0 5 hello>\r\n".
					int pageId = 0;
					if ((PageStore.endIndex != -1)
							&& (PageStore.endIndex < PageStore.statusBarRecords.size())) {
						pageId = ((ContentItem) PageStore.statusBarRecords.elementAt(PageStore.endIndex)).flags;
					}
					if (THJava.filesEnabled && (TabManager.tabStates[this.index] & 0x2000) != 0) {
						THJava.instance.beforeSubmit();
					}

					THJava.submit(this.index,
							new StringBuffer().append("<GS ").append(pageId)
									.append(" ").append(value.length()).append(" ").append(value)
									.append(">\r\n").toString(),
							4);
				}
			}
		}
		THJava.closeInput(this.mode);
	}

	/**
	 * Runs action 92 after, on a tab with bit 0x01 set, first moving focus back to the bookmark
	 * list when one exists.
	 */
	private void notifyCancel() {
		if ((TabManager.tabStates[this.index] & 0x01) != 0 && BookmarkListScreen.current != null) {
			// On the start tab the focus goes back to the bookmark list.
			Widget2 widget = BookmarkListScreen.current;
			THJava.instance.getCanvas().setFocus(widget, 0, 0);
		}
		THJava.instance.runAction(this.index, 92);
	}

	/**
	 * Example: 10 items and rows 1..7 visible with row 7 selected; step 1 scrolls to rows 2..8
	 * with scrollOffset 1. At row 10 with rows 4..10 shown, 10 + 1 > 10 ends the list: the typed
	 * text goes to the field and altUrl, then notifyCancel.
	 */
	final void selectNext(int step) {
		if (this.itemCount <= 0) {
			notifyCancel();
		}
		// lastVisible holds the index of the last visible row, not a count. Rows
		// firstIndex..lastVisible are drawn, so moving within them only moves the highlight.
		if (this.selectedIndex + step <= this.lastVisible) {
			this.selectedIndex = (this.selectedIndex + step);
		} else if ((this.lastVisible + step > this.itemCount)) {
			if (Session.activeField != null) {
				Session.activeField.data = Codec.encode(this.items.elementAt(0).toString());
			}
			altUrl = this.items.elementAt(0).toString();
			notifyCancel();
		} else {
			this.selectedIndex = (this.selectedIndex + step);
			this.firstIndex = (this.firstIndex + step);
			this.lastVisible = (this.lastVisible + step);
			this.scrollOffset = (this.scrollOffset + step);
		}
		updateSuggestion();
	}

	/**
	 * Stepping onto 0 returns the highlight to the typed text and resets firstIndex and
	 * scrollOffset; stepping above firstIndex scrolls the window up; stepping past the top, or
	 * with no items, runs action 92.
	 */
	final void selectPrevious(int step) {
		if ((this.itemCount > 0) && (this.selectedIndex - step >= 0)) {
			if (this.selectedIndex - step == 0) {
				this.selectedIndex = 0;
				this.scrollOffset = 0;
				this.firstIndex = 1;
				this.lastVisible = (this.firstIndex + (this.lastVisible - this.firstIndex));
			} else if (this.selectedIndex - step >= this.firstIndex) {
				this.selectedIndex = (this.selectedIndex - step);
			} else {
				this.selectedIndex = (this.selectedIndex - step);
				this.firstIndex = (this.firstIndex - step);
				this.lastVisible = (this.lastVisible - step);
				this.scrollOffset = (this.scrollOffset - step);
			}
			updateSuggestion();
		} else {
			THJava.instance.runAction(this.index, 92);
		}
	}

	private void updateSuggestion() {
		int start;
		int end;

		if (this.selectedIndex <= this.itemCount) {
			String typed = this.items.elementAt(0).toString();
			String suggestion = this.items.elementAt(this.selectedIndex).toString();
			if (this.selectedIndex == 0 || this.selectedIndex == this.itemCount) {
				setText(typed);

				THJava.refreshScreen();
				return;
			}
			setText(suggestion);

			// select the completed part after the typed text
			if ((start = suggestion.indexOf(typed)) >= 0) {
				end = start + typed.length();
				setSelection(end, suggestion.length() - end);
			}

			THJava.refreshScreen();
		}
	}

	final String getText() {
		return this.text.toString();
	}

	/**
	 * The caller's value replaces the text; mode 0 also rebuilds the list from it.
	 */
	final synchronized void setValue(String value) {
		setText(value);
		if (this.mode == 0) {
			buildSuggestions(value);
		}
		THJava.refreshScreen();
	}

	final void buildSuggestions(String typed) {
		// inputStyle 0 shows no list and leaves the old items alone.
		if (PropertyStore.inputStyle == 0) {
			return;
		}
		// Rows are inserted at insertAt, which each helper advances, so the groups keep the order
		// schemes, .com/.net/.org endings, favourites, history, then the search row last.
		int insertAt = 1;
		this.itemCount = 0;
		this.items = new Vector(1);
		this.items.addElement(typed);

		this.firstIndex = 1;
		this.selectedIndex = 0;
		this.listHeight = 0;

		String[] schemes = new String[] { "http://", "https://", "ftp://", "smtp://" };
		String typedScheme = "";
		// Empty input leaves only items[0] and itemCount 0, so nothing is drawn.
		if (typed.length() <= 0) {
			return;
		}
		String lower = typed.toLowerCase();
		for (int k = 0; k < schemes.length; k++) {
			if ((schemes[k].startsWith(lower)) && (!(schemes[k].equals(lower)))) {
				this.items.insertElementAt(schemes[k], insertAt++);
			}
			if (lower.startsWith(schemes[k])) {
				typedScheme = schemes[k];
			}
		}
		int n;
		int p = 0;
		// typedRest is the lowercase text after "://"; it is what favourites and history are
		// matched against.
		if ((n = typed.indexOf("://")) >= 0) {
			p = n + 3;
		}
		String typedRest = lower.substring(p);
		if (typedRest.length() > 0) {
			if (typedRest.endsWith(".")
					&& (!typedRest.equals("www."))
					&& (typedRest.length() > 1)) {
				this.items.insertElementAt(new StringBuffer().append(typed)
						.append("com").toString(), insertAt++);
				this.items.insertElementAt(new StringBuffer().append(typed)
						.append("net").toString(), insertAt++);
				this.items.insertElementAt(new StringBuffer().append(typed)
						.append("org").toString(), insertAt++);
			}
			int next = addUrlSuggestions(typedScheme, typedRest, PageLoader.store.favorites, insertAt, 0);
			if (PageLoader.store.history != null && PageLoader.store.history.size() > 0) {
				next = addUrlSuggestions(typedScheme, typedRest, PageLoader.store.history, next, 1);
			}
			String searchRow = new StringBuffer().append(Strings.get(115)).append(" \"")
					.append(typed).append("\"").toString();
			this.items.insertElementAt(searchRow, next++);
			if ((next == 1)) {
				return;
			}
			// itemCount counts every row after items[0], including the search row.
			this.itemCount = (next - 1);
			// Counts the rows that fit, with one pixel between rows. Example: rowsHeight 100 and
			// lineHeight 12 give 101/13 = 7 rows.
			int fitting = (this.rowsHeight + 1) / (this.lineHeight + 1);
			this.lastVisible = (fitting >= this.itemCount ? this.itemCount : fitting);
			this.listHeight = (this.lastVisible * (this.lineHeight + 1) - 1);
			this.scrollable = (this.lastVisible < this.itemCount);
			if (this.scrollable) {
				this.listWidth = (this.fullListWidth - this.scrollBarWidth + 2);
				this.scrollThumbHeight = (this.lineHeight + 1);
				p = this.itemCount - this.lastVisible;
				// Spreads the free track over the scroll positions so the thumb ends flush at the
				// bottom. Example: lineHeight 12 and rowsHeight 100 give 7 visible rows; with 10
				// items listHeight is 90, the thumb 13, 3 positions, a step of (90-13)/3 = 25 and
				// a bottom of 88, so the thumb grows by 2 to 15.
				this.scrollStep = ((this.listHeight - this.scrollThumbHeight) / p);
				n = p * this.scrollStep + this.scrollThumbHeight;
				if (n < this.listHeight) {
					this.scrollThumbHeight = (this.scrollThumbHeight + (this.listHeight - n));
				}
			} else {
				this.listWidth = this.fullListWidth;
			}
		}
	}

	// kind 0 checks both addresses of each entry, kind 1 only the first
	private int addUrlSuggestions(String typedScheme, String typedRest,
			Vector entries, int insertAt,
			int kind) {
		String[] schemes;
		int steps;
		String address;
		String lowerAddress;
		String scheme;
		String rest;
		if (entries == null) {
			return insertAt;
		}
		schemes = new String[] { "http://", "https://", "ftp://", "smtp://" };
		// Kind 0 walks each entry twice: even k reads url and odd k reads extra of entry
		// k>>1. Example: 3 bookmarks give 6 steps.
		steps = kind == 0 ? entries.size() << 1 : entries.size();
		for (int k = 0; k < steps; k++) {
			ContentItem entry = (ContentItem) entries.elementAt(kind == 0 ? k >> 1 : k);
			if (kind == 0 && (k & 0x01) != 0) {
				address = entry.extra;
			} else {
				address = entry.url;
			}
			// Entries with no address, or with the address ".", are skipped.
			if ((address == null)
					|| ((lowerAddress = address.toLowerCase()).equals("."))) {
				continue;
			}
			scheme = "";
			for (int ii = 0; ii < schemes.length; ii++) {
				if (lowerAddress.startsWith(schemes[ii])) {
					scheme = schemes[ii];
				}
			}
			int schemeEnd = lowerAddress.indexOf("://");
			int p = 0;
			if (schemeEnd >= 0) {
				p = schemeEnd + 3;
			}
			rest = lowerAddress.substring(p);
			if (((rest.startsWith(typedRest)) || (rest
					.startsWith(new StringBuffer().append("www.")
							.append(typedRest).toString())))
					&& ((typedScheme.length() <= 0) || (scheme.length() <= 0) || (scheme
							.equals(typedScheme)))

					&& (!(rest.equals(new StringBuffer()
							.append(typedRest).append("com").toString())))
					&& (!(rest.equals(new StringBuffer()
							.append(typedRest).append("com/").toString())))
					&& (!(rest.equals(new StringBuffer()
							.append(typedRest).append("net").toString())))
					&& (!(rest.equals(new StringBuffer()
							.append(typedRest).append("net/").toString())))
					&& (!(rest.equals(new StringBuffer()
							.append(typedRest).append("org").toString())))
					&& (!(rest.equals(new StringBuffer()
							.append(typedRest).append("org/").toString())))) {
				int row;
				// Scans the rows so far with sameUrl and inserts the address only if none matches,
				// so the same site from favourites and history appears once.
				for (row = 0; (row < insertAt)
						&& (this.items.elementAt(row).toString() == null
								|| !sameUrl(this.items.elementAt(row).toString(), address)); row++) {
				}
				if (row >= insertAt) {
					this.items.insertElementAt(address, insertAt++);
				}
			}
		}
		return insertAt;
	}

	final boolean isCharMode() {
		if (PropertyStore.inputStyle == 1) {
			return this.charMode;
		}
		return false;
	}

	final int getCaret() {
		return this.caret;
	}

	/**
	 * Only taps strictly inside the field count. Single-line: character widths are summed until
	 * they pass the tap, and the caret goes after that character; example widths 6 and tap 14
	 * pixels in give 6, 12, 18 > 14, caret 3. A tap while text is selected clears the selection
	 * and puts the caret at the end.
	 */
	public final boolean tapField(int x, int y) {
		if ((x > this.left) && (x < this.left + this.width)
				&& (y > this.fieldTop)
				&& (y < this.fieldTop + this.fieldHeight)) {
			String str = this.text.toString();

			int textWidth = 0;
			int tapped = -1;
			int length = str.length();
			int m;

			if (this.mode != 7) {
				for (m = 0; m < length; m++) {
					char c = str.charAt(m);
					if (this.boundFont != null) {
						textWidth += this.boundFont.charWidth(c);
					} else if (this.font != null) {
						textWidth += this.font.charWidth(c);
					}
					if (textWidth > x - this.left) {
						tapped = m + 1;
						break;
					}
				}
				if (tapped == -1) {
					tapped = length;
				}
				if (this.selected) {
					this.selected = false;
					this.caret = (this.text.toString().length());
				} else {
					this.caret = tapped;
				}
			} else {
				// Mode 7 takes off lineOffset so the tap is measured in unscrolled text
				// coordinates.
				m = x - this.left;
				int offsetY = y - this.fieldTop - this.lineOffset;
				this.caret = caretFromPosition(m, offsetY, true);

			}
			refresh();

			return true;
		}
		return false;
	}

	/**
	 * The row is (y - top - 2) / lineHeight + scrollOffset + 1, since row 1 is the first
	 * suggestion. Example: top 50, lineHeight 12, y 77, offset 0 give 25 / 12 + 1 = 3, then the
	 * list steps from the current selection to row 3. Taps outside the list run action 92.
	 */
	public final void tapList(int x, int y) {
		int row = 0;
		if (((TabManager.tabStates[this.index] & 0x100) != 0)
				&& (x > this.left)
				&& (x < this.left + this.listWidth)
				&& (y > this.top)
				&& (y < this.top + this.listHeight)) {
			row = (y - this.top - 2) / this.lineHeight + this.scrollOffset;
			if (++row >= this.selectedIndex) {
				selectNext(row - this.selectedIndex);
			} else {
				selectPrevious(this.selectedIndex - row);
			}
		} else {
			THJava.instance.runAction(this.index, 92);
		}
	}

	/**
	 * The run loop skips its redraw while cursorHidden is set; the 20 ms sleep gives it time to
	 * see the flag.
	 */
	final void hideCursor() {
		this.cursorHidden = true;
		ByteCodec.sleep(20);
	}

	final void showCursor() {
		this.cursorHidden = false;
	}

	/**
	 * Compares two URLs, ignoring the scheme, a leading "www." and a trailing slash.
	 */
	public static boolean sameUrl(String url1, String url2) {
		if ((url1 == null) || (url2 == null)
				|| (url1.length() <= 0)
				|| (url2.length() <= 0)) {
			return false;
		}
		String first = url1.toLowerCase();
		String second = url2.toLowerCase();

		int start = 0;
		int schemeEnd;
		if ((schemeEnd = first.indexOf("://")) >= 0) {
			start = schemeEnd + 3;
		}
		first = first.substring(start);

		start = 0;
		if ((schemeEnd = second.indexOf("://")) >= 0) {
			start = schemeEnd + 3;
		}
		second = second.substring(start);

		if (first.startsWith("www.")) {
			first = first.substring(4);
		}
		if (second.startsWith("www.")) {
			second = second.substring(4);
		}
		if (first.endsWith("/")) {
			first = first.substring(0, first.length() - 1);
		}
		if (second.endsWith("/")) {
			second = second.substring(0, second.length() - 1);
		}

		return first.equals(second);
	}

	private void setFont(int fieldTop, int fieldHeight, Object fontObject) {
		// The canvas kept here is the one handleKey uses to map key codes to game actions.
		this.canvas = THJava.instance.getCanvas();
		if ((fontObject instanceof Codec)) {
			this.boundFont = ((Codec) fontObject);
		} else if ((fontObject instanceof Font)) {
			this.font = ((Font) fontObject);
		}
		if ((this.boundFont == null) && (this.font == null)) {
			return;
		}
		// Mode 2 moves the field up by two text lines.
		if (this.mode == 2) {
			fieldTop -= (ByteText.lineHeight(this.boundFont, null) << 1);
		}
		this.fieldTop = fieldTop;
		if (Session.activeField != null) {
			// The active field's type replaces the mode given to the constructor.
			this.mode = Session.activeField.type;
		}
		if (PropertyStore.inputStyle == 1 && ((this.mode == 4) || (this.mode == 5) || (this.mode == 7))) {
			this.fieldHeight = fieldHeight;
			return;
		}
		if ((TabManager.tabStates[this.index] & 0x400) != 0) {
			// Bit 0x400 narrows the field to two thirds, as width / 3 doubled: 176 gives 58 << 1 =
			// 116.
			this.width = (this.width / 3 << 1);
		}
		if (this.boundFont != null) {
			this.fieldHeight = (this.boundFont.getHeight() + 5);
		} else if (this.font != null) {
			this.fieldHeight = (this.font.getHeight() + 5);
		}
	}

	/**
	 * Returns the characters for a key code from the map loaded from record store "keyMap0_0", or
	 * "keyMap0_1" under textKeyMode. The map is re-read only while reloadKeyMap is set.
	 */
	private char[] loadKeyChars(int keyCode) {
		if (this.reloadKeyMap) {
			int mapIndex = 0;
			if (THJava.textKeyMode) {
				mapIndex = 1;
			}
			// copy the bundled key map into the record store first
			if (this.inputMode < 2 && !(THJava.textKeyMode)) {
				try {
					InputStream resource = getClass()
							.getResourceAsStream("/res/mapping/keyMap_0.dat");
					byte[] data = new byte[resource.available()];
					resource.read(data);
					String storeName;
					RecordStore existing;
					if ((existing = RecordStore.openRecordStore(
							storeName = new StringBuffer().append("keyMap")
									.append(0).append("_").append(mapIndex).toString(),
							true)) != null) {
						existing.closeRecordStore();
						RecordStore.deleteRecordStore(storeName);
					}
					RecordStore created = RecordStore.openRecordStore(storeName, true);
					created.addRecord(data, 0, data.length);
					created.closeRecordStore();
				} catch (Exception e) {
					System.err.println(new StringBuffer().append("Error: ")
							.append(e).toString());
				}
			}
			try {
				RecordStore store = RecordStore.openRecordStore(
						new StringBuffer().append("keyMap").append(0).append("_")
								.append(mapIndex).toString(),
						false);
				byte[] record = store.getRecord(1);
				store.closeRecordStore();
				// Record layout: two leading numbers skipped, a key count, then for each key its
				// code, a character count and that many character codes, all read with
				// readVarIntStream.
				ByteArrayInputStream in = new ByteArrayInputStream(
						record, 0, record.length);
				try {
					PageLoader.readVarIntStream(in);
					PageLoader.readVarIntStream(in);
					int keyCount = PageLoader.readVarIntStream(in);
					// Capacity is the key count plus a third, plus 1; reloadKeyMap clears only
					// after at least one key is read.
					this.keyMap = new Hashtable(keyCount + keyCount / 3 + 1);
					for (int i = 0; i < keyCount; i++) {
						Integer key = new Integer(
								PageLoader.readVarIntStream(in));
						int count;
						char[] chars = new char[count = PageLoader.readVarIntStream(in)];
						for (int p = 0; p < count; p++) {
							chars[p] = (char) PageLoader.readVarIntStream(in);
						}
						this.keyMap.put(key, chars);
						this.reloadKeyMap = false;
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
		return (char[]) this.keyMap.get(new Integer(keyCode));
	}

	/**
	 * With altKeys, 27 is a back key; with qwerty, -8 is not (keyPressed and handleKey treat it as
	 * FIRE); otherwise -8 and 8 are.
	 */
	private static boolean isBackKey(int keyCode) {
		if (THJava.altKeys && keyCode == 27) {
			return true;
		}
		if (THJava.qwerty && keyCode == -8) {
			return false;
		}
		if ((keyCode == -8) || (keyCode == 8)) {
			return true;
		}

		return false;
	}

	/**
	 * Counts the lines up to position end, counting both newlines and tab wrap markers as breaks.
	 * Example: "ab\tcd\ne" up to 7 gives 3.
	 */
	private int countLines(int end) {
		int i = 0;
		int lines = 0;
		String before = this.textString.substring(0, end);
		before = before.replace('\n', '\t');
		lines = 1;

		for (i = before.indexOf(9); i != -1; i = before.indexOf("\t", i + 1)) {
			lines++;
		}
		return lines;
	}

	private int lineY(int position) {
		int line = countLines(position);
		if (line > 0) {
			return (line - 1) * this.lineHeight;
		}
		return 0;
	}

	final int caretFromPosition(int x, int y, boolean byX) {
		int lineBreak = -1;
		// Picks the line from the height, then finds its start by counting line breaks; newlines
		// are treated like the tab markers left by wrapping. True places the caret by x, false
		// keeps the column stored in caretColumn.
		int line = y / this.lineHeight;
		int lineCount = 0;
		String flat = this.textString.replace('\n', '\t');
		do {
			lineCount++;
		} while (((lineBreak = flat.indexOf("\t", lineBreak + 1)) != -1) && (line > lineCount));
		int pos = 0;
		if ((lineBreak != -1) && (line > 0)) {
			pos = lineBreak + 1;
		}

		int lineWidth = 0;
		int end = 0;

		// Walks the line's characters and stops at the first one whose running width reaches x
		// plus half its own width, or at a line break, putting the caret before it. Example:
		// widths 6 and x 10: 6, then 12 < 13, then 18 >= 13, so caret 2.
		if (byX) {
			int advance = -1;
			for (end = flat.length(); (pos < end); pos++) {
				char c = flat.charAt(pos);
				if (this.boundFont != null) {
					advance = this.boundFont.charWidth(c);
					lineWidth += advance;
				} else if (this.font != null) {
					advance = this.font.charWidth(c);
					lineWidth += advance;
				}
				if ((lineWidth >= x + (advance >> 1)) || (c == '\t')) {
					this.caret = pos;
					break;
				}
				// advance is set negative after each character passes, so when no character stops
				// the loop the caret goes to the end of the text.
				advance = -10;
			}
			if (advance < 0) {
				this.caret = end;
			}
		} else {
			// Keeps the column: example line start 20, caretColumn 8 and line end 25 give a caret
			// of 25.
			int lineEnd = flat.indexOf("\t", pos);
			if (lineEnd == -1) {
				end = this.textString.length();
				lineEnd = end + 10;
			}
			end = flat.length();

			this.caret = Math.min(end, Math.min(pos + this.caretColumn, lineEnd));
		}
		return this.caret;
	}

	final void refresh() {
		String beforeCaret;
		if (this.mode != 7) {
			beforeCaret = this.textString.substring(0, this.caret);
		} else {
			String oldBeforeCaret = this.textString.substring(0, this.caret);

			String wrapped = ByteCodec.wrapText(
					ByteCodec.formatSeparated(this.textString, '\t').toString(),
					(this.fieldHeight - 18 > 0 ? this.width - 15 : this.width - 3),
					this.boundFont);
			int wrappedLength = wrapped.length();
			// The caret is clamped to the wrapped length before the prefixes are compared.
			this.caret = (this.caret > wrappedLength ? wrappedLength : this.caret);
			String wrappedBeforeCaret = wrapped.substring(0, this.caret);
			// line breaks added or removed by wrapping move the caret
			int shift = 0;
			int length = 0;
			// When both prefixes have the same length, each tab gained in the wrapped prefix moves
			// the caret right by one and each tab lost moves it left.
			if ((length = oldBeforeCaret.length()) == wrappedBeforeCaret.length()) {
				for (int m = 0; m < length; m++) {
					if (oldBeforeCaret.charAt(m) != wrappedBeforeCaret.charAt(m)) {
						if (oldBeforeCaret.charAt(m) == '\t') {
							shift--;
						} else if (wrappedBeforeCaret.charAt(m) == '\t') {
							shift++;
						}
					}
				}
			}
			this.text.delete(0, this.text.length());
			this.text.append(wrapped);
			this.textString = this.text.toString();
			this.caret += shift;
			// The column is the count of characters after the last break before the caret, and
			// caretLine becomes that line's pixel y.
			beforeCaret = wrapped.substring(0, this.caret < 0 ? 0 : this.caret).replace('\n', '\t');
			int lastBreak;
			if ((lastBreak = beforeCaret.lastIndexOf(9)) != -1) {
				if (lastBreak < this.caret) {
					beforeCaret = beforeCaret.substring(lastBreak + 1);
				}
			}
			this.caretColumn = beforeCaret.length();
			this.caretLine = lineY(this.caret);
		}

		int count = beforeCaret.length();
		String measured = beforeCaret;
		// Masked modes 5 and 8 measure the mask string, so the caret lines up with what paintField
		// draws; while a character is still pending it is measured in the clear.
		if ((PropertyStore.inputStyle == 1) && ((this.mode == 5) || (this.mode == 8))
				&& (count > 0)) {
			if (!(this.newCharPending)) {
				char c = beforeCaret.charAt(count - 1);
				String maskedPrefix = Session.mask(count - 1);
				measured = new StringBuffer().append(maskedPrefix).append(c).toString();
			} else {
				measured = Session.mask(count);
			}
		}
		if (this.boundFont != null) {
			this.caretX = this.boundFont.stringWidth(measured);
		} else if (this.font != null) {
			this.caretX = this.font.stringWidth(measured);
		}

		if (this.mode != 7) {
			this.textShift = 1;
			// Past the right edge, textShift turns into a negative shift that scrolls the text
			// left. Example: width 100 and caretX 110 give 1 + 100 - 110 - 3 = -12, so the caret
			// is drawn at left + 98.
			if (this.caretX >= this.width - 3) {
				this.textShift += this.width - this.caretX - 3;
			}
		} else {
			// Mode 7 scrolls vertically instead. Example: fieldHeight 60, lineHeight 12 and
			// caretLine 60 give 1 + 60 - 60 - 12 = -11, so the caret line is drawn from fieldTop +
			// 49.
			this.lineOffset = 1;
			if (this.caretLine >= this.fieldHeight - this.lineHeight) {
				this.lineOffset += this.fieldHeight - this.caretLine
						- this.lineHeight;
			}
		}

		// A text of zero or one character repaints the screen and, for altKeys or qwerty,
		// refreshes the commands.
		if ((count = this.text.length()) == 0 || count == 1) {
			THJava.refreshScreen();
			if (THJava.altKeys || THJava.qwerty) {
				THJava.instance.getCanvas().refreshCommands();
			}
		}
	}

	/**
	 * Returns true when the key was used, and then clears the selection.
	 */
	public final boolean handleKey(int keyCode) {
		boolean handled = false;
		int action = -1;
		try {
			if (keyCode < 0) {
				action = this.canvas.getGameAction(keyCode);

				// In mode 7 a -5 FIRE under textKeyMode is consumed unused.
				if (this.mode == 7) {

					if (action == 8) {
						if ((THJava.textKeyMode) && (keyCode == -5)) {
							return true;
						}
					}
				}

			} else {
				action = keyCode;
			}
		} catch (IllegalArgumentException e) {
		}
		this.charMode = false;
		if (isBackKey(keyCode)) {
			// Back deletes the selection or the character before the caret, ends any multi-tap
			// cycle and makes the next key insert a new character.
			if (!(this.readOnly)) {
				this.lastKey = keyCode;
				if (this.selected) {
					deleteSelection();
				} else if ((this.text.length() > 0)
						&& (this.caret > 0)) {
					this.caret -= 1;
					this.text.deleteCharAt(this.caret);
					this.textString = this.text.toString();
					refresh();
				}
				if (multiTapEnabled) {
					multiTapEnabled = false;
					this.multiTapActive = false;
				}
				this.newCharPending = true;
			}
			handled = true;
		} else if ((multiTapEnabled) && (this.multiTapPending)
				&& ((action == 5) || (action == 2))) {
			// LEFT/RIGHT while the popup is up move through the key's characters without editing
			// the text: insertChar adds 1 to repeatCount, so RIGHT moves one forward and LEFT
			// (minus 2, plus 1) one back. Example: "abc" at 0 with LEFT gives -1, which wraps to
			// 2, 'c'.
			this.multiTapActive = true;
			if (action == 2) {
				this.repeatCount -= 2;
			}
			insertChar(this.lastKey);
			handled = true;
		} else if ((this.multiTapPending)
				&& ((action == 8) || ((THJava.textKeyMode) && (keyCode == 10)))) {
			// FIRE with the popup up writes the chosen character before the caret and ends the
			// cycle, so the next key inserts.
			this.text.setCharAt(this.caret - 1, this.lastChar);
			this.textString = this.text.toString();
			refresh();
			this.multiTapActive = false;
			multiTapEnabled = false;
			this.multiTapPending = false;
			this.newCharPending = true;
			handled = true;

		} else if (((THJava.qwerty) || (THJava.textKeyMode)) && (keyCode == 128)
				|| ((!(THJava.qwerty)) && (!(THJava.textKeyMode)) && (keyCode == 42))) {
			if (!(this.readOnly)) {
				this.charMode = true;
				TextEditor.editMode = (byte) (this.mode + 1);
				new TextEditor(this.index).start();
			}
			handled = true;
		} else if ((((keyCode >= 48) && (keyCode <= 57)) && (!(THJava.textKeyMode))) || ((!(THJava.qwerty))
				&& (THJava.textKeyMode) && (keyCode >= 32)) || ((THJava.qwerty) && (keyCode >= 32))
				|| ((THJava.hashKeyInput) && (keyCode == 35))) {

			if (this.selected) {
				deleteSelection();
			}
			// Multi-tap is enabled for keypad keys, and on a text keyboard only for letters.
			if (!(THJava.textKeyMode) || ((THJava.textKeyMode) && (((keyCode >= 65) && (keyCode <= 90)) || ((keyCode >= 97) && (keyCode <= 122))))) {
				multiTapEnabled = true;
			}
			insertChar(keyCode);
			handled = true;

		} else if (action == 2) {
			if ((this.caret > 0) || (this.selected)) {
				// LEFT with a selection jumps to its start, and RIGHT to its end.
				this.caret = (this.selected ? this.selectionStart : this.caret - 1);
				refresh();
			}
			this.newCharPending = true;
			handled = true;
		} else if (action == 5) {
			if ((this.caret < this.text.length()) || (this.selected)) {
				// RIGHT while a character is pending only confirms it, since the caret already
				// sits after it.
				this.caret = (this.selected ? this.selectionStart + this.selectionLength
						: this.newCharPending ? this.caret + 1 : this.caret);
				refresh();
			}
			this.newCharPending = true;
			handled = true;
		} else if ((this.mode == 7) && (action == 1)) {
			if (this.caretLine - this.lineHeight >= 0) {
				this.caretLine -= this.lineHeight;
				this.caret = caretFromPosition(this.caretX, this.caretLine, false);
				this.newCharPending = true;
				int column = this.caretColumn;
				// refresh recomputes caretColumn from the new caret; restoring it keeps the original
				// column over several up or down steps through short lines.
				refresh();
				this.caretColumn = column;
			}
			handled = true;
		} else if ((this.mode == 7) && (action == 6)) {
			if (this.caretLine + this.lineHeight <= lineY(this.textString
					.length())) {
				this.caretLine += this.lineHeight;
				this.caret = caretFromPosition(this.caretX, this.caretLine, false);
				this.newCharPending = true;
				int column = this.caretColumn;
				refresh();
				this.caretColumn = column;
			}
			handled = true;
		} else if ((action == 8) || (((THJava.qwerty) || (THJava.textKeyMode)) && (keyCode == 10))
				|| ((THJava.altKeys) && (keyCode == -5))
				|| ((THJava.qwerty) && (keyCode == -8))) {
			// An open popup menu of type 4 or 5 gets actions 90 then 100 instead.
			if ((PopupMenu.active != null) && ((PopupMenu.type == 4) || (PopupMenu.type == 5))) {
				THJava.instance.runAction(this.index, 90);
				THJava.instance.runAction(this.index, 100);
				handled = true;
			} else if (this.mode == 7) {
				if (!(this.readOnly)) {
					// FIRE in mode 7 inserts a newline at the caret.
					this.text.insert(this.caret, '\n');
					this.textString = this.text.toString();
					this.caret += 1;
					this.newCharPending = true;
					refresh();
				}
				handled = true;
			} else if (((TabManager.tabStates[this.index] & 0x400) != 0) && (!(THJava.choosing))) {
				// Fire in the find bar looks for its text (as OK does in the full-screen editor).
				THJava.inputText = this.text.toString();
				THJava.instance.runAction(this.index, 96);
				handled = true;
			}
		}
		if (handled) {
			this.selected = false;
		}
		return handled;
	}

	private void insertChar(int keyCode) {
		// Full or read-only fields ignore the key.
		if ((this.text.length() + 1 > this.maxLength) || (this.readOnly)) {
			return;
		}
		int folded = keyCode;
		char[] chars;
		if (THJava.textKeyMode) {
			chars = new char[] { (char) keyCode };
		} else if (THJava.qwerty) {
			// Upper-case letters are folded to lower case by setting bit 0x20: 'A' (65) becomes
			// 97.
			if ((keyCode >= 65) && (keyCode <= 90)) {
				folded = keyCode | 0x20;
			}
			switch (folded) {
				case 49:
					chars = this.inputMode == 2 ? loadKeyChars(49)
							: new char[] { 'e', 'r' };
					break;
				case 50:
					chars = this.inputMode == 2 ? loadKeyChars(50)
							: new char[] { 't', 'y' };
					break;
				case 51:
					chars = this.inputMode == 2 ? loadKeyChars(51)
							: new char[] { 'u', 'i' };
					break;
				case 52:
					chars = this.inputMode == 2 ? loadKeyChars(52)
							: new char[] { 'd', 'f' };
					break;
				case 53:
					chars = this.inputMode == 2 ? loadKeyChars(53)
							: new char[] { 'g', 'h' };
					break;
				case 54:
					chars = this.inputMode == 2 ? loadKeyChars(54)
							: new char[] { 'j', 'k' };
					break;
				case 55:
					chars = this.inputMode == 2 ? loadKeyChars(55)
							: new char[] { 'c', 'v' };
					break;
				case 56:
					chars = this.inputMode == 2 ? loadKeyChars(56)
							: new char[] { 'b', 'n' };
					break;
				case 57:
					chars = this.inputMode == 2 ? loadKeyChars(57)
							: new char[] { 'm' };
					break;
				case 97:
				case 115:
					chars = new char[] { 'a', 's' };
					break;
				case 100:
				case 102:
					chars = new char[] { '4' };
					break;
				case 113:
				case 119:
					chars = new char[] { 'q', 'w' };
					break;
				case 101:
				case 114:
					chars = new char[] { '1' };
					break;
				case 116:
				case 121:
					chars = new char[] { '2' };
					break;
				case 117:
				case 105:
					chars = new char[] { '3' };
					break;
				case 111:
				case 112:
					chars = new char[] { 'o', 'p' };
					break;
				case 103:
				case 104:
					chars = new char[] { '5' };
					break;
				case 106:
				case 107:
					chars = new char[] { '6' };
					break;
				case 122:
				case 120:
					chars = new char[] { 'z', 'x' };
					break;
				case 99:
				case 118:
					chars = new char[] { '7' };
					break;
				case 98:
				case 110:
					chars = new char[] { '8' };
					break;
				case 109:
					chars = new char[] { '9' };
					break;
				default:
					chars = this.inputMode == 2 && folded == 32 ? new char[] { '0' }
							: new char[] { (char) folded };
			}
		} else {
			// On a keypad, inputMode 2 enters the key's own character and the other modes read the
			// key map.
			chars = (this.inputMode == 2) && (!(THJava.textKeyMode)) ? new char[] { (char) keyCode }
					: loadKeyChars(keyCode);
		}
		// A new key, or a key after a confirmed character, starts at the key's first character;
		// pressing the same key again steps through its list, and a negative count wraps to the
		// last entry.
		if ((this.newCharPending) || (keyCode != this.lastKey)) {
			this.newCharPending = true;
			this.lastKey = keyCode;
			this.repeatCount = 0;
		} else {
			this.repeatCount += 1;
			if (this.repeatCount < 0) {
				this.repeatCount = (chars.length - 1);
			}
		}
		// swap space and zero on the half-qwerty keypad
		if ((THJava.qwerty) && (!(THJava.textKeyMode))) {
			if (keyCode == 48) {
				keyCode = 32;
			} else if (keyCode == 32) {
				keyCode = 48;
			}
		}
		// charBuffer is the popup's copy, upper-cased in inputMode 1.
		if (this.inputMode == 1 && chars != null) {
			String upper = new String(chars).toUpperCase();
			this.charBuffer = new char[chars.length];
			upper.getChars(0, upper.length(), this.charBuffer, 0);
		} else {
			this.charBuffer = chars;
		}
		if ((THJava.textKeyMode) && (this.inputMode == 2)) {
			chars = new char[] { mapKey(chars[0]) };
		}
		if ((THJava.textKeyMode) && (!(THJava.inlineInput)) && (keyCode == 59440)) {
			return;
		}

		if (chars != null) {
			char ch;
			// Stepping past the last character wraps to the first: three characters and count 3
			// give index 0.
			if (this.repeatCount >= chars.length) {
				this.repeatCount -= chars.length;
			}

			// The map's marker character U+2386 becomes a newline.
			if ((ch = chars[this.repeatCount]) == '\u2386') {
				ch = '\n';
			}

			if ((this.inputMode == 1) && (ch >= 'a') && (ch <= 'z')) {
				ch -= 32;
			}
			// While LEFT/RIGHT are browsing the popup the buffer is left alone; only lastChar
			// changes, and a confirm writes it.
			if (!(this.multiTapActive)) {
				// A pending character is overwritten in place, so pressing '2' three times on a
				// key with "abc" leaves one 'c'.
				if (this.newCharPending) {
					this.text.insert(this.caret, ch);
					this.caret += 1;
				} else {
					this.text.setCharAt(this.caret - 1, ch);
				}
			}

			this.textString = this.text.toString();

			this.lastKeyTime = ByteCodec.currentTime();
			this.lastChar = ch;
			// A key with a single character is complete at once; a key with several leaves it
			// pending until the same key, FIRE or the timeout.
			if ((chars.length <= 1)
					&& (!(THJava.textKeyMode) || (this.inputMode <= 2) || (chars.length != 1))) {
				this.newCharPending = true;
			} else {
				this.newCharPending = false;
			}

			refresh();
		}
	}

	/**
	 * Maps the text-keyboard letters laid out like a keypad to digits by their position in keys:
	 * '+' gives '0' and 'd' (index 5) gives '5'; other characters come back unchanged.
	 */
	public static char mapKey(char c) {
		char[] keys = { '+', 'w', 'e', 'r', 's', 'd', 'f', 'z', 'x', 'c' };
		for (int i = 0; i < keys.length; i++) {
			if (c == keys[i]) {
				c = (char) (i + 48);
				break;
			}
		}
		return c;
	}

	public final void run() {
		try {
			Object lock = new Object();
			while (!(this.stopped)) {
				long now = ByteCodec.currentTime();

				// The caret blinks, flipping every blinkInterval (500 ms).
				if (this.lastBlinkTime + this.blinkInterval < now) {
					this.blinkOn = !(this.blinkOn);
					this.lastBlinkTime = now;
				}
				// the multi-tap timeout confirms the pending character, under the lock that key
				// handling and paint hold
				synchronized (this) {
					// When a pending character has waited out the timeout, a character browsed
					// with LEFT/RIGHT is written back, and the list (mode 0) or profile name (mode
					// 2) follows the new text.
					if ((!(this.newCharPending))
							&& (this.lastKeyTime + this.multiTapTimeout < now)) {
						if ((this.multiTapActive) || (multiTapEnabled)) {
							if (this.multiTapActive) {
								this.text.setCharAt(this.caret - 1, this.lastChar);
								this.textString = this.text.toString();
								refresh();
								if (this.mode == 0) {
									buildSuggestions(this.textString);
								} else if (this.mode == 2) {
									THJava.profileName = this.textString;
								}
							}
							this.multiTapActive = false;
							multiTapEnabled = false;
							this.multiTapPending = false;
						}
						this.newCharPending = true;
					}
				}

				boolean menuClosed = !(SoftKeyBar.hasActivePanel());
				boolean shown = THJava.instance.getCanvas().isShown();
				// The page is redrawn only when no soft-key panel is open, the canvas is shown,
				// one of bits 0x100, 0x200 and 0x400 is set, and the cursor is not hidden.
				if ((menuClosed) && (shown)
						&& ((((TabManager.tabStates[this.index] & 0x400) != 0)
								|| ((TabManager.tabStates[this.index] & 0x100) != 0) || ((TabManager.tabStates[this.index] & 0x200) != 0))

						&& (!(this.cursorHidden)))) {
					THJava.instance.getCanvas().redrawPage();
				}

				// The wait is on a private lock, so key handling and paint can take this object's
				// lock in between polls.
				synchronized (lock) {
					try {
						lock.wait(50L);
					} catch (Exception e) {
					}
				}
			}
		} catch (OutOfMemoryError ex) {
			THJava.showError(THJava.outOfMemory, null);
		}
	}

	private void paintField(Graphics g) {
		if (!(THJava.inlineInput) && ((TabManager.tabStates[this.index] & 0x400) != 0)) {
			return;
		}
		// Form fields under inputStyle 1 are shaded when read-only; a mode-7 field taller than 18
		// gets up and down arrows with a track between them.
		if ((PropertyStore.inputStyle == 1) && ((this.mode == 4) || (this.mode == 5) || (this.mode == 7))) {
			if (this.readOnly) {
				g.setColor(12829635);
			} else {
				g.setColor(16777215);
			}
			g.fillRect(this.left - 1, fieldTop, this.width,
					(this.mode == 7 ? listHeight : fieldHeight));
			g.setColor(0);
			g.drawRect(this.left - 1, fieldTop, this.width, this.fieldHeight);
			if ((this.mode == 7) && (this.fieldHeight - 18 > 0)) {
				Panel.drawArrow(g, this.left - 1 + this.width - 9, fieldTop, 5);
				g.setColor(15658467);
				GameCanvas.drawTrack(this.left - 1 + this.width - 9, fieldTop + 9,
						9, this.fieldHeight - 18, g);
				Panel.drawArrow(g, this.left - 1 + this.width - 9,
						fieldTop + this.fieldHeight - 9, 6);
			}
		} else {
			g.setColor(12632256);
			g.drawLine(this.left + this.width + 1, fieldTop + 2, this.left
					+ this.width + 1, fieldTop + 2 + this.fieldHeight);
			g.setColor(8421504);
			g.drawLine(this.left + this.width, fieldTop + 1,
					this.left + this.width,
					fieldTop + 1 + this.fieldHeight);
			g.setColor(16777215);
			g.fillRect(this.left - 1, fieldTop, this.width, this.fieldHeight);
			g.setColor(0);

			g.drawRect(this.left - 1, fieldTop, this.width, this.fieldHeight);

		}

		if ((TabManager.tabStates[this.index] & 0x400) != 0) {
			int fontHeight = 0;
			if (this.boundFont != null) {
				fontHeight = this.boundFont.getHeight();
			} else if (this.font != null) {
				fontHeight = this.font.getHeight();
			}
			// The colour of PageLoader.graphics is saved here and put back after the bit-0x400
			// band.
			int savedColor = PageLoader.graphics.getColor();
			// With a notice showing, string 164 is drawn in a bar above the field, centred in the
			// view with the bound font.
			if (THJava.showNotice) {
				g.setColor(0);
				g.fillRect(0, fieldTop - fontHeight - 1, THJava.instance.getCanvas().viewWidth(), 1);
				g.setColor(8355711);
				g.fillRect(0, fieldTop - fontHeight, THJava.instance.getCanvas().viewWidth(), 2);
				g.setColor(16775628);
				g.fillRect(0, fieldTop - fontHeight, THJava.instance.getCanvas().viewWidth(), fontHeight);
				g.setColor(16711680);
				if (this.boundFont != null) {
					int w = THJava.instance.getCanvas().viewWidth();
					ByteText s = Strings.get(164);

					Codec elFont = PageLoader.fontForLevel(2, false);
					ByteText fitted = ByteCodec.truncate(s, w - 10, elFont, elFont.stringWidth("..."));
					int sw = fitted.measureWidth(elFont, null);
					fitted.draw(g, left + Math.abs((w - sw) / 2), fieldTop - fontHeight,
							this.boundFont, 0);
				} else if (this.font != null) {
					g.setFont(this.font);
					g.drawString(Strings.get(164).toString(),
							this.left - 2 + 80, fieldTop - fontHeight, 20);
				}
			} else if (THJava.choosing && THJava.instance.choices.size() > 1) {
				g.setColor(255);
				if (this.boundFont != null) {
					int hintOffset = (SoftKeyBar.barY - (ByteText.lineHeight(
							this.boundFont, this.font) << 1) - fieldTop) / 3;
					ByteText
							.concat(new ByteText("2 "),
									Strings.get(253))
							.draw(
									g,
									this.width + this.width / 12,
									fieldTop + hintOffset - 1,
									this.boundFont,
									0);
					ByteText
							.concat(new ByteText("8 "),
									Strings.get(254))
							.draw(
									g,
									this.width + this.width / 12,
									fieldTop + hintOffset - 1 + this.boundFont.getAscent(),
									this.boundFont,
									0);
				} else {
					g.setFont(this.font);
					g.drawString(new StringBuffer()
							.append("2 ")
							.append(Strings.get(253).toString()).toString(),
							this.width + this.width / 5, fieldTop - 4, 20);
					g.drawString(new StringBuffer()
							.append("8 ")
							.append(Strings.get(254).toString()).toString(),
							this.width + this.width / 5, fieldTop + fontHeight - 4,
							20);
				}
			}
			PageLoader.graphics.setColor(savedColor);
		}
		String shown = getDisplayText();
		boolean showSelection = this.mode == 7 ? false : this.selected;
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		try {
			int length;
			// Masked modes show the mask, with a pending last character left in the clear; refresh
			// keeps caretX in step with that.
			if ((PropertyStore.inputStyle == 1) && ((this.mode == 5) || (this.mode == 8))
					&& ((length = shown.length()) > 0)) {
				if (!(this.newCharPending)) {
					char c = shown.charAt(length - 1);
					String maskedPrefix = Session.mask(length - 1);
					shown = new StringBuffer().append(maskedPrefix).append(c).toString();
				} else {
					shown = Session.mask(length);
					refresh();
				}
			}
			g.setColor(0);
			// Drawing is clipped to the field, keeping 10 pixels clear for the mode-7 scroll bar.
			g.setClip(this.left, fieldTop, this.width -
					(this.mode == 7 && this.fieldHeight > 18 ? 10 : 0), this.fieldHeight);

			// Text is offset by 1 in mode 7 or with a selection; otherwise by textShift, which
			// carries the scroll shift.
			int textX = this.mode == 7 ? 1 : showSelection ? 1 : this.textShift;
			if (this.boundFont != null) {

				if (this.mode == 7) {
					Session.drawLines(this.boundFont, g, this.left, fieldTop, this.lineOffset, shown);
					if (this.fieldHeight > 18) {
						length = shown.length();
						// The thumb follows lineOffset. Example: fieldHeight 78, lineHeight 12, 10
						// lines, lineOffset -25: 6 rows visible, content 120, visible 72, track
						// 60, thumb 36, 2 rows above, step 60 * 24 / 120 = 12.
						int lines = countLines(length);
						char c;
						if (!shown.equals("") && shown != null
								&& ((c = shown.charAt(length > 0 ? length - 1 : 0)) != '\t' || c != '\n')) {
							lines--;
						}
						int visibleRows = this.fieldHeight / this.lineHeight;
						int contentHeight = this.lineHeight * lines;
						int visibleHeight = this.lineHeight * visibleRows;
						this.scrollable = (contentHeight > visibleHeight);
						int scrolled = this.lineOffset < 0 ? -this.lineOffset : this.lineOffset;

						int rowsAbove = scrolled / this.lineHeight;
						if (scrolled - rowsAbove * this.lineHeight >= this.lineHeight >> 1) {
							rowsAbove++;
						}
						int scrolledHeight = this.lineHeight * rowsAbove;

						if ((this.scrollable)) {
							int thumbHeight = Math.max(visibleHeight * (this.fieldHeight - 18) / contentHeight, 2);

							this.scrollStep = ((this.fieldHeight - 18) *
									scrolledHeight / contentHeight);
							// The step is pulled back so the thumb never passes the bottom arrow.
							if ((this.scrollStep + thumbHeight + 9 > this.fieldHeight - 9)) {
								this.scrollStep -= this.scrollStep + thumbHeight + 18 -
										this.fieldHeight;
							}
							g.setColor(12241908);
							g.setClip(this.left + this.width - 9, fieldTop + 9,
									9, this.fieldHeight - 18);
							g.fillRect(this.left + this.width - 8, fieldTop + this.scrollStep + 10,
									6, thumbHeight - 1);
							g.setColor(0);
							g.drawRect(this.left + this.width - 9,
									fieldTop + 9 + this.scrollStep, 7, thumbHeight);
							g.setClip(this.left, fieldTop,
									this.width - 10, this.fieldHeight);
						}
					}
				} else {
					this.boundFont.drawString(
							g,
							shown,
							this.left + textX,
							fieldTop
									+ (this.fieldHeight - this.boundFont.getHeight() >> 1)
									+ this.boundFont.getAscent());
				}
			} else if (this.font != null) {
				g.setFont(this.font);

				g.drawString(shown, this.left + textX, fieldTop
						+ (this.fieldHeight - this.font.getHeight() >> 1), 20);
			}

			// A pending multi-tap character shows the popup of the key's characters, drawn with
			// its own clip that is restored afterwards.
			if (!(this.newCharPending)) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				System.out.println(new StringBuffer().append(">>>>>Char Mode : ").append(this.inputMode).toString());
				paintCharPopup(g);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			if (!(SoftKeyBar.hasActivePanel())) {
				// The caret is drawn only on the blink's on phase with no selection and no pending
				// character, and not during a choice list in the bit-0x400 band.
				if ((this.newCharPending) && (!showSelection)) {
					if ((this.newCharPending) && (this.blinkOn)
							&& (((TabManager.tabStates[this.index] & 0x400) == 0) || (!THJava.choosing))) {
						if (this.mode == 7) {
							g.drawLine(
									this.left + this.caretX
											+ (this.caretX == 0 ? 1 : 3),
									fieldTop + this.caretLine + this.lineOffset,
									this.left + this.caretX
											+ (this.caretX == 0 ? 1 : 3),
									fieldTop + this.caretLine + this.lineHeight
											+ this.lineOffset);
						} else {
							g.drawLine(this.caretX + this.left + textX,
									fieldTop, this.caretX + this.left + textX,
									fieldTop + this.fieldHeight);
						}
					}
				} else {
					// The highlight is placed to end at caretX: with a selection that is the whole
					// text's width, so it suits selections that run to the end of the text; a
					// pending character highlights the one before the caret.
					if (showSelection) {
						if (this.boundFont != null) {
							this.caretX = this.boundFont.stringWidth(shown);
						} else if (this.font != null) {
							this.caretX = this.font.stringWidth(shown);
						}
					} else if (!(this.newCharPending)) {
						this.selectionStart = (this.caret - 1);
						this.selectionLength = 1;
					}

					if (this.selectionStart
							+ this.selectionLength <= shown.length()) {
						String part = shown.substring(this.selectionStart,
								this.selectionStart
										+ this.selectionLength);

						int partWidth = 0;
						if (this.boundFont != null) {
							partWidth = this.boundFont.stringWidth(part);
						} else if (this.font != null) {
							partWidth = this.font.stringWidth(part);
						}
						g.setColor(3238597);
						int partX = this.caretX - partWidth + this.left;
						if (this.mode == 7) {
							g.fillRect(partX + 3, fieldTop
									+ this.caretLine + this.lineOffset, partWidth,
									this.lineHeight);
						} else {
							g.fillRect(partX + textX, fieldTop + 1,
									partWidth, this.fieldHeight - 2);
						}
						g.setColor(16777215);
						if (this.boundFont != null) {
							if (this.mode == 7) {
								this.boundFont.drawString(g, part,
										partX + 3, fieldTop + this.caretLine
												+ this.lineOffset + 1
												+ this.boundFont.getAscent());
							} else {
								this.boundFont.drawString(
										g,
										part,
										partX + textX,
										fieldTop
												+ (this.fieldHeight - this.boundFont
														.getHeight() >> 1)
												+ this.boundFont.getAscent());
							}
						} else if (this.font != null) {
							if (this.mode == 7) {
								g.drawString(part, partX + 3,
										fieldTop + this.caretLine
												+ this.lineOffset, 20);
							} else {
								g.drawString(part, partX + textX,
										fieldTop
												+ (this.fieldHeight - this.font
														.getHeight() >> 1), 20);
							}
						}
						g.setColor(0);
					}
				}
			}

			// input mode label in the corner of the field
			if (ModeIndicator.shownAt != 0L && (!readOnly)) {
				String label = "";
				if (this.inputMode <= 2) {
					label = (this.inputMode == 0 ? "abc"
							: this.inputMode == 1 ? "ABC" : "123");
					this.reloadKeyMap = true;
				}
				int labelWidth = this.boundFont != null ? this.boundFont.stringWidth(label)
						: this.font.stringWidth(label);
				int labelX = Math
						.min(THJava.instance.getCanvas().viewWidth,
								this.left
										+ this.width
										- (this.mode == 7 ? 10 : 0))
						- 2
						- labelWidth;
				int color = g.getColor();
				g.setColor(16777130);
				g.fillRect(labelX - 1, fieldTop + 2, labelWidth,
						(this.mode == 7 ? this.lineHeight : this.height) - 2);
				g.setColor(color);
				if (this.boundFont != null) {
					this.boundFont.drawString(g, label, labelX, fieldTop
							+ (((this.mode == 7 ? this.lineHeight
									: this.fieldHeight) -
								this.boundFont.getHeight()) >> 1)
							+ this.boundFont.getAscent());
				} else {
					g.drawString(label, labelX, fieldTop + (((this.mode == 7 ? this.lineHeight
							: this.fieldHeight) - this.font.getHeight()) >> 1), 20);
				}
			}
		} finally {
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	// popup above the field listing the characters of the pressed key
	private void paintCharPopup(Graphics g) {
		// Render capabilities are found once. Bit 1 means plain filled rectangles; otherwise a
		// one-pixel column of ARGB pixels is tiled, as an image (bit 2) or as a pixel array (bit
		// 4).
		if (GameCanvas.capabilities == 0) {
			GameCanvas.detectRenderMode();
		}
		byte renderMode = GameCanvas.capabilities;

		int popupWidth = 0;
		int markOffset = 0;
		String s = new String(charBuffer);

		if (this.boundFont != null) {

			// markOffset becomes the x of the last matching character in the list, so the chosen
			// one can be marked.
			if (this.inputMode <= 2) {
				for (int i = 0; i < charBuffer.length; i += 1) {
					// markOffset is the x of lastChar inside the popup, so it can be marked.
					if (lastChar == charBuffer[i]) {
						markOffset = popupWidth;
					}
					popupWidth += boundFont.charWidth(charBuffer[i]);
				}
			}
			popupWidth += 2;

			int popupHeight = boundFont.getHeight();

			// The popup sits right-aligned above the field, ending at the field's right edge or
			// the view's, whichever is smaller.
			int w = Math.min(THJava.instance.getCanvas().viewWidth, this.left + this.width) - popupWidth - 1;

			g.setClip(w, fieldTop - popupHeight, popupWidth + 1, popupHeight);

			if ((renderMode & 1) == 1) {
				g.setColor(0);
				g.fillRect(w, fieldTop - popupHeight, popupWidth + 1, popupHeight);
				g.setColor(16777215);
			} else {
				int pixels[] = new int[popupHeight];
				for (int i = 0; i < popupHeight; i += 1) {
					pixels[i] = -1342177280;
				}
				if ((renderMode & 2) == 2) {
					GameCanvas.tileImage(g, Image.createRGBImage(pixels, 1, popupHeight, true), null, w, fieldTop - popupHeight, popupWidth, popupHeight);
				} else if ((renderMode & 4) == 4) {
					GameCanvas.tileImage(g, null, pixels, w, fieldTop - popupHeight, popupWidth, popupHeight);
				}
				g.setColor(-1);
			}

			if (inputMode <= 2) {
				boundFont.drawString(g, s, w, fieldTop + boundFont.getBaselineOffset());
			}

			int markX = markOffset + w;
			int markWidth = boundFont.charWidth(lastChar);

			if ((renderMode & 1) == 1) {
				g.setClip(markX, fieldTop - popupHeight, markWidth, popupHeight);
				g.setColor(3238597);
				g.fillRect(markX, fieldTop - popupHeight, markWidth, popupHeight);
				g.setColor(16777215);
			} else {
				int pixels[] = new int[popupHeight];
				for (int i = 0; i < popupHeight; i += 1) {
					pixels[i] = -13538619;
				}
				if ((renderMode & 2) == 2) {
					GameCanvas.tileImage(g, Image.createRGBImage(pixels, 1, popupHeight, true), null, markX, fieldTop - popupHeight,
							markWidth, popupHeight);
				} else if ((renderMode & 4) == 4) {
					GameCanvas.tileImage(g, null, pixels, markX, fieldTop - popupHeight, markWidth, popupHeight);
				}
				g.setColor(-1);
			}

			boundFont.drawString(g, new StringBuffer().append("").append(lastChar).toString(), markX,
					fieldTop + boundFont.getBaselineOffset());

			// Once the popup has been drawn, LEFT/RIGHT and FIRE in handleKey act on the pending
			// character.
			multiTapPending = true;
		}
	}

	/**
	 * Input longer than maxLength is cut; the selection is cleared and selectionStart set to -1
	 * after refresh has run.
	 */
	final void setText(String value) {
		if (value.length() > this.maxLength) {
			value = value.substring(0, this.maxLength);
		}
		this.text.delete(0, this.text.length());
		this.text.append(value);
		this.textString = this.text.toString();

		this.caret = ((this.mode == 7) && (!(this.textString.equals("")))
				? this.caret : this.textString.length());

		this.caretColumn = 0;
		refresh();
		this.selected = false;
		this.selectionStart = -1;
	}

	final String getDisplayText() {
		return this.text.toString();
	}

	/**
	 * A span outside the text is ignored and leaves the selection as it was.
	 */
	final void setSelection(int start, int length) {
		if ((start >= 0)
				&& (start + length <= this.text.length())) {
			this.selectionStart = start;
			this.selectionLength = length;

			this.selected = true;
		}
	}

	/**
	 * The caret goes to the end of the remaining text; an unset selectionStart (-1) makes this do
	 * nothing.
	 */
	private void deleteSelection() {
		if ((this.selectionStart >= 0)
				&& (this.selectionStart + this.selectionLength <= this.text.length())) {
			this.text.delete(this.selectionStart, this.selectionStart + this.selectionLength);
			this.textString = this.text.toString();
			this.caret = (this.textString.length());
			refresh();
			this.selected = false;
			this.selectionStart = -1;
		}
	}

	/**
	 * Resets only current, homeUrl, altUrl and multiTapEnabled; defaultUrl keeps its value.
	 */
	public static void initStatics() {
		current = null;
		homeUrl = null;
		altUrl = null;
		multiTapEnabled = false;
	}
}
