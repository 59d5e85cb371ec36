package net.cyvovia.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootBroadcastReceiver;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;

/**
 * Background service that plays the station's stream and posts its status
 * as eventStreamingStatus.
 */
public class AudioStreamer extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	private final static String LOG_TAG="AudioStreamer";

	private final IBinder binder=new LocalBinder();

	private MediaPlayer player=null;
	private boolean playing=false;

	public class LocalBinder extends Binder
	{
		public AudioStreamer getService()
		{
			return AudioStreamer.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Registers the page's play and stop events, once the UI has bound this service
	 */
	public void loadManagerPostUI()
	{
		LCNotificationCenter center=LCNotificationCenter.getDefault();
		center.addMessageFunction("firePlayEvent",playEvent);
		center.addMessageFunction("fireStopEvent",stopEvent);
	}

	public boolean isPlaying()
	{
		return playing;
	}

	/**
	 * Plays stream1High on Wi-Fi and stream1Low otherwise, as the manifest holds them now
	 */
	public synchronized void start()
	{
		releasePlayer();
		String url;
		try
		{
			url=ManifestManager.getManifest().getConfig().getString(isWifi() ? "stream1High" : "stream1Low");
		}
		catch(JSONException jsone)
		{
			Log.e(LOG_TAG,"start",jsone);
			postStatus("error");
			return;
		}
		Log.i(LOG_TAG,"start: "+url);
		playing=true;
		RootBroadcastReceiver.fireAudioStarted();
		postStatus("buffering");
		player=new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(url);
			player.prepareAsync();
		}
		catch(IOException ioe)
		{
			Log.e(LOG_TAG,"start",ioe);
			onError(player,MediaPlayer.MEDIA_ERROR_UNKNOWN,0);
		}
	}

	public synchronized void stop()
	{
		playing=false;
		releasePlayer();
		postStatus("stopped");
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp)
	{
		if(mp!=player)
			return;
		mp.start();
		postStatus("playing");
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp,int what,int extra)
	{
		Log.e(LOG_TAG,"onError: "+what+" "+extra);
		if(mp==player)
		{
			playing=false;
			releasePlayer();
			postStatus("error");
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		stop();
		super.onDestroy();
	}

	private void releasePlayer()
	{
		if(player!=null)
		{
			// release stops the playback too
			player.release();
			player=null;
		}
	}

	private boolean isWifi()
	{
		NetworkInfo network=((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network!=null && network.getType()==ConnectivityManager.TYPE_WIFI;
	}

	private void postStatus(String status)
	{
		LCNotificationCenter.getDefault().postNotification("eventStreamingStatus",status,AudioStreamer.class);
	}

	private abstract static class StreamerFunction implements NotificationFunction
	{
		@Override
		public String getDestinationId() { return "AudioStreamer"; }

		@Override
		public String getDestinationClass() { return "AudioStreamer"; }
	}

	private final NotificationFunction playEvent=new StreamerFunction()
	{
		@Override
		public void handleNotification(LCNotification notification)
		{
			start();
		}
	};

	private final NotificationFunction stopEvent=new StreamerFunction()
	{
		@Override
		public void handleNotification(LCNotification notification)
		{
			stop();
		}
	};
}
