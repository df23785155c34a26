/*
 * Handles activity-recognition results from Google Play services: it takes the most probable
 * activity and its confidence, and reads speed from the passive provider's last known location.
 * When all three tests pass, it posts the activity type through LmeDriverActivity.getBusInstance()
 * on the main thread. As an IntentService it runs onHandleIntent on a worker thread, one intent at
 * a time. The name mapper only feeds logging. The notification helper shares
 * summaryNotificationID, so within one instance each notification it sends replaces the last.
 */
package com.tms.android.lib.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeDriverActivity;

import java.util.Date;
import java.util.List;

@SuppressLint("Registered")
public class ActivityRecognitionIntentService extends IntentService {

    /**
     * Group key set on every notification built by sendDebugNotification, so they are bundled
     * together.
     */
    static String KEY_ACTIVITY_GROUP = "ACTIVITY_GROUP";
    /**
     * -1 means no id has been assigned yet; the first notification generates one and later ones
     * reuse it.
     */
    int summaryNotificationID = -1;

    public ActivityRecognitionIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through their no-argument constructor; the name given to super
     * names the worker thread.
     */
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(Util.getTag(getApplicationContext()), "onHandleIntent called on ActivityRecognitionService");
        // Intents that carry no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            final int confidence = mostProbableActivity.getConfidence();
            Log.d(Util.getTag(getApplicationContext()), "Confidence level: " + confidence);
            final int activityType = mostProbableActivity.getType();
            Log.d(Util.getTag(getApplicationContext()), "Activity name: " + getNameFromType(activityType));
            LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The passive provider returns only a fix already produced for some other request, so
            // it may be old (its time is logged) or null.
            Location loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // With no fix the speed stays 0, which fails the speed test below, so no driving
            // report is made without a location.
            float mphSpeed = 0f;
            if(loc != null) {
                mphSpeed = Util.convertMetersPerSecToMph(loc.getSpeed());
                Log.d(Util.getTag(getApplicationContext()), "Last measured speed in MPH: [" + mphSpeed + "] as of [" + new Date(loc.getTime()) + "]");
            }else{
                Log.d(Util.getTag(getApplicationContext()), "Unable to get location (=null). Speed set to 0.");
            }

            // Only report driving when detection is confident and the device is actually moving
            if(confidence > 50 && activityType == DetectedActivity.IN_VEHICLE && mphSpeed > 10) {
                // onHandleIntent runs on a worker thread; posting through a Handler on the main
                // looper moves the bus post onto the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    // activityType is final so the anonymous Runnable can capture it; given the
                    // check above, the value posted is always IN_VEHICLE.
                    LmeDriverActivity.getBusInstance().post(
                            activityType
                    );
                    }
                });
            }
        }
    }

    /**
     * Maps a type constant to a lowercase label for logging; any type not listed, such as UNKNOWN,
     * gives "unknown".
     */
    private String getNameFromType(int activityType){
        String retval = "unknown";
        switch(activityType){
            case DetectedActivity.IN_VEHICLE:
                retval = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                retval = "on_bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                retval = "on_foot";
                break;
            case DetectedActivity.RUNNING:
                retval = "running";
                break;
            case DetectedActivity.STILL:
                retval = "still";
                break;
            case DetectedActivity.TILTING:
                retval = "tilting";
                break;
            case DetectedActivity.WALKING:
                retval = "walking";
                break;
        }
        return retval;
    }

    /**
     * Keeps the first activity with strictly greater confidence than all before it, so ties go to
     * the earlier entry: [STILL 40, WALKING 40, ON_FOOT 20] gives STILL. Returns null for an empty
     * list or when every confidence is 0.
     */
    private DetectedActivity getMostProbableActivityManually(ActivityRecognitionResult result){
        List<DetectedActivity> actList = result.getProbableActivities();
        int highestConfidence = 0;
        DetectedActivity highestActivity = null;
        for(DetectedActivity activity : actList){
            if(activity.getConfidence() > highestConfidence){
                highestConfidence = activity.getConfidence();
                highestActivity = activity;
            }
        }
        return highestActivity;
    }

    private void sendDebugNotification(String title, String message){
        // Sends a notification to the device.
        NotificationCompat.Builder mBuilder =
            new android.support.v7.app.NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_bang)
                    .setContentTitle(title)
                    .setGroup(KEY_ACTIVITY_GROUP)
                    .setVibrate(new long[]{500, 500, 500})
                    .setContentText(message);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is made lazily on the first call and kept in the field, so all later
        // notifications from this instance reuse it.
        if(summaryNotificationID == -1){
            summaryNotificationID = Util.generateViewId();
        }
        mNotificationManager.notify(summaryNotificationID, mBuilder.build());
    }

}
