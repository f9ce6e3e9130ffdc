/*
 * Builds one GoogleApiClient whose APIs (Games, Drive or both) are chosen by a bitmask, and
 * reports connection outcomes to a listener. setup must run before any other method, because
 * onStart, onStop, beginUserInitiatedSignIn, signOut and isSignedIn all use the client it builds.
 * Each successful connection sets mConnectOnStart and signOut clears it. While it is set, onStart
 * reconnects; while it is clear, onStart connects only while mAutoSignInAttempts is below
 * mMaxAutoSignInAttempts. onStop always disconnects, so a connection lasts from a start to the
 * next stop.
 */
package org.cocos2dx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

// Signs the player in to Google Play Games and keeps the games client connected while the activity
// is started, from the user's sign-in until the sign-out.
public class GameHelper
{
    /**
     * Bit flags for clientsToUse that may be ORed, e.g. CLIENT_GAMES | CLIENT_SNAPSHOT = 0x09 adds
     * both Games.API and Drive.API.
     */
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_SNAPSHOT = 0x08;

    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity mActivity;
    private final int mRequestedClients;
    private GoogleApiClient mGoogleApiClient = null;
    private GameHelperListener mListener = null;
    /**
     * Unlimited by default; with 0, onStart never connects until a successful connection has set
     * mConnectOnStart.
     */
    private int mMaxAutoSignInAttempts = Integer.MAX_VALUE;
    /**
     * Counts the connects onStart made without a prior sign-in; nothing here resets it.
     */
    private int mAutoSignInAttempts = 0;
    private boolean mConnectOnStart = false; // set by a sign-in, cleared by a sign-out

    public GameHelper(Activity activity, int clientsToUse)
    {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle connectionHint)
                    {
                        // Every successful connect, automatic or user-started, marks the player
                        // for reconnection at later starts.
                        mConnectOnStart = true;
                        mListener.onSignInSucceeded();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult result)
                    {
                        Log.w("GameHelper", "sign-in failed, error " + result.getErrorCode());
                        // mConnectOnStart is left unchanged, so a reconnect that failed is tried
                        // again at the next onStart.
                        mListener.onSignInFailed();
                    }
                });
        // With neither bit set, the client is built with no API added.
        if ((mRequestedClients & CLIENT_GAMES) != 0)
            builder.addApi(Games.API);
        if ((mRequestedClients & CLIENT_SNAPSHOT) != 0)
            builder.addApi(Drive.API);
        mGoogleApiClient = builder.build();
    }

    public void setMaxAutoSignInAttempts(int max)
    {
        mMaxAutoSignInAttempts = max;
    }

    // Reconnects a player who signed in; otherwise tries an automatic sign-in while attempts are left.
    public void onStart(Activity activity)
    {
        // Example with a limit of 1: the first start without a sign-in connects and counts 1; a
        // later start, still not signed in, does nothing.
        if (mConnectOnStart)
            mGoogleApiClient.connect();
        else if (mAutoSignInAttempts < mMaxAutoSignInAttempts)
        {
            mAutoSignInAttempts++;
            mGoogleApiClient.connect();
        }
    }

    public void onStop()
    {
        // mConnectOnStart survives the disconnect, so the next onStart reconnects.
        mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // The games screens give this result when the user signed out inside them.
        if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            signOut();
    }

    public GoogleApiClient getApiClient()
    {
        return mGoogleApiClient;
    }

    public void beginUserInitiatedSignIn()
    {
        // Already connected, no connection callback would fire again, so the listener is told here
        // instead.
        if (mGoogleApiClient.isConnected())
            mListener.onSignInSucceeded(); // already signed in
        else
            mGoogleApiClient.connect();
    }

    public void signOut()
    {
        // Cleared before the disconnect so later starts do not reconnect; automatic attempts can
        // still follow while the count is below the limit.
        mConnectOnStart = false;
        mGoogleApiClient.disconnect();
    }

    public boolean isSignedIn()
    {
        // Only a finished connection counts; a connect still in progress reads as signed out.
        return mGoogleApiClient.isConnected();
    }
}
