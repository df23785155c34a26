/*
 * Collects revenue report options for a driver, tractor or trailer, then downloads the report as a
 * PDF on a worker thread and opens it in an external viewer. The rowType intent extra shapes both
 * the form and the request: "t" adds a payee-option spinner, and runReport picks the drivers,
 * tractors or trailers URL path from the same value. onCreate sets default checkbox states and
 * date pickers that write M/D/YYYY text into the date buttons. The send menu item calls runReport,
 * which reads the widgets at that moment. Results reach the UI only through uiHandler, posted to
 * from the worker thread.
 */
package com.tms.android.dsp.report;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ParamEquipmentRevenue extends LmeActivity {
    String id;
    /**
     * Compared case-insensitively: "d" and "t" select drivers and tractors, and any other value is
     * treated as a trailer in runReport.
     */
    String rowType;
    @InjectView(R.id.progressBar) ProgressBar pb;
    @InjectView(R.id.dateType) Spinner reportBy;
    @InjectView(R.id.startDate) Button startDate;
    @InjectView(R.id.endDate) Button endDate;
    @InjectView(R.id.summaryOnly) CheckBox checkSummaryOnly;
    @InjectView(R.id.includeFuel) CheckBox checkIncludeFuelInRev;
    @InjectView(R.id.includeOther) CheckBox checkIncludeOtherInRev;
    /**
     * Not injected. It is looked up in onCreate only when rowType is "t", so it stays null
     * otherwise, and runReport reads it only under that same condition.
     */
    Spinner payeeOption;
    /**
     * Built while the activity is constructed on the main thread, so posts from the worker thread
     * run where views may be updated.
     */
    Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_equip_revenue);
        // Must follow setContentView, since it binds the annotated fields to the layout just set.
        ButterKnife.inject(this);

        Intent intent = getIntent();
        pb.setVisibility(View.GONE);

        id = intent.getStringExtra("id");
        rowType = intent.getStringExtra("rowType");
        Calendar cal;
        cal = Calendar.getInstance();

        // The tractor case fills the payee spinner; for every other row type the whole payee row
        // is hidden.
        if (rowType.equalsIgnoreCase("t")) {
            //fill the payee option spinner from resources
            payeeOption = (Spinner) findViewById(R.id.payeeOption);
            ArrayAdapter adapter;
            adapter = ArrayAdapter.createFromResource(this, R.array.report_tractor_rev_payee_option, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payeeOption.setAdapter(adapter);
        } else {
            findViewById(R.id.payeeOptionRow).setVisibility(View.GONE);
        }

        //fill the dateType adapter with options
        ArrayAdapter dateTypeadapter;
        dateTypeadapter = ArrayAdapter.createFromResource(this, R.array.report_date_type_ship_bill_del, android.R.layout.simple_spinner_item);
        dateTypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportBy.setAdapter(dateTypeadapter);

        // MONTH is zero-based, hence the +1, and getActualMaximum(DATE) gives the current month's
        // length (28 to 31), so the default range spans the whole current month.
        String lastDayOfMonth = "" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.getActualMaximum(Calendar.DATE) + "/" + cal.get(Calendar.YEAR);
        startDate.setText("" + (cal.get(Calendar.MONTH) + 1) + "/01/" + cal.get(Calendar.YEAR));
        endDate.setText(lastDayOfMonth);

        // Fuel and other revenue default to included, and the report defaults to detailed.
        checkIncludeFuelInRev.setChecked(true);
        checkIncludeOtherInRev.setChecked(true);
        checkSummaryOnly.setChecked(false);

        // listener used when user picks a date
        DatePickerDialog.OnDateSetListener startDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    // monthOfYear is zero-based; 11 with day 3 yields "12/3/" plus the year,
                    // without zero padding.
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        startDate.setText("" + (monthOfYear+1) + "/" + dayOfMonth + "/" + year);
                    }
                };
        // listener used when user picks a date
        DatePickerDialog.OnDateSetListener endDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        endDate.setText("" + (monthOfYear+1) + "/" + dayOfMonth + "/" + year);
                    }
                };
        // Both pickers open on today's date, not on the date already in the button.
        startDate.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Calendar cal = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        ParamEquipmentRevenue.this,
                        startDateSetListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        endDate.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Calendar cal = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        ParamEquipmentRevenue.this,
                        endDateSetListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
    }

    /**
     * Create the option menu with the generate report button
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.report_send, menu);
        return true;
    }

    /**
     * Handle button click from the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the send item runs the report; true is returned for any item.
        switch (item.getItemId())
        {
            case R.id.menu_report_send:
                runReport();
                break;
        }
        return true;
    }

    /**
     * (Private) Make a call to the DSP server to generate a pdf then
     * download and open the report.
     */
    private void runReport() {
        // Dates are parsed only for the ordering check; the request sends the button text as it
        // stands.
        DataFormatter dataFormatter = new DataFormatter();
        Date startDateObj = dataFormatter.paramDateConvert(startDate.getText().toString());
        Date endDateObj = dataFormatter.paramDateConvert(endDate.getText().toString());

        // after() is false for equal dates, so a single-day range is accepted.
        if (startDateObj.after(endDateObj)) {
            Toast.makeText(getApplicationContext(),
                    "Start date must be before the end date",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // build the url path
        final StringBuilder url = new StringBuilder();

        // The url is final because the worker thread reads it, and the paths differ only in their
        // first segment; rowType "D" gives "/drivers/<id>/revenueReport".
        if (rowType.equalsIgnoreCase("d")) {
            url  .append("/drivers/").append(Uri.encode(id)).append("/revenueReport");
        } else if (rowType.equalsIgnoreCase("t")) {
            url  .append("/tractors/").append(Uri.encode(id)).append("/revenueReport");
        } else {
            url  .append("/trailers/").append(Uri.encode(id)).append("/revenueReport");
        }

        //build the list of params to send to the server
        final HashMap<String, String> params = new HashMap<String, String>();
        // The map is final for capture by the worker thread; dateType is the first character of
        // the chosen date-type label.
        params.put("dateType", String.valueOf(reportBy.getSelectedItem().toString().charAt(0)));
        params.put("startDate", startDate.getText().toString());
        params.put("endDate", endDate.getText().toString());
        params.put("reportType", (checkSummaryOnly.isChecked()) ? "S" : "D");
        params.put("includeFuelInRev", (checkIncludeFuelInRev.isChecked()) ? "yes" : "no");
        params.put("includeOtherInRev", (checkIncludeOtherInRev.isChecked()) ? "yes" : "no");

        // The payee option is sent only for tractors, the only case where the spinner exists.
        if (rowType.equalsIgnoreCase("t")){
            // The full-label check must come first: "Driver and owner" also starts with D and
            // would otherwise map to "C". So that label sends "B", any other label starting with D
            // or d sends "C", and all others send "O".
            if ("Driver and owner".equalsIgnoreCase(payeeOption.getSelectedItem().toString())) {
                params.put("payeeOption", "B");
            } else if ("D".equalsIgnoreCase(String.valueOf(payeeOption.getSelectedItem().toString().charAt(0)))) {
                params.put("payeeOption", "C");
            } else {
                params.put("payeeOption", "O");
            }
        }

        pb.setVisibility(View.VISIBLE);

        // The download and viewer launch run off the main thread.
        Thread t = new Thread() {
            public void run() {
                // If the result is null or the file is missing, the viewer launch is skipped, and
                // the post at the end still clears the progress bar.
                File reportFile = TmsHttpRequest.getFile(getApplicationContext(), url.toString(), params, "pdf");
                Looper.prepare(); //For Preparing Message Pool for the child Thread

                if (reportFile != null && reportFile.exists()) {
                    Uri path = Uri.fromFile(reportFile);
                    Intent reportIntent = new Intent(Intent.ACTION_VIEW);
                    reportIntent.setDataAndType(path, "application/pdf");
                    reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        // Hidden before the viewer starts; the final post hides it again.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pb.setVisibility(View.GONE);
                            }
                        });
                        startActivity(reportIntent);
                    } catch (ActivityNotFoundException e) {
                        // Without a PDF viewer, the toast is posted to the main thread with a 500
                        // ms delay and the failure is logged.
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Unable to find pdf reader. Please" +
                                                " install one from the marketplace.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, 500);
                        Log.i(Util.getTag(getApplicationContext()),
                                "Cannot find activity to read the pdf!");
                    }
                }

                // Reached on every path that returns normally, so the bar is cleared after a
                // failed download too.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pb.setVisibility(View.GONE);
                    }
                });
            }
        };
        t.start();
    }
}
