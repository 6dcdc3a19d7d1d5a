// one playing animation of a Tile, drawn at a screen position
final class Renderer
{
    Tile tileSet;
    int screenX;
    int screenY;
    int frameX;
    int frameY;
    int flags;
    int flipMode;
    int level;
    int opacity;
    int speed;
    int startFrame;
    ScrollGrid scrollGrid;

    /**
     * Milliseconds spent on the current frame; advance carries the rest over to the next frame.
     */
    private int time;
    /**
     * Wraps left before the animation stops; zero or a negative value never stops it, since
     * advance counts down only a positive value.
     */
    private int loops;
    private boolean finished;

    final void setSheet(final Tile tile)
    {
        tileSet = tile;
        // A new sheet starts animation 0 from its first frame, looping for ever.
        setFrameRange(0, -1);
    }

    // plays animation anim from its first frame, loops times (-1: for ever)
    final void setFrameRange(final int anim, final int loops)
    {
        frameX = anim;
        this.loops = loops;
        reset();
    }

    final void reset(final int anim, final int loops)
    {
        setFrameRange(anim, loops);
    }

    final void setAnim(final int anim)
    {
        setFrameRange(anim, -1);
    }

    final void setFrame(final int frame)
    {
        frameY = frame;
        time = 0;
    }

    final void reset()
    {
        setFrame(0);
        finished = false;
    }

    final int frameCount()
    {
        return tileSet.getFrameCount(frameX);
    }

    final int frameAt()
    {
        return tileSet.frameAt(frameX, frameY);
    }

    final boolean isFinished()
    {
        // A renderer with no sheet counts as finished; advance and draw also do nothing without
        // one.
        return finished || tileSet == null;
    }

    final void advance(final int ms)
    {
        if (tileSet == null || finished)
        {
            return;
        }
        time += ms;
        int length;
        // A frame lasts its sheet's ticks times AnimationTick.defaultStep ms; the loop lets one
        // long step skip several frames.
        while (time >= (length = tileSet.getFrameDuration(frameX, frameY) * AnimationTick.defaultStep))
        {
            time -= length;
            if (++frameY >= frameCount())
            {
                // With loops 2, the first wrap leaves 1 and restarts at frame 0; the second wrap
                // reaches 0, steps back to the last frame and stops there.
                if (loops > 0 && --loops == 0)
                {
                    frameY--;
                    finished = true;
                    return;
                }
                frameY = 0;
            }
        }
    }

    // a finished animation keeps showing its last frame
    final void draw()
    {
        if (tileSet != null)
        {
            tileSet.drawFrame(GameBase.graphics, frameX, frameY, screenX, screenY, flags);
        }
    }

    // the four corners of the current frame, as x, y pairs from its anchor
    final void setOffsets(final int[] out)
    {
        // fillBounds gives x1, y1, x2, y2 around an anchor at 0, 0; x is picked by i & 1 and y by
        // i >> 1, so out gets (x1, y1), (x2, y1), (x1, y2), (x2, y2) and must hold eight ints.
        final int[] box = new int[4];
        tileSet.fillBounds(box, frameAt(), 0, 0);
        for (int i = 0; i < 4; i++)
        {
            out[i * 2] = box[(i & 1) * 2];
            out[i * 2 + 1] = box[1 + (i >> 1) * 2];
        }
    }

    // key 0: any key
    static boolean isKeyPressed(final int key)
    {
        return key == 0 ? GameBase.lastKey != 0 : GameBase.lastKey == key;
    }

    static int getKeyCode()
    {
        return GameBase.lastKey;
    }
}
