/*
 * Shows a CRM menu with two buttons, each opening its screen only when
 * ContextWrapper.META.isScreenAllowed approves the matching screen key; a button that is not
 * allowed is hidden with GONE, so it takes no space.
 */
package com.tms.android.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.activities.LmeActivity;

public class CRMMenuActivity extends LmeActivity {
	
	Button btnProspects;
	Button btnCallList;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_menu);
		
		btnProspects = (Button)findViewById(R.id.btnProspects);
		btnCallList = (Button)findViewById(R.id.btnCallList);
		
		// One Intent is shared by both listeners, and each click calls setClass before
		// startActivity, so the button tapped decides the target.
		final Intent i = new Intent();
		if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.crm.EntryProspect"))
			btnProspects.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					i.setClass(getApplicationContext(), ProspectSearchActivity.class);
					startActivity(i);
				}
			});
		else
			btnProspects.setVisibility(View.GONE);
		
		if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.crm.PanelSalesPlanning"))
			btnCallList.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					i.setClass(getApplicationContext(), CallListActivity.class);
					startActivity(i);
				}
				
			});
		else
			btnCallList.setVisibility(View.GONE);
	}
}
