/*
 * Robolectric tests of the city info screens opened from MainActivity's home tiles: weather with
 * pull-to-refresh, a blurred background and failure handling, the exchange rate calculator, and
 * the guide and phone web pages with their loading dialog, timeout and offline placeholder. Each
 * test starts at home with the guide marked seen, picks a destination through the picker under the
 * action bar's city name, then opens a tile with open, which clears earlier intents and builds the
 * screen from the intent home recorded. Expected temperatures are the stub's Fahrenheit readings
 * shown rounded in Celsius, such as 91 °F, (91 − 32) × 5/9 = 32.8, shown as 33°.
 */
package com.telvavio.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.db.DatabaseHelper;
import com.telvavio.db.SearchWorldDB;
import com.telvavio.travel.ExchangeRateActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.PhoneActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.RaidersActivity;
import com.telvavio.travel.WeatherActivity;

/**
 * The weather, exchange rate, travel guide and phone pages, each opened from its home tile for Bangkok
 * (row 4 of the destination picker) and Seoul (row 2), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityInfoTest {
	/**
	 * Row positions in the destination picker list, used both as the child index and as the
	 * clicked item's id.
	 */
	private static final int BANGKOK = 4, SEOUL = 2;
	/**
	 * Home, rebuilt before every test; the info screens are built from the intents it records.
	 */
	private MainActivity main;

	@Before
	public void openHome() {
		StubServer.start();
		// a new process: no city table left open from an earlier test
		SearchWorldDB.getInstance(RuntimeEnvironment.getApplication()).clear();
		// Marks the guide as seen so MainActivity goes straight to home instead of starting the
		// guide.
		Screens.guideSeen();
		Screens.hostBackService();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Picks a row of the destination picker, opened from the city name in the action bar. */
	private void pick(int row) {
		main.getActionBar().getCustomView().findViewById(R.id.tv_cityname).performClick();
		// Idles so the picker is shown before its row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		pickRow(row);
	}

	private void pickRow(int row) {
		ListView list = (ListView) main.findViewById(R.id.world_list);
		// The row's child view is passed with row as both position and id; idling then lets the
		// choice take effect.
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the screen the home activity started, as the host would. */
	private <T extends Activity> T next(Class<T> type) {
		// Pops the intent home started last and runs the new activity through setup, as the system
		// would after startActivity.
		return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps a home tile and builds the screen it starts. */
	private <T extends Activity> T open(int tile, Class<T> type) {
		// Clears earlier intents so the one popped next is the tile's own.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(tile).performClick();
		return next(type);
	}

	private static List<String> texts(Activity a) {
		return Screens.texts(a.getWindow().getDecorView());
	}

	/** The forecast date days after today in the city, as the weather page writes it. */
	private static String day(String zone, int days) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
		cal.add(Calendar.DAY_OF_MONTH, days);
		// Calendar months count from 0, hence + 1; two days after 30 December in the zone gives
		// 1月1日.
		return (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
	}

	private WeatherActivity openWeather(final String temp) {
		// The home tile shows the weather home has fetched; the weather page starts from that cache.
		assertTrue(Screens.waitFor(() -> temp.equals(((TextView) main.findViewById(R.id.tv_current_temper)).getText().toString())));
		// The page opens only after home's tile shows the expected reading for the picked city.
		return open(R.id.rl_weather, WeatherActivity.class);
	}

	/** Drags the weather page down and lets go. */
	private static PullToRefreshScrollView pullDown(Activity a) {
		PullToRefreshScrollView sv = (PullToRefreshScrollView) a.findViewById(R.id.sv_weather);
		// All events share one down time t; each event time moves on with y.
		long t = SystemClock.uptimeMillis();
		// Down at y 20, moves in 20 px steps up to 400, up at 400: a 380 px downward drag.
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 400; y += 20)
			sv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 100, 400, 0));
		// Still refreshing after the release means the drag passed the pull distance; a short drag
		// fails here rather than in a later wait.
		assertTrue(sv.isRefreshing());
		return sv;
	}

	@Test
	public void weather() throws Exception {
		pick(BANGKOK);
		final WeatherActivity w = openWeather("33°");
		// Waits for the seasonal note before reading all texts at once.
		assertTrue(Screens.waitFor(() -> texts(w).contains("11月至次年2月凉季最宜出行。")));
		List<String> shown = texts(w);
		// 91 °F now, 79-95 °F today, then 80-94, 79-93 and 81-96 °F; code 4 is a thunderstorm
		for (String s : new String[] { "曼谷", "刚刚更新", "33°", "雷暴", "26°/35°", "明天", "27°/34°", day("Asia/Bangkok", 2),
				"26°/34°", day("Asia/Bangkok", 3), "27°/36°", "曼谷是泰国的首都，大皇宫和众多寺庙沿湄南河分布，夜市与街头美食闻名。" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertNotNull(w.findViewById(R.id.iv_type).getBackground());
		assertNotNull(w.findViewById(R.id.iv_tomorrow_type).getBackground());
		assertNotNull(w.findViewById(R.id.main_rel2).getBackground());
		Screens.screenshot(w.getWindow().getDecorView(), "weather-bangkok");

		// pulled down: the weather is fetched again and the cache's time renewed
		final long cached = w.getSharedPreferences("json_cache", 0).getLong("update_time", 0);
		// A short pause so a renewed update_time taken from the clock cannot equal the cached one.
		Thread.sleep(5);
		final PullToRefreshScrollView sv = pullDown(w);
		assertTrue(Screens.waitFor(() -> !sv.isRefreshing()));
		// A larger update_time shows the pull fetched the weather again rather than reusing the
		// cache.
		assertTrue(w.getSharedPreferences("json_cache", 0).getLong("update_time", 0) > cached);
		assertEquals("33°", ((TextView) w.findViewById(R.id.tv_current_temper)).getText().toString());
		// Finishes the Bangkok page before picking the next city on home.
		w.finish();

		pick(SEOUL);
		final WeatherActivity s = openWeather("16°");
		assertTrue(Screens.waitFor(() -> texts(s).contains("4月至5月与9月至10月气候宜人。")));
		shown = texts(s);
		// 61 °F now, 48-66 °F today, then 50-64, 52-59, 49-68 °F; code 34 is fair
		for (String t : new String[] { "首尔", "16°", "晴", "9°/19°", "10°/18°", "11°/15°", "9°/20°", day("Asia/Seoul", 3) })
			assertTrue(t + " in " + shown, shown.contains(t));
	}

	@Test
	public void changeCityFromWeather() {
		pick(BANGKOK);
		WeatherActivity w = openWeather("33°");
		shadowOf(main).clearNextStartedActivities();
		// The location row finishes the weather page and brings up home's picker; picking there
		// starts a new weather page from home.
		w.findViewById(R.id.rl_location).performClick();
		assertTrue(w.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		pickRow(SEOUL);
		final WeatherActivity s = next(WeatherActivity.class);
		assertTrue(Screens.waitFor(() -> texts(s).contains("16°") && texts(s).contains("4月至5月与9月至10月气候宜人。")));
		assertTrue(texts(s).contains("首尔"));

		// the Back key goes home, which now shows Seoul
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(s.isFinishing());
		// No picker view left means home removed it after the weather page went back.
		assertEquals(null, main.findViewById(R.id.world_list));
		assertEquals("首尔", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.tv_cityname)).getText().toString());

		// so does the title's back
		WeatherActivity again = openWeather("16°");
		// The title's back area finishes the page the same way the Back key does.
		again.findViewById(R.id.title_back_rel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
		assertEquals(null, main.findViewById(R.id.world_list));
	}

	/** Types key by key, as the keyboard does, through the field's filters. */
	private static void type(EditText edit, String keys) {
		// Appending one character at a time runs the field's input filters per key, as typing
		// would.
		for (char c : keys.toCharArray())
			edit.getText().append(String.valueOf(c));
	}

	@Test
	public void exchangeRate() {
		SimpleDateFormat beijing = new SimpleDateFormat("yyyy/MM/dd");
		beijing.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		// The update date is written in Asia/Shanghai time, so it is built in that zone here.
		final String updated = beijing.format(new Date());

		// Nothing picked yet: the default currency, yen, stays in the header while an amount is typed.
		final ExchangeRateActivity yen = open(R.id.rl_exchangemoney, ExchangeRateActivity.class);
		assertTrue(Screens.waitFor(() -> texts(yen).contains("1 CNY = 21.0084 JPY")));
		type((EditText) yen.findViewById(R.id.rate_edt), "100");
		// Typing an amount leaves the header's rate untouched.
		assertTrue(texts(yen).contains("1 CNY = 21.0084 JPY"));

		pick(BANGKOK);
		final ExchangeRateActivity r = open(R.id.rl_exchangemoney, ExchangeRateActivity.class);
		assertTrue(Screens.waitFor(() -> texts(r).contains("1 CNY = 4.9702 THB")));
		assertTrue(texts(r).contains(updated));
		// The rate is also stored in the destination table under bangkok.
		assertEquals("4.9702", SearchWorldDB.getInstance(r).queryExchange("bangkok").getExchange().rmb_to_other);
		assertEquals(R.drawable.thailand, shadowOf(r.findViewById(R.id.rate_country_th_img).getBackground()).getCreatedFromResId());
		EditText edit = (EditText) r.findViewById(R.id.rate_edt);
		TextView result = (TextView) r.findViewById(R.id.rate_txt);
		// Filters drop the letter and the second dot, leaving 100.5; 100.5 × 4.9702 = 499.5051,
		// shown as 499.51.
		type(edit, "1a00.5.");
		assertEquals("100.5", edit.getText().toString());
		assertEquals("499.51", result.getText().toString());

		// The swap button reverses the direction and animates both currency rows.
		r.findViewById(R.id.title_x_rel).performClick();
		assertNotNull(r.findViewById(R.id.rate_cn_rel).getAnimation());
		assertNotNull(r.findViewById(R.id.rate_th_rel).getAnimation());
		assertTrue(texts(r).contains("1 THB = 0.2012 CNY"));
		// 100.5 THB at 1 / 4.9702 per baht gives 20.2205, shown as 20.22.
		assertEquals("20.22", result.getText().toString());
		edit.setText(".");
		// A lone dot and empty text both count as a zero amount.
		assertEquals("0.00", result.getText().toString());
		edit.setText("");
		assertEquals("0.00", result.getText().toString());
		r.findViewById(R.id.title_back_rel).performClick();
		assertTrue(r.isFinishing());

		pick(SEOUL);
		final ExchangeRateActivity k = open(R.id.rl_exchangemoney, ExchangeRateActivity.class);
		assertTrue(Screens.waitFor(() -> texts(k).contains("1 CNY = 192.3077 KRW")));
		assertEquals(R.drawable.korea, shadowOf(k.findViewById(R.id.rate_country_th_img).getBackground()).getCreatedFromResId());
		type((EditText) k.findViewById(R.id.rate_edt), "1000");
		// 1000 × 192.3077 = 192307.7, shown with two decimals.
		assertEquals("192307.70", ((TextView) k.findViewById(R.id.rate_txt)).getText().toString());
	}

	/** A guide or phone page of the city: its URL loading with the loading dialog, then shown. */
	private void showsPage(int tile, Class<? extends RaidersActivity> type, String url) {
		RaidersActivity r = open(tile, type);
		WebView web = (WebView) r.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The loading dialog shows from the moment the URL is loaded.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the page loads
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the page finishes, the dialog closes, the web view shows and the placeholder hides.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.black_bg).getVisibility());
		// The back area is shared by the guide page and PhoneActivity, which extends it.
		r.findViewById(R.id.phone_back_rel).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void travelGuide() {
		pick(BANGKOK);
		showsPage(R.id.rl_travelbook, RaidersActivity.class, "http://www.travel.example/pages/guide/bangkok.html");
		pick(SEOUL);
		showsPage(R.id.rl_travelbook, RaidersActivity.class, "http://www.travel.example/pages/guide/seoul.html");
	}

	/**
	 * PhoneActivity uses the same page logic with the city's help address.
	 */
	@Test
	public void phoneNumbers() {
		pick(BANGKOK);
		showsPage(R.id.rl_phone911, PhoneActivity.class, "http://www.travel.example/pages/help/bangkok.html");
		pick(SEOUL);
		showsPage(R.id.rl_phone911, PhoneActivity.class, "http://www.travel.example/pages/help/seoul.html");
	}

	/**
	 * The placeholder covers the page when there is no address, when loading does not finish
	 * within 10 s, and when there is no network.
	 */
	@Test
	public void guideShowsThePlaceholderWithoutAPage() {
		// no city stored yet: the guide has no URL
		RaidersActivity r = open(R.id.rl_travelbook, RaidersActivity.class);
		// With no address the placeholder shows at once.
		assertEquals(View.VISIBLE, r.findViewById(R.id.black_bg).getVisibility());

		// the page does not finish loading within 10 s
		pick(BANGKOK);
		final RaidersActivity slow = open(R.id.rl_travelbook, RaidersActivity.class);
		WebView web = (WebView) slow.findViewById(R.id.webview);
		// Only started, never finished, so the page's load timer has to run out.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		long started = System.currentTimeMillis();
		assertTrue(Screens.waitFor(() -> slow.findViewById(R.id.black_bg).getVisibility() == View.VISIBLE));
		// The placeholder appears only after about 10 s of real time; 9900 ms leaves slack for
		// timing.
		assertTrue(System.currentTimeMillis() - started >= 9900);
		assertEquals(View.GONE, web.getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the network is off
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RaidersActivity off = open(R.id.rl_phone911, PhoneActivity.class);
		// With no network the placeholder shows and the web view stays hidden.
		assertEquals(View.VISIBLE, off.findViewById(R.id.black_bg).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.webview).getVisibility());
	}

	@Test
	public void weatherRefreshFailureClearsTheCache() {
		pick(BANGKOK);
		final WeatherActivity w = openWeather("33°");
		// a place name YQL cannot parse: the query is refused
		w.getSharedPreferences("theme_style", 0).edit().putString("world_city", "xi'an").commit();
		// The refresh for the unparsable place name fails and shows the failure toast.
		final PullToRefreshScrollView sv = pullDown(w);
		assertTrue(Screens.waitFor(() -> "刷新失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(sv.isRefreshing());
		// The weather entry is emptied to an empty string rather than removed, since a missing
		// entry would return the ? default, and update_time becomes 0.
		assertEquals("", w.getSharedPreferences("json_cache", 0).getString("weatherinfo", "?"));
		assertEquals(0, w.getSharedPreferences("json_cache", 0).getLong("update_time", -1));
		// Without weather the placeholder icon replaces the weather type icon.
		assertEquals(View.VISIBLE, w.findViewById(R.id.no_type).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.iv_type).getVisibility());
	}

	@Test
	public void weatherBlursTheCachedCityPicture() throws Exception {
		pick(BANGKOK);
		// the city's row is newer than the bundled pictures, and its picture is cached (left half
		// black, right half white), as the destination search leaves them
		new DatabaseHelper(main).getWritableDatabase().execSQL("update searchworld set updated_at=? where key=?",
				new Object[] { "20150601", "bangkok" });
		// The picture goes to external storage when it is mounted, otherwise to the cache
		// directory; the weather page has to find it there.
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory() + "/Android/data/com.android.system/imageBg")
				: main.getCacheDir();
		dir.mkdirs();
		// 64 × 64 pixels: columns 0 to 31 black, 32 to 63 white, one sharp edge in the middle.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 32; x++)
				picture.setPixel(x, y, Color.BLACK);
		FileOutputStream out = new FileOutputStream(new File(dir, "imageurl_1"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		final ImageView bg = (ImageView) openWeather("33°").findViewById(R.id.main_rel2);
		assertTrue(Screens.waitFor(() -> bg.getBackground() instanceof BitmapDrawable));
		Bitmap blurred = ((BitmapDrawable) bg.getBackground()).getBitmap();
		// Far from the edge the colours survive the blur.
		assertEquals(Color.BLACK, blurred.getPixel(0, 32));
		assertEquals(Color.WHITE, blurred.getPixel(63, 32));
		int edge = Color.red(blurred.getPixel(31, 32));
		// Next to the edge the blur mixes black and white, so column 31's red channel must lie
		// strictly between, from 61 to 199.
		assertTrue("edge " + edge, edge > 60 && edge < 200);
	}

	@Test
	public void guideRedirectKeepsThePage() {
		pick(BANGKOK);
		RaidersActivity r = open(R.id.rl_travelbook, RaidersActivity.class);
		final WebView web = (WebView) r.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// the page redirects once and then loads: no load check is left running
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The page must stay visible for the whole wait; a load check left over from the first
		// start would hide it when its time ran out.
		assertFalse(Screens.waitFor(() -> web.getVisibility() != View.VISIBLE));
	}

	@Test
	public void weatherWithAShortForecast() {
		pick(BANGKOK);
		assertTrue(Screens.waitFor(() -> "33°".equals(((TextView) main.findViewById(R.id.tv_current_temper)).getText().toString())));
		// the stored forecast stops after tomorrow
		main.getSharedPreferences("json_cache", 0).edit().putString("weatherinfo", "{\"query\":{\"results\":{\"channel\":{\"item\":"
				+ "{\"condition\":{\"temp\":\"91\",\"code\":\"4\"},\"forecast\":[{\"high\":\"95\",\"low\":\"79\",\"code\":\"4\"},"
				+ "{\"high\":\"94\",\"low\":\"80\",\"code\":\"4\"}]}}}}}").commit();
		// The stored forecast holds only today and tomorrow, and the page still shows today's
		// reading and range.
		WeatherActivity w = open(R.id.rl_weather, WeatherActivity.class);
		assertTrue(texts(w).containsAll(java.util.Arrays.asList("33°", "雷暴", "26°/35°")));
	}
}
