// Stand-in for Google Play Games' activity result codes (not part of this project).
package com.google.android.gms.games;

public final class GamesActivityResultCodes
{
    // What the games screens return when the user signed out inside them.
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
