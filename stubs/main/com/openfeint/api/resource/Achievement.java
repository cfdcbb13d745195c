// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// an achievement, whose progress is kept in memory.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Achievement {
	public static final Map<String, Float> progress = new HashMap<String, Float>();
	
	public final String resourceID;
	public float percentComplete;
	public boolean isUnlocked;
	
	public Achievement(String resourceID) {
		this.resourceID = resourceID;
		final Float stored = progress.get(resourceID);
		percentComplete = stored != null ? stored : 0.0f;
		isUnlocked = percentComplete >= 100.0f;
	}
	
	public void updateProgression(float percentComplete, UpdateProgressionCB cb) {
		this.percentComplete = percentComplete;
		isUnlocked = percentComplete >= 100.0f;
		progress.put(resourceID, percentComplete);
		Log.i("OpenFeint", "achievement " + resourceID + " " + percentComplete);
		cb.onSuccess(isUnlocked);
	}
	
	public abstract static class UpdateProgressionCB {
		public abstract void onSuccess(boolean complete);
		public abstract void onFailure(String exceptionMessage);
	}
}
