/*
 * Builds a MIDP TextBox that edits text taken from a form Container, from TextInput.current or the
 * current page, or from a numbered prompt kind, and then routes its commands back to that source.
 * Each constructor picks the text, size limit and constraints, adds commands, and registers the
 * box with THJava.displayTracker and/or THJava.displayMonitor, depending on options[2] and
 * options[3]. run() then shows the box, and commandAction handles each command by identity: it
 * writes the result back, submits it, sends a message or starts a FileTask, and returns to the
 * canvas. The static fields savedText, returnsToField and historyList, together with
 * THJava.pickMode, carry state from one editor to the next across a trip through the history list.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import javax.microedition.lcdui.Display;

/**
 * The class extends Thread only so that run() can show a box that is already built; the same
 * object listens for that box's commands.
 */
public final class TextEditor extends Thread implements CommandListener {
	/**
	 * Prompt kind, set only by the (int, int) constructor; it stays 0 otherwise, so the kind
	 * checks in commandAction never match for the other constructors.
	 */
	private int kind;
	/**
	 * This and the next command are created only by the kind constructor; while they are null,
	 * commandAction's comparisons against them never match.
	 */
	private Command primaryCommand;
	private Command secondaryCommand;
	public TextBox textBox;
	/**
	 * Target container; it is null for the single-int constructor, which sends commandAction and
	 * exitEditor down the TextInput branches.
	 */
	private Container item;
	/**
	 * Index into TabManager.tabStates, whose bits 0x100, 0x200 and 0x400 choose the commands added
	 * and how results are handled.
	 */
	private int slot;

	/**
	 * Read by the single-int constructor: 7 takes the text from the current input or savedText and
	 * suppresses History, while 5, 6 and 8 add Submit.
	 */
	public static byte editMode;

	/**
	 * Static, so the value is shared by every editor until something sets it again or initStatics
	 * runs.
	 */
	public static boolean returnsToField;
	/**
	 * Holds the box text across a trip through the history list; the constructor consumes it once
	 * and then resets it to "".
	 */
	public static String savedText;
	public static OptionList historyList;

	static {
		// Static initialisation runs before any constructor, so the shared fields are reset and
		// THJava.createCommands has run by the time an instance adds commands.
		Static.regClass(27);
		THJava.createCommands();
		initStatics();
	}

	/**
	 * Edits a form Container by decoding its bytes to text, sizing the box from maxLength,
	 * multiline and the content length, and choosing constraints from readOnly and type.
	 */
	public TextEditor(Container target, int slot) {
		kind = 0;
		primaryCommand = null;
		secondaryCommand = null;
		this.slot = 0;
		item = target;
		// This starts as the encoded byte length; only for type 7 is it replaced by the char
		// length of the tab-separated text.
		int contentLen = target.data.length;
		int maxLen = 2048;
		if (target.multiline) {
			maxLen = 10240;
		}
		this.slot = slot;
		String text = Codec.decode(target.data);
		if (item.type == 7) {
			text = ByteCodec.formatSeparated(text, '\t').toString();
			contentLen = text.length();
		}
		// Worked cases: maxLength 5000 on a single-line field gives 2048 and also lowers
		// target.maxLength to 2048; with maxLength 0 and 3000 chars of content, a single-line
		// field gets 3000 and a multiline one gets 10240, while 11000 chars of multiline content
		// gets 11256.
		int capacity;
		if (target.maxLength > 0) {
			capacity = target.maxLength;
			if (target.maxLength > maxLen) {
				capacity = maxLen;
				target.maxLength = maxLen;
			}
		} else {
			capacity = maxLen;
			if (contentLen > capacity) {
				capacity = contentLen;
				if (target.multiline) {
					capacity += 256;
				}
			}
		}
		// 131072 is TextField.UNEDITABLE and 65536 is TextField.PASSWORD. Because of the !readOnly
		// test, a read-only type 5 field stays uneditable.
		int flags = 0;
		if (target.readOnly) {
			flags = 131072;
		}
		if (target.type == 5 && (!target.readOnly)) {
			flags = 65536;
		}
		textBox = new TextBox(Strings.get(62).toString(), "", capacity, flags);
		// The implementation may grant less than the requested capacity, and setString throws
		// IllegalArgumentException on longer text, so the text is cut to the granted size first.
		int max = textBox.getMaxSize();
		if (text.length() > max) {
			text = text.substring(0, max);
		}
		textBox.setString(text);
		// An uneditable box gets neither OK nor Clear, but Back is always added so that it can
		// still be left.
		if (flags != 131072) {
			textBox.addCommand(THJava.okCommand);
		}
		if (flags != 131072 && (item.type == 4 || item.type == 5 || item.type == 7)) {
			textBox.addCommand(THJava.submitCommand);
		}
		textBox.addCommand(THJava.backCommand);
		if (flags != 131072) {
			textBox.addCommand(THJava.clearCommand);
		}
		// Paste is offered only when the slot has bit 0x400 set and the clipboard is non-empty.
		if ((TabManager.tabStates[slot] & 0x400) != 0 && THJava.getClipboard().length() > 0) {
			textBox.addCommand(THJava.pasteCommand);
		}
		textBox.setCommandListener(this);
		// With options[2] the tracker is created once and then re-attached to each new box. With
		// options[3] the monitor is attached with the tracker as caller when options[2] is on, and
		// with this editor otherwise. A failure is only printed, and the box is still returned.
		try {
			if (THJava.options[2]) {
				if (THJava.displayTracker == null) {
					THJava.displayTracker = new DisplayTracker(textBox, Display.getDisplay(THJava.instance), this, true);
				} else {
					THJava.displayTracker.attach(textBox, Display.getDisplay(THJava.instance), this, true);
				}
			}
			if (!THJava.options[3]) {
				return;
			}
			if (THJava.displayMonitor != null) {
				DisplayMonitor monitor = THJava.displayMonitor;
				Display d = Display.getDisplay(THJava.instance);
				Object caller;
				if (THJava.options[2]) {
					caller = THJava.displayTracker;
				} else {
					caller = this;
				}
				monitor.attach(textBox, d, caller, true);
				return;
			}
			THJava.displayMonitor = new DisplayMonitor(textBox, Display.getDisplay(THJava.instance), THJava.options[2] ? THJava.displayTracker : this, true);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Text comes from the first source that applies: the current input when bit 0x100 is set or
	 * its mode is 6, then the current input for bits 0x400 and 0x200, then the page text. returnsToField
	 * is set only by the first two.
	 */
	public TextEditor(int slot) {
		item = null;
		String text = "";
		this.slot = 0;
		this.slot = slot;
		if (TextInput.current != null && ((TabManager.tabStates[slot] & 0x100) != 0 || TextInput.current.mode == 6)) {
			text = TextInput.current.getText();
			returnsToField = TextInput.current.isCharMode();
			TextInput.current.charMode = false;
		} else if (((TabManager.tabStates[slot] & 0x400) != 0 || (TabManager.tabStates[slot] & 0x200) != 0) && TextInput.current != null) {
			text = TextInput.current.getText();
			if (TextInput.current.mode == 7) {
				text = ByteCodec.formatSeparated(text, '\t').toString();
			}
			returnsToField = true;
		} else if (PageLoader.currentPage != null && PageLoader.currentPage.getText() != null) {
			text = PageLoader.currentPage.getText();
		}
		// The checks run in order, so later ones win: mode 5 or 8 gives PASSWORD, readOnly
		// overrides that with UNEDITABLE, and slot bit 0x100 outside edit mode 7 then sets 4
		// (TextField.URL), even over UNEDITABLE.
		int flags = 0;
		if (TextInput.current != null && (TextInput.current.mode == 5 || TextInput.current.mode == 8)) {
			flags = 65536;
		}
		if (TextInput.current != null && TextInput.current.readOnly) {
			flags = 131072;
		}
		String title;
		if ((TabManager.tabStates[slot] & 0x100) != 0 && editMode != 7) {
			flags = 4;
			title = Strings.get(59).toString();
		} else {
			title = Strings.get(65).toString();
		}
		// The box is sized before the text is known; only mode 7 inputs get 10240.
		int maxLen = 2048;
		if (TextInput.current != null && TextInput.current.mode == 7) {
			maxLen = 10240;
		}
		textBox = new TextBox(title, "", maxLen, flags);
		if (flags != 131072) {
			textBox.addCommand(THJava.okCommand);
		}
		if (flags != 131072) {
			textBox.addCommand(THJava.clearCommand);
		}
		// Edit mode 7 discards whatever text the source branches chose above.
		if (editMode == 7) {
			if (TextInput.current != null) {
				text = TextInput.current.getText();
			} else {
				text = savedText;
			}
		}
		// With returnsToField set, the box gets Close instead of Back, and only the else branch trims the
		// text to the box size.
		if (returnsToField) {
			textBox.addCommand(THJava.closeCommand);
		} else {
			int max = textBox.getMaxSize();
			if (max < text.length()) {
				text = text.substring(0, max);
			}
			textBox.addCommand(THJava.backCommand);
		}
		textBox.setString(text);
		if ((TabManager.tabStates[slot] & 0x400) != 0 && THJava.getClipboard().length() > 0) {
			textBox.addCommand(THJava.pasteCommand);
		}
		// History is offered only with a non-empty history, inputStyle 0 and edit mode other than 7.
		// On return from the history list, pickMode restores the text saved when the list
		// was opened, overriding the text set above. savedText is then cleared so it is used once.
		if (PageLoader.store.history.size() > 0 && PropertyStore.inputStyle == 0 && editMode != 7 && ((TabManager.tabStates[slot] & 0x100) != 0 || editMode == 1)) {
			// A fresh command is stored in THJava.historyCommand each time, so commandAction
			// compares against the one on the latest box; type 4 is Command.OK.
			THJava.historyCommand = new Command(Strings.get(238).toString(), 4, 3);
			textBox.addCommand(THJava.historyCommand);
			if (THJava.pickMode) {
				textBox.setString(savedText);
			}
			savedText = "";
		}
		// Submit needs an editable box and edit mode 5, 6 or 8.
		if (flags != 131072 && (editMode == 5 || editMode == 6 || editMode == 8)) {
			textBox.addCommand(THJava.submitCommand);
		}
		textBox.setCommandListener(this);
		try {
			if (THJava.options[2]) {
				if (THJava.displayTracker == null) {
					THJava.displayTracker = new DisplayTracker(textBox, Display.getDisplay(THJava.instance), this, true);
				} else {
					THJava.displayTracker.attach(textBox, Display.getDisplay(THJava.instance), this, true);
				}
			}
			if (!THJava.options[3]) {
				return;
			}
			if (THJava.displayMonitor != null) {
				DisplayMonitor monitor = THJava.displayMonitor;
				Display d = Display.getDisplay(THJava.instance);
				Object caller;
				if (THJava.options[2]) {
					caller = THJava.displayTracker;
				} else {
					caller = this;
				}
				monitor.attach(textBox, d, caller, true);
				return;
			}
			THJava.displayMonitor = new DisplayMonitor(textBox, Display.getDisplay(THJava.instance), THJava.options[2] ? THJava.displayTracker : this, true);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Builds a prompt for a numbered kind: 1, 8 and 12 get a default text, 2 the current page
	 * name, 3 the name of the selected saved page, 13 a fixed default file name, and 11 an empty
	 * message box with its own command pair.
	 */
	TextEditor(int type, int slot) {
		kind = 0;
		primaryCommand = null;
		secondaryCommand = null;
		this.slot = 0;
		kind = type;
		this.slot = slot;
		if (type == 1 || type == 8 || type == 12) {
			textBox = new TextBox(Strings.get(0).toString(), Strings.get(3).toString(), 2048, 0);
		} else if (type == 2) {
			textBox = new TextBox(Strings.get(62).toString(), PageLoader.currentPage.name, 2048, 0);
		} else if (type == 3) {
			// Saved pages take three vector entries each, so the selected page's name is at index
			// selected * 3.
			textBox = new TextBox(Strings.get(62).toString(), PageStore.savedPages.elementAt(FileTask.selected * 3).toString(), 2048, 0);
		} else if (type == 13) {
			textBox = new TextBox(Strings.get(62).toString(), "favdata", 2048, 0);
		} else if (type == 11) {
			textBox = new TextBox(Strings.get(282).toString(), "", 2048, 0);
			primaryCommand = new Command(Strings.get(281).toString(), 4, 1);
			secondaryCommand = new Command(Strings.get(26).toString(), 2, 2);
			textBox.addCommand(primaryCommand);
			textBox.addCommand(secondaryCommand);
		}
		// Every file kind gets the same two commands, type 4 (OK) and type 2 (BACK), which
		// commandAction tells apart by kind.
		if (type == 1 || type == 2 || type == 3 || type == 8 || type == 12 || type == 13) {
			primaryCommand = new Command(Strings.get(48).toString(), 4, 1);
			secondaryCommand = new Command(Strings.get(20).toString(), 2, 2);
			textBox.addCommand(primaryCommand);
			textBox.addCommand(secondaryCommand);
		}
		textBox.addCommand(THJava.clearCommand);
		textBox.setCommandListener(this);
		try {
			if (THJava.options[2]) {
				if (THJava.displayTracker == null) {
					THJava.displayTracker = new DisplayTracker(textBox, Display.getDisplay(THJava.instance), this, true);
				} else {
					THJava.displayTracker.attach(textBox, Display.getDisplay(THJava.instance), this, true);
				}
			}
			if (!THJava.options[3]) {
				return;
			}
			if (THJava.displayMonitor != null) {
				DisplayMonitor monitor = THJava.displayMonitor;
				Display d = Display.getDisplay(THJava.instance);
				Object caller;
				if (THJava.options[2]) {
					caller = THJava.displayTracker;
				} else {
					caller = this;
				}
				monitor.attach(textBox, d, caller, true);
				return;
			}
			THJava.displayMonitor = new DisplayMonitor(textBox, Display.getDisplay(THJava.instance), THJava.options[2] ? THJava.displayTracker : this, true);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Any pending history list is dismissed before the box is shown. pickMode is cleared
	 * only after the constructor has read it.
	 */
	public final void run() {
		try {
			if (historyList != null) {
				GameCanvas.exiting = false;
				historyList.leave();
				historyList = null;
			}
			THJava.pickMode = false;
			GameCanvas.showScreen(textBox);
		} catch (OutOfMemoryError e) {
			// Showing a new screen can run out of memory, and that is reported instead of
			// propagating.
			THJava.showError(THJava.outOfMemory, null);
		}
	}

	/**
	 * Acts only for editors without a container. It finishes the input for bits 0x200/0x100, or
	 * else moves the input to the bottom for 0x400, returns to the canvas, and under 0x400 runs
	 * action 97 unless events are deferred with a non-zero inputStyle.
	 */
	private void exitEditor() {
		if (item == null) {
			if ((TabManager.tabStates[slot] & 0x200) != 0 || (TabManager.tabStates[slot] & 0x100) != 0) {
				THJava.finishInput(TextInput.current != null ? TextInput.current.mode : -1);
			} else if ((TabManager.tabStates[slot] & 0x400) != 0 && TextInput.current != null) {
				TextInput.current.moveToBottom();
			}
			GameCanvas.showScreen(THJava.instance.getCanvas());
			if ((TabManager.tabStates[slot] & 0x400) != 0 && (!THJava.deferEvents || PropertyStore.inputStyle == 0)) {
				THJava.instance.runAction(slot, 97);
			}
		}
	}

	/**
	 * Dispatches on command identity; the shared THJava commands are tested before this editor's
	 * own primary and secondary commands, which are only checked against kind.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		THJava.keyPressed = false;
		try {
			if (cmd == THJava.okCommand) {
				// Any exception while writing back is swallowed, so the canvas is still shown
				// afterwards.
				try {
					String result = textBox.getString();
					if (item != null) {
						// Single-line items get newlines replaced by spaces, e.g. "a\nb" becomes
						// "a b".
						if (!item.multiline) {
							result = result.replace('\n', ' ');
						}
						item.data = Codec.encode(result);
						// The item update is bracketed by beginUpdate and endUpdate on its form;
						// applyText receives false here and true on Submit.
						item.form.beginUpdate();
						item.onUpdate();
						item.form.endUpdate();
						item.applyText(result, false);
					} else {
						// This path cuts the result to the box's granted size. Under 0x400 the
						// text is also kept in inputText and lastInput, and the field is committed
						// only when neither bit 0x100 nor mode 6 applies.
						if (returnsToField) {
							if (result == null) {
								result = "";
							} else if (result.length() > textBox.getMaxSize()) {
								result = result.substring(0, textBox.getMaxSize());
							}
							if (TextInput.current != null) {
								TextInput.current.setValue(result);
								if ((TabManager.tabStates[slot] & 0x400) != 0) {
									THJava.instance.inputText = result;
									THJava.lastInput = result;
									TextInput.current.moveToBottom();
								} else if ((TabManager.tabStates[slot] & 0x100) == 0 && TextInput.current.mode != 6) {
									TextInput.current.commit(false, false);
								}
							}
							// OK runs action 96, while the exitEditor path runs action 97, under
							// the same deferEvents/inputStyle condition.
							if ((TabManager.tabStates[slot] & 0x400) != 0 && (!THJava.deferEvents || PropertyStore.inputStyle == 0)) {
								THJava.instance.runAction(slot, 96);
							}
							if ((TabManager.tabStates[slot] & 0x200) != 0 && TextInput.current != null && TextInput.current.mode != 6) {
								THJava.finishInput(TextInput.current.mode);
							}
						} else if ((TabManager.tabStates[slot] & 0x200) != 0 || (TabManager.tabStates[slot] & 0x100) != 0) {
							if (TextInput.current != null) {
								TextInput.current.setValue(result);
								if ((TabManager.tabStates[slot] & 0x100) != 0) {
									TextInput.current.submit(false);
								} else {
									TextInput.current.commit(false, false);
								}
							}
						}
					}
				} catch (Exception ignored) {}
				GameCanvas.showScreen(THJava.instance.getCanvas());
				return;
			}
			if (cmd == THJava.pasteCommand) {
				if (THJava.getClipboard().length() > 0) {
					textBox.setString(new StringBuffer().append(textBox.getString()).append(THJava.getClipboard()).toString());
				}
			} else if (cmd == THJava.historyCommand) {
				int size = PageLoader.store.history.size();
				ByteText[] items = new ByteText[size];
				for (int i = 0; i < size; i++) {
					// One row per history entry is built from its url, in vector order.
					items[i] = new ByteText(((ContentItem) PageLoader.store.history.elementAt(i)).url);
				}
				if (size > 0) {
					// The text is saved before leaving so that the next editor opened with
					// pickMode set can restore it.
					savedText = textBox.getString();
					// exitEditor runs before pickMode is set, and the list is built afterwards, so
					// the next editor sees pickMode and restores savedText.
					exitEditor();
					THJava.pickMode = true;
					historyList = new OptionList(items, Strings.get(255), 0, 31, slot);
					historyList.onShow();
				}
			} else if (cmd == THJava.closeCommand) {
				// Close leaves through exitEditor, which may finish the input or run action 97,
				// and then resets editState.
				exitEditor();
				THJava.editState = 0;
			} else if (cmd == THJava.backCommand) {
				String value;
				// Only with inputStyle 1 does Back keep the typed text. Otherwise it is discarded.
				if (((TabManager.tabStates[slot] & 0x100) != 0 || (TabManager.tabStates[slot] & 0x200) != 0) && PropertyStore.inputStyle == 1 && (value = textBox.getString()) != null && TextInput.current != null) {
					TextInput.current.setValue(value);
				}
				GameCanvas.showScreen(THJava.instance.getCanvas());
				// When neither input bit is set, the first soft key is chosen by the screen state,
				// with the empty label used only when no panel is active.
				if ((TabManager.tabStates[slot] & 0x100) == 0 && (TabManager.tabStates[slot] & 0x200) == 0) {
					if (THJava.countLow == 1 || Widget.isActiveScreen()) {
						SoftKeyBar.instance.setSoftKey(Strings.get(29), 27, 1);
					} else if (THJava.linkId >= 0) {
						SoftKeyBar.instance.setSoftKey(Strings.get(26), 5, 1);
					} else if (SoftKeyBar.activePanel == null) {
						SoftKeyBar.instance.setSoftKey(THJava.emptyLabel, 0, 1);
					}
				}
				if ((TabManager.tabStates[slot] & 0x200) != 0 || (TabManager.tabStates[slot] & 0x100) != 0) {
					THJava.finishInput(TextInput.current != null ? TextInput.current.mode : -1);
				}
				THJava.editState = 0;
				THJava.instance.getCanvas().repaint();
			} else if (cmd == THJava.clearCommand) {
				textBox.setString("");
			} else if (cmd == THJava.submitCommand) {
				// The same as OK for containers but with submit semantics. Without a container the
				// text is cut to 2048 chars, so 3000 typed chars keep the first 2048, and the
				// result is submitted with true.
				String value = textBox.getString();
				if (value == null) {
					value = "";
				}
				if (item != null) {
					if (!item.multiline) {
						value = value.replace('\n', ' ');
					}
					item.data = Codec.encode(value);
					item.form.beginUpdate();
					item.onUpdate();
					item.form.endUpdate();
					item.applyText(value, true);
				} else {
					if (value.length() > 2048) {
						value = value.substring(0, 2048);
					}
					if (TextInput.current != null) {
						TextInput.current.setValue(value);
						TextInput.current.submit(true);
					}
				}
				GameCanvas.showScreen(THJava.instance.getCanvas());
			} else if (cmd == secondaryCommand && kind == 11) {
				GameCanvas.showScreen(THJava.instance.getCanvas());
			} else if (cmd == primaryCommand && kind == 11) {
				String value = textBox.getString();
				// An empty message is not sent and the box stays shown. For example, "hello" is
				// sent as "<PM 0 5 hello>\r\n", and a 26-char text has length field "1a".
				if (value.length() > 0) {
					// Frame: text length in hex, then the text itself
					THJava.send(slot, new StringBuffer().append("<PM 0 ").append(Integer.toHexString(value.length())).append(" ").append(value).append(">\r\n").toString());
					GameCanvas.showScreen(THJava.instance.getCanvas());
				}
			} else if (THJava.filesEnabled) {
				if (cmd == primaryCommand) {
					GameCanvas.showScreen(THJava.instance.getCanvas());
					if (kind == 1 || kind == 8 || kind == 12) {
						FileTask task = null;
						if (kind == 1) {
							// Kind 1 always gets a task, kind 8 only when downloads are enabled,
							// and kind 12 always; the chosen folder text is set on the task before
							// its thread starts.
							task = new FileTask(3, (byte) 0, slot);
						} else if (THJava.downloadsEnabled && kind == 8) {
							task = new FileTask(3, (byte) 2, slot);
						} else if (kind == 12) {
							task = new FileTask(3, (byte) 3, slot);
						}
						// Without file writing a kind 8 prompt has no task to run.
						if (task != null) {
							task.folder = textBox.getString();
							new Thread(task).start();
						}
					} else if (kind == 2) {
						// A trimmed empty name opens an error dialog, with its own action code per
						// kind, instead of being applied.
						String name = textBox.getString().trim();
						if (name.length() != 0) {
							FileTask.names[slot] = name;
							FileTask.stopTransfer(slot);
						} else {
							Dialog2.show(Strings.get(58), Strings.get(7), Strings.get(48), 141, THJava.closeLabel, 0, slot);
						}
					} else if (kind == 3) {
						String name = textBox.getString().trim();
						if (name.length() != 0) {
							// The old name is replaced in place at the same index, then the list
							// is saved and the bookmark screen is flagged and refreshed.
							PageStore.savedPages.removeElementAt(FileTask.selected * 3);
							PageStore.savedPages.insertElementAt(name, FileTask.selected * 3);
							PageStore.saveSavedPages();
							BookmarkListScreen.refreshPending = true;
							BookmarkListScreen.repaintPending = true;
							BookmarkListScreen.updateList();
						} else {
							Dialog2.show(Strings.get(58), Strings.get(7), Strings.get(48), 142, THJava.closeLabel, 0, slot);
						}
					} else if (kind == 13) {
						String name = textBox.getString().trim();
						if (name.length() != 0) {
							FileTask task = new FileTask(8, (byte) 3, slot);
							// The name gets a ".bff" suffix, so "fav" becomes "fav.bff".
							task.fileName = name.concat(".bff");
							new Thread(task).start();
						} else {
							Dialog2.show(Strings.get(58), Strings.get(7), Strings.get(48), 200, THJava.closeLabel, 0, slot);
						}
					}
				} else if (cmd == secondaryCommand) {
					GameCanvas.showScreen(THJava.instance.getCanvas());
					// The secondary command returns to the canvas for every file kind, but only
					// kind 1 also navigates.
					if (kind == 1) {
						FileTask.navigate(slot);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// After the error is shown, the exit alert is raised as well.
			THJava.showError(THJava.outOfMemory, null);
			GameCanvas.showExitAlert(0);
		}
	}

	/**
	 * Action 3: the address input of the tab opens again after the history list was left; with
	 * pickMode still set, the editor it opens shows savedText (the picked row, or the text kept
	 * when the list opened).
	 */
	static void reopenInput(int tab) {
		THJava.picked = false;
		THJava.openInput(tab, 0x100, 0);
	}

	/**
	 * Resets the shared fields to their load-time values; calling it mid-session drops any text
	 * pending from a history round trip.
	 */
	public static void initStatics() {
		returnsToField = false;
		savedText = "";
		historyList = null;
	}
}
