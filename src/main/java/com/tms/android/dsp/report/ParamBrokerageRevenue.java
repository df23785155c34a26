/*
 * Collects brokerage revenue report options from a form, turns them into request parameters, and
 * fetches the report as a PDF on a worker thread before handing it to an external viewer. onCreate
 * fills the three spinners from string-array resources and defaults the date buttons to the
 * current month. It also wires each date button to a picker that writes the choice back as
 * M/D/YYYY text. The send menu item calls runReport, which reads the widgets' state at that
 * moment, so the button texts are the only place the chosen dates are held. The worker thread
 * changes the UI only through uiHandler, whose runnables run on the main thread.
 */
package com.tms.android.dsp.report;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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

/**
 * Activity to gather user input for brokerage revenue report
 *
 */
public class ParamBrokerageRevenue extends LmeActivity {
    /**
     * Payee key from the launching intent's "id" extra; it becomes the path segment in
     * "/payees/<id>/revenueReport".
     */
    String id;
    @InjectView(R.id.progressBar) ProgressBar pb;
    @InjectView(R.id.dateType) Spinner reportBy;
    @InjectView(R.id.groupBy) Spinner groupBy;
    @InjectView(R.id.secondarySort) Spinner secondarySort;
    @InjectView(R.id.startDate) Button startDate;
    @InjectView(R.id.endDate) Button endDate;
    @InjectView(R.id.summaryOnly) CheckBox summaryOnly;
    @InjectView(R.id.statusDelivered) CheckBox includeDelivered;
    @InjectView(R.id.statusAvailable) CheckBox includeAvailable;
    @InjectView(R.id.statusInProgress) CheckBox includeInProgress;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the worker thread run on the main thread, where views may be changed.
     */
    Handler uiHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_brokerage_revenue);
        // Must follow setContentView, because it binds the annotated fields to views in the layout
        // just set; every later use of pb, the spinners and the buttons depends on it.
        ButterKnife.inject(this);

        Intent intent = getIntent();
        id = intent.getStringExtra("id");

        // Stays hidden until a report request is in flight; runReport shows it and the worker
        // thread hides it again.
        pb.setVisibility(View.GONE);

        Calendar cal;
        cal = Calendar.getInstance();

        // default delivered status to checked
        includeDelivered.setChecked(true);

        //fill groupBy with options
        ArrayAdapter groupByAdapater;
        // The item order in these arrays matters to runReport. It maps groupBy by position, and
        // secondarySort and reportBy by the first character of the chosen label.
        groupByAdapater = ArrayAdapter.createFromResource(this, R.array.report_brokerage_rev_group_by, android.R.layout.simple_spinner_item);
        groupByAdapater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupBy.setAdapter(groupByAdapater);
        //fill secondarySort with options
        ArrayAdapter secondarySortAdapter;
        secondarySortAdapter = ArrayAdapter.createFromResource(this, R.array.report_brokerage_rev_secodary_sort, android.R.layout.simple_spinner_item);
        secondarySortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondarySort.setAdapter(secondarySortAdapter);

        //fill the dateType adapter with options
        ArrayAdapter dateTypeAdapter;
        dateTypeAdapter = ArrayAdapter.createFromResource(this, R.array.report_date_type_ship_bill_del, android.R.layout.simple_spinner_item);
        dateTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportBy.setAdapter(dateTypeAdapter);

        // Calendar.MONTH is zero-based, hence the +1, and getActualMaximum(DATE) yields 28 to 31
        // for the current month, allowing for leap years. With MONTH index 1 in a leap year, the
        // end text reads "2/29/" plus the year and the start text "2/01/" plus the year.
        String lastDayOfMonth = "" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.getActualMaximum(Calendar.DATE) + "/" + cal.get(Calendar.YEAR);
        startDate.setText("" + (cal.get(Calendar.MONTH) + 1) + "/01/" + cal.get(Calendar.YEAR));
        endDate.setText(lastDayOfMonth);

        // listener used when user picks a date
        DatePickerDialog.OnDateSetListener startDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    // Picker months are zero-based too; monthOfYear 0 with dayOfMonth 5 gives
                    // "1/5/" plus the year, without the zero padding the default start text has.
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
        // Each picker opens on today's date rather than on the date already shown in the button.
        startDate.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Calendar cal = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        ParamBrokerageRevenue.this,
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
                        ParamBrokerageRevenue.this,
                        endDateSetListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //hide options that are not supported by the version of lme in use
        if (prefs.getInt("lmeVersion", 10) < 10) {
            findViewById(R.id.statusAvailableRow).setVisibility(View.GONE);
            findViewById(R.id.statusDeliveredRow).setVisibility(View.GONE);
            findViewById(R.id.statusInProgressRow).setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.report_send, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the send item triggers a report, yet true is returned for every item, known or not.
        switch (item.getItemId())
        {
            case R.id.menu_report_send:
                runReport();
                break;
        }
        return true;
    }

    /**
     * Build and run the revenue report
     */
    private void runReport() {
        // The dates are parsed back from the button text only for the ordering check; the request
        // itself sends the text unchanged.
        DataFormatter dataFormatter = new DataFormatter();
        Date startDateObj = dataFormatter.paramDateConvert(startDate.getText().toString());
        Date endDateObj = dataFormatter.paramDateConvert(endDate.getText().toString());

        // after() is false for equal instants, so a one-day range passes; only a start strictly
        // later than the end stops the request.
        if (startDateObj.after(endDateObj)) {
            Toast.makeText(getApplicationContext(),
                    "Start date must be before the end date",
                    Toast.LENGTH_SHORT).show();
            return;
        } else {

            String groupByString = "";

            // Positions 0 to 4 of the group-by list map to the codes below. Any other position,
            // including -1 when nothing is selected, falls back to "c", the same code as position
            // 1.
            switch (groupBy.getSelectedItemPosition()) {
                case 0:
                    groupByString = "a";
                    break;
                case 1:
                    groupByString = "c";
                    break;
                case 2:
                    groupByString = "d";
                    break;
                case 3:
                    groupByString = "r";
                    break;
                case 4:
                    groupByString = "p";
                    break;
                default:
                    groupByString = "c";
            }
            char sortByChar = 'S';
            // Only a label beginning with uppercase 'O' selects 'O'; every other label sends 'S'.
            if (secondarySort.getSelectedItem().toString().charAt(0) == 'O') {
                sortByChar = 'O';
            }

            //build the list of params to send to the server
            final HashMap<String, String> params = new HashMap<String, String>();
            // The map is final so the worker thread can capture it, and every key is always
            // present, with checkboxes sent as "yes" or "no". The date type is the first character
            // of the chosen label, so two labels sharing a first letter would send the same value.
            params.put("dateType", String.valueOf(reportBy.getSelectedItem().toString().charAt(0)));
            params.put("startDate", startDate.getText().toString());
            params.put("endDate", endDate.getText().toString());
            params.put("groupBy", groupByString);
            params.put("sortBy", String.valueOf(sortByChar));
            params.put("reportType", (summaryOnly.isChecked()) ? "S" : "D");
            params.put("statusDelivered", includeDelivered.isChecked() ? "yes" : "no");
            params.put("statusAvailable", includeAvailable.isChecked() ? "yes" : "no");
            params.put("statusInProgress", includeInProgress.isChecked() ? "yes" : "no");

            pb.setVisibility(View.VISIBLE);

            // The HTTP download and the viewer launch run on this thread, off the main thread.
            Thread t = new Thread() {
                public void run() {
                    // If the result is null or the file does not exist, the viewer launch is
                    // skipped and only the final post below clears the progress bar.
                    File reportFile = TmsHttpRequest.getFile(getApplication(),
                            "/payees/" + id + "/revenueReport", params, "pdf");
                    Looper.prepare(); //For Preparing Message Pool for the child Thread

                    if (reportFile != null && reportFile.exists()) {
                        Uri path = Uri.fromFile(reportFile);
                        Intent reportIntent = new Intent(Intent.ACTION_VIEW);
                        reportIntent.setDataAndType(path, "application/pdf");
                        reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            // The bar is hidden before the viewer starts; the post at the end
                            // hides it again, which does no harm.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pb.setVisibility(View.GONE);
                                }
                            });
                            startActivity(reportIntent);
                        } catch (ActivityNotFoundException e) {
                            // With no PDF viewer installed, the message is shown as a toast on the
                            // main thread after 500 ms, and the failure is logged under the app's
                            // tag.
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

                    // Reached on every path that returns normally, so the progress bar is cleared
                    // after a failed download too.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                        }
                    });
                }
            }; // end thread definition

            t.start();
        }
    }
}
