// Stand-in for the Unity Ads SDK (not part of this project): it only logs that it was started;
// no ads are requested or shown.
package com.unity3d.ads;

import android.content.Context;
import android.util.Log;

public class UnityAds
{
    public static void initialize(Context context, String gameId, boolean testMode)
    {
        Log.i("UnityAds", "initialized, gameId=" + gameId + " testMode=" + testMode);
    }
}
