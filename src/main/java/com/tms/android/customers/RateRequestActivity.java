/*
 * Collects a freight rate request from a form and sends it to the server as a single XML element.
 * onCreate binds the fields, prefills the company from the signed-in customer and wires each
 * picker button to start a search screen under its own request code. onActivityResult copies the
 * picked value back into the matching field. The send menu item runs validateRequest first.
 * sendQuote then builds the XML and hands it to SendQuoteTask, which PUTs it off the UI thread and
 * closes the screen on success. customer stays null unless a customer account is signed in, and
 * the contact picker is offered only then.
 */
package com.tms.android.customers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.general.ContactThumbActivity;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.util.Iterator;

public class RateRequestActivity extends AppCompatActivity
{       
        /**
         * Request codes let onActivityResult tell which picker returned, so each one must be
         * distinct.
         */
        private static final int CONTACT_REQUEST = 0;
        private static final int ORIGIN_REQUEST = 1;
        private static final int DESTINATION_REQUEST = 2;
        private static final int TRAILER_TYPE_REQUEST = 3;
        
        /**
         * Set in onCreate only when a user is signed in and the parent row is a RowCustomer; null
         * otherwise.
         */
        RowCustomer customer;
        
        /**
         * Shown by SendQuoteTask.onPreExecute and dismissed in its onPostExecute, both on the UI
         * thread.
         */
        ProgressDialog pd;
        
        EditText editCompanyName;
        ThumbEdit editContactName;
        Spinner spinRespondBy;
        EditText editEmail;
        EditText editPhone;
        EditText editFax;
        EditText editOriginName;
        GeocodedCityEdit editOriginCsz;
        DateEdit editPickupDate;
        EditText editDestName;
        GeocodedCityEdit editDestCsz;
        DateEdit editDeliveryDate;
        EditText editAddlStops;
        ThumbEdit editEquipmentType;
        EditText editComments;
        
        
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {          
                super.onCreate(savedInstanceState);
                
                // All three conditions must hold; otherwise customer stays null and the form
                // starts with no company name and no contact picker.
                if(Util.isSignedIn(getApplicationContext()) && RowUsers.getParentRow() != null && 
                								RowUsers.getParentRow() instanceof RowCustomer)
                {
                        customer = (RowCustomer) RowUsers.getParentRow();
                }
                
                setContentView(R.layout.activity_rate_request);
                
                editCompanyName = (EditText)findViewById(R.id.edit_company_name);
                editContactName = (ThumbEdit)findViewById(R.id.edit_contact_name);
                spinRespondBy = (Spinner)findViewById(R.id.spin_respond_by);
                editEmail = (EditText)findViewById(R.id.edit_email);
                editPhone = (EditText)findViewById(R.id.edit_phone);
                editFax = (EditText)findViewById(R.id.edit_fax);
                editOriginName = (EditText)findViewById(R.id.edit_shipper_name);
                editOriginCsz = (GeocodedCityEdit)findViewById(R.id.edit_origin_csz);
                editOriginCsz.setUpdateMode();
                editPickupDate = (DateEdit)findViewById(R.id.edit_pickup_date);
                editPickupDate.setEditMode();
                editDestName = (EditText)findViewById(R.id.edit_consignee_name);
                editDestCsz = (GeocodedCityEdit)findViewById(R.id.edit_destination_csz);
                editDestCsz.setUpdateMode();
                editDeliveryDate = (DateEdit)findViewById(R.id.edit_delivery_date);
                editDeliveryDate.setEditMode();
                editAddlStops = (EditText)findViewById(R.id.edit_additional_stops);
                editEquipmentType = (ThumbEdit)findViewById(R.id.edit_equipment_type);
                editComments = (EditText)findViewById(R.id.edit_comments);
                
                // The contact picker is wired only when a customer is known, which is why the
                // CONTACT_REQUEST branch of onActivityResult can read customer's contacts.
                if(customer != null)
                {
                        editCompanyName.setText(customer.getString("name"));
                        // Set up the contact search button
                        editContactName.setButtonOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        // Reuses the ThumbEdit's own intent, adds the customer
                                        // whose contacts are listed and retargets it at
                                        // ContactThumbActivity.
                                        Intent i = editContactName.getIntent();
                                	i.putExtra("data", customer);
                                	i.setClass(getApplicationContext(), ContactThumbActivity.class);
                                        startActivityForResult(i, CONTACT_REQUEST);         
                                }       
                        });
                }
                else
                {
                        // With no customer there is no contact list to pick from, so the picker
                        // button is hidden and the name must be typed.
                        editContactName.setThumbVisible(false);
                }
                
                // Set up the origin city search button
                editOriginCsz.getEditText().setHint("Select city...");
                // The city picker returns a RowCity under the "CITY" extra, which onActivityResult
                // stores in this field.
                editOriginCsz.setButtonOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                startActivityForResult(editOriginCsz.getIntent(), ORIGIN_REQUEST);              
                        }       
                });
                
                // Set up the destination city search button
                editDestCsz.getEditText().setHint("Select city...");
                editDestCsz.setButtonOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                startActivityForResult(editDestCsz.getIntent(), DESTINATION_REQUEST);           
                        }       
                });
                
                // Set up the equipment type button
                editEquipmentType.getEditText().setFocusableInTouchMode(false);
                editEquipmentType.getEditText().setFocusable(false);
                editEquipmentType.getEditText().setHint("Select type...");
                editEquipmentType.setThumbKind("TRAILER_EQUIPTYPE");
                editEquipmentType.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                editEquipmentType.setTitle("Trailer Types");
                // The picked value comes back as the "result" extra and is later sent as
                // equipment_type_id.
                editEquipmentType.setButtonOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                startActivityForResult(editEquipmentType.getIntent(),
                                                TRAILER_TYPE_REQUEST);                  
                        }       
                });
        }
        
        @Override
        public boolean onCreateOptionsMenu(Menu menu) 
        {
                getMenuInflater().inflate(R.menu.report_send, menu);
                return super.onCreateOptionsMenu(menu);
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) 
        {
                // Only the send item builds and sends a request; every item still goes on to the
                // superclass.
                if(item.getItemId() == R.id.menu_report_send)
                {
                        sendQuote();
                }
                return super.onOptionsItemSelected(item);
        }

        /* (non-Javadoc)
         * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                // A cancelled or failed picker leaves every field unchanged.
                if(resultCode == Activity.RESULT_OK)
                {
                        switch(requestCode)
                        {
                        case CONTACT_REQUEST:
                                // Set the contact name to the contact selected
                                editContactName.setText(data.getStringExtra("result"));
                                // Now loop thru the customer's contacts to try to load the fields
                        	Iterator<TableRow> contacts = customer.getContacts().iterator();
                                while(contacts.hasNext())
                                {
                                	TableRow contact = contacts.next();
                                        if(contact.getString("name").equals(
                                        		data.getStringExtra("result")))
                                        {
                                                editPhone.setText(contact.getString("phone"));
                                                editEmail.setText(contact.getString("email"));
                                                break;
                                        }
                                }
                                break;
                        case ORIGIN_REQUEST:
                                // Set the origin city
                                RowCity orig = (RowCity)data.getSerializableExtra("CITY");
                                // The stored RowCity is what sendQuote reads back for the shipper
                                // id, city, state and zip.
                                editOriginCsz.setCity(orig);
                                break;
                        case DESTINATION_REQUEST:
                                // Set the destination city
                                RowCity dest = (RowCity)data.getSerializableExtra("CITY");
                                editDestCsz.setCity(dest);
                                break;
                        case TRAILER_TYPE_REQUEST:
                                // Set the trailer type
                                editEquipmentType.setText(data.getStringExtra("result"));
                                break;
                        default:
                                break;
                        }
                }
                
                super.onActivityResult(requestCode, resultCode, data);
        }
        
        /**
         * Validate the quote being put in
         */
        private boolean validateRequest()
        {
                // Checks run in order and stop at the first failure, so only one toast appears;
                // with both company and contact blank, only the company message shows.
                if(Util.isEmptyString(editCompanyName.getText().toString()))
                {
                        Toast.makeText(this, "Company name must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(Util.isEmptyString(editContactName.getText()))
                {
                        Toast.makeText(this, "Contact name must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(spinRespondBy.getSelectedItemPosition() == 0 &&
                                Util.isEmptyString(editEmail.getText().toString()))
                {
                        Toast.makeText(this, "Email address must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(spinRespondBy.getSelectedItemPosition() == 1 &&
                                Util.isEmptyString(editPhone.getText().toString()))
                {
                        Toast.makeText(this, "Phone number must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(spinRespondBy.getSelectedItemPosition() == 2 &&
                                Util.isEmptyString(editFax.getText().toString()))
                {
                        Toast.makeText(this, "Fax number must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(Util.isEmptyString(editOriginCsz.getText()))
                {
                        Toast.makeText(this, "Origin location must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(Util.isEmptyString(editDestCsz.getText()))
                {
                	Toast.makeText(this, "Destination location must be entered to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else if(Util.isEmptyString(editEquipmentType.getText()))
                {
                	Toast.makeText(this, "Trailer type must be selected to request a quote.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                	// Reached only when every check above passed.
                	return true;
                }
                return false;
        }
        
        /**
         * Build the XML document and send the quote
         */
        private void sendQuote()
        {
                // When validation fails nothing is built or sent, and the validator's toast is the
                // only feedback.
                if(validateRequest())
                {
                        // Builds one self-closing element with every value as a quoted attribute;
                        // typed text goes through XmlHelper.protectSpecialCharacters before it is
                        // placed between the quotes.
                        final StringBuilder xml = new StringBuilder("<quote ");
                        xml.append("contact_name=\"").append(XmlHelper.protectSpecialCharacters(editContactName.getText().toString())).append("\" ");
                        xml.append("company_name=\"").append(XmlHelper.protectSpecialCharacters(editCompanyName.getText().toString())).append("\" ");
                        xml.append("email=\"").append(XmlHelper.protectSpecialCharacters(editEmail.getText().toString())).append("\" ");
                        xml.append("phone=\"").append(XmlHelper.protectSpecialCharacters(editPhone.getText().toString())).append("\" ");
                        xml.append("fax=\"").append(XmlHelper.protectSpecialCharacters(editFax.getText().toString())).append("\" ");
                        // Each date attribute is left out when no date was picked.
                        if(editPickupDate.getDate() != null)
                        	xml.append("ship_date=\"").append(DataFormatter.dateXmlConvert(editPickupDate.getDate())).append("\" ");
                        if(editDeliveryDate.getDate() != null)
                        	xml.append("delivery_date=\"").append(DataFormatter.dateXmlConvert(editDeliveryDate.getDate())).append("\" ");
                        // Merges respond-by, stops and comments into one attribute. For example, a
                        // respond-by item shown as Email, stops "2" and comments "Liftgate" give
                        // notes="Please respond by Email. Additional stops: 2. Liftgate".
                        xml.append("notes=\"").append("Please respond by ")
                        	.append(spinRespondBy.getSelectedItem().toString()).append(". ")
                        	.append("Additional stops: ").append(XmlHelper.protectSpecialCharacters(editAddlStops.getText().toString())).append(". ")
                        	.append(XmlHelper.protectSpecialCharacters(editComments.getText().toString())).append("\" ");
                        xml.append("equipment_type_id=\"").append(editEquipmentType.getText()).append("\" ");
                	xml.append("shipper_name=\"").append(XmlHelper.protectSpecialCharacters(editOriginName.getText().toString())).append("\" ");
                	// The shipper city attributes come from the picked RowCity and are all left
                	// out when none is set.
                	RowCity orig = editOriginCsz.getCity();
                	if(orig != null)
                	{
                		xml.append("shipper_city_id=\"").append(orig.getString("id")).append("\" ");
                		xml.append("shipper_city_name=\"").append(orig.getCity()).append("\" ");
                		xml.append("shipper_state=\"").append(orig.getState()).append("\" ");
                		xml.append("shipper_zip_code=\"").append(orig.getZip()).append("\" ");
                	}
                	xml.append("consignee_name=\"").append(XmlHelper.protectSpecialCharacters(editDestName.getText().toString())).append("\" ");
                	// The consignee city attributes follow the same rule as the shipper's, using
                	// the destination's picked RowCity.
                	RowCity dest = editDestCsz.getCity();
                	if(dest != null)
                	{
                		xml.append("consignee_city_id=\"").append(dest.getString("id")).append("\" ");
                		xml.append("consignee_city_name=\"").append(dest.getCity()).append("\" ");
                		xml.append("consignee_state=\"").append(dest.getState()).append("\" ");
                		xml.append("consignee_zip_code=\"").append(dest.getZip()).append("\" ");
                	}
                	// Each attribute already ends with a space, so the element closes cleanly
                	// after the last one.
                	xml.append(" />");
                	
                	// A new task is made for every send because an AsyncTask instance can be
                	// executed only once.
                	SendQuoteTask task = new SendQuoteTask();
                	task.execute(xml.toString());
                }
        }
        
        /**
         * Task to send the quote
         */
        class SendQuoteTask extends AsyncTask<String, Void, Integer>
        {
                @Override
                protected void onPreExecute()
                {
                        pd = ProgressDialog.show(RateRequestActivity.this, "", "Creating quote...");
                }
                
                /* (non-Javadoc)
                 * @see android.os.AsyncTask#doInBackground(Params[])
                 */
                @Override
                protected Integer doInBackground(String... params)
                {
                        // The XML built by sendQuote arrives as params[0]; only the status code of
                        // the PUT is kept and the body is ignored.
                        try
                        {
                                HttpRequest request = TmsHttpRequest.put(getApplicationContext(), 
                                		"/dispatch/quotes/create", params[0]);
                                return request.code();
                        }
                        catch(HttpRequest.HttpRequestException e)
                        {
                                return null;
                        }
                }
                
                /* (non-Javadoc)
                 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
                 */
                @Override
                protected void onPostExecute(Integer responseCode)
                {
                        pd.dismiss();
                        // A request that could not be made, or any status of 400 or above, counts as a failure and keeps the form open
                        // for another try; a lower code returns RESULT_OK to the caller and closes
                        // the screen.
                        if(responseCode == null || responseCode >= 400)
                        {
                                Toast.makeText(RateRequestActivity.this, "Could not create rate request, please call for a quote.", 
                                		Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                                Toast.makeText(RateRequestActivity.this, "Rate request created successfully.", 
                                		Toast.LENGTH_LONG).show();
                                setResult(Activity.RESULT_OK);
                                finish();
                        }
                }
        }
        
}
