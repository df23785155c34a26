/*
 * Collects a delay code and comments for a service failure and returns them to the caller. The
 * delay-code field opens DelayCodeThumbListActivity with the stop id, and onActivityResult writes
 * the picked code back into the field. The send item returns "code" and "comments" only when a
 * code is set; otherwise a toast appears after a short delay.
 */
package com.tms.android.dsp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.views.ThumbEdit;

public class ServiceFailureActivity extends LmeActivity{

	Intent i;
	ThumbEdit editDelayCode;
	EditText editDelayComments;
	
	/**
	 * Created when the activity object is built, on the main thread, so the delayed toast runs
	 * there.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_failure_reason);

        i = getIntent();

		String stopId = i.getStringExtra("stopId");

		editDelayCode = (ThumbEdit)findViewById(R.id.editDelayCodeId);
		editDelayCode.setTitle("Delay Codes");
		editDelayCode.setThumbKind("DELAY_CODE");
        // The field's own intent is pointed at the picker and carries the stop id; the button
        // starts that same intent with request code 0.
        editDelayCode.getIntent().setClass(getApplicationContext(), DelayCodeThumbListActivity.class);
		editDelayCode.getIntent().putExtra("stopId", stopId);

        editDelayComments = (EditText)findViewById(R.id.editDelayComments);

        editDelayCode.setButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(editDelayCode.getIntent(),0);
			}
        });
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent i) {

        // Only request 0 is handled; a cancelled picker keeps the current code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 0:
                editDelayCode.setText(i.getStringExtra("result"));
                break;
                }
        }
    }

    public void saveServiceFailure()
    {
    	Intent returnIntent = new Intent();
		// The code is returned as the field shows it, and the comments can be empty.
		returnIntent.putExtra("code", editDelayCode.getText());
		returnIntent.putExtra("comments", editDelayComments.getText().toString());
		setResult(RESULT_OK,returnIntent);
		finish();

    }

    private void showMessageToast(final String msg){
    	// Delays the toast by 500 ms.
    	this.handler.postDelayed(new Runnable(){	//Shows the toast after a short delay
			public void run(){
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
    	}, 500);

    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		//Handle item selection
		switch (item.getItemId())
		{
		case R.id.menu_report_send:
			if (Util.isEmptyString(editDelayCode.getText())){	//Can't save a record if there isn't a delay code selected
				showMessageToast("You must select a delay code to save this record.");
			}else{
				saveServiceFailure();
			}
			break;
		default:
			break;

		}

		return true;
	}
}
