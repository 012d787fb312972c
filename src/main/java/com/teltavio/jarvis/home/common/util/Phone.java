package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.os.PowerManager;

public class Phone {

    public static void wakeUp(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on. No reference to the lock is kept, so it is released by its timeout.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire(10 * 1000);
    }




}
