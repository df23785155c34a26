package com.tms.android.lib;

import android.content.DialogInterface;

/**
 * Use this class to implement Button click listeners if all you want to do is dismiss the dialog. Otherwise, either define a stand-alone
 * listener to be re-used, or write an anonymous one that does the job.
 */
public class EmptyListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Empty, do nothing.
	}
}
