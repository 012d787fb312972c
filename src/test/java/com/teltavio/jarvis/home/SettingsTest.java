/*
 * Tests the settings screen, opened as a user would from the main menu, against the preferences
 * XML and a local HomeServer. Each test sets preferences first, then opens the screen with
 * openSettings(), which every helper relies on for the fragment. Taps go through each item's click
 * method, and dialogs are answered by pressing their OK buttons. URL tests open TestUrlActivity,
 * whose download runs through Host and shows either the server's answer or an error code.
 */
package com.teltavio.jarvis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import com.teltavio.jarvis.home.common.TestUrlActivity;
import com.teltavio.jarvis.home.common.preferences.Preferences;
import com.teltavio.jarvis.home.common.service.DownloadIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new server per test, closed in tearDown so its port is released.
     */
    private HomeServer server;
    /**
     * Set by openSettings(); pref, click and edit fail with a NullPointerException before it has
     * run.
     */
    private PreferenceFragment settings;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = new HomeServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the settings from the main screen's menu. */
    private PreferenceFragment openSettings() {
        shadowOf(Host.launchMain(true)).clickMenuItem(R.id.action_settings);
        // The menu click only records the started activity; it is built here from that intent, as
        // the system would.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        // Preferences places its fragment in android.R.id.content, so it is found there.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return settings;
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /** A tap on the item, as its screen's list hands it on. */
    private void click(String key) {
        // Called by reflection with the fragment's root screen, which is what the screen's list
        // passes on a tap.
        ReflectionHelpers.callInstanceMethod(pref(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
    }

    /** Types the value in the item's dialog and presses OK. */
    private void edit(String key, String value) {
        // The tap opens the item's dialog, after which its edit box and OK button can be reached.
        click(key);
        EditTextPreference item = (EditTextPreference) pref(key);
        item.getEditText().setText(value);
        ((AlertDialog) item.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work the OK press posted to the main looper run before the test checks its
        // effects.
        Host.idle();
    }

    private static boolean checked(Preference preference) {
        return ((CheckBoxPreference) preference).isChecked();
    }

    /** Runs the TestUrlActivity that a URL test started, gives its result text and closes it. */
    private static String urlTestResult() {
        // The URL test only records the screen it started; Host.run() then runs the
        // DownloadIntentService it starts and delivers the result.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        ActivityController<TestUrlActivity> screen = Robolectric.buildActivity(TestUrlActivity.class, intent).setup();
        Host.run();
        String result = ((TextView) screen.get().findViewById(R.id.TestUrlResultViewid)).getText().toString();
        // Destroying the screen must unregister its result receiver, which the error-code test
        // checks.
        screen.destroy();
        return result;
    }

    @Test
    public void settingsShowEveryItem() throws Exception {
        openSettings();
        // Walks every tag of the preferences XML; each start tag with an android:key must map to
        // an item found in the fragment.
        XmlResourceParser xml = Host.app().getResources().getXml(R.xml.preferences);
        int items = 0;
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            String key = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
            if (event == XmlPullParser.START_TAG && key != null) {
                assertNotNull(key, pref(key));
                items++;
            }
        }
        // Pins the number of keyed items, so adding or removing one in the XML means changing this
        // number.
        assertEquals(38, items);
    }

    @Test
    public void dependantsFollowTheirSwitches() {
        // Set before opening so the screen's initial enabled states reflect these switches.
        Host.prefs().edit().putBoolean("EnableHttpServerKey", true).putBoolean("EnableSendStateByHttpKey", true)
                .putBoolean("EnableHotwordReplyKey", true).putBoolean("PermanentDetectionKey", false)
                .putBoolean("DirectCommandDetectionKey", true).commit();
        openSettings();
        assertTrue(pref("HttpServerPortKey").isEnabled());
        // The Ok Google switch starts off, so this item is disabled until it is clicked below.
        assertFalse(pref("RestartJarvisAfterOkGoogleKey").isEnabled());
        assertTrue(pref("SendStateByHttpURLScreenKey").isEnabled());
        assertTrue(pref("EnableHotwordHttpReply").isEnabled());
        assertTrue(pref("HotwordDefaultRepliesKey").isEnabled());
        // The HTTP reply switch starts off, leaving the URL screen disabled and default replies
        // enabled; clicking it below swaps both.
        assertFalse(pref("UrlHotwordReplyScreenKey").isEnabled());
        assertTrue(pref("DirectCommandDetectionKey").isEnabled());
        assertTrue(checked(pref("DirectCommandDetectionKey")));
        // With these settings every local-network item starts disabled.
        for (String local : Arrays.asList("LocalSSIDKey", "SentenceReplyGeneratorLocalUrlKey", "HotwordReplyGeneratorLocalUrlKey",
                "SendStateByHttpLocalURLKey", "TestHotwordReplyLocalURLKey", "TestCommandReplyLocalURLKey", "TestStateLocalURLKey")) {
            assertFalse(local, pref(local).isEnabled());
        }

        // Each click toggles its switch and stores it, and the dependants' enabled state updates
        // at once.
        click("EnableHttpServerKey");
        click("AcceptOkGoogleKey");
        click("EnableSendStateByHttpKey");
        click("EnableHotwordHttpReply");
        assertFalse(Host.prefs().getBoolean("EnableHttpServerKey", true));
        assertFalse(pref("HttpServerPortKey").isEnabled());
        assertTrue(pref("RestartJarvisAfterOkGoogleKey").isEnabled());
        assertFalse(pref("SendStateByHttpURLScreenKey").isEnabled());
        assertTrue(pref("UrlHotwordReplyScreenKey").isEnabled());
        assertFalse(pref("HotwordDefaultRepliesKey").isEnabled());
    }

    @Test
    public void proOnlyItemsRefuseAChange() {
        // The switches go on first so the items under them are enabled and their dialogs can open.
        Host.prefs().edit().putBoolean("EnableHotwordReplyKey", true).putBoolean("EnableHotwordHttpReply", true)
                .putBoolean("EnableSendStateByHttpKey", true).commit();
        openSettings();
        for (String key : Arrays.asList("HotwordKey", "HotwordCancelFilterKey", "HotwordReplyGeneratorUrlKey",
                "SendStateByHttpURLKey", "NetworkProblemReplyKey", "RepliesVolumeKey")) {
            String before = ((EditTextPreference) pref(key)).getText();
            ShadowDialog.reset();
            edit(key, "changed");
            // After OK the stored text is unchanged and a 'Not available' alert is the latest
            // dialog.
            assertEquals(key, before, ((EditTextPreference) pref(key)).getText());
            assertEquals("Not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        for (String key : Arrays.asList("AutoStartAtApplicationLaunchKey", "StartOnRebootKey", "EnableHotwordReplyKey",
                "EnableLocalSSIDKey", "PermanentDetectionKey")) {
            boolean before = checked(pref(key));
            ShadowDialog.reset();
            click(key);
            assertEquals(key, before, checked(pref(key)));
            assertEquals("Not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // The hotword keeps its default value after the attempt to change it.
        assertEquals("Jarvis", ((EditTextPreference) pref("HotwordKey")).getText());
    }

    @Test
    public void urlTestsShowTheServersAnswer() {
        // Reply and state URLs point at the local server, with the #COMMAND# and #STATE# markers
        // left for the app to fill in.
        Host.prefs().edit().putBoolean("EnableHotwordReplyKey", true).putBoolean("EnableHotwordHttpReply", true)
                .putBoolean("EnableSendStateByHttpKey", true)
                .putString("HotwordReplyGeneratorUrlKey", server.url("/hotword"))
                .putString("SentenceReplyGeneratorUrlKey", server.url("/command?text=#COMMAND#"))
                .putString("SendStateByHttpURLKey", server.url("/state?value=#STATE#")).commit();
        server.answer = "Yes?";
        openSettings();

        click("TestHotwordReplyURLKey");
        // The hotword URL has no query, so the server records '?null'; the result text lists the
        // URL, result code 0 and the page the server answered.
        assertEquals(server.url("/hotword") + "\r\n\r\nResult code: 0\r\n\r\nPage:\r\nYes?\r\n", urlTestResult());

        click("TestCommandReplyURLKey");
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        // The command test first asks for a sentence, typed into its dialog and confirmed; it
        // reaches the server form-encoded, '+' for each space.
        MainActivityTest.find(ask.getWindow().getDecorView(), EditText.class).setText("turn on the light");
        ((android.support.v7.app.AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(urlTestResult().contains("Result code: 0"));

        click("TestStateURLKey");
        assertTrue(urlTestResult().contains("Result code: 0"));
        // The requests arrive in the order the tests ran, with #STATE# replaced by 1.
        assertEquals(Arrays.asList("/hotword?null", "/command?text=turn+on+the+light", "/state?value=1"), server.requests);
        // Clicking the test item leaves it unchecked.
        assertFalse(checked(pref("TestHotwordReplyURLKey")));
    }

    @Test
    public void urlTestsShowTheirErrorCodes() throws Exception {
        int closedPort;
        // A port closed right after being found refuses connections.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        Host.prefs().edit().putBoolean("EnableHotwordReplyKey", true).putBoolean("EnableHotwordHttpReply", true)
                .putBoolean("EnableSendStateByHttpKey", true)
                .putString("SendStateByHttpURLKey", "http://127.0.0.1:" + closedPort + "/state?value=#STATE#").commit();
        openSettings();
        click("TestHotwordReplyURLKey");
        assertTrue(urlTestResult().contains("Result code: 1"));
        click("TestStateURLKey");
        assertTrue(urlTestResult().contains("Result code: 2"));
        // The closed test screens no longer listen for results
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(DownloadIntentService.EVENT_DOWNLOAD_RESULT)).isEmpty());
    }
}
