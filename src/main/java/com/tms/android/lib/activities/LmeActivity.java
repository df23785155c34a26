/*
 * Base activity that carries the shared ContextWrapper.META through saved instance state, storing
 * it when it is set and restoring it only when the static field is empty.
 */
package com.tms.android.lib.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.models.RowMetaData;

@SuppressLint("Registered")
public class LmeActivity extends AppCompatActivity {
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(ContextWrapper.META != null) outState.putSerializable("meta", ContextWrapper.META); 
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A value already present in the running process is never replaced by the saved copy.
		if(ContextWrapper.META == null && savedInstanceState.containsKey("meta"))
			ContextWrapper.META = (RowMetaData) savedInstanceState.getSerializable("meta");
	}
	/**
	 * Returns null, meaning this activity supplies no pager adapter.
	 */
	public FragmentPagerAdapter getPagerAdapter() {
		return null;
	}
}
