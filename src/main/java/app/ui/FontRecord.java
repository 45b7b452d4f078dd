package app.ui;

/**
 * One loaded font of FontLoader: the kind byte its data starts with.
 */
public final class FontRecord {
    byte kind;
}
