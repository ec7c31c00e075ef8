/*
 * Every constructor adds the same header: a plain LinearLayout wrapping the inflated panel set to
 * GONE. The header is added with no data object and is not selectable, so it takes no item clicks.
 */
package com.telvavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telvavio.travel.R;

/**
 * A ListView with one header row holding the listview_header refresh panel. Nothing asks this
 * list for a refresh, so the panel stays folded away and the row is empty. Row positions count
 * the header: the item at list index i is at position i + 1.
 */
public class RefreshListView extends ListView {

	public RefreshListView(Context context) {
		super(context);
		initHeader(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	private void initHeader(Context context) {
		LinearLayout headerView = new LinearLayout(context);
		View panel = LayoutInflater.from(context).inflate(
				R.layout.listview_header, headerView, false);
		panel.setVisibility(View.GONE);
		headerView.addView(panel);
		addHeaderView(headerView, null, false);
	}

}
