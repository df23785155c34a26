package com.tms.android.lib.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tms.android.lib.ContextWrapper;

public class EmptyListHandler extends Handler {

	private Context c = ContextWrapper.CONTEXT;
	
	@Override
	public void handleMessage(Message msg) {
		// With no stored context no toast is shown; the shared context, once set, becomes the context
		// used by later messages.
		if (c == null) {
			c = ContextWrapper.CONTEXT;
		} else {
			Toast.makeText(c, "No records to display.", Toast.LENGTH_LONG).show();
		}
	}

}
