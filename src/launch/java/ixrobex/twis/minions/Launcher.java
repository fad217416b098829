/*
 * Runs as a JUnit test under Robolectric so that it has an Android environment, then drives the
 * app from the command line. launch starts the local server when stubs/site exists, starts the
 * activity through Host and prints the screen. It then runs each whitespace-separated step of the
 * steps property and prints again after each one. press clicks a dialog button by its label. print
 * walks the current tab and any showing dialog through texts, then adds the latest toast and any
 * started activity.
 */
package ixrobex.twis.minions;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import twisstub.StubServer;

/**
 * Starts the app as Android would (see Host), with the stub web server of stubs/ when it is
 * there, and prints what the screen shows after the start and after each step of -Dsteps:
 * press:LABEL (a button of the open dialog), update, tab:N, row:N (a list row), click:ID (a view of
 * R.id), menu:ID (details, config, help, quit), wait:N (N seconds for downloads and the watcher).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher 
{
	private TWISMinions mApp;

	@Test
	public void launch() throws Exception 
	{
		if (new File("stubs/site").isDirectory()) 
		{
			// Port 0 lets the server choose a free port, and the proxy then sends all of the app's
			// http traffic to it. Without the folder no proxy is set.
			Host.proxyTo(new StubServer("stubs/site", 0).getPort());
		}
		ActivityController<TWISMinions> controller = Host.launch();
		mApp = controller.get();
		print("start");
		// An unset property gives the empty string, which split turns into a single empty step
		// that is skipped. The trim stops leading whitespace from producing an empty first step.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) 
		{
			if (step.isEmpty())
				continue;
			// The argument is everything after the first colon, so click:a:b gives a:b. A step
			// without a colon gets the empty argument.
			String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
			if (step.startsWith("press:")) 
			{
				press(arg);
			} 
			else if (step.equals("update")) 
			{
				// The button stays disabled while the feed fetch runs (FeedTest checks this), so
				// waiting for it to be enabled again waits for the fetch to finish.
				TWISControls.mRefreshPodcastBtn.performClick();
				Host.waitFor(() -> TWISControls.mRefreshPodcastBtn.isEnabled());
			} 
			else if (step.startsWith("tab:")) 
			{
				mApp.getTabHost().setCurrentTab(Integer.parseInt(arg));
			} 
			else if (step.startsWith("row:")) 
			{
				// Rows count from 0, and the click goes through the list's item click listener
				// just as a tap would.
				shadowOf((android.widget.ListView) mApp.findViewById(R.id.podcastlistview)).performItemClick(Integer.parseInt(arg));
			} 
			else if (step.startsWith("click:")) 
			{
				// The id name is looked up by reflection on R.id, so an unknown name throws
				// NoSuchFieldException and ends the run.
				int id = R.id.class.getField(arg).getInt(null);
				// A matching view in a showing dialog is preferred over the activity's view with
				// the same id. Otherwise the activity's view is clicked.
				Dialog dialog = ShadowDialog.getLatestDialog();
				(dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id) : mApp.findViewById(id)).performClick();
			} 
			else if (step.startsWith("menu:")) 
			{
				shadowOf(mApp).clickMenuItem(R.id.class.getField(arg).getInt(null));
			} 
			else if (step.startsWith("wait:")) 
			{
				// Each second of real time, in which other threads run, is followed by one second
				// of main-looper time, so delayed main-thread work such as the watcher keeps pace
				// with them.
				for (int i = 0; i < Integer.parseInt(arg); i++) 
				{
					Thread.sleep(1000);
					Host.idleFor(1);
				}
			}
			// Every step waits up to 20 s for the list's status text to become empty, so a list
			// load started by the step has finished before printing. On timeout, whatever is on
			// screen is printed anyway.
			Host.waitFor(() -> ((TextView) mApp.findViewById(R.id.listviewStatusText)).length() == 0);
			print(step);
		}
	}

	/** Presses the open dialog's button of that label. */
	static void press(String label) 
	{
		// Only the latest dialog is searched, whether or not it is showing. A dialog that is not
		// an AlertDialog fails the cast, and having no dialog at all gives a NullPointerException.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Buttons are tried in positive, neutral, negative order, so if two buttons share a label
		// the positive one wins.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) 
		{
			if (dialog.getButton(which) != null && label.equals(dialog.getButton(which).getText().toString())) 
			{
				dialog.getButton(which).performClick();
				// Runs what the button's handler posted, such as a follow-up dialog, before
				// returning.
				Host.idle();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + label);
	}

	private void print(String step) 
	{
		// The header marks a finished activity, for example after menu:quit.
		StringBuilder out = new StringBuilder("\n=== after " + step + (mApp.isFinishing() ? " (activity finished)" : "") + "\n");
		ShadowTabHost tabHost = shadowOf(mApp.getTabHost());
		out.append("tabs:");
		// The four tab tags are fixed here, and the current tab's label is wrapped in angle
		// brackets.
		for (String tag : new String[] {"tab_TWIS", "tab_Entries", "tab_Playing", "tab_Details"}) 
		{
			String label = shadowOf(tabHost.getSpecByTag(tag)).getIndicatorLabel();
			out.append(tabHost.getCurrentTabSpec().getTag().equals(tag) ? " <" + label + ">" : " " + label);
		}
		out.append("\n");
		texts(mApp.getTabHost().getCurrentView(), out, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) 
		{
			out.append("dialog:\n");
			texts(dialog.getWindow().getDecorView(), out, "  | ");
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		// Peeking leaves the intent queued, so one started activity is printed again after every
		// later step.
		Intent started = shadowOf(mApp).peekNextStartedActivity();
		if (started != null)
			out.append("started: ").append(started).append("\n");
		System.out.print(out);
	}

	/** The texts a person sees in a view tree; a list shows its rows. */
	private static void texts(View view, StringBuilder out, String indent) 
	{
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		// Lists are read through their adapter, which also covers rows that are not laid out. A
		// Spinner falls through to the ViewGroup branch, so the selection it shows is printed as
		// text.
		if (view instanceof AdapterView && !(view instanceof android.widget.Spinner)) 
		{
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) 
			{
				// Each item must be a Map. The keys title, downloaded, sizeString and info are
				// read, and a missing key prints null.
				Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
				out.append(indent).append("row ").append(i).append(": ").append(row.get("title")).append(" | ")
					.append(row.get("downloaded")).append(" | ").append(row.get("sizeString")).append(" | ")
					.append(row.get("info")).append("\n");
			}
		} 
		else if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out, indent);
		} 
		else if (view instanceof TextView && ((TextView) view).length() > 0) 
		{
			CharSequence text = ((TextView) view).getText();
			// CompoundButton is tested before Button because it extends Button. Checkboxes show
			// [x] or [ ], and other buttons are printed in brackets.
			if (view instanceof android.widget.CompoundButton)
				text = (((android.widget.CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
			else if (view instanceof android.widget.Button)
				text = "[" + text + "]";
			out.append(indent).append(text).append("\n");
		} 
		else if (view instanceof android.widget.ImageButton) 
		{
			// An ImageButton has no text, so the resource entry name of its id is printed instead.
			out.append(indent).append("(image button ").append(view.getResources().getResourceEntryName(view.getId())).append(")\n");
		}
	}
}
