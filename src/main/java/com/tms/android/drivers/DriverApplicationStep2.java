/*
 * Second wizard step: it collects license number, issuing state, issue and expiration dates and
 * revocation details. On a forward exit it writes them into the RowDriverApplication shared
 * through the wizard context. Unlike step 1, it never creates the record, so the record must
 * already exist from step 1's Next. ButterKnife injects the views after inflation and resets them
 * on destroy.
 */
package com.tms.android.drivers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.models.RowDriverApplication;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class DriverApplicationStep2 extends WizardStep {

    /**
     * The same context variable that step 1 creates; this class only writes into it.
     */
    @ContextVariable private RowDriverApplication applicationRecord;

    @InjectView(R.id.license)           EditText editLicense;
    @InjectView(R.id.state_issued)      EditText editStateIssued;
    @InjectView(R.id.issue_date)        DateEdit editIssuedDate;
    @InjectView(R.id.expiration_date)   DateEdit editExpirationDate;
    @InjectView(R.id.revoked)           CheckBox checkRevoked;
    @InjectView(R.id.revoked_explain)   EditText editExplainRevoked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_application_step_2, container, false);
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
		switch (exitCode) {
			case WizardStep.EXIT_NEXT:
				// Only a forward exit saves this page, so any other exit leaves the record as it
				// was.
				bindDataFields();
				break;
			default:
				break;
		}
	}

    private void bindDataFields() {

        // There is no null check, so this step depends on step 1 having made the record; if the
        // record is null, this line throws a NullPointerException.
        this.applicationRecord.setString("license_number",      editLicense.getText().toString());
        this.applicationRecord.setString("license_state",       editStateIssued.getText().toString());

        // Each date is written only when it is set, and the two checks are independent, so one
        // date can be stored without the other.
        if (editIssuedDate.getDate() != null)
            this.applicationRecord.setDateTime("license_date", editIssuedDate.getDate());

        if (editExpirationDate.getDate() != null)
            this.applicationRecord.setDateTime("license_exp_date", editExpirationDate.getDate());

        // The flag and its explanation are stored regardless of each other, so an explanation is
        // kept even when the box is unchecked.
        this.applicationRecord.setBoolean("license_revoked",    checkRevoked.isChecked());
        this.applicationRecord.setString("license_revoked_d",   editExplainRevoked.getText().toString());
    }
}
