/*
 * Backs CreateImageActivity's grid of captured pages. Items are kept in the order they are added;
 * each cell is an ImageView showing the item's thumbnail at the column width, keeping its aspect.
 * Adding or removing an item refreshes the grid.
 */
package com.tms.android.imaging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridViewAdapter extends BaseAdapter {
	Context context;
	List<ThumbnailViewItem> items = new ArrayList<ThumbnailViewItem>();

	public ThumbnailGridViewAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Appends the item as the last cell.
	 */
	public void addItem(ThumbnailViewItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Drops the cell at position; the cells after it move up one place. A position outside the
	 * list is ignored.
	 */
	public void removeItem(int position) {
		if (position >= 0 && position < items.size()) {
			items.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(4, 4, 4, 4);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageBitmap(items.get(position).thumbnail);
		return imageView;
	}
}
