/*
 * Checks the scale factors and adjusted size that ManifestUtils derives for Robolectric's screen,
 * and the line logView writes for the root view.
 */
package net.cyvovia.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ManifestUtilsTest
{
	@Test
	public void designFrameIsScaledToRobolectricsScreen()
	{
		RootStub activity=AppLauncher.launch();
		// Robolectric's screen is 320x470 at one density: too tall for the 320x460 frame
		assertEquals(1.0f,ManifestUtils.X_ASPECT_MULTIPLIER,0);
		// 460 over 470 is about 0.9787, within the 0.0001 tolerance.
		assertEquals(460f/470f,ManifestUtils.Y_ASPECT_MULTIPLIER,0.0001f);
		// The root view is laid out over the whole screen before the adjusted size is read.
		activity.getRootView().layout(0,0,320,470);
		assertEquals(320,ManifestUtils.getAdjustedWidth());
		assertEquals(460,ManifestUtils.getAdjustedHeight());

		ManifestUtils.logView(activity.getRootView(),1);
		assertTrue(ShadowLog.getLogsForTag("ManifestUtils").stream().anyMatch(log -> log.msg.startsWith("\tClass: android.widget.FrameLayout Layout: null L: 0 R: 320 W: 320 H: 470")));
	}
}
