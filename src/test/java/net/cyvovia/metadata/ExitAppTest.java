/*
 * Posting eventExitApp to the notification center finishes the activity.
 */
package net.cyvovia.metadata;

import static org.junit.Assert.assertTrue;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitAppTest
{
	@Test
	public void exitEventExitsNow()
	{
		RootStub activity=AppLauncher.launch();
		LCNotificationCenter.getDefault().postNotification("eventExitApp",null,ExitAppTest.class);
		// Waits until no eventExitApp is left pending, so finishing is checked only after its
		// handler ran.
		AppLauncher.awaitHandled("eventExitApp");
		assertTrue(activity.isFinishing());
	}
}
