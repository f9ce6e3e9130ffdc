/*
 * Robolectric tests of the analytics events, remote config values and consent-gated ad start-up in
 * MclCocosAndroid, checked through the lines TestApp logs under each tag. The event tests show how
 * parameter strings are parsed and which names are refused. The consent tests run the consent flow
 * after the first frame and follow the stored consent values across restarts and new processes.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvedor.coloroil.free.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
    /**
     * 41 characters, one over the 40-character limit; with the "J" prefix added, a 40-character
     * Java-side name goes over it as well.
     */
    private static final String LONG_NAME = "name_of_exactly_forty_one_characters_long";

    @Before
    public void newProcess() throws Exception
    {
        TestApp.newProcess();
    }

    @After
    public void clearSettings()
    {
        // System properties outlive a test, so the config file setting is cleared after each one.
        System.clearProperty("firebase.remoteconfig.file");
    }

    @Test
    public void eventsReachAnalytics()
    {
        TestApp.start();
        // Parameters arrive as newline-separated triples of name, type letter and value; i gives a
        // Long and s a String.
        MclCocosAndroid.ndk_FirebaseLogEvent("level_up", "level\ni\n5\nname\ns\nbob");
        // A value that fails to parse drops only its own parameter, an incomplete trailing triple
        // is ignored, and d gives a Double.
        MclCocosAndroid.ndk_FirebaseLogEvent("bad_number", "level\nl\nfive\nratio\nd\n0.5\nextra");
        MclCocosAndroid.ndk_FirebaseLogEvent("plain", null);
        // A name over the limit is replaced by a JInvalidEventName event that carries the name.
        MclCocosAndroid.ndk_FirebaseLogEvent(LONG_NAME, null);
        // Java-side events get a J prefix; exceptions get ex_J plus the message.
        MclCocosAndroid.REPORT_EVENT("Java_side");
        MclCocosAndroid.REPORT_EXCEPTION("Crash", new IllegalStateException("broken"));
        assertEquals(Arrays.asList(
                "level_up level(Long)=5 name(String)=bob",
                "bad_number ratio(Double)=0.5",
                "plain",
                "JInvalidEventName msg(String)=" + LONG_NAME,
                "JJava_side",
                "ex_JCrash msg(String)=broken"), TestApp.log("FirebaseAnalytics"));
    }

    @Test
    public void javaSideNamesAndSingleEvents()
    {
        TestApp.start();
        MclCocosAndroid.REPORT_EVENT(LONG_NAME.substring(0, 39));
        MclCocosAndroid.REPORT_EVENT(LONG_NAME.substring(0, 40));
        MclCocosAndroid.REPORT_EVENT("Once", MclCocosAndroid.LOGF_SINGLE);
        // LOGF_SINGLE logs a name only its first time; events and exceptions are tracked
        // separately, since ex_JOnce still appears.
        MclCocosAndroid.REPORT_EVENT("Once", MclCocosAndroid.LOGF_SINGLE);
        MclCocosAndroid.REPORT_EXCEPTION("Once", new RuntimeException(), MclCocosAndroid.LOGF_SINGLE);
        MclCocosAndroid.REPORT_EXCEPTION("Once", new RuntimeException(), MclCocosAndroid.LOGF_SINGLE);
        assertEquals(Arrays.asList(
                "J" + LONG_NAME.substring(0, 39),
                "JInvalidEventName msg(String)=J" + LONG_NAME.substring(0, 40),
                "JOnce",
                "ex_JOnce"), TestApp.log("FirebaseAnalytics"));
    }

    @Test
    public void remoteConfigGivesFetchedValues() throws Exception
    {
        File server = File.createTempFile("remoteconfig", ".properties");
        server.deleteOnExit();
        Files.write(server.toPath(), "greeting=hello\n".getBytes());
        // The fetched config is read from the properties file named by this system property.
        System.setProperty("firebase.remoteconfig.file", server.getPath());
        TestApp.start();
        assertEquals("hello", MclCocosAndroid.ndk_FirebaseGetConfig("greeting"));
        // An unknown key gives an empty string.
        assertEquals("", MclCocosAndroid.ndk_FirebaseGetConfig("unknown"));
    }

    private static void idleMs(long ms)
    {
        // Moves the main looper's clock forward by ms, then runs whatever became due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        TestApp.idle();
    }

    @Test
    public void consentThenAds() throws Exception
    {
        TestApp.start();
        assertEquals(0, MclCocosAndroid.ndk_isPrivacyOptionsRequired());
        MclCocosAndroid.ndk_firstFrameDisplayed();
        idleMs(499);
        // Ads start 500 ms after the first frame: nothing has run at 499.
        assertTrue(TestApp.log("UnityAds").isEmpty());
        idleMs(1);
        // Unity Ads starts without consent, then receives the consent metadata once consent is
        // obtained.
        assertEquals(Arrays.asList("initialized, gameId=UNITY_GAME_ID testMode=false", "metadata {gdpr.consent=true}"), TestApp.log("UnityAds"));
        assertEquals(1, TestApp.log("MobileAds").size());
        // The first pass finds consent unknown; after the form, the stored values show gdprApplies
        // 1 and eleven 1s, so both purpose 1 and full consent hold.
        assertEquals(Arrays.asList(
                "consentStatus=unknown", "IABTCF_gdprApplies=-1", "IABTCF_PurposeConsents=", "purpose1=false fullConsent=false",
                "consentStatus=obtained", "IABTCF_gdprApplies=1", "IABTCF_PurposeConsents=11111111111", "purpose1=true fullConsent=true"),
                TestApp.log("Mcl-UMP"));
        // Privacy options become required once consent applies.
        assertEquals(1, MclCocosAndroid.ndk_isPrivacyOptionsRequired());
        MclCocosAndroid.ndk_showPrivacyOptionsForm();
        TestApp.idle();

        // A later process uses the stored consent: ads start once, though initializeUMP reaches
        // them both from the stored consent and from the form.
        TestApp.newProcess();
        ShadowLog.clear();
        TestApp.start();
        MclCocosAndroid.ndk_firstFrameDisplayed();
        // Reporting the first frame twice does not start the ads twice.
        MclCocosAndroid.ndk_firstFrameDisplayed();
        idleMs(500);
        assertEquals(1, TestApp.log("MobileAds").size());
        assertEquals(1, TestApp.log("UnityAds").stream().filter(s -> s.startsWith("initialized")).count());
    }

    @Test
    public void failedConsentUpdateIsRetriedAtNextStart() throws Exception
    {
        ActivityController<AppActivity> controller = TestApp.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        TestApp.setOnline(false);
        // Offline, the consent update fails and the stored values decide; a purpose string
        // starting with 0 means no purpose 1.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "01111111111").commit();
        MclCocosAndroid.ndk_firstFrameDisplayed();
        idleMs(500);
        // Index 3 is the line that summarizes the purpose checks.
        assertEquals("purpose1=false fullConsent=false", TestApp.log("Mcl-UMP").get(3));
        assertEquals(1, TestApp.log("UnityAds").size()); // started without consent
        // Without purpose 1 only Unity Ads starts, and AdMob waits.
        assertTrue(TestApp.log("MobileAds").isEmpty());
        assertEquals(0, MclCocosAndroid.ndk_isPrivacyOptionsRequired());

        // Ten 1s give purpose 1 but are too few for full consent.
        prefs.edit().putString("IABTCF_PurposeConsents", "1111111111").commit();
        ShadowLog.clear();
        // The failed update is retried at this start.
        controller.pause().stop().restart().resume();
        idleMs(0);
        assertEquals("purpose1=true fullConsent=false", TestApp.log("Mcl-UMP").get(3));

        TestApp.setOnline(true);
        prefs.edit().putInt("IABTCF_gdprApplies", 0).putString("IABTCF_PurposeConsents", "11111111111").commit();
        ShadowLog.clear();
        controller.pause().stop().restart().resume();
        idleMs(0);
        // With gdprApplies 0, full consent stays false, yet AdMob now starts.
        assertEquals("purpose1=true fullConsent=false", TestApp.log("Mcl-UMP").get(3));
        assertEquals(1, TestApp.log("MobileAds").size());

        ShadowLog.clear();
        controller.pause().stop().restart().resume();
        idleMs(0);
        // Once an update has succeeded, later starts skip the consent flow.
        assertTrue(TestApp.log("Mcl-UMP").isEmpty());
    }
}
