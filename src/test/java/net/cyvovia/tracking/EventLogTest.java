/*
 * Runs a local HTTP server in place of the event log server and points LCNotificationCenter at it.
 * It then drives playback through the page's JavaScript interface until the app posts a log of
 * more than 100 events. The test checks that log's header fields and that its first event is the
 * play event sent from RootStub to AudioStreamer.
 */
package net.cyvovia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.cyvovia.AppLauncher;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest
{
	@Test
	public void loggedEventsAreUploadedInOneLog() throws Exception
	{
		BlockingQueue<String> uploads=new LinkedBlockingQueue<String>();
		// Port 0 lets the system choose a free port, which is read back when the upload URL is
		// rebuilt below.
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",exchange -> {
			uploads.add(new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200,-1);
			exchange.close();
		});
		server.start();
		try
		{
			RootStub.JSInterface jsi=AppLauncher.jsi(AppLauncher.launch());
			// The static URL must start out as the manifest's logEventsUrl before the test swaps
			// in its own server.
			assertEquals(ManifestManager.getManifest().getConfig().getString("logEventsUrl"),LCNotificationCenter.logEventsUrl);
			// the manifest's log server is this test's
			LCNotificationCenter.logEventsUrl="http://127.0.0.1:"+server.getAddress().getPort()+"/";
			for(int i=0; i<30; i++)
			{
				jsi.playerStart();
				jsi.playerStop();
			}
			// each handled event past 100 starts an upload of those that wait: the first to run takes them all
			JSONObject log=null;
			JSONArray events=null;
			// Smaller uploads that arrive first are parsed and skipped. Each poll waits up to 20
			// seconds, and a timeout fails the test.
			while(events==null || events.length()<=100)
			{
				String upload=uploads.poll(20,TimeUnit.SECONDS);
				assertTrue("no upload of more than 100 events",upload!=null);
				log=new JSONObject(upload);
				events=log.getJSONArray("notificationLog");
			}
			assertEquals("1.0",log.getString("codeVersion"));
			assertTrue(log.getString("udidHash").length()>0);
			assertTrue(log.has("systemVersion") && log.has("model"));
			JSONObject play=events.getJSONObject(0);
			assertEquals("firePlayEvent",play.getString("eventName"));
			assertEquals("class "+RootStub.class.getName(),play.getString("sourceClass"));
			assertEquals("[\"AudioStreamer\"]",play.getJSONArray("destIds").toString());
			assertEquals("[\"AudioStreamer\"]",play.getJSONArray("destClasses").toString());
		}
		finally
		{
			server.stop(0);
		}
	}
}
