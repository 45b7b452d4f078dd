package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A form that takes the whole screen for one tab (kind 7: the text-message composer). While it
 * is open it is Dialog.current; its ticker repaints it and its title shows in the tab bar.
 */
public final class Dialog extends Widget2 implements CommandListener
{
    /** The open form, or null. */
    static Dialog current;
    /** Caret step count kept by the canvas in input mode 9. */
    static int selection;
    /** 0 while the form is idle. */
    static int state;
    /** Page commands held back while a send is queued. */
    static String pendingCommands = "";

    /** Repaint thread (TickerThread mode 7); the canvas starts and stops it. */
    TickerThread ticker;
    /** A key is waiting for the form. */
    boolean pending;
    /** The form needs painting. */
    boolean dirty;
    /** The canvas size changed while the form was open. */
    boolean resized;
    /** Shown in the tab bar. */
    ByteText title;
    /** Number the message goes to (kind 7). */
    String recipient;

    private int kind;
    private TextBox box;
    private Command send;
    private Command back;

    Dialog(int kind)
    {
        this.kind = kind;
        title = Strings.get(58);
    }

    /** Opens the form; for kind 7 a text box whose Send command sends the message. */
    final void show()
    {
        if (kind == 7)
        {
            title = new ByteText(recipient);
            box = new TextBox(recipient, "", 160, TextField.ANY);
            send = new Command(Strings.get(281).toString(), Command.OK, 1);
            back = new Command(Strings.get(20).toString(), Command.BACK, 2);
            box.addCommand(send);
            box.addCommand(back);
            box.setCommandListener(this);
            current = this;
            GameCanvas.showScreen(box);
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == send)
        {
            new SmsSender(recipient, box.getString()).send();
        }
        close();
    }

    /**
     * Scrolls the form one step up (1) or down (6); false when it cannot move. The composer is a
     * native text box that scrolls itself, so the canvas never moves it.
     */
    final boolean scroll(int direction)
    {
        return false;
    }

    /**
     * A canvas key for the form; true when taken. The composer is a native text box that gets its
     * keys itself, so no canvas key is taken.
     */
    final boolean handleKey(int keyCode)
    {
        return false;
    }

    /** Closes the form and goes back to the canvas. */
    final void close()
    {
        if (ticker != null)
        {
            ticker.stopped = true;
            ticker = null;
        }
        if (current == this)
        {
            current = null;
        }
        state = 0;
        GameCanvas.showScreen(THJava.instance.getCanvas());
        THJava.instance.getCanvas().repaint();
    }
}
