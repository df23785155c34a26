/*
 * Retries uploads of records kept in four local tables: position, mc_message, order_post_hist and
 * not_driving. Each start acquires a partial wake lock, resets four finished flags, adds 4 to
 * pendingTasks and launches one AsyncTask per table. Each task walks its unsent rows and sends
 * each over HTTP. A 201 Created marks a row success = 1; any other status or exception adds one to
 * retries. The task then calls clearSentRecords on its table. Each onPostExecute runs on the main
 * thread, as onStartCommand does, so the flags and counter change on one thread. The last task to
 * finish releases the lock, and if no unsent rows remain, disables NetworkAvailableReceiver.
 */
package com.tms.android.lib.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.DBHelper;
import com.tms.android.lib.io.TmsHttpRequest;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("Registered")
public class AttemptResendService extends Service {
    private PowerManager.WakeLock lock;
    /**
     * Each flag is set by its task's onPostExecute and reset to false by every start command.
     */
    private boolean isProcessPositionsTaskFinished;
    private boolean isProcessMcMessagesTaskFinished;
    private boolean isProcessOrderPostHistTaskFinished;
    private boolean isProcessNotDrivingTaskFinished;
    /**
     * Count of launched tasks not yet finished. Two starts before any task ends give 8; after the
     * first four finish it is 4, so the lock stays held until the second batch ends and it reaches
     * 0.
     */
    private int pendingTasks;

    public AttemptResendService(){
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One partial wake lock is made on the first start command and acquired on each; it is
        // released only once all started tasks have finished.
        if (lock == null) {
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Util.getTag(getApplicationContext()));
            // Without reference counting, one release drops the lock however many start commands
            // have called acquire.
            lock.setReferenceCounted(false);
        }
        lock.acquire();
        pendingTasks += 4;
        isProcessMcMessagesTaskFinished = false;
        isProcessPositionsTaskFinished = false;
        isProcessOrderPostHistTaskFinished = false;
        isProcessNotDrivingTaskFinished = false;
        // execute() uses AsyncTask's default serial executor, so the four background jobs run one
        // after another in this order.
        new ProcessPositionsTask().execute();
        new ProcessMcMessagesTask().execute();
        new ProcessOrderPostHistTask().execute();
        new ProcessNotDrivingTask().execute();
        // START_STICKY has the system recreate the service after its process is killed and call
        // this again, possibly with a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses every bind.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Resends each unsent position row's stored xml as a POST to /mcmessages/inbound, passing no
     * query parameters.
     */
    private class ProcessPositionsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBHelper helper = new DBHelper(getApplicationContext());
            Cursor c = helper.getUnsentRecords("position");
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            c.moveToFirst();
            while (!c.isAfterLast()){
                String xml = c.getString(c.getColumnIndex("xml"));
                int id = c.getInt(c.getColumnIndex("id"));
                int success = c.getInt(c.getColumnIndex("success"));
                // Rows already marked success = 1 are skipped, even if the query returns them.
                if(success != 1){
                    Log.d(Util.getTag(getApplicationContext()), "Attempting resend of position...");
                    try{
                        HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/mcmessages/inbound", null, xml);
                        // Only 201 Created counts as delivered; any other status, including 200,
                        // counts as a failure.
                        if (request.code() == HttpURLConnection.HTTP_CREATED) {
                            helper.getWritableDatabase().execSQL("update position set success = 1 where id = " + id);
                        } else {
                            Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + request.body()	);
                            helper.getWritableDatabase().execSQL("update position set retries = retries + 1 where id = " + id);
                        }
                    } catch (Exception ex) {
                        Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + ex.getMessage());
                        helper.getWritableDatabase().execSQL("update position set retries = retries + 1 where id = " + id);
                    }
                }
                c.moveToNext();
            }
            c.close();
            helper.clearSentRecords("position");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns; each of the four tasks reports
            // in this same way.
            isProcessPositionsTaskFinished = true;
            pendingTasks--;
            checkServiceAndReleaseLock();
        }
    }

    /**
     * Same loop for mc_message rows, sending the xml to the same path through the three-argument
     * post.
     */
    class ProcessMcMessagesTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBHelper helper = new DBHelper(getApplicationContext());
            Cursor c = helper.getUnsentRecords("mc_message");
            c.moveToFirst();
            while (!c.isAfterLast()){
                int success = c.getInt(c.getColumnIndex("success"));
                if(success != 1){
                    Log.d(Util.getTag(getApplicationContext()), "Attempting resend of mc message...");
                    int id = c.getInt(c.getColumnIndex("id"));
                    try{
                        HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/mcmessages/inbound", c.getString(c.getColumnIndex("xml")));
                        if (request.code() == HttpURLConnection.HTTP_CREATED) {
                            helper.getWritableDatabase().execSQL("update mc_message set success = 1 where id = " + id);
                        } else {
                            Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + request.body()	);
                            helper.getWritableDatabase().execSQL("update mc_message set retries = retries + 1 where id = " + id);
                        }
                    } catch (Exception ex) {
                        Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + ex.getMessage());
                        helper.getWritableDatabase().execSQL("update mc_message set retries = retries + 1 where id = " + id);
                    }
                }
                c.moveToNext();
            }
            c.close();
            helper.clearSentRecords("mc_message");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isProcessMcMessagesTaskFinished = true;
            pendingTasks--;
            checkServiceAndReleaseLock();
        }
    }

    /**
     * Same loop for order_post_hist rows, but sent as a PUT to /orders/orderPostHist/create;
     * success still needs 201.
     */
    class ProcessOrderPostHistTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBHelper helper = new DBHelper(getApplicationContext());
            Cursor c = helper.getUnsentRecords("order_post_hist");
            c.moveToFirst();
            while (!c.isAfterLast()){
                int success = c.getInt(c.getColumnIndex("success"));
                if(success != 1){
                    Log.d(Util.getTag(getApplicationContext()), "Attempting resend of order history record...");
                    int id = c.getInt(c.getColumnIndex("id"));
                    try{
                        HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/orders/orderPostHist/create", c.getString(c.getColumnIndex("xml")));
                        if (request.code() == HttpURLConnection.HTTP_CREATED) {
                            helper.getWritableDatabase().execSQL("update order_post_hist set success = 1 where id = " + id);
                        } else {
                            Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + request.body()	);
                            helper.getWritableDatabase().execSQL("update order_post_hist set retries = retries + 1 where id = " + id);
                        }
                    } catch (Exception ex) {
                        Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + ex.getMessage());
                        helper.getWritableDatabase().execSQL("update order_post_hist set retries = retries + 1 where id = " + id);
                    }
                }
                c.moveToNext();
            }
            c.close();
            helper.clearSentRecords("order_post_hist");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isProcessOrderPostHistTaskFinished = true;
            pendingTasks--;
            checkServiceAndReleaseLock();
        }
    }

    /**
     * not_driving rows carry no xml. The request is built from the stored position fields as query
     * parameters and POSTed with a null body to /drivers/{userId}/confirmNotDriving.
     */
    private class ProcessNotDrivingTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBHelper helper = new DBHelper(getApplicationContext());
            Cursor c = helper.getUnsentRecords("not_driving");
            c.moveToFirst();
            while (!c.isAfterLast()){
                // Every field is read for each row before the success check, including rows that
                // are then skipped.
                Double latitude = c.getDouble(c.getColumnIndex("latitude"));
                Double longitude = c.getDouble(c.getColumnIndex("longitude"));
                Date posDate = new Date();
                // getLong reads the stored milliseconds whole.
                posDate.setTime(c.getLong(c.getColumnIndex("pos_date")));
                Double speed = c.getDouble(c.getColumnIndex("speed"));
                Double bearing = c.getDouble(c.getColumnIndex("bearing"));
                int id = c.getInt(c.getColumnIndex("id"));
                int success = c.getInt(c.getColumnIndex("success"));
                String userId = c.getString(c.getColumnIndex("userId"));

                if(success != 1){
                    Log.d(Util.getTag(getApplicationContext()), "Attempting resend of position...");
                    try{
                        HashMap<String, String> queryParams = new HashMap<>();
                        queryParams.put("latitude", String.valueOf(latitude));
                        // The stored longitude is sent with its sign flipped: -97.5 is sent as
                        // "97.5".
                        queryParams.put("longitude", String.valueOf(longitude * -1));
                        // The stored speed is multiplied by PositionTrackerService.MPS2MPH before
                        // sending.
                        queryParams.put("speed", String.valueOf(speed * PositionTrackerService.MPS2MPH));
                        queryParams.put("course", String.valueOf(bearing));
                        // pos_date holds epoch milliseconds and is sent as text from
                        // DATETIME_SEND_FORMATTER.
                        queryParams.put("date", DataFormatter.DATETIME_SEND_FORMATTER.format(posDate));

                        // userId is URL-encoded so spaces or slashes cannot break the path
                        // segment. A null userId makes URLEncoder.encode throw, which the catch
                        // below counts as a retry.
                        HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/drivers/" + URLEncoder.encode(userId, "UTF-8") + "/confirmNotDriving", queryParams, null);
                        if (request.code() == HttpURLConnection.HTTP_CREATED) {
                            helper.getWritableDatabase().execSQL("update not_driving set success = 1 where id = " + id);
                        } else {
                            Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + request.body()	);
                            helper.getWritableDatabase().execSQL("update not_driving set retries = retries + 1 where id = " + id);
                        }
                    } catch (Exception ex) {
                        Log.d(Util.getTag(getApplicationContext()), "Resend failed. " + ex.getMessage());
                        helper.getWritableDatabase().execSQL("update not_driving set retries = retries + 1 where id = " + id);
                    }
                }
                c.moveToNext();
            }
            c.close();
            helper.clearSentRecords("not_driving");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isProcessNotDrivingTaskFinished = true;
            pendingTasks--;
            checkServiceAndReleaseLock();
        }
    }

    /**
     * Acts only when the lock is held, all four flags are set and pendingTasks is 0. So only the
     * last task to finish in the latest batch releases the lock, and earlier calls do nothing.
     */
    void checkServiceAndReleaseLock(){
        if(lock != null && lock.isHeld() && isProcessPositionsTaskFinished && isProcessMcMessagesTaskFinished
                && isProcessOrderPostHistTaskFinished && isProcessNotDrivingTaskFinished && pendingTasks == 0){
            if(isQueueEmpty()){
                // Nothing left to resend, so stop listening for connectivity changes
                ComponentName receiver = new ComponentName(getApplicationContext(), NetworkAvailableReceiver.class);
                PackageManager pm = getApplicationContext().getPackageManager();
                // DONT_KILL_APP keeps the app's process alive while the component's enabled state
                // changes.
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            // Released only after the queue check, so the device stays awake through that database
            // work.
            lock.release();
        }
    }

    /**
     * True only when every table in DBHelper.TABLENAMES returns no unsent rows. It stops at the
     * first non-empty table, closing each cursor either way, and an empty TABLENAMES gives true.
     */
    private boolean isQueueEmpty(){
        boolean outcome = true;
        DBHelper helper = new DBHelper(getApplicationContext());
        for(int i = 0;i<DBHelper.TABLENAMES.length;i++){
            Cursor c = helper.getUnsentRecords(DBHelper.TABLENAMES[i]);
            if(c.getCount() > 0){
                outcome = false;
                c.close();
                break;
            }
            c.close();
        }
        return outcome;
    }
}
