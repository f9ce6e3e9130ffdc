package org.cocos2dx;

import com.google.android.gms.ads.MobileAds;

public class MclAdmob extends MclService
{
    // AdMob starts only once consent allows ads.
    @Override
    public void onInitializeAdsWithConsent()
    {
        MobileAds.initialize(MclCocosAndroid.activity);
    }
}
