/*
 * Lists movements in a ListView row layout, showing each movement's id, status description, loaded
 * or empty state, and brokerage or asset type. The adapter reads straight from the list passed to
 * its constructor, so changes to that list show up on the next redraw. Each row's TextViews are
 * looked up once in a ViewHolder kept as the view's tag and reused when the row is recycled.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.models.RowMovement;

import java.util.List;

public class MovementAdapter extends BaseAdapter {
	Context context;
	List<RowMovement> movements;
	
	public MovementAdapter(Context context, List<RowMovement> items) {
		this.context = context;
		this.movements = items;
	}
	
	@Override
	public int getCount() {
		return movements.size();
	}

	@Override
	public Object getItem(int i) {
		return movements.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the item id, so ids follow list order, not movement identity.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup root) {
		ViewHolder holder;
        RowMovement movement = movements.get(i);
        
		// A row is inflated and given a holder only when there is no recycled view to reuse.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.movement_listrow, root, false);
			holder = new ViewHolder(view);
        	view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.moveId.setText(movement.getString("id"));
		holder.moveStatus.setText(movement.getString("__statusDescr"));
		// Only the exact value "L" shows "Loaded"; any other string shows "Empty".
		holder.moveIsLoaded.setText(movement.getString("loaded").equals("L") ? "Loaded" : "Empty");
		// A true brokerage flag shows "Brokerage"; false shows "Asset".
		holder.moveIsBrokerage.setText(movement.getBoolean("brokerage") ? "Brokerage" : "Asset");
		return view;			
	}

	/**
	 * ViewHolder pattern for movement list
	 *
	 */
  public static class ViewHolder {
  	TextView moveId;
  	TextView moveStatus;
  	TextView moveIsLoaded;
  	TextView moveIsBrokerage;

      /**
       * Finds the four row TextViews once, when the row is first inflated.
       */
      public ViewHolder(View view) {
      	moveId = (TextView) view.findViewById(R.id.moveId);
      	moveStatus = (TextView) view.findViewById(R.id.moveStatus);
      	moveIsLoaded = (TextView) view.findViewById(R.id.isLoaded);
      	moveIsBrokerage = (TextView) view.findViewById(R.id.isBrokerage);
      }
  }
}
