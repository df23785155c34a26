/*
 * Shows positions read from a file of serialized rows in app-private storage as map markers, and
 * lets the user open related records from each marker. onCreate starts LoadPositionsTask, which
 * reads the file on a worker thread. Back on the main thread, the task places one marker per row
 * that has coordinates and records marker ID to row in posMap. Tapping a marker looks up its row
 * and opens a dialog. Its buttons either open the position directly or fetch a driver, movement,
 * tractor or message over HTTP on a new thread, then start the detail screen through the shared
 * static handler.
 */
package com.tms.android.mc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tms.android.R;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.equip.DriverActivity;
import com.tms.android.equip.TractorActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.McMessageParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.TractorParser;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class McPositionsMapActivity extends FragmentActivity {

    /**
     * Set in onCreate from the map fragment; setMarkers draws on it once loading finishes.
     */
    private GoogleMap map = null;
    /**
     * Filled by loadPositions on the worker thread and handed to setMarkers in onPostExecute.
     */
    ArrayList<TableRow> positions;
    /**
     * Keys are marker IDs from setMarkers, so the click listener can find the row behind a tapped
     * marker.
     */
    HashMap<String, TableRow> posMap = new HashMap<String, TableRow>();
    /**
     * Shared by the load task and every lookup button; each new lookup replaces the reference, and
     * dismissPDRunnable dismisses whichever dialog is current at that moment.
     */
    ProgressDialog pd;
    /**
     * Set by LoadPositionsTask from the intent extra; onDestroy deletes the file by this name.
     */
    String savedPositionsTempFilename;
	/**
	 * Static and first created on the main thread in onCreate, so runnables posted from the lookup
	 * threads run on the main thread, where dialogs, toasts and startActivity are called.
	 */
	private static Handler handler;
    /**
     * Icons for recent (green) and older (red) positions; the cutoff is computed in setMarkers.
     */
    BitmapDescriptor greenMarker;
    BitmapDescriptor redMarker;

    /**
     * Builds a fresh dialog per tap. The driver, movement, tractor and message buttons are hidden
     * when their row field is empty or ContextWrapper.META does not allow the matching screen; the
     * position button is always shown.
     */
    GoogleMap.OnMarkerClickListener mapListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // posMap only holds markers added by setMarkers, keyed by their map-assigned IDs.
            final TableRow pos = posMap.get(marker.getId());
            final Dialog dialog = new Dialog(McPositionsMapActivity.this);
            dialog.setContentView(R.layout.map_dialog);
            dialog.setTitle("Unit: " + pos.getString("mc_unit_no"));
            dialog.setCancelable(true);

            Button viewTractor = (Button) dialog.findViewById(R.id.btnViewTractor);
            Button viewMovement = (Button) dialog.findViewById(R.id.btnViewMovement);
            Button viewPosition = (Button) dialog.findViewById(R.id.btnViewPosition);
            Button viewDriver = (Button) dialog.findViewById(R.id.btnViewDriver);
            Button viewMessage = (Button) dialog.findViewById(R.id.btnViewMessage);
            TextView txtPosition = (TextView) dialog.findViewById(R.id.textViewPosition);
            txtPosition.setText(pos.getString("near_s_city"));

            // Hidden when driver_id is null or empty, or the driver entry screen is not allowed.
            if (pos.getString("driver_id") == null || pos.getString("driver_id").isEmpty() || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver"))
                viewDriver.setVisibility(View.GONE);
            else
                viewDriver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress dialog stays up until dismissPDRunnable runs after the
                        // request, whether it succeeds, finds nothing or throws.
                        pd = ProgressDialog.show(McPositionsMapActivity.this, "", "Searching", true);
                        Thread t = new Thread() {
                            public void run() {
                                // Prepares a Looper for this worker thread before any request code
                                // runs on it.
                                Looper.prepare();
                                try {
                                    final HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("includeComments", "true");
                                    params.put("includeContacts", "true");
                                    // The driver ID is URL-encoded as UTF-8 before it becomes a
                                    // path segment; comments and contacts are asked for through
                                    // query parameters.
                                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/drivers/" + URLEncoder.encode(pos.getString("driver_id"), "UTF-8"), params);
                                    // An empty body skips parsing and shows a toast; a non-empty
                                    // body that parses to no rows shows the same toast from the
                                    // main thread.
                                    if (!request.isBodyEmpty()) {
                                        DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL);
                                        final List<RowDriver> drivers = parser.parseDataSet(request.body());
                                        // Starting the activity is posted to the main thread; only
                                        // the first parsed driver is passed on, under the extra
                                        // "data".
                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (drivers.size() > 0) {
                                                    Intent i = new Intent();
                                                    i.setClass(getApplicationContext(), DriverActivity.class);
                                                    i.putExtra("data", drivers.get(0));
                                                    startActivity(i);
                                                } else {
                                                    displayMessage("Unable to load info for driver ["
                                                            + pos.getString("driver_id") + "].");
                                                }
                                            }
                                        });
                                    } else
                                        displayMessage("Unable to load info for driver ["
                                                + pos.getString("driver_id") + "].");
                                } catch (Exception e) {
                                    // Any exception, including a network or parse failure, is only
                                    // logged; the progress dialog is still dismissed below.
                                    Log.e(Util.getTag(getApplicationContext()), "Unable to parse driver details.");
                                }
                                // Placed after the try/catch so the progress dialog is closed on
                                // every path.
                                handler.post(dismissPDRunnable);

                            }
                        };
                        t.start();
                    }
                });
            // Same pattern as the driver button, keyed on movement_id and the movement entry
            // screen.
            if (pos.getString("movement_id") == null || pos.getString("movement_id").isEmpty() || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement"))
                viewMovement.setVisibility(View.GONE);
            else
                viewMovement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pd = ProgressDialog.show(McPositionsMapActivity.this, "", "Searching", true);
                        Thread t = new Thread() {
                            public void run() {
                                Looper.prepare();
                                try {
                                    final HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("includeComments", "true");
                                    // Only comments are requested here; the movement ID is
                                    // appended to the path as it is.
                                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/" + pos.getString("movement_id"), params);
                                    if (!request.isBodyEmpty()) {
                                        MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
                                        final List<RowMovement> singleMovement = mParser.parseDataSet(request.body());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (singleMovement.size() > 0) {
                                                    Intent movementActivity = new Intent();
                                                    movementActivity.setClass(getApplicationContext(), MovementActivity.class);
                                                    movementActivity.putExtra("data", singleMovement.get(0));
                                                    pd.dismiss();
                                                    startActivity(movementActivity);
                                                } else {
                                                    displayMessage("Unable to load info for movement ["
                                                            + pos.getString("movement_id") + "].");
                                                }
                                            }
                                        });
                                    } else
                                        displayMessage("Unable to load info for movement ["
                                                + pos.getString("movement_id") + "].");
                                } catch (Exception e) {
                                    Log.e(Util.getTag(getApplicationContext()), "Unable to parse movement details.");
                                }
                                handler.post(dismissPDRunnable);
                            }
                        };
                        t.start();
                    }
                });
            // No network lookup: the marker's own row is passed straight to McPositionViewActivity
            // as the "position" extra.
            viewPosition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent positionActivity = new Intent();
                    positionActivity.setClass(getApplicationContext(), McPositionViewActivity.class);
                    positionActivity.putExtra("position", pos);
                    startActivity(positionActivity);
                }
            });
            // Tractor lookup uses the unit number as its key; hidden when mc_unit_no is empty or
            // the tractor entry screen is not allowed.
            if (Util.isEmptyString(pos.getString("mc_unit_no")) || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTractor"))
                viewTractor.setVisibility(View.GONE);
            else
                viewTractor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pd = ProgressDialog.show(McPositionsMapActivity.this, "", "Searching", true);
                        Thread t = new Thread() {
                            public void run() {
                                Looper.prepare();
                                try {
                                    final HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("includeComments", "true");
                                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/tractors/" + pos.getString("mc_unit_no"), params);
                                    if (!request.isBodyEmpty()) {
                                        TractorParser tParser = new TractorParser(TractorParser.TRACTOR_DETAIL);
                                        final List<RowTractor> tractors = tParser.parseDataSet(request.body());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (tractors.size() > 0) {
                                                    Intent tractorActivity = new Intent();
                                                    tractorActivity.setClass(getApplicationContext(), TractorActivity.class);
                                                    tractorActivity.putExtra("data", tractors.get(0));
                                                    pd.dismiss();
                                                    startActivity(tractorActivity);
                                                } else {
                                                    displayMessage("Unable to load info for tractor ["
                                                            + pos.getString("mc_unit_no") + "].");
                                                }
                                            }
                                        });
                                    } else
                                        displayMessage("Unable to load info for tractor ["
                                                + pos.getString("mc_unit_no") + "].");
                                } catch (Exception e) {
                                    Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
                                }
                                handler.post(dismissPDRunnable);
                            }
                        };
                        t.start();
                    }
                });

            // Hidden when mc_message_id is empty or the message entry screen is not allowed.
            if (Util.isEmptyString(pos.getString("mc_message_id")) || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.EntryMcMessage"))
                viewMessage.setVisibility(View.GONE);
            else
                viewMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pd = ProgressDialog.show(McPositionsMapActivity.this, "", "Searching", true);
                        Thread t = new Thread() {
                            public void run() {
                                Looper.prepare();
                                try {
                                    // No query parameters are sent for the message request; the ID
                                    // is URL-encoded as UTF-8.
                                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/mcmessages/" + URLEncoder.encode(pos.getString("mc_message_id"), "UTF-8"), null);
                                    if (!request.isBodyEmpty()) {
                                        McMessageParser parser = new McMessageParser(McMessageParser.MCMESSAGE_DETAIL);
                                        final List<RowMcMessage> messages = parser.parseDataSet(request.body());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Intent messageViewIntent = new Intent();
                                                messageViewIntent.setClass(getApplicationContext(), McMessageActivity.class);
                                                // Only the first parsed message is shown, under the
                                                // extra "mcMessage"; the intent is built before the
                                                // check but started only when a row exists.
                                                if (!messages.isEmpty()) {
                                                    messageViewIntent.putExtra("mcMessage", messages.get(0));
                                                    startActivity(messageViewIntent);
                                                } else {
                                                    displayMessage("Unable to load info for position ["
                                                            + pos.getString("mc_message_id") + "].");
                                                }
                                            }
                                        });
                                    } else
                                        displayMessage("Unable to load info for position ["
                                                + pos.getString("mc_message_id") + "].");
                                } catch (Exception e) {
                                    Log.e(Util.getTag(getApplicationContext()), "Unable to show message details");
                                }
                                handler.post(dismissPDRunnable);
                            }
                        };
                        t.start();
                    }
                });

            dialog.show();

            // Returning true consumes the click, so the map's default marker behavior (info
            // window, camera move) does not also run.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so the handler binds to its looper; because the field
        // is static, later instances reuse it.
        if (handler == null) handler = new Handler();
        Intent i = getIntent();
        setContentView(R.layout.map);
        // Name of a file in the app's private storage, opened by loadPositions with openFileInput.
        String savedPosFilename = (String) i.getExtras().get("savedPositionFilename");

        // Started before the map is fetched. onPostExecute is delivered on the main thread and
        // cannot run until onCreate returns, by which time map and both marker icons are set.
        LoadPositionsTask task = new LoadPositionsTask();
        task.execute(new String[]{savedPosFilename});

        MapFragment mapFrag = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));

        map = mapFrag.getMap();

        // Fixed initial camera target at zoom level 3; the camera is not moved again after markers
        // load.
        LatLng startPosition = new LatLng(40.85, -96.75);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, 3));

        // The listener reads posMap, which setMarkers fills; markers only exist after that, so
        // every tap finds its row already stored.
        map.setOnMarkerClickListener(mapListener);

        greenMarker = BitmapDescriptorFactory.fromResource(R.drawable.green_marker);
        redMarker = BitmapDescriptorFactory.fromResource(R.drawable.red_marker);
    }

    /**
     * Runs on the worker thread from doInBackground. Rows are read one serialized object at a
     * time, and the loop ends only through an exception.
     */
    private void loadPositions(String filename) {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        // A fresh list each call, so a failed read still leaves a non-null list holding whatever
        // rows came before the failure; an empty file gives an empty list.
        positions = new ArrayList<TableRow>();

        try {
            fis = openFileInput(filename);
            ois = new ObjectInputStream(fis);
            boolean keepGoing = true;

            // Read rows until the end of the file is reached.
            while (keepGoing) {
                // Every object in the file must be a TableRow; any other class throws
                // ClassCastException, which the general catch below handles.
                TableRow pos = (TableRow) ois.readObject();
                positions.add(pos);
            }
        } catch (EOFException e) {
            // End of file reached; close the streams.
            try {
                ois.close();
                fis.close();
            } catch (IOException e1) {
                Log.e(Util.getTag(getApplicationContext()), "Error closing map position file.", e1);

            }
        } catch (Exception e) {
            // Errors other than end of file are logged; the rows read so far stay in positions and
            // still get markers.
            Log.e(Util.getTag(getApplicationContext()), "Error reading map position file.", e);
        }
    }

    @Override
    protected void onStart() {
        // The activity is about to become visible.
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The file is kept while the activity is recreated (e.g. on rotation), since the new one
        // reads it. Otherwise this throws if LoadPositionsTask has not set the filename yet.
        if (!isChangingConfigurations() && !this.savedPositionsTempFilename.isEmpty()) {
            // getFileStreamPath resolves the name in the same private directory that openFileInput
            // read from.
            File ref = getFileStreamPath(savedPositionsTempFilename);
            ref.delete();
        }
    }


    /**
     * Adds one marker per row with both latitude and longitude; rows missing either get no marker
     * and cannot be tapped. Marker color depends on how recent position_date is.
     */
    private void setMarkers(ArrayList<TableRow> positions) {
        Date today = new Date();
        // Midnight at the start of the day two days back, via the deprecated Date(year, month,
        // day) constructor, which rolls a day below 1 into the previous month. Example: at 15:00
        // on the 10th the cutoff is 00:00 on the 8th; on the 1st, day -1 becomes the
        // second-to-last day of the prior month.
        Date twoDaysAgo = new Date(today.getYear(), today.getMonth(), (today.getDate()-2));

        for (int i = 0; i < positions.size(); i++) {
            TableRow pos = positions.get(i);
            String latitude = pos.getString("latitude");
            String longitude = pos.getString("longitude");

            if (!Util.isEmptyString(latitude) && !Util.isEmptyString(longitude)) {
                // Coordinates are stored as strings; Double.valueOf parses them and throws
                // NumberFormatException on non-numeric text.
                LatLng l = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                Date posDate = pos.getDate("position_date");
                // A missing date counts as now, so such a marker is green.
                if (posDate == null) posDate = today;

                // Green only when position_date is strictly after the cutoff. With a cutoff of
                // 00:00 on the 8th, 09:00 on the 8th is green, while exactly 00:00 on the 8th or
                // any time on the 7th is red.
                Marker m = map.addMarker(new MarkerOptions()
                        .position(l)
                        .icon(posDate.compareTo(twoDaysAgo) > 0 ? greenMarker : redMarker)
                        .title(pos.getString("mc_unit_no")));
                // Stored under the marker ID so onMarkerClick can map the tapped marker back to
                // this row.
                posMap.put(m.getId(), pos);
            }
        }
    }

    /**
     * Posted to handler from the lookup threads so the current progress dialog is dismissed on the
     * main thread.
     */
    private Runnable dismissPDRunnable = new Runnable() {
        public void run() {
            pd.dismiss();
        }
    };

    /**
     * Can be called from the lookup threads because the toast is posted to the main-thread
     * handler; it appears about 500 ms later.
     */
    private void displayMessage(final String message) {
        handler.postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }, 500);
    }

    /**
     * Loads the position file off the main thread, then draws the markers on it.
     */
    class LoadPositionsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; onPostExecute dismisses this same pd.
            pd = ProgressDialog.show(McPositionsMapActivity.this, "", getString(R.string.activity_mc_list_tempfile_progress_msg), true);
        }

        protected Void doInBackground(String... params) {

            // params[0] is the intent extra passed from onCreate; it is stored so onDestroy can
            // delete the file later.
            savedPositionsTempFilename = params[0];
            loadPositions(savedPositionsTempFilename);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground; positions is the list built by
            // loadPositions.
            setMarkers(positions);
            pd.dismiss();
        }
    }
}
