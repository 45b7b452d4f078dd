package app.ui;

/**
 * The popup list open over a text field, if any, and its kind (4 and 5 are choice lists whose
 * item is taken with fire).
 */
public final class PopupMenu
{
    /** The open popup list, or null. */
    static OptionList active;
    static int type;
}
