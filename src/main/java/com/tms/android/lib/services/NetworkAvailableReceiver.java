/*
 * Listens for connectivity changes while records wait in DBHelper's outbox: DBHelper enables this
 * receiver whenever it queues a record and AttemptResendService disables it once the outbox is
 * empty. When the device is connected again it starts AttemptResendService to send the queue.
 */
package com.tms.android.lib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tms.android.lib.Util;

public class NetworkAvailableReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connect.getActiveNetworkInfo();
        // Losing the connection also sends this broadcast; only a working connection starts the
        // resend.
        if (active != null && active.isConnected()) {
            Log.d(Util.getTag(context), "Network available, attempting resend.");
            context.startService(new Intent(context, AttemptResendService.class));
        }
    }
}
