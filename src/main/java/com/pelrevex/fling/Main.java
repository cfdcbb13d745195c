/*
 * Runs the app as a single Android activity that passes its lifecycle, key, back and
 * activity-result events to the CcUtils library and its add-on modules. onCreate stores the
 * activity in the static Instance and caches the app name, then initialises CcUtils before each
 * module. Pause, stop and resume notify the modules and CcUtils before the platform superclass,
 * and destroy shuts them down and then ends the process. Through its activity interface it also
 * gives CcUtils the app name and a byte array for each encryption type.
 */
package com.pelrevex.fling;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.CcUtilsActivityInterface;
import com.pelrevex.CcUtils.EncryptionType;
import com.pelrevex.CcUtils.InAppPurchases.CcUtilsInAppPurchases;
import com.pelrevex.CcUtils.OpenFeint.CcUtilsOpenFeint;
import com.pelrevex.CcUtils.RenderingBehaviour;
import com.pelrevex.CcUtils.Tapjoy.CcUtilsTapjoyOffers;

public class Main extends Activity implements CcUtilsActivityInterface
{
	public static Main Instance = null;
	public static String appName = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Instance = this;
		super.onCreate(savedInstanceState);

		appName = getResources().getString(R.string.app_name);

		// bIsRelease is fixed at true, so CcUtils starts in release mode and the purchase module
		// gets false for its debug flag.
		final boolean bIsRelease = true;
		final boolean bIsDebugBuild = !bIsRelease;

		// The Handler is created here on the thread running onCreate, which is the main thread, so
		// CcUtils can post work back to it.
		CcUtils.init(this, RenderingBehaviour.ReloadTexturesOnResume, new Handler(), bIsRelease);
		CcUtilsInAppPurchases.init2(bIsDebugBuild);
		CcUtilsTapjoyOffers.init2();
		CcUtilsOpenFeint.init2();
	}

	@Override
	public void onPause()
	{
		CcUtilsOpenFeint.onPause();
		CcUtils.onPause();
		super.onPause();
	}

	@Override
	public void onStop()
	{
	    CcUtilsOpenFeint.onStop();
		CcUtils.onStop();
		super.onStop();
	}

	@Override
	public void onResume()
	{
		CcUtilsOpenFeint.onResume();
		CcUtils.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
        CcUtilsInAppPurchases.onDestroy();
	    CcUtilsOpenFeint.onDestroy();
		CcUtils.onDestroy();
		System.runFinalizersOnExit(true);
		System.exit(0);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult = false;

		// Below API level 5 the platform never calls onBackPressed, so the first Back press
		// (repeat count 0) is routed to it by hand and reported as handled; repeats and newer
		// versions get the default handling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR &&
	        keyCode == KeyEvent.KEYCODE_BACK &&
	        event.getRepeatCount() == 0)
	    {
			onBackPressed();
			bResult = true;
	    }
	    else
	    {
			bResult = super.onKeyDown(keyCode, event);
	    }

		return bResult;
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so Back never finishes the activity by default and CcUtils alone
		// decides what happens.
		CcUtils.onBackPressed();
	}

	@Override
	public String getAppName()
	{
		return appName;
	}

	// Returns the obfuscated data for the given type; types without data yield null.
	@Override
	public byte[] getEncryptedData(EncryptionType ID)
	{
		byte[] data = null;

		// Each listed type gets a new array of a fixed length, for example SALT 20 bytes and
		// Base64 392; an enum value with no case returns null, and a null ID throws when switched
		// on.
		switch (ID)
		{
			case SALT:
				data = new byte[20]; // placeholder
				break;
			case Base64:
				data = new byte[392]; // placeholder
				break;
			case FacebookKey:
				data = new byte[12]; // placeholder

				break;
			case MiniclipNewsKey:
				data = new byte[16]; // placeholder
				break;
			case TapjoyKey:
				data = new byte[36]; // placeholder
				break;
			case TapjoySecret:
				data = new byte[20]; // placeholder
				break;
		}

		return data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // The superclass runs first, then CcUtils gets the request code, result code and intent.
	    super.onActivityResult(requestCode, resultCode, data);
	    CcUtils.onActivityResult(requestCode, resultCode, data);
	}
}
