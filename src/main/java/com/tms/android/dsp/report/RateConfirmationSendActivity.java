/*
 * Lets a user send the rate confirmation for one movement by email, fax or print. onCreate reads
 * the movement id from the intent, checks Print by default and, when no contact name is present,
 * loads server defaults on a worker thread that posts results back through the shared static
 * handler. The send menu item runs sendReport, which validates the form and starts RunReportTask.
 * That task serializes the form with dataToXml and either fetches a PDF (print) or PUTs the XML,
 * then closes the activity or shows a message. Every operation stores its progress dialog in pd,
 * and each one dismisses whichever dialog pd holds at that moment.
 */
package com.tms.android.dsp.report;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.general.DocumentDesignerTemplate;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.FileDownloader;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.views.EmailEdit;
import com.tms.android.parsers.DocumentDesignerTemplateParser;
import com.tms.android.parsers.RateConfirmationParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class RateConfirmationSendActivity extends LmeActivity {

	// Views
	@InjectView(R.id.checkEmail)
	CheckBox checkEmail;
	@InjectView(R.id.checkFax)
	CheckBox checkFax;
	@InjectView(R.id.checkPrint)
	CheckBox checkPrint;
	@InjectView(R.id.contactEmail)
	EmailEdit contactEmail;
	@InjectView(R.id.contactFax)
	EditText contactFax;
	@InjectView(R.id.contactName)
	EditText contactName;
	@InjectView(R.id.memo)
	EditText memo;
	@InjectView(R.id.templateNumber)
	Spinner templateNumber;

	/**
	 * Static, so it is created once by the first onCreate, on the main thread, and shared by later
	 * instances. Worker threads post UI updates to the main thread through it.
	 */
	private static Handler handler;

	// Variables
	String moveId, contactId;
	/**
	 * Holds the dialog shown most recently, whether by a loader or by RunReportTask. Both
	 * dismissPDRunnable and onPostExecute dismiss through this field.
	 */
	ProgressDialog pd;
	ArrayAdapter<DocumentDesignerTemplate> templatesAdapter;
	private final Handler toastHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_confirmation);
		ButterKnife.inject(this);
		// Creates the handler only once, so every instance shares the first one.
		if (handler == null) {
			handler = new Handler();
		}

		// Get the intent extras
		Intent intent = getIntent();
		// The activity must be started with extras that contain "movementId". When there are no
		// extras, getExtras() returns null and this line throws.
		moveId = intent.getExtras().getString("movementId");

		checkPrint.setChecked(true);

		templatesAdapter = new ArrayAdapter<DocumentDesignerTemplate>(this, android.R.layout.simple_spinner_item);
		templateNumber.setAdapter(templatesAdapter);
		// The template row is hidden, so the spinner never appears on screen.
		findViewById(R.id.tableRowTemplateNumber).setVisibility(View.GONE);

		// If values have not been filled, fill defaults
		if (contactName.getText() == null || contactName.getText().length() == 0) {
			// Server defaults are fetched only when the contact name is empty.
			populateDefaults();
		}
	}

	/**
	 * Checks the form in a fixed order. When Email is checked, the address must be non-empty and
	 * pass isEmailValid. A contact name is then required whichever delivery options are checked.
	 * Only after both checks pass does the send task start. The fax number is never checked.
	 */
	private void sendReport() {
		if (contactEmail.hasFocus()) {
			contactEmail.clearFocus();
		}
		if (checkEmail.isChecked()) {
			if (Util.isEmptyString(contactEmail.getText().toString())) {
				showMessage("An email address is required if choosing to email the rate confirmation.");
				return;
			}
			else if (!contactEmail.isEmailValid()) {
				// An address that fails isEmailValid stops the send, and this method shows no
				// message.
				return;
			}
		}

		if (Util.isEmptyString(contactName.getText().toString())) {
			showMessage("You must supply a contact name to send a confirmation.");
		}
		else {
			// Passes the current moveId into the task.
			new RunReportTask(moveId).execute();
		}

	}

	/**
	 * Clears the spinner's adapter, shows a dialog, and fetches the template list on a new thread.
	 * The parsed list is added to the adapter on the main thread, and the dialog is dismissed
	 * whether or not the fetch succeeds.
	 */
	private void fillTemplatesArray() {
		templatesAdapter.clear();

		pd = ProgressDialog.show(this, "", "Populating list of available templates", true);

		Thread t = new Thread() {
			public void run() {
				// Gives the worker thread a Looper. loop() is never called on it.
				Looper.prepare();
				try {
					// Get the templates
					HttpRequest request =
							TmsHttpRequest.get(RateConfirmationSendActivity.this.getApplicationContext(),
									"/movements/" + "customTemplates", null);

					// Parse the template object
					if (!request.isBodyEmpty()) {
						DocumentDesignerTemplateParser parser = new DocumentDesignerTemplateParser();
						final List<DocumentDesignerTemplate> temps = parser.parseDataSet(request.body());
						// Parsing runs on the worker thread. Adding to the adapter is posted to
						// the main thread because the adapter backs a view.
						handler.post(new Runnable() {
							public void run() {
								if (temps != null) {
									for (DocumentDesignerTemplate t : temps) {
										templatesAdapter.add(t);
									}
								}
							}

						});
					}
				}
				catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to get list of available templates.");
				}
				finally {
					// Runs from finally, so the dialog is dismissed even on an empty body or an
					// exception.
					handler.post(dismissPDRunnable);
				}
			}
		};
		t.start();
	}

	/**
	 * GETs /movements/{id}/confirmationDefaults with the id URL-encoded. Only the first returned
	 * record is used: it fills name, email, fax and memo and sets contactId. If the body is empty,
	 * the list is empty or the request fails, the form is left as it is and contactId keeps its
	 * previous value.
	 */
	private void populateDefaults() {

		pd = ProgressDialog.show(this, "", "Populating default values.", true);

		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// Get the confirmation defaults
					HttpRequest request =
							TmsHttpRequest.get(RateConfirmationSendActivity.this.getApplicationContext(),
									"/movements/" + URLEncoder.encode(moveId, "UTF-8") + "/confirmationDefaults", null);

					// Parse the confirmation defaults
					if (!request.isBodyEmpty()) {
						RateConfirmationParser parser = new RateConfirmationParser();
						final List<RateConfirmation> conf = parser.parseDataSet(request.body());
						handler.post(new Runnable() {
							public void run() {
								// Updates the views on the main thread, and only when at least one
								// record was parsed.
								if (conf != null && conf.size() > 0) {
									contactName.setText(conf.get(0).getContactName());
									contactEmail.setText(conf.get(0).getContactEmail());
									contactFax.setText(conf.get(0).getContactFax());
									memo.setText(conf.get(0).getMemo());
									// Save the contact id for later
									contactId = conf.get(0).getContactId();
								}
							}

						});

					}

				}
				catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to get list of available templates.");
				}
				finally {
					handler.post(dismissPDRunnable);
				}
			}
		};

		t.start();
	}

	/**
	 * Posted to the main thread from both loaders' finally blocks. It dismisses whatever dialog pd
	 * refers to when it runs.
	 */
	private Runnable dismissPDRunnable = new Runnable() {
		@Override
		public void run() {
			pd.dismiss();
		}
	};

	/**
	 * Returns an xml representation of the data required for the rate confirmation
	 * 
	 * @return xml string
	 */
	private String dataToXml() {
		// Builds one self-closing rateConfirmation element. movementId and contactId are appended
		// as they are, while the typed text fields go through XmlHelper.protectSpecialCharacters.
		StringBuilder builder = new StringBuilder("<rateConfirmation ");
		builder.append("movementId=\"").append(moveId).append("\" ");
		builder.append("contactId=\"").append(contactId).append("\" ");
		builder.append("contactName=\"").append(XmlHelper.protectSpecialCharacters(contactName.getText().toString())).append("\" ");

		// The email, fax and memo attributes are left out entirely when their fields are empty.
		if (contactEmail.getText() != null && !contactEmail.getText().toString().equals("")) {
			builder.append("contactEmail=\"").append(XmlHelper.protectSpecialCharacters(contactEmail.getText().toString())).append("\" ");
		}
		if (contactFax.getText() != null && !contactFax.getText().toString().equals("")) {
			builder.append("contactFax=\"").append(XmlHelper.protectSpecialCharacters(contactFax.getText().toString())).append("\" ");
		}
		if (memo.getText() != null && !memo.getText().toString().equals("")) {
			// Double quotes are stripped from the memo before escaping, e.g. say "ASAP" becomes
			// say ASAP.
			String cleanedMemo = XmlHelper.protectSpecialCharacters(memo.getText().toString().replace("\"", ""));
			builder.append("memo=\"").append(cleanedMemo).append("\" ");
			Log.i(Util.getTag(getApplicationContext()), cleanedMemo);
		}
		// StringBuilder writes the checkbox states as true or false. With the defaults this gives
		// sendFax="false" print="true" sendEmail="false".
		builder.append("sendFax=\"").append(checkFax.isChecked()).append("\" ");
		builder.append("print=\"").append(checkPrint.isChecked()).append("\" ");
		builder.append("sendEmail=\"").append(checkEmail.isChecked()).append("\" ");

		// End tag
		builder.append("/>");
		Log.d("LoadMaster", builder.toString());
		return builder.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The send item is the only one handled.
			case R.id.menu_report_send:
				sendReport();
				break;
			default:
				break;
		}
		// Returns true for every item, including the ones that are not handled.
		return true;
	}

	/**
	 * Shows the message on the screen
	 * 
	 * @param msg Message to show
	 */
	private void showMessage(String msg) {
		// Uses the application context, so the toast still shows after the activity finishes.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the confirmation off the main thread. onPreExecute captures UI state and shows the
	 * dialog; doInBackground performs the network work; onPostExecute reports on the main thread.
	 * The fields carry results from the background step to the post step.
	 */
	class RunReportTask extends AsyncTask<Void, Void, Void> {

		boolean isPrint;
		String baseUrl, imageUrl, moveId, xml;
		/**
		 * Stays null on the print path, and also when an exception occurs before a response code
		 * is read.
		 */
		Integer code = null;
		Exception error = null;
		Uri resultFilePath = null;

		public RunReportTask(String moveId) {
			this.moveId = moveId;
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(RateConfirmationSendActivity.this, "", "Running report", true);
			// The Print checkbox is read on the main thread before the background work, and it
			// alone chooses between the PDF and PUT paths.
			isPrint = checkPrint.isChecked();
			baseUrl = TmsHttpRequest.getBaseUrl(ContextWrapper.CONTEXT);
			// Used only by the print path, which passes it to FileDownloader instead of
			// TmsHttpRequest.
			imageUrl = baseUrl + "/movements/" + moveId + "/sendConfirmation";
			xml = dataToXml();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.d(Util.getTag(), xml);
				if (isPrint) {
					// A null or missing file leaves resultFilePath null, so no viewer is opened.
					File file = FileDownloader.getFile(imageUrl, "pdf", xml);
					if (file != null && file.exists()) {
						resultFilePath = Uri.fromFile(file);
					}
				}
				else {
					// Non-print path: PUT the XML, keeping only the status code for onPostExecute.
					HttpRequest request =
							TmsHttpRequest.put(
									RateConfirmationSendActivity.this.getApplicationContext(),
									"/movements/" + URLEncoder.encode(moveId, "UTF-8") + "/sendConfirmation", xml);
					code = request.code();
				}
			}
			catch (Exception e) {
				// Kept so onPostExecute can show the exception message.
				error = e;
				Log.e(Util.getTag(RateConfirmationSendActivity.this.getApplicationContext()), "Unable to get rate confirmation");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();

			// Possible outcomes: the print path, or a 201 from the PUT, and the activity
			// finishes; any other code, e.g. 500, or a PUT that threw, keeps it open with a
			// message, and the error toast below also shows when there was an exception.
			if (isPrint || (code != null && code == 201)) {
				finish();
			}
			else {
				showMessage("Rate confirmation could not be sent.");
			}

			if (error != null) {
				StringBuilder reason = new StringBuilder("");
				if (!Util.isEmptyString(error.getMessage())) {
					reason.append(error.getMessage());
				}
				// If the exception has no message, only the fixed text is shown.
				showMessage("Unable to send rate confirmation. " + reason);
			}

			if (resultFilePath != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(resultFilePath, "application/pdf");
				// The PDF viewer is launched after finish() was called above, with CLEAR_TOP set.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// No app can handle application/pdf, so the user is asked to install one.
					Log.i(Util.getTag(getApplicationContext()), "Cannot find activity to read the pdf!");
					showMessage("Unable to find an app to display the report. Please install a pdf reader to your device.");
				}
			}
		}
	}

}
