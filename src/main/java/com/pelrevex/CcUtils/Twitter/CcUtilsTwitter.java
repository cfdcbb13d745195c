/*
 * Lets native code post a tweet through the Twitter and Fabric libraries and learn how it went.
 * init2 registers the Twitter and TweetComposer kits with Fabric and sets gotAuth when a session
 * already exists, so it is expected to run before run. run either starts authorization or opens
 * the composer, and reports each outcome to native code as a TwitterEvent ordinal. The authorize
 * path only completes once onActivityResult hands the login result to the shared authClient.
 */
package com.pelrevex.CcUtils.Twitter;

import android.content.Intent;
import android.util.Log;

import com.pelrevex.CcUtils.CcUtils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Logger;

public class CcUtilsTwitter extends CcUtils {
    //--------------------------------------------------------------------------------------------------------------------------------
    //  Enums::
    //--------------------------------------------------------------------------------------------------------------------------------
    enum TwitterEvent {
        /**
         * Native code receives ordinals in declaration order (Success 0, Failure 1, InvalidLogin
         * 2), so reordering these changes what it sees.
         */
        Success,
        Failure,
        InvalidLogin,
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //  Callbacks::
    //--------------------------------------------------------------------------------------------------------------------------------
    static private TwitterAuthClient authClient = null;
    /**
     * Set by init2 when a session exists, or by a successful authorize; nothing here sets it back
     * to false.
     */
    static private boolean gotAuth = false;

    //  Authorizes first if there is no session, then opens the tweet composer with the message.
    static public void run(final String user, final String pass, final String message) {
        if (!gotAuth) {
            authClient = new TwitterAuthClient();
            authClient.authorize(activity, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // Set before re-entering run so the call takes the composer branch instead of
                    // authorizing again.
                    gotAuth = true;
                    CcUtilsTwitter.run(user, pass, message);
                }

                @Override
                public void failure(TwitterException exception) {
                    // On failure the composer is never opened and only Failure is reported.
                    reportTwitterEvent(TwitterEvent.Failure.ordinal());
                }
            });
        } else {
            TweetComposer.Builder builder = new TweetComposer.Builder(context)
                    .text(message);
            builder.show();
            // Reported right after the composer is launched, not after any tweet is actually sent.
            reportTwitterEvent(TwitterEvent.Success.ordinal());
        }
    }

    static public void init2(String key, String secret) {
        TwitterAuthConfig authConfig =  new TwitterAuthConfig(key, secret);
        Fabric.with(context, new Twitter(authConfig), new TweetComposer());

        Logger logger = Fabric.getLogger();
        logger.setLogLevel(Log.VERBOSE);

        // A session that survives from earlier lets run skip authorization.
        gotAuth = Twitter.getSessionManager().getActiveSession() != null;
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //  Native delegate::
    //--------------------------------------------------------------------------------------------------------------------------------
    static public native void reportTwitterEvent(int event);

    //--------------------------------------------------------------------------------------------------------------------------------
    //  CcUtils::
    //--------------------------------------------------------------------------------------------------------------------------------
    static public void onPause() {
    }

    static public void onResume() {
    }

    static public void onStop() {
    }

    static public void onDestroy() {
    }

    static public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // authClient stays null until run first needs to authorize, so results arriving earlier
        // are ignored.
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
