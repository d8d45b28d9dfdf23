import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RectPainter
{
	public static final void fillRegion(Graphics g, int x, int y, int width, int height, int color)
	{
		if (width <= 0 || height <= 0)
		{
		    return;
		}
		// A fully opaque color uses a plain fill, and a fully transparent one draws nothing at
		// all.
		if ((0xff000000 & color) == 0xff000000)
		{
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		else if ((0xff000000 & color) != 0)
		{
		    // Translucent color: fill a pixel buffer by doubling copies and blend it
		    int[] pixels = new int[width * height];
		    pixels[0] = color;
		    // Each copy doubles the filled prefix, so 10 pixels take copies of 1, 2, 4 and then 2
		    // to finish.
		    for (int originalOffset = 1, length = 1; originalOffset < pixels.length; originalOffset += length)
			{
		        length = originalOffset;
		        if (originalOffset + length > pixels.length)
			    {
		            length = pixels.length - originalOffset;
			    }
		        System.arraycopy(pixels, 0, pixels, originalOffset, length);
			}
		    // The host's drawRGB stores the pixels without blending them, so they are drawn as an image
		    g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
