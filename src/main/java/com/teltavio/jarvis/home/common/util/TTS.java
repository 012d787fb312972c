/*
 * Speaks text through Android's TextToSpeech on a chosen audio stream at a percent volume, either
 * queued or flushing what is playing. Each SpeechCallback gets a unique id that is sent as the
 * utterance id. When the engine reports that id done or failed, ttsDone runs the callback and
 * removes it. Text said before the engine finishes initializing is held, the last one only, and
 * spoken in onInit. Lollipop and later use the Bundle-based API; older versions use the HashMap
 * one.
 */
package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class use to have TTS (Text To Speech)
 */
public class TTS implements TextToSpeech.OnInitListener {
    private static final String TAG = TTS.class.getSimpleName();
    /**
     * Shared by all callbacks so each gets a distinct id across every TTS instance.
     */
    final static AtomicInteger SpeechCallbackIdGen = new AtomicInteger();
    private Context context;
    private boolean initialized = false;
    /**
     * Only one pending text is held: a second say() before initialization replaces the first,
     * while both callbacks stay registered.
     */
    private String textReceivedBeforeInitialization = null;
    private SpeechCallback callbackReceivedBeforeInitialization;
    private int volumeReceivedBeforeInitialization;
    private TextToSpeech tts;
    private float defaultPercentVolume;
    /**
     * Added to on the caller's thread and run on the engine's, hence synchronized.
     */
    private List<SpeechCallback> callbacks = Collections.synchronizedList(new LinkedList<SpeechCallback>());
    private int streamTypeToUse;
    private VolumeControl volumeControl;

    public TTS(Context context, int stream, VolumeControl volumeControl) {
        this.context = context;
        this.streamTypeToUse = stream;
        this.volumeControl = volumeControl;
        tts = new TextToSpeech(context, this);
        // The language is fixed to the device locale at construction.
        Locale locale = Locale.getDefault();
        tts.setLanguage(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                }

                @Override
                public void onDone(String s) {
                    ttsDone(s);
                }

                @Override
                public void onError(String s) {
                    // An utterance that fails ends too: its callback runs.
                    ttsDone(s);
                }
            });
        } else {
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onUtteranceCompleted(String s) {
                    ttsDone(s);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void ttsDone(String s) {
        synchronized (callbacks) {
            // A callback whose id matches is run and removed; the others keep waiting. The loop
            // holds the list's lock because iterating a synchronized list requires it.
            for (Iterator<SpeechCallback> it = callbacks.iterator(); it.hasNext(); ) {
                SpeechCallback sc = it.next();
                if (sc.speechEnd(s)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * @param text     The text to be said
     * @param urgent   if true the speech is done now, else it will be played after the current one
     * @param callback The callback that will be call when the message will be finished
     */
    public void say(String text, boolean urgent, SpeechCallback callback) {
        // Uses the volume VolumeControl reports as default.
        say(text, urgent, volumeControl.getDefaultVolume(), callback);

    }

    public void say(String text, boolean urgent, int percentVolume, SpeechCallback callback) {
        if (callback != null) {
            // Registered before speaking, so an engine completion cannot arrive before the
            // callback is in the list.
            callbacks.add(callback);
        }
        if (initialized) {
            internalSay(text, urgent, percentVolume, callback);
        } else {
            textReceivedBeforeInitialization = text;
            callbackReceivedBeforeInitialization = callback;
            volumeReceivedBeforeInitialization = percentVolume;
        }
    }

    @SuppressWarnings("deprecation")
    private void internalSay(String text, boolean urgent, int percentVolume, SpeechCallback callback) {

        // Without a callback the id is null, which no SpeechCallback can match.
        String id = (callback == null) ? null : callback.id;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamTypeToUse);
            // -1 leaves the engine's volume alone; otherwise the percent becomes a fraction, e.g.
            // 80 gives 0.8.
            if (percentVolume != -1) {
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, percentVolume / 100f);
            }
            tts.speak(text, urgent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params, id);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + streamTypeToUse);
            // The old API takes the id as a string, so a missing callback becomes the text "null".
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + id);
            if (percentVolume != -1) {
                params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "" + (percentVolume / 100f));
            }
            tts.speak(text, urgent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        }

    }

    public void onInit(int status) {
        initialized = true;
        if (textReceivedBeforeInitialization != null) {
            // The held text is replayed as urgent, so it flushes anything already queued.
            internalSay(textReceivedBeforeInitialization, true, volumeReceivedBeforeInitialization, callbackReceivedBeforeInitialization);
        }
        textReceivedBeforeInitialization = null;
    }

    public TextToSpeech getEngine() {
        return tts;
    }


    public abstract static class SpeechCallback {
        private String id;

        public SpeechCallback() {
            // Ids run "1", "2", "3" and so on, in creation order.
            this.id = "" + SpeechCallbackIdGen.incrementAndGet();
        }

        /**
         * Called for every finished utterance; it returns true only when the reported id is this
         * callback's, so the caller knows to remove it.
         */
        boolean speechEnd(String detectedId) {
            if (id.equals(detectedId)) {
                done();
                return true;
            }
            return false;
        }

        public abstract void done();
    }
}
