/*
 * Keeps a queue of podcast downloads and a feed refresh behind the IMediaDownloadService binder.
 * Clients call downloadPodcast, which checks that the destination resolves inside the media folder
 * and appends an item to a copy-on-write list. One static DownloaderThread, started from onStart,
 * polls that list every second, streams the head item's URL to its file, then removes it. Progress
 * is shown through status-bar notifications that share one id, and after a success the oldest .mp3
 * files beyond the configured count are deleted. updateRSS parses the feed through RSSHandler and,
 * on update, rewrites the podcast database and records the time.
 */
package ixrobex.twis.minions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaDownloadSvc extends Service 
{

	/**
	 * Type codes picked by showNotification's switch; they are not the ids posted to the
	 * NotificationManager.
	 */
	private static final int DOWNLOADING_NOTIFY = 10001;
	private static final int DOWNLOAD_COMPLETE_NOTIFY = 10003; 
	private static final int DOWNLOAD_FAIL_NOTIFY = 10002;
	
	private NotificationManager mNm;
	
    public Handler mServiceHandler = null;
    
    /**
     * The single id under which every download notification is posted, so a new one replaces the
     * one before and cancelling it clears whichever is showing.
     */
    private static final int DOWNLOADING_NOTIFY_ID = 101;
    
    private DownloadObservable mObservable = new DownloadObservable();
    
    /**
     * Cancel flag shared between binder threads and the worker: clearQueue sets it false, the copy
     * loop in downloadIt stops at its next read, and downloadIt sets it back to true.
     */
    private boolean mContinueCurrentDownload = true;

	/**
	 * Static, so it outlives the service instance that started it; onStart and onDestroy decide
	 * when a new one is made.
	 */
	private static DownloaderThread mWorkerThread = null;



	/**
	 * Destination of the item now being copied, or null while idle; written by the worker thread
	 * and read by binder calls.
	 */
	private String mCurrentDownloadFile = null; 
    
    /**
     * Copy-on-write so binder threads can add, clear and iterate while the worker reads and
     * removes without locking. The item being downloaded stays at index 0 until it finishes, so it
     * counts in getQueueLength and matches isInQueue.
     */
    private CopyOnWriteArrayList<DownloadItem> mPodcastQueue = new CopyOnWriteArrayList<DownloadItem>();
    
    /**
     * True from the start of updatePodcastDB until update is called on the RSSUpdaterThread.
     */
    private boolean mDownloadingFeed = false;
	
    protected String mLastRSSUpdate;
    
    private final IMediaDownloadService.Stub mBinder = new IMediaDownloadService.Stub()
    {
    	public void downloadPodcast(String url, String destination) throws RemoteException 
    	{
    		// The path is resolved first, so a destination using ".." or a link to leave the media
    		// folder is refused and nothing is queued.
    		if ( !isInMediaDir(destination) )
    		{
    			Log.e(TWISMinions.APP_TAG, "Download destination outside media folder: " + destination);
    			return;
    		}
    		
    		DownloadItem item = new DownloadItem();
    		item.url = url;
    		item.destination = destination;
    		
    		try 
    		{
    			queuePodcast(item);
    		}
    		catch ( IndexOutOfBoundsException e )
    		{
    			Log.e(getString(R.string.app_name), e.getMessage());
    		}
    	}
    	
    	public void clearQueue() throws RemoteException 
    	{
    		// Dropping the list also drops the current item, and the flag makes the running
    		// download stop after its next read; downloadIt still returns true for it if any bytes
    		// were written.
    		mPodcastQueue.clear();
    		mContinueCurrentDownload = false;
    	}
    	
		public int getQueueLength() throws RemoteException 
		{
			return mPodcastQueue.size();
		}
		
		public boolean isDownloading(String filename) throws RemoteException 
		{
			boolean result = false;
			
			// Compares without regard to case, unlike isInQueue, which uses exact equals.
			if ( mCurrentDownloadFile == null )
				result = false;
			else if ( filename == null )
				result = false;
			else
				result = mCurrentDownloadFile.equalsIgnoreCase(filename);
			
			return ( result );
		}

		public boolean isInQueue(String filename) throws RemoteException 
		{
			boolean result = false;
			
			// Iterates a snapshot of the copy-on-write list, so concurrent adds or removes don't
			// throw.
			for ( DownloadItem item : mPodcastQueue )
			{
				if ( item.destination.equals(filename))
				{
					result = true;
					break;
				}
			}
			
			return ( result );
		}

		public boolean isUpdatingRSS() throws RemoteException 
		{
			return ( mDownloadingFeed );
		}
		
		public String lastRSSUpdate() throws RemoteException 
		{
			return ( mLastRSSUpdate );
		}

		public void updateRSS() throws RemoteException 
		{
			doRSSUpdate();
			
		}

		public String[] getDownloadQueue() throws RemoteException 
		{
			ArrayList<String> returnArrayList = new ArrayList<String>();
			String[] returnArray = {};
			
			// Returns null, not an empty array, while no download is running, even if items are
			// queued; otherwise every queued destination, the current one first.
			if ( mCurrentDownloadFile != null )
			{
				DownloadItem[] itemsArray = mPodcastQueue.toArray(new DownloadItem[0]);
				
				for ( DownloadItem item : itemsArray )
				{
					returnArrayList.add(item.destination);
				}
				
				returnArray = returnArrayList.toArray(returnArray);
			}
			else
			{
				returnArray = null;
			}	
			
			
			return ( returnArray );
		}
    };

    class DownloadObservable extends Observable
    {
    	/**
    	 * Calls setChanged first, since Observable.notifyObservers does nothing unless the object
    	 * is marked changed.
    	 */
    	public void notifyObservers(Object b)
    	{
    		setChanged();
    		super.notifyObservers(b);
    	}
    }
    
    class DownloaderThread extends Thread
    {

    	volatile boolean mKeepGoing = true;
    	
		@Override
		public void run() 
		{
			while ( mKeepGoing )
			{
    			if ( mPodcastQueue.size() > 0 )
    			{
    				// Takes the head without removing it, so it stays visible to queries until the
    				// download ends; if clearQueue empties the list meanwhile, the later remove
    				// finds nothing.
    				DownloadItem item = mPodcastQueue.get(0);

    				mCurrentDownloadFile = item.destination;
    				showNotification(DOWNLOADING_NOTIFY, getString(R.string.notificationDownloadTitle), getString(R.string.notificationDownloadText), getString(R.string.app_name));
    				boolean success = downloadIt(item);
    				// Removes the in-progress notification before the result one is posted under
    				// the same id.
    				mNm.cancel(DOWNLOADING_NOTIFY_ID);
    				
    				// Removes by reference; DownloadItem doesn't override equals, so a second item
    				// with the same URL and destination stays queued.
    				mPodcastQueue.remove(item);
    				
    				if ( success == true )
    				{
    					showNotification(DOWNLOAD_COMPLETE_NOTIFY, getString(R.string.notificationDownloadCompleteTitle), getString(R.string.notificationDownloadCompleteText), getString(R.string.app_name));
    					// Pruning runs only after a success, keeping the newest files up to the
    					// configured count.
    					deleteExtraPodcasts( TwisConfig.mMaxPodcasts );
    				}
    				else 
    				{
    					showNotification(DOWNLOAD_FAIL_NOTIFY, getString(R.string.notificationDownloadFailTitle), getString(R.string.notificationDownloadFailText), getString(R.string.app_name));
    				}
    				     
    				mCurrentDownloadFile = null; 
    				// Runs notifyMainApp on the handler created in onStart, with state 0 and
    				// detail 0 for every finished item, success or failure.
    				mServiceHandler.post(new NotifierRunable(item, 0, 0));
    				
    			}
    			// With an empty queue the loop just wakes once a second; clearing mKeepGoing ends
    			// it within about a second, or after the current download.
    			Thread.yield();
    			try 
    			{
					sleep(1000);
				} 
    			catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}

		private boolean downloadIt(DownloadItem item) 
		{
			boolean testing = false;
			// Maximum size in megabytes, 100 when not configured
			long maxLen = (TwisConfig.mMaxFileSize == 0) ?  100 : TwisConfig.mMaxFileSize;
			// Converts to bytes: the default 100 gives 100 * 1024 * 1024 = 104857600.
			maxLen = maxLen * 1024 * 1024; 
			
			
			InputStream is = null;
			FileOutputStream fos = null;
			
			try
			{
				URL podcastURL = new URL(item.url);
				
				byte[] buffer = new byte[1024];
				long totalLen = 0L;
				
				// Reset before copying, so a cancel raised earlier by clearQueue doesn't stop this
				// item.
				mContinueCurrentDownload = true;
				
				int bytesRead;
				
				if ( testing == true )
				{
					for ( int i = 0; i < 120; i ++ )
					{
						totalLen += 1000L;
						Log.v(TWISMinions.APP_TAG, "Simulated Downloaded " + totalLen + " bytes." );
						try 
						{
							sleep(1000);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					URLConnection urlc = podcastURL.openConnection();
					// Sends the app's user-agent string with the request.
					urlc.setRequestProperty("User-Agent", TWISMinions.sUserAgentString);
					
					is = urlc.getInputStream();
					// Creates or overwrites the destination file; it is opened only after the
					// connection gave a stream, so a failed connect leaves any existing file
					// untouched.
					fos = new FileOutputStream(item.destination);
					
	
					boolean done = false;
					
					while  ( !done )
					{
						bytesRead = is.read(buffer); 
						// The loop ends on end of stream, at the size cap or on cancel. All three
						// paths return true, including a truncated file, unless nothing was written.
						if ( (bytesRead > 0) && (totalLen < maxLen)&& (mContinueCurrentDownload == true))
						{
							// The cap is checked before adding, so the file can end up to one
							// buffer past it: with maxLen 104857600 and totalLen 104857000, a
							// 1024-byte read is still written, giving 104858024.
							totalLen += bytesRead;
							fos.write(buffer,0,bytesRead);
							Thread.yield();
						}
						else
						{
							done = true;
							// Closed here so the empty file can be deleted; the finally block
							// closes it again and ignores errors from that second close.
							fos.close();
							mContinueCurrentDownload = true;
							
							// An empty response counts as a failure and its empty file is removed.
							if ( totalLen == 0 )
							{
								File f = new File(item.destination);
								
								f.delete();
								
								showNotification(DOWNLOAD_FAIL_NOTIFY, getString(R.string.notificationDownloadFailTitle), getString(R.string.notificationDownloadFailText), getString(R.string.app_name));
								return ( false );
							}
						}
					}
				}
				
			}
			catch ( MalformedURLException e ) 
			{
				showNotification(DOWNLOAD_FAIL_NOTIFY, getString(R.string.notificationDownloadFailTitle), getString(R.string.notificationDownloadFailText), getString(R.string.app_name));
				
				Log.d(TWISMinions.APP_TAG, "Malformed URL Exception: " + e.getMessage());
				return ( false );
			}
			catch (IOException e) 
			{
				
				showNotification(DOWNLOAD_FAIL_NOTIFY, getString(R.string.notificationDownloadFailTitle), getString(R.string.notificationDownloadFailText), getString(R.string.app_name));
				
				Log.d(TWISMinions.APP_TAG, "IO Exception: " + e.getMessage());
				return ( false );
			}
			finally
			{
				// Runs on every exit, including the early returns, so the stream and connection
				// are released after a failure too.
				if ( fos != null )
				{
					try { fos.close(); } catch (IOException e) { }
				}
				
				if ( is != null )
				{
					try 
					{
						is.close();
					} 
					catch (IOException e) 
					{
						Log.d(TWISMinions.APP_TAG, "IO Exception closing socket: " + e.getMessage());
					}
				}
			}
	
			return ( true );
		}

		public void getPosition()
		{
			
		}
		
		/**
		 * Builds a notification for one of the three type codes and posts it under the shared id;
		 * any other type posts nothing. Tapping it opens the TWISMinions activity.
		 */
		public void showNotification(int type, CharSequence contentTitle, CharSequence contentText, CharSequence tickerText ) 
		{
	       long when = System.currentTimeMillis();
	       Context ctx = getApplicationContext();
	       Intent notificationIntent = new Intent(ctx, TWISMinions.class);
	       PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	       Notification notification;
	       
	       switch ( type )
	       {
	       case DOWNLOADING_NOTIFY:
	    	   int icon = R.drawable.twisdown;
	    	   notification = new Notification(icon, tickerText, when);
		       notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
			   mNm.notify(DOWNLOADING_NOTIFY_ID, notification);
			   
	    	   break;
	    	   
	       case DOWNLOAD_COMPLETE_NOTIFY:
	    	   icon = R.drawable.twisdownsucceed;
		       notification = new Notification(icon, tickerText, when);
		       notification.ledARGB = 0xff00ff00; 
		       notification.ledOnMS = 300;
		       notification.ledOffMS = 1000;
		       notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		       // Auto-cancel removes it once tapped.
		       notification.flags |= Notification.FLAG_AUTO_CANCEL;
		       
		       if ( TwisConfig.mVibrateNotification == true)
		       {
		    	   // Starts at once, then alternates 100 ms on, 200 ms off, 300 ms on, 400 ms off,
		    	   // 500 ms on.
		    	   notification.vibrate = new long[] {0, 100, 200, 300, 400, 500};
		       }
		       
	    	   notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
	    	   mNm.notify(DOWNLOADING_NOTIFY_ID, notification);
	    	   
	    	   break;
	    	   
	       case DOWNLOAD_FAIL_NOTIFY:
	    	   icon = R.drawable.twisdownfail;
		       notification = new Notification(icon, tickerText, when);
		       notification.ledARGB = 0xffff0000; 
		       notification.ledOnMS = 300;
		       notification.ledOffMS = 1000;
		       notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		       notification.flags |= Notification.FLAG_AUTO_CANCEL;

		       if ( TwisConfig.mVibrateNotification == true)
		       {
		    	   // Uses the system default vibration, unlike the custom pattern on success.
		    	   notification.defaults |= Notification.DEFAULT_VIBRATE;
		       }
		       
	    	   notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
	    	   mNm.notify(DOWNLOADING_NOTIFY_ID, notification);
	    	   break;
	       }
	       
		}
		
		   public void start()
		   {
			   super.start();
			   Log.d(TWISMinions.APP_TAG, "In Download Thread start()");
		   }
    }

    /**
     * Carries one finished item to notifyMainApp on the service handler's thread.
     */
    class NotifierRunable implements Runnable
    {
    	private DownloadItem mItem;
    	private int mState;
    	private long mDetail;
    	
    	public NotifierRunable(DownloadItem item, int state, long detail )
    	{
    		mItem = item;
    		mState = state;
    		mDetail = detail;
    	}
    	
		public void run() 
		{
			notifyMainApp(mItem, mState, mDetail);
		}
    	
    }
    
    class Mp3Filter implements FilenameFilter
    {
		public boolean accept(File dir, String filename) 
		{
			// Matches case-sensitively, so names ending in ".MP3" are neither counted nor deleted.
			if ( filename.endsWith(".mp3"))
				return ( true );
			
			return false;
		}
    }
    
    // Oldest files first
    class FileDateComp implements Comparator<File>
    {
		public int compare(File file1, File file2) 
		{	
			long time1 = file1.lastModified();
			long time2 = file2.lastModified();
			// Compares explicitly instead of subtracting, which could overflow when narrowed to
			// int.
			return ( (time1 < time2) ? -1 : ((time1 > time2) ? 1 : 0) );
		}
    }
    
    /**
     * Keeps the countRemaining newest .mp3 files in the media folder and deletes the rest, oldest
     * first by modification time.
     */
    private void deleteExtraPodcasts(int countRemaining) 
    {
    	File sdDir = Environment.getExternalStorageDirectory();
    	File mediaDir = new File(sdDir, TWISMinions.MEDIA_SUBDIR);
    	File fileList[] = mediaDir.listFiles( new Mp3Filter());
    	
    	if ( fileList != null )
    	{
    		Arrays.sort(fileList, new FileDateComp());
    		
        	int count = fileList.length;
        	// Example: seven files with countRemaining 5 gives 2, deleting the two oldest; when it
        	// is zero or negative the loop doesn't run. A null list, when the folder can't be
        	// read, skips everything.
        	int deleteCount = count - countRemaining;
        	
        	for ( int i = 0; i < deleteCount; i ++ )
        	{
        		Log.d(TWISMinions.APP_TAG, "Deleting Podcasts: " + fileList[i].getName() );
        		
        		// The result of delete is ignored, so a file that can't be removed stays.
        		fileList[i].delete();
        	}    		
    	}

	}

    /**
     * updatePodcastDB runs on the calling thread and hands the fetch to RSSHandler, passing this
     * object as the Observer to be given the result.
     */
    class RSSUpdaterThread extends Thread implements Observer
    {
    	RSSHandler mRSSFeedHandler;
    	TWISPodcastDB mTwisDB = null;
    	Context mCtx;
    	
    	public void updatePodcastDB(Context ctx)
    	{
    		mCtx = ctx;
    		
    		String feedURL = getString(R.string.feedURL);
    		
    		// Set before the URL is parsed, so isUpdatingRSS reports true as soon as the request
    		// is made.
    		mDownloadingFeed = true;
    		
    		try
    		{
    			URL url = new URL(feedURL);
    			mRSSFeedHandler = new RSSHandler(url, this, MediaDownloadSvc.this, mServiceHandler);
    			mRSSFeedHandler.start();
    		}
    		catch ( MalformedURLException e )
    		{
    			Log.e(TWISMinions.APP_TAG, e.getMessage());
    		}

    	}
    	
		/**
		 * Clears the busy flag for any data, but only a list replaces the database: cleanDB
		 * empties it, each podcast is inserted, and the update time is recorded. Anything else
		 * leaves stored podcasts and the time unchanged.
		 */
		public void update(Observable observable, Object data ) 
		{
			mDownloadingFeed = false;
			
			mTwisDB = new TWISPodcastDB(mCtx);
			mTwisDB.open();
			
			if ( data instanceof ArrayList<?> )
			{
				
				ArrayList<Podcast> podcasts = (ArrayList<Podcast>) data;
				
				mTwisDB.cleanDB();
				
				for ( Podcast podcast : podcasts )
				{
					mTwisDB.insertPodcast(podcast);
				}
				
				mRSSFeedHandler = null;
				mLastRSSUpdate = new Date().toString();
			}
		}
    }
    private class DownloadItem
    {
    	public String url;
    	public String destination;
    }

    
    @Override
    public void onStart(Intent intent, int startId) 
    {
    	super.onStart(intent, startId);
    	// Created on the thread that delivers onStart, so posted NotifierRunables run there.
    	mServiceHandler = new Handler();
    	
    	// The thread is static, so every service instance in the process shares one worker. It is
    	// started on the first onStart, and again after onDestroy has stopped it.
    	if ( mWorkerThread == null )
    	{
    		mWorkerThread = new DownloaderThread();
    		mWorkerThread.start();
    	}

    }
    
    /**
     * Synchronized on the service; the list is already thread-safe, so this only serialises adds.
     */
    public synchronized void queuePodcast(DownloadItem item)
    {
    		mPodcastQueue.add(item);
    }
    
    /**
     * Returns true only when the canonical destination lies somewhere below the canonical media
     * folder; the folder itself and null are refused. For example "<media>/a.mp3" passes, while
     * "<media>/../a.mp3" resolves to the parent folder and fails. Resolution errors also return
     * false.
     */
    private boolean isInMediaDir(String destination)
    {
    	if ( destination == null )
    		return ( false );
    	
    	try
    	{
    		File mediaDir = new File(Environment.getExternalStorageDirectory(), TWISMinions.MEDIA_SUBDIR).getCanonicalFile();
    		File dest = new File(destination).getCanonicalFile();
    		
    		for ( File parent = dest.getParentFile(); parent != null; parent = parent.getParentFile() )
    		{
    			if ( parent.equals(mediaDir) )
    				return ( true );
    		}
    	}
    	catch ( IOException e )
    	{
    		Log.d(TWISMinions.APP_TAG, "IO Exception resolving path: " + e.getMessage());
    	}
    	
    	return ( false );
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
        // Removes whichever download notification is showing.
        mNm.cancel(DOWNLOADING_NOTIFY_ID);
        if ( mWorkerThread != null )
        {
        	// Lets the worker finish its current pass and exit; clearing the field means the next
        	// onStart starts a fresh thread.
        	mWorkerThread.mKeepGoing = false;
        	mWorkerThread = null;
        }
    }
	
	public IBinder getBinder()
	{
		return ( mBinder );
	}

	public void notifyMainApp(DownloadItem item, int state, long detail ) 
	{
	}

	/**
	 * Each call makes a new RSSUpdaterThread, so every update has its own RSSHandler.
	 */
	protected void doRSSUpdate() 
	{
		new RSSUpdaterThread().updatePodcastDB(this);
	}
}
