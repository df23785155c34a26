/*
 * Final wizard step: it lists the applicant's employment records, lets the user add or edit one in
 * EmploymentRecordActivity, and submits the whole application to the server. The list's first row
 * is always an add entry, so list position p maps to record p-1. That offset is applied in the
 * click listener, in onActivityResult and throughout the adapter. Records are held in
 * employmentRecords, which is written back to the shared application record on either exit. A
 * forward exit also checks six required contact fields and asks for confirmation. It then runs
 * SubmitApplicationTask, which PUTs the record's XML and finishes the activity on success.
 */
package com.tms.android.drivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.models.RowDriverApplication;

import java.util.ArrayList;
import java.util.List;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class DriverApplicationStep6 extends WizardStep {

    /**
     * Static, so it is shared by every instance of this step. It is replaced on each onCreateView
     * and on each resetAdapter.
     */
    static EmploymentRecordsAdapter adapter;
    /**
     * Source list for the adapter. Indexes here are one less than list positions.
     */
    ArrayList<TableRow> employmentRecords;

    /**
     * Request code used both to start EmploymentRecordActivity and to recognise its OK result.
     */
    final static int RECORD_REQUEST = 0;

    @ContextVariable
    private RowDriverApplication applicationRecord;

    ListView listView;

    /**
     * Created in SubmitApplicationTask.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_application_step_6, container, false);

        employmentRecords = (ArrayList<TableRow>)applicationRecord.getEmploymentRecords();
        // With no stored records, the step starts from an empty list, which the adapter shows as
        // just the add row.
        if(employmentRecords == null) {
            employmentRecords = new ArrayList<>();
        }

        listView = (ListView)rootView.findViewById(R.id.employment_list);
        // The adapter and this step share the same list object, so edits to employmentRecords
        // change what the adapter reads.
        adapter = new EmploymentRecordsAdapter(getActivity(), employmentRecords);
        listView.setAdapter(adapter);

        // set item click listener

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(), EmploymentRecordActivity.class);
                // The list position is passed unchanged and read back from the result, so
                // onActivityResult can tell an add (0) from an edit (greater than 0).
                intent.putExtra("position", i);

                // Position 0 is the add row and has no record. Calling getItem(0) would call
                // get(-1) and throw.
                if(i != 0) {
                    intent.putExtra("data", (TableRow)adapter.getItem(i));
                }

                // Started from the fragment so the result comes back to this step's
                // onActivityResult.
                startActivityForResult(intent, RECORD_REQUEST);
            }
        });

        return rootView;    }

    @Override
    public void onExit(int code) {
        switch(code) {
            // Both exits save the list, so records added here are kept when the user goes back to
            // an earlier step.
            case WizardStep.EXIT_PREVIOUS:
                bindDataFields();
                break;

            case WizardStep.EXIT_NEXT:
                bindDataFields();
                // Saves before submitting, because submission serializes applicationRecord, not
                // this list.
                confirmAndSubmit();
                break;
        }
    }

    private void bindDataFields() {
        applicationRecord.setEmploymentRecords(employmentRecords);
    }

    private void confirmAndSubmit() {
        // When any required field is empty, only the toast from the check appears and no
        // submission starts.
        if(requiredFieldsArePopulated()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.driver_app_confirmation_text));
            builder.setTitle(getResources().getString(R.string.driver_app_confirmation_title));
            builder.setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new SubmitApplicationTask().execute();
                    dialogInterface.dismiss();
                }
            });

            // A null listener means Cancel just closes the dialog and nothing is submitted.
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Checks six contact fields filled on earlier steps. When any is empty, it shows one toast
     * naming all the empty ones in check order. Example: empty Email and Mobile Phone give the
     * heading line followed by "Email, Mobile Phone.".
     */
    private boolean requiredFieldsArePopulated() {
        boolean isValid = true;
        List<String> fail = new ArrayList<>();
        
        if(Util.isEmptyString(applicationRecord.getString("driver_fname"))) {
            fail.add("First Name");
            isValid = false;
        } 
        
        if(Util.isEmptyString(applicationRecord.getString("driver_lname"))) {
            fail.add("Last Name");
            isValid = false;
        }
        
        if(Util.isEmptyString(applicationRecord.getString("driver_address"))) {
            fail.add("Address");
            isValid = false;
        }
        
        if(Util.isEmptyString(applicationRecord.getString("driver_city"))) {
            fail.add("City/State/Zip");
            isValid = false;
        } 
        
        if(Util.isEmptyString(applicationRecord.getString("driver_email"))) {
            fail.add("Email");
            isValid = false;
        }

        if(Util.isEmptyString(applicationRecord.getString("driver_cell_phone"))) {
            fail.add("Mobile Phone");
            isValid = false;
        }
            
        if(!isValid) {
            StringBuilder string = new StringBuilder("The following required fields must be populated to submit this application:\n\n");
            // first suppresses the separator before the first name, so the text reads "A, B" with
            // no leading comma.
            boolean first = true;
            for(String f : fail) {
                if(!first) {
                    string.append(", ");
                } else {
                    first = false;
                }
                string.append(f);
            }
            string.append(".");
            Toast.makeText(getActivity(), string.toString(), Toast.LENGTH_LONG).show();
        }
        
        return isValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode first. RECORD_REQUEST is checked only on the OK branch, so a
        // delete result is handled for any request code.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if(requestCode == RECORD_REQUEST) {
                    if(data.hasExtra("result")) {
                        TableRow row = (TableRow)data.getSerializableExtra("result");
                        // With the -1 default, a missing position matches neither branch and
                        // nothing is stored, though the adapter is still rebuilt.
                        int position = data.getIntExtra("position", -1);
                        if(position == 0) {
                            // Position 0 is the add row, so the new record is appended to the end.
                            employmentRecords.add(row);
                        } else if(position > 0) {
                            // An edit at list position p replaces record p-1. Example: tapping the
                            // third row (p = 2) overwrites index 1.
                            employmentRecords.set(position - 1, row);
                        }

                        resetAdapter();
                    }
                }
                break;

            // record deleted
            case EmploymentRecordActivity.RESULT_DELETE:
                // A delete from the add row (position 0), or with no position, leaves the list
                // unchanged.
                int deletePosition = data.getIntExtra("position", -1);
                if(deletePosition > 0) {
                    employmentRecords.remove(deletePosition-1);
                }
                resetAdapter();
                break;
        }
    }

    /**
     * Rebuilds the adapter over the same list, so the ListView redraws every row, including a
     * changed count after an add or a delete.
     */
    private void resetAdapter() {
        listView.setAdapter(null);
        adapter = new EmploymentRecordsAdapter(getActivity(), employmentRecords);
        listView.setAdapter(adapter);
    }

    static class EmploymentRecordsAdapter extends BaseAdapter {

        Context context;
        ArrayList<TableRow> employmentRecords;

        public EmploymentRecordsAdapter(Context context, ArrayList<TableRow> employmentRecords) {
            this.context = context;
            this.employmentRecords = employmentRecords;
        }

        @Override
        public int getCount() {
            // Adds one row for the add entry at position 0, so a null list shows only that row.
            // Example: three records give a count of four.
            return employmentRecords != null ? employmentRecords.size() + 1 : 1;
        }

        @Override
        public Object getItem(int i) {
            // Valid only for i >= 1, since i = 0 would read index -1.
            return employmentRecords.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            // Ids are list positions, not record identities.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Inflates and tags a new row only when the ListView has no view to recycle. Otherwise
            // the holder stored in the tag is reused.
            if(view == null) {
                view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.employment_records_listrow, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Every visibility is set on both branches, because a recycled view may come from the
            // other kind of row.
            if(i == 0) {
                holder.tvAddEmploymentRecord.setVisibility(View.VISIBLE);
                holder.tvEndDate.setVisibility(View.GONE);
                holder.tvStartDate.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.GONE);
                holder.tvCSZ.setVisibility(View.GONE);

            } else {
                holder.tvAddEmploymentRecord.setVisibility(View.GONE);
                holder.tvEndDate.setVisibility(View.VISIBLE);
                holder.tvStartDate.setVisibility(View.VISIBLE);
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvCSZ.setVisibility(View.VISIBLE);

                TableRow record = employmentRecords.get(i - 1);

                holder.tvEndDate.setText(record.getDateAsString("to_date"));
                holder.tvStartDate.setText(record.getDateAsString("from_date"));
                // The title is forced onto one line and truncated at the end with an ellipsis.
                holder.tvTitle.setSingleLine();
                holder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                holder.tvTitle.setText(record.getString("position_held") + " - " + record.getString("employer_name"));
                // The city line is cleared when no city exists, so a recycled view keeps no city
                // text from another record.
                if(!Util.isEmptyString(record.getString("city"))) {
                    // RowCity is used here only to format name, state and zip through its
                    // toString.
                    RowCity city = new RowCity();
                    city.setString("name",record.getString("city"));
                    city.setString("state_id",record.getString("state"));
                    city.setString("zip_code",record.getString("zip_code"));
                    holder.tvCSZ.setText(city.toString());
                } else {
                    holder.tvCSZ.setText("");
                }

            }

            return view;
        }

        public static class ViewHolder {
            @InjectView(R.id.end_date) TextView tvEndDate;
            @InjectView(R.id.start_date) TextView tvStartDate;
            @InjectView(R.id.title_company) TextView tvTitle;
            @InjectView(R.id.csz) TextView tvCSZ;
            @InjectView(R.id.add_employment_record) TextView tvAddEmploymentRecord;

            public ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    /**
     * Runs the PUT off the main thread. Results reach onPostExecute through resultBody and the
     * returned HTTP code.
     */
    class SubmitApplicationTask extends AsyncTask<Void, Void, Integer> {

        String resultBody;

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate progress dialog with no title and keeps it in the outer pd
            // field.
            pd = ProgressDialog.show(getActivity(), "", "Submitting application", true);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Serializes the whole application record, including the employment list saved by
            // bindDataFields.
            String xml = applicationRecord.getUpdateXml();
            Log.d(Util.getTag(getActivity().getApplicationContext()), xml);

            try {
                HttpRequest request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/drivers/application/create", xml);
                resultBody = request.body();
                // Returns the server's status code. The body is read first, so it is available for
                // the log and for the error toast.
                return request.code();
            } catch(Exception ex) {
                resultBody = ex.getMessage();
                // Any exception is reported as 500 with its message as the body, so onPostExecute
                // takes the error branch.
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer httpResult) {
            pd.dismiss();
            Log.d(Util.getTag(getActivity().getApplicationContext()), resultBody);
            // Any code below 400 counts as success, so 2xx and 3xx alike finish the activity.
            if(httpResult != null && httpResult.intValue() < 400) {
                Toast.makeText(getActivity(), "Application successfully submitted.", Toast.LENGTH_LONG).show();
                getActivity().finish();

            } else {
                // Shows the response body after TmsHttpRequest.cleanErrorResponse, or a generic
                // message when the body is empty.
                if(!Util.isEmptyString(resultBody)) {
                    Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(resultBody), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), "Could not submit application. Please try again in a moment.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
