// Stand-in for the swipe-menu library's list: a ListView whose adapter rows, swiped to the left, show
// the items the menu creator made; a tap on one goes to the OnMenuItemClickListener with the row's
// adapter position (header rows not counted). Header and footer rows do not swipe.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/** Returning false closes the row's menu. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private static final int NONE = 0, SWIPE = 1, SWALLOW = 2;

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener listener;
	private SwipeMenuLayout touched, open;
	private float downX, downY;
	private int startOffset, state;
	private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	void onMenuItemClick(SwipeMenuLayout row, int index) {
		if (listener == null || !listener.onMenuItemClick(row.position, row.menu, index)) {
			close(row);
		}
	}

	private void close(SwipeMenuLayout row) {
		row.setOffset(0);
		if (open == row) {
			open = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			state = NONE;
			int position = pointToPosition((int) downX, (int) downY);
			View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			touched = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
			// A touch anywhere but on the open row's menu only closes that menu.
			if (open != null && (open != touched || downX < open.getRight() - open.offset)) {
				close(open);
				state = SWALLOW;
				return true;
			}
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		if (state != NONE || touched == null || touched.menuWidth() == 0 || dx <= touchSlop
				|| dx <= Math.abs(ev.getY() - downY)) {
			return false;
		}
		state = SWIPE;
		startOffset = touched.offset;
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (state == SWALLOW) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				state = NONE;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (state != SWIPE) {
			return super.onTouchEvent(ev);
		}
		// The offset clamps to between 0 and the menu width, so only a leftward drag shows the
		// menu; the library can also be set to swipe rightward.
		touched.setOffset(startOffset + (int) (downX - ev.getX()));
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			state = NONE;
			// Only the half-width rule decides here; the library's row also opens or closes on a
			// fast fling.
			if (touched.offset > touched.menuWidth() / 2) {
				touched.setOffset(touched.menuWidth());
				open = touched;
			} else {
				close(touched);
			}
		}
		return true;
	}

	/** Wraps each row of the app's adapter in a SwipeMenuLayout holding a fresh menu. */
	private class MenuAdapter implements WrapperListAdapter {

		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content, parent);
			if (row == null || row.content != content) {
				SwipeMenu menu = new SwipeMenu();
				if (creator != null) {
					creator.create(menu);
				}
				row = new SwipeMenuLayout(SwipeMenuListView.this, content, menu);
			}
			close(row);
			row.position = position;
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
