/*
 * Connects a native game layer to Google Play Games and Drive through one shared GoogleApiClient,
 * for sign-in, achievements, leaderboards, a "CloudSave" snapshot and a key/value store saved in
 * gpsprefs.dat. init2 has to run first. It checks that Play Services is available, loads the
 * stored pairs, builds the client through setup, and starts a one-second poll that begins a
 * deferred sign-in once a network appears. Connection callbacks go from the listener through
 * connectNextClient to succeedSignIn, which reports to the native side and runs any synchronize
 * that was requested before sign-in. Static flags shared by all methods tie sign-in, the
 * resolution activity and the activity lifecycle hooks together.
 */
package com.pelrevex.CcUtils.GooglePlayServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.pelrevex.CcUtils.CcUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class CcUtilsGooglePlayServices extends CcUtils
{
    public static final String TAG = "CcUtils Google Play";

    /**
     * Request codes for the achievements and leaderboards screens and the availability dialog.
     * onActivityResult here acts only on RC_RESOLVE, so results sent back with these codes are
     * ignored.
     */
    public static int GOOGLEPLAY_SERVICES_REQUEST_CODE = 2048;
    public static int GOOGLEPLAY_SERVICES_ACHIEVEMENTS_REQUEST_CODE = 2049;
    public static int GOOGLEPLAY_SERVICES_LEADERBOARDS_REQUEST_CODE = 2050;

    /**
     * Cleared by init2 when Play Services is missing, needs an update or is disabled. The display,
     * report, submit, synchronize and save methods test it before anything else, and beginSignIn
     * then reports an empty login result at once.
     */
    public static boolean enabled = true;
    
    /**
     * A single instance is registered in setup for both connection callbacks and connection
     * failures.
     */
    private static CcUtilsGooglePlayServicesListener servicesListener = new CcUtilsGooglePlayServicesListener();
    /**
     * Counts onConnected calls since the last reset. connectNextClient treats a count of 1 as all
     * clients connected, so with this one client the first onConnected finishes sign-in.
     * killConnections and beginSignIn reset it to 0.
     */
    private static int currentlyConnectedClient = 0;
    
    /**
     * The session stays signed in while either this or cloudEnabled is set. Disabling the last of
     * the two signs out.
     */
    private static boolean gameCenterEnabled = false;
    private static boolean cloudEnabled = false;
    
    /**
     * Set when a sign-in or display is requested with no network. The poll posted by init2 clears
     * it and calls beginSignIn once a network is present.
     */
    private static boolean waitingForInternetConnection = false;
    
    /**
     * A TreeMap keeps keys sorted, so setUserDefaults writes pairs in key order, and its keySet
     * and values arrays match index for index.
     */
    private static TreeMap<String, String> userDefaultsMap = new TreeMap<String, String>();

    /**
     * userDefaultsData receives one pair per call, and clearUserDefaults runs first. Both are
     * called from dumpUserDefaults.
     */
    native static public void userDefaultsData(String name, String value);
    native static public void clearUserDefaults();

    /**
     * synchronize delivers the snapshot bytes through onStateLoaded, always with key 0.
     */
    native static public void onStateLoaded(int key, byte[] data);
    native static public byte[] onStateConflict(int key, byte[] serverData, byte[] localData);

    /**
     * Called once after every synchronize task finishes, whether or not data was read.
     */
    native static public void onSynchronizeComplete();

    /**
     * Receives an empty message from succeedSignIn and when the feature is disabled. Other
     * messages describe a failure or an existing sign-in.
     */
    native static public void onLoginResult(String message);
    
    /**
     * Limits conflict rounds. Starting from depth 0 with a maximum of 3, resolveConflict runs at
     * depths 0, 1 and 2. At depth 2 the next depth is 3, which is not below 3, so the third
     * resolve's result is not examined and null is returned.
     */
    private static int maxSnapshotConflictResolutionTries = 3;
    
    /** Request code used to invoke sign in user interactions. */
    static final int RC_RESOLVE = 9001;

    /** Request code used for the no google play services dialog. */
    static final int RC_UNUSED = 9002;
    
    /** The client used for Games and Drive. */
    private static GoogleApiClient googleApiClient = null;
    
    /** Automatically start the sign-in flow when the Activity starts */
    private static boolean autoSignIn = false;

    /** User has specifically chosen to sign in by presing the sign in button */
    private static boolean userInitiatedSignIn = false;

    /** The error that happened during sign-in */
    private static ConnectionResult connectionResult = null;

    /** Whether the last sign-in attempt failed. */
    private static boolean signInError = false;

    /** Whether a resolution activity has been started and its result is pending. */
    private static boolean expectingActivityResult = false;
    
    /**
     * Set by succeedSignIn and cleared by signOut's runnable and by onStop. isSignedIn reports the
     * client's connection state, not this flag.
     */
    private static boolean signedIn = false;
    
    /**
     * Set when synchronize is called before its conditions hold. succeedSignIn consumes it once.
     */
    private static boolean hasPendingSynchronize = false;
    
    /**
     * Builds the client with the Games API and scope and the Drive app-folder scope that snapshots
     * use. It does not connect. Connecting starts later in beginSignIn or connectCurrentClient.
     */
    public static void setup()
    {
        if (!isReleaseBuild)
        {
            Log.d(TAG, "Initing Games & AppState");
        }

        googleApiClient = new GoogleApiClient.Builder(context).
                addConnectionCallbacks(servicesListener).
                addOnConnectionFailedListener(servicesListener).
                addApi(Games.API).addScope(Games.SCOPE_GAMES).
                addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER).
                build();
    }

    /**
     * Used by onStart for a silent reconnect. It walks the same path as a normal sign-in.
     */
    public static void startConnections()
    {
    	connectNextClient();
    }

    /**
     * Two-step loop driven by the listener. With a count of 0 it connects. onConnected then raises
     * the count to 1 and calls back here, and because 1 >= 1 sign-in succeeds.
     */
    public static void connectNextClient()
    {
    	// If there is no client to connect to, we're done
    	if( currentlyConnectedClient >= 1 )
    	{
            succeedSignIn();
    	}
    	// Otherwise, connect the next client.
    	else
    	{
    		connectCurrentClient();
    	}
    }

    public static void connectCurrentClient()
    {
		// Asynchronous: the outcome reaches the listener through onConnected or
		// onConnectionFailed.
		googleApiClient.connect();
    }

    /**
     * Resetting the count matters because, without it, the next connectNextClient would see 1 and
     * report success without connecting.
     */
    public static void killConnections()
    {
        if (!isReleaseBuild)
        {
            Log.d(TAG, "Killing Connections");
        }
    	if (googleApiClient.isConnected())	{ googleApiClient.disconnect(); }
    	currentlyConnectedClient = 0;
    }

    /**
     * Only reconnects a client that is not already connected.
     */
    public static void reconnectClients()
    {
    	if (!isReleaseBuild)
    	{
    	    Log.d(TAG, "Reconnecting");   		
    	}
    	if (!googleApiClient.isConnected()) { googleApiClient.reconnect(); }
    }

    /**
     * Must run before any method that touches the client, because googleApiClient stays null until
     * setup. When Play Services is missing, outdated or disabled, no client is built and enabled
     * becomes false, so methods that test enabled first return before using the client.
     */
    public static void init2()
    {
        int status_code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any code other than SUCCESS is logged, including codes that do not disable the feature.
        if (status_code != ConnectionResult.SUCCESS)
        {
            Log.d(TAG, "Connection Error: " + status_code);
        }
        // Only these three codes disable the feature. Every other code still loads the preferences
        // and builds the client.
        if (status_code == ConnectionResult.SERVICE_MISSING ||
            status_code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
            status_code == ConnectionResult.SERVICE_DISABLED)
        {
            GooglePlayServicesUtil.getErrorDialog(status_code, activity, GOOGLEPLAY_SERVICES_REQUEST_CODE);
            enabled = false;
        }
        else
        {
            // Layout: an int count, then that many key/value pairs in modified UTF-8, as written
            // by setUserDefaults through openFileOutput, which places the file in this same files
            // directory.
            File file = new File(activity.getFilesDir().getAbsolutePath() + "/gpsprefs.dat");
            try (FileInputStream fis = new FileInputStream(file))
            {
                DataInputStream dis = new DataInputStream(fis);
                // Any failure is swallowed, including a missing file on first run. Pairs read
                // before the failure stay in the map: a file cut off after two pairs keeps those
                // two.
                int count = dis.readInt();
                for (int i = 0; i < count; i++)
                {
                    String key = dis.readUTF();
                    String value = dis.readUTF();
                    userDefaultsMap.put(key, value);
                }
            }
            catch (Exception ex)
            {
            }

            // Built after the preferences load, so getUserDefaults already answers before any
            // sign-in.
            setup();
            // Poll every second for a network connection to start a pending sign-in
            updater.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (activity)
                    {
                        // beginSignIn only posts another runnable, so this check returns quickly.
                        if (waitingForInternetConnection && hasNetworkConnection())
                        {
                            waitingForInternetConnection = false;
                            beginSignIn();
                        }
                        // Removing any queued copy of this runnable before posting again keeps a
                        // single poll pending, which repeats every 1000 ms.
                        updater.removeCallbacks(this);
                        updater.postDelayed(this, 1000);
                    }
                }
            });
        }
    }
    
    /**
     * Does not test enabled itself; beginSignIn reports the disabled case. When a sign-in is
     * already in place, only the flag changes.
     */
    synchronized public static void enableGameKit()
    {
    	gameCenterEnabled = true;
    	
    	if (!signedIn)
    	{
    	    if (!hasNetworkConnection())
    	    {
    	        waitingForInternetConnection = true;
    	    }
    	    else
    	    {
    	        beginSignIn();
    	    }
    	}
    }

    /**
     * With cloud still enabled the session is kept, because saves and synchronize need the same
     * sign-in.
     */
    synchronized public static void disableGameKit()
    {
        gameCenterEnabled = false;

        if (!cloudEnabled && signedIn)
        {
            signOut();
        }
    }

    /**
     * Same flow as enableGameKit, for the cloud save features.
     */
    synchronized public static void enableCloud()
    {
    	cloudEnabled = true;
    	
    	if (!signedIn)
    	{
    	    if (!hasNetworkConnection())
    	    {
    	        waitingForInternetConnection = true;
    	    }
    	    else
    	    {
    	        beginSignIn();
    	    }
    	}
    }

    /**
     * Signs out only when game features are also off.
     */
    synchronized public static void disableCloud()
    {
        cloudEnabled = false;

        if (!gameCenterEnabled && signedIn)
        {
            signOut();
        }
    }

    /**
     * When not ready, it either waits for a network or starts sign-in. Nothing reopens the screen
     * after sign-in completes, so the caller has to call again.
     */
    synchronized public static void displayAchievements()
    {
        if (enabled && gameCenterEnabled)
        {
            if (googleApiClient.isConnected() && signedIn)
            {
                activity.startActivityForResult(
                        Games.Achievements.getAchievementsIntent(googleApiClient), 
                        GOOGLEPLAY_SERVICES_ACHIEVEMENTS_REQUEST_CODE);
            }
            else if (!hasNetworkConnection())
            {
                waitingForInternetConnection = true;
            }
            else
            {
                beginSignIn();
            }
        }
    }

    /**
     * percent uses a 0 to 100 scale, as the task below reads it.
     */
    private static class ProgressAchievementInfo
    {
    	public String name;
    	public float percent;

    	public ProgressAchievementInfo(String name, float percent)
    	{
    		this.name = name;
    		this.percent = percent;
    	}
    }

    /**
     * Runs on a background thread because await blocks. Only the first argument is used.
     */
    private static class ProgressAchievementTask extends AsyncTask<ProgressAchievementInfo, Void, Void>
    {
    	@Override
    	protected Void doInBackground(ProgressAchievementInfo... toProgress)
    	{
            // await result because we are in an async task
    		PendingResult<Achievements.LoadAchievementsResult> pendingLoad = Games.Achievements.load(googleApiClient, false);
    		// On a timeout the status is not STATUS_OK, so nothing is changed and only the result
    		// is released.
    		Achievements.LoadAchievementsResult loadResult = pendingLoad.await(10, TimeUnit.SECONDS);
    		if (loadResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
    		{
    			AchievementBuffer achievements = loadResult.getAchievements();

    			ProgressAchievementInfo progressAchievement = toProgress[0];
    			// Searches the loaded list for the achievement whose id equals the given name.
    			for (int i = 0; i < achievements.getCount(); i++)
    			{
    				Achievement achievement = achievements.get(i);
    				if (achievement.getAchievementId().equals(progressAchievement.name))
    				{
    					if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
    					{
    				        // The percentage is converted to an absolute step count and truncated.
    				        // For example, 50 total steps at 33 percent gives 16.5, which becomes
    				        // 16. The increment below sends only the difference from the current
    				        // steps, so with 12 steps already done it adds 4, and with 16 or more none.
    				        int newSteps = (int)(achievement.getTotalSteps() * progressAchievement.percent / 100.0f);
    				        if (!isReleaseBuild)
    				        {
    				        	Log.d(TAG, "Increasing step for achievement '" + progressAchievement.name + "' from '" + achievement.getCurrentSteps() + "' to '" + newSteps + "'");
    				        }
    				        if (newSteps > achievement.getCurrentSteps())
    				        	Games.Achievements.increment(googleApiClient, progressAchievement.name, newSteps - achievement.getCurrentSteps());
    					}
    					else if (progressAchievement.percent == 100.0f)
    					{
    						if (!isReleaseBuild)
    						{
    							Log.d(TAG, "Unlocking achievement '" + progressAchievement.name + "'");
    						}
    						Games.Achievements.unlock(googleApiClient, progressAchievement.name);
    					}

        				// Stops at the first achievement whose id matches.
        				break;
    				}
    			}
    			// Both the buffer and the result hold loaded data and are released here.
    			achievements.release();
    		}
    		loadResult.release();

            return null;
    	}
    }

    /**
     * Progress reported while not connected, not signed in or with game features off is dropped.
     * Unlike the display methods, it neither queues the call nor starts sign-in.
     */
    synchronized public static void reportAchievementProgress(String name, float percent)
    {
        if (enabled && googleApiClient.isConnected() && gameCenterEnabled && signedIn)
        {
        	if (!isReleaseBuild)
        	{
        		Log.d(TAG, "reporting achievement progress for name: '" + name + "' and percent: " + percent);
        	}
        	new ProgressAchievementTask().execute(new ProgressAchievementInfo(name, percent));
        }
    }

    /**
     * Same ready, offline and sign-in branches as displayAchievements, for one leaderboard id.
     */
    synchronized public static void displayLeaderboard(String name)
    {
        if (enabled && gameCenterEnabled)
        {
            if (googleApiClient.isConnected() && signedIn)
            {
                activity.startActivityForResult(
                        Games.Leaderboards.getLeaderboardIntent(googleApiClient, name),
                        GOOGLEPLAY_SERVICES_LEADERBOARDS_REQUEST_CODE);
            }
            else if (!hasNetworkConnection())
            {
                waitingForInternetConnection = true;
            }
            else
            {
                beginSignIn();
            }
        }
    }

    /**
     * Dropped when not ready. The submit result is not awaited.
     */
    synchronized public static void submitScore(String name, int score)
    {
        if (enabled && googleApiClient.isConnected() && gameCenterEnabled && signedIn)
        {
        	Games.Leaderboards.submitScore(googleApiClient, name, score);
        }
    }

    /**
     * A missing key returns "", so callers cannot tell it apart from a stored empty value.
     */
    synchronized public static String getUserDefaults(String key)
    {
        String value = userDefaultsMap.get(key);
        if (value == null)
        {
            value = "";
        } 
        return value;
    }

    /**
     * Updates the map, then rewrites the whole file from it on every call.
     */
    synchronized public static void setUserDefaults(String key, String value)
    {
        userDefaultsMap.put(key, value);

		// Private mode replaces the whole file on every set.
		try (FileOutputStream fos = context.openFileOutput("gpsprefs.dat", Context.MODE_PRIVATE))
		{
			// Same format that init2 reads: the count, then the pairs.
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(userDefaultsMap.size());
			// Both arrays come from the same TreeMap in sorted key order, so keys[i] belongs with
			// values[i].
			Object[] keys = userDefaultsMap.keySet().toArray();
			Object[] values = userDefaultsMap.values().toArray();
			int length = userDefaultsMap.size();
			for (int i = 0; i < length; i++)
			{
				dos.writeUTF((String)keys[i]);
				dos.writeUTF((String)values[i]);
			}
		}
		catch (Exception ex)
		{
			// After a write error the file is deleted, so the next init2 starts empty. The
			// in-memory map still holds the values for this run.
			context.deleteFile("gpsprefs.dat");
		}
    }

    /**
     * Replaces the native side's copy: it clears it, then sends each pair in key order.
     */
    synchronized public static void dumpUserDefaults()
    {
        clearUserDefaults();

        for (Map.Entry<String, String> entry : userDefaultsMap.entrySet())
        {
            userDefaultsData(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Stored under "UserDecision" and written to the file at once.
     */
    synchronized public static void setUserDecision(String userDecision)
    {
	setUserDefaults("UserDecision",  userDecision);
    }

    /**
     * Three cases. When disabled it reports an empty result. When already connected it returns
     * without any callback. Otherwise the work is posted to the updater, so the signedIn check and
     * the availability check run later.
     */
    synchronized public static void beginSignIn()
    {
    	if (!enabled)
    	{
    		onLoginResult("");
    	}
    	else if (googleApiClient != null && googleApiClient.isConnected())
    	{
    		return;
    	}
    	else
    	{
            updater.post(new Runnable()
            {
    	        @Override
    	        public void run()
    	        {
    	        	if (signedIn)
    	        	{
    	        		onLoginResult("Already signed in");
    	        	}
    	        	else
    	        	{
    	                // Start the sign-in flow:
    	                //   - Reset state
    	                autoSignIn = true;
    	
    	                // Resetting the count makes the connect below count from zero, so its
    	                // first onConnected completes sign-in.
    	                currentlyConnectedClient = 0;
    	                // When services are unavailable it shows a dialog and reports failure, but
    	                // leaves enabled as it is.
    	                int status_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    	                if (status_code != ConnectionResult.SUCCESS)
    	                {
    	                	// display the right error dialog.
    	                	Dialog errorDialog = getErrorDialog(status_code);
    	                	errorDialog.show();
    	                    onLoginResult("Google Play Services not available!");
    	                }
    	                else
    	                {
    	                	// This flag lets onConnectionFailed start a resolution, not only store
    	                	// the failure.
    	                	userInitiatedSignIn = true;
    	                	// A failure stored by an earlier attempt is resolved at once, without
    	                	// connecting first. Only signOut clears connectionResult.
    	                	if (connectionResult != null)
    	                	{
    	                		resolveConnectionResult();
    	                	}
    	                	else
    	                	{
    	                		googleApiClient.connect(); // will eventually call #succeedSignIn()
    	                	}
    	                }
    	        	}
    	        }
            });
    	}
    }

    /**
     * Only acts while enabled and signed in. The reset is posted, so signedIn stays true until the
     * runnable runs.
     */
    synchronized public static void signOut()
    {
        if (enabled && signedIn)
        {
            updater.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Sign out.
                    if (!isReleaseBuild)
                    {
                        Log.d(TAG, "Signing out");
                    }

                    // Reset state
                    connectionResult = null;
                    autoSignIn = false;
                    signedIn = false;
                    signInError = false;

                    // let go of the Games client
                    Games.signOut(googleApiClient);

                    // Games.signOut is called first, while the client may still be connected.
                    // killConnections then disconnects it and resets the count.
                    killConnections();
                }
            });
        }
    }

    /**
     * Needs a non-null connectionResult. beginSignIn checks for it, and onConnectionFailed sets it
     * just before the call.
     */
    public static void resolveConnectionResult()
    {
        // Let the user resolve the connection problem if possible
        if (connectionResult.hasResolution())
        {
            try
            {
            	// This is set before the resolution starts, so connection failures are ignored and
            	// onStart skips auto sign-in until onActivityResult, or a failed start below, clears it.
            	expectingActivityResult = true;
                connectionResult.startResolutionForResult(activity, RC_RESOLVE);
            }
            catch (IntentSender.SendIntentException e)
            {
                // If the resolution intent can't be sent, no result is expected and the connection
                // is tried again.
                expectingActivityResult = false;
                connectCurrentClient();
            }
        }
        else
        {
        	expectingActivityResult = false;
        	// Failed to connect - give up.
        	giveUp();
        }
    }
    /**
     * autoSignIn becomes false so onStart does not retry silently after a failure. signInError
     * records the failure.
     */
    public static void giveUp()
    {
        // Show an error dialog and report the failed sign-in.
        signInError = true;
        autoSignIn = false;
        
        if (connectionResult != null)
        {
        	Log.e(TAG, "Giving up with error code " + connectionResult.toString() + " (code " + connectionResult.getErrorCode() + ")");
        	
        	Dialog errorDialog = getErrorDialog(connectionResult.getErrorCode());
        	errorDialog.show();
        	
            onLoginResult("Failed to sign in due to error: " + connectionResult.toString() + " (code " + connectionResult.getErrorCode() + ")");
        }
        else
        {
            onLoginResult("Failed to sign in");
        }
    }

    /**
     * Play Services returns no dialog for codes it has none for. The fallback makes the return
     * value never null, so callers can call show() directly.
     */
    public static Dialog getErrorDialog(int statusCode)
    {
    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, RC_UNUSED, null);
        if (errorDialog == null)
        {
	        // get fallback dialog
        	errorDialog = new AlertDialog.Builder(context)
                .setMessage("Unknown Error")
                .setNeutralButton(android.R.string.ok, null)
                .create();
        }
        return errorDialog;
    }

    /**
     * Reached from connectNextClient once the count is 1 or more. autoSignIn is set true so a
     * later onStart reconnects silently.
     */
    public static void succeedSignIn()
    {
        if (!isReleaseBuild)
        {
            Log.d(TAG, "Succeeded signing in");
        }
        signedIn = true;
        signInError = false;
        autoSignIn = true;
        userInitiatedSignIn = false;

        onLoginResult("");

        // The pending flag is cleared before the call. If cloud is still off, synchronize sets it
        // again for the next sign-in.
        if (hasPendingSynchronize)
        {
        	hasPendingSynchronize = false;
        	synchronize();
        }
    }

    /**
     * Opens "CloudSave" with create-if-missing, reads its bytes and passes them to the native
     * side. When not ready it only marks a pending sync. enableCloud does not call it, so a
     * sign-in that is already in place leaves the sync pending until the next succeedSignIn.
     */
    synchronized public static void synchronize()
    {
        if (enabled && googleApiClient.isConnected() && cloudEnabled && signedIn)
        {
            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
            {
            	// Written in doInBackground and read in onPostExecute. AsyncTask makes the
            	// background writes visible there.
            	private byte[] saveGameData = null;

                @Override
                protected Integer doInBackground(Void... params)
                {
                    // Stays 0 when an exception is thrown. onPostExecute does not read the status.
                    int status = 0;
                    try
                    {
                        // await has no timeout, so this worker blocks until the open finishes.
                        Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient, "CloudSave", true).await();
                        Snapshot snapshot = null;
                        if (open.getStatus().isSuccess())
                        {
                            snapshot = open.getSnapshot();
                        }
                        else if (open.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
                        {
                            // Only a conflict is resolved. Any other failure leaves snapshot null,
                            // and nothing is loaded.
                            snapshot = handleSnapshotResult(open, 0, maxSnapshotConflictResolutionTries);
                        }

                        if (snapshot != null)
                        {
                            try
                            {
                                saveGameData = snapshot.getSnapshotContents().readFully();
                            } 
                            catch (IOException e)
                            {
                                Log.e(TAG, "Failed to read snapshot data");
                            }
                            // The data was only read, so the snapshot is closed without
                            // committing.
                            Games.Snapshots.discardAndClose(googleApiClient, snapshot);
                        }

                        status = open.getStatus().getStatusCode();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Failed to synchronize due to an exception: " + ex);
                    }

                    return status;
                }

                @Override
                protected void onPostExecute(Integer status)
                {
                	// When no data was read, completion is reported directly from onPostExecute.
                	// The loaded case posts both native calls to the updater, in that order.
                	if (saveGameData != null)
                	{
	                	updater.post(new Runnable()
	                	{
	                		@Override
	                		public void run()
	                		{
	                			onStateLoaded(0, saveGameData);
	                			onSynchronizeComplete();
	                		}
	                	});
                	}
                	else
                	{
                		onSynchronizeComplete();
                	}
                }
            };
            task.execute();
        }
        else
        {
        	hasPendingSynchronize = true;
        }
    }

    /**
     * Recursive resolver: each conflict is resolved with the newer snapshot, and the result is
     * handled again at depth + 1.
     */
    private static Snapshot handleSnapshotResult(Snapshots.OpenSnapshotResult open, int depth, int maxDepth)
    {
        Snapshot snapshot = null;

        int status = open.getStatus().getStatusCode();
        int nextDepth = depth + 1;

        switch (status)
        {
            case GamesStatusCodes.STATUS_OK:
                snapshot = open.getSnapshot();
                break;
                
            // Unavailable contents are handled the same way as STATUS_OK: the snapshot already
            // opened is returned as it is, with no conflict resolution.
            case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
                snapshot = open.getSnapshot();
                break;
                
            case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
                Snapshot localSnapshot = open.getSnapshot();
                Snapshot conflictSnapshot = open.getConflictingSnapshot();

                // Keep the most recently modified snapshot
                Snapshot mostRecentSnapshot = localSnapshot;
                // Timestamps are compared as longs. When they are equal, the local snapshot is
                // kept.
                if (localSnapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp())
                {
                    mostRecentSnapshot = conflictSnapshot;
                }

                // A resolve can itself return another conflict, which is why the result goes back
                // through this method.
                Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(googleApiClient, open.getConflictId(), mostRecentSnapshot).await();

                // Example: with a depth of 2 and a maximum of 3 there is no recursion, so snapshot
                // stays null.
                if (nextDepth < maxDepth)
                {
                    snapshot = handleSnapshotResult(resolveResult, nextDepth, maxDepth);
                }
                break;
        }

        return snapshot;
    }

    /**
     * Reports the client's connection state, not signedIn, so it can be true before succeedSignIn
     * has run.
     */
    synchronized public static boolean isSignedIn()
    {
        if (!isReleaseBuild)
        {
            Log.d(TAG, "Signed in: " + googleApiClient.isConnected());
        }
        return googleApiClient.isConnected();
    }

    synchronized public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Opens the snapshot without creating it. Nothing is written until a synchronize has created
     * "CloudSave", and a conflicted open is not successful, so it writes nothing. Calls made while
     * not ready are dropped, not queued.
     */
    synchronized public static void saveData(final int key, final byte[] data)
    {
        if (enabled && googleApiClient.isConnected() && cloudEnabled && signedIn)
        {
            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
            {
                @Override
                protected Integer doInBackground(Void... params)
                {
                    int status = 0;
                    try
                    {
                        Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient, "CloudSave", false).await();
                        if (open.getStatus().isSuccess())
                        {
                            Snapshot snapshot = open.getSnapshot();
                            // writeBytes replaces the snapshot contents with the given bytes.
                            snapshot.getSnapshotContents().writeBytes(data);

                            // An empty change leaves the snapshot metadata as it is.
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                            .build();

                            Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(googleApiClient, snapshot, metadataChange).await();
                            if (!commitResult.getStatus().isSuccess())
                            {
                                Log.w(TAG, "Failed to commit snapshot");
                            }
                        }

                        status = open.getStatus().getStatusCode();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Failed to save data due to an exception: " + ex);
                    }

                    return status;
                }
            };
            task.execute();
        }
    }

    /**
     * After a successful sign-in autoSignIn is true, so each start reconnects silently. A pending
     * resolution activity blocks this until onActivityResult clears it.
     */
    public static void onStart()
    {
        // if we're not expecting an activity result, we should be all set to
        // try a silent sign-in.
        if (!expectingActivityResult && autoSignIn)
        {
            if (!isReleaseBuild)
            {
                Log.d(TAG, "Not expecting an activity result and auto signing in, starting connections");
            }
            startConnections();
        }
    }

    public static void onPause()
    {
    }

    public static void onResume()
    {
    }

    /**
     * Disconnects and clears signedIn but leaves autoSignIn set, so the next onStart reconnects.
     */
    public static void onStop()
    {
        if (!isReleaseBuild)
        {
            Log.d(TAG, "Stopping all clients due to @onStop");
        }
        killConnections();
        signedIn = false;
        signInError = false;
    }

    public static void onDestroy()
    {
    }

    /**
     * Only the sign-in resolution code is handled. The count was reset by beginSignIn or
     * killConnections, so a successful reconnect finishes sign-in on its first onConnected.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_RESOLVE)
        {
            expectingActivityResult = false;
            if (!isReleaseBuild)
            {
                Log.d(TAG, "Got activity result with resultCode " + resultCode);
            }

            if(resultCode == Activity.RESULT_OK)
            {
                connectCurrentClient(); // will eventually call #succeedSignIn()
            }
            else
            {
                // Resolution was cancelled or failed
                giveUp();
            }
        }
    }

    /**
     * Turns client callbacks into steps of the sign-in flow.
     */
    static class CcUtilsGooglePlayServicesListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
    {
    	@Override
        public void onConnected(Bundle connectionHint)
    	{
    		// Raising the count from 0 to 1 makes connectNextClient call succeedSignIn.
    		currentlyConnectedClient++;

            if (!isReleaseBuild)
            {
                Log.d(TAG, "Connecting client " + currentlyConnectedClient);
            }

            connectNextClient();
    	}

        @Override
        public void onConnectionSuspended(int cause)
        {
            if (!isReleaseBuild)
            {
                Log.d(TAG, "Connection suspended, attempting to connect");
            }

            // The count is not reset here. After a suspension the next onConnected raises it from
            // 1 to 2, which is still 1 or more, so succeedSignIn runs again and onLoginResult("")
            // fires a second time.
            googleApiClient.connect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
	    	// Ignore failures while a resolution is already in progress
	        if (!expectingActivityResult)
	        {
		    	// Stored even when the user did not start the sign-in, so a later beginSignIn
		    	// resolves it directly.
		    	connectionResult = result;
		        Log.e(TAG, "Connection failed with result " + connectionResult.toString());
		        
		        // Only a user-initiated sign-in opens the resolution UI. A silent attempt from
		        // onStart only records the failure.
		        if (userInitiatedSignIn)
		        {
		        	resolveConnectionResult();
		        }
	        }
        }
    }
}
