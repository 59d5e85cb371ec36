/*
 * Checks, under Robolectric, that the launched activity tells its volume listeners once for each
 * volume key release: a press alone tells nothing, and an up event of either volume key counts
 * once.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicInteger;

import net.cyvovia.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeysTest
{
	@Test
	public void listenersAreToldOnKeyUp()
	{
		RootStub activity=AppLauncher.launch();
		// An AtomicInteger gives the lambda a counter it can change while still being captured as
		// a final reference.
		AtomicInteger told=new AtomicInteger();
		activity.addOnVolumeChangedListener(() -> told.incrementAndGet());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0,told.get());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2,told.get());
	}
}
