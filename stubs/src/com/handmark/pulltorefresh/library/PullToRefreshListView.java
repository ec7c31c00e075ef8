// Stand-in for the one class of the served pull-to-refresh 2.1.1 library that the app needs in
// another form (the pom drops the library's own copy): a pull-to-refresh list whose refreshable view
// is a SwipeMenuListView. The list keeps one (empty) header row above the adapter's rows, so item
// click positions count it, as the app's callers expect.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
		SwipeMenuListView list = new SwipeMenuListView(context, attrs);
		list.setId(android.R.id.list);
		// Always an empty header; the library puts its loading view in such a frame, and only when
		// list extras are enabled.
		list.addHeaderView(new FrameLayout(context), null, false);
		return list;
	}
}
