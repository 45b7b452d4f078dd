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
 * Inline text field with an optional suggestion list, multi-tap entry and a caret that blinks on
 * its own thread.
 */
public final class TextInput implements Runnable {
	int left;
	private int top;
	private int width;
	private int height;
	int mode;
	public static TextInput current;
	public static String defaultUrl;
	public static String homeUrl;
	public static String altUrl;
	private char lastChar;

	// suggestion list (modes 0 and 9)
	private int listWidth;
	private int listHeight;
	private int contentTop;
	private int listTop;
	private Vector items = null;
	int itemCount;
	private int selectedIndex;
	int firstIndex;
	int visibleCount;
	private boolean scrollable;
	int lineHeight = 1;
	private int scrollBarWidth = 5;
	private int scrollThumbHeight = 20;
	private int scrollStep = 0;
	int scrollOffset = 0;

	// text content
	int maxLength = 2048;
	boolean readOnly = false;
	StringBuffer text = new StringBuffer();
	String textString = "";
	private int lastKey = Integer.MIN_VALUE;
	private int repeatCount = 0;

	// font state for drawing
	private Codec boundFont = null;
	private Font font = null;

	// field geometry
	int fieldTop = 0;
	private int fieldHeight = 0;
	private int charWidth = 1;

	// multi-tap timing
	private long lastKeyTime = 0L;
	private long keyRepeatInterval = 1000L;

	// caret state
	int caret = 0;
	int caretX = 0;
	int caretLine = 0;
	private int charCount = 0;
	private int lineOffset = 1;
	int selectionStart = 0;
	private int selectionLength = 0;
	boolean selected = false;

	// blink state
	private boolean blinkOn = true;
	private long blinkInterval = 500L;
	private long lastBlinkTime = 0L;
	private boolean newCharPending = true;

	private Canvas canvas = null;
	private boolean stopped = false;
	private boolean cursorHidden = false;
	boolean charMode = false;
	private int index = 0;
	// 0: lower, 1: upper, 2: digits
	byte inputMode = 0;
	private char[] charBuffer;
	private Hashtable keyMap;
	private boolean reloadKeyMap = true;
	private boolean multiTapActive = false;
	private boolean multiTapPending = false;
	public static boolean multiTapEnabled;

	static {
		Static.regClass(26);
		cinitclone();
	}

	public TextInput(int left, int top, int width, int height, int mode, int index) {
		this.index = index;
		THJava.prepareInput();
		this.left = left;
		this.top = Math.min(20, this.left);
		// In mode 7 the width is clamped to the screen width minus the temporary top value.
		this.width = (mode == 7) && (width > THJava.instance.getCanvas().viewWidth - this.top)
				? (THJava.instance.getCanvas().viewWidth - this.top) : width;
		this.top = top;
		this.mode = mode;
		if (this.mode == 7) {
			this.maxLength = 10240;
		}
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

		if (mode == 7) {
			this.listHeight = height;
		}

		// In mode 7 the height leaves room for three tab-bar heights.
		this.height = (mode == 7) && (height > THJava.instance.getCanvas().viewHeight - TabBar.barHeight * 3)
				? (THJava.instance.getCanvas().viewHeight - TabBar.barHeight * 3)
				: height;

		if (PropertyStore.valueJ == 1) {
			if ((mode != 4) && (mode != 5) && (mode != 7)) {
				setFont(top, 10, font);
			} else {
				setFont(top, this.height, font);
			}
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
		} else if (PropertyStore.valueJ == 1 && ((mode == 4) || (mode == 5) || (mode == 7))) {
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

		this.scrollable = false;
		this.visibleCount = 1;
		this.firstIndex = 1;
		this.itemCount = 0;
		this.selectedIndex = 0;

		setText(currentValue);

		if (PropertyStore.valueJ == 1) {
			this.stopped = false;

			// pre-select the initial text
			if (mode != 7 && currentValue != null && currentValue.length() > 0) {
				setSelection(0, currentValue.length());
			}
			// The list sits below the field. listTop holds the full list width, and contentTop is
			// the height left for rows.
			if (mode == 0 || mode == 9) {
				this.top += this.fieldHeight;
				this.listTop = width;
				this.contentTop = (this.height - this.fieldHeight);
			}

			if (this.boundFont != null) {
				this.lineHeight = this.boundFont.getHeight();
			} else if (this.font != null) {
				this.lineHeight = this.font.getHeight();
			}
		}
		current = this;
		// This condition sends input to the full-screen TextEditor instead of the inline field;
		// paint uses the same test.
		if (!THJava.inlineInput && (TabManager.tabStates[this.index] & 0x400) != 0
				|| PropertyStore.valueJ != 1 && (THJava.inlineInput || (TabManager.tabStates[this.index] & 0x400) == 0)) {
			// Edit mode 7 (field mode 6) restores the text saved by the editor.
			if ((TextEditor.editMode = (byte) (this.mode + 1)) == 7) {
				current.setValue(TextEditor.savedText);
			}
			new TextEditor(this.index).start();
			return;
		}
		if (PropertyStore.valueJ == 1) {
			// The blink and timeout thread exists only at input level 1.
			new Thread(current).start();
		}
	}

	final synchronized void paint(Graphics graphics) {
		if (!THJava.inlineInput && (TabManager.tabStates[this.index] & 0x400) != 0
				|| PropertyStore.valueJ != 1 && (THJava.inlineInput || (TabManager.tabStates[this.index] & 0x400) == 0)) {
			if (((TabManager.tabStates[this.index] & 0x400) != 0) && (current != null)) {
				THJava.instance.paintEditor(graphics);
			}
			return;
		}
		graphics.setColor(this.mode == 3 ? 16777215 : 16775628);
		if ((TabManager.tabStates[this.index] & 0x400) != 0) {
			graphics.fillRect(0, this.fieldTop - 7, THJava.instance.getCanvas().viewWidth,
					THJava.instance.getCanvas().viewHeight - this.fieldTop + 5);
			graphics.setColor(0);
			graphics.fillRect(0, this.fieldTop - 7, THJava.instance.getCanvas().viewWidth, 1);
		}

		if ((PopupMenu.active != null) && ((TabManager.tabStates[this.index] & 0x100) != 0)
				&& (((TabManager.tabStates[this.index] & 0x01) == 0) || ((TabManager.tabStates[this.index] & 0x80) != 0))) {
			int itemHeight = OptionMenu.itemHeight;
			// Draws the popup with the tab-bar height and restores the shared item height
			// afterwards.
			OptionMenu.itemHeight = TabBar.barHeight;
			PopupMenu.active.paint(graphics);
			OptionMenu.itemHeight = itemHeight;
		}

		paintField(graphics);

		if ((this.mode == 0) || (this.mode == 9)) {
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
				last = this.visibleCount;
				hasScrollBar = this.scrollable;
				offset = this.scrollOffset;
				int row;
				try {
					rows = new String[last - first + 1];
					row = 0;
				} catch (OutOfMemoryError ex) {
					THJava.showError(THJava.outOfMemory, (ErrorCallback) null);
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
					for (int i = first; i <= last; i++) {
						String str = rows[i - first];
						if (this.boundFont != null) {
							str = ByteCodec.truncate(str, boxWidth, customFont, -1);
						} else if (this.font != null) {
							str = ByteCodec.truncate(str, boxWidth, this.font, -1);
						}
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
				THJava.showError(THJava.outOfMemory, (ErrorCallback) null);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	final synchronized boolean keyPressed(int paramInt) {
		try {
			boolean bool1 = false;
			GameCanvas screen = THJava.instance.getCanvas();
			String str1 = this.text.toString();
			if (THJava.showNotice) {
				THJava.showNotice = false;
			}
			int n;
			if (paramInt < 0) {
				n = screen.getGameAction(paramInt);
			} else {
				n = paramInt;
			}

			if (!(THJava.choosing)) {
				if (PropertyStore.valueJ != 0
						|| Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()) {
					GameCanvas.drawing2 = false;
					// Digits, and on qwerty the keys that mapKey turns into digits, also go to the
					// canvas as typed digits.
					if ((paramInt >= 48 && paramInt <= 57)
							|| (THJava.textKeyMode && ((paramInt == 119) || (paramInt == 101) ||
									(paramInt == 114) || (paramInt == 115) || (paramInt == 100) ||
									(paramInt == 102) || (paramInt == 122) || (paramInt == 120) ||
									(paramInt == 99) || (paramInt == 43)))) {
						screen.keyTyped(paramInt);
						GameCanvas.drawing2 = true;
					}
					bool1 = handleKey(paramInt);
				}
			} else {
				if (8 == n && paramInt != 53) {
					THJava.choosing = false;
					THJava.showNotice = false;

					if (THJava.instance.choices.size() > 0) {
						TextItem localTextItem = (TextItem) THJava.instance.choices
								.elementAt(THJava.instance.choiceIndex);
						localTextItem.selection = 0;
						localTextItem.onUpdate();

						PageLoader.currentPage.restore();

						THJava.instance.getCanvas().redrawPage();

						THJava.instance.choices.removeAllElements();
						THJava.lastChoice = -1;
					}

					THJava.instance.choiceIndex = -1;
					THJava.refreshScreen();

				} else if (0x32 == paramInt && (!THJava.showNotice)) {
					THJava.instance.moveChoice(false);

				} else if (0x38 == paramInt && !THJava.showNotice) {
					THJava.instance.moveChoice(true);
				}
				bool1 = true;
			}
			String str2 = this.text.toString();
			THJava.instance.inputText = str2;
			if (this.mode == 2) {
				THJava.profileName = THJava.instance.inputText;
			}
			// Alternate confirm keys are mapped to action 8 after handling, so they still submit.
			if (THJava.altKeys && paramInt == -5) {
				n = 8;
			}
			if (THJava.qwerty && paramInt == -8) {
				n = 8;
			}

			if (this.mode == 0 || this.mode == 9) {
				if (bool1) {
					// Rebuilds the list only when the key changed the text.
					if (str1 != null && str2 != null && !(str1.equals(str2))) {
						buildSuggestions(str2);
					}
					return true;
				}
				if (n == 1) {
					selectPrevious(1);
					return true;
				}
				if (n == 6) {
					if (this.itemCount <= 0) {
						buildSuggestions(str2);
					}
					selectNext(1);
					return true;
				}
				if (n == 8) {
					if (GameCanvas.mode != 0) {
						// The canvas state is locked during submit and unlocked after.
						THJava.instance.getCanvas().stateLocked = true;
					}
					submit(false);
					THJava.finishInput();
					screen.stateLocked = false;
				}
				return false;
			}
			if (((this.mode == 3) || (this.mode == 4) || (this.mode == 5))
					&& ((n == 1) || (n == 6))) {
				THJava.instance.runAction(this.index, 90);
				return true;
			}
			if ((this.mode == 6) && ((n == 6) || (n == 1))) {
				if (PageStore.statusBarRecords.size() > 1 && n == 6) {
					if (PageLoader.currentPage != null && PageLoader.currentPage.activeItem != null) {
						THJava.instance.switchTab(PageLoader.currentPage.activeItem);
					}
					return false;
				}
				THJava.instance.runAction(this.index, 92);
				return false;
			}

			if (bool1) {
				return true;
			}
			if (n == 8) {
				commit(true, false);
			}
			return false;

		} catch (Exception localException) {
		} catch (OutOfMemoryError localOutOfMemoryError) {
			THJava.showError(THJava.outOfMemory, (ErrorCallback) null);
			return false;
		}
		return false;
	}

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

	/**
	 * stopped ends the run loop at its next check.
	 */
	final void close() {
		if (PropertyStore.valueJ == 1) {
			GameCanvas.drawing2 = false;
			this.stopped = true;
			ByteCodec.sleep(10);
		}
		if ((this.mode == 0 || (PropertyStore.valueJ == 1 && ((this.mode == 4) || (this.mode == 5)
				|| (this.mode == 7)))) && Session.activeField != null) {
			Session.activeField.onUpdate();
		}
		Session.activeField = null;
		Session.activeForm = null;
		current = null;
	}

	final int scrollDirection() {
		if ((this.mode == 4) || (this.mode == 5)) {
			int i = this.caretX + this.charWidth;

			if ((this.left + i + 3 > THJava.instance.getCanvas().viewWidth) && (i < this.width + 3)) {
				return 1;
			}
			if (this.left + i < 3) {
				return 2;
			}
		}
		return 0;
	}

	final void commit(boolean paramBoolean1, boolean paramBoolean2) {
		if ((Session.activeField != null) && (Session.activeField.listener != null)) {
			Session.activeField.listener.handleEvent(Session.activeField, 0);
		}
		// Empty text is stored only for the listed modes; others keep the field's old value.
		if ((Session.activeField != null) && (this.text.toString() != null)
				&& ((this.text.toString().length() > 0) || (this.mode == 4)
						|| (this.mode == 5) || (this.mode == 3) || (this.mode == 9) || (this.mode == 7))) {
			Session.activeField.data = Codec.encode(this.text.toString());
			Session.activeField.onUpdate();
		}
		// Form-field modes submit when forced, when formId is 0, or when Config does not contain
		// the form id; mode 6 always submits.
		if (((Session.activeField != null) && ((this.mode == 4) || (this.mode == 5) || (this.mode == 7)))
				&& ((paramBoolean2)
						|| (Session.activeField.formId == 0) ||
						!(Config.contains(new StringBuffer().append("")
								.append(Session.activeField.formId)
								.toString())))
				|| (this.mode == 6)) {
			submit(paramBoolean2);
		}
		if (paramBoolean1) {
			THJava.closeInput(this.mode);
		}
	}

	/**
	 * Back keys are always consumed, and arrows too in the editing modes. An invalid key code
	 * leaves i at -1000, which matches nothing.
	 */
	final boolean consumesKey(int paramInt) {
		if (isBackKey(paramInt)) {
			return true;
		}
		if ((this.mode == 0) || (this.mode == 2) || (this.mode == 3) || (this.mode == 4)
				|| (this.mode == 5) || (this.mode == 6) || (this.mode == 7)) {
			int i = -1000;
			try {
				if (paramInt < 0) {
					i = THJava.instance.getCanvas().getGameAction(paramInt);
				} else {
					i = paramInt;
				}
			} catch (IllegalArgumentException localIllegalArgumentException) {
			}
			if ((i == 6) || (i == 1) || (i == 2) || (i == 5)) {
				return true;
			}
		}
		return false;
	}

	public final void moveToBottom() {
		// With no status bar the find bar keeps two lines above the soft keys: the field, and the
		// 2/8 hints beside it.
		this.top = SoftKeyBar.barY - (THJava.statusBar != null ? THJava.statusBar.getHeight2() : this.fieldHeight << 1) - 10;
		this.fieldTop = this.top;
	}

	final void submit(boolean paramBoolean) {
		THJava.requestState = 0;
		// 0: a suggestion was picked, 1: plain text, 2: form field
		int i = this.selectedIndex == this.itemCount && this.itemCount > 0
				&& this.items != null ? 0 : 1;
		if (this.mode == 5) {
			TabManager.tabStates[this.index] |= 0x800;
		}
		if ((PropertyStore.valueJ == 1) && ((this.mode == 4) || (this.mode == 5) || this.mode == 7)) {
			i = 2;
		}
		String str1;
		if ((i == 0) && (this.items != null)) {
			str1 = this.items.elementAt(0).toString();
		} else {
			str1 = this.text.toString();
		}
		if (str1 != null && !(this.readOnly)) {
			if (this.mode != 5) {
				// Mode 5 keeps leading and trailing spaces; all other modes trim.
				str1 = str1.trim();
			}
			if (Session.activeField != null && this.mode == 6) {
				Session.activeField.data = Codec.encode(str1);
				Session.activeField.onUpdate();
			}

			// Empty text is not sent except in mode 7, but closeInput below still runs.
			if (str1.length() > 0 || this.mode == 7) {
				if (this.mode != 6 && Session.activeField != null && i != 0) {
					Session.activeField.data = Codec.encode(str1);
					Session.activeField.onUpdate();
				}
				HttpTransfer.busy = true;

				if ((i != 0) && (this.mode != 6)) {
					if (PropertyStore.valueJ == 1 && i == 2) {
						if (this.mode == 7) {
							str1 = ByteCodec.formatSeparated(str1, '\t').toString();
						}
						// The length is written in hex. Example: a 20-character value gives
						// "<tf,14," followed by the value and ">\r\n".
						String str2 = new StringBuffer()
								.append(Session.activeField.getHeader())
								.append("<tf,")
								.append(Integer.toHexString(str1.length()))
								.append(",").append(str1)
								.append(">\r\n")
								.append(paramBoolean ? Session.activeField.getFooter() : "")
								.toString();
						if (paramBoolean && Session.activeField.formId != 0) {
							String str3 = Session.activeField.buildRequest(Session.activeField.formId,
									Session.activeField);
							if (str3 == "") {
								THJava.pendingData = new StringBuffer()
										.append(THJava.pendingData)
										.append(Session.activeField.getFooter())
										.toString();
								THJava.closeInput(this.mode);
								return;
							}
							str2 = new StringBuffer()
									.append(str3)
									.append(Session.activeField.getFooter())
									.toString();
						}
						Config.flags |= 2;
						// Kind 4 is used when the footer was appended, 6 otherwise.
						THJava.submit(this.index, str2, paramBoolean ? 4 : 6);
					} else {
						if (THJava.filesEnabled && (TabManager.tabStates[this.index] & 0x2000) != 0) {
							THJava.instance.beforeSubmit();
						}
						THJava.submit(this.index, HttpTransfer.wrapUrl(str1), 0);
					}
				} else {
					int j = 0;
					if ((PageStore.endIndex != -1)
							&& (PageStore.endIndex < PageStore.statusBarRecords.size())) {
						j = ((ContentItem) PageStore.statusBarRecords.elementAt(PageStore.endIndex)).flags;
					}
					if (THJava.filesEnabled && (TabManager.tabStates[this.index] & 0x2000) != 0) {
						THJava.instance.beforeSubmit();
					}

					// Unlike the form case, the length here is decimal. Example: page 3 and "abc"
					// give "<GS 3 3 abc>\r\n". The page id is 0 when there is no valid current
					// page.
					THJava.submit(this.index,
							new StringBuffer().append("<GS ").append(j)
									.append(" ").append(str1.length()).append(" ").append(str1)
									.append(">\r\n").toString(),
							4);
				}
			}
		}
		THJava.closeInput(this.mode);
	}

	private void notifyCancel() {
		if ((TabManager.tabStates[this.index] & 0x01) != 0 && BookmarkListScreen.current != null) {
			// On the start tab the focus goes back to the bookmark list.
			Widget2 widget = BookmarkListScreen.current;
			THJava.instance.getCanvas().setFocus(widget, 0, 0);
		}
		THJava.instance.runAction(this.index, 92);
	}

	final void selectNext(int paramInt) {
		if (this.itemCount <= 0) {
			notifyCancel();
		}
		// visibleCount holds the index of the last visible row, not a count. Rows
		// firstIndex..visibleCount are drawn, so moving within them only moves the highlight.
		if (this.selectedIndex + paramInt <= this.visibleCount) {
			this.selectedIndex = (this.selectedIndex + paramInt);
		} else if ((this.visibleCount + paramInt > this.itemCount)) {
			if (Session.activeField != null) {
				Session.activeField.data = Codec.encode(this.items.elementAt(0).toString());
			}
			altUrl = this.items.elementAt(0).toString();
			notifyCancel();
		} else {
			this.selectedIndex = (this.selectedIndex + paramInt);
			this.firstIndex = (this.firstIndex + paramInt);
			this.visibleCount = (this.visibleCount + paramInt);
			this.scrollOffset = (this.scrollOffset + paramInt);
		}
		updateSuggestion();
	}

	final void selectPrevious(int paramInt) {
		if ((this.itemCount > 0) && (this.selectedIndex - paramInt >= 0)) {
			// Going back to row 0 resets the window to the top of the list.
			if (this.selectedIndex - paramInt == 0) {
				this.selectedIndex = 0;
				this.scrollOffset = 0;
				this.firstIndex = 1;
				this.visibleCount = (this.firstIndex + (this.visibleCount - this.firstIndex));
			} else if (this.selectedIndex - paramInt >= this.firstIndex) {
				this.selectedIndex = (this.selectedIndex - paramInt);
			} else {
				this.selectedIndex = (this.selectedIndex - paramInt);
				this.firstIndex = (this.firstIndex - paramInt);
				this.visibleCount = (this.visibleCount - paramInt);
				this.scrollOffset = (this.scrollOffset - paramInt);
			}
			updateSuggestion();
		} else {
			THJava.instance.runAction(this.index, 92);
		}
	}

	private void updateSuggestion() {
		int i;
		int j;

		if (this.selectedIndex <= this.itemCount) {
			String str1 = this.items.elementAt(0).toString();
			String str2 = this.items.elementAt(this.selectedIndex).toString();
			// Row 0 and the search row both show the plain typed text.
			if (this.selectedIndex == 0 || this.selectedIndex == this.itemCount) {
				setText(str1);

				THJava.refreshScreen();
				return;
			}
			setText(str2);

			// select the completed part after the typed text
			if ((i = str2.indexOf(str1)) >= 0) {
				j = i + str1.length();
				setSelection(j, str2.length() - j);
			}

			THJava.refreshScreen();
		}
	}

	final String getText() {
		return this.text.toString();
	}

	final synchronized void setValue(String paramString) {
		setText(paramString);
		if (this.mode == 0) {
			buildSuggestions(paramString);
		}
		THJava.refreshScreen();
	}

	/**
	 * Rebuilds the list. Index 0 is always the typed text, then come scheme completions,
	 * .com/.net/.org endings, bookmarks, history and last the quoted search row. itemCount ends as
	 * the index of that last row. Empty input returns with itemCount 0, so no list is drawn.
	 */
	final void buildSuggestions(String paramString) {
		if (PropertyStore.valueJ == 0) {
			return;
		}
		int j = 1;
		this.itemCount = 0;
		this.items = new Vector(1);
		this.items.addElement(paramString);

		this.firstIndex = 1;
		this.selectedIndex = 0;
		this.listHeight = 0;

		String[] arrayOfString = new String[] { "http://", "https://", "ftp://", "smtp://" };
		String str1 = "";
		if (paramString.length() <= 0) {
			return;
		}
		String lower = paramString.toLowerCase();
		for (int k = 0; k < arrayOfString.length; k++) {
			if ((arrayOfString[k].startsWith(lower)) && (!(arrayOfString[k].equals(lower)))) {
				this.items.insertElementAt(arrayOfString[k], j++);
			}
			if (lower.startsWith(arrayOfString[k])) {
				str1 = arrayOfString[k];
			}
		}
		int n;
		int p = 0;
		if ((n = paramString.indexOf("://")) >= 0) {
			p = n + 3;
		}
		String str2 = lower.substring(p);
		if (str2.length() > 0) {
			if (str2.endsWith(".")
					&& (!str2.equals("www."))
					&& (str2.length() > 1)) {
				this.items.insertElementAt(new StringBuffer().append(paramString)
						.append("com").toString(), j++);
				this.items.insertElementAt(new StringBuffer().append(paramString)
						.append("net").toString(), j++);
				this.items.insertElementAt(new StringBuffer().append(paramString)
						.append("org").toString(), j++);
			}
			int i1 = addUrlSuggestions(str1, str2, PageLoader.store.favorites, j, 0);
			if (PageLoader.store.history != null && PageLoader.store.history.size() > 0) {
				i1 = addUrlSuggestions(str1, str2, PageLoader.store.history, i1, 1);
			}
			String str3 = new StringBuffer().append(Strings.get(115)).append(" \"")
					.append(paramString).append("\"").toString();
			this.items.insertElementAt(str3, i1++);
			if ((i1 == 1)) {
				return;
			}
			this.itemCount = (i1 - 1);
			// Counts the rows that fit, with one pixel between rows. Example: contentTop 100 and
			// lineHeight 12 give 101/13 = 7 rows.
			int k = (this.contentTop + 1) / (this.lineHeight + 1);
			this.visibleCount = (k >= this.itemCount ? this.itemCount : k);
			this.listHeight = (this.visibleCount * (this.lineHeight + 1) - 1);
			this.scrollable = (this.visibleCount < this.itemCount);
			if (this.scrollable) {
				this.listWidth = (this.listTop - this.scrollBarWidth + 2);
				this.scrollThumbHeight = (this.lineHeight + 1);
				p = this.itemCount - this.visibleCount;
				// Spreads the free track over the scroll positions so the thumb ends flush at the
				// bottom. Example: lineHeight 12 and contentTop 100 give 7 visible rows; with 10
				// items listHeight is 90, the thumb 13, 3 positions, a step of (90-13)/3 = 25 and
				// a bottom of 88, so the thumb grows by 2 to 15.
				this.scrollStep = ((this.listHeight - this.scrollThumbHeight) / p);
				n = p * this.scrollStep + this.scrollThumbHeight;
				if (n < this.listHeight) {
					this.scrollThumbHeight = (this.scrollThumbHeight + (this.listHeight - n));
				}
			} else {
				this.listWidth = this.listTop;
			}
		}
	}

	// kind 0 checks both addresses of each entry, kind 1 only the first
	private int addUrlSuggestions(String paramString1, String paramString2,
			Vector paramVector, int paramInt1,
			int paramInt2) {
		String[] arrayOfString;
		int j;
		String str1;
		String str2;
		String str3;
		String str4;
		if (paramVector == null) {
			return paramInt1;
		}
		arrayOfString = new String[] { "http://", "https://", "ftp://", "smtp://" };
		// Kind 0 walks each entry twice: even k reads url and odd k reads extra of entry
		// k>>1. Example: 3 bookmarks give 6 steps.
		j = paramInt2 == 0 ? paramVector.size() << 1 : paramVector.size();
		for (int k = 0; k < j; k++) {
			ContentItem entry = (ContentItem) paramVector.elementAt(paramInt2 == 0 ? k >> 1 : k);
			if (paramInt2 == 0 && (k & 0x01) != 0) {
				str1 = entry.extra;
			} else {
				str1 = entry.url;
			}
			if ((str1 == null)
					|| ((str2 = str1.toLowerCase()).equals("."))) {
				continue;
			}
			str3 = "";
			for (int ii = 0; ii < arrayOfString.length; ii++) {
				if (str2.startsWith(arrayOfString[ii])) {
					str3 = arrayOfString[ii];
				}
			}
			int i1 = str2.indexOf("://");
			int p = 0;
			if (i1 >= 0) {
				p = i1 + 3;
			}
			str4 = str2.substring(p);
			if (((str4.startsWith(paramString2)) || (str4
					.startsWith(new StringBuffer().append("www.")
							.append(paramString2).toString())))
					&& ((paramString1.length() <= 0) || (str3.length() <= 0) || (str3
							.equals(paramString1)))

					&& (!(str4.equals(new StringBuffer()
							.append(paramString2).append("com").toString())))
					&& (!(str4.equals(new StringBuffer()
							.append(paramString2).append("com/").toString())))
					&& (!(str4.equals(new StringBuffer()
							.append(paramString2).append("net").toString())))
					&& (!(str4.equals(new StringBuffer()
							.append(paramString2).append("net/").toString())))
					&& (!(str4.equals(new StringBuffer()
							.append(paramString2).append("org").toString())))
					&& (!(str4.equals(new StringBuffer()
							.append(paramString2).append("org/").toString())))) {
				int i2;
				// Looks for a matching row among the rows before the insertion point, comparing
				// with sameUrl, so an address in both bookmarks and history appears once.
				for (i2 = 0; (i2 < paramInt1)
						&& (this.items.elementAt(i2).toString() == null
								|| !sameUrl(this.items.elementAt(i2).toString(), str1)); i2++) {
				}
				if (i2 >= paramInt1) {
					this.items.insertElementAt(str1, paramInt1++);
				}
			}
		}
		return paramInt1;
	}

	final boolean isCharMode() {
		if (PropertyStore.valueJ == 1) {
			return this.charMode;
		}
		return false;
	}

	final int getCaret() {
		return this.caret;
	}

	public final boolean tapField(int paramInt1, int paramInt2) {
		if ((paramInt1 > this.left) && (paramInt1 < this.left + this.width)
				&& (paramInt2 > this.fieldTop)
				&& (paramInt2 < this.fieldTop + this.fieldHeight)) {
			String str = this.text.toString();

			int j = 0;
			int k = -1;
			int n = str.length();
			int m;

			if (this.mode != 7) {
				for (m = 0; m < n; m++) {
					char c = str.charAt(m);
					if (this.boundFont != null) {
						j += this.boundFont.charWidth(c);
					} else if (this.font != null) {
						j += this.font.charWidth(c);
					}
					if (j > paramInt1 - this.left) {
						k = m + 1;
						break;
					}
				}
				if (k == -1) {
					k = n;
				}
				if (this.selected) {
					this.selected = false;
					this.caret = (this.text.toString().length());
				} else {
					this.caret = k;
				}
			} else {
				m = paramInt1 - this.left;
				int i1 = paramInt2 - this.fieldTop - this.lineOffset;
				this.caret = caretFromPosition(m, i1, true);

			}
			refresh();

			return true;
		}
		return false;
	}

	public final void tapList(int paramInt1, int paramInt2) {
		int i = 0;
		if (((TabManager.tabStates[this.index] & 0x100) != 0)
				&& (paramInt1 > this.left)
				&& (paramInt1 < this.left + this.listWidth)
				&& (paramInt2 > this.top)
				&& (paramInt2 < this.top + this.listHeight)) {
			// Converts the tap height to a row, adding scrollOffset for rows scrolled away and 1
			// because row 0 is not in the list. Example: top 50, y 78, lineHeight 12 give
			// (78-52)/12 = 2, so item 3.
			i = (paramInt2 - this.top - 2) / this.lineHeight + this.scrollOffset;
			if (++i >= this.selectedIndex) {
				selectNext(i - this.selectedIndex);
			} else {
				selectPrevious(this.selectedIndex - i);
			}
		} else {
			THJava.instance.runAction(this.index, 92);
		}
	}

	/**
	 * Stops the run loop from repainting.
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
	public static boolean sameUrl(String paramString1, String paramString2) {
		if ((paramString1 == null) || (paramString2 == null)
				|| (paramString1.length() <= 0)
				|| (paramString2.length() <= 0)) {
			return false;
		}
		String str1 = paramString1.toLowerCase();
		String str2 = paramString2.toLowerCase();

		String str1a = str1;
		int k = 0;
		int j;
		if ((j = str1a.indexOf("://")) >= 0) {
			k = j + 3;
		}
		str1 = str1a.substring(k);

		String str2a = str2;
		k = 0;
		if ((j = str2a.indexOf("://")) >= 0) {
			k = j + 3;
		}
		str2 = str2a.substring(k);

		if (str1.startsWith("www.")) {
			str1 = str1.substring(4);
		}
		if (str2.startsWith("www.")) {
			str2 = str2.substring(4);
		}
		if (str1.endsWith("/")) {
			str1 = str1.substring(0, str1.length() - 1);
		}
		if (str2.endsWith("/")) {
			str2 = str2.substring(0, str2.length() - 1);
		}

		return str1.equals(str2);
	}

	private void setFont(int paramInt1, int paramInt2, Object paramObject) {
		this.canvas = THJava.instance.getCanvas();
		if ((paramObject instanceof Codec)) {
			this.boundFont = ((Codec) paramObject);
		} else if ((paramObject instanceof Font)) {
			this.font = ((Font) paramObject);
		}
		if ((this.boundFont == null) && (this.font == null)) {
			return;
		}
		if (this.mode == 2) {
			// Mode 2 lifts the field by two line heights.
			paramInt1 -= (ByteText.lineHeight(this.boundFont, null) << 1);
		}
		this.fieldTop = paramInt1;
		if (Session.activeField != null) {
			// From here on the mode is the active field's edit mode, replacing the mode given to
			// the constructor.
			this.mode = Session.activeField.type;
		}
		if (PropertyStore.valueJ == 1 && ((this.mode == 4) || (this.mode == 5) || (this.mode == 7))) {
			this.fieldHeight = paramInt2;
			return;
		}
		if ((TabManager.tabStates[this.index] & 0x400) != 0) {
			// Example: width 240 becomes 240/3 << 1 = 160.
			this.width = (this.width / 3 << 1);
		}
		if (this.boundFont != null) {
			this.fieldHeight = (this.boundFont.getHeight() + 5);
		} else if (this.font != null) {
			this.fieldHeight = (this.font.getHeight() + 5);
		}
	}

	private char[] loadKeyChars(int paramInt) {
		// reloadKeyMap is set each time the mode label is drawn, so the map is read again on the
		// next key.
		if (this.reloadKeyMap) {
			int j = 0;
			if (THJava.textKeyMode) {
				j = 1;
			}
			// copy the bundled key map into the record store first
			if (this.inputMode < 2 && !(THJava.textKeyMode)) {
				// Only the bundled map for keypads, store "keyMap0_0", is refreshed from
				// resources. Qwerty reads "keyMap0_1" as it is.
				try {
					InputStream localInputStream = getClass()
							.getResourceAsStream("/res/mapping/keyMap_0.dat");
					byte[] arrayOfByte1 = new byte[localInputStream.available()];
					localInputStream.read(arrayOfByte1);
					String str2;
					RecordStore localRecordStore;
					if ((localRecordStore = RecordStore.openRecordStore(
							str2 = new String(new StringBuffer().append("keyMap")
									.append(0).append("_").append(j).toString()),
							true)) != null) {
						localRecordStore.closeRecordStore();
						RecordStore.deleteRecordStore(str2);
					}
					RecordStore created = RecordStore.openRecordStore(str2, true);
					created.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
					created.closeRecordStore();
				} catch (Exception localException1) {
					System.err.println(new StringBuffer().append("Error: ")
							.append(localException1).toString());
				}
			}
			try {
				RecordStore store = RecordStore.openRecordStore(
						new StringBuffer().append("keyMap").append(0).append("_")
								.append(j).toString(),
						false);
				byte[] arrayOfByte = store.getRecord(1);
				store.closeRecordStore();
				ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
						arrayOfByte, 0, arrayOfByte.length);
				try {
					// Record layout: two skipped values, a key count, then per key its code, a
					// length and that many characters.
					PageLoader.readVarIntStream(localByteArrayInputStream);
					PageLoader.readVarIntStream(localByteArrayInputStream);
					int n = PageLoader.readVarIntStream(localByteArrayInputStream);
					// Example: 12 keys give an initial capacity of 17.
					this.keyMap = new Hashtable(n + n / 3 + 1);
					for (int i1 = 0; i1 < n; i1++) {
						Integer localInteger = new Integer(
								PageLoader.readVarIntStream(localByteArrayInputStream));
						int k;
						char[] arrayOfChar = new char[k = PageLoader.readVarIntStream(localByteArrayInputStream)];
						for (int p = 0; p < k; p++) {
							arrayOfChar[p] = (char) PageLoader.readVarIntStream(localByteArrayInputStream);
						}
						this.keyMap.put(localInteger, arrayOfChar);
						this.reloadKeyMap = false;
					}
				} catch (Exception localException4) {
				}
			} catch (Exception localException2) {
			}
		}
		// Returns null for a key that has no characters.
		return (char[]) this.keyMap.get(new Integer(paramInt));
	}

	/**
	 * On half-qwerty, -8 is a confirm key (see keyPressed), so it is not back there.
	 */
	private static boolean isBackKey(int paramInt) {
		if (THJava.altKeys && paramInt == 27) {
			return true;
		}
		if (THJava.qwerty && paramInt == -8) {
			return false;
		}
		if ((paramInt == -8) || (paramInt == 8)) {
			return true;
		}

		return false;
	}

	private int countLines(int paramInt) {
		int i = 0;
		int j = 0;
		String str1 = this.textString.substring(0, paramInt);
		str1 = str1.replace('\n', '\t');
		j = 1;

		// Line count is one more than the number of breaks before the index. Example: "ab\ncd" up
		// to index 5 gives 2.
		for (i = str1.indexOf(9); i != -1; i = str1.indexOf("\t", i + 1)) {
			j++;
		}
		return j;
	}

	private int lineY(int paramInt) {
		int i = countLines(paramInt);
		if (i > 0) {
			// Example: the third line with lineHeight 12 starts at y 24.
			return (i - 1) * this.lineHeight;
		}
		return 0;
	}

	final int caretFromPosition(int paramInt1, int paramInt2, boolean paramBoolean) {
		int j = -1;
		// Picks the line from the height, then finds its start by counting line breaks; newlines
		// are treated like the tab markers left by wrapping. True places the caret by x, false
		// keeps the column stored in charCount.
		int k = paramInt2 / this.lineHeight;
		int m = 0;
		String str1 = this.textString.replace('\n', '\t');
		do {
			m++;
		} while (((j = str1.indexOf("\t", j + 1)) != -1) && (k > m));
		int n = 0;
		if ((j != -1) && (k > 0)) {
			n = j + 1;
		}

		int i1 = 0;
		int i2 = 0;

		if (paramBoolean) {
			int i3 = -1;
			for (i2 = str1.length(); (n < i2); n++) {
				char c = str1.charAt(n);
				if (this.boundFont != null) {
					i3 = this.boundFont.charWidth(c);
					i1 += i3;
				} else if (this.font != null) {
					i3 = this.font.charWidth(c);
					i1 += i3;
				}
				// Stops at the first character whose right edge passes x by half its width, or at
				// a line break, so a tap snaps to the nearer gap.
				if ((i1 >= paramInt1 + (i3 >> 1)) || (c == '\t')) {
					this.caret = n;
					break;
				}
				// Marks that the loop ran on without a hit; if no break follows, the caret goes to
				// the end of the text.
				i3 = -10;
			}
			if (i3 < 0) {
				this.caret = i2;
			}
		} else {
			int i4 = str1.indexOf("\t", n);
			if (i4 == -1) {
				i2 = this.textString.length();
				i4 = i2 + 10;
			}
			i2 = str1.length();

			// Keeps the same column on the new line, limited by that line's end and the text
			// length. Example: column 8 on a 5-character line lands at its end.
			this.caret = Math.min(i2, Math.min(n + this.charCount, i4));
		}
		return this.caret;
	}

	final void refresh() {
		String str3;
		if (this.mode != 7) {
			str3 = this.textString.substring(0, this.caret);
		} else {
			String str1 = this.textString.substring(0, this.caret);

			// Wraps to the field width, 15 pixels narrower when the scroll column is drawn
			// (fieldHeight above 18), matching paintField.
			String str2 = ByteCodec.wrapText(
					ByteCodec.formatSeparated(this.textString, '\t').toString(),
					(this.fieldHeight - 18 > 0 ? this.width - 15 : this.width - 3),
					this.boundFont);
			int i = str2.length();
			this.caret = (this.caret > i ? i : this.caret);
			String str4 = str2.substring(0, this.caret);
			// line breaks added or removed by wrapping move the caret
			int j = 0;
			int k = 0;
			if ((k = str1.length()) == str4.length()) {
				for (int m = 0; m < k; m++) {
					if (str1.charAt(m) != str4.charAt(m)) {
						if (str1.charAt(m) == '\t') {
							j--;
						} else if (str4.charAt(m) == '\t') {
							j++;
						}
					}
				}
			}
			// The wrapped form, with its tab markers, replaces the text itself.
			this.text.delete(0, this.text.length());
			this.text.append(str2);
			this.textString = this.text.toString();
			this.caret += j;
			str3 = str2.substring(0, this.caret < 0 ? 0 : this.caret).replace('\n', '\t');
			int k1;
			if ((k1 = str3.lastIndexOf(9)) != -1) {
				if (k1 < this.caret) {
					str3 = str3.substring(k1 + 1);
				}
			}
			this.charCount = str3.length();
			this.caretLine = lineY(this.caret);
		}

		int i1 = str3.length();
		String str4 = str3;
		// Masked modes measure the masked string; while a character is pending, its last character
		// is shown as typed.
		if ((PropertyStore.valueJ == 1) && ((this.mode == 5) || (this.mode == 8))
				&& (i1 > 0)) {
			if (!(this.newCharPending)) {
				char c = str3.charAt(i1 - 1);
				String str2 = Session.mask(i1 - 1);
				str4 = new StringBuffer().append(str2).append(c).toString();
			} else {
				str4 = Session.mask(i1);
			}
		}
		if (this.boundFont != null) {
			this.caretX = this.boundFont.stringWidth(str4);
		} else if (this.font != null) {
			this.caretX = this.font.stringWidth(str4);
		}

		if (this.mode != 7) {
			this.charWidth = 1;
			// Past the right edge, charWidth turns into a negative shift that scrolls the text
			// left. Example: width 100 and caretX 110 give 1 + 100 - 110 - 3 = -12, so the caret
			// is drawn at left + 98.
			if (this.caretX >= this.width - 3) {
				this.charWidth += this.width - this.caretX - 3;
			}
		} else {
			this.lineOffset = 1;
			// Shifts the content up in the same way once the caret line reaches the bottom of the
			// field.
			if (this.caretLine >= this.fieldHeight - this.lineHeight) {
				this.lineOffset += this.fieldHeight - this.caretLine
						- this.lineHeight;
			}
		}

		// The screen is refreshed only at 0 or 1 characters, where the shown commands may change.
		if ((i1 = this.text.length()) == 0 || i1 == 1) {
			THJava.refreshScreen();
			if (THJava.altKeys || THJava.qwerty) {
				THJava.instance.getCanvas().refreshCommands();
			}
		}
	}

	public final boolean handleKey(int paramInt) {
		boolean bool = false;
		int j = -1;
		try {
			if (paramInt < 0) {
				j = this.canvas.getGameAction(paramInt);

				if (this.mode == 7) {

					if (j == 8) {
						// Fire from key -5 on qwerty is swallowed in mode 7.
						if ((THJava.textKeyMode) && (paramInt == -5)) {
							return true;
						}
					}
				}

			} else {
				j = paramInt;
			}
		} catch (IllegalArgumentException localIllegalArgumentException) {
		}
		this.charMode = false;
		if (isBackKey(paramInt)) {
			if (!(this.readOnly)) {
				this.lastKey = paramInt;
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
			bool = true;
		} else if ((multiTapEnabled) && (this.multiTapPending)
				&& ((j == 5) || (j == 2))) {
			this.multiTapActive = true;
			if (j == 2) {
				this.repeatCount -= 2;
			}
			insertChar(this.lastKey);
			bool = true;
		} else if ((this.multiTapPending)
				&& ((j == 8) || ((THJava.textKeyMode) && (paramInt == 10)))) {
			this.text.setCharAt(this.caret - 1, this.lastChar);
			this.textString = this.text.toString();
			refresh();
			this.multiTapActive = false;
			multiTapEnabled = false;
			this.multiTapPending = false;
			this.newCharPending = true;
			bool = true;

		} else if (((THJava.qwerty) || (THJava.textKeyMode)) && (paramInt == 128)
				|| ((!(THJava.qwerty)) && (!(THJava.textKeyMode)) && (paramInt == 42))) {
			if (!(this.readOnly)) {
				this.charMode = true;
				TextEditor.editMode = (byte) (this.mode + 1);
				new TextEditor(this.index).start();
			}
			bool = true;
		} else if ((((paramInt >= 48) && (paramInt <= 57)) && (!(THJava.textKeyMode))) || ((!(THJava.qwerty))
				&& (THJava.textKeyMode) && (paramInt >= 32)) || ((THJava.qwerty) && (paramInt >= 32))
				|| ((THJava.hashKeyInput) && (paramInt == 35))) {

			if (this.selected) {
				deleteSelection();
			}
			// Multi-tap applies only to keypads and qwerty letters.
			if (!(THJava.textKeyMode) || ((THJava.textKeyMode) && (((paramInt >= 65) && (paramInt <= 90)) || ((paramInt >= 97) && (paramInt <= 122))))) {
				multiTapEnabled = true;
			}
			insertChar(paramInt);
			bool = true;

		} else if (j == 2) {
			if ((this.caret > 0) || (this.selected)) {
				// With a selection, left jumps to its start and right to its end.
				this.caret = (this.selected ? this.selectionStart : this.caret - 1);
				refresh();
			}
			this.newCharPending = true;
			bool = true;
		} else if (j == 5) {
			if ((this.caret < this.text.length()) || (this.selected)) {
				// With a pending character the caret already sits after it, so right only confirms
				// it.
				this.caret = (this.selected ? this.selectionStart + this.selectionLength
						: this.newCharPending ? this.caret + 1 : this.caret);
				refresh();
			}
			this.newCharPending = true;
			bool = true;
		} else if ((this.mode == 7) && (j == 1)) {
			if (this.caretLine - this.lineHeight >= 0) {
				this.caretLine -= this.lineHeight;
				this.caret = caretFromPosition(this.caretX, this.caretLine, false);
				this.newCharPending = true;
				int i = this.charCount;
				// refresh recomputes charCount from the new caret; restoring it keeps the original
				// column over several up or down steps through short lines.
				refresh();
				this.charCount = i;
			}
			bool = true;
		} else if ((this.mode == 7) && (j == 6)) {
			if (this.caretLine + this.lineHeight <= lineY(this.textString
					.length())) {
				this.caretLine += this.lineHeight;
				this.caret = caretFromPosition(this.caretX, this.caretLine, false);
				this.newCharPending = true;
				int i = this.charCount;
				refresh();
				this.charCount = i;
			}
			bool = true;
		} else if ((j == 8) || (((THJava.qwerty) || (THJava.textKeyMode)) && (paramInt == 10))
				|| ((THJava.altKeys) && (paramInt == -5))
				|| ((THJava.qwerty) && (paramInt == -8))) {
			if ((PopupMenu.active != null) && ((PopupMenu.type == 4) || (PopupMenu.type == 5))) {
				THJava.instance.runAction(this.index, 90);
				THJava.instance.runAction(this.index, 100);
				bool = true;
			} else if (this.mode == 7) {
				if (!(this.readOnly)) {
					this.text.insert(this.caret, '\n');
					this.textString = this.text.toString();
					this.caret += 1;
					this.newCharPending = true;
					refresh();
				}
				bool = true;
			} else if (((TabManager.tabStates[this.index] & 0x400) != 0) && (!(THJava.choosing))) {
				// Fire in the find bar looks for its text (as OK does in the full-screen editor).
				THJava.inputText = this.text.toString();
				THJava.instance.runAction(this.index, 96);
				bool = true;
			}
		}
		// Any handled key drops the selection.
		if (bool) {
			this.selected = false;
		}
		return bool;
	}

	private void insertChar(int paramInt) {
		// Nothing is inserted or cycled at maxLength or in read-only mode.
		if ((this.text.length() + 1 > this.maxLength) || (this.readOnly)) {
			return;
		}
		int j = paramInt;
		char[] arrayOfChar1;
		if (THJava.textKeyMode) {
			arrayOfChar1 = new char[] { (char) paramInt };
		} else if (THJava.qwerty) {
			if ((paramInt >= 65) && (paramInt <= 90)) {
				// Folds capitals to lower case: 'A' (65) | 0x20 = 'a' (97).
				j = paramInt | 0x20;
			}
			switch (j) {
				case 49:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(49)
							: new char[] { 'e', 'r' };
					break;
				case 50:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(50)
							: new char[] { 't', 'y' };
					break;
				case 51:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(51)
							: new char[] { 'u', 'i' };
					break;
				case 52:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(52)
							: new char[] { 'd', 'f' };
					break;
				case 53:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(53)
							: new char[] { 'g', 'h' };
					break;
				case 54:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(54)
							: new char[] { 'j', 'k' };
					break;
				case 55:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(55)
							: new char[] { 'c', 'v' };
					break;
				case 56:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(56)
							: new char[] { 'b', 'n' };
					break;
				case 57:
					arrayOfChar1 = this.inputMode == 2 ? loadKeyChars(57)
							: new char[] { 'm' };
					break;
				case 97:
				case 115:
					arrayOfChar1 = new char[] { 'a', 's' };
					break;
				case 100:
				case 102:
					arrayOfChar1 = new char[] { '4' };
					break;
				case 113:
				case 119:
					arrayOfChar1 = new char[] { 'q', 'w' };
					break;
				case 101:
				case 114:
					arrayOfChar1 = new char[] { '1' };
					break;
				case 116:
				case 121:
					arrayOfChar1 = new char[] { '2' };
					break;
				case 117:
				case 105:
					arrayOfChar1 = new char[] { '3' };
					break;
				case 111:
				case 112:
					arrayOfChar1 = new char[] { 'o', 'p' };
					break;
				case 103:
				case 104:
					arrayOfChar1 = new char[] { '5' };
					break;
				case 106:
				case 107:
					arrayOfChar1 = new char[] { '6' };
					break;
				case 122:
				case 120:
					arrayOfChar1 = new char[] { 'z', 'x' };
					break;
				case 99:
				case 118:
					arrayOfChar1 = new char[] { '7' };
					break;
				case 98:
				case 110:
					arrayOfChar1 = new char[] { '8' };
					break;
				case 109:
					arrayOfChar1 = new char[] { '9' };
					break;
				default:
					arrayOfChar1 = this.inputMode == 2 && j == 32 ? new char[] { '0' }
							: new char[] { (char) j };
			}
		} else {
			// In digit mode a keypad key inserts its own code; otherwise its characters come from
			// the key map.
			arrayOfChar1 = (this.inputMode == 2) && (!(THJava.textKeyMode)) ? new char[] { (char) paramInt }
					: loadKeyChars(paramInt);
		}
		char[] arrayOfChar2 = arrayOfChar1;
		// A new character starts when the previous one is confirmed or a different key is pressed.
		// The same key again while pending steps through that key's characters. Example: a key
		// mapped to a, b, c pressed four times in a row gives a, b, c, then a again in one
		// position.
		if ((this.newCharPending) || (paramInt != this.lastKey)) {
			this.newCharPending = true;
			this.lastKey = paramInt;
			this.repeatCount = 0;
		} else {
			this.repeatCount += 1;
			if (this.repeatCount < 0) {
				this.repeatCount = (arrayOfChar2.length - 1);
			}
		}
		// swap space and zero on the half-qwerty keypad
		if ((THJava.qwerty) && (!(THJava.textKeyMode))) {
			if (paramInt == 48) {
				paramInt = 32;
			} else if (paramInt == 32) {
				paramInt = 48;
			}
		}
		if (this.inputMode == 1 && arrayOfChar2 != null) {
			// charBuffer holds what the popup lists, in upper case for mode 1.
			String str1 = new String(arrayOfChar2).toUpperCase();
			this.charBuffer = new char[arrayOfChar2.length];
			str1.getChars(0, str1.length(), this.charBuffer, 0);
		} else {
			this.charBuffer = arrayOfChar2;
		}
		if ((THJava.textKeyMode) && (this.inputMode == 2)) {
			// Digit mode on qwerty turns letter keys into digits.
			arrayOfChar2 = new char[] { mapKey(arrayOfChar2[0]) };
		}
		if ((THJava.textKeyMode) && (!(THJava.inlineInput)) && (paramInt == 59440)) {
			return;
		}

		if (arrayOfChar2 != null) {
			char k;
			// Wraps the count back to the first character. One subtraction is enough for steps of
			// one.
			if (this.repeatCount >= arrayOfChar2.length) {
				this.repeatCount -= arrayOfChar2.length;
			}

			// This key-map character is inserted as a line break.
			if ((k = arrayOfChar2[this.repeatCount]) == '\u2386') {
				k = '\n';
			}

			if ((this.inputMode == 1) && (k >= 'a') && (k <= 'z')) {
				k -= 32;
			}
			// When multiTapActive is set, only lastChar and the popup mark change. The text itself
			// is written when fire or the timeout confirms the character.
			if (!(this.multiTapActive)) {
				if (this.newCharPending) {
					this.text.insert(this.caret, k);
					this.caret += 1;
				} else {
					// While pending, the character before the caret is replaced instead of
					// inserting a new one.
					this.text.setCharAt(this.caret - 1, k);
				}
			}

			this.textString = this.text.toString();

			this.lastKeyTime = ByteCodec.currentTime();
			this.lastChar = k;
			// Keys with a single character confirm at once. Keys with several stay pending until
			// timeout, fire or another key.
			if ((arrayOfChar2.length <= 1)
					&& (!(THJava.textKeyMode) || (this.inputMode <= 2) || (arrayOfChar2.length != 1))) {
				this.newCharPending = true;
			} else {
				this.newCharPending = false;
			}

			refresh();
		}
	}

	/**
	 * Maps the qwerty digit keys by position. Example: 'e' becomes '2' and '+' becomes '0'; other
	 * characters are returned unchanged.
	 */
	public static char mapKey(char paramChar) {
		char[] arrayOfChar = { '+', 'w', 'e', 'r', 's', 'd', 'f', 'z', 'x', 'c' };
		for (int i = 0; i < arrayOfChar.length; i++) {
			if (paramChar == arrayOfChar[i]) {
				paramChar = (char) (i + 48);
				break;
			}
		}
		return paramChar;
	}

	public final void run() {
		try {
			Object localObject = new Object();
			while (!(this.stopped)) {
				long l = ByteCodec.currentTime();

				if (this.lastBlinkTime + this.blinkInterval < l) {
					this.blinkOn = !(this.blinkOn);
					this.lastBlinkTime = l;
				}
				// the multi-tap timeout confirms the pending character, under the lock that key
				// handling and paint hold
				synchronized (this) {
					if ((!(this.newCharPending))
							&& (this.lastKeyTime + this.keyRepeatInterval < l)) {
						// Only cycling done with the arrows needs the write-back here, since typed
						// presses already changed the text in insertChar.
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

				// Repaints only while the soft-key menu is closed, the canvas is shown, one of the
				// field flags is set and the cursor is not hidden.
				boolean bool1 = !(SoftKeyBar.hasActivePanel());
				boolean bool2 = THJava.instance.getCanvas().isShown();
				if ((bool1) && (bool2)
						&& ((((TabManager.tabStates[this.index] & 0x400) != 0)
								|| ((TabManager.tabStates[this.index] & 0x100) != 0) || ((TabManager.tabStates[this.index] & 0x200) != 0))

						&& (!(this.cursorHidden)))) {
					THJava.instance.getCanvas().redrawPage();
				}

				synchronized (localObject) {
					try {
						// Paces the loop at about 50 ms, which sets the blink and timeout
						// resolution.
						localObject.wait(50L);
					} catch (Exception localException) {
					}
				}
			}
		} catch (OutOfMemoryError localOutOfMemoryError) {
			THJava.showError(THJava.outOfMemory, (ErrorCallback) null);
		}
	}

	private void paintField(Graphics g) {
		if (!(THJava.inlineInput) && ((TabManager.tabStates[this.index] & 0x400) != 0)) {
			return;
		}
		if ((PropertyStore.valueJ == 1) && ((this.mode == 4) || (this.mode == 5) || (this.mode == 7))) {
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
			int m = 0;
			if (this.boundFont != null) {
				m = this.boundFont.getHeight();
			} else if (this.font != null) {
				m = this.font.getHeight();
			}
			// The shared Store graphics colour is restored at the end of this block.
			int m1 = PageLoader.graphics.getColor();
			if (THJava.showNotice) {
				g.setColor(0);
				g.fillRect(0, fieldTop - m - 1, THJava.instance.getCanvas().viewWidth(), 1);
				g.setColor(8355711);
				g.fillRect(0, fieldTop - m, THJava.instance.getCanvas().viewWidth(), 2);
				g.setColor(16775628);
				g.fillRect(0, fieldTop - m, THJava.instance.getCanvas().viewWidth(), m);
				g.setColor(16711680);
				if (this.boundFont != null) {
					int w = THJava.instance.getCanvas().viewWidth();
					ByteText s = Strings.get(164);

					Codec elFont = PageLoader.fontForLevel(2, false);
					ByteText fitted = ByteCodec.truncate(s, w - 10, elFont, elFont.stringWidth("..."));
					int sw = fitted.measureWidth(elFont, null);
					fitted.draw(g, left + Math.abs((w - sw) / 2), fieldTop - m,
							this.boundFont, 0);
				} else if (this.font != null) {
					g.setFont(this.font);
					g.drawString(Strings.get(164).toString(),
							this.left - 2 + 80, fieldTop - m, 20);
				}
			} else if (THJava.choosing && THJava.instance.choices.size() > 1) {
				g.setColor(255);
				if (this.boundFont != null) {
					int i9 = (SoftKeyBar.barY - (ByteText.lineHeight(
							this.boundFont, this.font) << 1) - fieldTop) / 3;
					ByteText
							.concat(new ByteText("2 "),
									Strings.get(253))
							.draw(
									g,
									this.width + this.width / 12,
									fieldTop + i9 - 1,
									this.boundFont,
									0);
					ByteText
							.concat(new ByteText("8 "),
									Strings.get(254))
							.draw(
									g,
									this.width + this.width / 12,
									fieldTop + i9 - 1 + this.boundFont.getAscent(),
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
							this.width + this.width / 5, fieldTop + m - 4,
							20);
				}
			}
			PageLoader.graphics.setColor(m1);
		}
		String str3 = getDisplayText();
		// Mode 7 never shows the selection highlight.
		boolean showSelection = this.mode == 7 ? false : this.selected;
		int i3 = g.getClipX();
		int i4 = g.getClipY();
		int i5 = g.getClipWidth();
		int i6 = g.getClipHeight();
		try {
			int m1;
			if ((PropertyStore.valueJ == 1) && ((this.mode == 5) || (this.mode == 8))
					&& ((m1 = str3.length()) > 0)) {
				if (!(this.newCharPending)) {
					char c = str3.charAt(m1 - 1);
					String str2 = Session.mask(m1 - 1);
					str3 = new StringBuffer().append(str2).append(c).toString();
				} else {
					str3 = Session.mask(m1);
					refresh();
				}
			}
			g.setColor(0);
			g.setClip(this.left, fieldTop, this.width -
					(this.mode == 7 && this.fieldHeight > 18 ? 10 : 0), this.fieldHeight);

			// Text is offset by 1 in mode 7 or with a selection; otherwise by charWidth, which
			// carries the scroll shift.
			int i7 = this.mode == 7 ? 1 : showSelection ? 1 : this.charWidth;
			if (this.boundFont != null) {

				if (this.mode == 7) {
					Session.drawLines(this.boundFont, g, this.left, fieldTop, this.lineOffset, str3);
					if (this.fieldHeight > 18) {
						m1 = str3.length();
						int lines = countLines(m1);
						char c;
						if (!str3.equals("") && str3 != null
								&& ((c = str3.charAt(m1 > 0 ? m1 - 1 : 0)) != '\t' || c != '\n')) {
							lines--;
						}
						// Thumb size follows visible rows over content rows on a track 18 pixels
						// shorter than the field. Example: fieldHeight 100, lineHeight 10 and 20
						// lines give a thumb of 100*82/200 = 41; an offset of 50 gives a step of
						// 82*50/200 = 20.
						int visibleRows = this.fieldHeight / this.lineHeight;
						int contentHeight = this.lineHeight * lines;
						int sh = this.lineHeight * visibleRows;
						this.scrollable = (contentHeight > sh);
						int scrolled = this.lineOffset < 0 ? -this.lineOffset : this.lineOffset;

						int rowsAbove = scrolled / this.lineHeight;
						// Half a row or more of offset counts as a full row.
						if (scrolled - rowsAbove * this.lineHeight >= this.lineHeight >> 1) {
							rowsAbove++;
						}
						int scrolledHeight = this.lineHeight * rowsAbove;

						if ((this.scrollable)) {
							int thumbHeight = Math.max(sh * (this.fieldHeight - 18) / contentHeight, 2);

							this.scrollStep = ((this.fieldHeight - 18) *
									scrolledHeight / contentHeight);
							// Pulls the thumb back so it stays above the lower arrow.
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
							str3,
							this.left + i7,
							fieldTop
									+ (this.fieldHeight - this.boundFont.getHeight() >> 1)
									+ this.boundFont.getAscent());
				}
			} else if (this.font != null) {
				g.setFont(this.font);

				g.drawString(str3, this.left + i7, fieldTop
						+ (this.fieldHeight - this.font.getHeight() >> 1), 20);
			}

			if (!(this.newCharPending)) {
				int j1 = g.getClipX();
				int i2 = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				System.out.println(new StringBuffer().append(">>>>>Char Mode : ").append(this.inputMode).toString());
				paintCharPopup(g);
				g.setClip(j1, i2, clipWidth, clipHeight);
			}

			if (!(SoftKeyBar.hasActivePanel())) {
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
							g.drawLine(this.caretX + this.left + i7,
									fieldTop, this.caretX + this.left + i7,
									fieldTop + this.fieldHeight);
						}
					}
				} else {
					if (showSelection) {
						if (this.boundFont != null) {
							this.caretX = this.boundFont.stringWidth(str3);
						} else if (this.font != null) {
							this.caretX = this.font.stringWidth(str3);
						}
					} else if (!(this.newCharPending)) {
						// A pending character is highlighted as a one-character selection before
						// the caret.
						this.selectionStart = (this.caret - 1);
						this.selectionLength = 1;
					}

					if (this.selectionStart
							+ this.selectionLength <= str3.length()) {
						String str1 = str3.substring(this.selectionStart,
								this.selectionStart
										+ this.selectionLength);

						int partWidth = 0;
						if (this.boundFont != null) {
							partWidth = this.boundFont.stringWidth(str1);
						} else if (this.font != null) {
							partWidth = this.font.stringWidth(str1);
						}
						g.setColor(3238597);
						// The highlight ends at caretX.
						int partX = this.caretX - partWidth + this.left;
						if (this.mode == 7) {
							g.fillRect(partX + 3, fieldTop
									+ this.caretLine + this.lineOffset, partWidth,
									this.lineHeight);
						} else {
							g.fillRect(partX + i7, fieldTop + 1,
									partWidth, this.fieldHeight - 2);
						}
						g.setColor(16777215);
						if (this.boundFont != null) {
							if (this.mode == 7) {
								this.boundFont.drawString(g, str1,
										partX + 3, fieldTop + this.caretLine
												+ this.lineOffset + 1
												+ this.boundFont.getAscent());
							} else {
								this.boundFont.drawString(
										g,
										str1,
										partX + i7,
										fieldTop
												+ (this.fieldHeight - this.boundFont
														.getHeight() >> 1)
												+ this.boundFont.getAscent());
							}
						} else if (this.font != null) {
							if (this.mode == 7) {
								g.drawString(str1, partX + 3,
										fieldTop + this.caretLine
												+ this.lineOffset, 20);
							} else {
								g.drawString(str1, partX + i7,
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
				String str2 = new String();
				if (this.inputMode <= 2) {
					str2 = (this.inputMode == 0 ? "abc"
							: this.inputMode == 1 ? "ABC" : "123");
					this.reloadKeyMap = true;
				}
				int i8 = this.boundFont != null ? this.boundFont.stringWidth(str2)
						: this.font.stringWidth(str2);
				int i9 = Math
						.min(THJava.instance.getCanvas().viewWidth,
								this.left
										+ this.width
										- (this.mode == 7 ? 10 : 0))
						- 2
						- i8;
				int color = g.getColor();
				g.setColor(16777130);
				g.fillRect(i9 - 1, fieldTop + 2, i8,
						(this.mode == 7 ? this.lineHeight : this.height) - 2);
				g.setColor(color);
				if (this.boundFont != null) {
					this.boundFont.drawString(g, str2, i9, fieldTop
							+ (((this.mode == 7 ? this.lineHeight
									: this.fieldHeight) -
								this.boundFont.getHeight()) >> 1)
							+ this.boundFont.getAscent());
				} else {
					g.drawString(str2, i9, fieldTop + (((this.mode == 7 ? this.lineHeight
							: this.fieldHeight) - this.font.getHeight()) >> 1), 20);
				}
			}
		} finally {
			g.setClip(i3, i4, i5, i6);
		}
	}

	// popup above the field listing the characters of the pressed key
	private void paintCharPopup(Graphics g) {
		// The alpha mode is detected once. Bit 1 draws opaque boxes, bit 2 uses an RGB image and
		// bit 4 a pixel array.
		if (GameCanvas.capabilities == 0) {
			GameCanvas.detectRenderMode();
		}
		byte mode2 = GameCanvas.capabilities;

		int h4 = 0;
		int h5 = 0;
		String s = new String(charBuffer);

		if (this.boundFont != null) {

			if (this.inputMode <= 2) {
				for (int h2 = 0; h2 < charBuffer.length; h2 += 1) {
					// h5 is the x of lastChar inside the popup, so it can be marked.
					if (lastChar == charBuffer[h2]) {
						h5 = h4;
					}
					h4 += boundFont.charWidth(charBuffer[h2]);
				}
			}
			h4 += 2;

			int h3 = boundFont.getHeight();

			// The popup is right-aligned to the field or screen edge, whichever is nearer.
			int w = Math.min(THJava.instance.getCanvas().viewWidth, this.left + this.width) - h4 - 1;

			g.setClip(w, fieldTop - h3, h4 + 1, h3);

			if ((mode2 & 1) == 1) {
				g.setColor(0);
				g.fillRect(w, fieldTop - h3, h4 + 1, h3);
				g.setColor(16777215);
			} else {
				int pixels[] = new int[h3];
				for (int h2 = 0; h2 < h3; h2 += 1) {
					pixels[h2] = -1342177280;
				}
				if ((mode2 & 2) == 2) {
					GameCanvas.tileImage(g, Image.createRGBImage(pixels, 1, h3, true), null, w, fieldTop - h3, h4, h3);
				} else if ((mode2 & 4) == 4) {
					GameCanvas.tileImage(g, null, pixels, w, fieldTop - h3, h4, h3);
				}
				g.setColor(-1);
			}

			if (inputMode <= 2) {
				boundFont.drawString(g, s, w, fieldTop + boundFont.getBaselineOffset());
			}

			int markX = h5 + w;
			int markWidth = boundFont.charWidth(lastChar);

			if ((mode2 & 1) == 1) {
				g.setClip(markX, fieldTop - h3, markWidth, h3);
				g.setColor(3238597);
				g.fillRect(markX, fieldTop - h3, markWidth, h3);
				g.setColor(16777215);
			} else {
				int pixels[] = new int[h3];
				for (int h2 = 0; h2 < h3; h2 += 1) {
					pixels[h2] = -13538619;
				}
				if ((mode2 & 2) == 2) {
					GameCanvas.tileImage(g, Image.createRGBImage(pixels, 1, h3, true), null, markX, fieldTop - h3,
							markWidth, h3);
				} else if ((mode2 & 4) == 4) {
					GameCanvas.tileImage(g, null, pixels, markX, fieldTop - h3, markWidth, h3);
				}
				g.setColor(-1);
			}

			boundFont.drawString(g, new StringBuffer().append("").append(lastChar).toString(), markX,
					fieldTop + boundFont.getBaselineOffset());

			// Drawing the popup is what arms arrow cycling in handleKey. Without a bound font
			// there is no popup, so the arrows keep their caret moves.
			multiTapPending = true;
		}
	}

	final void setText(String paramString) {
		if (paramString.length() > this.maxLength) {
			paramString = paramString.substring(0, this.maxLength);
		}
		this.text.delete(0, this.text.length());
		this.text.append(paramString);
		this.textString = this.text.toString();

		// Mode 7 keeps the caret unless the text is empty; other modes put it at the end.
		this.caret = ((this.mode == 7) && (!(this.textString.equals("")))
				? this.caret : this.textString.length());

		this.charCount = 0;
		refresh();
		this.selected = false;
		this.selectionStart = -1;
	}

	final String getDisplayText() {
		return this.text.toString();
	}

	final void setSelection(int paramInt1, int paramInt2) {
		// Out-of-range selections are ignored and leave the old state.
		if ((paramInt1 >= 0)
				&& (paramInt1 + paramInt2 <= this.text.length())) {
			this.selectionStart = paramInt1;
			this.selectionLength = paramInt2;

			this.selected = true;
		}
	}

	private void deleteSelection() {
		if ((this.selectionStart >= 0)
				&& (this.selectionStart + this.selectionLength <= this.text.length())) {
			this.text.delete(this.selectionStart, this.selectionStart + this.selectionLength);
			this.textString = this.text.toString();
			// After deleting, the caret goes to the end of the text, not to the deletion point.
			this.caret = (this.textString.length());
			refresh();
			this.selected = false;
			this.selectionStart = -1;
		}
	}

	/**
	 * Resets the static state; defaultUrl is kept.
	 */
	public static void cinitclone() {
		current = null;
		homeUrl = null;
		altUrl = null;
		multiTapEnabled = false;
	}
}
