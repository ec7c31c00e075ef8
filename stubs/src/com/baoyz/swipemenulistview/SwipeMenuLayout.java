// Part of the swipe-menu stand-in: one list row, the adapter's view with its menu to the right of it;
// the offset slides both left so the menu shows.
package com.baoyz.swipemenulistview;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
class SwipeMenuLayout extends ViewGroup {

	final View content;
	final SwipeMenu menu;
	private final LinearLayout menuView;
	private int menuWidth;
	int position;
	int offset;

	SwipeMenuLayout(final SwipeMenuListView list, View content, SwipeMenu menu) {
		super(list.getContext());
		this.content = content;
		this.menu = menu;
		menuView = new LinearLayout(getContext());
		for (int i = 0; i < menu.items.size(); i++) {
			SwipeMenuItem item = menu.items.get(i);
			ImageView button = new ImageView(getContext());
			button.setBackground(item.background);
			if (item.icon != 0) {
				button.setImageResource(item.icon);
			}
			button.setScaleType(ImageView.ScaleType.CENTER);
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					list.onMenuItemClick(SwipeMenuLayout.this, index);
				}
			});
			menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			menuWidth += item.width;
		}
		addView(content);
		addView(menuView);
	}

	int menuWidth() {
		return menuWidth;
	}

	/**
	 * Jumps straight to the offset; the library's row slides open and closed with a scroller
	 * animation.
	 */
	void setOffset(int value) {
		offset = Math.max(0, Math.min(menuWidth, value));
		content.setTranslationX(-offset);
		menuView.setTranslationX(-offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = content.getLayoutParams();
		if (lp != null && lp.height > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		}
		content.measure(widthMeasureSpec, heightMeasureSpec);
		int height = content.getMeasuredHeight();
		menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(content.getMeasuredWidth(), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		content.layout(0, 0, r - l, b - t);
		menuView.layout(r - l, 0, r - l + menuWidth, b - t);
	}
}
