/*
 * Game is the MIDlet. On its first start it takes the server and gateway hosts from the JAD,
 * creates the GameEngine canvas, runs its loop on a thread and starts NetLoader job 0. The
 * friend-number box hands its OK to NetLoader job 6 through friendNumber and netStatus.
 * loadFlackList rebuilds the promotions list that the engine draws.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends MIDlet implements CommandListener
{
	public final void startApp()
	{
		// startApp runs again after a pause, so the engine and both threads are created only once.
		if (engine == null)
		{
			// The JAD's properties point the ranking server and its gateway elsewhere
			if (getAppProperty("Ranking-Server") != null)
			{
				NetLoader.serverHost = getAppProperty("Ranking-Server");
			}
			if (getAppProperty("Ranking-Gateway") != null)
			{
				NetLoader.gatewayHost = getAppProperty("Ranking-Gateway");
			}
			engine = new GameEngine(this);
			new Thread(engine).start();
			new NetLoader(0).start();
		}
		Display.getDisplay(this).setCurrent(engine);
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	public final void askFriendNumber()
	{
		TextBox box = new TextBox("\u597d\u53cb\u53f7\u7801", "", 20, TextField.PHONENUMBER);
		box.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
		box.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
		box.setCommandListener(this);
		Display.getDisplay(this).setCurrent(box);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Only OK starts a send, and BACK just returns to the canvas. netStatus 1 marks the job as
		// running for the menu's message.
		if (command.getCommandType() == Command.OK)
		{
			friendNumber = ((TextBox) displayable).getString();
			netStatus = 1;
			new NetLoader(6).start();
		}
		Display.getDisplay(this).setCurrent(engine);
	}

	// Reads record store "flack" back in order: PNG records become images, the others are UTF texts, and
	// the last text is the download address.
	public static final void loadFlackList() throws Exception
	{
		RecordStore recordstore = RecordStore.openRecordStore("flack", false);
		Vector items = new Vector();
		// Record ids start at 1 and are read in id order, which sets the order of the list.
		for (int id = 1; id < recordstore.getNextRecordID(); id++)
		{
			byte record[] = recordstore.getRecord(id);
			// This tests bytes 1 to 3 of the PNG signature, and the length check keeps short
			// records out of it.
			if (record.length > 3 && record[1] == 'P' && record[2] == 'N' && record[3] == 'G')
			{
				items.addElement(Image.createImage(record, 0, record.length));
			}
			else
			{
				downloadUrl = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
				items.addElement(downloadUrl);
			}
		}
		recordstore.closeRecordStore();
		// The list is built in a local Vector and put in place at the end. A draw sees either the
		// old list or the whole new one, and if an exception is thrown the old list stays.
		flackItems = items;
	}

	public static final int readInt(DataInputStream dis) throws IOException
	{
		return dis.readInt();
	}

	public static final short readShort(DataInputStream dis) throws IOException
	{
		return dis.readShort();
	}

	public static final byte readByte(DataInputStream dis) throws IOException
	{
		return dis.readByte();
	}

	public static final void readBytes(DataInputStream dis, byte buffer[], int offset, int length) throws IOException
	{
		dis.readFully(buffer, offset, length);
	}

	public static final int readLength(DataInputStream dis) throws IOException
	{
		// Unlike readShort, this gives 0 to 65535, so a high byte of 0xff stays positive.
		return dis.readUnsignedShort();
	}

	public static GameEngine engine;
	public static Graphics graphics;
	/**
	 * 1 means a network job is running, 3 means it failed, and 0 follows a successful job.
	 */
	public static int netStatus;
	public static String downloadUrl;
	public static String friendNumber;
	public static Vector flackItems = new Vector();
}
