/*
 * Runs the dispatch screen for one brokered movement. It shows the movement's next uncleared stop,
 * or else its destination stop, with carrier and trailer pickers, and its options menu can clear a
 * stop or the whole movement, cancel, split, unsplit, and assign or clear the carrier and trailer.
 * Each server action shows a ProgressDialog, sends a TmsHttpRequest on a worker thread, and posts
 * UI updates, toasts and dialog dismissal back through the shared static handler. Child screens
 * answer through onActivityResult, keyed by the request-code constants. When the hasEDILogistics
 * flag is set, carrier changes go on to sendTenderInfo, and the screen returns a "result" flag
 * saying whether the movement changed.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.edi.EdiLogisticsTenderInfo;
import com.tms.android.edi.OutboundLoadTenderActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowDispatchControl;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BrokerageDispatchActivity extends LmeActivity {

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult. Each
     * value must stay distinct, or one child's result would be handled as another's.
     */
    public static final int CARRIER_REQUEST_CODE = 0;
    public static final int SERVICE_FAILURE_REQUEST_CODE = 1;
    public static final int SERVICE_FAILURE_CANCEL_MOVEMENT_REQUEST_CODE = 2;
    public static final int TRAILER_REQUEST_CODE = 3;
    public static final int SPLIT_REQUEST_CODE = 4;
    public static final int SPLIT_STOP_SELECTION_CODE = 5;
    public static final int EDI_REQUEST = 6;

    /**
     * The movement read from the launching intent's "move" extra. Server calls use its id, and
     * after a successful call its local "status" and "override_payee_id" values are rewritten to
     * match.
     */
    RowMovement move;
    /**
     * The stop that the screen displays and that clearStop targets, chosen in onCreate as the next
     * uncleared stop or, failing that, the destination stop.
     */
    RowStop stop;
    /**
     * Set on a worker thread by getCustomerForStop once an order matching the stop's order_id is
     * found. Until then it is null, and isOrderOnHold and isServiceFailure both treat null as "no
     * order".
     */
    RowOrders order;
    DataFormatter formatter;
    /**
     * Loaded by getDispatchControlSettings. While it is null, onOptionsItemSelected refuses every
     * menu action.
     */
    TableRow dispatchControl;
    /**
     * Set from the background customer lookup. When its service_failures value is non-empty, its
     * service-failure option and grace period replace the dispatch-control ones in
     * isServiceFailure.
     */
    RowCustomer customer;
    /**
     * Delay code and comments returned by ServiceFailureActivity and sent with the next clearStop
     * request. They keep their values after that request.
     */
    String delayCode;
    String delayComments;
    /**
     * status is the editable stop-status spinner. moveStatus only displays the movement status and
     * is disabled in onCreate.
     */
    Spinner status;
    Spinner moveStatus;
    Resources res;
    EditText type;
    EditText editMovementId;
    int disabledTextColor;
    /**
     * Static, so every instance of this activity shares one handler, created on the first onCreate
     * and therefore bound to the UI thread's looper. Worker threads post all view changes through
     * it.
     */
    private static Handler handler;
    /**
     * Filled by the reason prompt and consumed exactly once. cancelMovement,
     * clearCarrierAssignment and assignCarrier each read it and reset it to "" before sending.
     */
    String unassignmentReason = "";
    DateTimeEdit editActualArrival;
    DateTimeEdit editActualDeparture;

    /**
     * Set when code, not the user, changes the stop status, so the spinner listener stops offering
     * to fill in the actual times.
     */
    boolean isCompletedClearing = false;
    /**
     * Returned to the caller as the "result" extra by onBackPressed and finishOk.
     */
    boolean isMovementChanged = false;
    /**
     * Written by TrailerPromptRunnable.setValue and sent by cancelMovement as the
     * leaveTrailerAssigned parameter.
     */
    boolean leaveTrailerAssigned = false;

    /**
     * One shared progress dialog. Each action replaces it, and dismissPDRunnable dismisses
     * whichever dialog the field holds when that runnable runs.
     */
    ProgressDialog pd;

    //Movement info
    EditText editLocationId;
    EditText editLocationName;
    EditText editLocationAddress;
    EditText editLocationCsz;
    ThumbEdit editCarrierId;
    ThumbEdit editTrailerId;
    EditText editScheduledArrivalEarly;
    EditText editScheduledArrivalLate;

    Intent i;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brokerage_dispatch);

        // Created only while the static field is still null, so later instances reuse the first
        // handler.
        if (handler == null) {
            handler = new Handler();
        }
        i = getIntent();
        // The caller must supply the movement under the "move" extra. The lines after this one
        // call its methods.
        move = (RowMovement) i.getSerializableExtra("move");
        res = getResources();
        formatter = new DataFormatter();
        res = getResources();
        disabledTextColor = res.getColor(R.color.disabled_text);

        editMovementId = (EditText) findViewById(R.id.movementId);
        moveStatus = (Spinner) findViewById(R.id.movementStatus);
        moveStatus.setEnabled(false);

        editLocationId = (EditText) findViewById(R.id.locationId);
        editLocationName = (EditText) findViewById(R.id.locationName);
        editLocationAddress = (EditText) findViewById(R.id.locationAddress);
        editLocationCsz = (EditText) findViewById(R.id.locationCsz);
        editCarrierId = (ThumbEdit) findViewById(R.id.carrierId);
        editCarrierId.setThumbKind("CARRIER_DISPATCH");
        editCarrierId.setTitle("Carriers");
        // The picker launches the ThumbEdit's own intent. The chosen id comes back under
        // CARRIER_REQUEST_CODE and is written into this field, but it is not sent until the user
        // picks Update Carrier.
        editCarrierId.setButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivityForResult(editCarrierId.getIntent(), CARRIER_REQUEST_CODE);
            }
        });
        editTrailerId = (ThumbEdit) findViewById(R.id.trailerId);
        editTrailerId.setThumbKind("TRAILER");
        editTrailerId.setTitle("Trailers");

        // The chosen trailer comes back under TRAILER_REQUEST_CODE and is only sent by the Update
        // Trailer action.
        editTrailerId.setButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(editTrailerId.getIntent(), TRAILER_REQUEST_CODE);
            }
        });

        editScheduledArrivalEarly = (EditText) findViewById(R.id.scheduledArrivalEarly);
        editScheduledArrivalLate = (EditText) findViewById(R.id.scheduledArrivalLate);
        editActualArrival = (DateTimeEdit) findViewById(R.id.actualArrival);
        editActualDeparture = (DateTimeEdit) findViewById(R.id.actualDeparture);
        status = (Spinner) findViewById(R.id.status);
        // The stop status cannot be changed while no carrier is on the movement. assignCarrier
        // enables the spinner and clearCarrierFields disables it again.
        if (move.getCarrier() == null) setStatusEnabled(false);
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String tmp = parent.getSelectedItem().toString();
                // The prompt appears only when "Cleared" is picked on a movement whose status is
                // not "D" and before any programmatic status change has set isCompletedClearing.
                // updateStatusToCleared sets that flag before moving the spinner, so its own
                // selection does not raise the prompt.
                if ("Cleared".equals(tmp) && (!(isCompletedClearing || "D".equals(move.getString("status"))))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BrokerageDispatchActivity.this);
                    builder.setMessage("Would you like to set the actual arrival and departure times to now?")
                            .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
                            .show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        type = (EditText) findViewById(R.id.type);

        if (move != null) {
            editMovementId.setText(move.getString("id"));
            moveStatus.setSelection(move.getStatusIndex(getResources()));
            editCarrierId.setText(move.getString("override_payee_id"));

            if (move.getTrailer1() != null) {
                editTrailerId.setText(move.getTrailer1().getId());
            }
            // The displayed stop falls back to the destination stop when every stop is already
            // cleared. The stop fields stay blank only if both lookups return null.
            stop = move.getNextUnclearedStop();
            if (stop == null) stop = move.getDestinationStop();
            if (stop != null) {
                editLocationId.setText(stop.getString("location_id"));
                editLocationName.setText(stop.getString("location_name"));
                editLocationAddress.setText(stop.getAddr1());
                editLocationCsz.setText(stop.getCityStateZip());
                editScheduledArrivalEarly.setText(stop.getDateTimeAsString("sched_arrive_early"));
                editScheduledArrivalLate.setText(stop.getDateTimeAsString("sched_arrive_late"));
                editActualArrival.setDate(stop.getDate("actual_arrival"));
                editActualDeparture.setDate(stop.getDate("actual_departure"));
                // The spinner is positioned by matching the stop's __statusDescr text against the
                // stop_status_no_null array. When no entry matches, indexOf yields -1.
                List<String> statusArray = Arrays.asList(res.getStringArray(R.array.stop_status_no_null));
                int i = statusArray.indexOf(stop.getString("__statusDescr"));
                status.setSelection(i);
                // A stop already in status "D" can no longer take focus in the status spinner.
                if ("D".equals(stop.getString("status"))) status.setFocusable(false);
                type.setText(stop.getString("__typeDescr"));
            }
        }

        // Once the whole movement is "D", the actual arrival and departure fields are locked and
        // greyed out.
        if ("D".equals(move.getString("status"))) enableDates(false);

        // Dispatch control is read immediately, while the order and customer load on a worker
        // thread. The first menu action can therefore run before the hold and customer-override
        // checks have data.
        getDispatchControlSettings();
        getCustomerForStop();
    }


    /**
     * On Yes, only an empty arrival or departure field gets the current time. A time the user
     * already entered is kept. No leaves both fields as they are.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes button clicked
                    if (Util.isEmptyString(editActualArrival.getText())) editActualArrival.setDate(new Date());
                    if (Util.isEmptyString(editActualDeparture.getText())) editActualDeparture.setDate(new Date());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // No button clicked
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Visibility below is decided from the movement in the launching intent's extra, not from
        // the move field. Later invalidateOptionsMenu calls rebuild the menu through this method.
        RowMovement move = (RowMovement) getIntent().getSerializableExtra("move");
        String status = move.getString("status");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.brokerage_dispatch, menu);
        // Items in the release-6 menu group are hidden when the service version is below 6.
        if (ContextWrapper.SERVICE_VERSION < 6) {
            menu.setGroupVisible(R.id.menuGroup_brokerage_dispatch_release6, false);
        }
        for (int i = 0; i < menu.size(); ++i) {
            switch (menu.getItem(i).getItemId()) {
                // Clear Stop has no break and uses the Clear Movement rule. Both are hidden when
                // the movement status is "D" or no carrier id is set.
                case R.id.menuClearStop:

                case R.id.menuClearMovement:
                    if ("D".equals(status) || Util.isEmptyString(move.getString("override_payee_id"))) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                case R.id.menuCancelMovement:
                    if (Util.isEmptyString(move.getString("override_payee_id"))) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                // Unsplit is offered only when the destination stop's stop_type is "SD".
                case R.id.menuUnsplitMovement:
                    if (!"SD".equals(move.getDestinationStop().getString("stop_type"))) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                // Clear Carrier needs an assigned carrier and a movement status of "A" or "C". For
                // example, status "D" with carrier "C1" hides it.
                case R.id.menuClearCarrierAssignment:
                    if (Util.isEmptyString(move.getString("override_payee_id")) ||
                            (!("A".equals(status) || "C".equals(status)))) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                // Update Carrier and both trailer actions need status "A". Clear Trailer also
                // needs a trailer already on the movement.
                case R.id.menuUpdateCarrier:
                    if (!"A".equals(status)) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                case R.id.menuClearTrailer:
                    if (move.getTrailer1() == null || (!"A".equals(status))) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                case R.id.menuUpdateTrailer:
                    if (!"A".equals(status)) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action depends on the dispatch control settings, so none runs without them.
        // Returning true consumes the menu event either way.
        if (dispatchControl == null) {
            showMessageToast("Unable to retrieve dispatch control settings. Please reload this screen to try again.");
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menuClearStop:
                verifyAndDispatch();
                break;
            case R.id.menuCancelMovement:
                checkAndCancelMovement();
                break;
            case R.id.menuSplitMovement:
                splitMovement();
                break;
            case R.id.menuUnsplitMovement:
                unsplitMovement();
                break;
            case R.id.menuClearCarrierAssignment:
                checkAndClearCarrierAssignment();
                break;
            case R.id.menuUpdateCarrier:
                checkAndUpdateCarrierAssignment();
                break;
            case R.id.menuClearTrailer:
                clearTrailer();
                break;
            case R.id.menuUpdateTrailer:
                assignCompanyTrailer();
                break;
            case R.id.menuClearMovement:
                verifyAndClearMovement();
                break;
        }
        return true;
    }

    private void getDispatchControlSettings() {
        // getInstance can return null. That leaves dispatchControl null and blocks the menu
        // actions.
        dispatchControl = RowDispatchControl.getInstance();
        if (dispatchControl == null) {
            Toast.makeText(this, "Unable to get dispatch control settings.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in a fixed order: order hold, focus release on the date fields, arrival not after
     * departure, carrier present, then service failure. A late arrival first opens
     * ServiceFailureActivity for the stop, and its OK result stores the delay code and comments
     * and calls dispatchMovement from onActivityResult.
     */
    private void verifyAndDispatch() {
        if (isOrderOnHold()) {
            showMessageToast("This order is on hold due to " + order.getString("hold_reason"));
            return;
        }
        if (editActualArrival.getEditText().hasFocus()) editActualArrival.getEditText().clearFocus();
        if (editActualDeparture.getEditText().hasFocus()) editActualDeparture.getEditText().clearFocus();
        if (!isArrivalBeforeDeparture()) {
            showMessageToast("Actual arrival must be before actual departure.");
        } else if (Util.isEmptyString(editCarrierId.getText())) {
            showMessageToast("Carrier ID is required to dispatch this movement.");
        } else if (isServiceFailure()) {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), ServiceFailureActivity.class);
            i.putExtra("stopId", stop.getString("id"));
            startActivityForResult(i, SERVICE_FAILURE_REQUEST_CODE);
        } else {
            dispatchMovement();
        }
    }

    private boolean isOrderOnHold() {
        // True only when dispatch control has prevent_dsp_hold set and the loaded order has
        // on_hold set. It stays false while the order has not been loaded.
        return dispatchControl != null && order != null &&
                dispatchControl.getBoolean("prevent_dsp_hold") && order.getBoolean("on_hold");
    }

    /**
     * Goes through the same hold and carrier checks as clearing a stop, then asks for
     * confirmation, because the clear applies to every stop.
     */
    private void verifyAndClearMovement() {
        if (isOrderOnHold()) {
            showMessageToast("This order is on hold due to " + order.getString("hold_reason"));
            return;
        }
        if (Util.isEmptyString(editCarrierId.getText())) {
            showMessageToast("Carrier ID is required to dispatch this movement.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BrokerageDispatchActivity.this);
            builder.setMessage("This will clear the entire movement (all stops) with the current date and time. Are you sure you want to continue?")
                    .setPositiveButton("Yes", clearMovementListener).setNegativeButton("No", clearMovementListener)
                    .show();
        }
    }

    DialogInterface.OnClickListener clearMovementListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts. No simply closes the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    clearMovement();
                    break;
            }
        }
    };

    /**
     * Posts to /carrierDispatch/deliver/{movementId} with no parameters. Success needs a non-empty
     * body and a code below 400. Main-thread posts then run in the order queued: the status change
     * to "D", both actual times set to now, then closing through onBackPressed so the caller gets
     * the changed flag. The finally block always queues the progress dialog's dismissal.
     */
    private void clearMovement() {
        pd = ProgressDialog.show(this, "", "Clearing the current movement...");
        Thread t = new Thread() {

            public void run() {
                // Gives this worker thread its own Looper, which some Android calls require on the
                // calling thread. loop() is never called, so nothing queued to that Looper runs,
                // and all UI work goes through handler.
                Looper.prepare();
                try {
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/carrierDispatch/deliver/" + move.getString("id"), null);
                    // A failure with a body shows the server's text after the fixed prefix. An
                    // empty body gets the generic message.
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        updateStatusToCleared();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                editActualArrival.setDate(new Date());
                                editActualDeparture.setDate(new Date());
                            }

                        });
                        showMessageToast("Movement successfully cleared.");
                        isMovementChanged = true;
                        handler.post(new FinishedActivityRunnable());
                    } else if (!request.isBodyEmpty()) {
                        showMessageToast("Unable to clear movement. " + request.body());
                    } else {
                        showMessageToast("Unable to clear movement for unknown reason.");
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to clear movement due to " + e.getMessage());
                    showMessageToast("Unable to clear movement.");
                } finally {
                    handler.post(dismissPDRunnable);
                }
            }

        };
        t.start();
    }

    /**
     * Posts to /carrierDispatch/clearStop/{stopId} with both actual times converted by
     * dateXmlConvert, plus any delay code and comments. Only a 406 with a body shows the server's
     * message. Every other failure gets the generic text.
     */
    private void dispatchMovement() {
        pd = ProgressDialog.show(this, "", "Clearing the current stop...", true);
        Thread t = new Thread() {

            public void run() {
                Looper.prepare();
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("departureDate", DataFormatter.dateXmlConvert(editActualDeparture.getDate()));
                    params.put("arrivalDate", DataFormatter.dateXmlConvert(editActualArrival.getDate()));
                    if (!Util.isEmptyString(delayCode)) params.put("delayCode", delayCode);
                    if (!Util.isEmptyString(delayComments)) {
                        // Sent encoded; the comments kept for a later attempt stay as entered.
                        params.put("delayComments", URLEncoder.encode(delayComments, "UTF-8").replace("+", "%20"));
                    }
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/carrierDispatch/clearStop/" + stop.getString("id"), params, null);
                    // On success the stop is marked cleared locally and the activity closes
                    // through FinishedActivityRunnable, returning the changed flag.
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        updateStatusToCleared();
                        showMessageToast("Stop successfully cleared.");
                        isMovementChanged = true;
                        handler.post(new FinishedActivityRunnable());
                    } else if (!request.isBodyEmpty() && request.code() == 406) {
                        showMessageToast("Unable to clear stop. " + request.body());
                    } else {
                        showMessageToast("Unable to clear stop for unknown reason.");
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to clear stop due to " + e.getMessage());
                    showMessageToast("Unable to clear stop.");
                } finally {
                    handler.post(dismissPDRunnable);
                }
            }

        };
        t.start();
    }

    /**
     * Collects free text and hands it to postrun on the UI thread. Ok stores the text, which may
     * be empty, with setValue before running postrun. Cancel only closes the dialog, so the action
     * that asked for the reason never runs.
     */
    private void promptForUnassignmentReason(final PromptRunnable postrun) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("");
        alert.setMessage("Reason for unassignment?");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                dialog.dismiss();
                postrun.setValue(value);
                postrun.run();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Safe to call from worker threads because the toast is posted to the UI handler. The 500 ms
     * delay and the application context let it still appear after the activity has finished.
     */
    private void showMessageToast(final String msg) {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }

        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled picker or child screen leaves every field as it
        // was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CARRIER_REQUEST_CODE:
                    editCarrierId.setText(data.getStringExtra("result"));
                    break;
                case SERVICE_FAILURE_REQUEST_CODE:
                    delayCode = data.getStringExtra("code");
                    delayComments = data.getStringExtra("comments");
                    dispatchMovement();
                    break;
                case TRAILER_REQUEST_CODE:
                    editTrailerId.setText(data.getStringExtra("result"));
                    break;
                // After a split, the screen passes result=true and any "msg" from the split screen
                // up to its own caller, then closes.
                case SPLIT_REQUEST_CODE:
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", true);
                    if (data.hasExtra("msg")) returnIntent.putExtra("msg", data.getStringExtra("msg"));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
                // The stop picked in SplitStopSelectionActivity becomes splitBeforeStop for
                // CreateSplitStopActivity. That screen answers under SPLIT_REQUEST_CODE.
                case SPLIT_STOP_SELECTION_CODE:
                    RowStop stop =
                            (RowStop) data.getSerializableExtra("stop");
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), CreateSplitStopActivity.class);
                    i.putExtra("splitBeforeStop", stop);
                    i.putExtra("move", move);
                    startActivityForResult(i, SPLIT_REQUEST_CODE);
                    break;
                // The outbound tender screen finished OK, so this screen closes with an empty
                // message.
                case EDI_REQUEST:
                    finishOk("");
                    break;
            }

        }
    }

    public boolean isArrivalBeforeDeparture() {
        // True when either date is missing or departure is not earlier than arrival. For example,
        // arrival 10:00 and departure 10:00 compare as 0 and pass, while departure 09:59 fails.
        return editActualDeparture.getDate() == null || editActualArrival.getDate() == null
                || editActualDeparture.getDate().compareTo(editActualArrival.getDate()) >= 0;
    }

    public void checkAndCancelMovement() {
        // An "A" movement with no carrier cannot be cancelled. Otherwise the chain is: reason
        // prompt, only if dispatch control has unassign_reason set, then the trailer prompt, then
        // cancelMovement.
        if ("A".equals(move.getString("status")) &&
                Util.isEmptyString(move.getString("override_payee_id"))) {
            showMessageToast("Cannot cancel an available movement.");
        } else if (dispatchControl != null && dispatchControl.getBoolean("unassign_reason")) {
            promptForUnassignmentReason(new PromptRunnable() {
                @Override
                public void run() {
                    unassignmentReason = getValue();
                    promptForLeavingTrailerAssigned(new TrailerPromptRunnable());
                }
            });
        } else {
            promptForLeavingTrailerAssigned(new TrailerPromptRunnable());
        }
    }

    // Holds the text entered in a prompt for use when the runnable is run.
    abstract class PromptRunnable implements Runnable {
        /**
         * Stays null until the prompt's Ok button calls setValue.
         */
        private String v;

        void setValue(String inV) {
            this.v = inV;
        }

        String getValue() {
            return this.v;
        }
    }

    // Stores the leave-trailer-assigned choice and cancels the movement when run.
    class TrailerPromptRunnable implements Runnable {
        private boolean v;

        void setValue(boolean inV) {
            this.v = inV;
            // Also writes the activity's leaveTrailerAssigned field, which is what cancelMovement
            // actually sends. run() never reads the runnable's own copy.
            leaveTrailerAssigned = inV;
        }

        boolean getValue() {
            return this.v;
        }

        @Override
        public void run() {
            cancelMovement();
        }
    }

    private void promptForLeavingTrailerAssigned(final TrailerPromptRunnable trailerPromptRunnable) {

        // The question is asked only when the movement has a trailer. Without one, cancelMovement
        // runs at once and leaveTrailerAssigned keeps the value it last had, false unless an
        // earlier prompt set it.
        if (move.getTrailer1() != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("");
            alert.setMessage("Leave trailer assigned to this movement?");

            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    trailerPromptRunnable.setValue(true);
                    trailerPromptRunnable.run();
                }
            });

            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    trailerPromptRunnable.setValue(false);
                    trailerPromptRunnable.run();
                }
            });

            alert.show();
        } else {
            cancelMovement();
        }
    }

    /**
     * Cancels the carrier's movement on the server.
     */
    private void cancelMovement() {
        // The carrier id is captured before the request so the EDI cancel tender can still name it
        // after updateStatusToAvailable empties the carrier field.
        final String oldCarrierId = move.getString("override_payee_id");
        pd = ProgressDialog.show(this, "", "Canceling movement...", true);
        try {
            Thread t = new Thread() {

                public void run() {
                    Looper.prepare();
                    try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("leaveTrailerAssigned", leaveTrailerAssigned ? "true" : "false");
                    // The reason is read and reset at once, so a later request cannot resend it.
                    // If encoding throws, the empty catch leaves the raw text to be sent.
                    String reason = unassignmentReason;
                    unassignmentReason = "";
                    if (!Util.isEmptyString(reason)) {
                        try {
                            reason = URLEncoder.encode(reason, "UTF-8").replace("+", "%20");
                        } catch (Exception ex) {
                        }
                        params.put("reason", reason);
                    }
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/carrierDispatch/cancel/" + move.getString("id"), params, null);
                    // On success the movement is set back to "A" locally. With EDI logistics,
                    // sendTenderInfo is posted so it starts from the UI thread, where it shows its
                    // own progress dialog.
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        updateStatusToAvailable();
                        showMessageToast("Movement successfully canceled.");
                        ActivityCompat.invalidateOptionsMenu(BrokerageDispatchActivity.this);
                        // With EDI logistics, a cancel tender goes to the carrier the movement
                        // had when the cancel started.
                        if (ContextWrapper.META.getBoolean("hasEDILogistics")) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    sendTenderInfo(EdiLogisticsTenderInfo.PURPOSE_CANCEL, oldCarrierId);
                                }

                            });
                        }
                    } else if (!request.isBodyEmpty() && request.code() == 406) {
                        showMessageToast("Unable to cancel movement. " + request.body());
                    } else {
                        showMessageToast("Unable to cancel movement for unknown reason.");
                    }
                    } catch (Exception e) {
                        Log.e(Util.getTag(getApplicationContext()), "Unable to cancel movement due to " + e.getMessage());
                        showMessageToast("Unable to cancel movement.");
                    }
                }

            };
            t.start();
        } catch (Exception ex) {
            Log.e(Util.getTag(getApplicationContext()), "Unable to cancel movement. " + ex.getMessage());
            showMessageToast("Unable to cancel movement.");
        } finally {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    pd.dismiss();
                }

            });
        }
    }

    private void checkAndClearCarrierAssignment() {
        if (Util.isEmptyString(move.getString("override_payee_id"))) {
            showMessageToast("No carrier ID was previously assigned to this movement.");
        }
        // Whether a reason is required comes from the unassign_reason dispatch-control setting.
        // Without it, the clear runs immediately.
        if (dispatchControl != null && dispatchControl.getBoolean("unassign_reason")) {
            promptForUnassignmentReason(new PromptRunnable() {
                @Override
                public void run() {
                    unassignmentReason = getValue();
                    clearCarrierAssignment();
                }
            });
        } else {
            clearCarrierAssignment();
        }
    }

    private void clearCarrierAssignment() {
        // The old carrier id is kept for the EDI cancel tender because clearCarrierFields removes
        // it from the movement.
        final String oldCarrierId = move.getString("override_payee_id");
        pd = ProgressDialog.show(this, "", "Clearing previous carrier assignment...", true);
        Thread t = new Thread() {

            public void run() {
                Looper.prepare();
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    String reason = unassignmentReason;
                    unassignmentReason = "";
                    if (!Util.isEmptyString(reason)) {
                        try {
                            reason = URLEncoder.encode(reason, "UTF-8").replace("+", "%20");
                        } catch (Exception ex) {
                        }
                        params.put("reason", reason);
                    }
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/carrierDispatch/clearCarrier/" + move.getString("id"), params, null);
                    // On success the carrier is removed locally on the UI thread, the menu is
                    // rebuilt and, with EDI logistics, a cancel tender is started for the old
                    // carrier. Any failure shows the fixed text followed directly by the server
                    // body, if there is one.
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        showMessageToast("Carrier successfully cleared from movement.");
                        clearCarrierFields();
                        ActivityCompat.invalidateOptionsMenu(BrokerageDispatchActivity.this);
                        if (ContextWrapper.META.getBoolean("hasEDILogistics")) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    pd.dismiss();
                                    sendTenderInfo(EdiLogisticsTenderInfo.PURPOSE_CANCEL, oldCarrierId);
                                }

                            });
                        }
                    } else {
                        showMessageToast("Unable to clear carrier from movement." +
                                (request.isBodyEmpty() ? "" : request.body()));
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to clear carrier due to; " + e.getMessage());
                    showMessageToast("Unable to clear carrier from movement.");
                } finally {
                    handler.post(dismissPDRunnable);
                }
            }

        };
        t.start();
    }

    private void checkAndUpdateCarrierAssignment() {
        // Three outcomes. With the field empty, nothing happens. When the field holds the assigned
        // carrier, nothing changes. When a different carrier replaces an assigned one and
        // unassign_reason is set, a reason is asked for first. For example, assigned C1 and field
        // C2 prompts, while assigned empty and field C2 assigns at once.
        if (Util.isEmptyString(editCarrierId.getText())) {
            showMessageToast("You must select a carrier to assign.");
        } else if (
                !Util.isEmptyString(move.getString("override_payee_id")) &&
                        move.getString("override_payee_id").equals(editCarrierId.getText())) {
            showMessageToast("Carrier assignment was not changed.");
        } else if (
                !Util.isEmptyString(move.getString("override_payee_id")) &&
                        !move.getString("override_payee_id").equals(editCarrierId.getText()) &&
                        dispatchControl != null && dispatchControl.getBoolean("unassign_reason")) {
            promptForUnassignmentReason(new PromptRunnable() {
                @Override
                public void run() {
                    unassignmentReason = getValue();
                    assignCarrier();
                }
            });
        } else {
            assignCarrier();
        }
    }


    /**
     * Runs on the UI thread. It drops the movement's "carrier" child row and override_payee_id,
     * empties the field and locks the stop-status spinner again.
     */
    private void clearCarrierFields() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                move.getChildRows().remove("carrier");
                move.remove("override_payee_id");
                editCarrierId.setText("");
                unassignmentReason = "";
                isMovementChanged = true;
                setStatusEnabled(false);
            }

        });
    }

    /**
     * Only the field and the changed flag are updated. The movement's own trailer row is left as
     * it was.
     */
    private void clearTrailerFields() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                editTrailerId.setText("");
                isMovementChanged = true;
            }

        });
    }

    /**
     * Sets isCompletedClearing before moving the spinner to index 1, so the spinner listener does
     * not offer to fill in the times. The date fields are then locked.
     */
    private void updateStatusToCleared() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                move.put("status", "D");
                isCompletedClearing = true;
                status.setSelection(1);
                isMovementChanged = true;
                enableDates(false);
            }

        });
    }

    /**
     * Disabled fields use the theme's disabled_text color. Enabled ones use black.
     */
    private void enableDates(boolean enabled) {
        editActualArrival.setEnabled(enabled);
        editActualDeparture.setEnabled(enabled);
        if (enabled) {
            editActualArrival.getEditText().setTextColor(Color.BLACK);
            editActualDeparture.getEditText().setTextColor(Color.BLACK);
        } else {
            editActualArrival.getEditText().setTextColor(disabledTextColor);
            editActualDeparture.getEditText().setTextColor(disabledTextColor);
        }
    }

    /**
     * Puts the movement back to "A", moves the spinner to index 0, empties both actual times and
     * the carrier field, and unlocks the dates so the movement can be dispatched again.
     */
    private void updateStatusToAvailable() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                move.put("status", "A");
                isCompletedClearing = true;
                status.setSelection(0);
                isMovementChanged = true;
                editActualArrival.setDate(null);
                editActualDeparture.setDate(null);
                editCarrierId.setText("");
                enableDates(true);
                ActivityCompat.invalidateOptionsMenu(BrokerageDispatchActivity.this);
            }

        });

    }

    /**
     * Sends the carrier id currently in the field to /carrierDispatch/assign/{movementId}, with
     * any pending unassignment reason. The previous carrier id is captured first so an EDI cancel
     * tender can go to it after the movement's id has been overwritten.
     */
    private void assignCarrier() {
        pd = ProgressDialog.show(this, "", "Updating carrier assignment...", true);
        final String oldCarrierId = move.getString("override_payee_id");
        Thread t = new Thread() {

            public void run() {
                Looper.prepare();
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("carrierId", editCarrierId.getText());
                    String reason = unassignmentReason;
                    unassignmentReason = "";
                    if (!Util.isEmptyString(reason)) {
                        try {
                            reason = URLEncoder.encode(reason, "UTF-8").replace("+", "%20");
                        } catch (Exception ex) {
                        }
                        params.put("reason", reason);
                    }
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/carrierDispatch/assign/" + move.getString("id"), params, null);
                    // On success the new id is stored on the movement and the status spinner is
                    // unlocked. With EDI logistics, the old carrier's cancel tender is sent on
                    // this worker thread before the new carrier's original tender is posted to the
                    // UI thread, so the cancel goes out first.
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                pd.dismiss();
                            }

                        });
                        move.put("override_payee_id", editCarrierId.getText());
                        handler.post(new Runnable() {

                            public void run() {
                                setStatusEnabled(true);
                            }

                        });
                        showMessageToast("Carrier successfully assigned to movement.");
                        isMovementChanged = true;
                        ActivityCompat.invalidateOptionsMenu(BrokerageDispatchActivity.this);
                        if (ContextWrapper.META.getBoolean("hasEDILogistics")) {
                            if (!Util.isEmptyString(oldCarrierId)) {
                                sendCancelTender(oldCarrierId);
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    sendTenderInfo(EdiLogisticsTenderInfo.PURPOSE_ORIGINAL, editCarrierId.getText());
                                }

                            });
                        }
                    } else if (!request.isBodyEmpty() && request.code() == 406) {
                        String message = request.body();
                        showMessageToast(message);
                    } else {
                        showMessageToast("Unable to assign carrier for unknown reason.");
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to assign carrier due to: " + e.getMessage());
                    showMessageToast("Unable to assign carrier.");
                } finally {
                    handler.post(dismissPDRunnable);
                }
            }

            // Runs on the assign worker thread. Only dialog changes are posted to the UI. Nothing
            // is sent unless tender info comes back without an error and marked for auto-send. The
            // server's reply body is then shown as a toast.
            private void sendCancelTender(final String oldCarrierId) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        pd = ProgressDialog.show(BrokerageDispatchActivity.this, "", "Getting previous carrier tender information...");
                    }

                });
                final EdiLogisticsTenderInfo info = EdiLogisticsTenderInfo.getNextTenderInfo(getApplicationContext(),
                        move, oldCarrierId);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        pd.dismiss();
                    }

                });
                if (info != null && Util.isEmptyString(info.getError()) && info.isAutoSendTender()) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            pd = ProgressDialog.show(BrokerageDispatchActivity.this, "", "Sending cancel tender...");
                        }

                    });
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/carrierDispatch/logisticsTender/sendCancelTender/" +
                                    info.getAutoSendQueryString(move, EdiLogisticsTenderInfo.PURPOSE_CANCEL, true),
                            null);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            pd.dismiss();
                        }

                    });

                    String message = request.body();
                    showMessageToast(message);
                }
            }

        };
        t.start();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", isMovementChanged);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * Decides whether clearing this stop needs a delay reason. The defaults are option "N" with a
     * 0-minute grace period. Dispatch-control values replace them, and a customer with a non-empty
     * service_failures value replaces both again.
     */
    public boolean isServiceFailure() {
        boolean isFailure = false;

        String serviceFailureOption = "N";
        int gracePeriod = 0;
        String stopType = stop.getString("stop_type");
        if (dispatchControl != null) {
            serviceFailureOption = dispatchControl.getString("service_failures");
            gracePeriod = dispatchControl.getInt("grace_period");
        }
        if (customer != null && !Util.isEmptyString(customer.getString("service_failures"))) {
            serviceFailureOption = customer.getString("service_failures");
            gracePeriod = customer.getInt("grace_period");
        }

        // Stop types and option/stop combinations exempt from the service failure check
        if ("N".equals(serviceFailureOption)
                || "SP".equals(stopType)
                || "SD".equals(stopType)
                || "R".equals(stopType)
                || stopType.startsWith("V")
                || ("A".equals(serviceFailureOption)
                && (order != null && stop.getString("id").equals(order.getString("shipper_stop_id"))))
                || ("P".equals(serviceFailureOption)
                && ("SO".equals(stopType) || "AD".equals(stopType)))
                || ("D".equals(serviceFailureOption)
                && ("PU".equals(stopType) || "AP".equals(stopType)))) {
        } else {
            // The deadline is the late scheduled arrival, or the early one if late is blank, plus
            // the grace minutes. The actual arrival, or the departure when arrival is empty, must
            // be strictly later to count. For example, late 14:00 with grace 30 gives 14:30, so
            // 14:31 is a failure and 14:30 is not.
            Date scheduledArrival;

            if (!Util.isEmptyString(editScheduledArrivalLate.getText().toString())) {
                scheduledArrival = formatter.dateFromDateTimeString(editScheduledArrivalLate.getText().toString());
            } else {
                scheduledArrival = formatter.dateFromDateTimeString(editScheduledArrivalEarly.getText().toString());
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(scheduledArrival);
            cal.add(Calendar.MINUTE, gracePeriod);
            Date scheduledArrivalLate = cal.getTime();
            Date actualArrival = editActualArrival.getDate();
            if (actualArrival == null) actualArrival = editActualDeparture.getDate();
            if (actualArrival != null && actualArrival.compareTo(scheduledArrivalLate) > 0) isFailure = true;
        }
        return isFailure;
    }

    /**
     * Runs on a worker thread without a progress dialog. It picks the movement's order whose id
     * equals the stop's order_id, stores it in order, and fetches that order's customer from
     * /customers/{id}. Only a 200 with a body is parsed, and only the first parsed customer is
     * kept. Other responses leave customer null without a message.
     */
    public void getCustomerForStop() {
        Thread t = new Thread() {

            public void run() {
                try {
                    String orderId = stop.getString("order_id");
                    if (!Util.isEmptyString(orderId)) {
                        List<RowOrders> orders = move.getOrders();
                        String customerId = "";
                        for (RowOrders tmpOrder : orders) {
                            if (orderId.equals(tmpOrder.getString("id"))) {
                                order = tmpOrder;
                                customerId = tmpOrder.getString("customer_id");
                                break;
                            }
                        }
                        if (!Util.isEmptyString(customerId)) {
                            HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/customers/" + customerId,
                                    null);
                            if (!request.isBodyEmpty() && request.code() == 200) {
                                CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                                List<RowCustomer> customers = parser.parseDataSet(request.body());
                                if (customers != null && customers.size() > 0) {
                                    customer = customers.get(0);
                                } else {
                                    showMessageToast("Unable to get customer settings. Customer overrides will be ignored.");
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to get customer details. " + ex.getMessage());
                    showMessageToast("Unable to get customer settings. Customer overrides will be ignored.");
                }

            }

        };
        t.start();

    }

    private void assignCompanyTrailer() {
        // The trailer id comes from the field filled by the trailer picker. Equipment type "L" is
        // sent with it to /dispatch/changeEquipment/{movementId}.
        if (Util.isEmptyString(editTrailerId.getText())) {
            showMessageToast("You must select a trailer to be assigned.");
        } else {
            pd = ProgressDialog.show(this, "", "Updating trailer assignment...", true);
            Thread t = new Thread() {

                public void run() {
                    Looper.prepare();
                    try {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("equipmentId", editTrailerId.getText());
                        params.put("equipmentType", "L");
                        HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                                "/dispatch/changeEquipment/" + move.getString("id"), params, null);
                        // On success only the changed flag and the menu are updated. The
                        // movement's trailer is not rewritten locally.
                        if (!request.isBodyEmpty() && request.code() < 400) {
                            showMessageToast("Trailer sucessfully assigned to movement.");
                            isMovementChanged = true;
                            ActivityCompat.invalidateOptionsMenu(BrokerageDispatchActivity.this);
                        } else if (!request.isBodyEmpty()) {
                            String message = request.body();
                            showMessageToast(message);
                        } else {
                            showMessageToast("Unable to assign trailer for unknown reason.");
                        }
                    } catch (Exception e) {
                        Log.e(Util.getTag(getApplicationContext()), "Unable to assign trailer due to: " + e.getMessage());
                        showMessageToast("Unable to assign trailer.");
                    } finally {
                        handler.post(dismissPDRunnable);
                    }
                }

            };
            t.start();
        }
    }

    /**
     * Posts to /dispatch/clearPreassignments/{movementId}. On success the trailer field is emptied
     * on the UI thread.
     */
    private void clearTrailer() {
        pd = ProgressDialog.show(this, "", "Clearing trailer assignment...", true);
        Thread t = new Thread() {

            public void run() {
                Looper.prepare();
                try {
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/dispatch/clearPreassignments/" + move.getString("id"), null);
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        showMessageToast("Trailer sucessfully cleared from movement.");
                        clearTrailerFields();
                        ActivityCompat.invalidateOptionsMenu(BrokerageDispatchActivity.this);
                    } else if (!request.isBodyEmpty()) {
                        String message = request.body();
                        showMessageToast(message);
                    } else {
                        showMessageToast("Unable to clear trailer for unknown reason.");
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to clear trailer due to: " + e.getMessage());
                    showMessageToast("Unable to clear trailer.");
                } finally {
                    handler.post(dismissPDRunnable);
                }
            }

        };
        t.start();

    }

    private void splitMovement() {
        // A two-stop movement can only be split before its destination stop, so the stop picker is
        // skipped. Longer movements ask which stop to split before.
        if (move.getStops().size() == 2) {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), CreateSplitStopActivity.class);
            i.putExtra("splitBeforeStop", move.getDestinationStop());
            i.putExtra("move", move);
            startActivityForResult(i, SPLIT_REQUEST_CODE);
        } else {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), SplitStopSelectionActivity.class);
            i.putExtra("move", move);
            startActivityForResult(i, SPLIT_STOP_SELECTION_CODE);
        }
    }

    private void unsplitMovement() {
        // Posts to /dispatch/unsplit/{movementId}. On success, a movement with a carrier under EDI
        // logistics goes on to a change tender, which closes the screen itself. Otherwise the
        // screen closes through onBackPressed.
        pd = ProgressDialog.show(this, "", "Unsplitting the movement...", true);
        Thread t = new Thread() {

            public void run() {
                Looper.prepare();
                try {
                    HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
                            "/dispatch/unsplit/" + move.getString("id"), null);
                    handler.post(dismissPDRunnable);
                    if (!request.isBodyEmpty() && request.code() < 400) {
                        showMessageToast("Movement successfully unsplit.");
                        isMovementChanged = true;
                        if (!Util.isEmptyString(move.getString("override_payee_id")) &&
                                ContextWrapper.META.getBoolean("hasEDILogistics")) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    sendTenderInfo(EdiLogisticsTenderInfo.PURPOSE_CHANGE, move.getString("override_payee_id"));
                                }

                            });
                        } else {
                            handler.post(new FinishedActivityRunnable());
                        }
                    } else if (!request.isBodyEmpty()) {
                        String message = request.body();
                        showMessageToast(message);
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to unsplit movement due to: " + e.getMessage());
                    showMessageToast("Unable to unsplit movement. " + e.getMessage());
                } finally {
                    handler.post(dismissPDRunnable);
                }
            }

        };
        t.start();
    }

    private void setStatusEnabled(boolean enabled) {
        if (!enabled) {
            status.setEnabled(false);
        } else {
            status.setEnabled(true);
        }
    }

    /**
     * Closing through onBackPressed, rather than finish, makes sure the result intent carrying the
     * changed flag is set.
     */
    class FinishedActivityRunnable implements Runnable {
        @Override
        public void run() {
            onBackPressed();
        }
    }

    /**
     * Reads pd when it runs, not when it is posted, so it dismisses whichever dialog is current at
     * that moment.
     */
    private Runnable dismissPDRunnable = new Runnable() {

        @Override
        public void run() {
            pd.dismiss();
        }

    };

    /**
     * Must be called on the UI thread, since it shows a dialog first. The tender info for
     * carrierId is then fetched on a worker thread. An info error closes the screen with an empty
     * message. With auto-send, change and original tenders go to sendNonCancelTender and the
     * cancel purpose goes to sendCancelTender. Otherwise a non-cancel tender opens
     * OutboundLoadTenderActivity, whose OK result closes this screen through EDI_REQUEST.
     */
    private void sendTenderInfo(final String purpose, final String carrierId) {
        pd = ProgressDialog.show(this, "", "Getting carrier tender information...");
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                final EdiLogisticsTenderInfo info = EdiLogisticsTenderInfo.getNextTenderInfo(getApplicationContext(), move,
                        carrierId);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        pd.dismiss();
                    }

                });
                if (info != null) {
                    if (Util.isEmptyString(info.getError())) {
                        // An original tender names the carrier currently in the field, so the
                        // movement's payee is rewritten to it before the query string is built.
                        if (EdiLogisticsTenderInfo.PURPOSE_ORIGINAL.equals(purpose)) {
                            move.put("override_payee_id", editCarrierId.getText());
                            info.setPurposeDescr(EdiLogisticsTenderInfo.PURPOSE_ORIGINAL);
                        }
                        if (info.isAutoSendTender()) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    pd = ProgressDialog.show(BrokerageDispatchActivity.this, "", "Sending EDI tender...");
                                }

                            });
                            HttpRequest request;
                            if (purpose.equals(EdiLogisticsTenderInfo.PURPOSE_CHANGE)
                                    || purpose.equals(EdiLogisticsTenderInfo.PURPOSE_ORIGINAL)) {
                                request = TmsHttpRequest.post(getApplicationContext(),
                                        "/carrierDispatch/logisticsTender/sendNonCancelTender/" +
                                                info.getAutoSendQueryString(move, purpose, true),
                                        null);
                            } else {
                                // For a cancel, the old carrier id is put back on the movement
                                // only so getAutoSendQueryString builds the tender for it. It is
                                // emptied again right after the request.
                                move.put("override_payee_id", carrierId);
                                request = TmsHttpRequest.post(getApplicationContext(),
                                        "/carrierDispatch/logisticsTender/sendCancelTender/" +
                                                info.getAutoSendQueryString(move, purpose, true),
                                        null);
                            }
                            if (purpose.equals(EdiLogisticsTenderInfo.PURPOSE_CANCEL)) {
                                move.put("override_payee_id", "");
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    pd.dismiss();
                                }

                            });
                            // The server's reply becomes the message handed back to the caller. An
                            // empty reply is replaced with a retry hint.
                            if (!request.isBodyEmpty()) {
                                finishOk(request.body());
                            } else {
                                finishOk("Could not send EDI notification. Please retry manually from the movement screen.");
                            }
                        } else if (!purpose.equals(EdiLogisticsTenderInfo.PURPOSE_CANCEL)) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Intent i = new Intent();
                                    i.setClass(getApplicationContext(), OutboundLoadTenderActivity.class);
                                    i.putExtra("move", move);
                                    i.putExtra("info", info);
                                    startActivityForResult(i, EDI_REQUEST);
                                }

                            });
                        }
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                finishOk("");
                            }

                        });
                    }
                }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to send tender due to: " + e.getMessage());
                    showMessageToast("Unable to send EDI tender.");
                    handler.post(dismissPDRunnable);
                }
            }

        });
        t.start();
    }

    /**
     * Closes with RESULT_OK, the changed flag under "result", and msg for the caller to show.
     */
    private void finishOk(String msg) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", isMovementChanged);
        returnIntent.putExtra("msg", msg);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
