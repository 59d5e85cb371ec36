/*
 * Calls the page's bridge methods directly: LogData writes to the RootStub log, and setStreamHigh
 * and setStreamLow change which URL the next playerStart hands to a new MediaPlayer, both on and
 * off Wi-Fi.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvovia.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	@Test
	public void pageLogsAndSetsTheStreamsThatArePlayed()
	{
		List<ShadowMediaPlayer> players=new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player,shadow) -> players.add(shadow));
		RootStub.JSInterface jsi=AppLauncher.jsi(AppLauncher.launch());

		// LogData logs its text under the RootStub tag with a from js prefix.
		jsi.LogData("hello");
		assertTrue(ShadowLog.getLogsForTag("RootStub").stream().anyMatch(log -> log.msg.equals("from js: hello")));

		// not on Wi-Fi: the low stream, which "0" made the high one
		jsi.setStreamHigh("http://127.0.0.1:8000/high2");
		jsi.setStreamLow("0");
		jsi.playerStart();
		// Waits until the play event has run start, so the player and its data source exist.
		AppLauncher.awaitHandled("firePlayEvent");
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/high2"),players.get(0).getDataSource());

		// on Wi-Fi: the high stream, which "0" made the low one
		jsi.setStreamLow("http://127.0.0.1:8000/low2");
		jsi.setStreamHigh("0");
		ConnectivityManager connectivity=(ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Switched to Wi-Fi only after the streams are set, so the second start picks the high
		// key.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,ConnectivityManager.TYPE_WIFI,0,true,NetworkInfo.State.CONNECTED));
		jsi.playerStart();
		AppLauncher.awaitHandled("firePlayEvent");
		// The second start made a new player after releasing the first, so it is players.get(1).
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/low2"),players.get(1).getDataSource());
	}
}
