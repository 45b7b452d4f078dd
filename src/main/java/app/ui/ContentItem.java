package app.ui;

/**
 * One record of History, Favorites or the status bar: titles and address, kind and status, the
 * images and data that go with it, and when it was stored.
 */
public final class ContentItem {
    String title;
    String url;
    String extra;
    String label;
    byte kind;
    byte status;
    byte[][][] images;
    byte[] data;
    long timestamp;
    int flags;
    /** Service id and icon path of a server menu entry (MenuStore, ListItem). */
    int sid;
    String imagePath;
}
