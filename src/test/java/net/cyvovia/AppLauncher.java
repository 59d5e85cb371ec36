package net.cyvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app the way Android would, with Robolectric as the device, then plays the page:
 * each line of standard input calls the jsi method that its first word names, with the rest
 * of the line as the argument (playerStart, playerStop, setStreamHigh URL, setStreamLow URL,
 * LogData TEXT). It ends at the end of input. The tests launch the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	public static void main(String[] args)
	{
		Result result=JUnitCore.runClasses(AppLauncher.class);
		for(Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream=System.out;
		RootStub.JSInterface jsi=jsi(launch());
		BufferedReader input=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line=input.readLine())!=null)
		{
			String[] words=line.trim().split(" ",2);
			if(words[0].length()==0)
				continue;
			if(words.length>1)
				jsi.getClass().getMethod(words[0],String.class).invoke(jsi,words[1]);
			else
				jsi.getClass().getMethod(words[0]).invoke(jsi);
			idle(500);
		}
		idle(2000);
	}

	public static ActivityController<RootStub> controller;

	/**
	 * The host's part: the streaming service handed to bindService, a decoder that takes any
	 * stream, the device id, then RootStub created, started and resumed
	 */
	public static RootStub launch()
	{
		Application app=RuntimeEnvironment.getApplication();
		AudioStreamer service=Robolectric.setupService(AudioStreamer.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,AudioStreamer.class),service.onBind(null));
		// a live stream: it never completes
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE,0));
		Settings.Secure.putString(app.getContentResolver(),Settings.Secure.ANDROID_ID,"robolectric");
		controller=Robolectric.buildActivity(RootStub.class).setup();
		RootStub activity=controller.get();
		idle(0);
		return activity;
	}

	public static WebView webView(RootStub activity)
	{
		return (WebView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static RootStub.JSInterface jsi(RootStub activity)
	{
		return (RootStub.JSInterface)shadowOf(webView(activity)).getJavascriptInterface("jsi");
	}

	/** Runs the main thread's work while the app's other threads go on */
	public static void idle(long millis)
	{
		long end=System.currentTimeMillis()+millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		while(System.currentTimeMillis()<end);
	}

	/** Waits until the app has loaded a URL that contains the text into its WebView */
	public static void awaitPage(String text)
	{
		long end=System.currentTimeMillis()+10000;
		while(System.currentTimeMillis()<end)
		{
			for(String url : Page.loaded)
				if(url.contains(text))
					return;
			idle(50);
		}
		throw new AssertionError("the page got no "+text+" in "+Page.loaded);
	}

	/** Waits until the notification center has run the functions of each posted event of that name */
	public static void awaitHandled(String eventName)
	{
		long end=System.currentTimeMillis()+10000;
		while(LCNotificationCenter.getDefault().hasMessages(eventName))
		{
			if(System.currentTimeMillis()>end)
				throw new AssertionError(eventName+" was not handled");
			idle(10);
		}
	}

	/** The WebView of Robolectric, printing each URL the app loads into it */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView
	{
		public static final List<String> loaded=new CopyOnWriteArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(String url)
		{
			System.out.println("WebView loads: "+url);
			loaded.add(url);
			super.loadUrl(url);
		}
	}
}
