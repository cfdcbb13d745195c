/*
 * Checks Main's optional modules from the outside. It looks at what the Tapjoy and OpenFeint
 * classes log under their own tags, how Tapjoy points travel from a poll to the engine on a frame,
 * and where the in-app purchase key comes from. The log helper reads the same ShadowLog store as
 * Harness.engine, for any tag. MainWithoutTapjoyKey starts Main with no Tapjoy key, to show that
 * the module is then left out.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.openfeint.internal.OpenFeintInternal;
import com.openfeint.internal.request.Client;
import com.pelrevex.CcUtils.InAppPurchases.CcUtilsInAppPurchases;
import com.pelrevex.CcUtils.OpenFeint.CcUtilsOpenFeint;
import com.pelrevex.CcUtils.Tapjoy.CcUtilsTapjoyOffers;
import com.pelrevex.fling.Main;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Main's modules: Tapjoy, OpenFeint and in-app purchases, against their stand-ins. */
public class ModulesTest extends Harness {
	static List<String> log(String tag) {
		final List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	@Test
	public void tapjoyConnectsWithTheKeysAndShowsOffers() {
		launch();

		// The connect line gives only the byte lengths of the key and secret, not their contents.
		assertEquals(Arrays.asList("connect 36-byte key, 20-byte secret"), log("Tapjoy"));
		// Right after start-up the featured app may not be shown yet, while showing offers and the
		// featured app are each logged once.
		assertFalse(CcUtilsTapjoyOffers.mayShowTapjoyFeaturedApp());
		CcUtilsTapjoyOffers.showTapjoyOffers();
		CcUtilsTapjoyOffers.showTapjoyFeaturedApp();
		assertEquals(Arrays.asList("connect 36-byte key, 20-byte secret", "show offers", "show featured app"), log("Tapjoy"));
	}

	public static class MainWithoutTapjoyKey extends Main {
		@Override
		public byte[] getEncryptedData(EncryptionType type) {
			// Only the Tapjoy key is withheld; every other kind of data comes from Main as usual.
			return type == EncryptionType.TapjoyKey ? null : super.getEncryptedData(type);
		}
	}

	@Test
	public void tapjoyIsNotSetUpWithoutAKey() {
		Robolectric.buildActivity(MainWithoutTapjoyKey.class).setup();

		// With no key, nothing is logged under the Tapjoy tag and no GLES runnable is added at
		// all.
		assertEquals(Arrays.asList(), log("Tapjoy"));
		assertTrue(CcUtils.glesRunnables.isEmpty());
	}

	@Test
	public void tapjoyPointsAreHandedToTheEngineOnAFrameAndSpentOnce() {
		launch();
		final TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		tapjoy.awardTapPoints(25);

		idle(5000);  // the first poll comes within 2.5 s of the start: ignored
		assertEquals(0, CcUtilsTapjoyOffers.pendingTapjoyPoints);

		// Moving the last update 3 s into the past puts the next poll outside the 2.5 s window, so
		// the 25 points are taken.
		CcUtilsTapjoyOffers.lastTapjoyUpdate -= 3000;
		idle(5000);
		assertEquals(25, CcUtilsTapjoyOffers.pendingTapjoyPoints);

		clearEngine();
		// The first frame hands the points to the engine before drawing and spends them through
		// Tapjoy; the second frame finds nothing pending.
		CcUtils.glView.Renderer.onDrawFrame(null);
		CcUtils.glView.Renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("informTapjoyIncome 25", "drawFrame", "drawFrame"), engine());
		assertEquals(0, CcUtilsTapjoyOffers.pendingTapjoyPoints);
		assertEquals(Arrays.asList("spent 25, balance 0"), log("Tapjoy"));

		tapjoy.awardTapPoints(5);
		idle(5000);  // within 2.5 s of the last update: ignored
		assertEquals(0, CcUtilsTapjoyOffers.pendingTapjoyPoints);
	}

	@Test
	public void openFeintInitialisesOnItsThreadAndFollowsTheLifecycle() throws Exception {
		launch();
		// OpenFeint's handlers are already on the main looper after launch, before initOpenFeint
		// is called.
		assertSame(Looper.getMainLooper(), OpenFeintInternal.mMainThreadHandler.getLooper());
		assertNotNull(Client.mMainThreadHandler);
		// Before initOpenFeint, pause and resume log nothing for OpenFeint.
		controller.pause().resume();
		assertEquals(Arrays.asList("WebViewCache initialize com.pelrevex.fling"), log("OpenFeint"));

		// initOpenFeint does its work on initThread; joining the thread makes inited safe to read.
		CcUtilsOpenFeint.initOpenFeint("key", "secret", "42");
		CcUtilsOpenFeint.initThread.join();
		assertTrue(CcUtilsOpenFeint.inited);
		controller.pause().resume();
		// After shutdown, inited is false and a further pause logs nothing.
		CcUtilsOpenFeint.shutdown();
		controller.pause();

		assertEquals(Arrays.asList("WebViewCache initialize com.pelrevex.fling", "initialize Fling 42",
			"onPause", "onResume", "onExit"), log("OpenFeint"));
		assertFalse(CcUtilsOpenFeint.inited);
	}

	@Test
	public void openFeintScoresAndAchievements() throws Exception {
		launch();
		CcUtilsOpenFeint.initOpenFeint("key", "secret", "42");
		CcUtilsOpenFeint.initThread.join();
		ShadowLog.clear();

		// The first score carries its display prefix and reports true, while the lower second one
		// is still sent but reports false. Progress below what was already reported is not sent,
		// and 100 is sent only once.
		CcUtilsOpenFeint.submitScore("best", 120, "Best: ");
		CcUtilsOpenFeint.submitScore("best", 100, null);
		CcUtilsOpenFeint.reportAchievementProgress("first", 50.0f);
		CcUtilsOpenFeint.reportAchievementProgress("first", 40.0f);
		CcUtilsOpenFeint.reportAchievementProgress("first", 100.0f);
		CcUtilsOpenFeint.reportAchievementProgress("first", 100.0f);
		CcUtilsOpenFeint.displayLeaderboard("best");
		CcUtilsOpenFeint.displayAchievements();

		assertEquals(Arrays.asList("score Best: 120 to best", "score 100 to best", "achievement first 50.0",
			"achievement first 100.0", "dashboard leaderboard best best 120", "dashboard achievements {first=100.0}"),
			log("OpenFeint"));
		assertEquals(Arrays.asList("Submitted score! (true)", "Submitted score! (false)",
			"Successfully updated an achievement's progression!", "Successfully updated an achievement's progression!"),
			log("CcUtils OpenFeint"));
	}

	@Test
	public void inAppPurchasesTakeTheStoreKeyThroughDecryptData() {
		launch();
		CcUtils.BASE64_PUBLIC_KEY = null;

		// init2 takes the Base64 data from Main, passes it through decryptData and keeps the
		// result as BASE64_PUBLIC_KEY.
		CcUtilsInAppPurchases.init2(false);

		assertEquals(CcUtils.decryptData(main.getEncryptedData(EncryptionType.Base64)), CcUtils.BASE64_PUBLIC_KEY);
		assertEquals(392, CcUtils.BASE64_PUBLIC_KEY.length());
	}
}
