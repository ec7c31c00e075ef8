/*
 * Shows a scrolling calendar of twelve months and returns the tapped day as a "yyyy-MM-dd" string
 * with result code 100. An optional "time" extra in the same format sets a start date. Taps on
 * days before it, or on days before today in the current month and year, are ignored. The start
 * date and year are also copied into Const.sd and Const.sy and reset when the screen is destroyed.
 */
package com.telvavio.travel.actives;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.R;
import com.telvavio.util.Const;
import com.telvavio.view.CalendarCell;
import com.telvavio.view.CalendarLayout;
import com.telvavio.view.CalendarView;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @说明：设置活动时间日历显示
 */
public class DateActivity extends Activity {

	private ListView calendarList;

	private RelativeLayout backRel;

	private Date startDate;

	/**
	 * Zero-based month of the current date from Calendar.MONTH, set in onCreate before the list is
	 * built; being static, it is shared with any code that reads it.
	 */
	public static int startMonth;

	/**
	 * Taken from the first four characters of the "time" extra, not from the parsed date, so it is
	 * set even when parsing fails and startDate stays null.
	 */
	private int startYear;

	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date);

		final String startT = getIntent().getStringExtra("time");

		setMonth();

		// A null or empty extra leaves startDate null, which turns off every start-date check in
		// the day click.
		if (startT != null && !"".equals(startT)) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			startYear = Integer.parseInt(startT.substring(0, 4));
			try {
				startDate = format.parse(startT);
				Const.sd = startDate;
				Const.sy = startYear;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		initObject();
		initView();

	}

	private void initObject() {

		adapter = new CalendarListViewAdapter(this, 12);

	}

	private void initView() {

		backRel = (RelativeLayout) findViewById(R.id.date_back_rel);
		calendarList = (ListView) findViewById(R.id.listview);
		calendarList.setAdapter(adapter);
		calendarList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					adapter.areAllItemsEnabled();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					adapter.areAllItemsEnabled();
					break;
				case SCROLL_STATE_IDLE:
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		backRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources().getString(R.string.detail));
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.detail));
		// 友盟统计
		MobclickAgent.onPause(this);
	}

	private void setMonth() {
		Date d = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		startMonth = c.get(Calendar.MONTH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Const.sd = null;
		// The static copies are reset so that a later calendar does not inherit this start date.
		Const.sy = 0;
	}

	public class CalendarListViewAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int monthsCount;

		public CalendarListViewAdapter(Context context, int monthscount) {
			inflater = LayoutInflater.from(context);
			monthsCount = monthscount;
		}

		@Override
		public int getCount() {
			return monthsCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row is inflated on every call instead of reusing convertView, so the stepping
			// below always starts from a fresh CalendarView.
			View view = inflater.inflate(R.layout.item_date, null);
			final CalendarLayout cl = (CalendarLayout) view
					.findViewById(R.id.calendarlayout);

			final CalendarView cv = cl.getMainView();

			int next = position;

			// Row n is reached by n calls to nextMonth: row 0 keeps the view's first month, and
			// row 3 shows the month three steps later.
			while (next != 0) {
				cv.nextMonth();
				next--;
			}

			// 点击日期：早于今天或开始日期的不可选，否则返回所选日期
			cl.setDayClickListener(new CalendarLayout.OnDayClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onDayClick() {
					CalendarCell days = cv.getmTouchedCell();
					// A touched cell is ignored if it falls before today within the current month
					// and year, or before startDate by day in the same month, by month in the same
					// year, or by year. Cell months are compared with zero-based Calendar and Date
					// months plus one, so they are treated as one-based. With no touched cell,
					// only the list is refreshed.
					if (days != null
							&& (days.getDayOfMonth() < Calendar.getInstance()
									.getTime().getDate()
									&& days.getMonth() == Calendar
											.getInstance().get(Calendar.MONTH) + 1 && days
									.getYear() == Calendar.getInstance().get(
									Calendar.YEAR))
							|| (startDate != null
									&& days != null
									&& days.getDayOfMonth() < startDate
											.getDate()
									&& days.getMonth() == startDate.getMonth() + 1 && days
									.getYear() == startYear)
							|| (startDate != null && days != null
									&& days.getMonth() < startDate.getMonth() + 1 && days
										.getYear() == startYear)
							|| (startDate != null && days != null && days
									.getYear() < startYear)) {

					} else {
						adapter.notifyDataSetChanged();
						if (days != null) {
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd");
							try {
								// Parsing and then formatting pads the fields, so a cell with
								// month 3 and day 5 comes back as "-03-05" after the year.
								Date date = format.parse(days.getYear() + "-"
										+ days.getMonth() + "-"
										+ days.getDayOfMonth());
								String time = format.format(date);
								Intent data = new Intent();
								data.putExtra("time", time);
								setResult(100, data);
								finish();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			TextView month = (TextView) view.findViewById(R.id.month);
			TextView year = (TextView) view.findViewById(R.id.year);
			// The headers are read from the stepped view, so each row shows its own month and
			// year.
			year.setText(cv.getYear() + "年");
			month.setText(cv.getMonth() + "月");

			return view;

		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

	}

}
