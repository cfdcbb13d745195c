/*
 * Plays short effects through one shared SoundPool and background music through one MediaPlayer,
 * both reached through the static Instance. Effects are named by integer refs, each mapped to an
 * InternalSoundInfo that holds the pool's sound and stream IDs plus volume, pause and loop state.
 * createSound must run before the other effect calls, since it creates the pool and loads the
 * sample. Music goes setBGM then startBGM, and pause, stop and unload are guarded by
 * actuallyPlayingBGM. createSound, the playback methods and the music methods lock on Instance.
 */
package com.pelrevex.CcUtils;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.TreeMap;

class SoundManager {
	static public SoundManager Instance = new SoundManager();

	/**
	 * An unknown ref gets a new blank entry with soundID -1 rather than null, and each insert
	 * raises counter by one.
	 */
	public InternalSoundInfo getSound(Integer reference) {
		InternalSoundInfo info = null;
		if (!map.containsKey(reference)) {
			info = new InternalSoundInfo();
			info.ref = reference;

			map.put(reference, info);
			counter++;
		} else {
			info = map.get(reference);
		}

		return info;
	}

	/**
	 * Drops only the record; the pool sample stays loaded unless destroySound unloaded it.
	 */
	public void disposeSound(Integer reference) {
		if (map.containsKey(reference))
			map.remove(reference);
	}

	public TreeMap<Integer, InternalSoundInfo> map = new TreeMap<Integer, InternalSoundInfo>();
	/**
	 * Next ref that createSound hands out; the first two calls return 0 and then 1.
	 */
	public int counter = 0;

	boolean startedPlayingBGM = false;
	boolean terminating = false;
	long lastTimePlayedBGM = 0;
	/**
	 * True between startBGM and a pause, stop, unload or replacement, so start and pause are never
	 * repeated on the player.
	 */
	public boolean actuallyPlayingBGM = false;
	
	public SoundPool Pool = null;
	public MediaPlayer BGM = null;

	@Override
	public final void finalize() {
		Pool.release();
		Pool = null;
	}

	/**
	 * Creates the pool on first use and loads the asset into it, returning the new ref rather than
	 * the pool's sound ID.
	 */
	public int createSound(String fileName) {
		synchronized (Instance) {
			if (Pool == null) {
				Pool = new SoundPool(8/* Max streams */, AudioManager.STREAM_MUSIC /* Stream type */, 0/* Sample-rate converter quality */);
			}

			int soundNumber = counter;
			InternalSoundInfo info = getSound(soundNumber);
			CcUtils.Assert(info != null);

			AssetFileDescriptor afd = null;
			try {
				afd = CcUtils.context.getAssets().openFd(fileName);
			} catch (Exception e1) {
				if (e1.getMessage() != null) {					
					Log.d("CcUtils Assert", e1.getMessage());
				}
				CcUtils.Assert(false);
			}
			
			// The pool reads the file through the descriptor, which is closed once load returns.
			info.soundID = Pool.load(afd, 1);
			try { afd.close(); } catch (Exception e) {}
			
			if( !CcUtils.isReleaseBuild )
				Log.d("CcUtils createSound", "Created sound '" + fileName + "' with ID '" + info.soundID + "'");

			return soundNumber; 
		}
	}

	public void destroySound(int ref) {
		synchronized (Instance) {
			if (Pool != null) {
				InternalSoundInfo sound = getSound(ref);
				CcUtils.Assert(sound != null && sound.soundID != -1);
				Pool.unload(sound.soundID);
			}
		}
	}
	
	/**
	 * Clears paused so a later pauseSound pauses instead of resuming.
	 */
	public void stopSound(int ref) {
		synchronized (Instance) {
			if (Pool != null) {
				InternalSoundInfo sound = getSound(ref);
				CcUtils.Assert(sound != null && sound.soundID != -1);
				sound.paused = false;
				
				Pool.stop(sound.streamID);
			}
		}
	}

	/**
	 * Toggles the last stream: a first call pauses it and a second resumes it.
	 */
	public void pauseSound(int ref) {
		synchronized (Instance) {
			InternalSoundInfo sound = getSound(ref);
			CcUtils.Assert(sound != null && sound.soundID != -1);
			
			if (!terminating) {
				if (sound.paused) {
					Pool.resume(sound.streamID);
					sound.paused = false;
				} else {
					Pool.pause(sound.streamID);
					sound.paused = true;
				}
			}
		}
	}
	
	/**
	 * Returns the stored volume, before scaling by the device volume.
	 */
	public float getSoundVolume(int ref) {
		InternalSoundInfo sound = getSound(ref);
		CcUtils.Assert(sound != null && sound.soundID != -1);
		return sound.volume;
	}	

	public void setSoundVolume(int ref, float volume)
	{
		synchronized (Instance) {
			InternalSoundInfo sound = getSound(ref);
			CcUtils.Assert(sound != null && sound.soundID != -1);
			
			sound.volume = volume;
	
	        // The stored volume is scaled by the device music volume; 0.8 at level 5 of 15 gives
	        // about 0.27. playSound starts streams at the stored volume, unscaled.
	        float myRatio = (float)CcUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/CcUtils.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        volume *= myRatio;			
			Pool.setVolume(sound.streamID, volume, volume);
		}		
	}

	/**
	 * Each call starts a new stream and keeps only its ID, so stop, pause, volume and loop changes
	 * reach only the latest play.
	 */
	public void playSound(int ref) {
		synchronized (Instance) {
			InternalSoundInfo sound = getSound(ref);
			CcUtils.Assert(sound != null && sound.soundID != -1);
					
			if (!terminating) {
				sound.paused = false;
				// Plays at the stored volume with priority 1, looping while repeating, at normal rate.
				sound.streamID = Pool.play(sound.soundID, sound.volume, sound.volume, 1, sound.repeating ? -1 : 0, 1.0f);
			}
		}
	}

	/**
	 * Loops the current stream forever (-1) or ends it after this pass (0), and the stored flag
	 * applies to later plays.
	 */
	public void setRepeat(int ref, boolean value) {
		synchronized (Instance) {
			InternalSoundInfo sound = getSound(ref);
			CcUtils.Assert(sound != null && sound.soundID != -1);
			sound.repeating = value;
			Pool.setLoop(sound.streamID, value ? -1 : 0);
		}
	}

	public boolean getRepeat(int ref) {
		InternalSoundInfo sound = getSound(ref);
		CcUtils.Assert(sound != null && sound.soundID != -1);		
		return sound.repeating;
	}
	
	/**
	 * The new player is prepared but not started; if any step fails, BGM is left null, so later
	 * music calls do nothing.
	 */
	public void setBGM(String fileName) {
		synchronized (Instance) {
			// Nothing changes while terminating or while the user plays their own music. Otherwise
			// the old player is released first and no longer counts as playing.
			if (!terminating && !CcUtils.userIsPlayingMusic()) {
				if (BGM != null) {
					BGM.release();
					actuallyPlayingBGM = false;
				}
	
				BGM = new MediaPlayer();
	
				if( !CcUtils.isReleaseBuild )
					Log.d("CcUtils setBGM", "Attempting to load BGM '" + fileName + "'");

				AssetFileDescriptor afd = null;
				try {
					afd = CcUtils.context.getAssets().openFd(fileName);
					BGM.setAudioStreamType(AudioManager.STREAM_MUSIC);
					BGM.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					afd = null;
					BGM.prepare();
				} catch (Exception e) {
					try
					{
						if (afd != null)
							afd.close();
					}
					catch (Exception e2) {
					}
					
					if (BGM != null)
						BGM.release();
					BGM = null;
				}
			}
		}
	}
	
	public void setBGMVolume(float volume) {
		synchronized (Instance) {
			if (BGM != null) {
				try {
					// Exceptions from the player are ignored here.
					BGM.setVolume(volume, volume);
				} catch (Exception e) {}
			}
		}
	}
	
	public void startBGM() {
		synchronized (Instance) {
			if (BGM != null && !actuallyPlayingBGM) {
				actuallyPlayingBGM = true;
				BGM.start();
			}
		}
	}
	
	public void pauseBGM() {
		 synchronized (Instance) {
			 if (BGM != null && actuallyPlayingBGM) {
				 actuallyPlayingBGM = false;
				 BGM.pause();
			 }
		 }
	}

	public void stopBGM() {
		 synchronized (Instance) {
			 if (BGM != null && actuallyPlayingBGM) {
				 actuallyPlayingBGM = false;
				 BGM.stop();
			 }
		 }		
	}
	
	/**
	 * Stops the track if it is playing, then releases the player, so setBGM is needed before music
	 * can play again.
	 */
	public void unloadBGM() {
		 synchronized (Instance) {
			 if (BGM != null) {
				 if (actuallyPlayingBGM)
					 BGM.stop();
				 
				 actuallyPlayingBGM = false;
				 BGM.release();
				 BGM = null;
			 }
		 }		
	}
	
	/**
	 * A true result is cached: calls within 1000 ms return it without asking the player. After
	 * that the player is asked again, and once the track has ended both flags turn false. From
	 * then on each call asks again until playback starts.
	 */
	public boolean isBGMPlaying() {
		synchronized (Instance) {
			if (startedPlayingBGM) {
				if (System.currentTimeMillis() - lastTimePlayedBGM > 1000) {
					// Refresh the cached playing state at most once per second.
					startedPlayingBGM = actuallyPlayingBGM && (BGM != null && BGM.isPlaying());
					lastTimePlayedBGM = System.currentTimeMillis();
					
					if (actuallyPlayingBGM && BGM != null)
						actuallyPlayingBGM = BGM.isPlaying();
				}
				return startedPlayingBGM;
			}
	
			startedPlayingBGM = actuallyPlayingBGM && (BGM != null && BGM.isPlaying());
			
			if (startedPlayingBGM)
				lastTimePlayedBGM = System.currentTimeMillis();
			
			return startedPlayingBGM;
		}
	}
}
