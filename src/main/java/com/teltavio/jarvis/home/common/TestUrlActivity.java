/*
 * Tests the URL passed in the "URL" extra. On creation it registers for download results, then
 * asks DownloadIntentService to fetch the URL with a timeout and a custom code. The receiver keeps
 * only results carrying that code and shows the URL, the result code and the returned page text.
 * It also shows a WebView link for opening the URL in a browser.
 */
package com.teltavio.jarvis.home.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.service.DownloadIntentCode;
import com.teltavio.jarvis.home.common.service.DownloadIntentService;
import com.teltavio.jarvis.home.common.util.IntentHelper;
import com.teltavio.jarvis.home.common.util.LogFile;

public class TestUrlActivity extends AppCompatActivity {
	 
	private final static String TAG = TestUrlActivity.class.getSimpleName();

	public static final String TEST_URL_PARAM = "URL";
	
	private LogFile logFile;

	
	/**
	 * ACTIVITY
	 */


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		logFile = new LogFile(this, TAG);
		setContentView(R.layout.activity_test_url);

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadIntentService.EVENT_DOWNLOAD_RESULT);

        // Registered before executeTest so that an early result broadcast is not missed; onDestroy
        // unregisters it.
        registerReceiver(intentReceiver, intentFilter);
       
        executeTest();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	public void executeTest() {
		// url is null when the launching intent has no URL extra; the status text then shows
		// "null".
		String url = getIntent().getStringExtra(TEST_URL_PARAM);
		
		TextView statusText = (TextView) findViewById(R.id.TestUrlResultViewid);
		statusText.setText(getString(R.string.testingURL)+" "+url);

		Intent i = new Intent(getApplicationContext(), DownloadIntentService.class );
		i.putExtra(DownloadIntentService.DOWNLOAD_URL_CONTENT_PARAM, url );
		// The custom code lets the receiver tell this request's result apart from other downloads
		// that share EVENT_DOWNLOAD_RESULT.
		i.putExtra(DownloadIntentService.DOWNLOAD_URL_CUSTOM_CODE, DownloadIntentCode.DOWNLOAD_TEST_RESULT);
		// 10000 is passed as the download timeout value.
		i.putExtra(DownloadIntentService.DOWNLOAD_URL_TIMEOUT_PARAM, 10000);
		startService(i);
		
	}
	
	/**
	 * BROADCAST RECEIVER
	 */

	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			
			logFile.write("Receive: "+IntentHelper.toString(intent));
			
			String action = intent.getAction(); 
			if ( action.equals(DownloadIntentService.EVENT_DOWNLOAD_RESULT) ) {
				// Defaults to -1 when the extra is absent; only results whose code equals
				// DOWNLOAD_TEST_RESULT are shown.
				int customCode = intent.getIntExtra(DownloadIntentService.DOWNLOAD_URL_CUSTOM_CODE, -1);

				if (customCode == DownloadIntentCode.DOWNLOAD_TEST_RESULT) {
					String resultStr = intent.getStringExtra( DownloadIntentService.DOWNLOAD_URL_RESULT_PARAM );
					String url = intent.getStringExtra(DownloadIntentService.DOWNLOAD_URL_CONTENT_PARAM);
					// A missing result code counts as RESULT_KO.
					int resultCode = intent.getIntExtra( DownloadIntentService.DOWNLOAD_URL_RESULT_CODE, DownloadIntentService.RESULT_KO );
	
					updateText(url, resultCode, resultStr);
				}
			}

		}
	}; // broadcastReceiver

	
	/**
	 * UI Helpers
	 */

	private void updateText(String url, int resultCode, String result) {
		TextView statusText = (TextView) findViewById(R.id.TestUrlResultViewid);
		WebView webView = (WebView) findViewById(R.id.OpenUrlInChromeId);
		
		// The URL and the link label are HTML-escaped before being placed in the page;
		// String.valueOf turns a null URL into "null".
		webView.loadData("<html><body><a href=\""+TextUtils.htmlEncode(String.valueOf(url))+"\">"+TextUtils.htmlEncode(getString(R.string.TestInABrowser))+"</a></body></html>", "text/html", "utf-8");								
		
		// Layout: URL, blank line, error code line, blank line, page heading, then the raw result
		// body, which reads "null" if the result extra is absent.
		String txt = url+"\r\n\r\n"+
				getString(R.string.TestUrlResultErrorCode) + " " + resultCode + "\r\n\r\n"+
				getString(R.string.TestUrlResultPage)+"\r\n"+
				result+
				"\r\n";
		
		statusText.setText(txt);
	}
	
}
