/*
 * Fragment for the general page of an order: the shipper (first stop) and consignee (last stop)
 * with their scheduled windows, plus order attributes such as revenue code, commodity, hazmat and
 * hold state. onCreateView binds the views and copies MODE from the host activity, either
 * EdiOrderActivity or OrderActivity. It then wires the lookup buttons in setupThumbs and runs one
 * of setupSearch, setupDisplay or setupAddUpdate. Edits are written into the shared static
 * OrderActivity.order, mostly when a field loses focus. Stop edits also put the order back into
 * the activity intent and rerun the sibling fragment sFrag's setupDisplay. Location and commodity
 * lookups run off the UI thread and apply their results on it, either in onPostExecute or through
 * onActivityResult request codes.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.edi.EdiOrderActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.models.Thumb.Row;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.parsers.ThumbParser;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OrderGeneralFragment extends Fragment {

	/**
	 * Root table of the page; LmeUtil.setFieldsHidden walks it to hide rows for the "orders" and
	 * "stop" tables.
	 */
	@InjectView(R.id.tableLayoutGeneral) TableLayout layout;

	/**
	 * The Ship pair reads and writes sched_arrive_early/late of the first stop; the Del pair below
	 * does the same for the last stop.
	 */
	@InjectView(R.id.scheduledShipEarly) DateTimeEdit scheduledShipEarly;
	@InjectView(R.id.scheduledShipLate) DateTimeEdit scheduledShipLate;
	@InjectView(R.id.scheduledDelEarly) DateTimeEdit scheduledDelEarly;
	@InjectView(R.id.scheduledDelLate) DateTimeEdit scheduledDelLate;
	
	@InjectView(R.id.actualShipDate) EditText actualShipDate;
	@InjectView(R.id.actualDelDate) EditText actualDelDate;

	@InjectView(R.id.shipperName) EditText shipperName;
	@InjectView(R.id.shipperId) ThumbEdit shipperId;
	@InjectView(R.id.shipperAddress) GeocodedEdit shipperAddress;
	@InjectView(R.id.shipperCsz) GeocodedCityEdit shipperCsz;
	@InjectView(R.id.shipperZone) EditText shipperZone;
	@InjectView(R.id.shipperContactName) EditText shipperContactName;
	@InjectView(R.id.shipperContactPhone) PhoneNumberEdit shipperContactPhone;

	@InjectView(R.id.consigneeName) EditText consigneeName;
	@InjectView(R.id.consigneeId) ThumbEdit consigneeId;
	@InjectView(R.id.consigneeAddress) GeocodedEdit consigneeAddress;
	@InjectView(R.id.consigneeCsz) GeocodedCityEdit consigneeCsz;
	@InjectView(R.id.consigneeZone) EditText consigneeZone;
	@InjectView(R.id.consigneeContactName) EditText consigneeContactName;
	@InjectView(R.id.consigneeContactPhone) PhoneNumberEdit consigneeContactPhone;

	/**
	 * For many of these views the tag doubles as the column key in OrderActivity.order, so
	 * getTag().toString() is used both to read values and to match profile edit denies.
	 */
	@InjectView(R.id.id) EditText orderId;
	@InjectView(R.id.recurringOrderId) ThumbEdit recurringOrderId;
	@InjectView(R.id.status) Spinner status;
	@InjectView(R.id.revenueCodeId) ThumbEdit revenueCode;
	@InjectView(R.id.orderTypeId) ThumbEdit orderType;
	@InjectView(R.id.isOnHold) Spinner isOnHold;
	@InjectView(R.id.holdReason) EditText holdReason;
	@InjectView(R.id.operationsUser) ThumbEdit operationsUserId;
	@InjectView(R.id.equipmentTypeId) ThumbEdit equipmentType;
	@InjectView(R.id.tractorType) ThumbEdit tractorType;
	@InjectView(R.id.commodityId) ThumbEdit commodity;
	@InjectView(R.id.commodityDescr) EditText commodityDescr;
	@InjectView(R.id.isHazmat) Spinner isHazmat;
	@InjectView(R.id.hazmatCode) ThumbEdit hazmatCode;
	@InjectView(R.id.consigneeRefno) EditText consigneeRefno;
	@InjectView(R.id.blnum) EditText blnum;
	@InjectView(R.id.enteredUser) EditText enteredByUserId;
	@InjectView(R.id.orderedDate) EditText orderedDate;

	/**
	 * One progress dialog slot shared by every lookup; each task overwrites it in onPreExecute, so
	 * only the most recent dialog is reachable for dismissal.
	 */
	ProgressDialog pd;

	/**
	 * Set only in setupDisplay from the order's shipper and consignee; the MODE 1 branch of
	 * setFieldsEnabled reads their "status", so setupDisplay has to run first.
	 */
	RowStop shipper;
	RowStop consignee;

	/**
	 * Last committed values: the focus listeners compare the current text or date against these so
	 * the order is written and sFrag refreshed only on a real change, and so an unchanged id
	 * triggers no new lookup.
	 */
	String oldCommodityId;
	Date oldSchedShipEarly;
	Date oldSchedShipLate;
	Date oldSchedDelEarly;
	Date oldSchedDelLate;
	RowUsers opsUser;
	RowUsers enteredUser;
	String oldShipperId;
	String oldConsigneeId;
	String oldShipperName;
	String oldShipperAddress;
	String oldShipperContactName;
	String oldShipperContactPhone;
	String oldConsName;
	String oldConsAddress;
	String oldConsContactName;
	String oldConsContactPhone;
	/**
	 * Last recurring order id the user left the field with; keeps the erase-changes prompt from
	 * showing again for the same id.
	 */
	String oldRecurringOrderId;

	/**
	 * True only when the host activity is an EdiOrderActivity; it picks where MODE is read from
	 * and hides rows that do not apply.
	 */
	boolean calledFromEdi;
	/**
	 * Built on the thread that creates the fragment, so work posted from the
	 * launchLocationActivity worker runs on that thread.
	 */
	Handler uiHandler = new Handler();

	/**
	 * A single DateInputFilter instance in a static array, reused by all three free-text date
	 * fields in search mode.
	 */
	static InputFilter[] dateFilter = {new DateInputFilter()};

	/**
	 * Request codes for startActivityForResult; each has a matching case in onActivityResult that
	 * decides where the returned value goes.
	 */
	public static final int RECURRING_ORDER_REQUEST = 0x00;
	public static final int REVENUE_CODE_REQUEST = 0x01;
	public static final int ORDER_TYPE_REQUEST = 0x02;
	public static final int OPERATIONS_USER_REQUEST = 0x03;
	public static final int TRAILER_TYPE_REQUEST = 0x04;
	public static final int TRACTOR_TYPE_REQUEST = 0x05;
	public static final int COMMODITY_REQUEST = 0x06;
	public static final int HAZMAT_CODE_REQUEST = 0x07;
	public static final int SHIPPER_REQUEST = 0x08;
	public static final int CONSIGNEE_REQUEST = 0x09;
	public static final int SHIPPER_CITY_REQUEST = 0x0a;
	public static final int CONS_CITY_REQUEST = 0x0b;

	/**
	 * Both are captured in onCreateView; setupDisplay reads the order from this intent's "data"
	 * extra.
	 */
	Intent intent;
	Activity activity;

	View rootView;
	
	/**
	 * Lazily created single fragment: getInstance returns the same object until clearInstance
	 * drops it, after which the next call builds a fresh one.
	 */
	static OrderGeneralFragment instance;
	public static OrderGeneralFragment getInstance() {
		if (instance == null) {
			instance = new OrderGeneralFragment();
		}
		return instance;
	}
	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Static and copied from the host activity's MODE each time views are built or fields are
	 * re-enabled. 0 leads to setupAddUpdate, 2 to setupDisplay, 3 to setupSearch, and 1 is handled
	 * only inside setFieldsEnabled.
	 */
	static int MODE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_order_general, container, false);
		ButterKnife.inject(this, rootView);
		
		// The scroll view takes focus ahead of its children and grabs it on touch. A tap on empty
		// space therefore pulls focus off the current field, firing that field's focus-loss
		// listener and committing the edit. Returning false leaves the touch to normal scrolling.
		ScrollView v = (ScrollView)rootView.findViewById(R.id.scrollViewOrderGeneral);
		v.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});
		
		activity = getActivity();
		intent = activity.getIntent();

		if (activity instanceof EdiOrderActivity)
			calledFromEdi = true;

		// The recurring order row is hidden for EDI orders
		if (calledFromEdi)
			rootView.findViewById(R.id.recurringOrderIdTableRow).setVisibility(View.GONE);

		// Status, entered-by and operations user rows are also hidden for EDI orders.
		if (calledFromEdi) {
			rootView.findViewById(R.id.rowStatus).setVisibility(View.GONE);
			rootView.findViewById(R.id.rowEnteredBy).setVisibility(View.GONE);
			rootView.findViewById(R.id.rowOperationsUser).setVisibility(View.GONE);
		} 

		// Hides rows according to the user's profile for the orders and stop tables, before any
		// mode-specific setup runs.
		LmeUtil.setFieldsHidden(layout, "orders");
		LmeUtil.setFieldsHidden(layout, "stop");

		if (calledFromEdi)
			MODE = EdiOrderActivity.MODE;
		else
			MODE = OrderActivity.MODE;
		
		// Must precede setupAddUpdate, which replaces the recurring order button listener set here
		// with one that asks for confirmation first.
		setupThumbs();
		
		// MODE 1 takes none of these branches; its field rules are applied only when
		// setFieldsEnabled runs while MODE is 1.
		if (MODE == 3) {
			setupSearch();
		} else if (MODE == 2) {
			setupDisplay();
		} else if(MODE == 0) {
			setupAddUpdate();
		}
		
		Log.d(Util.getTag(getActivity()), "MODE=" + MODE);
		
		return rootView;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Drops the injected view references once the fragment is destroyed.
	    ButterKnife.reset(this);
	}
	
	public TableLayout getLayout() {
		return layout;
	}

	/**
	 * Switches every field between editable and read-only. Spinners use setEnabled, while text
	 * fields and lookup widgets use focusability so their text stays readable. MODE is re-read
	 * first because this is public and may run after the host activity changed its mode. MODE 1
	 * then locks some fields and reruns setupAddUpdate. The search-only fields, the lookup widget
	 * modes and the text colours follow.
	 */
	public void setFieldsEnabled(boolean enabled) {
		if (calledFromEdi)
			MODE = EdiOrderActivity.MODE;
		else
			MODE = OrderActivity.MODE;
		
		isHazmat.setEnabled(enabled);
		isOnHold.setEnabled(enabled);
		holdReason.setFocusable(enabled);
		holdReason.setFocusableInTouchMode(enabled);

		orderId.setFocusable(enabled);
		recurringOrderId.setFocusable(enabled);
		revenueCode.setFocusable(enabled);
		orderType.setFocusable(enabled);
		shipperName.setFocusable(enabled);
		shipperName.setFocusableInTouchMode(enabled);
		shipperId.setFocusable(enabled); 
		shipperId.setEditEnabled(enabled);
		shipperId.setFocusableInTouchMode(enabled);
		shipperAddress.setFocusableInTouchMode(enabled);
		shipperCsz.setFocusable(enabled);
		shipperZone.setFocusable(enabled);
		shipperContactName.setFocusable(enabled);
		shipperContactPhone.setFocusable(enabled);
		scheduledShipEarly.setFocusable(enabled);
		scheduledShipLate.setFocusable(enabled);
		consigneeId.setFocusable(enabled);
		consigneeId.setFocusableInTouchMode(enabled);
		consigneeId.setEditEnabled(enabled);
		consigneeName.setFocusable(enabled);
		consigneeName.setFocusableInTouchMode(enabled);
		consigneeAddress.setFocusableInTouchMode(enabled);
		consigneeCsz.setFocusable(enabled);
		consigneeZone.setFocusable(enabled);
		consigneeContactName.setFocusableInTouchMode(enabled);
		consigneeContactPhone.setFocusableInTouchMode(enabled);
		scheduledDelEarly.setFocusable(enabled);
		scheduledDelLate.setFocusable(enabled);
		operationsUserId.setFocusable(enabled);
		operationsUserId.setFocusableInTouchMode(enabled);
		equipmentType.setFocusable(enabled);
		tractorType.setFocusable(enabled);
		commodity.setFocusable(enabled);
		commodityDescr.setFocusable(enabled);
		hazmatCode.setFocusable(enabled);
		consigneeRefno.setFocusableInTouchMode(enabled);
		blnum.setFocusableInTouchMode(enabled);

		// Fields in Update mode that are not changeable
		if (MODE == 1) {
			recurringOrderId.setFocusableInTouchMode(false);
			recurringOrderId.setFocusable(false);

			operationsUserId.setUpdateText();
			tractorType.setUpdateText();
			equipmentType.setUpdateText();

			// Shipper and consignee can only be changed while the order status is "A"
			if(OrderActivity.order != null && "A".equals(OrderActivity.order.getString("status"))) {
				shipperId.setSearchMode();
				shipperAddress.setSearchMode(true);
				shipperCsz.setUpdateMode();

				consigneeId.setSearchMode();
				consigneeAddress.setSearchMode(true);
				consigneeCsz.setUpdateMode();
			} else {
				shipperId.setDisplayMode();
				shipperAddress.setSearchMode(false);
				shipperCsz.setDisplayMode();

				consigneeId.setDisplayMode();
				consigneeAddress.setSearchMode(false);
				consigneeCsz.setDisplayMode();
			}

			// Scheduled times of a stop are only switched between edit and display while its status is "A"
			if("A".equals(shipper.getString("status"))) {
				if(enabled) {
					scheduledShipEarly.setEditMode();
					scheduledShipLate.setEditMode(); 
				} else {
					scheduledShipEarly.setDisplayMode();
					scheduledShipLate.setDisplayMode();
				}
			}
			if("A".equals(consignee.getString("status"))) {
				if(enabled) {
					scheduledDelEarly.setEditMode(); 
					scheduledDelLate.setEditMode();
				} else {
					scheduledDelEarly.setDisplayMode();
					scheduledDelLate.setDisplayMode();
				}
			}

			// Once these are enabled, we need to make sure we disable the ones we don't want changed it we are in update mode
			setupAddUpdate(); 
		}
		
		// Ordered date, entered-by, actual dates and status are editable only in MODE 3; the
		// actual dates and status are forced on there whatever enabled is, and off in every other
		// mode.
		if (MODE == 3) {
			orderedDate.setFocusableInTouchMode(enabled);
			enteredByUserId.setFocusableInTouchMode(enabled);
			actualShipDate.setFocusableInTouchMode(true);
			actualDelDate.setFocusableInTouchMode(true);
			status.setEnabled(true);
		} else {
			orderedDate.setFocusableInTouchMode(false);
			enteredByUserId.setFocusableInTouchMode(false);
			actualShipDate.setFocusableInTouchMode(false);
			actualDelDate.setFocusableInTouchMode(false);
			status.setEnabled(false);
		}

		// Lookup widgets go to search mode when enabled and display mode otherwise. This runs
		// after the MODE 1 block, so it overrides the update text set there.
		if(enabled) {
			revenueCode.setSearchMode();
			orderType.setSearchMode();
			operationsUserId.setSearchMode();
			equipmentType.setSearchMode();
			tractorType.setSearchMode();
			commodity.setSearchMode();
			hazmatCode.setSearchMode();
		} else {
			revenueCode.setDisplayMode();
			orderType.setDisplayMode();
			operationsUserId.setDisplayMode();
			equipmentType.setDisplayMode();
			tractorType.setDisplayMode();
			commodity.setDisplayMode();
			hazmatCode.setDisplayMode();
		}

		setTextColors();
	}

	/**
	 * In MODE 2 the fields that can open another screen turn link blue; every other mode uses
	 * black. setupDisplay later turns individual fields black again when their link is not
	 * available.
	 */
	private void setTextColors() {	
		if(MODE == 2) {
			int linkBlue = super.getResources().getColor(R.color.link_blue);

			shipperName.setTextColor(linkBlue);
			shipperAddress.setTextColor(linkBlue);
			shipperCsz.getEditText().setTextColor(linkBlue);
			shipperContactPhone.setTextColor(linkBlue);
			consigneeName.setTextColor(linkBlue);
			consigneeAddress.setTextColor(linkBlue);
			consigneeCsz.getEditText().setTextColor(linkBlue);
			operationsUserId.getEditText().setTextColor(linkBlue);
			enteredByUserId.setTextColor(linkBlue);
		} else {
			shipperName.setTextColor(Color.BLACK);
			shipperAddress.setTextColor(Color.BLACK);
			shipperCsz.getEditText().setTextColor(Color.BLACK);
			shipperContactPhone.setTextColor(Color.BLACK);
			consigneeName.setTextColor(Color.BLACK);
			consigneeAddress.setTextColor(Color.BLACK);
			consigneeCsz.getEditText().setTextColor(Color.BLACK);
			operationsUserId.getEditText().setTextColor(Color.BLACK);
			enteredByUserId.setTextColor(Color.BLACK);
		}
	}


	// Setup display/behaviour of fields
	private void setupSearch() {
		// Everything is made editable first; the rest switches the stop widgets to search
		// behaviour, forces black text and restricts the date fields to date input.
		setFieldsEnabled(true);

		if (calledFromEdi)
			activity.setTitle("EDI Order Search");
		else
			activity.setTitle("Order Search");

		shipperContactPhone.setSearchMode(true);
		consigneeContactPhone.setSearchMode(true); 
		shipperAddress.setSearchMode(true);
		shipperCsz.setSearchMode();
		consigneeAddress.setSearchMode(true);
		consigneeCsz.setSearchMode();

		shipperId.getEditText().setTextColor(Color.BLACK);
		shipperName.setTextColor(Color.BLACK); 
		shipperContactPhone.setTextColor(Color.BLACK);

		consigneeId.getEditText().setTextColor(Color.BLACK);
		consigneeName.setTextColor(Color.BLACK);
		consigneeContactPhone.setTextColor(Color.BLACK);

		enteredByUserId.setTextColor(Color.BLACK);
		operationsUserId.getEditText().setTextColor(Color.BLACK);

		// The actual and ordered dates are plain EditTexts, so the filter is the only thing
		// limiting what can be typed into them.
		actualShipDate.setFilters(dateFilter);
		actualDelDate.setFilters(dateFilter);
		orderedDate.setFilters(dateFilter);
	}

	/**
	 * Fills the page from the RowOrders in the intent's "data" extra. It also replaces
	 * OrderActivity.order with that object, so all later edits from this fragment change it. The
	 * stop listeners put the order back into the same extra before rerunning sFrag's setupDisplay,
	 * so this method and that one always read the current order.
	 */
	public void setupDisplay() {
		// MODE is set in setFieldsEnabled()
		setFieldsEnabled(false);

		if (calledFromEdi)
			activity.setTitle("EDI Load Tender");
		else
			activity.setTitle("Order");

		// Assumes the intent carries a RowOrders under "data"; no null check is made on the extras
		// or the order.
		OrderActivity.order = (RowOrders) intent.getExtras().getSerializable("data");
		shipper = OrderActivity.order.getShipper();
		consignee = OrderActivity.order.getConsignee();

		// Show order details
		orderId.setText(OrderActivity.order.getString(orderId.getTag().toString()));
		recurringOrderId.setText(OrderActivity.order.getString(recurringOrderId.getTag().toString()));
		status.setSelection(OrderActivity.order.getStatusIndex());
		revenueCode.setText(OrderActivity.order.getString(revenueCode.getTag().toString()));
		orderType.setText(OrderActivity.order.getString(orderType.getTag().toString()));

		shipperName.setText(shipper.getString("location_name"));
		// Name and id become links to the location screen only when the stop has a location id,
		// the profile allows the EntryLocation screen, and the service version is at least 5.
		// Otherwise the text turns black so it no longer looks like a link.
		if(!Util.isEmptyString(shipper.getString("location_id")) && 
				ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")
				&& ContextWrapper.SERVICE_VERSION >= 5) {
			shipperName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchLocationActivity(shipper.getString("location_id"));
				}});
		} else {
			shipperName.setTextColor(Color.BLACK);
		}

        shipperId.setText(shipper.getString("location_id"));
		if(!Util.isEmptyString(shipper.getString("location_id")) && 
				ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")
				&& ContextWrapper.SERVICE_VERSION >= 5) {
			shipperId.setOnClickListener(new OnClickListener() { @Override
				public void onClick(View v) {
					launchLocationActivity(shipper.getString("location_id"));
				}});
		} else { 
			shipperId.getEditText().setTextColor(Color.BLACK);
		}
        
        // Handing the stop to the address and city widgets lets them work from the stop's own data
        // instead of just the text.
        shipperAddress.setText(shipper.getAddr1());
        shipperAddress.setGeocodable(shipper);
        shipperCsz.setGeocodable(shipper);
        shipperCsz.setCity(shipper.getRowCity());

        // With no latitude on the stop, address and city are shown in black rather than link blue.
        if(Util.isEmptyString(shipper.getLatitude())) { 
        	shipperAddress.setTextColor(Color.BLACK);
        	shipperCsz.getEditText().setTextColor(Color.BLACK);
        }

        shipperZone.setText(shipper.getString("zone_id"));
        shipperContactName.setText(shipper.getString("contact_name"));
        shipperContactPhone.setText(shipper.getString("phone"));
        scheduledShipEarly.setDate(shipper.getDate("sched_arrive_early"));
        scheduledShipLate.setDate(shipper.getDate("sched_arrive_late"));
        actualShipDate.setText(shipper.getDateTimeAsString("actual_arrival"));

        consigneeName.setText(consignee.getString("location_name"));
        
		if(!Util.isEmptyString(consignee.getString("location_id")) && 
				ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")
				&& ContextWrapper.SERVICE_VERSION >= 5) {
			consigneeName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					launchLocationActivity(consignee.getString("location_id"));
				}});
		} else {
			consigneeName.setTextColor(Color.BLACK);
		}
        
		consigneeId.setText(consignee.getString("location_id"));
		if(!Util.isEmptyString(consignee.getString("location_id")) && 
				ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")
				&& ContextWrapper.SERVICE_VERSION >= 5) {
			consigneeId.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					launchLocationActivity(consignee.getString("location_id"));
				}});
		} else {
			consigneeId.getEditText().setTextColor(Color.BLACK);
		}

        consigneeAddress.setText(consignee.getAddr1());
        consigneeAddress.setGeocodable(consignee);
        consigneeCsz.setCity(consignee.getRowCity());
        consigneeCsz.setGeocodable(consignee);
        
        if(Util.isEmptyString(consignee.getLatitude())) { 
        	consigneeAddress.setTextColor(Color.BLACK);
        	consigneeCsz.getEditText().setTextColor(Color.BLACK);
        }
        
        consigneeZone.setText(consignee.getString("zone_id"));
        consigneeContactName.setText(consignee.getString("contact_name"));
        consigneeContactPhone.setText(consignee.getString("phone"));
        scheduledDelEarly.setDate(consignee.getDate("sched_arrive_early"));
        scheduledDelLate.setDate(consignee.getDate("sched_arrive_late"));
        actualDelDate.setText(consignee.getDateTimeAsString("actual_arrival"));

        commodity.setText(OrderActivity.order.getString("commodity_id"));
        commodityDescr.setText(OrderActivity.order.getString("commodity"));

        blnum.setText(OrderActivity.order.getString(blnum.getTag().toString()));
        consigneeRefno.setText(OrderActivity.order.getString(consigneeRefno.getTag().toString()));

        // The operations user opens UserActivity on tap only when the profile allows the
        // EntryLMEUser screen; otherwise the text turns black.
        opsUser = OrderActivity.order.getOperationsUser();

        if (opsUser != null) {
        	operationsUserId.setText(opsUser.toString());
        	if(ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser")) {
        		operationsUserId.setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
        			Intent i = new Intent();
        			i.setClass(getActivity().getApplicationContext(), UserActivity.class);
        			i.putExtra("data", opsUser);  
        			startActivity(i);
        		}});
        	} else {
        		operationsUserId.getEditText().setTextColor(Color.BLACK);
        	}
        }

        enteredUser = OrderActivity.order.getEnteredByUser();

        if (enteredUser != null) {
        	// MODE 0 shows the bare user id, while other modes show the user's toString form; only
        	// MODE 2 makes it a link.
        	if(MODE == 0) {
        		enteredByUserId.setText(enteredUser.getId());
        	} else {
        		enteredByUserId.setText(enteredUser.toString());
        	}
        	if(ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") 
        			&& (MODE == 2)) {
        		enteredByUserId.setOnClickListener(new OnClickListener() {
        			@Override public void onClick(View v) {
        				Intent i = new Intent();
        				i.setClass(getActivity().getApplicationContext(), UserActivity.class);
        				i.putExtra("data", enteredUser);  
        				startActivity(i);
        			}});
        	} else {
        		enteredByUserId.setTextColor(Color.BLACK);
        	}
        }

        hazmatCode.setText(OrderActivity.order.getString(hazmatCode.getTag().toString()));
        equipmentType.setText(OrderActivity.order.getEquipmentTypeAndDescription());
        tractorType.setText(OrderActivity.order.getTractorTypeAndDescription());
        orderedDate.setText(OrderActivity.order.getDateTimeAsString(orderedDate.getTag().toString()));
        // Spinner positions map 1 to true and 2 to false, so position 0 is never chosen from
        // stored data; for example hazmat true selects 1. The listeners in setupAddUpdate use the
        // same mapping when writing back.
        isHazmat.setSelection((OrderActivity.order.getBoolean(isHazmat.getTag().toString()))?1:2);
        isOnHold.setSelection((OrderActivity.order.getBoolean(isOnHold.getTag().toString()))?1:2);
        holdReason.setText(OrderActivity.order.getString(holdReason.getTag().toString()));
        
        // The city widgets get the first and last stops as their rows; the guard skips this for an
        // order with no stops.
        if (OrderActivity.order != null && OrderActivity.order.getStops()!= null && OrderActivity.order.getStops().size() > 0) {
        	shipperCsz.setRow(OrderActivity.order.getStops().get(0)); 
        	consigneeCsz.setRow(OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1));
        }
        
        // Display mode forces every lookup, schedule and city widget to read-only, whatever
        // earlier steps set.
        if(MODE == 2) {
        	recurringOrderId.setDisplayMode();
        	revenueCode.setDisplayMode();
        	orderType.setDisplayMode();
        	operationsUserId.setDisplayMode();

        	equipmentType.setDisplayMode();
        	tractorType.setDisplayMode();
        	commodity.setDisplayMode();
        	hazmatCode.setDisplayMode();

        	shipperId.setDisplayMode();
        	consigneeId.setDisplayMode();

        	scheduledShipEarly.setDisplayMode();
        	scheduledShipLate.setDisplayMode();

        	scheduledDelEarly.setDisplayMode();
        	scheduledDelLate.setDisplayMode();

        	shipperCsz.setDisplayMode();
        	consigneeCsz.setDisplayMode();
        }
	}

	/**
	 * Fetches the full location, with comments and contacts, on a worker thread, then opens
	 * LocationActivity with the first parsed result on the UI thread. Any exception is only
	 * logged. A final dismiss of the progress dialog is posted whether or not the request
	 * succeeded.
	 */
	private void launchLocationActivity(final String locationId) {
		pd = ProgressDialog.show(activity, "", "Searching", true);
		Thread t = new Thread() { @Override public void run() {
			// Gives the worker thread its own Looper before the request runs on it.
			Looper.prepare();
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("includeComments", "true");
				params.put("includeContacts", "true");
				// The id is URL-encoded because it becomes a path segment; for example "AB 1" is
				// sent as "AB+1".
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/locations/" + URLEncoder.encode(locationId, "UTF-8"), params);
				if(!request.isBodyEmpty()) {
					LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
					final List<RowLocation> singleLocation = parser.parseDataSet(request.body());
					if (singleLocation != null && singleLocation.size() > 0)
					uiHandler.post(new Runnable() { @Override public void run() {
						Intent i = new Intent();
						i.setClass(getActivity().getApplicationContext(), LocationActivity.class);
						i.putExtra("data", singleLocation.get(0));
						pd.dismiss();
						startActivity(i);
					}});
				}

			} catch(Exception e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
			}
			// Posted on every path out of the try, so the dialog is also closed after failures and
			// empty bodies.
			uiHandler.post(new Runnable() { @Override public void run() {
				pd.dismiss();
			}});
		}};
		t.start();
	}
	
	/**
	 * Attaches the listeners that copy edits into OrderActivity.order and start lookups.
	 * setEditPermissions runs last so the profile's edit denies override any editability set
	 * earlier. Only MODE 0 lets a recurring order id be chosen; other modes show it read-only.
	 */
	public void setupAddUpdate() {
		if(MODE == 0) {
			// The appropriate activities are set in setupThumbs, which is called before this function.
			recurringOrderId.setThumbKind("RECURRING_ORDER_ID");
			recurringOrderId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			recurringOrderId.setTitle("Recurring Orders");
			// Replaces the plain picker button set in setupThumbs with one that warns first,
			// because applying a recurring order overwrites the order being edited.
			recurringOrderId.setButtonOnClickListener(new OnClickListener() { @Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity())
					.setMessage("Selecting a recurring ID will erase any changes made to this order.")
					.setCancelable(false)
					.setPositiveButton("Proceed", new DialogInterface.OnClickListener() { 
						@Override public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(recurringOrderId.getIntent(), RECURRING_ORDER_REQUEST);
						}})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { @Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}})
						.show();
				}});
		} else {
			recurringOrderId.setDisplayMode();
			recurringOrderId.setFocusableInTouchMode(false);
		}

		// On leaving the field with a non-empty id that differs, ignoring case, from the last one,
		// the user must confirm before updateRecurringOrderInfo loads it. For example, old "R100"
		// and typed "r100" count as the same id, so no prompt appears.
		recurringOrderId.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if(!Util.isEmptyString(((EditText)v).getText().toString())
							&& (oldRecurringOrderId == null || 
							!oldRecurringOrderId.equalsIgnoreCase(((EditText)v).getText().toString()))) {
						new AlertDialog.Builder(getActivity())
						.setMessage("Selecting a recurring ID will erase any changes made to this order.")
						.setCancelable(false)
						.setPositiveButton("Proceed", new DialogInterface.OnClickListener() { @Override
							public void onClick(DialogInterface dialog, int which) {
								((OrderActivity) getActivity()).updateRecurringOrderInfo(recurringOrderId.getText());
							}})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { @Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}})
								.show();
					}
					// Recorded even when the user cancels, so leaving the field again with the
					// same id does not prompt a second time.
					oldRecurringOrderId = recurringOrderId.getText();
				}
			}});

		// A lookup starts when the field loses focus, one of the old or new values is non-empty,
		// and they differ ignoring case. Old null with new "" does nothing. Old "ABC" with new ""
		// still runs a lookup with the empty text. The text is upper-cased before the task runs.
		commodity.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) { 
				if (!hasFocus && 
						(!Util.isEmptyString(oldCommodityId) || !Util.isEmptyString(commodity.getText())) 
						&& !commodity.getText().equalsIgnoreCase(oldCommodityId)) {
					commodity.setText(commodity.getText().toUpperCase());
					new SetCommodityDataTask().execute(commodity.getText());
				}
			} });

		// Position 1 marks the order hazardous and enables the hazmat code lookup; any other
		// position clears the flag and disables it.
		isHazmat.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (OrderActivity.order != null) {
					OrderActivity.order.setBoolean("hazmat", (position==1)?true:false);
				}

				// Enable/Disable hazmat code ThumbEdit
				if (position == 1) {
					hazmatCode.setEnabled(true);
				} else {
					hazmatCode.setEnabled(false);
				}
			} 
			@Override public void onNothingSelected(AdapterView<?> parent) { } });

		// On focus loss an emptied id clears the shipper fields, but only if there was a previous
		// id. A new id, different ignoring case, starts a lookup. The typed text becomes the last
		// known id in both cases.
		shipperId.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// If an empty string is saved, and we are no longer focused on the widget, 
					// reset the field. 
					if(Util.isEmptyString(((EditText)v).getText().toString()) && !Util.isEmptyString(oldShipperId)) {
						updateShipperFields(null);
					} else if (!Util.isEmptyString(((EditText)v).getText().toString()) &&
							(oldShipperId == null || !oldShipperId.equalsIgnoreCase(((EditText)v).getText().toString()))) {
						new UpdateShipperFieldsTask().execute(((EditText)v).getText().toString());
					}

					oldShipperId = ((EditText)v).getText().toString(); 

					// If we are no longer focused, and didn't enter a valid ID, enable the fields so 
					// the user can enter details manually
					if(Util.isEmptyString(((EditText)v).getText().toString())) {
						// An empty id leaves the shipper details open for manual entry.
						setShipperFieldsEditable(true);
					}
				}
			}
		});
		
		consigneeId.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// If an empty string is saved, and we are no longer focused on the widget, 
					// reset the field. 
					if(Util.isEmptyString(((EditText)v).getText().toString()) && !Util.isEmptyString(oldConsigneeId)) {
						updateConsigneeFields(null);
					} else if (!Util.isEmptyString(((EditText)v).getText().toString()) &&
							(oldConsigneeId == null || !oldConsigneeId.equalsIgnoreCase(((EditText)v).getText().toString()))) {
						new UpdateConsigneeFieldsTask().execute(((EditText)v).getText().toString());
					}
					
					oldConsigneeId = ((EditText)v).getText().toString(); 

					// If we are no longer focused, and didn't enter a valid ID, enable the fields so 
					// the user can enter details manually
					if(Util.isEmptyString(((EditText)v).getText().toString())) {
						setConsigneeFieldsEditable(true);
					}
				}
			}});

		scheduledShipEarly.setOnFocusChangeListener(new OnSchedShipEarlyFocusChangedListener());
		scheduledShipLate.setOnFocusChangeListener(new OnSchedShipLateFocusChangedListener());
		scheduledDelEarly.setOnFocusChangeListener(new OnSchedDelEarlyFocusChangedListener());
		scheduledDelLate.setOnFocusChangeListener(new OnSchedDelLateFocusChangedListener());

		// Runs on focus gain as well as loss, but writes only when the text differs from the last
		// committed value. Index 0 of the stop list is taken as the shipper and the last index as
		// the consignee, matching the city rows set in setupDisplay.
		shipperName.setOnFocusChangeListener(new OnFocusChangeListener() { @Override 
			public void onFocusChange(View v, boolean hasFocus) { 
				if(Util.hasChanged(oldShipperName, ((EditText)v).getText().toString())) { 
					oldShipperName = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(0).setString("location_name", ((EditText)v).getText().toString());
					// The order is put back into the intent before sFrag.setupDisplay so that
					// fragment rebuilds from the edited order.
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		shipperAddress.setOnFocusChangeListener(new OnFocusChangeListener() { @Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(Util.hasChanged(oldShipperAddress, ((EditText)v).getText().toString())) { 
					oldShipperAddress = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(0).setString("address", ((EditText)v).getText().toString());					
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		shipperContactName.setOnFocusChangeListener(new OnFocusChangeListener() { 
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if(Util.hasChanged(oldShipperContactName, ((EditText)v).getText().toString())) { 
					oldShipperContactName = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(0).setString("contact_name", ((EditText)v).getText().toString());
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		shipperContactPhone.setOnFocusChangeListener(new OnFocusChangeListener() {@Override 
			public void onFocusChange(View v, boolean hasFocus) { 
				if(Util.hasChanged(oldShipperContactPhone, ((EditText)v).getText().toString())) { 
					oldShipperContactPhone = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(0).setString("phone", ((EditText)v).getText().toString());
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		// Consignee edits go to the last stop, so with three stops they land at index 2.
		consigneeName.setOnFocusChangeListener(new OnFocusChangeListener() { @Override 
			public void onFocusChange(View v, boolean hasFocus) { 
				if(Util.hasChanged(oldConsName, ((EditText)v).getText().toString())) { 
					oldConsName = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1).setString("location_name", ((EditText)v).getText().toString());
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		consigneeAddress.setOnFocusChangeListener(new OnFocusChangeListener() { @Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(Util.hasChanged(oldConsAddress, ((EditText)v).getText().toString())) { 
					oldConsAddress = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1).setString("address", ((EditText)v).getText().toString());
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		consigneeContactName.setOnFocusChangeListener(new OnFocusChangeListener() { @Override 
			public void onFocusChange(View v, boolean hasFocus) { 
				if(Util.hasChanged(oldConsContactName, ((EditText)v).getText().toString())) { 
					oldConsContactName = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1).setString("contact_name", ((EditText)v).getText().toString());
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		consigneeContactPhone.setOnFocusChangeListener(new OnFocusChangeListener() { @Override 
			public void onFocusChange(View v, boolean hasFocus) { 
				if(Util.hasChanged(oldConsContactPhone, ((EditText)v).getText().toString())) { 
					oldConsContactPhone = ((EditText)v).getText().toString();
					OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1).setString("phone", ((EditText)v).getText().toString());
					getActivity().getIntent().putExtra("data", OrderActivity.order);
					((OrderActivity)getActivity()).sFrag.setupDisplay();
				}
			}});

		// Each field gets its own listener instance, so each remembers its own value from focus
		// gain.
		revenueCode.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		orderType.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		operationsUserId.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		holdReason.setOnFocusChangeListener(new EditTextFocusChangeListener());
		equipmentType.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		tractorType.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		hazmatCode.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		blnum.setOnFocusChangeListener(new EditTextFocusChangeListener());
		consigneeRefno.setOnFocusChangeListener(new EditTextFocusChangeListener());

		// Uses the same 1 = true mapping as the hazmat spinner, but stores under the spinner's tag
		// instead of a fixed key.
		isOnHold.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (OrderActivity.order != null) {
					OrderActivity.order.setBoolean(isOnHold.getTag().toString(), (position==1)?true:false);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }});


		// Must stay last: the display modes and focus locks it applies would otherwise be undone
		// by the listener setup above.
		setEditPermissions();

	}	

	/**
	 * Configures every lookup widget the same way: the thumb kind it lists, capital-letter input,
	 * a dialog title, and a button that starts the widget's picker intent with its own request
	 * code. The city widgets only get the button.
	 */
	private void setupThumbs() {
		recurringOrderId.setThumbKind("RECURRING_ORDER_ID");
		recurringOrderId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		recurringOrderId.setTitle("Recurring Orders");
		recurringOrderId.setButtonOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				startActivityForResult(recurringOrderId.getIntent(), RECURRING_ORDER_REQUEST);
			}});

		hazmatCode.setThumbKind("HAZMAT_CODE");
		hazmatCode.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		hazmatCode.setTitle("Hazmat Codes");
		hazmatCode.setButtonOnClickListener(new OnClickListener() { @Override 
			public void onClick(View v) {
				startActivityForResult(hazmatCode.getIntent(), HAZMAT_CODE_REQUEST);
			}});

		shipperId.setThumbKind("LOCATION");
		shipperId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		shipperId.setTitle("Locations");
		shipperId.setButtonOnClickListener(new OnClickListener() { @Override 
			public void onClick(View v) {
				startActivityForResult(shipperId.getIntent(), SHIPPER_REQUEST);
			}});

		revenueCode.setThumbKind("REVENUECODE");
		revenueCode.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		revenueCode.setTitle("Revenue Codes");
		revenueCode.setButtonOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				startActivityForResult(revenueCode.getIntent(), REVENUE_CODE_REQUEST);
			}});

		orderType.setThumbKind("ORDER_TYPE");
		orderType.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		orderType.setTitle("Order Types");
		orderType.setButtonOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				startActivityForResult(orderType.getIntent(), ORDER_TYPE_REQUEST);
			}});

		operationsUserId.setThumbKind("USER");
		operationsUserId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		operationsUserId.setTitle("Users");
		operationsUserId.setButtonOnClickListener(new OnClickListener() { @Override 
			public void onClick(View v) {
				startActivityForResult(operationsUserId.getIntent(), OPERATIONS_USER_REQUEST);
			}});

		equipmentType.setThumbKind("TRAILER_EQUIPTYPE");
		equipmentType.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		equipmentType.setTitle("Trailer Types");
		equipmentType.setButtonOnClickListener(new OnClickListener() { @Override 
			public void onClick(View v) {
				startActivityForResult(equipmentType.getIntent(), TRAILER_TYPE_REQUEST);
			}});

		tractorType.setThumbKind("TRACTOR_EQUIPTYPE");
		tractorType.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		tractorType.setTitle("Tractor Types");
		tractorType.setButtonOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				startActivityForResult(tractorType.getIntent(), TRACTOR_TYPE_REQUEST);
			}});

		commodity.setThumbKind("COMMODITY");
		commodity.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		commodity.setTitle("Commodity Codes");
		commodity.setButtonOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				// The commodity picker is redirected to ThumbListFullRowActivity on every click.
				// That activity returns a whole Row, which onActivityResult casts from the
				// "result" extra rather than reading a string.
				commodity.getIntent().setClass(getActivity().getApplicationContext(), ThumbListFullRowActivity.class);
				startActivityForResult(commodity.getIntent(), COMMODITY_REQUEST);
			}});

		consigneeId.setThumbKind("LOCATION");
		consigneeId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		consigneeId.setTitle("Locations");
		consigneeId.setButtonOnClickListener(new OnClickListener() { 
			@Override public void onClick(View v) {
				startActivityForResult(consigneeId.getIntent(), CONSIGNEE_REQUEST);
			}});

		shipperCsz.setButtonOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(shipperCsz.getIntent(), SHIPPER_CITY_REQUEST);
			}
		});

		consigneeCsz.setButtonOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(consigneeCsz.getIntent(), CONS_CITY_REQUEST);
			}
		});
	}

	/**
	 * Applies the profile's edit denies when metadata is loaded. Each denied row's "item" names a
	 * column. Stop columns lock the matching shipper and consignee field together; order columns
	 * are matched against view tags. Items with no matching field are ignored. Null META skips
	 * everything, leaving the fields as they were.
	 */
	private void setEditPermissions() {
		// Apply edit authorizations based on User's profile
		if (ContextWrapper.META != null) {
			for (TableRow row: ContextWrapper.META.getTableEditDenies("stop")) {
				if (row.getString("item").equals("location_id")) {
					shipperId.setDisplayMode();
					consigneeId.setDisplayMode();
				} else if (row.getString("item").equals("location_name")) {
					shipperName.setFocusableInTouchMode(false);
					consigneeName.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals("address")) {
					shipperAddress.setFocusableInTouchMode(false);
					consigneeAddress.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals("city_name")) {
					shipperCsz.setFocusableInTouchMode(false);
					consigneeCsz.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals("zone_id")) {
					shipperZone.setFocusableInTouchMode(false);
					consigneeZone.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals("contact_name")) {
					shipperContactName.setFocusableInTouchMode(false);
					consigneeContactName.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals("phone")) {
					shipperContactPhone.setFocusableInTouchMode(false);
					consigneeContactPhone.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals("sched_arrive_early")) {
					scheduledShipEarly.setDisplayMode();
					scheduledDelEarly.setDisplayMode();
				} else if (row.getString("item").equals("sched_arrive_late")) {
					scheduledShipLate.setDisplayMode();
					scheduledDelLate.setDisplayMode();
				}
			}

			for (TableRow row: ContextWrapper.META.getTableEditDenies("orders")) {
				if (row.getString("item").equals(recurringOrderId.getTag().toString())) {
					recurringOrderId.setDisplayMode();
				} else if (row.getString("item").equals(status.getTag().toString())) {
					status.setEnabled(false);
				} else if (row.getString("item").equals(revenueCode.getTag().toString())) {
					revenueCode.setDisplayMode();
				} else if (row.getString("item").equals(orderType.getTag().toString())) {
					orderType.setDisplayMode();
				} else if (row.getString("item").equals(isOnHold.getTag().toString())) {
					isOnHold.setEnabled(false);
				} else if (row.getString("item").equals(holdReason.getTag().toString())) {
					holdReason.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(operationsUserId.getTag().toString())) {
					operationsUserId.setDisplayMode();
				} else if (row.getString("item").equals(equipmentType.getTag().toString())) {
					equipmentType.setDisplayMode();
				} else if (row.getString("item").equals(tractorType.getTag().toString())) {
					tractorType.setDisplayMode();
				} else if (row.getString("item").equals(commodity.getTag().toString())) {
					commodity.setDisplayMode();
				} else if (row.getString("item").equals(commodityDescr.getTag().toString())) {
					commodityDescr.setEnabled(false);
				} else if (row.getString("item").equals(isHazmat.getTag().toString())) {
					isHazmat.setEnabled(false);
				} else if (row.getString("item").equals(hazmatCode.getTag().toString())) {
					hazmatCode.setDisplayMode();
				} else if (row.getString("item").equals(blnum.getTag().toString())) {
					blnum.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(consigneeRefno.getTag().toString())) {
					consigneeRefno.setFocusableInTouchMode(false);
				}
			}
		}
	}

	/**
	 * Ignores cancelled pickers. In MODE 3 a result only fills the field as a search value. In the
	 * other modes it is also stored in OrderActivity.order, or it starts the same refresh that
	 * typing the value would.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Outside search mode the host activity applies the recurring order itself instead of
			// the field text being set.
			case RECURRING_ORDER_REQUEST:
				if (MODE == 3) {
					recurringOrderId.setText(data.getStringExtra("result"));
				} else {
					((OrderActivity)getActivity()).updateRecurringOrderInfo(data.getStringExtra("result"));
				}
				break;
			case REVENUE_CODE_REQUEST:
				if (MODE != 3) {
					OrderActivity.order.setString(revenueCode.getTag().toString(), data.getStringExtra("result"));
				}
				revenueCode.setText(data.getStringExtra("result"));
				break;
			case ORDER_TYPE_REQUEST:
				if (MODE != 3) {
					OrderActivity.order.setString(orderType.getTag().toString(), data.getStringExtra("result"));
				}
				orderType.setText(data.getStringExtra("result"));
				break;
			case OPERATIONS_USER_REQUEST:
				if (MODE != 3) {
					OrderActivity.order.setString(operationsUserId.getTag().toString(), data.getStringExtra("result"));
				}
				operationsUserId.setText(data.getStringExtra("result"));
				break;
			case TRAILER_TYPE_REQUEST:
				if (MODE != 3) {
					OrderActivity.order.setString(equipmentType.getTag().toString(), data.getStringExtra("result"));
				}
				equipmentType.setText(data.getStringExtra("result"));
				break;
			case TRACTOR_TYPE_REQUEST:
				if (MODE != 3) {
					OrderActivity.order.setString(tractorType.getTag().toString(), data.getStringExtra("result"));
				}
				tractorType.setText(data.getStringExtra("result"));
				break;
			// The commodity result is a full Row; setCommodityData also sets hazmat state from it,
			// while search mode only takes its id.
			case COMMODITY_REQUEST:
				if (MODE != 3) {
					setCommodityData((Row) data.getSerializableExtra("result"));
				} else {
					final Row row = (Row) data.getSerializableExtra("result");
					commodity.setText(row.getRowData().get("id"));
				}
				break;
			case HAZMAT_CODE_REQUEST:
				if (MODE != 3) {
					OrderActivity.order.setString(hazmatCode.getTag().toString(), data.getStringExtra("result"));
				}
				hazmatCode.setText(data.getStringExtra("result"));
				break;
			case SHIPPER_REQUEST:
				if (MODE == 3) {
					shipperId.setText(data.getStringExtra("result"));
				} else {
					(new UpdateShipperFieldsTask()).execute(data.getStringExtra("result"));
				}
				break;
			case CONSIGNEE_REQUEST:
				if (MODE == 3) {
					consigneeId.setText(data.getStringExtra("result"));
				} else {
					(new UpdateConsigneeFieldsTask()).execute(data.getStringExtra("result"));
				}
				break;
			// City pickers return a RowCity under "CITY"; outside search mode, which has no stops
			// page, sFrag is refreshed so it sees the new city.
			case SHIPPER_CITY_REQUEST:
				shipperCsz.setCity((RowCity)data.getSerializableExtra("CITY"));
				if (MODE != 3) ((OrderActivity)getActivity()).sFrag.setupDisplay();
				break;
			case CONS_CITY_REQUEST:
				consigneeCsz.setCity((RowCity)data.getSerializableExtra("CITY"));
				if (MODE != 3) ((OrderActivity)getActivity()).sFrag.setupDisplay();
				break;
			}
		}
	}

	/**
	 * oldCommodityId is set before the field text, so the commodity focus listener sees no change
	 * afterwards and does not fetch again. A row with hazmat "Y" selects spinner position 1, sets
	 * the flag and copies hazmat_number. Anything else selects 2, clears the flag and empties the
	 * code. hazmat_number is then copied from the field in both cases.
	 */
	private void setCommodityData(final Row row) {
		oldCommodityId = row.getRowData().get("id");
		commodity.setText(oldCommodityId);
		OrderActivity.order.setString(commodity.getTag().toString(), commodity.getText());

		if ("Y".equals(row.getRowData().get("hazmat"))) {
			isHazmat.setSelection(1);
			OrderActivity.order.setBoolean("hazmat", true);

			hazmatCode.setText(row.getRowData().get("hazmat_number"));
		} else {
			isHazmat.setSelection(2);
			OrderActivity.order.setBoolean("hazmat", false);
			hazmatCode.setText("");
		}
		OrderActivity.order.setString("hazmat_number", hazmatCode.getText());
	}

	/**
	 * Blocking network call, so it is only used from the background step of the lookup tasks. It
	 * returns the first parsed location only for an HTTP 200 response with a body. Any other
	 * status, an empty body or an empty parse result gives null.
	 */
	private RowLocation getLocationDetails(final String locationId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("includeContacts", "true");
		// The location id becomes part of the request path
		String encodedId = locationId;
		// Every Java platform must support UTF-8, so the catch only keeps the raw id as a
		// fallback.
		if (locationId != null) {
			try {
				encodedId = URLEncoder.encode(locationId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				encodedId = locationId;
			}
		}
		try {
		HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/locations/" + encodedId, params);
		if(!request.isBodyEmpty() && request.code() == HttpURLConnection.HTTP_OK) {
			LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
			List<RowLocation> locs = parser.parseDataSet(request.body());
			if(locs.size() > 0) 
				return locs.get(0);
		}
		} catch (HttpRequest.HttpRequestException e) {
			Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get location details", e);
		}
		return null;
	}

	/**
	 * Copies a fetched location into both the shipper widgets and the first stop, or clears both
	 * when loc is null. The first stop must exist. Contacts come from the location's first contact
	 * only; with no contacts, the contact widgets and stop fields are left as they were. Because
	 * the task clears them beforehand, they end up empty.
	 */
	private void updateShipperFields(final RowLocation loc) {
		if(loc != null) {
			// Recording the id here keeps the id field's focus listener from starting the same
			// lookup again.
			oldShipperId = loc.getId();
			shipperId.setText(loc.getId());
			shipperName.setText(loc.getString("name"));
			shipperAddress.setText(loc.getAddr1());
			shipperZone.setText(loc.getString("__dispatchZone"));

			// The stop stores its city split into fields, but the city widget needs a RowCity, so
			// one is built from the location's id, name, state and zip.
			RowCity city = new RowCity();
			city.put("id", loc.getString("city_id"));
			city.put("name", loc.getCity());
			city.put("state_id", loc.getState());
			city.put("zip_code", loc.getZip());

			shipperCsz.setCity(city);

			RowStop shipperStop = OrderActivity.order.getStops().get(0);

			if(loc.getContacts() != null && loc.getContacts().size() > 0) {
				shipperContactName.setText(loc.getContacts().get(0).getString("name"));
				shipperContactPhone.setText(loc.getContacts().get(0).getString("phone"));
				shipperStop.setString("contact_name", loc.getContacts().get(0).getString("name"));
				shipperStop.setString("phone", loc.getContacts().get(0).getString("phone"));
			} 
			shipperStop.setString("location_id", loc.getId());
			shipperStop.setString("location_name", loc.getString("name"));
			shipperStop.setString("address", loc.getAddr1());
			shipperStop.setString("city_id", loc.getString("city_id"));
			shipperStop.setString("city_name", loc.getCity());
			shipperStop.setString("state", loc.getState());
			shipperStop.setString("zip_code", loc.getZip());
			shipperStop.setString("zone_id", loc.getString("__dispatchZone"));
		} else {
			shipperName.setText("");
			shipperAddress.setText("");
			shipperCsz.setCity(null);
			shipperZone.setText("");
			shipperContactName.setText("");
			shipperContactPhone.setText("");
			shipperZone.setText("");

			RowStop shipperStop = OrderActivity.order.getStops().get(0);
			shipperStop.clearLocationDetails();
		}
		// As with the field listeners, the order goes back into the intent before sFrag rebuilds
		// from it.
		OrderGeneralFragment.
    	this.
    	getActivity().
    	getIntent().
    	putExtra("data", OrderActivity.order);
		((OrderActivity)OrderGeneralFragment.this.getActivity()).sFrag.setupDisplay();
	}

	/**
	 * Mirror of updateShipperFields for the consignee, working on the last stop in the order's
	 * list.
	 */
	private void updateConsigneeFields(final RowLocation loc) {
		if(loc != null) {
			oldConsigneeId = loc.getId();
			consigneeId.setText(loc.getId());
			consigneeName.setText(loc.getString("name"));
			consigneeAddress.setText(loc.getAddr1());
			consigneeZone.setText(loc.getString("__dispatchZone"));

			RowCity city = new RowCity();
			city.put("id", loc.getString("city_id"));
			city.put("name", loc.getCity());
			city.put("state_id", loc.getState());
			city.put("zip_code", loc.getZip());

			consigneeCsz.setCity(city);

			RowStop consStop = OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1);

			if(loc.getContacts() != null && loc.getContacts().size() > 0) {
				consigneeContactName.setText(loc.getContacts().get(0).getString("name"));
				consigneeContactPhone.setText(loc.getContacts().get(0).getString("phone"));
				consStop.setString("contact_name", loc.getContacts().get(0).getString("name"));
				consStop.setString("phone", loc.getContacts().get(0).getString("phone"));
			}

			consStop.setString("location_id", loc.getId());
			consStop.setString("location_name", loc.getString("name"));
			consStop.setString("address", loc.getAddr1());
			consStop.setString("city_id", loc.getString("city_id"));
			consStop.setString("city_name", loc.getCity());
			consStop.setString("state", loc.getState());
			consStop.setString("zip_code", loc.getZip());
			consStop.setString("zone_id", loc.getString("__dispatchZone"));
		} else {
			consigneeName.setText("");
			consigneeAddress.setText("");
			consigneeCsz.setCity(null);
			consigneeZone.setText("");
			consigneeContactName.setText("");
			consigneeContactPhone.setText("");
			consigneeZone.setText("");

			RowStop consStop = OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1);
			consStop.clearLocationDetails();
		}
		OrderGeneralFragment.
    	this.
    	getActivity().
    	getIntent().
    	putExtra("data", OrderActivity.order);
		((OrderActivity)OrderGeneralFragment.this.getActivity()).sFrag.setupDisplay();
	}

	/**
	 * Controls whether the shipper details can be typed into. The city widget also switches
	 * between update and display mode, since touch focus alone does not govern its picker.
	 */
	private void setShipperFieldsEditable(final boolean editable) {
		shipperName.setFocusableInTouchMode(editable);
		shipperAddress.setFocusableInTouchMode(editable);
		shipperCsz.setFocusableInTouchMode(editable);
		shipperContactName.setFocusableInTouchMode(editable);
		shipperContactPhone.setFocusableInTouchMode(editable);

		if(editable) {
			shipperCsz.setUpdateMode();
		} else {
			shipperCsz.setDisplayMode();
		}
	}

	private void setConsigneeFieldsEditable(final boolean editable) {
		consigneeName.setFocusableInTouchMode(editable);
		consigneeAddress.setFocusableInTouchMode(editable);
		consigneeCsz.setFocusableInTouchMode(editable);
		consigneeContactName.setFocusableInTouchMode(editable); 
		consigneeContactPhone.setFocusableInTouchMode(editable);

		if(editable) {
			consigneeCsz.setUpdateMode();
		} else {
			consigneeCsz.setDisplayMode();
		}

	}

	/**
	 * Each resume reapplies the lookup, schedule and city widget modes that MODE requires, then
	 * the text colours. MODE 0 and 1 are left untouched here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(MODE == 2) {
			orderedDate.setFocusableInTouchMode(false);
			recurringOrderId.setDisplayMode();
			revenueCode.setDisplayMode();
			orderType.setDisplayMode();
			operationsUserId.setDisplayMode();

			equipmentType.setDisplayMode();
			tractorType.setDisplayMode();
			commodity.setDisplayMode();
			hazmatCode.setDisplayMode();

			shipperId.setDisplayMode();
			consigneeId.setDisplayMode();

			scheduledShipEarly.setDisplayMode();
			scheduledShipLate.setDisplayMode();
			scheduledDelEarly.setDisplayMode();
			scheduledDelLate.setDisplayMode();

			shipperCsz.setDisplayMode();
			consigneeCsz.setDisplayMode();
		} else if(MODE == 3) {
			recurringOrderId.setSearchMode();
			revenueCode.setSearchMode();
			orderType.setSearchMode();
			operationsUserId.setSearchMode();
			equipmentType.setSearchMode();
			tractorType.setSearchMode();
			commodity.setSearchMode();
			hazmatCode.setSearchMode(); 

			shipperId.setSearchMode();
			consigneeId.setSearchMode();

			scheduledShipEarly.setSearchMode();
			scheduledShipLate.setSearchMode();
			scheduledDelEarly.setSearchMode();
			scheduledDelLate.setSearchMode();

			shipperCsz.setSearchMode();
			consigneeCsz.setSearchMode();

			orderedDate.setFocusableInTouchMode(true);
		}
		setTextColors();
	}

	/**
	 * Ensures that the information entered in this fragment is valid
	 * @return True if there were any errors
	 */
	public boolean dataHasErrors() {
		// Checks stop in order, and only the first failure is shown. verifyStopSequence runs
		// first. The add-mode checks are attached through the else, so they run only when the
		// sequence passed. For example, three stops whose last type is "DL" fail on "The final
		// stop must be a delivery."
		boolean hasErrors = false;

		// Run checks that are applicable for any Add/Update.
		
		HashMap<String, Object> stopResults = OrderActivity.order.verifyStopSequence();
		// verifyStopSequence signals failure by the presence of the "hasErrors" key and supplies
		// the text under "message".
		if(stopResults.containsKey("hasErrors")) {
			Toast.makeText(getActivity(), (String)stopResults.get("message"), Toast.LENGTH_SHORT).show();
			hasErrors = true;
		} else 

		// If we are in add mode, perform this additional check
		if(MODE == 0) {
			// Add mode needs at least two stops, a "PU" first and an "SO" last, each with a
			// non-empty city/state/zip.
			List<RowStop> stops = OrderActivity.order.getStops();
			if(stops.size() < 2) {
				hasErrors = true;
				Toast.makeText(getActivity(), "You must have at least 2 stops to save this order.", Toast.LENGTH_SHORT).show();
			} else if(!stops.get(0).getString("stop_type").equals("PU")) {
				hasErrors = true;
				Toast.makeText(getActivity(), "The first stop must be a pick up.", Toast.LENGTH_SHORT).show();
			} else if(!stops.get(stops.size() - 1).getString("stop_type").equals("SO")) {
				hasErrors = true;
				Toast.makeText(getActivity(), "The final stop must be a delivery.", Toast.LENGTH_SHORT).show();
			} else if(Util.isEmptyString(stops.get(0).getCityStateZip())) {
				hasErrors = true;
				Toast.makeText(getActivity(), "Origin location must be specified.", Toast.LENGTH_SHORT).show();
			} else if(Util.isEmptyString(stops.get(stops.size() - 1).getCityStateZip())) {
				hasErrors = true;
				Toast.makeText(getActivity(), "Destination location must be specified.", Toast.LENGTH_SHORT).show();
			}

		}
		
		return hasErrors;
	}

	/**
	 * Remembers the text when the field gains focus and, on focus loss, writes it into the order
	 * under the view's tag only if it changed. A field that never gains focus through this
	 * listener never writes.
	 */
	class EditTextFocusChangeListener implements OnFocusChangeListener {
		String oldValue = "";

		@Override public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				oldValue = ((EditText)v).getText().toString();
			} else {
				if(Util.hasChanged(oldValue, ((EditText)v).getText().toString())) {
					OrderActivity.order.setString(v.getTag().toString(), ((EditText)v).getText().toString());
				}
			}
		}
	}

	/**
	 * The typed text is converted on every focus change, so the date is parsed before the
	 * comparison. On focus loss a changed date becomes the new baseline and is stored in the first
	 * stop as an XML-formatted string. Then sFrag is refreshed from the order.
	 */
	class OnSchedShipEarlyFocusChangedListener implements OnFocusChangeListener {
		@Override public void onFocusChange(View v, boolean hasFocus) {
			scheduledShipEarly.convertEnteredText(scheduledShipEarly.getText());
			if (!hasFocus) {
				if(Util.hasChanged(oldSchedShipEarly, scheduledShipEarly.getDate())) {
					oldSchedShipEarly = scheduledShipEarly.getDate();
					OrderActivity.order.getStops().get(0).setString("sched_arrive_early", 
							DataFormatter.dateXmlConvert(oldSchedShipEarly));
					OrderGeneralFragment.
					this.
					getActivity().
					getIntent().
					putExtra("data", OrderActivity.order);
					((OrderActivity)OrderGeneralFragment.
							this.getActivity()).
							sFrag.
							setupDisplay();
				} 
			}
		}
	}

	/**
	 * Same steps as the early-ship listener, storing sched_arrive_late on the first stop.
	 */
	class OnSchedShipLateFocusChangedListener implements OnFocusChangeListener {
		@Override public void onFocusChange(View v, boolean hasFocus) { 
			scheduledShipLate.convertEnteredText(scheduledShipLate.getText());
			if (!hasFocus) { 
				if(Util.hasChanged(oldSchedShipLate, scheduledShipLate.getDate())) {
					oldSchedShipLate = scheduledShipLate.getDate();
					OrderActivity.order.getStops().get(0).setString("sched_arrive_late", 
							DataFormatter.dateXmlConvert(oldSchedShipLate));					
					OrderGeneralFragment.
					this.
					getActivity().
					getIntent().
					putExtra("data", OrderActivity.order);
					((OrderActivity)OrderGeneralFragment.this.getActivity()).sFrag.setupDisplay();
				}
			}
		}
	}

	/**
	 * Same steps, but writes sched_arrive_early of the last stop.
	 */
	class OnSchedDelEarlyFocusChangedListener implements OnFocusChangeListener {
		@Override public void onFocusChange(View v, boolean hasFocus) {
			scheduledDelEarly.convertEnteredText(scheduledDelEarly.getText());
			if (!hasFocus) {
				if(Util.hasChanged(oldSchedDelEarly, scheduledDelEarly.getDate())) {
					oldSchedDelEarly = scheduledDelEarly.getDate();
					OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1)
					.setString("sched_arrive_early", DataFormatter.dateXmlConvert(oldSchedDelEarly));					
					OrderGeneralFragment.
					this.
					getActivity().
					getIntent().
					putExtra("data", OrderActivity.order);
					((OrderActivity)OrderGeneralFragment.this.getActivity()).sFrag.setupDisplay();
				}
			}
		}
	}

	/**
	 * Same steps, but writes sched_arrive_late of the last stop.
	 */
	class OnSchedDelLateFocusChangedListener implements OnFocusChangeListener {
		@Override public void onFocusChange(View v, boolean hasFocus) {
			scheduledDelLate.convertEnteredText(scheduledDelLate.getText());
			if (!hasFocus) { 
				if(Util.hasChanged(oldSchedDelLate, scheduledDelLate.getDate())) {
					oldSchedDelLate = scheduledDelLate.getDate();
					OrderActivity.order.getStops().get(OrderActivity.order.getStops().size() - 1)
					.setString("sched_arrive_late", DataFormatter.dateXmlConvert(oldSchedDelLate));					
					OrderGeneralFragment.
					this.
					getActivity().
					getIntent().
					putExtra("data", OrderActivity.order);
					((OrderActivity)OrderGeneralFragment.this.getActivity()).sFrag.setupDisplay();
				}
			}
		}
	}

	/**
	 * Downloads the whole COMMODITY list and scans the first thumb's rows for an id matching the
	 * entered one, ignoring case. Any response code below 400 with a body is parsed. If nothing
	 * matches, the field keeps the typed text and no order data changes.
	 */
	class SetCommodityDataTask extends AsyncTask<String, Void, Row> {

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(getActivity(), "", "Getting commodity details...");
		}

		@Override
		protected Row doInBackground(String... params) {
			// Set before the request, so the focus listener treats this id as handled even when no
			// match is found.
			oldCommodityId = params[0].toUpperCase();
			try {
			HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/thumbs/COMMODITY", null);
			if(!request.isBodyEmpty() && request.code() < 400) {
				List<Thumb> thumbs = new ThumbParser().parseDataSet(request.body());
				if (thumbs.size() > 0) { 
					Thumb thumb = thumbs.get(0);
					List<Row> rows = thumb.getRows();
					for (Row row: rows) {
						if (row.getRowData().get("id").equalsIgnoreCase(oldCommodityId)) 
							return row;
					}
				}
			}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get commodity details", e);
			}
			return null;
		}

		@Override 
		protected void onPostExecute(Row response) { 
			pd.dismiss(); 
			if(response != null) { 
				setCommodityData(response);
			} }
	}

	/**
	 * Clears the consignee fields before fetching, so a failed lookup leaves them empty rather
	 * than showing the previous location. The id typed by the user is recorded as the last known
	 * one first; updateConsigneeFields does not change the id field.
	 */
	class UpdateConsigneeFieldsTask extends AsyncTask<String, Void, RowLocation> {
		@Override
		protected void onPreExecute() {
			oldConsigneeId = consigneeId.getText();
			updateConsigneeFields(null);
			pd = ProgressDialog.show(getActivity(), "", "Getting location details...");
		}

		@Override
		protected RowLocation doInBackground(String... params) {
			return getLocationDetails(params[0]);
		}

		@Override
		protected void onPostExecute(RowLocation loc) {
			pd.dismiss();
			updateConsigneeFields(loc);
		}
	}

	/**
	 * Shipper counterpart of the consignee task; a null result in onPostExecute clears the first
	 * stop's location details again.
	 */
	class UpdateShipperFieldsTask extends AsyncTask<String, Void, RowLocation> {
		@Override
		protected void onPreExecute() {
			oldShipperId = shipperId.getText();
			updateShipperFields(null);
			pd = ProgressDialog.show(getActivity(), "", "Getting location details...");
		}

		@Override
		protected RowLocation doInBackground(String... params) {
			return getLocationDetails(params[0]);
		}

		@Override
		protected void onPostExecute(RowLocation loc) {
			pd.dismiss();
			updateShipperFields(loc);
		}
	}
}
