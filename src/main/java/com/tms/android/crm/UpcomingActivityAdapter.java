/*
 * Supplies the rows of the prospect action list, binding one RowProspectAction to each row view.
 * getView reuses convertView when one is offered and keeps the row's TextViews in a ViewHolder
 * stored as the view's tag, so each row is inflated and bound only once. The isHistory flag, set
 * by the owner after construction, chooses which date is shown.
 */
package com.tms.android.crm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.models.RowProspectAction;

import java.util.List;

public class UpcomingActivityAdapter extends BaseAdapter{

	Context context;
	List<RowProspectAction> actions;
	/**
	 * Package-visible and false by default; the owner sets it after construction and before the
	 * list first draws.
	 */
	boolean isHistory;

	public UpcomingActivityAdapter(Context context, List<RowProspectAction> actions) {
		super();
		this.context = context;
		this.actions = actions;
	}

	@Override
	public int getCount() {
		return actions.size();
	}

	@Override
	public Object getItem(int position) {
		return actions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id changes whenever rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//Get the action at the current index
		RowProspectAction action = actions.get(position);
		ViewHolder holder;
		
		//If the current view is null, then instantiate the views
		if(convertView == null){
			LayoutInflater inflater = 
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false applies the row layout's params without
			// adding the view to the list directly.
			convertView = inflater.inflate(R.layout.upcoming_activity_listrow, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else{
			//Else the current view is not null, then load the holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		//Here we are determining which date to use as the due date: upcoming
		//activities use date_due and history activities use action_date.
		if(!isHistory){
			holder.dueDate.setText(action.getDateAsString("date_due"));
		}
		else{
			holder.dueDate.setText(action.getDateAsString("action_date"));
		}
		
		holder.priority.setText(action.getPriorityDescription());
		holder.contactName.setText(action.getString("primary_contact"));
		holder.activityId.setText(action.getString("activity_id"));
		holder.description.setText(action.getString("descr"));
		
		//If the action priority is high, make the priority red
		if("H".equals(action.getString("priority"))){
			holder.priority.setTextColor(Color.RED);
		}
		else{
			holder.priority.setTextColor(Color.BLACK);
		}
		
		return convertView;
	}
	
	public static class ViewHolder{
		
		/**
		 * Due date (or action date for history) of the activity
		 */
		@InjectView(R.id.dueDate) TextView dueDate;
		
		/**
		 * The priority of the current activity
		 */
		@InjectView(R.id.priority) TextView priority;
		
		/**
		 * The contact name  
		 */
		@InjectView(R.id.contactName) TextView contactName;
		
		/**
		 * The activity ID of the activity
		 */
		@InjectView(R.id.activityId) TextView activityId;
		
		/**
		 * The description of the activity
		 */
		@InjectView(R.id.activityDescription) TextView description;
		
		/**
		 * Fills the annotated fields from the inflated row, so every id they name must exist in
		 * the row layout.
		 */
		public ViewHolder(View convertView){
			ButterKnife.inject(this, convertView);
		}
	}
}
