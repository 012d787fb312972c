/*
 * Receives hotword detection events: errors, keep-alive activity with optional heard text, debug
 * text and detected matches.
 */
package com.teltavio.jarvis.home.common.hotword;

public interface HotwordDetectionListener {

    void receiveError(String errorString);
    void debugListening(String sentenceToAnalyse);
    void keepStateAlive(String sentenceToAnalyse);
    void hotwordDetected(String detectedSentence);
    void okGoogleDetected();
}
