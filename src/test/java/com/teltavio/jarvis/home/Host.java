package com.teltavio.jarvis.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.sentence.SpeechDetection;
import com.teltavio.jarvis.home.common.service.DownloadIntentService;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.util.LogFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the phone's part in the tests: it runs the services that the app starts, as the system
 * does, gives the speech engine its init, and feeds the speech recogniser what is heard.
 */
public final class Host {

    private static ServiceController<JarvisControlerService> controler;
    private static long lastListening;

    public static void reset() {
        controler = null;
        lastListening = 0;
        LogFile.close();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastListening = System.currentTimeMillis();
            }
        }, new IntentFilter(SpeechDetection.EVENT_SENTENCE_START_DETECTION));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static MainActivity launchMain(boolean recordAudioGranted) {
        if (recordAudioGranted) {
            shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        }
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run();
        return activity;
    }

    /** Starts the service as the main screen's button does. */
    public static void startService() {
        app().startService(JarvisControlerService.makeStartServiceIntent(app()));
        run();
    }

    public static JarvisControlerService service() {
        return controler == null ? null : controler.get();
    }

    /** Runs the main looper and every service started meanwhile, until nothing is left to do. */
    public static void run() {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (intent.getComponent().getClassName().equals(DownloadIntentService.class.getName())) {
                runDownload(intent);
            } else if (controler == null) {
                controler = Robolectric.buildService(JarvisControlerService.class, intent).create().startCommand(0, 1);
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            } else {
                controler.withIntent(intent).startCommand(0, 2);
            }
        }
    }

    /** Idles the main looper, ends a service that stopped itself, and gives the next service started. */
    private static Intent next() {
        idle();
        if (controler != null && shadowOf(controler.get()).isStoppedBySelf()) {
            controler.destroy();
            controler = null;
            idle();
        }
        return shadowOf(app()).getNextStartedService();
    }

    /** The IntentService works on its own thread: waits for it to end. */
    private static void runDownload(Intent intent) {
        ServiceController<DownloadIntentService> download =
                Robolectric.buildService(DownloadIntentService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 15000;
        while (!shadowOf(download.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        download.destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The recogniser hears the sentence, as a final or a partial result, then the app runs. */
    public static void hear(String sentence, boolean partial) {
        android.os.Bundle results = new android.os.Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentence)));
        if (partial) {
            recognizer().triggerOnPartialResults(results);
        } else {
            recognizer().triggerOnResults(results);
        }
        run();
    }

    public static void recognizerError(int error) {
        recognizer().triggerOnError(error);
        run();
    }

    /**
     * Stops the service; then waits out the 4 s watchdog of a command listening still running,
     * which outlives the service and would otherwise answer in the next test.
     */
    public static void stopService() {
        if (controler != null) {
            app().sendBroadcast(JarvisControlerService.makeServiceStopIntent(app()));
            run();
        }
        while (System.currentTimeMillis() < lastListening + 4600) {
            idle();
            sleep(20);
        }
        idle();
    }
}
