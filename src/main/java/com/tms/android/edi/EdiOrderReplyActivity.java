/*
 * Lets the user reply to an EDI order: choose an action, optionally a reason code and remarks,
 * then send. onCreate reads the order id and the decline-reason rule, fills the action spinner
 * from a resource array and starts getReasonCodes. getReasonCodes fetches the reason list on a
 * worker thread and fills the reason spinner through the shared handler. Both spinner listeners
 * keep the current choice in actionCode and reasonCode. sendMessage checks those choices, builds
 * the reply path and sends a PUT, then shows the server's text in a dialog whose OK button closes
 * the activity.
 */
package com.tms.android.edi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.EdiCodeInfoParser;

import java.util.List;

public class EdiOrderReplyActivity extends LmeActivity {
	Spinner actionSpinner, reasonSpinner;
	EditText txtRemarks;
	ArrayAdapter<TableRow> codeAdapter;
	ProgressDialog pd;
	TableRow reasonCode;
	private final Handler toastHandler = new Handler();
	/**
	 * Static and created only once, by the first onCreate; worker threads post UI updates through
	 * it.
	 */
	private static Handler handler;
	/**
	 * actionCode holds the first character of the chosen action label; id is the order id from the
	 * intent.
	 */
	String actionCode, id;
	boolean requireDeclineReason = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edi_reply);

		if (handler == null)
			handler = new Handler();

		Intent i = getIntent();
		id = i.getExtras().getString("id");
		requireDeclineReason = i.getBooleanExtra("requireDeclineReason", false);
		
		actionSpinner = (Spinner) findViewById(R.id.action);
		reasonSpinner = (Spinner) findViewById(R.id.reason);
		txtRemarks = (EditText) findViewById(R.id.remark);

		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(this,
				R.array.edi_order_reply_action, android.R.layout.simple_spinner_item);

		// Specify the layout to use when the list of choices appears
		actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		actionSpinner.setAdapter(actionAdapter);
		actionSpinner.setOnItemSelectedListener(new ActionSelectedListener());
		
		codeAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		codeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Apply the adapter to the spinner
		reasonSpinner.setAdapter(codeAdapter);
		reasonSpinner.setOnItemSelectedListener(new ReasonSelectedListener());

		getReasonCodes(id);

	}

	/**
	 * Does nothing for a null or empty id, leaving the reason spinner empty. Otherwise it shows a
	 * progress dialog and GETs /ediOrder/{id}/replyReasonCodes, then parses the body into rows.
	 */
	private void getReasonCodes(String id) {

		final String orderId = id;

		if (id == null || id.equals(""))
			return;

		pd = ProgressDialog.show(this, "", "Populating list of reason codes", true);
		Thread t = new Thread() {

			public void run() {
				Looper.prepare();
				HttpRequest request;
				try {
					request = TmsHttpRequest.get(getApplicationContext(), "/ediOrder/" + orderId + "/replyReasonCodes", null);
					if (!request.isBodyEmpty()) {
						EdiCodeInfoParser parser = new EdiCodeInfoParser();
						final List<TableRow> codes = parser.parseDataSet(request.body());

						handler.post(new Runnable() {
							public void run() {

								if (codes != null) {
									// empty first entry means "no reason selected"
									codeAdapter.add(new TableRow());

									for (TableRow c : codes) {
										codeAdapter.add(c);
									}
								}

							}
						});
					}
				}

				catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(EdiOrderReplyActivity.this, "Unable to load reason codes.", Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// Posted in finally, so the dialog closes even when the request or parsing
					// throws or the body is empty.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		};
		t.start();
	}

	private class ActionSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Keeps only the label's first character. Example: a label beginning with "D" gives
			// "D", which sendMessage checks for decline.
			actionCode = parent.getSelectedItem().toString().substring(0, 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing.
		}
	}

	private class ReasonSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// May be the blank first row; sendMessage skips a reason whose code is empty.
			reasonCode = (TableRow) parent.getSelectedItem();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing.
		}
	}

	/**
	 * Refuses to send a decline ("D") that needs a reason while position 0 is selected, and a "C"
	 * action with no remarks. Otherwise it builds a path such as id 123, action A, reason R1:
	 * /ediOrder/123/reply/submit?action=A&reason=R1, with remarks appended as &remark=.
	 */
	private void sendMessage() {
		if (requireDeclineReason && actionCode.equals("D") && reasonSpinner.getSelectedItemPosition() <= 0) {
			Toast.makeText(this, "A decline reason is required to reply to this record.", Toast.LENGTH_LONG).show();
			return;
		} else if (actionCode.equals("C") && Util.isEmptyString(txtRemarks.getText().toString())) {
			Toast.makeText(this, "Remarks are required to reply to this record.", Toast.LENGTH_LONG).show();
			return;
		}

		final StringBuilder requestText = new StringBuilder(id);

		requestText.append("/reply/submit");
		requestText.append("?action=").append(actionCode);

		if (reasonCode != null && !Util.isEmptyString(reasonCode.getString("standard_code"))) {
			requestText.append("&reason=").append(reasonCode.getString("standard_code"));
		}

		if (txtRemarks != null && !Util.isEmptyString(txtRemarks.getText().toString())) {
			requestText.append("&remark=").append(java.net.URLEncoder.encode(txtRemarks.getText().toString()));
		}

		pd = ProgressDialog.show(this, "", "Sending reply", true);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				HttpRequest request;
				// Set from the response body; if the request throws, a notice is shown instead of
				// the dialog.
				String result = "";
				try {
					request = TmsHttpRequest.put(getApplicationContext(), "/ediOrder/" + requestText.toString(), null);

					result = request.body();
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Toast.makeText(EdiOrderReplyActivity.this, "Unable to send reply.", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						pd.dismiss();
					}
				});

				final String returnMessage = result;
				// Shown 1000 ms later on the activity's own handler; pressing OK finishes the
				// activity whatever the result was.
				toastHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(EdiOrderReplyActivity.this).setMessage(returnMessage).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();

					}
				}, 1000);

			}
		};
		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_report_send:
			sendMessage();
			break;
		}
		return true;
	}
}
