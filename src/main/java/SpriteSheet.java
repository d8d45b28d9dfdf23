/*
 * Holds a palette-indexed sprite sheet read from a packed stream and turns its frames into Images.
 * readFrom reads a flags word, then readPalettes reads the encoding parameters, palettes and
 * encoded pixel data, and after that come optional frame sizes and each frame's start offset. Flag
 * 0x400 marks fixed-size frames with one palette index per pixel; otherwise frames are run-length
 * encoded with their own width and height. drawFrame draws nothing until prepareImages has run,
 * which either builds every frame for one palette up front or sets up a ring of cached images that
 * drawFrame fills lazily.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public SpriteSheet()
	{
	}

	/**
	 * Failures are only printed, which leaves the sheet partly filled; readFrom swallows its own
	 * errors.
	 */
	public final void loadResource(String resourceName)
	{
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
			readFrom(dis);
			dis.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		System.gc();
	}

	public final void readFrom(DataInputStream dis)
	{
		try
		{
			flags = Game.readInt(dis);
			readPalettes(dis);
			if ((flags & 0x80000) != 0)
			{
				frameCount = Game.readShort(dis);
				frameSizes = new byte[frameCount * 2];
				Game.readBytes(dis, frameSizes, 0, frameSizes.length);
			}
			// Each offset is the sum of the earlier frame lengths: lengths 10 and 4 give offsets 0
			// and 10.
			offsets = new int[frameCount];
			int offset = 0;
			for (int i = 0; i < frameCount; i++)
			{
				offsets[i] = offset;
				if ((flags & 0x400) != 0)
				{
					offset += frameWidth * frameHeight;
				}
				else if ((flags & 0x200000) == 0)
				{
					offset += Game.readByte(dis) & 0xff;
				}
				else
				{
					offset += Game.readLength(dis);
				}
			}
			setPalette(0);
		}
		catch (Exception exception)
		{
		}
		System.gc();
	}

	public final void selectFrame(int frame)
	{
		if ((flags & 0x400) != 0)
		{
			curWidth = frameWidth;
			curHeight = frameHeight;
		}
		else
		{
			// Sizes are stored as width and height byte pairs, so frame 3 uses bytes 6 and 7, each
			// from 0 to 255.
			int offset = frame << 1;
			curWidth = frameSizes[offset] & 0xff;
			curHeight = frameSizes[offset + 1] & 0xff;
		}
	}

	/**
	 * Images already built in frames stay drawable, but other frames can no longer be decoded.
	 */
	public final void release()
	{
		data = null;
		offsets = null;
		palettes = null;
	}

	private void decodeFrame(int frame, int bufferSize)
	{
		// Frames of up to 2048 pixels reuse rowBuffer, so 40x40 (1600) reuses it while 64x64
		// (4096) allocates a new array.
		if (bufferSize > 2048)
		{
			decodeBuffer = new int[bufferSize];
		}
		else
		{
			decodeBuffer = rowBuffer;
		}
		int[] palette = palettes[paletteIndex];
		int pos = offsets[frame];
		try
		{
			if ((flags & 0x400) != 0)
			{
				// One palette index per pixel
				int out = -1;
				pos--;
				while (++out < bufferSize)
				{
					decodeBuffer[out] = palette[data[++pos] & 0xff];
				}
			}
			else
			{
				// Run-length: high bits hold the repeat count, low bits the palette index
				int out = 0;
				while (out < bufferSize)
				{
					// With indexShift 4 the byte 0x35 gives a run of (3)+1 = 4 pixels of
					// palette[5].
					int runLength = ((data[pos] & 0xff) >> indexShift) + 1;
					int color = palette[data[pos++] & indexMask];
					while (--runLength >= 0)
					{
						decodeBuffer[out++] = color;
					}
				}
			}
		}
		catch (Exception exception)
		{
		}
	}

	public final boolean setPalette(int palette)
	{
		paletteIndex = palette;
		return true;
	}

	private void readPalettes(DataInputStream dis)
	{
		try
		{
			if ((flags & 0x400) != 0)
			{
				frameWidth = Game.readByte(dis) & 0xff;
				frameHeight = Game.readByte(dis) & 0xff;
				frameCount = Game.readShort(dis);
			}
			else
			{
				indexShift = Game.readByte(dis) & 0xff;
				// indexShift is the number of index bits, and the remaining high bits hold the run
				// count: for 5 the mask is 31, with runs of 1 to 8.
				indexMask = 255 >> 8 - indexShift;
			}
			int dataLength = Game.readInt(dis);
			int paletteCount = Game.readByte(dis) & 0xff;
			palettes = new int[paletteCount][];
			int colorCount = Game.readByte(dis) & 0xff;
			for (int i = 0; i < palettes.length; i++)
			{
				palettes[i] = new int[colorCount];
				for (int j = 0; j < colorCount; j++)
				{
					// For example 0xF80C expands to 0xFF8800CC, since each nibble n becomes
					// n*0x11.
					int color = Game.readShort(dis);
					// Expand ARGB4444 to ARGB8888
					palettes[i][j] =
						(0xff000000 & ((0xf000 & color) >>> 12) * 0x11000000) |
						((0xf00 & color) >>> 8) * 0x110000 & 0xff0000 |
						((0xf0 & color) >>> 4) * 0x1100 & 0xff00 |
						(color & 0xf) * 0x11;
				}
			}
			data = new byte[dataLength];
			Game.readBytes(dis, data, 0, data.length);
		}
		catch (Exception exception)
		{
		}
		System.gc();
	}

	public final void prepareImages(int defaultPalette, int cacheSize)
	{
		try
		{
			if (frames != null)
			{
				return;
			}
			// One slot per frame per palette at index frame + frameCount*palette: frame 3 of
			// palette 2 with 10 frames uses slot 23.
			frames = new Image[palettes.length * frameCount];
			paletteIndex = -1;
			setPalette(defaultPalette);
			if (cacheSize == 0)
			{
				for (int i = 0; i < frameCount; i++)
				{
					selectFrame(i);
					if (curWidth <= 0 || curHeight <= 0)
					{
						continue;
					}
					decodeFrame(i, curWidth * curHeight);
					frames[i + frameCount * paletteIndex] = Image.createRGBImage(decodeBuffer, curWidth, curHeight, true);
				}
			}
			else
			{
				// Nonzero: no frame is decoded yet, and drawFrame decodes frames on demand into a
				// ring of cacheSize slots.
				this.cacheSize = cacheSize;
				cacheSlots = new int[cacheSize];
			}
		}
		catch (Exception exception)
		{
		}
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor)
	{
		// Nothing is drawn until prepareImages has made the image array and chosen a palette.
		if (frame >= frameCount || paletteIndex < 0 || frames == null)
		{
			return;
		}
		selectFrame(frame);
		if (curWidth <= 0 || curHeight <= 0)
		{
			return;
		}
		frame += frameCount * paletteIndex;
		if (frames[frame] == null)
		{
			// With a cache, evict the oldest cached image and decode this one in its place; with
			// none, the decoded image is kept.
			if (cacheSlots != null)
			{
				if (cacheSlots[cacheCursor] >= 0)
				{
					frames[cacheSlots[cacheCursor] >> 16] = null;
				}
				// The slot keeps the image index in its upper bits, so 23 is stored as 0x170100
				// and recovered by the shift above; the cursor then moves on to the oldest entry.
				cacheSlots[cacheCursor] = frame << 16;
				cacheSlots[cacheCursor] += 256;
				cacheCursor = (cacheCursor + 1) % cacheSize;
			}
			// Dividing out the palette gives the frame number, as 23 % 10 = 3; the palette itself
			// comes from paletteIndex inside decodeFrame.
			decodeFrame(frame % frameCount, curWidth * curHeight);
			frames[frame] = Image.createRGBImage(decodeBuffer, curWidth, curHeight, true);
		}
		Game.graphics.setClip(0, 0, 240, Screen.height);
		g.drawRegion(frames[frame], 0, 0, curWidth, curHeight, transform, x, y, anchor);
		g.setClip(0, 0, 240, Screen.height);
		// Drops the reference so that a large per-frame buffer can be collected, while rowBuffer
		// is kept.
		decodeBuffer = null;
	}

	public int frameWidth;
	public int frameHeight;
	public int frameCount;
	private int[] rowBuffer = new int[2048];
	private int[] decodeBuffer;
	public byte[] data;
	public int[] offsets;
	public int[][] palettes;
	public int paletteIndex = -1;
	public Image[] frames;
	public int[] cacheSlots;
	public int cacheCursor;
	public int cacheSize;
	public int flags;
	public int indexShift;
	public int indexMask;
	public byte[] frameSizes;
	public int curWidth;
	public int curHeight;
}
