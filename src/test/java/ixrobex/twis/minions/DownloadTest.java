/*
 * Drives the download service through the shows list and through direct downloadPodcast calls.
 * serve points at a different folder for each case: the sample site, a site without the audio
 * file, and an oversized, empty or never-ending file. Most tests go startAgreed, update, a row
 * click and Yes, then awaitDownloadsDone. They then check the file in the media folder, the row's
 * map values and the icon of notification 101. mMaxFileSize and mMaxPodcasts are static, so tests
 * that change them restore them in finally blocks and later tests see the normal values.
 */
package ixrobex.twis.minions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The shows list and downloads through the download service, delete, clear and local files. */
public class DownloadTest extends TwisTestBase 
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Waits until nothing is queued and no download is running. It then moves the main clock on 6
	 * s, so that work the main thread scheduled for the next seconds runs before the asserts.
	 */
	private void awaitDownloadsDone() 
	{
		await(() -> downloads().getQueueLength() == 0 && downloads().getDownloadQueue() == null);
		Host.idleFor(6);
	}

	@Test
	public void downloadFromTheListEndsDownloadedWithItsSize() throws Exception 
	{
		startAgreed();
		update();
		clickRow(2);
		assertEquals("Would you like to download it now?", shadowOf(dialog()).getMessage().toString());
		press("Yes");
		assertEquals("Currently Downloading", row(2).get("downloaded"));
		assertEquals(R.drawable.downloadingicon, row(2).get("icon"));
		clickRow(2);
		assertEquals("Currently Downloading this Podcast", ShadowToast.getTextOfLatestToast());

		awaitDownloadsDone();
		assertArrayEquals(Files.readAllBytes(sample(1).toPath()), Files.readAllBytes(media("twis-001.mp3").toPath()));
		assertEquals("Downloaded", row(2).get("downloaded"));
		// The sample is 4 kb and fully saved, hence "4 of 4 kb 100%".
		assertEquals("4 of 4 kb 100%", row(2).get("sizeString").toString());
		assertEquals(R.drawable.downloadedicon, row(2).get("icon"));
		assertEquals(R.drawable.twisdownsucceed, notification(Host.sDownloadSvc, 101).icon);
	}

	@Test
	public void aRefusedDownloadFailsAndLeavesNoFile() throws Exception 
	{
		// The site holds only the feed, so the request for the enclosure fails, and the test
		// expects no partial file to be left behind.
		File site = mTmp.newFolder("site");
		new File(site, "podcast").mkdir();
		Files.copy(new File("stubs/site/podcast/twis.xml").toPath(), new File(site, "podcast/twis.xml").toPath());
		serve(site.getPath());
		startAgreed();
		update();
		clickRow(2);
		press("Yes");
		awaitDownloadsDone();
		assertFalse(media("twis-001.mp3").exists());
		assertEquals("Not Downloaded", row(2).get("downloaded"));
		assertEquals(R.drawable.twisdownfail, notification(Host.sDownloadSvc, 101).icon);
	}

	@Test
	public void aSuccessKeepsOnlyTheNewestPodcasts() throws Exception 
	{
		// The three files are modified 9, 8 and 7 minutes ago, which makes old-3 the newest.
		// Pruning goes by these times.
		for (int i = 1; i <= 3; i++) 
		{
			Files.write(media("old-" + i + ".mp3").toPath(), new byte[] {1});
			media("old-" + i + ".mp3").setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
		}
		startAgreed();
		shadowOf(mApp).clickMenuItem(R.id.config);
		// Spinner position 0 is the smallest kept count. The asserts show that it keeps two files:
		// the new download and the newest old file.
		TWISControls.mNumPodcastsSpinner.setSelection(0);
		Host.idle();
		press("Close");
		update();
		clickRow(0);
		press("Yes");
		awaitDownloadsDone();
		assertTrue(media("twis-003.mp3").exists());
		assertTrue(media("old-3.mp3").exists());
		assertFalse(media("old-2.mp3").exists());
		assertFalse(media("old-1.mp3").exists());
	}

	@Test
	public void aDownloadStopsAtTheSizeCap() throws Exception 
	{
		File site = mTmp.newFolder("big");
		new File(site, "audio").mkdir();
		// 3 MB of zeros against a cap of 1, which the final assert treats as 1 MB: the saved file
		// must be 1048576 bytes, within 1024.
		Files.write(new File(site, "audio/big.mp3").toPath(), new byte[3 * 1024 * 1024]);
		serve(site.getPath());
		startAgreed();
		long cap = TwisConfig.mMaxFileSize;
		TwisConfig.mMaxFileSize = 1;
		try 
		{
			downloads().downloadPodcast("http://www.twis.org/audio/big.mp3", media("big.mp3").getPath());
			awaitDownloadsDone();
		} 
		finally 
		{
			TwisConfig.mMaxFileSize = cap;
		}
		assertEquals(1024 * 1024, media("big.mp3").length(), 1024);
	}

	@Test
	public void aDestinationOutsideTheMediaFolderIsNotQueued() throws Exception 
	{
		startAgreed();
		String url = "http://www.twis.org/audio/twis-001.mp3";
		// A folder outside the media folder, a path that climbs out with ../, and the media folder
		// itself are each refused: nothing is queued and isInQueue stays false.
		for (String destination : new String[] {mTmp.getRoot() + "/twis-001.mp3", media("../twis-001.mp3").getPath(), media("").getPath()}) 
		{
			downloads().downloadPodcast(url, destination);
			assertEquals(0, downloads().getQueueLength());
			assertFalse(downloads().isInQueue(destination));
		}
	}

	@Test
	public void clearQueueStopsTheRunningDownloadAndTheServiceGoesOn() throws Exception 
	{
		File site = mTmp.newFolder("slow");
		new File(site, "audio").mkdir();
		File pipe = new File(site, "audio/twis-001.mp3");
		// mkfifo needs a Unix-like system. Reading a FIFO blocks until a writer opens it, so the
		// server's read waits on the test.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		serve(site.getPath());
		startAgreed();
		String first = media("twis-001.mp3").getPath();
		String second = media("twis-002.mp3").getPath();
		downloads().downloadPodcast("http://www.twis.org/audio/twis-001.mp3", first);
		downloads().downloadPodcast("http://www.twis.org/audio/twis-002.mp3", second);
		assertEquals(2, downloads().getQueueLength());
		assertTrue(downloads().isInQueue(second));

		// The served file is a pipe: the download runs for as long as the test writes into it.
		Future<OutputStream> opened = Executors.newSingleThreadExecutor().submit(() -> new FileOutputStream(pipe));
		// Opening the write end blocks until the server opens the read end, so it runs on another
		// thread and the test waits up to 20 s for it.
		OutputStream writer = opened.get(20, TimeUnit.SECONDS);
		writer.write(new byte[65536]);
		writer.flush();
		await(() -> media("twis-001.mp3").length() > 0);
		// isDownloading gets the path in upper case, and the test expects it to match anyway.
		assertTrue(downloads().isDownloading(first.toUpperCase()));
		assertArrayEquals(new String[] {first, second}, downloads().getDownloadQueue());

		downloads().clearQueue();
		try 
		{
			// The length check below allows less than two 64 KB writes (131072 bytes), so the
			// bytes written after clearQueue must not all be saved. This write or the close may
			// fail once the reader has gone.
			writer.write(new byte[65536]);
			writer.close();
		} 
		catch (Exception e) 
		{
			// The stopped download closed its connection.
		}
		await(() -> downloads().getDownloadQueue() == null);
		assertEquals(0, downloads().getQueueLength());
		assertTrue(media("twis-001.mp3").length() < 131072);
		assertFalse(media("twis-002.mp3").exists());

		// Back on the sample site, a fresh request must download in full, which shows the service
		// still works after clearQueue.
		serve("stubs/site");
		downloads().downloadPodcast("http://www.twis.org/audio/twis-002.mp3", second);
		awaitDownloadsDone();
		assertEquals(sample(2).length(), media("twis-002.mp3").length());
	}

	@Test
	public void deleteRemovesTheFileAndTheDownloadedState() throws Exception 
	{
		startAgreed();
		Files.copy(sample(1).toPath(), media("twis-001.mp3").toPath());
		update();
		assertEquals("Downloaded", row(2).get("downloaded"));
		clickRow(2);
		press("Delete");
		assertFalse(media("twis-001.mp3").exists());
		assertEquals("Not Downloaded", row(2).get("downloaded"));
		// The database entry changes too, not just the list.
		assertFalse(mApp.mTwisDB.getPodcasts().get(2).downloaded);
	}

	@Test
	public void clearDeletesEveryDownloadedShow() throws Exception 
	{
		startAgreed();
		Files.copy(sample(1).toPath(), media("twis-001.mp3").toPath());
		Files.copy(sample(2).toPath(), media("local.mp3").toPath());
		update();
		// The three feed items plus local.mp3 make four rows. After clearing, only the three feed
		// rows remain, because the local file had no feed entry.
		assertEquals(4, list().getAdapter().getCount());
		TWISControls.mClearAllPodcastBtn.performClick();
		Host.idle();
		assertEquals(mApp.getString(R.string.confirmDeleteAllShows), shadowOf(dialog()).getMessage().toString());
		press("Yes");
		assertEquals(0, media("").list().length);
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("Not Downloaded", row(2).get("downloaded"));
	}

	@Test
	public void filesAlreadyThereAreListedAtStart() throws Exception 
	{
		startAgreed();
		update();
		// The activity is destroyed before the files appear, so the new start has to find them on
		// disk instead of through a download.
		mController.pause().stop().destroy();
		Files.copy(sample(1).toPath(), media("twis-001.mp3").toPath());
		Files.copy(sample(2).toPath(), media("local.mp3").toPath());
		start();
		waitForList();
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("Downloaded", row(2).get("downloaded"));
		assertEquals("4 of 4 kb 100%", row(2).get("sizeString").toString());
		// A file with no feed entry is listed under its file name, with the info Local Only File.
		assertEquals("local.mp3", row(3).get("title"));
		assertEquals("Local Only File", row(3).get("info"));
		assertEquals("Downloaded", row(3).get("downloaded"));
	}

	@Test
	public void anEmptyDownloadFailsAndPrunesNothing() throws Exception 
	{
		File site = mTmp.newFolder("empty");
		new File(site, "audio").mkdir();
		// An empty body, with mMaxPodcasts at 2 and three old files present: the download must
		// fail, its file must be removed, and nothing may be pruned, so three files remain.
		Files.write(new File(site, "audio/empty.mp3").toPath(), new byte[0]);
		serve(site.getPath());
		for (int i = 1; i <= 3; i++)
			Files.write(media("old-" + i + ".mp3").toPath(), new byte[] {1});
		startAgreed();
		int kept = TwisConfig.mMaxPodcasts;
		TwisConfig.mMaxPodcasts = 2;
		try 
		{
			downloads().downloadPodcast("http://www.twis.org/audio/empty.mp3", media("empty.mp3").getPath());
			awaitDownloadsDone();
		} 
		finally 
		{
			TwisConfig.mMaxPodcasts = kept;
		}
		assertFalse(media("empty.mp3").exists());
		assertEquals(3, media("").list().length);
		assertEquals(R.drawable.twisdownfail, notification(Host.sDownloadSvc, 101).icon);
	}

	@Test
	public void aDownloadServiceCreatedAgainDownloads() throws Exception 
	{
		startAgreed();
		update();
		mController.pause().stop().destroy();
		// The old service is destroyed and forgotten so that Host.launch builds a second instance.
		// The test then expects downloads to complete through it.
		Host.sDownloadSvc.onDestroy();
		Host.sDownloadSvc = null;
		start();
		waitForList();
		clickRow(2);
		press("Yes");
		awaitDownloadsDone();
		assertEquals("Downloaded", row(2).get("downloaded"));
	}
}
