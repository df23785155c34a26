/*
 * Extra-large-screen host of the vital-signs report. Same extras and pages as VitalSignsActivity,
 * but the figures page is the table with one column per day (asset or brokerage).
 */
package com.tms.android.dsp.report;

import android.support.v4.app.Fragment;

public class VitalSignsTabletActivity extends VitalSignsActivity {

	@Override
	protected Fragment getDataFragment() {
		return isBrokerage ? new BrokerageVitalSignsTabletDataActivity() : new VitalSignsTabletDataActivity();
	}
}
