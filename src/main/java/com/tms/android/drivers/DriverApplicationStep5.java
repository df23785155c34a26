/*
 * Wizard step that asks whether the driver is an owner-operator and, if so, collects details of
 * their tractor. When the user moves forward, it copies those inputs into the shared application
 * record. onCreateView inflates the layout, injects the widgets and wires the checkbox so its
 * state shows or hides the tractor rows. The record is a wizard context variable that Step6 also
 * uses. This step writes it only on a forward exit, so going back leaves the record unchanged.
 */
package com.tms.android.drivers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.models.RowDriverApplication;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class DriverApplicationStep5 extends WizardStep {

    @InjectView(R.id.owner_operator) CheckBox checkOwnerOperator;
    @InjectView(R.id.manufacturer) EditText editManufacturer;
    @InjectView(R.id.manufacturer_type) EditText editType;
    @InjectView(R.id.model_year) EditText editModelYear;
    @InjectView(R.id.wheelbase) EditText editWheelBase;
    @InjectView(R.id.fifth_wheel) EditText editFifthWheel;
    @InjectView(R.id.rear_end_ratio) EditText editRearEndRatio;
    @InjectView(R.id.max_rpm) EditText editMaxRPM;
    @InjectView(R.id.weight) EditText editWeight;

    /**
     * Filled by the wizard's persistence. This class writes to it but never fills the widgets from
     * it.
     */
    @ContextVariable
    private RowDriverApplication applicationRecord;

    /**
     * Kept so setTractorFieldsVisibility can find the table rows, which are not injected fields.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_application_step_5, container, false);

        // Must run before the listener is attached below, because checkOwnerOperator is null until
        // injection.
        ButterKnife.inject(this, rootView);

        checkOwnerOperator.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setTractorFieldsVisibility(compoundButton.isChecked());
            }
        });

        // Applies the current checkbox state at once, because the listener fires only on later
        // changes. Without this call the rows would keep whatever visibility the layout declares.
        setTractorFieldsVisibility(checkOwnerOperator.isChecked());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the injected widget references through the view injector's reset.
        ButterKnife.reset(this);
    }

    /**
     * Shows or hides the nine tractor rows together. GONE is used instead of INVISIBLE so hidden
     * rows take no space. The row ids are looked up on each call, so rootView must already be set.
     */
    private void setTractorFieldsVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.your_tractor_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.manufacturer_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.manufacturer_type_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.model_year_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.wheelbase_tablerow).setVisibility(visibility);
        rootView.findViewById(R.id.fifth_wheel_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.read_end_ratio_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.max_rpm_tableRow).setVisibility(visibility);
        rootView.findViewById(R.id.weight_tableRow).setVisibility(visibility);
    }

    @Override
    public void onExit(int code) {
        // Only a forward exit saves. EXIT_PREVIOUS and any other code discard edits made on this
        // step.
        switch(code) {
            case WizardStep.EXIT_NEXT:
                bindDataFields();
                break;

            case WizardStep.EXIT_PREVIOUS:
                break;
        }
    }

    private void bindDataFields() {
        // A checked owner-operator box maps to O, otherwise C. Tractor fields are saved even when
        // their rows are hidden, so text typed before unchecking is still sent.
        applicationRecord.setString("driver_type", (checkOwnerOperator.isChecked() ? "O" : "C"));
        applicationRecord.setString("tractor_manufact", editManufacturer.getText().toString());
        applicationRecord.setString("tr_type", editType.getText().toString());
        applicationRecord.setString("yearmodel", editModelYear.getText().toString());
        applicationRecord.setString("wheelbase", editWheelBase.getText().toString());
        applicationRecord.setString("fifth_hgt", editFifthWheel.getText().toString());
        applicationRecord.setString("rearend", editRearEndRatio.getText().toString());
        applicationRecord.setString("maxrpm", editMaxRPM.getText().toString());
        applicationRecord.setString("tr_weight", editWeight.getText().toString());

    }
}
