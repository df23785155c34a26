/*
 * Shows a list of RowOrders in an Android list view, one row per order with id, status, customer,
 * revenue code, rate method and total charge. getView inflates a row only when no recycled view is
 * offered, caches its TextViews in a ViewHolder kept as the row's tag, and then fills them from
 * the order at that position.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.models.RowOrders;

import java.util.List;

public class MovementOrderAdapter extends BaseAdapter {
	Context context;
	List<RowOrders> orders;

	public MovementOrderAdapter(Context context,
			List<RowOrders> data) {
		this.context = context;
		this.orders = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return (this.orders != null) ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//	instantiate the row item
		ViewHolder holder;
		RowOrders row = this.orders.get(position);
		// A null convertView means no row is available for reuse; otherwise the holder stored in
		// its tag is reused and the findViewById lookups are skipped.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false applies its layout params without adding the row, because
			// the list view attaches the row itself.
			convertView = inflater.inflate(
					R.layout.movement_order_listrow, parent,
					false);
			// Configure ViewHolder
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Fill the row from the order
		holder.orderId.setText(row.getString("id"));

		// Status and rate type are stored as indexes into string arrays; for example, a status
		// index of 2 shows the third entry of order_status.
		String[] status = convertView.getResources().getStringArray(
				R.array.order_status);
		holder.orderStatus.setText(status[row.getStatusIndex()]);

		holder.customerId.setText(row.getString("customer_id"));
		holder.revenueCode.setText(row.getString("revenue_code_id"));
		
		String[] rateTypes = convertView.getResources().getStringArray(
				R.array.rate_method);
		holder.rateMethod.setText(rateTypes[row.getRateTypeIndex()]);
		
		// Any exception while reading or formatting the charge blanks the field, so a recycled row
		// never keeps the previous order's total.
		try {
			holder.totalCharges.setText(row.getCurrency("total_charge")
					.getDisplayAmount());
		} catch (Exception e) {
			holder.totalCharges.setText("");
		}

		return convertView;
	}

	public static class ViewHolder {
		final TextView orderId;
		final TextView orderStatus;
		final TextView customerId;
		final TextView revenueCode;
		final TextView rateMethod;
		final TextView totalCharges;

		public ViewHolder(View convertView) {
			orderId = (TextView) convertView.findViewById(R.id.orderId);
			orderStatus = (TextView) convertView.findViewById(R.id.orderStatus);
			customerId = (TextView) convertView.findViewById(R.id.customerId);
			revenueCode = (TextView) convertView.findViewById(R.id.revenueCode);
			rateMethod = (TextView) convertView.findViewById(R.id.rateMethod);
			totalCharges = (TextView) convertView.findViewById(R.id.totalCharges);
		}
	}

}
