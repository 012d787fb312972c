/*
 * Exercises the main screen under Robolectric, with Host running the services it starts and
 * feeding the speech recogniser. The tests cover launch, first-run help and migration of old
 * preferences, the audio permission, starting and stopping the service by the button or by
 * broadcasts, what the screen shows of the service's state, the menu dialogs, how recogniser
 * errors restart or end listening, and the log file. Each test starts from Host.reset() and ends
 * with Host.stopService(), so no service, receiver state or watchdog carries into the next one.
 */
package com.teltavio.jarvis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.RestartReceiver;
import com.teltavio.jarvis.home.common.hotword.HotwordDetection;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.stopService();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button button(MainActivity activity) {
        return activity.findViewById(R.id.startStopButton);
    }

    /**
     * Depth-first search of a view tree, the view itself included, for the first view of the given
     * type; null when none matches. SettingsTest uses it to find a dialog's edit box.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Support-library alert dialogs put their title in the view with the alertTitle id; a dialog
     * without it would throw here.
     */
    private static String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void launcherIntentOpensMainScreenWithItsButton() {
        MainActivity activity = Host.launchMain(true);
        assertEquals("Start", button(activity).getText().toString());
    }

    @Test
    public void firstRunShowsHelpOnceAndStoresVersion() {
        Host.launchMain(true);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("Help", dialogTitle(help));
        // The first run stores the current version code; the second launch below finds it and
        // shows no help.
        assertEquals(172, Host.prefs().getInt("version_code", -1));

        // Clearing the recorded dialogs makes a null afterwards mean the second launch opened
        // none.
        ShadowDialog.reset();
        Host.launchMain(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oldHotwordUrlTurnsBothReplySwitchesOn() {
        // Only the old URL preference is set, so both reply switches can only have been turned on
        // by the launch deriving them from it.
        Host.prefs().edit().putString("HotwordReplyGeneratorUrlKey", "http://server.lan/hotword").commit();
        Host.launchMain(true);
        assertTrue(Host.prefs().getBoolean("EnableHotwordReplyKey", false));
        assertTrue(Host.prefs().getBoolean("EnableHotwordHttpReply", false));
    }

    @Test
    public void recordAudioIsAskedAndItsGrantEnablesTheButton() {
        // Without the grant the button stays disabled and the activity asks for RECORD_AUDIO.
        MainActivity activity = Host.launchMain(false);
        assertFalse(button(activity).isEnabled());
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Calls the result handler directly with request code 1, as the system would once the user
        // grants.
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(button(activity).isEnabled());
    }

    @Test
    public void autoStartStartsTheServiceAtLaunch() {
        Host.prefs().edit().putBoolean("AutoStartAtApplicationLaunchKey", true).commit();
        MainActivity activity = Host.launchMain(true);
        assertNotNull(Host.service());
        assertEquals("Stop", button(activity).getText().toString());
    }

    @Test
    public void buttonStartsAndStopsListening() {
        // Two hotwords separated by ';'; the status line below shows only the first.
        Host.prefs().edit().putString("HotwordKey", "hey jarvis;computer").commit();
        MainActivity activity = Host.launchMain(true);
        button(activity).performClick();
        // The click only asks for the service; Host.run() creates it and completes the speech
        // engine's init.
        Host.run();

        JarvisControlerService service = Host.service();
        // A service running in the foreground has posted a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Hotword: hey jarvis\nState: waiting for hotword\n", text(activity, R.id.ServicesStatusViewid));
        ImageView icon = activity.findViewById(R.id.ListeningStatusIcon);
        assertEquals(R.drawable.icon_hotword, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Stop", button(activity).getText().toString());

        button(activity).performClick();
        Host.run();
        // The second click makes the service stop itself; Host then destroys it, so service()
        // returns null.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(Host.service());
        assertEquals("Start", button(activity).getText().toString());
    }

    @Test
    public void hotwordCountsAreShown() {
        MainActivity activity = Host.launchMain(true);
        // The broadcasts go straight to the activity's receiver; counts are kept per exact
        // sentence, giving 'jarvis' 2 and 'hello jarvis' 1.
        for (String heard : new String[]{"jarvis", "hello jarvis", "jarvis"}) {
            Intent detected = new Intent(JarvisControlerService.EVENT_HOTWORD_DETECTED);
            detected.putExtra(JarvisControlerService.EVENT_HOTWORD_DETECTED_PARAM, heard);
            activity.sendBroadcast(detected);
        }
        // The receiver runs only when the main looper idles.
        Host.idle();
        String stats = text(activity, R.id.LastHotwordHeardViewid);
        assertTrue(stats, stats.startsWith("Hotwords heard: "));
        // Each entry ends with ', ', so the checks hold whatever order the entries are shown in.
        assertTrue(stats, stats.contains("jarvis (2), "));
        assertTrue(stats, stats.contains("hello jarvis (1), "));
    }

    @Test
    public void menuOpensHelpAndAbout() {
        MainActivity activity = Host.launchMain(true);
        // Clears the first-run help dialog so the next latest dialog is the one the menu opened.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals("Help", dialogTitle(ShadowDialog.getLatestDialog()));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About", dialogTitle(about));
        String html = shadowOf(find(about.getWindow().getDecorView(), WebView.class)).getLastLoadData().data;
        // The About page's HTML must carry the app name, version name and version code.
        assertTrue(html, html.contains("Jarvis Home") && html.contains("1.3.8") && html.contains("172"));
    }

    @Test
    public void restartReceiverStartsTheService() {
        // The restart action starts the service whatever the settings; the boot broadcast starts
        // it only once StartOnRebootKey is true.
        Host.app().sendBroadcast(new Intent(RestartReceiver.restartAction));
        Host.run();
        assertNotNull(Host.service());
        // Stopped here so each boot broadcast below starts from no service.
        Host.stopService();

        Host.app().sendBroadcast(new Intent(RestartReceiver.REBOOT));
        Host.run();
        assertNull(Host.service());

        Host.prefs().edit().putBoolean("StartOnRebootKey", true).commit();
        Host.app().sendBroadcast(new Intent(RestartReceiver.REBOOT));
        Host.run();
        assertNotNull(Host.service());
    }

    /** Whether a thread of the service, such as its watchdog, still runs. */
    private static boolean serviceThreadRuns() {
        // The short wait lets ending threads finish; a thread still running code of any nested or
        // anonymous class of the service counts as running.
        Host.sleep(200);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(JarvisControlerService.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void recognizerErrorsStopOrRestartListening() {
        MainActivity activity = Host.launchMain(true);
        button(activity).performClick();
        Host.run();
        // A second start request, as when two spoken answers end, leaves one watchdog
        Host.app().sendBroadcast(new Intent(JarvisControlerService.REQUEST_START_HOTWORD_DETECTION));
        // The repeated start request goes through the same service instance as a second command.
        Host.run();

        // A server error a minute after the first one opens a new window: listening restarts
        HotwordDetection detection = ReflectionHelpers.getField(Host.service(), "hotwordDetection");
        // Setting the first error's time 61 s back puts this server error past the one-minute
        // window the comment above speaks of.
        ReflectionHelpers.setField(detection, "firstErrorServerTime", System.currentTimeMillis() - 61 * 1000);
        Host.recognizerError(SpeechRecognizer.ERROR_SERVER);
        assertNotNull(Host.service());

        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Host.recognizerError(SpeechRecognizer.ERROR_NO_MATCH);
        // A no-match error replaces the recogniser instead of stopping the service.
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(Host.service());

        // The watchdog restarts listening when the recogniser stays quiet
        SpeechRecognizer quiet = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // 4.5 s outlasts the 4 s watchdog that Host.stopService waits out, so the watchdog has
        // fired by the next run.
        Host.sleep(4500);
        Host.run();
        assertNotSame(quiet, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // An audio error ends the service for good: the status ends with the error's name, the
        // button goes back to Start and no service thread is left.
        Host.recognizerError(SpeechRecognizer.ERROR_AUDIO);
        assertNull(Host.service());
        assertTrue(text(activity, R.id.ServicesStatusViewid), text(activity, R.id.ServicesStatusViewid).endsWith("Error: errorCode: ERROR_AUDIO"));
        assertEquals("Start", button(activity).getText().toString());
        assertFalse(serviceThreadRuns());
    }

    @Test
    public void anErrorShowsOnAScreenOpenedAfterTheStart() {
        // The service starts before any screen exists; a screen opened afterwards must still get
        // the error state.
        Host.startService();
        MainActivity activity = Host.launchMain(true);
        Host.recognizerError(SpeechRecognizer.ERROR_AUDIO);
        assertTrue(text(activity, R.id.ServicesStatusViewid), text(activity, R.id.ServicesStatusViewid).endsWith("Error: errorCode: ERROR_AUDIO"));
    }

    @Test
    public void aClosedScreenNoLongerListens() {
        // A screen built and destroyed outside Host must have unregistered its state receiver by
        // then.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(JarvisControlerService.EVENT_STATE_CHANGE)).isEmpty());
    }

    @Test
    public void componentsWriteTheLogFileAndTheStartButtonClearsIt() throws Exception {
        // The log preference must be on before launch for either component to write.
        Host.prefs().edit().putBoolean("ActiveLogKey", true).commit();
        MainActivity activity = Host.launchMain(true);
        button(activity).performClick();
        Host.run();
        File log = new File(activity.getFilesDir(), "JarvisHome.log");
        String lines = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(lines, lines.contains("| JarvisControlerService | Receive: "));
        assertTrue(lines, lines.contains("| MainActivity | Receive: "));

        // This click stops the service; the log must survive the stop.
        button(activity).performClick();
        Host.run();
        assertTrue(log.exists());
        button(activity).performClick();
        // The next start deletes the log at once, checked before Host.run() lets the service write
        // again.
        assertFalse(log.exists());
        // Completes that start so tearDown has a running service to stop.
        Host.run();
    }
}
