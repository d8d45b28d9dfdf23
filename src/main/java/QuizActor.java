/*
 * Runs a quiz level as a set of actors. Static fields hold the round shared by every instance: the
 * question arrays, the current index, score, timers and modal flags. loadLevel sets count and
 * maxCount for the game mode and calls a setup method that allocates those arrays before create
 * builds a kind-11 actor. create's postFrameProcess then fills the questions for frames 2 and 5.
 * Each tick goes tick → tickFrame → updateRound (parity or counting logic), and paint dispatches
 * to paintLevel or paintQuiz. Other kinds are sprites animated through setFrame, decodeFrame and
 * advanceAnimation, or loaded from level data via activate and load. Positions are fixed point
 * with 8 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public final class QuizActor {
	/**
	 * Fixed point: the pixel column is x >> 8, so 120 pixels is stored as 120 << 8 (the same value
	 * as 30 << 10).
	 */
	public int x;
	/**
	 * Taken from slot 1 of the sheet's offset record in updateOffsets; updateChase adds it to y
	 * each tick, so it acts as a vertical speed.
	 */
	public int dx;
	public int y;
	public int offsetY;
	public int kind;
	/**
	 * create sets 12, initRound raises round actors to 15, and reset sets -1.
	 */
	public int layer;
	public int paletteIndex;
	/**
	 * Step within the frame sequence; advanceAnimation leaves it at -1 when a non-holding sequence
	 * ends.
	 */
	public int frameStep;
	public int frame;
	public int frameIndex;
	/**
	 * Ticks the current step lasts, taken from the low 5 bits of the frame word (0 to 31).
	 */
	public int frameLength;
	public short[] collisionBoxes;
	public int animTick;
	public int triggerGroup;
	public int triggerIndex = 0;// 这个只在关卡里的动作生物类型使用
	/**
	 * Static, so one running event blocks track events for every actor, not just this one.
	 */
	public static boolean locked = false;// 防止玩家在一个事件生效期间触发其它事件，只能顺序执行
	/**
	 * deactivate refuses to release the actor while this is positive.
	 */
	public int pending;
	/**
	 * If bit 0x4000 is clear the actor updates normally; 0x4002 and 0x4003 destroy it on the next
	 * tick, the latter also flagging its slot.
	 */
	public int state;
	/**
	 * stateId -1 marks a free actor that tick skips; slot indexes GameEngine.actorOffsets and
	 * slotFlags.
	 */
	public int stateId = -1, slot;
	/**
	 * Bit 0x10 holds the last animation step, 0x400 flags the slot on release, and 0x4000 removes
	 * the actor once its animation is done.
	 */
	public int attrs;
	public int delay = 50;
	/**
	 * Counts ticks since the last setFrame, which resets it.
	 */
	private int counter;

	public int offsetX;

	public FrameData sheet;

	public boolean mirrorX;
	public boolean mirrorY;
	public boolean animationDone;

	/**
	 * create sets -1; updateChase acts only on phases 0 and 1.
	 */
	public int phase;

	public int targetX;
	/**
	 * In duel mode, the x of the partner sprite to walk to.
	 */
	public int spare;
	/**
	 * Duel move step 0 to 3 for sprites paired by shufflePairs; unpaired sprites get -1 and do not
	 * move.
	 */
	public int subState;

	/**
	 * Number of questions in the level; loadLevel must set it before any setup method sizes the
	 * arrays below.
	 */
	public static int count;

	/**
	 * Built at class load while count is still 0, so they start empty; each setup method replaces
	 * them with arrays of the current count.
	 */
	public static String[] labels = new String[count];

	/**
	 * Parity rounds store 1 for an even digit sum and 0 for odd; counting rounds store how many
	 * items match the question.
	 */
	public static int[] answers = new int[count];

	public static int[] marks = new int[count];

	/**
	 * Per question: 0 unanswered, 1 correct, 2 wrong; paint code picks its marks from this.
	 */
	public static int[] results = new int[count];

	public static int index;

	public static int waitTicks;

	/**
	 * In parity rounds, true while the list scrolls to the next row; in counting rounds, true
	 * while the item grid is on screen.
	 */
	public static boolean revealing;

	public static boolean finished = false;

	public static int score;

	/**
	 * While set, a modal box shows the correct answer and the round waits for key 1 << 20.
	 */
	public static boolean wrongShown = false, endShown = false;

	/**
	 * Set on a wrong counting answer and turned into endShown once the answer delay ends, so the
	 * box appears after the feedback animation.
	 */
	public static boolean pendingWrong = false;

	/**
	 * Timer bar: panelTick counts up to maxCount ticks per question; panelX and panelY place the
	 * bar under the current row.
	 */
	public static int panelWidth, maxCount, panelTick = 0, panelX, panelY;

	public String answerText = null;

	public static String[] options;

	/**
	 * Ticks the counting grid stays visible, derived from the item count by computeSize.
	 */
	public static int roundTicks;

	/**
	 * answering and answerTick delay the next question for about ten ticks after a digit is
	 * chosen.
	 */
	public static boolean answering;

	public static int answerTick;

	public int spriteId;
	/**
	 * Indices into GameEngine.actors of the chase and duel sprites; spriteCount of them are used.
	 */
	public static int[] spriteIds;
	public static int spriteCount;
	public static int swapDuration;
	public static boolean swapping;
	public static boolean swapActive;
	public static int swapTick;
	public static boolean stageDone = false;
	/**
	 * Slide offset of the counting stage between questions; slideStep grows by 3 each tick, so the
	 * slide accelerates.
	 */
	public static int slide;
	public static int initDelay = 5, slideStep = initDelay;
	/**
	 * grid[i] holds the item values of question i (each below 16), and targets[i] holds what the
	 * question asks to count.
	 */
	public static int[][] grid;
	public static int[] targets;
	public static int chosenIndex;
	public int answerIdx;
	public static int pathPos;
	public static int[] path;
	/**
	 * 5120 is 20 << 8, so duel sprites move 20 pixels per tick.
	 */
	public static int moveSpeed = 5120;
	/**
	 * partner[i] is the sprite that i swaps with (-1 if none); side[i] is 0 for the sprite that
	 * walks above and 1 for the one that walks below.
	 */
	public static int[] partner, side;
	public static int pairTotal, pairsDone;
	/**
	 * Per sprite: 1 after being hit in frame 14, 2 after frame 19.
	 */
	public static int[] merged;
	public static boolean pendingRetry = false;
	/**
	 * cells[i] is the 3 by 3 on/off board of flip question i.
	 */
	public static boolean[][][] cells;

	public QuizActor() {
	}
	/**
	 * Sizes all four arrays to count, empties the labels so fillLabels can append to them, and
	 * clears marks to -1. It then places a frame-0 round actor at startX pixels and row y 146 and
	 * lays out the timer bar under its first row.
	 */
	public static final void setupTimedRound(int mode, boolean variant, int startX) {
		labels = new String[count];
		answers = new int[count];

		marks = new int[count];
		results = new int[count];
		int gy = 146 << 8;
		index = 0;
		waitTicks = 0;
		for (int i = 0; i < count; i++) {
			results[i] = 0;
			marks[i] = -1;
			labels[i] = "";
		}
		QuizActor actor = create(11, 0, startX << 8, gy, false);
		layoutPanel(actor);
	}
	/**
	 * Centres a 196-pixel bar on a 240-pixel screen (panelX = 120 - 98 = 22) and puts it 38 pixels
	 * below the current row, whose rows are 48 apart. Example: y = 146 << 8 and index 0 give
	 * panelY 184; index 2 gives 280.
	 */
	public static final void layoutPanel(QuizActor actor) {
		panelWidth = 196;
		panelTick = 0;
		panelX = 120 - (panelWidth / 2);
		int rowY = actor.y >> 8;
		for (int row = 0; row < index; row++) {
			rowY += 48;
		}
		rowY += 38;
		panelY = rowY;
	}
	/**
	 * Returns true once every maxCount calls and restarts the count. With maxCount 30, the 30th
	 * call reports the timeout.
	 */
	public static final boolean tickPanel() {
		panelTick++;
		if (panelTick >= maxCount) {
			panelTick = 0;
			return true;
		}
		return false;
	}

	/**
	 * The marker moves panelTick * panelWidth / maxCount pixels along the bar. At tick 15 of 30 it
	 * sits at 22 + 98 = 120, the screen centre.
	 */
	public final void drawPanel() {
		if (!revealing) {
			int left = 120 - panelWidth / 2;
			GameEngine.imageSets[0].drawFrame(GameEngine.screenGraphics, 17, left, panelY, 0, 0);
			GameEngine.imageSets[0].drawFrame(GameEngine.screenGraphics, 16, panelX + panelTick * panelWidth / maxCount, panelY - 4, 0, 0);
		}
	}
	/**
	 * Unlike the other setups, this one leaves labels as they are; it creates a frame-1 actor at
	 * 120 pixels (30 << 10) and row 185.
	 */
	public static final void setupRoundFrame1() {
		answers = new int[count];
		results = new int[count];
		marks = new int[count];
		waitTicks = 0;
		for (int i = 0; i < count; i++) {
			marks[i] = -1;
			results[i] = 0;
		}
		create(11, 1, 30 << 10, 185 << 8, false);
	}
	/**
	 * The frame-2 actor made here triggers fillLabels through create, so the labels must already
	 * be empty strings for the digits to be appended cleanly.
	 */
	public static final void setupParity() {
		labels = new String[count];

		answers = new int[count];

		results = new int[count];

		marks = new int[count];

		waitTicks = 0;
		for (int i = 0; i < count; i++) {
			answers[i] = 0;
			marks[i] = -1;
			results[i] = 0;
			labels[i] = "";
		}
		QuizActor actor = create(11, 2, 20 << 10, 146 << 8, false);
		layoutPanel(actor);
	}

	// 每题随机生成四个数字，数字之和为偶数时答案为1
	public static final void fillLabels() {
		// Example: digits 3, 5, 2, 8 give the label "3528" and sum 18, which is even, so
		// answers[i] becomes 1; odd sums keep the 0 from allocation.
		for (int i = 0; i < count; i++) {
			int sum = 0;
			for (int digit = 0; digit < 4; digit++) {
				int randNum = GameEngine.randomInt(0, 9);
				labels[i] += randNum;
				sum += randNum;
			}
			if (sum % 2 == 0)
				answers[i] = 1;
		}
	}
	/**
	 * Draws one row per question, 48 pixels apart, starting at the actor's y. It skips rows whose
	 * bottom (top + 28) is at or above 40 and stops at the first row starting at 280 or lower.
	 */
	public final void paintLevel() {
		// 画关卡的内容
		Stage.drawBackground(0, 0);
		int gx = this.x >> 8;
		int gy = this.y >> 8;
		for (int row = 0; row < count; row++) {
			if (gy + 28 > 40) {
				if (gy >= 280)
					break;
				for (int ch = 0; ch < labels[row].length(); ch++) {
					// Each character is looked up by its position in the glyph string, and that
					// position is the frame number drawn from image set 0.
					int glyph = "0123456789+-=*{[".indexOf(labels[row]
							.charAt(ch));
					GameEngine.imageSets[0].drawFrame(GameEngine.screenGraphics, glyph, gx, gy, 0, 0);
					// frameSizes holds a width and height pair per frame, so the width of frame g
					// is at index g << 1.
					gx += GameEngine.imageSets[0].frameSizes[glyph << 1];
				}
				int endX = gx;
				// The current row gets image set 2 markers: frame 1 right after the text and frame
				// 0 just left of it, offset by frame 0's width.
				if (row == index) {
					GameEngine.imageSets[2].drawFrame(GameEngine.screenGraphics, 1, gx, gy, 0, 0);
					gx = (this.x >> 8)
							- GameEngine.imageSets[2].frameSizes[0];
					GameEngine.imageSets[2].drawFrame(GameEngine.screenGraphics, 0, gx, gy, 0, 0);
				}
				// The result mark is centred over the text: its left edge is startX + (endX -
				// startX) / 2 minus half of frame 0's width.
				if (results[row] == 1)
					GameEngine.imageSets[9].drawFrame(GameEngine.screenGraphics, 0, ((this.x >> 8) + (endX - (this.x >> 8)) / 2
							- GameEngine.imageSets[9].frameSizes[0] / 2), gy, 0, 0);
				else if (results[row] == 2) {
					GameEngine.imageSets[9].drawFrame(GameEngine.screenGraphics, 1, (this.x >> 8) + (endX - (this.x >> 8)) / 2
							- GameEngine.imageSets[9].frameSizes[0] / 2, gy, 0, 0);
				}

				gx = this.x >> 8;
				gy += 48;
			} else
				gy += 48;
		}
		if (!finished)
			drawPanel();
		// The modal box text is picked from two strings by the current answer; it stays up until
		// updateRoundEven sees the confirm key.
		if (wrongShown) {
			if (answers[index] == 1)
				answerText = "\u5076\u6570";
			else
				answerText = "\u5947\u6570";
			GameEngine.screenGraphics.setColor(0);
			GameEngine.screenGraphics.fillRect(30, 100, 180, 100);
			GameEngine.screenGraphics.setColor(0xffffff);
			GameEngine.screenGraphics.drawString("\u6b63\u786e\u7b54\u6848\u4e3a\uff1a", 120, 100, Graphics.TOP | Graphics.HCENTER);
			GameEngine.screenGraphics.drawString(answerText, 120,123, Graphics.TOP | Graphics.HCENTER);
			GameEngine.screenGraphics.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", 120,146, Graphics.TOP | Graphics.HCENTER);
		}
	}
	/**
	 * 关卡开始
	 */
	public static final void loadLevel() {
		// Stage resets come first because the setup methods below create actors and read the
		// shared flags.
		GameEngine.clearActors();
		easy = GameEngine.easyMode;
		revealing = false;
		answering = false;
		index = 0;
		stageDone = false;
		// Image set 9 holds the right and wrong feedback animations that paintQuiz plays.
		GameEngine.frameSheets[9].images = GameEngine.imageSets[9];
		resetIndex();
		// Each case sets count, and maxCount for timed modes, before its setup allocates arrays.
		// Easy mode shrinks them, for example mode 1 goes from 20 to 10 questions and mode 2's
		// 30-tick timer becomes 25. Modes without a case create no round actor.
		switch (GameEngine.gameMode) {
			case 0: {
				QuizActor.count = 10;
				if (easy)
					QuizActor.count -= 0;
				setupChase();
				break;
			}
			case 1: {
				QuizActor.count = 20;
				if (easy)
					QuizActor.count -= 20 / 2;
				setupCounting();
				break;
			}
			case 2: {
				QuizActor.count = 20;
				QuizActor.maxCount = 30;
				if (easy) {
					QuizActor.count -= 20 / 4;
					QuizActor.maxCount = QuizActor.maxCount - QuizActor.maxCount
							/ 6;
				}
				// 把0号图改成0号字库
				GameEngine.frameSheets[0].images = GameEngine.imageSets[0];
				setupTimedRound(3, false, 60);
				break;
			}
			case 4: {
				QuizActor.count = 15;
				if (easy)
					QuizActor.count -= 15 / 3;
				setupDuel();
				break;
			}
			case 5:
				QuizActor.count = 30;
				if (easy)
					QuizActor.count -= 30 / 2;
				// 5号图变成了5号字库
				GameEngine.frameSheets[5].images = GameEngine.imageSets[5];
				setupRoundFrame7();
				break;
			case 6: {
				QuizActor.count = 20;
				QuizActor.maxCount = 30;
				if (easy) {
					QuizActor.count -= 20 / 4;
					QuizActor.maxCount = QuizActor.maxCount - QuizActor.maxCount
							/ 6;
				}
				GameEngine.frameSheets[0].images = GameEngine.imageSets[0];
				setupTimedRound(3, true, 60);
				break;
			}
			case 8: {
				QuizActor.count = 30;
				if (easy)
					QuizActor.count -= 30 / 3;
				GameEngine.frameSheets[1].images = GameEngine.imageSets[1];
				setupRoundFrame1();
				break;
			}
			case 9:
			{
				QuizActor.count = 30;
				QuizActor.maxCount = 30;
				if (easy) {
					QuizActor.count -= 30 / 3;
					QuizActor.maxCount = QuizActor.maxCount - QuizActor.maxCount
							/ 6;
				}
				setupParity();
				break;
			}
			case 10: {
				QuizActor.count = 20;
				QuizActor.maxCount = 60;
				if (easy) {
					QuizActor.count -= 20 / 4;
					QuizActor.maxCount = QuizActor.maxCount - QuizActor.maxCount
							/ 6;
				}
				GameEngine.frameSheets[0].images = GameEngine.imageSets[0];
				setupTimedRound(4, false, 40);
				break;
			}
			case 12:
			{
				QuizActor.count = 10;
				if (easy)
					QuizActor.count -= 0;
				GameEngine.frameSheets[6].images = GameEngine.imageSets[6];
				setupFlip();
				break;
			}
			case 13: {
				QuizActor.count = 30;
				if (easy)
					QuizActor.count -= 30 / 2;
				setupOptionsRound();
				break;
			}
			case 14: {
				QuizActor.count = 20;
				QuizActor.maxCount = 70;
				if (easy) {
					QuizActor.count -= 20 / 4;
					QuizActor.maxCount -= 10;
				}
				GameEngine.frameSheets[0].images = GameEngine.imageSets[0];
				setupTimedRound(4, true, 40);
				break;
			}
		}
		// Reset after setup, so no setup method can leave a stale score or wait count.
		score = 0;
		finished = false;
		waitTicks = 0;
		GameEngine.finishLevelSetup();
	}
	/////////////////核心玩法开始
	public static final void setupOptionsRound() {
		labels = new String[count];
		results = new int[count];
		options = new String[count];
		waitTicks = 0;
		revealing = true;
		for (int i = 0; i < count; i++) {
			results[i] = 0;
			labels[i] = "";
			options[i] = "";
		}
		create(11, 3, 50 << 8, 146 << 8, false);
	}
	public static final void resetAnswerTick() {
		answerTick = 0;
	}
	//猫和老鼠那个
	public static final void setupChase() {
		spriteIds = new int[4];

		results = new int[count];
		create(11, 4, 0, 0, false);
	}
	/**
	 * The arrays must exist before create, because the frame-5 actor's initRound calls
	 * buildTargets, which writes grid, targets and answers. The fresh answers array also restarts
	 * the counts at 0 for answers[i]++.
	 */
	public static final void setupCounting() {
		grid = new int[count][];
		targets = new int[count];

		answers = new int[count];

		marks = new int[count];

		results = new int[count];
		waitTicks = 0;
		revealing = true;
		for (int i = 0; i < count; i++) {
			results[i] = 0;
			marks[i] = -1;
		}
		create(11, 5, 30 << 10, 140 << 8, false);
	}
	/**
	 * 24 ticks for 4 items plus 2 per extra item: 4 items give 24, 6 give 28 and 9 give 34.
	 */
	public static final void computeSize() {
		roundTicks = 24 + (grid[index].length - 4) * 2;
	}
	public static final void setupDuel() {
		pendingRetry = false;

		results = new int[count];
		create(11, 6, 0, 0, false);
	}
	// 随机选出一对角色互换位置
	public static final void shufflePairs() {
		for (int i = 0; i < spriteCount; i++) {
			GameEngine.actors[spriteIds[i]].subState = -1;
		}
		partner = new int[spriteCount];
		side = new int[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			partner[i] = -1;
		}
		pairsDone = 0;
		pairTotal = 1;
		for (int i = 0; i < spriteCount && pairsDone < pairTotal; i++) {
			int a = GameEngine.randomInt(0, spriteCount - 1);
			int b = GameEngine.randomInt(0, spriteCount - 1);
			boolean ok = false;
			while (!ok) {
				if (partner[a] != -1) {
					a++;
					if (a >= spriteCount)
						a = 0;
				} else {
					if (partner[b] != -1 || b == a) {
						b++;
						if (b >= spriteCount)
							b = 0;
					} else {
						partner[a] = b;
						partner[b] = a;
						side[a] = 0;
						side[b] = 1;
						GameEngine.actors[spriteIds[a]].subState = 0;
						GameEngine.actors[spriteIds[b]].subState = 0;
						ok = true;
						pairsDone++;
					}
				}
			}
		}
	}
	/**
	 * Same reset as setupRoundFrame1, but the frame-7 actor starts at row 160.
	 */
	public static final void setupRoundFrame7() {
		answers = new int[count];
		results = new int[count];
		marks = new int[count];
		waitTicks = 0;
		for (int i = 0; i < count; i++) {
			marks[i] = -1;
			results[i] = 0;
		}
		create(11, 7, 30 << 10, 160 << 8, false);
	}
	/**
	 * Each board starts all off and receives five random presses. A press toggles a plus shape,
	 * and presses commute and undo themselves, so pressing the same cells again restores a uniform
	 * board. A board that comes out uniform is pressed again by repeating the same index.
	 */
	public static final void setupFlip() {
		cells = new boolean[count][3][3];
		results = new int[count];
		waitTicks = 0;
		for (int i = 0; i < count; i++) {
			results[i] = 0;
			for (int tap = 0; tap < 5; tap++) {
				int cell = GameEngine.randomInt(0, 8);
				toggleCell(i, cell / 3, cell % 3);
			}
			// 已经全部同色时重新生成这一题
			if (isUniform(i)) {
				i--;
			}
		}
		create(11, 8, 30 << 10, 160 << 8, false);
	}
	/**
	 * Flips the cell and its in-bounds orthogonal neighbours: the centre (1, 1) flips five cells
	 * and a corner flips three.
	 */
	public static final void toggleCell(int i, int row, int col) {
		cells[i][row][col] = !cells[i][row][col];
		if (col > 0) {
			cells[i][row][col - 1] = !cells[i][row][col - 1];
		}
		if (col < 3 - 1) {
			cells[i][row][col + 1] = !cells[i][row][col + 1];
		}
		if (row < 3 - 1) {
			cells[i][row + 1][col] = !cells[i][row + 1][col];
		}
		if (row > 0) {
			cells[i][row - 1][col] = !cells[i][row - 1][col];
		}
	}
	/**
	 * Compares every cell with cell (0, 0) and fails at the first difference.
	 */
	public static final boolean isUniform(int i) {
		boolean first = false;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				if (row == 0 && col == 0) {
					first = cells[i][row][col];
				}
				if (cells[i][row][col] != first)
					return false;
			}
		}
		return true;
	}
	/////////////////核心玩法结束

	public static final void nextLevel() {
		GameEngine.clearActors();
		GameEngine.setState(69, true);
	}
	public static final void resetIndex() {
		resultFrame = 0;
	}
	/**
	 * Shared by both feedback animations; it clamps at the last entry, so the final frame holds
	 * once the sequence ends.
	 */
	public static final void nextRightFrame() {
		resultFrame++;
		if (resultFrame >= rightFrames.length) {
			resultFrame = rightFrames.length - 1;
		}
	}
	public static final void nextWrongFrame() {
		resultFrame++;
		if (resultFrame >= wrongFrames.length) {
			resultFrame = wrongFrames.length - 1;
		}
	}
	// 公用
	public final void tick() {
		if (stateId == -1)
			return;
		if ((state & 0x4000) == 0) {
			counter++;
			delay++;
			tickFrame();
			return;
		}
		if (state == 0x4002) {
			destroy(false);
			return;
		}
		if (state == 0x4003) {
			destroy(true);
			return;
		}
	}
	/**
	 * Kind 3 is a chase or duel sprite and kind 11 the round controller; other kinds get no
	 * per-tick logic.
	 */
	private void tickFrame() {
		switch (kind) {
			case 3: // 猫和老鼠
			{
				updateChase();
				return;
			}
			case 11:
			{
				updateRound();
				break;
			}
		}
	}
	public final void postFrameProcess(int i) {
		setupSheet();
		setupFrame();
	}
	/**
	 * Kinds below 11 take the image set with their own number; round actors keep the sheet create
	 * gave them.
	 */
	private void setupSheet() {
		if (kind < 11)
			sheet.images = GameEngine.imageSets[kind];
	}
	private void setupFrame() {
		switch (kind) {
			case 11:
			{
				initRound();
				break;
			}
		}
	}
	/**
	 * Question data is generated here, after create has set the frame, so frame 2 gets digit
	 * labels and frame 5 gets counting grids.
	 */
	public final void initRound() {
		layer = 15;
		switch (frame) {
			case 2: {
				fillLabels();
				return;
			}
			case 5: {
				buildTargets();
				break;
			}
			default:
				break;
		}
	}
	/**
	 * Clears mirroring and the sheet even when release is refused. It refuses when the actor is
	 * already free, still pending, or has state bit 32. Bit 0x400 of attrs marks the slot before
	 * the bit-32 check, so the slot can be flagged while the actor stays.
	 */
	public final boolean deactivate() {
		mirrorX = false;
		mirrorY = false;
		if (sheet != null) {
			sheet = null;
		}
		if (stateId < 0)
			return false;
		if (pending > 0) {
			return false;
		}
		if ((attrs & 0x400) != 0) {
			GameEngine.slotFlags[slot] |= 0x400;
		}
		if (hasFlags(32))
			return false;
		stateId = -1;
		return true;
	}
	/**
	 * Frames 0, 1, 3 and 4 have no per-tick logic here.
	 */
	public final void updateRound() {
		switch (frame) {
			case 0:
			case 1:
			case 3:
			case 4:

			{
				break;
			}

			case 2: {
				updateRoundEven();
				break;
			}
			case 5: {
				updateMatch();
				break;
			}
		}
	}
	/**
	 * Input and removal happen here too: a finished animation with attrs bit 0x4000 removes the
	 * actor. Sprites are drawn relative to the camera, the clip is restored to the full screen,
	 * and the animation advances once per paint. Exceptions are printed and swallowed so one bad
	 * actor does not stop the frame.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (animationDone && (attrs & 0x4000) != 0) {
				GameEngine.removeActor(stateId);
				return;
			}
			if (kind != 11) {
				sheet.draw(paletteIndex, frameIndex, 
						((x >> 8) - (GameEngine.cameraX)),
						((y >> 8) - (GameEngine.cameraY) + GameEngine.viewOffsetY), mirrorX,mirrorY);
				graphics.setClip(0, 0, 240, Screen.height);
				advanceAnimation();
			} else {
				switch (frame) {
					case 0: {
						break;
					}
					case 1: {

						break;
					}
					case 2: {
						paintLevel();
						break;
					}
					case 3: {
						break;
					}
					case 4: {
						break;
					}
					case 5: {
						paintQuiz();
						break;
					}
					case 6: {
						break;
					}
					case 7: {

						break;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Order matters: the wrong-answer box blocks everything, then the finished delay, then the
	 * scroll, then input. Confirming the box advances the index exactly like a correct answer
	 * would.
	 */
	public final void updateRoundEven() {
		Stage.instance.update();
		if (wrongShown) {
			Stage.instance.pause();
			if (GameEngine.isKeyPressed(1 << 20)) {
				Stage.instance.resume();
				wrongShown = false;
				index++;
				resetIndex();
				// The index is clamped to the last question so paint code can still index the
				// arrays after the level ends.
				if (index >= count) {
					index = count - 1;
					finished = true;
					waitTicks = 0;
					Stage.instance.resume();
				} else {
					revealing = true;
				}
			}
			return;
		}
		if (finished) {
			waitTicks++;
			if (waitTicks >= 2) {
				Stage.instance.resume();
				nextLevel();
			}
			return;
		}
		// Two ticks of 6 << 10 (24 pixels) move the list up 48 pixels, one row. layoutPanel then
		// sees index one higher and y 48 lower, so the bar stays put.
		if (revealing) {
			y -= 6 << 10;
			waitTicks++;
			if (waitTicks >= 2) {
				waitTicks = 0;
				revealing = false;
				layoutPanel(this);
			}
		}
		if (!revealing) {
			boolean correct = false;
			boolean pressed = false;
			// Key 1 << 2 answers for an odd sum (answer 0), and key 1 << 3 for an even one; keys
			// count only in game state 10.
			if (GameEngine.isKeyPressed(1 << 2) && GameEngine.gameState == 10) {
				if (answers[index] == 0)
					correct = true;
				else
					correct = false;
				pressed = true;
			} else if (GameEngine.isKeyPressed(1 << 3) && GameEngine.gameState == 10) {
				if (answers[index] == 1)
					correct = true;
				else
					correct = false;
				pressed = true;
			}
			// 超时按答错处理
			if (tickPanel()) {
				pressed = true;
				correct = false;
				marks[index] = -1;
			}
			if (pressed) {
				// A wrong answer leaves index unchanged until the box is confirmed.
				if (!correct) {
					results[index] = 2;
					GameEngine.onWrongAnswer();
					RA.audio.play(2, 1);
					wrongShown = true;
					return;
				}
				results[index] = 1;
				RA.audio.play(3, 1);
				score++;
				index++;
				resetIndex();
				if (index >= count) {
					index = count - 1;
					finished = true;
					waitTicks = 0;
				} else {
					revealing = true;
				}
			}
		}
	}

	/**
	 * Checks run in priority order: answer box, slide-out, answer delay, level end, grid display,
	 * digit input. The box is dismissed by paintQuiz, which sets stageDone.
	 */
	public final void updateMatch() {
		Stage.instance.update();
		if (endShown) {
			Stage.instance.pause();
			return;
		}
		if (stageDone) {
			if (pendingWrong) {
				endShown = true;
				pendingWrong = false;
			}
			// With slideStep at 5 the offsets run -5, -13, -24, -38, -55, -75, -96, so the slide
			// ends on its seventh tick.
			slide -= slideStep;
			slideStep += 3;
			if (slide <= -80) {
				slide = 0;
				revealing = true;
				stageDone = false;
				GameEngine.clearActors();
				// setupCounting makes a new actor and regenerates every question, but index is
				// kept, so play continues with the next question.
				setupCounting();
			}
			return;
		}
		if (answering) {
			// answerTick counts 0 through 9 and the delay ends on the tick it reaches 10.
			// computeSize then sizes the display time for the new index.
			if (answerTick >= 10) {
				Stage.instance.resume();
				resetAnswerTick();
				index++;
				resetIndex();
				if (index >= count) {
					Stage.instance.resume();
					index = count - 1;
					if (pendingWrong) {
						endShown = true;
						pendingWrong = false;
						return;
					}
					finished = true;
					waitTicks = 0;
				} else {
					if (pendingWrong) {
						endShown = true;
						pendingWrong = false;
					}
					stageDone = true;
					revealing = true;
				}
				computeSize();
				answering = false;
			} else
				answerTick++;
			return;
		}
		if (finished) {
			waitTicks++;
			if (waitTicks >= 2) {
				nextLevel();
			}
			return;
		}
		if (revealing) {
			waitTicks++;
			if (waitTicks >= roundTicks) {
				waitTicks = 0;
				revealing = false;
			}
		}
		if (!revealing) {
			int correct = 0;
			boolean pressed = false;
			for (int i = 0; i < 10; i++) {
				// 1 << 4 + i parses as 1 << (4 + i), so digit keys 0 to 9 are bits 4 to 13; the
				// lowest pressed digit wins.
				if (GameEngine.isKeyPressed(1 << 4 + i) && GameEngine.gameState == 10) {
					chosenIndex = i;
					pressed = true;
					
					answerIdx=index;
					if(answers[index]==i){
						correct = 1;
					}else{
						correct = 0;
						System.out.println("cuonan");
					}
					break;
				}

			}
			if (pressed) {
				answering = true;
				answerTick = 0;
				if (correct == 1) {
					results[index] = 1;
					RA.audio.play(3, 1);
					score++;
				} else {
					results[index] = 2;
					GameEngine.onWrongAnswer();
					RA.audio.play(2, 1);
					pendingWrong = true;
				}
			}
		}
	}

	/**
	 * The answer box checks the confirm key inside paint and hands control back by setting
	 * stageDone.
	 */
	public final void paintQuiz() {
		Stage.drawBackground(0, 0);
		if (endShown) {
			Stage.instance.pause();
			GameEngine.screenGraphics.setColor(0);
			GameEngine.screenGraphics.fillRect(30, 100, 180, 100);
			GameEngine.screenGraphics.setColor(0xffffff);
			GameEngine.screenGraphics.drawString("\u6b63\u786e\u7b54\u6848\u4e3a\uff1a", 120, 100, Graphics.TOP | Graphics.HCENTER);
			GameEngine.screenGraphics.drawString(
					String.valueOf(answers[answerIdx]), 120,
					123, Graphics.TOP | Graphics.HCENTER);
			GameEngine.screenGraphics.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", 120,146, Graphics.TOP | Graphics.HCENTER);
			if (GameEngine.isKeyPressed(1 << 20)) {
				endShown = false;
				stageDone = true;
			}
			return;
		}
		int startX = this.x >> 8;
		int startY = this.y >> 8;

		// Cells are the size of item frame 4 plus 4 pixels of padding, so each item is drawn 2
		// pixels inside its border.
		int itemWidth = GameEngine.imageSets[4].frameSizes[8] + 4;
		int itemHeight = GameEngine.imageSets[4].frameSizes[9] + 4;
		int cols = 0;
		int left = 0;
		// Four items form 2 columns, six or nine form 3, centred on the actor's x. For example, 6
		// items give 2 rows of 3 starting 1.5 cell widths left of centre.
		switch (grid[index].length) {
			case 4: {
				cols = 2;
				left = startX - itemWidth;
				break;
			}
			case 6: {
				cols = 3;
				left = startX - itemWidth - itemWidth / 2;
				break;
			}
			case 9: {
				cols = 3;
				left = startX - itemWidth - itemWidth / 2;
				break;
			}
		}
		int cellX = left;
		int cellY = startY;
		if (revealing) {
			GameEngine.screenGraphics.setColor(0);
			for (int cell = 0; cell < grid[index].length; cell++) {
				GameEngine.screenGraphics.drawRect(cellX, cellY, itemWidth, itemHeight);
				int item = grid[index][cell];
				GameEngine.imageSets[4].drawFrame(GameEngine.screenGraphics, item, cellX + 2, cellY + 2, 0, 0);
				if ((cell + 1) % cols == 0) {
					cellX = left;
					cellY += itemHeight;
				} else {
					cellX += itemWidth;
				}
			}
			return;
		} else {
			String question = "";
			GameEngine.screenGraphics.setColor(0);
			GameEngine.screenGraphics.fillRect(30, 100, 180, 100);
			GameEngine.screenGraphics.setColor(0xffffff);
			GameEngine.screenGraphics.drawRect(30, 100, 180, 100);
			int textX = 40;
			
			// Targets 0 to 3 ask about an item kind, shown as icon frame target + 16 with the text
			// after it; 4 to 7 pick one of four fixed questions.
			if (targets[index] < 4) {
				int icon = targets[index] + 16;
				GameEngine.imageSets[4].drawFrame(GameEngine.screenGraphics, icon, 40, 105, 0, 0);
				textX = 40 + (GameEngine.imageSets[4].frameSizes[(icon << 1)] + 2);
				question = "\u6709\u591a\u5c11\u4e2a?";
			} else {
					switch (targets[index]) {
						case 4:
							question = "\u7eff\u8272\u6709\u591a\u5c11\u4e2a?";
							break;
						case 5:
							question = "\u84dd\u8272\u6709\u591a\u5c11\u4e2a?";
							break;
						case 6:
							question = "\u7ea2\u8272\u6709\u591a\u5c11\u4e2a?";
							break;
						case 7:
							question = "\u9ec4\u8272\u6709\u591a\u5c11\u4e2a?";
							break;
					}
			}
			GameEngine.screenGraphics.drawString(question, textX, 105,0);
			
			GameEngine.screenGraphics.setColor(0xffffff);
			GameEngine.screenGraphics.fillRect(170, 140, 20, 30);
			GameEngine.screenGraphics.setColor(0xffffff);
			GameEngine.screenGraphics.drawRect(170, 140, 20, 30);
			// The chosen digit is drawn from image set 0, and the feedback animation steps one
			// entry per paint through the shared resultFrame.
			if(answering){
				GameEngine.imageSets[0].drawFrame(GameEngine.screenGraphics, chosenIndex,170, 140, 0, 0);
				if (results[index] == 1) {
					GameEngine.frameSheets[9].draw(0, rightFrames[resultFrame], 120, 150, false, false);
					nextRightFrame();
				} else if (results[index] == 2) {
					GameEngine.frameSheets[9].draw(0, wrongFrames[resultFrame], 120, 150, false, false);
					nextWrongFrame();
					
				}
			}
			
		}
	}

	/**
	 * Restarting the same frame needs forced; otherwise the call is ignored. A new frame restarts
	 * at step 0 and reloads the per-frame offsets.
	 */
	public final void setFrame(int newFrame, boolean forced) {
		if(newFrame==-1){
			System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		}
		if (newFrame == frame && !forced)
			return;
		animationDone = false;
		frame = newFrame;
		frameStep = 0;
		animTick = 0;
		decodeFrame();
		// 刷新动画参数
		updateOffsets();
		counter = 0;
	}
	/**
	 * Each frame points to a 4-short record: entry 0 becomes offsetX, 1 becomes dx and 2 becomes
	 * offsetY, negated when mirrored. Chase sprites use offsetX and dx as per-tick velocities.
	 */
	public final void updateOffsets() {
		byte offsetIndex = sheet.offsetIndices[frame];
		dx = sheet.offsets[(offsetIndex << 2) + 1];
			offsetX = sheet.offsets[offsetIndex << 2];
			if (mirrorX) 
				offsetX = -offsetX;
			offsetY = sheet.offsets[(offsetIndex << 2) + 2];
			if (mirrorX) 
				offsetY = -offsetY;
	}
	/**
	 * Each step is two bytes. For example 0x01 and 0x43 form 0x0143 = 323, giving frame index 10
	 * and length 3.
	 */
	private void decodeFrame() {
		// 高11位为帧索引，低5位为持续时长
		int frameWord = (sheet.frameSeqs[frame][frameStep << 1] << 8)
				+ (sheet.frameSeqs[frame][(frameStep << 1) + 1] & 0xff);
		frameIndex = frameWord >> 5;
		frameLength = frameWord & 0x1f;
	}
	/**
	 * With frameLength 3, two calls return the current index and the third moves to the next step.
	 * After a non-holding end, the next call raises frameStep from -1 to 0 and replays from the
	 * start. A holding sequence returns 0 on every call. paint draws frameIndex, so the last frame
	 * stays on screen either way.
	 */
	public final int advanceAnimation() {
		if (animTick >= 0) {
			animTick++;
		}
		if (animTick < frameLength) {
			return frameIndex;
		}
		frameStep++;
		try {
			if (frameStep >= sheet.frameCounts[frame]) {
				// Without attribute bit 0x10, the step becomes -1 at the end of the sequence; with
				// it, the last step is held. Either way animationDone is set, and 0 is returned for
				// that tick.
				if ((attrs & 0x10) == 0) {
					frameStep = -1;
				} else {
					frameStep--;
				}
				animationDone = true;
				return 0;
			}
		} catch (Exception exception) {
		}
		animTick = 0;
		decodeFrame();
		return frameIndex;
	}
	/**
	 * The sheet is set before forceFrame because decodeFrame reads it. postFrameProcess runs last,
	 * so for round actors the questions are generated from the static arrays the caller just
	 * allocated.
	 */
	public static final QuizActor create(int kind, int initialFrame, int x,
			int y, boolean mirrored) {
		QuizActor actor = GameEngine.allocActor(-1, true);
		actor.x = x;
		actor.y = y;
		actor.kind = kind;
		actor.sheet = GameEngine.frameSheets[kind];
		actor.mirrorX = mirrored;
		actor.layer = 12;
		actor.phase = -1;
		if(initialFrame!=-1)actor.forceFrame(initialFrame);
		actor.postFrameProcess(-1);
		return actor;
	}
	/**
	 * Unlike setFrame, this keeps offsetX, dx, offsetY and counter, so a sprite keeps its speed
	 * unless the caller clears it.
	 */
	public final void startFrame(int nextFrame) {
		animationDone = false;
		frame = nextFrame;
		frameStep = 0;
		animTick = 0;
		decodeFrame();
	}
	/**
	 * The top two bits of flags are ignored, and the result is true only when every remaining bit
	 * is set in state; a mask of 0 always passes.
	 */
	public final boolean hasFlags(int flags) {
		int mask = flags & 0x3fffffff;

		if ((state & mask) == mask) 
			return true;
		return false;
	}

	public final boolean reset() {
		offsetX = 0;
		dx = 0;
		offsetY = 0;
		layer = -1;
		paletteIndex = 0;
		pending = 0;
		state = 0;
		attrs = 0;
		delay = 50;
		collisionBoxes = null;
		sheet = null;
		return true;
	}

	/**
	 * A slot of -1 skips loading from level data. stateId is set last, so the actor counts as
	 * active only after loading.
	 */
	public final boolean activate(int id, int slotIndex) {
		if (stateId >= 0) {
			return false;// 存在了一个对象 同样的索引 后存在的会被抹去
		}
		slot = slotIndex;// 插槽
		reset();
		if (slotIndex >= 0) {
			load(GameEngine.levelData, GameEngine.actorOffsets[slotIndex]);
		}
		stateId = id;
		return true;
	}
	public final void destroy(boolean markSlot) {
		GameEngine.removeActor(stateId);
		if (markSlot)
			GameEngine.slotFlags[slot] |= 0x400;
	}
	public final void forceFrame(int newFrame) {
		setFrame(newFrame, true);
	}
	/**
	 * Each frame has 8 shorts of boxes: box 0 is the first four and box 1 the next four. Mirroring
	 * swaps and negates the two edges, so left -3 and right 5 become -5 and 3, before the box
	 * moves to the actor's pixel position. Box 2 copies the slot's box. On an exception, corners
	 * may be only partly written.
	 */
	public final short[] getCorners(int box, short[] corners) {
		int offset = frameIndex << 3;
		try {
			if (box != 2) {
				System.arraycopy(sheet.boxes, offset
								+ (box == 0 ? 0 : 4), corners, 0, 4);
				if (mirrorX) {
					short s = corners[0];
					corners[0] = (short) (-corners[2]);
					corners[2] = (short) -s;
				}
				if (mirrorY) {
					short s = corners[1];
					corners[1] = (short) (-corners[3]);
					corners[3] = (short) -s;
				}
				GameEngine.offsetBox(corners, x >> 8, y >> 8);
			} else
				System.arraycopy(GameEngine.slotBoxes, slot << 2, corners, 0, 4);
		} catch (Exception exception) {
		}
		return corners;
	}
	public final short getZeroShort(int i) {
		return 0;
	}

	/**
	 * Frame 22 sprites just follow the sprite at the current path entry. Phase 0 sprites alternate
	 * between even idle frames and odd frames that wait for their animation to end. Phase 1
	 * sprites in frames 13 or 18 fly by offsetX and dx until they hit their target.
	 */
	public final void updateChase() {
		if (22 == frame) {
			x = GameEngine.actors[spriteIds[path[pathPos]]].x;
			y = GameEngine.actors[spriteIds[path[pathPos]]].y;
			if (pendingRetry) {
				GameEngine.removeActor(stateId);
			}
			return;
		}
		if (GameEngine.gameMode == 0) {
			switch (phase) {
				case 0: {
					switch (frame) {
						case 5:
						case 7:
						case 9:
						case 11: {
							if (!animationDone)
								return;
							// Each finished cycle of an odd frame advances the swap timer; after
							// swapDuration cycles the swap ends.
							if (swapActive) {
								swapTick++;
								if (swapTick >= swapDuration) {
									swapTick = 0;
									swapActive = false;
									swapping = false;
									if (index <= 3) {
										GameEngine.randomInt(12, 15);
									} else {
										GameEngine.randomInt(6, 12);
									}
								}
							} else if (swapping) {
								// 没有角色停在13或18帧时才结束
								boolean none = true;
								short next;
								for (int target = GameEngine.firstActor; target >= 0; target = next) {
									next = GameEngine.nextActor[target];
									QuizActor actor = GameEngine.actors[target];
									if (actor.kind == 3) {
										if (actor.frame == 13||actor.frame== 18) {
											none = false;
											break;
										}
									}
								}
								if (none) {
									revealing = false;
									GameEngine.randomInt(0, spriteCount - 1);
								}
							}
							startFrame(frame - 1);
							break;
						}
					}
					break;
				}
				case 1: {

					if (frame == 13||frame == 18) {
						x += offsetX;
						y += dx;
						GameEngine.actors[spriteId].getCorners(0,scratchA);
						// On a hit the flyer moves to its next frame and stops. The target moves
						// to its next frame unless it already shows an odd frame, and the target's
						// spriteId counts the hit.
						if (overlaps(scratchA)) {
							startFrame(frame + 1);
							if (GameEngine.actors[spriteId].frame != 5
									&& GameEngine.actors[spriteId].frame != 9
									&&GameEngine.actors[spriteId].frame != 7
									&&GameEngine.actors[spriteId].frame != 11) {
								GameEngine.actors[spriteId].startFrame(GameEngine.actors[spriteId].frame + 1);
							}
							GameEngine.actors[spriteId].spriteId++;
							offsetX = 0;
							dx = 0;
						}
					}
					break;
				}
			}
		} else if (GameEngine.gameMode == 4) {
			switch (phase) {
				case 0: {
					switch (frame) {
						case 4:
						case 6:
						case 8:
						case 10: {
							// The walk runs only while revealing and not swapping. A side-0 sprite
							// goes up to row 110, across to its partner's x, then down to 160; a
							// side-1 sprite goes down to 210 first. At 20 pixels per tick, going
							// from 160 to 110 takes three ticks because of the clamp.
							if (swapActive || !revealing) {
								break;
							}
							switch (subState) {
								case 0: {
									if (side[spriteId] == 0) {
										y -= moveSpeed;
										if (y <= 110 << 8) {
											y = 110 << 8;
											subState = 1;
											targetX = GameEngine.actors[spriteIds[partner[spriteId]]].x;
										}
										break;
									}
									y += moveSpeed;

									if (y >= 210 << 8) {
										y = 210 << 8;
										subState = 1;
										targetX = GameEngine.actors[spriteIds[partner[spriteId]]].x;
									}
									break;
								}
								case 1: {
									if (x < targetX) {
										x += moveSpeed;
										if (x >= targetX) {
											x = targetX;
											subState = 2;

										}
										break;
									}
									x -= moveSpeed;
									if (x <= targetX) {
										x = targetX;
										subState = 2;
									}
									break;
								}
								case 2: {
									if (side[spriteId] == 0) {
										y += moveSpeed;
										if (y >= 160 << 8) {
											y = 160 << 8;
											subState = 3;
										}
										break;
									}
									y -= moveSpeed;
									if (y <= 160 << 8) {
										y = 160 << 8;
										subState = 3;
									}
									break;
								}
							}
							break;
						}
						case 5:
						case 7:
						case 9:
						case 11: {
							if (!animationDone)
								return;
							if (swapActive) {
								swapTick++;
								if (swapTick >= swapDuration) {
									swapTick = 0;
									swapActive = false;
									swapping = false;
									shufflePairs();
								}
							}
							startFrame(frame - 1);
							break;
						}
					}
					break;
				}
				case 1: {

					if (frame == 13||frame == 18) {
						x += offsetX;
						y += dx;
						GameEngine.actors[spriteId].getCorners(0,scratchA);
						if (overlaps(scratchA)) {
							startFrame(frame + 1);
							if (GameEngine.actors[spriteId].frame != 5
									&& GameEngine.actors[spriteId].frame != 9&&GameEngine.actors[spriteId].frame != 7
									&&GameEngine.actors[spriteId].frame != 11) {
								// The hit is recorded at the target's position in spriteIds: 1
								// when the flyer hit in frame 13 (now 14), 2 from frame 18 (now
								// 19).
								int idx = 0;
								for (; idx < spriteIds.length; idx++) {
									if (spriteIds[idx] == spriteId) {
										break;
									}
								}
								if (frame == 14) 
									merged[idx] = 1;
								else if (frame == 19) 
									merged[idx] = 2;
								
								GameEngine.actors[spriteId].startFrame(GameEngine.actors[spriteId].frame + 1);
							}
							offsetX = 0;
							dx = 0;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Item values are r * 4 + c, with c the index of one of 2 to 4 chosen values, so value % 4
	 * tells the chosen values apart while value / 4 may repeat. Easy mode always uses 9 items;
	 * otherwise questions 0 to 4 use 4, 5 to 9 use 6, and the rest use 9.
	 */
	public final void buildTargets() {
		for (int i = 0; i < count; i++) {
			int itemCount = 4;
			if (easy) {
				itemCount = 9;
			} else if (i < 5) {
				itemCount = 4;
			} else if (i < 10) {
				itemCount = 6;
			} else {
				itemCount = 9;
			}

			int distinctColors = GameEngine.randomInt(2, 4);
			int[] itemValues = new int[distinctColors];
			for (int c = 0; c < distinctColors; c++) {
				itemValues[c] = GameEngine.randomInt(0, 3) * 4 + c;
			}

			grid[i] = new int[itemCount];
			for (int n = 0; n < itemCount; n++) {
				grid[i][n] = itemValues[GameEngine.randomInt(0, distinctColors - 1)];
			}

			int targetIndex = GameEngine.randomInt(0, itemCount - 1);
			targets[i] = grid[i][targetIndex];
			int targetType = GameEngine.randomInt(0, 2);

			// A random item sets the target. Results 0 and 1 ask for its value % 4, and 2 asks for
			// its band of four values (target 4 to 7). Example: grid {1, 5, 9, 5} with the picked
			// item 5 counts all 4 items by % 4, but only the two 5s by band.
			if (targetType <= 1) {
				targets[i] = grid[i][targetIndex] % 4;
				for (int n = 0; n < itemCount; n++) {
					if (grid[i][n] % 4 == targets[i]) {
						answers[i]++;
					}
				}
			} else {
				if (grid[i][targetIndex] < 4) {
					targets[i] = 4;
				} else if (grid[i][targetIndex] < 8) {
					targets[i] = 5;
				} else if (grid[i][targetIndex] < 12) {
					targets[i] = 6;
				} else {
					targets[i] = 7;
				}

				for (int n = 0; n < itemCount; n++) {
					int category = 4;
					if (grid[i][n] < 4) {
						category = 4;
					} else if (grid[i][n] < 8) {
						category = 5;
					} else if (grid[i][n] < 12) {
						category = 6;
					} else {
						category = 7;
					}
					if (category == targets[i]) {
						answers[i]++;
					}
				}
			}
		}
		computeSize();
	}

	// 按轨迹表移动角色，每条记录8字节：时间、帧、事件、x、y、标志
	public final void followTrack() {
		if (locked) {
			return;
		}
		// Records are 8 bytes, so entries is the record count. The loop moves triggerIndex back or
		// forward until its record's time equals trackFrame, trackFrame lies between two records,
		// or trackFrame is past the last one.
		byte[] track = GameEngine.tracks[GameEngine.trackSet][triggerGroup];
		int entries = track.length / 8;
		int base;
		while (true) {
			base = triggerIndex * 8;
			byte flags = track[base + 7];
			if (GameEngine.trackFrame == (track[base] & 0xff)) {
				// A matching record acts only on ticks divisible by 3, since each track frame
				// spans three ticks. Flag 4 removes the actor, an event of 0 or more locks and
				// runs the event, and otherwise the frame and mirroring are applied.
				if (GameEngine.trackTick % 3 == 0) {
					if ((flags & 4) != 0) {
						GameEngine.removeActor(stateId);
						GameEngine.slotFlags[slot] |= 0x400;
						return;
					}
					byte event = track[base + 2];
					if (event >= 0) {
						locked = true;
						GameEngine.runEvent(GameEngine.events[event]);
						GameEngine.setState(16, true);
						return;
					}
					int nextFrame = track[base + 1] & 0xff;
					mirrorX = (flags & 1) == 1;
					forceFrame(nextFrame);
				}
				break;
			}
			if (GameEngine.trackFrame > (track[track.length - 8] & 0xff)
					|| GameEngine.trackFrame > (track[base] & 0xff)
					&& GameEngine.trackFrame < (track[base + 8] & 0xff)) {
				break;
			}
			if (GameEngine.trackFrame < (track[base] & 0xff)) {
				triggerIndex--;
				if (triggerIndex < 0) {
					triggerIndex = 0;
					return;
				}
				continue;
			}
			if (GameEngine.trackFrame >= (track[base + 8] & 0xff)) {
				triggerIndex++;
			}
		}
		// Example: records at times 2 and 6 with x from 10 to 50 and trackTick 9 give span 12 and
		// elapsed 3, so x = 10 + 40 * 3 / 12 = 20 pixels. The shift binds last, so the whole sum
		// becomes fixed point.
		if (triggerIndex < entries - 1) {
			// 在当前记录与下一条记录之间线性插值
			short startX = GameEngine.readShort(track[base + 3], track[base + 4]);
			short startY = GameEngine.readShort(track[base + 5], track[base + 6]);
			short endX = GameEngine.readShort(track[base + 11], track[base + 12]);
			short endY = GameEngine.readShort(track[base + 13], track[base + 14]);
			int span = ((track[base + 8] & 0xff) - (track[base] & 0xff)) * 3;
			int elapsed = GameEngine.trackTick - (track[base] & 0xff) * 3;
			x = startX + (endX - startX) * elapsed / span << 8;
			y = startY + (endY - startY) * elapsed / span << 8;
		}
	}

	/**
	 * Reads 2 skipped bytes, then kind, frame, 4 flag bytes (bit 1 mirrors x, bit 2 mirrors y) and
	 * layer. Next come a byte whose half is the box count, 2-byte x and y scaled to fixed point, 8
	 * skipped bytes, and 2 bytes per box. The sheet must be set before setFrame decodes the frame.
	 */
	public final void load(byte[] data, int offset) {
		offset += 2;
		kind = data[offset++];
		frame = data[offset++];
		int flags = GameEngine.readInt(data, offset, 4, true);
		offset += 4;
		mirrorX = (flags & 1) != 0;
		mirrorY = (flags & 2) != 0;
		layer = data[offset++];
		int boxCount = data[offset++] >> 1;
		collisionBoxes = new short[boxCount];
		x = GameEngine.readInt(data, offset, 2, true) << 8;
		offset += 2;
		y = GameEngine.readInt(data, offset, 2, true) << 8;
		offset += 2;
		offset += 8;
		if (boxCount > 0) {
			for (int i = 0; i < boxCount; i++) {
				collisionBoxes[i] = (short) GameEngine.readInt(data, offset, 2, true);
				offset += 2;
			}
		}
		sheet = GameEngine.frameSheets[kind];
		setFrame(frame, true);
	}

	/**
	 * Copied from GameEngine.easyMode at each loadLevel.
	 */
	public static boolean easy = false;

	public static final byte[][] patterns = {new byte[] { 3 },
			new byte[] { 4 }, new byte[] {}, new byte[] { 3, 4 },
			new byte[] { 3 }, new byte[] { 5 }, new byte[] {},
			new byte[] { 3, 5 }, new byte[] { 1 }, new byte[] { 2 },
			new byte[] {}, new byte[] { 1, 2 }, new byte[] { 6 },
			new byte[] {}, new byte[] {}, new byte[] { 6 }};
	public static int resultFrame;
	/**
	 * Each feedback frame appears twice, so it shows for two paints; the final entry then holds.
	 */
	public static final byte[] rightFrames = { 7, 7,
			2, 2,
			3, 3,
			4};
	public static final byte[] wrongFrames = { 7, 7,
			5, 5,
			6, 6};

	/**
	 * Shared buffers: callers fill scratchA with the other actor's box, and overlaps overwrites
	 * scratchB with this actor's box 0.
	 */
	public static short[] scratchB = new short[4];
	public static short[] scratchA = new short[4];

		/**
		 * A box whose corners coincide never overlaps. The comparisons are strict, so boxes that
		 * only touch do not count: [0,0,10,10] and [10,0,20,10] fail because 10 < 10 is false.
		 */
		private boolean overlaps(short[] box) {
		if ((box[0] == box[2])&&(box[1] == box[3])) 
			return false;

		getCorners(0,scratchB);
		if ((scratchB[0] == scratchB[2]) && (scratchB[1] == scratchB[3])) 
			return false;
		if ((scratchB[0] < box[2])&&
				(scratchB[1] < box[3])&&
				(scratchB[2] > box[0]) &&
				(scratchB[3] > box[1]))
				return true;
			return false;
	}

}
