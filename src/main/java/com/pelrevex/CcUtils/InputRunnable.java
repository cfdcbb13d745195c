/*
 * Turns Android touch actions into the down, drag and up sequence that CcUtils.onInput expects,
 * and keeps that sequence balanced through static state shared by all events. A move or up with no
 * open down gets a down first, and a down with one already open gets an up first. Other actions
 * are ignored. process can be called directly, as CcUtilsView does, or later through run on an
 * instance that stored the values.
 */
package com.pelrevex.CcUtils;

import android.util.Log;
import android.view.MotionEvent;

class InputRunnable implements Runnable {
	/**
	 * Copies the action out of the event, so run uses only the stored values.
	 */
	InputRunnable(MotionEvent event, int x, int y) {
		action = event.getAction();
		this.x = x;
		this.y = y;
	}
	
	public int action;
	int x;
	int y;

	/**
	 * Codes passed to CcUtils.onInput; for move and up they differ from the MotionEvent action
	 * values.
	 */
	final static int TOUCH_DOWN = 0;
	final static int TOUCH_DRAG = 1;
	final static int TOUCH_UP = 2;
	
	/**
	 * mouseDown is true while onInput has seen a down with no matching up; lastEventType blocks a
	 * repeated down or up, and -1 means neither is blocked.
	 */
	static boolean mouseDown = false;
	static int lastEventType = -1;

	public static void process(final int x, final int y, int action) {
		if( !CcUtils.isReleaseBuild )
			Log.d("CcUtils InputRunnable", "Got event with action: " + action + "; X: " + x + "; Y: " + y );
		
		switch (action)
		{
			// A move after a lost down, for example, sends down then drag at the same point, and
			// resets lastEventType so a later down or up is processed.
			case MotionEvent.ACTION_MOVE:
				lastEventType = -1;
				if (!mouseDown) {
					// Simulate mouse down!
					CcUtils.onInput(TOUCH_DOWN, x, y);
					mouseDown = true;
					if( !CcUtils.isReleaseBuild )
						Log.w("CcUtils InputRunnable", "Drag called when !mouse-down - forcing a mouse-down first!?!");
				}
				CcUtils.onInput(TOUCH_DRAG, x, y);
				
				if( !CcUtils.isReleaseBuild )
					Log.d("CcUtils InputRunnable", "Processing ACTION_MOVE");
				break;
			case MotionEvent.ACTION_DOWN:
				// Two downs in a row with nothing between them send only the first.
				if (lastEventType == TOUCH_DOWN) {
					if( !CcUtils.isReleaseBuild )
						Log.w("CcUtils InputRunnable", "Ignoring ACTION_DOWN due to a previous ACTION_DOWN being triggered just before it!?!");	
					return;
				}
				if (mouseDown) {
					CcUtils.onInput(TOUCH_UP, x, y);
					
					if( !CcUtils.isReleaseBuild )
						Log.w("CcUtils InputRunnable", "Mouse-down called when mouse-down - forcing a mouse-up first!?!");
				}
				CcUtils.onInput(TOUCH_DOWN, x, y);
				mouseDown = true;
				
				if( !CcUtils.isReleaseBuild )
					Log.d("CcUtils InputRunnable", "Processing ACTION_DOWN");
				lastEventType = TOUCH_DOWN;				
				break;
			case MotionEvent.ACTION_UP:
				// A second up right after an up is dropped until a move or down changes
				// lastEventType.
				if (lastEventType == MotionEvent.ACTION_UP) {
					if( !CcUtils.isReleaseBuild )
						Log.w("CcUtils InputRunnable", "Ignoring ACTION_UP due to a previous ACTION_UP being triggered just before it!?!");					
					return;
				}				
				
				if (!mouseDown) {
					CcUtils.onInput(TOUCH_DOWN, x, y);
					mouseDown = true;
					if( !CcUtils.isReleaseBuild )
						Log.w("CcUtils InputRunnable", "Mouse-up called when !mouse-down - forcing a mouse-down first!?!");
				}
				CcUtils.onInput(TOUCH_UP, x, y);
				mouseDown = false;
				
				if( !CcUtils.isReleaseBuild )
					Log.d("CcUtils InputRunnable", "Processing ACTION_UP");
				lastEventType = MotionEvent.ACTION_UP;
				break;
			default:
				break;			
		}
	}
	
	@Override
	public void run() {
		InputRunnable.process(x, y, action);
	}	
}
