/*
 * Builds the settings screen from the preferences XML resource and keeps dependent entries enabled
 * or disabled to match the toggles they rely on. In onCreate, each toggle's stored value is read
 * and passed to a helper that sets the enabled state of related entries. A change listener then
 * calls the same helper with the new value, so the screen stays in step while the user edits. Many
 * entries are routed through showProVersionOnly, which shows a "not available" dialog and returns
 * false, so Android refuses and does not save those changes. Test entries save nothing: they read
 * a URL stored under another key and open TestUrlActivity on it, in two cases after asking the
 * user for a command.
 */
package com.teltavio.jarvis.home.common.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.TestUrlActivity;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.util.UIHelper;
import com.teltavio.jarvis.home.common.util.UIHelper.DialogResult;
import com.teltavio.jarvis.home.common.util.net.WifiConnection;

public class PreferencesFragment extends PreferenceFragment {
	/**
	 * Shared listener for entries that only show the not-available dialog. Its result is
	 * showProVersionOnly's false, so every edit through it is rejected and the stored value is
	 * left unchanged.
	 */
	private OnPreferenceChangeListener onPreferenceChangeListenerProVersionOnly = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			return showProVersionOnly();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findPreference call below needs its key to exist in R.xml.preferences.
		// findPreference returns null for an absent key, and the next method call would then throw
		// NullPointerException.
		addPreferencesFromResource(R.xml.preferences);
		final Preference enableHotwordReplyKeyPref = findPreference(PreferencesConstant.EnableHotwordReplyKey);
		final SharedPreferences sP = enableHotwordReplyKeyPref.getSharedPreferences();
		// The default of false applies when the key has never been saved, so the dependent entries
		// start disabled on a fresh install.
		boolean enableHotwordReply = sP.getBoolean(PreferencesConstant.EnableHotwordReplyKey, false);
		this.enableHotwordReply(enableHotwordReply);
		enableHotwordReplyKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// showProVersionOnly shows the dialog and returns false, so this listener returns
				// false and Android keeps the old stored value. The dependent entries keep the
				// state that was set during creation.
				if (!showProVersionOnly()){
					return false;
				}else{
					Boolean enableHotwordReply = (Boolean) newValue;
					enableHotwordReply(enableHotwordReply);
				}
				return true;
			}
		});
		final Preference enableHotwordHttpReplyPref = findPreference(PreferencesConstant.EnableHotwordHttpReply);
		final SharedPreferences sP2 = enableHotwordHttpReplyPref.getSharedPreferences();
		boolean enableHttpHotwordReply = sP2.getBoolean(PreferencesConstant.EnableHotwordHttpReply, false);
		enableHttpReply(enableHttpHotwordReply);
		enableHotwordHttpReplyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// This toggle has no pro check. Its new value is combined with the stored hotword
				// reply flag inside enableHttpReply.
				Boolean enableHttpHotwordReply = (Boolean) newValue;
				enableHttpReply(enableHttpHotwordReply);
				return true;
			}
		});
		final Preference enableSendStateByHttpURLKeyPref = findPreference(PreferencesConstant.EnableSendStateByHttpKey);
		final SharedPreferences sP3 = enableSendStateByHttpURLKeyPref.getSharedPreferences();
		boolean enableSendStateByHttpURLKeyReply = sP3.getBoolean(PreferencesConstant.EnableSendStateByHttpKey, false);
		enableHttpStateUrl(enableSendStateByHttpURLKeyReply);
		enableSendStateByHttpURLKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				Boolean enableSendStateByHttpURLKeyReply = (Boolean) newValue;
				enableHttpStateUrl(enableSendStateByHttpURLKeyReply);
				return true;
			}
		});
		final Preference hotwordReplyGeneratorUrlKeyPref = findPreference(PreferencesConstant.HotwordReplyGeneratorUrlKey);
		// From here on, each entry gets the shared pro-only listener, so any edit to them shows
		// the dialog and is discarded.
		hotwordReplyGeneratorUrlKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference autoStartAtApplicationLaunchKeyPref = findPreference(PreferencesConstant.AutoStartAtApplicationLaunchKey);
		autoStartAtApplicationLaunchKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference hotwordKeyPref = findPreference(PreferencesConstant.HotwordKey);
		hotwordKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference hotwordKeyPrefBis = findPreference(PreferencesConstant.HotwordKey);
		hotwordKeyPrefBis.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference hotwordCancelFilterKeyPref = findPreference(PreferencesConstant.HotwordCancelFilterKey);
		hotwordCancelFilterKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference hotwordKeyPrefTer = findPreference(PreferencesConstant.HotwordKey);
		hotwordKeyPrefTer.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference sendStateByHttpURLKeyPref = findPreference(PreferencesConstant.SendStateByHttpURLKey);
		sendStateByHttpURLKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference networkProblemReplyKeyPref = findPreference(PreferencesConstant.NetworkProblemReplyKey);
		networkProblemReplyKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference repliesVolumeKeyPref = findPreference(PreferencesConstant.RepliesVolumeKey);
		repliesVolumeKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference startOnRebootKeyPref = findPreference(PreferencesConstant.StartOnRebootKey);
		startOnRebootKeyPref.setOnPreferenceChangeListener(onPreferenceChangeListenerProVersionOnly);
		
		final Preference enableLocalConnectionKeyPref = findPreference(PreferencesConstant.EnableLocalSSIDKey);
		final SharedPreferences sP4 = enableLocalConnectionKeyPref.getSharedPreferences();
		boolean isLocalConnection = sP4.getBoolean(PreferencesConstant.EnableLocalSSIDKey, false);
		// Passing null for wifiName keeps the SSID text already stored and only sets the enabled
		// states of the local-network entries.
		this.enableLocalSSID(isLocalConnection, null);
		enableLocalConnectionKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// This is the same pro check as the hotword reply toggle: the change is refused
				// before the SSID lookup and before enableLocalSSID run.
				if (!showProVersionOnly()){
					return false;
				}else{
					Boolean isEnableLocalConnection = (Boolean) newValue;
					String wifiName = null;
					
					//try to use the current wifi SSID as default value
					if (isEnableLocalConnection){
						wifiName = WifiConnection.getSSID(getActivity());
					}
					enableLocalSSID(isEnableLocalConnection, wifiName);
				}
				return true;
			}
		});
		final Preference permanentDetectionKeyPref = findPreference(PreferencesConstant.PermanentDetectionKey);
		SharedPreferences sP5 = permanentDetectionKeyPref.getSharedPreferences();
		boolean isPermanentDetection = sP5.getBoolean(PreferencesConstant.PermanentDetectionKey, false);
		// Applies the stored permanent detection flag so that the direct command box starts in the
		// matching state.
		this.enableDirectCommandDetection(isPermanentDetection);
		permanentDetectionKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if (!showProVersionOnly()){
					return false;
				}else{
					Boolean isPermanentDetection = (Boolean) newValue;
					enableDirectCommandDetection(isPermanentDetection);
				}
				return true;
			}
		});
		final Preference acceptOkGoogleKeyPref = findPreference(PreferencesConstant.AcceptOkGoogleKey);
		final SharedPreferences sP6 = acceptOkGoogleKeyPref.getSharedPreferences();
		boolean acceptOkGoogle = sP6.getBoolean(PreferencesConstant.AcceptOkGoogleKey, false);
		this.acceptOkGoogle(acceptOkGoogle);
		acceptOkGoogleKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// There is no pro check here, so the new value is saved and passed straight on to
				// set the enabled state of the restart-after-OK-Google entry.
				Boolean acceptOkGoogle = (Boolean) newValue;
				acceptOkGoogle(acceptOkGoogle);
				return true;
			}
		});
		final Preference enableHttpServerKeyPref = findPreference(PreferencesConstant.EnableHttpServerKey);
		final SharedPreferences sP7 = acceptOkGoogleKeyPref.getSharedPreferences();
		boolean enableHttpServer = sP7.getBoolean(PreferencesConstant.EnableHttpServerKey, false);
		// The HTTP server port entry is editable only while the stored server flag is true.
		this.enableHttpServer(enableHttpServer);
		enableHttpServerKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				Boolean enableHttpServer = (Boolean) newValue;
				enableHttpServer(enableHttpServer);
				return true;
			}
		});
		final Preference testHotwordReplyURLPref = findPreference(PreferencesConstant.TestHotwordReplyURLKey);
		testHotwordReplyURLPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Reads the saved hotword reply URL, not this entry's own value. Returning false
				// means the test entry never stores anything, so it acts only as a trigger that
				// opens TestUrlActivity.
				String url = testHotwordReplyURLPref.getSharedPreferences().getString(PreferencesConstant.HotwordReplyGeneratorUrlKey, null);
				testUrl(url);
				return false;
			}
		});
		final Preference testHotwordReplyLocalURLKeyPref = findPreference(PreferencesConstant.TestHotwordReplyLocalURLKey);
		testHotwordReplyLocalURLKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Same as the hotword test above, but it reads the local-network hotword reply
				// URL.
				String url = testHotwordReplyLocalURLKeyPref.getSharedPreferences().getString(PreferencesConstant.HotwordReplyGeneratorLocalUrlKey, null);
				testUrl(url);
				return false;
			}
		});
		final Preference TestCommandReplyURLPref = findPreference(PreferencesConstant.TestCommandReplyURLKey);
		TestCommandReplyURLPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The URL is read now and captured by the dialog callback. Nothing is launched
				// unless onOk fires, and the typed command is merged into the URL by
				// generateCommandUrl.
				final String url = TestCommandReplyURLPref.getSharedPreferences().getString(PreferencesConstant.SentenceReplyGeneratorUrlKey, null);
				UIHelper.stringDialog(getActivity(), getString(R.string.TestCommandAskInput), new DialogResult<String>() {
					@Override
					public void onOk(final String command) {
						testUrl(JarvisControlerService.generateCommandUrl(url, command));
					}
				});
				return false;
			}
		});
		final Preference TestCommandReplyLocalURLKeyPref = findPreference(PreferencesConstant.TestCommandReplyLocalURLKey);
		TestCommandReplyLocalURLKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Local-network counterpart of the command test. It takes the base URL from the
				// local sentence reply key.
				final String url = TestCommandReplyLocalURLKeyPref.getSharedPreferences().getString(PreferencesConstant.SentenceReplyGeneratorLocalUrlKey, null);
				UIHelper.stringDialog(getActivity(), getString(R.string.TestCommandAskInput), new DialogResult<String>() {
					@Override
					public void onOk(final String command) {
						testUrl(JarvisControlerService.generateCommandUrl(url, command));
					}
				});
				return false;
			}
		});
		final Preference TestStateURLKeyPref = findPreference(PreferencesConstant.TestStateURLKey);
		TestStateURLKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final String url = TestStateURLKeyPref.getSharedPreferences().getString(PreferencesConstant.SendStateByHttpURLKey, null);
				// Builds a state URL carrying State.ON from the stored state URL, so the endpoint
				// can be tried without any real state change.
				testUrl(JarvisControlerService.generateStateUrl(url, JarvisControlerService.State.ON));
				return false;
			}
		});
		final Preference TestStateLocalURLKeyPref = findPreference(PreferencesConstant.TestStateLocalURLKey);
		TestStateLocalURLKeyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Local-network counterpart, using the URL stored under the local state key.
				final String url = TestStateLocalURLKeyPref.getSharedPreferences().getString(PreferencesConstant.SendStateByHttpLocalURLKey, null);
				testUrl(JarvisControlerService.generateStateUrl(url, JarvisControlerService.State.ON));
				return false;
			}
		});
	}
	/**
	 * Sets the enabled state of the port entry to the server flag, so with the server off the port
	 * cannot be edited.
	 */
	private void enableHttpServer(Boolean enableHttpServer) {
		final Preference httpServerPortKey = findPreference(PreferencesConstant.HttpServerPortKey);
		httpServerPortKey.setEnabled(enableHttpServer);
	}
	/**
	 * The URL is passed as-is in the TEST_URL_PARAM extra. It is null when the source key was
	 * never saved, because every caller reads it with a null default.
	 */
	private void testUrl(String url) {
		Intent testUrlIntent = new Intent(getActivity(), TestUrlActivity.class);
		testUrlIntent.putExtra(TestUrlActivity.TEST_URL_PARAM, url);
		this.startActivity(testUrlIntent);
	}
	/**
	 * The restart-after-OK-Google entry only matters while OK Google is accepted, so it is enabled
	 * exactly when that flag is true.
	 */
	private void acceptOkGoogle(boolean acceptOkGoogle) {
		final Preference restartJarvisAfterOkGoogleKeyPref = findPreference(PreferencesConstant.RestartJarvisAfterOkGoogleKey);
		restartJarvisAfterOkGoogleKeyPref.setEnabled(acceptOkGoogle);
	}
	/**
	 * 
	 * @return always false
	 */
	private boolean showProVersionOnly() {
		Boolean result = true;
		// A WebView renders the VersionProOnly string as HTML, so any markup in that resource
		// shows formatted inside the dialog.
		WebView wv = new WebView(getActivity());
		String aboutJarvis = getString(R.string.VersionProOnly);
		wv.loadData(aboutJarvis, "text/html", "utf-8");
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		// The OK button has no listener, so it only dismisses the dialog. show() does not block,
		// so the method returns false before the user answers.
		alert.setTitle(getString(R.string.NotAvailable))
				.setPositiveButton(android.R.string.ok, null)
				.setView(wv).show();
		result = false;
		return result;
	}
	/**
	 * Both the HTTP reply toggle and the default replies list depend on the master reply toggle
	 * and are enabled exactly when it is on.
	 */
	private void enableHotwordReply(Boolean enableHotwordReply) {
		final Preference enableHotwordHttpReplyPref = findPreference(PreferencesConstant.EnableHotwordHttpReply);
		enableHotwordHttpReplyPref.setEnabled(enableHotwordReply);
		final Preference hotwordDefaultRepliesPref = findPreference(PreferencesConstant.HotwordDefaultRepliesKey);
		hotwordDefaultRepliesPref.setEnabled(enableHotwordReply);
	}
	private void enableHttpReply(boolean enableHttpHotwordReply) {
		// Reads the master reply flag from storage rather than taking it as a parameter, so a
		// change to the HTTP toggle is combined with the saved master value.
		boolean enableReply = findPreference(PreferencesConstant.EnableHotwordReplyKey).getSharedPreferences().getBoolean(PreferencesConstant.EnableHotwordReplyKey, false);
		final Preference hotwordUrl = findPreference(PreferencesConstant.UrlHotwordReplyScreenKey);
		// The URL screen needs both flags and the default replies need reply on and HTTP off. For
		// example, reply=true and http=false gives URL screen disabled and default replies
		// enabled; with reply=false, both are disabled whatever the HTTP flag is.
		hotwordUrl.setEnabled(enableReply && enableHttpHotwordReply);
		final Preference hotwordDefaultRepliesPref = findPreference(PreferencesConstant.HotwordDefaultRepliesKey);
		hotwordDefaultRepliesPref.setEnabled(enableReply && !enableHttpHotwordReply);
	}
	private void enableHttpStateUrl(boolean enableHttpStateUrl) {
		// The state URL screen is enabled exactly when sending state by HTTP is on.
		final Preference stateUrl = findPreference(PreferencesConstant.SendStateByHttpURLScreenKey);
		stateUrl.setEnabled(enableHttpStateUrl);
	}
	/**
	 * Permanent detection and direct command detection exclude each other. With permanent
	 * detection on, the direct command box is disabled and unchecked; with it off, the box is
	 * enabled and keeps its value.
	 */
	private void enableDirectCommandDetection(Boolean isPermanentDetection) {
		final Preference directCommand = findPreference(PreferencesConstant.DirectCommandDetectionKey);
		directCommand.setEnabled(!isPermanentDetection);
		if (isPermanentDetection){
			// The cast requires the direct command key to be declared as a CheckBoxPreference.
			// setChecked(false) also writes false to storage, so the unchecked value outlasts the
			// screen.
			CheckBoxPreference checkBoxDirectCommand = (CheckBoxPreference)directCommand;
			checkBoxDirectCommand.setChecked(false);
		}
	}
	/**
	 * Sets the SSID field and all local-network URL and test entries to one flag. When wifiName is
	 * non-null, it first replaces the SSID text.
	 */
	private void enableLocalSSID(Boolean isEnableLocalConnection, String wifiName) {
		final Preference localSSIDPref = findPreference(PreferencesConstant.LocalSSIDKey);
		if (wifiName != null){
			((EditTextPreference)localSSIDPref).setText(wifiName);
		}
		localSSIDPref.setEnabled(isEnableLocalConnection);
		// Each local URL and its test entry follow the local toggle, so no local endpoint can be
		// edited or tested while it is off.
		findPreference(PreferencesConstant.SentenceReplyGeneratorLocalUrlKey).setEnabled(isEnableLocalConnection);
		findPreference(PreferencesConstant.HotwordReplyGeneratorLocalUrlKey).setEnabled(isEnableLocalConnection);
		findPreference(PreferencesConstant.SendStateByHttpLocalURLKey).setEnabled(isEnableLocalConnection);
		findPreference(PreferencesConstant.TestHotwordReplyLocalURLKey).setEnabled(isEnableLocalConnection);
		findPreference(PreferencesConstant.TestCommandReplyLocalURLKey).setEnabled(isEnableLocalConnection);
		findPreference(PreferencesConstant.TestStateLocalURLKey).setEnabled(isEnableLocalConnection);
	}
}
