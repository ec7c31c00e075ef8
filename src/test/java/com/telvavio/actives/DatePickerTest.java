/*
 * Tests the month-list date picker used for a new activity's start and end dates. picker builds
 * DateActivity from the intent the launch screen recorded and scrolls one month to the top. tap
 * turns a day number into a touch point in that month's grid. day formats the "time" extra the
 * picker is expected to return. The test picks a start in the next month, feeds it back and checks
 * both date labels. It then picks an end and checks that days before the start are refused.
 */
package com.telvavio.actives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.DateActivity;
import com.telvavio.travel.actives.LaunchActivesActivity;
import com.telvavio.view.CalendarLayout;
import com.telvavio.view.CalendarView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatePickerTest {
	/** Opens the picker the view starts and shows the given month row (0 = this month) at the top. */
	static ActivityController<DateActivity> picker(LaunchActivesActivity launch, int view, int row) {
		launch.findViewById(view).performClick();
		Intent intent = shadowOf(launch).getNextStartedActivity();
		// setup runs create, start and resume, so the month list exists before setSelection.
		ActivityController<DateActivity> picker = Robolectric.buildActivity(DateActivity.class, intent).setup();
		((ListView) picker.get().findViewById(R.id.listview)).setSelection(row);
		// Idling lays out the selected row, so getChildAt(0) in tap is that month.
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	/** Taps the day in the month shown at the top of the picker. */
	static void tap(DateActivity picker, int day) {
		View row = ((ListView) picker.findViewById(R.id.listview)).getChildAt(0);
		CalendarView month = ((CalendarLayout) row.findViewById(R.id.calendarlayout)).getMainView();
		Calendar first = Calendar.getInstance();
		// The code treats getMonth as 1-based and subtracts 1 for Calendar's 0-based month.
		first.set(month.getYear(), month.getMonth() - 1, 1);
		// cell is the day's 0-based index in the grid, whose first column is Sunday. For a month
		// that starts on a Wednesday (DAY_OF_WEEK 4), day 15 gives 4 - 1 + 15 - 1 = 17, which is
		// row 2, column 3.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		int size = month.getWidth() / 7;
		// Cells are taken as squares of width/7. The y value skips a header of two thirds of a
		// cell and then aims at the cell's centre. With size 100 and cell 17: x = 3*100 + 50 =
		// 350, and y = 66 + 200 + 50 = 316 (100*2/3 is integer division, giving 66).
		float x = cell % 7 * size + size / 2f, y = size * 2 / 3 + cell / 7 * size + size / 2f;
		// A down event and an up event at the same point make one tap.
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String day(Calendar month, int day) {
		// This changes the Calendar passed in, so later uses of it see the new day. pickDates
		// relies on this when it formats next for the shown label.
		month.set(Calendar.DAY_OF_MONTH, day);
		return new SimpleDateFormat("yyyy-MM-dd").format(month.getTime());
	}

	@Test
	public void pickDates() throws Exception {
		StubServer.start();
		LaunchActivesActivity launch = Robolectric.buildActivity(LaunchActivesActivity.class,
				new Intent().putExtra("location_key", "pattaya")).setup().get();
		Calendar today = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		// Setting the day to 1 before adding a month keeps next inside the following month. day()
		// later sets the wanted day.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);

		// twelve months from this one; days before today cannot be picked
		ActivityController<DateActivity> start = picker(launch, R.id.rl_start_time, 0);
		ListView months = (ListView) start.get().findViewById(R.id.listview);
		// Twelve rows: this month and the eleven after it.
		assertEquals(12, months.getAdapter().getCount());
		Screens.screenshot(start.get().getWindow().getDecorView(), "date_picker");
		Calendar last = (Calendar) next.clone();
		// next plus 10 months is this month plus 11, the twelfth row, at index 11.
		last.add(Calendar.MONTH, 10);
		// getView builds that row directly, since it may be off screen.
		View lastRow = months.getAdapter().getView(11, null, months);
		assertEquals((last.get(Calendar.MONTH) + 1) + "月", ((TextView) lastRow.findViewById(R.id.month)).getText());
		assertEquals(last.get(Calendar.YEAR) + "年", ((TextView) lastRow.findViewById(R.id.year)).getText());
		// Only when today is not the 1st is there an earlier day in this month to tap. A refused
		// day leaves the picker open.
		if (today.get(Calendar.DAY_OF_MONTH) > 1) {
			tap(start.get(), today.get(Calendar.DAY_OF_MONTH) - 1);
			assertFalse(start.get().isFinishing());
		}
		months.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		tap(start.get(), 15);
		assertTrue(start.get().isFinishing());
		// The picked date comes back as yyyy-MM-dd. day(next, 15) also moves next to the 15th.
		assertEquals(day(next, 15), shadowOf(start.get()).getResultIntent().getStringExtra("time"));
		// The start picker's result reaches the launch screen with code 100.
		shadowOf(launch).receiveResult(start.get().getIntent(), 100, shadowOf(start.get()).getResultIntent());
		start.destroy();
		// next now holds the 15th because of the day() call above.
		String shown = new SimpleDateFormat("yyyy年MM月dd日").format(next.getTime());
		assertEquals(shown, ((TextView) launch.findViewById(R.id.tv_start)).getText());
		// a start after the end moves the end along
		assertEquals(shown, ((TextView) launch.findViewById(R.id.tv_end)).getText());

		// the end picker gets the start date and refuses the days before it
		ActivityController<DateActivity> end = picker(launch, R.id.rl_end_time, 1);
		// The 14th is one day before the start on the 15th, so it is refused. The 20th is then
		// accepted.
		tap(end.get(), 14);
		assertFalse(end.get().isFinishing());
		tap(end.get(), 20);
		assertTrue(end.get().isFinishing());
		assertEquals(day(next, 20), shadowOf(end.get()).getResultIntent().getStringExtra("time"));
		end.destroy();
	}
}
