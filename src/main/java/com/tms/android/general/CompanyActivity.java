/*
 * Shows the company passed in the intent as the serializable extra "company". It fills named
 * fields with the company's name, formatted address, website, phone, fax, type description, LTL
 * flag and SCAC. When the extra is missing, the layout is shown without any of this data.
 */
package com.tms.android.general;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowCompany;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

public class CompanyActivity extends LmeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		
		// Used only for the version check at the end of this method.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Retrieve the company information
		RowCompany company = (RowCompany) getIntent().getSerializableExtra("company");
		
		if (company != null)
		{
			// Display the company's information
			// Name
			TextView companyName = (EditText) findViewById(R.id.companyName);
			companyName.setText(company.getString("name"));
			// Address
			GeocodedEdit companyAddress = (GeocodedEdit) findViewById(R.id.companyAddress);
			// If formatting the address or setting up geocoding throws, the error is logged and
			// the field's text is set to black. The rest of the screen still fills.
			try
			{
				companyAddress.setText(DataFormatter.formatAddress(company.getString("address1"),
						company.getString("address2"), company.getString("city"), company.getString("state"),
						company.getString("zip")));
				companyAddress.setGeocodable(company);
			}
			catch (Exception e)
			{
				Log.e(Util.getTag(getApplicationContext()), "Unable to get customer address.");
				companyAddress.setTextColor(Color.BLACK);
			}
			
			// Website
			TextView companyWebsite = (EditText) findViewById(R.id.companyWebsite);
			companyWebsite.setText(company.getString("website"));
			
			// Phone
			PhoneNumberEdit companyPhone = (PhoneNumberEdit) findViewById(R.id.companyPhone);
			companyPhone.setText(company.getString("phone"));
			
			// Fax
			TextView companyFax = (EditText) findViewById(R.id.companyFax);
			companyFax.setText(company.getString("fax"));
			
			// Type
			TextView companyType = (EditText) findViewById(R.id.companyType);
			companyType.setText(RowCompany.getTypeDescription(company.getString("type")));
			
			// LTL
			TextView companyIsLtl = (EditText) findViewById(R.id.companyIsLtl);
			companyIsLtl.setText((company.getBoolean("isLtl")) ? "Yes" : "No");
			
			// SCAC
			TextView companyScac = (EditText) findViewById(R.id.companyScac);
			companyScac.setText(company.getString("scac"));
			// The stored lmeVersion preference defaults to 10 when unset, so the LTL row stays
			// hidden unless 11 or higher is saved. For example, 10 hides the row and 11 shows it.
			if (prefs.getInt("lmeVersion", 10) < 11)
			{
				findViewById(R.id.ltlTableRow).setVisibility(View.GONE);
			}
		}
		
	}
}
