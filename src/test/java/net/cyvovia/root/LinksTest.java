/*
 * Checks how the WebViewClient routes URLs: ext-link URLs and pages of other sites open in an
 * outside viewer, an OAuth dialog URL sends the WebView back to its start page, and pages of the
 * app's own server load in place.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import net.cyvovia.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest
{
	@Test
	public void linksOpenOutsideGoBackOrStay()
	{
		RootStub activity=AppLauncher.launch();
		WebView webView=AppLauncher.webView(activity);
		WebViewClient client=shadowOf(webView).getWebViewClient();
		List<String> loaded=AppLauncher.Page.loaded;

		// The ext-link: prefix is dropped and the rest becomes the ACTION_VIEW data.
		assertTrue(client.shouldOverrideUrlLoading(webView,"ext-link:http://example.org/news"));
		Intent intent=shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW,intent.getAction());
		assertEquals("http://example.org/news",intent.getDataString());

		int loads=loaded.size();
		assertTrue(client.shouldOverrideUrlLoading(webView,"https://www.facebook.com/dialog/oauth?client_id=1"));
		// Exactly one load follows, and it is the start page.
		assertEquals(Arrays.asList("http://127.0.0.1:8000/"),loaded.subList(loads,loaded.size()));

		// false lets the WebView load the page itself, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(webView,"http://127.0.0.1:8000/news"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// another site's page opens outside, away from jsi
		assertTrue(client.shouldOverrideUrlLoading(webView,"http://example.org/page"));
		assertEquals("http://example.org/page",shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
