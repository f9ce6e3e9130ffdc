/*
 * Robolectric tests that drive AppActivity through TestApp and check what MclCocosAndroid exposes:
 * lifecycle forwarding to registered services, a user id kept in the activity's preferences,
 * device and app facts, window and intent control, answers to other apps, and the debug console.
 * Before each test, newProcess resets the state and registers a fresh Recorder, so events and
 * settings from earlier tests do not carry over.
 */
package com.selvedor.coloroil.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.cocos2dx.MclCocosAndroid;
import org.cocos2dx.MclService;
import org.cocos2dx.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    // Records the lifecycle events that reach a service, and takes screen space like a banner.
    static class Recorder extends MclService
    {
        /**
         * Event names in arrival order, compared as one whole list in the lifecycle test.
         */
        final ArrayList<String> events = new ArrayList<>();
        /**
         * Heights in pixels reported as the top and bottom indents; left and right stay 0.
         */
        int top;
        int bottom;

        @Override public void onCreate() { events.add("create"); }
        @Override public void onStart() { events.add("start"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onDestroy() { events.add("destroy"); }
        @Override public void getIndents(Rect rect) { rect.set(0, top, 0, bottom); }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void newProcess() throws Exception
    {
        // The recorder is registered before any activity starts, so it sees the create event.
        TestApp.newProcess();
        TestApp.addService(recorder);
    }

    @Test
    public void lifecycleReachesServicesAndKeepsUserId() throws Exception
    {
        ActivityController<AppActivity> controller = TestApp.start();
        Activity activity = controller.get();
        String id = activity.getPreferences(Context.MODE_PRIVATE).getString("mclUserId", null);
        // The id is "User" followed by eight uppercase hex digits; the id itself is passed as the
        // failure message.
        assertTrue(id, id.matches("User[0-9A-F]{8}"));

        controller.pause();
        boolean[] ran = { false };
        MclCocosAndroid.delayCall(() -> ran[0] = true, 10);
        TestApp.idle();
        // While the activity is paused, a delayed call stays pending even after the looper runs;
        // it runs only after resume.
        assertFalse(ran[0]);
        controller.resume();
        TestApp.idle();
        assertTrue(ran[0]);

        controller.pause().stop().destroy();
        // The second resume/pause pair comes from the delayed-call check; restart never shows
        // because MclService has no restart hook for Recorder to override.
        assertEquals("[create, start, resume, pause, resume, pause, stop, destroy]", recorder.events.toString());

        // A later start, in a new process, reads the same id back.
        TestApp.newProcess();
        Activity again = TestApp.start().get();
        assertEquals(id, again.getPreferences(Context.MODE_PRIVATE).getString("mclUserId", null));
    }

    @Test
    public void servicesAvailable()
    {
        TestApp.start();
        // Availability comes back as 1 or 0, matched on the exact service-name spelling; billing
        // gives 0 here.
        assertEquals(1, MclCocosAndroid.ndk_isServiceAvailable("admob"));
        assertEquals(1, MclCocosAndroid.ndk_isServiceAvailable("UnityAds"));
        assertEquals(1, MclCocosAndroid.ndk_isServiceAvailable("google_gamesclient"));
        assertEquals(0, MclCocosAndroid.ndk_isServiceAvailable("billing"));
    }

    @Test
    public void deviceAndAppFacts()
    {
        Activity activity = TestApp.start().get();
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, MclCocosAndroid.ndk_getDPI());

        recorder.top = 48;
        recorder.bottom = 120;
        // Indents are packed as bottom * 65536 + top: 120 * 65536 + 48 = 7864368, so each half
        // holds at most 65535.
        assertEquals(120 * 65536 + 48, MclCocosAndroid.ndk_getViewIndents());

        Paint paint = new Paint();
        paint.setTextSize(20);
        int packed = MclCocosAndroid.ndk_measureText("Hello", "sans-serif", 20);
        // Text size is packed as lineHeight * 30000 + width, so the quotient gives the line height
        // and the remainder the width; a width must stay below 30000 to decode correctly.
        assertEquals((int) paint.getFontSpacing(), packed / 30000);
        assertEquals((int) paint.measureText("Hello"), packed % 30000);

        long tick = MclCocosAndroid.ndk_getStartupTick();
        SystemClock.sleep(1500);
        // The startup tick follows the clock in milliseconds: the 1500 ms sleep moves
        // Robolectric's clock, and the tick, by exactly 1500.
        assertEquals(tick + 1500, MclCocosAndroid.ndk_getStartupTick());

        assertEquals("1.7.3", MclCocosAndroid.ndk_getAppVersion());
        assertEquals("ca-app-pub-3940256099942544~3347511713", MclCocosAndroid.ndk_getProp("com.google.android.gms.ads.APPLICATION_ID"));
        // An unknown property gives null, not an empty string.
        assertNull(MclCocosAndroid.ndk_getProp("missing"));

        assertEquals(1, MclCocosAndroid.ndk_isConnectedToInternetQuick());
        TestApp.setOnline(false);
        // The quick connectivity check follows TestApp's simulated network state.
        assertEquals(0, MclCocosAndroid.ndk_isConnectedToInternetQuick());
    }

    @Test
    public void screenControl()
    {
        Activity activity = TestApp.start().get();
        MclCocosAndroid.ndk_setKeepScreenOn(1);
        // 1 sets the keep-screen-on flag on the activity's own window, and 0 clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MclCocosAndroid.ndk_setKeepScreenOn(0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MclCocosAndroid.ndk_openURL("https://example.com/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The URL reaches the ACTION_VIEW intent unchanged.
        assertEquals("https://example.com/help", started.getDataString());

        MclCocosAndroid.ndk_deactivateApp();
        // Deactivation moves the task to the back without finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedProgressAnswersOtherApps()
    {
        TestApp.start();
        // The stored progress is what another app receives when it asks.
        MclCocosAndroid.ndk_SharedProgressSet("level=12");

        Intent request = new Intent().putExtra("callType", "getSharedInfo");
        // All the work happens in onCreate: the activity answers and finishes at once.
        Activity answer = Robolectric.buildActivity(SharedProgressActivity.class, request).create().get();
        assertTrue(answer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        assertEquals("level=12", shadowOf(answer).getResultIntent().getStringExtra("value"));

        Intent other = new Intent().putExtra("callType", "getOther");
        answer = Robolectric.buildActivity(SharedProgressActivity.class, other).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        // Any other callType still gets RESULT_OK, only without the value extra.
        assertNull(shadowOf(answer).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void consoleOpensAndCloses()
    {
        Activity activity = TestApp.start().get();
        MclCocosAndroid.ndk_activateConsole("config.json");
        // The console is built on a posted task, so the looper must run before the view exists.
        TestApp.idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The console is the content view's last child, and its text view is the console's own
        // last child.
        ViewGroup console = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        String text = ((TextView) console.getChildAt(console.getChildCount() - 1)).getText().toString();
        assertTrue(text, text.contains("Device model: " + Build.MODEL + "\n"));
        assertTrue(text, text.contains("App package: com.selvedor.coloroil.free\nConfig: config.json\n"));

        // Child indices 0 to 3 are the Reload, Delete, Finish App and Exit buttons.
        console.getChildAt(3).performClick(); // Exit
        assertEquals(View.GONE, console.getVisibility());
        // Exit hides only the console; the content view stays visible.
        assertNotEquals(View.GONE, content.getVisibility());
        console.getChildAt(2).performClick(); // Finish App
        assertTrue(activity.isFinishing());
    }
}
