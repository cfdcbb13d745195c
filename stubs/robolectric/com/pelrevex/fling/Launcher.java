// The start of the program: does the device's part for com.pelrevex.fling.Main under Robolectric.
// It builds Main through create, start, resume and visible, lets the main looper run, plays the GL
// thread's part (surface created, a few frames) and one tap in the middle of the screen, then
// prints the title, the views of the content and every line the engine logged. Surefire does not
// pick it up by its name; run it with -Dtest=Launcher.
package com.pelrevex.fling;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelrevex.CcUtils.CcUtils;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
public class Launcher {
	@Test
	public void start() {
		final Main main = Robolectric.buildActivity(Main.class).create().start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? "Launcher GPU" : null);
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(CcUtils.glView, "Renderer");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, CcUtils.glView.getWidth(), CcUtils.glView.getHeight());
		for (int i = 0; i < 3; i++)
			renderer.onDrawFrame(gl);

		final long now = SystemClock.uptimeMillis();
		final float x = CcUtils.glView.getWidth() / 2.0f, y = CcUtils.glView.getHeight() / 2.0f;
		CcUtils.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		CcUtils.glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("Title: " + main.getTitle());
		System.out.println("Screen:");
		print(main.findViewById(android.R.id.content), "  ");
		System.out.println("Engine:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			System.out.println("  " + item.msg);
	}

	static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " at " + view.getLeft() + "," + view.getTop()
			+ " size " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
