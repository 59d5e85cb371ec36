package net.cyvovia.root;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.cyvovia.audio.AudioStreamer;

/**
 * Classes required to handle the event of the application encountering 
 * a state where it will interrupt phone services or they will interrupt 
 * the application by being in any state except CALL_STATE_IDLE on 
 * phone service.
 * 
 */
public class PhoneListener extends PhoneStateListener {
	
	/**
	 * A single instance, so the same listener object is always the one handed to the telephony
	 * service.
	 */
	private static final PhoneListener instance = new PhoneListener();
	
	// Indicates that the streamer was playing audio and then stopped because of either Phone or Data Activity
	private boolean resumePlayingOnCallEnd = false;
	private boolean resumePlayingOnData = false;
	
	public static final void registerListener(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Listens to call and data connection changes together. Without a telephony service
			// nothing is registered.
			telephonyManager.listen(instance, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}
	
	private PhoneListener() {
		// Singleton, use registerListener
	}
	
	/**
	 * State change when making a call, or it reaching you
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		
		AudioStreamer streamer = RootStub.getStreamer();
		// Without a streamer the event is ignored, and the resume flags are left unchanged.
		if (streamer != null) {
			switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					// Keep the flag if it was already set by an earlier state change
					resumePlayingOnCallEnd = resumePlayingOnCallEnd || streamer.isPlaying();
					streamer.stop();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// Call has stopped
					if (resumePlayingOnCallEnd) { 
						streamer.start();
					}
					// Reset the play back listener
					resumePlayingOnCallEnd = false;
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Stops the streamer while the data connection is not connected and 
	 * resumes it once the connection is back.
	 */
	@Override
	public void onDataConnectionStateChanged(int state) {
		AudioStreamer streamer = RootStub.getStreamer();
		if (streamer != null) {
			switch (state) {
				case TelephonyManager.DATA_CONNECTING:
				case TelephonyManager.DATA_DISCONNECTED:
				case TelephonyManager.DATA_SUSPENDED:
					// Repeated non-connected states keep the flag, so playback resumes once when
					// the connection returns, even after stop() has already run.
					resumePlayingOnData = resumePlayingOnData || streamer.isPlaying();
					streamer.stop();
					break;
				case TelephonyManager.DATA_CONNECTED:
					if (resumePlayingOnData) {
						streamer.start();
					}
					resumePlayingOnData = false;
					break;
				default:
					// Other states leave both the streamer and the flag as they are.
					return;
			}
		}
	}
}
