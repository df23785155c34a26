/*
 * Feeds a ListView with a list of stops that is preceded by one extra row at position 0. That row
 * shows the add-stop label only when addEnabled is true. Each stop row shows the type, status,
 * scheduled early arrival, location name and city/state/zip from its RowStop. Rows and their
 * ViewHolder are reused through the view tag. When the context is a MoveDetailsActivity, rows are
 * coloured: departed stops gray, the first stop not yet departed yellow, and the rest white.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.drivers.MoveDetailsActivity;
import com.tms.android.lib.Util;
import com.tms.android.lib.models.RowStop;

import java.util.List;

public class StopAdapter extends BaseAdapter
{
	Context context;
	boolean addEnabled;
	List<RowStop> stops;
	
	public StopAdapter(Context context, List<RowStop> stops, boolean addEnabled)
	{
		this.context = context;
		this.stops = stops;
		this.addEnabled = addEnabled;
	}
	
	@Override
	public int getCount()
	{
		// One more than the stop count, for the leading add row; an empty list still yields that
		// single row.
		return stops.size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		// Positions are shifted by one, so position 3 returns stops.get(2).
		return stops.get(position - 1);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder;

		// A recycled view keeps its ViewHolder in the tag, so the child lookups run only once per
		// inflated row.
		if (convertView == null)
		{
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.stop_listrow, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Because rows are recycled, each branch sets the visibility of every child; otherwise a
		// reused stop row could show the add label, or the reverse.
		if (position==0) { // "add stop" row
			holder.stopType.setVisibility(View.GONE);
			holder.stopStatus.setVisibility(View.GONE);
			holder.stopDate.setVisibility(View.GONE);
			holder.stopName.setVisibility(View.GONE);
			holder.stopCSZ.setVisibility(View.GONE);
			if (context instanceof MoveDetailsActivity) {
				convertView.setBackgroundColor(Color.WHITE);
			}
			if (addEnabled) {
				convertView.findViewById(R.id.tvAddStop).setVisibility(View.VISIBLE);
			}
			else {
				convertView.findViewById(R.id.tvAddStop).setVisibility(View.GONE);
			}
		}
		else { // render stop 
			RowStop stop = stops.get(position-1);

			convertView.findViewById(R.id.tvAddStop).setVisibility(View.GONE);
			holder.stopType.setVisibility(View.VISIBLE);
			holder.stopStatus.setVisibility(View.VISIBLE);
			holder.stopDate.setVisibility(View.VISIBLE);
			holder.stopName.setVisibility(View.VISIBLE);
			holder.stopCSZ.setVisibility(View.VISIBLE);
			
			holder.stopType.setText(stop.getString("__typeDescr"));
			holder.stopStatus.setText(stop.getString("__statusDescr"));
			holder.stopDate.setText(stop.getDateTimeAsString("actual_arrival"));
			holder.stopDate.setText(stop.getDateTimeAsString("sched_arrive_early"));
			holder.stopName.setText(stop.getString("location_name"));
			holder.stopCSZ.setText(stop.getCityStateZip());
			
			// In any other context this adapter never sets the row background.
			if (context instanceof MoveDetailsActivity)
			{
				Resources res = context.getResources();
				if (!Util.isEmptyString(stop.getString("actual_departure")))
				{
					convertView.setBackgroundColor(res.getColor(R.color.vital_signs_gray));
				}
				else if (stop.getString("id").equals(getCurrentStopId(stops)))
				{
					convertView.setBackgroundColor(res.getColor(R.color.mcleod_yellow));
				}
				else
				{
					convertView.setBackgroundColor(Color.WHITE);
				}
			}
			
		}
		return convertView;
	}

	/**
	 * Returns the id of the first stop with no actual_departure, or an empty string when every
	 * stop has departed.
	 */
	public String getCurrentStopId(List<RowStop> stops)
	{
		for (RowStop stop : stops)
		{
			if (Util.isEmptyString(stop.getString("actual_departure")))
			{
				return stop.getString("id");
			}
		}

		return "";
	}

	public static class ViewHolder
	{
		@InjectView(R.id.stopType)
		TextView stopType;
		@InjectView(R.id.stopStatus)
		TextView stopStatus;
		@InjectView(R.id.stopDate)
		TextView stopDate;
		@InjectView(R.id.stopName)
		TextView stopName;
		@InjectView(R.id.stopCSZ)
		TextView stopCSZ;

		public ViewHolder(View view)
		{
			ButterKnife.inject(this, view);
		}
	}

}
