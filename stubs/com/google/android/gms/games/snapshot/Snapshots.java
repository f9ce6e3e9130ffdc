// Stand-in for Google Play Games' saved games (not part of this project; no game server is
// rebuilt): the "cloud" is an in-memory store kept for the process, one entry per unique name.
// Every call works at once; on a client without a connected games and Drive API it gives
// STATUS_CLIENT_RECONNECT_REQUIRED. Conflicts can't arise in one store, so the policy is unused.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Snapshots
{
    public static final int RESOLUTION_POLICY_HIGHEST_PROGRESS = 4;

    static class StatusResult
    {
        private final Status status;

        StatusResult(int statusCode)
        {
            status = new Status(statusCode);
        }

        public Status getStatus()
        {
            return status;
        }
    }

    public static class LoadSnapshotsResult extends StatusResult
    {
        private final List<SnapshotMetadata> snapshots;

        LoadSnapshotsResult(int statusCode, List<SnapshotMetadata> snapshots)
        {
            super(statusCode);
            this.snapshots = snapshots;
        }

        /**
         * This stub gives a plain List, whereas Play services gives a SnapshotMetadataBuffer.
         */
        public List<SnapshotMetadata> getSnapshots()
        {
            return snapshots;
        }

        /**
         * The body is empty in this stub; in Play services, release frees the result's metadata
         * buffer.
         */
        public void release()
        {
        }
    }

    public static class OpenSnapshotResult extends StatusResult
    {
        private final Snapshot snapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot)
        {
            super(statusCode);
            this.snapshot = snapshot;
        }

        public Snapshot getSnapshot()
        {
            return snapshot;
        }
    }

    public static class CommitSnapshotResult extends StatusResult
    {
        CommitSnapshotResult(int statusCode)
        {
            super(statusCode);
        }
    }

    public static class DeleteSnapshotResult extends StatusResult
    {
        DeleteSnapshotResult(int statusCode)
        {
            super(statusCode);
        }
    }

    // Unique name -> the last committed snapshot
    private static final TreeMap<String, Snapshot> store = new TreeMap<>();

    private static boolean connected(GoogleApiClient client)
    {
        return client.hasConnectedApi(Games.API) && client.hasConnectedApi(Drive.API);
    }

    /**
     * forceReload is ignored, and each load reads the in-memory store as it stands, whereas Play
     * services uses this flag to decide whether to refresh from the server.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload)
    {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        if (!connected(client))
            return new PendingResult<>(new LoadSnapshotsResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, list));
        synchronized (store)
        {
            for (Snapshot s : store.values())
                list.add(s.getMetadata());
        }
        return new PendingResult<>(new LoadSnapshotsResult(GamesStatusCodes.STATUS_OK, list));
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata, int conflictPolicy)
    {
        return open(client, metadata.getUniqueName(), false, conflictPolicy);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound, int conflictPolicy)
    {
        if (!connected(client))
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null));
        synchronized (store)
        {
            Snapshot stored = store.get(fileName);
            if ((stored == null) && createIfNotFound)
            {
                stored = new Snapshot(new SnapshotMetadata(fileName, null, System.currentTimeMillis(), 0), new byte[0]);
                store.put(fileName, stored);
            }
            if (stored == null)
                return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null));
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK,
                    new Snapshot(stored.getMetadata(), stored.getSnapshotContents().readFully())));
        }
    }

    /**
     * The body is empty in this stub, whereas Play services discards the snapshot's changes and
     * closes it. Here open hands out a copy, so the store already stays as it was.
     */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
    {
    }

    // Stores the snapshot's contents with the change's description and progress, modified now.
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
    {
        if (!connected(client))
            return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : old.getDescription(),
                System.currentTimeMillis(),
                change.getProgressValue() != null ? change.getProgressValue() : old.getProgressValue());
        synchronized (store)
        {
            store.put(metadata.getUniqueName(), new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
        }
        return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
    }

    public PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata)
    {
        if (!connected(client))
            return new PendingResult<>(new DeleteSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
        synchronized (store)
        {
            boolean found = store.remove(metadata.getUniqueName()) != null;
            return new PendingResult<>(new DeleteSnapshotResult(found ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND));
        }
    }
}
