/*
 * Checks the feed path from the Update button to the list rows and the database, using the sample
 * site, small feeds written to temporary folders, and the download service's own updateRSS. The
 * feed URL always goes through the proxy that Host sets, so serve decides which folder answers it.
 * The asserts fix the row map keys that Launcher prints: title, info, downloaded, sizeString and
 * icon.
 */
package ixrobex.twis.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/** The feed refresh from the Update button, the prompt and the service. */
public class FeedTest extends TwisTestBase 
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void updateButtonFillsTheListFromTheFeed() 
	{
		startAgreed();
		TWISControls.mRefreshPodcastBtn.performClick();
		// Right after the click, before the fetch thread returns, the button and the list are
		// disabled. await then lets the main thread run the posted result.
		assertFalse(TWISControls.mRefreshPodcastBtn.isEnabled());
		assertFalse(list().isEnabled());
		await(() -> TWISControls.mRefreshPodcastBtn.isEnabled());
		assertTrue(list().isEnabled());

		assertEquals(3, list().getAdapter().getCount());
		Map<?, ?> row = row(0);
		assertEquals("TWIS Sample Episode 3", row.get("title"));
		assertEquals("Sample episode three: comets, coral reefs and a robot that learns to walk.", row.get("info"));
		assertEquals("Not Downloaded", row.get("downloaded"));
		// The enclosure length of 8192 shows as 8 kb, with nothing downloaded yet.
		assertEquals("0 of 8 kb 0%", row.get("sizeString").toString());
		assertEquals(R.drawable.notdownloadedicon, row.get("icon"));

		Podcast podcast = mApp.mTwisDB.getPodcasts().get(0);
		assertEquals("http://www.twis.org/audio/twis-003.mp3", podcast.mUrl.toString());
		assertEquals("http://www.twis.org/episodes/3", podcast.link.toString());
		assertEquals("http://www.twis.org/episodes/3#comments", podcast.comments);
		assertEquals(8192, podcast.length);
		// pubdate comes from the RFC 822 date in the sample feed, and getTime counts milliseconds
		// since the epoch in UTC.
		assertEquals(1263916800000L, podcast.pubdate.getTime());
		assertTrue(podcast.fromRSS);
	}

	@Test
	public void rowsShowAtMost300CharactersOfTheDescription() throws Exception 
	{
		File site = mTmp.newFolder("long");
		new File(site, "podcast").mkdir();
		// A minimal feed with no pubDate, link or type, a 400-character description and a length
		// of 0.
		Files.writeString(new File(site, "podcast/twis.xml").toPath(), "<rss><channel><item><title>Long</title><description>"
				+ "a".repeat(400) + "</description><enclosure url=\"http://www.twis.org/audio/long.mp3\" length=\"0\"/></item></channel></rss>");
		serve(site.getPath());
		startAgreed();
		update();
		// info keeps only the first 300 characters.
		assertEquals("a".repeat(300), row(0).get("info"));
		assertEquals("0 of 0 kb 0%", row(0).get("sizeString").toString());
	}

	@Test
	public void aFailedFetchReEnablesTheButtonAndKeepsTheList() throws Exception 
	{
		startAgreed();
		update();
		// A folder with no feed makes the request fail, and a feed cut off mid-item makes the
		// parse fail. In both cases the earlier three podcasts must stay and the button's label
		// must return.
		File missing = mTmp.newFolder("missing");
		File broken = mTmp.newFolder("broken");
		new File(broken, "podcast").mkdir();
		Files.writeString(new File(broken, "podcast/twis.xml").toPath(), "<rss><channel><item><title>Half an item");
		for (File root : new File[] {missing, broken}) 
		{
			serve(root.getPath());
			update();
			assertTrue(list().isEnabled());
			assertEquals(mApp.getString(R.string.updatePodcastBtnStr), TWISControls.mRefreshPodcastBtn.getText().toString());
			assertEquals(3, list().getAdapter().getCount());
			assertEquals(3, mApp.mTwisDB.getPodcasts().size());
		}
	}

	@Test
	public void resumeAsksWhenACheckIsDueAndNotTodayWaits23Hours() 
	{
		startAgreed();
		shadowOf(mApp).clickMenuItem(R.id.config);
		// Turns on the startup check, so the next resume is due to ask.
		TWISControls.mStartupCB.performClick();
		press("Close");
		mController.pause().resume();
		Host.idle();
		assertTrue(dialog().isShowing());
		assertEquals(mApp.getString(R.string.dialogTitleUpdate), shadowOf(dialog()).getMessage().toString());

		long now = System.currentTimeMillis();
		press("Not Today");
		long next = mApp.getSharedPreferences("TWIS_Prefs", Context.MODE_PRIVATE).getLong("NextCheck", 0);
		// Not Today stores NextCheck as now plus 82800000 ms (23 hours), within 5 s of the time
		// read before the press.
		assertEquals(now + 23 * 3600 * 1000L, next, 5000);
		mController.pause().resume();
		// With NextCheck in the future, resume must not show the prompt again.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void downloadServiceUpdateRssFillsTheDatabase() throws Exception 
	{
		startAgreed();
		// Starts from no recorded update, so a lastRSSUpdate set afterwards shows that this call
		// set it.
		Host.sDownloadSvc.mLastRSSUpdate = null;
		downloads().updateRSS();
		assertTrue(downloads().isUpdatingRSS());
		await(() -> !downloads().isUpdatingRSS());
		assertNotNull(downloads().lastRSSUpdate());
		// A new database object over the service's context reads what the service stored,
		// independently of the activity's mTwisDB.
		assertEquals(3, new TWISPodcastDB(Host.sDownloadSvc).open().getPodcasts().size());
	}
}
