/*
 * Listens continuously for configured hotwords through Android's SpeechRecognizer, restarting
 * recognition after each non-matching final result or recoverable error. The constructor parses
 * semicolon-separated hotword phrases and cancel filters into lowercase collections. start() mutes
 * the volume, tears down any previous recognizer and begins listening with a cached intent. The
 * platform then calls the RecognitionListener methods here, which send keep-alive signals and pass
 * results through receiveResults and isHotwordValid. A hotword or "ok google" match stops
 * listening and notifies the HotwordDetectionListener; stop(false) unmutes, while stop(true), used
 * when restarting, leaves the volume muted.
 */
package com.teltavio.jarvis.home.common.hotword;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.util.Log;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.util.LogFile;
import com.teltavio.jarvis.home.common.util.VolumeControl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HotwordDetection implements RecognitionListener {

    private static final String TAG = "HotwordDetection";

    private static long lastLog = -1;

    private boolean enableOkGoogle;
    private boolean useOfflineVoiceDetection;

    /**
     * Start of the current server-error window in epoch milliseconds; 0 means no server error has
     * been seen yet.
     */
    private long firstErrorServerTime = 0L;

    private Reactivity reactivity;

    private SpeechRecognizer recognizer;
    private VolumeControl volumeControl;

    private Set<String> hotwordCancelList;
    /**
     * Every single word of every hotword phrase, used as a quick pre-check in isHotwordValid.
     */
    private Set<String> hotwordsList;
    /**
     * Maps each full normalized hotword phrase to its word count, used for the phrase match and
     * the sentence-length limit.
     */
    private Map<String, Integer> hotword2NbOfWords;

    private HotwordDetectionListener resultListener;

    private Context context;

    private Intent recognizerIntent = null;

    private LogFile logFile;

    public HotwordDetection(Context context, HotwordDetectionListener resultListener,
                            String hotwords,
                            String hotwordCancelFilter,
                            Reactivity reactivity, VolumeControl volumeControl,
                            boolean enableOkGoogle,
                            boolean useOfflineVoiceDetection) {

        logFile = new LogFile(context, TAG);

        this.reactivity = reactivity;
        this.volumeControl = volumeControl;
        this.context = context;

        this.enableOkGoogle = enableOkGoogle;

        this.useOfflineVoiceDetection = useOfflineVoiceDetection;

        hotwordCancelList = new HashSet<>();
        hotwordsList = new HashSet<>();
        hotword2NbOfWords = new HashMap<>();

        // Example: "Hey Jarvis; ok  computer" gives the words {hey, jarvis, ok, computer} and the
        // map {"hey jarvis"→2, "ok computer"→2}; the empty tokens from the double space are
        // skipped, so phrases are rejoined with single spaces.
        for (String hotword : hotwords.split(";")) {
            if (hotword.trim().length() > 0) {
                int nbOfWords = 0;
                String completeHotword = "";
                for (String hWord : hotword.split(" ")) {
                    if (hWord.trim().length() > 0) {
                        nbOfWords++;
                        hotwordsList.add(hWord.trim().toLowerCase());
                        completeHotword += hWord.trim().toLowerCase() + " ";
                    }
                }
                if (nbOfWords > 0) {
                    hotword2NbOfWords.put(completeHotword.trim(), nbOfWords);
                }
            }
        }
        // Each filter is kept as one trimmed lowercase entry and is later compared against single
        // heard words.
        for (String filter : hotwordCancelFilter.split(";")) {
            if (filter.trim().length() > 0) {
                hotwordCancelList.add(filter.trim().toLowerCase());
            }
        }
        this.resultListener = resultListener;
    }

    @NonNull
    private Intent createStartIntent() {
        // The intent is built on the first start and reused for every restart.
        if (recognizerIntent == null) {
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, useOfflineVoiceDetection);
            // Partial results are requested only for fast reactivity modes, matching the check in
            // receiveResults.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, reactivity.isFastDetection());
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, HotwordDetection.class.getName());
        }
        return recognizerIntent;
    }

    public void start() {
        Log.i(TAG, "*****************************************  START");
        volumeControl.mute();
        // Destroys any previous recognizer without unmuting, so each session gets a fresh
        // recognizer while the volume stays muted.
        stop(true);
        Intent recognizerIntent = createStartIntent();
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
        recognizer.startListening(recognizerIntent);
    }

    public void stop(boolean isRestart) {
        Log.i(TAG, "*****************************************  STOP");
        if (recognizer != null) {
            try {
                recognizer.cancel();
                recognizer.destroy();
            } catch (Exception e) { /*to ignore even if it is not suppressed*/ }
            recognizer = null;
            // Unmutes only on a final stop, and only if a recognizer existed.
            if (!isRestart) {
                volumeControl.unmute(true);
            }
        }
    }

    public void onReadyForSpeech(Bundle params) {
        Log.i(TAG, "onReadyForSpeech");
        // A null sentence signals activity without any heard text.
        resultListener.keepStateAlive(null);
    }

    public void onBeginningOfSpeech() {
        Log.i(TAG, "onBeginningOfSpeech");
        resultListener.keepStateAlive(null);
    }

    public void onRmsChanged(float rmsdB) {
        // Only positive levels count as activity.
        if (rmsdB > 0) {
            resultListener.keepStateAlive(null);
        }
    }

    public void onBufferReceived(byte[] buffer) {
        Log.i(TAG, "onBufferReceived");
        resultListener.keepStateAlive(null);
    }

    public void onEndOfSpeech() {
        Log.i(TAG, "onEndOfSpeech");
    }

    public void onEvent(int eventType, Bundle params) {
        Log.i(TAG, "onEvent");
    }

    public void onError(int errorCode) {
        // Network, audio and permission errors are reported without restarting; client, no-match
        // and speech-timeout errors restart at once; server errors restart only within a time
        // window.
        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                logFile.write("ERROR_NETWORK_TIMEOUT");
                resultListener.receiveError("errorCode: ERROR_NETWORK_TIMEOUT");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                logFile.write("ERROR_NETWORK useOfflineVoiceDetection:" + useOfflineVoiceDetection);
                if (useOfflineVoiceDetection) {
                    resultListener.receiveError("errorCode: ERROR_NETWORK");
                } else {
                    resultListener.receiveError(context.getString(R.string.NetwordErrorWithOnlineRecognition));
                }
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                logFile.write("ERROR_AUDIO");
                resultListener.receiveError("errorCode: ERROR_AUDIO");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                logFile.write("ERROR_SERVER: firstErrorServerTime=" + firstErrorServerTime + " currentTime=" + System.currentTimeMillis());
                // Relaunch during 10 seconds after the first server error; after a minute a new window starts
                if (firstErrorServerTime == 0L) {
                    firstErrorServerTime = System.currentTimeMillis();
                } else if (firstErrorServerTime <= System.currentTimeMillis() - (60 * 1000)) {
                    firstErrorServerTime = System.currentTimeMillis();
                }
                if (firstErrorServerTime < System.currentTimeMillis() - (10 * 1000)) {
                    resultListener.receiveError(context.getString(R.string.ErrorServer));
                    logFile.write("Definitly stop");
                } else {
                    logFile.write("Relaunch");
                    // try again...
                    recognizer.destroy();
                    recognizer = null;
                    try {
                        Thread.sleep(800L);
                    } catch (InterruptedException e) {
                    }
                    start();
                }
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                recognizer.destroy();
                recognizer = null;
                start();
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                // start() destroys this recognizer anyway through stop(true).
                recognizer.stopListening();
                start();
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                recognizer.destroy();
                recognizer = null;
                start();
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                logFile.write("ERROR_INSUFFICIENT_PERMISSIONS");
                resultListener.receiveError("errorCode: ERROR_INSUFFICIENT_PERMISSIONS");
                break;
            // Any other code is ignored, and no restart is made here.
            default:
                break;
        }
    }

    public void onPartialResults(Bundle partialResults) {
        resultListener.keepStateAlive(null);
        Log.i(TAG, "onPartialResults");
        receiveResults(partialResults, true);
    }

    public void onResults(Bundle results) {
        resultListener.keepStateAlive(null);
        Log.i(TAG, "onResults");
        receiveResults(results, false);
    }

    private void receiveResults(Bundle results, boolean isPartialResult) {
        boolean hotwordDetected = false;
        boolean isOkGoogle = false;
        String stringHotwordDetected = null;
        // With no usable results nothing is detected, so a final result simply leads to a restart
        // below.
        if (results != null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            List<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the top hypothesis is analysed, in line with EXTRA_MAX_RESULTS of 1.
            String sentenceToAnalyse = heard.size() > 0 ? heard.get(0).toLowerCase() : null;
            if (sentenceToAnalyse != null && sentenceToAnalyse.length() > 0) {
                Log.i(TAG, "*****************************************  sentenceToAnalyse:  " + sentenceToAnalyse);
                resultListener.keepStateAlive(sentenceToAnalyse);
                // Equivalent to "final result, or fast detection mode": partial results are
                // analysed only in fast modes.
                if (!isPartialResult || (reactivity.isFastDetection() && isPartialResult)) {
                    // When enabled, "ok google" takes priority and skips hotword matching.
                    if (enableOkGoogle && (sentenceToAnalyse.contains("ok google") || sentenceToAnalyse.contains("okay google"))) {
                        isOkGoogle = true;
                    } else {
                        hotwordDetected = isHotwordValid(sentenceToAnalyse);
                        stringHotwordDetected = sentenceToAnalyse;
                    }
                }
            }
        }
        // The recognizer is stopped and the volume unmuted before the listener is notified of a
        // match.
        if (hotwordDetected || isOkGoogle) {
            stop(false);
        } else if (!isPartialResult) {
            // In case of partial results, we will be rerun when one of the final or the error anwsers will be received
            start();
        }
        if (hotwordDetected) {
            resultListener.hotwordDetected(stringHotwordDetected);
        }
        if (isOkGoogle) {
            resultListener.okGoogleDetected();
        }
    }

    /**
     * Accepts a sentence only if one of its words is a hotword word, it contains a full hotword
     * phrase, it is short enough and it has no cancel word; example: with "hey jarvis" and
     * maxSentenceSize 3, "hey jarvis turn on the light" has 6 words, more than 3+2, so it returns
     * false, while "hey jarvis lights on" (4 words) passes unless a cancel word appears.
     */
    protected boolean isHotwordValid(String heardSentence) {
        resultListener.debugListening(heardSentence);

        String[] heardWordsTmp = heardSentence.split(" ");
        List<String> heardWords = new LinkedList<>();

        boolean found = false;
        for (String wordFromSentence : heardWordsTmp) {
            if (wordFromSentence.length() > 0) {
                heardWords.add(wordFromSentence);
                // A single word from any hotword is enough for this pre-check.
                if (hotwordsList.contains(wordFromSentence)) {
                    found = true;
                }
            }
        }
        if (!found) {
            return false;
        } else {
            int nbOfWordsAccepted = 0;
            // Phrases are matched as substrings of the raw sentence, and HashMap order is
            // unspecified, so when several phrases match, the word count taken is whichever entry
            // comes first.
            for (Map.Entry<String, Integer> entry : hotword2NbOfWords.entrySet()) {
                if (heardSentence.contains(entry.getKey())) {
                    nbOfWordsAccepted = entry.getValue();
                    break;
                }
            }
            if (nbOfWordsAccepted == 0) {
                return false;
            } else {
                // The hotword's own words are allowed on top of maxSentenceSize.
                if (heardWords.size() > reactivity.getMaxSentenceSize() + nbOfWordsAccepted) {
                    return false;
                }
                for (String word : heardWords) {
                    if (hotwordCancelList.contains(word)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
