/*
 * Forwards GLSurfaceView render-thread callbacks to CcUtils under this renderer's lock. On the
 * first surface creation, a GL vendor of "Android" switches the wanted surface format to opaque
 * and sets the view's restart flag instead of initialising. Frames are skipped while that flag
 * stays set.
 */
package com.pelrevex.CcUtils;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CcUtilsRenderer implements GLSurfaceView.Renderer {
	
	public CcUtilsRenderer() {
		super();
	}

	static boolean initedFormat = false;
	static int desiredFormat = PixelFormat.RGBA_8888;
	
	@Override
	public void onDrawFrame( GL10 gl ) {
		if (!CcUtils.glView.needsRestart) {
			synchronized(this) {
				CcUtils.onDrawFrame();		// draw frame
				// Cleared only after a frame is drawn, so skipped frames leave it set.
				CcUtils.awaitingCompleteFrame = false;
			}
		}
	}

	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height ) {
	}

	@Override 
	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{		
		if (!initedFormat) {
			initedFormat = true;
			String vendor = gl.glGetString(GL10.GL_VENDOR);
			if (vendor.compareTo("Android") == 0) {
				// Software renderer: switch to an opaque surface and restart
				desiredFormat = PixelFormat.OPAQUE;
				CcUtils.glView.needsRestart = true;
				return;
			}
		}
		
		synchronized(this) {
			CcUtils.onGLSurfaceCreated();
		}
	}
}
