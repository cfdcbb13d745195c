package com.pelrevex.CcUtils;

/**
 * Per-reference sound state; soundID stays -1 until a SoundPool load sets it.
 */
class InternalSoundInfo {
	int ref;
	int soundID = -1;
	boolean paused = false;
	boolean repeating = false;
	float volume = 0.0f;	
}
