import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

// Starts the ranking server stand-in on a free port, points NetLoader at it, then starts the MIDlet in
// MicroEmulator (once for all tests), and presses its keys as a player does.
final class Phone
{
	static HttpServer server;

	/**
	 * Every test class calls this, but the server and the MIDlet start only once.
	 */
	static synchronized void start() throws Exception
	{
		if (server != null)
		{
			return;
		}
		server = RankingServer.start(0, new File("stubs/ranking"));
		pointAt(server.getAddress().getPort());
		Headless.main(new String[] { "--usesystemclassloader", "Game" });
		// The start fetches the user id; the tests begin once it is stored
		waitFor(() -> RecordStore.openRecordStore("userinfor", true).getNumRecords() == 1);
	}

	static void pointAt(int port)
	{
		NetLoader.serverHost = NetLoader.gatewayHost = "127.0.0.1:" + port;
	}

	static void press(int keyCode) throws Exception
	{
		Game.engine.keyPressed(keyCode);
		// The sleep covers two frames: the key is latched at the next frame start, up to 100 ms
		// away, and is then ticked.
		Thread.sleep(GameEngine.FRAME_MILLIS * 2);
	}

	static int key(int gameAction)
	{
		return Game.engine.getKeyCode(gameAction);
	}

	// Moves the menu's bar to an item and chooses it
	static void choose(int item) throws Exception
	{
		waitFor(() -> GameEngine.gameState == 0);
		// DOWN wraps, so any item from 0 to 4 is reached.
		while (GameEngine.menuIndex != item)
		{
			press(key(javax.microedition.lcdui.Canvas.DOWN));
		}
		press(key(javax.microedition.lcdui.Canvas.FIRE));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 10 ms and fails after 10 s; exceptions thrown by the condition pass through.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
		}
	}
}
