/*
 * An audio-started broadcast from outside stops the stream, while the one the app sends itself
 * when play starts does not.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.cyvovia.AppLauncher;
import net.cyvovia.audio.AudioStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest
{
	@Test
	public void otherAppsAudioStopsOursAndOurOwnDoesNot()
	{
		RootStub.JSInterface jsi=AppLauncher.jsi(AppLauncher.launch());
		AudioStreamer streamer=RootStub.getStreamer();
		jsi.playerStart();
		AppLauncher.awaitPage("\"playing\"");
		// our own net.cyvovia.AUDIO_STARTED, sent as the stream started, is delivered
		AppLauncher.idle(0);
		assertTrue(streamer.isPlaying());

		// Sent as if by another app; the receiver stops the streamer.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RootBroadcastReceiver.AUDIO_STARTED_INTENT));
		AppLauncher.idle(0);
		// isPlaying falls to false only through stop or an error.
		assertFalse(streamer.isPlaying());
	}
}
