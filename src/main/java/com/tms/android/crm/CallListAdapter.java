/*
 * Supplies the rows of CallListActivity's list, binding one RowProspectAction of the call list to
 * each row: due date, priority (red when high), customer, primary contact, activity and
 * description. It reads straight from the list passed to its constructor, so the activity can
 * clear that list and call notifyDataSetChanged. Each row's TextViews are looked up once in a
 * ViewHolder kept as the view's tag.
 */
package com.tms.android.crm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.models.RowProspectAction;

import java.util.List;

public class CallListAdapter extends BaseAdapter {

	Context context;
	List<RowProspectAction> actions;

	public CallListAdapter(Context context, List<RowProspectAction> actions) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowProspectAction action = actions.get(position);
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.call_list_listrow, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.dueDate.setText(action.getDateAsString("date_due"));
		holder.priority.setText(action.getPriorityDescription());
		holder.customerId.setText(action.getString("customer_id"));
		holder.contactName.setText(action.getString("primary_contact"));
		holder.activityId.setText(action.getString("activity_id"));
		holder.description.setText(action.getString("descr"));

		// High priority calls are shown in red; the color is set both ways because rows are
		// recycled.
		if ("H".equals(action.getString("priority"))) {
			holder.priority.setTextColor(Color.RED);
		}
		else {
			holder.priority.setTextColor(Color.BLACK);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView dueDate;
		TextView priority;
		TextView customerId;
		TextView contactName;
		TextView activityId;
		TextView description;

		ViewHolder(View view) {
			dueDate = (TextView) view.findViewById(R.id.dueDate);
			priority = (TextView) view.findViewById(R.id.priority);
			customerId = (TextView) view.findViewById(R.id.customerId);
			contactName = (TextView) view.findViewById(R.id.contactName);
			activityId = (TextView) view.findViewById(R.id.activityId);
			description = (TextView) view.findViewById(R.id.activityDescription);
		}
	}
}
