/*
 * Reads the current Wi-Fi network name and compares it with an expected one.
 */
package com.teltavio.jarvis.home.common.util.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiConnection {

    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        String ssid = info.getSSID();
        // Names containing "unknown" in any letter case, or exactly "0x", become null; otherwise
        // the quotes are removed, so a reported "Home" in quotes yields Home.
        if (ssid != null)
            if (ssid.toLowerCase().contains("unknown") || ssid.equals("0x"))
                ssid = null;
            else
                ssid = ssid.replace("\"", "");

        return ssid;
    }

    /**
     * A null expected name gives false without querying Wi-Fi; otherwise it must equal the
     * unquoted name from getSSID.
     */
    public static boolean isConnected(Context context, String localSSID) {
        if (localSSID != null) {
            String connectedSSID = getSSID(context);
            return localSSID.equals(connectedSSID);
        }

        return false;
    }
}
