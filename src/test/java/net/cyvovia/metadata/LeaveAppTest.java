/*
 * eventPrepareToLeaveApp does not finish the activity by itself; it makes the next onStop finish
 * it, even while the stream plays.
 */
package net.cyvovia.metadata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaveAppTest
{
	@Test
	public void prepareToLeaveExitsAtTheNextStopOnly()
	{
		RootStub activity=AppLauncher.launch();
		Instrumentation instrumentation=InstrumentationRegistry.getInstrumentation();
		AppLauncher.jsi(activity).playerStart();
		// Waits for the page to receive the playing status, so the streamer is playing before
		// onStop.
		AppLauncher.awaitPage("\"playing\"");
		// stopped while it plays, the app stays
		instrumentation.callActivityOnStop(activity);
		assertFalse(activity.isFinishing());
		// Restart and start bring the activity back to a started state before the next stop.
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);

		LCNotificationCenter.getDefault().postNotification("eventPrepareToLeaveApp",null,LeaveAppTest.class);
		AppLauncher.awaitHandled("eventPrepareToLeaveApp");
		assertFalse(activity.isFinishing());
		// This stop comes after the event was handled, and it finishes the activity.
		instrumentation.callActivityOnStop(activity);
		assertTrue(activity.isFinishing());
	}
}
