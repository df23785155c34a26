/*
 * Shows one customer record in a pager and lets the user search for a customer, add one, view one
 * or edit one. The activity reads a row and a numeric mode from its launching intent and keeps the
 * mode in a static field that its nested fragment and pager adapter also read and change. The menu
 * is built from the mode, the edit flag and permission checks, and each action is passed on to the
 * general fragment. That fragment fills the form or switches it into search mode; in add mode it
 * first fetches default values in the background. On save it compares the form with the loaded
 * row, builds one XML element from the differences, sends it in a background task and then
 * redisplays the row the server returns.
 */
package com.tms.android.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.ar.report.ParamAgedARActivity;
import com.tms.android.ar.report.ParamCustomerRevenue;
import com.tms.android.ar.report.ParamUnbilledOrders;
import com.tms.android.dsp.report.ParamServiceFailures;
import com.tms.android.general.AutoGenSettings;
import com.tms.android.general.CommentListFragment;
import com.tms.android.general.ContactListFragment;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.SalespersonParser;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.lib.views.UrlEdit;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CustomerActivity extends LmeActivity {
	/**
	 * One progress dialog shared by the fragment's background tasks: each onPreExecute assigns a
	 * new dialog here and the matching onPostExecute dismisses whatever this field holds.
	 */
	static ProgressDialog pd;
    static Handler uiHandler = new Handler();
    static boolean updateSucces = false;
    /**
     * Static so that the static nested fragment's salesperson lookup task can show and hide the
     * activity's progress bar.
     */
    static ProgressBar pb;
    // 0 = add, 1 = edit, 2 = display, 3 = search
    static int MODE;

	/**
	 * Input filters applied only by the search setup, one shared array for each kind, so every
	 * numeric or date search field receives the same filter instances.
	 */
	static InputFilter[] decimalFilter = { new DecimalInputFilter() };
	static InputFilter[] dateFilter = { new DateInputFilter() };

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	/**
	 * The activity's own copy of the row from the "data" extra; it is saved with the instance
	 * state and restored only when onCreate found no extra.
	 */
	RowCustomer customer;
	/**
	 * Assigned by the pager adapter whenever page 0 is created or reattached; menu actions and the
	 * back key forward to it, so it is null until page 0 exists.
	 */
	CustomerGeneralFragment generalFragment;

	/**
	 * True while the form accepts changes; onCreateOptionsMenu reads it to choose between the edit
	 * and report items and the cancel and send items.
	 */
	boolean editMode;

	/**
	 * Request codes the fragment passes to startActivityForResult and matches again in its
	 * onActivityResult.
	 */
	static final int CITY_REQUEST = 1;
	static final int SALESPERSON_REQUEST = 2;
	
	Intent i;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);

		// May be null when the launcher sent no row, as the add and search flows may;
		// onRestoreInstanceState can fill it later.
		customer = (RowCustomer) getIntent().getSerializableExtra("data");
		this.i = this.getIntent();
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		// A missing "mode" extra defaults to 2, display of an existing row.
		MODE = this.getIntent().getIntExtra("mode", 2);
		// The adapter must be created after MODE is set, because its page count is fixed from MODE
		// at construction.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * Called by the fragment's changeEditMode just before it invalidates the menu, so the rebuilt
	 * menu sees the new state.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public boolean getEditMode() {
		return editMode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customer, menu);
		// In search mode the main customer menu group is hidden as a whole; in every other mode
		// each item is shown or hidden on its own below.
		if (MODE != 3) {
			// Add mode forces the edit flag here, so cancel and send show and the edit and report
			// items hide even before the default-values task has switched the form into edit
			// state.
			if (MODE == 0) {
				this.editMode = true;
			}

			for (int i = 0; i < menu.size(); i++) {
				switch (menu.getItem(i).getItemId()) {
				case R.id.menu_cancel: if (!this.editMode) { menu.getItem(i).setVisible(false); } break;
				case R.id.menu_edit:
					// Edit is offered only outside edit state and only when the metadata allows
					// the update action for the customer entry screen.
					if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.ar.EntryCustomer", "toolbar:updateAction")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_send: if (!this.editMode) { menu.getItem(i).setVisible(false); } break;
				// Advanced search is hidden in every mode that reaches this loop; it is used only
				// through the search form.
				case R.id.menu_advanced_search: menu.getItem(i).setVisible(false); break;
				case R.id.menu_report_service_failures:
					// Each report item, like the edit item, hides while editing and also hides
					// when the metadata does not allow its parameter screen.
					if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamServiceFailures")) {
						menu.getItem(i).setVisible(false);						
					}
					break;
				case R.id.menu_customer_revenue:
					if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamCustomerRevenue")) {
						menu.getItem(i).setVisible(false);						
					}
					break;
				case R.id.menu_aged_ar:
					if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.ar.ParamAgeAR")) {
						menu.getItem(i).setVisible(false);						
					}
					break;
				case R.id.menu_unbilled_orders:
					if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamUnbilledOrders")) {
						menu.getItem(i).setVisible(false);						
					}
					break;
				case R.id.menu_images:
					// Images need imaging permissions for the "customer" type as well as a
					// non-editing state.
					if (editMode || !ContextWrapper.META.hasImagingPerms("customer")) {
						menu.getItem(i).setVisible(false);						
					}
					break;
				}
			}
		} else {
			menu.setGroupVisible(R.id.menuGroup_customer_main, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = getIntent();
		// Reads the row back from the intent extras rather than the field, because the fragment's
		// add and update tasks put the server's latest row into this same intent under "data".
		RowCustomer customer = (RowCustomer) i.getExtras().getSerializable("data");
		// One intent reused by the four report cases; each case sets the target screen and passes
		// the customer id under "id".
		Intent paramActivity = new Intent();
		switch (item.getItemId()) {
        case R.id.menu_aged_ar:
            paramActivity.setClass(this.getApplicationContext(), ParamAgedARActivity.class);
            paramActivity.putExtra("id", customer.getId());
            startActivity(paramActivity);
        	break;
        case R.id.menu_customer_revenue:
            paramActivity.setClass(this.getApplicationContext(), ParamCustomerRevenue.class);
            paramActivity.putExtra("id", customer.getId());
            startActivity(paramActivity);
        	break;
        case R.id.menu_unbilled_orders:
            paramActivity.setClass(this.getApplicationContext(), ParamUnbilledOrders.class);
            paramActivity.putExtra("id", customer.getId());
            startActivity(paramActivity);
        	break;
        case R.id.menu_report_service_failures:
            paramActivity.setClass(this.getApplicationContext(), ParamServiceFailures.class);
            paramActivity.putExtra("id", customer.getId());
            paramActivity.putExtra("rowType", "C");
            startActivity(paramActivity);
            break;
        case R.id.menu_advanced_search: this.generalFragment.performSearch(); break;
        // MODE is set to 1 before the fragment switches into edit state, because changeEditMode
        // checks MODE to lock the id field of an existing record.
        case R.id.menu_edit: MODE = 1; generalFragment.changeEditMode(true); break;
        case R.id.menu_cancel: generalFragment.cancelEdit(); break;
        case R.id.menu_send: generalFragment.sendUpdateRequest(); break;
        case R.id.menu_images:
			Intent imagesIntent = new Intent();
			imagesIntent.setClass(getApplicationContext(), ImagesListActivity.class);
			imagesIntent.putExtra("type", "C");
			imagesIntent.putExtra("id", customer.getId());
			startActivity(imagesIntent);
			break;
        }
		return true;
	}

	public void showMessageToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// In add or edit mode the back key goes through the fragment's cancel logic, which may ask
		// before discarding changes or finish the add screen; other modes leave normally.
		if (MODE == 0 || MODE == 1) {
			this.generalFragment.cancelEdit();
		} else {
			super.onBackPressed();
		}
	}
	
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Skipped when no row is held, so the restore step below then finds no key and leaves
        // customer null.
        if (customer != null) 
        	outState.putSerializable("customer", customer);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Only fills a missing row; a row already read from the intent in onCreate takes priority
    	// over the saved copy.
    	if (customer == null && savedInstanceState.containsKey("customer"))
    		customer = (RowCustomer) savedInstanceState.getSerializable("customer");
    }

	/**
	 * Form page holding every customer field; it shares MODE and the progress dialog and bar of
	 * the outer class and drives search, add, display and edit of the row.
	 */
	public static class CustomerGeneralFragment extends Fragment {
		/**
		 * ButterKnife binds these in onCreateView; each view's tag serves as the key for reading
		 * its value from the row and for matching it against edit-deny rows.
		 */
		@InjectView(R.id.tableLayout) TableLayout tableLayout;

		@InjectView(R.id.id) EditText id;
		@InjectView(R.id.name) EditText name;
		@InjectView(R.id.addr1) GeocodedEdit addr1;
		@InjectView(R.id.addr2) GeocodedEdit addr2;
		@InjectView(R.id.csz) GeocodedCityEdit csz;
		@InjectView(R.id.website) UrlEdit website;
		@InjectView(R.id.hours) EditText businessHours;
		@InjectView(R.id.salesperson) ThumbEdit salesperson;
		@InjectView(R.id.balance) CurrencyEdit balance;
		@InjectView(R.id.hi_balance) CurrencyEdit highBalance;
		@InjectView(R.id.past_due) CurrencyEdit pastDue;
		@InjectView(R.id.last_ship) DateEdit lastShip;
		@InjectView(R.id.last_bill) DateEdit lastBill;
		@InjectView(R.id.last_payment) DateEdit lastPayment;
		@InjectView(R.id.orders_billed) EditText ordersBilled;
		@InjectView(R.id.orders_paid) EditText ordersPaid;
		@InjectView(R.id.avg_bill) CurrencyEdit avgBill;
		@InjectView(R.id.avg_pay_days) EditText avgPayDays;
		@InjectView(R.id.credit_limit) CurrencyEdit creditLimit;
		@InjectView(R.id.credit_app_rec) Spinner creditAppsReceived;
		@InjectView(R.id.credit_status) Spinner creditStatus;
		@InjectView(R.id.credit_check_date) DateEdit creditCheckDate;
		
		/**
		 * The fragment's copy of the row; getChanges compares the form against it, and the
		 * defaults and save tasks replace it with the server's result.
		 */
		RowCustomer customer;

		View rootView;
		Activity activity;
		Intent activityIntent;

		/**
		 * Fixed from MODE each time the view is created; the search-mode widget settings below
		 * depend on it.
		 */
		boolean searchMode;

		/**
		 * Rows naming fields the user may not edit; setEditPermissions applies them after the form
		 * enters edit state.
		 */
		List<TableRow> perms;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_customer_general,
					container, false);
			ButterKnife.inject(this, rootView);
			activity = this.getActivity();
			activityIntent = activity.getIntent();
			// Captured from the shared MODE at view creation; later changes to MODE do not update
			// this flag.
			searchMode = MODE == 3;
			perms = ContextWrapper.META.getTableEditDenies("customer");
			// Keeps a row the fragment already holds when its view is recreated, and reads the
			// intent extra only when it has none.
			if (customer == null) 
				customer = (RowCustomer) activityIntent.getSerializableExtra("data");

			salesperson = (ThumbEdit) rootView.findViewById(R.id.salesperson);
			salesperson.setThumbKind("SALESPERSON");
			salesperson.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);			
			// The picker button opens the thumb list for a result; onActivityResult copies the
			// returned value into the field under SALESPERSON_REQUEST.
			salesperson.setButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startActivityForResult(salesperson.getIntent(), SALESPERSON_REQUEST);
				}
			});

			balance.setSearchMode(searchMode);
			highBalance.setSearchMode(searchMode);
			pastDue.setSearchMode(searchMode);
			avgBill.setSearchMode(searchMode);
			website.setSearchMode(searchMode);
			creditLimit.setSearchMode(searchMode);
			
			// Hides fields per the "customer" settings before any mode setup, so the hidden state
			// applies in search, add and display alike.
			LmeUtil.setFieldsHidden(tableLayout, "customer");
			
			// Add mode fills nothing here: the defaults task calls setupDisplay and changeEditMode
			// from its onPostExecute once the server replies.
			if (searchMode) setupSearch();
			else if (MODE == 0) new GetDefaultCustomerTask().execute();
			else setupDisplay();
			
			return rootView;
		}
		
		@Override
		public void onDestroyView() {
		    super.onDestroyView();
		    // Releases the injected views so the fragment holds none of them after its view is
		    // destroyed.
		    ButterKnife.reset(this);
		}
		
		public TableLayout getLayout() {
			return this.tableLayout;
		}
		
		/**
		 * Turns the form into a query form: every field editable, widgets in search mode, numeric
		 * and date inputs restricted by the shared filters, and the past-due row hidden.
		 */
		private void setupSearch() {
			setFieldsEnabled(true);
			getActivity().setTitle("Customer Search");
			salesperson.getEditText().setTextColor(Color.BLACK);
			salesperson.setThumbVisible(true);
			addr1.setSearchMode(true);
			addr2.setSearchMode(true);
			csz.setSearchMode();
			creditCheckDate.setSearchMode();
			lastShip.setSearchMode();
			lastBill.setSearchMode();
			lastPayment.setSearchMode();

			balance.getEdit().setFilters(decimalFilter);
			highBalance.getEdit().setFilters(decimalFilter);
			lastShip.getEditText().setFilters(dateFilter);
			lastBill.getEditText().setFilters(dateFilter);
			lastPayment.getEditText().setFilters(dateFilter);
			ordersBilled.setFilters(decimalFilter);
			ordersPaid.setFilters(decimalFilter);
			avgBill.getEdit().setFilters(decimalFilter);
			avgPayDays.setFilters(decimalFilter);
			creditLimit.getEdit().setFilters(decimalFilter);
			
			rootView.findViewById(R.id.pastDueTableRow).setVisibility(View.GONE);
		}

		/**
		 * Fills every field from the row in read-only form; it is called for display mode, after
		 * defaults arrive, after a discard and after a successful save, and it expects a non-null
		 * row.
		 */
		private void setupDisplay() {
			setFieldsEnabled(false);
			getActivity().setTitle("Customer");

			// Falls back to the intent's row, which the defaults and save tasks update, when the
			// fragment holds none.
			if (customer == null)
				customer = (RowCustomer) getActivity().getIntent().getExtras().getSerializable("data");
			
			// The address widgets get the row as their geocoding source before their text is set.
			addr1.setGeocodable(customer);
			addr2.setGeocodable(customer);
			csz.setGeocodable(customer);
			
			csz.setDisplayMode();
			creditCheckDate.setDisplayMode();
			lastShip.setDisplayMode();
			lastBill.setDisplayMode();
			lastPayment.setDisplayMode();
			
			salesperson.setThumbVisible(false);
			salesperson.getEditText().setTextColor(getResources().getColor(R.color.link_blue));

			id.setText(customer.getId());
			name.setText(customer.getString(name.getTag().toString()));
			website.setText(customer.getString(website.getTag().toString()));
			businessHours.setText(customer.getString(businessHours.getTag().toString()));

			if (customer.getSalesPerson() != null) {
				salesperson.setText(customer.getSalesPerson().getString("id"));				
			}
				
			balance.setCurrency(customer.getCurrency(balance.getTag().toString()));
			highBalance.setCurrency(customer.getCurrency(highBalance.getTag().toString()));
			pastDue.setCurrency(customer.getCurrency(pastDue.getTag().toString()));
			lastShip.setDate(customer.getDate(lastShip.getTag().toString()));
			lastBill.setDate(customer.getDate(lastBill.getTag().toString()));
			lastPayment.setDate(customer.getDate(lastPayment.getTag().toString()));
			ordersBilled.setText(customer.getString(ordersBilled.getTag().toString()));
			ordersPaid.setText(customer.getString(ordersPaid.getTag().toString()));
			avgBill.setCurrency(customer.getCurrency(avgBill.getTag().toString()));
			avgPayDays.setText(customer.getString(avgPayDays.getTag().toString()));
			creditLimit.setCurrency(customer.getCurrency(creditLimit.getTag().toString()));
			// Spinner position 1 stands for true and 2 for false: a row with true selects 1 and
			// one with false selects 2; getChanges reads position 1 back as true and any other
			// position as false.
			creditAppsReceived.setSelection(customer.getBoolean(creditAppsReceived.getTag().toString()) ? 1 : 2);
			creditCheckDate.setDate(customer.getDate(creditCheckDate.getTag().toString()));
			creditStatus.setSelection(customer.getCreditStatusIndex());
			// If the address getters throw, the three fields keep their earlier text and the two
			// address lines are drawn in black, unlike the link style of the display widgets.
			try { 
				addr1.setText(customer.getAddr1());
				addr2.setText(customer.getAddr2());
				csz.setText(customer.getCSZ());
			} catch (Exception e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get customer address.");
				addr1.setTextColor(Color.BLACK);
				addr2.setTextColor(Color.BLACK);
			}
			try {
				// The salesperson value becomes a tappable link only when the row names a
				// salesperson; the tap starts the lookup unless the activity is in edit state.
				if (!Util.isEmptyString(customer.getString(salesperson.getTag().toString()))) {
					salesperson.setFocusable(true);
					salesperson.getEditText().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							launchSalespersonActivity();
						}
					});
				}
			} catch (Exception ex) {
				Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
			}
		}
		
		private void launchSalespersonActivity() {
			if (!((CustomerActivity) getActivity()).getEditMode()) {
				new LaunchSalespersonActivityTask().execute();
			}
		}
		
		/**
		 * Toggles focus or editing for each field at once; the salesperson widget is switched
		 * between search and display mode rather than made focusable.
		 */
		private void setFieldsEnabled(boolean enabled) {
			id.setFocusable(enabled);
			id.setFocusableInTouchMode(enabled);
			id.setEnabled(enabled);
			name.setFocusable(enabled);
			addr1.setFocusable(enabled);
			addr2.setFocusable(enabled);
			csz.setFocusable(enabled);
			website.setFocusable(enabled);
			businessHours.setFocusable(enabled);
			balance.setEditEnabled(enabled);
			highBalance.setEditEnabled(enabled);
			pastDue.setEditEnabled(enabled);
			lastShip.setFocusable(enabled);
			lastBill.setFocusable(enabled);
			lastPayment.setFocusable(enabled);
			ordersBilled.setFocusable(enabled);
			ordersPaid.setFocusable(enabled);
			avgBill.setEditEnabled(enabled);
			avgPayDays.setFocusable(enabled);
			creditLimit.setEditEnabled(enabled);
			creditAppsReceived.setEnabled(enabled);
			creditStatus.setEnabled(enabled);
			if (enabled) this.salesperson.setSearchMode();
			else this.salesperson.setDisplayMode(); 
		}

		/**
		 * Collects the search values from the table layout, turns them into request parameters,
		 * logs each pair at debug level and hands the map to the search results screen under
		 * "params".
		 */
		public void performSearch() {
			HashMap<String, String> params = RowCustomer.buildSearchParams(LmeUtil.getSearchValuesAsMap(this.getLayout()));
			for (String s : params.keySet()) { Log.d(Util.getTag(), s+": "+params.get(s)); }
			Intent searchIntent = new Intent();
			searchIntent.setClass(getActivity().getApplicationContext(), CustomerSearchActivity.class);
			searchIntent.putExtra("params", params);
			startActivity(searchIntent);
		}

		/**
		 * Updates the activity's flag and redraws the menu first, then sets which fields can take
		 * touch focus; read-only statistic fields such as balance are not touched here.
		 */
		public void changeEditMode(boolean editMode) {
			((CustomerActivity) getActivity()).setEditMode(editMode);
			ActivityCompat.invalidateOptionsMenu(getActivity());
			name.setFocusableInTouchMode(editMode);
			addr1.setFocusableInTouchMode(editMode);
			addr1.setSearchMode(editMode);
			addr2.setFocusableInTouchMode(editMode);
			addr2.setSearchMode(editMode);
			csz.setFocusableInTouchMode(editMode);
			website.setFocusableInTouchMode(editMode);
			website.setSearchMode(editMode);
			businessHours.setFocusableInTouchMode(editMode);
			salesperson.getEditText().setFocusableInTouchMode(editMode);
			creditLimit.setEditEnabled(editMode);
			// The credit-limit button is enabled only outside edit state, the inverse of its text
			// field.
			creditLimit.setButtonEnabled(!editMode);
			creditLimit.getEdit().setFocusableInTouchMode(editMode);
			creditAppsReceived.setEnabled(editMode);
			creditCheckDate.setFocusable(editMode);
			creditStatus.setEnabled(editMode);

			if (editMode) {
				this.salesperson.setSearchMode();
				this.salesperson.getEditText().setTextColor(Color.BLACK);
				this.csz.setUpdateMode();
				this.creditCheckDate.setEditMode();
				// The city picker listener is attached once and reused when edit state is entered
				// again.
				if (this.csz.getButtonOnClickListener() == null) {
					this.csz.setButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivityForResult(csz.getIntent(), CITY_REQUEST);
						}
					});
				}
				// Runs after all fields have been enabled, so each deny rule overrides the generic
				// enabling above.
				setEditPermissions();
			} else { 
				this.salesperson.setDisplayMode(); 
				this.salesperson.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
				this.csz.setDisplayMode(); 
				this.website.setTextColor(getResources().getColor(R.color.link_blue));
				this.creditCheckDate.setDisplayMode();
			}
			
			// An existing record's id cannot change. For a new record whose defaults carry
			// "__autogen", the id field is locked and focus goes to the name when autogeneration
			// is active and manual entry is not allowed; otherwise the id field gets focus.
			// Without that key the focus is left alone.
			if (MODE == 1) {
				id.setEnabled(false);
				id.setFocusableInTouchMode(false);
			} else if (MODE == 0) {
				if (customer != null && customer.containsKey("__autogen")) {
					Long autogen = customer.getLong("__autogen");
					if (AutoGenSettings.isAutogenActive(autogen) && !AutoGenSettings.isManualEntryAllowed(autogen)) {
						name.requestFocus();
						id.setEnabled(false);
						id.setFocusableInTouchMode(false);
						id.setFocusable(false); 
					} else {
						id.requestFocus();
					}
				}
			}
		}

		/**
		 * For each deny row, the "item" value is compared with the field tags in order and only
		 * the first matching field is locked; items that match no tag are ignored, and an empty
		 * list locks nothing.
		 */
		private void setEditPermissions() {
			for (TableRow row : perms) {
				if (row.getString("item").equals(name.getTag().toString())) name.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(addr1.getTag().toString())) addr1.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(addr2.getTag().toString())) addr2.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(csz.getTag().toString())) csz.setDisplayMode();
				else if (row.getString("item").equals(website.getTag().toString())) website.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(businessHours.getTag().toString())) businessHours.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(salesperson.getTag().toString())) salesperson.setDisplayMode();
				else if (row.getString("item").equals(creditAppsReceived.getTag().toString())) creditAppsReceived.setEnabled(false);
				else if (row.getString("item").equals(creditCheckDate.getTag().toString())) creditCheckDate.setDisplayMode();
				else if (row.getString("item").equals(creditStatus.getTag().toString())) creditStatus.setEnabled(false);
				else if (row.getString("item").equals(creditLimit.getTag().toString())) {
					creditLimit.setEditEnabled(false);
					creditLimit.setButtonEnabled(false);
					creditLimit.getEdit().setFocusableInTouchMode(false);
				}
			}
		}
		
		private void cancelEdit() {
			// With no row or no detected change, leaving edit mode needs no prompt: edit returns
			// to display in place and add closes the screen. Search and display modes do nothing
			// here.
			if (customer == null || !(Boolean) getChanges().get("hasChanged")) {
				if (MODE == 1) {
					changeEditMode(false);
					MODE = 2;
				} else if (MODE == 0) {
					getActivity().finish();
				}
			} else {
			    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			    alert.setMessage(getResources().getString(R.string.cancel_message));
			    alert.setCancelable(true)
			            .setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	// Discarding in edit mode calls setupDisplay after returning to
			                	// display, which writes the row's values back over the user's
			                	// edits.
			                	if (MODE == 1) {
									changeEditMode(false);
									MODE = 2;
									setupDisplay();
								} else if (MODE == 0) {
									getActivity().finish();
								}
			                }
			            })
			            .setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			            })
			    .show();
			}
		}
		
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
        	// Cancelled pickers are ignored. The city picker returns a RowCity under "CITY", while
        	// the salesperson picker returns a plain string under "result".
        	if (resultCode == Activity.RESULT_OK) {
        		switch (requestCode) {
        		case CITY_REQUEST: 
        			this.csz.setCity((RowCity) data.getSerializableExtra("CITY")); 
        			break;
        		case SALESPERSON_REQUEST: 
        			this.salesperson.setText(data.getStringExtra("result"));
        			break;
        		}
        	}
        }

		/**
		 * Builds one self-closing customer element and sets hasChanged whenever a field differs
		 * from the row. For example, an existing row with id 42 and only a new name gives
		 * `<customer id="42" ` plus the name attribute from XmlHelper, then "/>".
		 */
		private HashMap<String, Object> getChanges() {
			boolean hasChanged = false;
			StringBuilder xml = new StringBuilder("<customer ");
			// An existing row supplies its id attribute; a new row with an empty id takes the id
			// field's content instead.
			if (!Util.isEmptyString(customer.getId()))
				xml.append("id=\"").append(customer.getId()).append("\" ");
			else
				XmlHelper.getEditTextXmlForUpdate(xml, id);
			
			if (Util.hasChanged(customer.getString(name.getTag().toString()), name.getText().toString())) { XmlHelper.getEditTextXmlForUpdate(xml, name); hasChanged = true; }
			if (Util.hasChanged(customer.getAddr1(), addr1.getText().toString())) { XmlHelper.getEditTextXmlForUpdate(xml, addr1); hasChanged = true; }
			if (Util.hasChanged(customer.getAddr2(), addr2.getText().toString())) { XmlHelper.getEditTextXmlForUpdate(xml, addr2); hasChanged = true; }
			// Any city picked in the city widget counts as a change, even when it equals the
			// stored city.
			if (this.csz.getCity() != null) {
				XmlHelper.getGeocodedCityEditXmlForUpdate(xml, this.csz, "city", "state_id", "zip_code");
				hasChanged = true;
			}
			if (Util.hasChanged(customer.getString(website.getTag().toString()), website.getText().toString())) { XmlHelper.getEditTextXmlForUpdate(xml, website); hasChanged = true; }
			if (Util.hasChanged(customer.getString(businessHours.getTag().toString()), businessHours.getText().toString())) { XmlHelper.getEditTextXmlForUpdate(xml, businessHours); hasChanged = true; }
			if (Util.hasChanged(customer.getString(salesperson.getTag().toString()), salesperson.getText())) { XmlHelper.getThumbEditXmlForUpdate(xml, salesperson); hasChanged = true; }
    		// The credit limit changes when the row had none and the field now has text, or when
    		// the row had one whose display amount differs from the field's text.
    		if ((customer.getCurrency(creditLimit.getTag().toString()) == null && !Util.isEmptyString(this.creditLimit.getText())) 
    				|| customer.getCurrency(creditLimit.getTag().toString()) != null && Util.hasChanged(customer.getCurrency(creditLimit.getTag().toString()).getDisplayAmount(), creditLimit.getEdit().getText().toString())) 
    			{ XmlHelper.getCurrencyEditXmlForUpdate(xml, this.creditLimit); hasChanged = true; }
			if (Util.hasChanged(customer.getBoolean(this.creditAppsReceived.getTag().toString()).booleanValue(), creditAppsReceived.getSelectedItemPosition() == 1 ? true : false)) { XmlHelper.getBooleanSpinnerXmlForUpdate(xml, creditAppsReceived); hasChanged = true; }
			if (Util.hasChanged(customer.getDate(this.creditCheckDate.getTag().toString()), this.creditCheckDate.getDate())) { XmlHelper.getDateEditXmlForUpdate(xml, this.creditCheckDate); hasChanged = true; }
			// Position 0 means no status. A different non-zero choice writes the first character
			// of the selected label, and clearing a status the row had writes "NULL". For example,
			// a row with a status and the spinner set to 0 adds the credit status attribute with
			// "NULL".
			if (this.creditStatus.getSelectedItemPosition() != 0) { 
				if (this.customer.getCreditStatusIndex() != this.creditStatus.getSelectedItemPosition()) {
					xml.append(this.creditStatus.getTag().toString()).append("=\"").append(this.creditStatus.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true; 
				}
			} else {
				if (!Util.isEmptyString(this.customer.getString(this.creditStatus.getTag().toString()))) {
					xml.append(this.creditStatus.getTag().toString()).append("=\"").append("NULL").append("\" ");
					hasChanged = true;
				}
			}
			xml.append("/>");
			
			// The map carries a Boolean under "hasChanged" and the XML string under "xml"; both
			// cancelEdit and sendUpdateRequest unpack it with casts.
			HashMap<String, Object> results = new HashMap<String, Object>();
			results.put("hasChanged", hasChanged);
			results.put("xml", xml.toString());
			
			return results;
		}
		
		private void sendUpdateRequest() {
			HashMap<String, Object> results = getChanges();
			boolean hasChanged = (Boolean) results.get("hasChanged");
			String xml = (String) results.get("xml");

			Log.d(Util.getTag(), xml);

			// With nothing changed no request is sent: the form just leaves edit state while MODE
			// stays as it was.
			if (!hasChanged) { 
				((CustomerActivity) getActivity()).showMessageToast("No values have changed."); 
				changeEditMode(false); 
			} else {
				Long autogenSettings = customer.getLong("__autogen");
				// Only a new record with active autogeneration is checked; the city rule and the
				// state rule both test the same city-state-zip text, and either failure stops the
				// save before any request.
				if (MODE == 0 && autogenSettings != null && AutoGenSettings.isAutogenActive(autogenSettings)) {
					if (AutoGenSettings.isCityRequired(autogenSettings) && Util.isEmptyString(this.csz.getText())) {
						Toast.makeText(getActivity(), "City is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
						return;
					} else if (AutoGenSettings.isStateRequired(autogenSettings) && Util.isEmptyString(this.csz.getText())) {
						Toast.makeText(getActivity(), "State is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				new SendUpdateRequestTask().execute(xml);
			}
		}
		
		/**
		 * Loads the server's template for a new customer, stores the first parsed row in the
		 * fragment and in the activity's intent, and then shows it in edit state.
		 */
		class GetDefaultCustomerTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), "", "Getting default customer information...");
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/customers/new", null);
					// Only a non-empty body with a status below 400 is parsed; any other reply or
					// exception leaves customer as it was, and a null row leads to the failure
					// toast.
					if (!request.isBodyEmpty() && request.code() < 400) {
						CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
						List<RowCustomer> customers = parser.parseDataSet(request.body());
						if (customers.size() > 0) {
							customer = customers.get(0);
							getActivity().getIntent().putExtra("data", customer);
						}
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default customer data");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				pd.dismiss();
				if (customer != null) {
					setupDisplay();
					changeEditMode(true);
				} else {
					((CustomerActivity) getActivity()).showMessageToast("Could not get default customer values.");					
				}
			}
		}

		/**
		 * Sends the change XML and, on success, replaces the row with the server's copy and
		 * returns the form to display state.
		 */
		class SendUpdateRequestTask extends AsyncTask<String, Void, Boolean> {
			
			String message;
			
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), "", "Updating customer...");
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// A local result; the outer class's static flag of a similar name is not touched.
				boolean updateSuccess = false;
				String xml = params[0];
				
				try {
					HttpRequest request;
					HashMap<String, String> qparams = new HashMap<String, String>();
					qparams.put("includeComments", "true");
					qparams.put("includeContacts", "true");

					// A new record is PUT to the create path with the XML alone; an update goes to
					// the update path with comments and contacts requested in the reply.
					if (MODE == 0) 
						request = TmsHttpRequest.put(CustomerGeneralFragment.this.getActivity().getApplicationContext(), "/customers/create", xml);
					else 
						request = TmsHttpRequest.put(CustomerGeneralFragment.this.getActivity().getApplicationContext(), "/customers/update", qparams, xml);
					
					// An empty body or an error status both end in the catch block, which sets the
					// message shown by onPostExecute.
					if (request.isBodyEmpty())
						throw new Exception("Customer data could not be received from the server.");
					
					if (request.code() < 400) {
						CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
						List<RowCustomer> customers = parser.parseDataSet(request.body());
						if (customers.size() > 0) {
							customer = customers.get(0);
							getActivity().getIntent().putExtra("data", customer);
						}
						// Counts as success even when the reply parses to no rows, in which case
						// the previous row stays in place.
						updateSuccess = true;
					} else {
						throw new Exception("Customer data could not be received from the server.");						
					}
				} catch (Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload customer data due to " + ex.getMessage());
					message = "Unable to reload customer data. Please requery the customer manually.";
					updateSuccess = false;
				}
				return updateSuccess;
			}

			@Override
			protected void onPostExecute(Boolean updateSuccess) {
				pd.dismiss();
				if (updateSuccess) {
					if (MODE == 0)
						Toast.makeText(getActivity(), "Customer added successfully.", Toast.LENGTH_SHORT).show();
					
					// MODE returns to display before changeEditMode so the add-mode id handling
					// there is skipped, and setupDisplay then shows the server's row.
					MODE = 2;
					changeEditMode(false);
					setupDisplay();
				} else {
					Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(message), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		/**
		 * Looks up the row's salesperson by id and opens the salesperson screen for the first
		 * result.
		 */
		class LaunchSalespersonActivityTask extends AsyncTask<Void, Void, List<RowSalesperson>> {

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<RowSalesperson> doInBackground(Void... params) {
				try {
					HashMap<String, String> qParams = new HashMap<String, String>();
					qParams.put("includeContacts", "true");
					// The id comes from the stored row rather than the field, and each "+" that
					// URLEncoder produces for a space is turned into "%20" so it fits a path
					// segment.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/salespersons/" + URLEncoder.encode(customer.getString(salesperson.getTag().toString()), "UTF-8").replace("+", "%20"), qParams);
					// An error status with a body is still parsed; an empty result list opens
					// nothing below.
					if (!request.isBodyEmpty()) {
						SalespersonParser sParser = new SalespersonParser(SalespersonParser.SALESPERSON_DETAIL);
						return sParser.parseDataSet(request.body());
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<RowSalesperson> salespersons) {
				pb.setVisibility(View.GONE);
				// A null or empty result, from a failed request or a parse error, just hides the
				// bar and opens nothing.
				if (salespersons != null && !salespersons.isEmpty()) {
					Intent salespersonActivity = new Intent();
					salespersonActivity.setClass(getActivity().getApplicationContext(), SalespersonActivity.class);
					salespersonActivity.putExtra("data", salespersons.get(0));
					startActivity(salespersonActivity);
				}
			}
		}
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 * 
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Both flags are read from MODE once when the adapter is built, so the page set stays
		 * fixed even after MODE changes.
		 */
		boolean searchMode = false;
		boolean addMode = MODE == 0;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			searchMode = MODE == 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			// Page 0 is always the general form, and its instance is stored in the activity for
			// the menu and back-key handlers.
			case 0: fragment = new CustomerGeneralFragment(); generalFragment = (CustomerGeneralFragment) fragment; break;
			// Contacts and comments pages exist only outside search and add modes; in those modes
			// getCount stops at one page, so these positions are not requested.
			case 1: if (!searchMode && !addMode) fragment = new ContactListFragment(); break;
			case 2:	if (!searchMode && !addMode) fragment = new CommentListFragment(); break;
			}
			return fragment;		
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentPagerAdapter base class reuses a fragment already held by the fragment
			// manager without calling getItem, so page 0 is also recorded here to keep
			// generalFragment set after recreation.
			Object item = super.instantiateItem(container, position);
			if (position == 0) generalFragment = (CustomerGeneralFragment) item;
			return item;
		}

		@Override
		public int getCount() {
			// Three pages for display or edit and one page for search or add.
			return !searchMode && !addMode ? 3 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page titles are upper-cased in the device's default locale.
			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
			case 0: s = CustomerActivity.this.getString(R.string.activity_general_general_title).toUpperCase(l); break;
			case 1: s = CustomerActivity.this.getString(R.string.activity_contacts_list_title).toUpperCase(l); break;
			case 2: s = CustomerActivity.this.getString(R.string.activity_comments_list_title).toUpperCase(l); break;
			}
			return s;
		}
	}
}
