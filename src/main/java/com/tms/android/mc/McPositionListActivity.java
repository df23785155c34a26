/*
 * Loads the list of MC positions from the server on a worker thread and shows them in a ListView
 * through McPositionAdapter. Tapping a row opens McPositionViewActivity with that row's TableRow
 * as the "position" extra. The map menu item first checks Play Services, then writes every loaded
 * row to a private file in an AsyncTask and starts McPositionsMapActivity with only that file's
 * name. listPositions is the shared state: the loader thread replaces it and the save task reads
 * it. savedPositionsTempFilename is set before the task starts and is read once the task has
 * finished.
 */
package com.tms.android.mc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.McPositionParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MC positions list
 *
 * Accepted extras:
 *
 * None
 */
public class McPositionListActivity extends LmeActivity {

    /**
     * Request code handed to the Play Services error dialog, so that the dialog's result can be
     * matched back to this screen.
     */
    private static final int PLAY_SERVICES_REQUEST = 1;

    /**
     * Swapped for a new list by the loader thread. The adapter and the save task both read it, so
     * the map receives whatever was loaded last.
     */
    ArrayList<TableRow> listPositions = new ArrayList<>();
    ListView listViewPositions;
    ProgressBar pb;
    ProgressDialog pd;
    McPositionAdapter adapter;
    /**
     * Created during field initialisation on the main thread, so its posts run on the UI thread;
     * the loader thread touches views only through it.
     */
    Handler uiHandler = new Handler();
    /**
     * Receives a message only when the server body parsed to zero rows.
     */
    EmptyListHandler emptyListHandler = new EmptyListHandler();
    /**
     * Holds a bare file name with no directory. It is written just before the save task starts and
     * read by startMapActivity after the task has finished.
     */
    String savedPositionsTempFilename = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_progress);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        // Kept hidden until getPositions starts a load.
        pb.setVisibility(View.GONE);

        listViewPositions = (ListView) findViewById(R.id.listView);
        listViewPositions.setClickable(true);
        listViewPositions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item comes from the adapter's getItem, which is the TableRow at that index;
                // the view screen reads it back with getSerializableExtra.
                TableRow pos = (TableRow) listViewPositions.getItemAtPosition(position);
                Intent positionActivity = new Intent();
                positionActivity.setClass(getApplicationContext(), McPositionViewActivity.class);
                positionActivity.putExtra("position", pos);
                startActivity(positionActivity);
            }
        });

        // The load runs on every onCreate, so a recreated activity fetches the list again.
        getPositions(listViewPositions);
    }

    /**
     * The network call and the parsing run off the UI thread, and every view change is posted back
     * through uiHandler. The spinner stays visible until the final post, which runs whether or not
     * a body arrived.
     */
    private void getPositions(final ListView listViewPositions) {
        pb.setVisibility(View.VISIBLE);

        Thread t = new Thread() {
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
                        "/mcmessages/positions",
                        null);
                // If the body is empty, no adapter is set and the list and view keep their
                // previous contents; the spinner is still hidden by the post below.
                if (request.isBodyEmpty() == false) {
                    McPositionParser parser = new McPositionParser(McPositionParser.MC_POSITIONS_LIST);
                    listPositions = (ArrayList) parser
                            .parseDataSet(request.body());

                    // The adapter keeps a reference to this same list rather than a copy of it.
                    adapter = new McPositionAdapter(McPositionListActivity.this, listPositions);
                    uiHandler.post(new Runnable() {
                        public void run() {
                            listViewPositions.setAdapter(adapter);
                            // An empty-list message is sent only when a non-empty body parsed to
                            // zero rows, not when the body itself was empty.
                            if (listPositions.size() == 0) {
                                emptyListHandler.sendEmptyMessage(0);
                            }
                        }
                    });
                }
                // Posted after the adapter post on the same handler, so the spinner hides only
                // after the list has been filled.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pb.setVisibility(View.GONE);
                    }
                });
            }
        };
        t.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mc_position_list, menu);

        // getApplicationInfo throws when the maps package is not installed. The catch then hides
        // the whole menu group, so the map option appears only when that package is present.
        try {
            getApplicationContext().getPackageManager()
                    .getApplicationInfo("com.google.android.apps.maps", 0);
        } catch (Exception ex) {
            menu.setGroupVisible(R.id.menuGroup_mc_position_list_4, false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mc_position_map:
                // Play Services is checked before anything is saved. On any result other than
                // SUCCESS, only the error dialog is shown and the map is not opened.
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

                if (resultCode != ConnectionResult.SUCCESS) {
                    try {
                        GooglePlayServicesUtil.getErrorDialog(
                                resultCode, this, PLAY_SERVICES_REQUEST)
                                .show();

                    } catch (Exception ex) {
                        // Any failure while showing the dialog is only logged.
                        Log.d(Util.getTag(getApplicationContext()), ex.getMessage());
                    }
                } else {
                    savePositionsAndStartMap();
                }
                break;
        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    private void savePositionsAndStartMap() {
        // Reset first, so that a failed temp-file creation leaves an empty name rather than the
        // previous one.
        savedPositionsTempFilename = "";
        try {
            // createTempFile is used only to get a unique name in the system temp directory. The
            // task then writes the data under that same name in the app's private files directory
            // through openFileOutput.
            File tempFile = File.createTempFile("MapData", ".ser.tmp");
            savedPositionsTempFilename = tempFile.getName();
            tempFile.delete();

            new SavePositionsAndStartMapTask()
                    .execute(savedPositionsTempFilename);

        } catch (IOException ex) {
            Log.e(Util.getTag(getApplicationContext()), "Error creating temp file", ex);
        }
    }

    /**
     * Saves the entire list to a private file so that only the filename
     * is passed to the map activity, then starts that activity.
     */
    class SavePositionsAndStartMapTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // An indeterminate dialog, shown on the UI thread before the background write begins.
            pd = ProgressDialog.show(
                    McPositionListActivity.this,
                    "",
                    getString(R.string.activity_mc_list_tempfile_progress_msg),
                    true
            );
        }

        @Override
        protected Void doInBackground(String... params) {
            String filename = params[0];
            try {
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Each row is written as a separate object in list order with no leading count.
                // For example, three rows produce three consecutive TableRow objects in the
                // stream.
                for (int i = 0; i < listPositions.size(); i++) {
                    oos.writeObject(listPositions.get(i));
                }
                oos.close();
                fos.close();
            } catch (Exception ex) {
                // A write failure is only logged. onPostExecute still opens the map with the file
                // name, so the file may be partial or empty.
                Log.e(Util.getTag(getApplicationContext()), "Error saving map positions", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before the screen moves on to the map.
            pd.dismiss();
            startMapActivity();
        }
    }

    private void startMapActivity() {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), McPositionsMapActivity.class);
        // Only the file name travels in the intent; the rows themselves stay in the file.
        i.putExtra("savedPositionFilename", savedPositionsTempFilename);
        startActivity(i);
    }

    /**
     * A static nested class, so it holds no implicit reference to the activity; the Context is
     * passed in explicitly for inflation.
     */
    static class McPositionAdapter extends BaseAdapter {
        Context context;
        List<TableRow> positions;

        public McPositionAdapter(Context context, List<TableRow> positions) {
            this.context = context;
            this.positions = positions;
        }

        @Override
        public int getCount() {
            return positions.size();
        }

        @Override
        public Object getItem(int i) {
            return positions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int  position, View view,  ViewGroup  parent)
        {
            TableRow pos   = positions.get(position) ;
            ViewHolder viewHolder;
            // A row is inflated and its views looked up only when no recycled view is offered. A
            // recycled view reuses the ViewHolder stored in its tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.mc_position_listrow, parent, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // clear the data
            viewHolder.tvUnitId.setText("");
            viewHolder.tvDriverId.setText("");
            viewHolder.tvDate.setText("");
            viewHolder.tvCity.setText("");

            // fill in the data
            viewHolder.tvUnitId.setText(pos.getString("mc_unit_no"));

            // The driver id is set only when it is non-empty, so a blank id leaves the field
            // cleared.
            if ( ! Util.isEmptyString(pos.getString("driver_id"))) {
                viewHolder.tvDriverId.setText(pos.getString("driver_id"));
            }

            viewHolder.tvDate.setText(pos.getDateTimeAsString("position_date"));
            viewHolder.tvCity.setText(pos.getString("near_s_city"));

            return view;
        }

        /**
         * Caches the four TextViews, so findViewById runs only once per inflated row.
         */
        public static class ViewHolder {
            final TextView tvUnitId;
            final TextView tvDriverId;
            final TextView tvDate;
            final TextView tvCity;

            public ViewHolder(View view) {
                tvUnitId = (TextView) view.findViewById(R.id.unitId);
                tvDriverId = (TextView) view.findViewById(R.id.driverId);
                tvDate = (TextView) view.findViewById(R.id.messageDate);
                tvCity = (TextView) view.findViewById(R.id.nearCity);
            }
        }
    }
}
