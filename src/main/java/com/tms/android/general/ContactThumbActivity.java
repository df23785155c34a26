/*
 * Lets the user pick one contact of the record in the "data" extra, then returns that contact's
 * "name" column as the "result" extra with RESULT_OK. A plain ArrayAdapter holds the contacts,
 * with no leading add row, so a list position equals the index in the list.
 */
package com.tms.android.general;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.Contactable;
import com.tms.android.lib.models.TableRow;

import java.util.List;

/**
 * Lists the contacts of a record and returns the name of the selected one.
 */
public class ContactThumbActivity extends LmeActivity {

	public static List<TableRow> contacts;
	
	public static ArrayAdapter<TableRow> contactsAdapter;

	Contactable data;
	
	public static ListView listViewContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Intent i = getIntent();
		
	    setContentView(R.layout.fragment_contact_list);
		data = (Contactable) i.getSerializableExtra("data");
		if (i.hasExtra("data")) {

			listViewContacts = (ListView) findViewById(R.id.contact_list);

			try {

				contacts = data.getContacts();
				contactsAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_list_item_1);
				// A null contact list leaves the adapter empty instead of failing.
				if(contacts != null){
					for(TableRow c : contacts){
						contactsAdapter.add(c);
					}
				}
				listViewContacts.setAdapter(contactsAdapter);

			} catch (Exception e) {
				Log.e(Util.getTag(),
						"Unable to set contacts adapter");
				e.printStackTrace();
			}

			listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
						Intent returnIntent = new Intent();
						TableRow contact = (TableRow) listViewContacts
								.getItemAtPosition(position);
						// If no contact is found, the activity still returns RESULT_OK but without
						// a "result" extra, so callers must check for it.
						if (contact != null) {
							returnIntent.putExtra("result", contact.getString("name"));
						}
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
				}
			});
		}

	}
}
