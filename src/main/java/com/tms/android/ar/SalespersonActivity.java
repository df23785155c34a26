/*
 * Read-only view of a salesperson, opened from the salesperson links of customers, prospects,
 * prospect actions and locations with the RowSalesperson (fetched with its contacts) in the "data"
 * extra. Page 0 shows the id, name and address (tapping the address opens the map), page 1 the
 * salesperson's contacts. The menu opens the salesperson commission report for this salesperson
 * when the user may use that screen.
 */
package com.tms.android.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import com.tms.android.R;
import com.tms.android.ar.report.ParamSalespersonCommission;
import com.tms.android.general.ContactListFragment;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.Permissions;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.views.GeocodedEdit;

import java.util.Locale;

public class SalespersonActivity extends LmeActivity {

	ProgressBar pb;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	@Override
	public SectionsPagerAdapter getPagerAdapter() {
		return mSectionsPagerAdapter;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only item is the commission report, offered when the user may open that screen.
		MenuItem commission = menu.add(Menu.NONE, R.id.menu_salesperson_commission, Menu.NONE,
				R.string.menu_salesperson_commission);
		if (!ContextWrapper.META.isScreenAllowed(Permissions.REPORT_SALESPERSON_COMMISSION)) {
			commission.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		RowSalesperson salesperson = (RowSalesperson) getIntent().getSerializableExtra("data");
		switch (item.getItemId()) {
		case R.id.menu_salesperson_commission:
			Intent paramActivity = new Intent();
			paramActivity.setClass(getApplicationContext(), ParamSalespersonCommission.class);
			paramActivity.putExtra("id", salesperson.getId());
			startActivity(paramActivity);
			break;
		}
		return true;
	}

	/**
	 * Shows the salesperson's id, name and address; every field is read-only, and the address
	 * fields open the map when tapped.
	 */
	public static class SalespersonGeneralFragment extends Fragment {
		RowSalesperson salesperson;
		Activity activity;

		TableLayout layout;
		EditText salespersonId;
		EditText salespersonName;
		GeocodedEdit address;
		GeocodedEdit csz;

		public SalespersonGeneralFragment() { }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_salesperson_general, container, false);
			activity = getActivity();
			salesperson = (RowSalesperson) activity.getIntent().getSerializableExtra("data");

			layout = (TableLayout) rootView.findViewById(R.id.tableLayout);
			salespersonId = (EditText) rootView.findViewById(R.id.id);
			salespersonName = (EditText) rootView.findViewById(R.id.name);
			address = (GeocodedEdit) rootView.findViewById(R.id.address);
			csz = (GeocodedEdit) rootView.findViewById(R.id.csz);

			LmeUtil.setFieldsHidden(layout, "salesperson");

			setupDisplay();
			return rootView;
		}

		private void setupDisplay() {
			activity.setTitle("Salesperson");

			salespersonId.setFocusable(false);
			salespersonName.setFocusable(false);
			address.setFocusable(false);
			csz.setFocusable(false);

			if (salesperson == null) {
				return;
			}

			salespersonId.setText(salesperson.getId());
			salespersonName.setText(salesperson.getString(salespersonName.getTag().toString()));

			address.setSearchMode(false);
			csz.setSearchMode(false);
			address.setGeocodable(salesperson);
			csz.setGeocodable(salesperson);
			// If reading the address fails the fields are set to black, so they don't look like a
			// link to a map.
			try {
				address.setText(salesperson.getAddr1());
				csz.setText(salesperson.getCityStateZip());
			} catch (Exception ex) {
				Log.e(Util.getTag(activity.getApplicationContext()), "Unable to get salesperson address.");
				address.setTextColor(Color.BLACK);
				csz.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Page 0 is the general page and page 1 the contacts of the salesperson.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new SalespersonGeneralFragment();
					break;
				case 1:
					fragment = new ContactListFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
				case 0:
					s = getString(R.string.activity_general_general_title).toUpperCase(l);
					break;
				case 1:
					s = getString(R.string.activity_contacts_list_title).toUpperCase(l);
					break;
			}
			return s;
		}
	}
}
