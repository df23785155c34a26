/*
 * Third wizard step: it records a felony conviction flag and the number of tickets and accidents,
 * each with a written explanation. On a forward exit it copies them into the shared
 * RowDriverApplication. The record must already exist from step 1, because this class never
 * creates it. Views are injected after inflation and reset on destroy.
 */
package com.tms.android.drivers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.models.RowDriverApplication;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class DriverApplicationStep3 extends WizardStep {

    /**
     * Shared through the wizard context and created by step 1; here it is only written to.
     */
    @ContextVariable private RowDriverApplication applicationRecord;

    @InjectView(R.id.felony_conviction)           CheckBox checkFelonyConviction;
    @InjectView(R.id.felony_conviction_explain)   EditText editFelonyConvictionExplain;

    @InjectView(R.id.number_of_tickets)           EditText editNumTickets;
    @InjectView(R.id.number_of_tickets_explain)   EditText editNumTicketsExplain;

    @InjectView(R.id.number_of_accidents)         EditText editNumAccidents;
    @InjectView(R.id.number_of_accidents_explain) EditText editNumAccidentsExplain;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_application_step_3, container, false);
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
		// Only EXIT_NEXT saves the page; any other exit code leaves the record unchanged.
		switch (exitCode) {
			case WizardStep.EXIT_NEXT:
				bindDataFields();
				break;
			default:
				break;
		}
	}

    private void bindDataFields() {

        // The flag and its explanation are stored independently, so an explanation stays in the
        // record even when the box is unchecked.
        this.applicationRecord.setBoolean("felony",                 checkFelonyConviction.isChecked());
        this.applicationRecord.setString("felony_description",      editFelonyConvictionExplain.getText().toString());

        // Ticket and accident counts are stored as raw text, not parsed, so a blank or non-numeric
        // entry reaches the record unchanged; for example, "3" is saved as the string "3".
        this.applicationRecord.setString("tickets",                 editNumTickets.getText().toString());
        this.applicationRecord.setString("ticket_description",      editNumTicketsExplain.getText().toString());

        this.applicationRecord.setString("accidents",               editNumAccidents.getText().toString());
        this.applicationRecord.setString("accident_desc",           editNumAccidentsExplain.getText().toString());

    }
}
