package app.ui;

/**
 * Field holder: key starts null, and kind, state and flags start at zero.
 */
public final class Settings {
    String key = null;
    byte kind = 0;
    byte state = 0;
    byte flags = 0;

    Settings() {
    }
}
