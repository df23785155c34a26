/*
 * Records a new position for either a tractor, with its drivers and up to three trailers, or a
 * single trailer, and posts it to a dispatch endpoint. onCreate reads the equipmentId and type
 * extras, hides rows that do not apply to the type or to the dispatch control limits, and wires
 * picker buttons that start a selection activity for result. onActivityResult writes the chosen
 * value back into the field that matches the request code. Choosing a location id runs
 * UpdateLocationFieldsTask, which fills and locks the name and city fields; emptying the id
 * unlocks them again. The send menu item checks city and date, then LocateTask posts the form,
 * shows the response body and finishes with RESULT_OK when the status is below 400; both tasks
 * share the pd dialog field.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowDispatchControl;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class LocateActivity extends LmeActivity {
    
    /**
     * Expected values of the "type" extra; onCreate treats any value other than TRAILER with the
     * tractor layout, while LocateTask chooses the tractor endpoint only for an exact TRACTOR
     * match.
     */
    public static final String TYPE_TRACTOR = "TRACTOR";
    public static final String TYPE_TRAILER = "TRAILER";
    
    /**
     * editTractor, the driver fields and trailers 2 and 3 are only looked up in tractor mode and
     * stay null in trailer mode, so any code touching them must be reached only when the type is
     * not TRAILER.
     */
    ThumbEdit editTractor, editDriver1, editDriver2, editTrailer1, editTrailer2, editTrailer3, editLocationId;
    EditText editLocationName;
    CityEdit editLocationCsz;
    DateTimeEdit editDate;
    String type;
    String equipmentId;
    /**
     * Set to true by LocateTask when the post returns a status below 400, and never set back to
     * false.
     */
    boolean isSuccess;
    /**
     * Holds whichever progress dialog was shown last; each task's onPostExecute dismisses the
     * dialog stored here.
     */
    ProgressDialog pd;
    Intent intent;
    /**
     * Location id as last recorded when the id box lost focus or a lookup succeeded; the focus
     * listener compares against it to notice that a previously set id has been erased.
     */
    String oldLocationId;
    /**
     * Used to grey out the name and city text while they hold values copied from a looked-up
     * location.
     */
    int disabledTextColor;
    
    CheckBox checkDropTrailer1;
    CheckBox checkDropTrailer2;
    CheckBox checkDropTrailer3;
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; no
     * listener in this class starts TRACTOR_REQUEST.
     */
    static final int TRACTOR_REQUEST = 0;
    static final int DRIVER_1_REQUEST = 1;
    static final int DRIVER_2_REQUEST = 2;
    static final int TRAILER_1_REQUEST = 3;
    static final int TRAILER_2_REQUEST = 4;
    static final int TRAILER_3_REQUEST = 5;
    static final int LOCATION_REQUEST = 6;    
    static final int CITY_REQUEST = 7;    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate);
        
        // The caller supplies the equipment id to move and whether it is a tractor or a trailer.
        intent = this.getIntent();
        equipmentId = intent.getStringExtra("equipmentId");
        type = intent.getStringExtra("type");
        
        disabledTextColor = getResources().getColor(R.color.disabled_text);
        
        // These views exist in both modes; the rest are only needed for a tractor.
        editTrailer1 = (ThumbEdit) findViewById(R.id.trailer1Id);
        editDate = (DateTimeEdit) findViewById(R.id.locateDate);
        editLocationId = (ThumbEdit) findViewById(R.id.locationId);
        editLocationName = (EditText) findViewById(R.id.locationName);
        editLocationCsz = (CityEdit) findViewById(R.id.locationCsz);
        
        // A trailer move has only one trailer field, so every tractor, driver, drop and extra
        // trailer row is hidden and the first trailer label is changed.
        if(TYPE_TRAILER.equals(type)) {
            this.setTitle("Move Trailer");
            ((TextView) findViewById(R.id.trailer1IdLabel)).setText(getResources().getString(R.string.activity_trailer_title));
            findViewById(R.id.tractorRow).setVisibility(View.GONE);
            findViewById(R.id.driver1Row).setVisibility(View.GONE);
            findViewById(R.id.driver2Row).setVisibility(View.GONE);
            findViewById(R.id.dropTrailer1Row).setVisibility(View.GONE);
            findViewById(R.id.dropTrailer2Row).setVisibility(View.GONE);
            findViewById(R.id.trailer2Row).setVisibility(View.GONE);
            findViewById(R.id.dropTrailer3Row).setVisibility(View.GONE);
            findViewById(R.id.trailer3Row).setVisibility(View.GONE);
        }
        else {
            // Found only in tractor mode; setupTractorListeners must run after these assignments
            // because it dereferences them.
            editTractor = (ThumbEdit) findViewById(R.id.tractorId);
            editDriver1 = (ThumbEdit) findViewById(R.id.driver1Id);
            editDriver2 = (ThumbEdit) findViewById(R.id.driver2Id);
            checkDropTrailer1 = (CheckBox) findViewById(R.id.dropTrailer1);
            editTrailer2 = (ThumbEdit) findViewById(R.id.trailer2Id);
            checkDropTrailer2 = (CheckBox) findViewById(R.id.dropTrailer2);
            editTrailer3 = (ThumbEdit) findViewById(R.id.trailer3Id);
            checkDropTrailer3 = (CheckBox) findViewById(R.id.dropTrailer3);
            
            setupTractorListeners();
            
        }
        
        editTrailer1.setThumbKind("TRAILER");
        editTrailer1.setTitle("Trailers");
        editTrailer1.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The picker starts only while the text box is focusable, so a field made
                // read-only ignores its button.
                if(editTrailer1.getEditText().isFocusable()) {
                    startActivityForResult(editTrailer1.getIntent(), TRAILER_1_REQUEST);
                }
            }
        });
        
        editLocationId.setThumbKind("LOCATION");
        editLocationId.setTitle("Locations");
        editLocationId.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(editLocationId.getEditText().isFocusable()) {
                    startActivityForResult(editLocationId.getIntent(), LOCATION_REQUEST);
                }
            }
        });
        // Fires on both gaining and losing focus; the empty-text check runs either way.
        editLocationId.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Example: oldLocationId is "L1" and the user deletes the id, so the name and city
                // copied from L1 are cleared and made editable again for a free-form location.
                if(Util.isEmptyString(((EditText) v).getText().toString()) && !Util.isEmptyString(oldLocationId)) {
                    
                    // user tried to delete entire locationId text, clear associated fields
                    clearLocationFields();
                    setLocationFieldsFocusable(true);
                }
                // Remembering the id only on focus loss means the comparison above always uses the
                // value from before the current edit.
                if(!hasFocus) {
                    oldLocationId = ((EditText) v).getText().toString();
                }
            }
        });
        
        // The city cannot be typed; it is only set through the CITY_REQUEST picker or a location
        // lookup.
        editLocationCsz.setEditFocusable(false);
        editLocationCsz.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                startActivityForResult(editLocationCsz.getIntent(), CITY_REQUEST);
            }
        });
        
        // The equipment being moved is prefilled from the extra and locked so it cannot be
        // changed.
        if(TYPE_TRAILER.equals(type)) {
            editTrailer1.setText(equipmentId);
            editTrailer1.setDisplayMode();
        }
        else {
            editTractor.setText(equipmentId);
            editTractor.setDisplayMode();
        }
        
        // Hide unneeded fields        
        if(RowDispatchControl.getInstance() != null) {
            TableRow control = RowDispatchControl.getInstance();
            // A limit of 1 hides trailers 2 and 3 and relabels trailer 1, a limit of 2 hides
            // trailer 3, and any other value, such as 3, keeps all rows.
            switch(control.getInt("maximum_trailers")) {
            case 1:
                findViewById(R.id.dropTrailer2Row).setVisibility(View.GONE);
                findViewById(R.id.trailer2Row).setVisibility(View.GONE);
                findViewById(R.id.dropTrailer3Row).setVisibility(View.GONE);
                findViewById(R.id.trailer3Row).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.trailer1IdLabel)).setText(getResources().getString(R.string.activity_trailer_title));
                break;
            case 2:
                findViewById(R.id.dropTrailer3Row).setVisibility(View.GONE);
                findViewById(R.id.trailer3Row).setVisibility(View.GONE);
                break;    
                
            default:
                break;
            }
            
            // With one driver allowed, the second driver row is hidden and the first gets the
            // singular label.
            if(1 == control.getInt("maximum_drivers")) {
                findViewById(R.id.driver2Row).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.driver1Label)).setText(getResources().getString(R.string.activity_driver_title));
            }
        }
    }
    
    /**
     * Wires the driver and extra trailer pickers used only in tractor mode, and prefills drivers
     * from the "driver1" and "driver2" extras.
     */
    private void setupTractorListeners() {
        
        // When no dispatch control row exists, driver assignments are treated as not enforced.
        TableRow dispatchControl = RowDispatchControl.getInstance();
        boolean driverAssignmentsEnforced = false;
        if ( dispatchControl != null){
            driverAssignmentsEnforced = dispatchControl.getBoolean("driver_assignments");
        }
        
        editDriver1.setThumbKind("DRIVER");
        editDriver1.setTitle("Drivers");
        editDriver1.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(editDriver1.getEditText().isFocusable()) {
                    startActivityForResult(editDriver1.getIntent(), DRIVER_1_REQUEST);
                }
            }
        });
        
        if (getIntent().hasExtra("driver1")){
            editDriver1.setText(getIntent().getStringExtra("driver1"));
        }
        // When assignments are enforced the driver field is locked, even if no driver extra was
        // supplied and it is empty.
        if (driverAssignmentsEnforced){      
        	editDriver1.setDisplayMode();
        }
        
        editDriver2.setThumbKind("DRIVER");
        editDriver2.setTitle("Drivers");
        editDriver2.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(editDriver2.getEditText().isFocusable()) {
                    startActivityForResult(editDriver2.getIntent(), DRIVER_2_REQUEST);
                }
            }
        });
        
        if(getIntent().hasExtra("driver2")){
            editDriver2.setText(getIntent().getStringExtra("driver2"));
        }
        if (driverAssignmentsEnforced) {
        	editDriver2.setDisplayMode();
        }
        
        editTrailer2.setThumbKind("TRAILER");
        editTrailer2.setTitle("Trailers");
        editTrailer2.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(editTrailer2.getEditText().isFocusable()) {
                    startActivityForResult(editTrailer2.getIntent(), TRAILER_2_REQUEST);
                }
            }
        });
        
        editTrailer3.setThumbKind("TRAILER");
        editTrailer3.setTitle("Trailers");
        editTrailer3.setButtonOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(editTrailer3.getEditText().isFocusable()) {
                    startActivityForResult(editTrailer3.getIntent(), TRAILER_3_REQUEST);
                }
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.report_send, menu);
        return true;
    }
    
    /**
     * Only the send item has an action; true is returned for every item, marking it as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_report_send:
            locate();
            break;
        default:
            break;
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers leave every field unchanged; each picker returns its choice in the
        // "result" extra.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
            case TRACTOR_REQUEST:
                editTractor.setText(data.getStringExtra("result"));
                editTractor.clearFocus();
                break;
            case DRIVER_1_REQUEST:
                editDriver1.setText(data.getStringExtra("result"));
                editDriver1.clearFocus();
                break;
            case DRIVER_2_REQUEST:
                editDriver2.setText(data.getStringExtra("result"));
                editDriver2.clearFocus();
                break;
            case TRAILER_1_REQUEST:
                editTrailer1.setText(data.getStringExtra("result"));
                editTrailer1.clearFocus();
                break;
            case TRAILER_2_REQUEST:
                editTrailer2.setText(data.getStringExtra("result"));
                editTrailer2.clearFocus();
                break;
            case TRAILER_3_REQUEST:
                editTrailer3.setText(data.getStringExtra("result"));
                editTrailer3.clearFocus();
                break;
              
            // execute runs onPreExecute, which clears the location fields, before the next line
            // reads the id; the chosen id is written back, with oldLocationId, by onPostExecute
            // when the lookup succeeds.
            case LOCATION_REQUEST:
                new UpdateLocationFieldsTask().execute(data.getStringExtra("result"));
                oldLocationId = editLocationId.getText();
                // Name and city are locked while they describe a known location.
                setLocationFieldsFocusable(false);
                break;
            case CITY_REQUEST:
                // The city picker returns a whole RowCity under "CITY" rather than an id string.
                editLocationCsz.setCity((RowCity) data.getSerializableExtra("CITY"));
                break;
            }
        }
    }
    
    /**
     * Empties the id, name and city text together so no stale part of a previous location remains.
     */
    private void clearLocationFields() {
        editLocationId.setText("");
        editLocationName.setText("");
        editLocationCsz.setText("");
    }
    
    /**
     * Focusability and text colour change together so locked fields look disabled: grey when
     * false, black when true.
     */
    private void setLocationFieldsFocusable(boolean focusable) {
        editLocationName.setFocusable(focusable);
        editLocationCsz.setFocusable(focusable);
        
        if(!focusable) {
            editLocationName.setTextColor(disabledTextColor);
            editLocationCsz.getEditText().setTextColor(disabledTextColor);
        }
        else {
            editLocationName.setTextColor(Color.BLACK);
            editLocationCsz.getEditText().setTextColor(Color.BLACK);
        }
    }
    
    /**
     * Only city and date are required; they are checked in that order, so at most one message is
     * shown per press.
     */
    private void locate() {
        
        if(editLocationCsz.getCity() == null) {
            Toast.makeText(this, "You must selected a locate city.", Toast.LENGTH_LONG).show();
        }
        else if(editDate.getDate() == null) {
            Toast.makeText(this, "You must enter a date.", Toast.LENGTH_LONG).show();
        }
        else {
            new LocateTask().execute();
        }
        
    }
    
    /**
     * Posts the locate or move request off the main thread and hands the response body back as a
     * string.
     */
    class LocateTask extends AsyncTask<Void, Void, String> {
        
        @Override
        protected void onPreExecute() {
            String progressMessage;
            if(TYPE_TRAILER.equals(type)) {
                progressMessage = "Moving Trailer...";
            }
            else {
                progressMessage = "Locating Tractor...";
            }
            // Indeterminate dialog; it stays until onPostExecute dismisses it.
            pd = ProgressDialog.show(LocateActivity.this, "", progressMessage, true);
        }
        
        @Override
        protected String doInBackground(Void... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            HttpRequest request;
            String url;
            
            // Trailer 1 is always sent, even when empty, since it is the moved trailer in trailer
            // mode.
            params.put("trailer1Id", editTrailer1.getText());
            
            // locate() already ensured the date is non-null before this task starts.
            params.put("locateDate", DataFormatter.DATETIME_SEND_FORMATTER.format(editDate.getDate()));
            
            if(!Util.isEmptyString(editLocationId.getText())) {
                params.put("locationId", editLocationId.getText());
            }
            try {
                if (!Util.isEmptyString(editLocationName.getText().toString())){
                    // The name is sent URL-encoded as UTF-8; if encoding throws, the name is left
                    // out and the request still goes ahead.
                    params.put("locationName", URLEncoder.encode(editLocationName.getText().toString(), "UTF-8"));
                }                
            }
            catch(Exception e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to encode locationName");
            }
            // getCity() is non-null here because locate() refuses to start the task without a
            // city.
            params.put("cityId", editLocationCsz.getCity().get("id"));
            
            // Optional tractor values are added only when filled, and each drop flag travels with
            // its trailer; for example trailer 2 "T22" with the box unchecked adds trailer2Id=T22
            // and dropTrailer2=false.
            if(TYPE_TRACTOR.equals(type)) {
                url = "/dispatch/locateTractor";
                params.put("tractorId", editTractor.getText());
                
                // add optional tractor fields if they are not empty
                if(!Util.isEmptyString(editDriver1.getText())) {
                    params.put("driver1Id", editDriver1.getText());
                }
                if(!Util.isEmptyString(editDriver2.getText())) {                    
                    params.put("driver2Id", editDriver2.getText());
                }
                
                if(!Util.isEmptyString(editTrailer2.getText())) {
                    params.put("trailer2Id", editTrailer2.getText());
                    params.put("dropTrailer2", String.valueOf(checkDropTrailer2.isChecked()));
                }
                
                if(!Util.isEmptyString(editTrailer3.getText())) {
                    params.put("trailer3Id", editTrailer3.getText());
                    params.put("dropTrailer3", String.valueOf(checkDropTrailer3.isChecked()));
                }
                
                // The trailer 1 drop flag is sent only when a first trailer is entered.
                if(!Util.isEmptyString(editTrailer1.getText())) {
                    params.put("dropTrailer1", String.valueOf(checkDropTrailer1.isChecked()));
                }
            }
            else {
                // A trailer move sends only the shared trailer, date, location and city values.
                url = "/dispatch/moveTrailer";
            }
            
            try {
                request = TmsHttpRequest.post(getApplicationContext(), url, params, null);
                
                // Any status below 400, redirects included, counts as success.
                if(request.code() < 400) {
                    isSuccess = true;
                }
                
                // The body is returned whatever the status so it can be shown to the user either way.
                return request.body();
            }
            catch(HttpRequest.HttpRequestException e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to send locate request", e);
                return "Unable to send request.";
            }
        }
        
        @Override
        protected void onPostExecute(String response) {
            // The server's reply text is the only feedback; on failure the screen stays open so
            // the user can correct and send again.
            pd.dismiss();
            Toast.makeText(LocateActivity.this, response, Toast.LENGTH_LONG).show();
            
            if(isSuccess) {                
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    
    /**
     * Fetches a location by id and copies its name and city into the form.
     */
    class UpdateLocationFieldsTask extends AsyncTask<String, Void, RowLocation> {
        
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(LocateActivity.this, "", "Getting location details...");
            // Clearing before the fetch keeps values from an earlier location from mixing with the
            // new one.
            clearLocationFields();
        }
        
        @Override
        protected RowLocation doInBackground(String... locationId) {
            HttpRequest request;
            List<RowLocation> locs;
            LocationParser locParser;
            RowLocation retval = null;
            
            try {
                request = TmsHttpRequest.get(getApplicationContext(), "/locations/" + locationId[0], null);
                
                // A result is produced only for a non-empty body with status 200 that parses to at
                // least one row; the first row is used and anything else yields null.
                if(!request.isBodyEmpty()) {
                    if(request.code() == 200) {
                        locParser = new LocationParser(LocationParser.LOCATION_DETAILS);
                        locs = locParser.parseDataSet(request.body());
                        if(locs.size() > 0) {
                            retval = locs.get(0);
                        }
                    }
                }
            }
            catch(HttpRequest.HttpRequestException e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to get location details", e);
            }
            
            return retval;
        }
        
        @Override
        protected void onPostExecute(RowLocation loc) {
            pd.dismiss();
            
            // lookup failed, nothing to fill in
            if(loc == null) {
                // With no result the location fields stay empty as cleared in onPreExecute.
                setLocationFieldsFocusable(true);
                return;
            }
            
            // Restoring the id and oldLocationId together lets the focus listener later notice if
            // the user erases this id.
            editLocationId.setText(loc.getId());
            oldLocationId = loc.getId();
            editLocationName.setText(loc.getString("name"));

            // A RowCity is assembled from the location's city columns so the city field holds it;
            // LocateTask later sends its "id" value as cityId.
            RowCity city = new RowCity();
            city.put("id", loc.getString("city_id"));
            city.put("name", loc.getCity());
            city.put("state_id", loc.getState());
            city.put("zip_code", loc.getZip());
            
            editLocationCsz.setCity(city);
        }
    }
    
}
