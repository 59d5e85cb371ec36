/*
 * Plays a network audio stream through MediaPlayer while a second HTTP connection to the same URL
 * reads its ICY metadata, reporting both through LCNotificationCenter. After the UI binds through
 * LocalBinder and calls loadManagerPostUI, posted firePlayEvent and fireStopEvent events run start
 * and stop. start posts buffering and prepares asynchronously, onPrepared posts playing, and stop
 * and onError release and post stopped or error. The player and metadataReader fields mark the
 * current session, so callbacks from a released player or a replaced reader thread do nothing.
 */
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

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootBroadcastReceiver;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;

/**
 * Background service that plays the station's stream and posts its status
 * as eventStreamingStatus, and the stream's metadata as ASUpdateMetadataNotification.
 */
public class AudioStreamer extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	private final static String LOG_TAG="AudioStreamer";

	private final IBinder binder=new LocalBinder();

	private MediaPlayer player=null;
	/**
	 * Volatile because isPlaying reads it without the lock; start sets it before preparation, so
	 * it is already true while the stream buffers.
	 */
	private volatile boolean playing=false;
	private volatile MetadataReader metadataReader=null;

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
		// Releasing first makes a repeated start replace the old player and reader, whose late
		// callbacks then fail the identity checks.
		release();
		String url;
		try
		{
			// Wi-Fi picks stream1High and anything else stream1Low; a missing key posts error and
			// creates no player.
			url=ManifestManager.getManifest().getConfig().getString(isWifi() ? "stream1High" : "stream1Low");
		}
		catch(JSONException jsone)
		{
			Log.e(LOG_TAG,"start",jsone);
			playing=false;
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
			metadataReader=new MetadataReader(url);
			metadataReader.start();
		}
		catch(IOException ioe)
		{
			Log.e(LOG_TAG,"start",ioe);
			// Sends a bad data source down the same path as an asynchronous failure, so the player
			// is released and error posted.
			onError(player,MediaPlayer.MEDIA_ERROR_UNKNOWN,0);
		}
	}

	public synchronized void stop()
	{
		playing=false;
		release();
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
			release();
			postStatus("error");
		}
		// Returning true marks the error as handled, so no OnCompletionListener call follows.
		return true;
	}

	@Override
	public void onDestroy()
	{
		stop();
		super.onDestroy();
	}

	private void release()
	{
		if(player!=null)
		{
			// release stops the playback too
			player.release();
			player=null;
		}
		if(metadataReader!=null)
		{
			// Cleared before closing, so the reader, whose blocked read then fails, sees it is no
			// longer current and neither posts nor logs.
			MetadataReader reader=metadataReader;
			metadataReader=null;
			reader.close();
		}
	}

	/**
	 * Reads the stream as a listener asking for its metadata: after every icy-metaint bytes of
	 * audio comes a length byte, then that many times 16 bytes of text padded with zeros.
	 */
	private class MetadataReader extends Thread
	{
		private final String url;
		private volatile HttpURLConnection connection=null;

		MetadataReader(String url)
		{
			super("MetadataReader");
			setDaemon(true);
			this.url=url;
		}

		@Override
		public void run()
		{
			try
			{
				connection=(HttpURLConnection)new URL(url).openConnection();
				// Set before getHeaderFieldInt sends the request; with no icy-metaint header
				// metaint is 0 and the loop never runs.
				connection.setRequestProperty("Icy-MetaData","1");
				int metaint=connection.getHeaderFieldInt("icy-metaint",0);
				DataInputStream input=new DataInputStream(new BufferedInputStream(connection.getInputStream()));
				byte[] audio=new byte[metaint];
				while(metaint>0 && metadataReader==this)
				{
					input.readFully(audio);
					// The length byte counts 16-byte units: 3 reads 48 bytes, while 0 reads an
					// empty block that trims to nothing and is not posted.
					byte[] block=new byte[input.readUnsignedByte()*16];
					input.readFully(block);
					String metadata=new String(block,"UTF-8").trim();
					// Checked again because release may have replaced this reader during the
					// blocking reads.
					if(metadata.length()>0 && metadataReader==this)
						LCNotificationCenter.getDefault().postNotification("ASUpdateMetadataNotification",metadata,AudioStreamer.class);
				}
			}
			catch(IOException ioe)
			{
				if(metadataReader==this)
					Log.w(LOG_TAG,"MetadataReader",ioe);
			}
			finally
			{
				close();
			}
		}

		void close()
		{
			if(connection!=null)
				connection.disconnect();
		}
	}

	private boolean isWifi()
	{
		// No active network gives null and counts as not Wi-Fi.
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
