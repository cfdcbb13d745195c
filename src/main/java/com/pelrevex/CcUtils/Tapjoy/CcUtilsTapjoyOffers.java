/*
 * Connects to Tapjoy with a key and secret decrypted from the activity interface, then keeps the
 * app's point balance in step with the service. A task on the updater handler polls for points
 * every five seconds, and the handler callback stores the returned total in pendingTapjoyPoints. A
 * runnable registered for the GLES event hands that total to the native informTapjoyIncome, and on
 * success spends the same amount on Tapjoy and clears it. The featured-app callbacks set a flag
 * that callers read through mayShowTapjoyFeaturedApp.
 */
package com.pelrevex.CcUtils.Tapjoy;

import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.CcUtilsRunnableEvent;
import com.pelrevex.CcUtils.EncryptionType;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class CcUtilsTapjoyOffers extends CcUtils {
	
	/**
	 * Stays -1 until init2 runs. It is then set at init and at each accepted point update, and
	 * getUpdatePoints uses it to throttle.
	 */
	public static long lastTapjoyUpdate = -1;
	public static int pendingTapjoyPoints = 0;

	static boolean mayShowTapjoyFeaturedApp = false;
	static TapjoyHandler tapjoyHandler = null;
	
	public static void init2 () {
		
		// If either decrypted value is null, init2 returns before creating the handler or
		// scheduling any task, so no Tapjoy work runs.
		final String TAPJOY_KEY = decryptData(activityInterface.getEncryptedData(EncryptionType.TapjoyKey));
		
		if (TAPJOY_KEY == null)
			return;
		
		final String TAPJOY_SECRET = decryptData(activityInterface.getEncryptedData(EncryptionType.TapjoySecret));
		
		if (TAPJOY_SECRET == null)
			return;
		
		tapjoyHandler = new TapjoyHandler();
		TapjoyConnect.requestTapjoyConnect(context, TAPJOY_KEY, TAPJOY_SECRET);
		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(tapjoyHandler);

		// Stamping the time here makes getUpdatePoints drop any total that arrives within the
		// first 2.5 seconds.
		lastTapjoyUpdate = System.currentTimeMillis();
		
		updater.postDelayed(new TapjoyCheckTask(), 5000L);
		addRunnable(CcUtilsRunnableEvent.GLES, new TapjoyInformUpdateTask());
	}

	public static void onPause () {}
	public static void onResume () {}
	public static void onStop () {}
	public static void onDestroy () {}

	public static boolean mayShowTapjoyFeaturedApp () {
		
		synchronized (context) {

			return mayShowTapjoyFeaturedApp;
		}
	}

	public static void showTapjoyFeaturedApp () {
		
		TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
	}
	
	public static void showTapjoyOffers () {

		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}
	
	public static native boolean informTapjoyIncome (int qty);

	
	static class TapjoyHandler implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyFeaturedAppNotifier {

		@Override
		public void getUpdatePoints (String currencyName, int pointTotal) {
			
			// A total arriving within 2500 ms of the last accepted one is dropped. With init at
			// t=0, a callback at t=2000 is ignored, while one at t=5000 is stored. The stored
			// value replaces the pending one rather than adding to it.
			if (System.currentTimeMillis() - lastTapjoyUpdate > 2500) {

				synchronized (activity) {
					
					pendingTapjoyPoints = pointTotal;
					
					lastTapjoyUpdate = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void getUpdatePointsFailed (String error) {}

		@Override
		public void getSpendPointsResponse (String currency, int pointTotal) {}

		@Override
		public void getSpendPointsResponseFailed (String error) {}

		@Override
		public void getFeaturedAppResponse (TapjoyFeaturedAppObject featuredAppObject) {
			
			synchronized (activity) {

				mayShowTapjoyFeaturedApp = true;
			}
		}

		@Override
		public void getFeaturedAppResponseFailed (String error) {
			
			synchronized (activity) {

				mayShowTapjoyFeaturedApp = false;
			}
		}
	}
	
	
	static class TapjoyCheckTask implements Runnable {
		
		@Override
		public void run () {
			
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(tapjoyHandler);
			
			// Removing first keeps at most one queued copy of this task before it is posted again
			// five seconds ahead.
			updater.removeCallbacks(this);
			updater.postDelayed(this, 5000L);
		}
	}
	
	static class TapjoyInformUpdateTask implements Runnable {
		
		@Override
		public void run () {
			
			// The same monitor as getUpdatePoints, so a new total can't come in between crediting
			// and clearing.
			synchronized (activity) {
			
				if (pendingTapjoyPoints != 0) {
					
					// When this returns false, the total stays pending and is offered again on the
					// next GLES run.
					boolean pointsDistributed = informTapjoyIncome(pendingTapjoyPoints);
				
					if (pointsDistributed) {
						
						// The amount spent equals the amount just credited, so the service's
						// balance drops by exactly what the app took.
						TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pendingTapjoyPoints, tapjoyHandler);
						pendingTapjoyPoints = 0;
					}
				}
			}
		}
	}
}
