/*
 * Wraps a single CalendarView, created by either constructor at full width and its own measured
 * height, and passes listener registration through to it. Callers reach the month grid itself
 * through getMainView.
 */
package com.telvavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds one CalendarView and passes its day taps to an OnDayClickListener.
 */
public class CalendarLayout extends FrameLayout {

	private CalendarView mainView;

	public CalendarLayout(Context context) {
		super(context);
		init(context);
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mainView = new CalendarView(context);
		addView(mainView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Takes no arguments; the listener reads the chosen day back from
	 * getMainView().getmTouchedCell().
	 */
	public interface OnDayClickListener {
		void onDayClick();
	}

	public CalendarView getMainView() {
		return mainView;
	}

	/** Called after a tap on a day that can be picked; the view's getmTouchedCell is that day. */
	public void setDayClickListener(OnDayClickListener listener) {
		mainView.setDayClickListener(listener);
	}

}
