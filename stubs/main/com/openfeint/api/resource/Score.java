// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// a score, submitted to a leaderboard kept in memory.
package com.openfeint.api.resource;

import android.util.Log;

import com.openfeint.api.Notification;

public class Score {
	public long score;
	public String displayText;
	
	public Score(long score, String displayText) {
		this.score = score;
		this.displayText = displayText;
	}
	
	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		final Long best = Leaderboard.bestScores.get(leaderboard.resourceID);
		final boolean newHighScore = best == null || score > best;
		
		if (newHighScore)
			Leaderboard.bestScores.put(leaderboard.resourceID, score);
		
		Log.i("OpenFeint", "score " + (displayText != null ? displayText : String.valueOf(score)) + " to " + leaderboard.resourceID);
		
		if (newHighScore)
			Notification.show("New high score: " + score);
		
		cb.onSuccess(newHighScore);
	}
	
	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
		public abstract void onFailure(String exceptionMessage);
	}
}
