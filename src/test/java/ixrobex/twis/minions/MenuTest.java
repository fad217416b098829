/*
 * Exercises the options menu and the settings dialog through the static controls in TWISControls
 * and the static values in TwisConfig. Several tests then destroy and start the activity again, to
 * prove that a value comes from storage and not from memory. dialogText reads the first child of a
 * dialog's root view, which is where the help and EULA dialogs keep their text. rowTitleSize
 * builds a row from the list adapter so that font sizes can be compared.
 */
package ixrobex.twis.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** The options menu, settings, about, Tell me, Details, quit and rotation. */
public class MenuTest extends TwisTestBase 
{
	/**
	 * The root must be a ViewGroup whose first child is a TextView, otherwise a cast fails.
	 */
	private String dialogText(int rootId) 
	{
		return ((TextView) ((ViewGroup) dialog().findViewById(rootId)).getChildAt(0)).getText().toString();
	}

	@Test
	public void menuOpensAboutSettingsAndHelp() 
	{
		startAgreed();
		shadowOf(mApp).clickMenuItem(R.id.details);
		// details opens the about screen as a new activity.
		assertEquals(IxroBexAbout.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mApp).clickMenuItem(R.id.config);
		assertTrue(dialog().isShowing());
		assertNotNull(dialog().findViewById(R.id.numPodcastsSpinner));
		press("Close");
		shadowOf(mApp).clickMenuItem(R.id.help);
		assertEquals(mApp.getString(R.string.helpText), dialogText(R.id.help_Root));
	}

	@Test
	public void settingsAreSavedAndReadOnTheNextStart() 
	{
		startAgreed();
		update();
		float normalSize = rowTitleSize();
		shadowOf(mApp).clickMenuItem(R.id.config);
		TWISControls.mStartupCB.performClick();
		TWISControls.mLargeFontsCB.performClick();
		TWISControls.mVibrateNotifictionCB.performClick();
		// Spinner position 2 is the value 8, as the asserts after the restart show.
		TWISControls.mNumPodcastsSpinner.setSelection(2);
		Host.idle();
		press("Close");
		mController.pause().stop().destroy();

		// The statics are cleared before the new start, so the true values afterwards can only
		// come from the saved settings.
		TwisConfig.mCheckOnStartup = TwisConfig.mUseLargeFonts = TwisConfig.mVibrateNotification = false;
		TwisConfig.mMaxPodcasts = 0;
		start();
		shadowOf(mApp).clickMenuItem(R.id.config);
		for (CheckBox box : new CheckBox[] {TWISControls.mStartupCB, TWISControls.mLargeFontsCB, TWISControls.mVibrateNotifictionCB})
			assertTrue(box.isChecked());
		assertEquals("8", TWISControls.mNumPodcastsSpinner.getSelectedItem());
		assertEquals(8, TwisConfig.mMaxPodcasts);
		assertTrue(rowTitleSize() > normalSize);
	}

	/** The size of a row's title, from the row layout the list uses. */
	private float rowTitleSize() 
	{
		// With a null convertView the row is built now, under the current font setting.
		return ((TextView) mApp.mListAdapter.getView(0, null, list()).findViewById(R.id.TextView01)).getTextSize();
	}

	@Test
	public void resetClearsEverythingAndTheEulaComesBack() throws Exception 
	{
		startAgreed();
		update();
		Files.copy(sample(1).toPath(), media("twis-001.mp3").toPath());
		shadowOf(mApp).clickMenuItem(R.id.config);
		TWISControls.mStartupCB.performClick();
		// The reset button sits in the settings dialog. Its confirmation becomes the latest
		// dialog, which press then answers.
		dialog().findViewById(R.id.ClearAllBtn).performClick();
		Host.idle();
		assertEquals(mApp.getString(R.string.confirmResetApplication), shadowOf(dialog()).getMessage().toString());
		press("Yes");
		assertFalse(media("twis-001.mp3").exists());
		assertEquals(0, mApp.mTwisDB.getPodcasts().size());
		assertEquals(0, list().getAdapter().getCount());
		assertFalse(TwisConfig.mCheckOnStartup);
		mApp.getTabHost().setCurrentTab(3);
		assertEquals(3, mApp.getTabHost().getCurrentTab());

		mController.pause().stop().destroy();
		start();
		// After a reset the next start shows the EULA again, so the earlier agreement is among the
		// things cleared.
		assertTrue(dialog().isShowing());
		assertEquals(mApp.getString(R.string.eulaText), dialogText(R.id.EULA_Root));
	}

	@Test
	public void aboutShowsTheVersionAndItsButtonOpensTheMakersSite() 
	{
		startAgreed();
		mApp.findViewById(R.id.aboutBtn).performClick();
		Intent about = shadowOf(mApp).getNextStartedActivity();
		// The about activity is built from the very intent that the button started.
		IxroBexAbout page = Robolectric.buildActivity(IxroBexAbout.class, about).setup().get();
		assertEquals("Version: 1.0", ((TextView) page.findViewById(R.id.versionCode)).getText().toString());
		page.findViewById(R.id.ixroBexBtn).performClick();
		Intent link = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(page.getString(R.string.aboutURL), link.getDataString());
	}

	@Test
	public void tellMeOpensTheShowsSite() 
	{
		startAgreed();
		mApp.findViewById(R.id.tellMeBtn).performClick();
		Intent link = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(mApp.getString(R.string.twisURL), link.getDataString());
	}

	@Test
	public void detailsTabShowsTheDownloadFigures() throws Exception 
	{
		startAgreed();
		update();
		Files.copy(sample(1).toPath(), media("twis-001.mp3").toPath());
		Files.copy(sample(2).toPath(), media("twis-002.mp3").toPath());
		mApp.getTabHost().setCurrentTab(3);
		assertEquals("2", ((TextView) mApp.findViewById(R.id.detailNumShowsValue)).getText().toString());
		// The two samples, 4096 and 6144 bytes, add up to 10240.
		assertEquals("10240", ((TextView) mApp.findViewById(R.id.detailSizeOfDownloadsValue)).getText().toString());
		assertEquals("0", ((TextView) mApp.findViewById(R.id.detailNumInQueueValue)).getText().toString());
		// The last-checked time is compared in the same Date.toLocaleString form that the tab
		// shows.
		assertEquals(TwisConfig.mLastChecked.toLocaleString(), ((TextView) mApp.findViewById(R.id.detailLastDateValue)).getText().toString());
	}

	@Test
	public void quitStopsPlaybackAndTheServices() throws Exception 
	{
		startPlaying();
		shadowOf(mApp).clickMenuItem(R.id.quit);
		assertFalse(player().isPlaying());
		Application app = RuntimeEnvironment.getApplication();
		// Stopped services are read in order: the player first, then downloads.
		assertEquals(MediaPlayerSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MediaDownloadSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(mApp.isFinishing());
	}

	@Test
	public void rotationKeepsTheListWithoutReadingTheDatabase() 
	{
		startAgreed();
		update();
		// Emptying the database before recreate proves that the three rows come from state kept
		// across the configuration change.
		mApp.mTwisDB.cleanDB();
		mController.recreate();
		mApp = mController.get();
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("TWIS Sample Episode 3", row(0).get("title"));
	}
}
