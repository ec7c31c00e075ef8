/*
 * Holds one day. Year, month and day are fixed at construction, while bound and enabled are
 * package-visible fields that CalendarView fills in when it places and checks each day.
 */
package com.telvavio.view;

import android.graphics.Rect;

/**
 * One day of a CalendarView month grid: the date it stands for (month 1-based) and where it is
 * drawn.
 */
public class CalendarCell {

	private int year;
	private int month;
	private int dayOfMonth;
	Rect bound = new Rect();
	boolean enabled;

	CalendarCell(int year, int month, int dayOfMonth) {
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
	}

	public int getYear() {
		return year;
	}

	/** The month, 1 for January. */
	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

}
