/*
 * Drives the app's first start through the shared fixture: each test launches against the stub
 * site, reads the latest dialog and answers the EULA by button label, then checks the static flag,
 * bound services and main screen.
 */
package ixrobex.twis.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first start shows the EULA; Agree starts up, Disagree closes, a later start skips it. */
public class StartupTest extends TwisTestBase 
{
	@Test
	public void agreeingToTheEulaStartsUpAndIsRemembered() 
	{
		start();
		assertTrue(dialog().isShowing());
		TextView text = (TextView) ((ViewGroup) dialog().findViewById(R.id.EULA_Root)).getChildAt(0);
		assertEquals(mApp.getString(R.string.eulaText), text.getText().toString());
		// No service connection is bound while the EULA is pending, so binding waits for
		// agreement.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		press("Agree");
		waitForList();
		assertFalse(TwisConfig.mShowEULA);
		// Agreeing binds exactly two service connections.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertNotNull(mApp.mTwisDB);
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(TWISControls.mRefreshPodcastBtn.isEnabled());

		mController.pause().stop().destroy();
		// This resets the flag as a new process would. The restart below can then skip the EULA
		// only through something remembered outside this static.
		TwisConfig.mShowEULA = true;
		start();
		// The latest dialog is not showing, so the restart put up no new EULA, and the next line
		// shows the flag was cleared again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(TwisConfig.mShowEULA);
		assertNotNull(mApp.mTwisDB);
	}

	@Test
	public void disagreeingClosesTheApp() 
	{
		start();
		press("Disagree");
		// Disagree finishes the activity and leaves the flag set, so the next start asks again.
		assertTrue(mApp.isFinishing());
		assertTrue(TwisConfig.mShowEULA);
	}
}
