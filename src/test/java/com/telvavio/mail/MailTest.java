/*
 * Robolectric tests that drive the message screens end to end: each test stores a city and often a
 * token in shared preferences, starts MainActivity or MailListActivity, and polls with
 * Screens.waitFor until the views show what the server holds. Server state is set up by posting
 * JSON straight to the API base URL (publish, removeAll, anonymous, count), so any such step must
 * come before a screen loads, or be followed by a refresh or push. The private helpers are grouped
 * as user gestures (open, drag, pullUp, settle), readers of what the list shows (rows, titles,
 * row) and server calls, and the tests build on them.
 */
package com.telvavio.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.android.control.mailInfo.MailItemDetailActivity;
import com.telvavio.android.control.mailInfo.MailItemDetailWebview;
import com.telvavio.android.control.mailInfo.MailListActivity;
import com.telvavio.android.entity.MailListEntity;
import com.telvavio.android.server.BackService;
import com.telvavio.android.savedatautil.sharedsave.SharedPreferencesUtil;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailTest {

	/**
	 * Application context used for the shared preferences behind the city and the public token.
	 */
	private Context app;

	@Before
	public void setUp() {
		// Runs before every test so that the posts and the screens' requests have a server to
		// reach.
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void anonymousToken() {
		city("tokyo");
		Screens.hostBackService();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The token arrives asynchronously after MainActivity starts, so this polls instead of
		// reading it once.
		assertTrue(Screens.waitFor(() -> SharedPreferencesUtil.getPublicToken(app).startsWith("pub")));
	}

	@Test
	public void unreadBadge() throws Exception {
		// More than 99 unread messages in the city: other users published 100 activities there.
		publish("bali", "巴厘岛冲浪", 100);
		city("bali");
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = badge(main);
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		// A hundred published activities give a count above 99, which the badge shows capped as
		// "99+" rather than the number.
		assertEquals("99+", badge.getText().toString());
		// Open the destination page (it hides the badge) and go back home: the badge comes back.
		main.getActionBar().getCustomView().findViewById(R.id.tv_cityname).performClick();
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.INVISIBLE));
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		assertEquals("99+", badge.getText().toString());

		// Pick a city whose messages this reader has all removed: the badge hides, and stays hidden
		// after another visit to the destination page.
		assertTrue(Screens.waitFor(() -> SharedPreferencesUtil.getPublicToken(app).startsWith("pub")));
		// This uses the reader's own stored token, which is why the token must exist first;
		// afterwards the server holds no seoul messages for this reader.
		removeAll(SharedPreferencesUtil.getPublicToken(app), "seoul");
		main.getActionBar().getCustomView().findViewById(R.id.tv_cityname).performClick();
		// The condition is true at once, so the call is here only to let pending UI work run; its
		// result is ignored.
		Screens.waitFor(() -> true);
		ListView world = (ListView) main.findViewById(R.id.world_list);
		// Taps the third child of the city list, which this test relies on being the city whose
		// messages were just removed.
		world.performItemClick(world.getChildAt(2), 2, 2);
		// home_rel being shown means the destination page has closed and the home screen is back.
		assertTrue(Screens.waitFor(() -> main.findViewById(R.id.home_rel).isShown() && badge.getVisibility() == View.INVISIBLE));
		main.getActionBar().getCustomView().findViewById(R.id.tv_cityname).performClick();
		Screens.waitFor(() -> true);
		shadowOf(main).clickMenuItem(android.R.id.home);
		Screens.waitFor(() -> true);
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void messageList() throws Exception {
		// A reader who has already read one Tokyo message (on the server, with the same token).
		String token = readerInTokyo();
		// Fetching one notification's detail with this token marks it as read on the server, so
		// one Tokyo row starts out read.
		post("notifications/detail.json", new JSONObject().put("private_token", token)
				.put("notification", new JSONObject().put("id", "10")));
		MailListActivity screen = Robolectric.buildActivity(MailListActivity.class).setup().get();
		SwipeMenuListView list = list(screen);
		// The first page holds eight rows.
		assertTrue(Screens.waitFor(() -> rows(list) == 8));
		View row = row(list, "东京帝国酒店");
		// An older message shows its date, unlike a new one, which shows only a time.
		assertEquals("2025-03-19", text(row, R.id.maillistitemtimetextview));
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.maillistitemadaptertitle)).getCurrentTextColor());
		// A read row has a grey title and a hidden image, while an unread row keeps its image
		// visible.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.maillistiteradapterimage).getVisibility());
		assertEquals(View.VISIBLE, row(list, "银座购物").findViewById(R.id.maillistiteradapterimage).getVisibility());

		// Unread only, then all again.
		TextView right = (TextView) screen.findViewById(R.id.tv_right);
		// The right-hand label toggles the unread filter, and its text switches to "查看全部" while
		// the filter is on.
		right.performClick();
		// Still eight rows after filtering, but the read message is gone.
		assertTrue(Screens.waitFor(() -> rows(list) == 8 && !titles(list).contains("东京帝国酒店")));
		assertEquals("查看全部", right.getText().toString());
		right.performClick();
		assertTrue(Screens.waitFor(() -> titles(list).contains("东京帝国酒店")));

		// Pull up pages on to the end; pulling up again shows that all is loaded.
		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.maillist);
		// new_count gives the unread total for the city; for example, if it answers 20, the full
		// list must reach 21 rows.
		int all = count(token, "tokyo") + 1; // the unread ones and the one read
		// At most five pulls, so the test ends even if paging stalls short of the total.
		for (int i = 0; i < 5 && rows(list) < all; i++) {
			pullUp(pull);
			settle();
		}
		assertEquals(all, rows(list));
		assertTrue(titles(list).contains("东京樱花季开始了"));
		pullUp(pull);
		// One more pull past the end shows the "已全部加载" footer text instead of loading.
		assertTrue(Screens.texts(pull).contains("已全部加载"));
		// Pull down refreshes: the first page again.
		settle();
		// The list is scrolled to the top first, because the pull-down refresh is meant to start
		// from the first row.
		list.setSelection(0);
		Screens.waitFor(() -> true);
		drag(pull, 100, 20, 100, 400);
		assertTrue(Screens.waitFor(() -> rows(list) == 8));
		Screens.screenshot(screen.getWindow().getDecorView(), "mail-list");

		// A reader who has deleted every message of the city sees the empty layout; another user
		// publishes there, and pulling down shows the new message in place of it.
		String other = anonymous();
		city("bali");
		removeAll(other, "bali");
		MailListActivity empty = Robolectric.buildActivity(MailListActivity.class).setup().get();
		View none = empty.findViewById(R.id.maillistnodatalayout);
		assertTrue(Screens.waitFor(() -> none.getVisibility() == View.VISIBLE));
		publish("bali", "巴厘岛日出", 1);
		// The drag goes to the parent of the list view on the new screen, downward from y 20 to
		// 400.
		drag((View) empty.findViewById(R.id.maillist).getParent(), 100, 20, 100, 400);
		// The new screen has its own list, so it is fetched again through list(empty).
		assertTrue(Screens.waitFor(() -> rows(list(empty)) == 1));
		assertEquals(View.INVISIBLE, none.getVisibility());
	}

	@Test
	public void readMessage() throws Exception {
		readerInTokyo();
		MailListActivity screen = Robolectric.buildActivity(MailListActivity.class).setup().get();
		SwipeMenuListView list = list(screen);
		assertTrue(Screens.waitFor(() -> rows(list) > 0));
		// Each message opens its page; the page's link opens the screen its type names.
		open(screen, list, "东京帝国酒店", DetailsActivity.class, "711");
		open(screen, list, "银座购物", ActiveDetailsActivity.class, "3");
		// A null id skips the id check; the web page screen takes its address from the
		// "mailitemurl" extra instead.
		Intent web = open(screen, list, "东京紧急电话", MailItemDetailWebview.class, null);
		assertEquals("http://www.travel.example/pages/help/tokyo.html", web.getStringExtra("mailitemurl"));
		// Builds the web page screen from that same intent to check that it really loads the
		// passed URL.
		Activity page = Robolectric.buildActivity(MailItemDetailWebview.class, web).setup().get();
		assertEquals("http://www.travel.example/pages/help/tokyo.html",
				shadowOf((WebView) page.findViewById(R.id.mailitemdetailwebview)).getLastLoadedUrl());
		// The messages read show as read.
		assertEquals(Color.GRAY, ((TextView) row(list, "银座购物").findViewById(R.id.maillistitemadaptertitle)).getCurrentTextColor());
	}

	/** The whole way of a new message: pushed, counted, listed, opened and deleted. */
	@Test
	public void pushedMessageRaisesBadgeOpensAndIsDeleted() throws Exception {
		city("ko_samui");
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = badge(main);
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		// Reads the count before publishing, so the assertion after the push expects exactly one
		// more.
		int before = Integer.parseInt(badge.getText().toString());
		String activity = publish("ko_samui", "苏梅岛潜水", 1);
		assertTrue(Screens.waitFor(() -> badge.getText().toString().equals(String.valueOf(before + 1))));
		Screens.screenshot(main.getWindow().getDecorView(), "mail-badge");

		// The mail icon starts the list screen, which is then built from the intent it started.
		main.getActionBar().getCustomView().findViewById(R.id.mailicon).performClick();
		MailListActivity screen = Robolectric.buildActivity(MailListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		SwipeMenuListView list = list(screen);
		// The pushed message's title is the activity name with the "新活动：" prefix added.
		assertTrue(Screens.waitFor(() -> titles(list).contains("新活动：苏梅岛潜水")));
		View row = row(list, "新活动：苏梅岛潜水");
		// A message from today shows a time of day (HH:MM) rather than a date.
		assertTrue(text(row, R.id.maillistitemtimetextview).matches("\\d\\d:\\d\\d"));
		open(screen, list, "新活动：苏梅岛潜水", ActiveDetailsActivity.class, activity);

		// Swipe the row to the left, tap the delete icon, confirm.
		int rowsBefore = rows(list);
		row = row(list, "新活动：苏梅岛潜水");
		// The swipe runs right to left at the row's vertical middle, in the list's own
		// coordinates, to reveal the swipe menu.
		drag(list, list.getWidth() - 20, row.getTop() + row.getHeight() / 2, 20, row.getTop() + row.getHeight() / 2);
		Screens.waitFor(() -> true);
		Screens.screenshot(screen.getWindow().getDecorView(), "mail-swiped");
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
		Screens.waitFor(() -> true);
		// Deleting asks for confirmation in a dialog, and its delete button completes the removal.
		ShadowDialog.getLatestDialog().findViewById(R.id.tooltipdialogdelbutton).performClick();
		assertTrue(Screens.waitFor(() -> rows(list) == rowsBefore - 1));
		assertFalse(titles(list).contains("新活动：苏梅岛潜水"));
	}

	// ---------------------------------------------------------------- the user's steps

	/** Taps the message, follows the link on its page; returns the intent of the screen it opened. */
	private Intent open(MailListActivity screen, SwipeMenuListView list, String title, Class<?> target, String id)
			throws Exception {
		// position() returns an adapter position that includes header rows, which is what
		// performItemClick expects.
		int position = position(list, title);
		list.performItemClick(null, position, 0);
		// Clicking starts the detail screen asynchronously, so this waits for its intent.
		Intent detail = waitForStarted(screen);
		assertEquals(MailItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(MailItemDetailActivity.class, detail).setup().get();
		WebView web = (WebView) page.findViewById(R.id.mail_detail_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// Downloads the page the detail web view loaded and takes the first href in it.
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(get(url));
		assertTrue(link.find());
		// Calls the page's WebViewClient as a tapped link would, so the app's own code chooses and
		// starts the target screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(target.getName(), next.getComponent().getClassName());
		if (id != null)
			assertEquals(id, next.getStringExtra("id"));
		return next;
	}

	private static Intent waitForStarted(Activity screen) {
		// A one-element array lets the lambda store the intent, because getNextStartedActivity
		// hands each intent out only once.
		Intent[] started = new Intent[1];
		assertTrue(Screens.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null));
		return started[0];
	}

	/** A finger moved from one point to another in ten steps. */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// All events share this down time; the moves are 20 ms apart and the up comes at t+220,
		// after the last move at t+200.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Step i is i tenths of the way along; for example, from x 100 to 20, step 5 is at x 60.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static void pullUp(PullToRefreshListView pull) {
		ListView list = pull.getRefreshableView();
		// Scrolling to the last item puts the list at its end, where an upward drag counts as a
		// pull-up.
		list.setSelection(list.getCount() - 1);
		Screens.waitFor(() -> true);
		drag(pull, 100, pull.getHeight() - 20, 100, 20);
	}

	/** Lets animations and delayed steps run for a second. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of 50 ms virtual time plus 20 ms real sleep, so work posted from other
		// threads also gets delivered.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	// ---------------------------------------------------------------- what the screens show

	private static TextView badge(MainActivity main) {
		return (TextView) main.getActionBar().getCustomView().findViewById(R.id.newmailnum);
	}

	private static SwipeMenuListView list(MailListActivity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.maillist)).getRefreshableView();
	}

	private static int rows(ListView list) {
		// A list without an adapter counts as empty; header views are subtracted so only messages
		// are counted.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static java.util.List<String> titles(ListView list) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		// Skips header positions; every other adapter item is read as a MailInfo to take its
		// title.
		for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount(); p++)
			titles.add(((MailListEntity.MailInfo) list.getAdapter().getItem(p)).title);
		return titles;
	}

	private static int position(ListView list, String title) {
		int position = titles(list).indexOf(title);
		// The message title is the assertion message, so a missing row names itself in the
		// failure.
		assertTrue(title, position >= 0);
		// Adds the header count back to the index among titles, turning it into an adapter
		// position.
		return position + list.getHeaderViewsCount();
	}

	/** The row on screen showing the message (scrolled to it). */
	private static View row(ListView list, String title) {
		int position = position(list, title);
		list.setSelection(position);
		Screens.waitFor(() -> true);
		// Child views exist only for visible rows, so the index is taken relative to the first
		// visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- the replacement server

	/** The city of a returning user, who has seen the first-run guide. */
	private void city(String key) {
		// The city key is stored where the app reads the chosen city, and the first-run guide is
		// marked as seen.
		app.getSharedPreferences("theme_style", Context.MODE_PRIVATE).edit().putString("world_city", key).commit();
		Screens.guideSeen();
	}

	/** A new anonymous token from the server, stored as MainActivity stores it. */
	private String anonymous() throws Exception {
		String token = post("users/anonymous_sign_up.json", new JSONObject().put("anonymous_user", new JSONObject()))
				.getJSONObject("anonymous_user").getString("private_token");
		// Storing the token lets the screens started afterwards act as this same reader.
		SharedPreferencesUtil.setPublicToken(app, token);
		return token;
	}

	private String readerInTokyo() throws Exception {
		city("tokyo");
		return anonymous();
	}

	private static int count(String token, String city) throws Exception {
		// The server answers with the number of unread messages for this token and city.
		return post("notifications/new_count.json", new JSONObject().put("private_token", token).put("location_key", city))
				.getInt("count");
	}

	/** The reader deletes every message of the city. */
	private static void removeAll(String token, String city) throws Exception {
		// One request with limit 1000 is taken as the whole list, and then each listed id is
		// removed in turn.
		JSONObject page = post("notifications/list.json", new JSONObject().put("private_token", token)
				.put("notification", new JSONObject().put("location_key", city).put("limit", "1000")));
		for (int i = 0; i < page.getJSONArray("list").length(); i++)
			post("notifications/remove.json", new JSONObject().put("private_token", token).put("notification",
					new JSONObject().put("id", page.getJSONArray("list").getJSONObject(i).getString("id"))));
	}

	/**
	 * Another user publishes activities in the city; the server sends the city a message about each.
	 * Returns the last one's id.
	 */
	private static String publish(String city, String name, int times) throws Exception {
		// Logs in a separate publisher by nickname so that the messages reach readers as coming
		// from someone else.
		String token = post("users/nickname_login.json", new JSONObject().put("nickname", "发布者"))
				.getJSONObject("user").getString("private_token");
		JSONObject answer = null;
		for (int i = 0; i < times; i++) {
			answer = post("activities.json", new JSONObject().put("private_token", token).put("name", name)
					.put("started_at", "2027-05-01").put("ended_at", "2027-05-02").put("activity_type", "party")
					.put("location_key", city));
			// Each publish must answer error "0"; times must be at least 1, because the id is read
			// from the last answer.
			assertEquals("0", answer.getString("error"));
		}
		return answer.getJSONObject("activity").getString("id");
	}

	private static JSONObject post(String api, JSONObject body) throws Exception {
		// Posts the body as UTF-8 JSON to the API path and parses the reply as JSON.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.travel.example/api/" + api).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		return new JSONObject(read(c.getInputStream()));
	}

	private static String get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static String read(InputStream in) throws Exception {
		try {
			// With the "\\A" delimiter the whole stream is read as one token; an empty stream
			// makes next() throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	@Test
	public void listAnswerWithoutErrorKeyKeepsItsMessages() {
		// An answer without an "error" key still keeps its one listed message.
		assertEquals(1, MailListEntity.toObject("{\"exhausted\":\"1\",\"list\":[{\"id\":\"1\",\"title\":\"东京\"}]}").list.size());
	}

	/** Once the push service has ended, its connection brings nothing more. */
	@Test
	public void endedPushServiceHearsNoMore() throws Exception {
		city("ko_samui");
		BackService service = Screens.hostBackService();
		TextView badge = badge(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		String count = String.valueOf(Integer.parseInt(badge.getText().toString()) + 1);
		publish("ko_samui", "苏梅岛潜水", 1);
		assertTrue(Screens.waitFor(() -> badge.getText().toString().equals(count)));
		// Ends the push service directly; a second publish must then leave the badge unchanged.
		service.onDestroy();
		publish("ko_samui", "苏梅岛潜水", 1);
		// Two settles give about two seconds for any late push to arrive before the final check.
		settle();
		settle();
		assertEquals(count, badge.getText().toString());
	}

	@Test
	public void pullUpAfterTheMessagesWereRemovedElsewhereEndsTheLoading() throws Exception {
		String token = readerInTokyo();
		MailListActivity screen = Robolectric.buildActivity(MailListActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> rows(list(screen)) == 8));
		// The same reader removes every message on another device: the next page answers "none".
		removeAll(token, "tokyo");
		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.maillist);
		pullUp(pull);
		// The pull-up must have started loading, and after the empty answer the loading has to
		// end.
		assertTrue(pull.isRefreshing());
		settle();
		assertTrue(Screens.waitFor(() -> !pull.isRefreshing()));
	}
}
