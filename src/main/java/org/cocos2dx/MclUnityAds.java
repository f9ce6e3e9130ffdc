package org.cocos2dx;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class MclUnityAds extends MclService
{
    // Unity Ads starts at once, without consent.
    @Override
    public void onInitializeAdsWithoutConsent()
    {
        UnityAds.initialize(MclCocosAndroid.activity, MclCocosAndroid.ndk_getProp("unityads_game_id"), false);
    }

    // Told of the consent when it comes.
    @Override
    public void onInitializeAdsWithConsent()
    {
        MetaData gdprMetaData = new MetaData(MclCocosAndroid.activity);
        gdprMetaData.set("gdpr.consent", true);
        gdprMetaData.commit();
    }
}
