/*
 * Dispatches named events to registered handler functions on its own looper thread and keeps a log
 * of selected events for upload. postNotification wraps the data in an LCNotification, counts it
 * as pending and queues it to the handler. The handler looks up the functions registered with
 * addMessageFunction, records them as recipients, calls them, and then lowers the pending count
 * that hasMessages reads. Events listed in the manifest's loggedEvents are also kept in
 * notificationsFired, which saveState serializes to the cache directory and the static initializer
 * reads back. The class must first be loaded after RootStub has set its instance.
 */
package net.cyvovia.tracking;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.NotificationFunction.LCNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class 
 * NotificationCenter invokes functions based on the event.
 * Events can also be posted to the class to be logged
 */
public class LCNotificationCenter extends Thread
{
	private final static String LOG_TAG="LCNotificationCenter";
	private static LCNotificationCenter instance=null;
	private static volatile LCHandler handler=null;

	/**
	 * Read from the manifest; while it is null, no event is logged and no upload happens.
	 */
	static String logEventsUrl=null;

	private static Set<String> loggedEvents=new HashSet<String>();
	/**
	 * Shared by posting threads, the handler and upload threads; each access locks on the list
	 * itself.
	 */
	static ArrayList<LCNotification> notificationsFired;

	private static final String NOTIFICATION_STORE="NotificationCenter.ser";

	/**
	 * Count of queued or running notifications per event name; a name is present only while its
	 * count is above zero.
	 */
	private static Map<String,Integer> pendingMessages=new HashMap<String,Integer>();
	static 
	{
		// Runs on the first use of the class, so RootStub.getInstance must already be non-null
		// here.
		File cacheDir=RootStub.getInstance().getCacheDir();
		File notificationStore=new File(cacheDir.getAbsolutePath()+File.separatorChar+NOTIFICATION_STORE);
		try
		{
			// Restores the log left by saveState; a file that fails to read falls back to an empty
			// list sized for 1000 entries.
			if(!notificationStore.exists())
				notificationsFired=new ArrayList<LCNotification>(1000);
			else
			{
				FileInputStream fis=new FileInputStream(notificationStore);
				ObjectInputStream ois=new ObjectInputStream(fis);
				notificationsFired=(ArrayList<LCNotification>)ois.readObject();
				ois.close();
			}			
		}
		catch(IOException ioe)
		{
			notificationsFired=new ArrayList<LCNotification>(1000);
			Log.e(LOG_TAG,"Constructor",ioe);
		}
		catch(ClassNotFoundException cnfe)
		{
			notificationsFired=new ArrayList<LCNotification>(1000);
			Log.e(LOG_TAG,"Constructor",cnfe);
		}
		// the manifest names the upload URL and the events to log; without them nothing is logged
		JSONObject config=ManifestManager.getManifest().getConfig();
		logEventsUrl=config.optString("logEventsUrl",null);
		JSONArray events=config.optJSONArray("loggedEvents");
		// The null check in the loop condition skips the loop when loggedEvents is absent.
		for(int i=0; events!=null && i<events.length(); i++)
			loggedEvents.add(events.optString(i));
	}

	private LCNotificationCenter()
	{
		super("LCNotificationCenter");
		// Daemon, so this looper thread does not keep the process's JVM alive.
		setDaemon(true);
	}

	public static void saveState()
	{
		File cacheDir=RootStub.getInstance().getCacheDir();
		File notificationStore=new File(cacheDir.getAbsolutePath()+File.separatorChar+NOTIFICATION_STORE);
		try
		{
			// The old file is replaced, then written while holding the list lock so that no event
			// is added mid-write.
			if(notificationStore.exists())
				notificationStore.delete();
			notificationStore.createNewFile();
			FileOutputStream fos=new FileOutputStream(notificationStore);
			synchronized (notificationsFired)
			{
				ObjectOutputStream oos=new ObjectOutputStream(fos);
				oos.writeObject(notificationsFired);
				oos.close();
			}
		}
		catch(IOException ioe)
		{
			Log.e(LOG_TAG,"saveState",ioe);
		}
	}

	public static LCNotificationCenter getDefault()
	{
		// The class lock ensures that only one instance and one looper thread are ever started.
		synchronized (LCNotificationCenter.class)
		{
			if(instance==null)
			{
				instance=new LCNotificationCenter();
				instance.start();
			}
		}
		return instance;
	}

	@Override
	public void run()
	{
		Looper.prepare();
		// The handler is created on this thread after Looper.prepare, so its messages are handled
		// here; posters wait until this volatile field is set.
		handler=new LCHandler();
		Looper.loop();
	}

	public static class LCHandler extends Handler
	{
		/**
		 * Starts at handler creation, so a time-based upload cannot happen in the first 5 minutes;
		 * only the upload thread resets it.
		 */
		long lastUploaded=System.currentTimeMillis();

		@Override
		public void handleMessage(Message msg)
		{
			LCNotification notification=(LCNotification)msg.obj;
			Set<NotificationFunction> runFunctions=new HashSet<NotificationFunction>();
			// The recipients are copied under the lock and run after it is released, so the map
			// lock is not held during callbacks and other threads can register meanwhile.
			synchronized (messageToFunction)
			{
				Set<NotificationFunction> functions=messageToFunction.get(notification.eventName);
				if(functions!=null)
				{
					// Recipients are written onto the notification itself, the same object held in
					// notificationsFired, so the upload shows who received each logged event.
					notification.destIds=new ArrayList<String>(functions.size());
					notification.destClasses=new ArrayList<String>(functions.size());
					Iterator<NotificationFunction> iter=functions.iterator();
					while(iter.hasNext())
					{
						NotificationFunction function=iter.next();
						notification.destIds.add(function.getDestinationId());
						notification.destClasses.add(function.getDestinationClass());
						runFunctions.add(function);
					}
				}
			}

			// call each NotificationFunction on this notification
			Iterator<NotificationFunction> iterator=runFunctions.iterator();
			while(iterator.hasNext())
			{
				NotificationFunction runFunction=iterator.next();
				runFunction.handleNotification(notification);
			}

			// now this message was handled so decrement the pending counter
			synchronized(pendingMessages)
			{
				// The key is always present because postNotification counts a message before
				// sending it; two posts of "x" give 2, then 1 after the first is handled, then the
				// key is removed.
				int messageCount=pendingMessages.get(notification.eventName);
				if(messageCount - 1 <= 0)
					pendingMessages.remove(notification.eventName);
				else
					pendingMessages.put(notification.eventName,messageCount - 1);
			}

			// Upload the logged notifications if more than 100 are pending or 5 minutes have passed since the last upload
			// and the logging URL is set
			long current=System.currentTimeMillis();
			// With 40 logged entries and 6 minutes since the last upload, 360000 > 300000 starts
			// an upload; with 101 entries, an upload starts at once.
			if(logEventsUrl!=null && notificationsFired.size()>0 && (notificationsFired.size()>100 || (current-lastUploaded)>300000))
			{
				Thread notificationUploadThread=new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						HttpURLConnection connection=null;
						try
						{
							// The connection is opened before the lock is taken; a bad URL ends
							// this upload without touching the log.
							URL logEventsURL=new URL(logEventsUrl);
							connection=(HttpURLConnection)logEventsURL.openConnection();
						}
						catch(Exception e)
						{
							Log.e(LOG_TAG,"NotificationUploadThread",e);
							return;
						}
						JSONObject deviceLog=new JSONObject();
						synchronized (notificationsFired)
						{
							// Several upload threads can start before the first one clears the
							// list; the later ones find it empty here and return.
							if(notificationsFired.size()<=0)
								return;
							try
							{
								// udidHash is an MD5 of the device's ANDROID_ID, with each byte
								// written through Integer.toHexString.
								MessageDigest digest=MessageDigest.getInstance("MD5");
								digest.update(Settings.Secure.getString(RootStub.getInstance().getContentResolver(),Settings.Secure.ANDROID_ID).getBytes());
								byte[] hash=digest.digest();
								StringBuffer md5UdidHash=new StringBuffer(hash.length);
								for(int i=0; i<hash.length; i++)
									md5UdidHash.append(Integer.toHexString(0xFF & hash[i]));
								deviceLog.put("udidHash",md5UdidHash.toString());
								deviceLog.put("systemVersion",Integer.toString(Build.VERSION.SDK_INT));
								deviceLog.put("model",Build.MODEL);
								deviceLog.put("codeVersion",RootStub.getInstance().getPackageManager().getPackageInfo(RootStub.getInstance().getPackageName(),PackageManager.GET_META_DATA).versionName);
								JSONArray notificationLog=new JSONArray();
								Iterator<LCNotification> iter=notificationsFired.iterator();
								while(iter.hasNext())
								{
									LCNotification notification=iter.next();
									JSONObject notificationObject=new JSONObject();
									// Stored in milliseconds and sent in whole seconds.
									notificationObject.put("eventTime",notification.eventTime/1000L);
									notificationObject.put("eventName",notification.eventName);
									notificationObject.put("eventContents",notification.eventContents==null ? "" : notification.eventContents.toString());
									notificationObject.put("sourceClass",notification.sourceClass);
									notificationObject.put("destIds",notification.destIds==null ? new JSONArray() : new JSONArray(notification.destIds));
									notificationObject.put("destClasses",notification.destClasses==null ? new JSONArray() : new JSONArray(notification.destClasses));
									notificationLog.put(notificationObject);
								}
								// Reached only after every entry was converted; a JSONException
								// part-way keeps the entries and the old lastUploaded.
								notificationsFired.clear();
								lastUploaded=System.currentTimeMillis();
								deviceLog.put("notificationLog",notificationLog);
							}
							catch(JSONException jsone)
							{
								Log.e(LOG_TAG,"NotificationUploadThread",jsone);
							}
							catch(NoSuchAlgorithmException nsae)
							{
							}
							catch(PackageManager.NameNotFoundException nnfe)
							{
								Log.e(LOG_TAG,"NotificationUploadThread",nnfe);
							}
						}
						String deviceLogStr=deviceLog.toString();
						connection.addRequestProperty("Content-Type","application/json; charset=utf-8");
						// Both timeouts are 120000 ms, or 2 minutes.
						connection.setConnectTimeout(120000);
						connection.setReadTimeout(120000);
						try
						{
							connection.setDoOutput(true);
							connection.setDoInput(true);
							connection.connect();
							OutputStream output=connection.getOutputStream();
							output.write(deviceLogStr.getBytes());
							output.flush();
							output.close();
							// Reading the response completes the request, and its body is
							// discarded; a failed post is only logged as a warning, and the
							// cleared entries are not put back.
							InputStream input=connection.getInputStream();
							input.close();
							// throw out input
						}
						catch(IOException ioe)
						{
							Log.w(LOG_TAG,"NotificationUploadThread",ioe);
							return;
						}
						finally
						{
							connection.disconnect();
						}
					}
				},"NotificationUploadThread");
				// Lowest priority, so uploading competes as little as possible with the rest of
				// the app.
				notificationUploadThread.setPriority(Thread.MIN_PRIORITY);
				notificationUploadThread.start();
			}
		}
	}

	// map from the event name to the functions interested in that event
	private static Map<String,Set<NotificationFunction>> messageToFunction=new HashMap<String,Set<NotificationFunction>>();

	/**
	 * Null names or functions are ignored, and a function already registered for the name is kept
	 * once, by HashSet equality.
	 */
	public void addMessageFunction(String eventName,NotificationFunction function)
	{
		if(eventName==null || function==null)
			return;
		synchronized (messageToFunction)
		{
			Set<NotificationFunction> functions=messageToFunction.get(eventName);
			if(functions==null)
			{
				functions=new HashSet<NotificationFunction>();
				messageToFunction.put(eventName,functions);
			}
			functions.add(function);
		}
	}

	public void postNotification(String eventName,Object dataObject,Class sourceClass)
	{
		LCNotification notification=new LCNotification();

		notification.eventTime=System.currentTimeMillis();
		notification.eventName=eventName;
		notification.eventContents=dataObject;
		notification.sourceClass=sourceClass;
		notification.destIds=null;
		notification.destClasses=null;

		// Blocks the caller in 100 ms sleeps until run has created the handler; an interrupt is
		// ignored and the waiting goes on.
		while(handler==null)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException ie)
			{
			}
		}
		Message msg=Message.obtain(handler);
		msg.obj=notification;
		// what carries the name's hash code; the handler reads only obj.
		msg.what=eventName.hashCode();

		// Counted before sendMessage so the handler, which may run at once on its own thread,
		// always finds the key when it decrements.
		synchronized(pendingMessages)
		{
			if(pendingMessages.containsKey(notification.eventName))
			{
				int messageCount=pendingMessages.get(notification.eventName);
				messageCount++;
				pendingMessages.put(notification.eventName,messageCount);
			}
			else
				pendingMessages.put(notification.eventName,1);
		}
		handler.sendMessage(msg);
		synchronized(notificationsFired)
		{
			// Kept only when an upload URL exists and the name is listed; it is added after
			// sending, so the handler may already have filled its recipient lists.
			if(logEventsUrl!=null && loggedEvents.contains(notification.eventName))
				notificationsFired.add(notification);
		}
	}

	public boolean hasMessages(String eventName)
	{
		// True while at least one notification with this name is queued or being handled.
		synchronized(pendingMessages)
		{
			return pendingMessages.containsKey(eventName);
		}
	}
}
