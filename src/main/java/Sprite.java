/*
 * Holds one LCDUI Image, created blank or from packed ARGB ints, and copies pixel areas back out
 * with getRGB.
 */
import javax.microedition.lcdui.Image;

// this is basically just a glorified wrapper for Image
public final class Sprite
{
    Image image;

    /**
     * A blank image from createImage(width, height) is mutable and, per MIDP, filled white.
     */
    public static Sprite createBlank(final int width, final int height)
    {
        return new Sprite(Image.createImage(width, height));
    }

    /**
     * With processAlpha false the alpha bytes are ignored and every pixel is opaque.
     */
    public static Sprite fromRgb(final int[] rgb, final int width, final int height, final boolean processAlpha)
    {
        return new Sprite(Image.createRGBImage(rgb, width, height, processAlpha));
    }

    public final void readPixels(final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height)
    {
        image.getRGB(pixels, offset, scanlength, x, y, width, height);
    }

    private Sprite(final Image img)
    {
        this.image = img;
    }

    /**
     * Leaves image null until it is assigned.
     */
    public Sprite()
    {
    }
}
