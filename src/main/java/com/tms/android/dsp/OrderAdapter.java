/*
 * Binds a list of orders to the rows of a list view, one row per order, and uses the list position
 * as the item id. getView inflates the row layout only when no recycled view is supplied and
 * caches its text views in a ViewHolder stored as the view's tag. It then fills in the order id,
 * status, customer code, and the shipper and consignee details.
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

	class OrderAdapter extends BaseAdapter
	{

		Context context;
		/**
		 * Kept as passed in, not copied; every adapter call reads it directly.
		 */
		List<RowOrders> orders;

		public OrderAdapter(Context context, List<RowOrders> orders)
		{
			super();
			this.context = context;
			this.orders = orders;
		}

		@Override
		public int getCount()
		{
			return orders.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return orders.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			RowOrders order = orders.get(pos);
			ViewHolder viewHolder;
			if (view == null)
			{
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.order_listrow, parent, false);

				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) view.getTag();

			viewHolder.orderId.setText(order.getString("id"));
			// A missing shipper or consignee sets both of its lines to a single space, so a
			// recycled row does not keep another order's text.
			if (order.getShipper() != null)
			{
				viewHolder.shipperName.setText(order.getShipper().getCodeAndName());
		    viewHolder.shipperAddress.setText(order.getShipper().getCityStateZip());
			}
			else
			{
				viewHolder.shipperName.setText(" ");
		    viewHolder.shipperAddress.setText(" ");
			}

			String[] statusArray = view.getResources().getStringArray(R.array.order_status);

		  // getStatusIndex selects a label from the order_status string array by position.
		  viewHolder.orderStatus.setText( statusArray[order.getStatusIndex()] );


		  // Any failure while reading customer_id leaves the field blank instead of breaking the
		  // row.
		  try {
		    viewHolder.orderCustomerCode.setText(order.getString("customer_id"));
      } catch(Exception ex) {
		    viewHolder.orderCustomerCode.setText(" ");
      }
			if (order.getConsignee() != null)
			{
				viewHolder.consigneeName.setText(order.getConsignee().getCodeAndName());
		    viewHolder.consigneeAddress.setText(order.getConsignee().getCityStateZip());
			}
		  else
			{
				viewHolder.consigneeName.setText(" ");
		    viewHolder.consigneeAddress.setText(" ");
			}

			return view;
		}

		/**
		 * Holds a row's views so that rebinding a recycled row skips the findViewById lookups.
		 */
		public static class ViewHolder
		{
			TextView orderId;
			TextView shipperName;
			TextView shipperAddress;
			TextView orderStatus;
			TextView orderCustomerCode;
			TextView consigneeName;
			TextView consigneeAddress;
			public ViewHolder(View view)
			{
				orderId = (TextView)view.findViewById(R.id.orderId);
				shipperName = (TextView)view.findViewById(R.id.shipperName);
				shipperAddress = (TextView)view.findViewById(R.id.shipperAddress);
				orderStatus = (TextView)view.findViewById(R.id.orderStatus);
				orderCustomerCode = (TextView)view.findViewById(R.id.orderCustomerCode);
				consigneeName = (TextView)view.findViewById(R.id.consigneeName);
				consigneeAddress = (TextView)view.findViewById(R.id.consigneeAddress);
			}
		}
	}
