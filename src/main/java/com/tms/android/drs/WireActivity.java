/*
 * Shows a form for creating, viewing or searching money wires, choosing its behaviour from the
 * integer "mode" extra read in onCreate. In add mode a default wire is fetched first, and only
 * then is the form wired up. Focus listeners and picker results then chain background tasks that
 * resolve the payee from the driver, validate the payee, list the order's movements, load wire
 * codes and load fuel cards with a check count. Those tasks share state through activity fields
 * (driverId, payeeId, orderId, wireCode, fuelCard, xml, responseMessage); each keeps its own
 * progress dialog. Sending builds an XML attribute string from the fields and PUTs it. Search
 * mode packs the non-empty fields into a map for a separate search screen.
 */
package com.tms.android.drs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.OrderParser;
import com.tms.android.lib.parsers.PayeeParser;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.parsers.FuelCardParser;
import com.tms.android.parsers.WireCodeParser;
import com.tms.android.parsers.WireParser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Every form view's tag doubles as a column name: it is the key for reading wireRow, for matching
 * edit-deny rows and for naming search parameters.
 */
public class WireActivity extends LmeActivity {


    /**
     * Request codes passed to startActivityForResult by the three picker buttons. onActivityResult
     * dispatches on them to copy the picked "result" string into the matching field.
     */
    public final static int DRIVER_REQUEST = 0;
    public final static int PAYEE_REQUEST = 1;
    public final static int ORDER_REQUEST = 2;


    /**
     * Driver picker; its text feeds driverId, which drives the payee lookup and the fuel-card
     * payee choice.
     */
    @InjectView (R.id.driverId)
    ThumbEdit thumbDriver;

    /**
     * Payee picker; a non-empty payee is required before verifyData lets a wire be sent.
     */
    @InjectView (R.id.payeeId)
    ThumbEdit thumbPayee;

    @InjectView (R.id.user_id)
    EditText editUserId;

    /**
     * Free-text order entry, used when no movement was passed in or in search mode; the spinner
     * below is used when a movement supplies its orders.
     */
    @InjectView (R.id.orderId_edit)
    ThumbEdit thumbOrderId;

    @InjectView (R.id.orderId_spinner)
    Spinner spinOrderId;

    /**
     * Free-text move entry, shown only in search mode; in add mode the move spinner is filled from
     * the chosen order instead.
     */
    @InjectView (R.id.moveId_edit)
    EditText editMoveId;

    @InjectView (R.id.moveId_spinner)
    Spinner spinMoveId;

    @InjectView (R.id.trans_date_time)
    DateTimeEdit editTransDateTime;

    @InjectView (R.id.manifest_id)
    EditText editManifestId;

    @InjectView (R.id.wireCode)
    Spinner spinWireCode;

    @InjectView (R.id.description)
    EditText editDescription;

    @InjectView (R.id.fuelCardId)
    Spinner spinFuelCard;

    @InjectView (R.id.checkCode)
    EditText editCheckCode;

    @InjectView (R.id.controlNumber)
    EditText editControlNumber;

    @InjectView (R.id.amount)
    EditText editAmount;

    /**
     * When checked, check code and control number are cleared and locked; when unchecked, both
     * must be typed before sending.
     */
    @InjectView (R.id.generateCheckCode)
    CheckBox checkGenerateCheckCode;

    @InjectView (R.id.createDeduction)
    CheckBox checkCreateDeduction;

    /**
     * Its checked state is sent as the "zmitWire" request parameter rather than inside the XML.
     */
    @InjectView(R.id.zmitWire)
    CheckBox checkSendWire;


    /**
     * Kept so setupDisplay can later read the "data" extra, which GetDefaultWireTask also writes
     * in add mode.
     */
    Intent intent;
    /**
     * The wire being shown or built: in add mode it is the default row from /wires/new, otherwise
     * the serialized "data" extra.
     */
    TableRow wireRow;
    /**
     * Optional movement the wire belongs to; when set, order and move come from it, the payee view
     * is locked, and the driver and payee are taken from its drivers.
     */
    RowMovement moveRow;
    /**
     * Row of the currently selected wire code, set by WireCodeSelectedListener; verifyData,
     * sendWire, the fuel-card task and getVendorName all read it.
     */
    TableRow wireCode;
    /**
     * Selected fuel card: set to the first loaded card by the fuel-card task, then to whatever the
     * user selects.
     */
    TableRow fuelCard;
    /**
     * payeeId, driverId and orderId are snapshots of the picker texts taken on focus loss or
     * picker return; the background tasks read these fields rather than the views.
     */
    String payeeId;
    String driverId;
    String orderId;
    /**
     * Written by sendWire just before sendWireTask starts and read by that task's background
     * thread as the request body.
     */
    String xml;
    /**
     * Body of the send response, shown as a toast on success or in an error dialog otherwise.
     */
    String responseMessage;
    // Modes: 0 = add, 1 = edit, 2 = display, 3 = search.
    int MODE;

    /**
     * Spinner adapters are recreated by each setup path; the tasks later add to or clear whichever
     * instance is current.
     */
    ArrayAdapter<TableRow> wireCodeAdapter;
    ArrayAdapter<TableRow> fuelCardAdapter;
    ArrayAdapter<TableRow> moveIdAdapter;
    ArrayAdapter<TableRow> orderIdAdapter;

    // Workaround used to disable menu button add if payee cannot be validated.
    boolean disableAddButtonForPayee = false;
    /**
     * True while the wire-code list loads; the driver focus listener and fillDriverAdapter skip
     * the payee lookup during that window.
     */
    boolean isInFillWireTypesTask = false;
    /**
     * Search-mode flags set the first time the user toggles a checkbox, so an untouched checkbox
     * adds no Y/N filter to the search.
     */
    boolean hasCheckCodeCheckboxEverBeenSet = false;
    boolean hasCreateDeductionCheckboxEverBeenSet = false;


    /**
     * Dispatches on mode: 3 builds the search form, 0 fetches a default wire and then builds the
     * add form, and anything else builds the display form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wire);

        ButterKnife.inject(this);

        // Retrieve the passed-in movement to which the wire is to be added.
        intent = getIntent();
        // An intent without a "move" entry leaves moveRow null, which selects the free-entry order
        // and move path throughout.
        moveRow = (RowMovement) intent.getExtras().get("move");
        if (moveRow != null) {
            Log.i(Util.getTag(getApplicationContext()), "Move passed. id=[" + moveRow.getString("id") + "]");
        }

        // Mode 1 also goes through setupDisplay, but only mode 2 disables the fields there, so an
        // edit form stays editable.
        MODE = intent.getIntExtra("mode", 2);

        if (MODE == 3) {
            setupSearch();
        }
        else if (MODE == 0) {
            // The add form is not set up here; GetDefaultWireTask calls setupAddWire only after
            // wireRow has arrived.
            new GetDefaultWireTask().execute();
        }
        else {
            setupDisplay();
        }
    }


    /**
     * Re-run through invalidateOptionsMenu after each payee validation, so the send item's state
     * follows disableAddButtonForPayee. Modes 1 and 2 inflate no menu items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        switch (MODE) {
            case 0:
                inflater.inflate(R.menu.send_cancel, menu);
                break;

            case 3:
                inflater.inflate(R.menu.search_only, menu);
                break;

            default:
                break;
        }
        // In add mode the send item is hidden when the entry screen is not allowed by
        // ContextWrapper.META. Otherwise it is enabled, or disabled and dimmed to alpha 64 of 255
        // while the payee is unvalidated.
        if (MODE == 0) {
            for (int i=0; i<menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.menu_send) {
                    if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryWire")) {
                        menu.getItem(i).setVisible(false);
                    }
                    else {
                        if (disableAddButtonForPayee) {
                            menu.getItem(i).setEnabled(false);
                            menu.getItem(i).getIcon().setAlpha(64);
                        }
                        else {
                            menu.getItem(i).setEnabled(true);
                            menu.getItem(i).getIcon().setAlpha(255);
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Always returns true, so every item is treated as handled, including unknown ids.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                cancelAddWire();
                break;
            case R.id.menu_send:
                sendWire();
                break;
            case R.id.menu_search:
                performSearch();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Requires wireRow to be loaded. Installs pickers and focus listeners, fills the order and
     * move spinners from moveRow when present, then starts the default values, enabling and edit
     * permissions in that order.
     */
    private void setupAddWire()
    {
        thumbDriver.setThumbKind("DRIVER");
        thumbDriver.setButtonOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens only while the edit text is focusable, so
                        // setEditPermissions and display mode also block the picker.
                        if (thumbDriver.getEditText().isFocusable())
                            startActivityForResult(thumbDriver.getIntent(), DRIVER_REQUEST);
                    }
                }
        );
        thumbDriver.getEditText().setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // On focus loss the driver id is uppercased and resolved to a payee. This
                        // is skipped while wire codes load, because fillDriverAdapter sets the
                        // same text during that load.
                        if (!hasFocus && ! isInFillWireTypesTask) {
                            thumbDriver.setText(thumbDriver.getText().toUpperCase());
                            driverId = thumbDriver.getText();
                            if (driverId != null && ! driverId.isEmpty()) {
                                setPayeeFromDriverId();
                            }
                        }
                    }
                }
        );

        thumbPayee.setThumbKind("DRIVER_PAYEE");
        thumbPayee.getEditText().setHint(R.string.required);
        thumbPayee.getEditText().setHintTextColor(getResources().getColor(R.color.disabled_text));
        thumbPayee.setButtonOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (thumbPayee.getEditText().isFocusable())
                            startActivityForResult(thumbPayee.getIntent(), PAYEE_REQUEST);
                    }
                }
        );
        thumbPayee.getEditText().setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Leaving the payee field uppercases it and, when it is non-empty, checks
                        // on the server whether it can be used.
                        if (!hasFocus) {
                            thumbPayee.setText(thumbPayee.getText().toUpperCase());
                            payeeId = thumbPayee.getText();

                            if (payeeId != null && ! payeeId.isEmpty()) {
                                new ValidatePayeeTask().execute();
                            }
                        }
                    }
                }
        );
        // With a movement, the payee comes from the movement or its drivers and cannot be typed.
        if (moveRow != null) {
            thumbPayee.setEnabled(false);
        }

        // User id and transaction time come from the default wire and are never editable outside
        // search mode.
        editUserId.setText(wireRow.getString(editUserId.getTag().toString()));

        editTransDateTime.setDate(wireRow.getDate(editTransDateTime.getTag().toString()));


        thumbOrderId.setThumbKind("ORDERS_WIRE");
        thumbOrderId.setButtonOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (thumbOrderId.getEditText().isFocusable())
                            startActivityForResult(thumbOrderId.getIntent(), ORDER_REQUEST);
                    }
                }
        );
        thumbOrderId.getEditText().setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Leaving the order field with a value reloads the move spinner from that
                        // order's movements.
                        if (!hasFocus) {
                            orderId = thumbOrderId.getText();
                            if (orderId != null && ! orderId.isEmpty()) {
                                new FillMoveAdapterFromOrderTask().execute();
                            }
                        }
                    }
                }
        );

        // Movement path: the order spinner lists the movement's "orders" child rows, and the move
        // spinner holds only this movement.
        if (moveRow != null) {
            orderIdAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            orderIdAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            List<RowOrders> ordList = (List<RowOrders>) moveRow.getChildRows().get("orders");
            // A blank first entry is added only when there are several orders, so none is
            // preselected; for example, 3 orders give 4 entries with the blank at position 0,
            // while a single order is selected automatically.
            if (ordList.size() > 1) {
                TableRow orderID = new TableRow();
                orderID.setString("id", "");
                orderIdAdapter.add(orderID);
            }
            for (RowOrders ord : ordList) {
                TableRow orderID = new TableRow();
                orderID.setString("id", ord.getString("id"));
                orderIdAdapter.add(orderID);
            }
            spinOrderId.setAdapter(orderIdAdapter);

            TableRow moveID = new TableRow();
            moveID.setString("id", moveRow.getString("id"));
            moveIdAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            moveIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            moveIdAdapter.add(moveID);
            spinMoveId.setAdapter(moveIdAdapter);

            editManifestId.setText(moveRow.getString(editManifestId.getTag().toString()));
        }
        else {
            // No movement: the free-text order row replaces the order spinner, and the move
            // spinner starts empty until FillMoveAdapterFromOrderTask fills it.
            findViewById(R.id.orderId_editRow).setVisibility(View.VISIBLE);
            findViewById(R.id.orderId_spinnerRow).setVisibility(View.GONE);

            moveIdAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            moveIdAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinMoveId.setAdapter(moveIdAdapter);
        }
        // The wire-code adapter starts empty; FillWireTypesAdapterTask fills it after
        // setDefaultValues starts that task.
        wireCodeAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
        wireCodeAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinWireCode.setAdapter(wireCodeAdapter);
        spinWireCode.setOnItemSelectedListener(new WireCodeSelectedListener());

        fuelCardAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
        fuelCardAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinFuelCard.setAdapter(fuelCardAdapter);
        spinFuelCard.setOnItemSelectedListener(new FuelCardSelectedListener());

        // The manual check fields start locked; the listener below clears and relocks them
        // whenever auto-generation is turned back on.
        editCheckCode.setEnabled(false);
        editControlNumber.setEnabled(false);
        checkGenerateCheckCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editCheckCode.setText("");
                    editCheckCode.setEnabled(false);
                    editControlNumber.setText("");
                    editControlNumber.setEnabled(false);
                }
                else {
                    editCheckCode.setEnabled(true);
                    editControlNumber.setEnabled(true);
                }
            }
        });

        editAmount.setHint(R.string.required);

        // Hides the rows of tableLayout1 that are configured as hidden for the "unposted_wire"
        // table.
        LmeUtil.setFieldsHidden((TableLayout) findViewById(R.id.tableLayout1), "unposted_wire");

        // setEditPermissions runs last so its denies override the blanket enabling done by
        // setFieldsEnabled(true).
        setDefaultValues();

        setFieldsEnabled(true);

        setEditPermissions();
    }

    /**
     * Selects the first entry whose "id" matches case-insensitively; with no match the current
     * selection stays unchanged.
     */
    private void setWireCodeSpinnerSelection(String wireCode)
    {
        for (int i=0; i<spinWireCode.getCount(); i++) {
            if (((TableRow)spinWireCode.getItemAtPosition(i)).getString("id").equalsIgnoreCase(wireCode)) {
                spinWireCode.setSelection(i);
                break;
            }
        }
    }


    /**
     * For a brokerage movement with an override payee, that payee is used and the driver picker is
     * locked; otherwise the driver comes from the movement's first driver. Either way the
     * wire-code list is then loaded.
     */
    private void setDefaultValues()
    {
        if (moveRow != null) {
            if (moveRow.getBoolean("brokerage") == true && ! Util.isEmptyString(moveRow.getString("override_payee_id"))) {
                thumbPayee.setText(moveRow.getString("override_payee_id"));
                thumbDriver.setEnabled(false);
                thumbDriver.setClickable(false);
            }
            else {
                fillDriverAdapter();
                thumbDriver.setEnabled(true);
                thumbDriver.setClickable(true);
            }
        }

        new FillWireTypesAdapterTask().execute();
    }

    /**
     * Runs before FillWireTypesAdapterTask is started in setDefaultValues, so the flag is still
     * false in add mode and the payee lookup happens at once.
     */
    private void fillDriverAdapter()
    {
        if (moveRow.getDriver1() != null && moveRow.getDriver1().getId() != null) {
            thumbDriver.setText(moveRow.getDriver1().getId());
            if( ! isInFillWireTypesTask) {
                thumbDriver.setText(thumbDriver.getText().toUpperCase());
                driverId = thumbDriver.getText();
                setPayeeFromDriverId();
            }
        }
    }

    /**
     * Compares each deny row's "item" with the view tags; the first match locks that view and
     * moves on to the next row. Some views are locked with setEnabled(false), others only with
     * setFocusableInTouchMode(false).
     */
    private void setEditPermissions()
    {
        for (TableRow row : ContextWrapper.META.getTableEditDenies("unposted_wire")) {
            if (row.getString("item").equals(thumbDriver.getTag().toString())) {
                thumbDriver.setEnabled(false);
                continue;
            }
            if (row.getString("item").equals(thumbPayee.getTag().toString())) {
                thumbPayee.setFocusableInTouchMode(false);
                continue;
            }
            // An order deny locks both the order spinner and the free-text order picker, whichever
            // one is shown.
            if (row.getString("item").equals(spinOrderId.getTag().toString())) {
                spinOrderId.setFocusableInTouchMode(false);
                thumbOrderId.setEnabled(false);
                continue;
            }
            if (row.getString("item").equals(spinMoveId.getTag().toString())) {
                spinMoveId.setFocusableInTouchMode(false);
                continue;
            }
            if (row.getString("item").equals(spinWireCode.getTag().toString())) {
                spinWireCode.setEnabled(false);
                continue;
            }
            if (row.getString("item").equals(editDescription.getTag().toString())) {
                editDescription.setFocusableInTouchMode(false);
                continue;
            }
            if (row.getString("item").equals(editCheckCode.getTag().toString())) {
                editCheckCode.setFocusableInTouchMode(false);
                continue;
            }
            if (row.getString("item").equals(editControlNumber.getTag().toString())) {
                editControlNumber.setFocusableInTouchMode(false);
                continue;
            }
            if (row.getString("item").equals(editAmount.getTag().toString())) {
                editAmount.setFocusableInTouchMode(false);
                continue;
            }
            if (row.getString("item").equals(checkGenerateCheckCode.getTag().toString())) {
                checkGenerateCheckCode.setEnabled(false);
                continue;
            }
            if (row.getString("item").equals(checkSendWire.getTag().toString())) {
                checkSendWire.setEnabled(false);
                continue;
            }
            if (row.getString("item").equals(checkCreateDeduction.getTag().toString())) {
                checkCreateDeduction.setEnabled(false);
                continue;
            }
        }
    }

    /**
     * Used for modes 1 and 2, and again when an edit is discarded. It fills every view from
     * wireRow, keyed by the view tags.
     */
    private void setupDisplay()
    {
        // wireRow is reused when it is already loaded, so re-entering from cancelEdit shows the
        // same row.
        if (wireRow == null) {
            wireRow = (TableRow) intent.getExtras().getSerializable("data");
        }

        thumbDriver.setText(wireRow.getString(thumbDriver.getTag().toString()));
        thumbPayee.setText(wireRow.getString(thumbPayee.getTag().toString()));

        editUserId.setText(wireRow.getString(editUserId.getTag().toString()));
        editManifestId.setText(wireRow.getString(editManifestId.getTag().toString()));

        editTransDateTime.setDate(wireRow.getDate(editTransDateTime.getTag().toString()));

        // Display mode only: each spinner gets a one-entry adapter holding the stored id, so the
        // saved value shows without loading any lists.
        if (MODE == 2) {
            TableRow orderID = new TableRow();
            orderID.setString("id", wireRow.getString(spinOrderId.getTag().toString()));
            orderIdAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            orderIdAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            orderIdAdapter.add(orderID);
            spinOrderId.setAdapter(orderIdAdapter);

            TableRow moveID = new TableRow();
            moveID.setString("id", wireRow.getString(spinMoveId.getTag().toString()));
            moveIdAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            moveIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            moveIdAdapter.add(moveID);
            spinMoveId.setAdapter(moveIdAdapter);

            TableRow wireCodeID = new TableRow();
            wireCodeID.setString("id", wireRow.getString(spinWireCode.getTag().toString()));
            wireCodeID.setDescriptionField(editDescription.getTag().toString());
            wireCodeAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            wireCodeAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            wireCodeAdapter.add(wireCodeID);
            spinWireCode.setAdapter(wireCodeAdapter);

            TableRow fuelCardID = new TableRow();
            fuelCardID.setString("id", wireRow.getString(spinFuelCard.getTag().toString()));
            fuelCardAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
            fuelCardAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            fuelCardAdapter.add(fuelCardID);
            spinFuelCard.setAdapter(fuelCardAdapter);
        }

        editDescription.setText(wireRow.getString(editDescription.getTag().toString()));

        editCheckCode.setText(wireRow.getString(editCheckCode.getTag().toString()));
        // A long click copies a non-empty check code to the clipboard and consumes the event; on
        // an empty field it returns false so the default long-click handling runs.
        editCheckCode.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if ( ! ((EditText) v).getText().toString().isEmpty()) {
                            Log.i(Util.getTag(getApplicationContext()), "Caught long click on editCheckCode.");
                            ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipMan.setPrimaryClip(ClipData.newPlainText("Check Code", editCheckCode.getText()));
                            Toast.makeText(WireActivity.this, "Check Code copied to clipboard.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
        );

        editControlNumber.setText(wireRow.getString(editControlNumber.getTag().toString()));
        editControlNumber.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (! ((EditText) v).getText().toString().isEmpty()) {
                            Log.i(Util.getTag(getApplicationContext()), "Caught long click on editControlNumber.");
                            ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipMan.setPrimaryClip(ClipData.newPlainText("Check Number", editControlNumber.getText()));
                            Toast.makeText(WireActivity.this, "Check Number copied to clipboard.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
        );

        editAmount.setText(wireRow.getString(editAmount.getTag().toString()));

        checkGenerateCheckCode.setChecked(wireRow.getBoolean(checkGenerateCheckCode.getTag().toString()));
        checkCreateDeduction.setChecked(wireRow.getBoolean(checkCreateDeduction.getTag().toString()));


        // Only pure display locks the fields and hides the send-wire row.
        if (MODE == 2) {
            setFieldsEnabled(false);
            findViewById(R.id.zmitWireRow).setVisibility(View.GONE);
        }
    }

    /**
     * Add mode toggles the spinners with setEnabled; the other modes toggle only
     * setFocusableInTouchMode on them.
     */
    private void setFieldsEnabled(boolean enabled)
    {
        if ( ! enabled) {
            thumbDriver.setDisplayMode();
            thumbPayee.setDisplayMode();
        }
        else {
            thumbDriver.setEditMode();
            thumbPayee.setEditMode();
        }

        if (MODE != 0) {
            spinOrderId.setFocusableInTouchMode(enabled);
            spinMoveId.setFocusableInTouchMode(enabled);
        }
        else {
            spinOrderId.setEnabled(enabled);
            spinMoveId.setEnabled(enabled);
        }
        thumbOrderId.setEnabled(enabled);
        editMoveId.setEnabled(enabled);

        if (MODE != 0) {
            spinWireCode.setFocusableInTouchMode(enabled);
            spinFuelCard.setFocusableInTouchMode(enabled);
        }
        else {
            spinWireCode.setEnabled(enabled);
            spinFuelCard.setEnabled(enabled);
        }
        editDescription.setEnabled(enabled);

        // When disabled, the check fields stay enabled and long-clickable but not focusable, so
        // the clipboard copy handlers still work while typing is blocked.
        if (enabled) {
            editCheckCode.setEnabled(true);
            editControlNumber.setEnabled(true);
        }
        else {
            editCheckCode.setEnabled(true);
            editCheckCode.setFocusableInTouchMode(true);
            editCheckCode.setFocusable(false);
            editCheckCode.setLongClickable(true);

            editControlNumber.setEnabled(true);
            editControlNumber.setFocusableInTouchMode(true);
            editControlNumber.setFocusable(false);
            editControlNumber.setLongClickable(true);
        }
        editAmount.setEnabled(enabled);
        checkGenerateCheckCode.setEnabled(enabled);
        checkCreateDeduction.setEnabled(enabled);
        checkSendWire.setEnabled(enabled);

        // User id and transaction time are editable only in search mode, where they act as
        // filters.
        if (MODE != 3) {
            editUserId.setEnabled(false);
            editTransDateTime.setEnabled(false);
        }
        else {
            editUserId.setEnabled(true);
            editTransDateTime.setEnabled(true);
        }
        editManifestId.setEnabled(enabled);
    }

    /**
     * Applies the default wire code; the selection fires WireCodeSelectedListener, which fills the
     * description and the deduction flag and may start the fuel-card task. Focus then goes to the
     * driver, or to the amount when a movement already supplies the driver.
     */
    private void populateFieldsFromDefaultWire()
    {
        setWireCodeSpinnerSelection(wireRow.getString("wirecode_id"));

        if (moveRow == null) {
            thumbDriver.getEditText().requestFocus();
        }
        else {
            editAmount.requestFocus();
        }
    }


    /**
     * true means auto-generate: the box is checked and the manual fields are locked. false means
     * the box is unchecked and locked, and the check code and control number must be typed, as
     * verifyData requires.
     */
    private void setCheckFieldsEnabled(boolean enabled)
    {
        checkGenerateCheckCode.setChecked(enabled);
        checkGenerateCheckCode.setEnabled(enabled && ! isEditDenied(checkGenerateCheckCode));
        editCheckCode.setEnabled( ! enabled);
        editControlNumber.setEnabled( ! enabled);
    }

    private boolean isEditDenied(View view)
    {
        for (TableRow row : ContextWrapper.META.getTableEditDenies("unposted_wire")) {
            if (row.getString("item").equals(view.getTag().toString())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked payee is revalidated; an empty pick returns without changing the send button's
        // state.
        if(resultCode == RESULT_OK && requestCode == PAYEE_REQUEST) {
            thumbPayee.setText(data.getStringExtra("result"));
            payeeId = thumbPayee.getText();
            if (payeeId == null || payeeId.isEmpty()) {
                return;
            }

            new ValidatePayeeTask().execute();
        }
        else
        if(resultCode == RESULT_OK && requestCode == DRIVER_REQUEST) {
            // A picked driver is used as returned, without the uppercasing that the focus listener
            // applies, and outside search mode is resolved to a payee.
            thumbDriver.setText(data.getStringExtra("result"));
            driverId = thumbDriver.getText();
            if (MODE != 3) {
                setPayeeFromDriverId();
            }
        }
        else
        if(resultCode == RESULT_OK && requestCode == ORDER_REQUEST) {
            // A picked order reloads the move list only when it is non-empty and not in search mode.
            thumbOrderId.setText(data.getStringExtra("result"));
            orderId = thumbOrderId.getText();
            if (MODE != 3 && orderId != null && ! orderId.isEmpty()) {
                new FillMoveAdapterFromOrderTask().execute();
            }
        }
    }

    /**
     * With a movement, a driver matching driver 1 or driver 2 supplies the payee directly and only
     * the payee view is set; any other driver is looked up on the server. Without a movement, the
     * lookup runs only when no payee has been entered yet.
     */
    private void setPayeeFromDriverId()
    {
        if (moveRow != null) {
            if (moveRow.getDriver1() != null && moveRow.getDriver1().getId().equals(driverId)) {
                thumbPayee.setText(moveRow.getDriver1().getString("payee_id"));
            }
            else
            if (moveRow.getDriver2() != null && moveRow.getDriver2().getId().equals(driverId)) {
                thumbPayee.setText(moveRow.getDriver2().getString("payee_id"));
            }
            else {
                new GetDriverPayeeTask().execute();
            }
        }
        else {
            if (payeeId == null || payeeId.isEmpty()) {
                new GetDriverPayeeTask().execute();
            }
        }
    }

    /**
     * Maps the single-letter fuel_interface_id of the selected wire code to a display name for
     * messages; an unlisted letter is returned unchanged.
     */
    private String getVendorName()
    {
        String vendorId = wireCode.getString("fuel_interface_id");
        switch (vendorId) {
            case "T":
                vendorId = "TCheck";
                break;
            case "C":
                vendorId = "Comdata";
                break;
            case "A":
                vendorId = "FleetOne";
                break;
            case "U":
                vendorId = "USBank";
                break;
            case "E":
                vendorId = "EFS";
                break;
            case "Q":
                vendorId = "QuickQ";
                break;
            case "H":
                vendorId = "TCH";
                break;
        }
        return vendorId;
    }

    /**
     * Only after verifyData passes are the XML body and the parameters built and handed to
     * sendWireTask.
     */
    private void sendWire()
    {
        if (verifyData()) {
            xml = dataToXml();
            Log.d(Util.getTag(getApplicationContext()), xml);
            HashMap<String, String> params = new HashMap();
            // Sent as the string "true" or "false".
            params.put("zmitWire", String.valueOf(checkSendWire.isChecked()));

            try {
                // The fuel card id is added only for wire_type "A" with a non-empty card id.
                if ("A".equals(wireCode.getString("wire_type"))) {
                    if (fuelCard != null) {
                        if ( ! Util.isEmptyString(fuelCard.getString("id"))) {
                            params.put("fuelCardId", fuelCard.getString("id"));
                        }
                    }
                }
            }
            catch (Exception e) {
                // Ignored: the wire is sent without a fuel card ID.
            }
            new sendWireTask().execute(params);
        }
    }

    /**
     * Checks run in a fixed order (amount, payee, wire code, fuel card for type "A", manual check
     * fields); the first failure is shown in a dialog and returns false.
     */
    private boolean verifyData()
    {
        if (Util.isEmptyString(editAmount.getText().toString())) {
            Util.showDialogError(this, "Check amount cannot be blank.");
            return false;
        }
        if (Util.isEmptyString(thumbPayee.getText())) {
            Util.showDialogError(this, "Payee cannot be determined.");
            return false;
        }
        if (wireCode == null || Util.isEmptyString(wireCode.getString("id"))) {
            Util.showDialogError(this, "Wire code cannot be blank.");
            return false;
        }
        // For example, wire_type "A" with no card loaded, or with a card whose id is blank, stops
        // here.
        if ("A".equals(wireCode.getString("wire_type")) && (fuelCard == null || Util.isEmptyString(fuelCard.getString("id")))) {
            Util.showDialogError(this, "A Fuel Card is required for ATM Cash Transactions.");
            return false;
        }

        // With auto-generation off, both manual fields must be filled.
        if ( ! checkGenerateCheckCode.isChecked()) {
            if (Util.isEmptyString(editCheckCode.getText().toString())) {
                Util.showDialogError(this, "Check code must be entered to create this record.");
                return false;
            }
            if (Util.isEmptyString(editControlNumber.getText().toString())) {
                Util.showDialogError(this, "Control number must be entered to create this record.");
                return false;
            }
        }

        return true;
    }

    /**
     * Builds one self-closing unposted_wire element, for example movement_id="12" order_id="34"
     * ... />. Description, check code, check number and driver are omitted when empty, and the two
     * flags are written as true or false.
     */
    private String dataToXml()
    {
        StringBuilder builder = new StringBuilder("<unposted_wire ");

        if (moveRow != null) {
            builder.append("movement_id=\"").append(escapeXmlAttribute(moveRow.getString("id"))).append("\" ");
        }
        else {
            // Without a movement, the move id is the text of the selected move-spinner entry, or
            // empty when nothing is selected.
            String pickedMove = "";
            if (spinMoveId.getSelectedItem() != null) {
                pickedMove = spinMoveId.getSelectedItem().toString();
            }
            builder.append("movement_id=\"").append(escapeXmlAttribute(pickedMove)).append("\" ");
        }
        if (moveRow != null) {
            // With a movement, the order comes from the order spinner's current entry, which can
            // be the blank entry when there are several orders.
            builder.append("order_id=\"").append(escapeXmlAttribute(spinOrderId.getSelectedItem().toString())).append("\" ");
        }
        else {
            builder.append("order_id=\"").append(escapeXmlAttribute(thumbOrderId.getText())).append("\" ");
        }
        builder.append("payee_id=\"").append(escapeXmlAttribute(thumbPayee.getText())).append("\" ");
        if ( ! Util.isEmptyString(driverId)) {
            builder.append("driver_id=\"").append(escapeXmlAttribute(driverId)).append("\" ");
        }
        builder.append("wirecode_id=\"").append(escapeXmlAttribute(wireCode.getString("id"))).append("\" ");
        if ( ! Util.isEmptyString(editDescription.getText().toString())) {
            builder.append("descr=\"").append(escapeXmlAttribute(editDescription.getText().toString())).append("\" ");
        }
        if ( ! Util.isEmptyString(editCheckCode.getText().toString())) {
            builder.append("check_code=\"").append(escapeXmlAttribute(editCheckCode.getText().toString())).append("\" ");
        }
        if ( ! Util.isEmptyString(editControlNumber.getText().toString())) {
            builder.append("check_number=\"").append(escapeXmlAttribute(editControlNumber.getText().toString())).append("\" ");
        }
        builder.append("check_amount=\"").append(escapeXmlAttribute(editAmount.getText().toString())).append("\" ");
        builder.append("deduct_flag=\"").append(checkCreateDeduction.isChecked()).append("\" ");
        builder.append("autogen_check_code=\"").append(checkGenerateCheckCode.isChecked()).append("\" ");
        builder.append("user_id=\"").append(escapeXmlAttribute(editUserId.getText().toString())).append("\" ");
        builder.append("manifest_id=\"").append(escapeXmlAttribute(editManifestId.getText().toString())).append("\" ");
        // The date goes through DataFormatter.dateXmlConvert and is not passed to
        // escapeXmlAttribute.
        builder.append("trans_date_time=\"").append(DataFormatter.dateXmlConvert(editTransDateTime.getDate())).append("\" ");
        builder.append(" />");
        return builder.toString();
    }

    // Escapes a value for use inside a double-quoted XML attribute.
    private static String escapeXmlAttribute(String value)
    {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again;
        // for example a<"b becomes a&lt;&quot;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Discard finishes the activity without a result; cancel only closes the dialog.
     */
    private void cancelAddWire()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getResources().getString(R.string.cancel_message));
        alert.setCancelable(true)
                .setPositiveButton(
                        getResources().getString(R.string.menu_discard),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WireActivity.this.finish();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.menu_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }


    /*
     * Nested inline classes
     */

    class sendWireTask extends AsyncTask<HashMap<String, String>, Void, Integer>
    {
        ProgressDialog pd;
        /**
         * Shows a progress dialog that cannot be cancelled while the wire is sent.
         */
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "", "Sending wire", true);
        }

        @Override
        protected Integer doInBackground(HashMap<String, String>... params) {
            Integer statusCode;
            try {
                HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/wires", params[0], xml);
                responseMessage = request.body();
                statusCode = request.code();
            }
            catch (Exception ex) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to send wire.", ex);
                statusCode = null;
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer code) {
            pd.dismiss();
            // Only status 201 counts as success: the response text goes back to the caller as the
            // "message" extra and the activity finishes. Any other outcome shows the response text
            // in an error dialog and keeps the form open.
            if (code != null && code == 201) {
                Intent resultData = new Intent();
                resultData.putExtra("message", responseMessage);
                WireActivity.this.setResult(RESULT_OK, resultData);
                Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                Util.showDialogError(WireActivity.this, responseMessage);
            }
        }
    }


    /**
     * Ends by setting disableAddButtonForPayee and refreshing the menu, so the send button
     * reflects whether the payee can be used.
     */
    class ValidatePayeeTask extends AsyncTask<Void, Void, RowPayee>
    {
        ProgressDialog pd;
        /*
         * Validate the entered payee and make sure it may receive advances.
         */

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "","Validating payee...", true);
        }

        @Override
        protected RowPayee doInBackground(Void... args) {
            RowPayee payeeRow = null;
            // An empty body or a status of 400 or above yields null; otherwise the first parsed
            // payee is used.
            try {
                HttpRequest request = TmsHttpRequest.get(getBaseContext(), "/payees/" + payeeId, null);
                if ( ! request.isBodyEmpty() && request.code() < 400) {
                    PayeeParser parser = new PayeeParser(PayeeParser.PAYEE_DETAIL);
                    List<RowPayee> payees = parser.parseDataSet(request.body());
                    if (payees.size() > 0) {
                        payeeRow = payees.get(0);
                    }
                }
            }
            catch (HttpRequest.HttpRequestException e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to validate payee.", e);
            }
            return payeeRow;
        }

        protected void onPostExecute(RowPayee rowPayee) {
            pd.dismiss();
            // An unknown payee, or one whose drs_payee.pay_advances flag is false, disables
            // sending; a valid one enables it again.
            if (rowPayee == null) {
                Util.showDialogError(WireActivity.this,
                                     "Could not validate payee for ID [" + payeeId + "]. Cannot save with this payee.");
                disableAddButtonForPayee = true;
                invalidateOptionsMenu();
            }
            else {
                if (! rowPayee.getBoolean("drs_payee.pay_advances")) {
                    Util.showDialogError(WireActivity.this,
                                         "Payee [" + payeeId + "] is not allowed to receive advances. Cannot save with this payee.");
                    disableAddButtonForPayee = true;
                }
                else {
                    disableAddButtonForPayee = false;
                }
                invalidateOptionsMenu();
            }
        }
    }


    /**
     * Reached from setPayeeFromDriverId when the payee cannot be taken from the movement's
     * drivers.
     */
    class GetDriverPayeeTask extends AsyncTask<Void, Void, RowDriver>
    {
        ProgressDialog pd;
        /*
         * Look up the driver and use its payee, then validate that payee.
         */

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "", "Getting driver payee information...", true);
        }


        @Override
        protected RowDriver doInBackground(Void... args) {
            RowDriver driverRow = null;
            String query;
            try {
                // The driver id is URL-encoded as UTF-8 for the q parameter; if encoding throws,
                // the raw id is used.
                query = URLEncoder.encode(driverId, "UTF-8");
            }
            catch (Exception e) {
                query = driverId;
            }

            HashMap<String, String> qparams = new HashMap<String, String>();
            qparams.put("q", query);
            try {
                HttpRequest request = TmsHttpRequest.get(getBaseContext(), "/drivers", qparams);
                // Only the first driver the query returns is used.
                if ( ! request.isBodyEmpty() && request.code() < 400) {
                    DriverParser parser = new DriverParser(DriverParser.DRIVER_LIST);
                    List<RowDriver> drivers = parser.parseDataSet(request.body());
                    if (drivers.size() > 0) {
                        driverRow = drivers.get(0);
                    }
                }
            }
            catch (HttpRequest.HttpRequestException e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to get driver.", e);
            }
            return driverRow;
        }


        @Override
        protected void onPostExecute(RowDriver driverRow) {
            pd.dismiss();

            // The found payee is written to both payeeId and the view, then validated, which
            // chains another task and another progress dialog.
            if (driverRow != null) {
                payeeId = driverRow.getString("payee_id");
                thumbPayee.setText(payeeId);

                new ValidatePayeeTask().execute();
            }
            else {
                Toast.makeText(WireActivity.this, "Could not get driver for ID [" + driverId + "].", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Refills the move spinner with the movements of orderId, which the focus listener or picker
     * result sets before starting this task.
     */
    class FillMoveAdapterFromOrderTask extends AsyncTask<Void, Void, List<RowMovement>>
    {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "", "Populating list of movements", true);
            // The old moves are cleared on the UI thread before the fetch, so a failed fetch
            // leaves the spinner empty.
            moveIdAdapter.clear();
        }

        @Override
        protected List<RowMovement> doInBackground(Void... args) {
            List<RowMovement> list = null;
            try {
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/orders/" + orderId, null);
                if ( ! request.isBodyEmpty()) {
                    OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
                    // Only the first parsed order is read; an empty parse result throws here and
                    // is caught below, giving a null list.
                    RowOrders orderRow = parser.parseDataSet(request.body()).get(0);
                    list = orderRow.getMovements();
                }
            }
            catch (Exception e) {
                Log.e(Util.getTag(getApplicationContext()),
                      "Unable to retrieve list of moves for order [" + orderId + "].", e);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<RowMovement> moves) {
            pd.dismiss();

            if (moves != null) {
                // A blank entry goes first. When exactly one move follows (count 2), it is
                // selected; for example, one move gives [blank, 55] and selects position 1.
                moveIdAdapter.add(new TableRow());
                for (TableRow move : moves) {
                    TableRow moveID = new TableRow();
                    moveID.setString("id", move.getString("id"));
                    moveIdAdapter.add(moveID);
                }

                if (moveIdAdapter.getCount() == 2) {
                    spinMoveId.setSelection(1);
                }
            }
            else {
                Toast.makeText(getApplicationContext(),
                               "Unable to retrieve list of moves for order [" + orderId + "].",
                               Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Runs when a wire code of type "A" is chosen. It loads fuel cards for the driver or payee,
     * fetches the vendor's check count, and then sets how the check fields may be filled.
     */
    class GetCheckCountAndFillFuelCardsTask extends AsyncTask<Void, Void, Integer>
    {
        ProgressDialog pd;
        List<TableRow> cards;
        boolean retrieveSucceeded = true;
        String payee = "";

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "", "Populate list of available fuel cards and checking for available checks.", true);
        }

        @Override
        protected Integer doInBackground(Void... args) {
            try {
                // The payee key falls back in order: driverId, then payeeId, then the movement's
                // override payee.
                payee = driverId;
                if (payee == null || payee.isEmpty()) {
                    payee = payeeId;
                }
                if (Util.isEmptyString(payee) && moveRow != null) {
                    payee = moveRow.getString("override_payee_id");

                }
                else {
                    retrieveSucceeded = false;
                }
                // Calls /wires/fuelCards/{payee}/{fuel_interface_id}; a non-empty body is parsed
                // and marks the retrieval as successful.
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
                                                         "/wires/fuelCards/" + payee + "/" + wireCode.getString("fuel_interface_id"), null);
                if ( ! request.isBodyEmpty()) {
                    FuelCardParser parser = new FuelCardParser();
                    cards = parser.parseDataSet(request.body());
                    retrieveSucceeded = true;
                }
            }
            catch (Exception e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to retrieve list of available fuel cards." + e.getMessage(), e);
                retrieveSucceeded = false;
            }
            // For any interface other than "A", the check count is the response body parsed as an
            // integer; a failure to fetch or parse is logged and 0 is returned.
            if ( ! "A".equals(wireCode.getString("fuel_interface_id"))) {
                try {
                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
                                                             "/wires/" + wireCode.getString("fuel_interface_id") + "/checkCount", null);
                    if (request.code() < 400) {
                        return Integer.valueOf(request.body());
                    }
                }
                catch (Exception ex) {
                    Log.d(Util.getTag(getApplicationContext()), "Unable to get check count.", ex);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer checkCount) {
            pd.dismiss();

            // The first card becomes fuelCard and all the cards are appended to the adapter; the
            // adapter and fuelCard are cleared before each load, and the adapter also when a
            // non-"A" wire code is selected.
            fuelCardAdapter.clear();
            fuelCard = null;
            if (retrieveSucceeded) {
                if (cards != null && cards.size() > 0 && cards.get(0) != null) {
                    fuelCard = cards.get(0);
                    for (TableRow c : cards) {
                        fuelCardAdapter.add(c);
                    }
                    fuelCardAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(getApplicationContext(), "No available fuel cards for driver or payee '" + payee + "'.", Toast.LENGTH_SHORT).show();
                }

                // Interface "A", or a check count below 1, forces manual entry, and a count of 0
                // also shows a toast naming the vendor; a count of 1 or more turns on
                // auto-generation.
                if ("A".equals(wireCode.getString("fuel_interface_id"))) {
                    setCheckFieldsEnabled(false);
                }
                else if (checkCount < 1) {
                    Toast.makeText(WireActivity.this, "There are no check codes available for " + getVendorName() + ". You must manually enter a check code and control number.",
                                   Toast.LENGTH_LONG).show();
                    setCheckFieldsEnabled(false);
                }
                else {
                    setCheckFieldsEnabled(true);
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "Could not determine fuel cards for driver or payee '" + payee + "'.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Selecting a wire code copies its description and deduction default into the form and decides
     * whether a fuel card is needed.
     */
    private class WireCodeSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            wireCode = (TableRow) parent.getItemAtPosition(pos);
            editDescription.setText(wireCode.getString("descr"));
            // Resets the check fields to auto-generate first; the fuel-card task may switch them
            // to manual afterwards.
            setCheckFieldsEnabled(true);
            checkCreateDeduction.setChecked(wireCode.getBoolean("create_deduction"));

            // wire_type "A" enables the fuel card spinner and loads cards and check count; any
            // other type disables the spinner and empties it.
            if ("A".equals(wireCode.getString("wire_type"))) {
                spinFuelCard.setEnabled(true);
                new GetCheckCountAndFillFuelCardsTask().execute();
            }
            else {
                spinFuelCard.setEnabled(false);
                fuelCardAdapter.clear();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }


    /**
     * Keeps fuelCard in step with the user's choice, overriding the first card that the loader
     * picked.
     */
    private class FuelCardSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            fuelCard = (TableRow) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }


    /**
     * Loads the wire codes for both the add and search forms, holding isInFillWireTypesTask true
     * from start to finish.
     */
    class FillWireTypesAdapterTask extends AsyncTask<Void, Void, List<TableRow>>
    {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "", "Populating list of wire codes", true);
            isInFillWireTypesTask = true;
        }

        @Override
        protected List<TableRow> doInBackground(Void... args) {
            List<TableRow> list = null;
            try {
                // Fetches /wires/wireServiceCodes; on an empty body or an exception the list stays
                // null and the adapter is left unchanged.
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/wires/wireServiceCodes", null);
                if ( ! request.isBodyEmpty()) {
                    WireCodeParser parser = new WireCodeParser();
                    list = parser.parseDataSet(request.body());
                }
            }
            catch (Exception e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to retrieve list of wire codes.", e);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<TableRow> codes) {
            pd.dismiss();
            if (codes != null) {
                // A blank row goes first so that no wire code is chosen until the user picks one
                // or the default is applied.
                wireCodeAdapter.add(new TableRow());
                for (TableRow code : codes) {
                    wireCodeAdapter.add(code);
                }
            }

            isInFillWireTypesTask = false;

            // The default wire code can be selected only after the list is filled, so the add form
            // finishes its setup here.
            if (MODE == 0) {
                populateFieldsFromDefaultWire();
            }
        }
    }


    /**
     * Add mode's first step: fetches the default wire and only then builds the add form.
     */
    class GetDefaultWireTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WireActivity.this, "", "Getting default wire information...", true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                HttpRequest request = TmsHttpRequest.get(getBaseContext(), "/wires/new", null);
                // An empty body or a status of 400 or above leaves wireRow null, and the form is
                // never built.
                if ( ! request.isBodyEmpty() && request.code() < 400) {
                    WireParser parser = new WireParser(WireParser.WIRE_DETAIL);
                    List<TableRow> wires = parser.parseDataSet(request.body());
                    if (wires.size() > 0) {
                        wireRow = wires.get(0);

                        // The default row is also stored under the "data" extra, where
                        // setupDisplay looks for a row.
                        getIntent().putExtra("data", wireRow);
                    }
                }
            }
            catch (Exception e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to get default wire.", e);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void rv) {
            pd.dismiss();
            if (wireRow != null) {
                setupAddWire();
            }
            else {
                Toast.makeText(WireActivity.this, "Could not get default wire values.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Enables every field and sets up the pickers without focus listeners, so no payee lookups or
     * validations run. It shows the free-text order and move rows, hides the fuel card and send
     * rows, and loads wire codes to filter on.
     */
    public void setupSearch() {
        setFieldsEnabled(true);
        setTitle("Wire Search");

        thumbDriver.setThumbKind("DRIVER");
        thumbDriver.setButtonOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (thumbDriver.getEditText().isFocusable())
                            startActivityForResult(thumbDriver.getIntent(), DRIVER_REQUEST);
                    }
                }
        );
        thumbPayee.setThumbKind("PAYEE_ACTIVE");
        thumbPayee.setButtonOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (thumbPayee.getEditText().isFocusable())
                            startActivityForResult(thumbPayee.getIntent(), PAYEE_REQUEST);
                    }
                }
        );

        thumbOrderId.setThumbKind("ORDERS_WIRE");
        thumbOrderId.setButtonOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (thumbOrderId.getEditText().isFocusable())
                            startActivityForResult(thumbOrderId.getIntent(), ORDER_REQUEST);
                    }
                }

        );

        findViewById(R.id.orderId_editRow).setVisibility(View.VISIBLE);
        findViewById(R.id.moveId_editRow).setVisibility(View.VISIBLE);
        findViewById(R.id.orderId_spinnerRow).setVisibility(View.GONE);
        findViewById(R.id.moveId_spinnerRow).setVisibility(View.GONE);

        wireCodeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        wireCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinWireCode.setAdapter(wireCodeAdapter);

        findViewById(R.id.fuelCardTableRow).setVisibility(View.GONE);

        findViewById(R.id.zmitWireRow).setVisibility(View.GONE);

        // Both boxes are reset before their listeners are attached, so the reset itself does not
        // count as user input.
        checkGenerateCheckCode.setChecked(false);
        checkGenerateCheckCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(Util.getTag(getApplicationContext()), "Generate Check Code checkbox touched.");
                hasCheckCodeCheckboxEverBeenSet = true;
            }
        });
        checkCreateDeduction.setChecked(false);
        checkCreateDeduction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(Util.getTag(getApplicationContext()), "Create Deduction checkbox touched.");
                hasCreateDeductionCheckboxEverBeenSet = true;
            }
        });

        new FillWireTypesAdapterTask().execute();
    }

    /**
     * URL-encodes every value and opens WireSearchActivity with the map as the "params" extra.
     */
    private void performSearch()
    {
        HashMap<String,String> params = getWireSearchValuesAsMap();
        // Replacing the value of an existing key is not a structural change to the HashMap, so
        // updating entries while iterating keySet is allowed.
        for (String key : params.keySet()) {
            params.put(key, URLEncoder.encode(params.get(key)));
        }
        Intent searchIntent = new Intent();
        searchIntent.setClass(getApplicationContext(), WireSearchActivity.class);
        searchIntent.putExtra("params", params);
        startActivity(searchIntent);
    }

    /**
     * Keys are the view tags, and only non-empty fields are included; for example, a driver, an
     * amount and a touched, checked generate box give three entries, the box's value being "Y".
     */
    @NonNull
    private HashMap<String, String> getWireSearchValuesAsMap()
    {
        HashMap<String,String> params = new HashMap<String,String>();
        if ( ! thumbDriver.getText().isEmpty()) {
            params.put(thumbDriver.getTag().toString(), thumbDriver.getText());
        }
        if ( ! thumbPayee.getText().isEmpty()) {
            params.put(thumbPayee.getTag().toString(), thumbPayee.getText());
        }
        if ( ! editUserId.getText().toString().isEmpty()) {
            params.put(editUserId.getTag().toString(), editUserId.getText().toString());
        }
        if ( ! thumbOrderId.getText().isEmpty()) {
            params.put(thumbOrderId.getTag().toString(), thumbOrderId.getText());
        }
        if ( ! editMoveId.getText().toString().isEmpty()) {
            params.put(editMoveId.getTag().toString(), editMoveId.getText().toString());
        }
        // Any selected move-spinner entry adds that entry's id.
        if (spinMoveId.getSelectedItem() != null) {
            params.put(spinMoveId.getTag().toString(), ((TableRow) spinMoveId.getSelectedItem()).getString("id"));
        }
        if ( ! editManifestId.getText().toString().isEmpty()) {
            params.put(editManifestId.getTag().toString(), editManifestId.getText().toString());
        }
        if ( ! editTransDateTime.getText().isEmpty()) {
            params.put(editTransDateTime.getTag().toString(), editTransDateTime.getText());
        }
        // A wire code is included only when the selected entry's text is non-empty.
        if (spinWireCode.getSelectedItem() != null && ! spinWireCode.getSelectedItem().toString().isEmpty()) {
            params.put(spinWireCode.getTag().toString(), ((TableRow) spinWireCode.getSelectedItem()).getString("id"));
        }
        if ( ! editDescription.getText().toString().isEmpty()) {
            params.put(editDescription.getTag().toString(), editDescription.getText().toString());
        }
        if ( ! editCheckCode.getText().toString().isEmpty()) {
            params.put(editCheckCode.getTag().toString(), editCheckCode.getText().toString());
        }
        if ( ! editControlNumber.getText().toString().isEmpty()) {
            params.put(editControlNumber.getTag().toString(), editControlNumber.getText().toString());
        }
        if ( ! editAmount.getText().toString().isEmpty()) {
            params.put(editAmount.getTag().toString(), editAmount.getText().toString());
        }
        if (hasCheckCodeCheckboxEverBeenSet) {
            params.put(checkGenerateCheckCode.getTag().toString(), checkGenerateCheckCode.isChecked() ? "Y" : "N");
        }
        if (hasCreateDeductionCheckboxEverBeenSet) {
            params.put(checkCreateDeduction.getTag().toString(), checkCreateDeduction.isChecked() ? "Y" : "N");
        }

        return params;
    }


    /**
     * In add and edit modes, Back asks before discarding; display and search modes close right
     * away.
     */
    @Override
    public void onBackPressed() {
        if (MODE == 0 || MODE == 1) {
            cancelEdit();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Discard in edit mode rebuilds the display from wireRow, and in add mode it finishes the
     * activity; cancel keeps the form as it is.
     */
    private void cancelEdit()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getResources().getString(R.string.cancel_message));
        alert.setCancelable(true)
                .setPositiveButton(
                        getResources().getString(R.string.menu_discard),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (MODE == 1) {
                                    setupDisplay();
                                }
                                else if (MODE == 0) {
                                    finish();
                                }
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.menu_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }
}
