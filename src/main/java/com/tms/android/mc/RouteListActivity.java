/*
 * Lists the route legs of one movement. onCreate reads the movement ID from the "moveId" extra and
 * starts GetRouteTask. On a worker thread the task fetches /movements/{id}/route through
 * TmsHttpRequest.getWithCaching and parses the XML body into a route row. Back on the main thread
 * it binds the route's "legs" child rows to RouteListAdapter. The progress bar shows while the
 * request runs; when the body is empty, is not XML or yields no route, EmptyListHandler gets an
 * empty message instead.
 */
package com.tms.android.mc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.RouteParser;

import java.util.List;

public class RouteListActivity extends LmeActivity {

    RouteListAdapter adapter;
    String moveId;
    Handler handler;
    ListView listView;
    ProgressBar pb;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the main thread.
     */
    TableRow route;
    EmptyListHandler emptyListHandler = new EmptyListHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_progress);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);
        Intent i = getIntent();
        moveId = i.getStringExtra("moveId");
        // Created on the main thread and passed into getWithCaching.
        handler = new Handler();
        listView = (ListView) findViewById(R.id.listView);

        GetRouteTask task = new GetRouteTask();
        task.execute();
    }

    class GetRouteTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(Void... params) {

            Boolean success = null;
            String body = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, "/movements/" + moveId + "/route", null, null);

            // Only a body starting with the XML declaration is parsed; anything else, including
            // null or empty, counts as failure.
            if (!Util.isEmptyString(body) && body.startsWith("<?xml"))  {
                RouteParser parser = new RouteParser();
                route = parser.parseDataSet(body);
                success = true;
            } else {
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            pb.setVisibility(View.GONE);

            // A failed fetch and a null route both end in the empty-list message rather than an
            // adapter.
            if (isSuccess && route != null) {
                adapter = new RouteListAdapter(RouteListActivity.this, route);
                listView.setAdapter(adapter);
            }
            else emptyListHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Adapter over a route's "legs" child rows; each row shows either a free-text description or
     * the four turn fields.
     */
    static class RouteListAdapter extends BaseAdapter  {

        Context context;
        List<TableRow> legs;
        TableRow route;

        public RouteListAdapter(Context context, TableRow route)
        {
            this.context = context;
            this.route = route;
            // An unchecked cast to List<TableRow>; the item count and every view come from this
            // list.
            this.legs = (List<TableRow>) route.getChildRows().get("legs");

        }

        public int getCount()
        {
            return legs.size();
        }

        public Object getItem(int position)
        {
            return legs.get(position);
        }


        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            TableRow row = legs.get(position);
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored as the view tag, which skips the
            // findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.route_listrow, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // A leg with a description shows only that text; otherwise distance, direction,
            // highway and destination are shown. The unused fields are set to empty text because a
            // recycled view may still hold another leg's values.
            if (!Util.isEmptyString(row.getString("descr"))) {
                holder.description.setText(row.getString("descr"));
                holder.legDistance.setText("");
                holder.direction.setText("");
                holder.highway.setText("");
                holder.destination.setText("");
            } else {
                holder.legDistance.setText(row.getString("distance"));
                holder.direction.setText(row.getString("direction"));
                holder.highway.setText(row.getString("highway"));
                holder.destination.setText(row.getString("destinationLocation"));
                holder.description.setText("");
            }

            // Alternating shading: positions 0, 2 and 4 are gray, while 1, 3 and 5 are white. Both
            // branches set a color so a recycled row never keeps the wrong one.
            if ((position % 2) == 0)
                convertView.setBackgroundColor(context.getResources().getColor(R.color.vital_signs_gray));
            else
                convertView.setBackgroundColor(Color.WHITE);

            return convertView;
        }

        /**
         * Holds the five text views, found once per inflated row.
         */
        public static class ViewHolder {
            final TextView legDistance;
            final TextView direction;
            final TextView highway;
            final TextView destination;
            final TextView description;

            public ViewHolder(View convertView) {
                this.legDistance = (TextView)convertView.findViewById(R.id.legDistance);
                this.direction = (TextView)convertView.findViewById(R.id.direction);
                this.highway = (TextView)convertView.findViewById((R.id.highway));
                this.destination = (TextView)convertView.findViewById(R.id.destination);
                this.description = (TextView)convertView.findViewById(R.id.description);
            }
        }
    }

}
