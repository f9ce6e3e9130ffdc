// Stand-in for Google Play Games' Snapshot (not part of this project): an open saved game.
package com.google.android.gms.games.snapshot;

public final class Snapshot
{
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    Snapshot(SnapshotMetadata metadata, byte[] data)
    {
        this.metadata = metadata;
        contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata()
    {
        return metadata;
    }

    public SnapshotContents getSnapshotContents()
    {
        return contents;
    }
}
