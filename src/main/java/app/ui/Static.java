package app.ui;

/**
 * Registry of the classes that have run their static set-up, by class id.
 */
public final class Static {
    /** Set-up count by class id. */
    static final byte[] loaded = new byte[64];

    /** Records that the class with this id has run its static set-up. */
    static void regClass(int id) {
        loaded[id]++;
    }
}
