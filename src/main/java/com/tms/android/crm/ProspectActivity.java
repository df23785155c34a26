/*
 * Shows one prospect record (a RowCustomer) in a ViewPager whose first page is the general-details
 * form, and lets the user search for prospects, add one or edit one, depending on the integer
 * "mode" extra copied into the static MODE. The activity owns the toolbar and passes send, cancel,
 * edit and search actions to the general fragment it captured when the adapter built page 0. The
 * fragment reads and writes MODE, the shared progress dialog and bar, and the activity's edit
 * flag. When saving, sendUpdateRequest validates the fields, compares them with the loaded record
 * to build a customer XML element, and PUTs it to the server; a successful reply replaces the
 * record and returns the form to display mode. In display mode the salesperson, sales manager and
 * operations user fields act as links: tapping one fetches that record in the background and opens
 * its own screen.
 */
package com.tms.android.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.ar.SalespersonActivity;
import com.tms.android.general.CommentListFragment;
import com.tms.android.general.ContactListFragment;
import com.tms.android.general.ContactThumbActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.SalespersonParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.lib.views.UrlEdit;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * MODE, pd, pb and linkBlue are static, so a second instance of this activity overwrites the
 * values that the first instance's fragment and tasks read.
 */
public class ProspectActivity extends LmeActivity {
    /**
     * Request codes the fragment passes to startActivityForResult from its picker buttons and
     * matches in its onActivityResult; each must stay distinct so a picker's result reaches the
     * field that opened it.
     */
    static final int CITY_REQUEST = 1;
    static final int SALESPERSON_REQUEST = 2;
    static final int SALESMANAGER_REQUEST = 3;
    static final int OPERATIONS_USER_REQUEST = 4;
    static final int PROSPECT_TYPE_REQUEST = 5;
    static final int SALES_STATUS_REQUEST = 6;
    static final int CATEGORY_REQUEST = 7;
    static final int BRIDGE_ACCT_REQUEST = 8;
    static final int MARKETING_PLAN_REQUEST = 9;
    static final int PRIMARY_CONTACT_REQUEST = 10;
    static boolean updateSucces;
    /**
     * True while the form is editable. The fragment's changeEditMode sets it through setEditMode,
     * and onCreateOptionsMenu forces it on in add mode. It decides which toolbar items are
     * visible, and it stops the link-coloured person fields from opening their detail screens
     * while editing.
     */
    boolean editMode;
    /**
     * Progress dialog created in each network task's onPreExecute and dismissed in its
     * onPostExecute. It is static so the tasks inside the static nested fragment can reach it
     * without an outer instance.
     */
    static ProgressDialog pd;
    /**
     * Inline progress bar from the activity layout; it is hidden on creation and shown only while
     * a salesperson or user lookup runs.
     */
    static ProgressBar pb;
    /**
     * Record read from the "data" extra or from saved state. The fragment keeps its own prospect
     * field; its tasks replace that field and write the new record back to the intent's "data"
     * extra, not to this field.
     */
    RowCustomer prospect;
    Intent i;
    // 0 = add, 1 = edit, 2 = display, 3 = search
    static int MODE;
    /**
     * Colour value read once in onCreate from R.color.link_blue. The fragment applies it to fields
     * that act as links in display mode and switches them back to black when editing.
     */
    static int linkBlue;
    ViewPager mViewPager;
    /**
     * Assigned by the adapter when it builds page 0. Every toolbar action and the edit or add back
     * press goes through it, so those handlers depend on page 0 having been created first.
     */
    ProspectGeneralFragment generalFragment;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Order matters here: MODE must be read from the intent before the SectionsPagerAdapter is
     * constructed, because the adapter fixes its page count from MODE inside its constructor. A
     * missing "mode" extra falls back to 2, the display mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_view_pager);

        // In add or search mode there may be no "data" extra, which leaves prospect null. It then
        // stays null until saved state supplies one; the fragment fetches its own copy separately.
        prospect = (RowCustomer) getIntent().getSerializableExtra("data");
        i = getIntent();

         linkBlue = this.getResources().getColor(R.color.link_blue);
        // Hidden at once so it shows only during the salesperson and user lookups started from the
        // fragment.
        ProspectActivity.pb = ((ProgressBar) findViewById(R.id.progressBar));
        pb.setVisibility(View.GONE);

        ProspectActivity.MODE = i.getIntExtra("mode", 2);

         // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
     }

    /**
     * Called by the fragment's changeEditMode, which then invalidates the options menu so that
     * onCreateOptionsMenu runs again and sees the new flag.
     */
    public void setEditMode(boolean em){
        editMode = em;
    }

    public boolean getEditMode(){
        return editMode;
    }

    /**
     * Long toast used by the fragment for type-selection, no-change and server error messages, as
     * opposed to the short toasts dataValid shows for missing fields.
     */
    public void showMessageToast(String s){
        Toast.makeText(this, s , Toast.LENGTH_LONG).show();
    }

     /**
      * Runs on first display and again after each invalidateOptionsMenu call. Outside search mode
      * it hides advanced search, hides edit while editing or when the META permission check for
      * the prospect update action fails, and shows send and cancel only while editing. For
      * example, in display mode with permission the user sees edit but not send or cancel. In
      * search mode it hides the group menuGroup_prospect_7 and leaves the other items as inflated.
      */
     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.prospect, menu);

        if(MODE != 3) {
            // Add mode starts editable even before the fragment's default record arrives, so send
            // and cancel appear at once instead of edit.
            if(MODE == 0)
                editMode = true;

            // This loop index shadows the activity's Intent field i; inside the loop, i is only a
            // menu position.
            for(int i = 0; i < menu.size(); i++) {
                MenuItem m = menu.getItem(i);
                switch(m.getItemId()) {
                    case R.id.menu_advanced_search:
                        menu.getItem(i).setVisible(false);
                        break;
                    case R.id.menu_edit:
                        // Edit is offered only when the form is read-only and META allows the
                        // update action on the prospect entry toolbar; either condition alone
                        // hides it.
                        if(editMode || !ContextWrapper.META.
                                isAllowed("com.tms.client.loadmaster.crm.EntryProspect", "toolbar:updateAction"))
                            menu.getItem(i).setVisible(false);
                        break;
                    case R.id.menu_send:
                        if(!editMode)
                            menu.getItem(i).setVisible(false);
                        break;
                    case R.id.menu_cancel:
                        if(!editMode)
                            menu.getItem(i).setVisible(false);
                        break;
                }
            }
        } else {
            menu.setGroupVisible(R.id.menuGroup_prospect_7, false);
        }
        return true;
    }

    /**
     * Sends toolbar actions to the general fragment, or opens UpcomingActionsListActivity.
     * Choosing edit sets MODE to 1 before calling changeEditMode, so that setFieldsEnabled sees
     * edit mode and keeps the id field locked. The method returns true for every item, including
     * ids it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()){
            case R.id.menu_send:
                generalFragment.sendUpdateRequest();
                break;
            case R.id.menu_cancel:
                generalFragment.cancelEdit();
                break;
            case R.id.menu_edit:
                ProspectActivity.MODE = 1;
                generalFragment.changeEditMode(true);
                break;
            case R.id.menu_advanced_search:
                generalFragment.performSearch();
                break;
            // Upcoming actions and history open the same activity with the prospect and its id;
            // history also passes isHistory=true. Both take the prospect from the "data" extra,
            // which the fragment's tasks keep up to date after an add or a save.
            case R.id.upcoming_activities:
                prospect = (RowCustomer) i.getSerializableExtra("data");
                Intent up = new Intent(getApplicationContext(), UpcomingActionsListActivity.class);
                up.putExtra("prospectId", this.prospect.getId());
                up.putExtra("prospect", prospect);
                startActivity(up);
                break;
            case R.id.history:
                prospect = (RowCustomer) i.getSerializableExtra("data");
                Intent hist = new Intent(getApplicationContext(), UpcomingActionsListActivity.class);
                hist.putExtra("prospectId", this.prospect.getId());
                hist.putExtra("prospect", prospect);
                hist.putExtra("isHistory", true);
                startActivity(hist);
                break;
        }
        return true;
    }

    /**
     * In add or edit mode, back goes through cancelEdit. That may ask before discarding, and then
     * either finishes the activity (add) or returns to display (edit). In display and search modes
     * the normal back behaviour applies.
     */
    @Override
    public void onBackPressed(){
        if(MODE == 0 || MODE == 1)
            generalFragment.cancelEdit();
        else
            super.onBackPressed();
    }

    /**
     * Only a non-null record is saved, so an add or search screen with no record writes nothing
     * under "prospect".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(prospect != null)
            outState.putSerializable("prospect", prospect);
    }

    /**
     * Fills prospect only when onCreate left it null, so a "data" extra on the intent takes
     * priority over the saved copy.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(prospect == null && savedInstanceState.containsKey("prospect"))
            prospect = (RowCustomer) savedInstanceState.getSerializable("prospect");
    }

    /**
     * General-details form. Because the class is static, it reaches the activity only through
     * getActivity() casts and through the static MODE, pd, pb and linkBlue fields, not through an
     * outer instance.
     */
    public static class ProspectGeneralFragment extends Fragment {

        Intent activityIntent;
        /**
         * Baseline record. getChanges compares every field against it, so it must be the latest
         * server copy; the default-fetch and save tasks replace it with the record the server
         * returns.
         */
        RowCustomer prospect;
        boolean searchMode;
        Activity activity;
        View rootView;
        /**
         * Deny rows for the customer table, loaded in onCreateView. Each row's "item" value is
         * matched against field tags in setEditPermissions when editing starts.
         */
        List<TableRow> perms;

        /**
         * Views bound by ButterKnife.inject in onCreateView. Most field tags hold a RowCustomer
         * column name, which is used both to read the stored value and to match the edit-deny
         * rows.
         */
        @InjectView(R.id.tableLayout)
        TableLayout tableLayout;
        @InjectView(R.id.operations_user)
        ThumbEdit editOperationsUser;
        @InjectView(R.id.sales_manager)
        ThumbEdit editSalesManager;
        @InjectView(R.id.salesperson)
        ThumbEdit editSalesperson;
        @InjectView(R.id.sales_status)
        ThumbEdit editSalesStatus;
        @InjectView(R.id.id)
        EditText editId;
        @InjectView(R.id.name)
        EditText editName;
        @InjectView(R.id.addr1)
        GeocodedEdit editAddr1;
        @InjectView(R.id.addr2)
        GeocodedEdit editAddr2;
        @InjectView(R.id.csz)
        GeocodedCityEdit editCSZ;
        @InjectView(R.id.website)
        UrlEdit editWebsite;
        @InjectView(R.id.zone)
        EditText editZone;
        @InjectView(R.id.type_of)
        Spinner spinTypeOf;
        @InjectView(R.id.main_phone)
        PhoneNumberEdit editMainPhone;
        @InjectView(R.id.prospect_type)
        ThumbEdit editProspectType;
        @InjectView(R.id.category)
        ThumbEdit editCategory;
        @InjectView(R.id.bridge_acct)
        ThumbEdit editBridgeId;
        @InjectView(R.id.marketing_plan)
        ThumbEdit editMarketingPlan;
        @InjectView(R.id.primary_contact)
        ThumbEdit editPrimaryContact;
        @InjectView(R.id.conversion_date)
        DateEdit editConversionDate;
        @InjectView(R.id.market_plan_date)
        DateEdit editMarketPlanDate;

        /**
         * Public no-argument constructor, which the fragment framework needs so it can recreate
         * the fragment from saved state.
         */
        public ProspectGeneralFragment() {
           }

        /**
         * Binds the views, wires each picker button, then chooses the setup from MODE: search
         * inputs for 3; an asynchronous defaults fetch for 0, which leaves the form empty until it
         * completes; and the read-only display for every other value.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
             rootView = inflater.inflate(R.layout.fragment_prospect_general, container, false);
            ButterKnife.inject(this, rootView);

            activity = getActivity();
            activityIntent = activity.getIntent();
            searchMode = activityIntent.hasExtra("searchMode");

            // Keeps a record that already exists when the view is rebuilt, and otherwise falls
            // back to the intent's "data" extra, which the tasks also keep up to date.
            if(prospect == null)
                prospect = (RowCustomer) activityIntent.getSerializableExtra("data");

            // Each ThumbEdit gets a kind string and ThumbListActivity as its picker target. The
            // button starts the picker only while the inner text field is focusable, so access to
            // the picker follows the field's focus state.
            editSalesperson.setThumbKind("SALESPERSON");
            editSalesperson.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editSalesperson.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editSalesperson.getEditText().isFocusable())
                        startActivityForResult(editSalesperson.getIntent(), SALESPERSON_REQUEST);
                }

            });

            editSalesManager.setThumbKind("SALES_MANAGER");
            editSalesManager.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editSalesManager.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editSalesManager.getEditText().isFocusable())
                        startActivityForResult(editSalesManager.getIntent(), SALESMANAGER_REQUEST);
                }
            });

            editProspectType.setThumbKind("PROSPECT_TYPE");
            editProspectType.getIntent().setClass(getActivity().getApplicationContext(), com.tms.android.lib.activities.ThumbListActivity.class);
            editProspectType.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editProspectType.getEditText().isFocusable())
                        startActivityForResult(editProspectType.getIntent(), PROSPECT_TYPE_REQUEST);
                }
            });

            editSalesStatus.setThumbKind("SALES_STATUS");
            editSalesStatus.getIntent().setClass(getActivity().getApplicationContext(), com.tms.android.lib.activities.ThumbListActivity.class);
            editSalesStatus.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editSalesStatus.getEditText().isFocusable())
                        startActivityForResult(editSalesStatus.getIntent(), SALES_STATUS_REQUEST);
                }
            });

            editCategory.setThumbKind("CUSTOMER_CATEGORY");
            editCategory.getIntent().setClass(getActivity().getApplicationContext(), com.tms.android.lib.activities.ThumbListActivity.class);
            editCategory.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editCategory.getEditText().isFocusable())
                        startActivityForResult(editCategory.getIntent(), CATEGORY_REQUEST);
                }
            });

            // The operations user picker uses the "USER" kind, unlike the salesperson and manager
            // pickers, which use their own kinds.
            editOperationsUser.setThumbKind("USER");
            editOperationsUser.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editOperationsUser.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editOperationsUser.getEditText().isFocusable())
                        startActivityForResult(editOperationsUser.getIntent(), OPERATIONS_USER_REQUEST);
                }
            });

            // The bridge account picker lists from the "CUST_ALL" kind, and its result comes back
            // under BRIDGE_ACCT_REQUEST.
            editBridgeId.setThumbKind("CUST_ALL");
            editBridgeId.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editBridgeId.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editBridgeId.getEditText().isFocusable())
                        startActivityForResult(editBridgeId.getIntent(), BRIDGE_ACCT_REQUEST);
                }
            });

            editMarketingPlan.setThumbKind("MARKET_PLAN");
            editMarketingPlan.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editMarketingPlan.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editMarketingPlan.getEditText().isFocusable())
                        startActivityForResult(editMarketingPlan.getIntent(), MARKETING_PLAN_REQUEST);
                }
            });

            // The deny list is fetched once per view creation. setEditPermissions applies it
            // later, each time editing starts.
            perms = ContextWrapper.META.getTableEditDenies("customer");
            // Hides the layout's "customer" fields the user may not view, in every mode, before
            // any mode-specific setup runs.
            LmeUtil.setFieldsHidden(tableLayout, "customer");

            if(ProspectActivity.MODE == 3){
                setupSearch();
            }else if(ProspectActivity.MODE == 0){
                    // The task calls setupDisplay and then changeEditMode(true) in onPostExecute,
                    // so in add mode the fields are filled and unlocked only after the server has
                    // answered.
                    new GetDefaultProspectTask().execute();
            }else{
                setupDisplay();
            }

            return rootView;
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            // Releases the view references that ButterKnife injected, to pair with the inject call
            // in onCreateView.
            ButterKnife.reset(this);
        }

        /**
         * Gives performSearch the table whose child fields are read as search values.
         */
        public TableLayout getLayout(){
            return tableLayout;
        }

         /**
          * Fills the form from prospect in read-only form. Code fields are shown as "code :
          * description" when both parts are present; for example, a category code A1 with the
          * description Retail shows "A1 : Retail". If the description is empty, only the code is
          * shown. changeEditMode later cuts these texts back to the bare code.
          */
         public void setupDisplay(){
             setFieldsEnabled(false);
             getActivity().setTitle("Prospect");

             // Reads the extras bundle directly, which also picks up a record that a task wrote
             // back with putExtra("data").
             if(prospect == null)
                 prospect = (RowCustomer) getActivity().getIntent().getExtras().getSerializable("data");

             if(prospect != null)
                editId.setText(prospect.getId());

            // Fields with a column-name tag are read through getString(tag), so changing a layout
            // tag changes both which column is shown here and which attribute getChanges writes.
            editName.setText(prospect.getString(editName.getTag().toString()));
            editAddr1.setText(prospect.getAddr1());
            // The address and city fields get the whole record through setGeocodable, rather than
            // just the text each one shows.
            editAddr1.setGeocodable(prospect);
            editAddr2.setText(prospect.getAddr2());
            editAddr2.setGeocodable(prospect);
            editCSZ.setCity(prospect.getRowCity());
            editCSZ.setGeocodable(prospect);
            editWebsite.setText(prospect.getString(editWebsite.getTag().toString()));
            editZone.setText(prospect.getString(editZone.getTag().toString()));
            editPrimaryContact.setText(prospect.getString(editPrimaryContact.getTag().toString()));
            editMainPhone.setText(prospect.getString(editMainPhone.getTag().toString()));
            // The phone field is switched out of search mode explicitly, since setupSearch turns
            // search mode on for it.
            editMainPhone.setSearchMode(false);
            editMarketPlanDate.setDate(prospect.getDate(editMarketPlanDate.getTag().toString()));

            // The type spinner goes to position 1 when the stored type is "C" and to 2 for any
            // other value. getChanges and dataValid treat position 0 as no selection, so display
            // never leaves the spinner there.
            spinTypeOf.setSelection(prospect.getString(spinTypeOf.getTag().toString()).equals("C") ? 1 : 2);
           
            editConversionDate.setDate(prospect.getDate(editConversionDate.getTag().toString()));

            if(!Util.isEmptyString(prospect.getString(editProspectType.getTag().toString()))){
                if(!Util.isEmptyString(prospect.getString("__prospectTypeDescr")))
                    editProspectType.setText(prospect.getString(editProspectType.getTag().toString()) + " : " +
                            prospect.getString("__prospectTypeDescr"));
                else
                    editProspectType.setText(prospect.getString(editProspectType.getTag().toString()));
            }
            else
                editProspectType.setText("");

             if(!Util.isEmptyString(prospect.getString(editSalesStatus.getTag().toString()))) {
                 if (!Util.isEmptyString(prospect.getString("__salesStatusDescr")))
                     editSalesStatus.setText(prospect.getString(editSalesStatus.getTag().toString()) + " : " +
                             prospect.getString("__salesStatusDescr"));
                 else
                     editSalesStatus.setText(prospect.getString(editSalesStatus.getTag().toString()));
             }
             else
                 editSalesStatus.setText("");

             if(!Util.isEmptyString(prospect.getString(editCategory.getTag().toString()))){
                 if(!Util.isEmptyString(prospect.getString("__categoryDescr")))
                    editCategory.setText(prospect.getString(editCategory.getTag().toString())
                         + " : " + prospect.getString("__categoryDescr"));
                 else
                     editCategory.setText(prospect.getString(editCategory.getTag().toString()));
             }
             else
                 editCategory.setText("");

             // The person fields take the name from the nested salesperson, manager and operations
             // user records, and they stay blank when that nested record is null, even if the code
             // column has a value.
             if(prospect.getSalesPerson() != null){
                 editSalesperson.setText(prospect.getString(editSalesperson.getTag().toString())
                         + " : " + prospect.getSalesPerson().getString("name"));
             }
             else
                 editSalesperson.setText("");

             if(prospect.getSalesManager() != null){
                 editSalesManager.setText(prospect.getString(editSalesManager.getTag().toString())
                         + " : " + prospect.getSalesManager().getString("name"));
             }
             else
                 editSalesManager.setText("");

             if(prospect.getOperationsUser() != null){
                 editOperationsUser.setText(prospect.getString(editOperationsUser.getTag().toString())
                         + " : " + prospect.getOperationsUser().getString("name"));
             }
             else
                 editOperationsUser.setText("");

             // When a code is present, the bridge account and marketing plan fields always add the
             // stored name or description after it, with no separate check on that second part.
             if(!Util.isEmptyString(prospect.getString(editBridgeId.getTag().toString())))
                 editBridgeId.setText(prospect.getString(editBridgeId.getTag().toString()) +
                         " : " + prospect.getString("__bridgeName"));
             else
                 editBridgeId.setText("");

             if(!Util.isEmptyString(prospect.getString(editMarketingPlan.getTag().toString())))
                 editMarketingPlan.setText(prospect.getString(editMarketingPlan.getTag().toString()) +
                         " : " + prospect.getString("__marketingPlanDescr"));
             else
                 editMarketingPlan.setText("");

             // When a salesperson code exists, the field becomes a link-coloured target. Tapping
             // it outside edit mode fetches that salesperson and opens SalespersonActivity. Any
             // exception while wiring it is logged at info level, and setupDisplay carries on with
             // the next field.
             try {
                 if (!Util.isEmptyString(prospect.getString(editSalesperson.getTag().toString()))) {
                     editSalesperson.setFocusable(true);
                     editSalesperson.getEditText().setTextColor(linkBlue);
                     editSalesperson.getEditText().setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // Edit mode is checked when the field is tapped, so the listener
                             // stays attached after editing starts but does nothing while the form
                             // is editable.
                             if (!((ProspectActivity) getActivity()).getEditMode())
                                 new LaunchSalespersonActivityTask().execute(prospect.getString(editSalesperson
                                         .getTag().toString()));
                         }
                     });
                 }
             }catch(Exception ex){
                 Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
             }

             // The sales manager is a user (see RowCustomer.getSalesManager), so its code is looked
             // up through the user endpoint and opens UserActivity.
             try {
                 if (!Util.isEmptyString(prospect.getString(editSalesManager.getTag().toString()))) {
                     editSalesManager.setFocusable(true);
                     editSalesManager.getEditText().setTextColor(linkBlue);
                     editSalesManager.getEditText().setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             if (!((ProspectActivity) getActivity()).getEditMode())
                                 new LaunchUserActivityTask().execute(prospect.getString(editSalesManager
                                         .getTag().toString()));
                         }
                     });
                 }
             }catch(Exception ex){
                 Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
             }

             // The operations user is looked up through the user endpoint, and it opens
             // UserActivity rather than SalespersonActivity.
             try {
                 if (!Util.isEmptyString(prospect.getString(editOperationsUser.getTag().toString()))) {
                     editOperationsUser.setFocusable(true);
                     editOperationsUser.getEditText().setTextColor(linkBlue);
                     editOperationsUser.getEditText().setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             if (!((ProspectActivity) getActivity()).getEditMode())
                                 new LaunchUserActivityTask().execute(prospect.getString(editOperationsUser
                                         .getTag().toString()));
                         }
                     });
                 }
             }catch(Exception ex){
                 Log.i(Util.getTag(), ex.getMessage());
             }
        }

        /**
         * Makes every field accept input so the user can build search criteria. Person fields turn
         * black and show their picker buttons; the city, date and code fields switch to their
         * search state; and the primary contact picker is hidden. performSearch later collects
         * whatever the layout holds.
         */
        public void setupSearch(){
            setFieldsEnabled(true);
            getActivity().setTitle("Prospect Search");

            editSalesperson.getEditText().setTextColor(Color.BLACK);
            editSalesperson.setThumbVisible(true);
            editSalesManager.getEditText().setTextColor(Color.BLACK);
            editSalesManager.setThumbVisible(true);
            editOperationsUser.getEditText().setTextColor(Color.BLACK);
            editOperationsUser.setThumbVisible(true);
            editAddr1.setSearchMode(true);
            editAddr2.setSearchMode(true);
            editCSZ.setSearchMode();
            editMarketPlanDate.setSearchMode();
            editConversionDate.setSearchMode();
            editProspectType.setThumbVisible(true);
            editProspectType.setSearchMode();
            editSalesStatus.setThumbVisible(true);
            editSalesStatus.setSearchMode();
            editCategory.setThumbVisible(true);
            editCategory.setSearchMode();
            editMarketingPlan.setThumbVisible(true);
            editMarketingPlan.setSearchMode();
            editMainPhone.setSearchMode(true);
            editPrimaryContact.setThumbVisible(false);
        }

        /**
         * Asks getChanges whether any field differs from prospect. With no changes, edit mode
         * returns straight to display (MODE 2) and add mode finishes the activity. Otherwise a
         * dialog offers discard, which does the same but also refills the fields through
         * setupDisplay in edit mode, or cancel, which keeps the user editing.
         */
        private void cancelEdit(){
            if(prospect == null && ProspectActivity.MODE == 0){
                getActivity().finish();
                return;
            }
            HashMap<String, Object> changes = getChanges();
            boolean changed = changes == null || (boolean) changes.get("hasChanged");

            if(!changed){
                if(ProspectActivity.MODE == 1) {
                    changeEditMode(false);
                    ProspectActivity.MODE = 2;
                }
                else if(ProspectActivity.MODE == 0)
                    getActivity().finish();
            }else {
                // The dialog is cancelable, so tapping outside it behaves like the negative button
                // and leaves the edits in place.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(getResources().getString(R.string.cancel_message));

                alert.setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(ProspectActivity.MODE == 1) {
                            changeEditMode(false);
                            ProspectActivity.MODE = 2;
                            setupDisplay();
                        }else if(ProspectActivity.MODE == 0)
                            getActivity().finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        /**
         * Switches plain text fields between focusable and not, and switches composite fields
         * between their display and search states. In edit mode (MODE 1) the id field is then
         * disabled again, because getChanges takes the id from prospect whenever prospect has one.
         * In add mode the id field stays editable.
         */
        public void setFieldsEnabled(boolean enabled) {
            editId.setFocusable(enabled);
            editId.setFocusableInTouchMode(enabled);
            editId.setEnabled(enabled);

            editName.setFocusable(enabled);
            editAddr1.setFocusable(enabled);
            editAddr2.setFocusable(enabled);
            editCSZ.setFocusable(enabled);
            editWebsite.setFocusable(enabled);
            editZone.setFocusable(enabled);
            spinTypeOf.setEnabled(enabled);
            editMainPhone.setFocusable(enabled);
            editMainPhone.setFocusableInTouchMode(enabled);

            if(!enabled){
                editCSZ.setDisplayMode();
                editMarketPlanDate.setDisplayMode();
                editConversionDate.setDisplayMode();
                editPrimaryContact.setDisplayMode();
                editProspectType.setDisplayMode();
                editSalesStatus.setDisplayMode();
                editCategory.setDisplayMode();
                editSalesperson.setDisplayMode();
                editSalesManager.setDisplayMode();
                editOperationsUser.setDisplayMode();
                editBridgeId.setDisplayMode();
                editMarketingPlan.setDisplayMode();
            }else{
                editCSZ.setSearchMode();
                editMarketPlanDate.setSearchMode();
                editConversionDate.setSearchMode();
                editPrimaryContact.setSearchMode();
                editProspectType.setSearchMode();
                editSalesStatus.setSearchMode();
                editCategory.setSearchMode();
                editSalesperson.setSearchMode();
                editSalesManager.setSearchMode();
                editOperationsUser.setSearchMode();
                editBridgeId.setSearchMode();
                editMarketingPlan.setSearchMode();
            }

            // This runs after the general toggle above, so in edit mode it wins over enabled being
            // true for the id field.
            if(ProspectActivity.MODE == 1){
                editId.setEnabled(false);
                editId.setFocusableInTouchMode(false);
            }
        }

        /**
         * Applies a picker's result only when it returned RESULT_OK; a cancelled picker leaves the
         * field as it was. The city picker returns a RowCity under "CITY"; every other picker
         * returns plain text under "result". That text replaces the field's text and is compared
         * by getChanges when saving.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                switch(requestCode) {
                    case CITY_REQUEST:
                        this.editCSZ.setCity((RowCity) data.getSerializableExtra("CITY"));
                        break;
                    case SALESPERSON_REQUEST:
                        editSalesperson.setText(data.getStringExtra("result"));
                        break;
                    case SALESMANAGER_REQUEST:
                        editSalesManager.setText(data.getStringExtra("result"));
                        break;
                    case OPERATIONS_USER_REQUEST:
                        editOperationsUser.setText(data.getStringExtra("result"));
                        break;
                    case PROSPECT_TYPE_REQUEST:
                        editProspectType.setText(data.getStringExtra("result"));
                        break;
                    case SALES_STATUS_REQUEST:
                        editSalesStatus.setText(data.getStringExtra("result"));
                        break;
                    case CATEGORY_REQUEST:
                        editCategory.setText(data.getStringExtra("result"));
                        break;
                    case BRIDGE_ACCT_REQUEST:
                        editBridgeId.setText(data.getStringExtra("result"));
                        break;
                    case MARKETING_PLAN_REQUEST:
                        editMarketingPlan.setText(data.getStringExtra("result"));
                        break;
                    case PRIMARY_CONTACT_REQUEST:
                        editPrimaryContact.setText((data.getStringExtra("result")));
                        break;
                }
            }
        }

        /**
         * Reads the layout's search values, converts them with RowCustomer.buildSearchParams, and
         * passes the resulting map as "params" to ProspectSearchActivity. The search request
         * itself is made there, not here.
         */
        public void performSearch(){
            HashMap<String, String> params = RowCustomer.buildSearchParams(LmeUtil.getSearchValuesAsMap(getLayout()));

            Intent searchIntent = new Intent();
            searchIntent.setClass(getActivity().getApplicationContext(), ProspectSearchActivity.class);
            searchIntent.putExtra("params", params);

            startActivity(searchIntent);
        }

        /**
         * Switches the whole form between editing and read-only. It first updates the activity
         * flag and menu, then calls setFieldsEnabled, then adjusts single fields: zone, conversion
         * date, marketing plan and plan date stay read-only either way. Code fields are cut to
         * their code with getFirstToken, so "A1 : Retail" becomes "A1", and the text that
         * getChanges compares and sends is the bare code.
         */
        public void changeEditMode(Boolean editMode) {
            ((ProspectActivity) getActivity()).setEditMode(editMode);
            ActivityCompat.invalidateOptionsMenu(getActivity());

            setFieldsEnabled(editMode);

            editZone.setFocusable(false);
            editZone.setFocusableInTouchMode(false);
            editConversionDate.setDisplayMode();
            editMarketingPlan.setFocusable(false);
            editMarketingPlan.setFocusableInTouchMode(false);
            editMarketingPlan.setDisplayMode();
            editMarketingPlan.setThumbVisible(false);
            editMarketPlanDate.setDisplayMode();
            editName.setFocusable(editMode);
            editName.setFocusableInTouchMode(editMode);
            editAddr1.setFocusable(editMode);
            editAddr2.setFocusable(editMode);
            editAddr1.setFocusableInTouchMode(editMode);
            editAddr2.setFocusableInTouchMode(editMode);

            editWebsite.setFocusable(editMode);
            editWebsite.setFocusableInTouchMode(editMode);

            // Position 1 is the "C" type. Once a record has that type, the spinner stays disabled
            // here even while editing; other types keep the enabled state that setFieldsEnabled
            // gave them.
            if(spinTypeOf.getSelectedItemPosition() == 1)
                spinTypeOf.setEnabled(false);

            editSalesperson.setThumbVisible(editMode);
            editSalesperson.setText(Util.getFirstToken(editSalesperson.getText(), " : "));
            editSalesManager.setThumbVisible(editMode);
            editSalesManager.setText(Util.getFirstToken(editSalesManager.getText(), " : "));
            editOperationsUser.setThumbVisible(editMode);
            editOperationsUser.setText(Util.getFirstToken(editOperationsUser.getText(), " : "));

            editProspectType.setThumbVisible(editMode);
            editProspectType.setText(Util.getFirstToken(editProspectType.getText(), " : "));
            editSalesStatus.setThumbVisible(editMode);
            editSalesStatus.setText(Util.getFirstToken(editSalesStatus.getText(), " : "));
            editCategory.setThumbVisible(editMode);
            editCategory.setText(Util.getFirstToken(editCategory.getText(), " : "));
            editBridgeId.setThumbVisible(editMode);
            editBridgeId.setText(Util.getFirstToken(editBridgeId.getText(), " : "));
            editPrimaryContact.setThumbVisible(editMode);

            if(editMode) {
                editSalesperson.getEditText().setTextColor(Color.BLACK);
                editSalesManager.getEditText().setTextColor(Color.BLACK);
                editOperationsUser.getEditText().setTextColor(Color.BLACK);
                editAddr1.setTextColor(Color.BLACK);
                editAddr2.setTextColor(Color.BLACK);
                editMainPhone.setTextColor(Color.BLACK);
                editWebsite.setTextColor(Color.BLACK);

                // The city field enters update mode, and its picker listener is attached only when
                // none exists, so switching modes repeatedly does not stack listeners.
                editCSZ.setUpdateMode();
                if(editCSZ.getButtonOnClickListener() == null)
                    editCSZ.setButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(editCSZ.getIntent(), CITY_REQUEST);
                        }
                    });

                // The contact picker sends the current prospect to ContactThumbActivity so it can
                // list that record's contacts; the result comes back under
                // PRIMARY_CONTACT_REQUEST.
                if(editPrimaryContact.getOnClickListener() == null)
                    editPrimaryContact.setButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = editPrimaryContact.getIntent();

                            i.putExtra("data", prospect);
                            i.setClass(getActivity().getApplicationContext(), ContactThumbActivity.class);
                            startActivityForResult(i, PRIMARY_CONTACT_REQUEST);
                        }
                    });

                // Deny rules are applied last, so they override the focus and picker states that
                // the lines above have just enabled.
                setEditPermissions();
            }
            else{
                // Leaving edit mode turns these fields back to link colour; the click listeners
                // attached in setupDisplay decide whether a tap does anything.
                editSalesperson.getEditText().setTextColor(linkBlue);
                editSalesManager.getEditText().setTextColor(linkBlue);
                editOperationsUser.getEditText().setTextColor(linkBlue);
                editWebsite.setTextColor(linkBlue);
                editMainPhone.setTextColor(linkBlue);
                editAddr1.setTextColor(linkBlue);
                editAddr2.setTextColor(linkBlue);

                editCSZ.setDisplayMode();
            }
        }

        /**
         * For each deny row, finds the first field whose tag equals the row's "item" and locks it:
         * text fields lose touch focus, the spinner is disabled, and composite fields go to their
         * display state. Items that match none of these tags are ignored; marketing plan and the
         * two dates, for example, have no branch here.
         */
        private void setEditPermissions(){
            for(TableRow row : perms){
                    if(row.getString("item").equals(editName.getTag().toString()))
                        this.editName.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(editAddr1.getTag().toString()))
                        this.editAddr1.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(editAddr2.getTag().toString()))
                        this.editAddr2.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(editCSZ.getTag().toString()))
                        this.editCSZ.setDisplayMode();

                    else if(row.getString("item").equals(editZone.getTag().toString()))
                        this.editZone.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(editPrimaryContact.getTag().toString()))
                        this.editPrimaryContact.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(editMainPhone.getTag().toString()))
                        this.editMainPhone.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(editWebsite.getTag().toString()))
                        this.editWebsite.setFocusableInTouchMode(false);

                    else if(row.getString("item").equals(spinTypeOf.getTag().toString()))
                        this.spinTypeOf.setEnabled(false);

                    else if(row.getString("item").equals(editProspectType.getTag().toString()))
                        this.editProspectType.setDisplayMode();

                    else if(row.getString("item").equals(editSalesStatus.getTag().toString()))
                        this.editSalesStatus.setDisplayMode();

                    else if(row.getString("item").equals(editCategory.getTag().toString()))
                        this.editCategory.setDisplayMode();

                    else if(row.getString("item").equals(editSalesperson.getTag().toString()))
                        this.editSalesperson.setDisplayMode();

                    else if(row.getString("item").equals(editSalesManager.getTag().toString()))
                        this.editSalesManager.setDisplayMode();

                    else if(row.getString("item").equals(editOperationsUser.getTag().toString()))
                        this.editOperationsUser.setDisplayMode();

                    else if(row.getString("item").equals(editBridgeId.getTag().toString()))
                        this.editBridgeId.setDisplayMode();
             }
        }

        /**
         * Builds a self-closing customer element, adding an attribute only for fields whose text
         * differs from prospect according to Util.hasChanged, and records whether any did. The id
         * attribute is always written: from prospect when it has one, otherwise from the id field.
         * The result map holds "hasChanged" and "xml", or the method returns null after a toast
         * and leaving edit mode when the spinner is at position 0.
         */
        private HashMap<String, Object> getChanges() {
            boolean hasChanged = false;
            StringBuilder xml = new StringBuilder("<customer ");
            HashMap<String, Object> map;

            if (!Util.isEmptyString(this.prospect.getId()))
                xml.append("id=\"").append(prospect.getId()).append("\" ");
            else
                XmlHelper.getEditTextXmlForUpdate(xml, editId);

            if (Util.hasChanged(prospect.getString(editName.getTag().toString()), editName.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, editName);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getAddr1(), this.editAddr1.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, editAddr1);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getAddr2(), this.editAddr2.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, editAddr2);
                hasChanged = true;
            }

            // The city is compared with String.equals against prospect.getCSZ(), not with
            // Util.hasChanged, and the city, state and zip columns are written together.
            if (!this.editCSZ.getText().equals(this.prospect.getCSZ())) {
                XmlHelper.getGeocodedCityEditXmlForUpdate(xml, editCSZ, "city", "state_id", "zip_code");
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editWebsite.getTag().toString()), this.editWebsite.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, editWebsite);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editPrimaryContact.getTag().toString()), editPrimaryContact.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editPrimaryContact);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editMainPhone.getTag().toString()), this.editMainPhone.getText().toString())) {
                XmlHelper.getEditTextXmlForUpdate(xml, editMainPhone);
                hasChanged = true;
            }

            // In add mode the prospect type is always written, even when it matches the default
            // record, so a new record is always sent with a type.
            if ((ProspectActivity.MODE == 0) ||
                    Util.hasChanged(this.prospect.getString(editProspectType.getTag().toString()), editProspectType.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editProspectType);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editSalesStatus.getTag().toString()), editSalesStatus.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editSalesStatus);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editCategory.getTag().toString()), editCategory.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editCategory);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editSalesperson.getTag().toString()), editSalesperson.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editSalesperson);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editSalesManager.getTag().toString()), editSalesManager.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editSalesManager);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editOperationsUser.getTag().toString()), editOperationsUser.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editOperationsUser);
                hasChanged = true;
            }

            if (Util.hasChanged(this.prospect.getString(editBridgeId.getTag().toString()), editBridgeId.getText())) {
                XmlHelper.getThumbEditXmlForUpdate(xml, editBridgeId);
                hasChanged = true;
            }

            // Position 0 means no type has been chosen. Otherwise the first character of the
            // selected label is the stored code. For example, a label starting with "C" produces
            // C, which matches setupDisplay's mapping of "C" to position 1. In add mode the type
            // is always written.
            if (this.spinTypeOf.getSelectedItemPosition() != 0) {
                if ((ProspectActivity.MODE == 0) ||
                                !prospect.getString(spinTypeOf.getTag().toString()).equals(String.valueOf(spinTypeOf.getSelectedItem().toString().charAt(0 )))) {
                    xml.append(spinTypeOf.getTag().toString()).append("=\"");
                    xml.append(this.spinTypeOf.getSelectedItem().toString().charAt(0));
                    xml.append("\" ");
                    hasChanged = true;
                }

                // The element is closed and the map is built only in this branch, so the no-type
                // path returns no XML at all.
                xml.append("/>");

                map = new HashMap<>();
                map.put("hasChanged", hasChanged);
                map.put("xml", xml.toString());
            } else {
                ((ProspectActivity) getActivity()).showMessageToast("You must select a valid type (Prospect or Customer).");
                changeEditMode(false);
                map = null;
            }
            return map;
        }

         /**
          * Checks the required fields in this order: name, address 1, city, type, salesperson.
          * Only the first missing field is reported, with a short toast, and the method returns
          * true only when all of them are present.
          */
         private boolean dataValid(){
            boolean valid = false;

            if(Util.isEmptyString(this.editName.getText().toString()))
                Toast.makeText(getActivity(), "You must enter the prospect name to update this record.", Toast.LENGTH_SHORT).show();
            else if(Util.isEmptyString(this.editAddr1.getText().toString()))
                Toast.makeText(getActivity(), "You must enter the address 1 to update this record.", Toast.LENGTH_SHORT).show();
            else if(this.editCSZ.getCity() == null || Util.isEmptyString(this.editCSZ.getCity().getCity()))
                Toast.makeText(getActivity(), "You must enter the city/state/zip to update this record.", Toast.LENGTH_SHORT).show();
            else if(this.spinTypeOf.getSelectedItemPosition() == 0){
                Toast.makeText(getActivity(), "You must select the customer/prospect type to update this record.", Toast.LENGTH_SHORT).show();
            }else if(Util.isEmptyString(this.editSalesperson.getText()))
                Toast.makeText(getActivity(), "You must enter the salesperson to update this record.", Toast.LENGTH_SHORT).show();
            else
                valid = true;

            return valid;
          }

        /**
         * Validates, then compares the fields with prospect. If nothing changed, it tells the user
         * and leaves edit mode without sending a request. dataValid has already rejected spinner
         * position 0, so getChanges returns a map here rather than null.
         */
        public void sendUpdateRequest() {
            if(dataValid()) {

                HashMap<String, Object> results = getChanges();
                String xml = "";
                if (results != null) {
                    xml = (String) results.get("xml");
                    boolean hasChanged = (Boolean) results.get("hasChanged");

                    if (!hasChanged) {
                        ((ProspectActivity) getActivity()).showMessageToast("No values have changed.");
                        changeEditMode(false);
                        return;
                    }
                }
                new SendUpdateRequestTask().execute(xml);
            }
        }

        /**
         * Fetches server defaults for a new prospect from /crm/prospects/new. It keeps the first
         * parsed record as both the fragment's prospect and the intent's "data" extra. A response
         * that is empty or has a status of 400 or more leaves prospect null, and onPostExecute
         * then shows a message instead of the form.
         */
        class GetDefaultProspectTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected void onPreExecute() {
                ProspectActivity.pd = ProgressDialog.show(getActivity(), "",
                        "Getting default prospect information...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/crm/prospects/new", null);

                // The body must be non-empty and the status below 400 before parsing; otherwise
                // the response is ignored without logging.
                if(!request.isBodyEmpty() && request.code() < 400){
                    CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                    List<RowCustomer> customers = parser.parseDataSet(request.body());

                    if(customers.size() > 0) {
                        prospect = customers.get(0);
                        getActivity().getIntent().putExtra("data", prospect);
                    }
                }
                } catch (Exception ex) {
                    Log.e(Util.getTag(), "Unable to get default prospect due to " + ex.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // The form is filled first, then unlocked for editing, and focus goes to the id
                // field because a new record's id is typed there.
                ProspectActivity.pd.dismiss();
                if(prospect != null) {
                    setupDisplay();
                    changeEditMode(true);
                    editId.requestFocus();
                }
                else
                    ((ProspectActivity) getActivity()).showMessageToast("Could not get default prospect values.");
            }
        }

        /**
         * PUTs the XML to the create endpoint in add mode, or to the update endpoint, with
         * comments and contacts requested, in every other mode. A non-empty reply with a status
         * below 400 counts as success and replaces prospect with the returned record, so later
         * comparisons use the saved values. A status of 400 or more keeps the reply body as the
         * message, and an empty body or an exception produces a fixed reload message.
         */
        class SendUpdateRequestTask extends AsyncTask<String, Void, Boolean> {
            /**
             * Holds either the server's error body or the fixed fallback text; onPostExecute
             * passes it to cleanErrorResponse only when the save failed.
             */
            String message;
            @Override
            protected void onPreExecute() {
                ProspectActivity.pd = ProgressDialog.show(getActivity(), "",
                    "Updating prospect...");
            }

            @Override
            protected Boolean doInBackground(String... params) {
                String xml = params[0];
                Boolean success;
                try {
                    HashMap<String, String> localParams = new HashMap<>();
                    HttpRequest request;

                    // These query parameters go only with the update request; the create request
                    // is sent without them.
                    localParams.put("includeComments", "true");
                    localParams.put("includeContacts", "true");

                    if(ProspectActivity.MODE == 0)
                        request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/crm/prospects/create", xml);
                    else
                        request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/crm/prospects/update", localParams, xml);

                    if(!request.isBodyEmpty()){

                        if(request.code() < 400) {
                            CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                            List<RowCustomer> customers = parser.parseDataSet(request.body());

                            if (customers.size() > 0) {
                                prospect = customers.get(0);
                                getActivity().getIntent().putExtra("data", prospect);
                            }
                            success = true;
                        }else{
                            success = false;
                            this.message = request.body();
                        }
                    }
                    else
                        throw new Exception("Customer data could not be received from the server.");

                } catch (Exception ex) {
                    Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload customer data due to " + ex.getMessage());
                    this.message = "Unable to reload customer data. Please requery the customer manually.";
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean updateSuccess) {
                pd.dismiss();
                if(updateSuccess){
                    if(ProspectActivity.MODE == 0)
                        Toast.makeText(getActivity(), "Prospect added successfully.", Toast.LENGTH_SHORT).show();
                    // MODE must become 2 before changeEditMode(false) runs, so that
                    // setFieldsEnabled does not treat the form as edit mode. setupDisplay then
                    // refills the fields from the record the server returned.
                    ProspectActivity.MODE = 2;
                    changeEditMode(false);
                    setupDisplay();
                } else {
                    ((ProspectActivity) getActivity()).showMessageToast(TmsHttpRequest.cleanErrorResponse(this.message));
                }
            }
        }

        /**
         * Loads one user by id from the users endpoint and opens UserActivity with the first
         * result. If the request or parsing fails, the error is only logged, the list stays null,
         * and nothing opens.
         */
        class LaunchUserActivityTask extends AsyncTask<String, Void, List<RowUsers>>{
            @Override
            protected void onPreExecute() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<RowUsers> doInBackground(String... params) {
                String id = params[0];
                List<RowUsers> users = null;

                try {
                    // URLEncoder encodes a space as a plus sign for form data, so the replace
                    // turns it into %20 for the path segment; for example, "J SMITH" becomes
                    // "J%20SMITH".
                    HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/users/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"), null);

                    if (!request.isBodyEmpty()) {
                        UserParser uParser = new UserParser(UserParser.USER_DETAIL);
                        users = uParser.parseDataSet(request.body());
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(), "Unable to get user " + id);
                }
                return users;
            }

            @Override
            protected void onPostExecute(List<RowUsers> users) {
                pb.setVisibility(View.GONE);
                if(users != null && users.size() > 0){
                    Intent i = new Intent(getActivity(), UserActivity.class);
                    i.putExtra("data", users.get(0));
                    startActivity(i);
                }
            }
        }

        /**
         * Loads a salesperson, with contacts, by code from the salespersons endpoint, using the
         * same path encoding as the user lookup, and opens SalespersonActivity with the first
         * result. Any failure is logged and leaves the list null, so nothing opens.
         */
        class LaunchSalespersonActivityTask extends AsyncTask<String, Void, List<RowSalesperson>>{
            @Override
            protected void onPreExecute() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<RowSalesperson> doInBackground(String... params) {
                String id = params[0];
                List<RowSalesperson> salespersons = null;

                try {
                    HashMap<String, String> qParams = new HashMap<>();
                    qParams.put("includeContacts", "true");

                    HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/salespersons/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"), qParams);

                    if (!request.isBodyEmpty()) {
                        SalespersonParser sParser = new SalespersonParser(SalespersonParser.SALESPERSON_DETAIL);
                        salespersons = sParser.parseDataSet(request.body());
                    }
                } catch (Exception e) {
                    Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
                }
                return salespersons;
            }

            @Override
            protected void onPostExecute(List<RowSalesperson> salespersons) {
                pb.setVisibility(View.GONE);
                if(salespersons != null && salespersons.size() > 0){
                     Intent salespersonActivity = new Intent();
                     salespersonActivity.setClass(getActivity().getApplicationContext(), SalespersonActivity.class);
                     salespersonActivity.putExtra("data", salespersons.get(0));
                     pb.setVisibility(View.GONE);
                     startActivity(salespersonActivity);
                 }
            }
        }
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Both flags are captured once from MODE in the constructor; later changes to MODE, such
         * as moving from add to display after a save, do not change the number of pages.
         */
        boolean searchMode = false;
        boolean addMode = false;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            searchMode = (ProspectActivity.MODE == 3);
            addMode = (ProspectActivity.MODE == 0);
        }

        /**
         * Page 0 is always the general form, and it is stored in generalFragment for the toolbar
         * and back handlers. Pages 1 and 2 show contacts and comments and are created only when
         * the adapter reports three pages.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = new ProspectGeneralFragment();
                    generalFragment = (ProspectGeneralFragment) fragment;
                    break;
                case 1:
                    if (!searchMode && !addMode)
                        fragment = new ContactListFragment();
                    break;
                case 2:
                    if (!searchMode && !addMode)
                        fragment = new CommentListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(position == 0)
                generalFragment = (ProspectGeneralFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            // Search and add show only the general page; every other mode shows general, contacts
            // and comments.
            return (searchMode || addMode) ? 1 : 3;
        }

        /**
         * Titles are upper-cased using the device's default locale. A position outside 0 to 2 gets
         * a null title.
         */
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
                case 2:
                    s = getString(R.string.activity_comments_list_title).toUpperCase(l);
                    break;
            }
            return s;
        }
    }

}
