/*
 * Defines the driver application wizard as six steps shown in the order added, Step1 to Step6, and
 * labels the final button SUBMIT. Step6's forward exit performs the submission.
 */
package com.tms.android.drivers;

import org.codepond.wizardroid.WizardFlow;
import org.codepond.wizardroid.layouts.BasicWizardLayout;

public class DriverApplicationWizard extends BasicWizardLayout {

    @Override
    public WizardFlow onSetup() {
        setFinishButtonText("SUBMIT");
        return new WizardFlow.Builder().addStep(DriverApplicationStep1.class)
                .addStep(DriverApplicationStep2.class)
                .addStep(DriverApplicationStep3.class)
                .addStep(DriverApplicationStep4.class)
                .addStep(DriverApplicationStep5.class)
                .addStep(DriverApplicationStep6.class)
                .create();
    }

}
