/*
 * Bridges an Android activity to a native engine loaded as the "CcUtils" library. Static fields
 * hold the context, system services, views and queues that Android callbacks and the native side
 * share. init stores the activity, takes a wake lock, copies files out if the last run did not
 * reach onDestroy, loads the library, and polls preInitDone before starting the game through
 * StartGameTask or OverlayActivity. Text field operations, menu clicks, pause states and busy
 * indicator changes are queued and applied on the handler's thread, mostly by UpdateTask every 500
 * ms. onDrawFrame runs GL runnables and replays queued touches around each native frame, and init
 * must run before most other methods because they read the fields it sets.
 */
package com.pelrevex.CcUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

public class CcUtils {
	/**
	 * Built by createQuitAlert in the GL-mode init; onBackPressed shows it and onResume dismisses
	 * it.
	 */
	static AlertDialog quitAlert = null;		
	/**
	 * Starts with an empty file name, so its constructor reads nothing; haveAppOnDevice may
	 * replace it with a map loaded from another package's files directory.
	 */
	static PasteboardMap pasteboardMap = new PasteboardMap("");
	/**
	 * Reused and overwritten by javaMemoryUsage on each call.
	 */
	static Debug.MemoryInfo meminfo = new Debug.MemoryInfo();
	/**
	 * Touches waiting to be replayed after a frame; onDrawFrame walks and clears this list while
	 * holding renderUpdateTask's lock.
	 */
	public static final ArrayList<PendingInputOp> pendingInputOps = new ArrayList<PendingInputOp>();
	static public String BASE64_PUBLIC_KEY = null;	
	/**
	 * When true, Assert returns at once and the debug-only log lines are skipped.
	 */
	protected static boolean isReleaseBuild = false;
	static KeyguardManager keyguardManager = null;
	static InputMethodManager inputMethodManager = null;
	static TelephonyManager telephonyManager = null;
	static AudioManager audioManager = null;
	static PowerManager powerManager = null;
	static ConnectivityManager connectivityManager;
	/**
	 * FIFO of every value passed to setAppPauseState, drained one item at a time by
	 * getPauseStateQueueItem; guarded by updater's lock.
	 */
	private static ArrayList<Boolean> queuedPauseStates = new ArrayList<Boolean>();
	/**
	 * Sampled once in init from AudioManager.isMusicActive and not refreshed afterwards.
	 */
	private static boolean userIsPlayingMusic = false;
	private static String internalPath = null;
	/**
	 * Set from display metrics in init, then overwritten by UpdateTask with topView's measured
	 * size whenever they differ; screenFactorX and screenFactorY divide it.
	 */
	protected static Point screenSize = null;
	public static float density = 1.0f;
	/**
	 * Every periodic task is posted to this handler, and it is also the lock object for pause
	 * state and onBackPressed.
	 */
	protected static Handler updater = null;
	/**
	 * Set by appShouldTerminate; when true, onStop finishes the activity. Guarded by activity's
	 * lock.
	 */
	private static boolean mayTerminate = false;	
	public static Context context = null;
	public static Activity activity = null;	
	public static RelativeLayout topView = null;
	static PowerManager.WakeLock sleepLock = null;
	public static CcUtilsActivityInterface activityInterface = null;
	public static String appName = null;
	public static CcUtilsView glView = null;
	public static boolean startingUp = true;
	public static boolean awaitingCompleteFrame = false;
	/**
	 * True while onDrawFrame runs GL runnables and drawFrame; written under renderUpdateTask's
	 * lock.
	 */
	static boolean isDrawingFrame = false;
	/**
	 * Each entry runs on every frame, in insertion order, while onDrawFrame holds this list's
	 * lock.
	 */
	static final ArrayList<Runnable> glesRunnables = new ArrayList<Runnable>();
	public static final RenderUpdateTask renderUpdateTask = new RenderUpdateTask();
	
	/**
	 * When set and no hardware keyboard is present, processTextViewOps shows the soft keyboard for
	 * the focused field once and clears this flag.
	 */
	static boolean awaitingForKeyboardDisplay = false;
	static boolean hasHardwareKeyboard = false;
	/**
	 * Text field changes waiting for processTextViewOps to apply them to views; producers add
	 * under context's lock.
	 */
	public static final ArrayList<TextViewOperation> queuedTextViewOps = new ArrayList<TextViewOperation>();
	public static boolean appPausedState = false;
	/**
	 * True between onPause and onResume; while it is set, onDrawFrame keeps queued touches instead
	 * of replaying them.
	 */
	protected static boolean inBackground = false;	
	/**
	 * Added, unscaled, to the scaled top position of each new text field in addTextField.
	 */
	public static int extraTopMargin = 0;		
	/**
	 * Package name to a context of another installed app, filled by haveAppOnDevice; copyStateFile
	 * requires exactly one entry.
	 */
	final static TreeMap<String, Context> appsOnDevice = new TreeMap<String, Context>();
	/**
	 * Records whether onPause released sleepLock, so release and acquire stay paired across
	 * repeated lifecycle calls.
	 */
	static boolean lockReleased = false;
	
	static long sleepTime = -1;
	/**
	 * Results of the most recent hasNetworkConnection call.
	 */
	static boolean hasWifiConnection = false, hasDataPacketsEnabled = false;
	/**
	 * Set by onBackPressed when the game handles back; UpdateTask consumes it under context's lock
	 * and calls onBackButtonPressed.
	 */
	private static boolean hasPendingBackButton = false;
	static String externalPath = null;
	
	
	/**
	 * Resets both flags, then sets them from each connected network whose type name is WIFI or
	 * MOBILE; other types are ignored. A connected wifi plus a disconnected mobile network returns
	 * true with only hasWifiConnection set.
	 */
	protected static boolean hasNetworkConnection() {
    	hasDataPacketsEnabled = hasWifiConnection = false;
    	
    	NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
    	
    	for (int i = 0; i < networks.length; i ++) {
    		if (networks[i].isConnected()) {
    			if (networks[i].getTypeName().equalsIgnoreCase("WIFI"))
    				hasWifiConnection = true;
    			else
    			if (networks[i].getTypeName().equalsIgnoreCase("MOBILE"))
    				hasDataPacketsEnabled = true;
    		}
    	}
    	
    	return hasWifiConnection || hasDataPacketsEnabled;
    }
	
	/**
	 * Named int values in a sorted map, loaded from pasteboard.dat under a given directory. File
	 * layout: an int count, then count pairs of modified-UTF strings, the key followed by the
	 * value as decimal text.
	 */
	public static final class PasteboardMap {
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		String fileName = new String();
		
		PasteboardMap(String fileName) {
			this.fileName = fileName;
			
			if (fileName.length() == 0)
				return;
			
			String inFileName = fileName + "/pasteboard.dat";
			
			File f = new File(inFileName);
			
			// Any failure, such as a missing file, short data or a non-numeric value, is
			// swallowed, keeping whatever entries were read before it.
			try (FileInputStream in = new FileInputStream(f)) {
	            DataInputStream reader = new DataInputStream(in);
	            
	            int count = reader.readInt();		            
	            
	            for (int i = 0; i < count; i++) {
	            	String key = reader.readUTF();
	            	String value = reader.readUTF();
	            	
	            	map.put(key,Integer.parseInt(value));
	            }			    
	        } catch (Exception e) {}
		}
		
		@SuppressLint("WorldReadableFiles")
		@SuppressWarnings("deprecation")
		void onDestroy() {
			// Writes only when this map was built with an empty file name, that is the default
			// map; a map loaded from another app's directory is not written here.
			if (fileName.length() != 0)
				return;
					
			String outFileName = "pasteboard.dat";
			
			// The file goes into this app's own files directory through openFileOutput, in the
			// same format the constructor reads.
			try (FileOutputStream out = context.openFileOutput(outFileName, Context.MODE_WORLD_READABLE)) {
				DataOutputStream writer = new DataOutputStream(out);
				writer.writeInt(map.size());
					
				// keySet and values both iterate in sorted-key order, so keys[i] and values[i]
				// belong to the same entry.
				Object[] keys = map.keySet().toArray();
				Object[] values = map.values().toArray();
				int len = map.size();
					
				for (int i = 0; i < len; i++) {
					writer.writeUTF((String)keys[i]);
					writer.writeUTF(((Integer)(values[i])).toString());
				}
					
				writer.close();
			} catch (Exception e) {
				// On any write failure the partly written file is deleted, so a later read does
				// not meet a truncated list.
				context.deleteFile(outFileName);
			}
		}
	}
		
	/**
	 * Polled by the startup runnable in init until it returns true.
	 */
	public native static boolean preInitDone();
	
	/**
	 * GL mode: the activity shows topView holding glView, and the game starts without
	 * OverlayActivity. The engine reloads its textures in onGLSurfaceCreated.
	 */
	public static void init(Activity a, RenderingBehaviour behaviour, Handler handler, final boolean _isReleaseBuild)
	{
		// The activity must implement CcUtilsActivityInterface, or this cast throws.
		activityInterface = (CcUtilsActivityInterface)a;
		appName = activityInterface.getAppName();
		glView = new CcUtilsView(a);
		// Runs after glView exists, so the startup runnable posted inside sees a non-null glView
		// and starts StartGameTask instead of OverlayActivity.
		init(a, handler, _isReleaseBuild);
		
		topView = new RelativeLayout(a);
		topView.setFocusable(true);
		topView.setFocusableInTouchMode(true);
		topView.addView(glView);
		a.setContentView(topView);
		// Called after the shared init, which loads the native library that gameName in the alert
		// text needs.
		createQuitAlert(a);
		// Starts the RenderUpdateTask chain, which then reposts itself every 500 ms.
		updater.post(renderUpdateTask);
	}
	
	/**
	 * Creates a Handler on the calling thread's looper; without a GL view set up, startup goes to
	 * OverlayActivity.
	 */
	public static void init(Context c, final boolean _isReleaseBuild)
	{
		init(c, new Handler(), _isReleaseBuild);
	}
	
	static void init(Context c, Handler handler, final boolean _isReleaseBuild)
	{
		isReleaseBuild = _isReleaseBuild;
		Log.i( "CcUtils init", "Starting with " + (isReleaseBuild ? "RELEASE_BUILD" : "DEBUG") );
		Log.i( "CcUtils init", "Device Manufacturer: " + Build.MANUFACTURER + " Model: " + Build.MODEL );
		context = c;
		// The context must be an Activity; the cast throws otherwise.
		activity = (Activity)c;	
		
		 // Debug builds log the Base64 of a SHA digest for each signing certificate; lookup
		 // failures are ignored.
		 if (!isReleaseBuild)		 
	        try {
	            PackageInfo info = activity.getPackageManager().getPackageInfo(
	                    activity.getPackageName(), PackageManager.GET_SIGNATURES);
	            for (Signature signature : info.signatures) {
	                MessageDigest md = MessageDigest.getInstance("SHA");
	                md.update(signature.toByteArray());
	                Log.d("CcUtils init", "Our Keyhash is: " +
	                      Base64.encodeToString(md.digest(), Base64.DEFAULT));
	                }
	        } catch (PackageManager.NameNotFoundException e) {

	        } catch (NoSuchAlgorithmException e) {

	        }
		
		screenSize = new Point(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
		density = activity.getResources().getDisplayMetrics().density;
		
		Log.i( "CcUtils Info", "Screen Size: " + screenSize.x + "x" + screenSize.y + "; Screen Density: " + density );		
		
		keyguardManager = (KeyguardManager)(activity.getSystemService(Context.KEYGUARD_SERVICE));
		telephonyManager = (TelephonyManager)(activity.getSystemService(Context.TELEPHONY_SERVICE));
		inputMethodManager = (InputMethodManager)(activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		audioManager = (AudioManager)(activity.getSystemService(Context.AUDIO_SERVICE));
		powerManager = (PowerManager)(activity.getSystemService(Context.POWER_SERVICE));
		connectivityManager = (ConnectivityManager)(activity.getSystemService(Context.CONNECTIVITY_SERVICE));        
        // Acquired here; onPause releases it and onResume reacquires it, with lockReleased
        // tracking which state it is in.
        sleepLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CcUtils lock");
        sleepLock.acquire();
		// Only a QWERTY keyboard counts; it stops processTextViewOps from showing the soft
		// keyboard.
		hasHardwareKeyboard = activity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;		
		
		userIsPlayingMusic = audioManager.isMusicActive();		
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		internalPath = activity.getFilesDir().getAbsolutePath(); 
		updater = handler;
		// First UpdateTask run comes after 1 s; from then on it reposts itself every 500 ms.
		updater.postDelayed(new UpdateTask(), 1000);	
		
		// Migrate Data 1:
		final SharedPreferences prefs = activity.getSharedPreferences("lastrun", Context.MODE_PRIVATE);
		// Defaults to true, so a first launch copies nothing. The flag is written false at once
		// and set true again only in onDestroy, so a run that ended without onDestroy leaves false
		// for the next start.
		final boolean ranProperly = prefs.getBoolean("ranProperly", true);
		
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ranProperly", false);
		editor.commit();
		
		// Migrate Data 2:			
		if (!ranProperly) {
			// Each entry of the internal files directory is copied byte for byte in 1 KB chunks,
			// overwriting an existing target; a failure on one entry is logged if it has a message
			// and the loop goes on.
			File []files = activity.getFilesDir().listFiles();
	        String outPath = externalDataPath() + "/";
	        
	        File dir = new File(outPath);
	        dir.mkdirs();
	        	
	        for (File file : files) {
	        	try {
	        		File outFile = new File(outPath + file.getName());
		            
		            if(!outFile.exists())
		               outFile.createNewFile();

		            try (InputStream reader = new FileInputStream(file); OutputStream writer = new FileOutputStream(outFile)) {
		            	byte[] buf = new byte[1024];
		            	int len;
		            
		            	while ((len = reader.read(buf)) != -1)
		            		writer.write(buf, 0, len);
		            }
	        	} catch (Exception e) {
	        		if(e.getMessage() != null)
	        			Log.d("CcUtils", "Exception: " + e.getMessage());
	        	}
	        }
		}
			
		// The library must be loaded before any native method is called; the runnable posted below
		// makes the first call.
		System.loadLibrary("CcUtils");
		updater.post(new Runnable() {
			@Override
			public void run()
			{
				// Reposts itself with no delay until preInitDone returns true, then posts
				// StartGameTask in GL mode or opens OverlayActivity otherwise.
				updater.removeCallbacks(this);
				
				if (!preInitDone())
					updater.post(this);
				else if (glView != null)
					updater.post(new StartGameTask());
				else
				{
					Intent startNewActivityOpen = new Intent(context, com.pelrevex.CcUtils.OverlayActivity.class);
					context.startActivity(startNewActivityOpen);
				}
			}
		});	
	}
	
	public static boolean getAppPauseState() {
		synchronized (updater)
		{
			return appPausedState;
		}
	}
	
	/**
	 * Records the current value and appends it to the queue, so a consumer sees every change in
	 * order: pausing then resuming leaves [true, false].
	 */
	public static void setAppPauseState(boolean paused) {
		synchronized (updater)
		{
			appPausedState = paused;

			queuedPauseStates.add(paused);		
		}
	}
	
	public static int getPauseStateQueueCount()
	{
		synchronized (updater)
		{
			return queuedPauseStates.size();
		}
	}
	
	/**
	 * Removes and returns the oldest queued state; an empty queue returns false, the same as a
	 * queued false, so callers check getPauseStateQueueCount first.
	 */
	public static boolean getPauseStateQueueItem()
	{
		synchronized (updater)
		{
			boolean result = false;
			
			if (queuedPauseStates.size() != 0)
			{
				result = queuedPauseStates.get(0);
				queuedPauseStates.remove(0);
			}
			
			return result;
		}
	}
		
	/**
	 * Runs on updater's thread. It drains text field ops and a pending back press under context's
	 * lock, then menu clicks under the queue's lock, then reports topView's size to the native
	 * side if it changed.
	 */
	public static final class UpdateTask implements Runnable {			
		@Override
	    public void run() { 
	    	synchronized (context)
	    	{
		    	if (queuedTextViewOps.size() != 0)
		    		processTextViewOps(); 
		    	
		    	if (hasPendingBackButton) {
		    		hasPendingBackButton = false;
		    		onBackButtonPressed();
		    	}
	    	}
	    	
	    	synchronized (menuItemClickEventsQueue)
	    	{
	    		// The queue's lock is held for the whole loop, so addOptionsMenuItemClickEvent
	    		// blocks until the queue is empty; each click is removed before its native call.
	    		while (menuItemClickEventsQueue.size() > 0)
	    		{
	    			int index = menuItemClickEventsQueue.get(0).index;
	    			menuItemClickEventsQueue.remove(0);
	    			onOptionMenuItemClick(index);
	    		}
	    	}
	    	
	    	// The measured layout size replaces display metrics: a 1080x1920 display with a
	    	// 1080x1794 layout sets screenSize to 1080x1794 and reports it. Before the first
	    	// layout pass the view reports 0x0, which is copied and reported the same way.
	    	if (topView != null && (topView.getWidth() != screenSize.x || topView.getHeight() != screenSize.y)) {
	    		screenSize.y = topView.getHeight();
    			screenSize.x = topView.getWidth();
    			reportScreenSize(screenSize.x, screenSize.y);
	    	}
	    	
			// Dropping other queued posts of this task keeps a single repost chain.
			updater.removeCallbacks( this );
			updater.postDelayed( this, 500 );
	    }
	}	
	
	/**
	 * Polls until the game is allowed to start, then starts it once.
	 */
	public static final class StartGameTask implements Runnable {
		@Override
		public void run()
		{
			// Clears any other pending post of this runnable, so only one poll chain runs. It
			// rechecks every 100 ms until gameMayStart is true.
			CcUtils.updater.removeCallbacks(this);
			
			if (CcUtils.gameMayStart())
			{
				CcUtils.startGame();
				startingUp = false;
			}
			
			else
			{
				CcUtils.updater.postDelayed(this, 100);
			}
		}
	}
	
	/**
	 * Replaces glView with a new view once its renderer asked for a restart.
	 */
	public static final class RenderUpdateTask implements Runnable {
		@Override
		public void run()
		{
			// Uses the same lock as onDrawFrame's flag updates and touch replay, so the view swap
			// never interleaves with those sections.
			synchronized (this)
			{
				if (glView.needsRestart)
				{
					// The new view goes back in at the old index, keeping its stacking order
					// relative to text fields added later.
					final int index = topView.indexOfChild(glView);
					topView.removeView(glView);
					glView = new CcUtilsView(activity);
					topView.addView(glView, index);
				}
			}
			
			updater.removeCallbacks( this );
			updater.postDelayed( this, 500 );
		}
	}
	
	static void createQuitAlert(Activity a)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage("Are you sure you want to exit '"+CcUtils.gameName()+"'?").setCancelable(false).setPositiveButton("Yes", 
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				if (!CcUtils.isReleaseBuild) 
				{
					Log.d("CcUtils", "@init - about to terminate app as user chose to exit");
				}
				
				CcUtils.tellAppToTerminate();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
				CcUtils.informPopupState(false);
			}
		});
		
		// Built once. Yes terminates the app; No closes the dialog and reports the popup as
		// closed.
		CcUtils.quitAlert = builder.create();
	}
	
	/**
	 * The event argument is not used; the runnable is added to glesRunnables and runs on every
	 * frame from then on.
	 */
	public static void addRunnable(CcUtilsRunnableEvent event, Runnable runnable)
	{
		synchronized (glesRunnables)
		{
			glesRunnables.add(runnable);
		}
	}
	
	static native void onGLSurfaceCreated();
	static native void drawFrame();
	
	/**
	 * Called by the renderer on the GL thread for every frame. Touches that came in meanwhile are
	 * replayed after it, unless the app is in the background.
	 */
	static void onDrawFrame()
	{
		synchronized (renderUpdateTask)
		{
			isDrawingFrame = true;
		}
		
		synchronized (glesRunnables)
		{
			for (Runnable runnable : glesRunnables)
				runnable.run();
		}
		
		drawFrame();
		
		synchronized (renderUpdateTask)
		{
			isDrawingFrame = false;
			
			// Touches that arrive while in the background stay queued and are replayed after the
			// first frame following onResume.
			if (!inBackground)
			{
				for (PendingInputOp op : pendingInputOps)
					InputRunnable.process(op.x, op.y, op.action);
				
				pendingInputOps.clear();
			}
		}
	}
	
	public static String decryptData(byte[] data)
	{
		// ISO-8859-1 maps each byte to the char with the same code, so the string has one char per
		// byte; null input returns null.
		return data == null ? null : new String(data, Charset.forName("ISO-8859-1"));
	}
	
	public static void tellAppToTerminate()
	{
		if (!isReleaseBuild) Log.d("CcUtils", "@tellAppToTerminate");	
		activity.moveTaskToBack(true);
		activity.finish();
	}		
	
	public static void onStart() {
	}
	
	public static void onPause() {
		if (!isReleaseBuild) Log.d("CcUtils", "@onPause");		
				
		// The guard makes repeated onPause calls release the wake lock only once per acquire.
		if (!lockReleased) {
			sleepLock.release();
			lockReleased = true;
		}
		
		inBackground = true;
		
		if (glView != null)
			glView.onPause();
	}
	
	public static void onStop() {
		if (!isReleaseBuild) Log.d("CcUtils", "@onStop");	
		
		// Shares activity's lock with appShouldTerminate, so the flag is read consistently.
		synchronized (activity)
		{	
			if (mayTerminate) {
				Log.d("CcUtils", "@onStop: Terminating");
				tellAppToTerminate();
			}	
		}
	}
	
	public static void appShouldTerminate(boolean terminate)
	{
		synchronized (activity)
		{
			mayTerminate = terminate;
		}
	}
	
	public static void onResume() {
		if (!isReleaseBuild) Log.d("CcUtils", "@onResume");
				
		if (quitAlert != null)
			quitAlert.dismiss();
		
		if (lockReleased) {
			sleepLock.acquire();
			lockReleased = false;
		}
		
		inBackground = false;
		
		if (glView != null)
			glView.onResume();
	}

	public static void onDestroy() {
		if (!isReleaseBuild) Log.d("CcUtils", "@onDestroy");
				
		// Saves the default pasteboard, then sets ranProperly so the next init skips the file
		// copy.
		pasteboardMap.onDestroy();
		
		final SharedPreferences.Editor prefs = activity.getSharedPreferences("lastrun", Context.MODE_PRIVATE).edit();
		prefs.putBoolean("ranProperly", true);
		prefs.commit();
	}
		
	native public static void onBackButtonPressed();
	native public static void onOptionMenuItemClick(int index);
	native public static boolean respondsToBackButton();
	native public static boolean gameMayStart();
	native public static void onInput(int x, int y, int action);
	native public static void reportScreenSize(float width, float height);
	
	
	/**
	 * Holds updater's lock. When TextFieldManager.processFocusChanges(0, 0) returns false, either
	 * the quit alert is shown (only if not already showing) or, when the native side handles back,
	 * a pending flag is left for UpdateTask. informPopupState is called after the lock is
	 * released.
	 */
	public static void onBackPressed()
	{
		boolean shouldInformPopup = false;
		
		synchronized (updater)
		{		
			if (!TextFieldManager.Instance.processFocusChanges(0, 0)) {
				if (!respondsToBackButton())
				{
					if (!quitAlert.isShowing()) 
					{
						shouldInformPopup = true;
						quitAlert.show();
					}
				}
				else
				{
					synchronized (context)
					{
						hasPendingBackButton = true;
					}
				}
			}
		}
		
		if (shouldInformPopup)		
			informPopupState(true);			
	}
	
	public static native void informPopupState(boolean active);	
	
	public static native void activityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Works only below API level 14 (ICE_CREAM_SANDWICH) and returns false on newer systems. A
	 * cached name returns true. Otherwise a package context is created: isLite reports presence
	 * without caching, while a full app is cached and its pasteboard file becomes the current
	 * pasteboardMap.
	 */
	public static boolean haveAppOnDevice(String name, boolean isLite)
	{		
		boolean result = false;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {		
			if (appsOnDevice.containsKey(name))
				result = true;
			else
			{
				// Asserts that the cache is empty, so at most one app is ever cached.
				Assert(appsOnDevice.isEmpty());
				
				try
				{
					Context ctx = context.createPackageContext(name, Context.CONTEXT_RESTRICTED);
					
					if (!isLite) {							
						appsOnDevice.put(name, ctx);
						pasteboardMap = new PasteboardMap(ctx.getFilesDir().getAbsolutePath());
					}
					
					result = true;
				}
				catch (Exception e)
				{
				}
			}
		}
	    return result;
	}
	
	/**
	 * Copies the named file from the single cached app's files directory to the same name under
	 * internalPath. Returns true only after a full copy; an unreadable source returns false.
	 */
	public static boolean copyStateFile(String fileName)
	{
		boolean result = false;
		
		Assert(appsOnDevice.size() == 1);
				
		if (appsOnDevice.size() == 1)
		{
			Context ctx = (Context)(appsOnDevice.values().toArray()[0]);
			
			if (!isReleaseBuild) Log.d("CcUtils CopyStateFile", "Attempting to copy '" + fileName + "'"); 
			
			File f = new File(ctx.getFilesDir().getAbsolutePath() + "/" + fileName);
			
			if (f.canRead())
			{
				try (InputStream reader = new FileInputStream(f); OutputStream writer = new FileOutputStream(new File(internalPath + "/" + fileName))) {
					byte[] buf = new byte[1024];
					int len;
					
					while ((len = reader.read(buf)) != -1)
						writer.write(buf, 0, len);
					
					result = true;
				} catch (Exception e) {
					if(e.getMessage() != null)
						Log.d("CcUtils", "Exception: " + e.getMessage());
					Assert(false);
				}
			}
		}
		
		return result;
	}
	
	public static int readIntFromPasteboard(String name)
	{
		// Returns the stored value, or the fixed constant 0xBAADF00D when the name is missing.
		return pasteboardMap.map.containsKey(name) ? pasteboardMap.map.get(name) : 0xBAADF00D;
	}
	
	public static void addIntToPasteboard(String name, int value)
	{
		pasteboardMap.map.put(name, value);
	}
	
	public native static void getFileData(byte []data);
	public native static void getFileDescriptor(FileDescriptor fd, long startOffset, long length);
	public native static void getSoundFileDescriptor(FileDescriptor fd, long startOffset, long length);
	
	public native static void startGame();
	
	public static void goToAppAndQuit(String name)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Builds component "<name>/<name>.Main": name a.b launches class a.b.Main in package a.b,
		// then this app finishes.
		intent.setComponent(ComponentName.unflattenFromString(name + "/" + name + ".Main"));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		activity.startActivity(intent);
		tellAppToTerminate();
	}	
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * The -1 only sets the static operation; showBusyIndicator and hideBusyIndicator overwrite it
	 * before each post.
	 */
	final static BusyIndicatorTask busyIndicatorTask = new BusyIndicatorTask(-1); 			
	
	public native static String gameName();
	public native static int optionMenuItemCount();
	public native static String optionMenuItemValue(int i);
	
	/**
	 * Called from UpdateTask while it holds context's lock. Applies queued ops in insertion order,
	 * clears the list, then shows the soft keyboard if one was requested and no hardware keyboard
	 * exists.
	 */
	public static void processTextViewOps()
	{
		if (queuedTextViewOps.size() != 0) {
    		for (int i = 0; i < queuedTextViewOps.size(); i++) {
    			final TextViewOperation item = queuedTextViewOps.get(i);	    			
    			
    			switch (item.type) {
    				case Add:
    					item.info.field = new CustomTextField(context, item.info);
    					item.info.field.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.fontSize);
    					
    					// Tries the asset name as given; if that fails and the name lacks ".ttf",
    					// retries with it appended, so "Arial" becomes "Arial.ttf". Any failure
    					// keeps the default typeface.
    					if (item.fontName.length() != 0)
    					{
    						try 
    						{
    							Typeface tf = null;
    							try { tf = Typeface.createFromAsset(context.getAssets(), item.fontName); } catch (Exception e) {}
    							
    							if (tf == null && !item.fontName.contains(".ttf"))
    							{
    								item.fontName = item.fontName + ".ttf";
    								tf = Typeface.createFromAsset(context.getAssets(), item.fontName);
    							}
    							
    							if (tf != null)
    								item.info.field.setTypeface(tf);
    						}
    						catch (Exception e)
    						{
    						}		    							
    					}
    					
    					topView.addView(item.info.field, item.params);			    						
    					break;
    					
    				case Visibility:
    					item.info.field.setVisibility(item.info.visible? View.VISIBLE : View.INVISIBLE);
    					break;			    					
    					
    				case Remove:
    					topView.removeView(item.info.field);
    					// Drops the manager's entry keyed by ref after the view is removed.
    					TextFieldManager.Instance.map.remove(Integer.valueOf(item.info.ref));					
    					break;
    					
    				case SetText:
    					// fontSize serves as a flag here: non-zero shows the placeholder text and
    					// color, zero shows the real text. settingMyself is true around setText so
    					// the field's watcher can tell programmatic changes from typing.
    					item.info.field.watcher.settingMyself = true;
    					item.info.field.setText(item.fontSize != 0? item.info.placeholderText : item.info.text);    					
    					item.info.field.watcher.settingMyself = false;
    					item.info.field.setTextColor(item.fontSize != 0? item.info.foregroundPlaceholderColor : item.info.foregroundColor);
    					break;
    					
    				case SetPassword:	
    					item.info.field.setTextColor(item.info.foregroundColor);
    					
    					if (item.info.isPassword)
    						item.info.field.setTransformationMethod(new PasswordTransformationMethod());	    						
    					else
    						item.info.field.setTransformationMethod(null);
    					
    					break;
    					
    				default:
    					
    					break;
    			}
    		}
    		    		
    		queuedTextViewOps.clear();	    		
    	}
    	
    	if (!hasHardwareKeyboard && awaitingForKeyboardDisplay) {
    		inputMethodManager.showSoftInput(TextFieldManager.Instance.focusedTextField, 0);
    		awaitingForKeyboardDisplay = false;
    	}
	}
	
	public static void fullCrash() {
		Assert(false);
	}
	
	/**
	 * In debug builds a false expression logs the current stack and calls native triggerCrash;
	 * release builds return at once.
	 */
	public static void Assert(boolean Expression)
	{
		if (isReleaseBuild) return;
		if (Expression) return;
		
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		
		Log.d("CcUtils Assert", "Assert failed");
		
		for (int i = 0; i < elements.length; i++)
			Log.d("CcUtils Assert", "\t" + elements[i].toString());
			
		triggerCrash();
	}
	
	public native static void triggerCrash();
	
	public static long javaMemoryUsage()
	{
		Debug.getMemoryInfo(meminfo);
		return meminfo.dalvikPrivateDirty;
	}
	
	public static long memoryUsage() {		
		return Debug.getNativeHeapSize();
	}
	
	public static float screenSizeX()
	{
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static float screenSizeY()
	{
		return activity.getResources().getDisplayMetrics().heightPixels;
	}		
	
	/**
	 * Both factors are relative to a 320x480 layout: a 640x960 screenSize gives 2.0 for each.
	 */
	public static float screenFactorX()
	{
		return screenSize.x / 320.0f;
	}
	
	public static float screenFactorY()
	{
		return screenSize.y / 480.0f;
	}	
	
	public static float screenDensity()
	{
		return density;
	}
	
	/**
	 * Tries the telephony device ID, then ANDROID_ID, and falls back to an empty string.
	 */
	public static String deviceID()
	{
		String result = telephonyManager.getDeviceId();
		
		if (result == null)
		{
			result = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			if (result == null) {
				if (!isReleaseBuild) Log.d("CcUtils", "Unable to get device or android ID!");
				result = "";
			}
		}
		
		return result;
	}
	
	public static String systemVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String deviceModel()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	public static String deviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public static String externalDataPath()
	{
		// Computed and its directories created on the first call, then cached.
		if (externalPath == null) {
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
			File f = new File(externalPath);
			f.mkdirs();
		}
		
		return externalPath;
	}
	
	public static void launchBrowser(String url)
	{
		// Any failure, such as a malformed URL or no app to handle it, is ignored.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
		}
		catch (Exception e) {}
	}
	
	public static String internalPath() {
		return internalPath;
	}
	
	public native static void informTextChange(int ref);
    
	/**
	 * Uses the manager's current counter as the ref. The box grows 4 px up and left, 4 wider and
	 * 12 taller in 320x480 units, then is scaled: x=100, y=200, 120x30 on 640x960 gives position
	 * (192, 392+extraTopMargin) and size 248x84; font 20 becomes 36 px. The view is created later
	 * by processTextViewOps.
	 */
	public static int addTextField(int x, int y, int sizeX, int sizeY, String name, int fontSize) {	
		final Integer ref = TextFieldManager.Instance.counter;
		final InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);		
		Assert(info != null);			
		
		x -= 4;
		y -= 4;
		sizeX += 4;
		sizeY += 12;
		
		info.unscaledPosition = new Point(x,y);
		info.unscaledSize = new Point(sizeX, sizeY);		
		
		info.position = new Point((int)(x * screenFactorX()), (int)(y * screenFactorY() + extraTopMargin));		
		info.size = new Point((int)(sizeX * screenFactorX()), (int)(sizeY * screenFactorY()));
		
		info.unscaledFontSize = fontSize;
		
		final TextViewOperation elem = new TextViewOperation();
		elem.info = info;
		elem.type = TextViewOperationType.Add;
		elem.fontSize = (int)(fontSize * 0.9f * screenFactorY());
		elem.fontName = name;
		
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.size.x, info.size.y);
		params.leftMargin = info.position.x;
		params.topMargin = info.position.y;
		
		elem.params = params;
		
		synchronized (context)
		{
			queuedTextViewOps.add(elem);
		}
		
		return ref;
	}
	
	public static void setTextFieldText(int ref, String value, boolean placeholder) {
		synchronized (context)
		{
			final InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
			
			Assert(info != null);			
			
			if (placeholder)
				info.placeholderText = value;
			else
				info.text = value;
			
			final TextViewOperation elem = new TextViewOperation();
			elem.info = info;
			elem.type = TextViewOperationType.SetText;
			// Sets the flag processTextViewOps reads: 1 for placeholder text, 0 for real text.
			elem.fontSize = placeholder? 1 : 0;			
			queuedTextViewOps.add(elem);
		}
	}
	
	public static void setTextFieldPassword(int ref, boolean value) {
		final InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
		
		Assert(info != null);			
		info.isPassword = value;
		synchronized (context)
		{
			final TextViewOperation elem = new TextViewOperation();
			elem.info = info;
			elem.type = TextViewOperationType.SetPassword;
			queuedTextViewOps.add(elem);	
		}
	}
	
	/**
	 * The field is removed from the manager at once, but its view is only removed when the queued
	 * op runs, using the info captured here.
	 */
	public static void disposeTextField(int ref) {
		final InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
		Assert(info != null);			
		TextFieldManager.Instance.disposeTextField(ref);
		synchronized (context)
		{
			final TextViewOperation elem = new TextViewOperation();
			elem.info = info;
			elem.type = TextViewOperationType.Remove;
			queuedTextViewOps.add(elem);		
		}
	}
	
	public static String getTextFieldText(int ref) {
		final InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
		Assert(info != null);			
		return info.text;
	}
	
	public static void setTextFieldVisibility(int ref, boolean visible) {
		final InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
		Assert(info != null);			
		info.visible = visible;
		
		synchronized (context)
		{
			final TextViewOperation elem = new TextViewOperation();				
			elem.info = info;
			elem.type = TextViewOperationType.Visibility;
			queuedTextViewOps.add(elem);
		}
	}
	
	public static boolean userIsPlayingMusic()
	{
		return userIsPlayingMusic;
	}
	
	/**
	 * Names containing ".fng" or ".fnl" but not ".gif" get ".gif" appended, so "x.fnl" becomes
	 * "x.fnl.gif". A failed ".ttf" name is retried with ".gif". Data goes to native getFileData
	 * chunk by chunk, and a final null marks the end, also on failure.
	 */
	public static void openResource(String resName)
	{
		synchronized (context)
		{
			if (!resName.contains(".gif"))
				if (resName.contains(".fng") || resName.contains(".fnl"))
					resName += ".gif";
			    
		    boolean success = InternalResourceLoader.Instance.open(resName);
		    
		    if (!success)
		    {
		    	if (!resName.contains(".gif") && resName.contains(".ttf"))
		    		success = InternalResourceLoader.Instance.open(resName + ".gif");
		    		
		    	if (!success) {
		    		getFileData(null);
		    		return;
		    	}
		    }
		    
		    byte[] data;
		    
		    while ( (data = InternalResourceLoader.Instance.read()) != null ) {
		    	getFileData(data);
		    }
		    
		    getFileData(null);
		}
	}	
	
	/**
	 * Same name rewriting; passes the asset's descriptor, start offset and length to the native
	 * side, or null, 0, 0 when the asset cannot be opened.
	 */
	public static void openResourceDesc(String resName)
	{
		synchronized (context)
		{
			if (!resName.contains(".gif")) 
				if (resName.contains(".fng") || resName.contains(".fnl"))
					resName += ".gif";		    
		    
		    AssetFileDescriptor fd;
		    
		    try {
		    	fd = context.getAssets().openFd(resName);
		    } catch (Exception e) {
		    	getFileDescriptor(null, 0, 0);
		    	return;
		    }
		    
		    Assert(fd != null);
		    
		    final FileDescriptor fileDescriptor = fd.getFileDescriptor();
		    final long offset = fd.getStartOffset();		    
		    final long length = fd.getLength();
		    getFileDescriptor(fileDescriptor, offset, length);
		}
	}
	
	/**
	 * Unlike openResourceDesc, the name is used as given, with no ".gif" rewriting.
	 */
	public static void openSoundResourceDesc(String resName)
	{
		synchronized (context)
		{
		    AssetFileDescriptor fd;
		    
		    try {
		    	fd = context.getAssets().openFd(resName);
		    } catch (Exception e) {
		    	getSoundFileDescriptor(null, 0, 0);
		    	return;
		    }
		    
		    Assert(fd != null);
		    
		    final FileDescriptor fileDescriptor = fd.getFileDescriptor();
		    final long offset = fd.getStartOffset();		    
		    final long length = fd.getLength();
		    getSoundFileDescriptor(fileDescriptor, offset, length);
		}
	}
	
	/**
	 * After the same rewriting, the resource exists if openFd succeeds; a ".ttf" name retries once
	 * with ".gif" appended, which no longer ends with ".ttf", so the recursion stops there.
	 */
	public static boolean resourceFileExists(String resName)
	{
		boolean exists = false;
		
	    if (!resName.contains(".gif"))
	    	if (resName.contains(".fng") || resName.contains(".fnl"))
	    		resName += ".gif";
	    
	    try {
	    	context.getAssets().openFd(resName).close();
	    	exists = true;
	    } catch (Exception e) {
	    	if (resName.endsWith(".ttf"))
	    		exists = resourceFileExists(resName + ".gif");
	    	else
	    		exists = false;
	    }
	    
	    return exists;
	}
	
	public static void addOptionsMenuItemClickEvent(int i)
	{
		// Taken under the queue's lock; UpdateTask delivers queued clicks to
		// onOptionMenuItemClick.
		synchronized (menuItemClickEventsQueue) {menuItemClickEventsQueue.add(new MenuItemClickEvent(i));}
	}
	
	public static final ArrayList<MenuItemClickEvent> menuItemClickEventsQueue = new ArrayList<MenuItemClickEvent>();
	
	public static final class MenuItemClickEvent
	{	
		int index;	
		
		MenuItemClickEvent(int i) { index = i; }
	}
	
	/**
	 * Its fields are static and shared by every instance. operation 0 shows an indeterminate
	 * ProgressBar at (x, y), scaled from 320x480 units, inside a full-screen layout added over the
	 * content; any other value removes that layout.
	 */
	public static final class BusyIndicatorTask implements Runnable
	{
		static int operation;
		
		static ProgressBar bar = null;
		static RelativeLayout layout = null;
		static int x = 0, y = 0;
		
		public BusyIndicatorTask(int operation) { BusyIndicatorTask.operation = operation; }
		
		@Override
		public void run()
		{					
			if (bar == null || layout == null)
				layout = new RelativeLayout(context);
			
			if (operation == 0) {
				// Showing again while the layout is already attached does nothing.
				if (layout.getParent() == null)	{								
					final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int)(x * screenFactorX());
					params.topMargin = (int)(y * screenFactorY());
					
					if (bar != null)
						layout.removeView(bar);
					
					bar = new ProgressBar( context );
					bar.setIndeterminate(true);
					bar.setLayoutParams(params);
					
					layout.addView(bar);
					
					activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
			else {
				if (layout.getParent() != null)
					((ViewGroup)layout.getParent()).removeView(layout);
			}
		}
	}
	
	public static void showBusyIndicator(int x, int y)
	{
		BusyIndicatorTask.x = x;
		BusyIndicatorTask.y = y;
		BusyIndicatorTask.operation = 0;
		// The task reads operation when it runs, not when posted, so if a show and a hide are both
		// waiting, the last call's value applies to both runs.
		updater.post(busyIndicatorTask);	
	}	
	
	public static void hideBusyIndicator()
	{
		BusyIndicatorTask.operation = 1;
		updater.post(busyIndicatorTask);
	}

	/**
	 * One touch with position and action, replayed by onDrawFrame through InputRunnable.process.
	 */
	public static final class PendingInputOp
	{
		public int x = 0;
		public int y = 0;
		public int action = 0;
		
		public PendingInputOp()
		{
		}
		
		public PendingInputOp(int x, int y, int action)
		{
			this.x = x;
			this.y = y;
			this.action = action;
		}		
	}
}
