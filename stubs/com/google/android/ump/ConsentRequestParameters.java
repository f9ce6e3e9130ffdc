// Stand-in for Google's User Messaging Platform (consent; not part of this project). The stand-in
// asks no one, so the parameters change nothing.
package com.google.android.ump;

public class ConsentRequestParameters
{
    public static class Builder
    {
        public Builder setTagForUnderAgeOfConsent(boolean value)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
