// Stand-in for Google Play services' PendingResult (not part of this project): the stand-in works
// at once, so the result is ready when the call returns.
package com.google.android.gms.common.api;

public final class PendingResult<R>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public R await()
    {
        return result;
    }
}
