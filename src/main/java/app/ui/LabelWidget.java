/*
 * A rectangular label that draws an optional icon and one line of text, truncated to fit, over a
 * filled background, and passes taps to a listener. Text is measured and drawn either with a Codec
 * from PageLoader.fontForLevel or with a platform Font; setTextStyle and useDefaultFont switch
 * between them and clear the other, and measure and drawTo pick whichever is non-null. drawTo uses
 * the coordinates as they stand when THJava.drawMode is 1, and otherwise subtracts the owner's
 * scroll offsets. activeItem and highlighted are shared by all labels and reset by initStatics
 * when the class loads.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelWidget extends Widget2 
{

    BookmarkListScreen layout;
    String text;
    ByteText content;

    String caption;
    Codec textMetrics;

    private Font font;
    private int textColor;
    private int fillColor;
    byte kind2;
    ContentItem attachment;
    /**
     * Only this label acts on taps among style 7 labels; the others hand the focus over instead.
     */
    public static LabelWidget activeItem;
    /**
     * Shared by every label: when set, backgrounds use 0x55CC and text is drawn white.
     */
    public static boolean highlighted;

    /**
     * Low 16 bits equal to 7 with high bits zero selects the gradient or renderer look; 4 selects
     * the bevelled look; the constructor sets 0 or 1.
     */
    int style;
    ByteText tooltip;
    Image icon;
    boolean enabled;

	/**
	 * Paints style 7 labels when set; otherwise a gray gradient is used.
	 */
	Widget renderer;
    /**
     * Receives event 0 for a normal tap and 12 when a style 7 label that is not activeItem is
     * tapped.
     */
    EventHandler listener;

    public LabelWidget(int x, int y, int width, int height, BookmarkListScreen parent,
        ErrorCallback window, String titleStr, ByteText titleContent,
        Image img, boolean isActive, boolean isLarge) 
    {
    	super();

    	left = (short) x;
        top = y;
        setWidth(width);
        setHeight(height);
        text = titleStr;
        content = titleContent;
        caption = "";
        layout = parent;
        owner = window;
        // Starts with the level 2 non-bold codec and no font, so codec drawing is the default.
        textMetrics = PageLoader.fontForLevel(2,
                false);
        textColor = 0;
        fillColor = 0xFFFFFF;
        if (isLarge)
            style = 1;
        else
            style = 0;
        tooltip = THJava.emptyText;
        icon = img;
        enabled = isActive;
    }


    /**
     * Clearing font keeps exactly one text source set.
     */
    final void setTextStyle(int level, boolean bold) 
    {
        textMetrics = PageLoader.fontForLevel(level, bold);
        font = null;
    }

    final void useDefaultFont() 
    {
        font = SoftKeyBar.createFont(Font.STYLE_PLAIN);
        textMetrics = null;
    }

    /**
     * Width is icon plus 4-pixel gap plus text plus 2; height is the larger of icon and line
     * height plus 2. A 16x16 icon, 40-pixel text and 12-pixel lines give 62 by 18. content must be
     * non-null.
     */
    final void measure() {
        int width;
        int height = 0;
        int left = this.left, top = this.top;
        if (icon != null) {
            width = icon.getWidth() + 4;
            height = icon.getHeight();
        }
        else
            width = 0;
        if (textMetrics != null) {
            width += (content.measureWidth(textMetrics, null) + 2);
            height = Math.max(height, textMetrics.lineHeight()) + 2;
        }
        else {
            width += content.measureWidth(null, font) + 2;
            height = Math.max(height, font.getHeight()) + 2;
        }
        setBounds(left, top, width, height);
    }

    final void setTextColor(int color) 
    {
        this.textColor = color;
    }

    final void setFillColor(int col) 
    {
        this.fillColor = col;
    }

    final void drawTo(Graphics g) 
    {
        int left, top;
        // In mode 1 the clip is restored in the finally block; otherwise it stays narrowed and
        // onUpdate restores it.
        if (THJava.drawMode == 1) {
            left = this.left ;
            top = this.top;
        } else {
            left = this.left - this.owner.getOffsetX();
            top = this.top - this.owner.getOffsetY();
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int w = this.getWidth(), h = this.getHeight();
        // Style 7 labels draw only the renderer or gradient, with no icon or text.
        if ( (style & 0xffff) == 7 && (style >> 16 & 0xffff) == 0) {
        	if (renderer != null) {
        		renderer.paint(g, left, top, LabelWidget.highlighted);
            } else {
                int fillColor = 0xcfcfcf; // 13619151
                int focusColor = 0xa8a8a8;// 11053224
                ByteCodec.fillGradient(g, left, top, w, h, fillColor, focusColor, 0, 0, 0);

            }

            return;
        }
        final Codec metrics = this.textMetrics;
        final Font font = this.font;
        final int savedColor = g.getColor();
        try {
           // Background precedence: the focused label gets light blue, then highlighted, then
           // fillColor.
           if (THJava.focusedLabel != null && this == THJava.focusedLabel)
               {g.setColor(0xb7dbf9);}
            else
            { g.setColor(highlighted ? 0x55CC : fillColor); }
            if (style == 4) {
                ByteCodec.fillGradient(g, left, top, w, h,
                                      0, 0, 0, 1, 0);
                ByteCodec.fillGradient(g, left, top + 1, w - 1, h - 1,
                                      0xffffff, 0xffffff, 0, 1, 0);
                ByteCodec.drawBevel(g, left, top + 5, w, h - 5);
            }
            else {
                g.fillRect(left, top , w, h);
            }
            if (font == null)
                g.clipRect( left, top  - metrics.ascent, w,
                           h + metrics.descent);
            else
                g.clipRect( left, top , w, h);
            // More than one status bar record adds a separator after the icon; handleEvent checks
            // the same condition to open the search provider chooser.
            if ( (style == 4) &&
                PageStore.statusBarRecords.size() > 1) {
                int x = left;
                if (icon != null)
                    x += (icon.getWidth() + 3);
                ByteCodec.drawSeparator(g, x,  top,
                                          left + w - x,
                                          h);
            }
            if (icon != null) {
                g.drawImage(icon, left + 2 , top + ( h >> 1),
                            Graphics.VCENTER | Graphics.LEFT);
                left += icon.getWidth() + 4;
            }
            // White text while highlighted, unless focus is locked and activeItem is the focused
            // label.
            if (highlighted && (!THJava.focusLocked ||
                activeItem != THJava.focusedLabel))
            {	g.setColor(0xffffff);
            }
            else
            {	g.setColor(textColor);
            }
            if (content != null && !"".equals(content)) {
                final ByteText contentText = content;
                if (this.textMetrics != null) {
                    // Available width is the label width minus icon and gap, minus the 2-pixel
                    // margin also added in measure.
                    final ByteText line = ByteCodec.truncate(contentText,
                        w - (icon != null ? icon.getWidth() + 4 : 0) - 2,
                        metrics, -1);
                    line.draw(g, left , top + 1,
                              metrics, 0);
                }
                else {
                    String str = ByteCodec.truncate(contentText.toString(),
                        w - (icon != null ? icon.getWidth() + 4 : 0) - 2,
                        font, -1);
                    g.setFont(font);
                    g.drawString(str, left ,  top,
                                 Graphics.TOP | Graphics.LEFT);
                }
            }

        }
        catch (Exception e) {}
        finally {
            // Exceptions while drawing are swallowed; the clip and color are still restored.
            if (THJava.drawMode == 1) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        g.setColor(savedColor);
    }

    final void onUpdate() 
    {
        PageLoader.saveClip();
        drawTo(PageLoader.graphics);
        PageLoader.restoreClip();
    }

    /**
     * A kind of 0 makes the label ignore taps entirely.
     */
    final boolean handleEvent(int eventX, int eventY) 
    {
        if (kind == 0)
            return false;
        if (contains(eventX, eventY)) {
            int pendingTab = TabManager.findPendingTab();
            if (pendingTab >= 0) {
               if (pendingTab != THJava.currentTab)
                   return true;
               }
            // Style 7 labels act only while they are activeItem and no transfer is busy. Otherwise
            // the tap is swallowed; one on another label gives it the focus (event 12).
            if ( (this.style & 0xffff) == 7) {
        		if (!HttpTransfer.busy) {
        			if (this != activeItem)
                    {		if (listener != null) listener.handleEvent(this, 12);
                    		return true;
                    }
        		} else {
        			return true;
        		}
        	}

            if (style == 4 && PageStore.statusBarRecords.size() > 1) {
                // The chooser opens first, then the listener still receives event 0.
                THJava.instance.chooseSearchProvider(this);
            }
            if (listener != null)
            {	if (pendingTab >= 0) {
                    if (pendingTab != THJava.currentTab)
                        return true;
                }
                listener.handleEvent(this, 0); 
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the shared focus and highlight state used by every label.
     */
    public static void initStatics()
    {
    	activeItem = null;
   		highlighted = false;
    }

    static {
        // Registers the class under id 24 before resetting the shared state.
        Static.regClass(24);
        initStatics();
    }
}
