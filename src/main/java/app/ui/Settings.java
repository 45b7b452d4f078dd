package app.ui;

/**
 * One language-pack (lpk) or prompt (dprompts) entry: kind, id (mode), name or address, and group
 * (level).
 */
public final class Settings {
    String name = null;
    byte kind = 0;
    byte mode = 0;
    byte level = 0;

    Settings() {
    }
}
