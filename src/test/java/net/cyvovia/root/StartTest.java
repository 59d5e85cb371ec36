package net.cyvovia.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.cyvovia.AppLauncher;
import net.cyvovia.manifest.ManifestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launchLoadsMobileUrlAndBindsTheStreamer() throws Exception
	{
		AppLauncher.launch();
		assertEquals("http://127.0.0.1:8000/",ManifestManager.getManifest().getConfig().getString("mobileUrl"));
		assertEquals("http://127.0.0.1:8000/",AppLauncher.Page.loaded.get(0));
		assertNotNull(RootStub.getStreamer());
	}
}
