/*
 * Holds a cached picture, either as a decoded Image or as raw bytes under a lookup key, with its
 * size.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class CachedImage {
    Image image;
    byte[] data;
    long key;
    boolean dirty = false;
    short width;
    short height;

    CachedImage(Image image) {
        this.image = image;
        // Key 0 makes Surface.findImage stop searching at this entry.
        key = 0L;
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    CachedImage(byte[] data, long key, short width, short height) {
        this.data = data;
        this.key = key;
        this.width = width;
        this.height = height;
    }
}
