/*
 * End-to-end test of publishing an activity for pattaya. Starting from the city's empty list, the
 * user logs in, opens the publish screen and meets each validation hint in turn before a valid
 * publish succeeds. Result code 301 sent back to the list makes it reload and set
 * Const.isRefreshHome. The new activity then shows in its detail page and first in my activities.
 * publish taps publish, reads the dialog message and dismisses it. date formats today plus n days
 * in the picker's "time" format.
 */
package com.telvavio.actives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;
import com.telvavio.travel.actives.ActiveListActivity;
import com.telvavio.travel.actives.ActivesImageActivity;
import com.telvavio.travel.actives.LaunchActivesActivity;
import com.telvavio.travel.personal.MyActivityActivity;
import com.telvavio.util.Const;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest {
	/** Taps publish and then OK on the hint it shows; returns the hint. */
	static String publish(LaunchActivesActivity launch) {
		// Each refusal shows a dialog. OK is tapped so the next call reads a fresh dialog rather
		// than this one.
		launch.findViewById(R.id.rl_launchActivity).performClick();
		String hint = Steps.hint();
		Steps.ok();
		return hint;
	}

	static String date(int days) {
		Calendar c = Calendar.getInstance();
		// A negative count goes back in time, so date(-1) is yesterday.
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	@Test
	public void publishActivity() throws Exception {
		final String name = "芭堤雅海滩排球";
		MainActivity home = Steps.home("pattaya");
		home.findViewById(R.id.rl_locationactivity).performClick();
		// follow returns the controller so the list can be paused and resumed around the login
		// screen.
		ActivityController<ActiveListActivity> listScreen = Steps.follow(home, ActiveListActivity.class);
		final ActiveListActivity list = listScreen.get();
		assertTrue(Screens.waitFor(() -> list.findViewById(R.id.list_no_data_lin).getVisibility() == View.VISIBLE));

		// logged out: log in first, then 发起活动 opens the publish screen for the city
		list.findViewById(R.id.tv_startActivity).performClick();
		// Pausing and resuming the list makes it get onResume after login, as it would when the
		// user returns.
		listScreen.pause();
		Steps.logIn(list, "13900139000", "qwe789");
		listScreen.resume();
		list.findViewById(R.id.tv_startActivity).performClick();
		Intent launchIntent = shadowOf(list).getNextStartedActivity();
		// The publish screen gets the list's city key.
		assertEquals("pattaya", launchIntent.getStringExtra("location_key"));
		LaunchActivesActivity launch = org.robolectric.Robolectric.buildActivity(LaunchActivesActivity.class, launchIntent)
				.setup().get();

		// the hints, in the code's order
		assertEquals("请根据您的活动类型选择首图", publish(launch));
		launch.findViewById(R.id.details_iv).performClick();
		ActivesImageActivity covers = Steps.next(launch, ActivesImageActivity.class);
		((ListView) covers.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.iv_imge).performClick();
		// The picker's own result code and intent are passed on unchanged.
		shadowOf(launch).receiveResult(covers.getIntent(), shadowOf(covers).getResultCode(), shadowOf(covers).getResultIntent());
		assertEquals("活动名称不能为空", publish(launch));
		// 256 characters is one more than the 255 in the hint.
		char[] longName = new char[256];
		Arrays.fill(longName, '长');
		((EditText) launch.findViewById(R.id.et_activeName)).setText(new String(longName));
		assertEquals("活动名称不能超过255个字符", publish(launch));
		((EditText) launch.findViewById(R.id.et_activeName)).setText(name);
		assertEquals("活动详情不能为空", publish(launch));
		((EditText) launch.findViewById(R.id.et_activeDesc)).setText("周六下午在海滩打排球，欢迎加入。");
		((EditText) launch.findViewById(R.id.et_activeCon)).setText("微信 bbk2027");
		// an end before the start is refused when it comes back and again on publishing
		launch.findViewById(R.id.rl_end_time).performClick();
		// The end picker's intent is only read, never built into a screen. Results are handed back
		// on it directly.
		Intent endPicker = shadowOf(launch).getNextStartedActivity();
		// Yesterday falls before the start, which is today (the detail page later shows date(0) as
		// the start).
		shadowOf(launch).receiveResult(endPicker, 100, new Intent().putExtra("time", date(-1)));
		assertEquals("请选择正确的活动时间", Steps.hint());
		Steps.ok();
		// The refused end is kept, so publishing repeats the same hint.
		assertEquals("请选择正确的活动时间", publish(launch));
		// An end two days ahead is accepted without a dialog.
		shadowOf(launch).receiveResult(endPicker, 100, new Intent().putExtra("time", date(2)));

		launch.findViewById(R.id.rl_launchActivity).performClick();
		// Success shows only after the server answers, hence the wait.
		assertTrue(Screens.waitFor(() -> "您的活动已成功发布".equals(Steps.hint())));
		Screens.screenshot(launch.getWindow().getDecorView(), "publish");
		Steps.ok();
		assertTrue(launch.isFinishing());
		assertEquals(301, shadowOf(launch).getResultCode());

		// the city's list refreshes and shows it
		Const.isRefreshHome = false;
		// The list reloads on the result code alone, with no data intent.
		shadowOf(list).receiveResult(launchIntent, 301, null);
		ListView rows = (ListView) list.findViewById(R.id.lv_activelist);
		Steps.rows(rows, 1);
		assertEquals(Arrays.asList(name), Screens.texts(rows));
		assertTrue(Const.isRefreshHome);

		// its detail
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ActiveDetailsActivity details = Steps.next(list, ActiveDetailsActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(details.getWindow().getDecorView()).contains(name)));
		// Turns yyyy-MM-dd into the detail page's 年月日 form and keeps the zero padding.
		String start = date(0).replaceFirst("(\\d+)-(\\d+)-(\\d+)", "$1年$2月$3日");
		String end = date(2).replaceFirst("(\\d+)-(\\d+)-(\\d+)", "$1年$2月$3日");
		assertTrue(Screens.texts(details.getWindow().getDecorView()).containsAll(Arrays.asList("背包客",
				"周六下午在海滩打排球，欢迎加入。", start, end, "微信 bbk2027")));

		// and my activities, newest first
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		// The drawer opens my activities directly, since the user logged in above.
		MyActivityActivity mine = Steps.next(home, MyActivityActivity.class);
		ListView myRows = (ListView) mine.findViewById(R.id.lv_activelist);
		Steps.rows(myRows, 4);
		// The newest activity comes first, so the one just published heads the list.
		assertEquals(name, Screens.texts(myRows).get(0));
		// with the one published, this user has five: the fifth comes on the next page
		myRows.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		mine.onScrollStateChanged(myRows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Steps.rows(myRows, 5);
		myRows.setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.texts(myRows).contains("已显示全部内容"));
	}
}
