/*
 * Main menu screen: each button opens a search or menu screen, and a worker thread loads company
 * and user data from the shared metadata in ContextWrapper into static fields, an adapter and
 * default shared preferences. When that load ends, the static main-thread handler runs the UI
 * steps: dismissing the progress dialog, setting the title, hiding buttons the user's permissions
 * or enabled features don't allow, and warning when the service version is too old. Changing
 * company from the options menu stores the chosen id and repeats the load with metadata fetched
 * again. Logging out waits in the background until sign-in ends, then opens the welcome screen.
 */
package com.tms.android;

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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tms.android.ar.CustomerSearchActivity;
import com.tms.android.crm.CRMMenuActivity;
import com.tms.android.drs.CarrierSearchActivity;
import com.tms.android.drs.WireSearchActivity;
import com.tms.android.dsp.CityDownloadActivity;
import com.tms.android.dsp.LocationSearchActivity;
import com.tms.android.dsp.MovementSearchActivity;
import com.tms.android.dsp.OrderSearchActivity;
import com.tms.android.dsp.report.VitalSignsMenuActivity;
import com.tms.android.edi.EdiMenuActivity;
import com.tms.android.equip.DriverSearchActivity;
import com.tms.android.equip.TractorSearchActivity;
import com.tms.android.equip.TrailerSearchActivity;
import com.tms.android.gcm.GcmUtil;
import com.tms.android.general.UserSearchActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.MultiCurrencyPreferences;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.MetaDataParser;
import com.tms.android.mc.McMenuActivity;
import com.tms.android.rapidalert.RapidAlertListActivity;
import com.tms.android.sysadmin.UtilitiesMenuActivity;

import java.util.List;

public class LoadMaster extends LmeActivity {

    /**
     * Default shared preferences of the app; both the load thread and the change-company dialog
     * write to it, each through an editor saved with apply.
     */
    SharedPreferences settings;

    /**
     * Navigation buttons, each looked up once in onCreate; setButtonsVisible may later hide them
     * according to META.
     */
    Button btnCustomer, btnCRM, btnLocation, btnOrder, btnMovements, btnTractors, btnTrailers, btnDrivers, btnCarriers,
            btnUsers, btnRapidAlert, btnEdi, btnMcMenu, btnVitalSignsMenu, btnUtilitiesMenu, btnWires;
    Button btnLogout, btnContactUs, btnAbout;
    /**
     * Holds the company rows taken from META's "companies" child list. It is emptied at the start
     * of each load and refilled by the worker thread, and the change-company spinner shows
     * whatever it holds at that moment.
     */
    ArrayAdapter<TableRow> companyAdapter;
    /**
     * Progress dialog shown for each load; the runnable posted at the end of the load dismisses
     * it.
     */
    ProgressDialog pd;

    /**
     * Static, so it outlives a single activity instance. It is created by the first onCreate,
     * which runs on the main thread, so it is tied to the main looper and runnables posted from
     * the load thread run where views may be touched. It is also passed to TmsHttpRequest when
     * metadata is fetched again.
     */
    private static Handler handler;

    /**
     * Set in onDestroy so runnables posted by a load skip views of a destroyed instance.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadmaster);
        // Create the handler only once; later instances reuse the one already bound to the main
        // thread.
        if(handler == null){
            handler = new Handler();
        }

        //If this is the generic version, use the text logo rather than the image logo
        if(Util.GENERIC){
            findViewById(R.id.imageLogo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textLogo).setVisibility(View.GONE);
        }

        // The adapter starts empty; rows arrive only from setPreferences.
        companyAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
        companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Create customer button
        btnCustomer = (Button) findViewById(R.id.btnCustomers);
        // Each click opens its screen with an explicit intent on the application context. This
        // one, like Locations and Wires, catches and logs any failure to start instead of letting
        // it propagate.
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), CustomerSearchActivity.class);
                    startActivity(i);
                } catch (Exception ex) {
                    Log.e(Util.getTag(getApplicationContext()), ex.toString());
                }
            }
        });

        // CRM has no screen-permission check; setButtonsVisible hides it only when the hasCRM flag
        // is false.
        btnCRM = (Button) findViewById(R.id.btnCRM);
        btnCRM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), CRMMenuActivity.class);
                startActivity(i);
            }
        });

        // Create location button
        btnLocation = (Button) findViewById(R.id.btnLocation);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), LocationSearchActivity.class);
                    startActivity(i);
                } catch (Exception ex) {
                    Log.e(Util.getTag(getApplicationContext()), ex.toString());
                }
            }
        });

        // Create orders button
        btnOrder = (Button) findViewById(R.id.btnOrders);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), OrderSearchActivity.class);
                startActivity(i);
            }
        });

        // Create movements button
        btnMovements = (Button) findViewById(R.id.btnMovements);
        btnMovements.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent movementSearchActivity = new Intent();
                movementSearchActivity.setClass(getApplicationContext(), MovementSearchActivity.class);
                startActivity(movementSearchActivity);
            }
        });


        // Create tractors button
        btnTractors = (Button) findViewById(R.id.btnTractors);
        btnTractors.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), TractorSearchActivity.class);
                startActivity(i);
            }
        });

        // Create trailers button
        btnTrailers = (Button) findViewById(R.id.btnTrailers);
        btnTrailers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), TrailerSearchActivity.class);
                startActivity(i);
            }
        });

        // Create drivers button
        btnDrivers = (Button) findViewById(R.id.btnDrivers);
        btnDrivers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), DriverSearchActivity.class);
                startActivity(i);
            }
        });

        // Create carrier button
        btnCarriers = (Button) findViewById(R.id.btnCarriers);
        btnCarriers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), CarrierSearchActivity.class);
                startActivity(i);
            }
        });

        // Create users button
        btnUsers = (Button) findViewById(R.id.btnUsers);
        btnUsers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), UserSearchActivity.class);
                startActivity(i);
            }
        });

        // Create rapid alert button
        btnRapidAlert = (Button) findViewById(R.id.btnRapidAlert);
        btnRapidAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), RapidAlertListActivity.class);
                startActivity(i);
            }
        });

        // Create EDI button
        btnEdi = (Button) findViewById(R.id.btnEdi);
        btnEdi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), EdiMenuActivity.class);
                startActivity(i);
            }
        });

        // Create MC menu button
        btnMcMenu = (Button) findViewById(R.id.btnMobileComm);
        btnMcMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), McMenuActivity.class);
                startActivity(i);
            }
        });

        // Create vital signs button
        btnVitalSignsMenu = (Button) findViewById(R.id.btnVitalSigns);
        btnVitalSignsMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), VitalSignsMenuActivity.class);
                startActivity(i);
            }
        });

        // Create system administration menu button
        btnUtilitiesMenu = (Button) findViewById(R.id.btnUtilities);
        btnUtilitiesMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), UtilitiesMenuActivity.class);
                startActivity(i);
            }
        });

        // Create wire button
        btnWires = (Button) findViewById(R.id.btnWire);
        btnWires.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), WireSearchActivity.class);
                    startActivity(i);
                } catch (Exception ex) {
                    Log.e(Util.getTag(getApplicationContext()), ex.toString());
                }
            }
        });

        // Create button to go back to the login screen
        btnLogout = (Button) findViewById(R.id.btn_sign_in);
        btnLogout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The wait task only polls Util.isSignedIn. These two clearing calls run first,
                // and the welcome screen opens only once that check reports signed out.
                new Util().clearDeviceEntry(getApplicationContext());
                new GcmUtil().clearRegistrationId(getApplicationContext());
                new WaitForLogoutTask().execute();
            }
        });

        btnContactUs = (Button) findViewById(R.id.btn_contact_us);
        btnContactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String emailTo = getResources().getString(R.string.contact_us_email_to);
                String subject = getResources().getString(R.string.contact_us_email_subject);
                // A mailto URI built from the address resource; ACTION_SENDTO with it limits the
                // chooser to apps that handle mailto.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",emailTo, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "No email client installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Create button to open the about screen
        btnAbout = (Button) findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(i);
            }
        });

        // Load without fetching metadata again: this uses whatever ContextWrapper.META already
        // holds, so META must be populated before this screen is created.
        this.setPreferences(false);

        new LinkButtonHelper(this).loadLinkButtons();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Each button is hidden or shown again here according to META, so a later call can restore
     * buttons that an earlier call hid.
     */
    private void setButtonsVisible() {
        // Set button visibility based on user permissions

        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.ar.EntryCustomer")) {
            btnCustomer.setVisibility(Button.GONE);
        } else {
            btnCustomer.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")) {
            btnLocation.setVisibility(Button.GONE);
        } else {
            btnLocation.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryOrder")) {
            btnOrder.setVisibility(Button.GONE);
        } else {
            btnOrder.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement")) {
            btnMovements.setVisibility(Button.GONE);
        } else {
            btnMovements.setVisibility(Button.VISIBLE);
        }
        // Asset-side buttons need both the hasAsset feature flag and the screen permission, and
        // either one missing hides the button. Because || short-circuits, isScreenAllowed is not
        // consulted when the flag is false.
        if (!ContextWrapper.META.getBoolean("hasAsset") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTractor")) {
            btnTractors.setVisibility(Button.GONE);
        } else {
            btnTractors.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.getBoolean("hasAsset") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTrailer")) {
            btnTrailers.setVisibility(Button.GONE);
        } else {
            btnTrailers.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.getBoolean("hasAsset") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver")) {
            btnDrivers.setVisibility(Button.GONE);
        } else {
            btnDrivers.setVisibility(Button.VISIBLE);
        }
        // Carriers depend on the brokerage flag rather than hasAsset.
        if (!ContextWrapper.META.getBoolean("hasBrokerage") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.brdsp.EntryCarrierPayee")) {
            btnCarriers.setVisibility(Button.GONE);
        } else {
            btnCarriers.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser")) {
            btnUsers.setVisibility(Button.GONE);
        } else {
            btnUsers.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.getBoolean("hasRapidAlert") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.rapidalert.PanelRapidAlertMessageTree")) {
            btnRapidAlert.setVisibility(Button.GONE);
        } else {
            btnRapidAlert.setVisibility(Button.VISIBLE);
        }
        if (!ContextWrapper.META.getBoolean("hasEDI") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.edi.EntryEdiOrder")) {
            btnEdi.setVisibility(Button.GONE);
        } else {
            btnEdi.setVisibility(Button.VISIBLE);
        }
        // Mobile comm stays visible when its flag is set and at least one of the two screens is
        // allowed. For example, EntryMcMessage denied but PanelMcPositionListGrid allowed keeps
        // the button shown.
        if (!ContextWrapper.META.getBoolean("hasMobileComm") ||
                (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.EntryMcMessage")
                    && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.PanelMcPositionListGrid"))) {
            btnMcMenu.setVisibility(Button.GONE);
        } else {
            btnMcMenu.setVisibility(Button.VISIBLE);
        }
        // Vital signs is hidden if neither vital-signs flag is set, or if neither snapshot panel
        // is allowed. One flag plus one allowed panel keeps it shown, even across sides, such as
        // the asset flag with the brokerage panel.
        if ((!ContextWrapper.META.getBoolean("hasVitalSignsAsset") && !ContextWrapper.META.getBoolean("hasVitalSignsBrokerage")) ||
                (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.PanelDailySnapshot") &&
                 !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.brdsp.PanelDailyBrokSnapshot"))) {
            btnVitalSignsMenu.setVisibility(Button.GONE);
        } else {
            btnVitalSignsMenu.setVisibility(Button.VISIBLE);
        }
        // The utilities menu is gated on the lock manager panel alone.
        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.lib.PanelLockManager")) {
            btnUtilitiesMenu.setVisibility(Button.GONE);
        } else {
            btnUtilitiesMenu.setVisibility(Button.VISIBLE);
        }
        // Wires also require hasAsset, in addition to the wire screen permission.
        if (!ContextWrapper.META.getBoolean("hasAsset") || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryWire")) {
            btnWires.setVisibility(Button.GONE);
        } else {
            btnWires.setVisibility(Button.VISIBLE);
        }

        if(!ContextWrapper.META.getBoolean("hasCRM")){
            btnCRM.setVisibility(Button.GONE);
        } else {
            btnCRM.setVisibility(Button.VISIBLE);
        }

        // SERVICE_VERSION was set by the load thread before this runs, so the logged value is the
        // one just read from META.
        Log.i(Util.getTag(getApplicationContext()), "Service version: " + ContextWrapper.SERVICE_VERSION);
    }

    /**
     * Runs after each load. Any service version below 7 triggers the dialog: 6 shows it, while 7
     * or higher does nothing. The META null check skips the test when no metadata exists.
     */
    private void checkServiceVersionForApp(){
        if (ContextWrapper.META != null && ContextWrapper.SERVICE_VERSION < 7) {
            showDownloadDialog();
        }
    }

    /**
     * Offers to open the app's store listing. The dialog does not block further use of the menu,
     * and Cancel just closes it.
     */
    private void showDownloadDialog(){
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle("Incompatible version");
        downloadDialog.setMessage("This app requires LoadMaster/PowerBroker version 12.2 or higher. Would you like to be taken to the correct version in the app store?");
        downloadDialog.setPositiveButton("Go to Google Play!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String packageName = "com.tms.android";
                // A market: scheme URI for the app's package, opened by a store app when one is
                // installed.
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { // Google Play is not Installed
                    Log.w(Util.getTag(getApplicationContext()), "Google Play is not installed; cannot install " + packageName);
                }
            }
        });
        downloadDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        });
        downloadDialog.show();
    }

    /**
     * Loads company and user settings on a worker thread while a progress dialog shows, then
     * finishes the UI work on the main thread through handler. With reloadMetadata true, META is
     * fetched again first; with false, the existing META is used as is. Called from onCreate and
     * after a company change.
     */
    private void setPreferences(final boolean reloadMetadata) {
        try {
            // Tags crash reports with the device id; any failure here is logged and loading
            // continues.
            Crashlytics.setString("deviceId", Util.getDeviceId(getApplicationContext()));
        } catch(Exception ex){
            Log.e(Util.getTag(), ex.getMessage());
        }

        // Empties the company list so a reload does not append duplicates to the previous rows.
        this.companyAdapter.clear();

        // Indeterminate and cancelable, so the user can close the dialog while the thread keeps
        // running.
        this.pd = ProgressDialog.show(this, "", "Loading company and user information...", true, true);
        Thread t = new Thread() {
            public void run() {
                // Gives this worker thread a Looper so code called on it that requires one can
                // run; the loop itself is never started.
                Looper.prepare();

                if (reloadMetadata) {
                    // Reload the metadata
                    String xml = TmsHttpRequest.getWithCaching(getApplicationContext(), handler,"/metadata", null);
                    MetaDataParser parser = new MetaDataParser();
                    // Only a response that begins with an XML declaration replaces META. A null or
                    // any other body leaves the previous META in place, so the rest of the load
                    // runs on the old data.
                    if(xml != null && xml.startsWith("<?xml")) {
                        ContextWrapper.META = parser.parseDataSet(xml);
                        // The current user is taken from the fresh META's child rows; if none is
                        // found, the previous current user stays.
                        RowUsers user = (RowUsers) ContextWrapper.META.getChildRows().get("currentUser");
                        if(user != null) {
                            RowUsers.setCurrentUser(user);
                        }
                    }
                }

                // Copy the version numbers and the multi-currency flag into static fields, which
                // setButtonsVisible, checkServiceVersionForApp and the preference block read
                // later.
                ContextWrapper.SERVICE_VERSION = ContextWrapper.META.getInt("serviceVersion");
                ContextWrapper.SERVICE_REVISION = ContextWrapper.META.getInt("serviceRevision");
                ContextWrapper.MULTI_CURRENCY_ENABLED = ContextWrapper.META.getBoolean("hasMulticurrency");

                //  Set the logged in user
                if (ContextWrapper.META.getChildRows().containsKey("currentUser")) {
                    RowUsers.setCurrentUser((RowUsers) ContextWrapper.META.getChildRows().get("currentUser"));
                }

                try {
                    // A failure while finding the current company or reading the company list is
                    // caught, leaving the adapter with whatever rows were added before it; a
                    // missing list adds nothing.
                    ContextWrapper.CURRENT_COMPANY = Util.getCurrentCompany(ContextWrapper.META);
                    final List<TableRow> companies = (List<TableRow>)ContextWrapper.META.getChildRows().get("companies");
                    handler.post(new Runnable() {
                        public void run() {
                            companyAdapter.clear();
                            if (companies != null) {
                                for (TableRow c : companies) {
                                    companyAdapter.add(c);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                }

                // All settings go through one editor saved by apply at the end. An exception at
                // any step, for instance a null current company at the phone format lines, skips
                // apply, so none of this batch is saved.
                try {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("service_version", ContextWrapper.SERVICE_VERSION);
                    editor.putInt("service_revision", ContextWrapper.SERVICE_REVISION);
                    editor.putInt("lmeVersion", ContextWrapper.META.getInt("lmeVersion"));
                    editor.putInt("lmeRevision", ContextWrapper.META.getInt("lmeRevision"));
                    // User-specific keys are written only when a current user is known; otherwise
                    // their earlier values stay.
                    if (RowUsers.getCurrentUser() != null) {
                        editor.putString("currentUser", RowUsers.getCurrentUser().getId());
                        editor.putString("time_format", RowUsers.getCurrentUser().getString("time_format"));
                        editor.putString("callListProfile", RowUsers.getCurrentUser().getString("call_list_profile"));
                    }
                    editor.putString("companyId", ContextWrapper.META.getString("companyId"));
                    editor.putBoolean("multiCurrencyEnabled", ContextWrapper.MULTI_CURRENCY_ENABLED);
                    editor.putString("phoneFormat", ContextWrapper.CURRENT_COMPANY.getString("phoneFormat"));
                    editor.putString("__phoneFormatDescr", ContextWrapper.CURRENT_COMPANY.getString("__phoneFormatDescr"));
                    editor.apply();
                } catch (Exception ex) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to set preferences. " + ex.getMessage());
                }

                // Multi-currency preferences load on a further thread, so this load does not wait
                // for them.
                if (ContextWrapper.MULTI_CURRENCY_ENABLED) {
                    try {
                        Thread t = new Thread(MultiCurrencyPreferences.getInstance(getApplicationContext()));
                        t.start();
                    } catch (Exception ex) {
                        Log.i(Util.getTag(getApplicationContext()), "Unable to set multi-currency preferences");
                    }
                }

                // Everything that touches views is posted to the main thread in this order:
                // dismiss the dialog, set the title, hide buttons, check the version. The buttons
                // are therefore hidden using the META values just copied.
                handler.post(new Runnable() {
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        pd.dismiss();

                        // The title becomes the current company's name only when META, a current
                        // company and a currentUser row are all present; otherwise it keeps its
                        // previous text.
                        if (ContextWrapper.META != null && Util.getCurrentCompany(ContextWrapper.META) != null && ContextWrapper.META.getChildRows().get("currentUser") != null) {
                            setTitle(Util.getCurrentCompany(ContextWrapper.META).getString("name"));
                        }
                        setButtonsVisible();
                        checkServiceVersionForApp();
                    }
                });
            }
        };
        // Returns at once, so callers must not expect META or the preferences to be updated when
        // it returns.
        t.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.loadmaster, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so unknown items are also reported as handled.
        switch (item.getItemId()) {
            case R.id.menu_change_company:
                changeCompany();
                break;
            case R.id.menu_email_log:
                EmailLog_POJO.createAndSendLogEmail(LoadMaster.this);
                break;
            case R.id.menu_city_download:
                downloadCityDB();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows a spinner over companyAdapter. The list therefore reflects the last load that filled
     * it and is empty if none has done so yet.
     */
    private void changeCompany() {

        // Create a dialog window
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Change Company");

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        View dialogLayout = inflater.inflate(R.layout.dialog_change_company, (ViewGroup)findViewById(R.id.changeCompanyLayout));
        alert.setView(dialogLayout);

        final Spinner companySpinner = (Spinner)dialogLayout.findViewById(R.id.company);
        companySpinner.setAdapter(companyAdapter);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The selected row becomes the current company at once, before the reload
                // finishes.
                TableRow c = (TableRow) companySpinner.getSelectedItem();
                if (c == null) {
                    return;
                }

                // Set the current company
                ContextWrapper.CURRENT_COMPANY = c;
                SharedPreferences.Editor editor = settings.edit();
                // Saved before setPreferences(true) starts, so the new id is in preferences when
                // metadata is fetched again; the later preference block may overwrite it with
                // META's companyId.
                editor.putString("companyId", c.getString("id"));
                editor.apply();

                // Fetches metadata again, then rebuilds the company list, title and button
                // visibility.
                setPreferences(true);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Opens the city download screen with an explicit intent.
     */
    private void downloadCityDB() {
        // Go to the city download activity
        Intent i = new Intent();
        i.setClass(getApplicationContext(), CityDownloadActivity.class);
        startActivity(i);
    }

    /**
     * Waits off the main thread until the app reports signed out, then opens the welcome screen.
     */
    private class WaitForLogoutTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // Polls every 250 ms; for example, a sign-out that completes after one second is seen
            // after about four sleeps. An interrupt only cuts one sleep short, and polling goes
            // on.
            while(Util.isSignedIn(getApplicationContext())){
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    //Do nothing
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once polling has ended.
            startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
        }
    }
}
