/*
 * Feeds the side drawer's ListView: each label from the array becomes one TextView row, and the
 * row at position 3 gets an update badge on its right while isUpdated is false. isUpdated is set
 * only in the constructor, so showing a changed state means building a new adapter.
 */
package com.telvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavio.travel.R;

/**
 * 侧滑栏列表的adapter: one row per drawer label. isUpdated false marks the update item
 * (position 3) with the update_app badge.
 */
public class MainAdapter extends BaseAdapter {
	/** Position of the update-check item in R.array.drawer_items. */
	private static final int UPDATE_ITEM = 3;
	private Context context;
	private String[] items;
	private boolean isUpdated;

	public MainAdapter(Context context, String[] items, boolean isUpdated) {
		this.context = context;
		this.items = items;
		this.isUpdated = isUpdated;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.drawer_list_item, parent, false);
		}
		// The drawer_list_item layout's root must be a TextView, or this cast throws.
		TextView text = (TextView) convertView;
		text.setText(items[position]);
		// Both branches set the drawables because convertView may be a recycled row that last
		// showed the badge.
		if (position == UPDATE_ITEM && !isUpdated) {
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.update_app, 0);
		} else {
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		return convertView;
	}
}
