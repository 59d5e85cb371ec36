/*
 * While the stream plays, a ringing call or lost data stops it and their end starts it again; once
 * the page has stopped the stream, neither starts it.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.cyvovia.AppLauncher;
import net.cyvovia.audio.AudioStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest
{
	@Test
	public void callsAndLostDataPauseAndResumePlayback()
	{
		RootStub.JSInterface jsi=AppLauncher.jsi(AppLauncher.launch());
		ShadowTelephonyManager telephony=shadowOf((TelephonyManager)RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		AudioStreamer streamer=RootStub.getStreamer();
		jsi.playerStart();
		AppLauncher.awaitPage("\"playing\"");

		// Call state changes reach the app's listener at once, so isPlaying is checked straight
		// after.
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(streamer.isPlaying());
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Back to idle, the streamer plays again without the page asking.
		assertTrue(streamer.isPlaying());

		// Robolectric's telephony keeps the data state to itself: its listener is told here
		PhoneStateListener listener=telephony.getListener();
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		assertFalse(streamer.isPlaying());
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		assertTrue(streamer.isPlaying());

		jsi.playerStop();
		// Waits until the stop event has run, so the later phone events meet a stopped streamer.
		AppLauncher.awaitHandled("fireStopEvent");
		// A full call, then a data drop and return, each of which restarted playback above.
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		assertFalse(streamer.isPlaying());
	}
}
