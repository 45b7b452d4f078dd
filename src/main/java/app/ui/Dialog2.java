package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message or confirm box over the page: a title, wrapped text and up to two soft-key buttons.
 * The buttons run their actions through THJava.runAction; the dialog closes first.
 */
public final class Dialog2 extends Screen
{
    /** The dialog shown on top; a dialog opened over another keeps it as parent. */
    static Dialog2 current;

    /** Right button label set after show (type 3 boxes); it replaces the default right label. */
    ByteText secondaryLabel;

    private ByteText title;
    private ByteText text;
    private ByteText leftLabel;
    private ByteText rightLabel;
    private int leftAction;
    private int rightAction;
    private int tab;
    private int labelId = -1;
    /** Wrapped text lines and the first one shown. */
    private Vector lines;
    private int firstLine;

    private Dialog2(ByteText title, ByteText text, ByteText leftLabel, int leftAction, ByteText rightLabel, int rightAction, int tab)
    {
        this.title = title;
        this.text = text;
        this.leftLabel = leftLabel;
        this.leftAction = leftAction;
        this.rightLabel = rightLabel;
        this.rightAction = rightAction;
        this.tab = tab;
    }

    /**
     * Type 1 (message) and 2 (error) show one button, OK, that runs action. Type 3 asks: OK runs
     * action, the right button (Cancel, or secondaryLabel) runs action2.
     */
    static Dialog2 show(ByteText title, ByteText text, int type, int action, int action2, int tab)
    {
        if (type == 3)
        {
            return show(title, text, Strings.get(48), action, Strings.get(20), action2, tab);
        }
        return show(title, text, Strings.get(48), action, THJava.emptyLabel, action2, tab);
    }

    /** A box with a left button running leftAction and a right one running rightAction. */
    static Dialog2 show(ByteText title, ByteText text, ByteText left, int leftAction, ByteText right, int rightAction, int tab)
    {
        Dialog2 dialog = new Dialog2(title, text, left, leftAction, right, rightAction, tab);
        dialog.open();
        return dialog;
    }

    static Dialog2 showMessage(ByteText title, ByteText text, int type, int action, int action2, int tab)
    {
        return show(title, text, type, action, action2, tab);
    }

    static Dialog2 showConfirm(ByteText title, ByteText text, ByteText left, int leftAction, ByteText right, int rightAction, int tab)
    {
        return show(title, text, left, leftAction, right, rightAction, tab);
    }

    static Dialog2 showChoice(ByteText title, ByteText text, ByteText left, int leftAction, ByteText right, int rightAction, int tab)
    {
        return show(title, text, left, leftAction, right, rightAction, tab);
    }

    /**
     * The download box: the left button runs action, the right one only closes. A left button
     * showing THJava.openLabel opens the finished download (action 33).
     */
    static Dialog2 showDialog(ByteText title, ByteText text, ByteText left, ByteText right, int action, int tab)
    {
        return show(title, text, left, left == THJava.openLabel ? 33 : action, right, 0, tab);
    }

    /** Tags the box, e.g. 33 for the download progress box. */
    final void setLabel(int id)
    {
        labelId = id;
    }

    final int getLabelId()
    {
        return labelId;
    }

    /** Action of the left button. */
    final int getId()
    {
        return leftAction;
    }

    /** New text; with refresh the buttons are put on the bar again. */
    final void setText(ByteText text, boolean refresh)
    {
        this.text = text;
        lines = null;
        if (refresh)
        {
            applyKeys();
        }
        THJava.instance.getCanvas().repaint();
    }

    /** New buttons for the finished download: the left one opens it, the right one closes. */
    final void setButtons(ByteText left, ByteText right)
    {
        leftLabel = left;
        rightLabel = right;
        leftAction = left == THJava.openLabel ? 33 : 0;
        rightAction = 0;
    }

    private void open()
    {
        enter();
        applyKeys();
        THJava.setOverlay(true);
        GameCanvas.activeOverlay = this;
        current = this;
        THJava.instance.getCanvas().repaint();
    }

    /** The bar shows this box's buttons; set with no overlay active so they reach the bar. */
    private void applyKeys()
    {
        Screen shown = GameCanvas.activeOverlay;
        GameCanvas.activeOverlay = null;
        SoftKeyBar.instance.setSoftKey(leftLabel, leftAction, 0);
        SoftKeyBar.instance.setSoftKey(rightLabel, rightAction, 1);
        GameCanvas.activeOverlay = shown;
    }

    boolean handleKey(int keyCode, boolean isDown)
    {
        int key = translateKey(keyCode);
        if (key == 1 || key == 50)
        {
            if (firstLine > 0)
            {
                firstLine--;
            }
        }
        else if (key == 6 || key == 56)
        {
            if (lines != null && firstLine < lines.size() - 1)
            {
                firstLine++;
            }
        }
        else if (key == 8)
        {
            // runAction closes the box before the action runs.
            THJava.instance.runAction(tab, leftAction);
            return true;
        }
        THJava.instance.getCanvas().repaint();
        return true;
    }

    void paint(Graphics g)
    {
        if (secondaryLabel != null && rightLabel != secondaryLabel)
        {
            rightLabel = secondaryLabel;
            applyKeys();
        }
        Font font = SoftKeyBar.smallFont;
        int screenWidth = THJava.instance.getCanvas().viewWidth();
        int width = screenWidth - 20;
        // The download's thread may set new text (lines null) while the box is drawn.
        Vector lines = this.lines;
        if (lines == null)
        {
            lines = this.lines = wrap(text.toString(), width - 8, font);
        }
        int lineHeight = font.getHeight();
        int titleHeight = SoftKeyBar.mainFont.getHeight() + 4;
        int maxRows = (SoftKeyBar.barBaseY - 20 - titleHeight - 8) / lineHeight;
        int rows = Math.min(lines.size() - firstLine, Math.max(maxRows, 1));
        int height = titleHeight + rows * lineHeight + 8;
        int x = 10;
        int y = Math.max((SoftKeyBar.barBaseY - height) >> 1, 0);
        setBounds(x, y, width, height);
        g.setColor(9418123);
        g.fillRect(x + 3, y + 3, width, height);
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        ByteCodec.fillGradient(g, x, y, width, titleHeight, 625856, 3564130, 0, 0, 0);
        g.setColor(16777215);
        g.setFont(SoftKeyBar.mainFont);
        title.draw(g, x + 4, y + 2, null, 20);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setFont(font);
        int lineY = y + titleHeight + 4;
        for (int i = firstLine; i < firstLine + rows; i++)
        {
            g.drawString((String) lines.elementAt(i), x + 4, lineY, 20);
            lineY += lineHeight;
        }
    }

    /** Breaks text at newlines and, between words, where a line gets wider than width. */
    private static Vector wrap(String text, int width, Font font)
    {
        Vector result = new Vector();
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = text.substring(start, end);
            while (font.stringWidth(line) > width)
            {
                int cut = line.length() - 1;
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width)
                {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                if (space > 0)
                {
                    cut = space;
                }
                if (cut <= 0)
                {
                    cut = 1;
                }
                result.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            result.addElement(line);
            start = end + 1;
        }
        return result;
    }
}
