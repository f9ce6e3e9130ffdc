// Stand-in for the Google Mobile Ads SDK (not part of this project): it only logs that it was
// started; no ads are requested or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds
{
    public static void initialize(Context context)
    {
        Log.i("MobileAds", "initialized for " + context.getPackageName());
    }
}
