/*
 * A screen fragment that shows one EDI order record, or serves as the search form for EDI orders,
 * using a layout in which each input field's view tag names the record key it shows. onCreateView
 * binds every view and hides the logistics rows when the feature flag is off. It then picks a mode
 * from the launching intent: setupSearch leaves the fields editable and adds date filters, while
 * setupDisplay locks them and fills them from the serialized order. In display mode, clickable
 * fields open the map-error list or fetch the linked dispatch order on a worker thread, and the
 * result is handed back to the UI thread through uiHandler.
 */
package com.tms.android.edi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.dsp.OrderActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.OrderParser;
import com.tms.android.models.RowEdiOrder;

import java.util.Arrays;
import java.util.List;

/**
 * Spinners are set from lists of stored codes whose order must match the spinner entries, because
 * a code's index in its list is used as the spinner position.
 */
public class EdiInfoFragment extends Fragment {
  View rootView;  
  /**
   * Shared by getInstance and clearInstance, so the same fragment object is handed out until
   * clearInstance drops it.
   */
  static EdiInfoFragment instance;
  /**
   * A single filter array, filled once in the static block, is attached to all four date fields in
   * search mode.
   */
  static InputFilter[] dateFilter = new InputFilter[1];

  Spinner appType;
  EditText respondByDate;
  EditText createDate;
  Spinner direction;
  EditText shipmentId;
  EditText partnerId;
  EditText replyBatchId;
  EditText ediOrderId;
  EditText purpose;
  EditText altPartnerId;
  EditText carrierId;
  EditText isaControlNo;
  EditText manifestId;
  EditText ediId;
  EditText gsDate;
  EditText readyToSend;
  EditText gsControlNo;
  EditText replyError;
  EditText replyCreateDate;
  EditText reason;
  EditText stControlNo;
  EditText remarks;
  EditText error;
  Spinner tenderStatus;
  EditText errorDescr;
  Spinner action;
  EditText tvMapErrors;
  EditText version;
  TableLayout layout;
  /**
   * True when the launching intent carries a "searchMode" extra; only the key's presence counts,
   * not its value.
   */
  boolean searchMode;
  Resources res;
  transient SharedPreferences prefs;
  RowEdiOrder order;
  Intent i;
  List<String> tenderStatusDbValues;
  List<String> replyActionDbValues;
  List<String> appTypeDbValues;
  ProgressDialog pd;
  Activity activity;
  
  static {
    dateFilter[0] = new DateInputFilter();
  }

  /**
   * Created when the fragment is constructed, so it posts to that thread's looper; the order
   * lookup thread uses it to reach the UI.
   */
  Handler uiHandler = new Handler();

  /**
   * Lazily creates the shared fragment on first call and returns that same object until
   * clearInstance resets it.
   */
  public static EdiInfoFragment getInstance() {
    if (instance == null) {
      instance = new EdiInfoFragment();
    }
    return instance;
  }

  public static void clearInstance() {
    instance = null;
  }

  /**
   * Binds every field before choosing a mode, because setupSearch and setupDisplay both use these
   * references and setFieldsEnabled touches nearly all of them.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_edi_info, container, false);
    layout = (TableLayout) rootView.findViewById(R.id.tableLayoutLoadTender);
    activity = getActivity();
    i = activity.getIntent();
    searchMode = i.hasExtra("searchMode");
    res = getResources();
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // Each list holds stored codes in spinner order; setupDisplay uses indexOf on them to turn a
    // code from the record into a spinner position.
    appTypeDbValues = Arrays.asList(res.getStringArray(R.array.edi_purpose_db_values));
    replyActionDbValues = Arrays.asList(res.getStringArray(R.array.edi_reply_action_db_values));
    tenderStatusDbValues = Arrays.asList(res.getStringArray(R.array.edi_tender_status_db_values));
    partnerId = (EditText) rootView.findViewById(R.id.partnerId);
    altPartnerId = (EditText) rootView.findViewById(R.id.altPartnerId);
    version = (EditText) rootView.findViewById(R.id.version);
    direction = (Spinner) rootView.findViewById(R.id.direction);
    shipmentId = (EditText) rootView.findViewById(R.id.shipmentId);
    ediOrderId = (EditText) rootView.findViewById(R.id.orderId);
    purpose = (EditText) rootView.findViewById(R.id.purpose);
    appType = (Spinner) rootView.findViewById(R.id.appType);
    ediId = (EditText) rootView.findViewById(R.id.id);
    respondByDate = (EditText) rootView.findViewById(R.id.respondByDate);
    createDate = (EditText) rootView.findViewById(R.id.createDate);
    gsDate = (EditText) rootView.findViewById(R.id.gsDate);
    isaControlNo = (EditText) rootView.findViewById(R.id.isaControlNo);
    gsControlNo = (EditText) rootView.findViewById(R.id.gsControlNo);
    stControlNo = (EditText) rootView.findViewById(R.id.stControlNo);
    carrierId = (EditText) rootView.findViewById(R.id.carrierId);
    manifestId = (EditText) rootView.findViewById(R.id.manifestId);
    tenderStatus = (Spinner) rootView.findViewById(R.id.tenderStatus);
    readyToSend = (EditText) rootView.findViewById(R.id.readyToSend);
    error = (EditText) rootView.findViewById(R.id.error);
    errorDescr = (EditText) rootView.findViewById(R.id.errorDescr);
    action = (Spinner) rootView.findViewById(R.id.action);
    replyCreateDate = (EditText) rootView.findViewById(R.id.replyCreateDate);
    reason = (EditText) rootView.findViewById(R.id.reason);
    remarks = (EditText) rootView.findViewById(R.id.remarks);
    replyError = (EditText) rootView.findViewById(R.id.replyError);
    replyBatchId = (EditText) rootView.findViewById(R.id.replybatchId);
    tvMapErrors = (EditText) rootView.findViewById(R.id.mapErrors);

    // Without the EDI logistics feature, the carrier, manifest, tender status, ready-to-send and
    // logistics error rows are hidden in both modes.
    if (!ContextWrapper.META.getBoolean("hasEDILogistics")) {
      rootView.findViewById(R.id.tableRowCarrierId).setVisibility(View.GONE);
      rootView.findViewById(R.id.logisticsLabel).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowManifestId).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowTenderStatus).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowReadyToSend).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowLogisticsError).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowLogisticsErrorDescr).setVisibility(View.GONE);
    }

    // The mode is fixed once per view creation; nothing switches it later.
    if (searchMode) {
      setupSearch();
    }
    else {
      setupDisplay();
    }

    return rootView;
  }

  /**
   * Spinners are enabled or disabled, but text fields only lose focusability, so in display mode
   * they still take the click listeners that setupDisplay adds to the order id and error fields.
   */
  public void setFieldsEnabled(boolean enabled) {
    direction.setEnabled(enabled);
    appType.setEnabled(enabled);
    tenderStatus.setEnabled(enabled);
    action.setEnabled(enabled);
    partnerId.setFocusable(enabled);
    altPartnerId.setFocusable(enabled);
    version.setFocusable(enabled);
    shipmentId.setFocusable(enabled);
    ediOrderId.setFocusable(enabled);
    purpose.setFocusable(enabled);
    ediId.setFocusable(enabled);
    respondByDate.setFocusable(enabled);
    createDate.setFocusable(enabled);
    gsDate.setFocusable(enabled);
    isaControlNo.setFocusable(enabled);
    gsControlNo.setFocusable(enabled);
    stControlNo.setFocusable(enabled);
    carrierId.setFocusable(enabled);
    manifestId.setFocusable(enabled);
    readyToSend.setFocusable(enabled);
    error.setFocusable(enabled);
    errorDescr.setFocusable(enabled);
    replyCreateDate.setFocusable(enabled);
    reason.setFocusable(enabled);
    remarks.setFocusable(enabled);
    replyError.setFocusable(enabled);
    replyBatchId.setFocusable(enabled);
    tvMapErrors.setFocusable(enabled);
  }

  public TableLayout getLayout() {
    return layout;
  }

  /**
   * Search mode: every field is editable, and the four date fields get the shared date input
   * filter.
   */
  public void setupSearch() {
    setFieldsEnabled(true);
    respondByDate.setFilters(dateFilter);
    createDate.setFilters(dateFilter);
    gsDate.setFilters(dateFilter);
    replyCreateDate.setFilters(dateFilter);
    
    //hide the map errors and error description rows
    rootView.findViewById(R.id.tableRowMapErrors).setVisibility(View.GONE);
    rootView.findViewById(R.id.tableRowLogisticsErrorDescr).setVisibility(View.GONE);
  }

  /**
   * Display mode: reads the RowEdiOrder passed as the "data" extra and copies each value into its
   * field, locking the fields first.
   */
  private void setupDisplay() {
    setFieldsEnabled(false);
    order = (RowEdiOrder) i.getExtras().getSerializable("data");

    List<TableRow> mapErrors = order.getEdiMapErrors();
    
    // Each field's tag holds the record key to read, so a field's layout tag and the record's key
    // names must agree.
    partnerId.setText(order.getString(partnerId.getTag().toString()));
    altPartnerId.setText(order.getString(altPartnerId.getTag().toString()));
    version.setText(order.getString(version.getTag().toString()));
    // Direction "I" selects spinner position 1 and any other value selects position 2; position 0
    // is never chosen here.
    direction.setSelection(order.getString(direction.getTag().toString()).equals("I") ? 1:2);
    shipmentId.setText(order.getString(shipmentId.getTag().toString()));
    ediOrderId.setText(order.getString(ediOrderId.getTag().toString()));
    // The order id becomes a link only when the record has an "order_id" and the dispatch order
    // entry screen is allowed; a tap fetches that order with launchOrderActivity.
    if (!Util.isEmptyString(order.getString("order_id")) &&
        ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryOrder")) {
      ediOrderId.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchOrderActivity(order.getString("order_id"));
        }
      });
    }
    purpose.setText(order.getString(purpose.getTag().toString()));
    // The app type spinner gets a one-item adapter holding the record's "__appTypeDescr" text, so
    // it shows that description instead of choosing from appTypeDbValues.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
    adapter.add(order.getString("__appTypeDescr"));
    appType.setAdapter(adapter);
    // The app type row is hidden only when the stored version is below 10 and the revision is at
    // most 3. For example, version 9 with revision 3 hides it, version 9 with revision 4 shows it,
    // and a missing version defaults to 10 and shows it.
    if (prefs.getInt("lmeVersion", 10) < 10 && prefs.getInt("lmeRevision", 2) <= 3) {
      rootView.findViewById(R.id.rowAppType).setVisibility(View.GONE);
    }
    ediId.setText(order.getString(ediId.getTag().toString()));
    respondByDate.setText(order.getDateTimeAsString(respondByDate.getTag().toString()));
    createDate.setText(order.getDateTimeAsString(createDate.getTag().toString()));
    gsDate.setText(order.getDateTimeAsString(gsDate.getTag().toString()));
    isaControlNo.setText(order.getString(isaControlNo.getTag().toString()));
    gsControlNo.setText(order.getString(gsControlNo.getTag().toString()));
    stControlNo.setText(order.getString(stControlNo.getTag().toString()));
    carrierId.setText(order.getString(carrierId.getTag().toString()));
    manifestId.setText(order.getString(manifestId.getTag().toString()));
    // The stored tender status code is looked up in tenderStatusDbValues, and its index becomes
    // the spinner position; the reply action on the spinner below is handled the same way.
    tenderStatus.setSelection(tenderStatusDbValues.indexOf(order.getString(tenderStatus.getTag().toString())));
    readyToSend.setText(order.getString(readyToSend.getTag().toString()));
    error.setText(String.valueOf(order.getString(error.getTag().toString())));
    errorDescr.setText(order.getString(errorDescr.getTag().toString()));
    action.setSelection(replyActionDbValues.indexOf(order.getString(action.getTag().toString())));
    replyCreateDate.setText(order.getDateTimeAsString(replyCreateDate.getTag().toString()));
    reason.setText(order.getString(reason.getTag().toString()));
    remarks.setText(order.getString(remarks.getTag().toString()));
    List<TableRow> replyErrors = order.getReplyEdiMapErrors();
    // A null or empty list leaves the field as laid out; otherwise it reads "Yes" in link colour
    // and opens the error list with type "replyEdiMapErrors".
    if (replyErrors != null && replyErrors.size() > 0) {
      replyError.setText("Yes");
      replyError.setTextColor(getResources().getColor(R.color.link_blue));
      replyError.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent();
          i.setClass(EdiInfoFragment.this.getActivity().getApplicationContext(), EdiMapErrorListActivity.class);
          i.putExtra("order", order);
          i.putExtra("type", "replyEdiMapErrors");
          startActivity(i);
        }
      });
    }
    replyBatchId.setText(order.getString(replyBatchId.getTag().toString()));
    // As with reply errors, but the list opened has type "ediMapErrors"; EdiMapErrorListActivity
    // uses that type to pick which error list to show.
    if (mapErrors != null && mapErrors.size() > 0) {
      tvMapErrors.setText("Yes");
      tvMapErrors.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          Intent i = new Intent();
          i.setClass(EdiInfoFragment.this.getActivity().getApplicationContext(), EdiMapErrorListActivity.class);
          i.putExtra("order", order);
          i.putExtra("type", "ediMapErrors");
          startActivity(i);
        }
      });
    }

    // With the feature on, the logistics rows still appear only for outbound records: any
    // direction other than "O" (case-insensitive) hides them.
    if (ContextWrapper.META.getBoolean("hasEDILogistics") && !order.getString("direction").equalsIgnoreCase("O")) {
      rootView.findViewById(R.id.tableRowCarrierId).setVisibility(View.GONE);
      rootView.findViewById(R.id.logisticsLabel).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowManifestId).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowTenderStatus).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowReadyToSend).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowLogisticsError).setVisibility(View.GONE);
      rootView.findViewById(R.id.tableRowLogisticsErrorDescr).setVisibility(View.GONE);
    }
  }

  /**
   * Shows a modal "Searching" dialog, fetches the order on a new thread, and posts the results to
   * uiHandler, because starting activities, toasts and dialog dismissal all happen on the UI
   * thread.
   */
  private void launchOrderActivity(final String orderId) {
    pd = ProgressDialog.show(activity, "", "Searching", true);
    Thread t = new Thread() {
      @Override
      public void run() {
        Looper.prepare();
        try {
          HttpRequest request = TmsHttpRequest.get(activity.getApplicationContext(),
              "/orders/" + orderId, null);
          // An empty body posts no activity launch; only the dismissal at the end of run follows.
          if (!request.isBodyEmpty()) {
            OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
            final List<RowOrders> orders = parser.parseDataSet(request.body());
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                // Nothing is opened for an empty result or once the fragment has been detached.
                if (orders.isEmpty() || getActivity() == null) {
                  return;
                }
                Intent i = new Intent();
                i.setClass(getActivity().getApplicationContext(), OrderActivity.class);
                // Only the first parsed row is used.
                i.putExtra("data", orders.get(0));
                pd.dismiss();
                startActivity(i);
              }
            });
          }
        } catch (Exception e) {
          Log.e(Util.getTag(activity.getApplicationContext()), "Unable to parse results", e);
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(activity.getApplicationContext(), "Unable to load order",
                  Toast.LENGTH_SHORT).show();
            }
          });
        }
        // Posted on every path, including success, empty body and failure, so the progress dialog
        // is always closed.
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            pd.dismiss();
          }
        });
      }
    };
    t.start();
  }
}
