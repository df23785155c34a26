/*
 * Binds RowMovement objects to move_listrow rows. Each row shows the move id and status, plus the
 * code, name, and city, state and ZIP for both the origin stop and the destination stop. Recycled
 * row views reuse the ViewHolder stored in their tag, so the layout is inflated and looked up only
 * once per view. The adapter keeps the caller's list reference, so the activity and the adapter
 * share one list.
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
import com.tms.android.lib.models.RowMovement;

import java.util.List;

public class MovementListAdapter extends BaseAdapter {
    Context context;
    List<RowMovement> moves;
    
    public MovementListAdapter (Context context, List<RowMovement> moves){
        this.context = context;
        this.moves = moves;
    }
    
    @Override
    public int getCount() {
        return moves.size();
    }

    @Override
    public Object getItem(int pos) {
        return moves.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id. The activity reads the move id from the list instead.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        RowMovement move = moves.get(pos);
        ViewHolder holder;
        // A new view gets its holder cached in the tag. Recycled views must carry that tag for the
        // cast below.
        if (convertView == null){
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.move_listrow, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.moveId.setText(move.getString("id"));
        // The origin and destination stop getters are dereferenced directly, so every movement in
        // the list must have both stops.
        holder.originName.setText(move.getOriginStop().getCodeAndName());
        holder.originAddress.setText(move.getOriginStop().getCityStateZip());
        // The status text comes from the row's "__statusDescr" field, not from a code on the row.
        holder.moveStatus.setText(move.getString("__statusDescr"));
        holder.destinationName.setText(move.getDestinationStop().getCodeAndName());
        holder.destinationAddress.setText(move.getDestinationStop().getCityStateZip());
        
        return convertView;
    }
    
    /**
     * Caches the row's TextViews, which are bound once by ButterKnife when the holder is built.
     */
    public static class ViewHolder  {
        @InjectView(R.id.moveId) TextView moveId;
        @InjectView(R.id.originName) TextView originName;
        @InjectView(R.id.originAddress) TextView originAddress;
        @InjectView(R.id.moveStatus) TextView moveStatus;
        @InjectView(R.id.orderBOL) TextView orderBOL;
        @InjectView(R.id.destinationName) TextView destinationName;
        @InjectView(R.id.destinationAddress) TextView destinationAddress;
        
        public ViewHolder(View view){
            ButterKnife.inject(this, view);
        }
    }
}
