// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// the handler of its main thread.
package com.openfeint.internal;

import android.os.Handler;

public class OpenFeintInternal {
	public static Handler mMainThreadHandler;
}
