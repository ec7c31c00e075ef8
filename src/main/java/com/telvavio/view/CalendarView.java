/*
 * Keeps one Calendar pinned to the 1st of the shown month and a list of cells rebuilt from it.
 * buildCells sets each cell's enabled flag once, and placeCells gives each cell a square bound in
 * a seven-column grid under a header two thirds of a cell tall. Cell size follows the view width,
 * so bounds are placed again in onSizeChanged, and onMeasure asks for enough rows to hold the
 * month. Drawing and hit testing both use those bounds.
 */
package com.telvavio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.telvavio.travel.R;
import com.telvavio.travel.actives.DateActivity;
import com.telvavio.util.Const;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One month as a grid of days under a row of weekday names, weeks starting on Sunday. It starts
 * at the current month; nextMonth moves it on. Days that cannot be picked are drawn light: days
 * before today, and, when DateActivity has a start date (Const.sd, year Const.sy), days before
 * it. A tap on a day that can be picked makes it the touched cell and calls the
 * OnDayClickListener.
 */
public class CalendarView extends View {

	/**
	 * Header characters with Sunday first, matching firstColumn's Sunday = column 0.
	 */
	private static final String WEEK = "日一二三四五六";

	private Calendar month;
	private List<CalendarCell> cells = new ArrayList<CalendarCell>();
	private CalendarCell mTouchedCell;
	/**
	 * The cell under the finger at ACTION_DOWN; a tap counts only if ACTION_UP lands on the same
	 * cell.
	 */
	private CalendarCell downCell;
	private CalendarLayout.OnDayClickListener dayClickListener;

	private Paint paint;
	private int darkBlue;
	private int lightBlue;
	private int white;

	public CalendarView(Context context) {
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		darkBlue = context.getResources().getColor(R.color.darkblue_cell);
		lightBlue = context.getResources().getColor(R.color.lightblue_cell);
		white = context.getResources().getColor(R.color.white_cell);
		month = Calendar.getInstance();
		// Pinning to the 1st makes DAY_OF_WEEK give the weekday of the 1st and keeps every later
		// month add on day 1.
		month.set(Calendar.DAY_OF_MONTH, 1);
		buildCells();
	}

	/** Shows the month after the one shown now. */
	public void nextMonth() {
		month.add(Calendar.MONTH, 1);
		// The cells are rebuilt as new objects, so the old selection could no longer match any
		// cell. requestLayout is needed because the row count can change between months, for
		// example from 5 rows to 6.
		mTouchedCell = null;
		buildCells();
		requestLayout();
		invalidate();
	}

	public int getYear() {
		return month.get(Calendar.YEAR);
	}

	/** The month shown, 1 for January. */
	public int getMonth() {
		return month.get(Calendar.MONTH) + 1;
	}

	/** The day last tapped that could be picked, or null. */
	public CalendarCell getmTouchedCell() {
		return mTouchedCell;
	}

	void setDayClickListener(CalendarLayout.OnDayClickListener listener) {
		dayClickListener = listener;
	}

	private void buildCells() {
		cells.clear();
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			CalendarCell cell = new CalendarCell(getYear(), getMonth(), day);
			// Pickability is judged once, against today and Const.sd as they are now; a later
			// change to Const.sd shows only after the next rebuild.
			cell.enabled = canPick(cell);
			cells.add(cell);
		}
		placeCells();
	}

	/** Mirrors the days DateActivity refuses: before today, or before the start date. */
	private static boolean canPick(CalendarCell cell) {
		Calendar today = Calendar.getInstance();
		if (cell.getYear() == today.get(Calendar.YEAR)
				&& cell.getMonth() == DateActivity.startMonth + 1
				&& cell.getDayOfMonth() < today.get(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		if (Const.sd != null) {
			Calendar start = Calendar.getInstance();
			start.setTime(Const.sd);
			int startMonth = start.get(Calendar.MONTH) + 1;
			// With a start date, any earlier year is refused, and so is, in year Const.sy, any
			// earlier month or earlier day of the start month. Example: start on the 22nd of month
			// 4 in year sy: the 21st of month 4 is refused, but the 22nd and all of month 5 stay
			// pickable.
			if (cell.getYear() < Const.sy) {
				return false;
			}
			if (cell.getYear() == Const.sy
					&& (cell.getMonth() < startMonth || cell.getMonth() == startMonth
							&& cell.getDayOfMonth() < start.get(Calendar.DAY_OF_MONTH))) {
				return false;
			}
		}
		return true;
	}

	/** Column of the 1st: 0 for Sunday. */
	private int firstColumn() {
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so this gives 0 to 6; a month starting
		// on a Saturday puts the 1st in column 6.
		return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private int rows() {
		// Ceiling division of the used slots by seven: 31 days starting on a Saturday need (6 + 31
		// + 6) / 7 = 6 rows, and 28 days starting on a Sunday need exactly 4.
		return (firstColumn() + cells.size() + 6) / 7;
	}

	private int cellSize() {
		// This is 0 before the first layout, so the bounds placed from the constructor are empty
		// and hit nothing until onSizeChanged places them again.
		return getWidth() / 7;
	}

	private int headerHeight() {
		return cellSize() * 2 / 3;
	}

	private void placeCells() {
		int size = cellSize();
		int first = firstColumn();
		for (int i = 0; i < cells.size(); i++) {
			// Slot index is the column of the 1st plus the day offset: with the 1st in column 3,
			// the 5th is slot 7, which is row 1, column 0.
			int column = (first + i) % 7;
			int row = (first + i) / 7;
			int left = column * size;
			int top = headerHeight() + row * size;
			cells.get(i).bound.set(left, top, left + size, top + size);
		}
	}

	private CalendarCell cellAt(float x, float y) {
		for (CalendarCell cell : cells) {
			if (cell.bound.contains((int) x, (int) y)) {
				return cell;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// With no width limit, 44 dp per column is used. The height repeats the headerHeight
			// and cellSize formulas from the measured width, because getWidth is not yet set.
			width = (int) (7 * 44 * getResources().getDisplayMetrics().density);
		}
		int size = width / 7;
		setMeasuredDimension(width, size * 2 / 3 + rows() * size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeCells();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = cellSize();
		paint.setTextSize(size / 3f);
		paint.setColor(darkBlue);
		// This baseline shift centres glyphs vertically on a point. Header and day numbers share
		// one text size, so one offset serves both.
		float textOffset = -(paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK.substring(i, i + 1), i * size + size / 2f,
					headerHeight() / 2f + textOffset, paint);
		}
		for (CalendarCell cell : cells) {
			if (cell == mTouchedCell) {
				paint.setColor(darkBlue);
				canvas.drawRect(cell.bound, paint);
				paint.setColor(white);
			} else {
				paint.setColor(cell.enabled ? darkBlue : lightBlue);
			}
			canvas.drawText(String.valueOf(cell.getDayOfMonth()),
					cell.bound.exactCenterX(), cell.bound.exactCenterY() + textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downCell = cellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			CalendarCell cell = cellAt(event.getX(), event.getY());
			// Requiring the same cell on down and up ignores drags from one day to another. Days
			// that cannot be picked never become selected and never notify.
			if (cell != null && cell == downCell && cell.enabled) {
				mTouchedCell = cell;
				invalidate();
				if (dayClickListener != null) {
					dayClickListener.onDayClick();
				}
			}
			downCell = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			downCell = null;
			break;
		default:
			break;
		}
		// Returning true for every event, ACTION_DOWN included, is what keeps the later MOVE and
		// UP events coming to this view.
		return true;
	}

}
