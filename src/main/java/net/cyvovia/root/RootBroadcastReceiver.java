package net.cyvovia.root;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.cyvovia.audio.AudioStreamer;

public class RootBroadcastReceiver extends BroadcastReceiver {
	
	public static final String AUDIO_STARTED_INTENT = "net.cyvovia.AUDIO_STARTED";
	
	/**
	 * Cleared just before our own broadcast so that its delivery does not stop our streamer.
	 */
	private static boolean listenToAudioIntent = true;
	
	private static RootBroadcastReceiver instance = null;
	
	public static final void register(Context context) {
		// Registers once per process. Later calls with another context do nothing.
		if (instance == null) {
			instance = new RootBroadcastReceiver();
			context.registerReceiver(instance, new IntentFilter(AUDIO_STARTED_INTENT));
		}
	}
	
	private RootBroadcastReceiver() {
		// Do Nothing
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listenToAudioIntent) {
			AudioStreamer streamer = RootStub.getStreamer();
			if (streamer != null) {
				streamer.stop();
			}
		}
		// Re-armed after every delivery, so only the broadcast that follows fireAudioStarted is
		// ignored.
		listenToAudioIntent = true;
	}

	public static void fireAudioStarted() {
		Intent audioStartedIntent = new Intent(AUDIO_STARTED_INTENT);
		listenToAudioIntent = false; //Set this to false, we only want to listen to when our streamer is paused for a 2nd process to play audio
		RootStub.getInstance().sendBroadcast(audioStartedIntent);
	}
}
