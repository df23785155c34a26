/*
 * Offers buttons for the MC message list and the MC position list, hiding each one whose screen
 * name ContextWrapper.META does not allow. When META is null, no check runs and both buttons stay
 * visible. Both click handlers share one Intent and set its target class just before starting it.
 */
package com.tms.android.mc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.activities.LmeActivity;

public class McMenuActivity extends LmeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mc_menu);
		final Button btnMcMessages = (Button) findViewById(R.id.btnMcMessages);
		final Button btnMcPositions = (Button) findViewById(R.id.btnMcPositions);
		// Shared by both listeners. Each click overwrites the target class before startActivity,
		// so a previous click's target never carries over.
		final Intent buttonIntent = new Intent();
		
		if (ContextWrapper.META != null) {
			// A hidden button keeps its listener but cannot be tapped while it is GONE.
			if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.EntryMcMessage")) {
				btnMcMessages.setVisibility(View.GONE);
			}
			if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.PanelMcPositionListGrid")) {
				btnMcPositions.setVisibility(View.GONE);
			}
		}

		btnMcMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonIntent.setClass(getApplicationContext(), McMessageListActivity.class);
				startActivity(buttonIntent);
			}
		});
		btnMcPositions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonIntent.setClass(getApplicationContext(), McPositionListActivity.class);
				startActivity(buttonIntent);
			}
		});

	}
}
