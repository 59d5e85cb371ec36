/*
 * Drives the whole metadata path against a local Icecast server. The test becomes the stream's
 * source, sets its title through the server's admin interface, plays the stream in the app and
 * waits until the page is handed each title in turn.
 */
package net.cyvovia.audio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Needs the stream server that the README starts: icecast2 with stubs/icecast.xml
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest
{
	private static final String ICECAST="127.0.0.1:8000";
	private static final String MOUNT="/metadata-test";

	@Test
	public void titlesOfTheStreamReachThePage() throws Exception
	{
		try(Socket source=new Socket("127.0.0.1",8000))
		{
			OutputStream output=source.getOutputStream();
			output.write(("PUT "+MOUNT+" HTTP/1.0\r\nAuthorization: Basic "+base64("source:hackme")+"\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes("UTF-8"));
			String status=new BufferedReader(new InputStreamReader(source.getInputStream())).readLine();
			if(!status.contains(" 200 "))
				throw new AssertionError("icecast refused the source: "+status);
			// Writes 4096 zero bytes every 20 ms so the server has audio to send and place
			// metadata in; it stops when a write fails once the socket closes.
			Thread feeder=new Thread(() -> {
				try
				{
					while(true)
					{
						output.write(new byte[4096]);
						Thread.sleep(20);
					}
				}
				catch(Exception closed)
				{
				}
			});
			feeder.start();
			// Set before launch so the metadata the reader first gets already carries it.
			setTitle("First Title");

			RootStub.JSInterface jsi=AppLauncher.jsi(AppLauncher.launch());
			// The low stream, since Robolectric's active network is not Wi-Fi.
			jsi.setStreamLow("http://"+ICECAST+MOUNT);
			jsi.playerStart();
			AppLauncher.awaitPage("javascript:NativeBridge.dispatchEvent(\"PlayerEvent.RAW_METADATA\", \"StreamTitle='First Title';\")");
			setTitle("Second Title");
			AppLauncher.awaitPage("\"PlayerEvent.RAW_METADATA\", \"StreamTitle='Second Title';\"");
			jsi.playerStop();
		}
	}

	private static void setTitle(String title) throws Exception
	{
		// The title is URL-encoded, so a space becomes a plus sign.
		URL url=new URL("http://"+ICECAST+"/admin/metadata?mount="+MOUNT+"&mode=updinfo&song="+URLEncoder.encode(title,"UTF-8"));
		HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		connection.setRequestProperty("Authorization","Basic "+base64("admin:hackme"));
		if(connection.getResponseCode()!=200)
			throw new AssertionError("icecast refused the title: "+connection.getResponseCode());
		connection.disconnect();
	}

	private static String base64(String text) throws Exception
	{
		return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}
}
