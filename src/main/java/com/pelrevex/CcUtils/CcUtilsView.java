package com.pelrevex.CcUtils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

public class CcUtilsView extends GLSurfaceView {
	public boolean pendingStart = false;
	public boolean needsRestart = false;
	
	public CcUtilsView(Context context) {
		super(context);
		
		// The format has to be settled before setRenderer. The opaque fallback keeps the default
		// config chooser.
		if (CcUtilsRenderer.desiredFormat == PixelFormat.RGBA_8888)
			setEGLConfigChooser( 8, 8, 8, 8, 0, 0 );		// 32-bit colour, no depth or stencil
		
		setRenderer(Renderer);
		getHolder().setFormat(CcUtilsRenderer.desiredFormat);			
	}
	
	/**
	 * Field initializers run before the constructor body, so Renderer is already set when
	 * setRenderer is called.
	 */
	public CcUtilsRenderer Renderer = new CcUtilsRenderer(); 

	// Pass touch events to the native layer.
	@Override
	public boolean onTouchEvent( final MotionEvent event ) {		
		if( !CcUtils.isReleaseBuild )
			Log.d("CcUtils onTouchEvent", "event = " + event + ", x=" + event.getX() + ", y=" + event.getY());
		
		// Touches during startup are refused and not queued, so they are lost.
		if (CcUtils.startingUp) {
			return false;
		}

		// Handle idle timer stuff.
		CcUtils.sleepTime = -1;  // Wake screen if it was asleep.
		// Take the wake lock again if it was released while idle.
		if (CcUtils.lockReleased) {
			CcUtils.sleepLock.acquire();
			CcUtils.lockReleased = false;
		}
		// Convert screen pixels to game coordinates, e.g. factor 2.0 maps x=300 to 150.
		int x = (int)(event.getX() * (1.0f / CcUtils.screenFactorX()));
		int y = (int)(event.getY() * (1.0f / CcUtils.screenFactorY()));

		// Update text field focus for the touched position.
		TextFieldManager.Instance.processFocusChanges(x, y);

		// The drawing and background check and the dispatch or queueing happen under one lock on
		// renderUpdateTask.
		synchronized (CcUtils.renderUpdateTask) 
		{
			if (!CcUtils.isDrawingFrame && !CcUtils.inBackground)
				InputRunnable.process(x, y, event.getAction());
			else		
				// Queue the input while a frame is being drawn or the app is in the background
				CcUtils.pendingInputOps.add(new CcUtils.PendingInputOp(x, y, event.getAction()));
		}
		
		return true;
	}
}
