/*
 * Stores the battery state from each broadcast it receives in static fields, so any caller reads
 * the latest values without holding the receiver.
 */
package com.quabevik.libmarsview.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Keeps the last battery level (percent, -1 before the first broadcast) and charging state. */
public class BatteryReceiver extends BroadcastReceiver {
    private static int level = -1;
    private static boolean charging;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Scale defaults to 100 when absent, so a raw level is then already a percent.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent: level 45 at scale 50 gives 90; a scale of 0 or below gives -1 instead
        // of dividing by zero.
        level = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
        // Any non-zero plugged source counts as charging.
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static int getLevel() {
        return level;
    }

    public static boolean isCharging() {
        return charging;
    }
}
