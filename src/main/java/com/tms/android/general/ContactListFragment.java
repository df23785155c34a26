/*
 * Shows the contacts of the record passed as the activity's "data" extra and opens ContactActivity
 * for the tapped row. The contact list, adapter and list view live in static fields that the
 * reload task overwrites. Row 0, when adding is allowed, opens create mode, and other rows open
 * display mode with that row. A RESULT_OK for UPDATE_REQUEST triggers ReloadContactsTask, which
 * fetches the list from the server and rebuilds the adapter.
 */
package com.tms.android.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Contactable;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.ContactParser;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment showing the contacts of a record.
 */
public class ContactListFragment extends Fragment {

	public static List<TableRow> contacts;

	public static ContactAdapter contactsAdapter;

	Contactable data;
	boolean addEnabled;

	public static ListView listViewContacts;
	ProgressDialog pd;

	public static final int UPDATE_REQUEST = 11;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_contact_list,
				container, false);
		
		Intent i = getActivity().getIntent();
		
		data = (Contactable) i.getSerializableExtra("data");
		// The "addCommentEnabled" extra defaults to true, so adding is allowed unless the caller
		// turns it off.
		addEnabled = i.getBooleanExtra("addCommentEnabled", true);
		// Without "data", no list is set up and no click listener is attached; the inflated view
		// is returned as is.
		if (i.hasExtra("data")) {

			listViewContacts = (ListView) rootView.findViewById(R.id.contact_list);

			try {

				// A failure in getContacts or the adapter setup is logged, and the click listener
				// is still attached afterwards.
				contacts = data.getContacts();
				contactsAdapter = new ContactAdapter(this.getActivity(), contacts, addEnabled);
				listViewContacts.setAdapter(contactsAdapter);

			} catch (Exception e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()),
						"Unable to set contacts adapter");
				e.printStackTrace();
			}

			listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Intent contactActivity = new Intent();
					contactActivity.setClass(getActivity().getApplicationContext(),	ContactActivity.class);
					// The parent record travels along so that ContactActivity can fill
					// parent_row_type and parent_row_id.
					contactActivity.putExtra("contactable", (Serializable)data);
					// mode 0 = create, 2 = display
					if (position == 0 && addEnabled) {
						contactActivity.putExtra("mode", 0);
						startActivityForResult(contactActivity, UPDATE_REQUEST);
					} else if (position > 0) {
						// getItemAtPosition goes through ContactAdapter.getItem, which shifts past
						// the leading row, so position 1 yields the first contact.
						TableRow c = (TableRow) listViewContacts.getItemAtPosition(position);
						contactActivity.putExtra("contact", c);
						contactActivity.putExtra("mode", 2);
						startActivityForResult(contactActivity, UPDATE_REQUEST);
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(Util.getTag(getActivity().getApplicationContext()),
				"requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Only a RESULT_OK from ContactActivity reloads the list; backing out returns no OK result
		// and leaves the list as is.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == UPDATE_REQUEST) {
			new ReloadContactsTask().execute();
		}
	}

	/**
	 * Refetches the parent record's contacts and replaces the static list and adapter.
	 */
	class ReloadContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(getActivity(), "",
					"Updating comments list...", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The path is built as /contacts/<row type>/<id> from the parent record.
				HttpRequest request = TmsHttpRequest.get(getActivity()
						.getApplicationContext(), "/contacts/" + data.getContactRowType() +"/" + data.getId(), null);

				// The list is replaced only for a non-empty body with a status below 400; otherwise,
				// or when the request fails, the previous contacts stay.
				if (!request.isBodyEmpty()) {
					if (request.code() < 400) {
						ContactParser parser = new ContactParser(true, "list");
						contacts = parser.parseDataSet(request.body());
					}
				}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload contacts");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();
			// A new adapter is built only for a non-empty list, so an empty result leaves the old
			// rows showing.
			if (contacts.size() > 0) {
				contactsAdapter = new ContactAdapter(getActivity(), contacts, addEnabled);
				listViewContacts.setAdapter(contactsAdapter);
				contactsAdapter.notifyDataSetChanged();
			}
		}
	}

}
