// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// initialisation and lifecycle, logged.
package com.openfeint.api;

import android.content.Context;
import android.util.Log;

public class OpenFeint {
	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		Log.i("OpenFeint", "initialize " + settings.name + " " + settings.id);
	}
	
	public static void onPause() {
		Log.i("OpenFeint", "onPause");
	}
	
	public static void onResume() {
		Log.i("OpenFeint", "onResume");
	}
	
	public static void onExit() {
		Log.i("OpenFeint", "onExit");
	}
}
