/*
 * Bridges the Facebook Android SDK to native code: static fields hold the callback manager, a
 * fetch status and the signed-in user's name and UID, and the native methods receive friends and
 * event codes. init2 has to run first, and onActivityResult has to forward activity results so
 * that login and share callbacks fire. authenticate and postToProfile post work to updater and
 * request login when the current token lacks the needed permission. A successful login reaches
 * handleLogin, which runs any pending action and fetches the profile and friend list in one batch.
 */
package com.pelrevex.CcUtils.Facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pelrevex.CcUtils.CcUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcUtilsFacebook extends CcUtils {
	
	/**
	 * Only CANT_LOGIN, FETCH_NOT_TRIGGERED and FRIENDS_AVAILABLE are ever assigned to status in
	 * this class.
	 */
	enum FacebookStatus // includes login info
	{
		FETCH_NOT_TRIGGERED,
		PROMPTING_FOR_LOGIN,
		CANT_LOGIN,
		FETCHING,
		FRIENDS_AVAILABLE,
		LOGGED_OUT
	}
	
	/**
	 * Events cross to native code as ordinal(), so reordering or inserting constants changes the
	 * integers it sees; FRIENDS_AVAILABLE is sent as 2.
	 */
	enum FacebookEvent
	{
		LOGIN_SUCCESS,
		NO_LOGIN,
		FRIENDS_AVAILABLE,
		POST_SUCCEEDED,
		LOGOUT_SUCCESS,
		NO_INTERNET,
		INVITE_SUCCEEDED
	}
	public static CallbackManager callbackManager;
	/**
	 * Starting at CANT_LOGIN makes the first successful login take the full fetch branch of
	 * handleLogin.
	 */
	public static FacebookStatus status = FacebookStatus.CANT_LOGIN;	
	public static String myName;
	public static String myUID;
	/**
	 * Holds at most one action to rerun after the next successful login; postToProfile sets it,
	 * and handleLogin posts it to updater and clears it.
	 */
	public static Runnable pendingLoginAction;
	
	public static native void addFriend(String uid, String name);
	public static native void reportFacebookEvent(int eventId);
	
	/**
	 * Creates callbackManager, which onActivityResult dereferences, so this must run before any
	 * result is forwarded; the one login callback serves logins from both authenticate and
	 * postToProfile because both use the LoginManager singleton.
	 */
	public static void init2()
	{			
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		
		callbackManager = CallbackManager.Factory.create(); 

        LoginManager.getInstance().registerCallback(callbackManager,
        	new FacebookCallback<LoginResult>()
        	{
                @Override
                public void onSuccess(final LoginResult loginResult)
                {	
                	handleLogin();
                }
                @Override
                public void onCancel()
                {
                	// Cancel and error are handled alike, and resetting to CANT_LOGIN makes the
                	// next login fetch everything again.
                	reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
            		status = FacebookStatus.CANT_LOGIN;
                }
                @Override
                public void onError(FacebookException exception)
                {
                	reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
        			status = FacebookStatus.CANT_LOGIN;
                }
            });
	}
	
	public static boolean isSupported()
	{		
		// Returns true on API level 15 or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return true;
		} else {
			return false;
		}    
	} 
	
	public static void invite(final String name, final String message, final String link, final String image, final String appName, final String appLink)
	{

	}
	
	public static void logout()
	{
		// Only the SDK session is ended; status, myName, myUID and pendingLoginAction keep their
		// values, and no LOGOUT_SUCCESS is reported here.
		updater.post(new Runnable()
		{
			public void run()
			{	
				LoginManager.getInstance().logOut();
	        }
	 	});
	}
	
	public static void resumeSession() 
	{	
	}
	
	public static void authenticate()
	{
		updater.post(new Runnable()
		{
			public void run()
			{
				// A token that already has public_profile skips the login UI; otherwise the
				// dialog's outcome returns through init2's callback once onActivityResult forwards
				// it.
				if ((AccessToken.getCurrentAccessToken() != null) &&
					(AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile")))
				{	
					handleLogin();
				} else {
					LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));				
				}
	        }
	 	});
	}
	
	public static void postToProfile(final String name, final String message, final String link, final String image, final String appName, final String appLink)
	{
		if (isReleaseBuild == false)
		{
			Log.d("CcUtils Facebook", "postToProfile: name: " + name + 
					  "; message: " + message +
					  "; link: " + link +
					  "; image: " + image +
					  "; appName: " + appName +
					  "; appLink: " + appLink
				);
		}
		
		
		
		// Unlike authenticate, the permission check runs on the calling thread; only the share
		// itself is posted to updater.
		if ((AccessToken.getCurrentAccessToken() != null) &&
			(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")))
		{	
			updater.post(new Runnable()
			{
				public void run()
				{
					
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentDescription(message);

					// An empty link or image string leaves that field unset on the shared content.
					if (link.length() > 0)
					{
						builder.setContentUrl(Uri.parse(link));
					}
	
					if (image.length() > 0)
					{
						builder.setImageUrl(Uri.parse(image));
					}
					ShareLinkContent linkContent = builder.build();
	
					// When no share dialog can be shown, nothing is posted and no event is
					// reported.
					if (ShareDialog.canShow(ShareLinkContent.class))
					{
						ShareDialog shareDialog = new ShareDialog(activity);
						
						// Each post registers a new share callback on the shared callbackManager.
						shareDialog.registerCallback(callbackManager,
						    new FacebookCallback<Sharer.Result>()
						    {
						    	@Override
						        public void onSuccess(Sharer.Result result)
						        {
						    		String id = result.getPostId();
		
						    		// Only a result carrying a post ID counts as success; a cancel
						    		// is silent and an error shows a toast instead of a native
						    		// event.
						    		if (id != null)
						    		{
						    			reportFacebookEvent(FacebookEvent.POST_SUCCEEDED.ordinal());
						    		}
						        }
						
						        @Override
						        public void onCancel()
						        {
						        }
						
						        @Override
						        public void onError(FacebookException error)
						        {
						        	Toast.makeText(context, "There was an error while posting to your feed: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						        }
						    });
						
						shareDialog.show(linkContent);	
					}
			
		        }
		 	});
		} else {
			// Without publish_actions a publish login is requested, and the stored retry calls
			// postToProfile again, which rechecks the token and asks again if the permission is
			// still missing.
			LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS).logInWithPublishPermissions(
					activity, 
					Arrays.asList("publish_actions"));
			
			pendingLoginAction = new Runnable() 
			{
				public void run()
				{
					postToProfile(name, message, link, image, appName, appLink);
				}
			};
		}
	}

	public static String getMyName()
	{
		return myName;
	}
	
	public static String getMyUID()
	{
		return myUID;
	}

	public static void onPause()
	{
	}

	public static void onResume()
	{		
	}
	
	public static void onStop()
	{
	}
	
	public static void onDestroy()
	{
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes results to callbackManager so the registered login and share callbacks run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	private static void handleLogin()
	{
		// After one full fetch, a later publish login from postToProfile lands here with
		// FRIENDS_AVAILABLE, so the retried post runs without refetching friends.
		if (status == FacebookStatus.FRIENDS_AVAILABLE)
		{		
			if (pendingLoginAction != null)
			{
				updater.post(pendingLoginAction);
				pendingLoginAction = null;
			}	
		} else {
			// A waiting action, such as a post after its publish login, runs on this login too.
			if (pendingLoginAction != null)
				updater.post(pendingLoginAction);
			pendingLoginAction = null;
			
			// Status stays FETCH_NOT_TRIGGERED until a callback below changes it, so another login
			// during the fetch starts the fetch again.
			status = FacebookStatus.FETCH_NOT_TRIGGERED;
			GraphRequest profileRequest = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject user, GraphResponse response) 
						{
							// A null user means the profile request failed, so the native side
							// gets NO_LOGIN.
							if (user == null)
							{
								if (isReleaseBuild == false)
								{
									Log.d("CcUtils Facebook", "Failed to get newMeRequest");
								}
								status = FacebookStatus.CANT_LOGIN;	
								reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
							} else {				
								try {
									// A missing name or id throws and is caught below, and the
									// return keeps LOGIN_SUCCESS from being reported.
									myName = user.get("name").toString();
									myUID = user.get("id").toString();
								} catch (Exception e) {
									if (isReleaseBuild == false)
									{
										Log.d("CcUtils Facebook", "Failed to get newMeRequest");
									}
									status = FacebookStatus.CANT_LOGIN;
									reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
									return;
								}
								reportFacebookEvent(FacebookEvent.LOGIN_SUCCESS.ordinal());
							}
						}
			});
			
			// The two callbacks report independently, so the native side may get LOGIN_SUCCESS and
			// NO_LOGIN from one batch, and whichever callback sets status last decides it.
			GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONArrayCallback() {
						@Override
						public void onCompleted(JSONArray objects, GraphResponse response) 
						{
							if(objects == null) 
							{
								if (isReleaseBuild == false)
								{
									Log.d("CcUtils Facebook", "Invalid Object for NewMyFriendsRequest");
								}
								status = FacebookStatus.CANT_LOGIN;
								reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
							} else {			
								for (int i = 0; i < objects.length(); ++i) {
			                        JSONObject obj;
									// Both start empty, so an entry whose fields fail to parse is
									// skipped by the length check instead of being added.
									String name = "";
			                        String uid = "";
									
									try {
				                        obj = (JSONObject) objects.get(i);
										name = obj.getString("name");
										uid = obj.getString("id");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									
									if ((name != null) && (name.length() > 0) &&
										(uid != null) && (uid.length() > 0))
									{
										addFriend(uid, name);
									}
								}
								// Set even when the list is empty, after addFriend has run for
								// every valid entry.
								status = FacebookStatus.FRIENDS_AVAILABLE;	
								reportFacebookEvent(FacebookEvent.FRIENDS_AVAILABLE.ordinal());
							}
						}
			});
			
			// Execution is asynchronous, so handleLogin returns before any profile or friend data
			// arrives.
			GraphRequestBatch batch = new GraphRequestBatch(
					profileRequest,
					friendsRequest );
			batch.executeAsync();
		}
	}
	
	
}
