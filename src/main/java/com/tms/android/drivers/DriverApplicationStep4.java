/*
 * Fourth wizard step: it collects three endorsement checkboxes, a license count, an assignment
 * choice from a spinner and months of experience. On a forward exit it writes them into the
 * RowDriverApplication shared through the wizard context. The record must already exist from step
 * 1, because this class never creates it. Views are injected after inflation and reset on destroy.
 */
package com.tms.android.drivers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.models.RowDriverApplication;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class DriverApplicationStep4 extends WizardStep {

    /**
     * Shared through the wizard context and created by step 1; this step only writes to it.
     */
    @ContextVariable private RowDriverApplication applicationRecord;

    @InjectView(R.id.hazmat)                CheckBox    checkHazmat;
    @InjectView(R.id.doubles_triples)       CheckBox    checkDoublesTriples;
    @InjectView(R.id.tanks)                 CheckBox    checkTanks;

    @InjectView(R.id.num_licenses)          EditText    editNumLicenses;
    @InjectView(R.id.assignment)            Spinner     spinAssignment;
    @InjectView(R.id.months_experience)     EditText    editMonthExperience;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_application_step_4, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

	@Override
	public void onExit(int exitCode) {
		// Only a forward exit saves the page; every other exit code leaves the record unchanged.
		switch (exitCode) {
			case WizardStep.EXIT_NEXT:
				bindDataFields();
				break;
			default:
				break;
		}
	}

    private void bindDataFields () {

        // The checkbox flags are always written, so unchecking a box after an earlier Next stores
        // false.
        this.applicationRecord.setBoolean("hazmat",             checkHazmat.isChecked());
        this.applicationRecord.setBoolean("doubles",            checkDoublesTriples.isChecked());
        this.applicationRecord.setBoolean("tanks_endorsement",  checkTanks.isChecked());

        // The license count is stored as the raw text, so an empty field stores an empty string,
        // not zero.
        this.applicationRecord.setString("licenses",   editNumLicenses.getText().toString());
        // The spinner's selected item is cast to String, so its adapter must hold strings or this
        // throws a ClassCastException. With no selection, getSelectedItem returns null, and null
        // is passed to setString.
        this.applicationRecord.setString("haultype",   (String) spinAssignment.getSelectedItem());

        // Months of experience are stored as text too; for example, typing 18 saves the string
        // "18".
        this.applicationRecord.setString("experience",  editMonthExperience.getText().toString());
    }
}
