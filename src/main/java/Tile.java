import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a sprite sheet; there is no art, so each frame is a blank box of its size in the sheet's colour
// (a little lighter frame by frame), and its text is drawn with the phone's own font
final class Tile
{
    private int color;
    private int count;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private int framesPerAnim;
    private int ticks;
    private int palette;
    private int variant;

    // row: group, index, colour, frame count, width, height, x and y of the frame from its anchor,
    // frames in each animation, ticks each frame lasts
    Tile(final int[] row)
    {
        color = row[2];
        count = row[3];
        width = row[4];
        height = row[5];
        offsetX = row[6];
        offsetY = row[7];
        framesPerAnim = row[8];
        ticks = row[9];
    }

    final int frameCount()
    {
        return count;
    }

    /**
     * Every animation has the same length, so anim is not used.
     */
    final int getFrameCount(final int anim)
    {
        return framesPerAnim;
    }

    final int getFrameDuration(final int anim, final int aframe)
    {
        return ticks;
    }

    final int frameAt(final int anim, final int aframe)
    {
        // A negative anim is read as 0. For example, 4 frames per animation, anim 2, aframe 1
        // gives frame 9 % count. count must not be 0, or the modulo throws.
        return ((anim < 0 ? 0 : anim) * framesPerAnim + aframe) % count;
    }

    final void draw(final Graphics g, final int frame, final int x, final int y, final int flags)
    {
        // For example, frame 2, palette 1, variant 0 gives 2*20 + 12 = 52, added to each channel.
        final int shade = (frame % count) * 20 + palette * 12 + variant * 8;
        int c = 0;
        for (int shift = 0; shift < 24; shift += 8)
        {
            // Each of the three 8-bit channels is raised on its own and capped at 255, so a
            // channel never carries into the next. For example, 0xF0 + 52 gives 0xFF.
            c |= Math.min(255, (color >> shift & 0xff) + shade) << shift;
        }
        g.setColor(c);
        g.fillRect(x + offsetX, y + offsetY, width, height);
        g.setColor(0x202020);
        // width - 1 and height - 1 keep the outline on the filled box's own pixels.
        g.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
    }

    final void drawFrame(final Graphics g, final int anim, final int aframe, final int x, final int y, final int flags)
    {
        draw(g, frameAt(anim, aframe), x, y, flags);
    }

    final int getPalette()
    {
        return palette;
    }

    final void setPalette(final int palette)
    {
        this.palette = palette;
    }

    final void setFrame(final int variant)
    {
        this.variant = variant;
    }

    final int frameWidth(final int frame)
    {
        return width;
    }

    final int frameHeight(final int frame)
    {
        return height;
    }

    final int frameOffsetX(final int anim, final int aframe)
    {
        return 0;
    }

    final int frameOffsetY(final int anim, final int aframe)
    {
        return 0;
    }

    final int frameCountAt(final int index)
    {
        return 1;
    }

    // x, y, w, h of a frame's part from the entity's anchor
    final void fillFrame(final int index, final int part, final int[] rect)
    {
        rect[0] = offsetX;
        rect[1] = offsetY;
        rect[2] = width;
        rect[3] = height;
    }

    // x1, y1, x2, y2 of a frame drawn at x, y
    final void fillBounds(final int[] box, final int frame, final int x, final int y)
    {
        box[0] = x + offsetX;
        box[1] = y + offsetY;
        // x2 and y2 lie one past the last pixel: x1 + width.
        box[2] = x + offsetX + width;
        box[3] = y + offsetY + height;
    }

    final void computeBounds(final int[] out, final int anim, final int aframe, final int x, final int y, final int flags)
    {
        fillBounds(out, frameAt(anim, aframe), x, y);
    }

    // the two points each of three slots sways between (x1, y1, x2, y2), then the popup's anchor
    final int[] fillFrameBounds(final int index)
    {
        final int[] bounds = new int[14];
        for (int i = 0; i < 3; i++)
        {
            // The slots run from a quarter to three quarters of the width. They rest a quarter
            // width above the bottom, with slot i shifted by (i - 1) * 8. For example, width 40,
            // height 60, offsets 0 gives x 10 to 30 and y 42, 50, 58.
            bounds[i * 4] = offsetX + width / 4;
            bounds[i * 4 + 1] = offsetY + height - width / 4 + (i - 1) * 8;
            bounds[i * 4 + 2] = offsetX + width * 3 / 4;
            // Both points of a slot share one y.
            bounds[i * 4 + 3] = bounds[i * 4 + 1];
        }
        bounds[12] = offsetX + width / 2;
        bounds[13] = offsetY;
        return bounds;
    }

    // the text is cut at its line breaks; [0] is the number of lines
    final short[] wrapText(final String text, final int width, final boolean flag)
    {
        short lines = 1;
        // One more line than there are '\n' characters, so an empty text is 1 line and a trailing
        // break adds a line.
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
        {
            lines++;
        }
        return new short[] { lines };
    }

    final void drawString(final Graphics g, final String s, final int x, final int y, final int anchor)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(color);
        // Anchor 0 becomes TOP | LEFT. An anchor with none of TOP, BOTTOM or BASELINE (0x70) gets
        // TOP, since drawString needs one of these.
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : (anchor & 0x70) == 0 ? anchor | Graphics.TOP : anchor);
    }
}
