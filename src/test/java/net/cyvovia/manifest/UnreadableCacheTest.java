/*
 * A truncated cached manifest is skipped at launch, and the packed manifest's mobileUrl is loaded
 * instead.
 */
package net.cyvovia.manifest;

import static org.junit.Assert.assertEquals;

import net.cyvovia.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnreadableCacheTest
{
	@Test
	public void unreadableCachedCopyIsIgnored() throws Exception
	{
		ManifestTest.writeCachedManifest("{\"Config\":");
		AppLauncher.launch();
		// The local server's root, which is the packed mobileUrl.
		assertEquals("http://127.0.0.1:8000/",AppLauncher.Page.loaded.get(0));
	}
}
