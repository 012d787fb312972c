/*
 * Drives the app's main screen. It asks for microphone permission, starts or stops the controller
 * service from one toggle button, and shows service broadcasts as status text, a status icon, an
 * HTTP API link and per-hotword counts. onCreate registers one receiver for the activity's own
 * actions and for controller and speech-detection events, and onDestroy unregisters it. The
 * receiver routes each action to startServices, stopServices, finish or the UI helpers.
 * applicationActive is the shared on/off flag: the button reads it, and the start and stop paths
 * set it. Default shared preferences supply the hotword list, auto-start, debug and HTTP server
 * settings, plus a stored version code used for first-run handling.
 */
package com.teltavio.jarvis.home.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.preferences.Preferences;
import com.teltavio.jarvis.home.common.preferences.PreferencesConstant;
import com.teltavio.jarvis.home.common.sentence.SpeechDetection;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.util.IntentHelper;
import com.teltavio.jarvis.home.common.util.LogFile;
import com.teltavio.jarvis.home.common.util.UIHelper;
import com.teltavio.jarvis.home.common.util.net.Network;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
	 
	private final static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final static int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

	/**
	 * Private action the activity broadcasts to itself when auto-start is on; the receiver answers
	 * it with startServices.
	 */
	private static final String EVENT_START_APP = MainActivity.class.getName()+".EVENT_START_APP";
	public static final String REQUEST_STOP_APPLICATION = MainActivity.class.getName()+".REQUEST_STOP_APPLICATION";
	public static final String REQUEST_RESTART_APPLICATION = MainActivity.class.getName()+".REQUEST_RESTART_APPLICATION";

	private Button startStopButton;
	/**
	 * Last error code from the controller service; it is appended to the status text until
	 * startServices clears it.
	 */
	private String lastErrorReceived = null;
	/**
	 * Semicolon-separated hotword setting; only the first entry is shown in the status text.
	 */
	private String hotwords;
	private LogFile logFile;
	private boolean hotwordServiceActive = false;
	private boolean commandServiceActive = false;
	/**
	 * True between startServices and stopServices; buttonClicked uses it to choose whether to
	 * start or stop.
	 */
	private boolean applicationActive = false;
	
	/**
	 * Number of times each hotword has been detected since the activity was created. Stopping
	 * clears only the text view, so counts carry over across stop and start.
	 */
	private Map<String, Integer> hotwordStats = new HashMap<String, Integer>();
	
	private boolean recordHotwordCandidates = false;
	
	
	/**
	 * ACTIVITY
	 */


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Runs before setContentView; on a first run it opens the help text from here.
	    checkVersion();
		logFile = new LogFile(this, TAG);
		hotwords = PreferenceManager.getDefaultSharedPreferences(this).getString(PreferencesConstant.HotwordKey, getString(R.string.DefaultHotword));
		setContentView(R.layout.activity_main);
	    startStopButton = (Button) findViewById(R.id.startStopButton);

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EVENT_START_APP);
		intentFilter.addAction(REQUEST_STOP_APPLICATION);
		intentFilter.addAction(JarvisControlerService.EVENT_ERROR_CODE);
		intentFilter.addAction(JarvisControlerService.EVENT_HOTWORD_DETECTED);
		intentFilter.addAction(JarvisControlerService.REQUEST_START_HOTWORD_DETECTION);
		intentFilter.addAction(JarvisControlerService.EVENT_STATE_CHANGE);
		intentFilter.addAction(SpeechDetection.EVENT_SENTENCE_START_DETECTION);
		intentFilter.addAction(SpeechDetection.EVENT_SENTENCE_STOPPED_DETECTION);
		intentFilter.addAction(REQUEST_RESTART_APPLICATION);
		intentFilter.addAction(JarvisControlerService.REQUEST_KILL_FROM_HTTP_API);

        // Must be registered before the auto-start broadcast below, or EVENT_START_APP would be
        // sent with no receiver listening.
        registerReceiver(intentReceiver, intentFilter);
        
        // Check if record permission granted, else ask for it
        if (ContextCompat.checkSelfPermission(this,
        		android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) 
        {
    		// The button stays disabled until onRequestPermissionsResult reports a grant.
    		// Auto-start is skipped on this path, so after granting, the user starts services with
    		// the button.
    		startStopButton.setEnabled(false);

			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.RECORD_AUDIO
			}, PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
        else {
			// We already have permission, good !
			startStopButton.setEnabled(true);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean autoStart = sp.getBoolean(PreferencesConstant.AutoStartAtApplicationLaunchKey, false);
			// Auto-start is a broadcast handled by intentReceiver, which then calls startServices.
			if (autoStart) {
				sendBroadcast(new Intent(EVENT_START_APP));
			}
        }
	}

    /**
     * Compares the stored "version_code" preference with 172 and stores 172 on any mismatch, so
     * later launches skip this block. Only a missing key (-1) shows help and, if a reply generator
     * URL already exists, migrates preferences. Example: a stored 154 is just overwritten with
     * 172; a missing key triggers help plus the upgrade check.
     */
    private void checkVersion() {
        int lastVersion = 172;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int previousVersion = sp.getInt("version_code", -1);
        if (lastVersion != previousVersion) {
            if (previousVersion == -1) {
                // No version stored yet: fresh install or upgrade from an old version
                showHelp();
                String url = sp.getString(PreferencesConstant.HotwordReplyGeneratorUrlKey, null );
                if (url != null) {
                    preferencesUpgrade(previousVersion, lastVersion);
                }
            }
            // Always update with the current version
            sp.edit().putInt("version_code", lastVersion).commit();
        }
    }

    /**
     * Turns on hotword reply and HTTP reply when a reply URL longer than URL_MIN_LENGTH is stored.
     * checkVersion calls it with previousVersion -1, which passes the <=154 test.
     */
    private void preferencesUpgrade(int previousVersion, int lastVersion) {
        if (previousVersion<=154) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            String url = sp.getString(PreferencesConstant.HotwordReplyGeneratorUrlKey, null );

            // If there is something enabled, keep it enabled
            if ((url != null) && (url.length() > JarvisControlerService.URL_MIN_LENGTH) ) {
                SharedPreferences.Editor editorSp = sp.edit();
                editorSp.putBoolean( PreferencesConstant.EnableHotwordReplyKey, true );
                editorSp.putBoolean( PreferencesConstant.EnableHotwordHttpReply, true );
                editorSp.commit();
            }
        }
    }

	/**
	 * Click handler for the start/stop button; it branches on applicationActive. LogFile.delete
	 * runs after the start request has been sent.
	 */
	public void buttonClicked(View v) {
		if (v.getId() == R.id.startStopButton) {
			if (applicationActive == false) {
				startServices();
				LogFile.delete(this);
			} else {
				stopServices();
			}
		}	
	}
		
	/**
	 * Stops through a broadcast built by makeServiceStopIntent, not stopService, then resets the
	 * button label and clears the hotword line.
	 */
	private void stopServices() {
		applicationActive = false;
		sendBroadcast(JarvisControlerService.makeServiceStopIntent(this));
		startStopButton.setText(getString(R.string.StartServices));
		clearLastHotwordCandidates();
	}

	/**
	 * Clears the previous error so the next status text omits it, and reads HistoryDebugKey into
	 * recordHotwordCandidates before starting the service.
	 */
	private void startServices() {
		applicationActive = true;
		lastErrorReceived = null;
		startStopButton.setText(getString(R.string.StopServices));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		recordHotwordCandidates = sp.getBoolean(PreferencesConstant.HistoryDebugKey, false);
		startService( JarvisControlerService.makeStartServiceIntent(this) );
		clearLastHotwordCandidates();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;							  
	}
	
    /**
     * Empties only the statistics text view; the hotwordStats map keeps its counts.
     */
    private void clearLastHotwordCandidates() {
    	TextView lastHotwordHeardView = (TextView) findViewById(R.id.LastHotwordHeardViewid);
    	lastHotwordHeardView.setText("");
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
			case R.id.action_settings:
			    startActivity(new Intent(this, Preferences.class));
				break;
			case R.id.action_help:
				showHelp();
				break;
			case R.id.action_about:
				showAbout();
				break;
		}
		// Returns the superclass result for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The version and code strings fill the aboutHtmlText placeholders together with the app name.
	 */
	private void showAbout() {
		String version = "1.3.8";
		String versionCode = "172";
		String strText = getString(R.string.aboutHtmlText, getString(R.string.app_name),
			version, versionCode) ;							

		UIHelper.showHtmlText(this, R.string.action_about, strText);
	}

	private void showHelp() {
		UIHelper.showHtmlText(this, R.string.action_help, getString(R.string.helpHtmlText));			
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RECORD_AUDIO: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted, yay!
					startStopButton.setEnabled(true);
				} else {
					// permission denied, boo! Disable the
					// functionality that depends on this permission.
					startStopButton.setEnabled(false);
				}
				return;
			}
		}
	}

	/**
	 * BROADCAST RECEIVER
	 */

	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		
		// Logs every intent, then dispatches by exact action match. Registered actions not listed
		// here (hotword detection request, sentence start and stop) are only logged.
		public void onReceive(Context context, Intent intent) {
			
			logFile.write("Receive: "+IntentHelper.toString(intent));
			
			String action = intent.getAction(); 
			if ( action.equals(EVENT_START_APP) ) {
				startServices();
			}
			else if ( action.equals(REQUEST_STOP_APPLICATION) ) {
				stopServices();
				// A stop request also closes the activity after sending the stop broadcast.
				finish();
			}
			else if ( action.equals(JarvisControlerService.EVENT_ERROR_CODE) ) {
				// The error is stored first so that updateText appends "Error: " plus the code;
				// stopServices then resets the button.
				lastErrorReceived = intent.getStringExtra( JarvisControlerService.ERROR_CODE_PARAM );
				updateText("Error received");
				stopServices();
			}
	        else if ( action.equals(REQUEST_RESTART_APPLICATION) ) {
				// A restart request only stops here; nothing in this receiver starts the services
				// again.
				stopServices();
			}
			else if ( action.equals(JarvisControlerService.EVENT_STATE_CHANGE) ) {
				updateStatusAndButton(intent);
			}
			else if ( action.equals(JarvisControlerService.EVENT_HOTWORD_DETECTED) ) {
				String hotwordDetected = intent.getStringExtra( JarvisControlerService.EVENT_HOTWORD_DETECTED_PARAM );
				if (hotwordDetected != null) {
					// Example: the first "jarvis" event stores 1, the second stores 2, and the
					// line then reads "jarvis (2), ".
					Integer freq = hotwordStats.get(hotwordDetected);
					if (freq == null) {
						freq = 0;
					}
					freq++;
					hotwordStats.put( hotwordDetected, freq );
					updateStatistics();
				}
			}
			else if ( action.equals(JarvisControlerService.REQUEST_KILL_FROM_HTTP_API) ) {
				// A kill from the HTTP API closes the activity without sending the stop broadcast.
				finish();
			}

		}
	}; // broadcastReceiver

	
	/**
	 * UI Helpers
	 */

	public void updateStatusAndButton(Intent i) {
		// Any exception while reading extras or loading the drawable is logged at info level,
		// leaving the previous status on screen.
		try {
			String state = i.getStringExtra( JarvisControlerService.EVENT_STATE_CHANGE_MSG_PARAM );
			// Falls back to R.drawable.icon when the event carries no icon extra.
			int stateIcon = i.getIntExtra( JarvisControlerService.EVENT_STATE_CHANGE_ICON_PARAM, R.drawable.icon);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// updateText reads hotwords: read again so that a settings change shows.
			hotwords = sp.getString(PreferencesConstant.HotwordKey, getString(R.string.DefaultHotword) );
			ImageView image = (ImageView) findViewById(R.id.ListeningStatusIcon);
			// API 21 and above use getDrawable with a null theme; older versions use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				image.setImageDrawable(getResources().getDrawable(stateIcon, null));
			else
				image.setImageDrawable(getResources().getDrawable(stateIcon));
			updateText(state);
		} catch (Exception e) {
			Log.i(TAG, "Error when updating status "+e.getMessage());
		}
	}

	private void updateText(String appState) {
		TextView statusText = (TextView) findViewById(R.id.ServicesStatusViewid);
		
		// Example: hotwords "jarvis;hello" and state S give the line HotwordStatus plus " jarvis",
		// then HotwordState plus " S".
		String txt = getString(R.string.HotwordStatus) + " " + hotwords.split(";")[0] + "\n" +
			getString(R.string.HotwordState) + " " + appState+"\n";
		
		// HTTP Server
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isHttpServerEnabled = sp.getBoolean(PreferencesConstant.EnableHttpServerKey, false);
		WebView httpServer = (WebView) findViewById(R.id.httpServerUrlId);
        httpServer.setBackgroundColor(Color.TRANSPARENT);
        httpServer.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		// With the server enabled, the WebView shows a white link to getHttpServerUrl. Otherwise
		// it loads an empty page, so an earlier link disappears.
		if (isHttpServerEnabled) {
			httpServer.loadData("<html><body><center>" +
					"<span style='color:#FFFFFF;'>API HTTP: <a style='color:#FFFFFF' href='" +
							getHttpServerUrl()+"'>" + getHttpServerUrl()+"</a></span>" +
					"</center></body><html>", "text/html", "utf-8");
		}
		else {
			httpServer.loadData("<html><body></body></html>", "text/html", "utf-8");
		}
			
		if (lastErrorReceived != null) {
			txt += "Error: "+lastErrorReceived;
		}
		statusText.setText(txt);
	}
	
	private String getHttpServerUrl() {
		// Get HTTP port value
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String portStr = sp.getString(PreferencesConstant.HttpServerPortKey, "8181");
		int port = Integer.parseInt(portStr);
		String ip = Network.getIpAddress();
		if ((ip == null) || (ip.length() == 0)) {
			ip = getString(R.string.No_IP_Address);
		}
		return "http://"+ip+":"+port;
	}

	private void updateStatistics() {
    	TextView lastHotwordHeardView = (TextView) findViewById(R.id.LastHotwordHeardViewid);
    	String stats="";
    	stats += getString(R.string.hotwordStats)+" ";
    	// HashMap iteration gives no fixed order. Each entry, including the last, is followed by
    	// ", ".
    	for (Map.Entry<String, Integer> hotwordsStat : hotwordStats.entrySet() ) {
    		stats += hotwordsStat.getKey()+" ("+String.valueOf(hotwordsStat.getValue())+")"+", ";
    	}
    	lastHotwordHeardView.setText( stats );
    }
	
}
