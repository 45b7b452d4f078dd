package app.ui;

/**
 * One language-pack (lpk) or prompt (dprompts) entry: kind, language id, name or address, and
 * group.
 */
public final class Settings {
    String name = null;
    byte kind = 0;
    byte id = 0;
    byte group = 0;

    Settings() {
    }
}
