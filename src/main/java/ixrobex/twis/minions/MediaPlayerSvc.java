/*
 * Plays one local audio file through a single MediaPlayer behind the IMediaPlayerService binder.
 * onStart creates the player; playFile starts a WorkerThread that loads, prepares and starts the
 * file, while pause, stop, seek and skip act on the player directly. mFile names the loaded file
 * and decides whether playFile reloads or only resumes; completion and stopPlaying clear it.
 * Positions cross the binder in seconds and are converted to and from the player's milliseconds.
 */
package ixrobex.twis.minions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerSvc extends Service 
{
	private MediaPlayer mMp;
	/**
	 * Distance in seconds for skipBack and skipForward.
	 */
	private int mJumpAmount = 120;
	
	private String mFile = null;
	
	private static final int PLAYING_NOTIFY_ID = 201;
	private NotificationManager mNm;
	private WorkerThread mWorkerThread = null;
	
	private final IMediaPlayerService.Stub mBinder = new IMediaPlayerService.Stub()
	{
		public void playFile(String filename) throws RemoteException 
		{
    		try 
    		{
    			MediaPlayerSvc.this.playFile(filename);
    		}
    		catch ( IndexOutOfBoundsException e )
    		{
    			Log.e(TWISMinions.APP_TAG, e.getMessage());
    		}
		}

		public void reset() throws RemoteException 
		{
			MediaPlayerSvc.this.stopPlaying();
		}

		public void skipBack() throws RemoteException 
		{
			MediaPlayerSvc.this.skipBack();
		}

		public void skipForward() throws RemoteException 
		{
			MediaPlayerSvc.this.skipForward();
		}

		// Any exception from the player is swallowed and reported as position 0.
		public int getPosition() throws RemoteException 
		{
			
			int retVal = 0;
			
			try
			{
				retVal = getCurrentPosition();
			}
			catch ( Exception e )
			{
				
			}
			
			return retVal;
		}

		public boolean setPosition(int seconds) throws RemoteException 
		{
			// Returns false whatever the seek does.
			MediaPlayerSvc.this.setPosition(seconds);
			return ( false );
		}

		public boolean isPlaying() throws RemoteException 
		{
			boolean ret = false;
			
			try
			{
				ret = MediaPlayerSvc.this.isPlaying();
			}
			catch ( Exception e )
			{
				Log.e(TWISMinions.APP_TAG, "Exception getting Playing Status: " + e.getMessage());
			}
			
			return ( ret );
		}

		public void pause() throws RemoteException 
		{
			MediaPlayerSvc.this.pause();
		}

		public void stop() throws RemoteException 
		{
			MediaPlayerSvc.this.stopPlaying();
		}
		
		public int getLength() throws RemoteException 
		{
			int length = 0;
			
			try
			{
				length = MediaPlayerSvc.this.getLength();
			}
			catch ( Exception e )
			{
				Log.e(TWISMinions.APP_TAG, "Exception getting Playing length: " + e.getMessage());
			}
			
			return ( length );
		}

		public String getFile() throws RemoteException 
		{
			String retVal = null;
			
			// Returns null until onStart or playFile has created a worker.
			if ( mWorkerThread != null )
			{
				retVal = MediaPlayerSvc.this.getFile();
			}
				
			return ( retVal );
		}
	};
	
	private class WorkerThread extends Thread
	{
		public void run()
		{
			super.run();
			
			if ( mMp != null )
			{
				try 
				{
					// The descriptor is handed to the player before the stream is closed; prepare
					// runs synchronously on this worker thread, not the caller's.
					FileInputStream fis = new FileInputStream(mFile);
					mMp.reset();
					mMp.setDataSource(fis.getFD());
					fis.close();
					mMp.prepare();
					mMp.start();
					postNotification();
					
			        // Registered after start; on completion the file name is cleared so the next
			        // playFile for it loads it again, and the playing notification is removed.
			        mMp.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
			        {
						public void onCompletion(MediaPlayer arg0) 
						{
							mFile = null;
							mNm.cancel(PLAYING_NOTIFY_ID);
						}
			        });
					
				} 
				catch (IOException e) 
				{
					 // A failed load is only logged; mFile keeps the new name, so calling playFile
					 // with it again calls start instead of reloading.
					 Log.e(TWISMinions.APP_TAG, e.getMessage());
				}
			}
		}
	}
	
	@Override
    public void onStart(Intent intent, int startId) 
    {
    	super.onStart(intent, startId);
    	
    	Log.d(TWISMinions.APP_TAG, "Media Player Services onStart");
    	
    	if ( mMp == null )
    		mMp = new MediaPlayer();
			
    	// Creates but doesn't start a worker, so getFile has one to check and playFile has one to
    	// join.
    	mWorkerThread = new WorkerThread();
    }
    
	@Override
	public void onCreate() 
	{
		super.onCreate();
        mNm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	@Override
	public void onDestroy() 
	{
		mNm.cancel(PLAYING_NOTIFY_ID);
   
		try 
		{
			// Stops before releasing the player; stopPlaying also clears mFile.
			stopPlaying();
			if ( mMp != null )
				mMp.release();
		} 
		catch (DeadObjectException e) 
		{
			e.printStackTrace();
		}
    }
	
	public IBinder getBinder()
	{
		return mBinder;
	}
	
    private void postNotification()
    {
	   int icon = R.drawable.twisplay;
	   CharSequence tickerText = "TWIS";
	   long when = System.currentTimeMillis();
	   
	   Notification notification = new Notification(icon, tickerText, when);
	   
	   Context ctx = getApplicationContext();
	   CharSequence contentTitle = "TWIS Playing";
	   CharSequence contentText = "TWIS Podcast is currently Playing";
	   Intent notificationIntent = new Intent(ctx, TWISMinions.class);
	   PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

	   notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);

	   mNm.notify(PLAYING_NOTIFY_ID, notification);
	   
    }

	public int getCurrentPosition() 
	{
		int retVal = 0;
		
		if ( mMp != null )
		{
			retVal = mMp.getCurrentPosition() / 1000;
		}
		return retVal;
	}

	
    private void playFile(String filename) 
    {
		// Loads when the name is null, nothing is loaded or the name differs; the same name
		// resumes. Example: playFile("a"), pause, playFile("a") resumes, while playFile("b") loads
		// b.
		if (( filename == null ) || (mFile == null ) || ( ! filename.equals(mFile ) ) )
		{
			mFile = filename;
			if ( mWorkerThread != null )
			{
				try 
				{
					// Waits for the previous load to finish so two workers never prepare the
					// player at once; the unstarted worker from onStart returns at once.
					mWorkerThread.join();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			mWorkerThread = new WorkerThread();
			mWorkerThread.start();
		}
		else
		{
			mMp.start();
		}
	}

	public void pause() throws DeadObjectException 
	{
		if ( mMp != null )
		{
			mMp.pause();
			
			// Removes the notification while paused; isPlaying posts it again once playback
			// resumes and is polled.
			mNm.cancel(PLAYING_NOTIFY_ID);
		}
	}

	public void stopPlaying() throws DeadObjectException 
	{
		mNm.cancel(PLAYING_NOTIFY_ID);

		if ( mMp != null )
			mMp.stop();
		// A stopped player can't resume, so playing the same file again starts over.
		mFile = null;
	}

	/**
	 * Takes seconds: 90 seeks to 90000 ms.
	 */
	public boolean setPosition(int seconds) throws RemoteException 
	{
		if ( mMp != null )
		{
			mMp.seekTo(seconds * 1000);
		}			
		return ( false );		
	}

	public boolean isPlaying() throws RemoteException 
	{
		boolean retVal = false;
		
		if ( mMp != null )
		{
			retVal = mMp.isPlaying();
		}
		
		// Every call that finds the player running posts the notification again under the same id.
		if ( retVal == true )
		{
			postNotification();
		}
		return retVal;
	}

	public void skipBack() throws RemoteException 
	{
		if ( mMp != null )
		{
			// With the default 120 this is 120000 ms: from 300000 ms it seeks to 180000, from
			// 90000 to 0.
			int mils = mJumpAmount * 1000;
			int curPos = mMp.getCurrentPosition();
			
			if ( curPos > mils )
				mMp.seekTo(curPos - mils);
			else
				mMp.seekTo(0);
		}
	}

	public void skipForward() throws RemoteException 
	{
		if ( mMp != null )
		{
			int mils = mJumpAmount * 1000;
			int curPos = mMp.getCurrentPosition();
			int duration = mMp.getDuration();
			
			// Clamped to the end: with duration 600000 and position 500000 it seeks to 600000
			// rather than 620000.
			if ( curPos + mils < duration )
				mMp.seekTo(curPos + mils);
			else
				mMp.seekTo(duration);
		}	
	}
	
	public int getLength() 
	{
		int retVal = 0;
		
		if ( mMp != null )
		{
			retVal = mMp.getDuration() / 1000;
		}
		return retVal;
	}

	public String getFile() 
	{
		return mFile;
	}

}
