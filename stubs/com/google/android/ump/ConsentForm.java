// Stand-in for Google's User Messaging Platform (consent; not part of this project).
package com.google.android.ump;

public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }
}
