// Stand-in for Google Play Games' SnapshotMetadata (not part of this project).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata
{
    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;
    private final long progressValue;

    SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp, long progressValue)
    {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.progressValue = progressValue;
    }

    public String getUniqueName()
    {
        return uniqueName;
    }

    public String getDescription()
    {
        return description;
    }

    public long getLastModifiedTimestamp()
    {
        return lastModifiedTimestamp;
    }

    public long getProgressValue()
    {
        return progressValue;
    }

    // Every commit reaches the in-memory store at once, so no change is ever pending.
    public boolean hasChangePending()
    {
        return false;
    }
}
