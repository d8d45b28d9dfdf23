import static javax.microedition.lcdui.Canvas.FIRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

public class NetTest
{
	private static final String DOWNLOAD = "http://127.0.0.1:8080/wap/ranking/brainstorm/game.jar";

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@After
	public void pointBack()
	{
		// Later tests expect the shared server and the default host choice.
		Phone.pointAt(Phone.server.getAddress().getPort());
		NetLoader.useDirectHost = false;
	}

	@Test
	public void userIdIsFetchedOnceThroughTheGateway() throws Exception
	{
		// The start fetched it: the gateway's first request is repeated and the second id kept
		RecordStore store = RecordStore.openRecordStore("userinfor", false);
		// The server numbers getid requests, so a stored "2" means two requests were made.
		assertEquals("2", new String(store.getRecord(1)));
		// The record already exists, so no request is made: lastId stays 2 and the store keeps one
		// record.
		NetLoader.fetchUserId();
		assertEquals(2, RankingServer.lastId);
		assertEquals(1, RecordStore.openRecordStore("userinfor", false).getNumRecords());
	}

	@Test
	public void promotionsAreStoredLoadedAndShown() throws Exception
	{
		NetLoader.useDirectHost = true;
		Phone.choose(3);
		assertEquals(70, GameEngine.gameState);
		Phone.waitFor(() -> Game.netStatus != 1);
		assertEquals(0, Game.netStatus);
		// Five items come from the list in stubs/ranking, with images at 0 and 2.
		assertEquals(5, Game.flackItems.size());
		assertTrue(Game.flackItems.elementAt(0) instanceof Image);
		assertTrue(Game.flackItems.elementAt(2) instanceof Image);
		assertEquals(DOWNLOAD, Game.downloadUrl);
		assertEquals(5, RecordStore.openRecordStore("flack", false).getNumRecords());
		Phone.press(Phone.key(FIRE));
		assertEquals(0, GameEngine.gameState);
	}

	@Test
	public void aListNamingAMissingImageFailsTheFetch() throws Exception
	{
		File folder = Files.createTempDirectory("ranking").toFile();
		// The folder holds no missing.png, so the server answers 404 for it.
		Files.write(new File(folder, "wap_m.txt").toPath(), "missing.png&&http://download".getBytes());
		// Port 0 lets the server take any free port.
		HttpServer server = RankingServer.start(0, folder);
		Phone.pointAt(server.getAddress().getPort());
		Phone.choose(3);
		// State 70 goes back to the menu only after the job sets netStatus 3.
		Phone.waitFor(() -> GameEngine.gameState == 0);
		assertEquals(3, Game.netStatus);
		// The failed fetch closed the store, so it can be deleted
		RecordStore.deleteRecordStore("flack");
		server.stop(0);
	}

	@Test
	public void recommendationSendsTheDownloadAddressFetchingTheListFirst() throws Exception
	{
		File sent = File.createTempFile("sms", ".txt");
		System.setProperty("sms.out", sent.getPath());
		// With no address known, the job has to fetch the list before sending.
		Game.downloadUrl = null;
		recommend("13800000000");
		Phone.waitFor(() -> Game.netStatus != 1);
		assertEquals(0, Game.netStatus);
		List<String> lines = Files.readAllLines(sent.toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("13800000000\t"));
		assertTrue(lines.get(0).endsWith(DOWNLOAD));
		// No number: the phone refuses it
		recommend("");
		Phone.waitFor(() -> Game.netStatus != 1);
		assertEquals(3, Game.netStatus);
		// The server stopped: the list can't be fetched and nothing is sent
		ServerSocket closed = new ServerSocket(0);
		Phone.pointAt(closed.getLocalPort());
		closed.close();
		Game.downloadUrl = "";
		recommend("13800000000");
		Phone.waitFor(() -> Game.netStatus != 1);
		assertEquals(3, Game.netStatus);
		// The file still has one line, so nothing was sent.
		assertEquals(1, Files.readAllLines(sent.toPath()).size());
	}

	// The menu's item opens the number box; its OK sends
	private static void recommend(String number) throws Exception
	{
		Phone.choose(4);
		// commandAction is called directly with an OK command, as the box's OK key would call it.
		Game game = (Game) MIDletBridge.getCurrentMIDlet();
		TextBox box = (TextBox) Display.getDisplay(game).getCurrent();
		box.setString(number);
		game.commandAction(new Command("", Command.OK, 1), box);
	}
}
