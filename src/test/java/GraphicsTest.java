import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsTest
{
	private static final int BLUE = 0xff0000ff, RED = 0xffff0000, WHITE = 0xffffffff;

	/**
	 * Phone.start brings up the emulator that these MIDP images are made in.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void spriteSheetDrawsBothEncodingsInThePalettesColours() throws Exception
	{
		// One palette index a pixel: a 2x1 frame, blue then red
		ByteArrayOutputStream fixed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(fixed);
		out.writeInt(0x400);
		out.write(new byte[] { 2, 1, 0, 1, 0, 0, 0, 2, 1, 2, (byte) 0xf0, 0x0f, (byte) 0xff, 0x00, 0, 1 });
		int pixels[] = drawn(prepared(fixed.toByteArray()));
		assertEquals(BLUE, pixels[0]);
		assertEquals(RED, pixels[1]);
		// Run-length with per-frame sizes: a 2x2 frame, a run of three blue then one red
		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		out = new DataOutputStream(runs);
		out.writeInt(0x80000);
		out.write(new byte[] { 3, 0, 0, 0, 2, 1, 2, (byte) 0xf0, 0x0f, (byte) 0xff, 0x00, 2 << 3, 1, 0, 1, 2, 2, 2 });
		pixels = drawn(prepared(runs.toByteArray()));
		assertEquals(BLUE, pixels[0]);
		assertEquals(BLUE, pixels[1]);
		// Index 3 is the first pixel of the second row, so three blue pixels in a row end there.
		assertEquals(BLUE, pixels[3]);
		assertEquals(RED, pixels[4]);
	}

	@Test
	public void spriteSheetDrawsNothingUnpreparedAndOtherPalettesWithNoCache() throws Exception
	{
		// A 2x1 frame, blue then red in palette 0 and red then blue in palette 1
		ByteArrayOutputStream fixed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(fixed);
		out.writeInt(0x400);
		out.write(new byte[] { 2, 1, 0, 1, 0, 0, 0, 2, 2, 2, (byte) 0xf0, 0x0f, (byte) 0xff, 0x00, (byte) 0xff, 0x00,
			(byte) 0xf0, 0x0f, 0, 1 });
		SpriteSheet sheet = new SpriteSheet();
		sheet.readFrom(new DataInputStream(new ByteArrayInputStream(fixed.toByteArray())));
		// Loaded but not prepared: nothing is drawn
		assertEquals(WHITE, drawn(sheet)[0]);
		// Prepared on palette 1 with no cache: palette 0's image is made when it is first drawn
		sheet.prepareImages(1, 0);
		sheet.setPalette(0);
		int pixels[] = drawn(sheet);
		assertEquals(BLUE, pixels[0]);
		assertEquals(RED, pixels[1]);
	}

	private static SpriteSheet prepared(byte data[])
	{
		SpriteSheet sheet = new SpriteSheet();
		sheet.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
		sheet.prepareImages(0, 0);
		return sheet;
	}

	// Draws frame 0 at (1, 1) of a white 3x3 image and reads back the 2x2 square there
	private static int[] drawn(SpriteSheet sheet)
	{
		Image image = Image.createImage(3, 3);
		Graphics screen = Game.graphics;
		// Game.graphics is put back so that the running game keeps drawing into its own buffer.
		Game.graphics = image.getGraphics();
		sheet.drawFrame(Game.graphics, 0, 1, 1, 0, 0);
		Game.graphics = screen;
		int pixels[] = new int[6];
		// The scan length is 3, so indexes 0 and 1 are the top row, 3 and 4 the second row, and 2
		// is unused.
		image.getRGB(pixels, 0, 3, 1, 1, 2, 2);
		return pixels;
	}

	@Test
	public void fillRegionPaintsOpaqueBlendsTranslucentAndSkipsTransparent()
	{
		Image image = Image.createImage(3, 1);
		Graphics g = image.getGraphics();
		// setColor ignores the alpha byte, so this fills plain white.
		g.setColor(WHITE);
		g.fillRect(0, 0, 3, 1);
		RectPainter.fillRegion(g, 0, 0, 1, 1, BLUE);
		RectPainter.fillRegion(g, 1, 0, 1, 1, 0x80ff0000);
		RectPainter.fillRegion(g, 2, 0, 1, 1, 0x00ff0000);
		int pixels[] = new int[3];
		image.getRGB(pixels, 0, 3, 0, 0, 3, 1);
		assertEquals(BLUE, pixels[0]);
		// Half-alpha red over white keeps red at 0xff and drops green to about 0xff * (1 - 0x80 /
		// 0xff) = 0x7f, within 2 of 0x80.
		assertEquals(0xff, pixels[1] >> 16 & 0xff);
		assertEquals(0x80, pixels[1] >> 8 & 0xff, 2);
		assertEquals(WHITE, pixels[2]);
	}
}
