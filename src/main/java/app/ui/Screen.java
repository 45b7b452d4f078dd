/*
 * Base class for overlay screens that fill the canvas view. enter must run before leave: it
 * records the previously active overlay as parent and saves the soft-key items and actions, and
 * leave restores those keys and returns control to parent or ends overlay mode. For dialogs, leave
 * also steps Dialog2.current back along the chain of parent dialogs. translateKey turns raw key
 * codes into the values the screens handle, and subclasses override the empty paint and input
 * hooks.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class Screen extends Widget2
{
    /**
     * The overlay that was active when enter ran; leave returns to it, or ends overlay mode when
     * it is null.
     */
    Screen parent;

    int savedLeftAction;

    int savedRightAction;

    /**
     * Soft-key items captured by enter; leave restores a key only when its item is non-null.
     */
    ByteText leftItem;

    ByteText rightItem;

    int scrollPos;

    public int scrollX;

    public int scrollY;

    public boolean dirty;

    Screen()
    {
        parent = null;
        savedLeftAction = 0;
        savedRightAction = 0;
        leftItem = null;
        rightItem = null;
        scrollPos = 0;
        scrollX = 0;
        scrollY = 0;
        dirty = false;

        // Each screen starts out covering the canvas view area.
        setBounds(0, 0, THJava.instance.getCanvas().viewWidth(), THJava.instance.getCanvas().viewHeight());
    }

    void paint(Graphics g)
    {
    }

    /**
     * Example: on a non-native device 53 ('5') stays 53 and an arrow key becomes its game action;
     * a mapping that gives 0 or throws falls back to the raw code, and Enter or select become 8
     * when enterIsFire or selectIsFire is set.
     */
    static int translateKey(int keyCode)
    {
        int translated = 0;
        try
        {
            if (THJava.nativePlatform)
            {
                // On the native platform -8 maps straight to 8; other codes go through mapKey,
                // then mapKeyNoSound.
                if (keyCode == -8)
                {
                    translated = 8;
                }
                else
                {
                    translated = GameCanvas.mapKeyNoSound(THJava.instance.getCanvas().mapKey(keyCode));
                }
            }
            else if ((keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35)
            {
                // Digit, '*' and '#' codes skip getGameAction, so they keep their raw values.
                translated = THJava.instance.getCanvas().getGameAction(keyCode);
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        // 0 means no mapping, which includes getGameAction throwing for an unknown code.
        if (translated == 0)
        {
            translated = keyCode;
        }
        if (THJava.enterIsFire && !THJava.nativePlatform)
        {
            if (keyCode == 10 || keyCode == 13)
            {
                translated = 8;
            }
        }
        if (THJava.selectIsFire && keyCode == -5)
        {
            translated = 8;
        }
        return translated;
    }

    int getLabelId()
    {
        return -1;
    }

    boolean handleKey(int keyCode, boolean isDown)
    {
        return false;
    }

    void onItemSelected(int action)
    {
    }

    boolean handlePointer(int x, int y)
    {
        return false;
    }

    void resetScroll(int x, int y)
    {
        scrollX = 0;
    }

    void leave()
    {
        try
        {
            // Cleared first, so no overlay is active while soft keys and dialogs are restored.
            GameCanvas.activeOverlay = null;
            if (this instanceof Dialog2)
            {
                // Closing a dialog makes its parent current when that parent is a dialog, and
                // clears current otherwise.
                if (Dialog2.current.parent instanceof Dialog2)
                {
                    Dialog2.current = (Dialog2) Dialog2.current.parent;
                }
                else
                {
                    Dialog2.current = null;
                }
            }
            if (leftItem != null)
            {
                // savedLeftAction and savedRightAction hold the soft-key actions saved in enter.
                SoftKeyBar.instance.setSoftKey(leftItem, savedLeftAction, 0);
            }
            if (rightItem != null)
            {
                SoftKeyBar.instance.setSoftKey(rightItem, savedRightAction, 1);
            }
            // A null parent means this was the first overlay, so overlay mode ends.
            if (parent == null)
            {
                THJava.endOverlay();
            }
            else
            {
                GameCanvas.activeOverlay = parent;
            }
            if (THJava.nativePlatform || THJava.selectIsFire)
            {
                THJava.instance.getCanvas().refreshCommands();
            }
            THJava.instance.getCanvas().repaint();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Records the previous overlay and the current soft-key items and actions that leave restores;
     * activeOverlay is left null here.
     */
    final void enter()
    {
        THJava.beginOverlay();
        parent = GameCanvas.activeOverlay;
        GameCanvas.activeOverlay = null;
        leftItem = SoftKeyBar.instance.leftItem;
        rightItem = SoftKeyBar.instance.rightItem;
        savedLeftAction = SoftKeyBar.instance.getAction(0);
        savedRightAction = SoftKeyBar.instance.getAction(1);
    }

    void onShow()
    {
    }

    void onHide()
    {
    }
}
