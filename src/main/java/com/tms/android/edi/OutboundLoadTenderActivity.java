/*
 * Sends a logistics tender for a movement to the server and shows the reply. The "move" and "info"
 * intent extras prefill the carrier, purpose and respond-by date. The send menu item checks the
 * date, then a worker thread builds the query from a new EdiLogisticsTenderInfo and the on-screen
 * fields. It picks the cancel or non-cancel endpoint from the purpose text, and the reply appears
 * in a dialog whose OK closes the screen with RESULT_OK.
 */
package com.tms.android.edi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.views.DateTimeEdit;

import java.net.URLEncoder;
import java.util.Date;

public class OutboundLoadTenderActivity extends LmeActivity {

	EdiLogisticsTenderInfo tenderInfo;
	RowMovement move;

	ProgressDialog pd;
	
	EditText carrierId;
	EditText additionalContacts;
	EditText purpose;
	DateTimeEdit mustRespondByDate;
	
	/**
	 * Static, so it is created on the first onCreate and reused by every later instance of this
	 * activity.
	 */
	private static Handler handler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_outbound_tender_info);
		   
		   if(handler==null)
		   	handler = new Handler();
		   
		   final Intent i = getIntent();
		   move = (RowMovement)i.getSerializableExtra("move");
		   tenderInfo = (EdiLogisticsTenderInfo)i.getSerializableExtra("info");
		   
		   carrierId = (EditText)findViewById(R.id.carrier_id);
		   purpose = (EditText)findViewById(R.id.purpose);
		   mustRespondByDate = (DateTimeEdit)findViewById(R.id.mustRespondByDate);		   
		   additionalContacts = (EditText)findViewById(R.id.additionalContacts);

		   carrierId.setText(move.getString("override_payee_id"));
		   purpose.setText(tenderInfo.getPurposeDescr());
		   mustRespondByDate.setDate(tenderInfo.getMustRespondByDate());
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_send, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           case R.id.menu_report_send: 
        	   sendTender();
              break;
        }
        return true;
    }
    
    private void sendTender(){    	

    	// Date.compareTo returns below 1 for equal or earlier dates, so a date equal to now or in
    	// the past is rejected and nothing is sent.
    	if(mustRespondByDate.getDate().compareTo(new Date())<1) 
    		Toast.makeText(getApplicationContext(), "Please enter a must respond by date that is in the future.", Toast.LENGTH_SHORT).show();
		else{
		    pd = ProgressDialog.show(this, "", "Getting carrier tender information...");
	
			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The fresh info object carries only the chosen respond-by date; the
						// purpose comes from the text field instead.
						EdiLogisticsTenderInfo info = new EdiLogisticsTenderInfo();
						info.setMustRespondByDate(mustRespondByDate.getDate());
						String query = info.getAutoSendQueryString(move, purpose.getText().toString(), false);

						if (!Util.isEmptyString(additionalContacts.getText().toString()))
							query += "&addlContacts=" + URLEncoder.encode(additionalContacts.getText().toString());

						HttpRequest request;
						// The endpoint is chosen by comparing the purpose text to PURPOSE_CANCEL,
						// so editing that field changes which endpoint is called.
						if(EdiLogisticsTenderInfo.PURPOSE_CANCEL.equals(purpose.getText().toString()))
							request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/logisticsTender/sendCancelTender/"+query, null);
						else
							request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/logisticsTender/sendNonCancelTender/"+query, null);
						
						// An empty body is replaced by a fixed message, so the user always gets a
						// dialog when the request returns.
						final String message = (!request.isBodyEmpty()) ? request.body() : "Could not send EDI notification. Please retry manually from the movement screen.";
						handler.post(new Runnable() {
							public void run() {
								showResultsDialog(message);
							}
						});
					}
					catch (Exception ex) {
						// On an exception a short message is shown and the activity stays open so
						// the user can try again.
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Could not send the tender. Please try again.", Toast.LENGTH_LONG).show();
							}
						});
						Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
					}
					finally {
						// Posted after the result runnable, so the progress dialog closes whether
						// the send worked or failed.
						handler.post(new Runnable() {
							public void run() {
								pd.dismiss();
							}
						});
					}
				}
			});
			t.start();
		}		
    }
    
	public void showResultsDialog(String msg){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(msg);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	 // Tells the caller the tender attempt finished, whatever message was shown.
	        	 setResult(RESULT_OK, new Intent().putExtra("result", true));
	        	 finish();
        }
   });
   AlertDialog ad = builder.create();
   ad.show();
  }
}
