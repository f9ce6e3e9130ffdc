// Stand-in for Google Play services' ConnectionResult (not part of this project): why a connection
// failed.
package com.google.android.gms.common;

public final class ConnectionResult
{
    public static final int NETWORK_ERROR = 7;

    private final int errorCode;

    public ConnectionResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
