/*
 * Composes and sends driver messages built from server-defined forms, or shows and acknowledges a
 * received one. The "mode" extra picks the path. Mode 0 loads the form list into a spinner and
 * takes one location fix; choosing a form lets FormTranslationManager build input views, and
 * sending joins their text, wraps it in message XML and posts it from a background task. Any other
 * mode shows the given message read-only and posts a status packet acknowledging it when its
 * sending status is below 100. The shared xml field holds whichever packet was built last, and a
 * failed post that ResendUtil deems retryable stores it in the local database.
 */
package com.tms.android.mc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.ResendUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.io.DBHelper;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.FormTranslationManager;
import com.tms.android.lib.parsers.McFormParser;
import com.tms.android.lib.services.AttemptResendService;
import com.tms.android.lib.services.PositionTrackerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DriverMessageActivity extends LmeDriverActivity {
    /**
     * Static, so every instance of this activity shares it; both onCreate and onCreateOptionsMenu
     * set it from the launching Intent, with 2 as the default when the extra is missing.
     */
    static int MODE;  //0=new, otherwise display.

    TableRow form;
    RowMcMessage message;
    List<View> formViews = new ArrayList<>();
    LinearLayout dynamicFormLayout;
    Spinner spinForms;
    ArrayAdapter<TableRow> formAdapter;
    Location location;
    ProgressDialog pd;
    Handler handler;
    /**
     * Holds the last packet built, either a message or a status; storeMessageForRetry saves
     * whatever it holds when called.
     */
    String xml;
    String unitId;
    boolean isReply;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reply_send, menu);
        Intent intent = getIntent();
        String type = "";

        // Without a "message" extra the type stays empty, so the reply item is always hidden.
        if(intent.hasExtra("message"))
            type = ((RowMcMessage) intent.getSerializableExtra("message")).getString("message_type");

        // In mode 2 the send item is hidden and reply shows only for a message_type of "O"; mode
        // 0, or any other value such as 1, shows send and hides reply.
        MODE = intent.getIntExtra("mode", 2);

        for(int i=0; i<menu.size(); i++){
            switch(menu.getItem(i).getItemId()) {
                case R.id.menu_send:
                    if(MODE == 2)
                        menu.getItem(i).setVisible(false);
                    break;
                case R.id.menu_reply:
                    if(!(MODE == 2 && type.equals("O")))
                        menu.getItem(i).setVisible(false);
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send:
                sendMessage();
                break;
            case R.id.menu_reply:
                replyToMessage();
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_send_message);

        isReply = getIntent().getBooleanExtra("isReply", false);

        dynamicFormLayout = (LinearLayout) findViewById(R.id.dynamformLayout);
        handler = new Handler();

        spinForms = (Spinner) findViewById(R.id.mc_forms);
        formAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        formAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinForms.setAdapter(formAdapter);
        spinForms.setOnItemSelectedListener(new FormSelectedListener());

        // unitId is the current user's type master code and fills both the unit and address
        // elements of outgoing messages.
        unitId = RowUsers.getCurrentUser().getTypeMasterCode();
        MODE = getIntent().getIntExtra("mode", 2);

        if(MODE == 0){  //Compose new...
            // The forms load asynchronously, so the spinner stays empty until the task finishes.
            new PopulateFormSpinnerTask().execute();
            PositionTrackerService tracker = new PositionTrackerService(this);
            // The location is read once here and tracking stops at once; a null fix only leaves
            // the position elements out of the message XML.
            if(tracker.canGetLocation()) {
                location = tracker.getLocation();
                tracker.stopUsingGPS();
                if (location == null)
                    Log.i(Util.getTag(getApplicationContext()), "MobileComm: location was NULL from position tracker when creating message.");
            } else {
                Log.e(Util.getTag(getApplicationContext()), "MobileComm: no permissions to get location!");
                tracker.showSettingsAlert();
            }

        } else {  //Display only...
            findViewById(R.id.mc_forms_layout).setVisibility(View.GONE);
            // Display mode expects the "message" extra; createDisplayForm skips rendering when it
            // is null.
            message = (RowMcMessage) getIntent().getSerializableExtra("message");
            createDisplayForm();
            // 100 is the value the acknowledgement itself reports, so a message already at that
            // status is not acknowledged again.
            if(message != null && message.getInt("msg_sending_status") < 100)
                new SendAckTask().execute();
        }
    }

    /**
     * Replaces the previous form's views; formViews is reassigned, so getMessageText reads only
     * the current form's fields.
     */
    private void createForm(TableRow form){
        this.form = form;
        dynamicFormLayout.removeAllViews();

        FormTranslationManager tm = new FormTranslationManager();
        formViews = tm.getDynamicViews(form.getString("form_definition"), form.getString("__fieldData"), form.getString("id"));

        //Display form...
        for (View v : formViews)
            dynamicFormLayout.addView(v);
    }

    private void createDisplayForm(){
        if(message != null){  //Display form...
            FormTranslationManager tm = new FormTranslationManager();
            formViews = tm.getDynamicViews(message.getString("mc_form_definition"), message.getString("message_text"), message.getString("mc_form_number"));

            // Views are made non-clickable and not focusable in touch mode, so the shown message
            // cannot be edited by touch.
            for (View v : formViews){
                v.setClickable(false);
                v.setFocusableInTouchMode(false);
                dynamicFormLayout.addView(v);
            }
        }
    }

    /**
     * Starts a new instance of this activity in compose mode with isReply set, which makes the
     * form list select its first real form once it loads; this screen stays open.
     */
    private void replyToMessage(){
         final Intent newMessageActivity = new Intent();
        newMessageActivity.putExtra("mode", 0);
        newMessageActivity.putExtra("isReply", true);
        newMessageActivity.setClass(getApplicationContext(), DriverMessageActivity.class);
        startActivity(newMessageActivity);
    }

    /**
     * A form must have been chosen, because both getMessageText and generateMessageXml read the
     * form's id.
     */
    private void sendMessage(){
        if (form == null) {
            Toast.makeText(this, "Please select a form.", Toast.LENGTH_SHORT).show();
            return;
        }
        final String messageText = this.getMessageText();
        xml = generateMessageXml(messageText);  //Should be saved locally for resend if necessary.

        new SendMessageTask().execute();
    }

    private String getMessageText(){
        // Each EditText adds its trimmed text, two spaces and a tilde, and other views are
        // skipped. A leading tilde is added unless the form id is "0": fields "A" and "B" on form
        // 5 give "~A  ~B  ~", while form "0" gives "A  ~B  ~".
        StringBuilder builder = form.getString("id").equals("0") ? new StringBuilder() : new StringBuilder("~");

        for (View v : formViews) {
            if (v instanceof EditText) {
                String text =((EditText) v).getText().toString().trim();
                builder
                        .append(text)
                        .append("  ")
                        .append("~");
            }
        }

        // Escaping happens once, on the joined text, before it goes inside the value element.
        return XmlHelper.protectSpecialCharacters(builder.toString());
    }

    private String generateMessageXml(String messageText){
        final StringBuilder xml = new StringBuilder("<packets><data>");
        xml.append("<type>message</type>");
        xml.append("<unit>").append(unitId).append("</unit>");
        xml.append("<address>").append(unitId).append("</address>");
        xml.append("<formNumber>").append(form.getString("id")).append("</formNumber>");
        xml.append("<value>").append(messageText).append("</value>");
        // Both dates go through DataFormatter.dateMcMessageXmlConvert; the position date comes
        // from the fix's own time, not from the send time.
        xml.append("<messageDate>").append(DataFormatter.dateMcMessageXmlConvert(new Date())).append("</messageDate>");

        if(location != null){
            xml.append("<latitude>").append(location.getLatitude()).append("</latitude>");
            xml.append("<longitude>").append(location.getLongitude()).append("</longitude>");
            xml.append("<positionDate>").append(DataFormatter.dateMcMessageXmlConvert(new Date(location.getTime()))).append("</positionDate>");
        }

        xml.append("</data></packets>");

        return xml.toString();
    }

    /**
     * The acknowledgement points to the shown message by its id and always reports the value 100.
     */
    private String generateStatusXml(){
        final StringBuilder xml = new StringBuilder("<packets><data>");
        xml.append("<type>status</type>");
        xml.append("<messageNo>").append(message.getString("id")).append("</messageNo>");
        xml.append("<value>100</value>");
        xml.append("<date>").append(DataFormatter.dateMcMessageXmlConvert(new Date())).append("</date>");
        xml.append("</data></packets>");

        return xml.toString();
    }

    /**
     * Saves the current xml field, with the present time, to the mc_message generic table through
     * ContextWrapper.CONTEXT instead of this activity.
     */
    private void storeMessageForRetry(){
        new DBHelper(ContextWrapper.CONTEXT).addGenericTableEntry("mc_message", new Date(), xml);
    }

    class SendAckTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Writing to the shared field instead of a local is what lets storeMessageForRetry
            // keep this status packet after a retryable response.
            xml = DriverMessageActivity.this.generateStatusXml();  //Should be saved locally for resend if necessary.
            // With no connection there is no HTTP answer (-1), which ResendUtil counts as retryable.
            try {
                HttpRequest request = TmsHttpRequest.post(DriverMessageActivity.this.getApplicationContext(), "/mcmessages/inbound", xml);
                return request.code();
            } catch (HttpRequest.HttpRequestException ex) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer responseCode){
            if(ResendUtil.shouldRetryRequest(responseCode))
               storeMessageForRetry();
        }
    }

    class PopulateFormSpinnerTask extends AsyncTask<Void, Void, List<TableRow>>{

        @Override
        protected void onPreExecute(){
            pd = ProgressDialog.show(DriverMessageActivity.this, "", "Getting list of available forms...", true);
        }

        @Override
        protected List<TableRow> doInBackground(Void... params) {
            List<TableRow> list = null;
            HashMap<String, String> qParams = new HashMap<>();
            qParams.put("vendorId", "MCLEODMOBL");
            qParams.put("formType", "I");
            // The query parameters fix the vendor and form type requested, and the cached fetch is
            // given the activity's handler.
            String xml = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, "/mcmessages/forms", qParams);

            // Only a body that starts with an XML declaration is parsed; anything else leaves the
            // list null, which onPostExecute treats as no forms.
            if (xml != null && xml.startsWith("<?xml")) {
                McFormParser parser = new McFormParser();
                list = parser.parseDataSet(xml);
                // The placeholder at position 0 carries the prompt as its id, and
                // FormSelectedListener treats position 0 as no form.
                TableRow blank = new TableRow();
                blank.setString("id", "Please select a form...");
                list.add(0, blank);
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<TableRow> forms) {
            // Dismissed before the null check, so the dialog closes even when loading failed.
            pd.dismiss();
            if (forms == null)  //No form list was received.
                return;
            formAdapter.addAll(forms);
            formAdapter.notifyDataSetChanged();

            // Position 1 is the first real form after the placeholder.
            if(isReply && forms.size() > 1)
                spinForms.setSelection(1);
        }
    }

    class SendMessageTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(DriverMessageActivity.this, "", "Sending message...", true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.d(Util.getTag(getApplicationContext()), xml);
            // With no connection there is no HTTP answer (-1), which ResendUtil counts as retryable.
            try {
                HttpRequest request = TmsHttpRequest.post(DriverMessageActivity.this.getApplicationContext(), "/mcmessages/inbound", xml);
                return request.code();
            } catch (HttpRequest.HttpRequestException ex) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            pd.dismiss();

            // Codes from 1 to 399 count as success; no answer (-1) does not. The resend service
            // is then started so it can process packets stored earlier, and RESULT_OK goes back to
            // the caller before the screen closes.
            if(responseCode > 0 && responseCode < 400) {
                Toast.makeText(DriverMessageActivity.this, "Message sent successfully.", Toast.LENGTH_SHORT).show();
                startService(new Intent(getApplicationContext(), AttemptResendService.class));  //If there are existing messages details to resend...
                setResult(RESULT_OK);
                finish();
            } else {
                // ResendUtil.shouldRetryRequest decides between queuing the packet for later and
                // giving up; either way the screen stays open.
                if(ResendUtil.shouldRetryRequest(responseCode)) {
                    Toast.makeText(DriverMessageActivity.this, "Unable to send message. The system will automatically attempt to resend at a later time.", Toast.LENGTH_LONG).show();
                    storeMessageForRetry();
                } else
                    Toast.makeText(DriverMessageActivity.this, "Unable to send message due to fatal error. Automatic resend will not be attempted. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class FormSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Clearing xml drops any packet built for an earlier selection.
            xml = null;
            // Position 0 is the placeholder prompt, so the form views and the form are cleared.
            if(pos == 0) {
                dynamicFormLayout.removeAllViews();
                form = null;
            } else {
                form = (TableRow)parent.getItemAtPosition(pos);
                createForm(form);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBusInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An exception from unregistering is only logged, so pausing never fails because of the
        // bus.
        try {
            getBusInstance().unregister(this);
        } catch (Exception ex) {
            Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
        }
    }

    /**
     * Only an event value of 0, together with shouldCheckActivty returning true, replaces this
     * screen with DriverWarningActivity.
     */
    @Subscribe
    public void busEvent(Integer activityType) {
        if (activityType == 0 && shouldCheckActivty()) {
            startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
            finish();
        }
    }
}
