/*
 * Restarts the controller service when it receives its own restart action. On boot-completed or
 * quick-boot power-on, it starts the service only if the StartOnRebootKey preference is true. Each
 * intent is logged before it is handled.
 */
package com.teltavio.jarvis.home.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltavio.jarvis.home.common.preferences.PreferencesConstant;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.util.IntentHelper;
import com.teltavio.jarvis.home.common.util.LogFile;

/**
 * Receiver to restart the JarvisControlerService
 */
public class RestartReceiver extends BroadcastReceiver {
	 
	/**
	 * Custom action; it is compared case-sensitively, while the two boot actions are compared
	 * ignoring case.
	 */
	final static public String restartAction = "com.teltavio.jarvis.interaction.RestartControlerService";
	
	public static final String REBOOT = "android.intent.action.BOOT_COMPLETED";
	public static final String REBOOT_HTC = "android.intent.action.QUICKBOOT_POWERON";

	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		LogFile log = new LogFile(ctx, "RestartReceiver");
		log.write("Receive: "+IntentHelper.toString(intent));
		
		// Sleeps 500 on the receiving thread before acting; an interruption is swallowed and
		// handling continues.
		try {
			// Wait a little bit
			Thread.sleep(500);
		} catch (Exception e) { }
		 
		String action = intent.getAction(); 
		if(action.equals(RestartReceiver.restartAction) ) {
			// Restart controler service
			ctx.startService(JarvisControlerService.makeStartServiceIntent(ctx));
		}
		if (action.equalsIgnoreCase(REBOOT) ||
				action.equalsIgnoreCase(REBOOT_HTC)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			
			// Start-on-boot defaults to false, so nothing starts after a reboot until the
			// preference is set.
			boolean startAtBoot = sp.getBoolean(PreferencesConstant.StartOnRebootKey, false);
			log.write("StartAtBoot: "+startAtBoot);
			if (startAtBoot) {
				ctx.startService( JarvisControlerService.makeStartServiceIntent(ctx) );
			}
		}
	}

}
