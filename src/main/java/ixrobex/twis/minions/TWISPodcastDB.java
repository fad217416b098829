/*
 * Stores podcast episodes in one SQLite table and maps rows to Podcast objects and back. Callers
 * call open before any other method so mDB exists, and close when done; DbHelper creates the table
 * on first open and rebuilds it on a version change. Dates are written as GMT text and URLs as
 * text, and the readers parse them back, turning any unparsable value into null.
 */
package ixrobex.twis.minions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class TWISPodcastDB 
{ 
	private static final String PODCASTS_TABLE = "podcasts"; 
	/**
	 * Raising this makes DbHelper.onUpgrade run on the next open, which drops the table and every
	 * stored podcast.
	 */
	private static final int DATABASE_VERSION = 2; 
	private static final String DATABASE_NAME = "twis_podcasts"; 
	private SQLiteDatabase mDB; 
	private DbHelper mDbHelper;
	private Context mCtx = null; 
	/* SQL for creating podcasts table */ 
	private static final String CREATE_TABLE_PODCASTS = "create table " + 
		PODCASTS_TABLE + " " + "(" 
		+ "podcast_id integer primary key autoincrement, " 
		+ "title text not null, " 
		+ "url text not null, " 
		+ "length numeric not null, " 
		+ "actualsize numeric, " 
		+ "description text, " 
		+ "pubdate text, " 
		+ "comments text, " 
		+ "link text, " 
		+ "type text, " 
		+ "downloaded integer, " 
		+ "downloading integer, " 
		+ "fromrss integer, " 
		+ "lastplayed text, " 
		+ "bookmarks text, " 
		+ "localfilename text" 
		+ ");"; 

 	public TWISPodcastDB(Context ctx) 
 	{ 
 		mCtx = ctx;
 	} 

	/**
	 * Opening through the helper creates the table on a fresh install; every query and update
	 * reads mDB, so they need this call first.
	 */
	public TWISPodcastDB open() throws SQLException 
	{
        mDbHelper = new DbHelper(mCtx);
        mDB       = mDbHelper.getWritableDatabase();
        return this;
    }

    
    public void close() 
    { 
    	mDbHelper.close();
    } 

	/* Opens the database; if opening fails, tries to create the podcasts
	   table and leaves mDB null when that fails too */

 	public void aTWISPodcastDB( 
	 	Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) 
 	{ 
 		try 
 			{ 
 				mDB = ctx.openOrCreateDatabase( DATABASE_NAME, 
				Context.MODE_PRIVATE, null); 
			} 
 		catch (SQLiteException e) 
 		{ 
 			try 
 			{ 
 				mDB.execSQL(CREATE_TABLE_PODCASTS); 
 			} 
			catch (Exception f) 
			{ 
 				mDB = null; 
			} 
 		} 
 	} 

 	/**
 	 * Removes every row but keeps the table; returns true even when the delete throws, so a
 	 * failure shows only in the log.
 	 */
 	public boolean cleanDB() 
 	{ 
 		try 
 			{ 
 				mDB.delete(PODCASTS_TABLE, null, null); 
 			} 
 		catch (Exception e) 
 		{ 
 			Log.e(TWISMinions.APP_TAG, "Deleting tables"); 
 		} 
 		return true; 
 	} 

	/**
	 * Marks one row finished, storing the byte count as decimal text. Returns false when no row
	 * has that id; a null size or id throws before the update.
	 */
	public boolean setDownloadState(Long id, Long actualSize)
	{
		ContentValues  updVal = new ContentValues();

		updVal.put("downloaded",  1 );
		updVal.put("downloading", 0 );
		updVal.put("actualsize", actualSize.toString());
		int numrows = mDB.update(
            PODCASTS_TABLE, updVal, "podcast_id=" + id.toString(), null);
		return numrows > 0;
	} 

	/**
	 * Resets all three download columns so the row reads as never fetched; true only if a row
	 * matched.
	 */
	public boolean unsetDownloadState(Long id)
	{
		ContentValues  updVal = new ContentValues();

		updVal.put("downloaded",  0 ); // downloaded
		updVal.put("downloading", 0 ); // downloading
		updVal.put("actualsize", "0");

		int numrows = mDB.update(
            PODCASTS_TABLE, updVal, "podcast_id=" + id.toString(), null);
		return numrows > 0;
	} 

	/**
	 * With true, the finished flag and size are cleared too, so a restarted download no longer
	 * reads as complete; with false, only downloading goes to 0.
	 */
	public boolean setDownloading(Long id, boolean downloadFlag)
	{
		ContentValues  updVal = new ContentValues();

		updVal.put("downloading", downloadFlag?1:0);
		if (downloadFlag)
		{
			updVal.put("downloaded",  0 );
			updVal.put("actualsize", "0");
		}

		int numrows = mDB.update(
            PODCASTS_TABLE, updVal, "podcast_id=" + id.toString(), null);
		return numrows > 0;
	} 

 	/**
 	 * Adds a row with a fresh autoincremented podcast_id, so inserting the same episode twice
 	 * gives two rows; mPodcastId is not used. localfilename stores getFilename, so without
 	 * localFilename a URL path /media/ep12.mp3 gives ep12.mp3.
 	 */
 	public boolean insertPodcast(Podcast podcast) 
 	{ 
 		Log.d(TWISMinions.APP_TAG,"Inserting " + podcast.getFilename()); 

 		String pubDate  = "";
 		String url      = "";
 		String link     = "";
 		String lastplyd = "";
 		String bkmarks  = "";
 		// Each try leaves the empty string when the field is null; an empty date later makes new
 		// Date(String) throw, so it reads back as null.
 		try { pubDate  = podcast.pubdate.toGMTString(); } catch (Exception e) {};
 		try { url      = podcast.mUrl.toString(); } catch (Exception e) {};
 		try { link     = podcast.link.toString(); } catch (Exception e) {};
 		try { lastplyd = podcast.lastplayed.toGMTString(); } catch (Exception e) {};
 		try { bkmarks  = podcast.bookmarks.toString(); } catch (Exception e) {};

 		ContentValues newVal = new ContentValues();

 		newVal.put("title",        podcast.mTitle);
 		newVal.put("localfilename",podcast.getFilename());
 		newVal.put("url",          url);
 		newVal.put("length",       podcast.length);
 		newVal.put("actualsize",   podcast.actualsize);
 		newVal.put("description",  podcast.description);
 		newVal.put("pubdate",      pubDate);
 		newVal.put("comments",     podcast.comments);
 		newVal.put("link",         link);
 		newVal.put("downloaded",   podcast.downloaded?1:0);
 		newVal.put("downloading",  0);
 		newVal.put("fromRSS",      podcast.fromRSS?1:0);

 		newVal.put("lastplayed",   lastplyd);
 		newVal.put("bookmarks",    bkmarks); 

 		// SQLiteDatabase.insert returns -1 on failure, so only a real new row id gives true.
 		return mDB.insert(PODCASTS_TABLE, null, newVal) > 0; 

 	} 

 	public boolean deletePodcast(Long podcast_id) 
 	{ 
 		return mDB.delete( 
 			PODCASTS_TABLE, "podcast_id=" + podcast_id.toString(), null) > 0; 
 	} 

	/**
	 * Returns the matching row as a Podcast, or null when no row matches or the query throws
	 * SQLException, which is logged. Column indexes follow the projection order, so adding a
	 * column means updating both.
	 */
	public Podcast getPodcast(Long podcast_id) 
	{ 
		Cursor c = null;
		Podcast podcast = null;

		try
		{
			c =  mDB.query(PODCASTS_TABLE, 
					new String[] {
							"podcast_id",
							"title",
							"length",
							"actualsize",
							"url",
							"description",
							"pubdate",
							"comments",
							"link",
							"type",
							"downloaded", 
							"downloading",
							"fromrss",
							"lastplayed",
							"bookmarks",
							"localfilename"
					}, 
					"podcast_id=" + podcast_id.toString(),
					null, null, null, null);

			int numRows = c.getCount();
			if ( numRows == 0 )
			{
				podcast = null;
				c.close();
			}
			else
			{
				c.moveToFirst();
				podcast = new Podcast();
				podcast.mPodcastId = c.getLong(0);
				podcast.mTitle  = c.getString(1);
				podcast.length = c.getLong(2);
				podcast.actualsize = c.getLong(3);
				// An empty or malformed stored string makes the URL constructor throw, leaving the
				// field null instead of failing the read.
				try { podcast.mUrl = new URL(c.getString(4)); } catch (Exception e) { podcast.mUrl = null; };
				podcast.description = c.getString(5);
				try { podcast.pubdate = new Date(c.getString(6));} catch (Exception e) { podcast.pubdate = null; };
				podcast.comments = c.getString(7);
				try { podcast.link = new URL(c.getString(8)); } catch (Exception e) { podcast.link = null; };
				podcast.type = c.getString(9);
				// Values stored as 1 or 0 become booleans; any positive value counts as true.
				podcast.downloaded = (c.getInt(10)>0);
				podcast.downloading = (c.getInt(11)>0);
				podcast.fromRSS = (c.getInt(12)>0);
				try { podcast.lastplayed = new Date(c.getString(13)); } catch (Exception e) { podcast.lastplayed = null; };
				// The bookmarks column at index 14 is not read, so every loaded podcast starts
				// with an empty list.
				podcast.bookmarks = new ArrayList<Integer>();
				podcast.localFilename = c.getString(15);
				c.close();
			}
		}
		catch (SQLException e)
		{
			Log.e(TWISMinions.APP_TAG, e.getMessage());
		}
		return podcast;
	} 

	/**
	 * Loads every row. On an empty table numRows is 0, the loop never runs and an empty list
	 * returns; on SQLException the rows added so far are returned.
	 */
	public ArrayList<Podcast> getPodcasts() 
	{ 
		ArrayList<Podcast> podcasts = new ArrayList<Podcast>(); 
		Cursor c = null;

		try
		{
			c =  mDB.query(PODCASTS_TABLE, 
					new String[] {
							"podcast_id",
							"title",
							"length",
							"actualsize",
							"url",
							"description",
							"pubdate",
							"comments",
							"link",
							"type",
							"downloaded", 
							"downloading",
							"fromrss",
							"lastplayed",
							"bookmarks",
							"localfilename"
					}, 
					null,null,null,null,null);

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) 
			{ 
				Podcast podcast = new Podcast();
				podcast.mPodcastId = c.getLong(0);
				podcast.mTitle  = c.getString(1);
				podcast.length = c.getLong(2);
				podcast.actualsize = c.getLong(3);
				try { podcast.mUrl = new URL(c.getString(4)); } catch (Exception e) { podcast.mUrl = null; };
				podcast.description = c.getString(5);
				try { podcast.pubdate = new Date(c.getString(6));} catch (Exception e) { podcast.pubdate = null; };
				podcast.comments = c.getString(7);
				try { podcast.link = new URL(c.getString(8)); } catch (Exception e) { podcast.link = null; };
				podcast.type = c.getString(9);
				podcast.downloaded = (c.getInt(10)>0);
				podcast.downloading = (c.getInt(11)>0);
				podcast.fromRSS = (c.getInt(12)>0);
				try { podcast.lastplayed = new Date(c.getString(13)); } catch (Exception e) { podcast.lastplayed = null; };
				podcast.bookmarks = new ArrayList<Integer>();
				podcast.localFilename = c.getString(15);
				podcasts.add(podcast); 
				c.moveToNext(); 
			}
			c.close();
			return podcasts;
		}
		catch (SQLException e)
		{
			Log.e(TWISMinions.APP_TAG, e.getMessage());
		}
		return podcasts; 
	} 

	private class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			Log.v(TWISMinions.APP_TAG, "Creating Database");
			db.execSQL(CREATE_TABLE_PODCASTS); 
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TWISMinions.APP_TAG, "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old"
                    + "data");
			// Going from version 1 to 2 drops the table, then onCreate builds it empty.
			db.execSQL("DROP TABLE IF EXISTS " + PODCASTS_TABLE);
			onCreate(db);
		} 
	}

}
