/*
 * Wraps the OpenFeint SDK behind static calls. initOpenFeint starts a background thread whose task
 * builds the settings, installs the notification delegate, initializes the SDK and then sets the
 * shared inited flag under the activity monitor. The leaderboard, score and achievement methods
 * spin on that same monitor until inited is true, so they hold the calling thread until
 * initialization ends. The lifecycle hooks forward to the SDK only once inited is set.
 */
package com.pelrevex.CcUtils.OpenFeint;

import android.os.Handler;
import android.util.Log;

import com.pelrevex.CcUtils.CcUtils;
import com.openfeint.api.Notification;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;
import com.openfeint.internal.request.Client;
import com.openfeint.internal.ui.WebViewCache;

import java.util.HashMap;
import java.util.Map;

public class CcUtilsOpenFeint extends CcUtils {

	/**
	 * Written by the init task and read by the waiting methods inside synchronized(activity).
	 * onPause, onResume and onDestroy read it without taking the lock.
	 */
	public static boolean inited =  false;
	public static OpenFeintNotificationDelegate notificationDelegate = new OpenFeintNotificationDelegate();
	public static OpenFeintDelegate openFeintDelegate = new OpenFeintDelegate();
	public static Thread initThread = null;
	

	public static void onPause () {
	
		if (inited)
			OpenFeint.onPause();
	}

	public static void onResume () {

		if (inited)
			OpenFeint.onResume();
	}

	public static void onStop () {

		
	}

	public static void onDestroy () {
		
		if (inited)
			OpenFeint.onExit();
	}

	/**
	 * Unlike onDestroy, this calls onExit whatever inited holds, then clears the flag so that
	 * later waiting calls loop again until another init finishes.
	 */
	public static void shutdown () {

		OpenFeint.onExit();
		inited = false;
	}
	
	public static void init2 () {
		
		// A no-argument Handler binds to the calling thread's Looper, so init2 must run on the
		// thread that should receive the SDK's posted work.
		OpenFeintInternal.mMainThreadHandler = new Handler();
		Client.mMainThreadHandler = new Handler();
		WebViewCache.initialize(context);
	}

	// Initializes OpenFeint on a background thread
	public static void initOpenFeint (String OF_KEY, String OF_SECRET, String OF_ID) {

		final OpenFeintInitTask task = new OpenFeintInitTask();
		task.appKey = OF_KEY;
		task.appSecret = OF_SECRET;
		task.appID = OF_ID;
		
		initThread = new Thread(task);
		initThread.start();
	}
	
	static class OpenFeintInitTask implements Runnable {

		String appKey;
		String appSecret;
		String appID;
		
		public void run() {
			
			Map<String, Object> options = new HashMap<String, Object>();
			// This is the only extra option; it sets the cloud storage compression strategy to the
			// default.
			options.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");
			
			OpenFeintSettings settings = new OpenFeintSettings(CcUtilsOpenFeint.appName, appKey, appSecret, appID, options);

			// The delegate is set before initialize, so it is already in place for any
			// notification raised during initialization.
			Notification.setDelegate(notificationDelegate);
			OpenFeint.initialize(CcUtilsOpenFeint.context, settings, openFeintDelegate);
			
			// Taking the activity monitor pairs this write with the reads in the waiting loops.
			synchronized (activity) {
				
				inited = true;
			}
		}
	}

	static class OpenFeintDelegate extends com.openfeint.api.OpenFeintDelegate
	{
    
	}
	
	static class OpenFeintNotificationDelegate extends Notification.Delegate
	{
	    // Suppress OpenFeint's own notifications.
	    public boolean canShowNotification(Notification notification) {
	    	
	        // Returning false for every notification means the SDK's own pop-ups are never shown.
	        return false;
	    }
	}
	
	
	public static void displayLeaderboard (String ID) {
		
		// Wait until the init thread has finished
		while (true) {

			synchronized (activity) {
				
				if (inited)
					break;
			}
		}

		Dashboard.openLeaderboard(ID);
	}
	
	public static void submitScore (String ID, int score, String prefixText) {
	
		while (true) {

			synchronized (activity) {
				
				if (inited)
					break;
			}
		}

		// When prefixText is given, the display text is the prefix followed by the number, e.g.
		// "Best: " with 120 gives "Best: 120".
		Score s = new Score(score, null);

		if (prefixText != null)
			s.displayText = prefixText + score;

		Leaderboard l = new Leaderboard(ID);

		// Submission runs asynchronously, and its outcome only reaches the log.
		s.submitTo(l, new Score.SubmitToCB() {

			@Override
			public void onSuccess(boolean newHighScore) {
				
				Log.i("CcUtils OpenFeint", "Submitted score! (" + newHighScore + ")");
			}
			
			@Override
			public void onFailure(String exceptionMessage) {

				Log.e("CcUtils OpenFeint", "Unable to submit a score: " + exceptionMessage);
			}
		});
	}
	
	public static void displayAchievements () {
		
		while (true) {

			synchronized (activity) {
				
				if (inited)
					break;
			}
		}
		
		Dashboard.openAchievements();
	}
	
	public static void reportAchievementProgress (String ID, float progress) {

		while (true) {

			synchronized (activity) {
				
				if (inited)
					break;
			}
		}

		Achievement theAchievement = new Achievement(ID);
		
		// Returns early for an unlocked achievement or for any progress that would not raise the
		// current value. With percentComplete at 50, progress 40 or 50 returns here, while 60 is
		// sent.
		if (theAchievement.isUnlocked)
			return;

		if (theAchievement.percentComplete >= progress)
			return;

		theAchievement.updateProgression(progress, new Achievement.UpdateProgressionCB() {

			@Override
			public void onSuccess(boolean complete) {

				Log.i("CcUtils OpenFeint", "Successfully updated an achievement's progression!");
			}
			
			@Override
			public void onFailure(String exceptionMessage) {

				Log.e("CcUtils OpenFeint", "Failed to update an achievement's progression: " + exceptionMessage);
			}
		});
	}
}
