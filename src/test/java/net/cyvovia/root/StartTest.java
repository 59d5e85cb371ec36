/*
 * Launch reads the packed manifest, loads its mobileUrl into the WebView and binds the streamer;
 * turning the screen keeps the activity and hands the same WebView to a new RootStub.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.webkit.WebView;

import net.cyvovia.AppLauncher;
import net.cyvovia.manifest.ManifestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launchLoadsMobileUrlAndBindsTheStreamer() throws Exception
	{
		RootStub activity=AppLauncher.launch();
		assertEquals("http://127.0.0.1:8000/",ManifestManager.getManifest().getConfig().getString("mobileUrl"));
		assertEquals("http://127.0.0.1:8000/",AppLauncher.Page.loaded.get(0));
		assertNotNull(RootStub.getStreamer());

		// turned, it goes on; a new RootStub takes the WebView over
		Configuration turned=new Configuration(activity.getResources().getConfiguration());
		turned.orientation=Configuration.ORIENTATION_LANDSCAPE;
		// A configuration change through the controller, as when the device is rotated.
		AppLauncher.controller.configurationChange(turned);
		assertFalse(activity.isFinishing());
		WebView webView=AppLauncher.webView(activity);
		// A second RootStub set up afterwards shows the very WebView object the first one had.
		assertSame(webView,AppLauncher.webView(Robolectric.buildActivity(RootStub.class).setup().get()));
	}
}
