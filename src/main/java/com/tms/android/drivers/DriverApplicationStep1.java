/*
 * First page of a driver application wizard. It collects name, address, contact, birth date,
 * citizenship and tax id details, and when the user moves forward it copies them into a
 * RowDriverApplication that later steps keep filling. ButterKnife binds the views after inflation
 * and releases them in onDestroy. The city can't be typed in: a button starts the activity
 * supplied by CityEdit.getIntent, and the picked RowCity comes back through onActivityResult into
 * editCsz. Only a forward exit writes to the record, so every other exit leaves it as it was.
 */
package com.tms.android.drivers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.models.RowDriverApplication;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class DriverApplicationStep1 extends WizardStep {
    /**
     * Request code that tags the city picker's reply, so onActivityResult can tell it apart from
     * other results that reach this fragment.
     */
    private static final int CITY_REQUEST = 1111;

    /**
     * Shared with the other steps through the wizard context; made here on the first Next.
     */
    @ContextVariable private RowDriverApplication applicationRecord;

    /**
     * These fields are filled by the generated injector, so they must stay non-private, and each
     * must match a view id in the step 1 layout.
     */
    @InjectView(R.id.first_name)   			    EditText   editFirstName;
    @InjectView(R.id.middle_initial)            EditText   editMiddleInitial;
    @InjectView(R.id.last_name)    			    EditText   editLastName;
    @InjectView(R.id.address)      			    EditText   editAddress;
    @InjectView(R.id.csz)          			    CityEdit   editCsz;
    @InjectView(R.id.email)       			    EditText   editEmail;
    @InjectView(R.id.home_phone)  			    EditText   editHomePhone;
    @InjectView(R.id.mobile_phone) 			    EditText   editMobilePhone;
    @InjectView(R.id.work_phone)   			    EditText   editWorkPhone;
    @InjectView(R.id.date_of_birth)             DateEdit   editDateOfBirth;
    @InjectView(R.id.us_citizen)                CheckBox   checkUsCitizen;
    @InjectView(R.id.right_to_work)             CheckBox   checkRightToWork;
    @InjectView(R.id.tax_id)                    EditText   editTaxId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_application_step_1, container, false);
        ButterKnife.inject(this, rootView);
        // The inner text is made unfocusable, so the city comes only from the picker; the required
        // hint and its colour show while no city is set.
        editCsz.setEditFocusable(false);
        editCsz.getEditText().setHint(getResources().getString(R.string.required));
        editCsz.getEditText().setHintTextColor(getResources().getColor(R.color.disabled_text));
        // The button launches whatever intent the CityEdit builds, under CITY_REQUEST, and the
        // reply is handled in onActivityResult below.
        editCsz.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(editCsz.getIntent(), CITY_REQUEST);
            }
        });

        return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this reset every injected field is null, so no code may touch the views once the
        // fragment is destroyed.
        ButterKnife.reset(this);
    }

	@Override
	public void onExit(int exitCode) {
		// Only EXIT_NEXT copies the form into the record; any other exit code leaves the shared
		// record untouched.
		switch (exitCode) {
			case WizardStep.EXIT_NEXT:
				bindDataFields();
				break;
			default:
				break;
		}
	}

    private void bindDataFields() {

        // The record is built on the first forward exit only, so values later steps wrote during an
        // earlier pass are kept.
        if (this.applicationRecord == null) this.applicationRecord = new RowDriverApplication();
        // The table name is set on every pass, not only when the record is new, so it is always
        // driver_application before later steps add to it.
        this.applicationRecord.setTableName("driver_application");

        // Text fields are copied as entered, so an empty field stores an empty string instead of
        // being skipped.
        this.applicationRecord.setString("driver_fname",         editFirstName.getText().toString());
        this.applicationRecord.setString("driver_initial",       editMiddleInitial.getText().toString());
        this.applicationRecord.setString("driver_lname",         editLastName.getText().toString());
        this.applicationRecord.setString("driver_address",       editAddress.getText().toString());
        this.applicationRecord.setString("driver_email",         editEmail.getText().toString());
        this.applicationRecord.setString("driver_phone",         editHomePhone.getText().toString());
        this.applicationRecord.setString("driver_cell_phone",    editMobilePhone.getText().toString());
        this.applicationRecord.setString("driver_work_phone",    editWorkPhone.getText().toString());

        // birth_date is written only once a date has been picked; without one, the key keeps
        // whatever it held before.
        if (editDateOfBirth.getDate() != null)
            this.applicationRecord.setDateTime("birth_date", editDateOfBirth.getDate());

        // The two flags are always written, so unchecking a box after an earlier Next stores
        // false.
        this.applicationRecord.setBoolean("citizen",             checkUsCitizen.isChecked());
        this.applicationRecord.setBoolean("right_to_work",       checkRightToWork.isChecked());
        this.applicationRecord.setString("social_security_no",   editTaxId.getText().toString());

        // City, state and zip are written together from the picked RowCity, and only when one
        // exists; with none, all three keys keep their earlier values.
        RowCity rowCity = editCsz.getCity();
        if (rowCity != null) {
            this.applicationRecord.setString("driver_city",  rowCity.getCity());
            this.applicationRecord.setString("driver_state", rowCity.getState());
            this.applicationRecord.setString("driver_zip",   rowCity.getZip());
        }
    }

    /**
     * Only a RESULT_OK reply carrying CITY_REQUEST is handled, so a cancelled picker leaves the
     * current city in place. The city arrives as a serialized RowCity under the CITY extra and is
     * handed to editCsz, where bindDataFields later reads it through getCity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CITY_REQUEST:
                    RowCity rowCity = (RowCity) data.getSerializableExtra("CITY");
                    editCsz.setCity(rowCity);
                    break;

            }
        }
    }
}
