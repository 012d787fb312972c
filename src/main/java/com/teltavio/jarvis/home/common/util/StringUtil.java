/*
 * Splits by a regular expression, as String.split does, and drops parts that are blank once
 * trimmed; kept parts are not trimmed. For example, "a, ,b" split by "," gives "a" and "b". Null
 * input returns null.
 */
package com.teltavio.jarvis.home.common.util;

import java.util.ArrayList;

public class StringUtil {
    public static ArrayList<String> split(
            String strToSplit, String splitter) {
        ArrayList<String> result;
        if (strToSplit == null) {
            result = null;
        } else {
            // keep only the non-blank parts
            String[] sTab = strToSplit.split(splitter);
            result = new ArrayList<String>(sTab.length);
            for (String s : sTab) {
                if (s.trim().length() != 0) {
                    result.add(s);
                }
            }
        }
        return result;
    }
}
