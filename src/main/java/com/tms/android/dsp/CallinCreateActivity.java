/*
 * Lets the user file a new callin against a movement passed in the "movement" extra, then sends it
 * to the server as a single XML element. onCreate fills the order spinner from the movement's
 * order rows, and tapping the city field opens CitySearchActivity, whose result lands in
 * onActivityResult and sets the city. The send menu item calls sendMessage, which checks a city is
 * present, builds the XML with getXmlData and PUTs it to "/callins" on a worker thread. On a
 * status below 400 the activity returns RESULT_OK and finishes; the progress dialog is always
 * dismissed through the shared handler.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.CitySearchActivity;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.views.DateTimeEdit;

import java.util.ArrayList;

public class CallinCreateActivity extends LmeActivity {
/**
 * Request code for the city picker; onActivityResult only acts on results carrying this code.
 */
static final int REQUEST_CODE = 0;
	
	Spinner orderIdView;
	EditText setpointTempView;
	TextView cityView;
	EditText remarksView;
	EditText temperatureView;
	DateTimeEdit callTime;
	ArrayAdapter<String> orderAdapter;
	
	ProgressDialog pd;
	
	/**
	 * Static, so every instance of this activity shares one handler; it is created once on the UI
	 * thread in onCreate, so the worker thread's posts run on the main thread.
	 */
	private static Handler handler;
	
	RowMovement move;
	RowCity city;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callin_create);
		
		if (handler == null) handler = new Handler();
		
		Intent i = getIntent();
		// The movement supplies the movement_id attribute and the order rows that fill the
		// spinner, so this extra must be present.
		move = (RowMovement)i.getSerializableExtra("movement");
		if (savedInstanceState != null)
			city = (RowCity)savedInstanceState.getSerializable("city");
		
		// bind fields
		cityView = (EditText)findViewById(R.id.city);
		setpointTempView = (EditText)findViewById(R.id.setpointTemp);
		temperatureView = (EditText)findViewById(R.id.temperature);
		remarksView = (EditText)findViewById(R.id.remarksText);
		callTime = (DateTimeEdit)findViewById(R.id.callTime);
		orderIdView = (Spinner)findViewById(R.id.orderId);
		orderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each order row adds its "id" string as one spinner entry; whichever entry is selected is
		// sent as order_id.
		for (RowOrders o : (ArrayList<RowOrders>)move.getChildRows().get("orders"))
			orderAdapter.add(o.getString("id"));
		orderIdView.setAdapter(orderAdapter);
		
		cityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), CitySearchActivity.class);
				startActivityForResult(i, REQUEST_CODE);
			}				
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		
		switch(requestCode) {
		case REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The chosen row is kept because getXmlData reads its "id"; its toString text also
				// fills the field that sendMessage checks for emptiness.
				city = (RowCity)i.getSerializableExtra("CITY");
				cityView.setText(city.toString());
			}
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("city", city);
	}
	
	private void sendMessage() {		
		// A city must be picked first, since getXmlData dereferences the chosen city row.
		if (Util.isEmptyString(cityView.getText().toString()))
			Toast.makeText(getApplicationContext(), "A city is required to create a callin.", Toast.LENGTH_SHORT).show();
		else {
			final String requestText = getXmlData();
			
			// The dialog is shown before the thread starts and is dismissed by dismissPDRunnable
			// in the finally block, whether the request succeeded or threw.
			pd = ProgressDialog.show(this, "", "Creating callin", true);
			Thread t = new Thread() {
				public void run() {
					Looper.prepare();

					try {
						HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/callins", requestText);
						
						// Any status below 400 counts as success; on other statuses the activity
						// stays open and only the dialog is dismissed.
						if (request.code() < 400) {
							// This runnable is queued before the dismiss runnable, so setResult
							// and finish run first on the UI thread.
							handler.post(new Runnable () {
								public void run() {
									setResult(RESULT_OK);
									finish();
								}
							});
						}
					}
					catch (Exception ex) {
						Log.e(Util.getTag(getApplicationContext()), "Unable to create callin", ex);
						handler.post(new Runnable () {
							public void run() {
								Toast.makeText(getApplicationContext(), "Unable to create callin.", Toast.LENGTH_SHORT).show();
							}
						});
					}
					finally {
						// Do whatever gets done whether there's an error or not
						handler.post(dismissPDRunnable);
					}
				}
			};
			t.start();
		}
	}
	
	private String getXmlData() {
		// Builds one self-closing element, e.g. movement "M1", order "O1", city "C1" and
		// temperature "34" give <callin movement_id="M1" order_id="O1" city_id="C1"
		// call_date_time="..." temperature="34" />.
		StringBuilder builder = new StringBuilder("<callin ");
		
		builder.append("movement_id=\"").append(move.getString("id")).append("\" ");
		
		builder.append("order_id=\"").append(orderIdView.getSelectedItem().toString()).append("\" ");
		builder.append("city_id=\"").append(city.getString("id")).append("\" ");
		if (callTime.getDate() != null)
			builder.append("call_date_time=\"").append(DataFormatter.dateXmlConvert(callTime.getDate())).append("\" ");	
		
		// Optional attributes (the call time above too) are left out entirely when their field is
		// empty, rather than sent as empty strings.
		if (!Util.isEmptyString(setpointTempView.getText().toString()))
			builder.append("setpoint_temp=\"").append(escapeXml(setpointTempView.getText().toString())).append("\" ");
		
		if (!Util.isEmptyString(temperatureView.getText().toString()))
			builder.append("temperature=\"").append(escapeXml(temperatureView.getText().toString())).append("\" ");
		
		if (!Util.isEmptyString(remarksView.getText().toString()))
			builder.append("remark=\"").append(escapeXml(remarksView.getText().toString())).append("\" ");
		
		builder.append("/>");
		Log.d(Util.getTag(), builder.toString());
		return builder.toString();
	}
	
	// escape user text so it stays inside its XML attribute
	private static String escapeXml(String value) {
		// Ampersands are replaced first; if done last, the "&lt;" produced for "a<b" would turn
		// into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		// Only the send item triggers a request; every item still returns true.
		case R.id.menu_report_send:
			sendMessage();
			break;
		}
		return true;
	}
	
	private Runnable dismissPDRunnable = new Runnable() {
		public void run() { pd.dismiss(); }
	};
	
}
