package app.ui;

import javax.microedition.lcdui.Image;

/** Writes a screenshot on its own thread, so the canvas goes on at once. */
final class ScreenshotThread extends Thread {
    private final ScreenshotJob job;

    ScreenshotThread(GameCanvas canvas, String folder, Image image, int format, boolean deleteOnFail) {
        job = new ScreenshotJob(canvas, folder, image, format, deleteOnFail);
    }

    public void run() {
        job.listener.writeScreenshot(job);
    }
}
