/*
 * Shows one motor accident record in a three- or four-tab pager (general, details, contacts and,
 * for existing records, comments) and lets the user create it, edit it or view it. A static MODE
 * drives everything: 0 creates a new record, 1 edits an existing one and 2 only displays it. Each
 * fragment reads the record from the activity intent's "data" extra. The activity builds a
 * change-only XML element from the fragments' widgets and PUTs it to the server on a background
 * task. Picker screens opened by the fragments return their results to the activity, which writes
 * them back into the general fragment's fields.
 */
package com.tms.android.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.general.CommentListFragment;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.models.RowMotorAccident;
import com.tms.android.parsers.MotorAccidentParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MotorAccidentsDetailActivity extends LmeDriverActivity {
    /**
     * Request codes passed to the activity's startActivityForResult by the general fragment's
     * pickers; onActivityResult switches on them to pick which field receives the returned value.
     */
    final static int CITY_REQUEST = 1;
    final static int ACCIDENT_TYPE_REQUEST = 2;
    final static int ROAD_COND_REQUEST = 3;
    final static int ROAD_TYPE_REQUEST = 4;
    final static int WEATHER_COND_REQUEST = 5;
    final static int CON_FACTOR_REQUEST = 6;
    final static int TIME_OF_DAY_REQUEST = 7;
    ViewPager viewPager;

    /**
     * Static so the static nested fragments can read it. It is set from the intent in onCreate,
     * changed by the menu actions and by changeAllEditModes, and read by the adapter, the
     * fragments and SendUpdateTask.
     */
    static int MODE;

    /**
     * Shared by both background tasks: each shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    static ProgressDialog pd;
    /**
     * The record as last loaded or saved; getChanges compares every widget against it to decide
     * which attributes to send.
     */
    RowMotorAccident accident;

    List<TableRow> perms;

    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Assigned only by SectionsPagerAdapter.getItem, so each stays null until the pager creates
     * that page; every method that uses them checks for null first.
     */
    GeneralFragment genFrag;
    DetailsFragment detFrag;
    ContactsFragment conFrag;
    CommentListFragment commFrag;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_and_edit, menu);
        // True in modes 0 and 1, so Send and Cancel are shown only while creating or editing.
        Boolean editMode = MODE != 2;
        Boolean isEditableStatus = false;
        if (accident != null) {
            // Edit is offered only for records whose "status" is "O"; with no record loaded it is
            // treated as not editable.
            isEditableStatus = accident.getString("status").equals("O");
        }

        for (int i = 0; i < menu.size(); ++i) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.menu_send:
                    if (!editMode) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                case R.id.menu_edit:
                    // Example: MODE 2, permission granted and status "O" hides Send and Cancel and
                    // leaves Edit visible. Any of the three conditions failing hides Edit.
                    if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryMotorAccident", "toolbar:updateAction") || !isEditableStatus) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                case R.id.menu_cancel:
                    if (!editMode) {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Edit is only offered from display mode, so this always switches an existing
                // record from mode 2 to editing.
                MODE = 1;
                changeAllEditModes(true);
                break;
            case R.id.menu_send:
                sendUpdateRequest();
                break;
            case R.id.menu_cancel:
                cancelEdit();
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_view_pager_no_progress);

        // The fragments read this same extra themselves, so whatever sits under "data" is what
        // they display.
        if (getIntent().hasExtra("data")) {
            accident = (RowMotorAccident)getIntent().getSerializableExtra("data");
        }

        // Without a "mode" extra the screen opens read-only.
        MODE = getIntent().getIntExtra("mode", 2);

        perms = ContextWrapper.META.getTableEditDenies("motoraccident");

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 3 keeps every page and its views, from any page: genFrag, detFrag and conFrag
        // exist before the user swipes and keep their views on the comments page, which
        // getChanges, changeAllEditModes and the default-data setup depend on.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(mSectionsPagerAdapter);

        if (MODE == 0) {
            // New records start from a server-supplied template rather than an empty record.
            new GetDefaultAccidentTask().execute();
        }
    }

    /**
     * Fetches a blank accident template and pre-fills driver, tractor and trailer from the current
     * user. It then stores the result in the intent so the fragments can display it.
     */
    class GetDefaultAccidentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(MotorAccidentsDetailActivity.this, "", "Getting default accident information...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/motorAccidents/new", null);

            // The body is parsed only if it is non-empty and the status code is below 400;
            // otherwise, or when the server cannot be reached, accident keeps whatever onCreate
            // read from the intent.
            boolean found;
            try {
                found = !request.isBodyEmpty() && request.code() < 400;
            } catch (HttpRequest.HttpRequestException e) {
                found = false;
            }
            if (found) {
                MotorAccidentParser parser = new MotorAccidentParser(MotorAccidentParser.ACCIDENT_DETAIL);
                List<RowMotorAccident> accidents = parser.parseDataSet(request.body());

                if (accidents != null && accidents.size() > 0) {
                    accident = accidents.get(0);

                    // The driver id is written into the record even when empty. The movement
                    // lookup below runs only for a non-empty id.
                    String driverId = RowUsers.getCurrentUser().getTypeMasterCode();
                    accident.setString("driver_id", driverId);

                    try {
                        if (!Util.isEmptyString(driverId)) {
                            HttpRequest req = TmsHttpRequest.get(getApplicationContext(), "/drivers/" + URLEncoder.encode(driverId, "UTF-8") + "/current", null);

                            if (!req.isBodyEmpty() && req.code() < 400) {
                                MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
                                List<RowMovement> moves = mParser.parseDataSet(req.body());

                                if (moves != null && moves.size() > 0) {
                                    RowMovement move = moves.get(0);

                                    // Only the first movement returned is used; its "__tractor_id"
                                    // and "__trailer1_id" fill the record's tractor and trailer.
                                    accident.setString("tractor_id", move.getString("__tractor_id"));
                                    accident.setString("trailer_id", move.getString("__trailer1_id"));
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any failure in the movement lookup is only logged, so the template is
                        // still used without tractor and trailer.
                        Log.d(Util.getTag(getApplicationContext()), "Could not get driver current move details.");
                    }

                    // Written back to the intent because every fragment's setupDisplay loads the
                    // record from the "data" extra, not from this field.
                    getIntent().putExtra("data", accident);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();

            // A null accident here means neither the intent nor the template request supplied a
            // record, so the tabs are left unfilled.
            if (accident != null) {
                setupTabsWithDefaultData();
            } else {
                Toast.makeText(MotorAccidentsDetailActivity.this, "Could not get default accident record.", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration lasts only while the activity is resumed; onPause undoes it.
        getBusInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Any exception from unregistering is caught and logged so onPause always completes.
            getBusInstance().unregister(this);
        } catch (Exception ex) {
            Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
        }
    }

    @Subscribe
    public void busEvent(Integer activityType) {
        // A bus value of 0, when shouldCheckActivty allows it, replaces this screen with
        // DriverWarningActivity, and any unsaved edits are dropped.
        if ((activityType == 0) && shouldCheckActivty()) {
            startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
            finish();
        }
    }

    /**
     * The order matters: setupDisplay fills the fields and forces display mode,
     * changeEditMode(true) then unlocks them, and setDefaults overwrites the accident date with
     * the current date. Fragments not yet created are skipped.
     */
    private void setupTabsWithDefaultData() {
        if (genFrag != null) {
            genFrag.setupDisplay();
            genFrag.changeEditMode(true);
            genFrag.setDefaults();
        }

        if (detFrag != null) {
            detFrag.setupDisplay();
            // DetailsFragment.setupDisplay disables the description, so it is re-enabled here for
            // a new record.
            detFrag.editDescription.setEnabled(true);
        }

        if (conFrag != null) {
            conFrag.setupDisplay();
            conFrag.changeEditMode(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pickers are launched through the activity rather than the fragment, so the raw request
        // codes arrive here. Only RESULT_OK results are applied, and only once genFrag exists.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(Util.getTag(getApplicationContext()), "Activity onActivityResult()");

        if (resultCode == RESULT_OK) {
            if (genFrag != null) {
                switch (requestCode) {
                    case CITY_REQUEST:
                        // The city picker returns a RowCity under "CITY"; the other pickers return
                        // a single string under "result".
                        genFrag.editCityState.setCity((RowCity)data.getSerializableExtra("CITY"));
                        break;
                    case ACCIDENT_TYPE_REQUEST:
                        genFrag.editAccidentType.setText(data.getStringExtra("result"));
                        break;
                    case ROAD_COND_REQUEST:
                        genFrag.editRoadCond.setText(data.getStringExtra("result"));
                        break;
                    case ROAD_TYPE_REQUEST:
                        genFrag.editRoadType.setText(data.getStringExtra("result"));
                        break;
                    case WEATHER_COND_REQUEST:
                        genFrag.editWeatherCond.setText(data.getStringExtra("result"));
                        break;
                    case CON_FACTOR_REQUEST:
                        genFrag.editContribFactors.setText(data.getStringExtra("result"));
                        break;
                    case TIME_OF_DAY_REQUEST:
                        genFrag.editTimeOfDay.setText(data.getStringExtra("result"));
                        break;
                }
            }
        }
    }

    /**
     * Builds one self-closing element, <motoraccident .../>, whose attributes cover only the
     * fields that differ from accident. Each widget's tag holds the field name, used both as the
     * record key and as the attribute name. The result map carries "hasChanged" (Boolean) and
     * "xml" (String). Example: after changing only the address on a record with an id, it yields
     * the id attribute plus the address attribute written by XmlHelper, with hasChanged true.
     */
    private HashMap<String, Object> getChanges() {
        if (accident == null) {
            return null;
        }

        final String NULL = "NULL";
        boolean hasChanged = false;
        StringBuilder xml = new StringBuilder();


        xml.append("<motoraccident ");

        // Only records that already have an id carry one. A new record from the template may have
        // none, and then the element has no id attribute.
        if (!Util.isEmptyString(accident.getString("id"))) {
            xml.append("id=\"");
            xml.append(accident.getString("id"));
            xml.append("\" ");
        }

        if (genFrag != null) {
            if (Util.hasChanged(accident.getDate(genFrag.editAccidentDate.getTag().toString()), genFrag.editAccidentDate.getDate())) {
                XmlHelper.getDateEditXmlForUpdate(xml, genFrag.editAccidentDate);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editAccidentType.getTag().toString()), genFrag.editAccidentType.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, genFrag.editAccidentType);
                hasChanged = true;
            }

            // In add mode tractor, trailer and driver are always sent, even though they match the
            // pre-filled template values. Otherwise the create request would omit them.
            if ((MODE == 0) || Util.hasChanged(accident.getString(genFrag.editTractorId.getTag().toString()), genFrag.editTractorId.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, genFrag.editTractorId);
                hasChanged = true;
            }

            if ((MODE == 0) || Util.hasChanged(accident.getString(genFrag.editTrailerId.getTag().toString()), genFrag.editTrailerId.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, genFrag.editTrailerId);
                hasChanged = true;
            }

            if ((MODE == 0) || Util.hasChanged(accident.getString(genFrag.editDriverId.getTag().toString()), genFrag.editDriverId.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, genFrag.editDriverId);
                hasChanged = true;
            }

            // Spinner position 0 means no day. When the stored record has a day, the literal NULL
            // is sent to clear it; otherwise the selected label is converted to its database value
            // and sent only if it differs.
            if ((genFrag.spinDayOfWeek.getSelectedItemPosition() == 0) && (!Util.isEmptyString(accident.getString("day_of_week")))) {
                xml.append("day_of_week=\"");
                xml.append(NULL);
                xml.append("\" ");
                hasChanged = true;
            } else if (Util.hasChanged(accident.getString("day_of_week"), accident.getDayOfWeekDBValue(genFrag.spinDayOfWeek.getSelectedItem().toString()))) {
                xml.append("day_of_week=\"");
                xml.append(accident.getDayOfWeekDBValue(genFrag.spinDayOfWeek.getSelectedItem().toString()));
                xml.append("\" ");
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editAddress.getTag().toString()), genFrag.editAddress.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, genFrag.editAddress);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editTimeOfDay.getTag().toString()), genFrag.editTimeOfDay.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, genFrag.editTimeOfDay);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editVehiclesTowed.getTag().toString()), genFrag.editVehiclesTowed.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, genFrag.editVehiclesTowed);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editRoadCond.getTag().toString()), genFrag.editRoadCond.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, genFrag.editRoadCond);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editRoadType.getTag().toString()), genFrag.editRoadType.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, genFrag.editRoadType);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editWeatherCond.getTag().toString()), genFrag.editWeatherCond.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, genFrag.editWeatherCond);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(genFrag.editContribFactors.getTag().toString()), genFrag.editContribFactors.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, genFrag.editContribFactors);
                hasChanged = true;
            }

            // Clearing the city widget clears both city and state on the server. Otherwise a
            // different city name sends the picked city together with its state.
            if ((genFrag.editCityState.getCity() == null) && (!Util.isEmptyString(accident.getString("city")))) {
                xml.append("city=\"");
                xml.append(NULL);
                xml.append("\" ");
                xml.append("state=\"");
                xml.append(NULL);
                xml.append("\" ");
                hasChanged = true;
            } else if (genFrag.editCityState.getCity() != null && Util.hasChanged(genFrag.editCityState.getCity().getString("name"), accident.getString("city"))) {
                xml.append("city=\"");
                xml.append(genFrag.editCityState.getCity().getCity());
                xml.append("\" ");
                xml.append("state=\"");
                xml.append(genFrag.editCityState.getCity().getState());
                xml.append("\" ");
                hasChanged = true;
            }
        }

        if (detFrag != null) {
            if (Util.hasChanged(accident.getString(detFrag.editDescription.getTag().toString()), detFrag.editDescription.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, detFrag.editDescription);
                hasChanged = true;
            }
        }

        if (conFrag != null) {
            if (Util.hasChanged(accident.getString(conFrag.editContactName.getTag().toString()), conFrag.editContactName.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editContactName);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editContactPhone.getTag().toString()), conFrag.editContactPhone.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editContactPhone);
                hasChanged = true;
            }

            // Booleans are compared directly. On change, the attribute is named after the checkbox
            // tag and its value is "Y" or "N".
            if (Util.hasChanged(accident.getBoolean(conFrag.checkPoliceReport.getTag().toString()).booleanValue(), conFrag.checkPoliceReport.isChecked())) {
                xml.append(conFrag.checkPoliceReport.getTag().toString());
                xml.append("=\"");
                xml.append(conFrag.checkPoliceReport.isChecked() ? "Y" : "N");
                xml.append("\" ");
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getBoolean(conFrag.checkCitationIssued.getTag().toString()).booleanValue(), conFrag.checkCitationIssued.isChecked())) {
                xml.append(conFrag.checkCitationIssued.getTag().toString());
                xml.append("=\"");
                xml.append(conFrag.checkCitationIssued.isChecked() ? "Y" : "N");
                xml.append("\" ");
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editOfficersName.getTag().toString()), conFrag.editOfficersName.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editOfficersName);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editBadgeNumber.getTag().toString()), conFrag.editBadgeNumber.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editBadgeNumber);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editReportNumber.getTag().toString()), conFrag.editReportNumber.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editReportNumber);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editPoliceDept.getTag().toString()), conFrag.editPoliceDept.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editPoliceDept);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editPoliceContact.getTag().toString()), conFrag.editPoliceContact.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editPoliceContact);
                hasChanged = true;
            }

            if (Util.hasChanged(accident.getString(conFrag.editPolicePhone.getTag().toString()), conFrag.editPolicePhone.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, conFrag.editPolicePhone);
                hasChanged = true;
            }
        }

        // Closes the element even when nothing changed, so "xml" is always a well-formed empty or
        // partial update.
        xml.append("/>");

        HashMap<String, Object> results = new HashMap<>();
        results.put("hasChanged", hasChanged);
        results.put("xml", xml.toString());
        return results;
    }

    private void cancelEdit() {
        // Computes the full change set just to see whether anything would be lost. Without changes
        // there is no prompt: edit mode simply ends, add mode closes the screen, and display mode
        // does nothing.
        if (accident == null || !(boolean)getChanges().get("hasChanged")) {
            // If there is nothing to revert, just exit edit mode
            if (MODE == 1) {
                changeAllEditModes(false);
                MODE = 2;
            } else if (MODE == 0){
                finish();
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getResources().getString(R.string.cancel_message));
            alert.setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (MODE == 1) {
                                changeAllEditModes(false);
                                MODE = 2;
                                // Reloads every tab from the stored record so the discarded edits
                                // disappear from the widgets. changeAllEditModes has already set
                                // MODE to 2.
                                setupAllDisplays();
                            } else if (MODE == 0) {
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void sendUpdateRequest() {
        // No request is sent unless getChanges reports a change and the required fields are
        // filled; a failed required check leaves the screen in edit mode.
        HashMap<String, Object> results = getChanges();

        if (results == null) {
            changeAllEditModes(false);
        } else if (!(boolean)results.get("hasChanged")) {
            Toast.makeText(MotorAccidentsDetailActivity.this, "No values have changed.", Toast.LENGTH_SHORT).show();
            // This leaves edit mode even in add mode, because changeAllEditModes(false) sets MODE
            // to 2.
            changeAllEditModes(false);
        } else {
            if (requiredFieldsArePopulated()) {
                String xml = (String)results.get("xml");
                new SendUpdateTask().execute(xml);
            }
        }
    }

    /**
     * Checks the four required general-tab fields and reports all missing ones in one toast.
     * Example: tractor and driver both empty gives "...to submit this report:" followed by
     * "Tractor ID, Driver ID." on the following line. Callers must ensure genFrag exists, since it
     * is dereferenced without a null check.
     */
    private boolean requiredFieldsArePopulated() {
        List<String> listNotPopulated = new ArrayList<>();
        boolean passesCheck = true;

        // General tab
        if (genFrag.editAccidentDate.getDate() == null) {
            listNotPopulated.add("Accident date");
            passesCheck = false;
        }

        if (Util.isEmptyString(genFrag.editAccidentType.getText())) {
            listNotPopulated.add("Accident type");
            passesCheck = false;
        }

        if (Util.isEmptyString(genFrag.editTractorId.getText().toString())) {
            listNotPopulated.add("Tractor ID");
            passesCheck = false;
        }

        if (Util.isEmptyString(genFrag.editDriverId.getText().toString())) {
            listNotPopulated.add("Driver ID");
            passesCheck = false;
        }

        if (!passesCheck) {
            boolean firstPass = true;
            StringBuilder builder = new StringBuilder("The following required fields must be populated to submit this report:\n\n");

            for (String field : listNotPopulated) {
                // Puts a separator before every name except the first, giving a comma-separated
                // list.
                if (!firstPass) {
                    builder.append(", ");
                } else {
                    firstPass = false;
                }

                builder.append(field);
            }

            builder.append(".");
            Toast.makeText(MotorAccidentsDetailActivity.this, builder.toString(), Toast.LENGTH_LONG).show();
        }

        return passesCheck;
    }

    /**
     * Applies one mode to every created tab and keeps MODE in step: true means 1, false means 2.
     * Callers that want add mode must not route through this, because it never sets 0.
     */
    private void changeAllEditModes(boolean editMode) {
        if (genFrag != null) {
            genFrag.changeEditMode(editMode);
        }

        if (detFrag != null) {
            detFrag.editDescription.setEnabled(editMode);
        }

        if (conFrag != null) {
            conFrag.changeEditMode(editMode);
        }

        if (editMode) {
            MODE = 1;
        } else {
            MODE = 2;
        }

        // Forces onCreateOptionsMenu to run again, so Send, Cancel and Edit visibility follows the
        // new MODE.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Refills every created tab from the stored record; each setupDisplay also forces display
     * mode.
     */
    private void setupAllDisplays() {
        if (genFrag != null) {
            genFrag.setupDisplay();
        }

        if (detFrag != null) {
            detFrag.setupDisplay();
        }

        if (conFrag != null) {
            conFrag.setupDisplay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (accident != null) {
            // Only the record is saved, not MODE or unsaved widget values; the static MODE simply
            // persists while the process lives.
            outState.putSerializable("accident", accident);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // An accident already set from the intent in onCreate takes priority over the saved copy.
        if ((accident == null) && savedInstanceState.containsKey("accident")) {
            accident = (RowMotorAccident)savedInstanceState.getSerializable("accident");
        }
    }

    /**
     * PUTs the change XML to the create or update endpoint, chosen by MODE at run time. On success
     * it adopts the server's returned record as the new baseline.
     */
    class SendUpdateTask extends AsyncTask<String, Void, Void> {
        boolean updateSuccess = false;
        String response = "";

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(MotorAccidentsDetailActivity.this, "", "Updating motor accident...", true);
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpRequest request;

            if (MODE == 0) {
                request = TmsHttpRequest.put(getApplicationContext(), "/motorAccidents/create", params[0]);
            } else {
                request = TmsHttpRequest.put(getApplicationContext(), "/motorAccidents/update", params[0]);
            }

            // An empty body or a status of 400 or above counts as failure, and the raw body is
            // kept for the error toast.
            boolean failed;
            try {
                failed = request.isBodyEmpty() || request.code() >= 400;
            } catch (HttpRequest.HttpRequestException e) {
                response = "Could not update or create the accident record. Please try again later.";
                return null;
            }
            if (failed) {
                updateSuccess = false;
                response = request.body();
            } else {
                MotorAccidentParser parser = new MotorAccidentParser(MotorAccidentParser.ACCIDENT_DETAIL);
                List<RowMotorAccident> accs = parser.parseDataSet(request.body());

                // A successful response must contain at least one record; the first one replaces
                // accident.
                if (accs.size() > 0) {
                    accident = accs.get(0);
                    // Updating the extra lets later setupDisplay calls show the saved values
                    // instead of the pre-edit ones.
                    getIntent().putExtra("data", accident);
                    updateSuccess = true;
                } else {
                    updateSuccess = false;
                    response = "Could not update or create the accident record. Please try again later.";
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();

            if (updateSuccess) {
                // MODE is still 0 here for a create, so the success toast appears only for new
                // records; updates finish silently.
                if (MODE == 0) {
                    Toast.makeText(MotorAccidentsDetailActivity.this, "Motor Accident added successfully.", Toast.LENGTH_LONG).show();
                }

                // Returning to mode 2 also makes later saves use the update endpoint, since the
                // record now comes from the server.
                MODE = 2;
                changeAllEditModes(false);
            } else {
                // On failure the screen stays in its current mode, so the user can correct fields
                // and send again.
                Toast.makeText(MotorAccidentsDetailActivity.this, TmsHttpRequest.cleanErrorResponse(response), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the tabs and records each created fragment in the activity's fields. addMode is read
     * once when the adapter is constructed, so the page count does not change if MODE changes
     * later.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        boolean addMode = MODE == 0;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new GeneralFragment();
                    // This assignment is the only way genFrag, detFrag and conFrag get set.
                    genFrag = (GeneralFragment)fragment;
                    break;
                case 1:
                    fragment = new DetailsFragment();
                    detFrag = (DetailsFragment)fragment;
                    break;
                case 2:
                    fragment = new ContactsFragment();
                    conFrag = (ContactsFragment)fragment;
                    break;
                case 3:
                    // In add mode getCount is 3, so position 3 is never requested and the null
                    // here is not reached by the pager.
                    if (!addMode) {
                        fragment = new CommentListFragment();
                    }
                    commFrag = (CommentListFragment)fragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // New records get no comments tab, since they have no server record for comments to
            // attach to yet.
            return addMode ? 3 : 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device locale. Positions outside 0 to 3 would yield
            // null.
            Locale l = Locale.getDefault();
            String s = null;

            switch (position) {
                case 0:
                    s = getString(R.string.general).toUpperCase(l);
                    break;
                case 1:
                    s = getString(R.string.details).toUpperCase(l);
                    break;
                case 2:
                    s = getString(R.string.activity_contacts_list_title).toUpperCase(l);
                    break;
                case 3:
                    s = getString(R.string.comments).toUpperCase(l);
                    break;
            }

            return s;
        }
    }

    /**
     * Holds the accident's main fields. Its picker buttons launch ThumbListActivity or the city
     * picker through the host activity, and the host writes the results back into these fields.
     */
    public static class GeneralFragment extends Fragment {
        Intent intent;
        View rootView;
        Activity activity;
        /**
         * Reloaded from the intent on every setupDisplay call, so it follows the latest stored
         * record.
         */
        RowMotorAccident accident;

        TableLayout layout;
        @InjectView(R.id.tractor_id) EditText editTractorId;
        @InjectView(R.id.trailer_id) EditText editTrailerId;
        @InjectView(R.id.driver_id) EditText editDriverId;
        @InjectView(R.id.vehicles_towed) EditText editVehiclesTowed;
        @InjectView(R.id.address) EditText editAddress;
        @InjectView(R.id.accident_date) DateEdit editAccidentDate;
        @InjectView(R.id.accident_type) ThumbEdit editAccidentType;
        @InjectView(R.id.time_of_day) ThumbEdit editTimeOfDay;
        @InjectView(R.id.road_cond) ThumbEdit editRoadCond;
        @InjectView(R.id.road_type) ThumbEdit editRoadType;
        @InjectView(R.id.weather_cond) ThumbEdit editWeatherCond;
        @InjectView(R.id.contrib_factor) ThumbEdit editContribFactors;
        @InjectView(R.id.city_state) CityEdit editCityState;
        @InjectView(R.id.day_of_week) Spinner spinDayOfWeek;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_motor_accident_general, container, false);
            layout = (TableLayout)rootView.findViewById(R.id.tableLayout);
            activity = getActivity();
            intent = activity.getIntent();

            // Use Butter Knife to reduce boilerplate code and sanity check that the view is bound to the fragment.
            ButterKnife.inject(this, rootView);

            // The four fields marked with the required hint are exactly the ones
            // requiredFieldsArePopulated checks.
            editAccidentDate.getEditText().setHint(getResources().getString(R.string.required));
            editAccidentDate.getEditText().setHintTextColor(getResources().getColor(R.color.disabled_text));

            editAccidentType.getEditText().setHint(getResources().getString(R.string.required));
            editAccidentType.getEditText().setHintTextColor(getResources().getColor(R.color.disabled_text));

            editTractorId.setHint(getResources().getString(R.string.required));
            editTractorId.setHintTextColor(getResources().getColor(R.color.disabled_text));

            editDriverId.setHint(getResources().getString(R.string.required));
            editDriverId.setHintTextColor(getResources().getColor(R.color.disabled_text));
            // Driver ID is disabled here once, and changeEditMode never re-enables it, so it
            // always shows the pre-filled value.
            editDriverId.setEnabled(false);

            LmeUtil.setFieldsHidden(layout, "motoraccident");

            editCityState.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launched from the activity so the unmodified CITY_REQUEST code reaches the
                    // activity's onActivityResult.
                    getActivity().startActivityForResult(editCityState.getIntent(), CITY_REQUEST);
                }
            });

            // Each master-data picker uses kind "SAFETY_MASTERS" and passes a "type" pair to
            // ThumbListActivity. The one-letter code is the only thing that differs between the
            // six pickers.
            editAccidentType.setThumbKind("SAFETY_MASTERS");
            editAccidentType.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editAccidentType.getIntent().putExtra("param", new String[] {"type", "M"});

            editAccidentType.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only while the field's text box is focusable. This keeps
                    // taps in display mode from starting it.
                    if (editAccidentType.getEditText().isFocusable()) {
                        getActivity().startActivityForResult(editAccidentType.getIntent(), ACCIDENT_TYPE_REQUEST);
                    }
                }
            });

            editTimeOfDay.setThumbKind("SAFETY_MASTERS");
            editTimeOfDay.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editTimeOfDay.getIntent().putExtra("param", new String[] {"type", "T"});

            editTimeOfDay.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editTimeOfDay.getEditText().isFocusable()) {
                        getActivity().startActivityForResult(editTimeOfDay.getIntent(), TIME_OF_DAY_REQUEST);
                    }
                }
            });

            editRoadCond.setThumbKind("SAFETY_MASTERS");
            editRoadCond.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editRoadCond.getIntent().putExtra("param", new String[] {"type", "R"});

            editRoadCond.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editRoadCond.getEditText().isFocusable()) {
                        getActivity().startActivityForResult(editRoadCond.getIntent(), ROAD_COND_REQUEST);
                    }
                }
            });

            editRoadType.setThumbKind("SAFETY_MASTERS");
            editRoadType.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editRoadType.getIntent().putExtra("param", new String[] {"type", "B"});

            editRoadType.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editRoadType.getEditText().isFocusable()) {
                        getActivity().startActivityForResult(editRoadType.getIntent(), ROAD_TYPE_REQUEST);
                    }
                }
            });

            editWeatherCond.setThumbKind("SAFETY_MASTERS");
            editWeatherCond.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editWeatherCond.getIntent().putExtra("param", new String[] {"type", "W"});

            editWeatherCond.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editWeatherCond.getEditText().isFocusable()) {
                        getActivity().startActivityForResult(editWeatherCond.getIntent(), WEATHER_COND_REQUEST);
                    }
                }
            });

            editContribFactors.setThumbKind("SAFETY_MASTERS");
            editContribFactors.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editContribFactors.getIntent().putExtra("param", new String[]{"type", "C"});

            editContribFactors.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editContribFactors.getEditText().isFocusable()) {
                        getActivity().startActivityForResult(editContribFactors.getIntent(), CON_FACTOR_REQUEST);
                    }
                }
            });

            // Only display mode fills the fields on creation. In add mode the fields are filled
            // later by setupTabsWithDefaultData once the template arrives.
            if (MODE == 2) {
                setupDisplay();
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clears the injected views so they are not used after the fragment's view is
            // destroyed.
            ButterKnife.reset(this);
        }

        /**
         * Toggles the plain views with setEnabled, and the date and picker widgets with their own
         * edit and display modes.
         */
        void changeEditMode(boolean editMode) {
            // Tractor ID is never editable; it is filled from the driver's current movement
            editTractorId.setEnabled(false);
            editTrailerId.setEnabled(editMode);
            editVehiclesTowed.setEnabled(editMode);
            editCityState.setButtonVisible(editMode);
            editCityState.setEditFocusable(editMode);
            spinDayOfWeek.setEnabled(editMode);
            editAddress.setEnabled(editMode);

            if (editMode) {
                editAccidentDate.setEditMode();
                editAccidentType.setEditMode();
                editTimeOfDay.setEditMode();
                editRoadCond.setEditMode();
                editRoadType.setEditMode();
                editWeatherCond.setEditMode();
                editContribFactors.setEditMode();
            } else {
                editAccidentDate.setDisplayMode();
                editAccidentType.setDisplayMode();
                editTimeOfDay.setDisplayMode();
                editRoadCond.setDisplayMode();
                editRoadType.setDisplayMode();
                editWeatherCond.setDisplayMode();
                editContribFactors.setDisplayMode();
            }
        }

        void setDefaults() {
            // Used only for new records, so they start with the current date and time rather than
            // the template's date.
            editAccidentDate.setDate(new Date());
        }

        void setupDisplay() {
            // Forces display mode before filling the fields, so callers that want editing must
            // call changeEditMode(true) afterwards.
            changeEditMode(false);

            if (intent.hasExtra("data")) {
                // The intent's "data" extra must hold a record by this point, because every line
                // below reads from it.
                accident = (RowMotorAccident)intent.getSerializableExtra("data");
            }

            editAccidentDate.setDate(accident.getDate("accident_date"));
            editAccidentType.setText(accident.getString("accident_code"));
            editTractorId.setText(accident.getString("tractor_id"));
            editTrailerId.setText(accident.getString("trailer_id"));
            editDriverId.setText(accident.getString("driver_id"));
            editTimeOfDay.setText(accident.getString("time_of_day"));
            editVehiclesTowed.setText(accident.getString("number_towed"));
            editRoadCond.setText(accident.getString("road_cond"));
            editRoadType.setText(accident.getString("road_type"));
            editWeatherCond.setText(accident.getString("weather_cond"));
            editContribFactors.setText(accident.getString("contrib_factor"));
            editAddress.setText(accident.getString("address"));

            // The city widget is rebuilt from the stored name and state, so getChanges compares it
            // by "name" against the record's "city".
            RowCity city = new RowCity();
            city.setString("name", accident.getString("city"));
            city.setString("state_id", accident.getString("state"));
            editCityState.setCity(city);

            // The stored day value is used directly as the spinner position, so position 0 stands
            // for no day, matching the NULL case in getChanges.
            spinDayOfWeek.setSelection(accident.getInt("day_of_week"));
        }
    }

    /**
     * Shows the free-text description. The activity toggles it by enabling or disabling
     * editDescription directly rather than through a mode method.
     */
    public static class DetailsFragment extends Fragment {
        Intent intent;
        View rootView;
        Activity activity;
        RowMotorAccident accident;

        @InjectView(R.id.description) EditText editDescription;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_motor_accident_details, container, false);
            activity = getActivity();
            intent = activity.getIntent();

            // Use Butter Knife to reduce boilerplate code and sanity check that the view is bound to the fragment.
            ButterKnife.inject(this, rootView);

            // Applies field hiding to this single view, since there is no table layout here.
            LmeUtil.setSingleFieldHidden(editDescription, "motoraccident");

            // In other modes the activity fills this tab later, through setupTabsWithDefaultData
            // or setupAllDisplays.
            if (MODE == 2) {
                setupDisplay();
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ButterKnife.reset(this);
        }

        public void setupDisplay() {
            // Always re-reads the extra, so after a save or cancel it shows the latest stored
            // record.
            accident = (RowMotorAccident)intent.getSerializableExtra("data");
            editDescription.setEnabled(false);

            if (accident != null) {
                editDescription.setText(accident.getString("description"));
            }
        }
    }

    /**
     * Holds contact and police details. Like the general tab, it re-reads the record from the
     * intent on every setupDisplay.
     */
    public static class ContactsFragment extends Fragment {
        Intent intent;
        View rootView;
        Activity activity;
        RowMotorAccident accident;

        TableLayout layout;
        @InjectView(R.id.contact_name) EditText editContactName;
        @InjectView(R.id.contact_phone) PhoneNumberEdit editContactPhone;
        @InjectView(R.id.police_report) CheckBox checkPoliceReport;
        @InjectView(R.id.citation_issued) CheckBox checkCitationIssued;
        @InjectView(R.id.officers_name) EditText editOfficersName;
        @InjectView(R.id.badge_number) EditText editBadgeNumber;
        @InjectView(R.id.report_number) EditText editReportNumber;
        @InjectView(R.id.police_dept) EditText editPoliceDept;
        @InjectView(R.id.internal_contact) EditText editPoliceContact;
        @InjectView(R.id.police_phone) PhoneNumberEdit editPolicePhone;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_motor_accident_contacts, container, false);
            activity = getActivity();
            intent = activity.getIntent();
            layout = (TableLayout)rootView.findViewById(R.id.tableLayout);

            // Use Butter Knife to reduce boilerplate code and sanity check that the view is bound to the fragment.
            ButterKnife.inject(this, rootView);

            // Runs after injection so the table's rows exist when hiding is applied.
            LmeUtil.setFieldsHidden(layout, "motoraccident");

            if (MODE == 2) {
                setupDisplay();
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ButterKnife.reset(this);
        }

        public void setupDisplay() {
            changeEditMode(false);
            // Re-read every time, so values saved by SendUpdateTask appear here on the next
            // refresh.
            accident = (RowMotorAccident)intent.getSerializableExtra("data");

            if (accident != null) {
                editContactName.setText(accident.getString("contact_name"));
                editContactPhone.setText(accident.getString("phone"));
                // The record's boolean getter feeds the checkboxes; getChanges later compares the
                // same values against isChecked.
                checkPoliceReport.setChecked(accident.getBoolean("police_report"));
                checkCitationIssued.setChecked(accident.getBoolean("citation_issued"));
                editOfficersName.setText(accident.getString("police_name"));
                editBadgeNumber.setText(accident.getString("police_badge"));
                editReportNumber.setText(accident.getString("police_report_no"));
                editPoliceDept.setText(accident.getString("police_dept"));
                editPoliceContact.setText(accident.getString("police_contact"));
                editPolicePhone.setText(accident.getString("police_phone"));
            }
        }

        /**
         * Private but still callable from the enclosing activity, since nested classes share
         * private access.
         */
        private void changeEditMode(boolean enabled) {
            editContactName.setEnabled(enabled);
            editContactPhone.setEnabled(enabled);
            // The phone fields also toggle touch focusability, so they stop taking focus when
            // disabled and regain it when edit mode is turned on again.
            editContactPhone.setFocusableInTouchMode(enabled);

            checkPoliceReport.setEnabled(enabled);
            checkCitationIssued.setEnabled(enabled);
            editOfficersName.setEnabled(enabled);
            editBadgeNumber.setEnabled(enabled);
            editReportNumber.setEnabled(enabled);
            editPoliceDept.setEnabled(enabled);
            editPoliceContact.setEnabled(enabled);
            editPolicePhone.setEnabled(enabled);
            editPolicePhone.setFocusableInTouchMode(enabled);
        }
    }
}
