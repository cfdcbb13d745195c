/*
 * Drives CcUtils' static entry points and SoundManager.Instance the way the engine does, after
 * Harness.launch has started Main. Each test checks both the Android views or sounds that result
 * and the lines logged under the Engine tag. Text field and busy indicator calls only queue work,
 * so the tests idle the main looper before they look at views. Every test begins from the statics
 * that Harness resets, which is why text field ids and sound ids both count from 0. Sound stream
 * calls are recorded through the StreamCalls shadow, which only the sound test installs.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The calls that the engine makes into CcUtils and SoundManager, with Main running. */
public class EngineCallsTest extends Harness {
	@Test
	public void textFieldsAreAddedSetAndDisposed() {
		launch();
		// Ids come from TextFieldManager's counter, which Harness resets to 0, so the first two
		// fields get 0 and 1.
		assertEquals(0, CcUtils.addTextField(10, 20, 100, 30, "", 20));
		assertEquals(1, CcUtils.addTextField(10, 80, 100, 30, "nofont", 20));
		// addTextField only queues the work; nothing is attached to topView until the main looper
		// runs.
		idle(1000);

		final CustomTextField field = TextFieldManager.Instance.getTextField(0).field;
		assertSame(CcUtils.topView, field.getParent());
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)field.getLayoutParams();
		// The margins and size are in screen pixels on the 640x960 screen, not the game units
		// passed to addTextField, so they differ from the arguments.
		assertEquals(Arrays.asList(12, 32, 208, 84), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals(36.0f, field.getTextSize(), 0.0f);
		assertEquals(0xFFFFFFFF, field.getCurrentTextColor());
		assertEquals(0x00000000, ((ColorDrawable)field.getBackground()).getColor());
		// Field 1 named a font with no asset behind it and still ends up with the same typeface as
		// field 0, which named none.
		assertEquals(field.getTypeface(), TextFieldManager.Instance.getTextField(1).field.getTypeface());

		// Each of these calls queues one operation for the fields; the single idle below carries
		// them all out.
		CcUtils.setTextFieldText(0, "Bob", false);
		CcUtils.setTextFieldPassword(0, true);
		CcUtils.setTextFieldVisibility(0, false);
		CcUtils.setTextFieldText(1, "Name", true);
		CcUtils.disposeTextField(1);
		idle(500);

		assertEquals("Bob", field.getText().toString());
		assertEquals("Bob", CcUtils.getTextFieldText(0));
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(View.INVISIBLE, field.getVisibility());
		// Field 0 sits at index 1 because topView's child 0 is the GL view, and once field 1 is
		// removed only those two children remain.
		assertEquals(1, CcUtils.topView.indexOfChild(field));
		assertEquals(2, CcUtils.topView.getChildCount());
		assertFalse(TextFieldManager.Instance.map.containsKey(1));
	}

	@Test
	public void aPlaceholderShowsInItsColour() {
		launch();
		CcUtils.addTextField(10, 20, 100, 30, "", 20);
		// With true as the last argument the text is a placeholder: it shows on the field in its
		// own colour, but getTextFieldText still reports the field as empty.
		CcUtils.setTextFieldText(0, "Name", true);
		idle(1000);

		final CustomTextField field = TextFieldManager.Instance.getTextField(0).field;
		assertEquals("Name", field.getText().toString());
		assertEquals(0xFF888888, field.getCurrentTextColor());
		assertEquals("", CcUtils.getTextFieldText(0));
	}

	@Test
	public void typingInformsTheEngineOnceOnDoneOrFocusLoss() {
		launch();
		CcUtils.addTextField(10, 20, 100, 30, "", 20);
		CcUtils.setTextFieldText(0, "set by code", false);
		idle(1000);
		final CustomTextField field = TextFieldManager.Instance.getTextField(0).field;
		clearEngine();

		// The field holds only text set by code, so Done has no user edit to report and the engine
		// hears nothing.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList(), engine());

		// setText from the test goes through CustomTextWatcher as a user edit; Done reports it
		// once, and the focus loss that follows has nothing new to report.
		field.setText("typed");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		field.requestFocus();
		field.clearFocus();
		assertEquals("typed", CcUtils.getTextFieldText(0));
		assertEquals(Arrays.asList("informTextChange 0"), engine());

		// A touch on the GL view takes focus from the field, reporting the pending edit before the
		// touch itself reaches the engine at half its pixel coordinates (600, 900 becomes 300,
		// 450).
		field.requestFocus();
		field.setText("again");
		touch(CcUtils.glView, MotionEvent.ACTION_DOWN, 600, 900);
		assertFalse(field.hasFocus);
		assertEquals(Arrays.asList("informTextChange 0", "informTextChange 0", "onInput 0 300 450"), engine());
	}

	@Test
	public void resourcesAreStreamedInChunksThenNull() {
		launch();
		clearEngine();

		// level.fng is 5000 bytes, so it comes as 4096 bytes (the loader's chunk size), then 904,
		// then null once the stream is spent. font.ttf fits in one 32-byte chunk, and a missing
		// asset gives null at once because it cannot be opened.
		CcUtils.openResource("level.fng");
		CcUtils.openResource("font.ttf");
		CcUtils.openResource("missing.png");

		assertEquals(Arrays.asList("getFileData 4096", "getFileData 904", "getFileData null",
			"getFileData 32", "getFileData null", "getFileData null"), engine());
	}

	@Test
	public void descriptorsAndExistenceOfResources() {
		launch();
		clearEngine();

		// Descriptors are logged as fd, then a number and the length, or as null 0 0 where none
		// can be opened; level.fng reports the same 5000 bytes that streaming read in two chunks.
		CcUtils.openResourceDesc("level.fnl");
		CcUtils.openResourceDesc("level.fng");
		CcUtils.openSoundResourceDesc("click.ogg");
		CcUtils.openSoundResourceDesc("missing.ogg");

		final List<String> lines = engine();
		assertEquals("getFileDescriptor null 0 0", lines.get(0));
		// The check accepts any positive descriptor number, while the length must match exactly.
		assertTrue(lines.get(1), lines.get(1).matches("getFileDescriptor fd [1-9][0-9]* 5000"));
		assertTrue(lines.get(2), lines.get(2).matches("getSoundFileDescriptor fd [1-9][0-9]* 53"));
		assertEquals("getSoundFileDescriptor null 0 0", lines.get(3));

		// resourceFileExists agrees with streaming for level.fng and font.ttf, and with the failed
		// descriptor for level.fnl.
		assertTrue(CcUtils.resourceFileExists("level.fng"));
		assertTrue(CcUtils.resourceFileExists("font.ttf"));
		assertFalse(CcUtils.resourceFileExists("level.fnl"));
		assertFalse(CcUtils.resourceFileExists("missing.ttf"));
	}

	/** Records the stream that each call on a playing sound is given. */
	@Implements(SoundPool.class)
	public static class StreamCalls extends ShadowSoundPool {
		/**
		 * Static, so the calls of every SoundPool shadow land in one list; nothing clears it
		 * between tests, so the test clears it before the calls it checks.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void pause(int streamID) { calls.add("pause " + streamID); }

		@Implementation
		protected void resume(int streamID) { calls.add("resume " + streamID); }

		@Implementation
		protected void stop(int streamID) { calls.add("stop " + streamID); }

		@Implementation
		protected void setVolume(int streamID, float left, float right) { calls.add("setVolume " + streamID); }

		/**
		 * loop is recorded as given, so setRepeat(false) shows up as 0.
		 */
		@Implementation
		protected void setLoop(int streamID, int loop) { calls.add("setLoop " + streamID + " " + loop); }
	}

	@Test
	@Config(shadows = StreamCalls.class)
	public void soundsArePlayedPausedStoppedAndDestroyed() {
		launch();
		final SoundManager sounds = SoundManager.Instance;
		// Sound ids are indices handed out from 0, and creating the same file twice still gives a
		// new index.
		assertEquals(0, sounds.createSound("click.ogg"));
		assertEquals(1, sounds.createSound("click.ogg"));
		assertNotEquals(-1, sounds.getSound(1).soundID);

		sounds.setSoundVolume(1, 0.5f);
		sounds.setRepeat(1, true);
		// Volume and repeat set before play reach the playback: 0.5 on the left channel and loop
		// -1, SoundPool's value for endless repeat.
		sounds.playSound(1);
		final List<?> played = ReflectionHelpers.getField(shadowOf(sounds.Pool), "playedSounds");
		final ShadowSoundPool.Playback playback = (ShadowSoundPool.Playback)played.get(0);
		assertEquals(sounds.getSound(1).soundID, playback.soundId);
		assertEquals(0.5f, playback.leftVolume, 0.0f);
		assertEquals(-1, playback.loop);
		assertEquals(0.5f, sounds.getSoundVolume(1), 0.0f);
		assertTrue(sounds.getRepeat(1));

		// The calls below go to stream 1. pauseSound toggles, so three calls give pause, resume,
		// pause, and stopSound also clears the paused flag.
		StreamCalls.calls.clear();
		sounds.pauseSound(1);
		assertTrue(sounds.getSound(1).paused);
		sounds.pauseSound(1);
		assertFalse(sounds.getSound(1).paused);
		sounds.pauseSound(1);
		sounds.setSoundVolume(1, 0.25f);
		sounds.setRepeat(1, false);
		sounds.stopSound(1);
		assertFalse(sounds.getSound(1).paused);
		assertEquals(Arrays.asList("pause 1", "resume 1", "pause 1", "setVolume 1", "setLoop 1 0", "stop 1"), StreamCalls.calls);
		sounds.destroySound(1);
	}

	@Test
	public void backgroundMusicIsSetStartedPausedStoppedAndUnloaded() {
		// Every data source is reported as 60000 ms long with no prepare delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		launch();
		final SoundManager sounds = SoundManager.Instance;
		// A missing asset leaves BGM null, and startBGM with no BGM leaves nothing playing rather
		// than failing.
		sounds.setBGM("missing.ogg");
		assertNull(sounds.BGM);
		sounds.startBGM();
		assertFalse(sounds.isBGMPlaying());

		sounds.setBGM("music.ogg");
		sounds.setBGMVolume(0.5f);
		sounds.startBGM();
		assertTrue(sounds.BGM.isPlaying());
		assertTrue(sounds.isBGMPlaying());

		// Setting the same file again while it plays leaves it playing after startBGM.
		sounds.setBGM("music.ogg");
		sounds.startBGM();
		assertTrue(sounds.BGM.isPlaying());

		sounds.pauseBGM();
		assertFalse(sounds.BGM.isPlaying());
		sounds.startBGM();
		// stopBGM clears actuallyPlayingBGM, and unloadBGM then drops the player.
		sounds.stopBGM();
		assertFalse(sounds.actuallyPlayingBGM);
		sounds.unloadBGM();
		assertNull(sounds.BGM);

	}

	@Test
	public void musicIsLeftAloneWhileTheUserPlaysTheirs() {
		// With other music reported as active, setBGM does not create a player at all.
		final AudioManager audio = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		launch();

		SoundManager.Instance.setBGM("music.ogg");

		assertNull(SoundManager.Instance.BGM);
	}

	@Test
	public void pasteboardAndBusyIndicator() {
		launch();
		// An absent key reads back as this fixed value; once 30 is stored under the key, 30 is
		// what is read.
		assertEquals(0xBAADF00D, CcUtils.readIntFromPasteboard("coins"));
		CcUtils.addIntToPasteboard("coins", 30);
		assertEquals(30, CcUtils.readIntFromPasteboard("coins"));

		final ViewGroup content = main.findViewById(android.R.id.content);
		// Coordinates are game units doubled to pixels on this screen, so 10, 20 becomes margins
		// 20, 40, and the indicator's layout is added as content's second child, after the one
		// holding topView.
		CcUtils.showBusyIndicator(10, 20);
		idle(10);
		final ViewGroup layout = (ViewGroup)content.getChildAt(1);
		final ProgressBar bar = (ProgressBar)layout.getChildAt(0);
		assertTrue(bar.isIndeterminate());
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bar.getLayoutParams();
		assertEquals(Arrays.asList(20, 40), Arrays.asList(params.leftMargin, params.topMargin));

		// Hiding removes the whole layout, not just the bar, so content is back to its single
		// child.
		CcUtils.hideBusyIndicator();
		idle(10);
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void deviceAndScreenInfo() {
		// deviceID returns the secure ANDROID_ID value put here, read after READ_PHONE_STATE has
		// been granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		launch();

		assertEquals("a1b2c3", CcUtils.deviceID());
		assertEquals(Build.VERSION.RELEASE, CcUtils.systemVersion());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, CcUtils.deviceModel());
		assertEquals("en", CcUtils.deviceLanguage());
		// The qualifiers on Harness give 320x480 dp at xhdpi, which is 640x960 pixels with a
		// density of 2, and both screen factors come out as 2.
		assertEquals(Arrays.asList(640.0f, 960.0f, 2.0f, 2.0f, 2.0f), Arrays.asList(CcUtils.screenSizeX(),
			CcUtils.screenSizeY(), CcUtils.screenFactorX(), CcUtils.screenFactorY(), CcUtils.screenDensity()));
		assertEquals(main.getFilesDir().getAbsolutePath(), CcUtils.internalPath());
		// The external data path ends in the app package's files folder and is a directory by the
		// time it is returned.
		assertTrue(CcUtils.externalDataPath().endsWith("/Android/data/com.pelrevex.fling/files/"));
		assertTrue(new File(CcUtils.externalDataPath()).isDirectory());
	}

	@Test
	public void browserAndAppSwitch() {
		launch();

		// launchBrowser starts a VIEW intent for the address and leaves Main running, while
		// goToAppAndQuit starts the given package's .Main activity and finishes Main.
		CcUtils.launchBrowser("https://example.com/fling");
		final Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/fling", browser.getDataString());
		assertFalse(main.isFinishing());

		CcUtils.goToAppAndQuit("com.example.game");
		final Intent app = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.game/.Main", app.getComponent().flattenToShortString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pauseStatesAreQueuedInOrder() {
		launch();
		// The queue keeps every change in order, getAppPauseState reflects only the latest, and
		// reading an item removes it, so the count goes from 2 to 0.
		CcUtils.setAppPauseState(true);
		CcUtils.setAppPauseState(false);

		assertFalse(CcUtils.getAppPauseState());
		assertEquals(2, CcUtils.getPauseStateQueueCount());
		assertTrue(CcUtils.getPauseStateQueueItem());
		assertFalse(CcUtils.getPauseStateQueueItem());
		assertEquals(0, CcUtils.getPauseStateQueueCount());
	}

	@Test
	public void assertAsksTheEngineToCrashInDebugBuildsOnly() {
		launch();
		clearEngine();

		// Right after launch a failing Assert logs nothing; once isReleaseBuild is false, a
		// passing Assert still logs nothing and a failing one logs triggerCrash.
		CcUtils.Assert(false);
		assertEquals(Arrays.asList(), engine());

		CcUtils.isReleaseBuild = false;
		CcUtils.Assert(true);
		CcUtils.Assert(false);
		assertEquals(Arrays.asList("triggerCrash"), engine());
	}
}
