/*
 * Stopping the activity while nothing plays finishes it at once.
 */
package net.cyvovia.metadata;

import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SilentStopTest
{
	@Test
	public void stopWithASilentStreamerExits()
	{
		RootStub activity=AppLauncher.launch();
		// The streamer is never started here, so its playing flag is false.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
		assertTrue(activity.isFinishing());
	}
}
