// Stand-in for Firebase Analytics (not part of this project): in place of the analytics server,
// each event is written to the log (tag "FirebaseAnalytics") with its parameters and their types,
// for example "JGms_LoadState_OK result(String)=0".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics
{
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder line = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet()))
        {
            Object value = params.get(key);
            line.append(' ').append(key).append('(').append(value.getClass().getSimpleName()).append(")=").append(value);
        }
        Log.i("FirebaseAnalytics", line.toString());
    }
}
