/*
 * Gives each test a fresh start. resetStatics puts CcUtils, the managers and the module classes
 * back to the values a new process would have, and launch runs Main through its start-up. The
 * helpers idle the main looper, read the lines logged under the Engine tag, send single touches,
 * and build a GL10 that answers the vendor string. Tests do any setup that Main must see, such as
 * granted permissions or stored preferences, before calling launch. Engine output is checked
 * through ShadowLog, so calling clearEngine before a step limits the check to what that step
 * logged.
 */
package com.pelrevex.CcUtils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.pelrevex.CcUtils.OpenFeint.CcUtilsOpenFeint;
import com.pelrevex.CcUtils.Tapjoy.CcUtilsTapjoyOffers;
import com.pelrevex.fling.Main;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs Main the way Android does on a 640x960 screen, and resets the statics that one process
 * would start with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
public abstract class Harness {
	ActivityController<Main> controller;
	Main main;

	@Before
	public void resetStatics() {
		CcUtils.quitAlert = null;
		CcUtils.pendingInputOps.clear();
		CcUtils.queuedTextViewOps.clear();
		CcUtils.menuItemClickEventsQueue.clear();
		CcUtils.glesRunnables.clear();
		CcUtils.pasteboardMap = new CcUtils.PasteboardMap("");
		CcUtils.externalPath = null;
		CcUtils.inBackground = CcUtils.lockReleased = CcUtils.isDrawingFrame = false;
		CcUtils.isReleaseBuild = false;
		CcUtils.topView = null;
		CcUtils.glView = null;
		CcUtils.startingUp = true;
		CcUtils.BusyIndicatorTask.bar = null;
		CcUtils.BusyIndicatorTask.layout = null;
		CcUtilsActivity.Instance = null;
		// The renderer's format state is reset too, since the software-renderer test leaves
		// desiredFormat at OPAQUE.
		CcUtilsRenderer.initedFormat = false;
		CcUtilsRenderer.desiredFormat = android.graphics.PixelFormat.RGBA_8888;
		InputRunnable.mouseDown = false;
		InputRunnable.lastEventType = -1;
		TextFieldManager.Instance.map.clear();
		TextFieldManager.Instance.counter = 0;
		TextFieldManager.Instance.focusedTextField = null;
		// A new SoundManager rather than a cleared one, so no sound or music player carries over.
		SoundManager.Instance = new SoundManager();
		CcUtilsTapjoyOffers.pendingTapjoyPoints = 0;
		CcUtilsOpenFeint.inited = false;
		Leaderboard.bestScores.clear();
		Achievement.progress.clear();
	}

	Main launch() {
		// setup() takes Main through create, start, postCreate, resume and visible, as on a normal
		// launch.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Once updater exists, this reports that the app should not terminate, so a later stop
		// keeps Main alive unless the test itself calls appShouldTerminate(true).
		if (CcUtils.updater != null)
			CcUtils.appShouldTerminate(false);
		// Draining the pause-state queue drops any entries made during start-up, so a test sees
		// only its own.
		while (CcUtils.getPauseStateQueueCount() > 0)
			CcUtils.getPauseStateQueueItem();
		return main;
	}

	static void idle(long millis) {
		// Runs the tasks posted to the paused main looper, delayed ones included, up to the given
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Every line the engine stand-in logged since the last clear. */
	static List<String> engine() {
		final List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			lines.add(item.msg);
		return lines;
	}

	static void clearEngine() {
		// ShadowLog.clear drops the lines of every tag, not only Engine.
		ShadowLog.clear();
	}

	static boolean touch(android.view.View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; onTouchEvent is called directly, so the
		// result tells whether the view took the touch.
		final MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		return view.onTouchEvent(event);
	}

	/** The GL calls that the renderer makes: only the vendor string is asked for. */
	static GL10 gl(final String vendor) {
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? vendor : null);
	}
}
