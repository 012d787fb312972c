package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.os.PowerManager;

public class Phone {

    public static void wakeUp(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on. The lock is acquired without a timeout and no reference to it is
        // kept.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire();
    }




}
