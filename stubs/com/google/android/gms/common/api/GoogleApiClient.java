// Stand-in for Google Play services' client (not part of this project; no sign-in service is
// rebuilt). connect() signs in the one local player on the main thread, or fails with
// ConnectionResult.NETWORK_ERROR when the device has no network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;

public class GoogleApiClient
{
    /**
     * This interface declares only onConnected. The Play services interface also declares
     * onConnectionSuspended(int), so a suspension can't be reported here.
     */
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final GoogleApiClient client;

        public Builder(Context context)
        {
            client = new GoogleApiClient(context);
        }

        public Builder addApi(Api api)
        {
            client.apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            // Each call replaces the callbacks set before, whereas the Play services builder
            // registers every listener passed to it.
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            client.failedListener = listener;
            return this;
        }

        public GoogleApiClient build()
        {
            return client;
        }
    }

    private final Context context;
    private final HashSet<Api> apis = new HashSet<>();
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private volatile boolean connecting = false;
    private volatile boolean connected = false;

    private GoogleApiClient(Context context)
    {
        this.context = context;
    }

    public void connect()
    {
        if (connected || connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting)
                return; // disconnected meanwhile
            connecting = false;
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if ((network == null) || !network.isConnected())
            {
                if (failedListener != null)
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                return;
            }
            connected = true;
            if (callbacks != null)
                callbacks.onConnected(null);
        });
    }

    public void disconnect()
    {
        connecting = false;
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean hasConnectedApi(Api api)
    {
        return connected && apis.contains(api);
    }
}
