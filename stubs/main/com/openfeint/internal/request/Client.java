// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// the handler of its main thread.
package com.openfeint.internal.request;

import android.os.Handler;

public class Client {
	public static Handler mMainThreadHandler;
}
