/*
 * Runs the game's network jobs on a background thread, with the job chosen by the mode passed to
 * the constructor: mode 0 fetches and stores a user id, mode 5 refreshes a list of entries, mode 6
 * may refresh that list and then sends an SMS, and other modes do nothing. Every HTTP request goes
 * through httpGet, either straight to serverHost or to gatewayHost with serverHost in the
 * X-Online-Host header, depending on useDirectHost. Downloaded data is written to the record
 * stores "userinfor" and "flack", and Game.loadFlackList then reads the list back. Outcomes are
 * reported through the static result field and Game.netStatus, which is 2 on success and 3 on
 * failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class NetLoader extends Thread
{

	/**
	 * Both fields are static and so shared by all loaders; result starts at -1 so that the checks
	 * in run only see outcomes set during this run.
	 */
	public NetLoader(int mode)
	{
		NetLoader.mode = mode;
		result = -1;
	}

	public final void run()
	{
		switch (mode)
		{
		case 0:
			fetchUserId();
			break;

		case 5:
			fetchFlackList();
			if (result == 0)
			{
				Game.netStatus = 0;
			}
			break;

		case 6:
			// The list is fetched only when no download URL is known; in mode 6 a successful fetch
			// leaves result at -1, so the SMS goes out unless that fetch set result to 1.
			if (Game.downloadUrl == null || Game.downloadUrl.trim().equals(""))
			{
				fetchFlackList();
			}
			if (result != 1)
			{
				// Fixed message text with Game.downloadUrl appended; sendSms then sets result and
				// netStatus itself.
				sendSms(Game.friendNumber, "\u6211\u8fd9\u4e24\u5929\u53d1\u73b0\u4e86\u4e00\u4e2a\u8d85\u9177\u8d85\u597d\u73a9\u7684\u624b\u673a\u6e38\u620f--\u300a\u70e7\u6b7b\u8111\u7ec6\u80de--\u667a\u52c7\u5927\u51b2\u5173\u300b\uff0c\u4e00\u8d77\u6765\u73a9\u73a9\u770b\u5427\uff01\u624b\u673a\u4e0b\u8f7d\u5730\u5740\uff1a"
						.concat(Game.downloadUrl));
			}
			// Here result is 0 only if sendSms succeeded.
			if (result == 0)
			{
				Game.netStatus = 0;
			}
			break;
		}
	}

	public static final void fetchUserId()
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("userinfor", true);
			// The id is requested only when the store is still empty, so once a record exists this
			// method makes no request, and on success it changes neither result nor netStatus.
			if (recordstore.getNumRecords() == 0)
			{
				if (useDirectHost)
				{
					userId = httpGet("http://" + serverHost + "/wap/ranking/brainstorm/getid.jsp", null);
				}
				else
				{
					userId = httpGet(
					"http://" + gatewayHost + "/wap/ranking/brainstorm/getid.jsp"
					,
					serverHost
					);
					// On the first gateway attempt a non-null response is requested again and the
					// second one is kept; once firstAttempt is cleared, later requests are not
					// repeated.
					if (firstAttempt && userId != null)
					{
						userId = httpGet("http://" + gatewayHost + "/wap/ranking/brainstorm/getid.jsp", serverHost);
						firstAttempt = false;
					}
				}
				userIdStr = "";
				// Each byte is widened to one char; a null response makes userId.length throw, and
				// the catch turns that into result 1 and netStatus 3.
				for (int i = 0; i < userId.length; i++)
				{
					userIdStr += (char) userId[i];
				}
				System.out.println("userIDStr = " + userIdStr);
				userIdStr = userIdStr.trim();
				userId = userIdStr.getBytes();
				recordstore.addRecord(userIdStr.getBytes(), 0, userIdStr.getBytes().length);
			}
			recordstore.closeRecordStore();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			closeStore(recordstore);
			result = 1;
			Game.netStatus = 3;
		}
	}

	public final void fetchFlackList()
	{
		RecordStore recordstore = null;
		try
		{
			// Opening with create set to true first ensures the store exists for
			// deleteRecordStore, which also needs it closed; reopening then gives an empty store
			// that holds only the new list.
			recordstore = RecordStore.openRecordStore("flack", true);
			recordstore.closeRecordStore();
			RecordStore.deleteRecordStore("flack");
			recordstore = RecordStore.openRecordStore("flack", true);
			String fileName = "wap_m.txt";
			if (useDirectHost)
			{
				flackData = httpGet("http://" + serverHost + "/wap/ranking/brainstorm/" + fileName, null);
			}
			else
			{
				flackData = httpGet(
						"http://" + gatewayHost + "/wap/ranking/brainstorm/" + fileName
						,
						serverHost
						);
				if (firstAttempt)
				{
					firstAttempt = false;
					flackData = httpGet(
							"http://" + gatewayHost + "/wap/ranking/brainstorm/" + fileName
							,
							serverHost
							);
				}
			}
			// A null response makes this String constructor throw, so a failed download ends in
			// the catch below.
			flackText = new String(flackData, "UTF-8");
			System.out.println("flackAllStr = " + flackText);
			flackText = flackText.trim();
			flackData = null;
			String remaining = flackText;
			flackText = null;
			String separator = "&&";
			int index;
			// Each entry is either a .png to download or a text line stored as UTF
			for (index = remaining.indexOf(separator); index != -1; index = remaining.indexOf(separator))
			{
				// For "a&& &&b.png&&c" the records become UTF "a", UTF "null", the bytes of b.png,
				// and then UTF "c", which is written after the loop, so there is one record per
				// entry.
				String entry = remaining.substring(0, index);
				entry = entry.trim();
				if (entry == null || entry.equals(""))
				{
					entry = "null";
				}
				// Any entry containing ".png" anywhere is fetched from the same path; a null
				// download makes imageData.length throw and aborts the whole list through the
				// catch.
				if (entry.indexOf(".png") != -1)
				{
					byte imageData[]
					= null;
					if (useDirectHost)
					{
						imageData = httpGet("http://" + serverHost + "/wap/ranking/brainstorm/" + entry, null);
					}
					else
					{
						imageData = httpGet(
								"http://" + gatewayHost + "/wap/ranking/brainstorm/" + entry
								,
								serverHost
								);
						if (firstAttempt && imageData != null)
						{
							imageData = httpGet("http://" + gatewayHost + "/wap/ranking/brainstorm/" + entry, serverHost);
							firstAttempt = false;
						}
					}
					recordstore.addRecord(imageData, 0, imageData.length);
				}
				else
				{
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
					dataoutputstream.writeUTF(entry);
					byte entryData[] = bytearrayoutputstream.toByteArray();
					recordstore.addRecord(entryData, 0, entryData.length);
				}
				remaining = remaining.substring(index + separator.length());
			}

			// The text after the last separator, or the whole text when there is no separator, is
			// always stored as the final record.
			remaining = remaining.trim();
			if (remaining == null || remaining.equals(""))
			{
				remaining = "null";
			}
			ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
			dataoutputstream1.writeUTF(remaining);
			byte lastData[] = bytearrayoutputstream1.toByteArray();
			recordstore.addRecord(lastData, 0, lastData.length);
			recordstore.closeRecordStore();
			// The list is loaded only after every record is written and the store is closed.
			Game.loadFlackList();
			// In mode 6 success is left to sendSms, so result stays -1 here and netStatus is not
			// set.
			if (mode != 6)
			{
				result = 0;
				Game.netStatus = 2;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			closeStore(recordstore);
			result = 1;
			Game.netStatus = 3;
		}
	}

	// Closes a store that a failed fetch left open; one already closed is left as it is
	private static void closeStore(RecordStore recordstore)
	{
		try
		{
			recordstore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Any Throwable while sending, or an Exception while closing, counts as failure (result 1,
	 * netStatus 3); otherwise result becomes 0 and netStatus 2.
	 */
	public final void sendSms(String number, String text)
	{
		boolean success = true;
		if (Runtime.getRuntime().totalMemory() == 8000000L)
		{
			success = true;
		}
		MessageConnection messageconnection = null;
		try
		{
			String address = "sms://" + number;
			messageconnection = (MessageConnection) Connector.open(address);
			TextMessage textmessage
			= (TextMessage) messageconnection.newMessage("text");
			textmessage.setAddress(address);
			textmessage.setPayloadText(text);
			messageconnection.send(textmessage);
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			success = false;
		}
		if (messageconnection != null)
		{
			try
			{
				messageconnection.close();
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				success = false;
			}
		}
		if (success)
		{
			result = 0;
			Game.netStatus = 2;
			System.out.println("sendSMS OK");
		}
		else
		{
			result = 1;
			Game.netStatus = 3;
		}
	}

	/**
	 * Returns the body of a 200 response, or null for any other status or any Throwable; a null
	 * onlineHost means a direct request with no X-Online-Host header.
	 */
	public static final byte[] httpGet(String url, String onlineHost)
	{
		HttpConnection httpconnection = null;
		InputStream inputstream = null;
		byte responseData[] = null;
		try
		{
			httpconnection = (HttpConnection) Connector.open(url);
			if (httpconnection != null)
			{
				httpconnection.setRequestMethod("GET");
				httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Through the WAP gateway the real target host goes in X-Online-Host
				if (onlineHost != null)
				{
					httpconnection.setRequestProperty("X-Online-Host", onlineHost);
				}
				int responseCode = httpconnection.getResponseCode();
				if (responseCode == 200)
				{
					inputstream = httpconnection.openInputStream();
					if (inputstream != null)
					{
						// getLength gives -1 when no length is sent, so that case and a zero
						// length both read byte by byte until end of stream.
						int length = (int) httpconnection.getLength();
						if (length > 0)
						{
							int offset = 0;
							int read = 0;
							byte chunk[] = new byte[1024];
							ByteArrayOutputStream received = new ByteArrayOutputStream();
							do
							{
								// Each read asks only for the bytes still owed, up to 1024: a
								// length of 2500 reads 1024, 1024 and then 452; a stream that ends
								// early stops on -1 and returns fewer bytes.
								if (offset == length || read == -1)
								{
									break;
								}
								read = inputstream.read(chunk, 0, Math.min(chunk.length, length - offset));
								if (read > 0)
								{
									received.write(chunk, 0, read);
									offset += read;
								}
							} while (true);
							received.close();
							responseData = received.toByteArray();
						}
						else
						{
							ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
							int value = 0;
							while ((value = inputstream.read()) != -1)
							{
								bytearrayoutputstream.write(value);
							}
							bytearrayoutputstream.close();
							responseData = bytearrayoutputstream.toByteArray();
						}
					}
				}
			}
		}
		catch (Throwable throwable)
		{
			responseData = null;
			throwable.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputstream != null)
				{
					inputstream.close();
				}
				if (httpconnection != null)
				{
					httpconnection.close();
				}
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		return responseData;
	}

	// The ranking server and the WAP gateway that reaches it; the JAD's properties may point them elsewhere
	public static String serverHost = "203.0.113.10";
	public static String gatewayHost = "10.0.0.172:80";
	public static String userIdStr = "";
	/**
	 * Shared by all fetches; fetchFlackList clears it on its first gateway request, and
	 * fetchUserId clears it only after a non-null response.
	 */
	public static boolean firstAttempt = true;
	/**
	 * When true, requests go to serverHost directly, with no gateway and no X-Online-Host header.
	 */
	public static boolean useDirectHost = false;
	/**
	 * -1 after construction, 0 on success, 1 on failure.
	 */
	public static int result;
	/**
	 * Cleared as soon as it has been decoded, so the raw response is not held after parsing.
	 */
	public byte flackData[];
	public String flackText;
	public static byte userId[] = null;
	/**
	 * Static, so constructing another loader changes the mode that fetchFlackList checks.
	 */
	public static int mode;
}
