/*
 * Declares string key constants. As interface fields they are implicitly public, static and final,
 * so any class can read them qualified, or implement the interface and use them unqualified. Each
 * value is a plain string equal to its constant's name, except HttpTimeoutKey. Changing a value,
 * rather than a constant's name, changes the string that every user of the constant passes, so
 * text previously stored under the old string would no longer be looked up.
 */
package com.teltavio.jarvis.home.common.preferences;

public interface PreferencesConstant {

    String UseOfflineVoiceDetectionKey = "UseOfflineVoiceDetectionKey";

    String HistoryDebugKey = "HistoryDebugKey";

    String ActiveLogKey = "ActiveLogKey";

    String IsDebugMenuEnableKey = "IsDebugMenuEnableKey";

    String HotwordReactivityKey = "HotwordReactivityKey";

    String HotwordKey = "HotwordKey";

    String HotwordCancelFilterKey = "HotwordCancelFilterKey";

    String AutoStartAtApplicationLaunchKey = "AutoStartAtApplicationLaunchKey";

    String StartOnRebootKey = "StartOnRebootKey";

    String AcceptOkGoogleKey = "AcceptOkGoogleKey";

    String PermanentDetectionKey = "PermanentDetectionKey";

    String RestartJarvisAfterOkGoogleKey = "RestartJarvisAfterOkGoogleKey";

    String NetworkProblemReplyKey = "NetworkProblemReplyKey";

    String HotwordDefaultRepliesKey = "HotwordDefaultRepliesKey";

    String SentenceReplyGeneratorUrlKey = "SentenceReplyGeneratorUrlKey";

    String SentenceReplyGeneratorLocalUrlKey = "SentenceReplyGeneratorLocalUrlKey";

    String HotwordReplyGeneratorUrlKey = "HotwordReplyGeneratorUrlKey";

    String HotwordReplyGeneratorLocalUrlKey = "HotwordReplyGeneratorLocalUrlKey";

    /**
     * The value differs from the constant's name, reading "HttpTimeoutInSecondsKey"; code should
     * refer to the constant, not repeat the string.
     */
    String HttpTimeoutKey = "HttpTimeoutInSecondsKey";

    String UrlHotwordReplyScreenKey = "UrlHotwordReplyScreenKey";

    String EnableHotwordReplyKey = "EnableHotwordReplyKey";

    /**
     * Unlike most constants here, this name has no Key suffix, and its value matches the name
     * exactly.
     */
    String EnableHotwordHttpReply = "EnableHotwordHttpReply";

    String HotwordLastIndexOfTextReplyKey = "HotwordLastIndexOfTextReplyKey";

    String RepliesVolumeKey = "RepliesVolumeKey";

    String DirectCommandDetectionKey = "DirectCommandDetectionKey";

    String DebugKey = "DebugKey";

    /**
     * The URL constants come in pairs, a plain one and a Local one, each holding its own separate
     * key string.
     */
    String TestCommandReplyURLKey = "TestCommandReplyURLKey";
    String TestCommandReplyLocalURLKey = "TestCommandReplyLocalURLKey";

    String TestHotwordReplyURLKey = "TestHotwordReplyURLKey";
    String TestHotwordReplyLocalURLKey = "TestHotwordReplyLocalURLKey";

    String TestStateURLKey = "TestStateURLKey";
    String TestStateLocalURLKey = "TestStateLocalURLKey";

    String EnableLocalSSIDKey = "EnableLocalSSIDKey";
    String LocalSSIDKey = "LocalSSIDKey";

    String EnableHttpServerKey = "EnableHttpServerKey";
    String HttpServerPortKey = "HttpServerPortKey";

    String EnableSendStateByHttpKey = "EnableSendStateByHttpKey";
    String SendStateByHttpURLKey = "SendStateByHttpURLKey";
    String SendStateByHttpLocalURLKey = "SendStateByHttpLocalURLKey";
    String SendStateByHttpURLScreenKey = "SendStateByHttpURLScreenKey";

}
