/*
 * Binds a list of EDI orders to rows of the order_listrow layout for a list view. getView reuses
 * recycled row views and caches their TextView lookups in a ViewHolder stored as the view tag. It
 * fills each row from the order's fields and its shipper and consignee.
 */
package com.tms.android.edi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.models.RowEdiOrder;

import java.util.List;

/**
 * Holds the caller's list as given; getCount and getItem read it directly, so the caller must call
 * notifyDataSetChanged after changing it.
 */
class EdiOrderAdapter extends BaseAdapter {

	Context context;
	List<RowEdiOrder> orders;

	public EdiOrderAdapter(Context context, List<RowEdiOrder> orders) {
		this.context = context;
		this.orders = orders;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RowEdiOrder order = orders.get(position);
		ViewHolder viewHolder; // view lookup cache stored in tag

		// A new row is inflated only when there is no recycled view; the tag then carries its
		// holder so later calls skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.order_listrow, parent,
					false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.orderId.setText(order.getString("id"));
		viewHolder.orderStatus.setText(order
				.getString("__purposeDescr"));
		viewHolder.orderCustomerCode
				.setText(order.getString("customer_id"));
		// Shipper and consignee texts are set from that party, or cleared when the order has none.
		if (order.getShipper() != null) {
			viewHolder.shipperName.setText(order.getShipper().getCodeAndName());
			viewHolder.shipperAddress.setText(order.getShipper().getCityStateZip());
		} else {
			viewHolder.shipperName.setText("");
			viewHolder.shipperAddress.setText("");
		}
		if (order.getConsignee() != null) {
			viewHolder.consigneeName.setText(order.getConsignee().getCodeAndName());
			viewHolder.consigneeAddress.setText(order.getConsignee().getCityStateZip());
		} else {
			viewHolder.consigneeName.setText("");
			viewHolder.consigneeAddress.setText("");
		}
		return convertView;
	}

	/**
	 * Looks up each row's TextViews once, when the row is first inflated.
	 */
	static class ViewHolder {
		final TextView orderId;
		final TextView shipperName;
		final TextView shipperAddress;
		final TextView orderStatus;
		final TextView orderCustomerCode;
		final TextView consigneeName;
		final TextView consigneeAddress;

		public ViewHolder(View parent) {
			orderId = (TextView) parent.findViewById(R.id.orderId);
			shipperName = (TextView) parent.findViewById(R.id.shipperName);
			shipperAddress = (TextView) parent
					.findViewById(R.id.shipperAddress);
			orderStatus = (TextView) parent.findViewById(R.id.orderStatus);
			orderCustomerCode = (TextView) parent.findViewById(R.id.orderCustomerCode);
			consigneeName = (TextView) parent.findViewById(R.id.consigneeName);
			consigneeAddress = (TextView) parent.findViewById(R.id.consigneeAddress);
		}
	}
}
