/*
 * Plays the downloaded episode that startPlaying sets up, and checks the player service, the
 * Playing tab's views and notification 201. Time moves only through Host.idleFor, and every file
 * reports 600 s, so positions in seconds are exact. Playback is at 6 s when the checks begin, and
 * pauses, skips and seeks are measured from there. click idles the main looper after each tap so
 * that the result is visible to the next assert.
 */
package ixrobex.twis.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Playing a downloaded episode through the player service. */
public class PlayerTest extends TwisTestBase 
{
	private String text(int id) 
	{
		return ((TextView) mController.get().findViewById(id)).getText().toString().trim();
	}

	/** A tap; the player's seeks complete on the main thread. */
	private void click(int id) 
	{
		mApp.findViewById(id).performClick();
		Host.idle();
	}

	private int playButtonImage() 
	{
		// getCreatedFromResId gives the drawable resource the button shows: playingpause while
		// playing and playingplay while paused.
		return shadowOf(((ImageButton) mApp.findViewById(R.id.playStartStopBtn)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playShowsTheEpisodeUntilItEnds() throws Exception 
	{
		startPlaying();
		assertEquals(2, mApp.getTabHost().getCurrentTab());
		assertEquals("twis-001.mp3", text(R.id.nowPlayingInfoText));
		assertEquals("Local Only File", text(R.id.nowPlayingDetailsText));
		// The exact second right after the start depends on how much main-clock time setup used.
		assertTrue(text(R.id.playPosText), text(R.id.playPosText).matches("00:00:0[1-6]"));
		assertEquals("00:10:00", text(R.id.playLenText));
		assertEquals(R.drawable.playingpause, playButtonImage());
		assertEquals(R.drawable.twisplay, notification(Host.sPlayerSvc, 201).icon);

		// 600 s of main-looper time reaches the 600000 ms length, and the completion clears the
		// file and the notification.
		Host.idleFor(600);
		assertFalse(player().isPlaying());
		assertNull(player().getFile());
		assertNull(notification(Host.sPlayerSvc, 201));
	}

	@Test
	public void thePlayButtonPausesAndResumes() throws Exception 
	{
		startPlaying();
		click(R.id.playStartStopBtn);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.playingplay, playButtonImage());
		assertNull(notification(Host.sPlayerSvc, 201));
		// While paused, 10 s of clock time leave the position at 6.
		Host.idleFor(10);
		assertEquals(6, player().getPosition());

		click(R.id.playStartStopBtn);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.playingpause, playButtonImage());
		assertEquals(6, player().getPosition());
	}

	@Test
	public void skipsMove120SecondsWithinTheEpisode() throws Exception 
	{
		startPlaying();
		click(R.id.playFFwdBtn);
		// Each skip is 120 s: 6 + 120 = 126, then back to 6. A rewind below 0 stops at 0, and from
		// 550 a forward skip stops at the length of 600.
		assertEquals(126, player().getPosition());
		click(R.id.playRewindBtn);
		assertEquals(6, player().getPosition());
		click(R.id.playRewindBtn);
		assertEquals(0, player().getPosition());
		player().setPosition(550);
		Host.idle();
		click(R.id.playFFwdBtn);
		assertEquals(player().getLength(), player().getPosition());
	}

	@Test
	public void draggingTheSeekBarSetsThePositionWhenTheDragEnds() throws Exception 
	{
		startPlaying();
		SeekBar bar = (SeekBar) mApp.findViewById(R.id.playProgressBar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		// During a drag the position text follows the bar (300 s shows 00:05:00), but the player
		// only moves when the drag ends.
		listener.onProgressChanged(bar, 300, true);
		assertEquals("00:05:00", text(R.id.playPosText));
		assertEquals(6, player().getPosition());
		listener.onStopTrackingTouch(bar);
		Host.idle();
		assertEquals(300, player().getPosition());
	}

	@Test
	public void aRecreatedActivityAdoptsThePlayingPodcast() throws Exception 
	{
		startPlaying();
		mController.recreate();
		// Lets the recreated activity's delayed main-thread work run before the texts are read.
		Host.idleFor(6);
		assertEquals("twis-001.mp3", text(R.id.nowPlayingInfoText));
		assertEquals("00:10:00", text(R.id.playLenText));
	}

	@Test
	public void resetStopsAndForgetsTheFile() throws Exception 
	{
		startPlaying();
		player().reset();
		assertFalse(player().isPlaying());
		assertNull(player().getFile());
		assertNull(notification(Host.sPlayerSvc, 201));
	}

	@Test
	public void playWithNoPodcastSelectedSaysSo() throws Exception
	{
		startAgreed();
		mApp.findViewById(R.id.playStartStopBtn).performClick();
		assertEquals("You must first select a Podcast", ShadowToast.getTextOfLatestToast());
		assertFalse(player().isPlaying());
	}

	@Test
	public void aStoppedEpisodePlaysAgain() throws Exception 
	{
		// As on a device, a call in a wrong state puts the player in its error state.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Under EMULATE a stopped player rejects start until it is prepared again, so playing from
		// the row has to prepare the file anew.
		startPlaying();
		player().stop();
		assertFalse(player().isPlaying());
		clickRow(0);
		press("Play");
		await(() -> player().isPlaying());
		assertTrue(player().getFile().endsWith("twis-001.mp3"));
	}

	@Test
	public void theControlsDoNothingOnceThePlayerDisconnects() throws Exception 
	{
		startPlaying();
		// Each bound connection is told that the player service disconnected. Afterwards the
		// buttons must leave playback running at 6 s.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
			connection.onServiceDisconnected(new ComponentName(mApp, MediaPlayerSvc.class));
		click(R.id.playStartStopBtn);
		click(R.id.playRewindBtn);
		click(R.id.playFFwdBtn);
		assertTrue(player().isPlaying());
		assertEquals(6, player().getPosition());
	}

	@Test
	public void aDestroyedServiceReleasesItsPlayer() throws Exception 
	{
		startPlaying();
		Host.sPlayerSvc.onDestroy();
		// mMp is private, so it is read by reflection. END is the MediaPlayer state after release.
		Field player = MediaPlayerSvc.class.getDeclaredField("mMp");
		player.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(Host.sPlayerSvc)).getState());
		assertNull(notification(Host.sPlayerSvc, 201));
	}
}
