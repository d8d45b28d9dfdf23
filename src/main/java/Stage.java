// The stage: its background and its clock, which counts the frames of a level while it is not paused
public final class Stage
{
	/**
	 * Ticks grow only while the stage is not paused, and the result screen turns them into seconds
	 * at 100 ms each.
	 */
	public final void update()
	{
		if (!paused)
		{
			ticks++;
		}
	}

	public final void pause()
	{
		paused = true;
	}

	public final void resume()
	{
		paused = false;
	}

	public static final void drawBackground(int x, int y)
	{
		GameEngine.screenGraphics.setColor(0xe8f0f8);
		GameEngine.screenGraphics.fillRect(x, y, 240, Screen.height);
	}

	public static Stage instance = new Stage();
	public int ticks;
	public boolean paused;
}
