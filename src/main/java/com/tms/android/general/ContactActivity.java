/*
 * Shows one contact attached to a parent record and lets the user create a new contact, edit an
 * existing one, or copy it into the device address book. The launching intent picks the mode: 0
 * opens empty editable fields, and 2 shows the passed "contact" row read-only. The edit menu
 * action then switches display mode into 1 (update). The static MODE drives menu visibility, the
 * cancel path, the XML that getChanges builds and the endpoint SendUpdateTask calls, so it must be
 * set before any of these run. Saving sends one self-closing contact element in the background,
 * and a status below 400 returns RESULT_OK and finishes the activity.
 */
package com.tms.android.general;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Contactable;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.EmailEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactActivity extends LmeActivity {

	/**
	 * Each field view's tag holds the column name under which its value is read from the contact
	 * row; setupDisplay and getChanges both look values up this way.
	 */
	@InjectView(R.id.contact_name) EditText contactName;
	@InjectView(R.id.title) EditText title;
	@InjectView(R.id.phone) PhoneNumberEdit phone;
	@InjectView(R.id.mobile) PhoneNumberEdit mobile;
	@InjectView(R.id.fax) EditText fax;
	@InjectView(R.id.email) EmailEdit email;
	Intent i;
	/**
	 * Row from the "contact" extra, used as the baseline that update mode compares edited text
	 * against; ContactListFragment sends no such extra when it opens create mode.
	 */
	TableRow contact;
	
	@InjectView(R.id.progressBar) ProgressBar pb;
	
	// 0 = create, 1 = update, 2 = display
	static int MODE;
	
	/**
	 * Parent record; it supplies the parent_row_type and parent_row_id attributes of every request
	 * built by getChanges.
	 */
	Contactable contactable;
	/**
	 * Recomputed from MODE each time the menu is built; it is true in create and update mode.
	 */
	boolean editMode;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_contact);
		ButterKnife.inject(this);
		
		i = getIntent();
		// In create mode there is no "contact" extra, so this is null. Only setupDisplay and
		// update-mode getChanges read it, and neither runs in mode 0.
		contact = (TableRow)(i.getExtras().getSerializable("contact"));
		contactable = (Contactable)i.getSerializableExtra("contactable");
		// Kept hidden until SendUpdateTask starts a request.
		pb.setVisibility(View.GONE);
		
		// A missing "mode" extra falls back to display. Mode 1 needs no setup here because it is
		// entered from display through the edit menu.
		MODE = i.getIntExtra("mode", 2);
		if(MODE == 2) {
			setupDisplay();
		} else if(MODE == 0) {
			setFieldsEnabled(true);
		}
	}
	
	/**
	 * Editing is toggled through focusability in touch mode rather than the enabled state, so the
	 * text stays readable in display mode. Phone, mobile and email turn link blue when read-only
	 * and black when editable, and their setSearchMode receives the same flag.
	 */
	private void setFieldsEnabled(boolean enabled) {
		contactName.setFocusableInTouchMode(enabled);
		title.setFocusableInTouchMode(enabled);
		phone.setFocusableInTouchMode(enabled);
		mobile.setFocusableInTouchMode(enabled);
		fax.setFocusableInTouchMode(enabled);
		email.setFocusableInTouchMode(enabled);
		
		if(enabled) {
			phone.setTextColor(Color.BLACK);
			mobile.setTextColor(Color.BLACK);
			email.setTextColor(Color.BLACK);
		} else {
			phone.setTextColor(getResources().getColor(R.color.link_blue));
			mobile.setTextColor(getResources().getColor(R.color.link_blue));
			email.setTextColor(getResources().getColor(R.color.link_blue));
		}
		
		phone.setSearchMode(enabled);
		mobile.setSearchMode(enabled);
		email.setSearchMode(enabled);
	}

	/**
	 * Locks the fields and fills each one from the contact row, keyed by the view's tag. The
	 * discard path of cancelEdit also calls this to throw away edits and restore the stored
	 * values.
	 */
	private void setupDisplay() {
		setFieldsEnabled(false);
		
		contactName.setText(contact.getString(contactName.getTag().toString()));
		title.setText(contact.getString(title.getTag().toString()));
		phone.setText(contact.getString(phone.getTag().toString()));
		mobile.setText(contact.getString(mobile.getTag().toString()));
		fax.setText(contact.getString(fax.getTag().toString()));
		email.setText(contact.getString(email.getTag().toString()));
	}
	
	/**
	 * Leaving edit mode forces MODE back to 2, while entering it leaves MODE to the caller, as the
	 * edit menu sets 1 first. Invalidating the menu reruns onCreateOptionsMenu so the visible
	 * actions follow the new mode. This does not reload the field text.
	 */
	private void changeEditMode(boolean editMode) {
		if(!editMode) {
			MODE = 2;
		}
		
		setFieldsEnabled(editMode);
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Copies the contact into the device contacts. Values come from the intent's row under the
	 * fixed columns "name", "phone" and "email", not from the fields, so unsaved edits are not
	 * copied. It is only reachable through menu_contact, which is shown only outside edit mode.
	 */
	private void addToDeviceContacts(){
		
		Intent i = getIntent();
		TableRow contact = (TableRow)(i.getExtras().getSerializable("contact"));
		String name = contact.getString("name");
		String phone = contact.getString("phone");
		String email = contact.getString("email");
		
		int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		int emailType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
		
		// The first account the AccountManager returns becomes the owner of the new raw contact.
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		if(accounts.length == 0) {
			showMessage("Unable to create contact record.");
			return;
		}
		Account account = accounts[0];

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// This insert must stay at index 0. Every later operation takes its RAW_CONTACT_ID through
		// withValueBackReference(..., 0), which refers to this insert's result within the same
		// batch.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
		        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
		        .build());
		
		//Name
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
		        .build());
	
		//Phone Number
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
		        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
		        .build());
		
		//Email
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
		        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
		        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
		        .build());
		
		//Group
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
		        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 1)
		        .build());
		
		Log.i(Util.getTag(getApplicationContext()), "Selected account: " + account.name + " (" + account.type + ")");
		Log.i(Util.getTag(getApplicationContext()), "Creating contact: " + name);
	
		// The whole list is applied as a single batch. Any exception is reported by a toast and
		// logged, and it is not rethrown.
		try{
		    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		    showMessage("Successfully created contact");
		}catch(Exception e){
			showMessage("Unable to create contact record.");
		    Log.e(Util.getTag(getApplicationContext()), "Exception encoutered while inserting contact: " + e);
		}
		
	}
	
	/**
	 * In edit mode (MODE 0 or 1), cancel and send are shown and edit and add-to-contacts are
	 * hidden. Otherwise the reverse holds. For example, MODE 2 gives editMode false, which hides
	 * cancel and send. This reruns after every changeEditMode call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact, menu);
		editMode = MODE == 0 || MODE == 1;
		for(int i = 0; i < menu.size(); i++) {
			switch(menu.getItem(i).getItemId()) {
				case R.id.menu_cancel:
					if(!editMode)
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_edit: 
					if(editMode)
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_send:
					if(!editMode)
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_contact:
					if(editMode)
						menu.getItem(i).setVisible(false);
					break;	
			}
		}
		return true;
	}

	/**
	 * Always returns true, so every item, including any unmatched id, counts as handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_contact:
				addToDeviceContacts();
			break;
			case R.id.menu_cancel:
				cancelEdit();
			break;
			case R.id.menu_edit:
				// MODE must be 1 before changeEditMode runs, so that the rebuilt menu sees edit
				// mode and getChanges diffs against the stored row.
				MODE = 1;
				changeEditMode(true);
			break;
			case R.id.menu_send:				
				sendUpdateRequest();	
			break;
		}
		return true;
	}
	
	/**
	 * The toast is built with the application context, which lets the task and dialog callbacks
	 * call this too.
	 */
	private void showMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Leaves editing, asking first only if getChanges reports a difference. With no changes,
	 * update mode drops back to display and create mode closes the activity. With changes, discard
	 * does the same but also restores the row's values in update mode, while the negative button
	 * only closes the dialog and keeps the edits.
	 */
	private void cancelEdit() {
		
		HashMap<String, Object> results = getChanges();
		// Create mode always reports hasChanged true, so cancelling a new contact always shows the
		// confirmation, even when every field is empty.
		if(!(Boolean)results.get("hasChanged")){
			if(MODE == 1) {
				changeEditMode(false);
	    	} else if(MODE == 0) {
	    		finish();
	    	}	
			
		}else{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getResources().getString(R.string.cancel_message));
	        alert.setCancelable(true)
	            .setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	if(MODE == 1) {
	        				changeEditMode(false);
	        				setupDisplay();
	            		} else if(MODE == 0) {
	            			finish();
	            		}	
	                }
	            }).setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            			dialog.dismiss();
	                }
	            }).show();
		}    	
	}
	
	/**
	 * Returns a map with the element text under "xml" and a Boolean under "hasChanged". In update
	 * mode only fields whose text differs from the row, per Util.hasChanged, are appended, along
	 * with the row id. Create mode always appends the name and adds other fields only when they
	 * are non-empty. Any other MODE yields just the parent attributes with hasChanged false.
	 */
	private HashMap<String, Object> getChanges() {
		HashMap<String, Object> results = new HashMap<String, Object>();
		boolean hasChanged = false;
		// The opening tag stays open so that everything appended, including what XmlHelper writes
		// into this builder, lands as attributes before the closing "/>".
		StringBuilder xml = new StringBuilder("<contact ");
		
		xml.append("parent_row_type=\"").append(contactable.getContactRowType()).append("\" ")
			.append("parent_row_id=\"").append(contactable.getId()).append("\" ");
		
		if(MODE == 1){	
						
			// The existing row's id tells the server which record to change.
			xml.append("id=\"").append(contact.getString("id")).append("\" ");
		
			// The original value is read by the view's tag and compared with the current text, and
			// only a differing field is appended, so an update carries just the edited fields.
			if(Util.hasChanged(contact.getString(contactName.getTag().toString()), contactName.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, contactName);
				hasChanged = true;
			}
			
			if(Util.hasChanged(contact.getString(title.getTag().toString()), title.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, title);	
				hasChanged = true;
			}
			
			if(Util.hasChanged(contact.getString(phone.getTag().toString()), phone.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, phone);	
				hasChanged = true;
			}
			
			if(Util.hasChanged(contact.getString(mobile.getTag().toString()), mobile.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, mobile);	
				hasChanged = true;
			}
			
			if(Util.hasChanged(contact.getString(fax.getTag().toString()), fax.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, fax);	
				hasChanged = true;
			}
			
			if(Util.hasChanged(contact.getString(email.getTag().toString()), email.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, email);	
				hasChanged = true;
			}
			
		}else if(MODE == 0){
			// The name is appended unconditionally because sendUpdateRequest has already refused
			// an empty name.
			XmlHelper.getEditTextXmlForUpdate(xml, contactName);	
			
			if(!Util.isEmptyString(title.getText().toString()))
				XmlHelper.getEditTextXmlForUpdate(xml, title);	
			
			if(!Util.isEmptyString(phone.getText().toString()))
				XmlHelper.getEditTextXmlForUpdate(xml, phone);	
			
			if(!Util.isEmptyString(mobile.getText().toString()))
				XmlHelper.getEditTextXmlForUpdate(xml, mobile);	
			
			if(!Util.isEmptyString(fax.getText().toString()))
				XmlHelper.getEditTextXmlForUpdate(xml, fax);	
			
			if(!Util.isEmptyString(email.getText().toString()))
				XmlHelper.getEditTextXmlForUpdate(xml, email);	
			
			// A new contact always counts as changed, so sendUpdateRequest always sends it.
			hasChanged = true;

		}
		
		xml.append("/>");
		results.put("xml", xml.toString());
		// The flag is stored boxed, which is why callers cast the lookup to Boolean.
		results.put("hasChanged", hasChanged);
		
		return results;
	}
	
	
	/**
	 * A name is required in both modes and is checked before any XML is built. With no
	 * differences, no request is sent and the screen returns to display. Otherwise the built
	 * element becomes the single parameter of SendUpdateTask.
	 */
	private void sendUpdateRequest() {
		
		if(Util.isEmptyString(contactName.getText().toString())){
			showMessage("Contact name is required to create/update this record.");
		} else {
		
			HashMap<String, Object> results = getChanges();
			
			if(!(Boolean)results.get("hasChanged")){
				showMessage("No values have changed.");
				changeEditMode(false);
			}else{
				new SendUpdateTask().execute((String)results.get("xml"));
			}
		}
	}
	
	/**
	 * Sends the XML in params[0] with a PUT off the main thread and reports back through a map
	 * holding "code", plus "reason" when an exception occurred or the status is 400 or above.
	 */
	private class SendUpdateTask extends AsyncTask<String, Void, HashMap<String, Object>> { 
		
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> results = new HashMap<String, Object>();
			
			try { 
				HttpRequest request;	
				
				// MODE is read on the background thread; 0 goes to the create endpoint and every
				// other value goes to update.
				if(MODE == 0) {
					request = TmsHttpRequest.put(getApplicationContext(), "/contacts/create", params[0]);
				} else {
					request = TmsHttpRequest.put(getApplicationContext(), "/contacts/update", params[0]);
				}
				
				int code = request.code();
				results.put("code", code);
				if(code >= 400) {
					results.put("reason", "Server returned status " + code + ".");
				}
			
			}catch(Exception ex) { 
				Log.d(Util.getTag(getApplicationContext()), "Unable to process request due to " + ex.getMessage());
				// Any exception is turned into code 500 with its message as the reason, so
				// onPostExecute handles a failed connection like a server error.
				results.put("code", 500);
				results.put("reason", ex.getMessage());
			} 

			return results; 

		}
		
		@Override
		protected void onPostExecute(HashMap<String, Object> results) {	
			pb.setVisibility(View.GONE);
			
			// Any status below 400 counts as success. RESULT_OK lets
			// ContactListFragment.onActivityResult reload its list. A status of 400 or above keeps
			// the activity open so the user can retry.
			if((Integer)results.get("code") < 400) {
				ContactActivity.this.setResult(Activity.RESULT_OK);
				finish();
			} else {
				showMessage("Unable to add/update contact record. " + (String)results.get("reason"));
			}
		}
	}
	
	
}
