/*
 * Builds the driver's main menu: onCreate wires the buttons to the screens they open, hides
 * several of them when ContextWrapper.META is present and denies the matching permission, then
 * starts the resend service and kicks the resend and location receivers. Two AsyncTasks handle the
 * slower actions. GetCurrentMovementTask fetches the driver's current movement over HTTP and opens
 * its detail screen. WaitForLogoutTask waits for sign-out to take effect before returning to the
 * welcome screen. Both tasks use the activity's handler and ProgressDialog fields, so onCreate
 * must have run before either task starts.
 */
package com.tms.android.drivers;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tms.android.AboutActivity;
import com.tms.android.LinkButtonHelper;
import com.tms.android.R;
import com.tms.android.WelcomeScreenActivity;
import com.tms.android.drs.PayrollListActivity;
import com.tms.android.gcm.GcmUtil;
import com.tms.android.general.EditProfileActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.services.AttemptResendBroadcastReceiver;
import com.tms.android.lib.services.AttemptResendService;
import com.tms.android.lib.services.LocationUpdateReceiver;
import com.tms.android.mc.DriverMessageListActivity;
import com.tms.android.safety.MotorAccidentsListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class DriverMenuActivity extends LmeActivity {

    Button btnMyLoads;
    Button btnSettlementSummary;
    Button btnMobileComm;
    Button btnMotorAccidents;
    Button btnContactUs;
    Button btnAbout;
    Button btnCurrent;
    Button btnEditProfile;
    Button btnLogout;

    /**
     * Created in GetCurrentMovementTask.onPreExecute and dismissed in its onPostExecute; it stays
     * null until the first current-movement request.
     */
    ProgressDialog pd;

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
     * Looper; it is passed to TmsHttpRequest.getWithCaching from the background task.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_menu);

        handler = new Handler();

        // Util.GENERIC picks which logo remains: when true the image logo is hidden and the text
        // logo stays, otherwise the text logo is hidden.
        if (Util.GENERIC) {
            findViewById(R.id.imageLogo).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.textLogo).setVisibility(View.GONE);
        }

        btnCurrent = (Button) findViewById(R.id.btnCurrentMovement);
        // A null META means no restrictions, so the button stays visible and active; only a
        // non-null META that refuses the action hides it. A hidden button never gets a click
        // listener. The gated buttons below follow the same pattern, checking either a named
        // action with isAllowed or a whole screen with isScreenAllowed.
        if ((ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryDriver", "Action - View"))) {
            btnCurrent.setVisibility(View.GONE);
        }
        else {
            btnCurrent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task instance is created on each click because an AsyncTask can be
                    // executed only once.
                    new GetCurrentMovementTask().execute();
                }
            });
        }

        btnMyLoads = (Button) findViewById(R.id.btnPreassignedMovements);
        if ((ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryDriver", "dispatchStatusPanel:tButtonPreAssign"))) {
            btnMyLoads.setVisibility(View.GONE);
        }
        else {
            btnMyLoads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), DriverMyLoadsListActivity.class));
                }
            });
        }

        btnSettlementSummary = (Button) findViewById(R.id.btnSettlementSummary);
        if (ContextWrapper.META != null && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.drs.EntryDrsPayrollHist")) {
            btnSettlementSummary.setVisibility(View.GONE);
        }
        else {
            btnSettlementSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity (new Intent(getApplicationContext(), PayrollListActivity.class));
                }
            });
        }

        btnMobileComm = (Button) findViewById(R.id.btnMobileCommunications);
        if (ContextWrapper.META != null && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.PanelMcMessageList")) {
            btnMobileComm.setVisibility(View.GONE);
        }
        else {
            btnMobileComm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity (new Intent(getApplicationContext(), DriverMessageListActivity.class));
                }
            });
        }

        btnMotorAccidents = (Button) findViewById(R.id.btnMotorAccidents);
        if (ContextWrapper.META != null && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryMotorAccident")) {
            btnMotorAccidents.setVisibility(View.GONE);
        }
        else {
            btnMotorAccidents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity (new Intent(getApplicationContext(), MotorAccidentsListActivity.class));
                }
            });
        }

        btnEditProfile = (Button) findViewById(R.id.btnEditProfile);
        if (ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.general.EntryLMEUser", "Entire screen")) {
            btnEditProfile.setVisibility(View.GONE);
        }
        else {
            btnEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), EditProfileActivity.class));
                }
            });
        }

        // Nothing else starts the driver application wizard.
        findViewById(R.id.btnDriverApplication).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), DriverApplicationActivity.class));
            }
        });

        // The logout button uses the btn_sign_in layout id.
        btnLogout = (Button) findViewById(R.id.btn_sign_in);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored device entry and GCM registration id are cleared first;
                // WaitForLogoutTask then opens the welcome screen only once Util.isSignedIn
                // reports false.
                new Util().clearDeviceEntry(getApplicationContext());
                new GcmUtil().clearRegistrationId(getApplicationContext());
                new WaitForLogoutTask().execute();
            }
        });

        btnContactUs = (Button) findViewById(R.id.btn_contact_us);
        btnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailTo = getResources().getString(R.string.contact_us_email_to);
                String emailSubject = getResources().getString(R.string.contact_us_email_subject);
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailTo, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "No email client installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnAbout = (Button) findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            }
        });

        // Runs on every creation of the menu, not only on first launch.
        startService(new Intent(getApplicationContext(), AttemptResendService.class));
        // Nothing else sends these before the next boot: the hourly resend alarm and the periodic
        // position updates.
        sendBroadcast(new Intent(getApplicationContext(), AttemptResendBroadcastReceiver.class).setAction(AttemptResendBroadcastReceiver.ACTION_ATTEMPT_RESEND));
        sendBroadcast(new Intent(getApplicationContext(), LocationUpdateReceiver.class).setAction(LocationUpdateReceiver.ACTION_UPDATE_LOCATION));

        // Tags crash reports with the device id; any failure is only logged, so onCreate still
        // reaches the link buttons below.
        try {
            Crashlytics.setString("deviceId", Util.getDeviceId(getApplicationContext()));
        } catch (Exception ex) {
            Log.e(Util.getTag(), ex.getMessage());
        }

        // Runs last, after every fixed button has been set up.
        new LinkButtonHelper(this).loadLinkButtons();
    }

    /**
     * Succeeds only when a user is signed in, the type master code encodes, and the response is
     * XML that yields at least one movement. The intent field carries the prepared detail screen
     * from doInBackground to onPostExecute.
     */
    private class GetCurrentMovementTask extends AsyncTask<Void, Void, Boolean> {
        Intent intent;
        @Override
        protected void onPreExecute() {
            // Indeterminate and shown on the UI thread before the request starts; onPostExecute
            // dismisses it on both outcomes.
            pd = ProgressDialog.show(DriverMenuActivity.this, "", "Getting current movement details", true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (RowUsers.getCurrentUser() != null) {
                // The URL takes the user's type master code, URL-encoded, as in "/drivers/" + code +
                // "/current".
                String url;
                try {
                    // For example, a code of "AB 12" becomes "/drivers/AB+12/current", because
                    // URLEncoder encodes a space as a plus sign.
                    url = "/drivers/" + URLEncoder.encode(RowUsers.getCurrentUser().getTypeMasterCode(), "UTF-8") + "/current";
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
                String response = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, url, null);
                // Only a non-empty body beginning with "<?xml" is parsed; any other response, such
                // as an empty string or a non-XML page, falls through to false.
                if (!Util.isEmptyString(response) && response.startsWith("<?xml")) {
                    MovementParser parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
                    List<RowMovement> moves = parser.parseDataSet(response);
                    if (!moves.isEmpty()) {
                        intent = new Intent(getApplicationContext(), MoveDetailsActivity.class);
                        // Only the first parsed movement is used, and adding stops is turned off
                        // on the detail screen. putExtra accepts a RowMovement here only because
                        // it is Serializable or Parcelable.
                        intent.putExtra("data", moves.get(0));
                        intent.putExtra("addStopEnabled", false);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before branching, so the dialog closes whether or not the detail screen
            // opens.
            pd.dismiss();
            if (success) {
                startActivity(intent);
            }
            else {
                // Every false path (no current user, an encoding failure, an empty or non-XML
                // response, or no movements) ends in this one toast.
                Toast.makeText(DriverMenuActivity.this, "Could not get current movement details.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class WaitForLogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Poll until the sign-out has taken effect
            while (Util.isSignedIn(getApplicationContext())) {
                // Checks every 250 ms; an interruption is swallowed and polling continues.
                try { Thread.sleep(250); } catch (InterruptedException e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once polling ends; this activity is not finished here, so it
            // stays in the back stack.
            startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
        }
    }
}
