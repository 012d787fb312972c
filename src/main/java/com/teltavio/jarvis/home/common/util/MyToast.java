package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to show only one toast at a time
 */
public class MyToast {

    /**
     * One reusable toast per Context. The map holds each Context for the life of the process, so
     * only the application's Context is kept.
     */
    private static Map<Context, Toast> context2Toast = new HashMap<Context, Toast>();
    private static Toast previousToast = null;

    public static void showText(Context context, String message) {
        context = context.getApplicationContext();
        Toast toast = context2Toast.get(context);
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            context2Toast.put(context, toast);
        }

        // Cancels a toast from another Context so only one is visible.
        if (previousToast != toast && previousToast != null) {
            previousToast.cancel();
        }

        toast.setText(message);
        toast.show();
        previousToast = toast;

    }

}
