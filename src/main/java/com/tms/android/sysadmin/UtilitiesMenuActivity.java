/*
 * Shows the utilities menu and its button that opens LockManagerActivity. The button is hidden
 * when the ContextWrapper metadata does not allow the named lock manager panel screen.
 */
package com.tms.android.sysadmin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.activities.LmeActivity;

public class UtilitiesMenuActivity extends LmeActivity {
	
	Button btnApplicationLocks;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_utilities_menu);
		
		btnApplicationLocks = (Button)findViewById(R.id.btnApplicationLocks);
		// A single Intent is created here and reused by every click; its target class is set just
		// before each launch.
		final Intent i = new Intent();

		// Only show if screen is allowed
		if (!ContextWrapper.META.isScreenAllowed("com.tms.client.lib.PanelLockManager")) {
			btnApplicationLocks.setVisibility(View.GONE);
		}
		// The listener is attached even when the button is hidden, but a GONE button cannot be
		// clicked.
		btnApplicationLocks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch lock manager activity
				i.setClass(UtilitiesMenuActivity.this.getApplicationContext(), LockManagerActivity.class);
				startActivity(i);
			}
		});	

	}
}
