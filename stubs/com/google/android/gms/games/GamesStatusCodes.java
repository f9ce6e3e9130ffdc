// Stand-in for Google Play Games' status codes (not part of this project): the codes that the
// stand-in gives.
package com.google.android.gms.games;

public final class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    public static String getStatusString(int statusCode)
    {
        switch (statusCode)
        {
            case STATUS_OK:
                return "STATUS_OK";
            case STATUS_CLIENT_RECONNECT_REQUIRED:
                return "STATUS_CLIENT_RECONNECT_REQUIRED";
            case STATUS_SNAPSHOT_NOT_FOUND:
                return "STATUS_SNAPSHOT_NOT_FOUND";
            default:
                return "unknown status code " + statusCode;
        }
    }
}
