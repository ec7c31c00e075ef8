/*
 * Robolectric tests of the city activity list screen against the stub server. The list is reached
 * from home for a city and from a place's details page, and it is also opened directly for a city
 * with no activities and with no network. Each test builds the screen the previous one started
 * through Steps and waits for rows with Steps.rows. It then compares the visible texts from
 * Screens.texts. Paging is driven by selecting the footer row and idling the main looper, after
 * which the test calls onScrollStateChanged with SCROLL_STATE_IDLE itself to stand in for the end
 * of a fling.
 */
package com.telvavio.actives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveListActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActiveListTest {
	@Test
	public void cityActivities() throws Exception {
		// Steps.home starts the stub server, marks the guide as seen and stores tokyo as the
		// chosen city before it builds MainActivity.
		MainActivity home = Steps.home("tokyo");
		home.findViewById(R.id.rl_locationactivity).performClick();
		// The click only records the intent. Steps.next checks its target class and builds the
		// list screen from it.
		ActiveListActivity list = Steps.next(home, ActiveListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.lv_activelist);
		// Four rows is the first page. Steps.rows leaves the footer view out of the count.
		Steps.rows(rows, 4);
		// The texts come in view-tree order: the title bar, then the four rows, then the footer's
		// loading text, which stays until the next page arrives.
		assertEquals(Arrays.asList("返回", "本地活动", "发起活动", "东京塔夜景拍摄", "东京沙发客交流", "上野公园赏樱野餐", "银座购物一日游",
				"努力加载中..."), Screens.texts(list.getWindow().getDecorView()));
		Screens.screenshot(list.getWindow().getDecorView(), "active_list");

		// the user flings to the footer row: the next four are asked for, and the last page ends the list
		rows.setSelection(4);
		// Idling lays out the new selection before the scroll callback reads the visible position.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Six rows is the four of the first page plus two more (4 + 2 = 6). After that the footer
		// reads the end-of-list text checked below.
		Steps.rows(rows, 6);
		rows.setSelection(6);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(Screens.texts(rows).containsAll(Arrays.asList("浅草寺和服体验", "已显示全部内容")));

		// logged out, 发起活动 asks for a login first
		list.findViewById(R.id.tv_startActivity).performClick();
		// Robolectric records the started activity instead of launching it, so only the class it
		// names is checked.
		assertEquals(LoginNicknameActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void placeActivities() {
		// The stub server is started here directly because this test does not go through
		// Steps.home.
		StubServer.start();
		// The "id" extra 714 selects the place on the stub server. The page is ready once the
		// place's name appears among its texts.
		final DetailsActivity place = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("id", "714"))
				.setup().get();
		Screens.waitFor(() -> Screens.texts(place.getWindow().getDecorView()).contains("浅草寺"));
		place.findViewById(R.id.iv_flage).performClick();
		ActiveListActivity list = Steps.next(place, ActiveListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.lv_activelist);
		// This list has one row, so the next checks run on a single-item list.
		Steps.rows(rows, 1);
		// one activity: the end-of-list footer is taken away
		assertEquals(0, rows.getFooterViewsCount());
		assertEquals(Arrays.asList("浅草寺和服体验"), Screens.texts(rows));
	}

	@Test
	public void emptyAndOffline() {
		StubServer.start();
		final ActiveListActivity empty = Robolectric.buildActivity(ActiveListActivity.class,
				new Intent().putExtra("location_key", "sydney")).setup().get();
		// waitFor polls until the no-data layout is visible. Its result is asserted so that a
		// timeout fails the test.
		assertTrue(Screens.waitFor(() -> empty.findViewById(R.id.list_no_data_lin).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, empty.findViewById(R.id.lv_activelist).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) empty.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen see no connection. Only screens built after this
		// line are affected, so a new list screen is built for the offline case.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActiveListActivity offline = Robolectric.buildActivity(ActiveListActivity.class,
				new Intent().putExtra("location_key", "tokyo")).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.list_net_lin).getVisibility());
		// The no-network message also shows as a dialog, and Steps.hint reads that dialog's
		// message.
		assertEquals(offline.getString(R.string.no_net), Steps.hint());
	}
}
