/*
 * Shows, edits, creates and searches one CRM prospect action record in a ViewPager of up to three
 * pages: general details, remarks and, outside add and search modes, a comment list. The activity
 * reads the record and an integer mode from its launching intent into static fields, and both
 * nested fragments read those fields directly, so onCreate must set them before the pager builds
 * its fragments. The general fragment fills its widgets from that record, switches them between
 * display and edit states, launches pickers for lookup fields and, on save, builds an XML element
 * of the fields to store. A background task sends that XML to the server, and the reply replaces
 * the static record and repaints the form.
 */
package com.tms.android.crm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.AdapterView;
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
import com.tms.android.general.ContactThumbActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.SalespersonParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.EmailEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.models.RowProspectAction;
import com.tms.android.parsers.ProspectActionParser;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Mode, record, progress widgets and the permission list live in static fields so the static
 * nested fragment classes can reach them without holding the activity; a second instance of this
 * activity shares and overwrites the same values.
 */
public class ProspectActionActivity extends LmeActivity {

    /**
     * Request codes for startActivityForResult calls made by the general fragment, matched again
     * in its onActivityResult; each value must stay distinct so a result lands in the right field.
     */
    static final int SALESPERSON_REQUEST	= 1;
    static final int OPERATIONS_USER_REQUEST = 2;
    static final int CONTACT_REQUEST		= 3;
    static final int ACTIVITY_REQUEST		= 5;
    static final int NEXT_ACTIVITY_REQUEST	= 6;
    static final int OBJECTION1_REQUEST		= 7;
    static final int OBJECTION2_REQUEST		= 8;
    static final int CALL_REQUEST			= 9;

    /**
     * Current screen mode: 0 = add, 1 = edit, 2 = display, 3 = search
     */
    static int						MODE;
    /**
     * Progress bar shown while a salesperson or user record is fetched after a link click, and
     * hidden again in the task's onPostExecute.
     */
    static ProgressBar				pb;
    /**
     * Modal dialog shared by the contact, default-values and update tasks; each task creates it in
     * onPreExecute and dismisses it in onPostExecute, so a second task started before the first
     * finishes replaces the reference the first will dismiss.
     */
    static ProgressDialog			pd;
    /**
     * Colour for clickable link text in display mode, loaded once in onCreate and reapplied by
     * changeEditMode(false).
     */
    static int						linkBlue;
    /**
     * Formats the opportunity value as currency in setupDisplay.
     */
    static DataFormatter			formatter;
    /**
     * The record on screen: set from the intent extra "data", restored from saved state, or
     * replaced by the default-values and update tasks. setupDisplay, sendUpdateRequest and the
     * remarks fragment read it without a null check, so it must be set before those run.
     */
    static RowProspectAction		action;
    /**
     * Rows naming fields this user may not edit in table prospect_action; each row's "item" string
     * is compared with widget tags in setEditPermissions.
     */
    static List<TableRow>			PERMS;
    /**
     * Wall-clock milliseconds taken when the call intent is launched and when its result returns;
     * their difference becomes the call length.
     */
    static Long						callStartTime;
    static Long						callEndTime;


    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /**
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter	mSectionsPagerAdapter;
    /**
     * Launching intent cached in onCreate; the general fragment separately reads and writes extras
     * on getActivity().getIntent(), which is the same intent.
     */
    Intent 					i;
    /**
     * Set by the pager adapter when it creates page 0; both menu actions call into it, so they
     * need that page to exist.
     */
    ProspectActionGeneralFragment generalFragment;
    /**
     * Set when the adapter creates page 1; it can still be null while only page 0 has been built,
     * which is why the general fragment checks it before touching remarks.
     */
    ProspectActionRemarksFragment remarksFragment;

    /**
     * Record and mode are read before the adapter is created because the adapter's disableComments
     * flag and every fragment's onCreateView depend on MODE and action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the progressBar and pager views looked up below.
        setContentView(R.layout.activity_generic_view_pager);

        // Without a "data" extra the static action becomes null, which is the case the add flow
        // relies on to fetch defaults.
        i = getIntent();
        action = (RowProspectAction) i.getSerializableExtra("data");

        // Enable a progress bar for thumb requests
        pb = (ProgressBar)this.findViewById(R.id.progressBar);
        // Hidden until a link task starts.
        pb.setVisibility(View.GONE);

        // Mode defaults to 2, display, when the intent carries none.
        linkBlue = getResources().getColor(R.color.link_blue);
        // Determine what kind of prospect was sent through
        MODE = i.getIntExtra("mode", 2);

        // Init formatter
        formatter = new DataFormatter();

        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // PERMS is first read only in setEditPermissions, which runs when edit mode is entered, so
        // loading it after the adapter is attached is early enough.
        PERMS = ContextWrapper.META.getTableEditDenies("prospect_action");
    }

    /**
     * Item visibility follows MODE at the moment the menu is built; changeEditMode calls
     * invalidateOptionsMenu so this runs again after every mode switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.prospect_action, menu);

        // Outside search mode: edit is hidden while editing or adding, or when the intent flags
        // the record as history; send is only shown while adding or editing; advanced search is
        // always hidden. Example: MODE 2 without isHistory shows edit and hides send.
        if (MODE != 3) {
            for (int i = 0; i < menu.size(); i++) {
                switch (menu.getItem(i).getItemId()) {
                    // Each break sits after its if on the same line, so it ends the case whether
                    // or not the item was hidden.
                    case R.id.menu_edit:
                        if (MODE == 1 || MODE == 0 ||
                                getIntent().getBooleanExtra("isHistory", false))
                            menu.getItem(i).setVisible(false); break;
                    case R.id.menu_send:
                        if (MODE == 3 || MODE == 2)
                            menu.getItem(i).setVisible(false); break;
                    case R.id.menu_advanced_search:
                        menu.getItem(i).setVisible(false); break;
                    default: break;
                }
            }
        }else {
            // In search mode the whole item group is hidden instead of single items.
            menu.setGroupVisible(R.id.menuGroup_prospect_7, false);    
        }
        
        // Returning true lets the menu be displayed.
        return true;
    }

    /**
     * Both actions delegate to the general fragment and rely on the pager having created page 0 so
     * generalFragment is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Entering edit sets MODE to 1 and refreshes the menu, so send replaces edit.
            case R.id.menu_edit:
                generalFragment.changeEditMode(true);
                break;
            // Validates, then sends only the changed fields; when validation fails the fragment
            // stays in edit mode with a toast.
            case R.id.menu_send:
                generalFragment.sendUpdateRequest();
                break;
        }

        // Returns true for every item, including ones not handled in the switch above.
        return true;
    }

    /**
     * Used by the general fragment to read and send the remarks text when saving.
     */
    public ProspectActionRemarksFragment getRemarksFragment() { return remarksFragment; }

    public void showMessageToast(String text) {Toast.makeText(this, text, Toast.LENGTH_SHORT).show();}

    /**
     * Reset to display mode before leaving the activity.
     */
    @Override
    public void onBackPressed() {
        // MODE is static and outlives this instance, so it is set back to display before the
        // activity closes.
        MODE = 2;
        super.onBackPressed();
    }

    /**
     *
     * Handle saved values
     *
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The record is saved only when present; it must be Serializable for putSerializable,
        // which the cast on restore also assumes.
        super.onSaveInstanceState(outState);
        if (action != null)
            outState.putSerializable("action", action);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring only when action is null keeps a record that survived in the static field,
        // which may be newer than the saved copy.
        if (action == null && savedInstanceState.containsKey("action"))
            action = (RowProspectAction) savedInstanceState.getSerializable("action");
    }

    /**
     * Main page of the pager: binds the form widgets, fills them from the static action, toggles
     * display and edit states, runs lookup pickers and builds and sends the save request.
     */
    public static class ProspectActionGeneralFragment extends Fragment {

        /**
         * Set by setupDisplay and setupSearch; the salesperson and operations-user link listeners
         * only open records while it is true.
         */
        public boolean isDisplayMode;

        /**
         * Prospect passed in the intent under "prospect" when adding; its ID asks the server for
         * pre-filled default values.
         */
        RowCustomer prospect;
        View rootView;
        /**
         * Widgets bound by ButterKnife in onCreateView; each widget's tag is the field name used
         * as the key into action, to match PERMS rows, and as the attribute name in the save XML.
         */
        @InjectView(R.id.tableLayout) TableLayout 			tableLayout;
        @InjectView(R.id.prospectId) EditText 				editProspectId;
        @InjectView(R.id.prospectName) EditText 			editProspectName;
        @InjectView(R.id.contact) ThumbEdit 				editContact;
        @InjectView(R.id.phone) PhoneNumberEdit 			editPhone;
        @InjectView(R.id.email) EmailEdit 					editEmail;
        @InjectView(R.id.value) EditText 					editValue;
        @InjectView(R.id.confidenceLevel) EditText			editConfidenceLevel;
        @InjectView(R.id.status) Spinner 					spinStatus;
        @InjectView(R.id.opportunityId) ThumbEdit			editOpportunity;
        @InjectView(R.id.activityId) ThumbEdit 				editActivity;
        @InjectView(R.id.descr) EditText 					editDescription;
        @InjectView(R.id.dateDue) DateEdit 					editDueDate;
        @InjectView(R.id.callLength) EditText 				editCallLength;
        @InjectView(R.id.priority) Spinner 					spinPriority;
        @InjectView(R.id.salesperson) ThumbEdit				editSalesperson;
        @InjectView(R.id.operationsUserId) ThumbEdit		editOperationsUser;
        @InjectView(R.id.activityCompleted) DateEdit 		editActivityCompleted;
        @InjectView(R.id.nextAction) Spinner 				spinNextAction;
        @InjectView(R.id.nextActivity) ThumbEdit 			editNextActivity;
        @InjectView(R.id.nextActivityDate) DateEdit 		editNextActivityDate;
        @InjectView(R.id.objection1) ThumbEdit				editObjection1;
        @InjectView(R.id.objection2) ThumbEdit				editObjection2;

        /**
         * Wires every lookup button, hides fields configured as hidden, then chooses the setup for
         * the current MODE; the setup methods run last because they overwrite the focus and
         * display states set while wiring.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_prospect_action, container, false);
            // Injection must come before any widget is touched below.
            ButterKnife.inject(this, rootView);

  // THUMB SETUP
            // Thumbs all need to be set to display mode so their drawable parameters are correct
            editNextActivity.setDisplayMode();
            // The next activity and its date start in display mode whatever the MODE is.
            editNextActivityDate.setDisplayMode();
            // The opportunity field is made unfocusable here and no method in this fragment turns
            // its focus back on, so it is never editable.
            editOpportunity.setFocusable(false);
            editOpportunity.getEditText().setFocusableInTouchMode(false);

            // Setup Contacts thumb manually
            if (action != null || MODE == 0) {
            	// The contact picker needs the customer's contact list, so the button first
            	// fetches it through LoadContactsTask; the button is wired only when a record
            	// exists or the screen is adding.
            	editContact.setButtonOnClickListener(new View.OnClickListener() {
	                    @Override public void onClick(View v) {
	                        new LoadContactsTask().execute();
	                    }
	                });
            }
            

            // Salesperson thumb
            editSalesperson.setThumbKind("SALESPERSON");
            // ThumbListActivity lists rows of the kind set just above; the chosen value comes back
            // in onActivityResult under the extra "result".
            editSalesperson.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editSalesperson.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	// The picker opens only while the field's text box is focusable, so a field
                	// left unfocusable in display mode or by a permission lock cannot be changed
                	// through its button.
                	if (editSalesperson.getEditText().isFocusable()) {
                		startActivityForResult(editSalesperson.getIntent(), SALESPERSON_REQUEST);
                	}
                }
            });

            // User thumb
            editOperationsUser.setThumbKind("USER");
            // Same pattern as the salesperson thumb, listing users and returning under
            // OPERATIONS_USER_REQUEST.
            editOperationsUser.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editOperationsUser.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	if (editOperationsUser.getEditText().isFocusable()) {
                		startActivityForResult(editOperationsUser.getIntent(), OPERATIONS_USER_REQUEST);
                	}
                }
            });

            // Activity thumb
            editActivity.setThumbKind("MARKET_ACTIVITY");
            // The activity and next-activity thumbs both list market activities but use different
            // request codes so each result fills its own field.
            editActivity.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editActivity.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (editActivity.getEditText().isFocusable()) {
                		startActivityForResult(editActivity.getIntent(), ACTIVITY_REQUEST);
                	}
                }
            });

            // Next action thumb
            editNextActivity.setThumbKind("MARKET_ACTIVITY");
            // Result returns under NEXT_ACTIVITY_REQUEST and fills only the next activity field.
            editNextActivity.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editNextActivity.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (editNextActivity.getEditText().isFocusable()) {
                		startActivityForResult(editNextActivity.getIntent(), NEXT_ACTIVITY_REQUEST);
                	}
                }
            });

            // Objection 1 thumb
            editObjection1.setThumbKind("OBJECTION");
            // Both objection thumbs list the kind OBJECTION; request codes 7 and 8 tell their
            // results apart.
            editObjection1.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editObjection1.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (editObjection1.getEditText().isFocusable()) {
                		startActivityForResult(editObjection1.getIntent(), OBJECTION1_REQUEST);
                	}
                }
            });

            // Objection 2 thumb
            editObjection2.setThumbKind("OBJECTION");
            // Second objection picker, otherwise identical to the first.
            editObjection2.getIntent().setClass(getActivity().getApplicationContext(), ThumbListActivity.class);
            editObjection2.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (editObjection2.getEditText().isFocusable()) {
                		startActivityForResult(editObjection2.getIntent(), OBJECTION2_REQUEST);
                	}
                }
            });

            // SETUP ALL HIDDEN FIELDS
            LmeUtil.setFieldsHidden(tableLayout, "prospect_action");

            // Set the correct type of layout
            if (MODE == 3) setupSearch();
            else if (MODE == 0 && action == null) {
                // Get the default values for an action
                new GetDefaultActionTask().execute();
            }else if (MODE == 0 && action != null) {
                // Setup for an additional action
                setupRecurringAdd();
            }else setupDisplay();

            // The root view is returned while the default-values task may still be running; that
            // task fills the form when it finishes.
            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Releases the injected view references when the fragment is destroyed.
            ButterKnife.reset(this);
        }

        /**
         * Re-add from an existing record: reuse its values, unlock the form, then restore add mode
         * because changeEditMode set MODE to 1; sendUpdateRequest relies on MODE 0 to send every
         * field with a customer_id instead of an id.
         */
        private void setupRecurringAdd() {
            // setupDisplay must run first so the fields hold the record's values before they
            // become editable.
            setupDisplay();
            changeEditMode(true);

            // Method 2 keeps the contact fixed
            if (2 == action.getInt("__method"))
                editContact.setDisplayMode();

            // changeEditMode switched to edit mode, so go back to add mode
            MODE = 0;
        }

        /**
         * Search layout: every field editable, no record values loaded, and the display flag off
         * so link clicks do nothing.
         */
        public void setupSearch() {
            setFieldsEnabled(true);
            getActivity().setTitle("Prospect Action Search");
            setDisplayMode(false);
        }

        /**
         * Fills every widget from action, which must be non-null; it runs on open in display mode,
         * after default values arrive, in re-add setup and after a successful save.
         */
        public void setupDisplay() {
            setFieldsEnabled(false);
            getActivity().setTitle("Prospect Action");
            setDisplayMode(true);

            // Each widget's tag names the action field it shows.
            editProspectId.setText(action.getString(editProspectId.getTag().toString()));
            // The prospect name comes from the embedded customer and stays blank when the action
            // carries none.
            if (action.getCustomer() != null)
                editProspectName.setText(action.getCustomer().getString("name"));
            editContact.setText(action.getString(editContact.getTag().toString()));
            editPhone.setText(action.getString(editPhone.getTag().toString()));
            editEmail.setText(action.getString(editEmail.getTag().toString()));
            editOpportunity.setText(action.getOpportunityWithDescr());
            // Spinners are positioned by indexes the record derives from its stored codes;
            // sendUpdateRequest compares against the same indexes.
            spinStatus.setSelection(action.getStatusIndex());
            editActivity.setText(action.getString(editActivity.getTag().toString()));
            editDescription.setText(action.getString(editDescription.getTag().toString()));
            editDueDate.setDate(action.getDate(editDueDate.getTag().toString()));
            // The stored integer call length is turned into display text; sendUpdateRequest
            // converts it back with getTimeDBValue before comparing.
            editCallLength.setText(Util.getTimeDisplayValue(action.getInt(editCallLength.getTag().toString())));
            spinPriority.setSelection(action.getPriorityIndex());
            editActivityCompleted.setDate(action.getDate(editActivityCompleted.getTag().toString()));
            spinNextAction.setSelection(action.getNextActionIndex());
            editNextActivity.setText(action.getString(editNextActivity.getTag().toString()));
            editNextActivityDate.setDate(action.getDate(editNextActivityDate.getTag().toString()));
            editObjection1.setText(action.getString(editObjection1.getTag().toString()));
            editObjection2.setText(action.getString(editObjection2.getTag().toString()));
            // Value and confidence are display-only in every mode, since setFieldsEnabled does not
            // include them.
            editValue.setFocusable(false); editValue.setFocusableInTouchMode(false);
            editConfidenceLevel.setFocusable(false); editConfidenceLevel.setFocusableInTouchMode(false);

            // This happens after the above successful parse so it will re-paint over
            // any values set
            if (action.containsKey("__oppValue"))
                editValue.setText(formatter.currencyFormat(action.getDecimal("__oppValue")));
            else if (action.getCustomer() != null && action.getCustomer().getCurrency("potential") != null)
                editValue.setText(action.getCustomer().getCurrency("potential").getDisplayAmount());
            // Like the value above, which prefers the opportunity amount and otherwise shows the
            // customer's potential, confidence prefers the opportunity level and falls back to the
            // customer's, with a percent sign appended: a level of 75 shows 75%.
            if (action.containsKey("__oppConfLevel"))
                editConfidenceLevel.setText(String.valueOf(action.getDecimal("__oppConfLevel")) + "%");
            else if (action.getCustomer() != null && action.getCustomer().getDecimal("confidence_level") != null)
                editConfidenceLevel.setText(String.valueOf(action.getCustomer().getDecimal("confidence_level")) + "%");

            // With a loaded user the field shows the ID, a " : " separator and the name; otherwise
            // only the bare operations_user field. changeEditMode later strips the text back to
            // the part before the colon.
            if (action.getOperationsUser() != null)
                editOperationsUser.setText(action.getString(editOperationsUser.getTag().toString()) +
                        " : " + action.getOperationsUser().getString("name"));
            else editOperationsUser.setText(action.getString("operations_user"));
            // Same ID-and-name display for the salesperson, falling back to the raw salesperson_id
            // field.
            if (action.getSalesperson() != null)
                editSalesperson.setText(action.getString(editSalesperson.getTag().toString()) +
                        " : " + action.getSalesperson().getString("name"));
            else editSalesperson.setText(action.getString("salesperson_id"));

            // Salesperson link opens the salesperson record
            try {
                // The link is set up only when a salesperson ID exists; the listener checks
                // isDisplayMode at click time and is never removed. An exception while setting it
                // up is only logged, leaving the field as plain text.
                if (!Util.isEmptyString(action.getString(editSalesperson.getTag().toString()))) {
                    editSalesperson.setFocusable(true);
                    editSalesperson.getEditText().setTextColor(linkBlue);
                    editSalesperson.getEditText().setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View arg0) {
                            if (isDisplayMode()) {new LaunchSalespersonTask().execute(action.getString(editSalesperson.getTag().toString()));}
                        }
                    });
                }
            }catch (Exception ex) {Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());}

            // Operations user link opens the user record
            try {
                // Same link set-up for the operations user, opening the record through
                // LaunchUserActivityTask.
                if (!Util.isEmptyString(action.getString(editOperationsUser.getTag().toString()))) {
                    editOperationsUser.setFocusable(true);
                    editOperationsUser.getEditText().setTextColor(linkBlue);
                    editOperationsUser.getEditText().setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (isDisplayMode()) {new LaunchUserActivityTask().execute(action.getString(editOperationsUser.getTag().toString()));}
                        }
                    });
                }
            }catch (Exception ex) {Log.i(Util.getTag(), ex.getMessage());}

            // Phone dialer
            editPhone.setOnClickListener(new View.OnClickListener() {
                // Tapping the phone field places a call only under the conditions checked in
                // launchPhoneDialer.
                @Override
                public void onClick(View v) {
                    launchPhoneDialer();
                }
            });

            // Set the thumb fields (thumb constructor needs this)
            editContact.setDisplayMode();
            editOpportunity.setDisplayMode();
            editActivity.setDisplayMode();
            editDueDate.setDisplayMode();
            editSalesperson.setDisplayMode();
            editOperationsUser.setDisplayMode();
            editActivityCompleted.setDisplayMode();
            editNextActivity.setDisplayMode();
            editNextActivityDate.setDisplayMode();
            editObjection1.setDisplayMode();
            editObjection2.setDisplayMode();
        }

        /**
         * All fields must be declared enabled or disabled - they can't be toggle, since some will
         * be enabled, some will be disabled, and some will be toggled depending on the mode. Make
         * this method at once at the beginning of the setup method and then override where
         * necessary
         * @param enabled 	A switch for enabling or disabling the field(s)
         */
        private void setFieldsEnabled(boolean enabled) {
            // Spinners are toggled with setEnabled since they take no text focus; for thumb and
            // date widgets the touch flag is set on their inner EditText. Value, confidence,
            // opportunity, next activity and its date are not in this list, so their states are
            // set elsewhere.
            editProspectId.setFocusable(enabled); editProspectId.setFocusableInTouchMode(enabled);
            editProspectName.setFocusable(enabled); editProspectName.setFocusableInTouchMode(enabled);
            editContact.setFocusable(enabled); editContact.getEditText().setFocusableInTouchMode(enabled);
            editPhone.setFocusable(enabled); editPhone.setFocusableInTouchMode(enabled);
            editEmail.setFocusable(enabled); editEmail.setFocusableInTouchMode(enabled);
            spinStatus.setEnabled(enabled);
            editActivity.setFocusable(enabled); editActivity.getEditText().setFocusableInTouchMode(enabled);
            editDescription.setFocusable(enabled); editDescription.setFocusableInTouchMode(enabled);
            editDueDate.setFocusable(enabled); editDueDate.getEditText().setFocusableInTouchMode(enabled);
            editCallLength.setFocusable(enabled); editCallLength.setFocusableInTouchMode(enabled);
            spinPriority.setEnabled(enabled);
            editSalesperson.setFocusable(enabled); editSalesperson.getEditText().setFocusableInTouchMode(enabled);
            editOperationsUser.setFocusable(enabled); editOperationsUser.getEditText().setFocusableInTouchMode(enabled);
            editActivityCompleted.setFocusable(enabled); editActivityCompleted.getEditText().setFocusableInTouchMode(enabled);
            spinNextAction.setEnabled(enabled);
            editObjection1.setFocusable(enabled); editObjection1.getEditText().setFocusableInTouchMode(enabled);
            editObjection2.setFocusable(enabled); editObjection2.getEditText().setFocusableInTouchMode(enabled);
        }

        /**
         * Places a call with ACTION_CALL, which dials directly and needs the CALL_PHONE
         * permission, and records the start time; it does nothing in add or search mode or when
         * the number is empty. The return arrives as CALL_REQUEST and yields the call length.
         */
        public void launchPhoneDialer() {
        	if (MODE != 3 && MODE != 0 && !Util.isEmptyString(editPhone.getText().toString())) {
	            callStartTime = new Date().getTime();
	            // The number goes into the tel: URI exactly as typed in the field.
	            try {
	                startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + editPhone.getText().toString())), CALL_REQUEST);
	            } catch (SecurityException e) {
	                startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + editPhone.getText().toString())), CALL_REQUEST);
	            }
        	}
        }

        /**
         * Flag read by the link click listeners set up in setupDisplay.
         */
        public void setDisplayMode(boolean isDisplayMode) {this.isDisplayMode = isDisplayMode;}
        public boolean isDisplayMode() {return isDisplayMode;}

        /**
         * Picker results arrive under the extra "result"; a cancelled picker leaves its field
         * untouched. The call case ignores resultCode because only the time of return matters.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
	            case SALESPERSON_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editSalesperson.setText(data.getStringExtra("result"));
	                }
	                break;
	            case OPERATIONS_USER_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editOperationsUser.setText(data.getStringExtra("result"));
	                }
	                break;
	            case CONTACT_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editContact.setText(data.getStringExtra("result"));
	                    // After a contact is picked, the first contact in action's list whose name
	                    // equals the result exactly fills phone and email; with no match those
	                    // fields keep their current values.
	                    for (TableRow contact : action.getContacts()) {
	                        if (contact.getString("name").equals(data.getStringExtra("result"))) {
	                            editPhone.setText(contact.getString("phone"));
	                            editEmail.setText(contact.getString("email"));
	                            break;
	                        }
	                    }
	                }
	                break;
	            case ACTIVITY_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editActivity.setText(data.getStringExtra("result"));
	                }
	                break;
	            case OBJECTION1_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editObjection1.setText(data.getStringExtra("result"));
	                }
	                break;
	            case OBJECTION2_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editObjection2.setText(data.getStringExtra("result"));
	                }
	                break;
	            case NEXT_ACTIVITY_REQUEST:
	                if (Activity.RESULT_OK == resultCode) {
	                    editNextActivity.setText(data.getStringExtra("result"));
	                }
	                break;
	            case CALL_REQUEST:
	                // The end time is taken whenever the call activity returns, whether or not it
	                // reports success.
	                callEndTime = new Date().getTime();
	
	                // Convert milliseconds to minutes
	                if (callStartTime != null) {
	                    // Example: start at 10:00:00.000 and end at 10:02:59.999 give 179999 ms;
	                    // integer division by 60000 gives 2, and adding one stores 3 minutes. Any
	                    // call under a minute shows 1. Without a start time nothing is set.
	                    long totalTime = (callEndTime - callStartTime)/(1000 * 60);
	                    editCallLength.setText(Util.getTimeDisplayValue((int) totalTime + 1));
	                }
	                break;
            }
            // The superclass still receives every result after the cases above.
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Toggles between edit (MODE 1) and display (MODE 2), refreshing the menu, field focus,
         * picker buttons, link colours and date widget modes; the add flows set MODE back to 0
         * after calling it. Each call also installs a new status listener.
         */
        public void changeEditMode(boolean editMode) {
        	if (editMode) MODE = 1;
            else MODE = 2;
            
        	// Toggle the options menu
            ActivityCompat.invalidateOptionsMenu(getActivity());

            setFieldsEnabled(editMode);
            // Picker buttons show only in edit mode; the contact and next-activity buttons are
            // handled separately below.
            editActivity.setThumbVisible(editMode);
            editSalesperson.setThumbVisible(editMode);
            editOperationsUser.setThumbVisible(editMode);
            editObjection1.setThumbVisible(editMode);
            editObjection2.setThumbVisible(editMode);

            // The next action and its activity follow the edit mode
            spinNextAction.setEnabled(editMode);
            editNextActivity.setThumbVisible(editMode);
            editNextActivity.setFocusable(editMode);

            // Prospect ID and name stay locked even in edit mode, overriding what setFieldsEnabled
            // just set.
            editProspectId.setFocusable(false);
            editProspectId.setFocusableInTouchMode(false);
            editProspectName.setFocusable(false);
            editProspectName.setFocusableInTouchMode(false);

            // Contact text entry is enabled in both modes; only its picker button follows
            // editMode.
            editContact.setThumbVisible(editMode);
            editContact.setEditEnabled(true);
            
            // Set the remarks
            ProspectActionRemarksFragment frag = ((ProspectActionActivity)getActivity()).remarksFragment;
            if (frag != null && frag.editRemarks != null) {
            	frag.editRemarks.setFocusable(editMode);
                frag.editRemarks.setFocusableInTouchMode(editMode);
            }

            if (editMode) {
                editPhone.setTextColor(Color.BLACK);
                // Lookup fields display "ID : name"; keeping only the text before the colon leaves
                // the ID, which sendUpdateRequest compares with the stored field.
                editActivity.setText(Util.getFirstToken(editActivity.getText(), ":"));
                editSalesperson.getEditText().setTextColor(Color.BLACK);
                editSalesperson.setText(Util.getFirstToken(editSalesperson.getText(), ":"));
                editOperationsUser.getEditText().setTextColor(Color.BLACK);
                editOperationsUser.setText(Util.getFirstToken(editOperationsUser.getText(),":"));
                // Date widgets switch between edit and display with their own methods rather than
                // focus flags.
                editDueDate.setEditMode();
                editActivityCompleted.setEditMode();
                editNextActivityDate.setEditMode();
                editEmail.setTextColor(Color.BLACK);

                // Set the permissions for each editable field based on user permissions
                setEditPermissions();
            }else {
                // Display mode restores the link colours on phone, email, salesperson and
                // operations user.
                editPhone.setTextColor(linkBlue);
                editSalesperson.getEditText().setTextColor(linkBlue);
                editOperationsUser.getEditText().setTextColor(linkBlue);
                editDueDate.setDisplayMode();
                editActivityCompleted.setDisplayMode();
                editNextActivityDate.setDisplayMode();
                editEmail.setTextColor(linkBlue);
            }

            // Set default date to today if status set to complete
            spinStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Status position 0 is treated as completion: the completed date is set to
                    // today. sendUpdateRequest also treats index 0 as completion and then requires
                    // remarks.
                    if (position == 0) {
                        Calendar cal = Calendar.getInstance();
                        // Clearing hour, minute, second and millisecond leaves today's date at
                        // midnight local time, so only the day is stored.
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        Date today = cal.getTime();
                        editActivityCompleted.setDate(today);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }


        /**
         * All the fields that can be edited need to have their permissions set here -
         * fields denied to the user are locked
         */
        private void setEditPermissions() {
            // Runs only from changeEditMode(true), after setFieldsEnabled unlocked the form, so it
            // only locks: each PERMS row whose item equals a widget tag locks that widget, and
            // items matching no widget are ignored. Remarks are matched only when that page
            // exists.
            ProspectActionRemarksFragment frag = ((ProspectActionActivity)getActivity()).remarksFragment;

            // Loop through all field in the permissions record
            for (TableRow row : PERMS) {
                // The remarks tag is compared first; each later branch locks text fields through
                // the touch flag, spinners with setEnabled and thumbs and dates through display
                // mode.
                if (frag != null && row.getString("item").equals(frag.editRemarks.getTag().toString())) {
                    frag.editRemarks.setFocusable(false);
                    frag.editRemarks.setFocusableInTouchMode(false);
                }else if (row.getString("item").equals(editContact.getTag().toString()))
                    editContact.setDisplayMode();
                else if (row.getString("item").equals(editPhone.getTag().toString()))
                    editPhone.setFocusableInTouchMode(false);
                else if (row.getString("item").equals(editEmail.getTag().toString()))
                    editEmail.setFocusableInTouchMode(false);
                else if (row.getString("item").equals(spinStatus.getTag().toString()))
                    spinStatus.setEnabled(false);
                else if (row.getString("item").equals(editActivity.getTag().toString()))
                    editActivity.setDisplayMode();
                else if (row.getString("item").equals(editDescription.getTag().toString()))
                    editDescription.setFocusableInTouchMode(false);
                else if (row.getString("item").equals(editDueDate.getTag().toString()))
                    editDueDate.setDisplayMode();
                else if (row.getString("item").equals(editCallLength.getTag().toString()))
                    editCallLength.setFocusableInTouchMode(false);
                else if (row.getString("item").equals(spinPriority.getTag().toString()))
                    spinPriority.setEnabled(false);
                else if (row.getString("item").equals(editSalesperson.getTag().toString()))
                    editSalesperson.setDisplayMode();
                else if (row.getString("item").equals(editOperationsUser.getTag().toString()))
                    editOperationsUser.setDisplayMode();
                else if (row.getString("item").equals(editActivityCompleted.getTag().toString()))
                    editActivityCompleted.setDisplayMode();
                else if (row.getString("item").equals(spinNextAction.getTag().toString()))
                    spinNextAction.setEnabled(false);
                else if (row.getString("item").equals(editNextActivity.getTag().toString()))
                    editNextActivity.setDisplayMode();
                else if (row.getString("item").equals(editObjection1.getTag().toString()))
                    editObjection1.setDisplayMode();
                else if (row.getString("item").equals(editObjection2.getTag().toString()))
                    editObjection2.setDisplayMode();
            }

        }

        /**
         * Requires a salesperson and a due date, then builds one XML element whose attributes are
         * the fields to save. Editing (MODE 1) names the record by id and includes only fields
         * that differ from action; adding (MODE 0) names the customer_id and includes every field.
         * Nothing is sent when no field qualifies.
         */
        public void sendUpdateRequest() {
            // These are the requirements for this table in this program
            if (Util.isEmptyString(editSalesperson.getText()))
                Toast.makeText(getActivity(), "You must enter a salesperson to save this record.", Toast.LENGTH_SHORT).show();
            else if (editDueDate.getDate() == null)
                Toast.makeText(getActivity(), "You must enter a due date to save this record.", Toast.LENGTH_SHORT).show();
            else {
                // Set by any field that adds an attribute; it decides between sending and the "No
                // values have changed" toast.
                boolean hasChanged = false;
                // Example: an edit that changes one field yields the id attribute, that field's
                // attribute and the closing />, and nothing else.
                StringBuilder xml = new StringBuilder("<prospect_action ");
                
                if (MODE == 1)
                	xml.append("id=\"").append(action.getId()).append("\" ");
                else xml.append("customer_id=\"").append(action.getString("customer_id")).append("\" ");
                
                // Thumb fields are compared by their text, which changeEditMode reduced to the
                // bare ID.
                if (MODE == 0 || Util.hasChanged(action.getString(editContact.getTag().toString()), editContact.getText())) {
                    XmlHelper.getThumbEditXmlForUpdate(xml, editContact);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editPhone.getTag().toString()), editPhone.getText().toString())) {
                    XmlHelper.getEditTextXmlForUpdate(xml, editPhone);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editEmail.getTag().toString()), editEmail.getText().toString())) {
                    XmlHelper.getEditTextXmlForUpdate(xml, editEmail);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editActivity.getTag().toString()), editActivity.getText())) {
                    XmlHelper.getThumbEditXmlForUpdate(xml, editActivity);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editDescription.getTag().toString()), editDescription.getText().toString())) {
                    XmlHelper.getEditTextXmlForUpdate(xml, editDescription);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editSalesperson.getTag().toString()), editSalesperson.getText())) {
                    XmlHelper.getThumbEditXmlForUpdate(xml, editSalesperson);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editOperationsUser.getTag().toString()), editOperationsUser.getText())) {
                    XmlHelper.getThumbEditXmlForUpdate(xml, editOperationsUser);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editObjection1.getTag().toString()), editObjection1.getText())) {
                    XmlHelper.getThumbEditXmlForUpdate(xml, editObjection1);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getString(editObjection2.getTag().toString()), editObjection2.getText())) {
                    XmlHelper.getThumbEditXmlForUpdate(xml, editObjection2);
                    hasChanged = true;
                }

                // The remarks value is compared and sent only when that page has been created.
                ProspectActionRemarksFragment remFrag = ((ProspectActionActivity)getActivity()).getRemarksFragment();
                if (remFrag != null) {
	                if (MODE == 0 || Util.hasChanged(action.getString(remFrag.editRemarks.getTag().toString()), remFrag.editRemarks.getText().toString())) {
	                    XmlHelper.getEditTextXmlForUpdate(xml, remFrag.editRemarks);
	                    hasChanged = true;
	                }
                }
                // Call length is sent only when the field has text and is compared even in add
                // mode, with no MODE 0 shortcut, so an add whose length equals the default
                // record's leaves it out.
                if (!Util.isEmptyString(editCallLength.getText().toString())) {
                    if (Util.hasChanged(action.getInt(editCallLength.getTag().toString()), Util.getTimeDBValue(editCallLength.getText().toString()))) {
                        xml.append(editCallLength.getTag().toString()).append("=\"").append(Util.getTimeDBValue(editCallLength.getText().toString())).append("\" ");
                        hasChanged = true;
                    }
                }
                // Dates are compared as Date values read from the record and the widget.
                if (MODE == 0 || Util.hasChanged(action.getDate(editDueDate.getTag().toString()), editDueDate.getDate())) {
                    XmlHelper.getDateEditXmlForUpdate(xml, editDueDate);
                    hasChanged = true;
                }
                if (MODE == 0 || Util.hasChanged(action.getDate(editActivityCompleted.getTag().toString()), editActivityCompleted.getDate())) {
                    XmlHelper.getDateEditXmlForUpdate(xml, editActivityCompleted);
                    hasChanged = true;
                }
                // Status is compared by spinner index and sent as the code getStatusForIndex maps
                // it to. Completing (index 0) with empty remarks stops the save: a toast appears
                // and the form goes back to display mode without sending, leaving the edited
                // values in the widgets.
                if (MODE == 0 || Util.hasChanged(Integer.valueOf(action.getStatusIndex()), Integer.valueOf(spinStatus.getSelectedItemPosition()))) {
                    if (remFrag != null && spinStatus.getSelectedItemPosition() == 0 && Util.isEmptyString(remFrag.editRemarks.getText().toString())) {
                        ((ProspectActionActivity)getActivity()).showMessageToast("Remarks are required to complete an action record.");
                        changeEditMode(false); return;
                    }else {
                        xml.append(spinStatus.getTag().toString()).append("=\"");
                        xml.append(RowProspectAction.getStatusForIndex(spinStatus.getSelectedItemPosition())).append("\" ");
                        hasChanged = true;
                    }
                }
                // Priority is sent as the first character of the selected label; a label starting
                // with H sends H.
                if (MODE == 0 || Util.hasChanged(Integer.valueOf(action.getPriorityIndex()), Integer.valueOf(spinPriority.getSelectedItemPosition()))) {
                    xml.append(spinPriority.getTag().toString()).append("=\"");
                    xml.append(spinPriority.getSelectedItem().toString().charAt(0)).append("\" ");
                    hasChanged = true;
                }
                // Next-action position 0 means none; any other choice sends its first letter
                // together with the next activity and its date, with no comparison to stored
                // values.
                if (spinNextAction.getSelectedItemPosition() != 0) {
                    xml.append(spinNextAction.getTag().toString()).append("=\"");
                    xml.append(spinNextAction.getSelectedItem().toString().charAt(0)).append("\" ");
                    XmlHelper.getThumbEditXmlForUpdate(xml, editNextActivity);
                    XmlHelper.getDateEditXmlForUpdate(xml, editNextActivityDate);
                    hasChanged = true;
                }
                xml.append("/>");
                // The complete XML is logged at debug level before any send.
                Log.d(Util.getTag(getActivity().getApplicationContext()), xml.toString());

                // With nothing changed the form just returns to display mode.
                if (!hasChanged) {
                    ((ProspectActionActivity)getActivity()).showMessageToast("No values have changed.");
                    changeEditMode(false);
                }else new SendUpdateRequesTask().execute(xml);
            }
        }

        /**
         *
         * Fragment private classes
         *
         */
        class LoadContactsTask extends AsyncTask<Void, Void, RowCustomer> {
            /**
             * Fetches the record's customer with contacts, then opens ContactThumbActivity with
             * that customer as "data"; the pick returns as CONTACT_REQUEST. It yields null on an
             * HTTP code of 400 or more, an empty body or no parsed rows.
             */
            @Override protected void onPreExecute() {
                pd = ProgressDialog.show(getActivity(), "", "Getting list of contacts...", true);
            }
            @Override protected RowCustomer doInBackground(Void... params) {
                HashMap<String, String> qParams = new HashMap<>();
                qParams.put("includeContacts", "true");
                HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(),
                        "/customers/" + action.getString("customer_id", ""), qParams);
                if (request.code() < 400 && !request.isBodyEmpty()) {
                    CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                    List<RowCustomer> customers = cParser.parseDataSet(request.body());
                    if (customers.size() > 0) return customers.get(0);
                }return null;
            }
            @Override protected void onPostExecute(RowCustomer rowCustomer) {
                pd.dismiss();
                if (rowCustomer != null) {
                    // Reuses the contact widget's own intent, so the extra and class set here stay
                    // on it for later launches.
                    Intent i = editContact.getIntent();
                    i.putExtra("data", rowCustomer);
                    i.setClass(getActivity().getApplicationContext(), ContactThumbActivity.class);
                    startActivityForResult(i, CONTACT_REQUEST);
                }else Toast.makeText(getActivity(), "Could not get list of contacts", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Add-mode start with no record: asks the server for a new action's default values,
         * pre-filled for the prospect when one was passed. doInBackground always returns null;
         * success is judged by whether action is set.
         */
        class GetDefaultActionTask extends AsyncTask<Void, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                // Get the prospect out of the intent
                prospect = (RowCustomer) getActivity().getIntent().getSerializableExtra("prospect");
                pd = ProgressDialog.show(getActivity(), "", "Getting default action values...");
            }
            @Override
            protected Boolean doInBackground(Void... params) {

                HashMap<String, String> reqParams = new HashMap<>();

                // Add the prospect ID for pre-populated values
                if (prospect != null)
                    reqParams.put("prospectId", prospect.getId());

                HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/crm/prospectActions/new", reqParams);
                if (!request.isBodyEmpty() && request.code() < 400) {
                    ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.ACTION_DETAIL);
                    List<RowProspectAction> actions = parser.parseDataSet(request.body());
                    if (actions.size() > 0) {
                        action = actions.get(0);
                        // Storing the defaults in the intent means a recreated activity reads them
                        // back as "data" in onCreate.
                        getActivity().getIntent().putExtra("data", action);
                    }
                }

                return null;
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                pd.dismiss();
                // On success the form is filled and unlocked, salesperson and operations user are
                // taken from the customer, and MODE returns to 0 so the save sends every field.
                if (action != null) {
                    setupDisplay();
                    changeEditMode(true);

                    // Set the salesperson from the prospect if it exists
                    if (action.getCustomer() != null) {
                        editSalesperson.setText(action.getCustomer().getString("salesperson_id"));
                        editOperationsUser.setText(action.getCustomer().getString("operations_user"));
                    }

                    // Change to add mode
                    MODE = 0;
                }
                else Toast.makeText(getActivity(), "Could not get default action values.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * PUTs the XML to the update path (MODE 1) or the create path with the record's
         * "__method". A non-empty body with a code below 400 counts as success and, when it parses
         * to a row, becomes the new action and intent extra; a code of 400 or more keeps the body
         * as the error message; an empty body or any exception gives a generic reload message.
         */
        class SendUpdateRequesTask extends AsyncTask<StringBuilder, Void, Boolean> {
            String message;

            @Override protected void onPreExecute() {
                pd = ProgressDialog.show(getActivity(), "", "Updating prospect action...");
            }
            @Override protected Boolean doInBackground(StringBuilder... params) {
                StringBuilder xml = params[0];
                boolean success;
                try {
                	HttpRequest request;
                	if (MODE == 1) {
                		request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/crm/prospectActions/update", xml.toString());
                	}else {
                		HashMap<String, String> localParams = new HashMap<>();
                		// Create passes the record's "__method" value, defaulting to "0" when the
                		// record has none.
                		localParams.put("method", action.getString("__method", "0"));
                		request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/crm/prospectActions/create", localParams, xml.toString());
                	}
                    if (!request.isBodyEmpty()) {
                        if (request.code() < 400) {
                            ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.ACTION_DETAIL);
                            List<RowProspectAction> actions = parser.parseDataSet(request.body());
                            if (actions.size() > 0) {
                            	getActivity().getIntent().putExtra("data", actions.get(0));
                                action = actions.get(0);
                            }
                            // Success stands even if the body parses to no rows; the form then
                            // repaints from the old action.
                            success = true;
                        }else {message = request.body(); success = false;}
                    }else throw new Exception ("Prospect action data could not be received from the server.");
                }catch (Exception ex) {
                    Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload prospect action data due to " + ex.getMessage());
                    message = "Unable to reload prospect action data. Please re-query the record manually.";
                    success = false;
                }return success;
            }
            @Override protected void onPostExecute(Boolean updateSuccess) {
                pd.dismiss();
                // On success the form returns to display mode and is repainted from the returned
                // record.
                if (updateSuccess) {
                    changeEditMode(false);
                    setupDisplay();
                }else Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(message), Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * Fetches the salesperson with the given ID and opens SalespersonActivity with the first
         * row. Failures are logged and nothing opens.
         */
        class LaunchSalespersonTask extends AsyncTask<String, Void, List<RowSalesperson>> {
            @Override protected void onPreExecute() {pb.setVisibility(View.VISIBLE);}
            @Override protected List<RowSalesperson> doInBackground(String... params) {
                List<RowSalesperson> salespersons = null;
                try {
                    String id = params[0];
                    HashMap<String, String> qParams = new HashMap<>();
                    qParams.put("includeContacts", "true");
                    HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(),
                            "/salespersons/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"), qParams);
                    if (!request.isBodyEmpty()) {
                        SalespersonParser sParser = new SalespersonParser(SalespersonParser.SALESPERSON_DETAIL);
                        salespersons = sParser.parseDataSet(request.body());
                    }
                }catch (Exception ex) {Log.e(Util.getTag(), "Unable to parse results");}
                return salespersons;
            }
            @Override protected void onPostExecute(List<RowSalesperson> salespersons) {
                pb.setVisibility(View.GONE);

                if (salespersons != null && salespersons.size() > 0) {
                    Intent salespersonActivity = new Intent();
                    salespersonActivity.setClass(getActivity().getApplicationContext(), SalespersonActivity.class);
                    salespersonActivity.putExtra("data", salespersons.get(0));
                    pb.setVisibility(View.GONE);
                    startActivity(salespersonActivity);
                }
            }
        }
        /**
         * Fetches the user with the given ID, encoded for the path as above, and opens
         * UserActivity with the first row; an empty body or an exception leaves the result null
         * and nothing opens.
         */
        class LaunchUserActivityTask extends AsyncTask<String, Void, List<RowUsers>> {
            @Override protected void onPreExecute() {pb.setVisibility(View.VISIBLE);}
            @Override protected List<RowUsers> doInBackground(String... params) {

                String id = params[0]; List<RowUsers> users = null;
                try {
                    HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(),
                            "/users/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"), null);
                    if (!request.isBodyEmpty()) {
                        UserParser uParser = new UserParser(UserParser.USER_DETAIL);
                        users = uParser.parseDataSet(request.body());
                    }
                }catch (Exception ex) {
                    Log.e(Util.getTag(), "Unable to get user " + id);
                }

                // Return what is there
                return users;
            }
            @Override protected void onPostExecute(List<RowUsers> users) {
                pb.setVisibility(View.GONE);
                if (users != null && users.size() > 0) {
                    Intent i = new Intent(getActivity(), UserActivity.class);
                    i.putExtra("data", users.get(0));
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Second page holding only the remarks text, read from action by its tag. It is read-only in
     * display mode and editable in every other mode; the general fragment toggles its focus later
     * and reads its text when saving.
     */
    public static class ProspectActionRemarksFragment extends Fragment {

        View rootView;
        EditText editRemarks;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_prospect_action_remarks, container, false);
            editRemarks = (EditText) rootView.findViewById(R.id.remarks);
            // Hides the remarks field when configured as hidden for prospect_action, as the
            // general page does for its table.
            LmeUtil.setSingleFieldHidden(editRemarks, "prospect_action");

            // Any mode other than 2 uses the search setup, so in add or edit mode the text is not
            // filled from action.
            if (MODE == 2)
                setupDisplay();
            else setupSearch();

            return rootView;
        }

        private void setupSearch() {
            setFieldsEnabled(true);
        }

        private void setupDisplay() {
            setFieldsEnabled(false);
            // Requires action to be non-null, as it is whenever MODE is 2.
            editRemarks.setText(action.getString(editRemarks.getTag().toString()));
        }

        private void setFieldsEnabled(boolean enabled) {
            editRemarks.setFocusable(enabled);
            editRemarks.setFocusableInTouchMode(enabled);
        }
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Evaluated once when the adapter is built in onCreate; later mode changes do not change
         * the page count.
         */
        boolean disableComments = MODE == 3 || MODE == 0;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
         * page, so the activity's fragment references are captured only on first creation;
         * fragments restored by the manager skip this method.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ProspectActionGeneralFragment();
                    ProspectActionActivity.this.generalFragment = (ProspectActionGeneralFragment) fragment;
                    break;
                case 1:
                    fragment = new ProspectActionRemarksFragment();
                    ProspectActionActivity.this.remarksFragment = (ProspectActionRemarksFragment) fragment;
                    break;
                case 2:
                    // Returns null when comments are disabled, but getCount then reports two
                    // pages, so position 2 is never requested.
                    if (!disableComments)
                        fragment = new CommentListFragment();
                    break;
            }return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages, or 2 in search or add mode
            return disableComments ? 2 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale.
            Locale l = Locale.getDefault();
            String s = null;
            switch (position) {
                case 0: s = getString(R.string.activity_general_general_title).toUpperCase(l); break;
                case 1: s = getString(R.string.activity_edi_remarks).toUpperCase(l); break;
                case 2: s = getString(R.string.activity_comments_list_title).toUpperCase(l); break;
            }
            return s;
        }
    }

}
