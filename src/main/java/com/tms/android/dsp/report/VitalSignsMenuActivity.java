/*
 * Shows a menu with two buttons, each opening a profile activity for one kind of vital-signs
 * report. A button is hidden when ContextWrapper.META is set and does not allow its screen name.
 * When META is null, both buttons stay visible and clickable. Both listeners share one Intent, and
 * each click sets its target class just before starting it.
 */
package com.tms.android.dsp.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.activities.LmeActivity;

public class VitalSignsMenuActivity extends LmeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vital_signs_menu);
		
		Button vitalSigns = (Button) findViewById(R.id.assetvitalSigns);
		Button brokerageVitalSigns = (Button) findViewById(R.id.brokerageVitalSigns);
		// Shared by both listeners; this works only because each onClick calls setClass before
		// startActivity.
		final Intent buttonIntent = new Intent();

		// DSP.
		if (ContextWrapper.META != null && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.PanelDailySnapshot"))
		{
			// A hidden button is never given a click listener.
			this.findViewById(R.id.assetvitalSigns).setVisibility(View.GONE);
		}
		else
		{
			vitalSigns.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					buttonIntent.setClass(getApplicationContext(), DailySnapshotProfileActivity.class);
					startActivity(buttonIntent);
				}
			});
		}

		// BRDSP.
		if (ContextWrapper.META != null && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.brdsp.PanelDailyBrokSnapshot"))
		{
			this.findViewById(R.id.brokerageVitalSigns).setVisibility(View.GONE);
		}
		else
		{
			brokerageVitalSigns.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					buttonIntent.setClass(getApplicationContext(), DailyBrokProfileActivity.class);
					startActivity(buttonIntent);
				}
			});
		}
	}
}
