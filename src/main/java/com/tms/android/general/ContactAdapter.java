/*
 * Backs the contact list with one extra leading row. Position 0 is the "add contact" row, and
 * position n shows contacts.get(n - 1). Rows are inflated once and then recycled, with a
 * ViewHolder in the view's tag so child views are not looked up again.
 */
package com.tms.android.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.models.TableRow;

import java.util.List;

/**
 * List adapter for contacts; position 0 is the "add contact" row.
 */
public class ContactAdapter extends BaseAdapter {
	Context context;
	List<TableRow> contacts;
	/**
	 * When false, row 0 still occupies position 0, but its add label is hidden and the row shows
	 * blank.
	 */
	boolean addEnabled;
	public ContactAdapter(Context context, List<TableRow> contacts, boolean addEnabled) {
		super();
		this.context = context;
		this.contacts = contacts;
		this.addEnabled = addEnabled;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Counts the leading row. Three contacts give 4, and a null list still gives 1.
		return contacts != null ? contacts.size() + 1 : 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Subtracts one to skip the leading row, so position 1 returns contacts.get(0).
		return contacts.get(position-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0L;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_listrow, parent,false);

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled view may have shown either kind of row, so both branches set the visibility
		// of both labels.
		if(position == 0) {
			holder.tvAddContact.setVisibility(View.VISIBLE);
			holder.tvContactName.setVisibility(View.GONE);
			
			if(!addEnabled) {
				holder.tvAddContact.setVisibility(View.GONE);
			}
			
		} else {
			holder.tvAddContact.setVisibility(View.GONE);
			holder.tvContactName.setVisibility(View.VISIBLE);
			TableRow contact = contacts.get(position-1);
			holder.tvContactName.setText(contact.toString());
		}
		return convertView;
	}

	public static class ViewHolder {

		public final TextView tvAddContact;
		public final TextView tvContactName;

		public ViewHolder(View view) {
			tvAddContact = (TextView) view.findViewById(R.id.tvAddContact);
			tvContactName = (TextView) view.findViewById(R.id.tvContactName);
		}
	}
}
