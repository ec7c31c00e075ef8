/*
 * Both startScroll overloads drop any requested duration and pass mDuration instead, so a page
 * change lasts the same time whatever its distance. Installing into a pager relies on reflection
 * on a private field. If that fails, the stack trace is printed and the pager keeps its own
 * scroller.
 */
package com.telvavio.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A Scroller that runs every scroll over the same duration, whatever distance or duration it is
 * asked for. initViewPagerScroll puts it in place of the ViewPager's own scroller, so each page
 * change of that pager takes setScrollDuration milliseconds.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Read at each startScroll call, so a change applies to the next scroll, not to one already
	 * running.
	 */
	private int mDuration = 1000;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public void setScrollDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	/**
	 * Replaces the pager's private mScroller field with this scroller.
	 */
	public void initViewPagerScroll(ViewPager viewPager) {
		try {
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(viewPager, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
