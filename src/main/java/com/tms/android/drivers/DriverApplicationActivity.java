/*
 * Shows the driver application screen by inflating its layout when the activity is created; it
 * keeps no state and adds no behaviour of its own.
 */
package com.tms.android.drivers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tms.android.R;

public class DriverApplicationActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_application); 
	}

}
