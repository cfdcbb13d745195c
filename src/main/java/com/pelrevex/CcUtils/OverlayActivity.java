/*
 * A transparent-window Activity that becomes CcUtils.activity and builds CcUtils.topView, a
 * focusable RelativeLayout sized to the display. Touches on topView first go to TextFieldManager
 * for focus handling and then to CcUtils.onInput as down, drag or up codes. After setup it posts
 * CcUtils.StartGameTask to CcUtils.updater. Pause, resume, stop and destroy call
 * CcUtilsActivity.Instance's handlers directly, which requires Instance to be set before this
 * activity's lifecycle runs, and pause and resume also set CcUtils' pause state. The options menu
 * and back-key handling match CcUtilsActivity's, and activity results go to two CcUtils hooks.
 */
package com.pelrevex.CcUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class OverlayActivity extends Activity
{
	static final int TOUCH_DOWN = 0;
	static final int TOUCH_DRAG = 1;
	static final int TOUCH_UP   = 2;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		// With a transparent window, only topView's children draw over whatever lies behind this
		// activity.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		
		// Set before any touch can arrive, because processFocusChanges uses CcUtils.activity to
		// find the content view.
		CcUtils.activity = this;
		
		CcUtils.topView = new RelativeLayout(OverlayActivity.this);
		CcUtils.topView.setFocusable(true);
		CcUtils.topView.setFocusableInTouchMode(true);
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		OverlayActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		  
		CcUtils.createQuitAlert(OverlayActivity.this);
		
		if (!CcUtils.isReleaseBuild)
		{
		}
		
		// Uses the exact display size in pixels at creation time; nothing in this class updates it
		// later.
		setContentView(CcUtils.topView, new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
        
        CcUtils.topView.setOnTouchListener(new View.OnTouchListener()
		{
            @Override
            public boolean onTouch(View anView, MotionEvent ev)
            {
            	if (ev.getAction() == MotionEvent.ACTION_DOWN) 
            	{
            		// Focus is processed before the game sees the press, so a tap outside a
            		// focused field drops focus first; coordinates are truncated to int.
            		TextFieldManager.Instance.processFocusChanges((int)ev.getX(), (int)ev.getY());
            		CcUtils.onInput(TOUCH_DOWN, (int)ev.getX(), (int)ev.getY());
            	}

            	else if (ev.getAction() == MotionEvent.ACTION_MOVE) 
            	{
            		CcUtils.onInput(TOUCH_DRAG, (int)ev.getX(), (int)ev.getY());
            	}

            	else if (ev.getAction() == MotionEvent.ACTION_UP) 
            	{
            		CcUtils.onInput(TOUCH_UP, (int)ev.getX(), (int)ev.getY());
            	}
            	// Every event is consumed, including actions such as ACTION_CANCEL that are not
            	// passed on to onInput.
            	return true;
            }
         });
		
		
		// poll until the game is allowed to start
		CcUtils.updater.post(new CcUtils.StartGameTask());
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		synchronized (CcUtils.menuItemClickEventsQueue)
		{
			CcUtils.menuItemClickEventsQueue.clear();
		}
		
		menu.clear();
		
		int menuItemCount = CcUtils.optionMenuItemCount();

		for (int i=0; i<menuItemCount; ++i)
		{
			// Same menu rebuild as CcUtilsActivity, with the index in the numeric shortcut.
			String value = CcUtils.optionMenuItemValue(i);
			MenuItem item = menu.add(value);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					CcUtils.addOptionsMenuItemClickEvent(item.getNumericShortcut()-'0');
					return true;
				}
			});
			item.setNumericShortcut((char)('0'+i));
		}

		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onBackPressed();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onBackPressed()
	{
		CcUtils.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		// Because it runs on Instance itself, that handler's this == Instance check passes and it
		// forwards to CcUtils.onPause.
		CcUtilsActivity.Instance.onPause();
		
		// The pause state is set after the forwarded CcUtils.onPause, and it is cleared on resume
		// after CcUtils.onResume.
		CcUtils.setAppPauseState(true);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		CcUtilsActivity.Instance.onResume();
		
		CcUtils.setAppPauseState(false);
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		CcUtilsActivity.Instance.onStop();
		
		super.onStop();
	}
	
	public void onDestroy()
	{
		// Running on Instance, CcUtilsActivity.onDestroy's check passes, so CcUtils.onDestroy runs
		// and then that method ends the process.
		CcUtilsActivity.Instance.onDestroy();
		
		System.runFinalizersOnExit(true);
		System.exit(0);

		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both hooks receive every result, activityResult first, with no Instance check as in
		// CcUtilsActivity.
		CcUtils.activityResult(requestCode, resultCode, data);
		
		CcUtils.onActivityResult(requestCode, resultCode, data); 
	}
}
