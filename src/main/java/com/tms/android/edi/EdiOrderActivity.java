/*
 * Shows one EDI order as swipeable pages and runs the order actions chosen from its menu. onCreate
 * reads the order from the intent extra "data" and publishes it through the static order fields.
 * It then builds a SectionsPagerAdapter whose page set depends on whether "searchMode" was passed.
 * In search mode the same pages act as a search form: performSearch merges the field values of the
 * kept general, rating and EDI info fragments into search parameters for EdiSearchActivity.
 * Otherwise the menu offers reply, make order and LT Express exclusion, and the last two send a
 * PUT on a worker thread while the static progress bar is shown.
 */
package com.tms.android.edi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.dsp.OrderActivity;
import com.tms.android.dsp.OrderGeneralFragment;
import com.tms.android.dsp.OrderRatingFragment;
import com.tms.android.dsp.StopsListFragment;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.models.RowEdiOrder;

import java.util.HashMap;
import java.util.Locale;

public class EdiOrderActivity extends LmeActivity {

	/**
	 * The order being shown, taken from the intent in onCreate and kept across instance state;
	 * being static, it is shared by every instance of this activity.
	 */
	public static RowEdiOrder order;

	/**
	 * True when the launching intent carries a "searchMode" extra, whatever its value; it drives
	 * both the page layout and the menu.
	 */
	boolean searchMode;
	
	/**
	 * Set when the pager creates the matching page and read by performSearch; each stays null
	 * until that page has been created.
	 */
	OrderRatingFragment rFrag;
	OrderGeneralFragment gFrag;
	EdiInfoFragment eFrag;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory. If this becomes too memory
	 * intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof OrderGeneralFragment) gFrag = (OrderGeneralFragment) fragment;
		if (fragment instanceof OrderRatingFragment) rFrag = (OrderRatingFragment) fragment;
		if (fragment instanceof EdiInfoFragment) eFrag = (EdiInfoFragment) fragment;
	}
	/**
	 * Read from the "mode" extra, 2 when it is absent; static, so the last activity created
	 * decides its value.
	 */
	public static int MODE;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	Intent i;
	/**
	 * Static so the worker threads in makeOrder and markAsExcludedFromLtx can toggle it; it is
	 * replaced each time onCreate runs.
	 */
	static ProgressBar pb;
	/**
	 * Created when the class is initialised; worker threads post their UI work through it.
	 */
	static Handler uiHandler = new Handler();
	private transient SharedPreferences prefs;

	/**
	 * Page position to the fragment last created for it, filled by getItem; getPageTitle reads the
	 * stops page from it to show a count.
	 */
	HashMap<Integer, Fragment> fragmentHashMap = new HashMap<Integer, Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);

		order = (RowEdiOrder) getIntent().getSerializableExtra("data");
		// Also published to OrderActivity.order, so code that reads that static sees the same row.
		OrderActivity.order = order;

		// shape this activity
		i = getIntent();
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		searchMode = i.hasExtra("searchMode");
		MODE = i.getIntExtra("mode", 2);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Create the adapter that will return a fragment for each of the
		// sections of this activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), searchMode);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * Gives callers of LmeActivity's getPagerAdapter the adapter built in onCreate.
	 */
	@Override
	public SectionsPagerAdapter getPagerAdapter() {
		return mSectionsPagerAdapter;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Copied from the activity so page count, order and titles all follow one flag.
		 */
		boolean searchMode = false;

		public SectionsPagerAdapter(FragmentManager fm, boolean searchMode) {
			super(fm);
			this.searchMode = searchMode;
		}

		/**
		 * Pages are 0 general, 1 stops, 2 rating, 3 EDI info; in search mode the stops page is
		 * dropped, so 1 is rating and 2 is EDI info. Shared single-instance fragments are cleared
		 * before they are fetched, and each result is stored in a field and in fragmentHashMap.
		 */
		@Override
		public Fragment getItem(int position) {

			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment = null;

			switch (position) {

			case 0:
				OrderGeneralFragment.clearInstance();
				fragment = OrderGeneralFragment.getInstance();
				gFrag = (OrderGeneralFragment) fragment;
				fragmentHashMap.put(position, fragment);
				break;
			case 1:// StopsList, or Rating in search mode
				if(!searchMode) {
					fragment = new StopsListFragment();
					fragmentHashMap.put(position, fragment);
					break;
				} else {
					OrderRatingFragment.clearInstance();
					fragment = OrderRatingFragment.getInstance();
					rFrag = (OrderRatingFragment) fragment;
					fragmentHashMap.put(position, fragment);
					break;
				}
			case 2:// Rating, or edi info in search mode
				if(!searchMode) {
					OrderRatingFragment.clearInstance();
					fragment = OrderRatingFragment.getInstance();
					rFrag = (OrderRatingFragment) fragment;
					fragmentHashMap.put(position, fragment);
					break;
				} else {
					EdiInfoFragment.clearInstance();
					fragment = EdiInfoFragment.getInstance();
					eFrag = (EdiInfoFragment) fragment;
					fragmentHashMap.put(position, fragment);
					break;
				}
			case 3: //edi info when not in search Mode
				EdiInfoFragment.clearInstance();
				fragment = EdiInfoFragment.getInstance();
				eFrag = (EdiInfoFragment) fragment;
				fragmentHashMap.put(position, fragment);
				break;			
				
			}
			return fragment;

		}

		@Override
		public int getCount() {
			// 3 pages in search mode, 4 otherwise.
			return searchMode?3:4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.activity_general_general_title)
						.toUpperCase(l);
			case 1: 
				if(!searchMode) {
					String s =  getString(R.string.activity_order_stops_list_title)
							.toUpperCase(l);
					StopsListFragment sFrag = (StopsListFragment) fragmentHashMap.get(position);
					// Adds the stop adapter's count minus one once the stops page exists: an
					// adapter holding 5 entries gives a title such as "STOPS (4)".
					if (sFrag != null && sFrag.getStopAdapter() != null) s = s + " (" + (sFrag.getStopAdapter().getCount() - 1) + ")";
					return s;
				} else {
					return getString(R.string.activity_order_rating_title).toUpperCase(l);
				}
			case 2: 
				if(!searchMode) {
					return getString(R.string.activity_order_rating_title).toUpperCase(l);
				} else {
					return getString(R.string.activity_edi_info).toUpperCase(l);
				}
			case 3: return getString(R.string.activity_edi_info).toUpperCase(l);

			}
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edi_order, menu);

		// Outside search mode, groups are hidden first and then shown only when the order's string
		// fields match, so each condition that fails leaves its group hidden.
		if(!searchMode) {
			Intent i = getIntent();
			RowEdiOrder ediOrder = (RowEdiOrder) i.getExtras().getSerializable(
				"data");
			
			boolean isExpressSearch = i.getBooleanExtra("isExpressSearch", false);
			
			menu.setGroupVisible(R.id.menuGroup_ediOrder_makeOrder, false);
			menu.setGroupVisible(R.id.menuGroup_ediOrder_3, false);
			
			// An inbound ("I") order whose __requiresReply is "true" gets the reply group.
			if (ediOrder.getString("__requiresReply").equals("true")) {
				if (ediOrder.getString("direction").equals("I")) {
					menu.setGroupVisible(R.id.menuGroup_ediOrder_3, true);
				}
			}
			if (ediOrder.getString("__requiresReply").equals("false")) {
				
				// An inbound original order ("Y") that needs no reply can be turned into an order.
				if (ediOrder.getString("direction").equals("I") && ediOrder.getString("original_order").equals("Y")) {
					menu.setGroupVisible(R.id.menuGroup_ediOrder_makeOrder, true);
				}
				
			}
			
			MenuItem excludeFromLtx = null;
			for (int x = 0; x < menu.size(); x++) {
				if (menu.getItem(x).getItemId() == R.id.menu_exclude_from_ltx) {
					excludeFromLtx = menu.getItem(x);
				}
			}
			// The exclude item is retitled only for version above 10, or version 10 with revision
			// 3 or more. Example: 10/3 is retitled and 10/2 is not. With the defaults 10 and 2,
			// missing preferences keep the menu title.
			if (prefs.getInt("lmeVersion", 10) >= 10) {
				if (excludeFromLtx != null) {
					if (prefs.getInt("lmeVersion", 10) > 10 || prefs.getInt("lmeRevision", 2) >= 3) {
						excludeFromLtx.setTitle("Exclude from LT Express");
					}
				}
			}
			
			// For an express search, the exclude group stays visible unless the stored version is
			// at most 9 and the revision at most 2. For any other search it is always hidden.
			if (isExpressSearch) {
				if (prefs.getInt("lmeVersion", 10) <= 9 &&
					prefs.getInt("lmeRevision", 2) <= 2) {
					menu.setGroupVisible(R.id.menuGroup_ediOrder_ecludeFromLTX, false);
				}
			} else {
				menu.setGroupVisible(R.id.menuGroup_ediOrder_ecludeFromLTX, false);
			}
			
			menu.setGroupVisible(R.id.menuGroup_edi_order_all, false);
			
		} else {
			menu.setGroupVisible(R.id.menuGroup_ediOrder_ecludeFromLTX, false);
			menu.setGroupVisible(R.id.menuGroup_ediOrder_makeOrder, false);
			menu.setGroupVisible(R.id.menuGroup_ediOrder_3, false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent i = getIntent();
		RowEdiOrder order = (RowEdiOrder) i.getExtras().getSerializable("data");
		// An empty id is used when the intent holds no order, so the actions below still run but
		// with an empty path segment.
		String id = order != null ? order.getString("id") : "";
		switch (item.getItemId()) {
		case R.id.menu_advanced_search:
			performSearch();
			break;
		case R.id.menu_reply:
			Intent replyInt = new Intent();
			replyInt.setClass(getApplicationContext(), EdiOrderReplyActivity.class);
			replyInt.putExtra("id", id);
			if (order != null) {
				boolean requireDeclineReason = false;
				// decl_req_reason on the ediOrderProfile child row decides whether
				// EdiOrderReplyActivity demands a reason when declining; without a profile it is
				// false.
				TableRow profile = (TableRow)order.getChildRows().get("ediOrderProfile");
				if(profile != null) {
					requireDeclineReason = profile.getBoolean("decl_req_reason");
				}
				replyInt.putExtra("requireDeclineReason", requireDeclineReason);
			}
			startActivity(replyInt); 
			
			break;
		case R.id.menu_make_order:
			makeOrder(id);
			break;
		case R.id.menu_exclude_from_ltx:
			markAsExcludedFromLtx(id);
			break;
		}

		return true;
	}

	/**
	 * Reads gFrag without a null check, so the general page must already have been created. Rating
	 * values are added after the general ones, and EDI info values last, so on a shared key the
	 * later page's value replaces the earlier one.
	 */
	public void performSearch() {
		HashMap<String, String> map = new HashMap<String, String>();
		// get Values from GeneralFragment
		map.putAll(LmeUtil.getSearchValuesAsMap(gFrag.getLayout()));
		// search into the fragment to get the rating searches
		if (rFrag != null && rFrag.getLayout() != null)
			map.putAll(LmeUtil.getSearchValuesAsMap(rFrag.getLayout()));
		if(eFrag != null && eFrag.getLayout() != null)
			map.putAll(LmeUtil.getSearchValuesAsMap(eFrag.getLayout()));

		Intent searchIntent = new Intent();
		HashMap<String, String> params = RowEdiOrder.buildSearchXml(map,
				getResources());

		searchIntent.setClass(getApplicationContext(),
				EdiSearchActivity.class);
		searchIntent.putExtra("params", params);

		// The shared fragments are cleared before leaving, as onBackPressed also does.
		OrderGeneralFragment.clearInstance();
		OrderRatingFragment.clearInstance();
		EdiInfoFragment.clearInstance();
		startActivity(searchIntent);
	}
	
	/**
	 * The progress bar is shown on the UI thread before the worker starts. The worker sends a PUT
	 * to /ediOrder/{id}/makeOrder. A non-empty reply body is shown in a dialog 500 ms later, while
	 * hiding the bar is posted at once.
	 */
	private void makeOrder(final String id) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			
			public void run() {
				Looper.prepare();
				HttpRequest request;
				try {
				request = TmsHttpRequest.put(getApplicationContext(), "/ediOrder/" + id + "/makeOrder", null);
				if(!request.isBodyEmpty()) {
					final String message = request.body();
					uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							new AlertDialog.Builder(EdiOrderActivity.this).setTitle("make EDI Order")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
						}
					}, 500);
				}
				} catch (HttpRequest.HttpRequestException e) {
				}
				// Posted whether or not a body came back, so the bar is always hidden once the
				// request returns.
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						pb.setVisibility(View.GONE);						
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Works like makeOrder but sends the PUT to /ediOrder/{id}/excludeFromLTX and titles the
	 * dialog for that action.
	 */
	private void markAsExcludedFromLtx(final String id) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			
			public void run() {
				Looper.prepare();
				HttpRequest request;
				try {
				request = TmsHttpRequest.put(getApplicationContext(), "/ediOrder/" + id + "/excludeFromLTX", null);
				if(!request.isBodyEmpty()) {
					final String message = request.body();
					uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							new AlertDialog.Builder(EdiOrderActivity.this).setTitle("Exclude from LTX")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
						}
					}, 500);
				}
				} catch (HttpRequest.HttpRequestException e) {
				}
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						pb.setVisibility(View.GONE);						
					}
				});
			}
		};
		t.start();
	}
	
	@Override
	public void onBackPressed() {
		OrderGeneralFragment.clearInstance();
		OrderRatingFragment.clearInstance();
		EdiInfoFragment.clearInstance();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The order is saved under "order" and restored only when the static field has been lost,
		// so a live value is never overwritten.
		if (order != null) {
			outState.putSerializable("order", order);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (order == null && savedInstanceState.containsKey("order")) {
			order = (RowEdiOrder) savedInstanceState.getSerializable("order");
		}
	}
}
