/*
 * Request codes a caller puts in a download intent and gets back unchanged in the result
 * broadcast.
 */
package com.teltavio.jarvis.home.common.service;

public class DownloadIntentCode {
    public final static int DOWNLOAD_HOTWORD_RESULT = 1;
    public final static int DOWNLOAD_SENTENCE_RESULT = 2;
    public final static int DOWNLOAD_SEND_STATE_API = 3;
    public final static int DOWNLOAD_TEST_RESULT = 4;

}
