/*
 * Tests choosing the destination city through the home picker list, through the search screen with
 * its tag cloud and live search, and through tags tapped in quick succession. It also checks a
 * withdrawn city and home's background for each downloaded city. Each test starts from
 * HomeSteps.firstRun. Results are checked in the "theme_style" and "sharedPreferencesJson"
 * preferences, in the location_key of the static bkService read by reflection, in SearchWorldDB
 * and in cache files. openPicker and pick idle the main looper after tapping, so the effects are
 * on screen before the assertions run.
 */
package com.telvavio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavio.Screens;
import com.telvavio.android.server.BackService;
import com.telvavio.db.SearchWorldDB;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.WeatherActivity;
import com.telvavio.travel.searchword.SearchWorldActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DestinationTest {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The picker list is part of MainActivity's own layout and is opened by tapping the city name.
	 */
	private static ListView openPicker(MainActivity main) {
		main.findViewById(R.id.tv_cityname).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) main.findViewById(R.id.world_list);
	}

	private static void pick(ListView list, int position) {
		// The row view comes from getChildAt, so position must be a visible row index.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickerSavesThePickedCityAndReloadsHome() throws Exception {
		MainActivity main = HomeSteps.firstRun().get();
		// bkService is a static field read by reflection. Its location_key shows which city the
		// service now serves.
		BackService service = (BackService) ReflectionHelpers.getStaticField(MainActivity.class, "bkService");
		ListView world = openPicker(main);
		// The picker lists ten cities.
		assertEquals(10, world.getAdapter().getCount());
		View tokyo = world.getChildAt(1);
		assertEquals(Arrays.asList("东京", "Tokyo", "夜景"), Screens.texts(tokyo));
		assertNotNull(((ImageView) tokyo.findViewById(R.id.world_item_img)).getDrawable());
		assertEquals(Arrays.asList("首尔", "Seoul", "清新", "美食"), Screens.texts(world.getChildAt(2)));
		Screens.screenshot(main.getWindow().getDecorView(), "world");

		// Position 4 is bangkok, as the stored key asserts.
		pick(world, 4);
		assertEquals("bangkok", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("world_city", ""));
		// The pick also writes rate_cnth in a second preferences file.
		assertEquals("5.3693", main.getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE).getString("rate_cnth", ""));
		assertEquals("bangkok", ReflectionHelpers.getField(service, "location_key"));
		assertEquals("曼谷", text(main, R.id.tv_cityname));
		View carousel = main.findViewById(R.id.vp_activity_images);
		// Waits for both the carousel to show the city's activity and the temperature to be
		// loaded.
		assertTrue(Screens.waitFor(() -> Screens.texts(carousel).contains("大皇宫半日游") && text(main, R.id.tv_current_temper).equals("33°")));
		assertTrue(main.findViewById(R.id.home_rel).isShown());

		// Opened from the weather page, a pick returns there.
		main.findViewById(R.id.rl_weather).performClick();
		Intent weatherIntent = shadowOf(main).getNextStartedActivity();
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, weatherIntent).setup().get();
		// The weather page's location button shows the picker on MainActivity.
		weather.findViewById(R.id.rl_location).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		world = (ListView) main.findViewById(R.id.world_list);
		pick(world, 2);
		// When opened from the weather page, the pick starts WeatherActivity with isRefresh set
		// instead of staying on home.
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("isRefresh", false));
		assertEquals("seoul", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("world_city", ""));
	}

	@Test
	public void searchFindsACityDownloadsItAndEntersIt() throws Exception {
		ActivityController<MainActivity> screen = HomeSteps.firstRun();
		MainActivity main = screen.get();
		BackService service = (BackService) ReflectionHelpers.getStaticField(MainActivity.class, "bkService");
		openPicker(main);
		main.getActionBar().getCustomView().findViewById(R.id.actionbar_search_img).performClick();
		// MainActivity is paused and stopped as it would be behind the search screen, and
		// restarted below on return.
		screen.pause().stop();
		Intent searchIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchWorldActivity.class.getName(), searchIntent.getComponent().getClassName());
		SearchWorldActivity search = Robolectric.buildActivity(SearchWorldActivity.class, searchIntent).setup().get();
		ViewGroup tags = (ViewGroup) search.findViewById(R.id.cloudView);
		// The tags load asynchronously, so the test waits for all five.
		assertTrue(Screens.waitFor(() -> tags.getChildCount() == 5));
		assertEquals(Arrays.asList("东京", "首尔", "曼谷", "普吉岛", "清迈"), Screens.texts(tags));
		Screens.screenshot(search.getWindow().getDecorView(), "search-tags");

		((EditText) search.findViewById(R.id.search_edt)).setText("清迈");
		ListView results = (ListView) search.findViewById(R.id.search_list);
		// The results list shows once the search returns its single match.
		assertTrue(Screens.waitFor(() -> results.isShown() && results.getChildCount() == 1));
		assertEquals(Arrays.asList("清迈"), Screens.texts(results));
		pick(results, 0);
		assertTrue(Screens.waitFor(() -> search.isFinishing()));
		// Returning runs restart, start and resume, so home reads the newly stored city.
		screen.restart().start().resume();
		assertEquals("chiang_mai", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("world_city", ""));
		assertEquals("chiang_mai", ReflectionHelpers.getField(service, "location_key"));
		// The image cache file already exists here. The list cache file is waited for below.
		assertTrue(new File(search.getCacheDir(), "imageurl_3").exists());
		assertTrue(Screens.waitFor(() -> text(main, R.id.tv_cityname).equals("清迈")
				&& Screens.texts(main.findViewById(R.id.vp_activity_images)).contains("双龙寺日落")));
		assertTrue(HomeSteps.settle(() -> main.findViewById(R.id.home_rel).isShown()));
		Screens.screenshot(main.getWindow().getDecorView(), "home-chiang-mai");
		assertTrue(Screens.waitFor(() -> new File(search.getCacheDir(), "listurl_3").exists()));
		ListView world = openPicker(main);
		assertEquals("清迈", text(main, R.id.tv_cityname));
		// Selecting position 6 brings the new city's row to the top, so getChildAt(0) is that row.
		world.setSelection(6);
		shadowOf(Looper.getMainLooper()).idle();
		View row = world.getChildAt(0);
		assertEquals("清迈", ((TextView) row.findViewById(R.id.world_item_name_ch_txt)).getText().toString());
		// The row's image is now a BitmapDrawable, drawn from the downloaded picture.
		assertTrue(((ImageView) row.findViewById(R.id.world_item_img)).getDrawable() instanceof BitmapDrawable);

		// A withdrawn city is found but cannot be entered.
		SearchWorldActivity again = Robolectric.buildActivity(SearchWorldActivity.class, searchIntent).setup().get();
		((EditText) again.findViewById(R.id.search_edt)).setText("巴厘");
		ListView found = (ListView) again.findViewById(R.id.search_list);
		assertTrue(Screens.waitFor(() -> found.isShown() && found.getChildCount() == 1));
		pick(found, 0);
		// String.valueOf keeps the wait from failing before a dialog message exists.
		assertTrue(Screens.waitFor(() -> "当前目的地已下架".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void searchNeedsTwoCharactersSaysWhenNothingIsFoundAndEntersATappedTag() {
		MainActivity main = HomeSteps.firstRun().get();
		SearchWorldActivity search = Robolectric.buildActivity(SearchWorldActivity.class).setup().get();
		EditText field = (EditText) search.findViewById(R.id.search_edt);
		// One character only shows rl_mark. Two characters start a search, and "zz" matches
		// nothing, so the no-data layout shows.
		field.setText("z");
		assertTrue(search.findViewById(R.id.rl_mark).isShown());
		field.setText("zz");
		assertTrue(Screens.waitFor(() -> search.findViewById(R.id.rl_nodata).isShown()));

		ViewGroup tags = (ViewGroup) search.findViewById(R.id.cloudView);
		assertTrue(Screens.waitFor(() -> tags.getChildCount() == 5));
		// Tag 1 is 首尔 in the order checked above. Tapping a tag enters the city and finishes the
		// search screen.
		tags.getChildAt(1).performClick();
		assertTrue(Screens.waitFor(() -> search.isFinishing()));
		assertEquals("seoul", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("world_city", ""));
		assertTrue(Screens.waitFor(() -> text(main, R.id.tv_cityname).equals("首尔")));
	}

	@Test
	public void twoDestinationsTappedQuicklyAreBothSaved() throws Exception {
		HomeSteps.firstRun();
		SearchWorldActivity search = Robolectric.buildActivity(SearchWorldActivity.class).setup().get();
		ViewGroup tags = (ViewGroup) search.findViewById(R.id.cloudView);
		assertTrue(Screens.waitFor(() -> tags.getChildCount() == 5));
		// 东京, then 首尔 before the first has answered.
		tags.getChildAt(0).performClick();
		tags.getChildAt(1).performClick();
		// The sleep gives both requests time to start before the database is polled.
		Thread.sleep(1000);
		SearchWorldDB db = SearchWorldDB.getInstance(search);
		// Both cities must hold the same stored time string, so the second tap did not drop the
		// first.
		assertTrue(Screens.waitFor(() -> "20150601".equals(db.queryTime("tokyo")) && "20150601".equals(db.queryTime("seoul"))));
	}

	/** Enters the city of the search page's tag from the picker; waits for home to draw its own background. */
	private static Bitmap enter(MainActivity main, int tag) {
		ImageView background = (ImageView) main.findViewById(R.id.main_rel);
		// The current drawable is kept so that the check can tell when a new background replaces
		// it.
		Drawable before = background.getDrawable();
		openPicker(main);
		SearchWorldActivity search = Robolectric.buildActivity(SearchWorldActivity.class).setup().get();
		ViewGroup tags = (ViewGroup) search.findViewById(R.id.cloudView);
		assertTrue(Screens.waitFor(() -> tags.getChildCount() == 5));
		tags.getChildAt(tag).performClick();
		View screen = main.getWindow().getDecorView();
		// The canvas is the size of the window, so every poll can draw the whole screen.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		assertTrue(HomeSteps.settle(() -> {
			// Each poll draws the window before checking, so the check sees the background as it
			// stands after a real draw.
			screen.draw(canvas);
			return background.getDrawable() instanceof BitmapDrawable && background.getDrawable() != before;
		}));
		return ((BitmapDrawable) background.getDrawable()).getBitmap();
	}

	@Test
	public void homeDrawsEachDownloadedCitysBackground() {
		MainActivity main = HomeSteps.firstRun().get();
		Bitmap chiangMai = enter(main, 4);
		Bitmap seoul = enter(main, 1);
		// The two cities must end with different bitmap objects.
		assertNotSame(chiangMai, seoul);
	}
}
