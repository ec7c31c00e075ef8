/*
 * Robolectric tests that drive the map screens against StubServer. Each test stores settings in
 * the app's "theme_style" preferences and, where needed, signs in. It then builds the screen that
 * launches a map, takes the Intent that screen records, and builds the map activity from that
 * Intent so the map receives the same flags and extras. Assertions read the view tree: the
 * ViewPager's card children, the MapView's centre, and the title and toast texts. Touch helpers
 * build MotionEvents at pixel positions, some computed with MapView.toPixels. Name lists are
 * always sorted, so the order of pager children never matters.
 */
package com.telvavio.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mutu.mapapi.util.GeoPoint;
import com.mutu.mapapi.views.MapView;
import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.tool.UserLogin;
import com.telvavio.travel.BodyMapWebActivity;
import com.telvavio.travel.CollectionActivity;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.MapWebActivity;
import com.telvavio.travel.SurroundMapActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Const;

/** The map screens: the listed places, a place's location, my favourites, the city map, search nearby. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest {

	@Before
	public void setUp() {
		// The stub server is started before any screen is built, because several screens request
		// data during setup().
		StubServer.start();
		// Both location permissions are granted up front, because the locate button and the city
		// map read the last known location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void mapOfTheListedPlaces() throws Exception {
		// The map title asserted below joins the category chosen by "type" with the stored
		// chineseName, for example "美食•清迈" for "eat" and "清迈".
		prefs().edit().putString("type", "eat").putString("default_world_city", "chiang_mai")
				.putString("chineseName", "清迈").putBoolean("isMapGuidePage", true).commit();
		// Signing in first lets the card favourite succeed; the logged-out test shows that the
		// same click opens the login screen instead.
		logIn();
		ListActivity listScreen = Robolectric.buildActivity(ListActivity.class).setup().get();
		final ListView rows = (ListView) listScreen.findViewById(R.id.list_list);
		// At least three rows must be loaded before the map is opened, because the map is expected
		// to show exactly three cards, one per listed place.
		assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() >= 3));
		listScreen.findViewById(R.id.lin_map_img).performClick();
		// getNextStartedActivity removes the recorded Intent, so each started screen can be read
		// only once; the list screen marks its map launch with flags 101.
		Intent intent = shadowOf(listScreen).getNextStartedActivity();
		assertEquals(101, intent.getFlags());
		MapWebActivity map = Robolectric.buildActivity(MapWebActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) map.findViewById(R.id.map_view_pager);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertTrue(Screens.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
		assertEquals("美食•清迈", text(map, R.id.map_web_title_txt));

		// marker -> card: a tap on the zoo restaurant's marker shows its card
		tap(mapView, 18.8050, 98.9680);
		// Tapping the zoo restaurant's marker selects card index 2, so the pager follows the
		// marker.
		assertEquals(2, pager.getCurrentItem());
		View layer = map.findViewById(R.id.slidingLayer1);
		assertEquals(View.VISIBLE, layer.getVisibility());
		// The card layer's Y must be smaller than the top of the tab bar, meaning the opened card
		// sits above the tabs rather than covering them.
		assertTrue(layer.getY() < map.findViewById(R.id.map_web_select_lin).getTop()); // the card shows above the tabs
		// card -> marker: paging to the first card centres the map on its place
		pager.setCurrentItem(0);
		// The condition is already true and the result is not checked; the call is only made so
		// that the pager change can take effect before the centre is read.
		Screens.waitFor(() -> true);
		// Centres are compared to within 1e-6 degrees, which is tighter than any marker spacing
		// used here.
		assertEquals(18.7870, mapView.getMapCenter().getLatitude(), 1e-6);
		assertEquals(98.9920, mapView.getMapCenter().getLongitude(), 1e-6);
		Screens.screenshot(map.getWindow().getDecorView(), "map_listed_places");

		// the hotel tab searches stays around the centre (the old town)
		map.findViewById(R.id.map_web_hotel_rel).performClick();
		// Both sides are sorted lists, so the check holds whatever order the pager created its two
		// hotel cards in.
		assertTrue(Screens.waitFor(() -> cardNames(pager).equals(list("清迈香格里拉酒店", "古城精品酒店"))));
		assertEquals("酒店•清迈", text(map, R.id.map_web_title_txt));

		// favourite on the card, seen again after a refresh
		swipeUp(pager);
		final CheckBox favourite = (CheckBox) card(pager, "清迈香格里拉酒店").findViewById(R.id.cb_lable);
		assertTrue(Screens.waitFor(() -> favourite.getVisibility() == View.VISIBLE));
		Screens.screenshot(map.getWindow().getDecorView(), "map_card_opened");
		favourite.performClick();
		assertTrue(Screens.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		swipeDown(map.findViewById(R.id.slidingLayer1));
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_web_select_lin).getVisibility());
		map.findViewById(R.id.map_web_refresh).performClick();
		// After the refresh the card must hold a different CheckBox instance from the one captured
		// before, which proves that the card was rebuilt. Its checked state therefore has to come
		// from the server's record of the favourite.
		assertTrue(Screens.waitFor(() -> card(pager, "清迈香格里拉酒店") != null
				&& card(pager, "清迈香格里拉酒店").findViewById(R.id.cb_lable) != favourite));
		assertTrue(((CheckBox) card(pager, "清迈香格里拉酒店").findViewById(R.id.cb_lable)).isChecked());

		// dial from the card
		card(pager, "清迈香格里拉酒店").findViewById(R.id.map_pager_phone_lin).performClick();
		// The card's phone row starts an ACTION_DIAL Intent with a tel: URI, not a direct call.
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+66-5-1450-2816", dial.getDataString());

		// the travel tab, then locate
		map.findViewById(R.id.map_web_travel_rel).performClick();
		assertTrue(Screens.waitFor(() -> cardNames(pager).equals(list("帕辛寺"))));
		// The last known location is moved to Bangkok while the cards are still for Chiang Mai.
		// The locate button must then centre the map there and hide the card layer.
		locateAt(13.7563, 100.5018);
		map.findViewById(R.id.map_web_location).performClick();
		assertEquals(13.7563, mapView.getMapCenter().getLatitude(), 1e-6);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.slidingLayer1).getVisibility());
		// refresh searches around the new centre: Bangkok's palace
		map.findViewById(R.id.map_web_refresh).performClick();
		assertTrue(Screens.waitFor(() -> cardNames(pager).contains("大皇宫")));
	}

	@Test
	public void placeLocationAndMyFavouritesOnTheMap() throws Exception {
		// Bangkok becomes the default city, and detail id 103 is opened with the same flags that
		// the list screen sends.
		prefs().edit().putString("type", "eat").putString("default_world_city", "bangkok").commit();
		logIn();
		DetailsActivity detail = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(app(), DetailsActivity.class).putExtra("id", "103").setFlags(101)).setup().get();
		assertTrue(Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("湄南河景餐厅")));
		detail.findViewById(R.id.iv_map).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		// From a detail page the map is launched with flags 102. In this mode the map is centred
		// on the place, titled with its name, and has no refresh button.
		assertEquals(102, intent.getFlags());
		MapWebActivity map = Robolectric.buildActivity(MapWebActivity.class, intent).setup().get();
		final MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The wait is on the map centre, because the place is placed on the map after setup
		// returns.
		assertTrue(Screens.waitFor(() -> Math.abs(mapView.getMapCenter().getLatitude() - 13.6850) < 1e-6));
		assertEquals(100.6050, mapView.getMapCenter().getLongitude(), 1e-6);
		assertEquals("湄南河景餐厅", text(map, R.id.map_web_title_txt));
		assertEquals(View.GONE, map.findViewById(R.id.map_web_refresh).getVisibility());
		Screens.screenshot(map.getWindow().getDecorView(), "map_place_location");
		// the eat tab searches around the place
		map.findViewById(R.id.map_web_eat_rel).performClick();
		final ViewPager pager = (ViewPager) map.findViewById(R.id.map_view_pager);
		// In this mode the eat tab searches around the place itself, and the title changes to
		// "周边•" followed by the place name.
		assertTrue(Screens.waitFor(() -> cardNames(pager).equals(list("湄南河景餐厅"))));
		assertEquals("周边•湄南河景餐厅", text(map, R.id.map_web_title_txt));

		// my favourites on the map
		favourite("101");
		favourite("105");
		CollectionActivity favourites = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> Screens.texts(favourites.getWindow().getDecorView()).contains("耀华力路海鲜大排档")));
		// The favourites screen's title button opens the map with flags 103. That map shows only
		// the favourites and hides the category tabs.
		favourites.findViewById(R.id.title_x_rel).performClick();
		intent = shadowOf(favourites).getNextStartedActivity();
		assertEquals(103, intent.getFlags());
		MapWebActivity mine = Robolectric.buildActivity(MapWebActivity.class, intent).setup().get();
		final ViewPager cards = (ViewPager) mine.findViewById(R.id.map_view_pager);
		assertTrue(Screens.waitFor(() -> cardNames(cards).equals(list("曼谷暹罗凯宾斯基酒店", "耀华力路海鲜大排档"))));
		assertEquals("我的地图", text(mine, R.id.map_web_title_txt));
		assertEquals(View.GONE, mine.findViewById(R.id.map_web_select_lin).getVisibility());
		// Tapping the second favourite's marker must select card index 1.
		tap((MapView) mine.findViewById(R.id.mapview), 13.7400, 100.5090);
		assertEquals(1, cards.getCurrentItem());
		Screens.screenshot(mine.getWindow().getDecorView(), "map_my_favourites");
	}

	@Test
	public void cityMap() throws Exception {
		// The chosen city is Bangkok while the phone is placed in Chiang Mai below, so the two
		// disagree.
		prefs().edit().putString("world_city", "bangkok").putString("default_world_city", "bangkok").commit();
		Screens.guideSeen();
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider enabled, the city map goes on to compare the stored city with the
		// device location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locateAt(18.7900, 98.9850); // the phone is in Chiang Mai
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> main.findViewById(R.id.rl_bodymap) != null));
		main.findViewById(R.id.rl_bodymap).performClick();
		// The intent is found with started(), because the main screen may have recorded other
		// Intents before the city map one.
		BodyMapWebActivity map = Robolectric.buildActivity(BodyMapWebActivity.class,
				started(main, BodyMapWebActivity.class)).setup().get();
		final ViewPager pager = (ViewPager) map.findViewById(R.id.map_view_pager);
		final MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The city map loads nine cards for Bangkok before any refresh.
		assertTrue(Screens.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 9));
		tap(mapView, 13.7750, 100.7250);
		assertEquals(1, pager.getCurrentItem());
		Screens.screenshot(map.getWindow().getDecorView(), "city_map");
		// find_by_point: Chiang Mai is not the chosen Bangkok
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前城市与您实际位置不符，是否返回实际位置？", shadowOf(dialog).getMessage().toString());
		// The positive button recentres the map on the device location set above.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals(18.7900, mapView.getMapCenter().getLatitude(), 1e-6);
		// refresh: every category around the centre
		map.findViewById(R.id.map_web_refresh).performClick();
		// Refresh searches every category around the new centre, which gives seven cards in Chiang
		// Mai instead of nine.
		assertTrue(Screens.waitFor(() -> pager.getAdapter().getCount() == 7));
		assertTrue(cardNames(pager).contains("古城考索伊面馆"));
		// locate after panning away
		drag(mapView, 200, 0);
		map.findViewById(R.id.map_web_location).performClick();
		assertEquals(98.9850, mapView.getMapCenter().getLongitude(), 1e-6);
	}

	@Test
	public void searchNearbySpots() throws Exception {
		prefs().edit().putString("default_world_city", "phuket").commit();
		SurroundMapActivity spots = Robolectric.buildActivity(SurroundMapActivity.class).setup().get();
		spots.findViewById(R.id.phuket_map_sml_lin).performClick();
		// peekNextStartedActivity leaves the Intent in place, so the getNextStartedActivity call
		// below can still take it.
		assertTrue(Screens.waitFor(() -> shadowOf(spots).peekNextStartedActivity() != null));
		MapWebActivity map = Robolectric.buildActivity(MapWebActivity.class,
				shadowOf(spots).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) map.findViewById(R.id.map_view_pager);
		assertTrue(Screens.waitFor(() -> cardNames(pager).equals(list("机场路泰式小馆"))));
		assertEquals("美食•普吉国际机场", text(map, R.id.map_web_title_txt));
		// A map launched from search nearby shows the list button.
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_web_list_lin).getVisibility());
		Screens.screenshot(map.getWindow().getDecorView(), "search_nearby_spots");
		// the first refresh searches the same spot again
		map.findViewById(R.id.map_web_refresh).performClick();
		// The wait ends once the latest dialog has been dismissed, which happens after the refresh
		// request has been answered.
		assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// The first refresh searches the same spot again, so the cards stay as they were.
		assertEquals(list("机场路泰式小馆"), cardNames(pager));
	}

	/** A spot with nothing near opens no map; a card favourite asks a logged-out user to log in; a search finding nothing says so. */
	@Test
	public void spotsWithoutPlacesAndLoggedOutFavourite() throws Exception {
		prefs().edit().putString("default_world_city", "phuket").commit();
		SurroundMapActivity spots = Robolectric.buildActivity(SurroundMapActivity.class).setup().get();
		spots.findViewById(R.id.phuket_map_bt_lin).performClick();
		// For this spot the progress dialog closes and no screen is started, because the search
		// finds no places.
		assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(null, shadowOf(spots).getNextStartedActivity());
		spots.findViewById(R.id.phuket_map_bd_lin).performClick();
		assertTrue(Screens.waitFor(() -> shadowOf(spots).peekNextStartedActivity() != null));
		MapWebActivity map = Robolectric.buildActivity(MapWebActivity.class,
				shadowOf(spots).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) map.findViewById(R.id.map_view_pager);
		assertTrue(Screens.waitFor(() -> cardNames(pager).equals(list("芭东海鲜市场"))));

		swipeUp(pager);
		CheckBox favourite = (CheckBox) card(pager, "芭东海鲜市场").findViewById(R.id.cb_lable);
		favourite.performClick();
		// When logged out, the click leaves the box unchecked and opens the login screen instead.
		assertEquals(false, favourite.isChecked());
		assertEquals(LoginNicknameActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		swipeDown(map.findViewById(R.id.slidingLayer1));

		// A drag of 8000 px to the left moves the centre far enough that the refresh finds
		// nothing, so the pager is left with zero cards.
		drag(map.findViewById(R.id.mapview), -8000, 0); // out to sea
		map.findViewById(R.id.map_web_refresh).performClick();
		assertTrue(Screens.waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, pager.getAdapter().getCount());
	}

	// ------------------------------------------------------------------ helpers

	static Context app() {
		// Each test runs with a fresh Robolectric application, so preferences and services do not
		// carry over between tests.
		return RuntimeEnvironment.getApplication();
	}

	static android.content.SharedPreferences prefs() {
		// This is the same preferences file the app reads its settings and login state from, so
		// values written here are seen by the screens.
		return app().getSharedPreferences("theme_style", Context.MODE_PRIVATE);
	}

	/** Signs in as a new nickname user through the app's login. */
	static void logIn() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// nanoTime modulo 100000 keeps the suffix to at most five digits; for example 123456789012
		// gives 89012. Two calls could collide only if their remainders match.
		new UserLogin(host, new Handler()).loginRequest(true, "地图客" + System.nanoTime() % 100000);
		// Login counts as finished once the app has written isUserLogin into the shared
		// preferences.
		assertTrue(Screens.waitFor(() -> prefs().getBoolean("isUserLogin", false)));
	}

	/** Adds a favourite for the signed-in user, as another device of theirs would. */
	static void favourite(String id) throws Exception {
		// setDoOutput together with getOutputStream turns the request into a POST; the body
		// carries the token that logIn stored.
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.tourapp.example/api/favorites/add.json").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(("{\"private_token\":\"" + prefs().getString("private_token", "")
				+ "\",\"favorite\":{\"rel_id\":\"" + id + "\"}}").getBytes("UTF-8"));
		// Reading the input stream sends the request and waits for the answer; the reply must
		// contain "error":"0".
		assertTrue(new String(readAll(c.getInputStream()), "UTF-8").contains("\"error\":\"0\""));
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// The loop stops when read returns -1 at end of stream, or 0. The stream is closed only on
		// the normal path, not when read throws.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** The screen the activity started last of the given class. */
	static Intent started(Activity from, Class<?> screen) {
		// Intents are removed as they are scanned, so Intents for other classes that come before
		// the match are discarded. If none matches, an AssertionError names the missing screen.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
				return i;
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	static void locateAt(double lat, double lon) {
		// Only the network provider's last location is set, and its time is set to now, so a
		// location check that looks at the fix's age sees a current one.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names, sorted. */
	static List<String> list(String... names) {
		// The copy is sorted so that it can be compared with the sorted result of cardNames.
		List<String> l = new ArrayList<String>();
		for (String n : names)
			l.add(n);
		Collections.sort(l);
		return l;
	}

	/** Taps the map just above a point, where its marker stands. */
	static void tap(MapView mapView, double lat, double lon) {
		// toPixels uses the map's current projection, so the tap point follows any earlier pan or
		// zoom.
		Point p = mapView.toPixels(new GeoPoint(lat, lon));
		// DOWN and UP at the same spot with no MOVE between them make a tap rather than a drag.
		touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 8);
		touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 8);
		Screens.waitFor(() -> true);
	}

	/** A swipe up on the cards, which opens the layer. */
	static void swipeUp(View pager) {
		// The finger goes from y 500 to y 380, 120 px upward with a 10 px sideways shift, and
		// there is no MOVE event between DOWN and UP.
		touch(pager, MotionEvent.ACTION_DOWN, 100, 500);
		touch(pager, MotionEvent.ACTION_UP, 110, 380);
		Screens.waitFor(() -> true);
	}

	/** Drags the map by pixels. */
	static void drag(View map, int dx, int dy) {
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		// A single MOVE to the end point carries the whole displacement before the UP at the same
		// point.
		touch(map, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
		touch(map, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
		Screens.waitFor(() -> true);
	}

	/** A downward drag on the opened layer, which closes it. */
	static void swipeDown(View layer) {
		touch(layer, MotionEvent.ACTION_DOWN, 100, 100);
		// The MOVE reaches y 200 and the UP ends at y 300, which makes a 200 px downward drag in
		// two steps.
		touch(layer, MotionEvent.ACTION_MOVE, 100, 200);
		touch(layer, MotionEvent.ACTION_UP, 100, 300);
		Screens.waitFor(() -> true);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and the meta state is 0. The event is recycled
		// after dispatch, because MotionEvent.obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The names on the cards the pager holds, sorted. */
	static List<String> cardNames(ViewPager pager) {
		List<String> names = new ArrayList<String>();
		// Only pages the pager has already created as child views are read, not every adapter
		// item, so a card that has not been created yet does not appear.
		for (int i = 0; i < pager.getChildCount(); i++)
			names.add(((TextView) pager.getChildAt(i).findViewById(R.id.map_pager_title_txt)).getText().toString());
		Collections.sort(names);
		return names;
	}

	static ViewGroup card(ViewPager pager, String name) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (name.equals(((TextView) pager.getChildAt(i).findViewById(R.id.map_pager_title_txt)).getText().toString()))
				return (ViewGroup) pager.getChildAt(i);
		// The result is null when no created card has that title; callers such as the refresh wait
		// check for null first.
		return null;
	}

	/** My map opened anew after the app's process was restarted, when the shared list is gone. */
	@Test
	public void myMapWithoutTheSharedList() throws Exception {
		// Clearing the static list stands for a restarted process. The map is then opened with
		// flags 103 directly, without the favourites screen having filled that list.
		Const.list = null;
		MapWebActivity mine = Robolectric.buildActivity(MapWebActivity.class,
				new Intent(app(), MapWebActivity.class).setFlags(103)).setup().get();
		final ViewPager cards = (ViewPager) mine.findViewById(R.id.map_view_pager);
		assertTrue(Screens.waitFor(() -> cards.getAdapter() != null));
		// The tap on the empty map and the locate button must both work when there are no cards,
		// and the adapter must end up with zero items.
		tap((MapView) mine.findViewById(R.id.mapview), 0, 0); // the empty map
		locateAt(13.7563, 100.5018);
		mine.findViewById(R.id.map_web_location).performClick();
		assertEquals(0, cards.getAdapter().getCount());
	}

	/** The listed places' map opened anew after a process restart, then a category picked. */
	@Test
	public void placesMapWithoutTheSharedList() throws Exception {
		prefs().edit().putString("type", "eat").putBoolean("isMapGuidePage", true).commit();
		// The same restart case for flags 101: with no shared list, picking the hotel tab must end
		// in the "没有数据" toast.
		Const.list = null;
		MapWebActivity map = Robolectric.buildActivity(MapWebActivity.class,
				new Intent(app(), MapWebActivity.class).setFlags(101)).setup().get();
		map.findViewById(R.id.map_web_hotel_rel).performClick();
		assertTrue(Screens.waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Refresh tapped while the city map's first load has not been shown yet, out at sea. */
	@Test
	public void cityMapRefreshedBeforeItsFirstLoad() throws Exception {
		// The activity is resumed but not yet made visible, so the refresh is clicked before the
		// first load has been shown.
		ActivityController<BodyMapWebActivity> controller = Robolectric.buildActivity(BodyMapWebActivity.class)
				.create().start().resume();
		controller.get().findViewById(R.id.map_web_refresh).performClick();
		// The sleep gives both the first load and the refresh time to be answered before visible()
		// lets the screen handle them.
		Thread.sleep(2000); // both answers are in before the screen takes either
		controller.visible();
		assertTrue(Screens.waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Search nearby turned to landscape: still one map in the frame. */
	@Test
	public void nearbySpotsAfterRotation() {
		prefs().edit().putString("default_world_city", "phuket").commit();
		ActivityController<SurroundMapActivity> controller = Robolectric.buildActivity(SurroundMapActivity.class).setup();
		// recreate() runs the configuration-change path; the frame must still hold a single child,
		// so the map is not added a second time.
		controller.recreate();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.surround_frame)).getChildCount());
	}
}
