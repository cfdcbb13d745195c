// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// a notification, shown (logged) unless the delegate refuses it.
package com.openfeint.api;

import android.util.Log;

public class Notification {
	static Delegate delegate = null;
	
	public final String text;
	
	Notification(String text) {
		this.text = text;
	}
	
	public static void setDelegate(Delegate delegate) {
		Notification.delegate = delegate;
	}
	
	public static void show(String text) {
		final Notification notification = new Notification(text);
		
		if (delegate == null || delegate.canShowNotification(notification))
			Log.i("OpenFeint", "notification " + text);
	}
	
	public static class Delegate {
		public boolean canShowNotification(Notification notification) {
			return true;
		}
	}
}
