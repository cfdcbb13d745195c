/*
 * Runs Main through launch, input, frames, back presses and the lifecycle. It checks what reaches
 * the engine's log, the views CcUtils builds, and the flags and files it keeps. Frames are driven
 * by calling the renderer on CcUtils.glView directly, with a GL10 from Harness.gl. Pause, resume,
 * stop and destroy go through the ActivityController, so Main's own lifecycle methods run in their
 * usual order.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.fling.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Main's game screen, CcUtils in its GL mode. */
public class MainTest extends Harness {
	@Test
	public void launchBuildsTheGlScreenAndStartsTheGameOnce() {
		launch();
		// Three seconds of looper time let start-up finish: startingUp is cleared and the engine
		// is told to start exactly once.
		idle(3000);

		assertEquals("Fling", CcUtils.appName);
		final ViewGroup content = main.findViewById(android.R.id.content);
		assertSame(CcUtils.topView, content.getChildAt(0));
		assertSame(CcUtils.glView, CcUtils.topView.getChildAt(0));
		assertTrue(CcUtils.sleepLock.isHeld());
		assertEquals(640, CcUtils.screenSize.x);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(CcUtils.startingUp);
		assertEquals(Arrays.asList("gameName", "preInitDone", "gameMayStart", "startGame"), engine());

		// Tags are listed in the order they first appear, so the index checks show that CcUtils'
		// init logs before Tapjoy, and Tapjoy before OpenFeint.
		final List<String> tags = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (!tags.contains(item.tag))
				tags.add(item.tag);
		assertTrue(tags.indexOf("CcUtils init") < tags.indexOf("Tapjoy"));
		assertTrue(tags.indexOf("Tapjoy") < tags.indexOf("OpenFeint"));
	}

	@Test
	public void touchesAreRefusedUntilTheGameStarts() {
		// create() alone, without start or resume, leaves CcUtils still starting up, and the GL
		// view turns the touch down.
		controller = Robolectric.buildActivity(Main.class).create();
		assertTrue(CcUtils.startingUp);
		assertFalse(touch(CcUtils.glView, MotionEvent.ACTION_DOWN, 300, 600));
		assertFalse(engine().contains("startGame"));

		// After 100 ms of looper time the game has started and the same touch is taken, with
		// startGame logged before the touch's input line.
		idle(100);
		assertTrue(touch(CcUtils.glView, MotionEvent.ACTION_DOWN, 300, 600));
		assertTrue(engine().indexOf("startGame") < engine().indexOf("onInput 0 150 300"));
	}

	@Test
	public void framesReachTheEngineAndRunTheGlesRunnables() {
		launch();
		final int[] runs = { 0 };
		// The GLES runnable counts frames; awaitingCompleteFrame is raised so the test can see a
		// drawn frame clear it.
		CcUtils.addRunnable(CcUtilsRunnableEvent.GLES, () -> runs[0]++);
		CcUtils.awaitingCompleteFrame = true;
		clearEngine();

		// A hardware vendor string lets the surface reach the engine at once, and each frame after
		// it logs drawFrame and runs the runnable once.
		CcUtils.glView.Renderer.onSurfaceCreated(gl("Mali-400"), null);
		CcUtils.glView.Renderer.onDrawFrame(null);
		CcUtils.glView.Renderer.onDrawFrame(null);

		assertEquals(Arrays.asList("onGLSurfaceCreated", "drawFrame", "drawFrame"), engine());
		assertEquals(2, runs[0]);
		assertFalse(CcUtils.awaitingCompleteFrame);
	}

	@Test
	public void theSoftwareRendererRestartsTheViewOpaque() {
		launch();
		final CcUtilsView first = CcUtils.glView;
		clearEngine();

		// With the Android vendor string, the first view sends nothing to the engine, neither the
		// surface nor the frame.
		first.Renderer.onSurfaceCreated(gl("Android"), null);
		first.Renderer.onDrawFrame(null);
		assertEquals(Arrays.asList(), engine());

		// Idling lets Main put a new view in the old one's slot of topView, with desiredFormat now
		// OPAQUE.
		idle(500);
		final CcUtilsView second = CcUtils.glView;
		assertNotSame(first, second);
		assertNull(first.getParent());
		assertSame(second, CcUtils.topView.getChildAt(0));
		assertEquals(PixelFormat.OPAQUE, CcUtilsRenderer.desiredFormat);

		// The new view, given the same vendor string, passes its surface and frames on to the
		// engine.
		second.Renderer.onSurfaceCreated(gl("Android"), null);
		second.Renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("onGLSurfaceCreated", "drawFrame"), engine());
	}

	@Test
	public void aTouchReachesTheEngineInGameSpace() {
		launch();
		clearEngine();

		// Pixels are halved into game units on this screen (300, 600 becomes 150, 300). The
		// engine's codes are 0 for down, 1 for drag and 2 for up, not MotionEvent's own values,
		// where UP is 1 and MOVE is 2.
		assertTrue(touch(CcUtils.glView, MotionEvent.ACTION_DOWN, 300, 600));
		assertTrue(touch(CcUtils.glView, MotionEvent.ACTION_MOVE, 310, 620));
		assertTrue(touch(CcUtils.glView, MotionEvent.ACTION_UP, 310, 620));

		assertEquals(Arrays.asList("onInput 0 150 300", "onInput 1 155 310", "onInput 2 155 310"), engine());
	}

	@Test
	public void touchesWhileDrawingOrInTheBackgroundWaitForTheNextFrame() {
		launch();
		// The runnable touches from inside a frame whenever no input is pending and Main is in
		// front; that touch reaches the engine after drawFrame in the same call.
		CcUtils.addRunnable(CcUtilsRunnableEvent.GLES, () -> {
			if (CcUtils.pendingInputOps.isEmpty() && !CcUtils.inBackground)
				touch(CcUtils.glView, MotionEvent.ACTION_DOWN, 20, 40);
		});
		clearEngine();
		CcUtils.glView.Renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("drawFrame", "onInput 0 10 20"), engine());

		// While paused, touches are queued and a frame does not hand them over, so both wait in
		// pendingInputOps.
		controller.pause();
		touch(CcUtils.glView, MotionEvent.ACTION_UP, 20, 40);
		touch(CcUtils.glView, MotionEvent.ACTION_DOWN, 40, 60);
		clearEngine();
		CcUtils.glView.Renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("drawFrame"), engine());
		assertEquals(2, CcUtils.pendingInputOps.size());

		// After resume, the next frame delivers both queued touches in order at half their pixel
		// coordinates (40, 60 becomes 20, 30).
		controller.resume();
		CcUtils.glView.Renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("drawFrame", "drawFrame", "onInput 2 10 20", "onInput 0 20 30"), engine());
		assertTrue(CcUtils.pendingInputOps.isEmpty());
	}

	@Test
	public void inputRunnableNormalisesDownDragAndUp() {
		launch();
		clearEngine();
		// Each call goes straight to the engine, with no frame; the expected list also shows that
		// a cancel is dropped without ending the press, which the up at 9 then ends.
		InputRunnable.process(1, 1, MotionEvent.ACTION_MOVE);  // drag with no down: a down first
		InputRunnable.process(2, 2, MotionEvent.ACTION_UP);
		InputRunnable.process(3, 3, MotionEvent.ACTION_UP);    // a second up is dropped
		InputRunnable.process(4, 4, MotionEvent.ACTION_DOWN);
		InputRunnable.process(5, 5, MotionEvent.ACTION_DOWN);  // a second down is dropped
		InputRunnable.process(6, 6, MotionEvent.ACTION_MOVE);
		InputRunnable.process(7, 7, MotionEvent.ACTION_DOWN);  // a down while pressed: an up first
		InputRunnable.process(8, 8, MotionEvent.ACTION_CANCEL);
		InputRunnable.process(9, 9, MotionEvent.ACTION_UP);

		assertEquals(Arrays.asList("onInput 0 1 1", "onInput 1 1 1", "onInput 2 2 2", "onInput 0 4 4",
			"onInput 1 6 6", "onInput 2 7 7", "onInput 0 7 7", "onInput 2 9 9"), engine());
	}

	@Test
	public void backWithAFocusedTextFieldOnlyDropsItsFocus() {
		launch();
		// Position, size and font size are in game units; the field is on topView only after the
		// idle.
		CcUtils.addTextField(100, 100, 80, 20, "", 12);
		idle(1000);
		final CustomTextField field = TextFieldManager.Instance.getTextField(0).field;
		field.requestFocus();
		clearEngine();

		// Back with a focused field clears its focus and goes no further: no quit dialog and no
		// popup state for the engine.
		main.onBackPressed();

		assertFalse(field.hasFocus);
		assertFalse(CcUtils.quitAlert.isShowing());
		assertFalse(engine().contains("informPopupState true"));
	}

	@Test
	public void backShowsTheQuitDialogNoClosesItYesTerminates() {
		launch();
		clearEngine();

		// The engine is first asked whether it handles back and then told a popup is up; the
		// message names the app as CcUtils.appName holds it.
		main.onBackPressed();
		final AlertDialog alert = (AlertDialog)ShadowDialog.getLatestDialog();
		assertSame(CcUtils.quitAlert, alert);
		assertTrue(alert.isShowing());
		assertEquals("Are you sure you want to exit 'Fling'?",
			((TextView)alert.findViewById(android.R.id.message)).getText().toString());
		assertEquals(Arrays.asList("respondsToBackButton", "informPopupState true"), engine());

		// No dismisses the dialog and tells the engine the popup is gone, without finishing Main;
		// Yes finishes Main.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertFalse(alert.isShowing());
		assertTrue(engine().contains("informPopupState false"));
		assertFalse(main.isFinishing());

		main.onBackPressed();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pauseAndResumeReleaseAndTakeTheWakeLock() {
		launch();
		// The quit dialog is shown first so that resume can be seen to hide it.
		main.onBackPressed();

		// Pause releases the wake lock and raises inBackground; resume takes the lock back and
		// lowers the flag.
		controller.pause();
		assertFalse(CcUtils.sleepLock.isHeld());
		assertTrue(CcUtils.inBackground);

		controller.resume();
		assertTrue(CcUtils.sleepLock.isHeld());
		assertFalse(CcUtils.inBackground);
		assertFalse(CcUtils.quitAlert.isShowing());
	}

	@Test
	public void stopFinishesOnlyOnceTheEngineAllowsTermination() {
		launch();
		// Without the engine's consent a stop leaves Main running; after appShouldTerminate(true)
		// the same stop finishes it.
		controller.pause().stop();
		assertFalse(main.isFinishing());

		controller.restart().resume();
		CcUtils.appShouldTerminate(true);
		controller.pause().stop();
		assertTrue(main.isFinishing());
	}

	@Test
	public void destroySavesThePasteboardAndTheCleanRunFlag() throws Exception {
		launch();
		CcUtils.addIntToPasteboard("level", 12);
		final Context app = RuntimeEnvironment.getApplication();
		// While Main runs, ranProperly is stored as false, the state that the last test shows a
		// later start treating as an unclean run.
		assertFalse(app.getSharedPreferences("lastrun", Context.MODE_PRIVATE).getBoolean("ranProperly", true));

		destroy();

		assertTrue(app.getSharedPreferences("lastrun", Context.MODE_PRIVATE).getBoolean("ranProperly", false));
		// A new PasteboardMap on the files folder reads back what destroy saved.
		assertEquals(Integer.valueOf(12), new CcUtils.PasteboardMap(app.getFilesDir().getAbsolutePath()).map.get("level"));
	}

	/** Main's destroy ends the process; on the JVM it stops at System.runFinalizersOnExit. */
	void destroy() {
		controller.pause().stop();
		try {
			// The throwable may reach the test wrapped, so it is walked down to its root cause;
			// any other root cause fails the test with t's description.
			controller.destroy();
		} catch (Throwable t) {
			Throwable cause = t;
			while (cause.getCause() != null)
				cause = cause.getCause();
			assertTrue(t.toString(), cause instanceof NoSuchMethodError);
		}
	}

	@Test
	public void aStartAfterAnUncleanRunCopiesTheFilesOut() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// ranProperly stored as false marks the last run as unclean, so launch copies the files
		// folder out to the external data path, as save.dat shows.
		app.getSharedPreferences("lastrun", Context.MODE_PRIVATE).edit().putBoolean("ranProperly", false).commit();
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "save.dat"))) {
			out.write(new byte[] { 1, 2, 3 });
		}

		launch();

		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(CcUtils.externalDataPath(), "save.dat").toPath()));
	}
}
