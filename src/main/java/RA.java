/*
 * Each call creates a fresh MMAPI Player for /soundN.wav and starts it. Failures are printed, not
 * thrown.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sounds: resource /soundN.wav played through MMAPI
public final class RA
{
	public final void play(int sound, int loops)
	{
		try
		{
			Player player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + sound + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static RA audio = new RA();
}
