// Stand-in for Google's User Messaging Platform (consent; not part of this project). The consent
// state is kept in the default shared preferences, as the real one keeps it. When gdpr applies
// (system property ump.gdprApplies, default true) consent is required until the form records it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation
{
    public static final class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus
    {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String STATUS_KEY = "ump_consentStatus";

    private final SharedPreferences prefs;

    ConsentInformation(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Fails when the device has no network; otherwise learns whether consent is required.
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure)
    {
        Handler main = new Handler(Looper.getMainLooper());
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if ((network == null) || !network.isConnected())
        {
            main.post(() -> failure.onConsentInfoUpdateFailure(new FormError()));
            return;
        }
        if (getConsentStatus() == ConsentStatus.UNKNOWN)
        {
            boolean gdprApplies = Boolean.parseBoolean(System.getProperty("ump.gdprApplies", "true"));
            prefs.edit().putInt(STATUS_KEY, gdprApplies ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED).commit();
        }
        main.post(success::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds()
    {
        int status = getConsentStatus();
        return (status == ConsentStatus.OBTAINED) || (status == ConsentStatus.NOT_REQUIRED);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        int status = getConsentStatus();
        if (status == ConsentStatus.UNKNOWN)
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        return status == ConsentStatus.NOT_REQUIRED ? PrivacyOptionsRequirementStatus.NOT_REQUIRED : PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public int getConsentStatus()
    {
        return prefs.getInt(STATUS_KEY, ConsentStatus.UNKNOWN);
    }

    // What the form does when the user agrees: consent is obtained and the TCF values are stored.
    void recordConsent()
    {
        prefs.edit()
                .putInt(STATUS_KEY, ConsentStatus.OBTAINED)
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "11111111111")
                .commit();
    }
}
