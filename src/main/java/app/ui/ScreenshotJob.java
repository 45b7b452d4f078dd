package app.ui;

import javax.microedition.lcdui.Image;

/**
 * One screenshot to write: the image, the folder it goes to (ending in "/"), the file name
 * (base name, "-n" when taken, extension: .png for format 1, else .jpg), the encoding format,
 * the canvas that reports the outcome, and whether a failed file is deleted.
 */
final class ScreenshotJob {
    final GameCanvas listener;
    final String folder;
    final Image image;
    final int format;
    final boolean deleteOnFail;
    final String baseName;
    final String extension;
    String fileName;

    ScreenshotJob(GameCanvas listener, String folder, Image image, int format, boolean deleteOnFail) {
        this.listener = listener;
        this.folder = folder;
        this.image = image;
        this.format = format;
        this.deleteOnFail = deleteOnFail;
        this.baseName = "screenshot";
        this.extension = format == 1 ? ".png" : ".jpg";
        this.fileName = baseName + extension;
    }
}
