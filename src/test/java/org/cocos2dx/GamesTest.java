/*
 * Robolectric tests of the Google Play Games paths in MclCocosAndroid, run against TestApp's
 * simulated games client and cloud store. They cover sign-in and sign-out together with
 * GameHelper's reconnect rule, scores and achievements, the per-device snapshot files used for
 * cloud saves, the guards on loading and clearing, and the console's snapshot tools. Each test
 * starts with a fresh process and activity. Sign-in, loads and saves finish asynchronously, so the
 * tests drain or idle TestApp before checking results.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.selvedor.coloroil.free.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GamesTest
{
    /**
     * Kept so tests can drive later lifecycle steps and reach the activity's shadow.
     */
    private ActivityController<AppActivity> controller;

    @Before
    public void startApp() throws Exception
    {
        TestApp.newProcess();
        controller = TestApp.start();
    }

    @After
    public void clearSettings()
    {
        // System properties outlive a test, so the player name is cleared after each one.
        System.clearProperty("gms.playerName");
    }

    /**
     * If two snapshots share a name, the later one replaces the earlier in the map.
     */
    private static HashMap<String, SnapshotMetadata> cloudByName()
    {
        HashMap<String, SnapshotMetadata> byName = new HashMap<>();
        for (SnapshotMetadata m : TestApp.cloud())
            byName.put(m.getUniqueName(), m);
        return byName;
    }

    /**
     * Logout followed by sign-in runs a fresh cloud load; the log is cleared in between, so later
     * checks see only that load's entries.
     */
    private static void relogin() throws Exception
    {
        MclCocosAndroid.ndk_GoogleGames_Logout();
        ShadowLog.clear();
        TestApp.signIn();
    }

    @Test
    public void signInAndOut() throws Exception
    {
        System.setProperty("gms.playerName", "Ann");
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged());
        TestApp.signIn();
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_IsLogged());
        assertEquals("Ann", MclCocosAndroid.ndk_GoogleGames_GetLoggedUserName());

        MclCocosAndroid.ndk_GoogleGames_Logout();
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged());
        // Once signed out, no cloud state can be written.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_CanUpdateState());
    }

    @Test
    public void signInStaysUntilSignOut() throws Exception
    {
        controller.pause().stop();
        controller.restart().resume();
        TestApp.idle();
        // Without an earlier sign-in, a restart leaves the player signed out.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged()); // no automatic sign-in

        TestApp.signIn();
        controller.pause().stop();
        // Stop disconnects, so the player reads as signed out until the next start.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged());
        controller.restart().resume();
        TestApp.drain();
        // The reconnect finishes asynchronously and is awaited before the check, because the
        // sign-in set GameHelper's reconnect flag.
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_IsLogged()); // reconnected

        MclCocosAndroid.ndk_GoogleGames_Logout();
        controller.pause().stop();
        controller.restart().resume();
        TestApp.idle();
        // Logout cleared the reconnect flag, so the next start stays signed out.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged());
    }

    @Test
    public void signInWithoutNetworkFails() throws Exception
    {
        TestApp.setOnline(false);
        TestApp.signIn();
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged());
        // After a failed sign-in the name is an empty string, not null.
        assertEquals("", MclCocosAndroid.ndk_GoogleGames_GetLoggedUserName());
    }

    @Test
    public void leaderboardsAndAchievements() throws Exception
    {
        TestApp.signIn();
        MclCocosAndroid.ndk_GoogleGames_SubmitScore("board1", 120);
        MclCocosAndroid.ndk_GoogleGames_SubmitScore("board1", 80);
        MclCocosAndroid.ndk_GoogleGames_unlockAchievement("ach1");
        // A score of 80 after 120 keeps the best at 120; every submission is still logged.
        assertEquals(Arrays.asList("score 120 on board1, best 120", "score 80 on board1, best 120", "achievement ach1 unlocked"), TestApp.log("Games"));

        ShadowActivity activity = shadowOf(controller.get());
        MclCocosAndroid.ndk_GoogleGames_ShowAchievementView();
        ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
        // Both games screens start for a result with request code 700, so their results come back
        // through onActivityResult.
        assertEquals(700, shown.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());

        MclCocosAndroid.ndk_GoogleGames_ShowLeaderboardView("board1");
        shown = activity.getNextStartedActivityForResult();
        assertEquals(700, shown.requestCode);
        assertEquals("board1", shown.intent.getStringExtra("leaderboardId"));

        // Signed out inside the games screen.
        activity.receiveResult(shown.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        // RESULT_RECONNECT_REQUIRED makes GameHelper sign out.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_IsLogged());
    }

    @Test
    public void cloudSaveKeepsOneFilePerDevice() throws Exception
    {
        TestApp.signIn();
        // Sign-in loads the cloud at once; the logged result matches the game's snapshot count in
        // each test: 0 here, 2 after two devices saved, 4 when all of the game's names are taken.
        assertEquals(Arrays.asList("JGms_LoadState_OK result(String)=0"), TestApp.log("FirebaseAnalytics"));
        // -1 means no sync has happened yet.
        assertEquals(-1, MclCocosAndroid.ndk_GoogleGames_GetLastSyncSecUTC());
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_CanUpdateState());
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_ShouldUpdateState());
        // The first call gives 1 and the next one 0, so the prompt to save comes once.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_ShouldUpdateState());
        // The clock moves forward so the sync time differs from the startup time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // The second argument becomes the snapshot's progress value, as the later checks of 9 and
        // 7 show.
        MclCocosAndroid.ndk_GoogleGames_UpdateState("0a0b", 5);
        TestApp.drain();
        // The last sync time is stored in whole UTC seconds, taken at the moment of the save.
        assertEquals(ShadowSystem.currentTimeMillis() / 1000, MclCocosAndroid.ndk_GoogleGames_GetLastSyncSecUTC());

        // Another device model takes a free file and reads the first one.
        ShadowBuild.setModel("OtherPhone");
        relogin();
        // Each GetState call hands out the next loaded snapshot's data, then null once all have
        // been taken.
        assertEquals("0a0b", MclCocosAndroid.ndk_GoogleGames_GetState());
        assertNull(MclCocosAndroid.ndk_GoogleGames_GetState());
        // The new model has no file of its own, so it is prompted to save.
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_ShouldUpdateState());
        // This device writes to a free name, snapshot1, and leaves the first device's file alone.
        MclCocosAndroid.ndk_GoogleGames_UpdateState("ff", 7);
        TestApp.drain();

        ShadowBuild.setModel("robolectric");
        relogin();
        assertEquals(Arrays.asList("JGms_LoadState_OK result(String)=2"), TestApp.log("FirebaseAnalytics"));
        // The two states can arrive in either order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("0a0b", "ff")), new HashSet<>(Arrays.asList(
                MclCocosAndroid.ndk_GoogleGames_GetState(), MclCocosAndroid.ndk_GoogleGames_GetState())));
        // The first model already owns a file, so it is not prompted.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_ShouldUpdateState());
        MclCocosAndroid.ndk_GoogleGames_UpdateState("0c", 9);
        TestApp.drain();

        HashMap<String, SnapshotMetadata> cloud = cloudByName();
        assertEquals(2, cloud.size());
        // Each file records the saving device's model as its description: the first model owns
        // snapshotTest1dfhdfg and the second owns snapshot1.
        assertEquals("robolectric", cloud.get("snapshotTest1dfhdfg").getDescription());
        assertEquals(9, cloud.get("snapshotTest1dfhdfg").getProgressValue());
        assertEquals("OtherPhone", cloud.get("snapshot1").getDescription());
        assertEquals(7, cloud.get("snapshot1").getProgressValue());
    }

    @Test
    public void withAllFilesTakenTheOldestIsReused() throws Exception
    {
        // A second client writes files the way other devices would.
        GoogleApiClient other = TestApp.cloudClient();
        for (String name : new String[] { "snapshot2", "foreign", "snapshotTest1dfhdfg", "snapshot1", "snapshot3" })
        {
            // The 5 ms gap gives each file a later modification time than the one before, so
            // snapshot2 ends up the oldest.
            Thread.sleep(5); // the cloud keeps wall-clock times
            Snapshot s = Games.Snapshots.open(other, name, true, Snapshots.RESOLUTION_POLICY_HIGHEST_PROGRESS).await().getSnapshot();
            s.getSnapshotContents().writeBytes(new byte[] { 1 });
            Games.Snapshots.commitAndClose(other, s, new SnapshotMetadataChange.Builder().setDescription("model-" + name).build()).await();
        }
        TestApp.signIn();
        // Four of the five files are loaded; "foreign" is not among them.
        assertEquals(Arrays.asList("JGms_LoadState_OK result(String)=4"), TestApp.log("FirebaseAnalytics"));
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_CanUpdateState());
        // With every slot taken, this model is not prompted to save even though it owns no file.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_ShouldUpdateState());
        MclCocosAndroid.ndk_GoogleGames_UpdateState("02", 3);
        TestApp.drain();
        // The save overwrites snapshot2, the oldest of the game's files, and takes it over for
        // this model; "foreign" is left untouched.
        assertEquals("robolectric", cloudByName().get("snapshot2").getDescription());
        assertEquals("model-foreign", cloudByName().get("foreign").getDescription());
    }

    @Test
    public void failedOpenQueuesNothing() throws Exception
    {
        TestApp.signIn();
        MclCocosAndroid.ndk_GoogleGames_UpdateState("0a", 1);
        TestApp.drain();
        GoogleApiClient other = TestApp.cloudClient();
        SnapshotMetadata gone = TestApp.cloud().get(0);
        // Another client deletes the saved snapshot, so opening it again fails.
        Games.Snapshots.delete(other, gone).await();
        ShadowLog.clear();

        // readSnapshot is private, so the test reaches it by reflection and calls it statically.
        Method read = MclCocosAndroid.class.getDeclaredMethod("readSnapshot", GoogleApiClient.class, SnapshotMetadata.class);
        read.setAccessible(true);
        // A failed open returns false, queues no state, and logs the error code as an event.
        assertEquals(false, read.invoke(null, other, gone));
        assertNull(MclCocosAndroid.ndk_GoogleGames_GetState());
        assertEquals(Arrays.asList("JGms_ReadSnapshot_OpenError msg(String)=error=4000"), TestApp.log("FirebaseAnalytics"));
    }

    @Test
    public void loadIsRefusedDuringSave() throws Exception
    {
        TestApp.signIn();
        ShadowLog.clear();
        // Sets the private flag directly to simulate a save in progress.
        TestApp.setField("savingCloudState", true);
        MclCocosAndroid.GoogleGames_LoadState();
        TestApp.drain();
        // A load requested during a save does nothing: nothing is logged and loadingCloudState
        // stays false.
        assertTrue(TestApp.log("FirebaseAnalytics").isEmpty());
        assertEquals(false, TestApp.field("loadingCloudState"));

        TestApp.setField("savingCloudState", false);
        MclCocosAndroid.GoogleGames_LoadState();
        TestApp.drain();
        assertEquals(Arrays.asList("JGms_LoadState_OK result(String)=0"), TestApp.log("FirebaseAnalytics"));
    }

    @Test
    public void clearCloudDeletesEverySnapshot() throws Exception
    {
        TestApp.signIn();
        MclCocosAndroid.ndk_GoogleGames_UpdateState("0a", 1);
        TestApp.drain();
        assertEquals(1, TestApp.cloud().size());

        MclCocosAndroid.ndk_GoogleGames_ClearCloud();
        TestApp.drain();
        // 1 reports success; the result can be read once, and the next read gives -1 because
        // nothing is pending.
        assertEquals(1, MclCocosAndroid.ndk_GoogleGames_GetClearCloudResult());
        assertEquals(-1, MclCocosAndroid.ndk_GoogleGames_GetClearCloudResult());
        assertTrue(TestApp.cloud().isEmpty());

        // A device where the games helper failed to set up.
        TestApp.setField("mGamesHelper", null);
        MclCocosAndroid.ndk_GoogleGames_ClearCloud();
        TestApp.drain();
        // Without a games helper, clearing reports 0.
        assertEquals(0, MclCocosAndroid.ndk_GoogleGames_GetClearCloudResult());
    }

    @Test
    public void consoleReloadsAndDeletesSnapshots() throws Exception
    {
        TestApp.signIn();
        MclCocosAndroid.ndk_GoogleGames_UpdateState("0a", 42);
        TestApp.drain();
        MclCocosAndroid.ndk_activateConsole("config");
        TestApp.idle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup console = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        TextView text = (TextView) console.getChildAt(console.getChildCount() - 1);

        console.getChildAt(0).performClick(); // Reload
        TestApp.drain();
        // Reload lists each snapshot as its index, the model, one more word, then np and the
        // progress value.
        assertTrue(text.getText().toString(), text.getText().toString().matches("(?s).*\n\\[0\\] robolectric \\S+ np 42\n"));

        console.getChildAt(1).performClick(); // Delete
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Delete first asks for confirmation; the positive button runs the deletion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.drain();
        // Each deleted snapshot is reported by name together with its outcome.
        assertTrue(text.getText().toString(), text.getText().toString().endsWith("Delete snapshotTest1dfhdfg: ok\n"));
        assertTrue(TestApp.cloud().isEmpty());
    }
}
