/*
 * Loads the native "openal" library, makes the first created instance the single registered one in
 * Instance, and forwards that instance's lifecycle, back-key and activity-result events to
 * CcUtils. A second creation while Instance is set schedules its own finish, and every lifecycle
 * handler checks this == Instance, so only the registered instance drives CcUtils. The options
 * menu is rebuilt on each creation from CcUtils' item list, and each item carries its index in its
 * numeric shortcut. Destroying the registered instance ends the whole process.
 */
package com.pelrevex.CcUtils;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class CcUtilsActivity extends NativeActivity
{
	/**
	 * Set by the first onCreate; the lifecycle handlers compare against it so that only that
	 * instance reaches CcUtils.
	 */
	public static CcUtilsActivity Instance = null;
	
	static final int TOUCH_DOWN = 0;
	static final int TOUCH_DRAG = 1;
	static final int TOUCH_UP   = 2;

	public void onCreate(Bundle savedInstanceState)
	{
		// Loaded ahead of super.onCreate, which is where NativeActivity loads the app's own native
		// library.
		System.loadLibrary("openal");
		
		if (Instance != null)
		{
			Log.d("CcUtilsActivity", "creating with an existing instance, quitting...");
			// The finish is posted rather than called here, so super.onCreate below still runs for
			// the duplicate before it closes.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					finish();
				}
			});
		}
		
		else
		{
			Instance = this;
			CcUtils.init(this, false);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		synchronized (CcUtils.menuItemClickEventsQueue)
		{
			// Pending clicks are dropped before rebuilding, since their indexes refer to the
			// previous item list.
			CcUtils.menuItemClickEventsQueue.clear();
		}
		
		menu.clear();
		
		int menuItemCount = CcUtils.optionMenuItemCount();

		for (int i=0; i<menuItemCount; ++i)
		{
			CharSequence value = CcUtils.optionMenuItemValue(i);
			MenuItem item = menu.add(value);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// Recovers the index from the shortcut character: item 3 gets '3', and '3' -
					// '0' = 3; item 10 gets ':' and still maps back to 10.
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
		// Before Eclair the framework does not dispatch onBackPressed, so a first, non-repeated
		// back press is routed to it by hand; on later versions super handles it.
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
		if (this == Instance)
		{
			CcUtils.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		if (this == Instance)
		{
			CcUtils.onStop();
		}
		super.onStop();
	}
	
	@Override
	public void onResume()
	{
		if (this == Instance)
		{
			CcUtils.onResume();
		}
		super.onResume();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
		if (this == Instance)
		{
			CcUtils.onDestroy();
			
			// Ending the process means static fields such as Instance start fresh on the next
			// launch.
			System.runFinalizersOnExit(true);
			System.exit(0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (this == Instance)
		{
			CcUtils.onActivityResult(requestCode, resultCode, data);
		}
	}
}
