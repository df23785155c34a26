/*
 * Shows one position, taken from the "position" extra, as a read-only form. When the user has
 * permission, the driver field becomes a link: a worker thread fetches that driver and then opens
 * DriverActivity. The city field and the map menu item open a geo: URI when the maps package is
 * installed. The message menu item fetches the message by id and opens McMessageActivity. Both
 * lookups share pd and the static handler: the dialog is shown before each thread starts, and
 * dismissPDRunnable is posted when the thread ends.
 */
package com.tms.android.mc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.equip.DriverActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.McMessageParser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * MC position view
 *
 * Accepted extras:
 * position: TableRow
 */
public class McPositionViewActivity extends LmeActivity {

    /**
     * Static and created once, on the first onCreate on the main thread, so every instance posts
     * to the main looper through the same handler.
     */
    private static Handler handler;
    /**
     * One dialog shared by both lookups. It is assigned on the UI thread before each lookup thread
     * starts and is closed by dismissPDRunnable.
     */
    private ProgressDialog pd;
    private Runnable dismissPDRunnable = new Runnable() {
        public void run() {
            pd.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mc_position);
        if (handler == null) {
            handler = new Handler();
        }
        Intent i = getIntent();

        // The activity requires this extra; every field below reads from it.
        final TableRow pos = (TableRow) i.getSerializableExtra("position");
        EditText posDate = (EditText) findViewById(R.id.positionDate);
        posDate.setText(pos.getDateTimeAsString("position_date"));
        EditText unitNo = (EditText) findViewById(R.id.unitNumber);
        unitNo.setText(pos.getString("mc_unit_no"));

        // Builds "id : name". For example, id 42 with name Name gives "42 : Name", a name alone
        // gives " : Name", and neither gives an empty string.
        StringBuilder fullDriverIdAndName = new StringBuilder();

        if ( ! Util.isEmptyString(pos.getString("driver_id"))) {
            fullDriverIdAndName.append(pos.getString("driver_id"));
        }
        if ( ! Util.isEmptyString(pos.getString("driverName"))) {
            fullDriverIdAndName.append(" : ").append(pos.getString("driverName"));
        }
        TextView driverId = (TextView) findViewById(R.id.driverId);
        driverId.setText(fullDriverIdAndName.toString());

        // Only non-empty text is considered. With permission for the driver entry screen, the
        // field gets a click that looks up driver_id; without it, the text is set to black and no
        // listener is added.
        if ( ! Util.isEmptyString(driverId.getText().toString())) {
            if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver")) {
                driverId.setFocusable(true);
                driverId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        launchDriverActivity(pos.getString("driver_id"));
                    }
                });
            } else {
                driverId.setTextColor(Color.BLACK);
            }
        }

        EditText ignition = (EditText) findViewById(R.id.ignition);
        // The boolean flag is shown as "Yes" or "No".
        ignition.setText(pos.getBoolean("ignition_on_flag") ? "Yes" : "No");
        EditText positionType = (EditText) findViewById(R.id.positionType);
        // The type code and its description are joined by " : ".
        positionType.setText(pos.getString("position_type") + " : " + pos.getString("__positionTypeDescr"));
        EditText largeCity = (EditText) findViewById(R.id.largeCity);
        largeCity.setText(pos.getString("near_b_city"));
        EditText landmark = (EditText) findViewById(R.id.landmark);
        landmark.setText(pos.getString("near_landmk"));
        EditText city = (EditText) findViewById(R.id.city);
        city.setText(pos.getString("near_s_city"));
        // Not focusable, so a tap reaches the click listener instead of starting an edit.
        city.setFocusable(false);

        // Latitude is tested through getInt here, while the URI is built from getDecimal. For
        // example, 41.5 and -87.6 give geo:0,0?q=41.5,-87.6.
        if (pos.getInt("latitude") != null) {
            city.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + pos.getDecimal("latitude") + "," + pos.getDecimal("longitude")));
                    try {
                        // getApplicationInfo throws when the maps package is missing; the catch
                        // then shows a toast instead of starting the intent.
                        getApplicationContext().getPackageManager()
                                .getApplicationInfo("com.google.android.apps.maps", 0);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Google maps are not available on this device.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            });
        } else {
            city.setTextColor(Color.BLACK);
        }

        EditText outboundZone = (EditText) findViewById(R.id.outboundZone);
        outboundZone.setText(pos.getString("out_zone_id"));
        EditText inboundZone = (EditText) findViewById(R.id.inboundZone);
        inboundZone.setText(pos.getString("in_zone_id"));
        EditText speed = (EditText) findViewById(R.id.speed);
        speed.setText(String.valueOf(pos.getString("speed")));
        EditText direction = (EditText) findViewById(R.id.direction);
        direction.setText(pos.getString("direction"));

        //fields in this form do not have focus
        ViewGroup group = (ViewGroup) findViewById(R.id.mcPositionLayout);
        // Makes every EditText in the layout non-focusable, including nested ones; the click
        // listeners set above stay in place.
        disableForm(group);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mc_position, menu);
        // The position is read again from the intent, since no field holds it.
        TableRow position = (TableRow) getIntent().getSerializableExtra("position");

        // If message ID does not exist or user is not allowed to view
        if ( Util.isEmptyString(position.getString("mc_message_id")) ||
                ! ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.EntryMcMessage")) {
            menu.setGroupVisible(R.id.menuGroup_mc_position_4, false);
        }

        // Walks only the top-level menu items. The map item is hidden when latitude is empty in
        // its string form.
        for (int x=0; x< menu.size(); x++){
            switch (menu.getItem(x).getItemId()) {
                case R.id.menu_mc_position_map:
                    if (Util.isEmptyString(position.getString("latitude"))) {
                        menu.getItem(x).setVisible(false);
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TableRow pos = (TableRow) getIntent().getSerializableExtra("position");

        switch (item.getItemId()) {
            case R.id.menu_mc_position_map:
                // Builds the URI from the string forms of latitude and longitude, whereas the city
                // click uses getDecimal.
                Intent intent =
                        new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" +
                                        pos.getString("latitude") +
                                        "," +
                                        pos.getString("longitude")
                                )
                        );
                try {
                    getApplicationContext().getPackageManager()
                            .getApplicationInfo("com.google.android.apps.maps", 0);
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Google maps are not available on this device.",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case R.id.menu_mc_message_view:
                // The raw id is passed on; displayMessageDetails URL-encodes it.
                displayMessageDetails(pos.getString("mc_message_id"));
                break;
        }
        return true;
    }

    /**
     * Shows pd, then on a worker thread fetches /drivers/{id} with comments and contacts included.
     * It parses the reply and posts the start of DriverActivity to the UI thread.
     * dismissPDRunnable is posted at the end in every case, including an empty body or an
     * exception.
     */
    private void launchDriverActivity(final String driverId) {
        pd = ProgressDialog.show(this, "", "Searching", true);

        Thread t = new Thread() {
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("includeComments", "true");
                    params.put("includeContacts", "true");

                    HttpRequest  request = TmsHttpRequest.get(
                            getApplicationContext(),
                            "/drivers/" + (URLEncoder.encode(driverId, "UTF-8")),
                            params
                    );

                    if (request.isBodyEmpty() == false) {
                        DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL, "");
                        final List<RowDriver> drivers = parser
                                .parseDataSet(request.body());

                        handler.post(new Runnable() {
                            public void run(){
                                // Open the driver detail window
                                Intent driverActivity = new Intent();
                                driverActivity.setClass(
                                        getApplicationContext(),
                                        DriverActivity.class
                                );
                                // Only the first parsed driver is passed on.
                                if (!drivers.isEmpty()) {
                                    driverActivity.putExtra("data", drivers.get(0));
                                    pd.dismiss();
                                    startActivity(driverActivity);
                                }

                            }
                        });
                    }
                }catch(Exception e){
                    // Request or parse failures are only logged; the post below still closes the
                    // dialog.
                    Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
                }
                // Queued after the launch runnable on the same handler, so it runs after the
                // driver screen is started.
                handler.post(dismissPDRunnable);
            }
        };
        t.start();
    }

    /**
     * Works like launchDriverActivity; the id is URL-encoded as UTF-8 so that it stays a
     * single path segment. For example, "A B" becomes "A+B" and "/" becomes "%2F".
     */
    public void displayMessageDetails(final String messageId) {
        pd = ProgressDialog.show(this, "", "Searching", true);

        Thread t = new Thread() {
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                try{
                    HttpRequest request = TmsHttpRequest.get(
                            getApplicationContext(),
                            "/mcmessages/" + (URLEncoder.encode(messageId, "UTF-8")),
                            null
                    );

                    if (request.isBodyEmpty() == false) {
                        McMessageParser parser = new McMessageParser(McMessageParser.MCMESSAGE_DETAIL);
                        final List<RowMcMessage> messages = parser
                                .parseDataSet(request.body());

                        handler.post(new Runnable() {
                            public void run() {
                                Intent messageViewIntent = new Intent();
                                messageViewIntent.setClass(
                                        getApplicationContext(),
                                        McMessageActivity.class
                                );
                                // An empty result opens nothing; the dialog is still closed by
                                // dismissPDRunnable.
                                if (!messages.isEmpty()) {
                                    messageViewIntent.putExtra("mcMessage", messages.get(0));
                                    startActivity(messageViewIntent);
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    Log.e(Util.getTag(getApplicationContext()), "Unable to show message details");
                }
                handler.post(dismissPDRunnable);
            }
        };
        t.start();
    }

    /**
     * Walks the view tree depth-first and makes each EditText non-focusable. Groups with no
     * children are skipped by the count check.
     */
    private void disableForm(ViewGroup group) {
        int count = group.getChildCount();
        View view;
        for (int i = 0; i < count; i++) {
            view = group.getChildAt(i);
            if (view instanceof EditText) {
                view.setFocusable(false);
            }
            if (view instanceof ViewGroup) {
                if (((ViewGroup) view).getChildCount() > 0)
                    disableForm((ViewGroup) view);
            }
        }
    }

}
