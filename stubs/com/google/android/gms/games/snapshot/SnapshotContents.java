// Stand-in for Google Play Games' SnapshotContents (not part of this project): the bytes of an open
// saved game.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents
{
    private byte[] data;

    SnapshotContents(byte[] data)
    {
        this.data = data;
    }

    public synchronized byte[] readFully()
    {
        return data.clone();
    }

    public synchronized boolean writeBytes(byte[] content)
    {
        data = content.clone();
        return true;
    }
}
