/*
 * Robolectric tests of the place detail screen and the screens it opens, run against StubServer
 * with Tokyo set as the city before each test. Each test builds DetailsActivity with Places
 * helpers from an Intent that carries an "id" extra and a flags value. It then clicks views and
 * checks either the Intent the screen records or the next activity built from it. In the
 * login-dependent tests the user signs up or logs in while the detail is stopped, and the detail
 * is then restarted so it reads the new login state. Text checks use Screens.texts on the root
 * view; rendered screens are saved with Screens.screenshot.
 */
package com.telvavio.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.CommentActivity;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.DetailsImgActivity;
import com.telvavio.travel.HotelActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MapWebActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.TelvaVioWebActivity;
import com.telvavio.travel.UserCommentActivity;
import com.telvavio.travel.actives.ActiveListActivity;
import com.telvavio.travel.actives.LaunchActivesActivity;
import com.telvavio.util.MethodUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceDetailTest {

	@Before
	public void city() {
		StubServer.start();
		Places.city("tokyo");
	}

	/**
	 * The view is clicked and the recorded Intent is taken. The result is null if nothing was
	 * started, "action data" for an Intent without a component (for example a DIAL Intent with its
	 * tel: URI), or otherwise the short class name, which begins with "." when the class is in the
	 * app's package.
	 */
	private static String started(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getData()
				: intent.getComponent().getShortClassName();
	}

	@Test
	public void placeDetail() throws Exception {
		ListActivity list = Places.list("eat").get();
		ListView rows = (ListView) list.findViewById(R.id.list_list);
		// Clicking the first row must open detail id 701 with flags 101.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(101, open.getFlags());
		assertEquals("701", open.getStringExtra("id"));
		DetailsActivity detail = Places.detail(open);
		List<String> texts = Screens.texts(Places.root(detail));
		// Each expected text is also passed as the assertion message, so a failure names the text
		// that is missing.
		for (String shown : new String[] { "筑地寿司大", "寿司", "东京都中央区筑地5-2-1", "编辑推荐", "人均 ¥4000", "在这里发起活动",
				"筑地寿司大是当地很受欢迎的寿司餐厅，地址在东京都中央区筑地5-2-1，建议避开饭点前往。", "查看全部12条评论" })
			assertTrue(shown, texts.contains(shown));
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.details_rat)).getRating(), 0);
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.details_viewpager)).getAdapter().getCount());
		// The details_lin child count must match the two pictures in the pager.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.details_lin)).getChildCount());
		// Only five comment previews are listed, while the "see all" row counts twelve comments.
		assertEquals(5, ((ListView) detail.findViewById(R.id.details_comment_list)).getCount());
		// Place 701 has no booking row.
		assertFalse(detail.findViewById(R.id.rl_orderRestaurant).isShown());
		Screens.screenshot(Places.root(detail), "place_detail");

		assertEquals("android.intent.action.DIAL tel:+81-2-1259-2007", started(detail, R.id.iv_phone));
		detail.findViewById(R.id.iv_flage).performClick();
		Intent activities = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActiveListActivity.class.getName(), activities.getComponent().getClassName());
		assertEquals("701", activities.getStringExtra("poi_id"));
		// With no user logged in, "在这里发起活动" leads to the login screen.
		assertEquals(".LoginNicknameActivity", started(detail, R.id.tv_launchactivity));
		detail.findViewById(R.id.iv_map).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(MapWebActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(102, map.getFlags());
		// The map reads its places from the "list_json" entry, so the detail must store itself
		// there as the first entry before starting the map with flags 102.
		assertEquals("701", new JSONArray(MethodUtil.init(detail).getDataShared("list_json")).getJSONObject(0).getString("id"));
	}

	@Test
	public void detailWithoutPhoneLinkOrBooking() {
		// Flags 103 stand for an opening from the favourites. Place 714 has no phone and no
		// recommendation or booking row, but it still allows activities.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "714").setFlags(103);
		DetailsActivity detail = Places.detail(intent);
		assertEquals("浅草寺", Places.text(detail, R.id.details_title_txt));
		assertFalse(detail.findViewById(R.id.iv_phone).isEnabled());
		assertTrue(detail.findViewById(R.id.iv_flage).isEnabled());
		assertFalse(detail.findViewById(R.id.details_recommend_lin).isShown());
		assertFalse(detail.findViewById(R.id.rl_orderRestaurant).isShown());
		// From the favourites the title names the screen instead of counting favourites.
		assertTrue(detail.findViewById(R.id.details_title_name_txt).isShown());
		assertFalse(detail.findViewById(R.id.details_title_no_collect_img).isShown());
	}

	@Test
	public void favouriteOnTheDetail() throws Exception {
		Places.signUp();
		ActivityController<ListActivity> controller = Places.list("play");
		ListActivity list = controller.get();
		// Row index 2 of the "play" list is Ueno Park, id 716.
		DetailsActivity detail = Places.detail(list, 2);
		assertEquals("上野公园", Places.text(detail, R.id.details_title_txt));
		CheckBox label = (CheckBox) detail.findViewById(R.id.details_label_box);
		assertFalse(label.isChecked());
		label.performClick();
		assertTrue(Screens.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		// The favourite count in the title goes from nothing to "1" after the successful toast.
		assertEquals("1", Places.text(detail, R.id.details_title_collect_mun_txt));
		// Once logged in, launching an activity opens LaunchActivesActivity with the place id and
		// its category, where the logged-out click in placeDetail opened the login screen.
		detail.findViewById(R.id.tv_launchactivity).performClick();
		Intent launch = shadowOf(detail).getNextStartedActivity();
		assertEquals(LaunchActivesActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("716", launch.getStringExtra("poi_id"));
		assertEquals("play", launch.getStringExtra("category"));

		// Back on the list the row shows the favourite too.
		shadowOf(list).receiveResult(new Intent(list, DetailsActivity.class), 0, null);
		ListView rows = (ListView) list.findViewById(R.id.list_list);
		// Idling the main looper lets the rebuilt row views be laid out before row 2 is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) rows.getChildAt(2).findViewById(R.id.list_item_label_box)).isChecked());
		assertTrue(Screens.waitFor(() -> "1".equals(Places.text(list, R.id.list_title_collect_mun_txt))));

		// A second click removes the favourite: the count text is hidden and the empty-favourite
		// image is shown.
		label.performClick();
		assertTrue(Screens.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(detail.findViewById(R.id.details_title_collect_mun_txt).isShown());
		assertTrue(detail.findViewById(R.id.details_title_no_collect_img).isShown());
	}

	@Test
	public void favouriteOnTheDetailAfterLoggingInThere() throws Exception {
		// A user who favourited 702 on an earlier visit and has logged out since.
		String phone = Places.signUp();
		// The server already holds 702 as a favourite of this user, so after logging back in the
		// box must turn checked without being clicked again.
		Places.favourite("702");
		// An empty token and a false login flag make the app treat the user as logged out, while
		// the server keeps the favourite.
		Places.prefs().edit().putString("private_token", "").putBoolean("isUserLogin", false).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "702").setFlags(105);
		ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
		DetailsActivity detail = controller.get();
		// The test waits until details_front_rel is gone before using the screen.
		assertTrue(Screens.waitFor(() -> detail.findViewById(R.id.details_front_rel).getVisibility() == View.GONE));
		CheckBox label = (CheckBox) detail.findViewById(R.id.details_label_box);
		label.performClick();
		// When logged out, the click does not check the box and starts the login screen instead.
		assertFalse(label.isChecked());
		Intent login = shadowOf(detail).getNextStartedActivity();
		assertEquals(LoginNicknameActivity.class.getName(), login.getComponent().getClassName());

		// The detail is stopped before the login and restarted afterwards, so it goes through the
		// restart path, as it would on returning from the login screen.
		controller.pause().stop();
		Places.login(phone, "abc123");
		// The login screen's result is RESULT_CANCELED, so the box must become checked through the
		// restart path rather than through the result.
		shadowOf(detail).receiveResult(login, Activity.RESULT_CANCELED, null);
		controller.restart().start().resume();
		assertTrue(Screens.waitFor(() -> label.isChecked()));
		assertEquals("1", Places.text(detail, R.id.details_title_collect_mun_txt));
	}

	@Test
	public void imagesFullScreen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "701").setFlags(105);
		DetailsActivity detail = Places.detail(intent);
		// A swipe to the left across the picture, as the scroll view around it passes it on.
		ViewPager pictures = (ViewPager) detail.findViewById(R.id.details_viewpager);
		// The vertical midpoint of the picture pager is computed in window coordinates, because
		// the events are sent to the root view.
		int[] at = new int[2];
		pictures.getLocationInWindow(at);
		int y = at[1] + pictures.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		int[] xs = { 300, 280, 200, 120, 60 };
		// Five events 20 ms apart move the finger from x 300 to x 60, a 240 px leftward swipe.
		// They are sent through the root, so the scroll view around the pager has to pass the
		// gesture on.
		for (int i = 0; i < xs.length; i++)
			Places.root(detail).dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], y, 0));
		assertEquals(1, pictures.getCurrentItem());
		// Robolectric draws no frames by itself: a drawing after the animation's time ends the scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.screenshot(Places.root(detail), "place_detail_second_picture");
		for (int i = 0; i < pictures.getChildCount(); i++)
			if (pictures.getChildAt(i).getLeft() == pictures.getScrollX())
				pictures.getChildAt(i).performClick();
		DetailsImgActivity full = Places.next(detail, DetailsImgActivity.class);
		ViewPager fullPager = (ViewPager) full.findViewById(R.id.details_img_pager);
		assertEquals(2, fullPager.getAdapter().getCount());
		// The full-screen pager opens on the same picture the detail showed, index 1 of 2.
		assertEquals(1, fullPager.getCurrentItem());
		assertEquals(2, ((LinearLayout) full.findViewById(R.id.details_img_lin)).getChildCount());
		Screens.screenshot(Places.root(full), "place_images");
		for (int i = 0; i < fullPager.getChildCount(); i++)
			if (fullPager.getChildAt(i).getLeft() == fullPager.getScrollX())
				fullPager.getChildAt(i).performClick();
		// Clicking the full-screen picture closes that screen.
		assertTrue(full.isFinishing());
	}

	@Test
	public void writeComment() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "711").setFlags(103);
		ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
		DetailsActivity detail = controller.get();
		assertTrue(Screens.waitFor(() -> detail.findViewById(R.id.details_front_rel).getVisibility() == View.GONE));
		// Writing a comment while logged out leads to the login screen.
		assertEquals(".LoginNicknameActivity", started(detail, R.id.iv_comment));
		controller.pause().stop();
		Places.login("13800138000", "abc123");
		controller.restart().start().resume();
		// The preview count is read after the restart, so the expected count after publishing is
		// exactly one more.
		int before = ((ListView) detail.findViewById(R.id.details_comment_list)).getCount();

		detail.findViewById(R.id.iv_comment).performClick();
		Intent write = shadowOf(detail).getNextStartedActivity();
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, write).setup().get();
		assertEquals("东京帝国酒店", Places.text(comment, R.id.comment_title_txt));
		// Publishing with no rating only shows a hint dialog; the rating is then set to 3.5, which
		// the label shows as "3.5星".
		assertEquals("请选择您的星级评价", publish(comment));
		((RatingBar) comment.findViewById(R.id.rb_recommend)).setRating(3.5f);
		assertEquals("3.5星", Places.text(comment, R.id.tv_star_level));
		// With a rating but no text, publishing stops at the empty-comment hint.
		assertEquals("评论内容不能为空", publish(comment));
		((EditText) comment.findViewById(R.id.et_writeComment)).setText("早餐很丰盛，离车站近。");
		comment.findViewById(R.id.btn_publish).performClick();
		assertTrue(Screens.waitFor(() -> "评价成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The positive button of the success dialog finishes CommentActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(comment.isFinishing());

		// CommentActivity's result code and data are passed back to the detail, as the framework
		// would do on return.
		shadowOf(detail).receiveResult(write, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		ListView previews = (ListView) detail.findViewById(R.id.details_comment_list);
		assertEquals(before + 1, previews.getCount());
		View first = previews.getAdapter().getView(0, null, previews);
		// The new comment is the first preview, its last text is the comment body, and the preview
		// also shows the text "小旅".
		assertEquals("早餐很丰盛，离车站近。", Screens.texts(first).get(Screens.texts(first).size() - 1));
		assertTrue(Screens.texts(first).contains("小旅"));
		// Seen again when the place is opened later.
		DetailsActivity later = Places.detail(intent);
		assertTrue(Screens.texts(Places.root(later)).contains("早餐很丰盛，离车站近。"));
	}

	private static String publish(CommentActivity comment) {
		// A click that fails validation must show an AlertDialog and leave the screen open; the
		// dialog's message is returned after the hint has been dismissed.
		comment.findViewById(R.id.btn_publish).performClick();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(hint).getMessage().toString();
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(comment.isFinishing());
		return message;
	}

	@Test
	public void allComments() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "701").setFlags(105);
		DetailsActivity detail = Places.detail(intent);
		detail.findViewById(R.id.details_more_comment_rel).performClick();
		UserCommentActivity all = Places.next(detail, UserCommentActivity.class);
		final ListView rows = (ListView) all.findViewById(R.id.comment_list);
		// The first page gives nine list rows.
		assertTrue(Screens.waitFor(() -> rows.getCount() == 9));
		// Selecting the last row brings the "努力加载中..." footer text into view.
		rows.setSelection(8);
		Screens.waitFor(() -> rows.getLastVisiblePosition() == 8);
		assertTrue(Screens.texts(Places.root(all)).contains("努力加载中..."));
		// The listener is called directly with the idle state, as at the end of a scroll, so that
		// the next page is requested; the list then grows to thirteen rows.
		all.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(Screens.waitFor(() -> rows.getCount() == 13));
		rows.setSelection(12);
		Screens.waitFor(() -> rows.getLastVisiblePosition() == 12);
		// After the last page the footer text changes to "已显示全部内容".
		assertTrue(Screens.texts(Places.root(all)).contains("已显示全部内容"));
		Screens.screenshot(Places.root(all), "place_comments");
	}

	@Test
	public void recommendationLink() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "701").setFlags(105);
		DetailsActivity detail = Places.detail(intent);
		// The recommendation row opens the in-app web screen with the title "编辑推荐" and the place's
		// page for id 701.
		detail.findViewById(R.id.details_look_rel).performClick();
		TelvaVioWebActivity web = Places.next(detail, TelvaVioWebActivity.class);
		assertEquals("编辑推荐", Places.text(web, R.id.telvavio_web_title_name_txt));
		assertEquals("http://www.travel.example/pages/poi/701.html",
				shadowOf((WebView) web.findViewById(R.id.telvavio_web)).getLastLoadedUrl());
	}

	@Test
	public void orderThroughPartnerChannel() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", "711").setFlags(105);
		DetailsActivity detail = Places.detail(intent);
		// Place 711 shows the booking row, which opens HotelActivity on the place's page with the
		// book=1 query.
		assertTrue(detail.findViewById(R.id.rl_orderRestaurant).isShown());
		detail.findViewById(R.id.rl_orderRestaurant).performClick();
		HotelActivity order = Places.next(detail, HotelActivity.class);
		assertEquals("http://www.travel.example/pages/poi/711.html?book=1",
				shadowOf((WebView) order.findViewById(R.id.webview)).getLastLoadedUrl());
		// The hotel screen's black_bg view is not shown once the page has been loaded.
		assertFalse(order.findViewById(R.id.black_bg).isShown());
	}
}
