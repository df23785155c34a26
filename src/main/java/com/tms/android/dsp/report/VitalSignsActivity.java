/*
 * Phone host of the vital-signs report for one profile. DailySnapshotProfileActivity and
 * DailyBrokProfileActivity start it with the "profile" extra and the "type" extra ("asset" or
 * "broke"); the fragments read both from this activity's intent. Two pager pages: the figures of
 * the profile's days (asset or brokerage list) and the profile's charts.
 */
package com.tms.android.dsp.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.tms.android.R;
import com.tms.android.lib.activities.LmeActivity;

import java.util.Locale;

public class VitalSignsActivity extends LmeActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * True for a brokerage profile ("broke"), false for an asset one.
	 */
	protected boolean isBrokerage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager_no_progress);

		isBrokerage = "broke".equals(getIntent().getStringExtra("type"));

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	@Override
	public FragmentPagerAdapter getPagerAdapter() {
		return mSectionsPagerAdapter;
	}

	/**
	 * The page with the figures: the list of days, each opening its detail screen.
	 */
	protected Fragment getDataFragment() {
		return isBrokerage ? new BrokerageVitalSignsDataListActivity() : new VitalSignsDataListActivity();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = getDataFragment();
				break;
			case 1:
				fragment = new VitalSignsChartsGridActivity();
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
			switch (position) {
			case 0:
				return getString(R.string.vital_signs_data_title).toUpperCase(l);
			case 1:
				return getString(R.string.vital_signs_charts_title).toUpperCase(l);
			}
			return null;
		}
	}
}
