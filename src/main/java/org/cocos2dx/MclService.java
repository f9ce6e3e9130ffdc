package org.cocos2dx;

import android.graphics.Rect;

// Base of the outside services that MclCocosAndroid keeps in its serviceList; each hook does
// nothing unless a service needs it.
public abstract class MclService
{
    public void onCreate()
    {
    }

    public void onDestroy()
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    // Screen space taken by the service's views (top and bottom); left empty when none.
    public void getIndents(Rect rect)
    {
    }

    public void onInitializeAdsWithConsent()
    {
    }

    public void onInitializeAdsWithoutConsent()
    {
    }
}
