// Stand-in for the phone's SMS sender (a device): MicroEmulator's Connector opens "sms://NUMBER" through
// this class. Each sent message is appended, as "number<TAB>text", to the file named by the system property
// sms.out (default sms-sent.txt in the working folder) and printed. An address with no number is refused.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		if (name.substring("sms://".length()).trim().length() == 0)
		{
			throw new IllegalArgumentException("no number in " + name);
		}
		return this;
	}

	public Message newMessage(String type)
	{
		return new Text();
	}

	public void send(Message message) throws IOException
	{
		Text text = (Text) message;
		String line = text.address.substring("sms://".length()) + "\t" + text.payload;
		System.out.println("SMS sent: " + line);
		Writer writer = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.out", "sms-sent.txt"), true), "UTF-8");
		writer.write(line + "\n");
		writer.close();
	}

	public void close()
	{
	}

	static final class Text implements TextMessage
	{
		String address;
		String payload;

		public void setAddress(String address)
		{
			this.address = address;
		}

		public void setPayloadText(String text)
		{
			payload = text;
		}
	}
}
