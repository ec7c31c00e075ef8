/*
 * Binds destination search results to a ListView, one TextView row per WorldInfo title. The
 * adapter holds the caller's list itself rather than a copy. Row ids are positions, so they shift
 * whenever the list changes.
 */
package com.telvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavio.model.WorldInfo;
import com.telvavio.travel.R;

import java.util.ArrayList;

/**
 * 目的地搜索结果的adapter: one row per WorldInfo, showing its title. The list is changed in place
 * by SearchWorldActivity, which then calls notifyDataSetChanged.
 */
public class SearchWorldAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<WorldInfo> list;

	public SearchWorldAdapter(Context context, ArrayList<WorldInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView is inflated fresh; search_world_item's root must be a TextView
		// because the row is cast to one before its title is set.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_world_item, parent, false);
		}
		((TextView) convertView).setText(list.get(position).getTitle());
		return convertView;
	}
}
