/*
 * Plays and stops the stream from the page's bridge on a simulated Wi-Fi network, checking the
 * status events the page receives, the streamer's flag and the state of the MediaPlayer it made.
 */
package net.cyvovia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
	@Test
	public void playAndStopFromThePage() throws Exception
	{
		ConnectivityManager connectivity=(ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi makes start read stream1High, the packed manifest's high stream checked below.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,ConnectivityManager.TYPE_WIFI,0,true,NetworkInfo.State.CONNECTED));
		List<ShadowMediaPlayer> players=new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// Collects the shadow of each MediaPlayer as it is created, in order, so the first start's
		// player is players.get(0).
		ShadowMediaPlayer.setCreateListener((player,shadow) -> players.add(shadow));
		RootStub.JSInterface jsi=AppLauncher.jsi(AppLauncher.launch());

		jsi.playerStart();
		AppLauncher.awaitPage("javascript:NativeBridge.dispatchEvent(\"MediaEvent.STATUS\", \"playing\")");
		// Only stop and errors clear the flag, so it is still true here.
		assertTrue(RootStub.getStreamer().isPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/high"),players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED,players.get(0).getState());

		jsi.playerStop();
		AppLauncher.awaitPage("\"MediaEvent.STATUS\", \"stopped\"");
		assertFalse(RootStub.getStreamer().isPlaying());
		// END is the state a released player ends in, and stop releases it.
		assertEquals(ShadowMediaPlayer.State.END,players.get(0).getState());
	}
}
