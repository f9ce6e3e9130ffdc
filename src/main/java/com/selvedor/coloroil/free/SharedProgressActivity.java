package com.selvedor.coloroil.free;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.MclCocosAndroid;

// Started for result by another app; returns its own intent, with the shared progress added for a
// getSharedInfo request.
public class SharedProgressActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MclCocosAndroid.handleSharedProgressRequest(this, getIntent());
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
