package com.pelrevex.CcUtils;

/**
 * Per-reference sound state; soundID stays -1 until a SoundPool load sets it, and streamID is the
 * stream of the last play.
 */
class InternalSoundInfo {
	int ref;
	int soundID = -1;
	int streamID = 0;
	boolean paused = false;
	boolean repeating = false;
	float volume = 0.0f;	
}
