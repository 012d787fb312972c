/*
 * Performs one HTTP GET for each received intent on IntentService's worker thread, which handles
 * intents one at a time in arrival order. It reads the URL, a caller's request code and a timeout
 * in seconds from extras. It answers with an EVENT_DOWNLOAD_RESULT broadcast carrying the code,
 * the URL, a result code and either the response body or the exception message.
 */
package com.teltavio.jarvis.home.common.service;

import android.app.IntentService;
import android.content.Intent;

import com.teltavio.jarvis.home.common.util.IntentHelper;
import com.teltavio.jarvis.home.common.util.LogFile;
import com.teltavio.jarvis.home.common.util.net.http.HttpGetClient;

import java.net.MalformedURLException;

public class DownloadIntentService extends IntentService {
    private static final String TAG = DownloadIntentService.class.getSimpleName();

    public final static String DOWNLOAD_URL_CUSTOM_CODE = "DOWNLOAD_URL_CUSTOM_CODE";
    public final static String DOWNLOAD_URL_CONTENT_PARAM = "DOWNLOAD_URL_CONTENT_PARAM";
    public final static String DOWNLOAD_URL_RESULT_PARAM = "DOWNLOAD_URL_RESULT_PARAM";
    public final static String EVENT_DOWNLOAD_RESULT = DownloadIntentService.class.getName() + ".EVENT_DOWNLOAD_RESULT";

    public final static String DOWNLOAD_URL_TIMEOUT_PARAM = "DOWNLOAD_URL_TIMEOUT_PARAM";
    public final static String DOWNLOAD_URL_RESULT_CODE = "DOWNLOAD_URL_RESULT_CODE";

    /**
     * Values of DOWNLOAD_URL_RESULT_CODE: OK with the body, URL_KO for a malformed URL, and KO for
     * any other failure.
     */
    public static int RESULT_OK = 0;
    public static int RESULT_URL_KO = 1;
    public static int RESULT_KO = 2;

    private LogFile logFile;

    public DownloadIntentService() {
        super(TAG);
        // LogFile only stores the context here; the file is opened on the first write.
        logFile = new LogFile(this, TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logFile.write("Receive: " + IntentHelper.toString(intent));

        Intent result = new Intent(EVENT_DOWNLOAD_RESULT);
        result.setPackage(getPackageName());
        // The code is -1 when absent and is echoed back untouched, so the caller can match the
        // result to its request.
        int code = intent.getIntExtra(DOWNLOAD_URL_CUSTOM_CODE, -1);
        result.putExtra(DOWNLOAD_URL_CUSTOM_CODE, code);
        result.putExtra(DOWNLOAD_URL_CONTENT_PARAM, intent.getStringExtra(DOWNLOAD_URL_CONTENT_PARAM));
        // Timeout is in seconds and defaults to 20; it is passed on in milliseconds, e.g. 20
        // becomes 20000.
        int timeout = intent.getIntExtra(DOWNLOAD_URL_TIMEOUT_PARAM, 20);

        try {
            String url = intent.getStringExtra(DOWNLOAD_URL_CONTENT_PARAM);
            HttpGetClient httpClient = new HttpGetClient(url, timeout * 1000);
            String textResult = httpClient.getContent();
            result.putExtra(DOWNLOAD_URL_RESULT_CODE, RESULT_OK);
            result.putExtra(DOWNLOAD_URL_RESULT_PARAM, textResult);

        } catch (MalformedURLException exc) {
            result.putExtra(DOWNLOAD_URL_RESULT_CODE, RESULT_URL_KO);
            result.putExtra(DOWNLOAD_URL_RESULT_PARAM, exc.getMessage());
        } catch (Exception exc) {
            result.putExtra(DOWNLOAD_URL_RESULT_CODE, RESULT_KO);
            result.putExtra(DOWNLOAD_URL_RESULT_PARAM, exc.getMessage());
        }
        // Sent for every outcome, success or failure, to this app only.
        sendBroadcast(result);
        // Results of DOWNLOAD_SEND_STATE_API requests are kept out of the log file, though their
        // incoming intent was logged above.
        if (code != DownloadIntentCode.DOWNLOAD_SEND_STATE_API) {
            logFile.write("Send: " + IntentHelper.toString(result));
        }
    }

}
