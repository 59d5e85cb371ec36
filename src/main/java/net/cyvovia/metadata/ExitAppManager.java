package net.cyvovia.metadata;

import android.content.Intent;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

/**
 * Utility Class with the primary purpose of exiting the 
 * application and cleaning up the resources used by the 
 * AudioStreamer service.
 * 
 * ExitAppManager will load two separate functions into the 
 * Notification center. On an eventPrepareToLeaveApp event this 
 * manager sets a flag to leave the app on the next stop, and on an 
 * eventExitApp event it exits the app right away.
 */
public class ExitAppManager {
	
	/**
	 * Set by eventPrepareToLeaveApp and never cleared here. Only onStop reads it.
	 */
	private static boolean leaveApp = false;
	
	/* Event Constants */
	private static final String EVENT_EXIT_APP = "eventExitApp";
	private static final String EVENT_PREPARE_TO_LEAVE_APP = "eventPrepareToLeaveApp";
	
	/*
	 * Notification Functions for the two events that this class registers 
	 * in the Notification Center.
	 */
	
	private static final NotificationFunction exitApp = new NotificationFunction() {

		@Override
		public void handleNotification(LCNotification notification) {
			// Exits immediately, unlike prepareToLeaveApp, which only waits for the next onStop.
			ExitAppManager.exitApp();
		}

		@Override
		public String getDestinationId() {
			return "ExitAppManager";
		}

		@Override
		public String getDestinationClass() {
			return "ExitAppManager";
		}
		
	};
	
	private static final NotificationFunction prepareToLeaveApp = new NotificationFunction() {
		
		@Override
		public void handleNotification(LCNotification notification) {
			leaveApp = true;
		}

		@Override
		public String getDestinationId() {
			return "ExitAppManager";
		}

		@Override
		public String getDestinationClass() {
			return "ExitAppManager";
		}
		
	};
	
	/**
	 * Private constructor to enforce static pure implementation
	 */
	private ExitAppManager() {
		/* Do Nothing */
	}
	
	/**
	 * Loading the two notification functions into the notification center
	 * 
	 */
	public static void loadManager() {
		// Each function is registered under a fixed event name. The handlers themselves ignore the
		// notification contents.
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_EXIT_APP, exitApp);
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_PREPARE_TO_LEAVE_APP, prepareToLeaveApp);
	}
	
	public static void saveState() {
		/* Do Nothing */
	}
	
	/**
	 * Do the actual closing of the RootStub activity and the AudioStreamer 
	 * service, then kill the process after a short delay.
	 */
	public static void exitApp() {
		// The audio service is unbound and stopped only when the activity is not already
		// finishing.
		if (!RootStub.getInstance().isFinishing()) {
			Intent audioStreamerIntent = new Intent();
			audioStreamerIntent.setClassName(RootStub.getInstance(), AudioStreamer.class.getName());
			// The RootStub instance is passed as the ServiceConnection, so it must be the one that
			// was used when binding.
			RootStub.getInstance().getApplicationContext().unbindService(RootStub.getInstance());
			RootStub.getInstance().getApplicationContext().stopService(audioStreamerIntent);
		}
		RootStub.getInstance().finish();
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay gives finish() and the service stop time to run before the process
					// is killed outright.
					Thread.sleep(2000);
				} catch (InterruptedException x) {
					/*Ignore this*/
				}
				
				// Ends the whole process, including any thread or service still running in it.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
		})).start();
	}
	
	/**
	 * To be called when the app is stopped. This method checks the leaveApp 
	 * flag and calls exitApp if it is signaled to do so.
	 */
	public static void onStop() {
		if (leaveApp) {
			exitApp();
		}
	}
}
