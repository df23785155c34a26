/*
 * Shows one order across swipeable pages and moves it between create, edit, display and search
 * modes, which are held in the static MODE. onCreate reads the mode from the launching intent and
 * builds the pager. The pager's getItem records the general, rating and stops fragments in gFrag,
 * rFrag and sFrag, and in create mode default values are fetched from the server. Menu actions
 * switch edit mode through changeEditMode, which pushes the enabled state to the fragments.
 * Sending posts the order XML on a worker thread and then returns to display mode on the UI
 * handler. The current order lives in the static order field and is also copied into the launching
 * intent under "data", where menu actions read it back.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.parsers.OrderParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The main order activity. This will display the top level information about an order. Depending on the {@link #MODE}, an activity may
 * allow searching, editing, or creating new orders.
 * <p>
 * This activity initializes
 * {@link OrderGeneralFragment},{@link OrderRatingFragment}, {@link StopsListFragment}, and
 * {@link MovementsListFragment}.
 */
@SuppressWarnings("serial")
public class OrderActivity extends LmeActivity
{

	/**
	 * Static so that worker threads and DismissProgressRunnable can reach it; it is looked up
	 * again from the layout on every onCreate.
	 */
	public static ProgressBar pb;
	transient SharedPreferences prefs;
	/**
	 * Request code for the other-charges screen, matched again in onActivityResult.
	 */
	static final int OC_REQUEST = 0;

	/**
	 * True while fields are editable and read by onCreateOptionsMenu to choose visible items; it
	 * is set through changeEditMode, or forced true in create mode.
	 */
	boolean editMode;

	/**
	 * Static, so background work and other classes see one copy. It is cleared in onCreate and
	 * filled again by GetDefaultOrderTask, a successful send or onRestoreInstanceState.
	 */
	public static RowOrders order;

	/**
	 * Blocking dialog shown during the send and default-order requests; each caller dismisses it
	 * on the UI thread when finished.
	 */
	ProgressDialog pd;
	Intent i;

	/**
	 * Current mode of the order. 0 means we are creating a new order (or recuring order). 1 means we are editing an existing order. 2
	 * means we are simply displaying an exiting order. 3 means that we are searching for an order.
	 */
	static int MODE;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally between the sections.
	 */
	ViewPager mViewPager;

	/**
	 * Assigned when each page is attached, whether the pager builds it or restores it, so each
	 * stays null until its page has been created.
	 */
	OrderGeneralFragment gFrag;
	OrderRatingFragment rFrag;
	StopsListFragment sFrag;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof OrderGeneralFragment) gFrag = (OrderGeneralFragment) fragment;
		if (fragment instanceof OrderRatingFragment) rFrag = (OrderRatingFragment) fragment;
		if (fragment instanceof StopsListFragment) sFrag = (StopsListFragment) fragment;
	}

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will keep every loaded fragment in memory. If this becomes
	 * too memory intensive, it may be best to switch to a {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Worker threads post toasts and progress dismissal through this handler instead of touching
	 * views directly.
	 */
	static Handler uiHandler = new Handler();
	/**
	 * Written by the send thread and read by the Runnable it posts afterwards, which uses it to
	 * decide whether to leave edit mode.
	 */
	static boolean updateSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_view_pager);

		i = getIntent();
		// The field is static, so an order left by an earlier instance is dropped here.
		order = null;
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		/*
		 * The caller chooses the mode; without one the order is only displayed.
		 */
		MODE = i.getIntExtra("mode", 2);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Create the adapter that will return a fragment for each of the primary sections
		// of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Only create mode fetches data at start-up, because a new order has nothing to show yet.
		if (MODE == 0)
			new GetDefaultOrderTask().execute();
	}

	@Override
	public SectionsPagerAdapter getPagerAdapter()
	{
		return mSectionsPagerAdapter;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.order, menu);

		// Search mode hides the whole main group; every other mode filters the items one by one.
		if (MODE != 3)
		{

			// Create mode always opens editable, even before GetDefaultOrderTask finishes and
			// calls changeEditMode.
			if (MODE == 0)
				editMode = true;

			// Items with no case below keep their default visibility in every non-search mode.
			for (int x = 0; x < menu.size(); x++)
			{
				switch (menu.getItem(x).getItemId())
				{
					case R.id.menu_advanced_search:
						menu.getItem(x).setVisible(false);
						break;
					case R.id.menu_cancel:
						if (!editMode)
							menu.getItem(x).setVisible(false);
						break;
					case R.id.menu_edit:
						// Edit shows only outside edit mode, and only when the permission check
						// for the order entry action passes.
						if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryOrder", "toolbar:addAction"))
							menu.getItem(x).setVisible(false);
						break;
					case R.id.menu_send:
						if (!editMode)
							menu.getItem(x).setVisible(false);
						break;
					// Delivery receipt, images and call-ins are view actions: each is hidden while
					// editing and whenever its own permission check fails.
					case R.id.menu_del_receipt:
						if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryOrder",
								"Action - Delivery Receipt"))
							menu.getItem(x).setVisible(false);
						break;
					case R.id.menu_images:
						if (editMode || !ContextWrapper.META.hasImagingPerms("orders"))
							menu.getItem(x).setVisible(false);
						break;
						case R.id.menu_callins:
								if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryCallin"))
									menu.getItem(x).setVisible(false);
								break;
				}
			}
		}
		else
		{
			menu.setGroupVisible(R.id.menuGroup_main, false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The order is read back from the intent extras, where create, send and the other-charges
		// result all store it; this local shadows the static field.
		Intent i = getIntent();
		RowOrders order = (RowOrders)i.getExtras().getSerializable("data");
		switch (item.getItemId())
		{
			case R.id.menu_advanced_search:
				performSearch();
				break;
			case R.id.menu_cancel:
				cancelEdit();
				break;
			case R.id.menu_edit:
				// MODE is set to edit first, so the display-to-edit switch inside changeEditMode
				// finds nothing left to change.
				MODE = 1;
				changeEditMode(true);
				break;
			case R.id.menu_send:
				sendUpdateRequest();
				break;
			case R.id.menu_del_receipt:
				getDeliveryReceipt(order.getString("id"));
				break;
				case R.id.menu_other_charges:
					//get other charges
					Intent ocIntent = new Intent(getApplicationContext(), OrderOtherChargeListActivity.class);
					// The other-charges screen receives the current mode and order, and its result
					// returns through onActivityResult under OC_REQUEST.
					ocIntent.putExtra("mode", MODE);
					ocIntent.putExtra("order", order);
					startActivityForResult(ocIntent, OC_REQUEST);

					break;
					case R.id.menu_images:
							{
								Intent imagesIntent = new Intent();
								imagesIntent.setClass(getApplicationContext(), ImagesListActivity.class);
								// Type "O" plus the order id tells the images list which order to
								// show; the call-in list receives the same pair as a String[]
								// under "params".
								imagesIntent.putExtra("type", "O");
								imagesIntent.putExtra("id", order.getString("id"));
								startActivity(imagesIntent);
							}
						break;
						case R.id.menu_callins:
							{
								Intent callinListActivity = new Intent();
								callinListActivity.setClass(getApplicationContext(), CallinListActivity.class);
								//pass the params extra String[]
								String[] params = {"O", order.getString("id")};
								callinListActivity.putExtra("params", params);
								startActivity(callinListActivity);
							}
							break;
				default:
					break;
		}
		return true;
	}

	/**
	 * Merges the search values from the general page and, once it has been built, the rating page;
	 * on duplicate keys the rating value wins because it is added last. Both singleton fragments
	 * are cleared before leaving.
	 */
	private void performSearch()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.putAll(LmeUtil.getSearchValuesAsMap(gFrag.getLayout()));
		if (rFrag != null && rFrag.getLayout() != null)
			map.putAll(LmeUtil.getSearchValuesAsMap(rFrag.getLayout()));

		Intent i = new Intent();
		// The merged field map is converted into the params map that OrderSearchActivity receives.
		HashMap<String, String> params = RowOrders.buildSearchXml(map);

		i.setClass(getApplicationContext(), OrderSearchActivity.class);
		i.putExtra("params", params);

		OrderGeneralFragment.clearInstance();
		OrderRatingFragment.clearInstance();
		startActivity(i);
	}

	/**
	 * Downloads the order's delivery receipt as a PDF on a worker thread and opens it in an
	 * external viewer, with the progress bar shown meanwhile. For order 123 the path requested is
	 * /orders/123/deliveryReceipt.
	 */
	private void getDeliveryReceipt(final String orderId)
	{

		final StringBuilder imageUrl = new StringBuilder();

		imageUrl.append("/orders/").append(orderId).append("/deliveryReceipt");

		pb.setVisibility(View.VISIBLE);

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// This is a blocking download, so it runs off the UI thread; a null or missing
				// file skips the viewer and only hides the progress bar.
				File file = TmsHttpRequest.getFile(getApplicationContext(), imageUrl.toString(), null, "pdf");

				if (file != null && file.exists())
				{
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try
					{
						// Progress is hidden before the viewer starts; the dismissal after the if
						// block then only sets GONE a second time.
						uiHandler.post(new DismissProgressRunnable());
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						// The toast has to run on the UI thread, so it is posted rather than shown
						// from this worker.
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								Toast
										.makeText(
												getApplicationContext(),
												"Unable to find pdf reader. Please install one from the marketplace.",
												Toast.LENGTH_SHORT).show();
							}
						}, 500);

						Log.i(Util.getTag(getApplicationContext()), "Cannot find activity to read the pdf!");
					}
				}

				uiHandler.post(new DismissProgressRunnable());
			}
		};

		t.start();

	}

	public ProgressBar getProgressBar()
	{
		return pb;
	}

	/**
	 * Lets worker threads hide the progress bar by posting this to uiHandler.
	 */
	class DismissProgressRunnable implements Runnable
	{
		public void run()
		{
			showProgressBar(false);
		}
	}

	@Override
	public void onBackPressed()
	{
		// While creating or editing, back asks before discarding changes instead of leaving
		// straight away.
		if (MODE == 0 || MODE == 1)
			cancelEdit();
		else
		{
			// Clears the singleton fragments so the next order screen does not reuse this order's
			// instances.
			OrderGeneralFragment.clearInstance();
			OrderRatingFragment.clearInstance();
			super.onBackPressed();
		}
	}

	public void showProgressBar(boolean isVisible)
	{
		if (isVisible)
			pb.setVisibility(View.VISIBLE);
		else
			pb.setVisibility(View.GONE);
	}

	/**
	 * Asks whether to discard changes. Discarding in edit mode returns to display and redraws the
	 * pages from the current order; in create mode it clears the singleton fragments and closes.
	 * Choosing cancel only closes the dialog.
	 */
	private void cancelEdit()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.cancel_message));

		alert.setCancelable(true).setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (MODE == 1)
						{
							changeEditMode(false);
							setupDisplay();
						}
						else if (MODE == 0)
						{
							OrderGeneralFragment.clearInstance();
							OrderRatingFragment.clearInstance();
							finish();
						}

					}
				})
				.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Refreshes each built page from the current order. Rating is skipped until its layout exists,
	 * and stops until the pager has created it.
	 */
	private void setupDisplay()
	{
		gFrag.setupDisplay();
		if (rFrag != null && rFrag.getLayout() != null)
			rFrag.setupDisplay();
		if (sFrag != null)
			sFrag.setupDisplay();
	}

	/**
	 * The single place that flips editMode while keeping MODE in step: display becomes edit and
	 * edit becomes display. Create mode 0 is left unchanged, so sendUpdateRequest still knows to
	 * use the create path.
	 */
	private void changeEditMode(boolean editmode)
	{
		this.editMode = editmode;

		if (MODE == 2 && editMode)
			MODE = 1;
		else if (MODE == 1 && !editMode)
			MODE = 2;

		// Rebuilds the menu so onCreateOptionsMenu re-evaluates visibility for the new editMode.
		ActivityCompat.invalidateOptionsMenu(this);

		gFrag.setFieldsEnabled(editMode);
		if (rFrag != null)
		{
			// Entering edit mode calls setupAddUpdate on the rating page rather than only enabling
			// its fields.
			if (editMode)
				rFrag.setupAddUpdate();
			else
				rFrag.setFieldsEnabled(editMode);
		}

		// The stops list reads its mode from its own static field, so the value is copied on every
		// change, and the list is shown again with or without its add row.
		StopsListFragment.MODE = MODE;
		if (sFrag != null)
			sFrag.setupDisplay();
	}

	/**
	 * Validates the pages, then PUTs the order XML on a worker thread, to the create path when
	 * MODE is 0 and to the update path otherwise. On success the parsed reply replaces the order
	 * and the intent's "data" extra. The outcome is handled on the UI thread, which leaves edit
	 * mode and sets MODE to display.
	 */
	private void sendUpdateRequest()
	{
		if (!dataHasErrors())
		{
			pd = ProgressDialog.show(this, "", "Updating order...");
			// The XML string is built on the UI thread before the worker starts, so later edits
			// cannot change what is sent.
			final String xml = order.getUpdateXml();

			new Thread()
			{
				public void run()
				{
					try
					{
						HttpRequest request = null;
						if (MODE == 0)
							request = TmsHttpRequest.put(getApplicationContext(), "/orders/create", xml);
						else
							request = TmsHttpRequest.put(getApplicationContext(), "/orders/update", xml);

						if (!request.isBodyEmpty())
						{
							// Status 400 and above is treated as an error whose body is shown as a
							// toast after cleanErrorResponse; an empty body counts as failure with
							// no message.
							if (request.code() < 400)
							{
								OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
								final List<RowOrders> orders = parser.parseDataSet(request.body());
								if (orders.size() > 0)
								{
									order = orders.get(0);
									getIntent().putExtra("data", orders.get(0));
								}
								updateSuccess = true;
							}
							else
							{
								updateSuccess = false;

								final String message = request.body();
								uiHandler.postDelayed(new Runnable()
								{
									public void run()
									{
										Toast.makeText(OrderActivity.this, TmsHttpRequest.cleanErrorResponse(message), Toast.LENGTH_LONG)
												.show();
									}
								}, 500);
							}
						}
						else
							updateSuccess = false;
					}
					catch (Exception ex)
					{
						updateSuccess = false;
						Log.e(Util.getTag(getApplicationContext()), "Unable to reload order data due to " + ex.getMessage());

						uiHandler.postDelayed(new Runnable()
						{
							public void run()
							{
								Toast.makeText(OrderActivity.this,
										"Unable to reload order data. Please requery the order manually.", Toast.LENGTH_SHORT).show();
							}
						}, 500);
					}

					// Posted after both the normal and the exception paths, so the progress dialog
					// is always dismissed.
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							pd.dismiss();
							if (updateSuccess)
							{
								// changeEditMode runs while MODE is still 0 for a new order and
								// leaves it at 0, so the create branch below still runs.
								changeEditMode(false);
								if (MODE == 0)
								{
									MODE = 2;
									Toast.makeText(OrderActivity.this, "Order added successfully.", Toast.LENGTH_SHORT).show();
									// Setting MODE to 2 makes getCount grow from three pages to
									// four, so the adapter is notified and the movements page
									// appears.
									mSectionsPagerAdapter.notifyDataSetChanged();
									setupDisplay();
								}
								else
									MODE = 2;
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Goes and gets the default order data to display for a new order. Since it can take some time, an {@link GetDefaultOrderTask} is
	 * used to asynchronously get this information.
	 */
	class GetDefaultOrderTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			pd = ProgressDialog.show(OrderActivity.this, "", "Getting default order information...");
		}

		/**
		 * An optional first parameter is sent as recurringOrderId so the defaults come from that
		 * recurring order; with no parameter, plain new-order defaults are fetched. Failures are
		 * only logged and leave order unchanged.
		 */
		@Override
		protected Void doInBackground(String... params)
		{
			HashMap<String, String> paramMap = new HashMap<String, String>();

			if (params.length > 0)
			{
				paramMap.put("recurringOrderId", params[0]);
			}

			try
			{
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/orders/new", paramMap);
				if (!request.isBodyEmpty())
				{
					if (request.code() < 400)
					{

						OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
						final List<RowOrders> orders = parser.parseDataSet(request.body());
						if (orders.size() > 0)
						{
							order = orders.get(0);
							// Also stored in the intent, because menu actions read the order from
							// there.
							getIntent().putExtra("data", order);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(Util.getTag(getApplicationContext()), "Could not get default order.");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			pd.dismiss();
			// A null order means no defaults arrived, so the pages are not refreshed and only a
			// toast is shown.
			if (order != null)
			{
				setupDisplay();
				// setupDisplay fills the pages before changeEditMode enables them; MODE stays 0
				// during that call.
				changeEditMode(true);
			}
			else
			{
				Toast.makeText(OrderActivity.this, "Could not get default order values.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches the defaults again from the chosen recurring order, replacing the current order when
	 * a result arrives.
	 */
	public void updateRecurringOrderInfo(String recurringOrderId)
	{
		new GetDefaultOrderTask().execute(recurringOrderId);
	}

	/**
	 * Applies the list returned by the other-charges screen. It replaces the order's otherCharges
	 * child rows, is mirrored into the intent's "data" extra, and the rating page recalculates
	 * totals if it exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OC_REQUEST && resultCode == RESULT_OK)
		{
			@SuppressWarnings("unchecked")
			List<RowOtherCharge> ocs= (List<RowOtherCharge>) data.getSerializableExtra("result");

			order.getChildRows().put("otherCharges", ocs);
			getIntent().putExtra("data", order);
			if (rFrag != null)
				rFrag.recalculateTotals();
		}
	}

	/**
	 * Reports errors unless every built page validates: with only the general page it checks that
	 * page, with only rating it checks rating, and with both it needs both to pass. If neither
	 * page exists it returns true, so nothing is sent.
	 */
	private boolean dataHasErrors()
	{
		return !((gFrag != null && rFrag == null && !gFrag.dataHasErrors())
				|| (gFrag == null && rFrag != null && !rFrag.dataHasErrors())
				|| (gFrag != null && rFrag != null && !gFrag.dataHasErrors() && !rFrag.dataHasErrors()));
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// onCreate always clears the static order, so onRestoreInstanceState puts this saved copy
		// back after a recreation.
		if (order != null)
			bundle.putSerializable("order", order);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (order == null && savedInstanceState.containsKey("order"))
			order = (RowOrders) savedInstanceState.getSerializable("order");
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections.
	 * <p>
	 * Fragments are kept in memory, but if the adapter becomes problamatic, a {@link android.support.v4.app.FragmentStatePagerAdapter}
	 * can be used in its place.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Fixed when the adapter is built. Search shows the general and rating pages; other modes
		 * show general, stops, rating and, except when creating, movements.
		 */
		boolean searchMode;

		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
			searchMode = (MODE == 3);
		}

		@Override
		public Fragment getItem(int position)
		{
			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment = null;

			switch (position)
			{
				case 0:
					// Clearing before getInstance forces a new general fragment each time the
					// pager asks for this page, and gFrag is pointed at that new fragment.
					OrderGeneralFragment.clearInstance();
					fragment = OrderGeneralFragment.getInstance();
					gFrag = (OrderGeneralFragment) fragment;
					break;
				case 1:
					if (!searchMode)
					{

						fragment = new StopsListFragment();
						sFrag = (StopsListFragment) fragment;
					}
					else
					{
						OrderRatingFragment.clearInstance();
						fragment = OrderRatingFragment.getInstance();
						rFrag = (OrderRatingFragment) fragment;
					}
					break;
				case 2:

					if (!searchMode)
					{
						OrderRatingFragment.clearInstance();
						fragment = OrderRatingFragment.getInstance();
						rFrag = (OrderRatingFragment) fragment;
					}
					break;
				case 3:
					// Movements exist only for saved orders; while MODE is 0, getCount stops at
					// three pages, so this position is not requested.
					if (!searchMode && MODE != 0)
					{
						fragment = new MovementsListFragment();
					}
					break;

			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Search gives 2 pages, create gives 3, and edit or display give 4. The count follows
			// the live MODE, so it changes after notifyDataSetChanged once a new order is saved.
			return searchMode ? 2 : MODE == 0 ? 3 : 4;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Locale l = Locale.getDefault();
			String s = null;
			switch (position)
			{
				case 0:
					s = getString(R.string.activity_general_general_title).toUpperCase(l);
					break;
				case 1:
					if (!searchMode)
					{
						s = getString(R.string.activity_order_stops_list_title).toUpperCase(l);
						// The count shown excludes one adapter row, so an adapter holding 4 rows
						// gives "(3)". It appears only once the stops page and its adapter exist.
						if (sFrag != null && sFrag.getStopAdapter() != null)
							s += " (" + (sFrag.getStopAdapter().getCount() - 1) + ")";
					}
					else
						s = getString(R.string.activity_order_rating_title).toUpperCase(l);

					break;
				case 2:
					s = getString(R.string.activity_order_rating_title).toUpperCase(l);
					break;
				case 3:
					s = getString(R.string.activity_order_movements_list_title).toUpperCase(l);
					break;
			}

			return s;
		}
	}
}
