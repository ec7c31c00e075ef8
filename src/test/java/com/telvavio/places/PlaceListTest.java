/*
 * Robolectric tests that drive the place list screen against the stub server. Each test builds
 * real activities, waits through Screens.waitFor for the server's answers to reach the views, and
 * then checks rows, counters, toasts, dialogs and the intents the screen starts. Login state, the
 * chosen city and the category all live in the shared preferences that Places writes, so a test
 * sets them before building the activity that reads them. Taps that open another screen are
 * followed by Places.next or getNextStartedActivity, which take the recorded intents in the order
 * they were started.
 */
package com.telvavio.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.CollectionActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.MapWebActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Const;

/**
 * Native graphics mode makes Robolectric draw views for real, which the screenshots and the
 * drawable sizes checked below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceListTest {

	/**
	 * Runs before every test, so each one starts with the stub server up and tokyo stored as the
	 * chosen city before any activity is built.
	 */
	@Before
	public void city() {
		StubServer.start();
		Places.city("tokyo");
	}

	@Test
	public void listPlacesFromTheEatTile() throws Exception {
		// A freshly registered phone has no favourites, so after the two added next the title
		// counter must read exactly 2.
		Places.signUp();
		Places.favourite("702", "711");
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_eatfood).performClick();
		// Robolectric only records the intent the tile starts; Places.next builds the list
		// activity from it.
		ListActivity list = Places.next(main, ListActivity.class);
		final ListView rows = (ListView) list.findViewById(R.id.list_list);
		// Ten rows are the nine places of the first page plus the loading footer whose text is
		// read further down.
		assertTrue(Screens.waitFor(() -> rows.getCount() == 10));
		assertEquals("2", Places.text(list, R.id.list_title_collect_mun_txt));
		assertEquals("想去哪里吃？", Places.text(list, R.id.list_search_hint_txt));
		// Child 1 is the second row on screen; the list has not scrolled yet, so it is also
		// position 1.
		final View row = rows.getChildAt(1);
		assertEquals("一兰拉面 涩谷店", ((TextView) row.findViewById(R.id.list_item_title_txt)).getText().toString());
		assertEquals("拉面", ((TextView) row.findViewById(R.id.list_item_cuisine_txt)).getText().toString());
		assertEquals(4.0f, ((RatingBar) row.findViewById(R.id.list_item_rat)).getRating(), 0);
		assertEquals("2", ((TextView) row.findViewById(R.id.tv_comment_count)).getText().toString());
		// Only 702 and 711 are favourites, so a ticked box means this row is one of them.
		assertTrue(((CheckBox) row.findViewById(R.id.list_item_label_box)).isChecked());
		// The category picture shows until the place's own (square) picture has come.
		final ImageView picture = (ImageView) row.findViewById(R.id.list_item_img);
		// The stub server draws every image as a 64 by 64 square, so equal intrinsic sides show
		// that the downloaded picture has replaced the first one.
		assertTrue(Screens.waitFor(() -> picture.getDrawable().getIntrinsicWidth() == picture.getDrawable().getIntrinsicHeight()));

		// A swipe down hides the search bar, a swipe up brings it back.
		View searchBar = list.findViewById(R.id.list_search_rel);
		// Down, up, then down again: checking only after the third swipe proves the bar hides once
		// more after having been brought back.
		swipe(rows, 100, 300);
		swipe(rows, 300, 100);
		swipe(rows, 100, 300);
		assertEquals(View.GONE, searchBar.getVisibility());
		swipe(rows, 300, 100);
		assertEquals(View.VISIBLE, searchBar.getVisibility());

		// Nine places a page; the tenth comes when the list rests at its end.
		rows.setSelection(9);
		// Position 9 is the footer; once it is the last visible row it shows the loading text
		// checked next.
		Screens.waitFor(() -> rows.getLastVisiblePosition() == 9);
		assertEquals("努力加载中...", ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.txt)).getText().toString());
		// Robolectric produces no fling, so the test calls the scroll listener itself with
		// SCROLL_STATE_IDLE, the state that asks for the next page.
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Eleven rows are ten places and the footer; position 10, scrolled to next, is the footer
		// with its end-of-list text.
		assertTrue(Screens.waitFor(() -> rows.getCount() == 11));
		rows.setSelection(10);
		Screens.waitFor(() -> rows.getLastVisiblePosition() == 10);
		assertTrue(Screens.texts(Places.root(list)).contains("池袋鳗鱼屋"));
		assertTrue(Screens.texts(Places.root(list)).contains("已显示全部内容"));
		Screens.screenshot(Places.root(list), "place_list");

		list.findViewById(R.id.lin_map_img).performClick();
		// The map intent carries flag value 101, and Const.list, a static list, is left with ten
		// entries, the number of places the two pages loaded.
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(MapWebActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(101, map.getFlags());
		assertEquals(10, Const.list.size());
	}

	/**
	 * Sends only ACTION_DOWN at fromY and ACTION_UP at toY, 50 ms apart and at x = 100, with no
	 * ACTION_MOVE between, so the direction must be judged from those two points; fromY 100 to toY
	 * 300 moves the finger down.
	 */
	private static void swipe(View view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void favouriteFromTheList() throws Exception {
		// No sign-up here, so the list opens logged out, in the play category.
		ActivityController<ListActivity> controller = Places.list("play");
		ListActivity list = controller.get();
		ListView rows = (ListView) list.findViewById(R.id.list_list);
		// Logged out: the label only leads to the login screen.
		assertFalse(rows.getChildAt(0).findViewById(R.id.list_item_label_box).isEnabled());
		// The box is disabled, so the tap goes to the icon beside it, which starts the login
		// screen.
		rows.getChildAt(0).findViewById(R.id.list_item_label_iv).performClick();
		Intent login = shadowOf(list).getNextStartedActivity();
		assertEquals(LoginNicknameActivity.class.getName(), login.getComponent().getClassName());

		// The login happens while the list is stopped. The result comes back as code 0, which is
		// Activity.RESULT_CANCELED, with no data, so the box can only become enabled from the
		// token Places.signUp stored in the preferences.
		controller.pause().stop();
		Places.signUp();
		shadowOf(list).receiveResult(login, 0, null);
		controller.restart().start().resume();
		assertTrue(Screens.waitFor(() -> rows.getChildAt(0).findViewById(R.id.list_item_label_box).isEnabled()));
		CheckBox label = (CheckBox) rows.getChildAt(0).findViewById(R.id.list_item_label_box);
		assertFalse(label.isChecked());
		assertEquals(View.VISIBLE, list.findViewById(R.id.list_title_name_txt).getVisibility());

		// The tick sends the add request with the new token, and the counter for this fresh user
		// goes from hidden to 1.
		label.performClick();
		assertTrue(Screens.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", Places.text(list, R.id.list_title_collect_mun_txt));
		// The list activity stays alive while the favourites screen is built, so the same box can
		// be ticked off afterwards.
		list.findViewById(R.id.list_title_collect_img).performClick();
		CollectionActivity favourites = Places.next(list, CollectionActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(Places.root(favourites)).contains("浅草寺")));

		// Taking the only favourite away brings the count to zero; the counter is then hidden
		// rather than showing 0, and the title name stays.
		label.performClick();
		assertTrue(Screens.waitFor(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, list.findViewById(R.id.list_title_collect_mun_txt).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.list_title_name_txt).getVisibility());
	}

	@Test
	public void favouriteAfterSigningInElsewhere() throws Exception {
		String phone = Places.signUp();
		ListActivity list = Places.list("stay").get();
		ListView rows = (ListView) list.findViewById(R.id.list_list);
		// The stub gives the account a new token on every login and drops the old one, so the
		// token stored in the preferences is now refused with error 12.
		Places.loginElsewhere(phone, "abc123");
		rows.getChildAt(0).findViewById(R.id.list_item_label_box).performClick();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog signedOut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前帐号已在其他地方登陆！", shadowOf(signedOut).getMessage().toString());
		signedOut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted to the main looper before the preferences and the
		// started activities are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The defaults are the opposite of what is expected (true, then null), so these assertions
		// pass only if the screen wrote false and an empty token.
		assertFalse(Places.prefs().getBoolean("isUserLogin", true));
		assertEquals("", Places.prefs().getString("private_token", null));
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listPanelsForNoDataAndNoNetwork() {
		// bali replaces the tokyo stored by the @Before step; the list for this city is expected
		// to come back empty.
		Places.city("bali");
		ListActivity empty = Robolectric.buildActivity(ListActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> empty.findViewById(R.id.list_no_data_lin).isShown()));
		assertFalse(empty.findViewById(R.id.list_net_lin).isShown());

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the second list shows the network panel straight after setup,
		// with no waiting, and opens an alert dialog.
		shadowOf(network).setActiveNetworkInfo(null);
		ListActivity offline = Robolectric.buildActivity(ListActivity.class).setup().get();
		assertTrue(offline.findViewById(R.id.list_net_lin).isShown());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void favouriteAnsweredAfterLeavingTheList() throws Exception {
		Places.signUp();
		ActivityController<ListActivity> controller = Places.list("eat");
		ListView rows = (ListView) controller.get().findViewById(R.id.list_list);
		// The tick is sent, and the activity is destroyed before the answer arrives; the toast
		// shows the answer is still handled after the screen has gone.
		rows.getChildAt(0).findViewById(R.id.list_item_label_box).performClick();
		controller.pause().stop().destroy();
		assertTrue(Screens.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
	}
}
