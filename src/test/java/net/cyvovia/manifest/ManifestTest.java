/*
 * Checks how manifests are read: a cached manifest.json laid over the packed one key by key, and
 * the reader's distinct exception message for each kind of bad input.
 */
package net.cyvovia.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import net.cyvovia.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest
{
	@Test
	public void cachedCopyIsLaidOverThePackedOneKeyByKey() throws Exception
	{
		// Must be written before launch, which reads the cache.
		writeCachedManifest("{\"Config\":{\"mobileUrl\":\"http://127.0.0.1:8000/cached\"}}");
		AppLauncher.launch();
		assertEquals("http://127.0.0.1:8000/cached",AppLauncher.Page.loaded.get(0));
		// stream1High is absent from the cached copy, so it still comes from the packed one.
		assertEquals("http://127.0.0.1:8000/high",ManifestManager.getManifest().getConfig().getString("stream1High"));
	}

	@Test
	public void readerRefusesEachBadManifestWithItsOwnMessage()
	{
		assertRefused("{\"Config\":","Given jsonStr is not valid JSON");
		assertRefused("{}","The Config object is missing form the Manifest");
		assertRefused("{\"Config\":1}","The Config value is not an Object in the Manifest");
	}

	static void writeCachedManifest(String text) throws Exception
	{
		try(FileOutputStream output=new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(),"manifest.json")))
		{
			output.write(text.getBytes("UTF-8"));
		}
	}

	private static void assertRefused(String json,String message)
	{
		try
		{
			ManifestReader.readManifest(json);
			// fail throws an AssertionError, which the ManifestException catch does not swallow.
			fail("read "+json);
		}
		catch(ManifestException me)
		{
			// Messages are compared exactly as the reader words them.
			assertEquals(message,me.getMessage());
		}
	}
}
