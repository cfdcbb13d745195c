// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// the dashboard, which logs what it would show from the scores and progress in memory.
package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;

public class Dashboard {
	public static void openLeaderboard(String resourceID) {
		Log.i("OpenFeint", "dashboard leaderboard " + resourceID + " best " + Leaderboard.bestScores.get(resourceID));
	}
	
	public static void openAchievements() {
		Log.i("OpenFeint", "dashboard achievements " + Achievement.progress);
	}
}
