/*
 * Shows text as a vertically scrolling list of lines inside a clipped box, advancing three pixels
 * per update and letting a drag inside the box push it back or forward. initText splits the text
 * on newlines into pageCount lines and sizes a ring of slots a little taller than the box. update
 * maps the scroll position to a line index and fills or clears one slot as that index moves, and
 * paint draws each slot's line relative to the current slot. The scroll position lives in
 * GameScreen.dialogScroll, and initText must run before update or paint, since lineHeight and
 * slotLines are only set there.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog
{
    /**
     * Static, so it is shared by all instances and replaced by each initText call.
     */
    private static Tile layout = null;
    
    private int slotCount;
    private int lineHeight;
    /**
     * Ring buffer mapping each slot to the index of the line it shows, or -1 for an empty slot.
     */
    private int slotLines[];
    private int pageCount = 0;
    private int lastIndex;
    private int centerSlot;
    private int visibleLines;
    private int totalHeight;
    private int scrollPos;

    private boolean loaded;
    private boolean circular;

    private short pageData[];
    private String lines[];
    
    private int x;
    private int y;
    private int width;
    private int height;
    
    public final void initText(final String text, final int x, final int y, final int width, final int height, final Tile layout)
    {
        this.x = x;
        this.y = y;
        lineHeight = 15;
        this.width = width;
        this.height = height;
        Dialog.layout = layout;
        circular = true;
        loaded = true;

        // Only the first element of the wrap result is used, as the line count; the text is then
        // split on '\n' here, so each newline starts the next entry.
        pageData = layout.wrapText(text, this.width, false);
        pageCount = pageData[0];

        final String[] lines = new String[pageCount];
        int page = 0;

        final char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++)
        {
            if (lines[page] == null)
            {
                lines[page] = "";
            }

            if (characters[i] == '\n')
            {
                ++page;
            }
            else
            {
                lines[page] = lines[page] + characters[i];
            }
        }
        
        this.lines = lines;

        // Enough slots to cover the box, rounded to the nearest line, plus one partly shown line:
        // with height 100 this is (100 + 7) / 15 + 1 = 8 slots and totalHeight 120.
        visibleLines = (this.height + lineHeight / 2) / lineHeight + 1;
        slotCount = visibleLines;
        totalHeight = slotCount * lineHeight;

        reset();
        
        if (loaded)
        {
            slotLines = new int[slotCount];
    
            for (int i = 0; i < slotCount; i++)
            {
                clearSlot(i);
            }
        }
    }
    
    public final void update()
    {
        GameScreen.dialogScroll += 3;

        if (GameScreen.isDragging())
        {
            if (GameScreen.inRect(GameScreen.getPrevPointerX(), GameScreen.getPrevPointerY(), x, y, width, height))
            {
                GameScreen.dialogDragged = true;
            }
        }
        
        if (GameScreen.isReleased())
        {
            GameScreen.dialogDragged = false;
        }
        
        if (GameScreen.dialogDragged)
        {
            int dragOffsetY = GameScreen.getDragOffsetY();

            // Clamping keeps the net change per update between -7 and +13 pixels, under one
            // 15-pixel line, so the line index moves by at most one and a single slot update per
            // call keeps the ring consistent.
            if (dragOffsetY > 10)
            {
                dragOffsetY = 10;
            }
            
            if (dragOffsetY < -10)
            {
                dragOffsetY = -10;
            }
            
            if ((GameScreen.dialogScroll -= dragOffsetY) <= 0)
            {
                GameScreen.dialogScroll = 0;
            }
            GameScreen.dialogScrollX = 0;
        }
        
        scrollPos = GameScreen.dialogScroll;
        
        if (scrollPos < 0)
        {
            // Wrapping backwards jumps just below the end limit with every slot emptied, since
            // none of the current lines stay visible.
            if (circular)
            {
                if (loaded)
                {
                    for (int i = 0; i < slotCount; i++)
                    {
                        clearSlot(i);
                    }
                }
                
                scrollPos = (pageCount + visibleLines) * lineHeight - 1;
            }
            else
            {
                GameScreen.dialogScroll = scrollPos = 0;
            }
        }
        else
        {
            // The end limit leaves room for the last line to scroll fully out of the box: with 20
            // lines and 8 slots it is (20 + 8) * 15 = 420 pixels.
            if (scrollPos > (pageCount + visibleLines) * lineHeight)
            {
                if (circular)
                {
                    reset();
                }
                else
                {
                    scrollPos = (pageCount + visibleLines) * lineHeight;
                }
            }
        }
        
        // Line index at the bottom edge; its slot is that index mod slotCount, so slot k holds
        // lines k, k + slotCount, and so on.
        final int i = scrollPos / lineHeight;
        
        centerSlot = i % slotCount;

        // Moving forward, the newly revealed line goes into the current slot, replacing the line
        // that has scrolled off the top; past the last line the slot is emptied.
        if (i > lastIndex)
        {
            if (i >= pageCount || i < 0)
            {
                clearSlot(centerSlot);
            }
            else
            {
                assignSlot(i, centerSlot);
            }
        }
        else
        {
            if (i < lastIndex)
            {
                if (i < slotCount - 1 || i >= pageCount + slotCount - 1)
                {
                    clearSlot((centerSlot + 1) % slotCount);
                }
                else
                {
                    assignSlot(i - slotCount + 1, (centerSlot + 1) % slotCount);
                }
            }
        }
        
        lastIndex = i;
    }

    public final void paint(final Graphics g)
    {
        // Partial-line offset: at scrollPos 40, offsetY is 10 and centerSlot is 2, so slot 2 is
        // drawn at y + height - 10, slot 1 at - 25 and slot 0 at - 40.
        final int offsetY = scrollPos % lineHeight;

        g.setClip(x, y, width, height);

        if (loaded)
        {
            for (int i = 0; i <= centerSlot; i++)
            {
                if (slotLines[i] >= 0)
                {
                    layout.drawString(GameBase.graphics, lines[slotLines[i]], 200, y + height + (i - centerSlot) * lineHeight - offsetY, 1);
                }
            }
            
            // Slots after centerSlot hold lines from the previous pass around the ring, so they
            // are shifted up by a full ring height, totalHeight.
            for (int i = centerSlot + 1; i < slotCount; i++)
            {
                if (slotLines[i] >= 0)
                {
                    layout.drawString(GameBase.graphics, lines[slotLines[i]], 200, y + height - totalHeight + (i - centerSlot) * lineHeight - offsetY, 1);
                }
            }
        }
    }

    private void assignSlot(final int lineIndex, final int slotIndex)
    {
        clearSlot(slotIndex);

        if (loaded)
        {
            slotLines[slotIndex] = lineIndex;
        }
    }

    private void clearSlot(final int slotIndex)
    {
        if (loaded)
        {
            slotLines[slotIndex] = -1;
        }
    }

    private void reset()
    {
        centerSlot = 0;
        lastIndex = -1;
        GameScreen.dialogScroll = scrollPos = 0;
    }
    
    /**
     * Clears the shared scroll position and drops the line strings, so initText must be called
     * again before the dialog is used further.
     */
    public final void release()
    {
        reset();
    
        lines = null;
        System.gc();
    }
}
