package ixrobex.twis.minions;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

class Podcast 
{ 
	public String type;
	public long length;
	public Long mPodcastId; 
	public String mTitle = ""; 
	public String description = ""; 
	public Date pubdate; 
	public URL link; 
	public String comments = ""; 
	public long actualsize; 
	public boolean downloaded; 
	public boolean downloading; 
	public boolean fromRSS=false; 
	public URL mUrl;
	public String localFilename = null;
	public String downloadedString = "Not Downloaded";
	public Date   lastplayed; 
	public ArrayList<Integer> bookmarks; 

	/**
	 * A stored localFilename wins. Otherwise the name is the last path segment of mUrl, so
	 * /media/show42.mp3 gives show42.mp3. A null mUrl gives an empty name.
	 */
	public String getFilename() 
	{ 
		String filename;

		if (localFilename != null)
		{
			filename = localFilename;
		}
		else 
		{
			try 
			{
        		filename = mUrl.getPath();
        		int slashpos = filename.lastIndexOf("/");
        		filename = filename.substring(slashpos + 1);
			} 
			catch (Exception e1) 
			{
        		filename = "";
			}
		}

		return filename; 
	} 

	/**
	 * Uses the same media directory and filename rule as checkDownloaded, so the two always agree.
	 */
	public String getLocalPath() 
	{ 
		File mediaDir = new File(TWISMinions.mMediaPath);
		File destination = new File(mediaDir, this.getFilename());
		return destination.getAbsolutePath();
	} 

	public boolean checkDownloaded() 
	{ 
		File mediaDir = new File(TWISMinions.mMediaPath);
		File destination = new File(mediaDir, this.getFilename());

		/*
		 * A file counts as downloaded once it reaches the podcast length,
		 * or the configured maximum file size if that is smaller.
		 */

		long maxLimit     = TwisConfig.mMaxFileSize * 1024 * 1024;
		// A value of 20 gives 20971520 bytes, so a 30 MB episode counts as complete at 20 MB.
		long targetLength = this.length;

		if ( maxLimit < this.length )
		{
			targetLength = maxLimit;
		}

		// With length 0, any existing file counts as downloaded, even an empty one.
		if (destination.exists() && (destination.length() >= targetLength))
		{
			this.downloaded = true;
			this.downloadedString = "Downloaded";
			return true;
		}

		this.downloaded = false;
		this.downloadedString = "Not Downloaded";

		return false;
	} 

	/**
	 * The on-disk size in bytes, which is 0 when the file is absent.
	 */
	public long getActualFileSize() 
	{ 
		File mediaDir = new File(TWISMinions.mMediaPath);
		File destination = new File(mediaDir, this.getFilename());

		return(destination.length());
	} 

	public boolean isDownloaded() 
	{ 
		return this.downloaded; 
	} 

 	@Override
 	public String toString() 
 	{ 
 		return this.mTitle;
 	} 

	public void setDownloaded() 
	{
		this.downloaded = true; 
		this.downloadedString = "Downloaded";
	} 

}
