// Stand-in for the Tapjoy SDK's TapjoyConnect (an offer wall; no registry serves the SDK here).
// It keeps the user's points balance in memory: 0 until a test awards points.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	static TapjoyConnect instance = null;
	
	final String appID;
	int balance = 0;
	
	TapjoyConnect(String appID) {
		this.appID = appID;
	}
	
	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		Log.i("Tapjoy", "connect " + appID.length() + "-byte key, " + secretKey.length() + "-byte secret");
		instance = new TapjoyConnect(appID);
	}
	
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}
	
	/**
	 * There is no offer server here, so no featured app is ever found.
	 */
	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
		notifier.getFeaturedAppResponseFailed("no featured app");
	}
	
	public void showFeaturedAppFullScreenAd() {
		Log.i("Tapjoy", "show featured app");
	}
	
	public void showOffers() {
		Log.i("Tapjoy", "show offers");
	}
	
	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", balance);
	}
	
	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > balance) {
			notifier.getSpendPointsResponseFailed("balance too low");
			return;
		}
		
		balance -= amount;
		Log.i("Tapjoy", "spent " + amount + ", balance " + balance);
		notifier.getSpendPointsResponse("points", balance);
	}
	
	/**
	 * Only a test's own call awards points.
	 */
	public void awardTapPoints(int amount) {
		balance += amount;
	}
}
