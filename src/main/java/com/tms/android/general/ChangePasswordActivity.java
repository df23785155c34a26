/*
 * Lets the user change their password from three text fields that ButterKnife binds. The send menu
 * item validates the fields and, when they pass, starts a background task that posts them to the
 * server. The task shows a progress dialog first and keeps an error message in a field when the
 * call fails. Back on the UI thread it either toasts success and finishes the screen or toasts the
 * stored message.
 */
package com.tms.android.general;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.net.URLEncoder;
import java.util.HashMap;

public class ChangePasswordActivity extends LmeActivity
{
	@InjectView(R.id.current_password) EditText currentPassword;
	@InjectView(R.id.password1) EditText password1;
	@InjectView(R.id.password2) EditText password2;
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		// Must come after setContentView, because injection looks the three fields up in the
		// inflated layout; until this call they are null.
		ButterKnife.inject(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.report_send, menu);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result;
		
	    switch (item.getItemId())
	    {
	    	case R.id.menu_report_send:
	    		// Validation shows its own toast, so a failed check simply starts no task, and the
	    		// menu selection is consumed either way.
	    		if (areFieldsValid())
				{
					(new ChangePasswordTask()).execute();
				}
	    		result = true;
	    		break;
	  
		   	default:
		   		result = super.onOptionsItemSelected(item);
		}
	    
		return result;
	}
	
	private boolean areFieldsValid()
	{
		boolean isValid = true;
		
		// The else-if chain stops at the first empty field, so only one reason is reported before
		// the match check runs.
		if (Util.isEmptyString(currentPassword.getText().toString())) isValid = false;
		else if (Util.isEmptyString(password1.getText().toString())) isValid = false;
		else if (Util.isEmptyString(password2.getText().toString())) isValid = false;
		
		if (!isValid)
		{
			Toast.makeText(this, "All fields must be populated to change your password.",
					Toast.LENGTH_SHORT).show();
		}
		else if (!password1.getText().toString().equals(password2.getText().toString()))
		{
			Toast.makeText(this, "New passwords do not match.", Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		
		return isValid;
	}
	
	class ChangePasswordTask extends AsyncTask<Void, Void, Boolean>
	{
        @Override
        protected void onPreExecute()
        {
        	pd = ProgressDialog.show(ChangePasswordActivity.this, "", "Updating password...", true);
        }
        
		/**
		 * Set only on failure, and read by onPostExecute on the UI thread to show the reason.
		 */
		String response;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			HashMap<String, String> qParams = new HashMap<String, String>();
			HttpRequest result;
			qParams.put("current", URLEncoder.encode(currentPassword.getText().toString()));
			qParams.put("password1", URLEncoder.encode(password1.getText().toString()));
			qParams.put("password2", URLEncoder.encode(password2.getText().toString()));
			try
			{
			result = TmsHttpRequest.post(getApplicationContext(), "/users/changePassword", qParams, null);
			
			// An empty body counts as failure even with a success code, and in every failure case
			// the body text becomes the message shown.
			if (result.isBodyEmpty() || (result.code() >= 400))
			{
				response = result.body();
				return false;
			}
			else
			{
				return true;
			}
			}
			catch (HttpRequest.HttpRequestException e)
			{
				// A network failure surfaces as HttpRequestException from the request library
				// rather than as a status code.
				response = "Unable to reach the server. Please try again.";
				return false;
			}
		}
		
        @Override
        protected void onPostExecute(Boolean isSuccess)
        {
        	// Dismissed before branching so that the dialog closes on both outcomes.
        	pd.dismiss();
        	
        	if (isSuccess)
        	{
				Toast.makeText(ChangePasswordActivity.this, "Password successfully updated.",
						Toast.LENGTH_SHORT).show();
				ChangePasswordActivity.this.finish();
        	}
        	else
        	{
        		Toast.makeText(ChangePasswordActivity.this, response, Toast.LENGTH_SHORT).show();
        	}
        }
	}
}
