/*
 * Runs the voice assistant as a foreground Android service that cycles between listening for a
 * hotword, speaking a reply and listening for a spoken command. Most control passes through
 * broadcasts: hotword callbacks, DownloadIntentService results, HTTP API actions and the service's
 * own next steps each send an intent. A single receiver, registered in onStartCommand, handles
 * these intents while holding a lock on the service, so they are processed one at a time.
 * onStartCommand loads the preferences, registers that receiver and starts either hotword
 * detection with a keep-alive watchdog or direct sentence detection. updateState records the
 * state, refreshes the notification, broadcasts the change and can report it to an HTTP URL.
 * killOrRestart tears everything down and then either stops the service or broadcasts a restart
 * request.
 */
package com.teltavio.jarvis.home.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.RestartReceiver;
import com.teltavio.jarvis.home.common.hotword.HotwordDetection;
import com.teltavio.jarvis.home.common.hotword.HotwordDetectionListener;
import com.teltavio.jarvis.home.common.hotword.Reactivity;
import com.teltavio.jarvis.home.common.preferences.PreferencesConstant;
import com.teltavio.jarvis.home.common.sentence.SpeechDetection;
import com.teltavio.jarvis.home.common.util.IntentHelper;
import com.teltavio.jarvis.home.common.util.LogFile;
import com.teltavio.jarvis.home.common.util.MyToast;
import com.teltavio.jarvis.home.common.util.StringUtil;
import com.teltavio.jarvis.home.common.util.TTS;
import com.teltavio.jarvis.home.common.util.VolumeControl;
import com.teltavio.jarvis.home.common.util.net.Network;
import com.teltavio.jarvis.home.common.util.net.WifiConnection;
import com.teltavio.jarvis.home.common.util.net.http.server.HttpResponseThread;
import com.teltavio.jarvis.home.common.util.net.http.server.HttpServerThread;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the HotwordDetectionListener of the HotwordDetection it creates. hotwordDetected and
 * receiveError become broadcasts, keepStateAlive feeds the watchdog, okGoogleDetected hands over
 * to the system voice command activity, and debugListening shows toasts.
 */
public class JarvisControlerService extends Service implements HotwordDetectionListener {

    // Placeholder replaced by the URL-encoded command in the sentence reply URL.
    public static final String COMMAND_PLACEHOLDER = "#COMMAND#";
    /**
     * generateStateUrl replaces this with the state's ordinal, so OFF reports 0, ON 1, CMD 3 and
     * SLEEPING 4.
     */
    public static final String STATE_PLACEHOLDER = "#STATE#";
    /**
     * Extra holding the text of the detected hotword in EVENT_HOTWORD_DETECTED broadcasts sent by
     * hotwordDetected.
     */
    public static final String EVENT_HOTWORD_DETECTED_PARAM = "EVENT_HOTWORD_DETECTED_PARAM";
    /**
     * Extra holding the drawable resource id that updateState chose for the new state.
     */
    public static final String EVENT_STATE_CHANGE_ICON_PARAM = "EVENT_STATE_CHANGE_ICON_PARAM";
    /**
     * Extra holding the localized message that updateState chose for the new state.
     */
    public static final String EVENT_STATE_CHANGE_MSG_PARAM = "EVENT_STATE_CHANGE_MSG_PARAM";
    /**
     * Extra holding the error or message text in EVENT_ERROR_CODE broadcasts sent by receiveError
     * and sendMessage.
     */
    public static final String ERROR_CODE_PARAM = "ERROR_CODE_PARAM";
    /**
     * Extras of REQUEST_TTS_FROM_HTTP_API, read back by ttsFromHttpAPI: the text to speak, the
     * urgent flag and the volume.
     */
    public static final String TTS_TEXT_FROM_API = "TTS_TEXT_FROM_API";
    public static final String TTS_URGENT_FROM_API = "TTS_URGENT_FROM_API";
    /**
     * A volume of -1 in this extra tells ttsFromHttpAPI to use the default replies volume.
     */
    public static final String TTS_VOLUME_FROM_API = "TTS_VOLUME_FROM_API";
    /**
     * A configured URL is used only when it is longer than this. The URL generators add the
     * placeholder length, so a command URL needs more than 16 + 9 = 25 characters and a state URL
     * more than 16 + 7 = 23.
     */
    public static final int URL_MIN_LENGTH = 16;
    /**
     * The watchdog wakes every 1000 ms, so a restart request follows between 3 and about 4 seconds
     * after the last keep alive.
     */
    public static final long HOTWORD_WATCHDOG_TIME_BEFORE_RESTART = 3 * 1000;
    private static final String TAG = JarvisControlerService.class.getSimpleName();
    /**
     * Private action that only the watchdog sends. The receiver answers it by calling
     * hotwordDetection.start() directly, which leaves the watchdog running.
     */
    private static final String HOTWORD_DETECTION_NOT_ALIVE_RESTART_NEEDED = "HOTWORD_DETECTION_NOT_ALIVE_RESTART_NEEDED";
    /**
     * Sent once the hotword reply is finished. Going through the receiver means command listening
     * starts under the same lock as every other step.
     */
    private static final String EVENT_START_SENTENCE_DETECTION =  JarvisControlerService.class.getName()+".EVENT_START_SENTENCE_DETECTION";
    /**
     * Broadcast after every updateState call with the message and icon extras, so other components
     * can mirror the notification.
     */
    public static final String EVENT_STATE_CHANGE =  JarvisControlerService.class.getName()+".EVENT_STATE_CHANGE";
    /**
     * User stop request; the receiver sets userRequestServiceStopped before calling killOrRestart.
     * makeServiceStopIntent builds this intent.
     */
    public static final String REQUEST_STOP_HOTWORD_DETECTION =  JarvisControlerService.class.getName()+".REQUEST_STOP_HOTWORD_DETECTION";
    /**
     * Used both as the action of the start-service intent and as the broadcast that brings hotword
     * detection back after each exchange.
     */
    public static final String REQUEST_START_HOTWORD_DETECTION = JarvisControlerService.class.getName()+".REQUEST_START_HOTWORD_DETECTION";
    /**
     * Sent by hotwordDetected; the receiver stops detection, moves to WAKEUP and starts the reply.
     */
    public static final String EVENT_HOTWORD_DETECTED =  JarvisControlerService.class.getName()+".HOTWORD_DETECTED_EVENT";
    /**
     * The next four actions are broadcast by the HTTP API actions. The receiver handles them, so
     * HTTP requests change the service only through the locked receiver.
     */
    public static final String REQUEST_TTS_FROM_HTTP_API = JarvisControlerService.class.getName()+".REQUEST_TTS_FROM_HTTP_API";
    public static final String REQUEST_SLEEPING_FROM_HTTP_API = JarvisControlerService.class.getName()+".REQUEST_SLEEPING_FROM_HTTP_API";
    public static final String REQUEST_RESTART_FROM_HTTP_API = JarvisControlerService.class.getName()+".REQUEST_RESTART_FROM_HTTP_API";
    public static final String REQUEST_KILL_FROM_HTTP_API = JarvisControlerService.class.getName()+".REQUEST_KILL_FROM_HTTP_API";
    /**
     * Sent by startHotwordDetection once detection is running; the receiver then moves the state
     * to ON.
     */
    public static final String EVENT_HOTWORD_STARTED = JarvisControlerService.class.getName()+".EVENT_HOTWORD_STARTED";
    /**
     * Carries error text to other components. receiveError sends it and then stops the service;
     * sendMessage only sends it.
     */
    public static final String EVENT_ERROR_CODE = JarvisControlerService.class.getName()+".EVENT_ERROR_CODE";
    /**
     * One notification id is shared by startForeground, updateNotification and the cancel in
     * killOrRestart, so every update replaces the same entry.
     */
    private static final int JarvisControlerServiceUniqueId = 1;
    private static final int ONE_MINUTE = 60 * 1000;
    private static final String HOTWORD_PARAM = "HOTWORD_PARAM";
    private static final String HOTWORD_CANCEL_FILTER_PARAM = "HOTWORD_CANCEL_FILTER_PARAM";
    private static final String HOTWORD_DEBUG_PARAM = "HOTWORD_DEBUG_PARAM";
    /**
     * Minimum gap between two ON reports from keepStateAlive: 30000 ms.
     */
    private static final long KEEP_ALIVE_INTERVAL = 30 * 1000;
    private String noHotwordUrlConfiguredProblemReply;
    private HotwordDetection hotwordDetection;
    private BroadcastReceiver intentReceiver;
    /**
     * Starts true and is set false at the end of onStartCommand and by the HTTP restart request.
     * killOrRestart reads it to choose between stopping the service and broadcasting a restart.
     */
    private boolean userRequestServiceStopped = true;
    /**
     * The last state passed to updateState. Callbacks check it so that hotword detection is not
     * restarted while SLEEPING.
     */
    private State currentState;
    private String hotwordReplyGeneratorUrl;
    private boolean enableHotwordReply;
    private boolean enableHotwordHttpReply;
    private boolean permanentDetection;
    private String sentenceReplyGeneratorUrl;
    private String stateGeneratorUrl;
    private String networkProblemReply;
    private boolean sendState;
    private TTS tts;
    private String noCommandUrlConfiguredProblemReply;
    /**
     * When true, no HotwordDetection is created. hotwordDetection then stays null, and
     * startHotwordDetection ends the application instead of listening.
     */
    private boolean isDirectCommandDetection;
    /**
     * Boxed so that null means "not watching". startHotwordDetection sets it to the current time,
     * stopHotwordDetection clears it, and keepStateAlive and the watchdog thread move it forward.
     */
    private Long lastKeepAliveTime;
    /**
     * Time of the last ON report made by keepStateAlive; it is reset whenever detection starts.
     */
    private long lastKeepAliveSendStateTime;
    private boolean acceptOkGoogle = false;
    /**
     * Delay in seconds that okGoogleDetected waits before hotword detection resumes.
     */
    private int restartJarvisAfterOkGoogleDelay = 60;
    private Thread hotwordDetectionWatchdog;
    /**
     * The three local URLs replace their main counterparts whenever the device is connected to
     * localSSID.
     */
    private String hotwordReplyGeneratorLocalUrl;
    private String sentenceReplyGeneratorLocalUrl;
    private String stateGeneratorLocalUrl;
    /**
     * Stays null unless the local SSID preference is enabled, and null turns off every switch to
     * the local URLs.
     */
    private String localSSID = null;
    private VolumeControl volumeControl;
    private boolean useOfflineVoiceDetection;
    /**
     * Passed unchanged to DownloadIntentService with each request; the preference defaults to
     * "20".
     */
    private int httpTimeout;
    private boolean debug;
    private HttpServerThread httpServerThread;
    private boolean isHttpServerEnabled = false;
    private int httpServerPort;
    /**
     * Created in onCreate. The receiver, killOrRestart and stopHotwordDetection all write to it,
     * so they depend on onCreate having run.
     */
    private LogFile logFile;

    /**
     * The ordinal of each value is what generateStateUrl sends, so reordering or inserting values
     * changes the numbers a state URL receives.
     */
    public enum State {
        OFF, ON, WAKEUP, CMD, SLEEPING, ASKING
    }

    /**
     * Builds an explicit start intent. onStartCommand does not read the action and fully
     * reinitializes on every start.
     */
    public static Intent makeStartServiceIntent(Context context) {
        Intent intent = new Intent(context, JarvisControlerService.class);
        intent.setAction(REQUEST_START_HOTWORD_DETECTION);
        return intent;
    }

    /**
     * The returned intent carries only the action. When broadcast, it reaches the receiver
     * registered in onStartCommand.
     */
    public static Intent makeServiceStopIntent(Context context) {
        return new Intent(REQUEST_STOP_HOTWORD_DETECTION);
    }

    /**
     * Builds the receiver only when none exists. killOrRestart unregisters it and sets the field
     * to null, so the next onStartCommand creates a fresh one.
     */
    private void initIntentReceiver() {
        if (intentReceiver == null) {
            intentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Allow to execute only one intent at the time.
                    synchronized (JarvisControlerService.this) {
                        final String action = intent.getAction();

                        // Every handled intent is logged before dispatch, whatever its action.
                        logFile.write("Receive: "+ IntentHelper.toString(intent));

                        if (action.equals(EVENT_HOTWORD_DETECTED)) {
                            // Hotword is detected, then, stop hotword detection
                            stopHotwordDetection(false);
                            // The state changes before the reply starts, so the notification
                            // already shows the hotword as detected while the reply is being
                            // produced.
                            updateState(State.WAKEUP);
                            // This ends either in a download, whose result comes back as
                            // EVENT_DOWNLOAD_RESULT, or in a spoken or ringtone reply followed by
                            // EVENT_START_SENTENCE_DETECTION.
                            executeReplyOfHotwordDetection(context);
                        } else if (action.equals(EVENT_START_SENTENCE_DETECTION)) {
                            // Reached after the hotword reply finishes; it moves the state to CMD
                            // and starts listening for the command.
                            startSentenceDetection();
                        } else if (action.equals(SpeechDetection.EVENT_SENTENCE_DETECTION)) {
                            // The recognized sentence from SpeechDetection is turned into a
                            // command URL and requested from the server.
                            final String command = intent.getStringExtra(SpeechDetection.SENTENCE_DETECTED_PARAM);
                            afterCommandDetection(command);
                        } else if (action.equals(SpeechDetection.EVENT_SENTENCE_NO_DETECTION)) {
                            // Is sent from speech Detection when no command is detected.
                            // Restart hotword detection only if the state is not sleeping.
                            if (currentState != State.SLEEPING) {
                                // Sent as a broadcast rather than called directly, so the restart
                                // is handled as its own intent after this one returns.
                                sendBroadcast(new Intent(REQUEST_START_HOTWORD_DETECTION));
                            }
                        } else if (action.equals(DownloadIntentService.EVENT_DOWNLOAD_RESULT)) {
                            // The custom code tells which request produced the result. State
                            // reports use DOWNLOAD_SEND_STATE_API, match neither branch and are
                            // ignored.
                            int downloadCode = intent.getIntExtra(DownloadIntentService.DOWNLOAD_URL_CUSTOM_CODE, -1);
                            String replyFromHttp = intent.getStringExtra(DownloadIntentService.DOWNLOAD_URL_RESULT_PARAM);
                            int errorCode = intent.getIntExtra(DownloadIntentService.DOWNLOAD_URL_RESULT_CODE, DownloadIntentService.RESULT_KO);

                            if (downloadCode == DownloadIntentCode.DOWNLOAD_HOTWORD_RESULT) {
                                // A missing body or a non-OK result code both fall back to the
                                // network problem reply.
                                String hotwordReply = networkProblemReply;

                                if (replyFromHttp != null && errorCode == DownloadIntentService.RESULT_OK) {
                                    hotwordReply = replyFromHttp;
                                }
                                // The reply is always spoken. Command listening follows only when
                                // the download succeeded; otherwise the reply callback restarts
                                // hotword detection.
                                executeReplyOfHotwordDetection(hotwordReply, true, errorCode == DownloadIntentService.RESULT_OK);
                            }
                            else if (downloadCode == DownloadIntentCode.DOWNLOAD_SENTENCE_RESULT) {
                                // As with the hotword, a failed or empty download is answered with
                                // the network problem reply.
                                String sentenceReply = networkProblemReply;

                                if (replyFromHttp != null && errorCode == DownloadIntentService.RESULT_OK) {
                                    sentenceReply = replyFromHttp;
                                }

                                // replyToCommand speaks the reply and then restarts detection or
                                // stops the application, depending on permanentDetection.
                                replyToCommand(sentenceReply);
                            }
                        } else if (action.equals(EVENT_HOTWORD_STARTED)) {
                            // Reached whenever startHotwordDetection has run, so ON is set a
                            // second time after onStartCommand's own updateState(State.ON).
                            updateState(State.ON);
                        } else if (action.equals(REQUEST_STOP_HOTWORD_DETECTION)) {
                            // Arrêt utilisateur
                            userRequestServiceStopped = true;
                            // The flag set just before makes killOrRestart stop the service
                            // instead of requesting a restart.
                            killOrRestart();
                        } else if (action.equals(REQUEST_START_HOTWORD_DETECTION)) {
                            // Stops any running detection and watchdog and starts new ones; with
                            // no hotword detection it stops the application.
                            startHotwordDetection();
                        } else if (action.equals(HOTWORD_DETECTION_NOT_ALIVE_RESTART_NEEDED)) {
                            // The watchdog found the hotword detection no longer alive, restart it.
                            logFile.write("restartHotwordDetection by watchdog");
                            // Only the detection is restarted. The watchdog keeps running and has
                            // already moved lastKeepAliveTime forward, so the next request needs
                            // another 3 seconds without a keep alive.
                            hotwordDetection.start();
                        } else if (action.equals(REQUEST_TTS_FROM_HTTP_API)) {
                            // Detection is stopped while the text is spoken and comes back in the
                            // speech callback.
                            ttsFromHttpAPI(context, intent);
                        } else if (action.equals(REQUEST_SLEEPING_FROM_HTTP_API)) {
                            // The state is set before stopping, so the TTS and reply callbacks
                            // that check for SLEEPING do not restart detection. Only a start or
                            // restart request ends sleeping.
                            updateState(State.SLEEPING);
                            stopHotwordDetection(false);
                        } else if (action.equals(REQUEST_RESTART_FROM_HTTP_API)) {
                            // Clearing the flag makes killOrRestart end by broadcasting
                            // RestartReceiver.restartAction.
                            userRequestServiceStopped = false;
                            killOrRestart();
                        } else if (action.equals(REQUEST_KILL_FROM_HTTP_API)) {
                            // Same as the user stop: the service tears down and stops itself.
                            userRequestServiceStopped = true;
                            killOrRestart();
                        }
                    }
                }
            };
        }
    }

    /**
     * Says the text received from the HTTP API, then restarts hotword detection unless sleeping.
     */
    private void ttsFromHttpAPI(Context context, Intent intent) {
        // Detection stays stopped while speaking. The done callback restarts it unless the state
        // became SLEEPING in the meantime.
        stopHotwordDetection(false);
        final String message = intent.getStringExtra(TTS_TEXT_FROM_API);
        // -1 comes both from a missing extra and from the HTTP action's default.
        int volume = intent.getIntExtra(TTS_VOLUME_FROM_API, -1);
        boolean urgent = intent.getBooleanExtra(TTS_URGENT_FROM_API, false);

        if (volume == -1) {
            volume = volumeControl.getDefaultVolume();
        }

        // This overload takes an explicit volume, unlike the three-argument calls used for
        // replies.
        tts.say(message, urgent, volume, new TTS.SpeechCallback() {
            @Override
            public void done() {
                if (currentState != State.SLEEPING) {
                    sendBroadcast(new Intent(REQUEST_START_HOTWORD_DETECTION));
                }
            }
        });
    }

    /**
     * With a configured URL the command is sent asynchronously, and the answer comes back as a
     * DOWNLOAD_SENTENCE_RESULT download result. Without one, the fixed "no command URL" reply is
     * spoken immediately.
     */
    private void afterCommandDetection(final String command) {
        String url = generateCommandUrl(command);

        if (url != null) {
            Intent i = new Intent(getApplicationContext(), DownloadIntentService.class);
            i.putExtra(DownloadIntentService.DOWNLOAD_URL_CONTENT_PARAM, url);
            i.putExtra(DownloadIntentService.DOWNLOAD_URL_CUSTOM_CODE, DownloadIntentCode.DOWNLOAD_SENTENCE_RESULT);
            i.putExtra(DownloadIntentService.DOWNLOAD_URL_TIMEOUT_PARAM, httpTimeout);
            startService(i);
        } else {
            replyToCommand(noCommandUrlConfiguredProblemReply);
        }
    }

    /**
     * Shows the reply as a toast, speaks it, then mutes and either resumes hotword detection or
     * asks MainActivity to stop, depending on permanentDetection.
     */
    private void replyToCommand(String sentenceReply) {
        MyToast.showText(JarvisControlerService.this, sentenceReply);

        // Passes false where the hotword reply passes true to the same overload.
        tts.say(sentenceReply, false, new TTS.SpeechCallback() {
            @Override
            public void done() {
                // Muting here restores the muted stream that onStartCommand set up between
                // replies.
                volumeControl.mute();

                if (permanentDetection) {
                    if (currentState != State.SLEEPING) {
                        sendBroadcast(new Intent(REQUEST_START_HOTWORD_DETECTION));
                    }
                } else {
                    // In one-shot mode the application ends after the first command has been
                    // answered.
                    sendBroadcast(new Intent(MainActivity.REQUEST_STOP_APPLICATION));
                }
            }
        });
    }

    /**
     * Chooses the reply to a detected hotword: an HTTP reply, the next text from a rotating list,
     * or a ringtone when replies are disabled.
     */
    private void executeReplyOfHotwordDetection(Context context) {
        if (enableHotwordReply) {
            // The reply is defined by setting preference "Enable Reply" from the GUI
            // and
            //   1. By providing an HTTP url in the preference setting HotwordReplyGeneratorUrlKey
            // or
            //   2. By selecting one reply from the list of reply in HotwordDefaultRepliesKey rotating by selecting next at each hotword detection
            String url = hotwordReplyGeneratorUrl;

            // On the configured local Wi-Fi the local URL replaces the main one, even when the
            // local URL is null.
            if (localSSID != null && WifiConnection.isConnected(context, localSSID)) {
                url = hotwordReplyGeneratorLocalUrl;
            }

            // An HTTP reply needs both flags and a URL longer than 16 characters. Otherwise the
            // reply comes from the newline-separated text list in the preferences.
            if (enableHotwordHttpReply && url != null && url.length() > URL_MIN_LENGTH) {
                Intent i = new Intent(getApplicationContext(), DownloadIntentService.class);
                i.putExtra(DownloadIntentService.DOWNLOAD_URL_CONTENT_PARAM, url);
                i.putExtra(DownloadIntentService.DOWNLOAD_URL_CUSTOM_CODE, DownloadIntentCode.DOWNLOAD_HOTWORD_RESULT);
                i.putExtra(DownloadIntentService.DOWNLOAD_URL_TIMEOUT_PARAM, httpTimeout);
                startService(i);
            } else {
                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                String possibleRepliesPref = mySharedPreferences.getString(PreferencesConstant.HotwordDefaultRepliesKey, null);
                // -1 when nothing is stored yet, so the first detection selects index 0.
                int lastReplyIndex = mySharedPreferences.getInt(PreferencesConstant.HotwordLastIndexOfTextReplyKey, -1);
                ArrayList<String> possibleReplies = StringUtil.split(possibleRepliesPref, "\n");

                // Rotation example with three replies: a stored index of 2 becomes 3, which is not
                // below the size 3 and wraps to 0; a stored index of 0 becomes 1.
                lastReplyIndex++;

                if (lastReplyIndex >= possibleReplies.size()) {
                    lastReplyIndex = 0;
                }

                SharedPreferences.Editor editor = mySharedPreferences.edit();

                editor.putInt(PreferencesConstant.HotwordLastIndexOfTextReplyKey, lastReplyIndex);
                // commit writes synchronously, so the next detection reads the index just stored.
                editor.commit();

                String selectedReply = possibleReplies.get(lastReplyIndex);

                // A blank entry falls back to the "no hotword URL" text with a ringtone instead of
                // speech, and still leads to command listening.
                if (selectedReply != null && selectedReply.trim().length() > 0) {
                    executeReplyOfHotwordDetection(selectedReply, true, true);
                } else {
                    executeReplyOfHotwordDetection(noHotwordUrlConfiguredProblemReply, false, true);
                }
            }
        } else {
            // Without reply, feedback is provided by the play of default sound ringtone.
            executeReplyOfHotwordDetection(noHotwordUrlConfiguredProblemReply, false, true);
        }
    }

    /**
     * Reply to user by sound or by voice when the hotword is detected,
     * this reply can be generated by TTS (if sayFeedbackViaVoice param is set to true) from the stringToBeSaid string.
     * After the reply, the user is supposed to say his command.
     *
     * @param sayFeedbackViaVoice true if stringToBeSaid param is set and reply will be via TTS, false if reply is sound.
     * @param stringToBeSaid is the text to be generated via TTS.
     * @param startCommandDetection  is a boolean to know if a command is expected after the hotword reply.
     */
    private void executeReplyOfHotwordDetection(final String stringToBeSaid, boolean sayFeedbackViaVoice, final boolean startCommandDetection) {
        // Unmuted before any reply so that the speech or ringtone is audible; each branch mutes
        // again afterwards.
        volumeControl.unmute(false);

        if (sayFeedbackViaVoice) {
            // TTS way
            MyToast.showText(JarvisControlerService.this, stringToBeSaid);

            // The callback decides what follows the spoken reply: command listening, or a return
            // to hotword detection when the HTTP reply failed.
            tts.say(stringToBeSaid, true, new TTS.SpeechCallback() {
                @Override
                public void done() {
                    volumeControl.mute();
                    if (startCommandDetection) {
                        // After the reply is said, start the speech detection
                        sendBroadcast(new Intent(EVENT_START_SENTENCE_DETECTION));
                    } else {
                        sendBroadcast(new Intent(REQUEST_START_HOTWORD_DETECTION));
                    }
                }
            });
        } else {
            // Fallback on default ringtone.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtone can return null, in which case no sound is played but command listening
            // still starts.
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

            if (r != null) {
                r.play();
            }

            // Ringtone.play does not wait for the sound to end, so the stream is muted and command
            // listening starts right after playback begins.
            volumeControl.mute();

            // After ringtone is started, start the speech detection
            sendBroadcast(new Intent(EVENT_START_SENTENCE_DETECTION));
        }
    }

    /**
     * Picks the local command URL on the local Wi-Fi and lets the static overload insert the
     * sentence.
     */
    private String generateCommandUrl(String sentence) {
        String url = sentenceReplyGeneratorUrl;

        if (localSSID != null && WifiConnection.isConnected(JarvisControlerService.this, localSSID)) {
            url =  sentenceReplyGeneratorLocalUrl;
        }

        return generateCommandUrl(url, sentence);
    }

    @Nullable
    public static String generateCommandUrl(String url, String sentence) {
        String result = null;

        if (url != null && url.length() > JarvisControlerService.URL_MIN_LENGTH + JarvisControlerService.COMMAND_PLACEHOLDER.length()) {
            String commandUrl;

            try {
                commandUrl = URLEncoder.encode(sentence, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this fallback to the raw
                // sentence is not expected to run.
                commandUrl = sentence;
            }

            result = url.replaceFirst(JarvisControlerService.COMMAND_PLACEHOLDER, commandUrl);
        }

        return result;
    }

    /**
     * Moves to CMD and starts a new SpeechDetection. Its outcome returns as
     * EVENT_SENTENCE_DETECTION or EVENT_SENTENCE_NO_DETECTION.
     */
    private void startSentenceDetection() {
        updateState(State.CMD);
        new SpeechDetection(this, useOfflineVoiceDetection, volumeControl).start();
        sendBroadcast(new Intent());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The log file has to exist before onStartCommand, because the receiver and the stop paths
        // write to it.
        logFile = new LogFile(this, TAG);
    }

    /**
     * Posting under the shared notification id replaces the foreground notification in place.
     */
    private void updateNotification(String msg, int iconId) {
        Notification mNotification = buildNotification(this, msg, iconId);
        // Register notification on top menu
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        mNotificationManager.notify(JarvisControlerServiceUniqueId, mNotification);
    }

    /**
     * Tapping the notification starts this service again through a service PendingIntent, which
     * runs onStartCommand and reinitializes everything.
     */
    private Notification buildNotification(Context context, String msg, int iconId) {
        Intent resultIntent = new Intent(this, JarvisControlerService.class);

        PendingIntent resultPendingIntent = PendingIntent.getService(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Put notification on top menu.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setContentText(msg)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(iconId);

        return notifyBuilder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start: the first one, START_STICKY recreations, notification taps and
        // start intents. Each run reloads the preferences and restarts detection.
        Log.i(TAG, "onStartCommand");

        // VolumeControl is created only once per service instance, so it is kept across restarts
        // of detection.
        if (volumeControl == null) {
            volumeControl = new VolumeControl(this, AudioManager.STREAM_MUSIC);
        }

        // The music stream stays muted between replies; the reply paths unmute it only while they
        // play.
        volumeControl.mute();

        Notification notification = buildNotification(this, "", R.drawable.icon);
        // Runs as a foreground service from the first start, with an empty message until
        // updateState fills it in.
        startForeground(JarvisControlerServiceUniqueId, notification);

        // Every action the receiver handles must be listed here, or its branch is never reached.
        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENT_HOTWORD_DETECTED);
        filter.addAction(SpeechDetection.EVENT_SENTENCE_DETECTION);
        filter.addAction(SpeechDetection.EVENT_SENTENCE_NO_DETECTION);
        filter.addAction(EVENT_START_SENTENCE_DETECTION);
        filter.addAction(DownloadIntentService.EVENT_DOWNLOAD_RESULT);
        filter.addAction(EVENT_HOTWORD_STARTED);
        filter.addAction(REQUEST_STOP_HOTWORD_DETECTION);
        filter.addAction(REQUEST_START_HOTWORD_DETECTION);
        filter.addAction(HOTWORD_DETECTION_NOT_ALIVE_RESTART_NEEDED);
        filter.addAction(REQUEST_TTS_FROM_HTTP_API);
        filter.addAction(REQUEST_KILL_FROM_HTTP_API);
        filter.addAction(REQUEST_RESTART_FROM_HTTP_API);
        filter.addAction(REQUEST_SLEEPING_FROM_HTTP_API);
        initIntentReceiver();
        this.registerReceiver(intentReceiver, filter);

        // Charge parameters
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the network problem reply can be overridden in the preferences; the two "not
        // configured" replies always come from resources.
        networkProblemReply = mySharedPreferences.getString(PreferencesConstant.NetworkProblemReplyKey, getString(R.string.NetworkProblemReply));
        noCommandUrlConfiguredProblemReply = getString(R.string.NoCommandUrlConfiguredProblemReply);
        noHotwordUrlConfiguredProblemReply = getString(R.string.NoHotwordUrlConfiguredProblemReply);
        hotwordReplyGeneratorUrl = mySharedPreferences.getString(PreferencesConstant.HotwordReplyGeneratorUrlKey, null);
        hotwordReplyGeneratorLocalUrl = mySharedPreferences.getString(PreferencesConstant.HotwordReplyGeneratorLocalUrlKey, null);
        sentenceReplyGeneratorUrl = mySharedPreferences.getString(PreferencesConstant.SentenceReplyGeneratorUrlKey, null);
        sentenceReplyGeneratorLocalUrl = mySharedPreferences.getString(PreferencesConstant.SentenceReplyGeneratorLocalUrlKey, null);
        stateGeneratorUrl = mySharedPreferences.getString(PreferencesConstant.SendStateByHttpURLKey, null);
        stateGeneratorLocalUrl = mySharedPreferences.getString(PreferencesConstant.SendStateByHttpLocalURLKey, null);
        sendState = mySharedPreferences.getBoolean(PreferencesConstant.EnableSendStateByHttpKey, false);
        permanentDetection = mySharedPreferences.getBoolean(PreferencesConstant.PermanentDetectionKey, true);
        enableHotwordReply = mySharedPreferences.getBoolean(PreferencesConstant.EnableHotwordReplyKey, false);
        enableHotwordHttpReply = mySharedPreferences.getBoolean(PreferencesConstant.EnableHotwordHttpReply, false);
        // The numeric preferences are stored as strings and parsed here; a stored value that is
        // not an integer makes parseInt throw a NumberFormatException.
        httpTimeout = Integer.parseInt(mySharedPreferences.getString(PreferencesConstant.HttpTimeoutKey, "20"));
        useOfflineVoiceDetection = mySharedPreferences.getBoolean(PreferencesConstant.UseOfflineVoiceDetectionKey, true);
        int repliesVolume = Integer.parseInt(mySharedPreferences.getString(PreferencesConstant.RepliesVolumeKey, "100"));
        debug = mySharedPreferences.getBoolean(PreferencesConstant.DebugKey, false);
        isHttpServerEnabled = mySharedPreferences.getBoolean(PreferencesConstant.EnableHttpServerKey, false);
        httpServerPort = Integer.parseInt(mySharedPreferences.getString(PreferencesConstant.HttpServerPortKey, "8181"));
        acceptOkGoogle = mySharedPreferences.getBoolean(PreferencesConstant.AcceptOkGoogleKey, false);
        restartJarvisAfterOkGoogleDelay = Integer.parseInt(mySharedPreferences.getString(PreferencesConstant.RestartJarvisAfterOkGoogleKey, "60"));
        // The log file's active flag is static and is also switched by the logOn and logOff HTTP
        // actions.
        boolean activeLogFile = mySharedPreferences.getBoolean(PreferencesConstant.ActiveLogKey, false);
        LogFile.setActive(activeLogFile);

        // Local hotword params access
        Reactivity hotwordReactivity = Reactivity.values()[Integer.parseInt(mySharedPreferences.getString(PreferencesConstant.HotwordReactivityKey, "2"))];
        // Direct command mode skips hotword detection entirely; see the branch at the end of this
        // method.
        isDirectCommandDetection = mySharedPreferences.getBoolean(PreferencesConstant.DirectCommandDetectionKey, false);
        String hotword = mySharedPreferences.getString(PreferencesConstant.HotwordKey, getString(R.string.DefaultHotword));
        String hotwordFilter =  mySharedPreferences.getString(PreferencesConstant.HotwordCancelFilterKey, "");
        boolean isLocalSSIDActive = mySharedPreferences.getBoolean(PreferencesConstant.EnableLocalSSIDKey, false);

        // localSSID is set only when the feature is enabled. It is not reset here when the feature
        // is off, so a value set on an earlier start remains.
        if (isLocalSSIDActive) {
            localSSID =  mySharedPreferences.getString(PreferencesConstant.LocalSSIDKey, null);
        }

        // Clamps the volume to 0..100, so a stored 150 becomes 100 and -5 becomes 0.
        if (repliesVolume > 100) {
            repliesVolume = 100;
        }

        if (repliesVolume < 0) {
            repliesVolume = 0;
        }

        volumeControl.setDefaultVolume(repliesVolume);

        // The TTS engine wrapper is created once and reused across restarts.
        if (tts == null) {
            tts = new TTS(this, AudioManager.STREAM_MUSIC, volumeControl);
        }

        // The HTTP server starts only once per service instance; it is stopped only on the user
        // stop path of killOrRestart.
        if (httpServerThread == null && isHttpServerEnabled) {
            httpServerThread = new HttpServerThread(this, httpServerPort);
            buildHttpServerActions(this);
            httpServerThread.startServer();
        }

        // A detection left from an earlier start is stopped, along with its watchdog, before a new
        // HotwordDetection replaces it.
        if (hotwordDetection != null) {
            stopHotwordDetection(false);
        }

        // Allow to use only voice detection service
        if (!isDirectCommandDetection) {
            // This service is passed both as the context and as the listener that receives the
            // detection callbacks.
            hotwordDetection = new HotwordDetection(this, this, hotword, hotwordFilter, hotwordReactivity, volumeControl, acceptOkGoogle, useOfflineVoiceDetection);
            startHotwordDetection();
            updateState(State.ON);
        } else {
            // If direct command detection is activated do not start hotword detection.
            startSentenceDetection();
        }

        // Cleared only after setup, so from now on killOrRestart called from onDestroy or
        // onTaskRemoved asks for a restart instead of stopping.
        userRequestServiceStopped = false;

        // START_STICKY makes the system recreate the service after it is killed. The intent is not
        // read here, so a null intent on recreation changes nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unless a stop was requested, destruction ends by broadcasting a restart request.
        killOrRestart();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task from recent apps goes through the same stop-or-restart decision.
        super.onTaskRemoved(rootIntent);
        killOrRestart();
    }

    /**
     * Stop the service or provide a request for application restart to receiver.
     */
    private void killOrRestart() {
        logFile.write("killOrRestart");
        // Passes true to HotwordDetection.stop, as startHotwordDetection does; the other stop
        // calls pass false.
        stopHotwordDetection(true);
        updateState(State.OFF);

        // Unregistering only when the field is set lets killOrRestart run twice, for example from
        // receiveError and then onDestroy, without unregistering twice.
        if (intentReceiver != null) {
            this.unregisterReceiver(intentReceiver);
            intentReceiver = null;
        }

        // stopHotwordDetection has already stopped the watchdog, so this check normally finds the
        // field null.
        if (hotwordDetectionWatchdog != null) {
            hotwordDetectionWatchdog.interrupt();
            hotwordDetectionWatchdog = null;
        }

        // On a stop, the stream is unmuted, the foreground notification is removed, the HTTP
        // server is closed and the service stops itself. Otherwise only a restart broadcast is
        // sent, and the server and notification stay in place.
        if (userRequestServiceStopped) {
            logFile.write("User request STOP");
            volumeControl.unmute(false);
            stopForeground(true);
            stopHttpServer();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(JarvisControlerServiceUniqueId);

            stopSelf();
        }


        else {
            logFile.write("Send restartAction");
            // RestartReceiver handles this action.
            sendBroadcast(new Intent(RestartReceiver.restartAction));
        }
    }

    /**
     * The field is cleared even when no server was running, so the next onStartCommand can create
     * a new server.
     */
    private void stopHttpServer() {
        if (httpServerThread != null) {
            httpServerThread.stopServer();
        }
        httpServerThread = null;
    }

    /**
     * Only started, never bound, so binding returns no interface.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picks the local state URL on the local Wi-Fi and lets the static overload insert the state.
     */
    private String generateStateUrl(State state) {
        String url = stateGeneratorUrl;

        if (localSSID != null && WifiConnection.isConnected(JarvisControlerService.this, localSSID)) {
            url =  stateGeneratorLocalUrl;
        }

        return generateStateUrl(url, state);
    }

    @Nullable
    public static String generateStateUrl(String url, State state) {
        String result = null;

        if (url != null && url.length() > JarvisControlerService.URL_MIN_LENGTH + JarvisControlerService.STATE_PLACEHOLDER.length()) {
            result = url.replaceFirst(JarvisControlerService.STATE_PLACEHOLDER, ""+state.ordinal());
        }

        return result;
    }

    /**
     * Every state change goes through here: the field first, then the notification, then the local
     * broadcast, then the optional HTTP report.
     */
    private void updateState(State newState) {
        String msg = "";
        int icon = R.drawable.icon;
        // Stored before anything else, so the speech callbacks that check for SLEEPING see the new
        // value immediately.
        currentState = newState;

        switch (newState) {
            case OFF:
                msg = getString(R.string.Stopped);
                icon = R.drawable.icon;
                break;
            case ON:
                msg = getString(R.string.WaitingForHotword);
                icon = R.drawable.icon_hotword;
                break;
            case WAKEUP:
                msg = getString(R.string.HotwordDetected);
                icon = R.drawable.icon_waiting;
                break;
            case CMD:
                msg = getString(R.string.WaitingForCommand);
                icon = R.drawable.icon_command;
                break;
            case SLEEPING:
                msg = getString(R.string.Sleeping);
                icon = R.drawable.icon_sleeping;
                break;
            // ASKING reuses the sleeping icon and differs only in its message.
            case ASKING:
                msg = getString(R.string.Asking);
                icon = R.drawable.icon_sleeping;
                break;
        }

        updateNotification(msg, icon);
        Intent stateChgIntent = new Intent(EVENT_STATE_CHANGE);
        stateChgIntent.putExtra(EVENT_STATE_CHANGE_MSG_PARAM, msg);
        stateChgIntent.putExtra(EVENT_STATE_CHANGE_ICON_PARAM, icon);
        sendBroadcast(stateChgIntent);
        sendState(newState);
    }

    /**
     * Reports only when sending is enabled and a valid state URL exists. The reply comes back as
     * DOWNLOAD_SEND_STATE_API, which the receiver ignores.
     */
    private void sendState(State state) {
        if (sendState) {
            String url = generateStateUrl(state);

            if (url != null) {
                Intent i = new Intent(this, DownloadIntentService.class);
                i.putExtra(DownloadIntentService.DOWNLOAD_URL_CONTENT_PARAM, url);
                i.putExtra(DownloadIntentService.DOWNLOAD_URL_TIMEOUT_PARAM, httpTimeout);
                i.putExtra(DownloadIntentService.DOWNLOAD_URL_CUSTOM_CODE, DownloadIntentCode.DOWNLOAD_SEND_STATE_API);
                startService(i);
            }
        }
    }

    /**
     * Keep the state of the service alive.
     * This method have an effect after a timeout of KEEP_ALIVE_INTERVAL from last time call;
     *
     * @see #KEEP_ALIVE_INTERVAL
     */
    @Override
    public void keepStateAlive(String sentenceToAnalyse) {
        // Does nothing while lastKeepAliveTime is null, that is, while detection is stopped.
        // Example: detection starts at t=0 and keep alives arrive every 10 s; the call at 40 s is
        // the first one past 30 s, so it reports ON and the next report waits until after 70 s.
        if (lastKeepAliveTime != null) {
            long currentTime = System.currentTimeMillis();

            if (lastKeepAliveSendStateTime+KEEP_ALIVE_INTERVAL < currentTime) {
                sendState(State.ON);
                lastKeepAliveSendStateTime = currentTime;
            }

            // Moving this time forward is what keeps the watchdog from requesting a restart.
            lastKeepAliveTime =  currentTime;
        }
    }

    // Starts hotword detection and a watchdog that requests a restart
    // when no keep alive was received in time.
    protected void startHotwordDetection() {
        // Only direct command mode leaves hotwordDetection null, because onStartCommand creates it
        // in every other case.
        if (hotwordDetection == null) {
            // Direct command mode has no hotword detection: end as after a command.
            sendBroadcast(new Intent(MainActivity.REQUEST_STOP_APPLICATION));
            return;
        }
        // A detection already running is stopped first, with its watchdog.
        stopHotwordDetection(true);
        // Both times are reset, so the watchdog allows a full 3 seconds before the first keep
        // alive and the first ON report waits 30 seconds.
        lastKeepAliveTime = System.currentTimeMillis();
        lastKeepAliveSendStateTime = lastKeepAliveTime;
        hotwordDetection.start();
        // The receiver answers this by setting the state to ON.
        sendBroadcast(new Intent(EVENT_HOTWORD_STARTED));

        // The watchdog checks once a second. If no keep alive arrived within 3 seconds, it
        // broadcasts HOTWORD_DETECTION_NOT_ALIVE_RESTART_NEEDED and moves the time forward.
        hotwordDetectionWatchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only on interruption. An interrupt that lands outside sleep sets
                // the thread's flag, and the next sleep then throws at once.
                while (true) {
                    try {
                        final long currentTime = System.currentTimeMillis();
                        // Read once: stopHotwordDetection() may clear it meanwhile.
                        final Long lastTime = lastKeepAliveTime;

                        // A null value means detection was stopped, and the thread just sleeps
                        // until it is interrupted.
                        if (lastTime != null && lastTime+HOTWORD_WATCHDOG_TIME_BEFORE_RESTART < currentTime) {
                            // Takes the same lock the receiver holds while handling an intent, so
                            // the request is sent only while no intent is being handled.
                            synchronized (JarvisControlerService.this) {
                                sendBroadcast(new Intent(HOTWORD_DETECTION_NOT_ALIVE_RESTART_NEEDED));
                            }

                            // Moved forward so that the next request needs another 3 seconds with
                            // no keep alive.
                            lastKeepAliveTime = currentTime;
                        }

                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });

        hotwordDetectionWatchdog.start();
    }

    // Stops the watchdog and the hotword detection.
    protected void stopHotwordDetection(boolean isRestart) {
        // Interrupting ends the thread's sleep, which makes it leave its loop.
        if (hotwordDetectionWatchdog != null) {
            hotwordDetectionWatchdog.interrupt();
            hotwordDetectionWatchdog = null;
        }

        // Clearing the time also makes keepStateAlive ignore calls until the next start.
        lastKeepAliveTime = null;

        if (hotwordDetection != null) {
            // isRestart is passed on unchanged: true from killOrRestart and startHotwordDetection,
            // false from the hotword, sleep, TTS, onStartCommand and okGoogleDetected paths.
            hotwordDetection.stop(isRestart);
        }

        logFile.write("stopHotwordDetection");
    }

    @Override
    public void hotwordDetected(String stringHotwordDetected) {
        // Turned into a broadcast, so the reaction runs in the receiver under its lock rather than
        // in the caller.
        Intent i = new Intent(EVENT_HOTWORD_DETECTED);
        i.putExtra(EVENT_HOTWORD_DETECTED_PARAM, stringHotwordDetected);
        sendBroadcast(i);
    }

    @Override
    public void okGoogleDetected() {
        // Stops detection, switches to SLEEPING and opens the system voice command activity. It
        // then blocks the calling thread for the configured delay before restarting detection
        // directly.
        logFile.write("ok Google Detected");
        // Give the time to use the voice command activity, then restart hotword detection after the restart delay.
        stopHotwordDetection(false);
        updateState(State.SLEEPING);
        Intent i = new Intent("android.intent.action.VOICE_COMMAND");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        try {
            // The delay is in seconds, so the default of 60 waits 60000 ms; an interrupt ends the
            // wait early and detection still restarts.
            Thread.sleep(restartJarvisAfterOkGoogleDelay * 1000);
        } catch (InterruptedException e) {
        }

        logFile.write("End activity of ok Google");

        startHotwordDetection();
    }


    /**
     * Shows the message as a toast; used only for debug output from debugListening.
     */
    private void notifyToUser(String message) {
        MyToast.showText(JarvisControlerService.this, message);
    }

    @Override
    public void debugListening(String wordCandidate) {
        // Word candidates are shown only when the debug preference is on.
        if (debug) {
            notifyToUser(wordCandidate);
        }
    }

    @Override
    public void receiveError(String error) {
        // After announcing the error, the flag makes killOrRestart stop the service instead of
        // restarting it.
        Intent i = new Intent(EVENT_ERROR_CODE);
        i.putExtra(ERROR_CODE_PARAM, error);
        sendBroadcast(i);
        userRequestServiceStopped = true;
        killOrRestart();
    }

    public void sendMessage(String message) {
        // Uses the same action and extra as receiveError but leaves the service running.
        Intent i = new Intent(EVENT_ERROR_CODE);
        i.putExtra(ERROR_CODE_PARAM, message);
        sendBroadcast(i);
    }

    /**
     * Registers the HTTP API actions. Most action handlers only broadcast a request and answer OK
     * at once; the real work happens later in the receiver.
     */
    private void buildHttpServerActions(final Context context) {
        // This action only returns a localized message and changes nothing.
        httpServerThread.addAction(new HttpServerThread.HttpServerAction(true, "changeVolume", getString(R.string.changeVolume), getString(R.string.changeVolumeExample)) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                return getString(R.string.HttpAPIActionOnlyPro);
            }
        });

        httpServerThread.addAction(new HttpServerThread.HttpServerAction(true, "sleep", getString(R.string.sleepHotwordDetection), null) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                // The receiver sets SLEEPING and stops detection; only a restart or start request
                // ends sleeping.
                sendBroadcast(new Intent(REQUEST_SLEEPING_FROM_HTTP_API));
                return context.getString(R.string.OK);
            }
        });

        httpServerThread.addAction(new HttpServerThread.HttpServerAction(true, "restart", getString(R.string.RestartHotwordDetection), null) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                sendBroadcast(new Intent(REQUEST_RESTART_FROM_HTTP_API));
                return context.getString(R.string.OK);
            }
        });

        httpServerThread.addAction(new HttpServerThread.HttpServerAction(true, "kill", getString(R.string.KillApplication), null) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                sendBroadcast(new Intent(REQUEST_KILL_FROM_HTTP_API));
                return context.getString(R.string.OK);
            }
        });

        httpServerThread.addAction(new HttpServerThread.HttpServerAction(true, "tts", getString(R.string.TTSDescriptionFreeVersion), getString(R.string.TTSExamples)) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                // Reads message, volume and queue from the request parameters.
                String message = keyValueParams.get("message");
                String volumeParam = keyValueParams.get("volume");
                String queueParam = keyValueParams.get("queue");
                // The volume and queue parameters are not applied: default volume, queued speech.
                String volumeStr = "-1";
                String addQueue = "1";
                boolean isUrgent;

                if (addQueue == null) {
                    isUrgent = false;
                } else {
                    if (!addQueue.equals("1")) {
                        isUrgent = true;
                    } else {
                        isUrgent = false;
                    }
                }

                int volume = volumeStr == null ? -1 : Integer.parseInt(volumeStr);

                if (volume == -1) {
                }
                else if (volume < 0) {
                    volume = 0;
                } else if (volume > 100) {
                    volume = 100;
                }

                // Without a message parameter nothing is spoken, but the response below still
                // reports OK.
                if (message != null) {
                    Intent i = new Intent(REQUEST_TTS_FROM_HTTP_API);
                    i.putExtra(TTS_TEXT_FROM_API, message);
                    i.putExtra(TTS_URGENT_FROM_API, isUrgent);
                    i.putExtra(TTS_VOLUME_FROM_API, volume);
                    sendBroadcast(i);
                }

                // String.valueOf turns a missing message into "null"; the text is HTML-escaped
                // before being echoed.
                return TextUtils.htmlEncode(String.valueOf(message)) + "<br/>"+context.getString(R.string.OK);
            }
        });

        httpServerThread.addAction(new HttpServerThread.HttpServerAction(false, "logOn", "Activate Logs", null) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                // Persists the log flag so that the next onStartCommand keeps it. The existing log
                // file is deleted before logging is switched on, so logging starts from an empty
                // file.
                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean(PreferencesConstant.ActiveLogKey, true);
                editor.commit();

                LogFile.delete(context);
                LogFile.setActive(true);

                return context.getString(R.string.OK);
            }
        });

        httpServerThread.addAction(new HttpServerThread.HttpServerAction(false, "logOff", "Unset Logs", null) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                // Persists the off flag and turns logging off right away; the existing log file is
                // kept.
                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean(PreferencesConstant.ActiveLogKey, false);
                editor.commit();
                LogFile.setActive(false);

                return context.getString(R.string.OK);
            }
        });

        // Streams the log file as plain text. If opening or sending fails, the stack trace is
        // written to the same socket instead.
        httpServerThread.addAction(new HttpServerThread.HttpServerResponse(false, "viewLog", "view Logs", null) {
            @Override
            public void execute(Socket socket, Map<String, String> keyValueParams) {
                try {
                    HttpResponseThread.sendTextFile(socket, "text/plain", LogFile.openInputStream(context));
                } catch (IOException e) {
                    PrintWriter os;

                    try {
                        os = new PrintWriter(socket.getOutputStream(), true);
                        e.printStackTrace(os);
                        os.close();
                    } catch (IOException e1) {
                    }
                }
            }
        });

        // Builds an HTML page of settings, TTS details and device build fields. Any exception
        // replaces the whole page with its stack trace.
        httpServerThread.addAction(new HttpServerThread.HttpServerAction(true, "status", "Status", null) {
            @Override
            public String execute(Map<String, String> keyValueParams) {
                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String status;

                try {
                    StringBuilder result = new StringBuilder();

                    result.append(addSection(getString(R.string.app_name)));
                    result.append(addValue("User Version", "1.3.8"));
                    result.append(addValue("Build Version", 172));
                    result.append(addValue("Pro Version", false));
                    result.append(addValue("Hotword", mySharedPreferences.getString(PreferencesConstant.HotwordKey, getString(R.string.DefaultHotword))));
                    result.append(addValue("Hotword Filter", mySharedPreferences.getString(PreferencesConstant.HotwordCancelFilterKey, "")));
                    result.append(addValue("Hotword Reactivity", mySharedPreferences.getString(PreferencesConstant.HotwordReactivityKey, "2")));

                    result.append(addValue("Hotword Problem", noHotwordUrlConfiguredProblemReply));
                    result.append(addValue("Hotword Reply", hotwordReplyGeneratorUrl));
                    result.append(addValue("Hotword Reply Local", hotwordReplyGeneratorLocalUrl));
                    result.append(addValue("Enable Hotword Reply", enableHotwordReply));
                    result.append(addValue("Enable Hotword Http Reply", enableHotwordHttpReply));
                    result.append(addValue("Enable Ok Google", acceptOkGoogle));
                    result.append(addValue("Restart Jarvis After Ok Google Delay", restartJarvisAfterOkGoogleDelay));
                    result.append(addValue("Permanent Detection", permanentDetection));
                    result.append(addValue("Enable Direct Command Detection", isDirectCommandDetection));
                    result.append(addValue("Command Reply", sentenceReplyGeneratorUrl));
                    result.append(addValue("Command Reply Local", sentenceReplyGeneratorLocalUrl));
                    result.append(addValue("Command Problem", noCommandUrlConfiguredProblemReply));
                    result.append(addValue("SendState", sendState));
                    result.append(addValue("State Url", stateGeneratorUrl));
                    result.append(addValue("State Url Local", stateGeneratorLocalUrl));
                    result.append(addValue("Enable Http API", isHttpServerEnabled));
                    result.append(addValue("Http Server Port", httpServerPort));
                    result.append(addValue("IP", Network.getIpAddress()));
                    result.append(addValue("Enable Local Url", mySharedPreferences.getBoolean(PreferencesConstant.EnableLocalSSIDKey, false)));
                    result.append(addValue("Local SSID", mySharedPreferences.getString(PreferencesConstant.LocalSSIDKey, null)));
                    result.append(addValue("Network Problem Reply", networkProblemReply));
                    result.append(addValue("httpTimeout", httpTimeout));
                    result.append(addValue("Use Offline Voice Detection", useOfflineVoiceDetection));
                    result.append(addValue("Default Volume", volumeControl.getDefaultVolume()));
                    result.append(addValue("Debug", debug));
                    result.append(addValue("LogFile", LogFile.isActive()));

                    result.append(addSection("TTS"));
                    result.append(voiceToString(tts.getEngine()));
                    result.append(addValue("Current Locale", Locale.getDefault().toString()));

                    result.append(addSection("Android"));
                    result.append(addValue("Build Board", Build.BOARD));
                    result.append(addValue("Build Bootloader", Build.BOOTLOADER));
                    result.append(addValue("Build Brand", Build.BRAND));
                    result.append(addValue("Build Device", Build.DEVICE));
                    result.append(addValue("Build Display", Build.DISPLAY));
                    result.append(addValue("Build Fingerprint", Build.FINGERPRINT));
                    result.append(addValue("Build Hardware", Build.HARDWARE));
                    result.append(addValue("Build Host", Build.HOST));
                    result.append(addValue("Build Id", Build.ID));
                    result.append(addValue("Build Manufacturer", Build.MANUFACTURER));
                    result.append(addValue("Build Model", Build.MODEL));
                    result.append(addValue("Build Product", Build.PRODUCT));
                    result.append(addValue("Build Serial", Build.SERIAL));
                    result.append(addValue("Build Tags", Build.TAGS));
                    result.append(addValue("Build Type", Build.TYPE));
                    result.append(addValue("Build User", Build.USER));
                    result.append(addValue("Build Version Codename", Build.VERSION.CODENAME));
                    result.append(addValue("Build Version incremental", Build.VERSION.INCREMENTAL));
                    result.append(addValue("Build Version Release", Build.VERSION.RELEASE));
                    result.append(addValue("Build Version SDK", Build.VERSION.SDK_INT));

                    // These three build fields exist only from API 23, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result.append(addValue("Build Version Preview SDK", Build.VERSION.PREVIEW_SDK_INT));
                        result.append(addValue("Build Version Base OS", Build.VERSION.BASE_OS));
                        result.append(addValue("Build Version Security Patch", Build.VERSION.SECURITY_PATCH));
                    }

                    status = result.toString();
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);

                    e.printStackTrace(pw);
                    status = sw.toString();
                }


                return status;
            }

            // Each overload renders a bold name and an HTML-escaped value, or "<not set>" when the
            // value is null.
            private String addValue(String paramName, String value) {
                return "<b>" + paramName + ": </b>" + (value == null ? "&lt;not set&gt;" : TextUtils.htmlEncode(value)) + "<br/>";
            }

            private String addValue(String paramName, Boolean value) {
                return "<b>" + paramName + ": </b>" + (value == null ? "&lt;not set&gt;" : TextUtils.htmlEncode("" + value)) + "<br/>";
            }

            private String addValue(String paramName, Integer value) {
                return "<b>" + paramName + ": </b>" + (value == null ? "&lt;not set&gt;" : TextUtils.htmlEncode("" + value)) + "<br/>";
            }

            private String addValue(String paramName, TextToSpeech value) {
                return "<b>" + paramName + ": </b>" + (value == null ? "&lt;not set&gt;" : voiceToString(value)) + "<br/>";
            }

            // On API 21 and later, lists the voice, locale, features, default voice, languages,
            // engines and voices of the TTS engine; older versions get a fixed text.
            private String voiceToString(TextToSpeech value) {
                String result = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Voice voice = tts.getEngine().getVoice();

                    result += "<b>Name: </b>" + neverNull(voice.getName()) + "<br/>";
                    result += "<b>Locale: </b>" + TextUtils.htmlEncode(voice.getLocale().toString()) + "<br/>";
                    result += "<b>Features: </b>" + (voice.getFeatures() == null ? "&lt;not set&gt;" : TextUtils.htmlEncode(voice.getFeatures().toString())) + "<br/>";
                    result += "<b>Default Voice: </b>" + (value.getDefaultVoice() == null ? "&lt;not set&gt;" : TextUtils.htmlEncode(value.getDefaultVoice().toString())) + "<br/>";
                    result += "<b>Available Languages: </b>" + value.getAvailableLanguages() + "<br/>";
                    result += "<b>Engines: </b>" + (value.getEngines() == null ? "&lt;not set&gt;" : value.getEngines().toString()) + "<br/>";
                    result += "<b>Voices: </b>" + (value.getVoices() == null ? "&lt;not set&gt;" : value.getVoices().toString()) + "<br/>";
                } else {
                    result = "Not available<br/>\"";
                }

                return result;
            }

            // Starts a new section with two line breaks and a level-two heading.
            private String addSection(String sectionName) {
                return "<br/><br/><h2>" + sectionName + "</h2>";
            }

            // Returns the "<not set>" marker instead of null; a non-null value is returned without
            // HTML escaping.
            private String neverNull(String value) {
                return value == null ? "&lt;not set&gt;" : value;
            }
        });
    }
}
