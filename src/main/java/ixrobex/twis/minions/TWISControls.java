/*
 * Holds static references to settings and status widgets, shared by all code in the app. Nothing
 * here assigns them, so each stays null until other code sets it, and reads before then fail.
 */
package ixrobex.twis.minions;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class TWISControls {

	public static TextView mDetailNumShows;
	public static TextView mDetailsNumInQueue;
	public static TextView mDetailSizeOfDownloads;
	public static TextView mDetailLastDateValue;
	public static Button   mClearAllPodcastBtn;
	public static Button   mRefreshPodcastBtn;
	public static CheckBox mAutoCB;
	public static CheckBox mStartupCB;
	public static CheckBox mVibrateNotifictionCB;
	public static CheckBox mLargeFontsCB;
	public static Spinner  mNumPodcastsSpinner;
	public static Button   mTellMeBtn;
	public static Button   mAboutBtn;
	
}
