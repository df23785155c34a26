/*
 * Binds a list of tractor TableRows to available_tractor_listrow rows. Each row shows the
 * available date, the expiry date, the location, and the load-to place. Row views are recycled:
 * the ViewHolder created with a view is kept in its tag and reused when that view is passed back
 * as convertView. The adapter keeps the reference it was given and does not copy it, so it
 * reflects whatever list the activity passed in at construction.
 */
package com.tms.android.carriers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.models.TableRow;

import java.util.List;

public class AvailableTractorsListAdapter extends BaseAdapter {
    Context context;
    List<TableRow> tractors;
    
    public AvailableTractorsListAdapter(Context context, List<TableRow> tractors) {        
        this.context = context;
        // The same list object the activity holds at construction time. A later reassignment in
        // the activity needs a new adapter to be shown.
        this.tractors = tractors;
    }

    @Override
    public int getCount() {
        return tractors.size();
    }

    @Override
    public Object getItem(int pos) {
        return tractors.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, for example 3 for the fourth row.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        TableRow tractor = tractors.get(pos);
        ViewHolder holder;
        
        // A new view gets its holder built once and cached. A recycled view must already carry a
        // ViewHolder tag, which the cast relies on.
        if (convertView == null){
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.available_tractor_listrow, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.availableDate.setText(tractor.getDateAsString("available_date"));
        holder.expiresDate.setText(tractor.getDateAsString("expires_date"));
        holder.locationCityState.setText(tractor.get("location_city") + ", " + tractor.get("location_state"));
        StringBuilder loadToCity = new StringBuilder();
        // The load-to line shows the city, or nothing when it is null, then ", state" only when a
        // state exists. City "Dallas" with no state gives "Dallas"; no city with state "TX" gives
        // ", TX".
        loadToCity.append(tractor.get("load_to_city") == null ? "" : tractor.get("load_to_city"));
        if (tractor.get("load_to_state") != null){
            loadToCity.append(", ").append(tractor.get("load_to_state"));
        }
        holder.loadToCityState.setText(loadToCity.toString());
        
        return convertView;
    }
    
    /**
     * Holds the four TextViews looked up once per inflated row, so binding a recycled row needs no
     * further view lookups.
     */
    public static class ViewHolder {
        @InjectView(R.id.availableDate) TextView availableDate;
        @InjectView(R.id.expiresDate) TextView expiresDate;
        @InjectView(R.id.locationCityState) TextView locationCityState;
        @InjectView(R.id.loadToCityState) TextView loadToCityState;
        
        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
