/*
 * Runs one speech-recognition session at a time and reports its outcome as broadcasts. start()
 * mutes audio and listens with partial results on. It also arms a 4-second watchdog and announces
 * the start. Partial text is shown in a reused toast. The first full-result candidate goes to
 * processResults, which stops the session and broadcasts the sentence. Errors either restart
 * listening, drawing on a retry budget of 3, or end through processNoResult, which broadcasts
 * no-detection unless commandDetected is set. stop() destroys the recognizer, refills the budget
 * and unmutes. The recognizer callbacks and the watchdog thread share commandDetected, recognizer
 * and watchdog.
 */
package com.teltavio.jarvis.home.common.sentence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.util.LogFile;
import com.teltavio.jarvis.home.common.util.VolumeControl;

import java.util.List;

public class SpeechDetection implements RecognitionListener {
    /**
     * Broadcast action names are prefixed with the fully qualified class name.
     * EVENT_SENTENCE_DETECTION carries the recognized text under SENTENCE_DETECTED_PARAM.
     */
    public static final String EVENT_SENTENCE_START_DETECTION = SpeechDetection.class.getName() + ".EVENT_SENTENCE_START_DETECTION";
    public static final String EVENT_SENTENCE_STOPPED_DETECTION = SpeechDetection.class.getName() + ".EVENT_SENTENCE_STOPPED_DETECTION";
    public static final String EVENT_SENTENCE_DETECTION = SpeechDetection.class.getName() + ".EVENT_SENTENCE_DETECTION";
    public static final String EVENT_SENTENCE_NO_DETECTION = SpeechDetection.class.getName() + ".EVENT_SENTENCE_NO_DETECTION";
    public static final String SENTENCE_DETECTED_PARAM = "SENTENCE_DETECTED_PARAM";

    private static final int SPEECH_DETECTION_MAX_RETRY = 3;
    private static final String TAG = SpeechDetection.class.getSimpleName();
    /**
     * Counts down across restarts within one session, because start() never refills it; only
     * stop() does.
     */
    private int speechDetectionRetry = SPEECH_DETECTION_MAX_RETRY;
    private Context context;
    private SpeechRecognizer recognizer;
    private VolumeControl volumeControl;
    private LogFile logFile;
    private boolean useOfflineVoiceDetection;
    /**
     * Set once any partial or full result arrives. While it is true, processNoResult() does
     * nothing, so the watchdog cannot end a session that has produced text. Every start() clears
     * it, and so do an error and a full result without text, which end the session.
     */
    private boolean commandDetected = false;

    private Toast toastForPartialResult;
    /**
     * The running session's watchdog. stop() and the next start() interrupt it, which cancels it.
     */
    private Thread watchdog;
    /**
     * Only stores its collaborators; the recognizer itself is created lazily by start().
     */
    public SpeechDetection(Context context, boolean useOfflineVoiceDetection, VolumeControl volumeControl) {
        this.volumeControl = volumeControl;
        this.context = context;
        this.useOfflineVoiceDetection = useOfflineVoiceDetection;
        this.logFile = new LogFile(context, TAG);
    }

    /**
     * Called both for a fresh session and by onError for a retry, so each retry also mutes again,
     * re-arms the watchdog and re-sends the start broadcast.
     */
    public void start() {
        commandDetected = false;
        volumeControl.mute();

        logFile.write("start");
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, useOfflineVoiceDetection);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, SpeechDetection.class.getPackage().getName());

        // Reused across start() calls unless stop() or a client or no-match error has nulled it;
        // the speech-timeout retry keeps the old one.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
        recognizer.setRecognitionListener(this);
        recognizer.startListening(recognizerIntent);

        // if no result after 4s, process it
        startWatchdog(4);

        // Sent after listening has begun, so receivers may see several start events in one session
        // when errors trigger retries.
        context.sendBroadcast(new Intent(EVENT_SENTENCE_START_DETECTION));

    }

    /**
     * Reached through processResults and processNoResult, which both hold this object's lock. The
     * order is: cancel the watchdog, broadcast stopped, release the recognizer, refill the budget,
     * unmute.
     */
    public void stop() {
        logFile.write("stop");
        // Cancels this session's watchdog, unless the watchdog itself is ending the session.
        if (watchdog != Thread.currentThread()) {
            watchdog.interrupt();
        }

        context.sendBroadcast(new Intent(EVENT_SENTENCE_STOPPED_DETECTION));

        // The recognizer can already be null here when a client or no-match error ran out of
        // retries and ended the session.
        if (recognizer != null) {
            recognizer.destroy();
        }
        recognizer = null;
        // Refilled so the next session again allows 3 restarts.
        speechDetectionRetry = SPEECH_DETECTION_MAX_RETRY;
        volumeControl.unmute(true);
    }

    @Override
    public void onResults(Bundle results) {
        // Set before processing, so a watchdog firing at the same moment finds a detection and
        // does nothing.
        commandDetected = true;
        Log.d(TAG, "full results");
        receiveResults(results);
        // Dropping the reference makes the next session's first message create a new toast instead
        // of updating this one.
        toastForPartialResult = null;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        commandDetected = true;

        // Only the first candidate is shown; with no list, the NothingDetected string resource is
        // shown instead.
        List<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String s = context.getString(R.string.NothingDetected);
        if (list != null) {
            s = list.get(0);
        }
        Log.i(TAG, "Partial result:" + s);
        // Successive partial results update the same toast, so the user sees the text grow in
        // place.
        notifyToUser(s);

    }

    private void receiveResults(Bundle results) {
        // Only the first candidate is used. A full result without text ends the session with no
        // result, even after partial text.
        if ((results != null) && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            processResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));
        } else {
            Log.d(TAG, "no results");
            commandDetected = false;
            processNoResult();
        }
    }

    /**
     * Synchronized with the watchdog, which may end the session and clear the recognizer.
     */
    @Override
    public synchronized void onError(int error) {
        // Client, no-match and speech-timeout errors restart listening while the budget lasts.
        // Busy only spends a retry. All other errors end the session with no result, even after
        // partial text.
        commandDetected = false;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                logFile.write("ERROR_AUDIO");
                processNoResult();
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                logFile.write("ERROR_CLIENT");
                // Destroyed and nulled so that start() builds a new recognizer for the retry.
                recognizer.destroy();
                recognizer = null;
                // Post-decrement: with 3 left, the checks see 3, 2 and 1 and restart each time,
                // and the fourth such error sees 0 and ends the session.
                if (speechDetectionRetry-- > 0) {
                    start();
                } else {
                    processNoResult();
                }
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                logFile.write("ERROR_INSUFFICIENT_PERMISSIONS");
                processNoResult();
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                logFile.write("ERROR_NETWORK");
                processNoResult();
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                logFile.write("ERROR_NETWORK_TIMEOUT");
                processNoResult();
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                logFile.write("ERROR_NO_MATCH");
                recognizer.destroy();
                recognizer = null;
                if (speechDetectionRetry-- > 0) {
                    start();
                } else {
                    processNoResult();
                }
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                logFile.write("ERROR_RECOGNIZER_BUSY");
                // With 3 left, busy errors take the counter to 2, 1 and 0, and only the fourth one
                // ends the session.
                if (speechDetectionRetry-- == 0) {
                    processNoResult();
                }
                break;
            case SpeechRecognizer.ERROR_SERVER:
                logFile.write("ERROR_SERVER");
                processNoResult();
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                logFile.write("ERROR_SPEECH_TIMEOUT");
                // Only stops listening; the recognizer is kept, and start() reuses it.
                recognizer.stopListening();
                if (speechDetectionRetry-- > 0) {
                    start();
                } else {
                    processNoResult();
                }
                break;
        }
        // Every error drops the toast reference, so later text starts a fresh toast.
        toastForPartialResult = null;
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The only listener callback besides results and errors that does anything; it just logs
        // the recognizer's parameters.
        logFile.write("ready for speech " + params);
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }


    /**
     * Synchronized against the watchdog and onError. stop() runs first, so the recognizer is
     * released and volume restored before the text is shown and broadcast.
     */
    private synchronized void processResults(String result) {
        commandDetected = true;
        logFile.write("Process Results: " + result);

        stop();

        notifyToUser(result);

        Intent intent = new Intent(EVENT_SENTENCE_DETECTION);
        intent.putExtra(SENTENCE_DETECTED_PARAM, result);
        context.sendBroadcast(intent);
    }

    /**
     * Called by the watchdog, by errors and by an empty full result; the commandDetected check is
     * what lets a session with text ignore the watchdog.
     */
    private synchronized void processNoResult() {
        if (!commandDetected) {
            logFile.write("Process No Results: ");
            stop();

            Intent intent = new Intent(EVENT_SENTENCE_NO_DETECTION);
            context.sendBroadcast(intent);
        }
    }

    private void notifyToUser(String message) {
        if (toastForPartialResult == null) {
            // The first message of a session creates a LENGTH_LONG toast; later ones reuse it via
            // setText and show again.
            toastForPartialResult = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toastForPartialResult.show();
        } else {
            toastForPartialResult.setText(message);
            toastForPartialResult.show();
        }
    }


    /**
     * Waits on its own thread, then calls processNoResult(). An interrupt cancels it: the previous
     * session's watchdog is cancelled here, so it can not end this one.
     */
    private void startWatchdog(int secondsBeforeStop) {
        if (watchdog != null) {
            watchdog.interrupt();
        }
        // Only an interrupt that lands during the sleep cancels it; processNoResult is then never
        // called from this thread.
        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Seconds are converted to milliseconds, e.g. 4 becomes 4000.
                    Thread.sleep(secondsBeforeStop * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                processNoResult();
            }
        });
        watchdog.start();
    }
}
