/*
 * GameEngine creates a pool of 16 actors and loads the sprite sheets and frame data listed in
 * SHEETS and KINDS. Its thread runs a 100 ms loop: latch the keys, tick the current state, draw
 * into an offscreen buffer, then repaint, which copies that buffer. Active actors form a singly
 * linked list through nextActor that starts at firstActor, and both tick and draw walk it. Its
 * static state is shared with Game, Stage and the quiz actors.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's Canvas and loop. States: 0 the menu, 10 a quiz being played, 69 a quiz's result,
// 70 the promotions.
public final class GameEngine extends Canvas implements Runnable
{
	public GameEngine(Game game)
	{
		GameEngine.game = game;
		setFullScreenMode(true);
		for (int i = 0; i < actors.length; i++)
		{
			actors[i] = new QuizActor();
		}
		for (int i = 0; i < SHEETS.length; i++)
		{
			// Both arrays are indexed by sheet or kind number, so numbers not listed stay null.
			imageSets[SHEETS[i]] = new SpriteSheet();
			imageSets[SHEETS[i]].loadResource("/sprite" + SHEETS[i] + ".bin");
			imageSets[SHEETS[i]].prepareImages(0, 0);
		}
		for (int i = 0; i < KINDS.length; i++)
		{
			frameSheets[KINDS[i]] = new FrameData();
			frameSheets[KINDS[i]].loadResource("/frames" + KINDS[i] + ".bin");
		}
		// The buffer's field initializer has already run. FrameData and Stage draw through these
		// graphics, so every draw lands in the buffer.
		screenGraphics = Game.graphics = buffer.getGraphics();
	}

	public final void run()
	{
		while (true)
		{
			long start = System.currentTimeMillis();
			latchKeys();
			tick();
			draw(screenGraphics);
			repaint();
			serviceRepaints();
			try
			{
				// The loop sleeps for the rest of the frame. A 30 ms frame sleeps 70 ms, and a 150
				// ms frame still sleeps 1 ms.
				Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException exception)
			{
			}
		}
	}

	private void tick()
	{
		switch (gameState)
		{
		case 0:
			if (isKeyPressed(1 << 0))
			{
				// Adding MENU_SIZE - 1 steps back without a negative remainder: from 0, (0 + 4) %
				// 5 = 4.
				menuIndex = (menuIndex + MENU_SIZE - 1) % MENU_SIZE;
			}
			if (isKeyPressed(1 << 1))
			{
				menuIndex = (menuIndex + 1) % MENU_SIZE;
			}
			if (isKeyPressed(1 << 20))
			{
				chooseMenu();
			}
			break;

		case 10:
			short next;
			// The next link is read first because an actor's tick may remove it and relink
			// nextActor.
			for (int i = firstActor; i >= 0; i = next)
			{
				next = nextActor[i];
				actors[i].tick();
			}
			break;

		case 69:
			if (isKeyPressed(1 << 20))
			{
				setState(0, true);
			}
			break;

		case 70:
			// This state ends when the fetch fails or when FIRE is pressed.
			if (Game.netStatus == 3 || isKeyPressed(1 << 20))
			{
				setState(0, true);
			}
			break;
		}
	}

	private void chooseMenu()
	{
		switch (menuIndex)
		{
		case 0:
			gameMode = 9;
			QuizActor.loadLevel();
			break;

		case 1:
			gameMode = 1;
			QuizActor.loadLevel();
			break;

		case 2:
			easyMode = !easyMode;
			break;

		case 3:
			// netStatus is set before the thread starts, so state 70 draws the waiting text rather
			// than the old list.
			Game.netStatus = 1;
			new NetLoader(5).start();
			setState(70, true);
			break;

		case 4:
			game.askFriendNumber();
			break;
		}
	}

	private void draw(Graphics g)
	{
		switch (gameState)
		{
		case 0:
			Stage.drawBackground(0, 0);
			String labels[] = { "\u5947\u5076\u6570", "\u6570\u4e00\u6570",
					"\u7b80\u5355\u6a21\u5f0f\uff1a" + (easyMode ? "\u5f00" : "\u5173"), "\u7cbe\u5f69\u63a8\u8350",
					"\u63a8\u8350\u7ed9\u597d\u53cb" };
			for (int i = 0; i < MENU_SIZE; i++)
			{
				if (i == menuIndex)
				{
					// An alpha of 0x80 draws the highlight translucent over the background.
					RectPainter.fillRegion(g, 30, 76 + i * 32, 180, 28, 0x80ff9900);
				}
				g.setColor(0);
				g.drawString(labels[i], 120, 80 + i * 32, Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString(netMessage(), 120, 260, Graphics.TOP | Graphics.HCENTER);
			break;

		case 10:
			short next;
			for (int i = firstActor; i >= 0; i = next)
			{
				next = nextActor[i];
				actors[i].paint(g);
			}
			break;

		case 69:
			Stage.drawBackground(0, 0);
			g.setColor(0);
			g.drawString("\u5f97\u5206\uff1a" + QuizActor.score + "/" + QuizActor.count, 120, 100, Graphics.TOP | Graphics.HCENTER);
			// Ticks are converted to whole seconds: 453 ticks * 100 / 1000 = 45.
			g.drawString("\u7528\u65f6\uff1a" + Stage.instance.ticks * FRAME_MILLIS / 1000 + "\u79d2", 120, 130, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", 120, 180, Graphics.TOP | Graphics.HCENTER);
			break;

		case 70:
			Stage.drawBackground(0, 0);
			g.setColor(0);
			if (Game.netStatus == 1)
			{
				g.drawString("\u8054\u7f51\u4e2d...", 120, 150, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			int y = 10;
			// Items are stacked down from y = 10, each followed by a 6 px gap.
			for (int i = 0; i < Game.flackItems.size(); i++)
			{
				Object item = Game.flackItems.elementAt(i);
				if (item instanceof Image)
				{
					g.drawImage((Image) item, 120, y, Graphics.TOP | Graphics.HCENTER);
					y += ((Image) item).getHeight() + 6;
				}
				else
				{
					g.drawString((String) item, 120, y, Graphics.TOP | Graphics.HCENTER);
					y += g.getFont().getHeight() + 6;
				}
			}
			break;
		}
	}

	// What the menu says of the last network job it started: the promotions or a recommendation
	private static String netMessage()
	{
		// Mode 0 shows nothing, and a failure shows the same text for any job. Job 5's progress
		// shows on its own screen, so here it shows nothing.
		if (NetLoader.mode == 0)
		{
			return "";
		}
		if (Game.netStatus == 3)
		{
			return "\u8054\u7f51\u5931\u8d25";
		}
		if (NetLoader.mode == 6)
		{
			return Game.netStatus == 1 ? "\u53d1\u9001\u4e2d..." : "\u53d1\u9001\u6210\u529f";
		}
		return "";
	}

	protected final void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Number keys set bits 4-13, the game actions UP, DOWN, LEFT, RIGHT bits 0-3 and FIRE bit 20. A key
	// reads as pressed through the whole of the next frame.
	protected final synchronized void keyPressed(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// The addition binds tighter than the shift, so KEY_NUM3 sets bit 4 + 3 = 7.
			pendingKeys |= 1 << 4 + keyCode - KEY_NUM0;
			return;
		}
		switch (getGameAction(keyCode))
		{
		case UP:
			pendingKeys |= 1 << 0;
			break;
		case DOWN:
			pendingKeys |= 1 << 1;
			break;
		case LEFT:
			pendingKeys |= 1 << 2;
			break;
		case RIGHT:
			pendingKeys |= 1 << 3;
			break;
		case FIRE:
			pendingKeys |= 1 << 20;
			break;
		}
	}

	private synchronized void latchKeys()
	{
		// This is synchronized with keyPressed, so a press is never lost between the read and the
		// clear; presses during a frame wait in pendingKeys.
		keys = pendingKeys;
		pendingKeys = 0;
	}

	public static final boolean isKeyPressed(int bits)
	{
		return (keys & bits) != 0;
	}

	// dropKeys: the keys of this frame do not act again in the new state
	public static final void setState(int state, boolean dropKeys)
	{
		gameState = state;
		if (dropKeys)
		{
			// After a change of state, later key checks in the same tick see no keys.
			keys = 0;
		}
	}

	public static final void finishLevelSetup()
	{
		Stage.instance = new Stage();
		setState(10, true);
	}

	public static final void onWrongAnswer()
	{
		Display.getDisplay(game).vibrate(200);
	}

	// Both ends included
	public static final int randomInt(int low, int high)
	{
		// This needs high >= low. For example, randomInt(1, 6) gives 1 + nextInt(6), which is 1 to
		// 6.
		return low + random.nextInt(high - low + 1);
	}

	/**
	 * The first pool entry whose activate accepts is used. A linked actor goes to the front of the
	 * list, so it ticks and draws first. An unlinked one is never ticked or drawn by the loop. The
	 * method returns null when all 16 entries refuse.
	 */
	public static final QuizActor allocActor(int slot, boolean linked)
	{
		for (int i = 0; i < actors.length; i++)
		{
			if (actors[i].activate(i, slot))
			{
				if (linked)
				{
					nextActor[i] = (short) firstActor;
					firstActor = i;
				}
				return actors[i];
			}
		}
		return null;
	}

	public static final void removeActor(int id)
	{
		// An actor that deactivate rejects is left linked. Otherwise its predecessor is found and
		// made to skip it. An unlinked actor is not found, and the list is unchanged.
		if (!actors[id].deactivate())
		{
			return;
		}
		if (firstActor == id)
		{
			firstActor = nextActor[id];
			return;
		}
		for (int i = firstActor; i >= 0; i = nextActor[i])
		{
			if (nextActor[i] == id)
			{
				nextActor[i] = nextActor[id];
				return;
			}
		}
	}

	public static final void clearActors()
	{
		for (int i = 0; i < actors.length; i++)
		{
			// Every entry's stateId is reset and the whole list is dropped at once, without
			// unlinking one by one.
			actors[i].stateId = -1;
		}
		firstActor = -1;
	}

	// Moves a box (left, top, right, bottom) to a position
	public static final void offsetBox(short box[], int x, int y)
	{
		box[0] += x;
		box[1] += y;
		box[2] += x;
		box[3] += y;
	}

	public static final short readShort(byte high, byte low)
	{
		// Masking keeps the low byte from sign-extending: high 0x01 and low 0xff give 0x1ff = 511.
		return (short) (high << 8 | low & 0xff);
	}

	// Reads length bytes, high byte first; signed extends the top bit of the last byte read
	public static final int readInt(byte data[], int offset, int length, boolean signed)
	{
		int value = 0;
		for (int i = 0; i < length; i++)
		{
			// Bytes 0xff and 0xfe with length 2 give 65534. The signed shift left 16 and then
			// arithmetic shift right 16 make that -2. Length 4 needs no extension.
			value = value << 8 | data[offset + i] & 0xff;
		}
		if (signed && length < 4)
		{
			value = value << 32 - 8 * length >> 32 - 8 * length;
		}
		return value;
	}

	// The game ships no level events: there is nothing to run
	public static final void runEvent(byte event[])
	{
	}

	public static final int FRAME_MILLIS = 100;
	private static final int MENU_SIZE = 5;
	private static final int SHEETS[] = { 0, 2, 4, 9 };
	private static final int KINDS[] = { 9, 11 };
	private static Game game;
	private static Random random = new Random();
	private static int pendingKeys;
	private static int keys;
	private final Image buffer = Image.createImage(240, Screen.height);
	public static Graphics screenGraphics;
	public static int gameState;
	public static int gameMode;
	public static boolean easyMode;
	public static int menuIndex;
	/**
	 * These are parallel pool arrays, and nextActor holds -1 at the end of the list.
	 */
	public static QuizActor actors[] = new QuizActor[16];
	public static short nextActor[] = new short[16];
	public static int firstActor = -1;
	public static SpriteSheet imageSets[] = new SpriteSheet[10];
	public static FrameData frameSheets[] = new FrameData[12];
	public static int cameraX;
	public static int cameraY;
	public static int viewOffsetY;
	public static byte levelData[];
	public static int actorOffsets[];
	public static int slotFlags[];
	public static short slotBoxes[];
	public static byte tracks[][][];
	public static int trackSet;
	public static int trackFrame;
	public static int trackTick;
	public static byte events[][];
}
