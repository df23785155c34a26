/*
 * Lists the stops of the Stoppable passed in the host activity's "data" extra and opens a stop for
 * viewing or editing when it is tapped. setupDisplay reads the stops, binds a StopAdapter and
 * wires the click handling. Edited stops come back through onActivityResult, are merged and
 * sorted, written back into the order in the host intent, and the display is rebuilt. The static
 * MODE, shared with the host's intent, decides whether results are expected.
 */
package com.tms.android.dsp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.drivers.MoveDetailsActivity;
import com.tms.android.drivers.StopDetailsActivity;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.Stoppable;

import java.util.ArrayList;
import java.util.Collections;

public class StopsListFragment extends Fragment {
    ListView listViewStops;
    ArrayList<RowStop> stops;

    StopAdapter adapter;
    Intent intent;
    final static int EDIT_REQUEST = 12;

    /**
     * Static and shared by every instance; set from the host intent's "mode" extra, default 2.
     */
    static int MODE;

    Stoppable data;
    boolean addEnabled;

    public StopAdapter getStopAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.generic_list, container,
                false);
        listViewStops = (ListView) rootView.findViewById(R.id.listView);
        intent = getActivity().getIntent();

        MODE = intent.getIntExtra("mode", 2);

        // Only mode 2 builds the list here; in other modes the list stays empty until setupDisplay
        // is called.
        if (MODE == 2) {
            setupDisplay();
        }

        return rootView;
    }

    /**
     * Depends on the intent field set in onCreateView, so it must run after the view is created.
     * The stops list is the one returned by getStops, so it is shared with the Stoppable.
     */
    public void setupDisplay() {
        // Adding is possible only when the "addStopEnabled" extra is not false and the mode is not
        // 2; read on each display, as the host's edit mode changes MODE.
        addEnabled = intent.getBooleanExtra("addStopEnabled", true)
                && MODE != 2;
        data = (Stoppable) getActivity().getIntent()
                .getSerializableExtra("data");
        if (intent.hasExtra("data")) {
                stops = (ArrayList) data.getStops();
                try{
                adapter = new StopAdapter(getActivity(), stops,
                        addEnabled);
                listViewStops.setAdapter(adapter);                
                } catch(Exception e){
                	Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get stops.");
                }
            listViewStops.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The host pager is told to refresh too, so its other pages pick up the changed data.
            final FragmentPagerAdapter pagerAdapter = ((LmeActivity) getActivity()).getPagerAdapter();
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }

            listViewStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent,
                        final View view, final int pos, final long id) {
                    Intent intent = new Intent();

                    // Inside MoveDetailsActivity a tap only shows the stop's details; no result is
                    // expected.
                    if (getActivity() instanceof MoveDetailsActivity) {
                        
                        intent.setClass(getActivity().getApplicationContext(),
                                StopDetailsActivity.class);
                        intent.putExtra("stop", (RowStop) listViewStops
                                .getItemAtPosition(pos));
                        startActivity(intent);
                    } else {
                        intent.setClass(getActivity().getApplicationContext(),
                                StopActivity.class);
                        intent.putExtra("position", pos);
                        intent.putExtra("mode", MODE);
                        // With adding enabled, row 0 creates a default new stop instead of opening
                        // an existing one.
                        if (pos == 0 && addEnabled) {
                            intent.putExtra("stop",
                                    RowStop.getDefaultNewStop());
                            startActivityForResult(intent, EDIT_REQUEST);
                        } else if (pos > 0) {
                            intent.putExtra("stop", (RowStop) listViewStops
                                    .getItemAtPosition(pos));

                            // In mode 1 the host's data is read as an order so its status can go
                            // to StopActivity.
                            if (MODE == 1) {
                                final RowOrders order = (RowOrders) getActivity()
                                        .getIntent().getSerializableExtra(
                                                "data");
                                if (order != null) {
                                    intent.putExtra("orderStatus",
                                            order.getString("status"));
                                }
                            }

                            if (MODE == 2) {
                                startActivity(intent);
                            } else {
                                startActivityForResult(intent, EDIT_REQUEST);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
            case EDIT_REQUEST:
                refreshStops(data);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Merges one returned stop. Position 0 appends a new stop; any other position replaces index
     * position - 1, because row 0 is the add row. For example, position 3 replaces stops[2].
     */
    private void refreshStops(Intent data) {

        final RowStop modifiedStop = (RowStop) data
                .getSerializableExtra("result");
        final int position = data.getIntExtra("position", 0);

        if (position == 0) {
            stops.add(modifiedStop);
        } else {
            stops.set(position - 1, modifiedStop);
        }

        // Re-sorts by RowStop's natural order, so an appended stop moves to its place.
        Collections.sort(stops);
                
        final RowOrders order = (RowOrders) getActivity().getIntent()
                .getSerializableExtra("data");
        // Writes the merged list into the order and back into the host intent; setupDisplay
        // re-reads "data" from that intent, so this must happen first.
        order.getChildRows().put("stops", stops);
        // The cast requires the host to be OrderActivity.
        final OrderActivity parentActivity = (OrderActivity) getActivity();
        parentActivity.getIntent().putExtra("data", order);
        
        
        // make sure last stop is a delivery
        if (!stops.get(stops.size() - 1).getString("stop_type")
                .equals("SO") && MODE == 0) {
            // This only warns; the list has already been saved into the order.
            Toast.makeText(getActivity(),
                    "The final stop must be a Delivery.", Toast.LENGTH_SHORT)
                    .show();
        }

        setupDisplay();

        // Sibling fragment views are rebuilt from the updated order as well.
        parentActivity.gFrag.setupDisplay();
        parentActivity.gFrag.setupAddUpdate();
        
    }

}
