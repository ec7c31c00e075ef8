/*
 * Robolectric tests of place search and of the favourites screen against the stub server. Search
 * results follow the text typed into the box, and favourites are listed, paged, deleted by a swipe
 * and opened. Each test stores tokyo as the city first and reaches the search screen from the eat
 * list, whose started intent Places.next turns into the activity. Favourites come from
 * Places.favourite, which needs the token that Places.signUp stored first.
 */
package com.telvavio.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.CollectionActivity;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.MapWebActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.SearchActivity;
import com.telvavio.util.Const;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchAndFavouritesTest {

	@Before
	public void city() {
		StubServer.start();
		Places.city("tokyo");
	}

	@Test
	public void searchPlacesInTheCity() throws Exception {
		// The eat category set by Places.list also sets the search hint, matching the list's own.
		ListActivity list = Places.list("eat").get();
		list.findViewById(R.id.list_search_rel).performClick();
		SearchActivity search = Places.next(list, SearchActivity.class);
		assertEquals("想去哪里吃？", Places.text(search, R.id.search_hint_txt));
		EditText box = (EditText) search.findViewById(R.id.search_edt);
		final ListView found = (ListView) search.findViewById(R.id.search_list);

		// One character does not search yet.
		box.setText("拉");
		// With one character there is no request: no progress bar shows, and the hint is already
		// gone from the screen.
		assertFalse(search.findViewById(R.id.search_prbar).isShown());
		assertFalse(Screens.texts(Places.root(search)).contains("想去哪里吃？"));
		box.setText("一兰拉面");
		// The stub matches names and addresses that contain the text, case-insensitive, within the
		// city and category, so 一兰拉面 finds one place.
		assertTrue(Screens.waitFor(() -> found.getCount() == 1));
		box.setText("炸鸡排");
		// No match gives error 5 from the stub, shown as the no-data panel over an empty list.
		assertTrue(Screens.waitFor(() -> search.findViewById(R.id.rl_nodata).isShown()));
		assertEquals(0, found.getCount());
		box.setText("寿司");
		// Both counts are needed: the adapter holds two places, and both rows have been laid out,
		// so child 1 exists for the tap below.
		assertTrue(Screens.waitFor(() -> found.getCount() == 2 && found.getChildCount() == 2));
		assertTrue(Screens.texts(found).contains("新宿回转寿司"));
		Screens.screenshot(Places.root(search), "place_search");

		// The tapped row is the place the detail screen must show; the intent carries flag value
		// 105.
		found.performItemClick(found.getChildAt(1), 1, 1);
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(105, open.getFlags());
		DetailsActivity detail = Places.detail(open);
		assertEquals("新宿回转寿司", Places.text(detail, R.id.details_title_txt));
	}

	@Test
	public void favourites() throws Exception {
		Places.signUp();
		// The drawer's 我的收藏 opens the favourites with a plain intent.
		CollectionActivity empty = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> empty.findViewById(R.id.collection_none_lin).isShown()));
		assertFalse(empty.findViewById(R.id.collection_list).isShown());
		// Added in order from 701 to 710; the stub returns favourites newest first, so 710 heads
		// the list.
		Places.favourite("701", "702", "703", "704", "705", "706", "707", "708", "709", "710");
		ListActivity list = Places.list("eat").get();
		list.findViewById(R.id.list_title_collect_img).performClick();
		CollectionActivity favourites = Places.next(list, CollectionActivity.class);
		final ListView rows = (ListView) favourites.findViewById(R.id.collection_list);
		assertTrue(Screens.waitFor(() -> rows.getCount() == 9));
		assertEquals("我的收藏", Places.text(favourites, R.id.title_txt));
		rows.setSelection(8);
		Screens.waitFor(() -> rows.getLastVisiblePosition() == 8);
		assertTrue(Screens.texts(rows).contains("努力加载中..."));
		// As in the list test, the idle scroll state is sent by hand to fetch the second page; the
		// 11 rows are the ten places plus the end footer.
		favourites.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(Screens.waitFor(() -> rows.getCount() == 11));
		rows.setSelection(10);
		Screens.waitFor(() -> rows.getLastVisiblePosition() == 10);
		assertTrue(Screens.texts(rows).contains("已显示全部内容"));

		// Newest first: a swipe to the left shows the delete button of 池袋鳗鱼屋 (710).
		rows.setSelection(0);
		Screens.waitFor(() -> rows.getFirstVisiblePosition() == 0);
		View row = rows.getChildAt(0);
		assertTrue(Screens.texts(row).contains("池袋鳗鱼屋"));
		// The middle of the first row, so every touch event lands on it.
		int y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// DOWN at x 280, MOVE at 240 and 160, UP at 80: a 200-pixel drag to the left, with all
		// events stamped with the same time.
		for (int x : new int[] { 280, 240, 160, 80 })
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t, x == 280 ? MotionEvent.ACTION_DOWN : x == 80 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, x, y, 0));
		Screens.screenshot(Places.root(favourites), "place_favourites_swipe");
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
		assertTrue(Screens.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		// One row fewer, and 709 becomes the first row, as the intent below shows.
		assertTrue(Screens.waitFor(() -> rows.getCount() == 10 && !Screens.texts(rows).contains("池袋鳗鱼屋")));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(103, open.getFlags());
		assertEquals("709", open.getStringExtra("id"));
		// The favourites' map button uses the same flag value 103 and leaves nine entries in
		// Const.list, one fewer than the ten favourites added.
		favourites.findViewById(R.id.title_x_rel).performClick();
		Intent map = shadowOf(favourites).getNextStartedActivity();
		assertEquals(MapWebActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(103, map.getFlags());
		assertEquals(9, Const.list.size());
	}

	@Test
	public void deleteAnsweredAfterLeavingTheFavourites() throws Exception {
		Places.signUp();
		Places.favourite("701");
		ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
		final ListView rows = (ListView) controller.get().findViewById(R.id.collection_list);
		// One favourite gives two rows: the place and one more row.
		assertTrue(Screens.waitFor(() -> rows.getCount() == 2));
		// The row's delete button, then back before the server has answered.
		((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		controller.pause().stop().destroy();
		// The waiting dialog opened by the delete must close even though its activity was
		// destroyed first.
		assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	/**
	 * Opens search the way a user does, from the eat list's search bar.
	 */
	private static SearchActivity search() {
		ListActivity list = Places.list("eat").get();
		list.findViewById(R.id.list_search_rel).performClick();
		return Places.next(list, SearchActivity.class);
	}

	@Test
	public void typingOnShowsOnlyTheLastTextsPlaces() throws Exception {
		SearchActivity search = search();
		EditText box = (EditText) search.findViewById(R.id.search_edt);
		ListView found = (ListView) search.findViewById(R.id.search_list);
		// 大 is typed before the places for 寿司 have come.
		box.setText("寿司");
		box.append("大");
		// Twenty rounds of waitFor plus a 100 ms sleep, about two seconds in all, give the answers
		// to both texts time to arrive, in either order.
		for (int i = 0; i < 20; i++) {
			Screens.waitFor(() -> true);
			Thread.sleep(100);
		}
		// Only the place for 寿司大 may remain; rows from the 寿司 answer would mean an older answer
		// replaced the newer one.
		assertEquals(1, found.getCount());
		assertTrue(Screens.texts(found).contains("筑地寿司大"));
	}

	@Test
	public void aRowTappedJustAfterTypingOnOpensNothing() {
		SearchActivity search = search();
		EditText box = (EditText) search.findViewById(R.id.search_edt);
		ListView found = (ListView) search.findViewById(R.id.search_list);
		box.setText("寿司");
		assertTrue(Screens.waitFor(() -> found.getChildCount() == 2));
		// The row is taken from the 寿司 results before the text changes, so the tap below hits a
		// row that the new search is about to replace.
		View row = found.getChildAt(1);
		box.append("大");
		int y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP 50 ms apart at the row's middle make a tap; no started activity means
		// the old row ignored it.
		found.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		found.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
