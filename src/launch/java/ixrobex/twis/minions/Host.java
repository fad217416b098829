/*
 * Sets up what the app needs from Android before its activity starts: every MediaPlayer data
 * source gets a fixed length, both services are created and started, and bindService is answered
 * with those services' binders. launch must come before anything touches the activity, because the
 * bindings have to be registered before buildActivity runs. proxyTo, when it is used, belongs
 * before launch so that the app's http requests go to the local server. idle, idleFor and waitFor
 * then drive the main looper, where results posted by other threads get run.
 */
package ixrobex.twis.minions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Android's part, which Robolectric leaves to its caller: it creates and starts MediaPlayerSvc and
 * MediaDownloadSvc, hands their binders to bindService, gives MediaPlayer a decoder (a length for
 * any file), points the JVM's http proxy at the stub server and starts TWISMinions. The launcher
 * and the tests start the app through it.
 */
public class Host 
{
	/** Episode length the stand-in decoder gives every file. */
	public static final int EPISODE_MS = 600000;

	/**
	 * One download service a process: its worker thread is static and serves the queue of the
	 * instance that started it.
	 */
	public static MediaDownloadSvc sDownloadSvc;
	public static MediaPlayerSvc sPlayerSvc;

	public static void proxyTo(int port) 
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	public static ActivityController<TWISMinions> launch() 
	{
		// Every data source reports a duration of 600000 ms with no preparation delay, so any file
		// plays regardless of its bytes.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(EPISODE_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		// The player service is built anew on each launch, so sPlayerSvc always refers to the
		// instance whose binder is registered below.
		sPlayerSvc = Robolectric.buildService(MediaPlayerSvc.class).create().startCommand(0, 1).get();
		// Only the first launch creates the download service; later launches just send the
		// existing one a fresh start command. To get a new instance, a caller destroys the old one
		// and sets sDownloadSvc to null first, as DownloadTest does.
		if (sDownloadSvc == null) 
		{
			sDownloadSvc = Robolectric.buildService(MediaDownloadSvc.class).create().startCommand(0, 1).get();
		} 
		else 
		{
			sDownloadSvc.onStartCommand(new Intent(app, MediaDownloadSvc.class), 0, 1);
		}
		// Maps each service's intent to its component and binder, so that bindService with such an
		// intent connects to exactly these instances.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerSvc.class),
				new ComponentName(app, MediaPlayerSvc.class), sPlayerSvc.getBinder());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaDownloadSvc.class),
				new ComponentName(app, MediaDownloadSvc.class), sDownloadSvc.getBinder());
		// setup() runs create, start, postCreate, resume and visible. idle then runs whatever
		// those steps posted, so the caller sees a settled screen.
		ActivityController<TWISMinions> controller = Robolectric.buildActivity(TWISMinions.class).setup();
		idle();
		return controller;
	}

	/** Runs what is due on the main thread. */
	public static void idle() 
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the main thread's clock on, running what falls due (the background watcher). */
	public static void idleFor(int seconds) 
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets other threads (feed fetch, list load, downloads) work until done holds, for 20 s at most. */
	public static boolean waitFor(BooleanSupplier done) 
	{
		// 1000 rounds of a 20 ms sleep give the 20 s limit. Each round first runs main-thread
		// work, because results from other threads arrive as posted handler messages. An interrupt
		// ends the wait with false.
		for (int i = 0; i < 1000; i++) 
		{
			idle();
			if (done.getAsBoolean())
				return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}
}
