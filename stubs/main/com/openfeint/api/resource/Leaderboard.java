// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// a leaderboard, whose best scores are kept in memory.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Leaderboard {
	public static final Map<String, Long> bestScores = new HashMap<String, Long>();
	
	public final String resourceID;
	
	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}
}
