/*
 * Reflection and Robolectric helpers for tests of MclCocosAndroid and AppActivity. The static
 * initializer records each static field of MclCocosAndroid and of the Snapshots stub when TestApp
 * is first loaded, and newProcess puts those values back, so TestApp must be loaded before a test
 * changes that state. Work that the code under test posts to the main looper or queues on
 * AsyncTask runs only when idle or drain is called, which is why signIn and cloudClient call them.
 */
package org.cocos2dx;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;
import com.selvedor.coloroil.free.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

// Test helpers. Static state lives as long as the process on a phone, and as long as the
// Robolectric sandbox here, so each test starts from the state of a new process.
public final class TestApp
{
    /**
     * Maps each static field to the object it held at load time. A collection, map or
     * AtomicBoolean stays that same object afterwards, so newProcess has to reset it in place.
     */
    private static final HashMap<Field, Object> initial = new HashMap<>();

    static
    {
        for (Class<?> c : new Class<?>[] { MclCocosAndroid.class, Snapshots.class })
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()))
                {
                    // Private fields need this both for get here and for the set in newProcess,
                    // which reuses these same Field objects.
                    f.setAccessible(true);
                    initial.put(f, get(f));
                }
    }

    private static Object get(Field f)
    {
        try
        {
            return f.get(null);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    // The static state of MclCocosAndroid and the saved-games store as in a new process.
    public static void newProcess() throws Exception
    {
        for (Map.Entry<Field, Object> e : initial.entrySet())
        {
            Object value = e.getValue();
            // Emptying in place resets the live object. For example, a serviceList that received
            // two services through addService is empty again.
            if (value instanceof Collection)
                ((Collection<?>) value).clear();
            else if (value instanceof Map)
                ((Map<?, ?>) value).clear();
            else if (value instanceof AtomicBoolean)
                ((AtomicBoolean) value).set(false);
            // Field.set throws on a static final field even after setAccessible, so final fields
            // get only the in-place reset above.
            if (!Modifier.isFinal(e.getKey().getModifiers()))
                e.getKey().set(null, value);
        }
    }

    public static Object field(String name) throws Exception
    {
        Field f = MclCocosAndroid.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void setField(String name, Object value) throws Exception
    {
        Field f = MclCocosAndroid.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The unchecked cast takes serviceList to be an ArrayList of MclService, and the add goes to
     * the live list.
     */
    @SuppressWarnings("unchecked")
    public static void addService(MclService service) throws Exception
    {
        ((ArrayList<MclService>) field("serviceList")).add(service);
    }

    public static ActivityController<AppActivity> start()
    {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits until the work queued on AsyncTask's serial executor has run, then runs what it posted
    // to the main thread.
    public static void drain() throws Exception
    {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this countDown runs only after every task
        // queued before it. The idle above lets main-thread work queue its tasks ahead of it.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, SECONDS));
        idle();
    }

    public static void setOnline(boolean online)
    {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network so that setOnline(true) can restore it. Two setOnline(false)
        // calls in a row save null, and going online afterwards then leaves no active network.
        if (!online)
            lastNetwork = manager.getActiveNetworkInfo();
        shadowOf(manager).setDefaultNetworkActive(online);
        // GoogleApiClient.connect and ConsentInformation in the stubs read this, so null makes
        // them fail as if offline.
        shadowOf(manager).setActiveNetworkInfo(online ? lastNetwork : null);
    }

    private static NetworkInfo lastNetwork;

    public static void signIn() throws Exception
    {
        MclCocosAndroid.ndk_GoogleGames_Login();
        drain();
    }

    public static List<String> log(String tag)
    {
        ArrayList<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    // A client of its own, to look at the saved games as another device would.
    public static GoogleApiClient cloudClient()
    {
        // Both APIs are added because the Snapshots stub answers STATUS_CLIENT_RECONNECT_REQUIRED
        // unless both are connected.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Games.API).addApi(Drive.API).build();
        client.connect();
        // connect only posts the sign-in to the main looper, and this idle runs it. The client is
        // therefore connected on return unless the network is off.
        idle();
        return client;
    }

    public static List<SnapshotMetadata> cloud()
    {
        // With the network off, the client stays unconnected and load gives an empty list.
        return Games.Snapshots.load(cloudClient(), true).await().getSnapshots();
    }
}
