/*
 * Shows and edits the rating and billing part of an order: its customer, rate method and units,
 * weights, distance, charges and billing status. onCreateView binds the views, hides the
 * billing-status rows when the host is EdiOrderActivity, copies the host's static MODE and routes
 * to search (3), display (2) or add/update (0) setup. onResume repeats the display and add/update
 * setup, so the views are rebuilt from the order each time the fragment comes back. Values come
 * from the static OrderActivity.order; in add/update mode the field listeners write edits straight
 * back into it and call recalculateTotals to rederive freight, pay gross and totals. Customer
 * details are fetched from /customers/<id> off the UI thread, by a plain thread or by
 * UpdateCustomerFieldsTask, and the results come back through the main-thread handler or
 * onPostExecute. One shared instance is handed out by getInstance until clearInstance drops it.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.ar.CustomerActivity;
import com.tms.android.edi.EdiOrderActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Currency;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class OrderRatingFragment extends Fragment
{
    /**
     * Request code given to startActivityForResult by the customer picker button; onActivityResult
     * acts only on a result carrying this code.
     */
    private static final int CUSTOMER_REQUEST = 20;

    View rootView;
    Activity activity;
    Intent intent;
    /**
     * Set to true in onCreateView only when the host is EdiOrderActivity; nothing here sets it
     * back to false.
     */
    boolean calledFromEdi;
    /**
     * The injected views are bound by ButterKnife.inject in onCreateView and released by
     * ButterKnife.reset in onDestroy, so they are null outside that span.
     */
    @InjectView(R.id.customerName)
    EditText customerName;
    @InjectView(R.id.xferredToBilling)
    EditText xferredToBilling;
    @InjectView(R.id.weight)
    EditText weight;
    @InjectView(R.id.minWeight)
    EditText minWeight;
    @InjectView(R.id.rateUnits)
    EditText ratingUnits;
    @InjectView(R.id.pieces)
    EditText pieces;
    @InjectView(R.id.rate)
    EditText rate;
    @InjectView(R.id.billDistance)
    EditText billDistance;
    @InjectView(R.id.customerId)
    ThumbEdit customerId;
    @InjectView(R.id.invReceived)
    DateEdit invoiceReceivedDate;
    @InjectView(R.id.billed)
    EditText billDate;
    @InjectView(R.id.freightCharge)
    CurrencyEdit freightCharge;
    @InjectView(R.id.totalCharge)
    CurrencyEdit totalCharges;
    @InjectView(R.id.otherChargeTotal)
    CurrencyEdit otherChargeTotal;
    @InjectView(R.id.payGross)
    CurrencyEdit payGross;
    @InjectView(R.id.customerAddr1)
    GeocodedEdit customerAddr1;
    @InjectView(R.id.customerAddr2)
    GeocodedEdit customerAddr2;
    @InjectView(R.id.customerCsz)
    GeocodedEdit customerCsz;
    @InjectView(R.id.rateMethod)
    Spinner rateMethod;
    @InjectView(R.id.billMethod)
    Spinner billMethod;
    @InjectView(R.id.bolReceived)
    Spinner bolReceived;
    @InjectView(R.id.rdyToBill)
    Spinner readyToBill;
    /**
     * Passed to LmeUtil.setFieldsHidden under the "orders" table name and handed out by getLayout.
     */
    @InjectView(R.id.tableLayoutBilling)
    TableLayout layout;
    /**
     * Shared by customerListener and UpdateCustomerFieldsTask; each of them shows a new dialog
     * into this field and later dismisses whatever it holds at that moment.
     */
    ProgressDialog pd;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; the
     * lookup thread in customerListener posts its UI work through it.
     */
    Handler uiHandler = new Handler();
    /**
     * Loaded from the order in setupDisplay; customerListener reads its id to build the detail
     * request.
     */
    RowCustomer customer;
    /**
     * Static, so every instance shares it; it is copied from EdiOrderActivity.MODE or
     * OrderActivity.MODE in onCreateView and read by setFieldsEnabled, setTextColors, setupDisplay
     * and onResume. Values other than 0, 2 and 3 get no setup in onCreateView, but onResume still
     * runs setupDisplay and setupAddUpdate for them.
     */
    static int MODE;

    /**
     * Cached instance for getInstance; after clearInstance the next getInstance call builds a
     * fresh fragment.
     */
    static OrderRatingFragment instance;
    
    public static OrderRatingFragment getInstance()
    {
        if (instance == null)
        {
            instance = new OrderRatingFragment();
        }
        return instance;
    }
    
    public static void clearInstance()
    {
        instance = null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.fragment_order_rating, container, false);
        ButterKnife.inject(this, rootView);
        // The scroll view takes focus ahead of its children and can hold focus in touch mode, so a
        // touch on it pulls focus off the field being edited and fires that field's onFocusChange
        // handler, which is where add/update mode saves the edit.
        ScrollView view = (ScrollView) rootView.findViewById(R.id.scrollViewOrderRating);
        view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.requestFocusFromTouch();
                    // Returning false leaves the touch unconsumed, so the scroll view still
                    // scrolls.
                    return false;
                }
            });

        activity = getActivity();
        intent = activity.getIntent();
        if (activity instanceof EdiOrderActivity)
        {
            calledFromEdi = true;
        }
        
        if (calledFromEdi)
        {
            // An EDI host gets no bill-of-lading, ready-to-bill, transfer, billed or
            // invoice-received rows.
            rootView.findViewById(R.id.rowBolReceived).setVisibility(View.GONE);
            rootView.findViewById(R.id.rowRdyToBill).setVisibility(View.GONE);
            rootView.findViewById(R.id.rowXferredToBilling).setVisibility(View.GONE);
            rootView.findViewById(R.id.rowBilled).setVisibility(View.GONE);
            rootView.findViewById(R.id.rowInvReceived).setVisibility(View.GONE);
        }
        
        // Hiding is delegated to LmeUtil, keyed by the table name "orders" for the whole layout
        // and by table and column name for each customer row.
        LmeUtil.setFieldsHidden(layout, "orders");
        LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.customerName_row), "customer", "name");
        LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.customerAddr1_row), "customer", "address1");
        LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.customerAddr2_row), "customer", "address2");
        LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.customerCsz_row), "customer", "city");

        // MODE follows whichever activity hosts the fragment, so the same class serves both hosts.
        if (calledFromEdi)
        {
            MODE = EdiOrderActivity.MODE;
        }
        else
        {
            MODE = OrderActivity.MODE;
        }
        if (MODE == 3)
        {
            setupSearch();
        }
        else if (MODE == 2)
        {
            setupDisplay();
        }
        else if (MODE == 0)
        {
            setupAddUpdate();
        }

        return rootView;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the injected view references once the fragment is destroyed.
        ButterKnife.reset(this);
    }
    
    /**
     * Editable state is applied per view kind: spinners through setEnabled, plain text fields
     * through focusability in touch mode, currency views through setEditEnabled and the invoice
     * date through a mode chosen from MODE. The customer name, address, transfer and billed fields
     * are locked whatever the flag, and text colors are reapplied last.
     */
    public void setFieldsEnabled(boolean enabled)
    {
        billMethod.setEnabled(enabled);
        bolReceived.setEnabled(enabled);
        readyToBill.setEnabled(enabled);
        rateMethod.setEnabled(enabled);
        // Only customerId also gets setFocusable; the other text fields change only their
        // touch-mode focusability.
        customerId.setFocusable(enabled);
        customerId.setFocusableInTouchMode(enabled);
        billDistance.setFocusableInTouchMode(enabled);
        pieces.setFocusableInTouchMode(enabled);
        weight.setFocusableInTouchMode(enabled);
        minWeight.setFocusableInTouchMode(enabled);
        ratingUnits.setFocusableInTouchMode(enabled);
        rate.setFocusableInTouchMode(enabled);
        freightCharge.setEditEnabled(enabled);
        // The other-charge total and total charges are filled by recalculateTotals, so they stay
        // read-only even when editing is enabled.
        otherChargeTotal.setEditEnabled(false);
        totalCharges.setEditEnabled(false);
        payGross.setEditEnabled(enabled);
        if (MODE == 2)
        {
            invoiceReceivedDate.setDisplayMode();
        }
        else if (MODE == 3)
        {
            invoiceReceivedDate.setSearchMode();
        }
        else
        {
            invoiceReceivedDate.setEditMode();
        }
        // lock down these fields even in edit mode
        customerName.setFocusableInTouchMode(false);
        customerAddr1.setFocusableInTouchMode(false);
        customerAddr2.setFocusableInTouchMode(false);
        customerCsz.setFocusableInTouchMode(false);
        xferredToBilling.setFocusableInTouchMode(false);
        billDate.setFocusableInTouchMode(false);
        
        // ensure text colors
        setTextColors();
    }
    
    /**
     * In display mode (2) the customer address lines and id take the link color because they can
     * be tapped; every other mode draws them black.
     */
    private void setTextColors()
    {
        if (MODE == 2)
        {
            customerAddr1.setTextColor(getResources().getColor(R.color.link_blue));
            customerAddr2.setTextColor(getResources().getColor(R.color.link_blue));
            customerCsz.setTextColor(getResources().getColor(R.color.link_blue));
            customerId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
        }
        else
        {
            customerAddr1.setTextColor(Color.BLACK);
            customerAddr2.setTextColor(Color.BLACK);
            customerCsz.setTextColor(Color.BLACK);
            customerId.getEditText().setTextColor(Color.BLACK);
        }
    }
    
    /**
     * Both filter arrays are static, so all fields given one in setupSearch share the same filter
     * objects: the date filter goes on the transfer and billed dates, the decimal filter on each
     * numeric and currency field.
     */
    static InputFilter[] dateFilter = new InputFilter[]{new DateInputFilter()};

    static InputFilter[] decimalFilter = new InputFilter[]{new DecimalInputFilter()};

    /**
     * Search mode enables every field, puts the geocoded and currency views into search mode and
     * installs the input filters; no order values are loaded, so the fields start out as whatever
     * the layout holds.
     */
    private void setupSearch()
    {
        setFieldsEnabled(true);
        customerId.getEditText().setTextColor(Color.BLACK);
        customerAddr1.setSearchMode(true);
        customerAddr2.setSearchMode(true);
        customerCsz.setSearchMode(true);
        otherChargeTotal.getEdit().setTextColor(Color.BLACK);
        
        xferredToBilling.setFilters(dateFilter);
        billDate.setFilters(dateFilter);
        billDistance.setFilters(decimalFilter);
        pieces.setFilters(decimalFilter);
        weight.setFilters(decimalFilter);
        minWeight.setFilters(decimalFilter);
        ratingUnits.setFilters(decimalFilter);
        rate.setFilters(decimalFilter);
        freightCharge.getEdit().setFilters(decimalFilter);
        otherChargeTotal.getEdit().setFilters(decimalFilter);
        totalCharges.getEdit().setFilters(decimalFilter);
        payGross.getEdit().setFilters(decimalFilter);
        freightCharge.setSearchMode(true);
        otherChargeTotal.setSearchMode(true);
        totalCharges.setSearchMode(true);
        payGross.setSearchMode(true);
        payGross.setSearchMode(true);
    }

    /**
     * The one place that copies the order into the views, with editing disabled; setupAddUpdate
     * and onResume both call it first. With no current order it returns right after disabling the
     * fields, leaving them unfilled.
     */
    public void setupDisplay()
    {
        setFieldsEnabled(false);

        if (OrderActivity.order == null)
        {
            return;
        }
        customer = OrderActivity.order.getCustomer();
        customerAddr1.setSearchMode(false);
        customerAddr2.setSearchMode(false);
        customerCsz.setSearchMode(false);
        if (customer != null)
        {
            customerName.setText(customer.getString("name"));
            customerId.setText(customer.getId());
            customerAddr1.setText(customer.getAddr1());
            customerAddr1.setGeocodable(customer);
            customerAddr2.setText(customer.getAddr2());
            customerAddr2.setGeocodable(customer);
            customerCsz.setText(customer.getCSZ());
            customerCsz.setGeocodable(customer);
            // A customer with no latitude has its address lines drawn black instead of in the link
            // color set by setTextColors.
            if (Util.isEmptyString(customer.getLatitude()))
            {
                customerAddr1.setTextColor(Color.BLACK);
                customerAddr2.setTextColor(Color.BLACK);
                customerCsz.setTextColor(Color.BLACK);
            }
        }
        // The customer id opens the customer detail screen only when ContextWrapper.META allows
        // the EntryCustomer screen; otherwise it is drawn black like plain text.
        if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.ar.EntryCustomer"))
        {
            customerId.setFocusable(true);
            customerId.getEditText().setOnClickListener(customerListener);
        }
        else
        {
            customerId.getEditText().setTextColor(Color.BLACK);
        }

        // Each view's tag holds the order column it shows, so values are read by
        // getTag().toString() and not by fixed column names.
        billDistance.setText(OrderActivity.order.getString(billDistance.getTag().toString()));
        freightCharge.setCurrency(OrderActivity.order.getCurrency(freightCharge.getTag().toString()));
        // In add/update mode the other-charge total is summed from the order's charges; in the
        // other modes the stored column is shown.
        if (MODE == 0)
        {
            otherChargeTotal.setCurrency(new Currency(OrderActivity.order.getOtherChargeTotal(),
                                         "USD"));
        }
        else
        {
            otherChargeTotal.setCurrency(OrderActivity.order.getCurrency(otherChargeTotal.getTag().toString())); 
        }
        // The total becomes a link only when its base amount is present and nonzero; compareTo
        // treats 0 and 0.00 alike, so both stay black with no listener, while 12.50 turns blue and
        // a tap opens OrderOtherChargeListActivity with the order attached.
        if (otherChargeTotal.getCurrency() != null &&
            otherChargeTotal.getCurrency().getBaseAmount() != null &&
            otherChargeTotal.getCurrency().getBaseAmount().compareTo(BigDecimal.ZERO) != 0)
        {
            otherChargeTotal.getEdit().setTextColor(getResources().getColor(R.color.link_blue));
            otherChargeTotal.getEdit().setOnClickListener(new View.OnClickListener()
               {
                   @Override
                   public void onClick(View arg0)
                   {
                       Intent otherChargeListActivity = new Intent();
                       otherChargeListActivity.setClass(getActivity().getApplicationContext(), 
                    		   					  OrderOtherChargeListActivity.class);
                       otherChargeListActivity.putExtra("order", OrderActivity.order);
                       startActivity(otherChargeListActivity);
                   }
               });
        }
        else
        {
            otherChargeTotal.getEdit().setTextColor(Color.BLACK);
        }
        payGross.setCurrency(OrderActivity.order.getCurrency(payGross.getTag().toString()));
        pieces.setText(OrderActivity.order.getString(pieces.getTag().toString()));
        rate.setText(OrderActivity.order.getString(rate.getTag().toString()));
        ratingUnits.setText(OrderActivity.order.getString(ratingUnits.getTag().toString()));
        totalCharges.setCurrency(OrderActivity.order.getCurrency(totalCharges.getTag().toString()));
        weight.setText(OrderActivity.order.getWeightDescriptionString());
        rateMethod.setSelection(OrderActivity.order.getRateTypeIndex());
        // Position 1 stands for true and position 2 for false, so loading never selects position
        // 0; the add/update listeners store position 1 as true and any other position as false.
        bolReceived.setSelection(OrderActivity.order.getBoolean(bolReceived.getTag().toString()) ? 1 :2);
        readyToBill.setSelection(OrderActivity.order.getBoolean(readyToBill.getTag().toString()) ? 1 : 2);
        xferredToBilling.setText(OrderActivity.order.getDateTimeAsString(xferredToBilling.getTag().toString()));
        billDate.setText(OrderActivity.order.getDateAsString(billDate.getTag().toString()));
        invoiceReceivedDate.setText(OrderActivity.order.getDateAsString(invoiceReceivedDate.getTag().toString()));
        billMethod.setSelection(OrderActivity.order.getCollectionMethodIndex());
        minWeight.setText(OrderActivity.order.getMinWeightDescriptionString());
        
        // fields that are always read-only
        customerId.setDisplayMode();
        invoiceReceivedDate.setDisplayMode();
    }

    /**
     * Shows a "Searching" dialog and fetches /customers/<id> for the order's customer, with
     * comments and contacts, on a new thread; when the parse yields at least one customer it opens
     * CustomerActivity in mode 2 with the first one and a flag telling whether adding comments is
     * allowed.
     */
    View.OnClickListener customerListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                pd = ProgressDialog.show(activity, "", "Searching", true);

                Thread t = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            // Gives this worker thread a Looper; Looper.loop is never called, so
                            // the thread still ends when run returns.
                            Looper.prepare();
                            try
                            {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("includeComments", "true");
                                params.put("includeContacts", "true");

                                
                                HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), 
                                							"/customers/" + customer.getId(), params);

                                // Only an HTTP 200 with a non-empty body is parsed; any other
                                // response skips straight to dismissing the dialog.
                                if (!request.isBodyEmpty() && request.code() == 200)
                                {
                                    CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                                    final List<RowCustomer> singleCustomer = cParser.parseDataSet(request.body());
                                    // An empty parse result opens nothing; the dialog is still
                                    // dismissed below.
                                    if (!singleCustomer.isEmpty())
                                    uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Intent customerActivity = new Intent();
                                                customerActivity.setClass(getActivity().getApplicationContext(), 
                                                	  					  CustomerActivity.class);
                                                customerActivity.putExtra("data", singleCustomer.get(0));
                                                customerActivity.putExtra("mode", 2);
                                                customerActivity.putExtra("addCommentEnabled", 
                                                	  ContextWrapper.META.isAllowed("com.tms.client.loadmaster.ar.EntryCustomer",
                                                	                  "commentsGrid:buttonAdd"));
                                                // The unconditional runnable posted below dismisses
                                                // too, so the dialog closes on every path: success,
                                                // empty result, bad response or exception.
                                                pd.dismiss();
                                                startActivity(customerActivity);
                                            }
                                        });
                                }
                            } catch (Exception e)
                            {
                                // Any exception, from the request or the parser, is only logged.
                                Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
                            }
                            uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pd.dismiss();
                                    }
                                });
                        }
                    };

                t.start();
            }
        };
    
    public TableLayout getLayout()
    {
        return layout;
    }

    /**
     * Loads the order through setupDisplay, re-enables editing, then wires listeners that write
     * each edit back into OrderActivity.order. Each listener is set only when none is present, so
     * the repeated calls from onResume keep the listener installed first, along with the old value
     * it remembers. setEditPermissions runs last so that column denials override the enabling done
     * here.
     */
    public void setupAddUpdate()
    {
        setupDisplay();
        setFieldsEnabled(true);

        customerAddr1.setSearchMode(true);
        customerAddr1.setFocusableInTouchMode(false);
        customerAddr2.setSearchMode(true);
        customerAddr2.setFocusableInTouchMode(false);
        customerCsz.setSearchMode(true);
        customerCsz.setFocusableInTouchMode(false);
        // The customer id becomes a search box with a picker button whose intent comes from
        // customerId.getIntent and whose result returns under CUSTOMER_REQUEST.
        customerId.setSearchMode();
        customerId.setEnabled(true);
        customerId.setThumbKind("CUSTOMER");
        customerId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        customerId.setTitle("Customers");
        customerId.setButtonOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    startActivityForResult(customerId.getIntent(), CUSTOMER_REQUEST);
                }
            });

        // Remembers the id when focus arrives. On leaving, clearing a formerly filled id empties
        // the customer fields, and a different non-empty id starts UpdateCustomerFieldsTask; the
        // comparison ignores case, so going from "ABC" to "abc" starts no lookup. In every case
        // the field's text is then written to the order's customer_id.
        if (customerId.getEditText().getOnFocusChangeListener() == null)
        {
            customerId.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    String oldCustomerId;
                   
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            oldCustomerId = customerId.getText();
                        }
                        else
                        {
                            if (Util.isEmptyString(((EditText)v).getText().toString()) &&
                                    !Util.isEmptyString(oldCustomerId))
                            {
                                updateCustomerFields(null);
                            }
                            else if (!Util.isEmptyString(((EditText)v).getText().toString()) &&
                                    !oldCustomerId.equalsIgnoreCase(((EditText)v).getText().toString()))
                            {
                                new UpdateCustomerFieldsTask().execute(((EditText)v).getText().toString());
                            }
                            OrderActivity.order.setString("customer_id", customerId.getText());
                        }
                    }
                });
        }
        
        // On each selection the units are recomputed by getRatingUnits and stored as rate_units,
        // rate_type is set to the first character of the selected label, or to empty for position
        // 0, and the totals are redone. A label "Tons" stores "T".
        if (rateMethod.getOnItemSelectedListener() == null)
        {
            rateMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        ratingUnits.setText(getRatingUnits().toString());
                        OrderActivity.order.setString("rate_units", ratingUnits.getText().toString());
                        if (position != 0)
                        {
                            OrderActivity.order.setString("rate_type", String.valueOf(rateMethod.getSelectedItem().toString().charAt(0)));
                        }
                        else
                        {
                            OrderActivity.order.setString("rate_type", "");
                        }
                        recalculateTotals();
                    }
                    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
        }
        
        // Stores the first character of the selected label as collection_method; position 0 stores
        // an empty string, and dataHasErrors rejects that position.
        if (billMethod.getOnItemSelectedListener() == null)
        {
            billMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (position != 0)
                        {
                            OrderActivity.order.setString("collection_method", String.valueOf(billMethod.getSelectedItem().toString().charAt(0)));
                        }
                        else
                        {
                            OrderActivity.order.setString("collection_method", "");
                        }
                    }
                    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
        }

        // This listener compares on focus gain as well as loss; on gain oldValue has just been set
        // to the current text, so nothing happens, and only a changed value on leaving is stored
        // and retotalled.
        if (rate.getOnFocusChangeListener() == null)
        {
            rate.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    String oldValue = "";

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            oldValue = rate.getText().toString();
                        }
                        if (!oldValue.equals(rate.getText().toString()))
                        {
                            OrderActivity.order.setString("rate", rate.getText().toString());
                            recalculateTotals();
                        }
                    }
                });
        }
        
        // Replaces the description string put there by setupDisplay with the raw "weight" column,
        // so the editable field holds only the number.
        weight.setText(OrderActivity.order.getString("weight"));
        if (weight.getOnFocusChangeListener() == null)
        {
            weight.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    String oldValue = "";

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            oldValue = weight.getText().toString();
                        }
                        else if (!oldValue.equals(weight.getText().toString()))
                        {
                            OrderActivity.order.setString("weight", weight.getText().toString());
                            // Positions 2 and 5 are taken to be the weight-based rate methods;
                            // as in the distance case, the new units are written back to the
                            // order's rate_units.
                            if (rateMethod.getSelectedItemPosition() == 2 ||
                                rateMethod.getSelectedItemPosition() == 5)
                            {
                                ratingUnits.setText(getRatingUnits().toString());
                                OrderActivity.order.setString("rate_units", ratingUnits.getText().toString());
                            }
                            recalculateTotals();
                        }
                    }
                });
        }

        // As with weight, the raw "rate_min_weight" column replaces the description string shown
        // in display mode.
        minWeight.setText(OrderActivity.order.getString("rate_min_weight"));
        if (minWeight.getOnFocusChangeListener() == null)
        {
            minWeight.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    String oldValue = "";

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            oldValue = minWeight.getText().toString();
                        }
                        else if (!oldValue.equals(minWeight.getText().toString()))
                        {
                            OrderActivity.order.setString("rate_min_weight", minWeight.getText().toString());
                            // A changed minimum can raise the weight used by getHighestWeight, so
                            // the weight-based units are recomputed just as for weight.
                            if (rateMethod.getSelectedItemPosition() == 2 ||
                                rateMethod.getSelectedItemPosition() == 5)
                            {
                                ratingUnits.setText(getRatingUnits().toString());
                                OrderActivity.order.setString("rate_units", ratingUnits.getText().toString());
                            }
                            recalculateTotals();
                        }
                    }
                });
        }

        // Pieces are only stored; they take no part in units or totals.
        if (pieces.getOnFocusChangeListener() == null)
        {
            pieces.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    String oldValue = "";

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            oldValue = pieces.getText().toString();
                        }
                        else if (!oldValue.equals(pieces.getText().toString()))
                        {
                            OrderActivity.order.setString("pieces", pieces.getText().toString());
                        }
                    }
                });
        }

        if (billDistance.getOnFocusChangeListener() == null)
        {
            billDistance.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    String oldValue = "";

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            oldValue = billDistance.getText().toString();
                        }
                        else if (!oldValue.equals(billDistance.getText().toString()))
                        {
                            OrderActivity.order.setString("bill_distance", billDistance.getText().toString());
                            // Units are recomputed here only while the method at position 1 is
                            // selected; getRatingUnits itself chooses by label, and its "Distance"
                            // branch is the one that reads billDistance.
                            if (rateMethod.getSelectedItemPosition() == 1)
                            {
                                ratingUnits.setText(getRatingUnits().toString());
                                OrderActivity.order.setString("rate_units", ratingUnits.getText().toString());
                            }
                            recalculateTotals();
                        }
                    }
                });
        }

        if (bolReceived.getOnItemSelectedListener() == null)
        {
            bolReceived.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Position 1 stores true and any other position stores false, matching the
                        // 1/2 positions setupDisplay selects.
                        OrderActivity.order.setBoolean("bol_received", position == 1);
                    }
                    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
        }
        if (readyToBill.getOnItemSelectedListener() == null)
        {
            readyToBill.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        OrderActivity.order.setBoolean("ready_to_bill", position == 1);
                    }
                    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
        }

        // Binds the date and currency views to the same order row the rest of the form writes
        // into.
        invoiceReceivedDate.setRow(OrderActivity.order);
        freightCharge.setRow(OrderActivity.order);
        totalCharges.setRow(OrderActivity.order);
        otherChargeTotal.setRow(OrderActivity.order);
        payGross.setRow(OrderActivity.order);
        
        xferredToBilling.setFocusableInTouchMode(false);
        billDate.setFocusableInTouchMode(false);
        setEditPermissions();
    }
    
    /**
     * Locks each field named in the "orders" edit denials from ContextWrapper.META by matching the
     * row's "item" against the field's tag; an item matching no tag changes nothing. The customer
     * name, address, transfer and billed fields are absent here because setFieldsEnabled already
     * locks them.
     */
    private void setEditPermissions()
    {
        for (TableRow row : ContextWrapper.META.getTableEditDenies("orders"))
        {
            if (row.getString("item").equals(customerId.getTag().toString()))
            {
                customerId.setDisplayMode();
            }
            else if (row.getString("item").equals(billMethod.getTag().toString()))
            {
                billMethod.setEnabled(false);
            }
            else if (row.getString("item").equals(bolReceived.getTag().toString()))
            {
                bolReceived.setEnabled(false);
            }
            else if (row.getString("item").equals(readyToBill.getTag().toString()))
            {
                readyToBill.setEnabled(false);
            }
            else if (row.getString("item").equals(invoiceReceivedDate.getTag().toString()))
            {
                invoiceReceivedDate.setDisplayMode();
            }
            else if (row.getString("item").equals(billDistance.getTag().toString()))
            {
                billDistance.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(pieces.getTag().toString()))
            {
                pieces.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(weight.getTag().toString()))
            {
                weight.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(minWeight.getTag().toString()))
            {
                minWeight.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(rateMethod.getTag().toString()))
            {
                rateMethod.setEnabled(false);
            }
            else if (row.getString("item").equals(ratingUnits.getTag().toString()))
            {
                ratingUnits.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(rate.getTag().toString()))
            {
                rate.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(freightCharge.getTag().toString()))
            {
                freightCharge.setFocusableInTouchMode(false);
            }
            else if (row.getString("item").equals(payGross.getTag().toString()))
            {
                payGross.setFocusableInTouchMode(false);
            }            
        }
    }
    
    /**
     * Only a RESULT_OK under CUSTOMER_REQUEST is handled; the chosen id comes back in the "result"
     * extra and is loaded by UpdateCustomerFieldsTask, and every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
            case CUSTOMER_REQUEST:
                new UpdateCustomerFieldsTask().execute(data.getStringExtra("result"));
                break;
            }
        }
    }
    
    /**
     * With a customer, its id goes into the order and the id, name and address fields are filled,
     * with each address view bound to the customer as its geocodable; with null, the order's
     * customer_id becomes empty and every customer field and binding is cleared.
     */
    private void updateCustomerFields(RowCustomer cust)
    {
        if (cust != null)
        {
            OrderActivity.order.put("customer_id", cust.getId());
            customerId.setText(cust.getId());
            customerName.setText(cust.getString("name"));
            customerAddr1.setText(cust.getAddr1());
            customerAddr1.setGeocodable(cust);
            customerAddr2.setText(cust.getAddr2());
            customerAddr2.setGeocodable(cust);
            customerCsz.setText(cust.getCSZ());
            customerCsz.setGeocodable(cust);
        }
        else
        {
            OrderActivity.order.put("customer_id", "");
            customerId.setText("");
            customerName.setText("");
            customerAddr1.setText("");
            customerAddr1.setGeocodable(null);
            customerAddr2.setText("");
            customerAddr2.setGeocodable(null);
            customerCsz.setText("");
            customerCsz.setGeocodable(null);
        }
    }

    /**
     * Rebuilds the form from the order each time the fragment resumes, for example after returning
     * from CustomerActivity or the other-charge list; search mode only reapplies colors, so the
     * criteria already typed stay put.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (MODE != 3)
        {
            setupDisplay();
            if (MODE != 2)
            {
                setupAddUpdate();
            }
        }
        else
        {
            setTextColors();
        }
    }
    
    /**
     * onPreExecute runs on the UI thread before the request and clears the customer fields while
     * showing a dialog; doInBackground fetches /customers/<id> with no parameters and returns the
     * first parsed customer, or null; onPostExecute applies that result, so a failed or empty
     * lookup leaves the customer cleared.
     */
    class UpdateCustomerFieldsTask extends AsyncTask<String, Void, RowCustomer>
    {
        @Override
        protected void onPreExecute()
        {
            updateCustomerFields(null);
            pd = ProgressDialog.show(getActivity(), "", "Getting customer details...");
        }
        
        @Override
        protected RowCustomer doInBackground(String... params)
        {
            RowCustomer customer = null;
            try
            {
                HttpRequest request = TmsHttpRequest.get(activity.getApplicationContext(), 
                											"/customers/" + params[0], null);
                if (!request.isBodyEmpty() && request.code() == 200)
                {
                    CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                    List<RowCustomer> custs = parser.parseDataSet(request.body());
                    // More than one parsed customer still yields only the first.
                    if (custs.size() > 0)
                    {
                        customer = custs.get(0);
                    }
                }
            } catch (HttpRequest.HttpRequestException e)
            {
                Log.e(Util.getTag(activity.getApplicationContext()), "Unable to load customer", e);
            }
            return customer;
        }
        
        @Override
        protected void onPostExecute(RowCustomer cust)
        {
            pd.dismiss();
            updateCustomerFields(cust);
        }
    }
	 
	/**
	 * Derives the rating units from the selected method's label. "Distance" uses the bill distance
	 * as entered (empty gives 0, and a non-numeric string makes new BigDecimal throw
	 * NumberFormatException); "CWT" and "Tons" divide the larger of weight and minimum weight by
	 * 100 or 2000, rounded half up to two places; "Flat" is 1, and any other label is 0. With
	 * weight 4500 and minimum 1000, CWT gives 45.00 and Tons gives 2.25.
	 */
	private BigDecimal getRatingUnits()
	{
	    BigDecimal result;
	    String type = rateMethod.getSelectedItem().toString();
	    if (type.equals("Distance"))
	    {
	        result = Util.isEmptyString(billDistance.getText().toString()) ? BigDecimal.ZERO : new BigDecimal(billDistance.getText().toString());
	    }
	    else if (type.equals("CWT"))
	    {
	        // The empty test looks only at the weight field, so an empty weight gives 0 even when
	        // a minimum weight is entered.
	        result = Util.isEmptyString(weight.getText().toString()) ? BigDecimal.ZERO : getHighestWeight().divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
	    }
	    else if (type.equals("Tons"))
	    {
	        // Rounding example: a highest weight of 1235 gives 0.6175 tons, stored as 0.62.
	        result = Util.isEmptyString(weight.getText().toString()) ? BigDecimal.ZERO : getHighestWeight().divide(new BigDecimal(2000), 2, BigDecimal.ROUND_HALF_UP);
	    }
	    else if (type.equals("Flat"))
	    {
	        result = BigDecimal.ONE;
	    }
	    else
	    {
	        result = BigDecimal.ZERO;
	    }
	    return result;
	}

	/**
	 * Each other charge first updates its rate from the order, since that may depend on fields
	 * just edited, and then their total is set in USD. Only when the order holds both rate_units
	 * and rate are freight and pay gross set to units times rate, and total charges to that plus
	 * the other-charge total: units 20 at rate 3.50 gives 70, and with 15 of other charges the
	 * total is 85. If either key is missing, those three keep their previous values.
	 */
	public void recalculateTotals()
	{
	    for (RowOtherCharge charge : OrderActivity.order.getOtherCharges())
		{
			charge.updateRate(OrderActivity.order);
		}
	    otherChargeTotal.setCurrency(new Currency(OrderActivity.order.getOtherChargeTotal(), "USD"));
	    
	    if (OrderActivity.order.containsKey("rate_units") && OrderActivity.order.containsKey("rate"))
	    {
    	    BigDecimal unitsAmt = OrderActivity.order.getDecimal("rate_units");
    	    BigDecimal rateAmt = OrderActivity.order.getDecimal("rate");
    	    BigDecimal total = unitsAmt.multiply(rateAmt);
            freightCharge.setCurrency(new Currency(total, "USD"));
            payGross.setCurrency(new Currency(total, "USD"));
            // With no other-charge value, total charges equal the freight charge.
            if (otherChargeTotal.getCurrency() != null && otherChargeTotal.getCurrency().getValue() != null)
            {
                total = total.add(otherChargeTotal.getCurrency().getValue());
            }
            totalCharges.setCurrency(new Currency(total, "USD"));
	    }
	}
	
	/**
	 * Returns the larger of the weight and the minimum weight, with each text read through
	 * Util.sanitizeDecimal; weight 1800 with minimum 2000 gives 2000, and equal values return the
	 * minimum, which is the same number.
	 */
	private BigDecimal getHighestWeight()
	{
	    BigDecimal weightAmount = Util.sanitizeDecimal(weight.getText().toString());
	    BigDecimal minWeightAmount = Util.sanitizeDecimal(minWeight.getText().toString());
	    return weightAmount.compareTo(minWeightAmount) == 1 ? weightAmount : minWeightAmount;
	}
	
	/**
	 * Returns true and shows a toast for the first problem found: an empty customer id is checked
	 * before a collection method left at position 0. Only when both pass does it return false.
	 */
	public boolean dataHasErrors()
	{
	    boolean result = true;
	    if (Util.isEmptyString(customerId.getText()))
	    {
	        Toast.makeText(getActivity(), "You must select a customer to save this record.", Toast.LENGTH_SHORT).show();
	    }
        else if (billMethod.getSelectedItemPosition() == 0)
        {
            Toast.makeText(getActivity(), "You must select a collection method to save this record.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            result = false;
        }
	    return result;
	}
}
