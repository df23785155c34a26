/*
 * Shows one call-in record, passed in the launching Intent under "callin", as a read-only form,
 * and lets the user tap a linked id to open that item's detail screen. onCreate fills the
 * EditTexts from the record and hides either the carrier row or the tractor and driver rows. It
 * then attaches one click listener per linkable field and walks the layout tree with disableForm
 * so that no field takes focus. Each listener shows a ProgressDialog, fetches one REST path such
 * as "/tractors/<id>" on a new worker thread, and parses the body with the matching parser. It
 * then posts back through the shared static handler to start the detail activity, with the first
 * parsed row under "data". The dialog is closed by posting dismissPDRunnable from a finally block,
 * whether the lookup succeeds, finds nothing or throws.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.drs.CarrierActivity;
import com.tms.android.equip.DriverActivity;
import com.tms.android.equip.TractorActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCallin;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.OrderParser;
import com.tms.android.lib.parsers.PayeeParser;
import com.tms.android.lib.parsers.TractorParser;
import com.tms.android.lib.parsers.UserParser;

import java.net.URLEncoder;
import java.util.List;

/**
 * Detail screen for a single call-in; all behaviour is set up in onCreate, and the only other
 * member is the recursive disableForm helper.
 */
public class CallinViewActivity extends LmeActivity {
    /**
     * Static, so one Handler is shared by every instance of this activity; because it is first
     * created inside onCreate on the main thread, it is bound to the main Looper, and worker
     * threads post to it so that startActivity and dismiss run on the UI thread.
     */
    static Handler handler;
    /**
     * Holds the most recently shown dialog; each click overwrites it, and dismissPDRunnable reads
     * the field when it runs, so it closes whichever dialog was assigned last.
     */
    ProgressDialog pd;

    /**
     * A single instance reused by all six lookup threads to close the progress dialog from the
     * main thread.
     */
    private Runnable dismissPDRunnable = new Runnable() {
        public void run() {
            pd.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callin);

        // Only the first onCreate in the process creates the handler; later instances reuse the
        // one already bound to the main Looper.
        if(handler == null) {
            handler = new Handler();
        }

        Intent i = getIntent();
        // Precondition: the starting Intent must carry a serialized RowCallin under the key
        // "callin", and every field lookup below reads from this one object.
        final RowCallin callin =
            (RowCallin) i.getExtras().getSerializable("callin");

        EditText tvTractorId = (EditText) findViewById(R.id.tractorId);
        EditText tvDriverId = (EditText) findViewById(R.id.driverId);
        EditText tvCarrierId = (EditText) findViewById(R.id.carrierId);
        EditText tvReturnTemp = (EditText) findViewById(R.id.returnTemp);
        EditText tvSetPointTemp = (EditText) findViewById(R.id.setPointTemp);
        EditText tvDistanceToNextStop =
            (EditText) findViewById(R.id.distanceToNextStop);

        // The tractor object only decides which branch runs; the text shown is the raw
        // "tractor_id" field, and a single space is used when there is no tractor.
        if(callin.getTractor() != null) {
            tvTractorId.setText(callin.getString("tractor_id"));
        }
        else {
            tvTractorId.setText(" ");
        }

        // Shows the driver object's toString rather than a plain id field, with a single space
        // when no driver is attached.
        if(callin.getDriver() != null) {
            tvDriverId.setText(callin.getDriver().toString());
        }
        else {
            tvDriverId.setText(" ");
        }

        // A carrier child row switches the form to carrier mode: its text is shown and the tractor
        // and driver rows are hidden; otherwise only the carrier row is hidden, so exactly one of
        // the two layouts is visible.
        if(callin.getChildRows().get("carrier") != null) {
            tvCarrierId.setText(callin.getChildRows().get("carrier").toString());
            findViewById(R.id.tractorRow).setVisibility(View.GONE);
            findViewById(R.id.driverRow).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.carrierRow).setVisibility(View.GONE);
        }

        EditText tvCurrentLocation = (EditText) findViewById(R.id.currentLocation);
        tvCurrentLocation.setText(callin.getCityStateZip());

        // Empty temperature strings are skipped, leaving whatever text the layout gives the field
        // instead of an empty value.
        if(!Util.isEmptyString(callin.getString("temperature"))) {
            tvReturnTemp.setText(callin.getString("temperature"));
        }

        if(!Util.isEmptyString(callin.getString("setpoint_temp"))) {
            tvSetPointTemp.setText(callin.getString("setpoint_temp"));
        }

        EditText tvCallDate = (EditText) findViewById(R.id.callDate);
        // Both date fields are formatted as date and time only when the underlying date is
        // present; otherwise the field keeps its layout text.
        if(callin.getDate("call_date_time") != null) {
            tvCallDate.setText(callin.getDateTimeAsString("call_date_time"));
        }

        /* Determine which field is relevant for entered by */
        EditText tvEnteredBy = (EditText) findViewById(R.id.enteredBy);
        // Prefers the resolved user's "name"; if no user row is attached it falls back to the raw
        // "entered_by" string, and if that is empty the field is left untouched.
        if(callin.getEnteredByUser() != null) {
            tvEnteredBy.setText(callin.getEnteredByUser().getString("name"));
        }
        else if(!Util.isEmptyString(callin.getString("entered_by"))) {
            tvEnteredBy.setText(callin.getString("entered_by"));
        }

        EditText tvRemarks = (EditText) findViewById(R.id.remarks);
        tvRemarks.setText(callin.getString("remark"));

        EditText tvOrderId = (EditText) findViewById(R.id.orderId);
        tvOrderId.setText(callin.getString("order_id"));

        EditText tvMoveId = (EditText) findViewById(R.id.moveId);
        tvMoveId.setText(callin.getString("movement_id"));

        EditText tvMoveStatus = (EditText) findViewById(R.id.moveStatus);
        tvMoveStatus.setText(callin.getString("__movementStatusDescr"));

        // Distance is shown as the decimal value's toString and is only set when the value is
        // present.
        if(callin.getDecimal("miles2consignee") != null) {
            tvDistanceToNextStop.setText(callin.getDecimal("miles2consignee").toString());
        }

        EditText tvNewEta = (EditText) findViewById(R.id.newEta);
        if(callin.getDate("new_eta") != null) {
            tvNewEta.setText(callin.getDateTimeAsString("new_eta"));
        }

        // The entered-by field is linkable only when a user row was resolved, but the lookup
        // itself uses the raw "entered_by" string rather than that row.
        if(callin.getEnteredByUser() != null) {
            tvEnteredBy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Shown on the UI thread before the worker starts, as an indeterminate
                    // spinner; the worker never touches it directly and only posts
                    // dismissPDRunnable.
                    pd = ProgressDialog.show(CallinViewActivity.this,
                                             "",
                                             "Searching",
                                             true);

                    final Thread t = new Thread() {
                        public void run() {
                            // Prepares a Looper for this freshly created thread; each click makes
                            // a new thread, so prepare runs once per thread.
                            Looper.prepare();

                            try {
                                // The id is URL-encoded as UTF-8 before joining the path, so for
                                // example "AB 12" becomes "/users/AB+12"; a null id makes encode
                                // throw, which lands in the catch below.
                                HttpRequest request = TmsHttpRequest.get(
                                    CallinViewActivity.this.getApplicationContext(),
                                    "/users/" +
                                    URLEncoder.encode(callin.getString("entered_by"), "UTF-8"), null);

                                // An empty body opens nothing; the finally block still closes the
                                // dialog.
                                if(!request.isBodyEmpty()) {
                                    UserParser uParser =
                                        new UserParser(UserParser.USER_DETAIL);

                                    final List<RowUsers> user =
                                        uParser.parseDataSet(request.body());
                                    // Returning here exits the try early, but finally still runs,
                                    // so the dialog is dismissed even when the server sends no
                                    // rows.
                                    if(user.isEmpty()) return;

                                    /* Start up new Activity */
                                    handler.post(new Runnable() {
                                        // Runs on the main thread via the shared handler, so the
                                        // new activity is started from the UI thread; only the
                                        // first parsed row is passed on.
                                        public void run() {
                                            Intent userActivity = new Intent();
                                            userActivity.setClass(
                                                CallinViewActivity.this.getApplicationContext(),
                                                UserActivity.class);
                                            // The target activity reads the parsed row back
                                            // under "data".
                                            userActivity.putExtra("data", user.get(0));
                                            startActivity(userActivity);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                    // Any failure, whether network, encoding or parsing, is only
                                    // logged; the user sees nothing beyond the dialog closing.
                                    Log.e(Util.getTag(CallinViewActivity.this.getApplicationContext()),
                                          "Unable to parse results");
                            } finally {
                                // Posted rather than called so that dismiss happens on the main
                                // thread; running in finally guarantees it on every path out of
                                // the try.
                                handler.post(dismissPDRunnable);
                            }
                        }
                    };
                    t.start();
                }
            });
        }

        // Attached even when the call-in has no tractor, in which case the lookup uses whatever
        // "tractor_id" holds and the result depends on the server response.
        tvTractorId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CallinViewActivity.this,
                                         "",
                                         "Searching",
                                         true);

                final Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        try {
                            // Same flow as the user lookup: encode the id, GET "/tractors/<id>",
                            // parse with the detail parser, open TractorActivity with the first
                            // row.
                            HttpRequest request = TmsHttpRequest.get(CallinViewActivity.this.getApplicationContext(),
                                                                   "/tractors/" +
                                                                   URLEncoder.encode(callin.getString("tractor_id"), "UTF-8"), null);

                            if(!request.isBodyEmpty()) {
                                TractorParser tParser =
                                    new TractorParser(TractorParser.TRACTOR_DETAIL);

                                final List<RowTractor> tractor =
                                    tParser.parseDataSet(request.body());
                                if(tractor.isEmpty()) return;

                                /* Start up new Activity */
                                handler.post(new Runnable() {
                                    public void run() {
                                        Intent tractorActivity = new Intent();
                                        tractorActivity.setClass(CallinViewActivity.this.getApplicationContext(),
                                                                 TractorActivity.class);
                                        tractorActivity.putExtra("data", tractor.get(0));
                                        startActivity(tractorActivity);
                                    }
                                });
                            }
                        } catch (Exception e) {
                                Log.e(Util.getTag(CallinViewActivity.this.getApplicationContext()),
                                      "Unable to parse results");
                        } finally {
                            handler.post(dismissPDRunnable);
                        }
                    }
                };
                t.start();
            }
        });

        // Looks up "driver_id" under "/drivers/"; in carrier mode this row is hidden, so the
        // listener is not reachable there.
        tvDriverId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CallinViewActivity.this,
                                         "",
                                         "Searching",
                                         true);

                final Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        try {
                            HttpRequest request = TmsHttpRequest.get(CallinViewActivity.this.getApplicationContext(),
                                                              "/drivers/" +
                                                              URLEncoder.encode(callin.getString("driver_id"), "UTF-8"), null);

                            if(!request.isBodyEmpty()) {
                                // DriverParser takes a second, empty-string argument alongside the
                                // detail mode; everything else matches the other lookups.
                                DriverParser dParser =
                                    new DriverParser(DriverParser.DRIVER_DETAIL,
                                                     "");

                                final List<RowDriver> driver =
                                    dParser.parseDataSet(request.body());
                                if(driver.isEmpty()) return;

                                /* Start up new Activity */
                                handler.post(new Runnable() {
                                    public void run() {
                                        Intent driverActivity = new Intent();
                                        driverActivity.setClass(
                                            CallinViewActivity.this.getApplicationContext(),
                                            DriverActivity.class);
                                        driverActivity.putExtra("data", driver.get(0));
                                        startActivity(driverActivity);
                                    }
                                });
                            }
                        } catch (Exception e) {
                                Log.e(Util.getTag(CallinViewActivity.this.getApplicationContext()),
                                      "Unable to parse results");
                        } finally {
                            handler.post(dismissPDRunnable);
                        }
                    }
                };
                t.start();
            }
        });

        // The carrier field looks up the call-in's "payee_id" under "/payees/" and opens
        // CarrierActivity; this row is only visible when a carrier child row exists.
        tvCarrierId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CallinViewActivity.this,
                                         "",
                                         "Searching",
                                         true);

                final Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        try {
                            HttpRequest request = TmsHttpRequest.get(CallinViewActivity.this.getApplicationContext(),
                                                                   "/payees/"+
                                                                   URLEncoder.encode(callin.getString("payee_id"), "UTF-8"), null);

                            if(!request.isBodyEmpty()) {
                                PayeeParser cParser =
                                    new PayeeParser(PayeeParser.CARRIER_DETAIL);

                                final List<RowPayee> carrier =
                                    cParser.parseDataSet(request.body());
                                if(carrier.isEmpty()) return;

                                /* Start up new Activity */
                                handler.post(new Runnable() {
                                    public void run() {
                                        Intent carrierActivity = new Intent();
                                        carrierActivity.setClass(
                                            CallinViewActivity.this.getApplicationContext(),
                                            CarrierActivity.class);
                                        carrierActivity.putExtra("data", carrier.get(0));
                                        startActivity(carrierActivity);
                                    }
                                });
                            }
                        } catch (Exception e) {
                                Log.e(Util.getTag(CallinViewActivity.this.getApplicationContext()),
                                      "Unable to parse results");
                        } finally {
                            handler.post(dismissPDRunnable);
                        }
                    }
                };
                t.start();
            }
        });

        tvOrderId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CallinViewActivity.this,
                                         "",
                                         "Searching",
                                         true);

                final Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        try {
                            // Unlike the tractor, driver, user and payee lookups, the order id is
                            // appended to the path as it is, without URL encoding.
                            HttpRequest request = TmsHttpRequest.get(CallinViewActivity.this.getApplicationContext(),
                                                              "/orders/" +
                                                              callin.getString("order_id"), null);

                            if(!request.isBodyEmpty()) {
                                OrderParser parser =
                                    new OrderParser(OrderParser.ORDER_DETAIL);

                                final List<RowOrders> singleOrder =
                                    parser.parseDataSet(request.body());
                                if(singleOrder.isEmpty()) return;

                                /* Start up new Activity */
                                handler.post(new Runnable() {
                                    public void run() {
                                        Intent orderActivity = new Intent();
                                        orderActivity.setClass(CallinViewActivity.this.getApplicationContext(),
                                                               OrderActivity.class);
                                        // OrderActivity, like the other targets, reads the parsed
                                        // row from the "data" extra.
                                        orderActivity.putExtra("data", singleOrder.get(0));
                                        startActivity(orderActivity);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(Util.getTag(CallinViewActivity.this.getApplicationContext()),
                                  "Unable to parse results");
                        } finally {
                            handler.post(dismissPDRunnable);
                        }
                    }
                };
                t.start();
            }
        });

        tvMoveId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CallinViewActivity.this,
                                         "",
                                         "Searching",
                                         true);

                final Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        try {
                            // The movement id is also appended without encoding, giving paths like
                            // "/movements/<movement_id>", and a match opens MovementActivity.
                            HttpRequest request = TmsHttpRequest.get(CallinViewActivity.this.getApplicationContext(),
                                                              "/movements/" +
                                                              callin.getString("movement_id"), null);

                            if(!request.isBodyEmpty()) {
                                MovementParser mParser =
                                    new MovementParser(MovementParser.MOVEMENT_DETAIL);

                                final List<RowMovement> singleMovement =
                                    mParser.parseDataSet(request.body());
                                if(singleMovement.isEmpty()) return;

                                /* Start up new Activity */
                                handler.post(new Runnable() {
                                    public void run() {
                                        Intent movementActivity = new Intent();
                                        movementActivity.setClass(
                                            CallinViewActivity.this.getApplicationContext(),
                                            MovementActivity.class);
                                        movementActivity.putExtra("data", singleMovement.get(0));
                                        startActivity(movementActivity);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(Util.getTag(CallinViewActivity.this.getApplicationContext()),
                                  "Unable to parse results");
                        } finally {
                            handler.post(dismissPDRunnable);
                        }
                    }
                };
                t.start();
            }
        });

        // Make the form read-only by turning off focus on every EditText in it.
        ViewGroup group = (ViewGroup)findViewById(R.id.tableLayout);
        disableForm(group);
    }

    /**
     * Walks the view tree depth-first from the given group, making every EditText non-focusable so
     * no field can be edited, while the click listeners attached above still handle taps.
     */
    private void disableForm(ViewGroup group) {
        View view;

        // The child count is read once per level; this loop neither adds nor removes views, so it
        // stays valid for the whole pass.
        int count = group.getChildCount();

        for(int i = 0; i < count; i++) {
            view = group.getChildAt(i);

            if(view instanceof EditText) {
                // Only focus is turned off; text and click listeners are left in place, so tapping
                // a linked field still triggers its lookup.
                view.setFocusable(false);
            }

            // Recurses into any nested container that has children, so EditTexts inside table rows
            // are reached; for example tableLayout, then a row, then the EditText in that row.
            if(view instanceof ViewGroup && ((ViewGroup)view).getChildCount() > 0) {
                disableForm((ViewGroup) view);
            }
        }
    }
}
