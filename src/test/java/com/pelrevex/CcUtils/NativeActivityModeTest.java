/*
 * Tests that drive CcUtils' NativeActivity mode under Robolectric. start() signs the package,
 * builds CcUtilsActivity, takes the Intent it queued and builds OverlayActivity from that Intent,
 * idling the looper after each step. Each test then checks CcUtils' static state and the list of
 * engine calls returned by engine(). clearEngine() empties that list so a test sees only the calls
 * from the steps it examines.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** CcUtils' NativeActivity mode: CcUtilsActivity, then OverlayActivity from the intent it started. */
public class NativeActivityModeTest extends Harness {
	CcUtilsActivity nativeActivity;
	ActivityController<OverlayActivity> overlay;

	void start() {
		// An installed package is signed; the debug start logs its key hash.
		final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The signature must be in place before the activity is built, because setup() is when it
		// gets read.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
			new android.content.pm.Signature[] { new android.content.pm.Signature(new byte[] { 1, 2, 3 }) };
		nativeActivity = Robolectric.buildActivity(CcUtilsActivity.class).setup().get();
		idle(10);
		// getNextStartedActivity returns the Intent CcUtilsActivity queued, so the overlay is
		// built with exactly what the first activity sent.
		final Intent intent = shadowOf(nativeActivity).getNextStartedActivity();
		assertEquals(OverlayActivity.class.getName(), intent.getComponent().getClassName());
		overlay = Robolectric.buildActivity(OverlayActivity.class, intent).setup();
		idle(10);
	}

	@Test
	public void theFirstActivityStartsTheOverlayAndTheGame() {
		start();

		assertSame(nativeActivity, CcUtilsActivity.Instance);
		assertNull(CcUtils.glView);
		assertSame(CcUtils.topView, ((ViewGroup)overlay.get().findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(CcUtils.sleepLock.isHeld());
		assertEquals("preInitDone", engine().get(0));
		assertEquals(Arrays.asList("gameName", "gameMayStart", "startGame"), engine().subList(engine().size() - 3, engine().size()));

		// A second launch finishes itself at create, while Instance keeps pointing at the first
		// activity, which stays alive.
		final CcUtilsActivity second = Robolectric.buildActivity(CcUtilsActivity.class).create().get();
		assertTrue(second.isFinishing());
		assertSame(nativeActivity, CcUtilsActivity.Instance);
		assertFalse(nativeActivity.isFinishing());
	}

	@Test
	public void theOptionsMenuComesFromTheEngineAndClicksReachIt() {
		start();
		for (Activity activity : new Activity[] { nativeActivity, overlay.get() }) {
			final RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			assertEquals("Help", menu.getItem(1).getTitle().toString());
			// Clearing after the first build leaves only the click and rebuild calls in the
			// checked list.
			clearEngine();

			((RoboMenuItem)menu.getItem(0)).click();
			activity.onCreateOptionsMenu(menu);
			((RoboMenuItem)menu.getItem(1)).click();
			idle(1000);

			// The expected list shows the click on item 0 sends nothing to the engine. The rebuild
			// asks for the count and then each of the two titles, and the click on item 1 is
			// reported with its index.
			assertEquals(Arrays.asList("optionMenuItemCount", "optionMenuItemValue 0", "optionMenuItemValue 1",
				"onOptionMenuItemClick 1"), engine());
		}
	}

	@Test
	public void touchesReachTheEngineInPixelsAndBackShowsTheQuitDialog() {
		start();
		clearEngine();

		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			CcUtils.topView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300, 600, 0));
		// DOWN, MOVE and UP arrive as 0, 1 and 2, with 300,600 passed through unscaled.
		assertEquals(Arrays.asList("onInput 0 300 600", "onInput 1 300 600", "onInput 2 300 600"), engine());

		overlay.get().onBackPressed();
		final AlertDialog alert = (AlertDialog)ShadowDialog.getLatestDialog();
		assertSame(CcUtils.quitAlert, alert);
		assertEquals("Are you sure you want to exit 'Fling'?",
			((TextView)alert.findViewById(android.R.id.message)).getText().toString());
		// Showing the quit dialog also tells the engine a popup is up.
		assertTrue(engine().contains("informPopupState true"));
	}

	@Test
	public void theOverlayForwardsItsLifecycle() {
		start();
		// Draining first leaves only this test's pause and resume in the queue.
		while (CcUtils.getPauseStateQueueCount() > 0)
			CcUtils.getPauseStateQueueItem();

		overlay.pause();
		assertFalse(CcUtils.sleepLock.isHeld());
		overlay.resume();
		assertTrue(CcUtils.sleepLock.isHeld());
		// The pause is queued as true first, then the resume as false.
		assertEquals(2, CcUtils.getPauseStateQueueCount());
		assertTrue(CcUtils.getPauseStateQueueItem());
		assertFalse(CcUtils.getPauseStateQueueItem());

		clearEngine();
		overlay.get().onActivityResult(7, Activity.RESULT_OK, new Intent());
		// RESULT_OK is -1, so the engine gets the request code and result unchanged.
		assertEquals(Arrays.asList("activityResult 7 -1"), engine());

		CcUtils.appShouldTerminate(true);
		// After termination is requested, stopping the overlay makes it finish.
		overlay.pause().stop();
		assertTrue(overlay.get().isFinishing());
	}
}
