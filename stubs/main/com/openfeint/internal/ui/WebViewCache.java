// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// its web view cache, logged.
package com.openfeint.internal.ui;

import android.content.Context;
import android.util.Log;

public class WebViewCache {
	public static void initialize(Context context) {
		Log.i("OpenFeint", "WebViewCache initialize " + context.getPackageName());
	}
}
