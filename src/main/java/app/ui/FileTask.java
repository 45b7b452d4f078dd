/*
 * Does the app's file-system work on background threads: it lists storage roots and folders as
 * pickable lists, opens saved pages, sends files, imports and exports favorites, creates and
 * deletes folders and files, and writes streams to files, including HTTP downloads that can be
 * resumed. The static fields are state shared by every instance and by the screens: path, action,
 * entries, selected and tasks. A listing starts at startTask, which runs a kind 0 task whose
 * buildListing shows an OptionList; picking a row goes through navigate, which changes path and
 * starts the next listing. A download (kind 6) runs downloadUrl, which hands its stream to
 * writeFile; writeFile records progress and state on the task in tasks. saveTasks and loadTasks
 * keep that list in a record store between sessions, and encodeTable and decodeTable turn a
 * two-row byte table into bytes and back.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one job that run() does on its own thread, chosen by the kind given at
 * construction. Download instances also stay in tasks and keep their progress between runs.
 */
public final class FileTask implements Runnable {

   /**
    * writeFile clears this once an export target is found not to exist. Later writes for the same
    * task then skip the overwrite prompt.
    */
   boolean askOverwrite = true;
   /**
    * Set to the task's fileName just before the overwrite confirmation is shown, so it names the
    * file the prompt is about.
    */
   public static String pendingName;
   // 0 list folder, 1 pick folder, 2 open file, 3 create folder, 4 delete, 5 write, 6 download, 8 export
   private byte kind = 0;
   /**
    * Rows of the folder picker. At the top level each row takes two elements (label, then folder);
    * inside a folder each row is one string.
    */
   public static Vector entries;
   /**
    * Cleared after the first free-space check passes, so a resumed run of the same download does
    * not check again.
    */
   boolean checkSpace = true;
   // 0 saved page, 1 send file, 2 download, 3 export, 4 import
   public static byte action;
   /**
    * Number of rows that navigate treats as entries. At the top level it counts label/folder
    * pairs, not vector elements.
    */
   public static int entryCount;
   public static String path;

   /**
    * Per-tab titles indexed by tab; saving a page stores names[index] as its label.
    */
   public static String[] names;
   /**
    * First byte of the last saved page that was opened, if that byte is 20 or more; otherwise 0.
    */
   public static byte version;
   public static boolean listed;
   /**
    * Name of the folder that kind 3 creates under path.
    */
   public String folder = null;
   /**
    * Connection opened by the current run; the finally block in run closes it and clears it.
    */
   private FileConnection connection = null;
   /**
    * Tab index handed on to lists, page loading and writeFile.
    */
   private int index = 0;
   /**
    * Folder the download was written into. Resuming, deleting and opening the file all build its
    * path from this field, not from the shared path.
    */
   private String folderPath = "/";
   public static String storeName;
   /**
    * Download address; it is taken from PageLoader.downloadUrl on the first run and kept, so a
    * resume fetches the same address.
    */
   String url = null;
   /**
    * CRLF-separated request headers, captured on the first run and sent again on each resume.
    */
   private String headers = null;
   public boolean running = false;
   /**
    * Button whose text shows the name of the file being sent.
    */
   public static TextButton view;
   // 1 and 4 stop the transfer (4 also deletes the file), 2 resumes, 3 is finished
   public byte state = 0;
   /**
    * Name of the written file inside folderPath; writeFile may replace it with a numbered name.
    */
   public String fileName = null;
   /**
    * Bytes already in the file. This is the write offset and the start of the Range request when a
    * download resumes.
    */
   public long bytesDone = 0L;
   /**
    * Index of the picked row in entries. For saved pages it is the page number, and each page
    * takes three elements in PageStore.savedPages.
    */
   public static int selected;
   /**
    * Formatted total size, set once per task. A download counts as complete when the formatted
    * bytesDone equals this text.
    */
   public String totalText = null;
   /**
    * Downloads from oldest to newest. Only the last element, the newest task, updates the progress
    * dialog.
    */
   public static Vector tasks;

   static {
      Static.regClass(19);
      initStatics();
   }

   /**
    * Also sets the shared action, so building any task changes the action that other tasks and the
    * picker read.
    */
   FileTask(int kind, byte action, int index) {
      this.kind = (byte)kind;
      FileTask.action = action;
      this.index = index;
   }

   /**
    * Dispatches on kind. Every branch ends in the finally block, which clears running and closes
    * the connection field.
    */
   public final void run() {
      running = true;
      try {
         if (kind == 0) {
            refreshListing();
         }

         // Picks the folder in path for the current action. Action 0 adds every .blt file there as
         // a saved page; actions 2 and 3 remember the folder as the base folder and show a
         // follow-up option list.
         if (kind == 1) {
            try {
               listed = false;
               if (action == 0) {
                  // The connection stays in the field so addBltFiles lists through it and run's
                  // finally closes it.
                  connection = (FileConnection)Connector.open("file://" + path);
                  PageStore.savePath = path;
                  addBltFiles(connection);
                  BookmarkListScreen.reload();
               } else if (THJava.downloadsEnabled && action == 2) {
                  PageStore.basePath = path;
                  new OptionList(new ByteText[]{Strings.get(51), Strings.get(61), Strings.get(5)}, Strings.get(218), 0, 28, index)
                     .onShow();
               } else if (action == 3) {
                  PageStore.basePath = path;
                  new OptionList(new ByteText[]{Strings.get(51), Strings.get(5)}, Strings.get(310), 0, 39, index)
                     .onShow();
               }

               // The return skips the remaining kind checks, while the finally block still runs.
               return;
            } catch (SecurityException e) {
               // A SecurityException means the platform refused file access; it gets its own
               // message, and other failures end the run without one.
               Dialog2.showMessage(Strings.get(58), Strings.get(10), 1, 0, 0, THJava.currentTab);
               return;
            } catch (Exception e) {
               return;
            }
         }

         if (kind == 2) {
            openFile();
            return;
         }

         // Creates the folder only if it is missing, then calls navigate. When the selected row is
         // the Strings.get(1) row, navigate turns it into an empty name, so path stays the same
         // and the folder is listed again with the new folder in it.
         if (kind == 3) {
            try {
               connection = (FileConnection)Connector.open("file://" + path + folder + "/");
               if (!connection.exists()) {
                  connection.mkdir();
               }

               navigate(index);
               return;
            } catch (SecurityException e) {
               Dialog2.showMessage(Strings.get(58), Strings.get(10), 1, 0, 0, THJava.currentTab);
               return;
            } catch (Exception e) {
               return;
            }
         }

         // Deletes either the file of the task selected in the download list (the overlay with
         // label 32) or the file at path.
         if (kind == 4) {
            boolean fromTaskList = false;

            try {
               if (THJava.downloadsEnabled && action == 2 && GameCanvas.activeOverlay != null && GameCanvas.activeOverlay.getLabelId() == 32) {
                  fromTaskList = true;
                  // The list's selected index is also the index in tasks, because getTaskLabels
                  // builds the rows in the same order as tasks.
                  FileTask selectedTask = (FileTask)tasks.elementAt(((OptionList)GameCanvas.activeOverlay).selectedIndex);
                  if (selectedTask != null) {
                     connection = (FileConnection)Connector.open("file://" + selectedTask.folderPath + selectedTask.fileName);
                  }

                  // connection stays null if no task was found, so nothing is deleted.
                  if (connection != null && connection.exists()) {
                     connection.delete();
                  }

                  ((OptionList)GameCanvas.activeOverlay).onItemSelected(169);
                  ((OptionList)GameCanvas.activeOverlay).onItemSelected(127);
                  // Repaints after the overlay has handled both item ids.
                  THJava.instance.getCanvas().repaint();
               } else {
                  connection = (FileConnection)Connector.open("file://" + path);
                  if (connection != null && connection.exists()) {
                     connection.delete();
                  }
               }

               // Only action 0 also removes the saved page entry. Removing at selected*3 three
               // times drops the whole triple, because each removal shifts the rest down: for
               // selected 2, elements 6, 7 and 8 go.
               switch (action) {
                  case 0:
                     // A negative selected means no saved page was picked, so the list is left
                     // alone.
                     if (selected >= 0) {
                        PageStore.savedPages.removeElementAt(selected * 3);
                        PageStore.savedPages.removeElementAt(selected * 3);
                        PageStore.savedPages.removeElementAt(selected * 3);
                        PageStore.saveSavedPages();
                        BookmarkListScreen.refreshPending = true;
                        BookmarkListScreen.repaintPending = true;
                        BookmarkListScreen.updateList();
                        THJava.refreshMenu();
                     }
               }
            } catch (SecurityException e) {
               // When the delete came from the download list, item 127 is sent to the overlay as
               // on the success path before the message is shown.
               if (fromTaskList) {
                  ((OptionList)GameCanvas.activeOverlay).onItemSelected(127);
               }

               Dialog2.showMessage(Strings.get(58), Strings.get(10), 1, 0, 0, THJava.currentTab);
               return;
            } catch (Exception e) {
               return;
            }
         } else if (kind == 5) {
            // Writes to path under the shared action, with no stream, no reader and no known size.
            writeFile(action, null, path, -1L, null, null, 0, false);
         } else if (kind == 6) {
            downloadUrl();
         } else if (kind == 8) {
            // Export (action 3) writes the favorites to path + fileName and passes this task, so
            // the overwrite prompt and askOverwrite apply.
            writeFile(
               (byte)3,
               null,
               path + fileName,
               -1L,
               null,
               this,
               index,
               false
            );
         }
      } catch (Exception e) {
         // Any other failure ends the run quietly; the finally block still resets running and the
         // connection.
         return;
      } finally {
         running = false;

         // A failing close is ignored so the field is cleared in every case.
         try {
            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }

         connection = null;
      }
   }

   public static void setPath(String newPath) {
      path = newPath;
   }

   public static String getPath() {
      return path;
   }

   /**
    * Does nothing unless file access is enabled. Otherwise it stores the action and lists path on
    * a new thread with a kind 0 task.
    */
   public static void startTask(byte newAction, int index) {
      if (THJava.filesEnabled) {
         action = newAction;
         FileTask task = new FileTask(0, action, index);
         new Thread(task).start();
      }
   }

   /**
    * Copies stream (or reader, if one is given) into target. Action 0 writes a saved page with a
    * three-byte header, action 2 writes a resumable download with progress dialogs, and action 3
    * writes the favorites export. The steps run in order: checks, free space, overwrite prompt,
    * unique name, create, open at the offset, header, copy, then the updates that follow
    * completion. Any failure shows a message and removes the task from tasks.
    */
   public static void writeFile(byte action, InputStream stream, String target, long size, InputReader reader, FileTask task, int index, boolean flag) {
      // The parameter, not the shared field, decides this write: another task may set the field
      // while this one writes.
      FileTask.action = action;
      FileConnection connection = null;
      OutputStream out = null;

      try {
         // Does nothing for an empty target or for a task that is stopped (state 1 or 4).
         if (target == null || target.equals("") || task != null && (task.state == 4 || task.state == 1)) {
            return;
         }

         // name is the last path segment, everything after the final '/'.
         String name = target.substring(target.lastIndexOf(47) + 1);
         connection = (FileConnection)Connector.open("file://" + target);

         ByteText message;
         // Runs once per download task; checkSpace is cleared when the check passes.
         if (THJava.downloadsEnabled && action == 2 && task != null && task.checkSpace) {
            // The folder is asked, as MicroEmulator gives 0 free bytes for a file not made yet.
            FileConnection folderConnection = (FileConnection)Connector.open("file://" + path);
            long available = folderConnection.availableSize();
            folderConnection.close();
            // Example: 1000 bytes free and a 5000-byte download shows the shortage dialog and
            // drops the task. An unknown size of -1 never exceeds the free space, so it passes.
            if (size > available) {
               message = ByteText
                  .concat(
                     ByteText.concat(new ByteText(ByteCodec.formatSize(available, true)), Strings.get(300)),
                     ByteText.concat(new ByteText(ByteCodec.formatSize(size, true)), Strings.get(301))
                  );
               Dialog2.showConfirm(Strings.get(299), message, Strings.get(48), 192, Strings.get(20), 0, THJava.currentTab);
               // Removed so the task is neither resumed nor listed.
               tasks.removeElement(task);
               return;
            }

            task.checkSpace = false;
         }

         // Export asks before replacing an existing file. Once the file is seen to be missing,
         // later writes for the task no longer ask.
         if (action == 3 && task != null && task.askOverwrite) {
            if (connection.exists()) {
               pendingName = task.fileName;
               // The write stops here and nothing is written until the prompt is answered.
               connection.close();
               Dialog2.showConfirm(Strings.get(58), Strings.get(194), Strings.get(48), 201, Strings.get(20), 0, THJava.currentTab);
               return;
            }

            task.askOverwrite = false;
         }

         String extension;
         String stem;
         // Renames only new writes that are not exports. A resumed download (state 2) keeps
         // appending to its existing file.
         if (action != 3 && connection.exists() && (task == null || task.state == 0)) {
            // the file exists: pick the first free "name-N.ext"
            connection.close();
            FileConnection folderConnection = (FileConnection)Connector.open(
               "file://" + path
            );
            // The stem runs up to the first '.', so "a.tar.gz" gives stem "a" and extension
            // ".tar.gz".
            if (name.indexOf(46) == -1) {
               stem = name;
               extension = "";
            } else {
               stem = name.substring(0, name.indexOf(46));
               extension = name.substring(name.indexOf(46));
            }

            // Lists the names in the folder that start with the stem, with hidden files left out.
            Enumeration found = folderConnection.list(stem + "*", false);
            Vector existing = new Vector();

            while (found.hasMoreElements()) {
               existing.addElement(found.nextElement());
            }

            folderConnection.close();

            // Tries numbers 1 up to the count of matches. Example: the folder holds "a.txt" and
            // "a-1.txt"; number 1 is taken and number 2 is free, giving "a-2.txt", which is opened
            // under path.
            for (int number = 1; number <= existing.size(); number++) {
               int j;
               for (j = 0; j < existing.size() && !((String)existing.elementAt(j)).equals(stem + "-" + number + extension); j++) {
               }

               if (j == existing.size()) {
                  name = stem + "-" + number + extension;
                  connection = (FileConnection)Connector.open(
                     "file://" + path + name
                  );
                  break;
               }
            }
         }

         // The final name is used by the task labels, deletion and openSelected.
         if (task != null) {
            task.fileName = name;
         }

         if (!connection.exists()) {
            connection.create();
         }

         // A download continues at bytesDone, so a resume appends after the data already written;
         // a write without a task starts at 0.
         long offset = 0L;
         if (task != null) {
            task.state = 0;
            offset = task.bytesDone;
         }

         out = connection.openOutputStream(offset);
         int read;
         // openFile reads these bytes back: 25 is at least 20 so it is taken as the version, and
         // it is above 23 so the third byte is read as the mode.
         if (action == 0) {
            out.write(25);
            out.write(PropertyStore.zoom);
            out.write(flag ? 1 : 0);
         } else if (THJava.downloadsEnabled && action == 2) {
            // Leaves any overlay except the download list (label 32) before the progress dialog
            // appears.
            if (GameCanvas.activeOverlay != null && GameCanvas.activeOverlay.getLabelId() != 32) {
               GameCanvas.activeOverlay.leave();
               GameCanvas.exiting = false;
            }

            // totalText is set only on the first run, so only that run opens the progress dialog
            // (label 33).
            if (task != null && task.totalText == null) {
               task.totalText = ByteCodec.formatSize(size, false);
               if (GameCanvas.activeOverlay == null || !(GameCanvas.activeOverlay instanceof OptionList)) {
                  message = ByteText
                     .concat(
                        Strings.get(219),
                        new ByteText(" " + name + "\n" + ByteCodec.formatSize(task.bytesDone, false) + "/" + task.totalText)
                     );
                  Dialog2.showDialog(Strings.get(58), message, Strings.get(264), Strings.get(20), 145, THJava.currentTab).setLabel(33);
               }
            }
         }

         // Bytes buffered but not yet written.
         int count = 0;
         // Export writes the four-byte marker and then the favorites; openFile's import (action 4)
         // checks the same four bytes.
         if (action == 3) {
            out.write("%bff".getBytes());
            HttpTransfer.writeFavorites(out);
         } else {
            byte[] buffer = new byte[1024];

            try {
               // done counts the bytes of this run only. The copy goes until size bytes are read,
               // or with size -1 until the stream ends. For downloads it also stops after the
               // current byte once state becomes 1 or 4.
               for (long done = 0L;
                  (done < size || size == -1L)
                     && (
                        action != 2 || THJava.downloadsEnabled && task != null && task.state != 1 && task.state != 4
                     );
                  done++
               ) {
                  // With a reader there is no -1 check; an EOFException ends the copy through the
                  // catch below and keeps the buffered bytes.
                  if (reader == null) {
                     read = stream.read();
                     if (read == -1) {
                        break;
                     }
                  } else {
                     read = reader.nextByte();
                  }

                  buffer[count] = (byte)read;
                  count++;
                  // Writes once every 1024 bytes. bytesDone grows by 1024 at each write, so it
                  // counts bytes that are actually written, and progress updates only at these
                  // points.
                  if (count == buffer.length) {
                     out.write(buffer, 0, count);
                     count = 0;
                     if (task != null) {
                        task.bytesDone = task.bytesDone + buffer.length;
                     }

                     // The dialog text is refreshed only for the newest task, only while dialog 33
                     // is current and no option list covers it.
                     if (THJava.downloadsEnabled && action == 2 && (GameCanvas.activeOverlay == null || !(GameCanvas.activeOverlay instanceof OptionList)) && Dialog2.current != null && Dialog2.current.getLabelId() == 33 && task == tasks.elementAt(tasks.size() - 1)) {
                        message = ByteText
                           .concat(
                              Strings.get(219),
                              new ByteText(" " + name + "\n" + ByteCodec.formatSize(task.bytesDone, false) + "/" + task.totalText)
                           );
                        Dialog2.current.setText(message, false);
                     }

                     if (GameCanvas.activeOverlay != null && GameCanvas.activeOverlay.getLabelId() == 32) {
                        ((OptionList)GameCanvas.activeOverlay).setItems(getTaskLabels());
                        THJava.instance.getCanvas().repaint();
                     }
                  }
               }
            } catch (EOFException e) {
            }

            // Writes the last part of the buffer, smaller than 1024 bytes.
            if (count > 0) {
               out.write(buffer, 0, count);
            }
         }

         out.flush();
         out.close();
         // A task stopped with state 4 loses its partial file and its count. Otherwise the tail is
         // added, so bytesDone matches the file length.
         if (THJava.downloadsEnabled && task != null && action == 2) {
            if (task.state == 4) {
               task.bytesDone = 0L;
               connection.delete();
               if (GameCanvas.activeOverlay != null && GameCanvas.activeOverlay.getLabelId() == 32) {
                  GameCanvas.activeOverlay.onItemSelected(169);
               }

               THJava.instance.getCanvas().repaint();
            } else if (count > 0) {
               task.bytesDone += count;
               if (GameCanvas.activeOverlay != null && GameCanvas.activeOverlay.getLabelId() == 32) {
                  ((OptionList)GameCanvas.activeOverlay).setItems(getTaskLabels());
                  THJava.instance.getCanvas().repaint();
               }
            }
         }

         // A saved page is stored as a triple (label, path, null). Saving into a folder other than
         // savePath also adds that folder's other .blt files.
         if (action == 0) {
            PageStore.savedPages.addElement(names[index]);
            PageStore.savedPages.addElement(target);
            PageStore.savedPages.addElement(null);
            PageStore.saveSavedPages();
            if (!path.equals(PageStore.savePath)) {
               addBltFiles(null);
            }

            PageStore.savePath = path;
         } else if (THJava.downloadsEnabled && action == 2 && task != null && ByteCodec.formatSize(task.bytesDone, false).equals(task.totalText)) {
            PageStore.basePath = path;
            if ((GameCanvas.activeOverlay == null || !(GameCanvas.activeOverlay instanceof OptionList))
               && task == tasks.elementAt(tasks.size() - 1)) {
               // Reuses the progress dialog if it is still showing; otherwise a new dialog with
               // the same label is opened.
               if (Dialog2.current != null && Dialog2.current.getLabelId() == 33) {
                  Dialog2.current.setButtons(THJava.openLabel, Strings.get(92));
                  message = ByteText
                     .concat(
                        ByteText.concat(Strings.get(220), new ByteText(" " + name + "\n")),
                        ByteText.concat(Strings.get(247), new ByteText(" = " + task.totalText))
                     );
                  Dialog2.current.setText(message, true);
               } else {
                  message = ByteText
                     .concat(
                        ByteText.concat(Strings.get(220), new ByteText(" " + name + "\n")),
                        ByteText.concat(Strings.get(247), new ByteText(" = " + task.totalText))
                     );
                  Dialog2
                     .showDialog(Strings.get(58), message, THJava.openLabel, Strings.get(92), 0, THJava.currentTab)
                     .setLabel(33);
               }
            }

            // State 3 marks the download finished; openSelected opens only tasks in this state.
            task.state = 3;
            FileTask selectedTask;
            // Auto-open happens only when the download list is showing with this task selected.
            if (THJava.autoOpen
               && GameCanvas.activeOverlay != null
               && GameCanvas.activeOverlay instanceof OptionList
               && ((selectedTask = (FileTask)tasks.elementAt(((OptionList)GameCanvas.activeOverlay).selectedIndex)) != null && selectedTask == task)) {
               openSelected();
            }
         } else if (action == 3) {
            PageStore.basePath = path;
            Dialog2.showMessage(Strings.get(58), Strings.get(312), 1, 0, 0, THJava.currentTab);
         }
      } catch (SecurityException e) {
         // Access refused: the save folder goes back to the root so the next picker starts there.
         PageStore.savePath = "/";
         if (GameCanvas.activeOverlay != null) {
            GameCanvas.activeOverlay.leave();
         }

         Dialog2.showMessage(Strings.get(58), Strings.get(10), 1, 0, 0, THJava.currentTab);
         if (task != null) {
            tasks.removeElement(task);
         }
      } catch (Exception e) {
         // An I/O failure resets the remembered folder for that action, so the next picker starts
         // at the root.
         if (e instanceof IOException) {
            if (action == 0) {
               PageStore.savePath = "/";
            } else if (THJava.downloadsEnabled && action == 2 || action == 3) {
               PageStore.basePath = "/";
            }
         }

         Dialog2.showMessage(Strings.get(58), Strings.get(221), 1, 0, 0, THJava.currentTab);
         if (task != null) {
            tasks.removeElement(task);
         }
      } finally {
         if (action == 0) {
            // The tab's next reply is shown as a page again.
            THJava.saveDownloads = false;
         }

         // A read that failed mid-write leaves the file's stream open until here.
         try {
            if (out != null) {
               out.close();
            }
         } catch (Exception e) {
         }

         try {
            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Sends the stop command on the tab's channel and marks its transfer to save the reply to a file.
    */
   public static void stopTransfer(int index) {
      THJava.saveDownloads = true;
      THJava.send(index, "<ST>\r\n");
      if (HttpTransfer.activeConns[index] != null) {
         HttpTransfer.activeConns[index].saveReply = true;
      }
   }

   /**
    * Record layout: four UTF strings (folderPath, fileName, totalText, url; null is written as
    * ""), then state, kind and bytesDone. loadTasks reads the fields in the same order. Returns
    * null if writing fails.
    */
   private static byte[] serialize(FileTask task) {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeUTF(task.folderPath);
         dos.writeUTF(task.fileName != null ? task.fileName : "");
         dos.writeUTF(task.totalText != null ? task.totalText : "");
         dos.writeUTF(task.url != null ? task.url : "");
         dos.writeByte(task.state);
         dos.writeByte(task.kind);
         dos.writeLong(task.bytesDone);
         dos.close();
         return baos.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Replaces the store with one record per task. Any failure ends the save without a message.
    */
   public static void saveTasks() {
      try {
         // Deleting a store that does not exist throws; that is ignored.
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
      }

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);

         // Records are written from the last task down to the first. The store is deleted first
         // (and after every load), so record ids start again at 1.
         for (int i = tasks.size() - 1; i >= 0; i--) {
            // Example: tasks [A, B, C] are stored as record 1 = C, record 2 = B, record 3 = A.
            byte[] record = serialize((FileTask)tasks.elementAt(i));
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Restores the stored tasks ahead of any already in tasks, then deletes the store, so each save
    * is restored only once. A failure part way keeps the tasks read so far and still deletes the
    * store.
    */
   public static void loadTasks() {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, false);

         for (int i = 1; i <= store.getNumRecords(); i++) {
            byte[] record = store.getRecord(i);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // Building a task here also sets the shared action to 0.
            FileTask task = new FileTask(0, (byte)0, 0);
            task.folderPath = in.readUTF();
            task.fileName = in.readUTF();
            task.totalText = in.readUTF();
            task.url = in.readUTF();
            task.state = in.readByte();
            task.kind = in.readByte();
            task.bytesDone = in.readLong();
            in.close();
            // No thread runs for a restored task: a running one comes back paused, and an empty
            // total means the size was never known.
            if (task.state == 0 || task.state == 2) {
               task.state = 1;
            }

            if (task.totalText.length() == 0) {
               task.totalText = null;
            }

            // The records run from the last task to the first.
            tasks.insertElementAt(task, 0);
         }

         store.closeRecordStore();
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception e1) {
         }
      }
   }

   /**
    * Fetches url with a Range request starting at bytesDone and hands the body to writeFile as
    * action 2 with this task. It does nothing unless downloads are enabled.
    */
   private void downloadUrl() {
      if (THJava.downloadsEnabled) {
         HttpConnection connection = null;
         try {
            if (this.url == null) {
               this.url = PageLoader.downloadUrl;
            }

            connection = (HttpConnection)Connector.open(AppConfig.rewriteUrl(this.url));
            // Example: with 2048 bytes already written the header is "bytes=2048-".
            connection.setRequestProperty("Range", "bytes=" + this.bytesDone + "-");
            connection.setRequestProperty("User-Agent", Strings.get(105).toString());
            // Headers are captured only on a task's first run.
            if (this.headers == null
               && PageLoader.downloadHeaders != null
               && this.state == 0) {
               this.headers = PageLoader.downloadHeaders;
            }

            int idx;
            if (this.headers != null) {
               String remaining = this.headers;
               // Clearing the shared headers keeps the next download from sending them.
               PageLoader.downloadHeaders = null;

               // one "Name: value" header per CRLF-terminated line
               while (remaining.length() > 0 && (idx = remaining.indexOf("\r\n")) != -1) {
                  String line = remaining.substring(0, idx);
                  remaining = remaining.substring(idx + 2);
                  int colon;
                  if ((colon = line.indexOf(58)) != -1) {
                     connection.setRequestProperty(
                        line.substring(0, colon), line.substring(colon + 2)
                     );
                     AppConfig.addHeaders(connection);
                  }
               }
            }

            // Only a new download takes its name from Content-Disposition. 'attachment;
            // filename="a.zip"' leaves '"a.zip"', and sanitizeName turns the quotes into spaces
            // and trims them.
            if (this.state != 2) {
               this.fileName = connection.getHeaderField("content-disposition");
               if (this.fileName != null) {
                  idx = this.fileName.indexOf("filename=");
                  if (idx != -1) {
                     this.fileName = this.fileName.substring(idx + 9);
                  } else {
                     this.fileName = null;
                  }
               }
            }

            int responseCode;
            // Any other status writes nothing.
            if ((responseCode = connection.getResponseCode()) == 200 || responseCode == 206) {
               // A server that ignores the Range header sends the whole file: it is written from the start.
               if (responseCode == 200) {
                  this.bytesDone = 0L;
               }

               InputStream in = connection.openInputStream();
               if (this.state != 2) {
                  this.fileName = sanitizeName(this.fileName);
               }

               // A resume points the shared path at the task's own folder; a new download records
               // the current path as its folder.
               if (this.state == 2) {
                  path = this.folderPath;
               } else {
                  this.folderPath = path;
               }

               // getLength is -1 when the server sends no length; writeFile then copies until the
               // stream ends.
               writeFile(
                  (byte)2,
                  in,
                  path + this.fileName,
                  connection.getLength(),
                  null,
                  this,
                  this.index,
                  false
               );
               if (in != null) {
                  in.close();
               }

               if (connection != null) {
                  connection.close();
               }
            }

            // Clears bit value 2 of viewportFlags (-3 is ~2) whether or not the download succeeded.
            GameCanvas.viewportFlags &= -3;
         } catch (Exception e) {
            GameCanvas.viewportFlags &= -3;
         } finally {
            // Another status or a failure before the write leaves the connection open until here.
            try {
               if (connection != null) {
                  connection.close();
               }
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Decodes %XX escapes: "a%20b" gives "a b". Invalid hex keeps both characters and drops the '%'
    * ("%zz" gives "zz"), and a '%' within the last two characters is dropped ("a%4" gives "a4").
    */
   private static String urlDecode(String text) {
      StringBuffer buffer = new StringBuffer();
      int length = text.length();

      for (int i = 0; i < length; i++) {
         char c;
         if ((c = text.charAt(i)) == '%' && i + 2 < length) {
            try {
               buffer.append((char)Integer.parseInt(text.substring(i + 1, i + 3), 16));
            } catch (NumberFormatException e) {
               buffer.append(text.charAt(i + 1));
               buffer.append(text.charAt(i + 2));
            }

            i += 2;
         } else if (c != '%') {
            buffer.append(c);
         }
      }

      return buffer.toString();
   }

   /**
    * Adds each .blt file in path that is not already listed, matching its full path against the
    * second element of every triple, and saves after each addition. It opens and closes its own
    * connection only when given null.
    */
   private static void addBltFiles(FileConnection folderConnection) {
      boolean openedLocal = false;
      try {
         if (folderConnection == null) {
            openedLocal = true;
            folderConnection = (FileConnection)Connector.open("file://" + path);
         }
         // Counted before the loop, so files added in this pass are not compared against.
         int savedCount = PageStore.savedPages.size() / 3;
         String basePath = path;
         Enumeration bltFiles = folderConnection.list("*.blt", false);
         if (bltFiles != null) {
            while (bltFiles.hasMoreElements()) {
               String fileName = (String)bltFiles.nextElement();
               boolean isNew = true;
               String fullPath = basePath + fileName;
               for (int j = 0; j < savedCount; j++) {
                  if (fullPath.equals(PageStore.savedPages.elementAt(j * 3 + 1))) {
                     isNew = false;
                     break;
                  }
               }
               if (isNew) {
                  PageStore.savedPages.addElement(fileName);
                  PageStore.savedPages.addElement(fullPath);
                  PageStore.savedPages.addElement(null);
                  PageStore.saveSavedPages();
               }
               basePath = path;
            }
         }
      } catch (Exception ex) {
      } finally {
         if (openedLocal) {
            try {
               if (folderConnection != null) {
                  folderConnection.close();
               }
            } catch (Exception ex) {
            }
         }
      }
   }

   /**
    * Acts on entries[selected]. ".." moves up one folder, the Strings.get(1) row keeps path as it
    * is, and any other entry row is appended to path; each case starts a new listing.
    */
   public static void navigate(int index) {
      String entry;
      if ((entry = (String)entries.elementAt(selected)).equals(Strings.get(1).toString())) {
         entry = "";
      }

      if (entry.equals("..")) {
         int slash;
         // Searching from length-2 skips the trailing '/': "/E:/dir/" gives "/E:/", and "/E:/"
         // gives "/".
         if ((slash = path.lastIndexOf(47, path.length() - 2)) != -1) {
            path = path.substring(0, slash + 1);
         } else {
            path = "/";
         }

         startTask(action, index);
      } else if (selected < entryCount) {
         // at the top level entries hold (label, folder) pairs
         if (path.equals("/")) {
            // Row i maps to element 2i+1, the folder half of its pair; row 1 reads element 3.
            entry = (String)entries.elementAt((selected << 1) + 1);
         }

         path = path + entry;
         startTask(action, index);
      }
   }

   /**
    * "/" lists the storage roots, a path ending in '/' lists that folder, and any other path is a
    * file, which is opened.
    */
   private synchronized void refreshListing() {
      Enumeration list = null;

      try {
         if (path.equals("/")) {
            buildListing(FileSystemRegistry.listRoots(), true);
            return;
         }

         if (path.endsWith("/")) {
            connection = (FileConnection)Connector.open("file://" + path);
            if (connection != null) {
               list = connection.list();
            }

            buildListing(list, false);
            return;
         }

         openFile();
      } catch (SecurityException e) {
         Dialog2.showMessage(Strings.get(58), Strings.get(10), 1, 0, 0, THJava.currentTab);
      } catch (Exception e) {
         if (e instanceof IOException) {
            // An I/O error sends the save folder back to the root.
            PageStore.savePath = "/";
         }
      }
   }

   /**
    * Does nothing for a null listing. Otherwise it rebuilds entries and shows the list that
    * belongs to the action.
    */
   private void buildListing(Enumeration listing, boolean roots) {
      if (listing != null) {
         entries.removeAllElements();
         entryCount = 0;
         selected = 0;
         String name;
         if (!roots) {
            // Actions 0, 2 and 3 start with three fixed rows: a heading with path, "..", and the
            // Strings.get(1) row. Actions 1 and 4 start with ".." only.
            if (action != 1 && action != 4) {
               if (action == 0 || action == 2 || action == 3) {
                  entries.addElement(Strings.get(2) + path);
                  ++entryCount;
                  entries.addElement("..");
                  ++entryCount;
                  entries.addElement(Strings.get(1).toString());
                  ++entryCount;
               }
            } else {
               entries.addElement("..");
               ++entryCount;
            }

            while (listing.hasMoreElements()) {
               name = (String)listing.nextElement();
               // Action 1 lists every entry, action 4 lists folders and names containing ".bff",
               // and the other actions list folders only.
               if (action == 1
                  || action == 4 && name.indexOf(".bff") != -1
                  || name.endsWith("/")) {
                  entries.insertElementAt(name, entryCount);
                  ++entryCount;
               }
            }
         } else {
            String[] dirs = new String[]{"photos", "graphics", "videos", "music", "tones"};

            String label;
            for (int i = 0; i < dirs.length; i++) {
               if ((name = System.getProperty("fileconn.dir." + dirs[i])) != null && name.startsWith("file:///")) {
                  // With no name property, or a one-character name, the label comes from the
                  // folder itself.
                  if ((label = System.getProperty("fileconn.dir." + dirs[i] + ".name")) == null || label.length() == 1) {
                     label = name.substring(8);
                  }

                  int slash;
                  // Keeps the last segment: "C:/Data/Images/" becomes "Images/".
                  if ((slash = label.lastIndexOf(47, label.length() - 2)) >= 0) {
                     label = label.substring(slash + 1);
                  }

                  String dir = name.substring(8);
                  entries.addElement(label);
                  entries.addElement(dir);
                  ++entryCount;
               }
            }

            // The names are separated by ';' and used one per root. Once no ';' is left, the last
            // name is used for every remaining root.
            label = System.getProperty("fileconn.dir.roots.names");

            while (listing.hasMoreElements()) {
               String root;
               String rootLabel = root = (String)listing.nextElement();
               if (label != null && label.length() > 0) {
                  int separator;
                  if ((separator = label.indexOf(59)) != -1) {
                     rootLabel = label.substring(0, separator);
                     label = label.substring(separator + 1);
                  } else {
                     rootLabel = label;
                  }
               }

               entries.addElement(rootLabel);
               entries.addElement(root);
               ++entryCount;
            }
         }

         int size = entries.size();
         // At the top level only the labels, the even elements, are shown: 6 elements give 3 rows
         // from elements 0, 2 and 4.
         ByteText[] items = new ByteText[roots ? size >> 1 : size];

         for (int i = 0; i < size; i++) {
            if (!roots || (i & 1) == 0) {
               if (entries.elementAt(i) instanceof String) {
                  items[roots ? i >> 1 : i] = new ByteText((String)entries.elementAt(i));
               } else {
                  items[roots ? i >> 1 : i] = (ByteText)entries.elementAt(i);
               }
            }
         }

         // Each action opens its own list id; action 4 reuses id 22 with a different title.
         if (action == 0) {
            new OptionList(items, Strings.get(4), selected, 20, index).onShow();
         } else if (action == 1) {
            new OptionList(items, Strings.get(61), selected, 22, index).onShow();
         } else if (THJava.downloadsEnabled && action == 2) {
            new OptionList(items, Strings.get(218), selected, 29, index).onShow();
         } else if (action == 3) {
            new OptionList(items, Strings.get(310), selected, 40, index).onShow();
         } else if (action == 4) {
            new OptionList(items, Strings.get(311), selected, 22, index).onShow();
         }
      }
   }

   /**
    * Opens the file at path for the current action: a saved page (0) is loaded into tab index, a
    * file (1) is sent by an HttpTransfer thread, and favorites (4) are imported.
    */
   private void openFile() {
      try {
         DataInputStream in;
         connection = (FileConnection)Connector.open("file://" + path);
         if (connection.exists()) {
            in = connection.openDataInputStream();
            switch (action) {
               case 0:
                  PageLoader.eventTime = HttpTransfer.touch(index);
                  // Bit 8 of the tab state is set while the page loads and is cleared in the
                  // finally block.
                  TabManager.tabStates[index] |= 8;

                  try {
                     TabManager.tabKinds[index] = PropertyStore.zoom;
                     TabManager.tabLabels[index] = path;
                     int mode = 0;
                     byte first = (byte)in.read();
                     int headerLength = 1;
                     // old files start with the format byte, newer ones with a file version
                     if (first < 20) {
                        version = 0;
                        PropertyStore.zoom = first;
                     } else {
                        version = first;
                        PropertyStore.zoom = (byte)in.read();
                        headerLength = 2;
                        if (first > 23) {
                           mode = in.read();
                           headerLength = 3;
                        }
                     }

                     PageLoader.reinitFonts();
                     THJava.tabBar = new TabBar(THJava.instance.getCanvas().viewWidth);
                     GameCanvas.edgeOffset = TabBar.barHeight - (-THJava.instance.getCanvas().pageOffsetY + THJava.instance.getCanvas().scrollY - THJava.instance.getCanvas().anchorY);
                     ProgressBar.labelWidths[index] = 0;
                     TabManager.tabStates[index] |= 0x2000;
                     // The page body is the file size minus the header length.
                     HttpTransfer.loadPage(
                        in, connection.fileSize() - headerLength, index, mode == 1
                     );
                     if (THJava.keepFileSize) {
                        PageLoader.currentPage.savedSize = connection.fileSize() - 1L;
                     }
                  } catch (Exception e) {
                     return;
                  } finally {
                     TabManager.tabStates[index] &= ~8;
                  }

                  return;
               case 1: {
                  long fileSize = connection.fileSize();
                  // Cutting at the last '/' keeps the slash, so "/E:/a.txt" gives "/a.txt".
                  String name = path.substring(path.lastIndexOf(47));

                  try {
                     view.textData = Codec.encode(name);
                     view.textWidth = PageLoader.pageFont.stringWidth(view.textData);
                     view.onUpdate();
                  } catch (Exception e) {
                  }

                  StringBuffer buffer = new StringBuffer().append(PageLoader.buildXyTag());
                  TextButton current = view;
                  String focusTag;
                  if (current.owner == null) {
                     focusTag = "";
                  } else {
                     // The focus tag gives the button's center relative to its owner, with the tab
                     // bar height taken off.
                     int focusY = current.owner.top - (current.owner.tabMode == 0 ? 0 : TabBar.barHeight);
                     focusTag = "<mc," + (((current.left + current.right) >> 1) - current.owner.left) + ","
                        + (((current.top + current.bottom) >> 1) - TabBar.barHeight - focusY) + ","
                        + current.owner.left + "," + focusY + "," + current.owner.id + ">\r\n";
                  }

                  String header = buffer.append(focusTag).append("<FN ").toString()
                     + name.length()
                     + " "
                     + name
                     + ">\r\n";
                  header = header + "<FD " + fileSize + " ";
                  byte[] headerBytes = new byte[header.getBytes().length];
                  System.arraycopy(header.getBytes(), 0, headerBytes, 0, headerBytes.length);
                  HttpTransfer transfer = new HttpTransfer(in, headerBytes, fileSize);
                  // Puts index in both the high and the low 16 bits: index 3 gives 0x00030003.
                  transfer.connId = index << 16 & -65536 | index;
                  HttpTransfer.activeConns[index] = transfer;
                  transfer.keepPayload = true;
                  // The transfer thread reads from in.
                  new Thread(transfer).start();
                  return;
               }
               case 4: {
                  byte[] magic = new byte[4];
                  in.read(magic);
                  // "%bff"
                  if (magic[0] == 37
                     && magic[1] == 98
                     && magic[2] == 102
                     && magic[3] == 102) {
                     InputReader reader = new InputReader(in);
                     // The length given is the whole file, including the four marker bytes already
                     // read.
                     reader.length = connection.fileSize();
                     HttpTransfer.readFavorites(reader);
                     BookmarkListScreen.reload();
                     Dialog2.showMessage(Strings.get(58), Strings.get(313), 1, 0, 0, THJava.currentTab);
                     return;
                  }

                  Dialog2.showMessage(Strings.get(58), Strings.get(316), 1, 0, 0, THJava.currentTab);
                  break;
               }
               default:
                  break;
            }

            return;
         } else {
            // A missing saved page is removed from the list unless the tab has bit 0x2000 set,
            // which a page load through this method sets.
            if (action == 0 && (TabManager.tabStates[index] & 0x2000) == 0) {
               PageStore.savedPages.removeElementAt(selected * 3);
               PageStore.savedPages.removeElementAt(selected * 3);
               PageStore.savedPages.removeElementAt(selected * 3);
               PageStore.saveSavedPages();
            }

            Dialog2.showMessage(Strings.get(58), Strings.get(9), 1, 0, 0, index);
            return;
         }
      } catch (SecurityException e) {
         Dialog2.showMessage(Strings.get(58), Strings.get(10), 1, 0, 0, THJava.currentTab);
      } catch (Exception e) {
      }
   }

   /**
    * Free and total space of the root that holds the download folder (the first root while the
    * folder is "/"), e.g. "1.2 MB / 4 MB"; "" when it cannot be read.
    */
   static String storageInfo() {
      FileConnection root = null;

      try {
         String base = PageStore.basePath;
         if (base.equals("/")) {
            // With no folder chosen, the first storage root is used.
            base = "/" + (String)FileSystemRegistry.listRoots().nextElement();
         }

         // Keeps everything up to the second '/': "/E:/dl/" gives "/E:/".
         root = (FileConnection)Connector.open("file://" + base.substring(0, base.indexOf(47, 1) + 1));
         return ByteCodec.formatSize(root.availableSize(), true) + " / " + ByteCodec.formatSize(root.totalSize(), true);
      } catch (Exception e) {
         return "";
      } finally {
         try {
            if (root != null) {
               root.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Opens the finished download picked in the downloads list, or the newest one, through the
    * platform (the handset's viewer for its type).
    */
   static void openSelected() {
      try {
         FileTask task = (FileTask)tasks.elementAt(
            GameCanvas.activeOverlay instanceof OptionList && GameCanvas.activeOverlay.getLabelId() == 32
               ? ((OptionList)GameCanvas.activeOverlay).selectedIndex
               : tasks.size() - 1
         );
         // Only finished downloads (state 3) are opened.
         if (task.state == 3) {
            THJava.instance.platformRequest("file://" + task.folderPath + task.fileName);
         }
      } catch (Exception e) {
      }
   }

   /**
    * One row per task in tasks order, "name\ndone/total", with the total left out while it is
    * unknown. Row numbers equal task indexes.
    */
   static String[] getTaskLabels() {
      String[] labels = new String[tasks.size()];

      for (int i = 0; i < labels.length; i++) {
         FileTask task = (FileTask)tasks.elementAt(i);
         labels[i] = task.fileName + "\n" + ByteCodec.formatSize(task.bytesDone, false);
         if (task.totalText != null) {
            labels[i] = labels[i] + "/" + task.totalText;
         }
      }

      return labels;
   }

   static String sanitizeName(String name) {
      int query;
      // no name from the server: take the last part of the URL without its query
      if ((name == null || name.length() == 0)
         && (query = (name = PageLoader.downloadUrl.substring(PageLoader.downloadUrl.lastIndexOf(47) + 1)).indexOf(63)) != -1) {
         name = name.substring(0, query);
      }

      String cleaned;
      if (name != null && name.length() != 0) {
         cleaned = name.replace('"', ' ').trim();
      } else {
         cleaned = "default";
      }

      // keep the name inside the chosen folder
      return urlDecode(cleaned).replace('/', '_');
   }

   /**
    * table[0] holds the keys and table[1] the values at the same indexes. The output is a short
    * count, then for each entry a short length and the key bytes, then a short length and the
    * value bytes (length 0 for null). A null table writes only the count 0. Returns null if
    * writing fails.
    */
   static byte[] encodeTable(byte[][][] table) {
      byte[] result = null;

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
         DataOutputStream dos = new DataOutputStream(baos);
         if (table == null) {
            dos.writeShort(0);
         } else {
            dos.writeShort(table[0].length);

            for (int i = 0; i < table[0].length; i++) {
               dos.writeShort(table[0][i].length);
               dos.write(table[0][i]);
               if (table[1][i] != null) {
                  dos.writeShort(table[1][i].length);
                  dos.write(table[1][i]);
               } else {
                  dos.writeShort(0);
               }
            }
         }

         dos.flush();
         result = baos.toByteArray();
         dos.close();
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Reads encodeTable's format. Data of 8 bytes or fewer, a count of 0 or less, or a read failure
    * gives null. A stored value length of 0 comes back as null, so an empty value and a null value
    * read back the same.
    */
   static byte[][][] decodeTable(byte[] data) {
      if (data != null && data.length <= 8) {
         return null;
      } else {
         byte[][][] table = null;

         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short count;
            if ((count = in.readShort()) > 0) {
               table = new byte[2][count][];

               for (int i = 0; i < count; i++) {
                  short length = in.readShort();
                  table[0][i] = new byte[length];
                  in.read(table[0][i]);
                  if ((length = in.readShort()) > 0) {
                     table[1][i] = new byte[length];
                     in.read(table[1][i]);
                  } else {
                     table[1][i] = null;
                  }
               }
            }

            in.close();
         } catch (Exception e) {
         }

         return table;
      }
   }

   /**
    * Resets the shared state: root path, empty lists, one title slot per tab, and the record store
    * name used by saveTasks and loadTasks.
    */
   public static void initStatics() {
      pendingName = null;
      action = 0;
      entries = new Vector();
      entryCount = 0;
      selected = 0;
      path = "/";
      names = new String[THJava.maxTabs];
      listed = false;
      version = 0;
      tasks = new Vector();
      storeName = "dnld_store";
   }
}
