/*
 * Formats an intent as its action followed by each extra as "key => value;", for log lines; with
 * no extras the brackets stay empty.
 */
package com.teltavio.jarvis.home.common.util;

import android.content.Intent;

public class IntentHelper {

    public static String toString(Intent intent) {

        String result = "Action: " + intent.getAction() + " with params [";
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                result += " " + key + " => " + intent.getExtras().get(key) + ";";
            }
        }
        result += "]";
        return result;
    }
}
