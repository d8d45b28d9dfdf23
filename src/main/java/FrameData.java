import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

// An actor kind's animation data. Resource layout: frame count (short); for each frame its step count
// (byte), its offset index (byte) and two bytes a step (image index in the high 11 bits, duration in the
// low 5); then the offsets and the boxes, each a count (short) and that many shorts.
public final class FrameData
{
	/**
	 * A failed read, a missing resource included, is printed and swallowed; fields assigned before
	 * it keep the new data, the rest keep their old values.
	 */
	public final void loadResource(String resourceName)
	{
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
			int count = Game.readShort(dis);
			frameSeqs = new byte[count][];
			frameCounts = new int[count];
			offsetIndices = new byte[count];
			for (int i = 0; i < count; i++)
			{
				// Signed bytes: a frame holds at most 127 steps, and a larger count turns negative
				// and fails the load.
				frameCounts[i] = Game.readByte(dis);
				offsetIndices[i] = Game.readByte(dis);
				frameSeqs[i] = new byte[frameCounts[i] * 2];
				Game.readBytes(dis, frameSeqs[i], 0, frameSeqs[i].length);
			}
			offsets = readShorts(dis);
			boxes = readShorts(dis);
			dis.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private static short[] readShorts(DataInputStream dis) throws IOException
	{
		short values[] = new short[Game.readShort(dis)];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = Game.readShort(dis);
		}
		return values;
	}

	// Draws image `image` of the sheet, mirrored through drawRegion's transforms
	public final void draw(int palette, int image, int x, int y, boolean mirrorX, boolean mirrorY)
	{
		images.setPalette(palette);
		// TRANS_MIRROR_ROT180 is the vertical flip, so both flags give 2 | 1 = 3, which is
		// TRANS_ROT180, both mirrors together.
		images.drawFrame(Game.graphics, image, x, y, (mirrorX ? Sprite.TRANS_MIRROR : 0) | (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : 0), 0);
	}

	public SpriteSheet images;
	public byte frameSeqs[][];
	public int frameCounts[];
	public byte offsetIndices[];
	public short offsets[];
	public short boxes[];
}
