/*
 * Hosts the app's single WebView and connects it to native services. The first onCreate builds the
 * WebView and registers a JavaScript interface under the name "jsi". It also starts and binds the
 * audio streamer service, loads the manifest's mobileUrl, and subscribes two notification handlers
 * that forward metadata and streaming status into the page through javascript: URLs. Later
 * onCreate calls only reattach the same static WebView. The page drives playback by calling jsi
 * methods, which post notifications or rewrite stream URLs in the manifest config, while lifecycle
 * callbacks persist state and end the app through ExitAppManager.
 */
package net.cyvovia.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.metadata.ExitAppManager;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The initial activity that is the parent of all other activities
 */

public class RootStub extends Activity implements ServiceConnection
{

	private final static String LOG_TAG="RootStub";

	/**
	 * Set at the start of every onCreate, before anything else, because code reached during setup,
	 * including the static initializer of LCNotificationCenter, reads it through getInstance.
	 */
	private static RootStub instance=null;

	/**
	 * Filled by onServiceConnected and cleared by onServiceDisconnected; it stays null until the
	 * bind completes, so callers of getStreamer must handle null.
	 */
	private static AudioStreamer streamer=null;

	private static FrameLayout rootView=null;
	/**
	 * rootView, webview and appLoaded are static so they outlive a recreated activity; the WebView
	 * keeps its loaded page and is moved into each new instance.
	 */
	private static WebView webview= null;
	private static boolean appLoaded = false;
	/**
	 * Set only on the instance that ran the first-time setup; the web client and JSInterface
	 * created there read it from that instance.
	 */
	private Manifest manifest;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		instance=this;
		super.onCreate(savedInstanceState);

		// One-time setup guard: a later onCreate, such as after a configuration change, skips
		// straight to reattaching the existing WebView.
		if(!appLoaded)
		{
			appLoaded = true;

			// Looks up the layout by name at runtime, so a layout resource named main must exist
			// in this package; the inflated view is kept in rootView but not attached here.
			int main_ident = getResources().getIdentifier("main", "layout", getInstance().getPackageName());
			LayoutInflater inflater = 	(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = (FrameLayout) inflater.inflate(main_ident,null,false);
			webview = new WebView(this);

			setContentView(webview);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.addJavascriptInterface(new JSInterface(this) , "jsi" );
			webview.setBackgroundColor(Color.TRANSPARENT);
			// Appends a marker to the default user agent, so every request the page makes carries
			// it.
			webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + " CyvoViaNativeAndroid");
			
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
			
			webview.setWebViewClient(new MyWebViewClient());
			webview.getSettings().setDomStorageEnabled(true);
			// 1024*1024*8 = 8,388,608 bytes of application cache, kept under the package's cache
			// directory.
			webview.getSettings().setAppCacheMaxSize(1024*1024*8);
			webview.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
			webview.getSettings().setAllowFileAccess(true);
			webview.getSettings().setAppCacheEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);



			// Have the volume buttons control the media volume.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);



			// Start listening for phone calls
			PhoneListener.registerListener(getApplicationContext());

			RootBroadcastReceiver.register(getApplicationContext());
			ExitAppManager.loadManager();

			// The service is both started and bound, so it keeps running after the binding ends;
			// both use the application context so they are not tied to this activity instance.
			Intent audioStreamerIntent = new Intent();
			audioStreamerIntent.setClassName(this, AudioStreamer.class.getName());
			getApplicationContext().startService(audioStreamerIntent);
			getApplicationContext().bindService(audioStreamerIntent, this, Context.BIND_AUTO_CREATE);


			//here to load correct url to start loading the site
			manifest = ManifestManager.getManifest();

			try {	
				// A missing mobileUrl throws JSONException, which is only logged and leaves the
				// WebView empty.
				String mobileStr = manifest.getConfig().getString("mobileUrl");

				webview.loadUrl(mobileStr);

			} catch (JSONException jsone) {	 Log.e(LOG_TAG,"mobileUrl",jsone); }



			// getDefault is the first use of LCNotificationCenter, whose static initializer reads
			// RootStub.getInstance and the manifest, so this call must stay after instance is set.
			LCNotificationCenter center = LCNotificationCenter.getDefault();

			// The handler fields are initialized during construction, so they are non-null here;
			// their callbacks run on the notification center's looper thread, not the UI thread.
			center.addMessageFunction("ASUpdateMetadataNotification",metaDataUpdated);
			center.addMessageFunction("eventStreamingStatus",statusChanged);

		}
		// A view can have only one parent, so the WebView is detached from the previous activity's
		// content, or from this one's own content set above, before being set again.
		if(webview.getParent() != null){
			((ViewGroup)webview.getParent()).removeView(webview);
		}
		setContentView(webview);

	}

	public FrameLayout getRootView() {
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}

	public static RootStub getInstance()
	{
		return instance;
	}

	public static AudioStreamer getStreamer()
	{
		return streamer;
	}

	/**
	 * A HashSet, so a listener added twice is still called once per key release, and call order is
	 * unspecified.
	 */
	private Set<OnVolumeChangedListener> volumeChangedListeners = new HashSet<OnVolumeChangedListener>();

	public void addOnVolumeChangedListener(OnVolumeChangedListener listener)
	{
		volumeChangedListeners.add(listener);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// viewStack is used as a stack with its top at index 0, and it is locked on itself
			// while it changes.
			synchronized (viewStack) 
			{
				// Only the release acts; the press reaches the same break and is consumed as well.
				if(action == KeyEvent.ACTION_UP)
				{
					// With two or more entries, up to two TAB_ITEM entries are popped from the
					// top, and a FULL_SCREEN entry on top stops the popping: [TAB, TAB, FULL]
					// becomes [FULL], while [FULL, TAB] stays unchanged.
					if(viewStack.size() >= 2)
					{
						ViewStackWrapper closeMe = viewStack.get(0);

						if(closeMe.viewType == ViewStackWrapper.TAB_ITEM)
						{
							viewStack.remove(0);
						}

						ViewStackWrapper openMe = viewStack.get(0);

						if(openMe.viewType == ViewStackWrapper.TAB_ITEM)
						{
							viewStack.remove(0);
						}
					} else
					{
						// we are at the root level, so ask user if they want to really Exit
						showExitAppDialog();
					}
				}
				break;
			}


		case KeyEvent.KEYCODE_VOLUME_UP:
			// Listeners are told on release, after the press has already gone to the system and
			// changed the media volume; every volume event is still passed on.
			if(action == KeyEvent.ACTION_UP){
				Iterator<OnVolumeChangedListener> iter = volumeChangedListeners.iterator();
				while (iter.hasNext()) {
					OnVolumeChangedListener listener = iter.next();
					listener.volumeChanged();
				}
			}
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Handled exactly like volume up, so listeners cannot tell which key was pressed.
			if(action == KeyEvent.ACTION_UP){
				Iterator<OnVolumeChangedListener> iter = volumeChangedListeners.iterator();
				while (iter.hasNext()) {
					OnVolumeChangedListener listener = iter.next();
					listener.volumeChanged();
				}
			}
			return super.dispatchKeyEvent(event);
		default:
			return super.dispatchKeyEvent(event);
		}

		// the back key is always consumed here
		return true;
	}

	private void showExitAppDialog()
	{
		AlertDialog.Builder alertBox = new AlertDialog.Builder(getInstance());
		// Cancelable, so the back key dismisses the dialog the same way Cancel does.
		alertBox.setCancelable(true);

		// set the message to display
		alertBox.setMessage("Quit the App or Hide in Background?");

		// set a positive (yes) button
		alertBox.setPositiveButton("Quit", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ends the whole app through ExitAppManager rather than only finishing this
				// activity.
				ExitAppManager.exitApp();
			}
		});

		alertBox.setNeutralButton("Hide", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the whole task to the background without finishing the activity, so the
				// WebView and the bound service stay alive.
				moveTaskToBack(true);
				
			}});

		// set a negative (no) button
		alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Each button dismisses the dialog by itself, so Cancel needs no other action.
				return;

			}
		});

		// display box
		alertBox.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void closeAllFullScreens()
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are only logged; no request code is acted on.
		Log.i(LOG_TAG,"onActivityResult called: RequestCode: " + requestCode +" ResultCode: " + resultCode + " Data: " + data);
	}



	@Override
	public void onServiceConnected(ComponentName cName, IBinder binder) 
	{
		// Matched by class-name suffix; the cast to the local binder type works because the
		// service runs in this process.
		if(cName.getClassName().endsWith("AudioStreamer"))
		{
			AudioStreamer.LocalBinder localBinder = (AudioStreamer.LocalBinder)binder;
			streamer = localBinder.getService();
			// Runs on each new connection, including a reconnect after onServiceDisconnected.
			streamer.loadManagerPostUI();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName cName) 
	{
		if(cName.getClassName().endsWith("AudioStreamer"))
			streamer = null;
	}

	@Override
	protected void onPause() {
		
		// Saved on every pause, before super.onPause, so the state is on disk if the process is
		// later killed in the background.
		ExitAppManager.saveState();
		LCNotificationCenter.saveState();
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		ExitAppManager.onStop();
		super.onStop();
		// If the service is bound and not playing, leaving the screen ends the app; while audio
		// plays, or before the bind completes, the app keeps running.
		if(streamer != null)
		if(!streamer.isPlaying())
		{
			ExitAppManager.exitApp();
		}
	}


	@Override
	protected void onDestroy() {
		// Any destruction of this activity also ends the app.
		ExitAppManager.exitApp();
		super.onDestroy();
	}

	/**
	 * Called when a volume key is released; the new volume is not passed in.
	 */
	public interface OnVolumeChangedListener
	{
		public void volumeChanged();
	}

	/**
	 * Base for this activity's notification handlers; the fixed id and class are what the
	 * notification center records as recipients in its event log.
	 */
	private abstract static class RootFunction implements NotificationFunction
	{
		@Override
		public String getDestinationId() { return "RootStub"; }

		@Override
		public String getDestinationClass() { return "RootStub"; }

	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
			
			if(url.indexOf("ext-link:") > -1){
				Intent webIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(url.substring("ext-link:".length())));
				startActivity(webIntent);
				Log.i("root","url: " + url.substring("ext-link:".length()));
			
			}else {
				Log.i("root","url: " + url);
				
				// These OAuth and permission dialog pages are not shown; the WebView is sent back
				// to the mobileUrl instead.
				if(url.startsWith("https://www.facebook.com/dialog/oauth") ||
						url.contains("m.facebook.com/dialog/permissions.request") ||
						url.contains("www.facebook.com/dialog/permissions.request") ||
						url.contains("static.ak.facebook.com/connect/xd_arbiter.php")) {
					// Facebook OAuth Dialog

					try {	
						String mobileStr = manifest.getConfig().getString("mobileUrl");

						view.loadUrl(mobileStr);

					} catch (JSONException jsone) {	 Log.e(LOG_TAG,"mobileUrl",jsone); }
					
				} else if(!Uri.parse(manifest.getConfig().optString("mobileUrl")).getHost().equals(Uri.parse(url).getHost())) {
					// pages of other sites open outside, so that only the station's pages can call jsi
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// The URL is on the same host as mobileUrl, so returning false lets the
					// WebView load the page itself.
					return false;
				}
			}
			// Returning true tells the WebView that the URL was handled here and must not be
			// loaded.
			return true;
		}



	}
	
	/**
	 * Forwards stream metadata to the page; JSONObject.quote turns the contents into a JavaScript
	 * string literal, so {"a":1} arrives as the string "{\"a\":1}".
	 */
	private final NotificationFunction metaDataUpdated = new RootFunction() {
		 
		
		@Override
		public void handleNotification(LCNotification notification) 
		{	
			
			Log.i("root","metdata changed: " + notification.eventContents.toString());
			

			try {
				// Uses the static WebView, so the event reaches whichever activity currently shows
				// it.
				webview.loadUrl("javascript:NativeBridge.dispatchEvent(\"PlayerEvent.RAW_METADATA\", " + JSONObject.quote(notification.eventContents.toString()) + ")");
			} catch (Exception e) {
				Log.e(LOG_TAG,"metaDataUpdated",e);
			}
			
			
		}
	};
	
	//here the current state of the streamer is handled
	private final NotificationFunction statusChanged = new RootFunction() 
	{
		@Override
		public void handleNotification(LCNotification notification) 
		{	
			
			Log.i("root","state changed: " + notification.eventContents.toString());
			
			try {
				// Same bridge as for metadata, under the event name MediaEvent.STATUS; the page
				// receives the status as a string that it must parse.
				webview.loadUrl("javascript:NativeBridge.dispatchEvent(\"MediaEvent.STATUS\", " + JSONObject.quote(notification.eventContents.toString()) + ")");
			} catch (Exception e) {
				Log.e(LOG_TAG,"statusChanged",e);
			}
		}
	};
		
	
	/**
	 * Reachable from page script as window.jsi; WebView runs these calls on its own background
	 * thread, not the UI thread.
	 */
	public class JSInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    JSInterface(Context c) {
	        mContext = c;
	     
	        
	    }

	    /** Log a message from the web page */
	    public void LogData(String data) {
	    	Log.i(LOG_TAG, "from js: " + data);
	    }
	    
	    public void setStreamHigh(String url) {
	    	
	    	Log.i(LOG_TAG,"High url " + url);
	    	
	    	// "0" clears the high stream: stream1High takes the current value of stream1Low, and
	    	// if stream1Low is missing, get throws and the high URL stays unchanged.
	    	if( url.equals("0")){
	    		
	    		try {
	    			//default to low if high gets cleared. The high is now the low. so eq the high to the low;
					manifest.getConfig().put("stream1High",manifest.getConfig().get("stream1Low"));
				} catch(JSONException jsone) {
					Log.e(LOG_TAG,"setting: stream1High",jsone);
				}
	    		
	    		
	    		
	    	} else {
	    		try {
					// Any other value, including an empty string, is stored as the new high URL.
					manifest.getConfig().put("stream1High", url);
				} catch(JSONException jsone) {
					Log.e(LOG_TAG,"setting: stream1High",jsone);
				}
	    	}
	    	
	    }
	    
	    public void setStreamLow(String url) {
	    	
	    	Log.i(LOG_TAG,"Low url " + url);
	    	
	    	// Mirror of setStreamHigh: "0" copies stream1High into stream1Low.
	    	if( url.equals("0")){
	    		
	    		try {
	    			//default to high if low gets cleared. The low is now the high. so eq the low to the high;
					manifest.getConfig().put("stream1Low",manifest.getConfig().get("stream1High"));
				} catch(JSONException jsone) {
					Log.e(LOG_TAG,"setting: stream1Low",jsone);
				}
	    		
	    		
	    	} else {
	    		
	    		try {	 
					manifest.getConfig().put("stream1Low", url);
				} catch(JSONException jsone) {
					Log.e(LOG_TAG,"setting: stream1Low",jsone);
				}
	    	}
	    	
	    }
	    
	    public void playerStart(){
	    	 
	    	
	    	LCNotificationCenter center = LCNotificationCenter.getDefault();
	    	// Posts firePlayEvent with no data and RootStub as the source; any function registered
	    	// under that name runs on the notification center's thread.
	    	center.postNotification("firePlayEvent", null, RootStub.class);
	    	
	    	
	    }
	    public void playerStop(){
	    	
	    	LCNotificationCenter center = LCNotificationCenter.getDefault();
	    	center.postNotification("fireStopEvent", null, RootStub.class);
	    	
	    }
	   

	}
	
	/**
	 * Entry type for viewStack; viewType is TAB_ITEM (0) or FULL_SCREEN (1), and the back key pops
	 * only TAB_ITEM entries.
	 */
	public static class ViewStackWrapper
	{
		private static final int TAB_ITEM=0;
		private static final int FULL_SCREEN=1;

		private int viewType;
	}

	/**
	 * The top of the stack is index 0, and a LinkedList makes removing from the front cheap.
	 */
	private List<ViewStackWrapper> viewStack=new LinkedList<ViewStackWrapper>();
}
