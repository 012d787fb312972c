/*
 * Exercises the voice flow of the control service under Robolectric. Host.hear and
 * Host.recognizerError stand in for recognizer callbacks. Each test then checks three records: the
 * broadcast state messages, the text-to-speech lines and the paths HomeServer received.
 * Preferences are always written before Host.startService, and a test that changes them mid-way
 * stops and restarts the service. Broadcast lists grow over the whole test, so checks use the last
 * entry or the full sequence.
 */
package com.teltavio.jarvis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.speech.SpeechRecognizer;

import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.sentence.SpeechDetection;
import com.teltavio.jarvis.home.common.service.DownloadIntentService;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceFlowTest {

    private HomeServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = new HomeServer();
        // Two hotwords separated by ';'; every test wakes the flow with one of them, mostly
        // "computer".
        Host.prefs().edit().putString("HotwordKey", "hey jarvis;computer").commit();
    }

    @After
    public void tearDown() {
        // Both run after each test, including tests that already stopped and restarted the
        // service.
        server.close();
        Host.stopService();
    }

    /** The state messages and other actions broadcast so far, in order. */
    private static List<String> events() {
        // Only three actions are kept, each mapped to a short label; other broadcasts such as
        // download results are skipped. For example, a hotword broadcast carrying "hey jarvis"
        // becomes "heard hey jarvis".
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (JarvisControlerService.EVENT_STATE_CHANGE.equals(intent.getAction())) {
                events.add(intent.getStringExtra(JarvisControlerService.EVENT_STATE_CHANGE_MSG_PARAM));
            } else if (JarvisControlerService.EVENT_HOTWORD_DETECTED.equals(intent.getAction())) {
                events.add("heard " + intent.getStringExtra(JarvisControlerService.EVENT_HOTWORD_DETECTED_PARAM));
            } else if (MainActivity.REQUEST_STOP_APPLICATION.equals(intent.getAction())) {
                events.add("stop application");
            }
        }
        return events;
    }

    private static String last(List<String> list) {
        // An empty list makes get(-1) throw, so callers use this only after at least one broadcast
        // or spoken line is expected.
        return list.get(list.size() - 1);
    }

    private static List<String> spoken() {
        // Reads the most recent TextToSpeech instance only, so lines spoken by an earlier instance
        // are not included.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void hotwordWakesTheAppAndReplyOffRingsThenListensForTheCommand() {
        Host.startService();
        assertEquals("waiting for hotword", last(events()));
        Host.hear("hey jarvis", false);
        List<String> events = events();
        // The two hotword labels are checked as a set, not in order. The list is passed as the
        // message so a failure shows every event.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("heard hey jarvis", "hotword detected")));
        assertEquals("waiting for command", last(events));
        // No reply preference is set, so waking must stay silent.
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void hotwordRulesCancelWordLengthAndPartialResults() {
        Host.prefs().edit().putString("HotwordCancelFilterKey", "stop").commit();
        Host.startService();
        // The cancel word, an over-long phrase and a lone "hey" must all be rejected, leaving
        // exactly two hotword-waiting messages and no "heard" entries.
        Host.hear("hey jarvis stop", false);
        Host.hear("hey jarvis turn on the light", false);
        Host.hear("hey", false);
        assertEquals(Arrays.asList("waiting for hotword", "waiting for hotword"), events());

        // A partial result is enough to accept the hotword under the default settings.
        Host.hear("computer", true);
        assertEquals("waiting for command", last(events()));
        Host.stopService();

        // With the reactivity preference set to "3", the same partial result is ignored. The
        // recognizer instance stays the same and the state stays hotword waiting.
        Host.prefs().edit().putString("HotwordReactivityKey", "3").commit();
        Host.startService();
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Host.hear("computer", true);
        assertSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("waiting for hotword", last(events()));
    }

    @Test
    public void defaultRepliesAreSpokenInTurn() {
        Host.prefs().edit().putBoolean("EnableHotwordReplyKey", true)
                .putString("HotwordDefaultRepliesKey", "Yes sir\nAt your service").commit();
        Host.startService();
        // Each pass wakes the flow, then an audio error ends command listening, so three replies
        // are spoken.
        for (int i = 0; i < 3; i++) {
            Host.hear("computer", false);
            assertEquals("waiting for command", last(events()));
            Host.recognizerError(SpeechRecognizer.ERROR_AUDIO);
            assertEquals("waiting for hotword", last(events()));
        }
        // The replies come from the newline-separated preference in turn and wrap around: the
        // third pass reuses "Yes sir".
        assertEquals(Arrays.asList("Yes sir", "At your service", "Yes sir"), spoken());
    }

    @Test
    public void httpReplyIsSpokenAndAFailureGivesTheNetworkProblemReply() {
        Host.prefs().edit().putBoolean("EnableHotwordReplyKey", true).putBoolean("EnableHotwordHttpReply", true)
                .putString("HotwordReplyGeneratorUrlKey", server.url("/hotword")).commit();
        server.answer = "Yes, master?";
        Host.startService();
        Host.hear("computer", false);
        // Exactly one request reaches the hotword path, and its query is the literal "null" as
        // recorded by the server.
        assertEquals(Arrays.asList("/hotword?null"), server.requests);
        assertEquals(Arrays.asList("Yes, master?"), spoken());
        assertEquals("waiting for command", last(events()));

        Host.recognizerError(SpeechRecognizer.ERROR_AUDIO);
        // A 500 answer makes the reply request fail. last() is used because "Yes, master?" is
        // already in the list.
        server.status = 500;
        Host.hear("computer", false);
        assertEquals("Sorry, I can not reach the network.", last(spoken()));
    }

    @Test
    public void onTheLocalWifiTheLocalUrlIsUsed() {
        Host.prefs().edit().putBoolean("EnableHotwordReplyKey", true).putBoolean("EnableHotwordHttpReply", true)
                .putBoolean("EnableLocalSSIDKey", true).putString("LocalSSIDKey", "home")
                .putString("HotwordReplyGeneratorUrlKey", server.url("/remote"))
                .putString("HotwordReplyGeneratorLocalUrlKey", server.url("/local")).commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The connected SSID equals LocalSSIDKey, so the local URL must receive the single request
        // and the remote one none.
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Host.startService();
        Host.hear("computer", false);
        assertEquals(Arrays.asList("/local?null"), server.requests);
    }

    @Test
    public void commandIsSentAndItsAnswerSpokenThenHotwordListeningAgain() {
        Host.prefs().edit().putString("SentenceReplyGeneratorUrlKey", server.url("/command?text=#COMMAND#")).commit();
        server.answer = "The light is on";
        Host.startService();
        Host.hear("computer", false);
        Host.hear("turn on the light", false);
        // The #COMMAND# placeholder is replaced by the form-encoded text: "turn on the light"
        // becomes "turn+on+the+light".
        assertEquals(Arrays.asList("/command?text=turn+on+the+light"), server.requests);
        assertEquals(Arrays.asList("The light is on"), spoken());
        assertEquals("waiting for hotword", last(events()));
        // The downloaded answer is broadcast to this app alone
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            // Every download-result broadcast must be limited to this app's package.
            if (DownloadIntentService.EVENT_DOWNLOAD_RESULT.equals(sent.getAction())) {
                assertEquals(Host.app().getPackageName(), sent.getPackage());
            }
        }
    }

    @Test
    public void commandEndings() {
        // Nothing heard: back to hotword listening
        Host.startService();
        Host.hear("computer", false);
        Host.recognizerError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("waiting for hotword", last(events()));
        // ... once: the ended session's watchdog does not end it again
        Host.sleep(4500);
        Host.run();
        int noDetection = 0;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            noDetection += SpeechDetection.EVENT_SENTENCE_NO_DETECTION.equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(1, noDetection);

        // Partial text, then an error: back to hotword listening too
        Host.hear("computer", false);
        // The partial text does not count as a command, so the following error returns to hotword
        // listening.
        Host.hear("turn on", true);
        Host.recognizerError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("waiting for hotword", last(events()));

        // No command URL
        Host.hear("computer", false);
        Host.hear("turn on the light", false);
        // No reply was enabled in this test, so the missing-URL message is the only spoken line.
        assertEquals(Arrays.asList("No command URL is configured."), spoken());
        assertEquals("waiting for hotword", last(events()));
        Host.stopService();

        // Without permanent detection the app stops after the answer
        Host.prefs().edit().putBoolean("PermanentDetectionKey", false).commit();
        Host.startService();
        Host.hear("computer", false);
        Host.hear("turn on the light", false);
        // With PermanentDetectionKey false, the flow ends with a stop-application broadcast
        // instead of returning to hotword listening.
        assertEquals("stop application", last(events()));
    }

    @Test
    public void directCommandModeListensForACommandAtOnce() {
        Host.prefs().edit().putBoolean("DirectCommandDetectionKey", true).putBoolean("PermanentDetectionKey", false)
                .putString("SentenceReplyGeneratorUrlKey", server.url("/command?text=#COMMAND#")).commit();
        server.answer = "Done";
        Host.startService();
        // In direct mode the first and only state after start is command waiting; there is no
        // hotword stage.
        assertEquals(Arrays.asList("waiting for command"), events());
        Host.hear("open the door", false);
        assertEquals(Arrays.asList("/command?text=open+the+door"), server.requests);
        assertEquals(Arrays.asList("Done"), spoken());
        assertEquals("stop application", last(events()));
        Host.stopService();

        Host.startService();
        // A recognizer error in direct mode also ends in a stop-application broadcast.
        Host.recognizerError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("stop application", last(events()));
    }

    @Test
    public void okGoogleSleepsStartsVoiceCommandAndResumes() {
        Host.prefs().edit().putBoolean("AcceptOkGoogleKey", true).putString("RestartJarvisAfterOkGoogleKey", "0").commit();
        Host.startService();
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Host.hear("ok google", false);
        // With AcceptOkGoogleKey set, "ok google" must start the system voice-command activity.
        assertEquals("android.intent.action.VOICE_COMMAND", shadowOf(Host.app()).getNextStartedActivity().getAction());
        List<String> events = events();
        // The exact sequence shows the flow sleeping between two hotword waits.
        assertEquals(Arrays.asList("waiting for hotword", "waiting for hotword", "sleeping", "waiting for hotword"), events);
        // A new recognizer instance must exist after resuming.
        assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void stateChangesAreSentByHttp() {
        Host.prefs().edit().putBoolean("EnableSendStateByHttpKey", true)
                .putString("SendStateByHttpURLKey", server.url("/state?value=#STATE#")).commit();
        Host.startService();
        Host.hear("computer", false);
        // Each state change sends one request with #STATE# replaced; one hotword wake must produce
        // these four requests in this order.
        assertEquals(Arrays.asList("/state?value=1", "/state?value=1", "/state?value=2", "/state?value=3"), server.requests);
    }
}
