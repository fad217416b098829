/*
 * Keeps the app's user settings and update-check schedule in static fields backed by a private
 * SharedPreferences file, and updates them from settings widgets as their listener. The
 * constructor stores the Context and loads every saved value, so it must run before any method
 * that writes through mCtx. Changes from checkboxes or the podcast spinner go into the static
 * fields and are committed at once. need2Check compares the saved next-check time with the clock;
 * updateLastChecked and updateNextCheck push that time forward after a check.
 */
package ixrobex.twis.minions;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.Date;

public class TwisConfig implements View.OnClickListener, 
									CompoundButton.OnCheckedChangeListener, 
									AdapterView.OnItemSelectedListener {
	
	private static final String	PREFS_NAME = "TWIS_Prefs";
	
	private static final String	USELARGEFONTS_STR	= "UseLargeFonts";
	private static final boolean	USELARGEFONTS_DEFAULT	= false;

	
	private static final String LASTCHECKED_STR		= "LastChecked";
	private static final String	NEXTCHECK_STR			= "NextCheck";
	/**
	 * 23*60*60*1000 = 82,800,000 ms, which still fits in int arithmetic before widening to long.
	 */
	private static final long		AUTO_UPDATE_PERIOD		= 23*60*60*1000; 	// refresh in 23 hours

	private static final String	CHECKONSTARTUP_STR		= "CheckOnStartup";
	private static final boolean	CHECKONSTARTUP_DEFAULT	= false;
	
	private static final String	VIBRATENOTIFY_STR			= "VibrateNotify";
	private static final boolean	VIBRATENOTIFICATION_DEFAULT	= false;
	
	private static final long		MAXFILESIZE_DEFAULT		= 500000;
	
	private static final String	MAXPODCASTS_STR			= "MaxPodcasts";
	private static final int		MAXPODCASTS_DEFAULT		= 5;
	
	private static final String	SHOWEULA_STR			= "ShowEULA";
	private static final boolean	SHOWEULA_DEFAULT		= true;
	
	/**
	 * Static and shared by all instances, so the most recently constructed config decides which
	 * Context later saves use.
	 */
	private static Context	mCtx;
	
	// default config parameters
	public static long mMaxFileSize = MAXFILESIZE_DEFAULT;
	public static boolean mCheckOnStartup = CHECKONSTARTUP_DEFAULT;
	public static boolean mVibrateNotification = VIBRATENOTIFICATION_DEFAULT;
	public static boolean mUseLargeFonts = USELARGEFONTS_DEFAULT;
	public static int mMaxPodcasts = MAXPODCASTS_DEFAULT;
	public static boolean mShowEULA = SHOWEULA_DEFAULT;
	
	/**
	 * Both stay null until loadConfig runs; after that a missing key gives the epoch rather than
	 * null.
	 */
	public static Date mLastChecked = null;
	public static Date mNextCheck = null;
	
	public TwisConfig(Context ctx) {
		mCtx = ctx;
		loadConfig(ctx);
	}

	public void loadConfig(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		mUseLargeFonts = prefs.getBoolean(USELARGEFONTS_STR, USELARGEFONTS_DEFAULT);
		mMaxPodcasts = prefs.getInt(MAXPODCASTS_STR, MAXPODCASTS_DEFAULT);
		mCheckOnStartup = prefs.getBoolean(CHECKONSTARTUP_STR, CHECKONSTARTUP_DEFAULT);
		mVibrateNotification = prefs.getBoolean(VIBRATENOTIFY_STR, VIBRATENOTIFICATION_DEFAULT);
		
		mShowEULA = prefs.getBoolean(SHOWEULA_STR, mShowEULA);
		
		// A key that was never written reads as 0, so the dates become the epoch and need2Check
		// treats the next check as overdue.
		long lastChecked = prefs.getLong(LASTCHECKED_STR, 0);
		long nextCheck = prefs.getLong(NEXTCHECK_STR, 0);
		mLastChecked = new Date(lastChecked);
		mNextCheck = new Date(nextCheck);
		
		return;
	}

	public void saveConfig() {
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long lastChecked = 0;
		long nextCheck = 0;
		// A null date throws here, the exception is swallowed, and 0 is stored in its place.
		try { 
			lastChecked = mLastChecked.getTime(); 
		} catch (Exception e) {}
		try { 
			nextCheck = mNextCheck.getTime(); 
		} catch (Exception e) {}
		
		editor.putBoolean(USELARGEFONTS_STR, mUseLargeFonts);
		editor.putInt(MAXPODCASTS_STR, mMaxPodcasts);
		editor.putBoolean(CHECKONSTARTUP_STR, mCheckOnStartup);
		editor.putBoolean(VIBRATENOTIFY_STR, mVibrateNotification);
		editor.putLong(NEXTCHECK_STR, nextCheck);
		editor.putLong(LASTCHECKED_STR, lastChecked);
		editor.commit();
		
		return;
	}
	
	/**
	 * Restores the defaults and re-shows the EULA. resetEULAAgree commits its own edit first, then
	 * saveConfig writes the rest. The null mNextCheck is stored as 0, so the next startup check is
	 * due at once.
	 */
	public void resetConfig(){
		mMaxFileSize = MAXFILESIZE_DEFAULT;
		mCheckOnStartup = CHECKONSTARTUP_DEFAULT;
		mUseLargeFonts = USELARGEFONTS_DEFAULT;
		mMaxPodcasts = MAXPODCASTS_DEFAULT;
		mVibrateNotification = VIBRATENOTIFICATION_DEFAULT;
		
		// The epoch, as loadConfig reads a stored 0: the Details tab formats this date.
		mLastChecked = new Date(0);
		mNextCheck = null;
		
		resetEULAAgree();
		
		saveConfig();		
		return;
	}
	
	public void updateLastChecked(){
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
    	long lastChecked = 0;
    	long nextCheck = 0;
    	
		try { 
    		mLastChecked = new Date();
			lastChecked = mLastChecked.getTime();
		} catch (Exception e) {}
		
		// also update the next check field based on current time
		nextCheck = lastChecked + AUTO_UPDATE_PERIOD;
		mNextCheck = new Date(nextCheck);
		
		editor.putLong(NEXTCHECK_STR, nextCheck);
		editor.putLong(LASTCHECKED_STR, lastChecked);
		editor.commit();		
		
		return;
	}
	
	/**
	 * Moves only the next-check time forward from now; the last-checked date is left unchanged.
	 */
	public void updateNextCheck(){
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
    	long now =  new Date().getTime();
    	long nextCheck = now + AUTO_UPDATE_PERIOD;    	
		
		editor.putLong(NEXTCHECK_STR, nextCheck);
		editor.commit();		
		mNextCheck = new Date(nextCheck);
		
		return;
	}
	
	public boolean need2Check(){
		boolean retVal = false;
		long now =  new Date().getTime();
		// If mNextCheck is null, nextCheck stays equal to now and the strict comparison below
		// returns false.
		long nextCheck = now;
		
		// only check if the user has enabled checking at startup
		if (mCheckOnStartup == true) {
			try {
				nextCheck = mNextCheck.getTime();
			} catch (Exception e) {}
			
			// Example: after a reset, the stored 0 loads as the epoch, now > 0 holds, and a check
			// is reported as needed.
			if (now > nextCheck) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	public Date getLastCheckedDate() {
		return mLastChecked;
	}
	
	/**
	 * Clears the EULA flag in memory and on disk, and also commits the current large-fonts setting
	 * in the same edit.
	 */
	public void saveEULAAgree() {
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		mShowEULA = false;
		editor.putBoolean(USELARGEFONTS_STR, mUseLargeFonts);
		editor.putBoolean(SHOWEULA_STR, mShowEULA);
		editor.commit();
		
		return;
	}

	public void resetEULAAgree() {
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		mShowEULA = true;
		editor.putBoolean(SHOWEULA_STR, mShowEULA);
		editor.commit();
		
		return;
	}
	
	//
	// Event Handlers
	//
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean set) {
		//
		// save changed config value and update current state depending
		// on button
		//
		if (btn == TWISControls.mStartupCB) {
			mCheckOnStartup = set;
		} else if (btn == TWISControls.mLargeFontsCB) {
			mUseLargeFonts = set;
		} else if (btn == TWISControls.mVibrateNotifictionCB) {
			mVibrateNotification = set;
		}
		// Every stored value is rewritten, not only the one that changed.
		saveConfig();
		
		return;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View vw, int pos, long id) {
		// When the user changes number of podcasts to review
		if (adapter == TWISControls.mNumPodcastsSpinner) {
			String item = (String)adapter.getItemAtPosition(pos);
			// Each spinner entry must be a decimal integer string, or parseInt throws
			// NumberFormatException before anything is stored.
			int numPodcasts = Integer.parseInt(item);
			mMaxPodcasts = numPodcasts;
			SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(MAXPODCASTS_STR, mMaxPodcasts);
			editor.commit();			
		}
		
		return;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
