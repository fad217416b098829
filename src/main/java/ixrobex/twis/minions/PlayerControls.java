/*
 * Binds the player screen's buttons, seek bar and text views and holds the values shown in them.
 * Callers set mPosition and mLength, and the title and description through setFileInfo, then call
 * updateStatus to push them to the views; the parent activity receives every click and seek event.
 */
package ixrobex.twis.minions;

import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PlayerControls 
{
    public ImageButton 	mSkipBackBtn;
    public ImageButton 	mStartPauseBtn;
    public ImageButton 	mSkipForwardBtn;
    public SeekBar 		mProgressbar;
    public TextView     mCurrentPosTextView;
    public TextView     mLengthTextView;
    public TextView     mNowPlayingInfoTextView;
    public TextView     mNowPlayingDetailsTextView;
    
    public int			mPosition;
    public int			mLength;
    public int			mUserSetPos = 0;
    public String		mDetails = "Details";
    public String		mInfo = "Info";
    
    /**
     * Every view must exist in the parent's current layout, since each button and the bar are used
     * right after lookup.
     */
    public PlayerControls(TWISMinions parent)
    {
        mSkipBackBtn 			 = (ImageButton) parent.findViewById(R.id.playRewindBtn);
        mStartPauseBtn			 = (ImageButton) parent.findViewById(R.id.playStartStopBtn);
        mSkipForwardBtn 		 = (ImageButton) parent.findViewById(R.id.playFFwdBtn);
        mProgressbar 			 = (SeekBar) 	 parent.findViewById(R.id.playProgressBar);
        mCurrentPosTextView		 = (TextView)    parent.findViewById(R.id.playPosText);
        mLengthTextView			 = (TextView)    parent.findViewById(R.id.playLenText);
        mNowPlayingInfoTextView    = (TextView)  parent.findViewById(R.id.nowPlayingInfoText);
        mNowPlayingDetailsTextView = (TextView)  parent.findViewById(R.id.nowPlayingDetailsText);
    	
    	mSkipBackBtn.setOnClickListener(parent);
    	mStartPauseBtn.setOnClickListener(parent);
    	mSkipForwardBtn.setOnClickListener(parent);
    	mProgressbar.setOnSeekBarChangeListener(parent);
    }

    public void updateStatus()
    {	
    	// Any nonzero mUserSetPos freezes the whole display, so updates made meanwhile show
    	// nothing on screen.
    	if (mUserSetPos == 0)
    	{
    		mProgressbar.setMax(mLength);
    		mProgressbar.setProgress(mPosition);
  		
    		// Both values are formatted as seconds, so mPosition and mLength share that unit with
    		// the bar's progress and max.
    		mCurrentPosTextView.setText("  " + PlayerControls.toTimeSting(mPosition) + "  ");
    		mLengthTextView.setText("  " + PlayerControls.toTimeSting(mLength) + "  ");
    		mNowPlayingDetailsTextView.setText(mDetails);
    		mNowPlayingInfoTextView.setText(mInfo);
    	}
    }
    
    /**
     * Only stores the text; it appears on the next updateStatus.
     */
    public void setFileInfo(Podcast podcast)
    {
    	mDetails = podcast.description;
    	mInfo = podcast.mTitle;
    }
    
    /**
     * Splits seconds into two-digit fields, e.g. 3725 gives 01:02:05.
     */
    static String toTimeSting(int totalSecs)
    {
    	int seconds = totalSecs % 60;
    	int minutes = (totalSecs / 60) % 60;
    	int hours  = (totalSecs / 3600) % 60;

    	NumberFormat toStr = new DecimalFormat("00");

     	String time = toStr.format(hours) + ":" + toStr.format(minutes) + ":" + toStr.format(seconds);
     	 
     	return time;
    }
}
