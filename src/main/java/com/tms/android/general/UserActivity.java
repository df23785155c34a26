/*
 * Shows, edits, creates or searches one user record, with the static MODE read from the intent's
 * "mode" extra (default 2) choosing which. A ViewPager holds a general-details fragment and, when
 * not adding or searching, a comment list page. The activity's menu actions call into the general
 * fragment through the frag field. The fragment compares the edited fields with the stored
 * RowUsers and builds a users XML element holding only the changed fields. An AsyncTask sends it
 * as a PUT, and the parsed reply replaces both the fragment's user and the intent's "data" extra.
 * MODE and the progress dialog pd are static, so every instance of this activity and its fragment
 * shares them.
 */
package com.tms.android.general;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.EmailEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserActivity extends LmeActivity {

	// 0 = add, 1 = edit, 2 = view, 3 = search
	static int MODE;
	ProgressBar pb;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Static so the fragment's two tasks can show and dismiss it; each task assigns it in
	 * onPreExecute and dismisses it in onPostExecute.
	 */
	static ProgressDialog pd;
	/**
	 * Assigned both when the pager creates page 0 and again in the fragment's onCreateView, so it
	 * points at the live fragment after view recreation.
	 */
	UserGeneralFragment frag;
	/**
	 * Drives menu visibility only; it is set true here in add mode and otherwise through
	 * setEditMode from the fragment's changeEditMode.
	 */
	boolean editMode;

	/**
	 * Filled from the intent's "data" extra, or from saved state when the extra was absent; the
	 * menu handlers read the intent extra rather than this field.
	 */
	RowUsers user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.activity_generic_view_pager);

		// The extra can be missing, for example when searching, in which case user stays null.
		if (getIntent().hasExtra("data")) {
			user = (RowUsers) getIntent().getSerializableExtra("data");
		}
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		// Must be read before the adapter is built, because SectionsPagerAdapter fixes its page
		// count from MODE in its constructor.
		MODE = getIntent().getIntExtra("mode", 2);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user, menu);

		// Read from the intent because the fragment's tasks overwrite that extra with the server's
		// copy, so call and email reflect the latest data.
		final RowUsers mUser = (RowUsers) getIntent().getSerializableExtra("data");
		
		if (MODE != 3) {
			// Add mode forces edit mode on each time the menu is built.
			if (MODE == 0) {
				editMode = true;
			}
			for (int i = 0; i < menu.size(); ++i) {
				switch (menu.getItem(i).getItemId()) {
				case R.id.menu_edit :
					if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.general.EntryLMEUser", "toolbar:updateAction")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_images : 
					if (editMode || !ContextWrapper.META.hasImagingPerms("users")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_send :
					if (!editMode) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_cancel :
					if (!editMode) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_advanced_search :
					menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_contact :
					if (editMode) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_call_user:
					if (editMode || mUser == null || Util.isEmptyString(mUser.getString("phone"))) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_email_user:
					if (editMode || mUser == null || Util.isEmptyString(mUser.getString("email_address"))) {
						menu.getItem(i).setVisible(false);
					}
					break;
				}
			}
		}
		else {
			// In search mode every item in the main user group is hidden.
			menu.setGroupVisible(R.id.menuGroup_user_main, false);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final RowUsers user = (RowUsers) getIntent().getSerializableExtra("data");
		switch (item.getItemId()) {
		case R.id.menu_edit:
			// MODE is switched to 1 before changeEditMode runs, because that method locks the id
			// field only when MODE is 1.
			MODE = 1;
			// frag is the general fragment, set when that fragment creates its view. It stays
			// null until the fragment exists.
			frag.changeEditMode(true);
			break;
		case R.id.menu_send:
			frag.sendUpdateRequest();
			break;
		case R.id.menu_cancel :
			frag.cancelEdit();
			break;
		case R.id.menu_advanced_search :
			frag.performSearch();
			break;
		case R.id.menu_images :
			Intent i = new Intent();
			i.setClass(getApplicationContext(), ImagesListActivity.class);
			i.putExtra("type", "U");
			// Opens the image list for this user, keyed by type "U" and the user's id.
			i.putExtra("id", user.getId());
			startActivity(i);
			break;
		case R.id.menu_contact:
			addToDeviceContacts();
			break;
		case R.id.menu_call_user:
			// Checked again here because the menu visibility test may be stale after the intent
			// extra is replaced.
			if (!Util.isEmptyString(user.getString("phone"))) {
				Util.call(this, user.getString("phone"));
			}
			break;
		case R.id.menu_email_user:
			if (!Util.isEmptyString(user.getString("email_address"))) {
				try {
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", user.getString("email_address"), null)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "No email app available", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}

		return true;

	}
	
	public void setEditMode(boolean mode) {
		editMode = mode;
	}

	static Handler uiHandler = new Handler();
	static boolean updateSucces = false;

	/**
	 * Called by the general fragment through a cast of getActivity().
	 */
	public void showMessageToast(final String message) {

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Inserts a new device contact in one batch of five operations: a raw contact on the chosen
	 * account, then name, work phone, work email and group membership rows for it.
	 */
	private void addToDeviceContacts() {
		Intent i = getIntent();
		RowUsers user = (RowUsers) i.getExtras().getSerializable("data");
		
		String name = user.getString("name");
		String phone = user.getString("phone");
		String email = user.getString("email_address");

		int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		int emailType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
		
		// Always uses the first account on the device. If there are no accounts, a toast is
		// shown before any contact operation is built.
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		if (accounts.length == 0) {
			Toast.makeText(getApplicationContext(), "Unable to create contact record.", Toast.LENGTH_SHORT).show();
			return;
		}
		Account account = accounts[0];
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
 
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .build());
        
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .build());
        
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
            .build());
        
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
            .build());
 
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 1)
            .build());
 
        Log.i(getString(R.string.tag), "Selected account: " + account.name + " (" + account.type + ")");
        Log.i(getString(R.string.tag), "Creating contact: " + name);
 
        // Any exception from applyBatch is caught and reported with the same failure toast shown
        // when there is no account.
        try {
            ContentResolver resolver = getContentResolver();
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
 
            Toast.makeText(getApplicationContext(), "Successfully created contact", Toast.LENGTH_SHORT).show();
 
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Unable to create contact record.", Toast.LENGTH_SHORT).show();
            Log.e(getString(R.string.tag), "Exception encoutered while inserting contact: " + e);
        }
	}

	@Override
	public void onBackPressed() {
		if (MODE == 0 || MODE == 1) {
			frag.cancelEdit();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (user != null) {
			// Saved under "user", a different key from the intent's "data" extra.
			outState.putSerializable("user", user);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only fills user when onCreate left it null, meaning the intent carried no "data".
		if (user == null && savedInstanceState.containsKey("user")) {
			user = (RowUsers) savedInstanceState.getSerializable("user");
		}
	}

	/**
	 * Page count and content are fixed from MODE at construction; a later MODE change, such as add
	 * becoming view after a save, does not add the comment page.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		boolean isSearching = false;
		boolean addMode = false;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			isSearching = (MODE == 3);
			addMode = (MODE == 0);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:

				fragment = new UserGeneralFragment();
				frag = (UserGeneralFragment) fragment;
				break;
			case 1:
				// Position 1 can return null here, but getCount is 1 in those modes, so the pager
				// never asks for it.
				if (!isSearching && !addMode) {
					fragment = new CommentListFragment();
				}
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {

			// Example: MODE 2 or 1 gives 2 pages; MODE 0 or 3 gives 1.
			return (((isSearching || addMode)) ? 1 : 2);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.activity_user_tab_general)
						.toUpperCase(l);
			case 1:
				if (!isSearching) {
					return getString(R.string.activity_user_tab_comments)
							.toUpperCase(l);
				}
			}
			return null;
		}
	}

	/**
	 * Static nested class, so it reaches the activity only through a cast of getActivity() and
	 * shares the static MODE and pd.
	 */
	public static class UserGeneralFragment extends Fragment {

		/**
		 * Edit-deny rows for the "users" table; each row's "item" is matched against field tags in
		 * setEditPermissions. It stays null when META is null.
		 */
		List<TableRow> perms;
		RowUsers user;

		/**
		 * Each field's view tag holds the user key it maps to; setupDisplay reads values by it and
		 * getChanges compares against it.
		 */
		@InjectView(R.id.id) EditText id;
		@InjectView(R.id.userName) EditText userName;
		@InjectView(R.id.extension) EditText extension;
		@InjectView(R.id.fax) EditText fax;
		@InjectView(R.id.phone) PhoneNumberEdit phone;
		@InjectView(R.id.userTabGeneral) TableLayout layout;
		@InjectView(R.id.email) EmailEdit email;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView;

			rootView = inflater.inflate(R.layout.fragment_user_general,
					container, false);
			ButterKnife.inject(this, rootView);
			((UserActivity) getActivity()).frag = this;
			// Keeps a user already held by this fragment instance, such as one loaded by a task,
			// instead of rereading the intent.
			if (user == null)
				user = (RowUsers) getActivity().getIntent().getExtras().getSerializable("data");

			if (ContextWrapper.META != null) {
				perms = ContextWrapper.META.getTableEditDenies("users");
			}

			// Must follow the inject call, since it uses the injected layout and email views.
			setFieldsHidden(rootView);

			if (MODE == 3) {
				setupSearch();
			} else if (MODE == 0) {
				// Add mode shows nothing until the server's default user arrives in
				// GetDefaultUserTask.
				new GetDefaultUserTask().execute();
			} else {
				setupDisplay();
			}

			return rootView;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			ButterKnife.reset(this);
		}

		private void setFieldsHidden(View rootView) {
			LmeUtil.setFieldsHidden(layout, "users");
			LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.email), "users");
			// The email label is hidden using the email field's tag as its key.
			LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.lblEmail), "users", email.getTag().toString());
		}

		private void setupSearch() {
			
			email.setSearchMode(true);
			setFieldsEnabled(true);
			getActivity().setTitle("User Search");
			phone.setTextColor(Color.BLACK);
			email.setTextColor(Color.BLACK);
			phone.setSearchMode(true);
		}

		/**
		 * Collects the layout's search values, converts them with RowUsers.buildSearchXml into a
		 * parameter map, logs each entry and hands the map to UserSearchActivity as the "params"
		 * extra.
		 */
		private void performSearch() {
			HashMap<String, String> params = RowUsers.buildSearchXml(LmeUtil.getSearchValuesAsMap(layout));
			for (String k : params.keySet()) {
				Log.d(Util.getTag(getActivity().getApplicationContext()), k + ": " + params.get(k));				
			}
			Intent i = new Intent();
			i.setClass(getActivity().getApplicationContext(), UserSearchActivity.class);
			i.putExtra("params", params);
			startActivity(i);
		}

		/**
		 * Requires a non-null user, which exists in view and edit modes from the intent or after
		 * either task has loaded one; each field is filled by its tag key.
		 */
		private void setupDisplay() {
			getActivity().setTitle("User");
			if (user == null) {
				user = (RowUsers) getActivity().getIntent().getSerializableExtra("data");
			}

			setFieldsEnabled(false);
			phone.setFocusableInTouchMode(false);
			email.setFocusableInTouchMode(false);
			
			id.setText(user.getId());
			userName.setText(user.getString(userName.getTag().toString()));
			phone.setText(user.getString(phone.getTag().toString()));
			extension.setText(user.getString(extension.getTag().toString()));
			fax.setText(user.getString(fax.getTag().toString()));
			email.setText(user.getString(email.getTag().toString()));
			
			email.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					String recipient = email.getText().toString();
					// A recipient of exactly one space is skipped; any other text, including
					// empty, starts a mailto intent.
					if (!recipient.equals(" ")) {
						try {
							startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null)));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getActivity(), "No email app available", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

		/**
		 * Only id, userName, extension and fax have setEnabled toggled; phone and email change
		 * only their focus flags, so their enabled state is left as it was.
		 */
		private void setFieldsEnabled(boolean enabled) {
			id.setFocusable(enabled);
			id.setFocusableInTouchMode(enabled);
			id.setEnabled(enabled);

			userName.setFocusable(enabled);
			extension.setFocusable(enabled);
			fax.setFocusable(enabled);
			phone.setFocusable(enabled);

			userName.setEnabled(enabled);
			extension.setEnabled(enabled);
			fax.setEnabled(enabled);

			userName.setFocusableInTouchMode(enabled);
			extension.setFocusableInTouchMode(enabled);
			fax.setFocusableInTouchMode(enabled);
			phone.setFocusableInTouchMode(enabled);
			email.setFocusableInTouchMode(enabled);
		}

		/**
		 * Each deny row disables the first field whose tag matches its "item"; rows matching no
		 * field are ignored. perms must be non-null here.
		 */
		private void setEditPermissions() {
			for (TableRow row : perms) {
				if (row.getString("item").equals(userName.getTag().toString())) {
					userName.setFocusableInTouchMode(false);
					userName.setEnabled(false);
				} else if (row.getString("item").equals(extension.getTag().toString())) {
					extension.setFocusableInTouchMode(false);
					extension.setEnabled(false);
				} else if (row.getString("item").equals(fax.getTag().toString())) {
					fax.setFocusableInTouchMode(false);
					fax.setEnabled(false);
				} else if (row.getString("item").equals(phone.getTag().toString())) {
					phone.setFocusableInTouchMode(false);
					phone.setEnabled(false);
				} else if (row.getString("item").equals(email.getTag().toString())) {
					email.setFocusableInTouchMode(false);
					email.setEnabled(false);
				}
			}
		}

		/**
		 * Updates the activity's editMode and rebuilds the menu first, then toggles the fields,
		 * colours phone and email black while editing or link blue while viewing, and applies the
		 * edit denies when entering edit mode.
		 */
		private void changeEditMode(boolean mode) {
			((UserActivity) getActivity()).setEditMode(mode);
			ActivityCompat.invalidateOptionsMenu(getActivity());

			setFieldsEnabled(mode);
			if (mode) {
				phone.setTextColor(Color.BLACK);
				email.setTextColor(Color.BLACK);
				setEditPermissions();
			} else {
				int color = getResources().getColor(R.color.link_blue);
				phone.setTextColor(color);
				email.setTextColor(color);
			}
			
			// An existing user's id is never editable. In add mode, an "__autogen" setting that is
			// active without manual entry locks the id and focuses the name; any other autogen
			// value focuses the id.
			if (MODE == 1) {
				id.setEnabled(false);
				id.setFocusableInTouchMode(false);
			} else if (MODE == 0 && user != null && user.containsKey("__autogen")) {

				Long autogen = user.getLong("__autogen");
				if (AutoGenSettings.isAutogenActive(autogen) && !AutoGenSettings.isManualEntryAllowed(autogen)) {
					userName.requestFocus();
					
					id.setEnabled(false);
					id.setFocusableInTouchMode(false);
					id.setFocusable(false);
				}
				else
					id.requestFocus();
			}
		}

		/**
		 * With a null user there are no changes. With no changes, edit mode returns to view (MODE
		 * 2) and add mode finishes; with changes a discard dialog decides. Search mode does
		 * nothing here unless changes are found.
		 */
		private void cancelEdit() {
			boolean hasChanged = user != null && (Boolean) getChanges().get("hasChanged");

			if (!hasChanged) {
				if (MODE == 1) {
					changeEditMode(false);
					MODE = 2;
				} else if (MODE == 0){
					getActivity().finish();
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setMessage(getResources().getString(R.string.cancel_message));
				alert.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (MODE == 1) {
											changeEditMode(false);
											MODE = 2;
											// Refills the fields from user so the discarded edits
											// are overwritten; the no-change branch skips this
											// because the fields already match.
											setupDisplay();
										} else if (MODE == 0){
											getActivity().finish();
										}
									}
								})
						.setNegativeButton(getResources().getString(R.string.menu_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}).show();
			}
		}

		private void sendUpdateRequest() {
			
			// In add mode with autogen active and manual entry not allowed, an empty id stops the
			// send with a toast before any changes are computed.
			if (MODE == 0 && user != null && user.containsKey("__autogen")) {

				Long autogen = user.getLong("__autogen");
				if (AutoGenSettings.isAutogenActive(autogen) && !AutoGenSettings.isManualEntryAllowed(autogen)) {
					if (Util.isEmptyString(id.getText().toString())) {
						Toast.makeText(getActivity(), "Manual entry of the user id is required", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			
			// getChanges needs a user, so a null user counts as no change.
			HashMap<String, Object> results = (user != null) ? getChanges() : null;
			boolean hasChanged = results != null && (Boolean) results.get("hasChanged");

			if (!hasChanged) {
				((UserActivity) getActivity()).showMessageToast("No values have changed.");
				// Leaves edit mode but does not reset MODE, so a later cancel still sees the edit
				// or add value.
				changeEditMode(false);
			} else {
				String xml = (String) results.get("xml");
				new SendUpdateUserTask().execute(xml);
			}
		}

		/**
		 * Builds a users element whose id attribute comes from the stored user, or from the id
		 * field when the stored id is empty, then appends each field whose text differs from the
		 * stored value. Example: editing a user with an id where only fax changed gives the id
		 * attribute plus the fax fragment, with hasChanged true. Callers must pass a non-null
		 * user.
		 */
		private HashMap<String, Object> getChanges() {
			
			boolean hasChanged = false;
			StringBuilder xml = new StringBuilder("<users ");

			if (!Util.isEmptyString(user.getId()))
				xml.append("id=\"").append(user.getId()).append("\" ");
			else {
				XmlHelper.getEditTextXmlForUpdate(xml, id);
				// For a new user, a typed id alone counts as a change.
				hasChanged = !Util.isEmptyString(id.getText().toString());
			}
			
			if (Util.hasChanged(user.getString(userName.getTag().toString()),
					userName.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, userName);
				hasChanged = true;
			}
			if (Util.hasChanged(user.getString(extension.getTag().toString()),
					extension.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, extension);
				hasChanged = true;
			}
			if (Util.hasChanged(user.getString(fax.getTag().toString()), fax.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, fax);
				hasChanged = true;
			}
			if (Util.hasChanged(user.getString(phone.getTag().toString()), phone.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, phone);
				hasChanged = true;
			}
			if (Util.hasChanged(user.getString(email.getTag().toString()), email.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, email);
				hasChanged = true;
			}

			xml.append("/>");

			HashMap<String, Object> results = new HashMap<String, Object>();
			results.put("hasChanged", Boolean.valueOf(hasChanged));
			results.put("xml", xml.toString());

			return results;
		}
		
		/**
		 * Fetches default values for a new user with a GET to /users/new and keeps the first
		 * parsed row as this fragment's user.
		 */
		class GetDefaultUserTask extends AsyncTask<Void, Void, Void> {

			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), "", "Getting default user information...");
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpRequest req = TmsHttpRequest.get(getActivity().getApplicationContext(), "/users/new", null);
					// Any empty body, status of 400 or above, or request error leaves user null, so
					// onPostExecute shows the failure toast.
					if (!req.isBodyEmpty() && req.code() < 400) {
						UserParser parser = new UserParser(UserParser.USER_DETAIL);
						List<RowUsers> users = parser.parseDataSet(req.body());
						if (users.size() > 0) {
							user = users.get(0);
							// The intent extra is replaced so the activity's menu handlers and a
							// recreated fragment see the loaded user.
							getActivity().getIntent().putExtra("data", user);
						}
					}
				} catch (HttpRequest.HttpRequestException ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default user due to " + ex.getMessage());
				}
				return null;
			}

			protected void onPostExecute(Void unused) {
				pd.dismiss();
				// Enters edit mode while MODE is still 0, so the autogen id rules in
				// changeEditMode apply.
				if (user != null) {
					setupDisplay();
					changeEditMode(true);
					id.requestFocus();
				} else {
					((UserActivity) getActivity()).showMessageToast("Could not get default user values.");
				}
			}
		}

		/**
		 * Sends the XML built by getChanges as a PUT to /users/create in add mode or /users/update
		 * otherwise, and replaces the user with the server's reply.
		 */
		class SendUpdateUserTask extends AsyncTask<String, Void, Void> {
			boolean updateSuccess = false;
			String message = "";

			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), "", "Updating user...");
			}

			@Override
			protected Void doInBackground(String... xml) {
				try {
					HttpRequest req;
					if (MODE == 0)
						req = TmsHttpRequest.put(getActivity().getApplicationContext(), "/users/create", xml[0]);
					else
						req = TmsHttpRequest.put(getActivity().getApplicationContext(), "/users/update", xml[0]);
					
					if (req.isBodyEmpty()) {
						updateSuccess = false;
						// Thrown so the catch below sets the generic reload message shown by
						// onPostExecute.
						throw new Exception("User data could not be received from the server.");
					}
					
					// A status below 400 counts as success even when the reply parses to no rows;
					// the user is then left unchanged.
					if (req.code() < 400) {
						UserParser parser = new UserParser(UserParser.USER_DETAIL);
						List<RowUsers> users = parser.parseDataSet(req.body());
						if (users.size() > 0) {
							user = users.get(0);
							getActivity().getIntent().putExtra("data", user);
						}
						updateSuccess = true;
					} else {
						updateSuccess = false;
						// The error body is kept for onPostExecute to clean and show.
						message = req.body();
					}
				} catch (Exception ex) {
					// Any exception, including parse failures, leaves updateSuccess false so the
					// failure toast is shown.
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload user data due to "	+ ex.getMessage());
					message = "Unable to reload user data. Please requery the location manually.";
				}

				return null;
			}

			protected void onPostExecute(Void unused) {
				pd.dismiss();

				if (updateSuccess) {
					setupDisplay();
					// Checked before MODE is reset to 2 on the next line; in the other order the
					// added-user toast would never appear.
					if (MODE == 0)
						Toast.makeText(getActivity(), "User added successfully.", Toast.LENGTH_SHORT).show();
					MODE = 2;
					changeEditMode(false);
				} else {
					Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(message), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
