/*
 * Passes each lifecycle callback and activity result of the launcher activity to the static
 * MclCocosAndroid. For create, start, restart, resume and results, super runs first. For pause,
 * stop and destroy, MclCocosAndroid is told first, before the framework's own teardown.
 */
package com.selvedor.coloroil.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.MclCocosAndroid;

// The launcher activity: forwards every lifecycle event to MclCocosAndroid.
public class AppActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MclCocosAndroid.onCreate(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        MclCocosAndroid.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        MclCocosAndroid.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MclCocosAndroid.onResume();
    }

    @Override
    protected void onPause()
    {
        MclCocosAndroid.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        MclCocosAndroid.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        MclCocosAndroid.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        MclCocosAndroid.onDestroy();
        super.onDestroy();
        // A second destroy call that runs after super.onDestroy, for work that has to follow the
        // framework's teardown.
        MclCocosAndroid.onDestroyFinal();
    }
}
