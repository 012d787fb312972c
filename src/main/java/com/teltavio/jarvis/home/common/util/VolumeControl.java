/*
 * Wraps one AudioManager stream so callers can set, read, mute and restore its volume. The
 * constructor records the stream's current level as the default that unmute restores, and
 * setDefaultVolume replaces that default.
 */
package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.media.AudioManager;

public class VolumeControl {

    private AudioManager audioManager;
    private int defaultVolume;
    private int streamType;

    public VolumeControl(Context context, int streamType) {
        this.streamType = streamType;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        defaultVolume = audioManager.getStreamVolume(streamType);
    }

    public void setDefaultVolume(int defaultVolume) {
        this.defaultVolume = defaultVolume;
    }

    public int getDefaultVolume() {
        return defaultVolume;
    }

    public void setMaxVolume() {
        audioManager.setStreamVolume(streamType, 100, 0);
    }

    public void mute() {
        audioManager.setStreamVolume(streamType, -100, 0);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(streamType, volume, 0);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(streamType);
    }

    public void unmute(boolean waitDelay) {

        if (waitDelay) {
            waitAfterLastBeep();
        }

        // A zero or negative default, as when the stream was silent at construction, falls back to
        // half the stream's maximum: a maximum of 15 gives 7 by integer division.
        if (defaultVolume <= 0) {
            defaultVolume = audioManager.getStreamMaxVolume(streamType) / 2;
        }

        audioManager.setStreamVolume(streamType, defaultVolume, 0);
    }

    /**
     * Blocks the caller for 250 ms; an interrupt ends the wait early and is swallowed.
     */
    public static void waitAfterLastBeep() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // NOP
        }
    }
}
