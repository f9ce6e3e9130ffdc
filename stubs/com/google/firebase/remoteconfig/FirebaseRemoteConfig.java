// Stand-in for Firebase Remote Config (not part of this project). The "server" is a key=value file
// (java.util.Properties format) named by the system property firebase.remoteconfig.file:
// fetchAndActivate reads it and makes its values the active ones; getString gives the active value,
// or "" for a key that has none. With no file set or readable, the active values stay as they were.
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class FirebaseRemoteConfig
{
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance()
    {
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
    }

    public synchronized void fetchAndActivate()
    {
        String file = System.getProperty("firebase.remoteconfig.file");
        if (file == null)
            return;
        Properties fetched = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            fetched.load(in);
            active = fetched;
        }
        catch (IOException e)
        {
            Log.w("FirebaseRemoteConfig", "fetch failed: " + e);
        }
    }

    public synchronized String getString(String key)
    {
        return active.getProperty(key, "");
    }
}
