/*
 * Holds all process-wide state in static fields and exposes it through public static methods:
 * lifecycle hooks that log a short activity event trail, keep started and running state and
 * forward each call to every registered MclService, plus helpers for ad consent, Firebase
 * analytics, Google Play Games cloud saves, a debug console and text measurement. onCreate has to
 * run first, since it stores the activity and creates the services and the GameHelper that the
 * other methods read. A successful sign-in starts GoogleGames_LoadState on a worker thread. It
 * reads the known snapshots into a queue that ndk_GoogleGames_GetState drains, and it decides
 * whether ndk_GoogleGames_UpdateState may write. Loads and saves exclude each other through flags
 * checked under cloudStateSync. Ad initialization starts 500 ms after ndk_firstFrameDisplayed, and
 * its consent-based path runs at most once.
 */
package org.cocos2dx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class MclCocosAndroid {

    /**
     * Shared by every helper below and null until onCreate; while it is null, REPORT_EVENT and
     * REPORT_EXCEPTION drop their events.
     */
    public static Activity activity; // set in onCreate

    // True between onResume() and onPause(); used to postpone delayed calls while the activity is inactive.
    public static boolean activityRunning = false;

    /**
     * Created when the class is first initialized, so it is bound to that thread's looper;
     * delayCall, callPendingRunnables and ndk_firstFrameDisplayed all post through it.
     */
    public static Handler handler = new Handler();

    /**
     * Nothing in this class reads it, so the many emptyOp = null lines below change no state other
     * than this field.
     */
    public static Object emptyOp; // put breakpoint here for easy breakpoint on specific code location
    /**
     * Compared against zero to tell whether any activity is started; sign-in handling and cloud
     * error reports are skipped while it is 0.
     */
    private static int activityStarted = 0; // increments on onStart, decrements on onStop

    /**
     * Rolling trail of lifecycle tags and elapsed-time tokens that addActivityEvent trims to the
     * last 20 entries; events flagged LOGF_ACT_EVENTS carry it as a parameter.
     */
    private static ArrayList<String> activityEventList = new ArrayList<>();
    /**
     * Wall-clock time of the latest addActivityEvent call, used to build the gap token before the
     * next event and the trailing gap in the rendered string.
     */
    private static long activityLastEventTick = System.currentTimeMillis();

    /**
     * Stays 0 before onCreate, so until then ndk_getStartupTick returns the time since boot.
     */
    private static long elapsedStartupTick = 0; // used as zero for ndk_getStartupTick

    private static final String ID_QUERY_SHARED_PROGRESS = "QuerySharedProgress";
    private static final int RC_REQUEST_BILLING = 10001;
    private static final int RC_REQUEST_SHARED = 10002;

    /**
     * Unlike the LOGF_ bit flags, this is a parameter key: callers pass it as the param name of
     * REPORT_EVENT, and REPORT_EXCEPTION stores the exception message under it.
     */
    static final String LOGF_MSG = "msg"; // message
    /**
     * Bit flags combined with | and tested with & in REPORT_EVENT and REPORT_EXCEPTION;
     * LOGF_ACT_EVENTS attaches the activity trail and LOGF_SINGLE suppresses repeats of the same
     * name.
     */
    static final int LOGF_OS = 0x1; // log OS event such as crash
    static final int LOGF_ACT_EVENTS = 0x2; // add activity event history
    static final int LOGF_SINGLE = 0x4; // log only one event of this name per application run (for quickly triggered events)

    /**
     * Checked after the J or ex_J prefix is added, so a Java-side event name may have at most 39
     * characters and an exception name at most 36.
     */
    static final int MAX_EVENT_NAME_LENGTH = 40;
    /**
     * Caps the activityEvents parameter; getActivityEventListString cuts leading entries at a
     * comma to stay below it.
     */
    static final int MAX_EVENT_PARAM_VALUE_LENGTH = 100;

    /**
     * Read from, or on first run written to, the activity's private preferences under the key
     * mclUserId in onCreate.
     */
    private static String userId = null; // generated once
    /**
     * Keyed by asset font name and only touched inside the synchronized getTypeface.
     */
    private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<>();

    /**
     * Together with onDestroyCalled, it detects a second onCreate in the same process. onCreate
     * answers that by reporting it and killing the process, because these static fields would
     * otherwise outlive the activity they were set up for.
     */
    private static boolean onCreateCalled = false;
    private static boolean onDestroyCalled = false;
    /**
     * Created empty on the first ndk_getDebugFlags call, so every lookup returns the empty string.
     */
    private static ArrayList<String> debugFlags = null;
    /**
     * Filled only through addService in onCreate, which rejects a second instance of one class;
     * each lifecycle hook walks it in insertion order, MclAdmob first and then MclUnityAds.
     */
    private static ArrayList<MclService> serviceList = new ArrayList<>();
    /**
     * Runnables handed to delayCall while the activity was paused; callPendingRunnables posts them
     * without their delay on the next onResume and then empties the list.
     */
    private static ArrayList<Runnable> pendingRunnables = new ArrayList<>();

    /**
     * Scratch rectangle reused by ndk_getViewIndents and reset before each service fills it.
     */
    private static Rect indentRect = new Rect();
    /**
     * Lets only the first caller of initializeMobileAdsSdkWithConsent through, even though both
     * the immediate check in initializeUMP and the consent form callback can reach it.
     */
    private static AtomicBoolean isMobileAdsWithConsentInitialized = new AtomicBoolean(false);
    /**
     * Set when a consent info update fails; the next onStart clears it and calls initializeUMP
     * again.
     */
    private static boolean umpInitializeAgain = false;

    // Firebase
    private static FirebaseAnalytics firebaseAnalytics;

    // Console
    private static LinearLayout linLayout;
    /**
     * Created by ndk_activateConsole; CONSOLE_MSG and CONSOLE_EXCEPTION dereference it on the UI
     * thread, so the console has to be activated before they are used.
     */
    private static TextView consoleView;
    private static Button reloadButton;
    private static Button deleteButton;
    private static Button clearPurchasesButton; // added to the console only if set
    private static Button finishAppButton;
    private static Button exitButton;

    /**
     * Registered through mGamesHelper.setup in onCreate; it keeps loggedUser in step with sign-in
     * and starts a cloud load after each successful sign-in.
     */
    static GameHelper.GameHelperListener mGameHelperListener = new GameHelper.GameHelperListener()
    {
        @Override
        public void onSignInFailed()
        {
            // ndk_GoogleGames_GetLoggedUserName then returns this empty string.
            loggedUser = "";
        }

        @Override
        public void onSignInSucceeded()
        {
            // Returning here leaves loggedUser and the cloud flags as they were.
            GoogleApiClient apiClient = mGamesHelper.getApiClient();
            if (apiClient == null) return;
            if (activityStarted == 0)
            {
                // Signed in while the activity is stopped; cloud state is not loaded in this case.
                REPORT_EVENT("Gms_SignInAfterStopError", LOGF_OS | LOGF_ACT_EVENTS);
                return;
            }
            try
            {
                // Each branch sets loggedUser for this sign-in: the display name, "..." when there
                // is no player object, or "Unknown" when the lookup throws.
                Player p = Games.Players.getCurrentPlayer(apiClient);
                if (p != null)
                    loggedUser = p.getDisplayName();
                else
                    loggedUser = "...";
            }
            catch (Throwable t)
            {
                REPORT_EXCEPTION("Gms_GetPlayerOnSignIn", t);
                loggedUser = "Unknown";
            }
            // Saving stays blocked until GoogleGames_LoadState has read the existing snapshots and
            // chosen a slot; a save before that could replace cloud data this device has not read
            // yet.
            canSaveDataToCloud = false;
            shouldSaveDataToCloud = false;
            GoogleGames_LoadState();
            emptyOp = null;
        }
    };
    /**
     * Null when creation failed in onCreate; the Games entry points test it before use.
     */
    private static GameHelper mGamesHelper;

    private static String loggedUser = ""; // current logged user in Google Games, if any
    /**
     * ndk_GoogleGames_GetState removes entries from the front, so states come out in the order
     * readSnapshot queued them.
     */
    private static ArrayList<String> lastReceivedCloudState = new ArrayList<>(); // only set from cloud thread, but interlocked with synchronized on lastReceivedCloudState itself
    private static boolean canSaveDataToCloud = false; // should be false on logout/logstate change
    private static boolean shouldSaveDataToCloud = false; // should be false on any cloud writes; not much used flag
    /**
     * GoogleGames_LoadState passes it to Snapshots.load and then clears it; login and logout set
     * it again.
     */
    private static boolean forceSnapshotReload = true; // request fresh (non-cached) snapshot loading
    /**
     * Stays -1 until the first successful read or commit, and ndk_GoogleGames_GetLastSyncSecUTC
     * returns it unchanged.
     */
    private static long lastSyncTime = -1; // remembered last successful read/write time, in seconds

    /**
     * The slot from CLOUD_FILENAMES that this device writes to, chosen by GoogleGames_LoadState;
     * canSaveDataToCloud becomes true only in that method, after this has been chosen, which
     * ndk_GoogleGames_UpdateState relies on.
     */
    private static String currentCloudSaveFilename = null;
    private static String currentCloudDeviceId = null; // device model, stored as snapshot description
    private static Object cloudStateSync = new Object(); // single synchronization object for various cloud flags, should be held only for small periods of time
    private static boolean loadingCloudState = false;
    private static boolean savingCloudState = false;
    private static int clearCloudResult = -1; // -1=none/notFinished, 0=error, 1=ok
    /**
     * Four fixed snapshot slots; a device takes the slot whose description matches its model, else
     * the first free slot, else the least recently modified one.
     */
    private static final String[] CLOUD_FILENAMES = { "snapshotTest1dfhdfg", "snapshot1", "snapshot2", "snapshot3" };
    private static final String OLD_SAVE_GAME_NAME = CLOUD_FILENAMES[0]; // Must not change

    /**
     * Has to run before any other method here because it stores the activity. Services are added
     * before FirebaseInit and before their own onCreate calls. GameHelper is created last, so a
     * failure there is caught, leaves mGamesHelper null, and the Games entry points then return
     * early.
     */
    public static void onCreate(final Activity act)
    {
        activity = act;
        elapsedStartupTick = SystemClock.elapsedRealtime(); // elapsed includes sleep time, while uptimeMillis doesn't
        ndk_registerThreadName("javagui");
        addActivityEvent("crt");
        Log.i("MclProcessStart", "started");
        // Locks the activity to portrait and lets the sensor choose between normal and upside-down
        // portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        emptyOp = null;
        // onCreateCalled stays true for the life of the process, so any later onCreate lands in
        // the else branch, which reports the case and ends the process.
        if (!onCreateCalled)
            onCreateCalled = true;
        else
        {
            if (!onDestroyCalled)
            {
                // OnCreate can't be called the second time. We have to kill app.
                emptyOp = null;
                REPORT_EVENT("OnCrt_TwiceError", LOGF_OS | LOGF_ACT_EVENTS);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else
            {
                // OnCreate can't be called after OnDestroy. We have to kill app.
                emptyOp = null;
                REPORT_EVENT("OnCrt_AfterDestroyError", LOGF_OS | LOGF_ACT_EVENTS);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            REPORT_EVENT("OnCrt_Never", LOGF_OS | LOGF_ACT_EVENTS); // should never be reached, the process is killed above
        }
        // The id lives in the activity's own private preferences, so it persists across launches
        // until the app's data is cleared.
        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        userId = sp.getString("mclUserId", null);
        if (userId == null)
        {
            // A random UUID's hashCode gives 32 bits, which are formatted as exactly 8 uppercase
            // hex digits after the word User.
            userId = "User" + String.format("%08X", UUID.randomUUID().hashCode()); // example: User51360E39
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("mclUserId", userId);
            // commit writes synchronously, so the id is stored before startup continues.
            edit.commit();
            emptyOp = null; // first run
        }
        else
            emptyOp = null; // frequently
        // Create services
        addService(new MclAdmob());
        addService(new MclUnityAds());
        FirebaseInit();
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onCreate();
        try
        {
            mGamesHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_SNAPSHOT); // games and snapshots clients
            mGamesHelper.setup(mGameHelperListener);
            mGamesHelper.setMaxAutoSignInAttempts(0); // disable automatic auto-login requests on every application start
        }
        catch (Throwable t)
        { // old device without google play service, etc
            emptyOp = null; // rare
            mGamesHelper = null;
        }
        emptyOp = null; // because mGamesHelper can be null
    }

    /**
     * Marks that onDestroy happened, so a later onCreate in this process is detected, then shuts
     * the native side down before each service runs its own onDestroy.
     */
    public static void onDestroy()
    {
        addActivityEvent("dst"); // for OS crash debugging
        onDestroyCalled = true;
        emptyOp = null; // once per OS launch lifetime
        nativeShutdown();
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onDestroy();
        emptyOp = null;
    }

    /**
     * Kills the process, so none of the static state here carries over into a new activity
     * instance.
     */
    public static void onDestroyFinal() // called at the very end
    {
        emptyOp = null; // verify that application can really be finished
        android.os.Process.killProcess(android.os.Process.myPid());
        emptyOp = null; // normally we should not be here after kill, but just in case
    }

    /**
     * Sends the whole task to the background without finishing the activity, so the activity and
     * these statics stay in place.
     */
    public static void ndk_deactivateApp()
    {
        emptyOp = null;
        addActivityEvent("deact");
        activity.moveTaskToBack(true);
    }

    public static void onRestart()
    {
    }

    /**
     * Each start refreshes remote config and, if the last consent update failed, retries it before
     * GameHelper and the services are started.
     */
    public static void onStart()
    {
        addActivityEvent("sta");
        activityStarted++;
        emptyOp = null; // once per activity run
        // Exceptions thrown by this call are ignored, so the rest of onStart still runs.
        try {
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
        } catch (Throwable t) {
            emptyOp = null;
        }

        if (umpInitializeAgain)
        {
            emptyOp = null; // previous UMP consent info update failed
            umpInitializeAgain = false;
            initializeUMP();
        }
        if (mGamesHelper != null)
            mGamesHelper.onStart(activity);
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onStart();
    }
    /**
     * Services stop before GameHelper does. Cloud saving is switched off here and stays off until
     * GoogleGames_LoadState runs again after a later sign-in.
     */
    public static void onStop()
    {
        addActivityEvent("sto");
        activityStarted--;
        emptyOp = null; // once per activity run
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onStop();
        if (mGamesHelper != null)
        {
            mGamesHelper.onStop();
            canSaveDataToCloud = false;
            shouldSaveDataToCloud = false;
        }
    }

    /**
     * Clearing activityRunning makes delayCall queue runnables instead of posting them.
     */
    public static void onPause()
    {
        addActivityEvent("p");
        activityRunning = false;
        emptyOp = null;
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onPause();
    }

    /**
     * Services resume first and the queued runnables are posted afterwards, so those runnables run
     * after every service's onResume.
     */
    public static void onResume()
    {
        addActivityEvent("r");
        activityRunning = true;
        emptyOp = null;
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onResume();
        callPendingRunnables(); // call runnables that were delayed since activity was inactive
        emptyOp = null; // rarely but ok
    }

    /**
     * Passes every result to GameHelper unfiltered, including request code 700 used by the
     * leaderboard and achievement screens.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        addActivityEvent("actr");
        emptyOp = null; // can be infrequent on Google auth failure
        if (mGamesHelper != null)
            mGamesHelper.onActivityResult(requestCode, resultCode, intent);
    }

    // Checks if external service is supported (and not crashing).
    public static int ndk_isServiceAvailable(String name)
    {
        if (name.equals("admob"))
            return 1;
        if (name.equals("google_gamesclient"))
            return mGamesHelper != null ? 1 : 0;
        if (name.equals("google_ump"))
            return 1;
        if (name.equals("firebase"))
            return 1;
        if (name.equals("shared_progress"))
            return 1;
        if (name.equals("UnityAds"))
            return 1;
        return 0;
    }

    // tcfString is a bitstring of "0 0 1 1 0 1", values are "1" or "0" chars, 11 chars
    // example for fullConsent: "11111111111"
    // bitIndex is consistently 1-based, ie checkTcfBit(x,1) checks first bit
    private static boolean checkTcfBit(String tcfString, int bitIndex) {
        // Indexes past the end of the string, including any index on an empty string, count as 0.
        // Example: for "0110", index 2 is true and index 5 is false.
        if(bitIndex <= tcfString.length()) {
            if (tcfString.charAt(bitIndex-1) == '1') {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when gdprApplies is 1 and the first 11 purpose characters are all '1'. Users
     * outside GDPR scope (0) or without the key (-1) get false. Example: "1111111111101" gives
     * true and "1111111111" gives false because it has only ten characters.
     */
    private static boolean isFullConsent()
    {
        // Reads the IAB TCF keys that the consent SDK stores in the default shared preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sp.getInt("IABTCF_gdprApplies", -1) == 1) // check if eu consent is required for this user
        {
            String fullConsent = "11111111111";
            String purposeConsents = sp.getString("IABTCF_PurposeConsents", "");
            if(purposeConsents != null && purposeConsents.length() >= fullConsent.length() && purposeConsents.substring(0, fullConsent.length()).equals(fullConsent))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Requests a consent info update and shows the consent form when the SDK requires it.
     * Consent-based ad initialization can start in two places: immediately, from consent stored in
     * an earlier session, and after the form closes. When both fire,
     * isMobileAdsWithConsentInitialized lets only the first one through.
     */
    private static void initializeUMP()
    {
        emptyOp = null; // call it formally to allow frequent logging (object may reuse)
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        // Stored in a field so ndk_isPrivacyOptionsRequired and ndk_showPrivacyOptionsForm can
        // reach it; logTcfStrings reads it too, so this assignment has to come before that call.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        logTcfStrings();
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    emptyOp = null; // formal call for allowing frequent logging
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        loadAndShowError ->
                        {
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                emptyOp = null; // to avoid frequent logging, put breakpoint here if necessary
                            }
                            else
                                emptyOp = null;
                            // Runs after both success and error, so canRequestAds is checked even
                            // when the form failed and consent from earlier may still allow ads.
                            logTcfStrings();
                            // Consent has been gathered.
                            if (consentInformation.canRequestAds())
                                initializeMobileAdsSdkWithConsent(); // full consent
                            else
                                emptyOp = null;
                    });
                },
                formError -> {
                    emptyOp = null;
                    // The next onStart sees this flag and retries initializeUMP.
                    umpInitializeAgain = true;
                });
        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds())
            initializeMobileAdsSdkWithConsent(); // retrieved from previous session
    }

    private static ConsentInformation consentInformation;

    /**
     * Returns 0 until initializeUMP has run, because consentInformation is set only there.
     */
    public static int ndk_isPrivacyOptionsRequired()
    {
        if (consentInformation == null)
            return 0;
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ? 1 : 0;
    }

    public static void ndk_showPrivacyOptionsForm()
    {
        // Runs on the UI thread, where the form is shown over the activity; before initializeUMP
        // has run it does nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (consentInformation == null)
                    return;
                emptyOp = null; // call it formally to allow frequent logging (object may reuse)
                UserMessagingPlatform.showPrivacyOptionsForm(
                        activity,
                        formError ->  {
                            if (formError != null)
                                // Handle the error.
                                emptyOp = null;
                        });
            }
        });
    }

    /**
     * Starts the consent flow and, without waiting for it, tells each service to initialize ads
     * without consent. The consent-based call may come before this one, when stored consent
     * already allows ads, or later from the form callback.
     */
    private static void initializeMobileAdsSdk()
    {
        emptyOp = null; // call it formally to allow frequent logging (object may reuse)
        initializeUMP();
        initializeMobileAdsSdkWithoutConsent();
    }

    private static void initializeMobileAdsSdkWithConsent()
    {
        // getAndSet reads and sets the flag in one atomic step, so of two calls, for example the
        // immediate check and the form callback, only the first reaches the services.
        if (isMobileAdsWithConsentInitialized.getAndSet(true))
        {
            emptyOp = null; // may become frequent, check if never happens
            return;
        }
        emptyOp = null; // formal call for allowing frequent logging
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onInitializeAdsWithConsent();
    }
    private static void initializeMobileAdsSdkWithoutConsent()
    {
        emptyOp = null; // formal call for allowing frequent logging
        for (int i = 0; i < serviceList.size(); i++)
            serviceList.get(i).onInitializeAdsWithoutConsent();
    }

    public static boolean firstFrameDisplayed = false; // used for delayed MobileAds initialization

    /**
     * Repeat calls return at once, so ads are initialized from here at most once per process.
     */
    public static void ndk_firstFrameDisplayed()
    {
        if (firstFrameDisplayed)
        {
            emptyOp = null; // check if frequent (most probably, an object is reused)
            return;
        }
        firstFrameDisplayed = true;
        // Initialize ads with a short delay after the first frame is displayed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { initializeMobileAdsSdk(); }
        }, 500);
    }

    /**
     * Called from onCreate after the services are added. If getInstance throws, firebaseAnalytics
     * stays null, and all analytics reporting in this class is then skipped.
     */
    public static void FirebaseInit() {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Built without overrides, so remote config uses the SDK's default settings.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.fetchAndActivate();
        }catch (Throwable t){emptyOp=null;}
    }

    /**
     * Unlike REPORT_EVENT, no prefix is added, so the 40-character limit applies to the name
     * exactly as given.
     */
    public static void ndk_FirebaseLogEvent(String eventName, String paramList) // null for no params
    {
        if (firebaseAnalytics == null)
        {
            emptyOp = null; // can be frequent likely for some cases
            return;
        }
        if (eventName.length() > MAX_EVENT_NAME_LENGTH)
        {
            emptyOp = null;
            REPORT_EVENT("InvalidEventName", LOGF_MSG, eventName);
            return;
        }
        Bundle bundle = new Bundle();
        if ((paramList != null) && (paramList.length() > 0))
        {
            // Parameters come as triples separated by newlines: name, type (i/l/d/s), value
            String paramSplitList[] = paramList.split("\n");
            // Integer division ignores an incomplete trailing triple. Example:
            // "level\ni\n5\nmode\ns" splits into five strings, one full triple, so only level=5 is
            // sent. split also drops trailing empty strings, so "a\ns\n" gives two strings and no
            // parameter at all.
            for (int i = 0; i < paramSplitList.length / 3; ++i)
            {
                String paramName = paramSplitList[3*i];
                String paramType = paramSplitList[3*i+1];
                String paramVal = paramSplitList[3*i+2];
                // Both i and l are stored as a long; a value that fails to parse is skipped while
                // the event itself is still logged.
                if (paramType.equals("i") || paramType.equals("l"))
                    try{bundle.putLong(paramName, Long.parseLong(paramVal));}catch (Throwable t){emptyOp = null;}
                else if (paramType.equals("d"))
                    try{bundle.putDouble(paramName, Double.parseDouble(paramVal));}catch (Throwable t){emptyOp = null;}
                else if (paramType.equals("s"))
                    bundle.putString(paramName, paramVal);
                else
                    emptyOp = null;
            }
        }
        emptyOp = null;
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Returns the remote config string for key, or the empty string when Firebase throws; that
     * exception is reported only once per run because of LOGF_SINGLE.
     */
    public static String ndk_FirebaseGetConfig(String key)
    {
        try
        {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            return mFirebaseRemoteConfig.getString(key);
        }
        catch (Throwable t)
        {
            REPORT_EXCEPTION("BugFirebaseGetConfig", t, LOGF_OS | LOGF_ACT_EVENTS | LOGF_SINGLE);
        }
        return "";
    }

    // A shortcut for REPORT_EVENT(name, 0)
    static void REPORT_EVENT(String name)
    {
        REPORT_EVENT(name, null, null, 0);
    }

    // A shortcut for REPORT_EVENT(name, null value).
    static void REPORT_EVENT(String name, int flags)
    {
        REPORT_EVENT(name, null, null, flags);
    }

    // A shortcut for REPORT_EVENT(name, param, value, 0).
    static void REPORT_EVENT(String name, String param, String value)
    {
        REPORT_EVENT(name, param, value, 0);
    }

    // Logs an event (and optionally a parameter) to Firebase Analytics.
    static void REPORT_EVENT(String name, String param, String value, int flags)
    {
        name = "J" + name; // prefix for events generated on Java side
        // Events raised before onCreate, or after FirebaseInit failed to get the analytics
        // instance, are dropped, not queued.
        if ((activity == null) || (firebaseAnalytics == null))
        {
            emptyOp = null;
            return;
        }
        if (name.length() > MAX_EVENT_NAME_LENGTH)
        {
            emptyOp = null;
            REPORT_EVENT("InvalidEventName", LOGF_MSG, name);
            return;
        }
        // generatedEvents holds prefixed names, so a REPORT_EVENT and a REPORT_EXCEPTION with the
        // same base name are tracked separately, as "JX" and "ex_JX".
        if ((flags & LOGF_SINGLE) != 0)
        {
            if (generatedEvents.contains(name))
            {
                emptyOp = null; // single GE already reported, just continue
                return;
            }
            generatedEvents.add(name);
        }
        if (param != null)
            emptyOp = null; // ok (probably called rarely, but we never know)
        else
            emptyOp = null; // please put a breakpoint here to catch infrequent events (may be frequent also by mistake, then just remove breakpoint)
        // The map holds at most two entries: the caller's parameter and, with LOGF_ACT_EVENTS, the
        // activity trail.
        HashMap<String, String> map = new HashMap<String, String>();
        if (param != null) map.put(param, value);

        if ((flags & LOGF_ACT_EVENTS) != 0)
            map.put("activityEvents", getActivityEventListString(MAX_EVENT_PARAM_VALUE_LENGTH));

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        firebaseAnalytics.logEvent(name, bundle);
    }

    // Names of LOGF_SINGLE events already reported during this run
    private static HashSet<String> generatedEvents = new HashSet<String>();

    // Logs an exception to Firebase Analytics
    static void REPORT_EXCEPTION(String name, Throwable ex)
    {
        REPORT_EXCEPTION(name, ex, 0);
    }

    /**
     * Only the exception's message is sent, under the key msg, and its type and stack trace are
     * not. ex has to be non-null, since getMessage is called on it.
     */
    static void REPORT_EXCEPTION(String name, Throwable ex, int flags)
    {
        name = "ex_J" + name; // prefix for exceptions reported on Java side
        if ((activity == null) || (firebaseAnalytics == null))
        {
            emptyOp = null;
            return;
        }
        if (name.length() > MAX_EVENT_NAME_LENGTH)
        {
            emptyOp = null;
            REPORT_EVENT("InvalidEventName", LOGF_MSG, name);
            return;
        }
        if ((flags & LOGF_SINGLE) != 0)
        {
            if (generatedEvents.contains(name))
            {
                emptyOp = null; // single GE already reported, just continue
                return;
            }
            generatedEvents.add(name);
        }

        emptyOp = null;
        HashMap<String, String> map = new HashMap<String, String>();
        flags |= LOGF_OS;
        if ((flags & LOGF_ACT_EVENTS) != 0)
            map.put("activityEvents", getActivityEventListString(MAX_EVENT_PARAM_VALUE_LENGTH));
        if (ex.getMessage() != null)
            map.put(LOGF_MSG, ex.getMessage());

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        firebaseAnalytics.logEvent(name, bundle);
    }

    /**
     * The flags are reset on the UI thread before the sign-in flow starts, so no save can run
     * until the GoogleGames_LoadState started by the sign-in callback allows it.
     */
    public static void ndk_GoogleGames_Login()
    {
        emptyOp = null; // allow frequent logins
        if (mGamesHelper == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                canSaveDataToCloud = false;
                shouldSaveDataToCloud = false;
                forceSnapshotReload = true; // provide fresh data after login
                mGamesHelper.beginUserInitiatedSignIn();
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_SignIn", e);
            }
        }});
    }

    /**
     * Setting forceSnapshotReload makes the next account's first load bypass the snapshot cache.
     */
    public static void ndk_GoogleGames_Logout()
    {
        emptyOp = null; // allow frequent logouts
        if (mGamesHelper == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                canSaveDataToCloud = false;
                shouldSaveDataToCloud = false;
                forceSnapshotReload = true;
                mGamesHelper.signOut();
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_SignOut", e);
            }
        }});
    }

    public static int ndk_GoogleGames_IsLogged()
    {
        // Returns 0 when GameHelper could not be created, without asking it anything.
        return (mGamesHelper != null) && mGamesHelper.isSignedIn() ? 1 : 0;
    }

    public static String ndk_GoogleGames_GetLoggedUserName()
    {
        return loggedUser;
    }

    /**
     * When the user is not signed in, the score is dropped; nothing is kept for a later sign-in.
     */
    public static void ndk_GoogleGames_SubmitScore(final String category, final int score)
    {
        emptyOp = null; // allow frequent calls here
        if (mGamesHelper == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                if (!mGamesHelper.isSignedIn())
                    return;
                GoogleApiClient apiClient = mGamesHelper.getApiClient();
                if (apiClient != null) Games.Leaderboards.submitScore(apiClient, category, score);
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_SubmitScore", e);
            }
        }});
    }

    /**
     * Like the score submission, an unlock made while signed out is simply dropped.
     */
    public static void ndk_GoogleGames_unlockAchievement(final String id)
    {
        emptyOp = null; // allow frequent calls here
        if (mGamesHelper == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                if (!mGamesHelper.isSignedIn())
                    return;
                GoogleApiClient apiClient = mGamesHelper.getApiClient();
                if (apiClient != null) Games.Achievements.unlock(apiClient, id);
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_UnlockAchievement", e);
            }
        }});
    }

    /**
     * Can be called from any thread because the append is posted to the UI thread; posts from one
     * thread keep their order.
     */
    public static void CONSOLE_MSG(final String printStr)
    {
        emptyOp = null; // allow frequent console messages
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            consoleView.append(printStr+"\n");
        }});
    }

    /**
     * Only the top stack frame is kept, or "unknown" when the trace is empty, so the console line
     * shows where the exception was thrown but not the call path.
     */
    public static void CONSOLE_EXCEPTION(String msg, Throwable ex)
    {
        StackTraceElement[] ste = ex.getStackTrace();
        String firstStr;
        if ((ste != null) && (ste.length > 0))
            firstStr = ste[0].toString();
        else
            firstStr = "unknown";
        final String printStr = "<<EXCEPTION>> " + msg + " Type: "+ex.getClass().getName()+" Reason: "+ex.getMessage() + " Location: "+firstStr;
        emptyOp = null; // allow frequent console msg
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            consoleView.append(printStr+"\n");
        }});
    }

    /**
     * Each call builds a new overlay on the UI thread and adds it over the current content. The
     * exit button only hides that overlay, so its views stay attached.
     */
    public static void ndk_activateConsole(final String configFileName)
    {
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            linLayout = new LinearLayout(activity);
            // Being clickable lets the overlay consume touches instead of passing them to the game
            // view beneath it.
            linLayout.setClickable(true);
            linLayout.setBackgroundColor(Color.BLUE);
            linLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            reloadButton = new Button(activity);
            reloadButton.setText("### Reload Cloud Data ###");
            deleteButton = new Button(activity);
            deleteButton.setText("### Delete Cloud Data ###");
            finishAppButton = new Button(activity);
            finishAppButton.setText("### Finish App (simulate onDestroy) ###");
            exitButton = new Button(activity);
            exitButton.setText("### Exit ###");
            consoleView = new EditText(activity);
            consoleView.setInputType(InputType.TYPE_NULL); // Disallow focus and keys
            consoleView.setScroller(new Scroller(activity));
            consoleView.setVerticalScrollBarEnabled(true);
            consoleView.setBackgroundColor(Color.BLACK);
            consoleView.setTextColor(Color.WHITE);
            consoleView.setSingleLine(false);
            consoleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            consoleView.setGravity(Gravity.TOP | Gravity.LEFT);

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linLayout.addView(reloadButton, lp2);
            linLayout.addView(deleteButton, lp2);
            if (clearPurchasesButton != null)
                linLayout.addView(clearPurchasesButton, lp2);
            linLayout.addView(finishAppButton, lp2);
            linLayout.addView(exitButton, lp2);
            linLayout.addView(consoleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            activity.addContentView(linLayout, lp);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            CONSOLE_MSG("Welcome to in-game console!");
            CONSOLE_MSG("Device model: "+ Build.MODEL);
            CONSOLE_MSG("Android OS version: "+ Build.VERSION.RELEASE+" ("+ Build.VERSION.SDK_INT+")");
            CONSOLE_MSG("Google Play services: "+getGoogleServicesVersion());
            CONSOLE_MSG("Screen size: "+metrics.widthPixels+"x"+metrics.heightPixels);
            CONSOLE_MSG("App package: "+getPackageName());
            CONSOLE_MSG("Config: "+configFileName);
            reloadButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The snapshot calls block on await, so they run on an AsyncTask thread rather
                // than the UI thread.
                AsyncTask.execute(new Runnable() { @Override public void run() {
                    Snapshots.LoadSnapshotsResult result = null;
                    try
                    {
                        GoogleApiClient apiClient = mGamesHelper.getApiClient();
                        if (apiClient == null) return;
                        CONSOLE_MSG("Reload: loading...");
                        // true forces a fresh listing from the server instead of the local cache.
                        result = Games.Snapshots.load(apiClient, true).await();
                        if (result.getStatus().isSuccess())
                        {
                            boolean okay = false;
                            int snapshotNumber;
                            for (SnapshotMetadata metadata : result.getSnapshots())
                            {
                                // Prints -1 as the slot number for a snapshot whose name is not in
                                // CLOUD_FILENAMES.
                                snapshotNumber = Arrays.asList(CLOUD_FILENAMES).indexOf(metadata.getUniqueName());
                                CONSOLE_MSG("["+snapshotNumber+"] "+metadata.getDescription()+" "+new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss").format(new Date(metadata.getLastModifiedTimestamp())) + (metadata.hasChangePending() ? " p" : " np") +
                                " "+metadata.getProgressValue());
                                okay = true;
                            }
                            if (!okay)
                                CONSOLE_MSG("Reload: no snapshots found");
                            // The result is released on every path, including the exception path
                            // below, so its data buffer is freed.
                            result.release();
                        }
                        else
                        {
                            CONSOLE_MSG("Reload: error="+result.getStatus().getStatusCode()+", "+ GamesStatusCodes.getStatusString(result.getStatus().getStatusCode()));
                            result.release();
                        }
                    }
                    catch (Exception e)
                    {
                        CONSOLE_EXCEPTION("Reload failed", e);
                        if (result != null)
                            result.release();
                    }
                }});
            }});
            // After the dialog is confirmed, it deletes every snapshot the account has, not only
            // the CLOUD_FILENAMES slots. A failure on one snapshot is printed and the loop goes on
            // to the next.
            deleteButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Are you sure you want to delete all snapshots?");
                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
                    AsyncTask.execute(new Runnable() { @Override public void run() {
                        GoogleApiClient apiClient = (mGamesHelper != null) ? mGamesHelper.getApiClient() : null;
                        if (apiClient == null) return;
                        CONSOLE_MSG("Delete: loading snapshot list...");
                        boolean okay = false;
                        Snapshots.LoadSnapshotsResult result = null;
                        try
                        {
                            result = Games.Snapshots.load(apiClient, true).await();
                            if (result.getStatus().isSuccess())
                            {
                                for (SnapshotMetadata metadata : result.getSnapshots())
                                {
                                    String filename = metadata.getUniqueName();
                                    try
                                    {
                                        Snapshots.DeleteSnapshotResult result2 = Games.Snapshots.delete(apiClient, metadata).await();
                                        if (result2.getStatus().isSuccess())
                                            CONSOLE_MSG("Delete "+filename+": ok");
                                        else
                                            CONSOLE_MSG("Delete "+filename+": error="+result2.getStatus().getStatusCode()+", "+ GamesStatusCodes.getStatusString(result2.getStatus().getStatusCode()));
                                    }
                                    catch (Exception e2)
                                    {
                                        CONSOLE_EXCEPTION("Can't delete "+filename, e2);
                                    }
                                    // okay only records that at least one snapshot existed,
                                    // whether or not its deletion worked.
                                    okay = true;
                                }
                                if (!okay)
                                    CONSOLE_MSG("Delete: no snapshots found");
                                result.release();
                            }
                            else
                            {
                                CONSOLE_MSG("Delete: can't load snapshots, error="+result.getStatus().getStatusCode()+", "+ GamesStatusCodes.getStatusString(result.getStatus().getStatusCode()));
                                result.release();
                            }
                        }
                        catch (Exception e)
                        {
                            // Errors outside the per-snapshot loop only release the result and
                            // print nothing to the console.
                            if (result != null)
                                result.release();
                        }
                    }});
                }});
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }});
            finishAppButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                activity.finish();
            }});
            exitButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                emptyOp = null; // allow frequent close/open console
                // The overlay is hidden, not removed; a later ndk_activateConsole adds a new
                // layout instead of showing this one again.
                linLayout.setVisibility(View.GONE);
            }});
        }});
    }

    /**
     * Request code 700 returns through onActivityResult, which hands it to GameHelper.
     */
    public static void ndk_GoogleGames_ShowLeaderboardView(final String id)
    {
        emptyOp = null; // allow frequent opening of leaderboards
        if (mGamesHelper == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                if (!mGamesHelper.isSignedIn())
                    return;
                GoogleApiClient apiClient = mGamesHelper.getApiClient();
                if (apiClient != null)
                {
                    addActivityEvent("ldrbrd");
                    activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(apiClient, id), 700);
                }
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_ShowLeaderboard", e);
            }
        }});
    }

    public static void ndk_GoogleGames_ShowAchievementView()
    {
        emptyOp = null; // allow frequent opening of achievements
        if (mGamesHelper == null) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                if (!mGamesHelper.isSignedIn())
                    return;
                GoogleApiClient apiClient = mGamesHelper.getApiClient();
                if (apiClient != null)
                {
                    addActivityEvent("achiev");
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 700);
                }
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_ShowAchievement", e);
            }
        }});
    }

    /**
     * Returns one queued state per call in read order and null when the queue is empty, so a
     * caller polls until null to get every snapshot from a load. Each state is the hex text
     * produced by BufToStr.
     */
    public static String ndk_GoogleGames_GetState()
    {
        synchronized (lastReceivedCloudState)
        {
            if (lastReceivedCloudState.size() > 0) {
                String state = lastReceivedCloudState.remove(0);
                emptyOp = null;
                return state;
            }
            else
                return null;
        }
    }

    /**
     * Opens one snapshot, resolving conflicts by highest progress, queues its contents as hex text
     * and then discards the local copy. It returns true even when readFully gives null, in which
     * case nothing is queued, and it turns into false if closing fails.
     */
    private static boolean readSnapshot(GoogleApiClient apiClient, SnapshotMetadata metadata)
    {
        Snapshot s = null;
        boolean result = false;
        try
        {
            emptyOp = null;
            Snapshots.OpenSnapshotResult openRes = Games.Snapshots.open(apiClient, metadata, Snapshots.RESOLUTION_POLICY_HIGHEST_PROGRESS).await();
            if (openRes.getStatus().isSuccess())
                s = openRes.getSnapshot();
            else
            {
                // Errors are reported only while signed in with a started activity, so failures
                // caused by a sign-out or a stopped activity stay out of the reports.
                if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0)) {
                    REPORT_EVENT("Gms_ReadSnapshot_OpenError", LOGF_MSG, getSnapshotErrorString(openRes.getStatus().getStatusCode()));
                }
                else
                {
                    // signed out or stopped meanwhile, not reported
                    emptyOp = null;
                }
                return false;
            }
            byte[] bufRead = s.getSnapshotContents().readFully();
            if (bufRead != null)
            {
                // Whole seconds since the Unix epoch, the same unit a successful commit in
                // ndk_GoogleGames_UpdateState records.
                lastSyncTime = System.currentTimeMillis() / 1000;
                synchronized (lastReceivedCloudState)
                {
                    lastReceivedCloudState.add(BufToStr(bufRead));
                }
                emptyOp = null; // rare
            }
            result = true;
        }
        catch (Exception e)
        {
            if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0)) {
                REPORT_EXCEPTION("Gms_ReadSnapshot", e);
            }
            else
                emptyOp = null;
        }

        if (s != null)
            try {
                // discardAndClose drops the open copy without committing anything, which fits
                // because this method only reads.
                Games.Snapshots.discardAndClose(apiClient, s);
            } catch (Exception e) {
                REPORT_EXCEPTION("Gms_DiscardSnapshot", e);
                return false;
            }
        return result;
    }

    /**
     * Runs on an AsyncTask thread. It lists the snapshots, keeps those named in CLOUD_FILENAMES,
     * picks this device's slot, reads every kept snapshot into lastReceivedCloudState and then
     * sets the save flags. Example: slots snapshot1 and snapshot2 exist and snapshot2's
     * description equals Build.MODEL, so this device keeps snapshot2, and writes are allowed once
     * snapshot2 has been read.
     */
    public static void GoogleGames_LoadState()
    {
        if (mGamesHelper == null) return;
        AsyncTask.execute(new Runnable() { @Override public void run() {
            Snapshots.LoadSnapshotsResult loadRes = null;
            try
            {
                // Checked again on the worker thread because the user can sign out between posting
                // and running.
                if (mGamesHelper == null) return;
                if (!mGamesHelper.isSignedIn())
                {
                    emptyOp = null; // frequent for some players
                    return;
                }
                GoogleApiClient apiClient = mGamesHelper.getApiClient();
                if (apiClient == null)
                {
                    emptyOp = null; // may be frequent
                    return;
                }
                // The flags are checked and set under one lock, so two loads, or a load and a
                // save, cannot both get past this point.
                synchronized (cloudStateSync) {
                    if (loadingCloudState)
                    {
                        emptyOp = null; // two load requests at the same time
                        return;
                    }
                    if (savingCloudState)
                    {
                        emptyOp = null; // should not happen
                        return;
                    }
                    loadingCloudState = true; // blocks concurrent cloud saving
                }
                emptyOp = null;
                loadRes = Games.Snapshots.load(apiClient, forceSnapshotReload).await();
                // Cleared after the first load, so later loads in the same session may come from
                // the local cache.
                forceSnapshotReload = false; // use cached version by default
                if (loadRes.getStatus().isSuccess()) {
                    emptyOp = null; // happens ok after each LoadState
                    ArrayList<SnapshotMetadata> snapshotMetadataList = new ArrayList<SnapshotMetadata>();
                    HashSet<String> snapshotFileFound = new HashSet<String>(); // valid snapshot files in cloud
                    // Reset on every load so a changed account or slot layout is picked up; the
                    // device model is what each snapshot's description is compared with.
                    currentCloudSaveFilename = null;
                    currentCloudDeviceId = Build.MODEL;
                    for (SnapshotMetadata metadata : loadRes.getSnapshots())
                    {
                        for (int i = 0; i < CLOUD_FILENAMES.length; i++)
                            if (metadata.getUniqueName().equals(CLOUD_FILENAMES[i])) {
                                snapshotMetadataList.add(metadata);
                                snapshotFileFound.add(CLOUD_FILENAMES[i]);
                                String deviceId = metadata.getDescription();
                                // If several slots carry this model, the last matching one in the
                                // listing wins.
                                if ((deviceId != null) && deviceId.equals(currentCloudDeviceId))
                                    currentCloudSaveFilename = CLOUD_FILENAMES[i];
                                break;
                            }
                    }
                    boolean shouldWriteInitialSave = false;
                    if (currentCloudSaveFilename == null)
                    {
                        // If some cloud save file name is not in use, take it, otherwise reuse the oldest save.
                        for (int i = 0; i < CLOUD_FILENAMES.length; i++)
                            if (!snapshotFileFound.contains(CLOUD_FILENAMES[i])) {
                                currentCloudSaveFilename = CLOUD_FILENAMES[i];
                                emptyOp = null; // rare
                                // A free slot holds nothing that could be lost, so the first save
                                // is requested at once through shouldSaveDataToCloud.
                                shouldWriteInitialSave = true;
                                break;
                            }
                        // Reached only when all four slots exist and none carries this model; the
                        // least recently modified slot is taken. Example: timestamps 100, 50, 300
                        // and 200 pick the second slot.
                        if (currentCloudSaveFilename == null)
                        {
                            long oldestTime = Long.MAX_VALUE;
                            SnapshotMetadata oldestSnapshot = null;
                            Iterator<SnapshotMetadata> iterator = snapshotMetadataList.iterator();
                            while (iterator.hasNext())
                            {
                                SnapshotMetadata metadata = iterator.next();
                                if (metadata.getLastModifiedTimestamp() < oldestTime)
                                {
                                    oldestTime = metadata.getLastModifiedTimestamp();
                                    oldestSnapshot = metadata;
                                }
                            }
                            currentCloudSaveFilename = oldestSnapshot.getUniqueName();
                            emptyOp = null; // rare
                            // The oldest save is overwritten on the next cloud save write.
                        }
                    }

                    int loadedCloudFiles = 0;
                    if (snapshotMetadataList.size() > 0)
                    {
                        // Becomes true when this device's own slot was read successfully.
                        boolean allCurrentSnapshotCloudFilesLoadable = false;
                        Iterator<SnapshotMetadata> iterator = snapshotMetadataList.iterator();
                        while (iterator.hasNext())
                        {
                            SnapshotMetadata metadata = iterator.next();
                            if (readSnapshot(apiClient, metadata))
                            {
                                loadedCloudFiles++;
                                if (currentCloudSaveFilename.equals(metadata.getUniqueName()))
                                    allCurrentSnapshotCloudFilesLoadable = true;
                            }
                            // Checked after each read, so a sign-out during the load stops reading
                            // and leaves canSaveDataToCloud false, as the logout already set it.
                            if ((mGamesHelper == null) || !mGamesHelper.isSignedIn())
                            {
                                // signed out during LoadState, ignore the rest
                                emptyOp = null; // infrequent (probably after mGamesHelper.signOut)
                                try
                                {
                                    loadRes.release();
                                }
                                catch (Exception e2)
                                {
                                }
                                loadingCloudState = false;
                                return;
                            }
                        }
                        // Allow saving only if the current save file (or all files) were loaded, or a new save file is used
                        if (allCurrentSnapshotCloudFilesLoadable || loadedCloudFiles == snapshotMetadataList.size() || shouldWriteInitialSave)
                            canSaveDataToCloud = true;
                        // Example: three slots exist, this device's slot failed to read and one
                        // other slot was read (1 of 3), so saving stays off. With a newly taken
                        // free slot, saving is allowed even if reads failed, since writing there
                        // replaces nothing.
                        if (shouldWriteInitialSave)
                        {
                            shouldSaveDataToCloud = true;
                        }
                    }
                    else
                    {
                        // no cloud files exist yet, this is for the very first save
                        emptyOp = null;
                        canSaveDataToCloud = true; // allow cloud writes
                        shouldSaveDataToCloud = true;
                    }
                    emptyOp = null;
                    // An empty listing counts as OK with result 0.
                    if (loadedCloudFiles == snapshotMetadataList.size())
                    {
                        REPORT_EVENT("Gms_LoadState_OK", "result", String.valueOf(loadedCloudFiles));
                    }
                    else
                    {
                        REPORT_EVENT("Gms_LoadState_NotAll", "result", loadedCloudFiles + "/" + snapshotMetadataList.size());
                    }
                    loadRes.release();
                }
                else
                {
                    // Frequent errors such as 'no available network' go here
                    if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0)) {
                        REPORT_EVENT("Gms_LoadState_Error", LOGF_MSG, getSnapshotErrorString(loadRes.getStatus().getStatusCode()));
                    }
                    else
                        emptyOp = null;
                    loadRes.release();
                }
                loadingCloudState = false;
            }
            catch (Exception e)
            {
                if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0))
                    REPORT_EXCEPTION("Gms_LoadState", e);
                else
                    emptyOp = null; // usual network error, e.g. airplane mode
                // Cleared here as well, so a failed load does not block later loads and saves.
                loadingCloudState = false;
                if (loadRes != null)
                    loadRes.release();
            }
        }});
    }

    // 0=no, 1=yes
    public static int ndk_GoogleGames_CanUpdateState()
    {
        if (!canSaveDataToCloud)
            return 0;
        if (mGamesHelper == null)
            return 0;
        if (!mGamesHelper.isSignedIn())
            return 0;
        return 1;
    }

    // Returns 1 once after a cloud save has been requested (e.g. when a new save file is used), and resets the flag.
    public static int ndk_GoogleGames_ShouldUpdateState()
    {
        if (shouldSaveDataToCloud)
        {
            shouldSaveDataToCloud = false;
            return 1;
        }
        else
            return 0;
    }

    /**
     * Writes serializedState, which has to be hex text as BufToStr produces, into this device's
     * slot with progress as the snapshot's progress value; the highest-progress conflict policy
     * compares that value later. When a load or another save is running, the call returns and the
     * state is dropped, not queued.
     */
    public static void ndk_GoogleGames_UpdateState(final String serializedState, final long progress)
    {
        if (mGamesHelper == null) return;
        if (!canSaveDataToCloud)
        {
            emptyOp = null; // cloud saving not allowed yet
            return;
        }
        emptyOp = null;
        AsyncTask.execute(new Runnable() { @Override public void run() {
            try
            {
                if (mGamesHelper == null) return;
                if (!mGamesHelper.isSignedIn())
                {
                    emptyOp = null;
                    return;
                }
                GoogleApiClient apiClient = mGamesHelper.getApiClient();
                if (apiClient == null)
                {
                    emptyOp = null;
                    return;
                }
                if (!canSaveDataToCloud)
                {
                    // cloud save became impossible after UpdateState was called
                    emptyOp = null; // rare
                    return;
                }
                synchronized (cloudStateSync) {
                    if (loadingCloudState)
                    {
                        // Prevent loadState/updateState at the same time
                        emptyOp = null;
                        return;
                    }
                    if (savingCloudState)
                    {
                        // Prevent two simultaneous updates
                        emptyOp = null; // rare
                        return;
                    }
                    savingCloudState = true; // Prevent LoadState->UpdateState
                }
                // Cleared as soon as a write actually starts, so a pending request for the initial
                // save counts as done with this write.
                shouldSaveDataToCloud = false;
                // true creates the snapshot when the slot does not exist yet, which is how a free
                // slot gets its first save.
                Snapshots.OpenSnapshotResult openRes = Games.Snapshots.open(apiClient, currentCloudSaveFilename, true, Snapshots.RESOLUTION_POLICY_HIGHEST_PROGRESS).await();

                if (openRes.getStatus().isSuccess())
                {
                    emptyOp = null;
                    Snapshot snapshot = openRes.getSnapshot();
                    // StrToBuf returns null for empty or odd-length input.
                    snapshot.getSnapshotContents().writeBytes(StrToBuf(serializedState));

                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                            .setDescription(currentCloudDeviceId)
                            .setProgressValue(progress)
                            .build();
                    Snapshots.CommitSnapshotResult commitRes = Games.Snapshots.commitAndClose(apiClient, snapshot, metadataChange).await();
                    if (commitRes.getStatus().isSuccess())
                    {
                        emptyOp = null;
                        lastSyncTime = System.currentTimeMillis() / 1000;
                    }
                    else
                    {
                        if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0)) {
                            REPORT_EVENT("Gms_UpdateState_CommitError", LOGF_MSG, getSnapshotErrorString(commitRes.getStatus().getStatusCode()));
                        }
                        else
                            emptyOp = null;
                    }
                }
                else
                {
                    if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0))
                        REPORT_EVENT("Gms_UpdateState_OpenError", LOGF_MSG, getSnapshotErrorString(openRes.getStatus().getStatusCode()));
                    else
                        emptyOp = null;
                }
                // Cleared after both success and failure so a later save is not blocked.
                savingCloudState = false;
            }
            catch (Exception e)
            {
                if ((mGamesHelper != null) && (mGamesHelper.isSignedIn()) && (activityStarted > 0))
                    REPORT_EXCEPTION("Gms_UpdateState", e);
                else
                    emptyOp = null;
                savingCloudState = false;
            }
        }});
    }

    public static long ndk_GoogleGames_GetLastSyncSecUTC()
    {
        return lastSyncTime;
    }

    /**
     * Deletes every snapshot of the account on a worker thread and stores the outcome for
     * ndk_GoogleGames_GetClearCloudResult to poll: 1 when every deletion succeeded, including when
     * there was nothing to delete, and 0 otherwise. The result stays -1 while this runs.
     */
    public static void ndk_GoogleGames_ClearCloud()
    {
        AsyncTask.execute(new Runnable() { @Override public void run() {
        GoogleApiClient apiClient = (mGamesHelper != null) ? mGamesHelper.getApiClient() : null;
        if (apiClient == null)
        {
            // Reports 0 at once when GameHelper is missing or has no client.
            clearCloudResult = 0;
            return;
        }
        emptyOp = null; // put breakpoint on frequent method clear cloud calls
        Snapshots.LoadSnapshotsResult res = null;
        try {
            res = Games.Snapshots.load(apiClient, true).await();
            if (res.getStatus().isSuccess()) {
                boolean fSnapshotAny = false;
                boolean fClearCloudOk = true;
                int deletedNum = 0;
                for (SnapshotMetadata metadata : res.getSnapshots()) {
                    String name = metadata.getUniqueName();
                    fSnapshotAny = true;
                    try {
                        Snapshots.DeleteSnapshotResult res2 = Games.Snapshots.delete(apiClient, metadata).await();
                        if (res2.getStatus().isSuccess()) {
                            emptyOp = null;
                            deletedNum++;
                        } else {
                            emptyOp = null;
                            fClearCloudOk = false;
                        }
                    } catch (Exception e2) {
                        emptyOp = null;
                        fClearCloudOk = false;
                    }
                }
                if (!fSnapshotAny)
                    emptyOp = null; // nothing to delete
                res.release();
                clearCloudResult = fClearCloudOk ? 1 : 0;

                if (fClearCloudOk)
                    REPORT_EVENT("Gms_ClearCloud_OK", "count", String.valueOf(deletedNum));
                else
                    REPORT_EVENT("Gms_ClearCloud_Error");
            } else {
                emptyOp = null;
                REPORT_EVENT("Gms_ClearCloud_LoadError");
                res.release();
                clearCloudResult = 0;
            }
        } catch (Exception e) {
            emptyOp = null;
            REPORT_EXCEPTION("Gms_ClearCloud", e);
            if (res != null)
                res.release();
            clearCloudResult = 0;
        }
        }});
    }

    /**
     * Hands out a finished result exactly once and then resets it, so polling yields -1, -1, and
     * then a single 1 or 0.
     */
    public static int ndk_GoogleGames_GetClearCloudResult()
    {
        int result = clearCloudResult;
        if (result >= 0)
        {
            clearCloudResult = -1;
            emptyOp = null;
            return result;
        }
        else
            return -1;
    }

    private static String getSnapshotErrorString(int code)
    {
        // Codes 3, 4 and 6 are treated as network errors
        boolean isNetworkError = code == 3 || code == 4 || code == 6;
        // Example: code 4 gives "network=4" and code 7 gives "error=7".
        return isNetworkError ? "network=" + code : "error=" + code;
    }

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and formats the digest as
     * 32 uppercase hex digits after "user"; %032X keeps leading zeros, so the length is fixed at
     * 36 characters.
     */
    public static String accessStr(String in)
    {
        MessageDigest m = null;
        try
        {
            m = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            ;
        }
        byte[] data = in.getBytes();
        m.update(data, 0, data.length);
        BigInteger i = new BigInteger(1,m.digest());
        return String.format("user%1$032X", i); // 32 symbols after hash
    }

    private static String _sharedProgressData = null;
    private static String SHARED_PROGRESS_FILENAME = "shprdat";
    /**
     * The last value written successfully, used to skip identical rewrites within one run.
     */
    private static String _prevSharedProgressData = null;

    /**
     * Replaces the private file with the string's bytes. On failure the cache is not updated, so
     * the next call with the same value tries the write again.
     */
    public static void ndk_SharedProgressSet(String s)
    {
        // Cache last stored value to avoid rewriting the file with the same data
        if ((_prevSharedProgressData != null) && _prevSharedProgressData.equals(s))
        {
            emptyOp = null;
            return;
        }
        FileOutputStream file = null;
        try
        {
            // MODE_PRIVATE without append truncates the file, so each write replaces the old
            // contents.
            file = activity.openFileOutput(SHARED_PROGRESS_FILENAME, Context.MODE_PRIVATE);
            file.write(s.getBytes());
            file.close();
            emptyOp = null;
            _prevSharedProgressData = s;
        }
        catch (Exception e)
        {
            emptyOp = null;
            try
            {
                if (file != null)
                    file.close();
            }
            catch (Exception e2)
            {
            }
        }
    }

    public static String ndk_SharedProgressGet()
    {
        return null;
    }

    /**
     * Answers a getSharedInfo request by putting the stored text into the intent's "value" extra,
     * changing the intent in place. The lines are joined without separators because readLine
     * strips line breaks. When the file is missing, openFileInput throws and no extra is set.
     */
    public static void handleSharedProgressRequest(Activity activity, Intent data)
    {
        String callType = data.getStringExtra("callType");
        if ((callType!=null) && callType.equals("getSharedInfo"))
        {
            String prevStr = null;
            BufferedReader bufferedReader = null;
            try
            {
                FileInputStream fis = activity.openFileInput(SHARED_PROGRESS_FILENAME);
                if (fis == null)
                {
                    emptyOp = null;
                    return;
                }
                InputStreamReader isr = new InputStreamReader(fis);
                bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null)
                    sb.append(line);
                prevStr = sb.toString();
                bufferedReader.close();
                emptyOp = null;
            }
            catch (Exception e)
            {
                emptyOp = null;
                try
                {
                    if (bufferedReader != null)
                        bufferedReader.close();
                }
                catch (Exception e2)
                {
                }
            }
            if (prevStr != null)
                data.putExtra("value", prevStr);
        }
        else
            emptyOp = null;
    }

    // Used for upper-level Unicode-compatible calculations such as word wrapping
    public static int ndk_measureText(String s, String fontName, int fontSize)
    {
        Paint p = newPaint(fontName, fontSize);
        int width = (int)p.measureText(s);
        int fontSpacing =(int) p.getFontSpacing();
        // Example: width 150 px and spacing 24 px give 24*30000+150 = 720150, and the caller
        // recovers 720150/30000 = 24 and 720150%30000 = 150. This holds only while the width is
        // below 30000 and the spacing below about 71582, so the sum fits in an int.
        return width + fontSpacing * 30000; // font spacing is packed as a multiple of 30000, width is the remainder
    }

    public static int ndk_getDPI()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This is the density bucket value of the default display, such as 480 on an xxhdpi
        // screen, not a measured physical DPI.
        return metrics.densityDpi;
    }

    // Returns the largest indents of all services: bottom in the high 16 bits, top in the low 16 bits
    public static int ndk_getViewIndents()
    {
        int topVal = 0;
        int btmVal = 0;
        for (int i = 0; i < serviceList.size(); i++)
        {
            // setEmpty zeroes the rectangle, so a service that sets nothing contributes 0.
            indentRect.setEmpty();
            serviceList.get(i).getIndents(indentRect);
            if (indentRect.top > topVal)
                topVal = indentRect.top;
            if (indentRect.bottom > btmVal)
                btmVal = indentRect.bottom;
        }
        return (btmVal<<16) + topVal;
    }

    /**
     * An exception, for example when no app can open the URI, is swallowed and the call then does
     * nothing.
     */
    public static void ndk_openURL(final String value)
    {
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try
            {
                addActivityEvent("url");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(value));
                activity.startActivity(browserIntent);
            }
            catch (Exception e)
            {
                emptyOp = null;
            }
        }});
    }

    /**
     * Lookup by index; an index past the end gives the empty string.
     */
    public static String ndk_getDebugFlags(int num)
    {
        if (debugFlags == null)
        {
            debugFlags = new ArrayList<String>();
        }
        return (num < debugFlags.size()) ? debugFlags.get(num) : "";
    }

    /**
     * Reads a string from the application's manifest meta-data. An exception, such as when the
     * meta-data bundle is absent, gives the empty string, while a key missing from the bundle
     * gives null.
     */
    public static String ndk_getProp(String name)
    {
        try
        {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(name);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String getPackageName()
    {
        return activity.getApplicationInfo().packageName;
    }

    public static void ndk_setKeepScreenOn(final int value)
    {
        // Posted to the UI thread because it changes the activity's window flags.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            if (value != 0)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
    }

    /**
     * fontSize is in pixels, as Paint.setTextSize takes it. If the asset font cannot be loaded, a
     * system family with the same name is used instead.
     */
    private static Paint newPaint(String fontName, int fontSize)
    {
        Paint p = new Paint();
        p.setTextSize(fontSize);
        p.setAntiAlias(true);
        try
        {
            // Typefaces are cached because Typeface.createFromAsset creates a new object on every call
            p.setTypeface(getTypeface(activity, fontName));
        }
        catch (Exception e)
        {
            emptyOp = null; // rare
            p.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
        p.setTextAlign(Paint.Align.LEFT);
        return p;
    }

    /**
     * Loads from assets on first use of a name and returns the cached object afterwards. A failing
     * load throws before anything is cached, so the next call with that name tries again.
     */
    private static synchronized Typeface getTypeface(Context context, String name) {
        if (!sTypefaceCache.containsKey(name)) {
            sTypefaceCache.put(name, Typeface.createFromAsset(context.getAssets(), name));
        }
        return sTypefaceCache.get(name);
    }

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first; e.g. {0x1F, 0xA0} gives
     * "1fa0". Null or empty input gives the empty string.
     */
    private static String BufToStr(byte[] buf)
    {
        if ((buf == null) || (buf.length==0))
            return "";
        StringBuilder s = new StringBuilder();
        // Pre-sizing the builder lets setCharAt fill every position directly.
        s.setLength(buf.length * 2);
        int pos = 0;
        for (int i = 0; i < buf.length; i++)
        {
            int ubuf = buf[i] & 0xFF;
            int n1 = ubuf >> 4;
            if (n1 < 0xA)
                s.setCharAt(pos++, (char)('0' + n1));
            else
                s.setCharAt(pos++, (char)('a' + n1 - 0xA));
            int n2 = ubuf & 0xF;
            if (n2 < 0xA)
                s.setCharAt(pos++, (char)('0' + n2));
            else
                s.setCharAt(pos++, (char)('a' + n2 - 0xA));
        }
        return s.toString();
    }

    /**
     * Inverse of BufToStr: "1fa0" gives {0x1F, 0xA0}. It expects only 0-9 and lowercase a-f, as
     * BufToStr produces, and returns null for null, empty or odd-length input.
     */
    private static byte[] StrToBuf(String str)
    {
        if ((str == null) || (str.length()==0)) return null;
        if ((str.length() & 1) != 0) return null;
        byte[] res = new byte[str.length()>>1];
        for (int i = 0, pos = 0; pos < res.length; pos++)
        {
            char c1 = str.charAt(i++);
            int n1 = (c1>='0')&&(c1<='9') ? c1-'0' : c1-'a'+0xA;
            char c2 = str.charAt(i++);
            int n2 = (c2>='0')&&(c2<='9') ? c2-'0' : c2-'a'+0xA;
            res[pos] = (byte)((n1<<4) + n2);
        }
        return res;
    }

    /**
     * Same value as ndk_getStartupTick: milliseconds since onCreate, including time the device was
     * asleep.
     */
    public static long GetTickMs()
    {
        return ndk_getStartupTick();
    }

    public static long ndk_getStartupTick()
    {
        return SystemClock.elapsedRealtime() - elapsedStartupTick;
    }

    /**
     * Returns 1 as soon as any network reports CONNECTED, without checking that the internet is
     * reachable through it; any exception gives 0.
     */
    public static int ndk_isConnectedToInternetQuick() {
        boolean connected = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null)
            {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED)
                        {
                            connected = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return connected ? 1 : 0;
    }

    private static int getGoogleServicesVersion()
    {
        // Stays -1 when Play services is not installed or its package info cannot be read.
        int version = -1;
        try
        {
            version = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        }
        catch (Exception e)
        {
            ;
        }
        return version;
    }

    public static String ndk_getAppVersion()
    {
        return "1.7.3";
    }

    /**
     * Adds a gap token before the name: raw milliseconds under 1 s, whole seconds under 1 min,
     * whole minutes under 1 h, else "1h+". Example: 2500 ms gives "2s" and 125000 ms gives "2m". A
     * zero gap adds no token, and the first event never gets one.
     */
    public static void addActivityEvent(String name)
    {
        // Add time since last event
        if (activityEventList.size() > 0)
        {
            long time = System.currentTimeMillis() - activityLastEventTick;
            if (time > 0)
            {
                String str;
                if (time >= 60*60*1000)
                    str = "1h+";
                else if (time >= 60*1000)
                    str = String.valueOf((time/1000)/60)+"m";
                else if (time >= 1000)
                    str = String.valueOf(time/1000)+"s";
                else
                    str = String.valueOf(time);
                activityEventList.add(str);
            }
        }
        // Add the given name
        activityEventList.add(name);
        // Gap tokens count toward the 20-entry limit, so the trail covers about ten events with
        // their gaps.
        while (activityEventList.size() > 20)
            activityEventList.remove(0);
        activityLastEventTick = System.currentTimeMillis();
    }

    private static String getActivityEventListString()
    {
        return getActivityEventListString(-1);
    }

    /**
     * Converts event list to a string.
     * @param maxLength optional length limit of return value, if not used then -1.
     * @return event names and times since previous events, comma-separated.
     */
    private static String getActivityEventListString(int maxLength)
    {
        String str = "";
        for (int i = 0; i < activityEventList.size(); i++)
        {
            if (str.length() > 0)
                str += ",";
            str += activityEventList.get(i);
        }
        // The final gap token shows the time from the last event to this call.
        long time = System.currentTimeMillis() - activityLastEventTick;
        if (time > 0)
        {
            String str2;
            if (time >= 60*60*1000)
                str2 = "1h+";
            else if (time >= 60*1000)
                str2 = String.valueOf((time/1000)/60)+"m";
            else if (time >= 1000)
                str2 = String.valueOf(time/1000)+"s";
            else
                str2 = String.valueOf(time);
            str += ","+str2;
        }
        // Example: a 120-character string with maxLength 100 searches for a comma from index 20
        // and keeps only what follows it, so the result has at most 99 characters and starts at an
        // entry. If no comma follows, the whole string is kept.
        if ((maxLength > 0) && (maxLength < str.length()))
        {
            // Cut string at the proper place
            int p = str.indexOf(',', str.length() - maxLength);
            if ((p > 0) && (p+1 < str.length()))
                str = str.substring(p+1);
        }
        return str;
    }

    private static void addService(MclService service)
    {
        // Ensure that service is created only once.
        for (int i = 0; i < serviceList.size(); i++)
        {
            // Compared by exact class, so a subclass of a registered service counts as a different
            // service.
            if (service.getClass().equals(serviceList.get(i).getClass()))
            {
                throw new IllegalStateException("Service created twice: "+service.getClass());
            }
        }
        serviceList.add(service);
    }

    /**
     * Cancels any earlier scheduling of the same Runnable object first, so repeated calls
     * reschedule it instead of stacking copies. While the activity is paused the delay is dropped,
     * and the runnable is posted without delay on the next onResume.
     */
    public static void delayCall(Runnable r, int delayMs)
    {
        handler.removeCallbacks(r);
        pendingRunnables.remove(r);
        if (activityRunning)
            handler.postDelayed(r, delayMs);
        else
            pendingRunnables.add(r); // activity is not running now, run the runnable at onResume event
    }

    private static void callPendingRunnables()
    {
        for (int i = 0; i < pendingRunnables.size(); i++)
            handler.post(pendingRunnables.get(i));
        if (pendingRunnables.size() > 0)
            emptyOp = null;
        pendingRunnables.clear();
    }

    private static void CheckUIThread()
    {
    }

    public static void ndk_registerThreadName(String name)
    {
        // Writes the name to logcat under the tag MclThreadInfo.
        Log.i("MclThreadInfo", name);
    }

    public static void logToMclConsole(String tag, String str)
    {
        // Writes to logcat under the tag Mcl-<tag>, e.g. Mcl-UMP for the consent logging.
        Log.i("Mcl-"+tag, str);
    }

    /**
     * Maps the UMP status ints to the words that logTcfStrings logs; any other int gives
     * "invalid".
     */
    private static String getUMPConsentStatusStr(int consentStatus)
    {
        if (consentStatus == ConsentInformation.ConsentStatus.UNKNOWN)
            return "unknown";
        if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
            return "required";
        if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED)
            return "notRequired";
        if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED)
            return "obtained";
        return "invalid";
    }

    /**
     * Reads consentInformation, so it may only be called after initializeUMP has set it, as both
     * of its call sites do.
     */
    private static void logTcfStrings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String purposeConsents = sp.getString("IABTCF_PurposeConsents", "");
        logToMclConsole("UMP", "consentStatus=" + getUMPConsentStatusStr(consentInformation.getConsentStatus()));
        logToMclConsole("UMP", "IABTCF_gdprApplies=" + sp.getInt("IABTCF_gdprApplies", -1));
        logToMclConsole("UMP", "IABTCF_PurposeConsents=" + purposeConsents);
        logToMclConsole("UMP", "purpose1=" + checkTcfBit(purposeConsents, 1) + " fullConsent=" + isFullConsent());
    }

    /**
     * Implemented in native code; onDestroy calls it before the services run their onDestroy.
     */
    private native static void nativeShutdown();

}
