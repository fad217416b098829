/*
 * Gives the Robolectric tests a common fixture. Before each test, a StubServer serves stubs/site
 * and Host is pointed at its port; the server is stopped after the test. start launches the
 * activity through Host and keeps the controller and activity in fields. The other helpers read
 * those fields, so start or startAgreed must run first. They act on the app by dialog button
 * label, list row and the refresh button, and they wait through await, which fails the test after
 * a timeout.
 */
package ixrobex.twis.minions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import twisstub.StubServer;

/** Starts the app as Host does, with the stub server of stubs/ on a loopback port as the http proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class TwisTestBase 
{
	/**
	 * Replaced by serve and stopped after every test.
	 */
	StubServer mStub;
	ActivityController<TWISMinions> mController;
	TWISMinions mApp;

	@Before
	public void newProcess() throws IOException 
	{
		// Statics outlive a test in this JVM; a new process starts with the EULA pending.
		TwisConfig.mShowEULA = true;
		serve("stubs/site");
	}

	@After
	public void stopStub() 
	{
		mStub.stop();
	}

	void serve(String root) throws IOException 
	{
		// serve may be called again within a test to switch folders; the old server is stopped
		// first so it does not keep running beside the new one.
		if (mStub != null)
			mStub.stop();
		// Port 0 lets the system pick a free port, which getPort reports so Host proxies to the
		// right place.
		mStub = new StubServer(root, 0);
		Host.proxyTo(mStub.getPort());
	}

	TWISMinions start() 
	{
		mController = Host.launch();
		mApp = mController.get();
		return mApp;
	}

	/** Starts, agrees to the EULA and waits for the list to load. */
	TWISMinions startAgreed() 
	{
		start();
		press("Agree");
		waitForList();
		return mApp;
	}

	void waitForList() 
	{
		// The list counts as loaded once its status text is empty.
		await(() -> ((TextView) mApp.findViewById(R.id.listviewStatusText)).length() == 0);
	}

	interface Check 
	{
		boolean ok() throws Exception;
	}

	/** Lets the other threads work until the check holds; fails after 20 s. */
	static void await(Check check) 
	{
		assertTrue("timed out", Host.waitFor(() -> {
			// The check's checked exceptions are rethrown wrapped in a RuntimeException.
			try { return check.ok(); } catch (Exception e) { throw new RuntimeException(e); }
		}));
	}

	static AlertDialog dialog() 
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(String label) 
	{
		Launcher.press(label);
	}

	void update() 
	{
		TWISControls.mRefreshPodcastBtn.performClick();
		// Waits for the refresh button to be enabled again, which the tests take as the end of the
		// update.
		await(() -> TWISControls.mRefreshPodcastBtn.isEnabled());
	}

	/** Starts with one downloaded episode (a local file) and plays it from the list. */
	void startPlaying() throws Exception 
	{
		// The copy comes before the start so the app finds the episode at launch. Files.copy
		// throws if the target already exists.
		Files.copy(sample(1).toPath(), media("twis-001.mp3").toPath());
		startAgreed();
		clickRow(0);
		press("Play");
		await(() -> player().isPlaying());
		Host.idleFor(6);
	}

	ListView list() 
	{
		return (ListView) mApp.findViewById(R.id.podcastlistview);
	}

	Map<?, ?> row(int i) 
	{
		return (Map<?, ?>) list().getAdapter().getItem(i);
	}

	void clickRow(int i) 
	{
		shadowOf(list()).performItemClick(i);
		// Runs the pending work so the click's effects are done before the caller checks them.
		Host.idle();
	}

	/** A file in twis_podcasts; the folder is made, as the app makes it, for files put there before a start. */
	static File media(String name) 
	{
		File dir = new File(Environment.getExternalStorageDirectory(), TWISMinions.MEDIA_SUBDIR);
		// mkdirs is harmless when the folder already exists.
		dir.mkdirs();
		return new File(dir, name);
	}

	static File sample(int episode) 
	{
		// The name is "twis-00" plus the number, so only 1 to 9 give a three-digit name: episode
		// 12 would give twis-0012.mp3.
		return new File("stubs/site/audio/twis-00" + episode + ".mp3");
	}

	static Notification notification(Context service, int id) 
	{
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static IMediaDownloadService downloads() 
	{
		// Wraps the binder of the download service held by Host in its AIDL interface.
		return IMediaDownloadService.Stub.asInterface(Host.sDownloadSvc.getBinder());
	}

	static IMediaPlayerService player() 
	{
		return IMediaPlayerService.Stub.asInterface(Host.sPlayerSvc.getBinder());
	}
}
