/*
 * Shows the override, pay, revenue and carrier fields of one movement. It is either a read-only
 * display filled from the RowMovement in the host intent's "data" extra, or an editable search
 * form when the intent has a "searchMode" extra. onCreateView injects the views, reads the intent
 * and passes the mode to every CurrencyEdit. It then calls setOverrideTabDetails before
 * setupSearch or setupDisplay, so the mode-specific setup can override the row visibility chosen
 * for brokerage. In brokerage display mode the payee and locked-user values become links that
 * fetch a record on a worker thread and open its detail screen, using MovementActivity's shared
 * handler and progress bar.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.drs.CarrierActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.PayeeParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.CurrencyEdit;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class MovementOverrideFragment extends Fragment
{	
	/**
	 * Assigned by the constructor, so it holds the most recently constructed fragment until
	 * clearInstance sets it back to null.
	 */
	private static MovementOverrideFragment instance = null;
	View rootView;
	MovementActivity activity;
	Intent i;
	Resources res;
	ProgressDialog pd;
	
	@InjectView(R.id.tableLayoutOverride) TableLayout layout;
	
	@InjectView(R.id.lblPayee) TextView overridePayeeIdLabel;
	@InjectView(R.id.lblPayAmount) TextView payAmountLabel;
	@InjectView(R.id.overridePayeeId) EditText overridePayeeId;
	@InjectView(R.id.overrideType) Spinner overrideType;
	@InjectView(R.id.overrideUnits) EditText overrideUnits;
	@InjectView(R.id.overridePayAmt) CurrencyEdit overridePayAmount;
	@InjectView(R.id.overridePayRate) EditText overridePayRate;
	@InjectView(R.id.overrideOtherPayAmt) CurrencyEdit overrideOtherPayAmount;
	@InjectView(R.id.overrideTotalPayAmt) CurrencyEdit overrideTotalPayAmount;
	@InjectView(R.id.maxPay) CurrencyEdit maxPay;
	@InjectView(R.id.overrideMaxPay) CurrencyEdit overrideMaxPay;
	@InjectView(R.id.targetPay) CurrencyEdit targetPay;
	@InjectView(R.id.overrideTargetPay) CurrencyEdit overrideTargetPay;
	@InjectView(R.id.xfer2settleDate) EditText xfer2SettleDate;
	@InjectView(R.id.freightCharges) CurrencyEdit freightCharges;
	@InjectView(R.id.otherCharges) CurrencyEdit otherCharges;
	@InjectView(R.id.totalCharges) CurrencyEdit totalCharges;
	@InjectView(R.id.profit) CurrencyEdit profit;
	@InjectView(R.id.profitPercentage) EditText profitPercentage;
	@InjectView(R.id.profitLabel) TextView profitLabel;
	@InjectView(R.id.profitPercentageLabel) TextView profitPercentageLabel;
	
	@InjectView(R.id.carrierTractor) EditText carrierTractor;
	@InjectView(R.id.carrierDriver) EditText carrierDriver;
	@InjectView(R.id.carrierTrailer) EditText carrierTrailer;
	@InjectView(R.id.driverCellNumber) EditText carrierDriverCellNumber;
	@InjectView(R.id.lockedUserId) EditText lockedUserId;
	@InjectView(R.id.unlockTime) EditText unlockTime;
	
	/**
	 * Read from the intent's "data" extra; stays null when the intent has none.
	 */
	RowMovement movement;
	/**
	 * True when the intent has a "searchMode" extra at all; the extra's value is never read.
	 */
	boolean searchMode;
	
	/**
	 * Static arrays, so one filter instance is shared by every field and every fragment that uses
	 * it.
	 */
	static InputFilter[] decimalFilter = new InputFilter[] { new DecimalInputFilter() };
	static InputFilter[] dateFilter = new InputFilter[] { new DateInputFilter() };
	
	/**
	 * If no fragment is stored, the new one stores itself through the constructor. Two calls in a
	 * row after clearInstance therefore return the same object.
	 */
	public static MovementOverrideFragment getInstance() { return instance == null ? new MovementOverrideFragment() : instance; }
	public static void clearInstance() { instance = null; }
	public static boolean isInstanceNull() { return instance == null; }
	public MovementOverrideFragment() { super(); instance = this; }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // The views must be injected before any field below is touched, since every @InjectView
        // field is null until then.
        rootView = inflater.inflate(R.layout.fragment_movement_override, container, false);
        ButterKnife.inject(this, rootView);
        // The host must be a MovementActivity, or this cast throws ClassCastException. Later code
        // relies on its pager adapter, its other-pay check and its launch method.
        activity = (MovementActivity) getActivity();
        i = activity.getIntent();
        res = getResources();
        
        if(i.hasExtra("data"))
        	movement = (RowMovement) i.getSerializableExtra("data");

        searchMode = i.hasExtra("searchMode");
        // The mode reaches each CurrencyEdit before any value, filter or enabled state is set on
        // it.
        overridePayAmount.setSearchMode(searchMode);
        overrideOtherPayAmount.setSearchMode(searchMode);
        overrideTotalPayAmount.setSearchMode(searchMode);
        maxPay.setSearchMode(searchMode);
        overrideMaxPay.setSearchMode(searchMode);
        targetPay.setSearchMode(searchMode);
        overrideTargetPay.setSearchMode(searchMode);
        freightCharges.setSearchMode(searchMode);
        otherCharges.setSearchMode(searchMode);
        totalCharges.setSearchMode(searchMode);
        profit.setSearchMode(searchMode);
                
        // Runs before the mode setup. This lets setupSearch hide again the revenue and pay rows
        // that the brokerage branch makes visible. In display mode the method reads movement, so
        // the "data" extra is needed there.
        setOverrideTabDetails(activity.getPagerAdapter().isBrokerage());
        
        if(searchMode)
        	setupSearch();
        else
        	setupDisplay();
        
        return rootView;
    }
	
	public void onDestroy() {
	  super.onDestroy();
	  // Clears the injected view references once the fragment is destroyed.
	  ButterKnife.reset(this);
	}
	
	private void setupSearch()
	{
		setFieldsEnabled(true);
		// setFilters replaces the whole filter array on each field, so any filter set in the
		// layout is dropped for these fields.
		overrideUnits.setFilters(decimalFilter);
		overridePayRate.setFilters(decimalFilter);
		overridePayAmount.getEdit().setFilters(decimalFilter);
		maxPay.getEdit().setFilters(decimalFilter);
		overrideMaxPay.getEdit().setFilters(decimalFilter);
		targetPay.getEdit().setFilters(decimalFilter);
		overrideTargetPay.getEdit().setFilters(decimalFilter);
		xfer2SettleDate.setFilters(dateFilter);
		carrierDriverCellNumber.setTextColor(Color.BLACK);
		lockedUserId.setTextColor(Color.BLACK);
		
		//also, don't show the blank values in search form
		rootView.findViewById(R.id.tableRowTotalPay).setVisibility(View.GONE);
		rootView.findViewById(R.id.tableRowOtherPay).setVisibility(View.GONE);
		rootView.findViewById(R.id.lblRevenue).setVisibility(View.GONE);
		rootView.findViewById(R.id.tableRowFreightCharges).setVisibility(View.GONE);
		rootView.findViewById(R.id.tableRowOtherCharges).setVisibility(View.GONE);
		rootView.findViewById(R.id.tableRowTotalCharges).setVisibility(View.GONE);
		rootView.findViewById(R.id.tableRowProfit).setVisibility(View.GONE);
		rootView.findViewById(R.id.tableRowProfitPercentage).setVisibility(View.GONE);
	}
	
	public void setupDisplay()
    {
		setFieldsEnabled(false);
		// Reads the extra again from i, so a call after setIntent shows the new movement. Without
		// a "data" extra, movement is null and the next line throws NullPointerException.
		movement = (RowMovement) i.getSerializableExtra("data");
		
		// Each view's tag holds the key used to look up its value in the movement. Changing a tag
		// in the layout changes which value is shown.
		overridePayeeId.setText(movement.getString(overridePayeeId.getTag().toString()));
		overrideType.setSelection(movement.getTypeIndex(getResources()));
		overrideUnits.setText(movement.getString(overrideUnits.getTag().toString()));		
		overridePayRate.setText(movement.getString(overridePayRate.getTag().toString()));
		overridePayAmount.setCurrency(movement.getCurrency(overridePayAmount.getTag().toString())); 
		overrideOtherPayAmount.setCurrency(movement.getCurrency(overrideOtherPayAmount.getTag().toString())); 
		overrideTotalPayAmount.setCurrency(movement.getCurrency(overrideTotalPayAmount.getTag().toString())); 
		maxPay.setCurrency(movement.getCurrency(maxPay.getTag().toString()));
		overrideMaxPay.setCurrency(movement.getCurrency(overrideMaxPay.getTag().toString()));
		targetPay.setCurrency(movement.getCurrency(targetPay.getTag().toString()));
		overrideTargetPay.setCurrency(movement.getCurrency(overrideTargetPay.getTag().toString()));
		xfer2SettleDate.setText(movement.getDateTimeAsString(xfer2SettleDate.getTag().toString()));
		freightCharges.setCurrency(movement.getCurrency(freightCharges.getTag().toString()));
		otherCharges.setCurrency(movement.getCurrency(otherCharges.getTag().toString()));
		totalCharges.setCurrency(movement.getCurrency(totalCharges.getTag().toString()));
		profit.setCurrency(movement.getCurrency(profit.getTag().toString()));
		profitPercentage.setText(movement.getString(profitPercentage.getTag().toString()));
		
		carrierTractor.setText(movement.getString(carrierTractor.getTag().toString()));
		carrierDriver.setText(movement.getString(carrierDriver.getTag().toString()));
		carrierTrailer.setText(movement.getString(carrierTrailer.getTag().toString()));
		carrierDriverCellNumber.setText(movement.getString(carrierDriverCellNumber.getTag().toString()));
		// The dial listener is attached only when a number exists; otherwise tapping the field
		// does nothing.
		if(!Util.isEmptyString(movement.getString(carrierDriverCellNumber.getTag().toString())))
		{
			carrierDriverCellNumber.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					// The number is read again from the movement at tap time, not when the
					// listener is attached.
					Util.call(getActivity(), movement.getString(carrierDriverCellNumber.getTag().toString()));
				}
			});
		}		
		lockedUserId.setText(movement.getString(lockedUserId.getTag().toString()));
		unlockTime.setText(movement.getDateTimeAsString(unlockTime.getTag().toString()));
    }
	
	/**
	 * Called with true for the search form and false for display. Some fields also get
	 * setFocusableInTouchMode, while others change only setFocusable.
	 */
	private void setFieldsEnabled(boolean enabled)
	{
		overrideType.setEnabled(enabled);
		overridePayeeId.setFocusable(enabled);
		overridePayeeId.setFocusableInTouchMode(enabled);
		overrideUnits.setFocusable(enabled);
		overridePayRate.setFocusable(enabled);
		overridePayAmount.setEditEnabled(enabled);
		overrideOtherPayAmount.setEditEnabled(enabled);
		overrideTotalPayAmount.setEditEnabled(enabled);
		maxPay.setEditEnabled(enabled);
		overrideMaxPay.setEditEnabled(enabled);
		targetPay.setEditEnabled(enabled);
		overrideTargetPay.setEditEnabled(enabled);
		xfer2SettleDate.setFocusable(enabled);
		freightCharges.setEditEnabled(enabled);
		otherCharges.setEditEnabled(enabled);
		totalCharges.setEditEnabled(enabled);
		profit.setEditEnabled(enabled);
		profitPercentage.setFocusable(enabled);
		carrierTractor.setFocusable(enabled);
		carrierDriver.setFocusable(enabled);
		carrierTrailer.setFocusable(enabled);
		lockedUserId.setFocusable(enabled);
		lockedUserId.setFocusableInTouchMode(enabled);
		unlockTime.setFocusable(enabled);
		carrierDriverCellNumber.setFocusableInTouchMode(enabled);
		carrierDriverCellNumber.setFocusable(enabled);
	}

	public TableLayout getLayout() { return layout; }
	public TextView getOverridePayeeIdLabel() { return overridePayeeIdLabel; }
	
    /**
     * Sets labels and row visibility for brokerage or non-brokerage movements, wires the other-pay
     * link, and finally applies LmeUtil hiding. The LmeUtil calls come last, so rows made visible
     * here are checked again before the user sees them.
     */
    public void setOverrideTabDetails(boolean isBrokerage)
    {
    	// hide extra cells if/as needed
    	if(isBrokerage)
    	{
    		// PAYEE FIELDS
    		overridePayeeIdLabel.setText("Carrier");
    		payAmountLabel.setText("Carrier pay");
    		
    		// SHOW THE ROWS
    		rootView.findViewById(R.id.lblRevenue).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowFreightCharges).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowOtherCharges).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowTotalCharges).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowProfit).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowProfitPercentage).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowOtherPay).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowTotalPay).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowMaxPay).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowOverrideMaxPay).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowTargetPay).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowOverrideTargetPay).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.lblCarrierDetails).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.tableRowCarrierTractor).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowCarrierTrailer).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowCarrierDriver).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowDriverCellNumber).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowLockedUserId).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.tableRowUnlockTime).setVisibility(View.VISIBLE);
	    	
	    	// The links are set up only in display mode, because the search form has no movement
	    	// values to look up.
	    	if(!searchMode)
	    	{
		    	// MAKE THE VALUE AN ACTIONABLE LINK
	    		if(!Util.isEmptyString(movement.getString("override_payee_id")))
	    		{
		    		overridePayeeId.setFocusable(true);
			    	overridePayeeId.setTextColor(res.getColor(R.color.link_blue));
			    	
			    	// Captured once as a final local. The request uses the payee id as it was at
			    	// setup time, even if movement changes later.
			    	final String carrierId = movement.getString("override_payee_id");
			    	overridePayeeId.setOnClickListener(new View.OnClickListener() 
			    	{
						@Override
						public void onClick(View arg0) 
						{
							// pb is a static progress bar on MovementActivity. It is shown here on
							// the UI thread before the worker starts.
							MovementActivity.pb.setVisibility(View.VISIBLE);
							Thread t = new Thread()
				    		{
				    			public void run()
				    		   {
				    				// Gives this new worker thread its own Looper. Each tap
				    				// creates a fresh thread, so prepare is never called twice on
				    				// the same thread, which would throw.
				    				Looper.prepare();
				    				try
				    				{
				    					HashMap<String, String> params = new HashMap<String, String>();
					    				params.put("includeComments", "true");
					    				params.put("includeContacts", "true");
					    				// URLEncoder turns a space into "+", which is then
					    				// replaced by "%20" for a path segment. For example, "ABC
					    				// CO" becomes "ABC+CO" and then "/payees/ABC%20CO".
					    				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/payees/" +
				    					URLEncoder.encode(carrierId,"UTF-8").replace("+","%20"), params);
				    					// When the body is empty, nothing is parsed and no screen
				    					// opens. The progress bar is still hidden by the post
				    					// after the catch.
				    					if(!request.isBodyEmpty()) 
				    					{
				    						PayeeParser parser = new PayeeParser(PayeeParser.CARRIER_DETAIL);
				    						final List<RowPayee> carriers = parser.parseDataSet(request.body());
				    						MovementActivity.uiHandler.post(new Runnable() 
			    			                 {
				    							public void run() 
			    			                    {
				    								MovementActivity.pb.setVisibility(View.GONE);
				    								// getActivity() can be null if the fragment detached
				    								// while the request ran. Then, or when no carrier
				    								// was parsed, the tap ends with the progress bar
				    								// hidden.
				    								if(carriers.size() > 0 && getActivity() != null)
					    		            		{
				    									Intent carrierActivity = new Intent();
				    									carrierActivity.setClass(getActivity().getApplicationContext(), CarrierActivity.class);
				    									// Only the first parsed carrier is passed on, under
				    									// the same "data" key that this fragment reads its
				    									// own movement from.
				    									carrierActivity.putExtra("data", carriers.get(0));
				    									startActivity(carrierActivity);
					    		            		}		    										
			    			                    }
			    			                 });
										}					    						
									}	
				    				catch(Exception e)
		    	    				{
			    						// Any failure, whether encoding, request or parsing, is
			    						// logged and skips navigation. Unlike the code above, this
			    						// uses the activity field rather than getActivity().
			    						Log.e(Util.getTag(activity.getApplicationContext()), "Unable to parse results");				    						
		    	    				}
			    					// Posted on every path out of the try, so the progress bar is
			    					// always hidden. On success it is hidden twice, which has no
			    					// further effect.
			    					MovementActivity.uiHandler.post(new Runnable() 
	    			                {
	    			                    public void run() 
	    			                    { MovementActivity.pb.setVisibility(View.GONE); } });
						}
					};
					t.start();
				}
	    	});
	    			 
	    		}
	    	
		    	// The same link pattern as the payee id, but it opens the locked user's details.
		    	if(!Util.isEmptyString(movement.getString("locked_user_id")))
		    	{
		    		lockedUserId.setFocusable(true);
			    	lockedUserId.setOnClickListener(new View.OnClickListener()
			    	{
						@Override
						public void onClick(View v) 
						{
							MovementActivity.pb.setVisibility(View.VISIBLE);
							Thread t = new Thread()
				    		{
				    			public void run()
				    			{
				    				Looper.prepare();
				    				try
				    				{
				    					// Unlike the payee link, the user id is read from movement
				    					// on the worker thread at tap time. The request is sent
				    					// with null instead of a parameter map.
				    					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/users/" +
				    						URLEncoder.encode(movement.getString("locked_user_id"),"UTF-8").replace("+","%20"), null);
				    					if(!request.isBodyEmpty()) 
				    					{
				    						UserParser parser = new UserParser(UserParser.USER_DETAIL);
				    						// The "data" extra passed to UserActivity is the first
				    						// user in this list.
				    						final List<RowUsers> users = parser.parseDataSet(request.body());
				    						MovementActivity.uiHandler.post(new Runnable() 
						        			{
				    							public void run() 
						        		    {
				    								MovementActivity.pb.setVisibility(View.GONE);
				    								if(users.size() > 0 && getActivity() != null)
				    								{
				    									Intent userActivity = new Intent();
				    									userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
				    									userActivity.putExtra("data", users.get(0));
				    									startActivity(userActivity);
				    								}
						        		    }
				    						});
				    					}
				    				}
				    				catch(Exception e)
				    				{
				    					Log.e(Util.getTag(activity.getApplicationContext()), "Unable to parse results");
				    				}
				    				// Hides the progress bar after success, empty body or failure
				    				// alike.
				    				MovementActivity.uiHandler.post(new Runnable()
				    				{
				    					public void run()
				    					{ MovementActivity.pb.setVisibility(View.GONE); }
				    				});
				    			}
				    		};
				    		t.start();
						}
			    	});
		    		}
    			}
    		}
    	else 
    	{
    		// PAYEE FIELDS
    		overridePayeeIdLabel.setText("Payee");
    		payAmountLabel.setText("Pay amount");
    		
    		// HIDE THE ROWS
    		rootView.findViewById(R.id.lblRevenue).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowFreightCharges).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowOtherCharges).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowTotalCharges).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowProfit).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowProfitPercentage).setVisibility(View.GONE);
    		// tableRowOtherPay is not hidden in this branch, so other pay stays visible for
    		// non-brokerage movements outside search mode.
    		rootView.findViewById(R.id.tableRowTotalPay).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowMaxPay).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowOverrideMaxPay).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowTargetPay).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowOverrideTargetPay).setVisibility(View.GONE);
    		rootView.findViewById(R.id.lblCarrierDetails).setVisibility(View.GONE);
    		rootView.findViewById(R.id.tableRowCarrierTractor).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.tableRowCarrierTrailer).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.tableRowCarrierDriver).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.tableRowDriverCellNumber).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.tableRowLockedUserId).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.tableRowUnlockTime).setVisibility(View.GONE);

	    	//also, clear the hidden fields in search mode
	    	if(searchMode)
	    	{
	    		// Clears values in rows the user can no longer see, so the search form keeps
	    		// nothing hidden. The clear comes after the rows are hidden, in the same call.
	    		freightCharges.setText("");
	    		otherCharges.setText("");
	    		totalCharges.setText("");
	    		profit.setText("");
	    		profitPercentage.setText("");
	    		
	    		overrideOtherPayAmount.setText("");
	    		overrideTotalPayAmount.setText("");
	    		// These four are cleared through their inner EditText, while the CurrencyEdits
	    		// above are cleared with setText directly.
	    		maxPay.getEdit().setText("");
	    		overrideMaxPay.getEdit().setText("");
	    		targetPay.getEdit().setText("");
	    		overrideTargetPay.getEdit().setText("");
	    		
	    		carrierTractor.setText("");
	    		carrierTrailer.setText("");
	    		carrierDriver.setText("");
	    		carrierDriverCellNumber.setText("");	    			    		
	    		lockedUserId.setText("");
	    		unlockTime.setText("");
	    	}
    	}
    	
    	// Applied in both modes. When the activity allows other pay, tapping the amount calls
    	// launchOtherPayActivity on the host; otherwise the text is black and no listener is set
    	// here.
    	if(activity.isOkForOtherPay())
    	{
    		overrideOtherPayAmount.getEdit().setTextColor(getResources().getColor(R.color.link_blue));
    		overrideOtherPayAmount.getEdit().setOnClickListener(new View.OnClickListener() {	
    			@Override
    			public void onClick(View v) {
    				activity.launchOtherPayActivity();
    			}
    		});  
    	}
    	else
    		overrideOtherPayAmount.getEdit().setTextColor(Color.BLACK);
    	
    	//if any fields were not allowed by LME, do not show
    	LmeUtil.setFieldsHidden(layout, "movement");
    	
    	//special case for other pay amount and rate, which share a tablerow
    	LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowOtherPay), "driver_extra_pay", "rate");
    	// The total pay row is checked with the key pair movement and override_pay_rate, which
    	// differs from the pair used for the other pay row above.
    	LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowTotalPay), "movement", "override_pay_rate");
    }
    
    // Setters
    public void setIntent(Intent i) { this.i = i; }
}
