/*
 * For the custom location-update action or boot completion, it starts PositionTrackerService
 * through startWakefulService, which holds a wake lock while the service starts. Any other action,
 * and a null or empty one, is ignored.
 */
package com.tms.android.lib.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.tms.android.lib.Util;

/**
 * Starts the tracker holding a wake lock, which PositionTrackerService releases through
 * completeWakefulIntent once its run is over.
 */
public class LocationUpdateReceiver extends WakefulBroadcastReceiver {
    public static final String ACTION_UPDATE_LOCATION = "com.tms.android.ACTION_UPDATE_LOCATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Util.getTag(context), "OnReceive for " + intent.getAction());
        // The empty check comes first, so a missing action never reaches the two comparisons.
        if(!Util.isEmptyString(intent.getAction())
            && (ACTION_UPDATE_LOCATION.equals(intent.getAction())
                || "android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))) {
            Intent serviceIntent = new Intent(context, PositionTrackerService.class);
            startWakefulService(context, serviceIntent);
        }
    }
}
