/*
 * Only interception changes. After the down point is recorded, a move that has gone further
 * sideways than vertically is never intercepted, so the child keeps it, and anything else is left
 * to ScrollView's own drag detection.
 */
package com.telvavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that takes a drag only when it is more vertical than horizontal, so a horizontal
 * ViewPager inside it keeps its swipes.
 */
public class VerticalScrollView extends ScrollView {

	private float xDown;
	private float yDown;

	public VerticalScrollView(Context context) {
		super(context);
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = ev.getX();
			yDown = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - xDown) > Math.abs(ev.getY() - yDown)) {
				return false;
			}
			break;
		default:
			break;
		}
		// DOWN still reaches ScrollView here, so its own drag tracking starts from the same point.
		return super.onInterceptTouchEvent(ev);
	}

}
