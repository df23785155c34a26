/*
 * On any broadcast it receives, without checking the action, schedules an inexact repeating wakeup
 * alarm. The alarm starts AttemptResendService about fifteen minutes later and then roughly every
 * hour. cancelAlarm cancels the PendingIntent that scheduleAlarm last stored in this instance.
 */
package com.tms.android.lib.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.tms.android.lib.Util;

public class AttemptResendBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so the AlarmManager looked up once is shared by every receiver instance.
     */
    private static AlarmManager mgr = null;
    public static String ACTION_ATTEMPT_RESEND = "com.tms.android.ACTION_ATTEMPT_RESEND";
    PendingIntent pi = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAlarm(context);
    }

    private void scheduleAlarm(Context context) {
        Log.d(Util.getTag(context), "Setting alarm");
        if(mgr == null) {
            mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        Intent i = new Intent(context, AttemptResendService.class);
        // Same request code, target and flag each time, so the PendingIntent matches earlier ones
        // and setInexactRepeating replaces the earlier alarm instead of adding another.
        pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_HOUR, pi);
    }

    private void cancelAlarm(Context context) {
        // pi is set only by scheduleAlarm on this same instance; if it never ran here, nothing is
        // cancelled.
        if(pi != null){
            if(mgr == null) {
                mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            mgr.cancel(pi);
        }
    }
}
