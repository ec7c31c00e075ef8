/*
 * Robolectric tests of MainActivity's home screen against the stub server and a hosted
 * BackService: the first-run guide and what it seeds, the home tiles and the intents they start,
 * the drawer before and after a login, the update check with its download notification, the
 * double-Back exit, the no-network and no-activity carousel pages, and unbinding on destroy. Each
 * test starts from HomeSteps.freshProcess; most either build MainActivity directly, which starts
 * the guide, or use HomeSteps.firstRun to reach a loaded home. Navigation is checked through the
 * intents Robolectric records, and only some tests build the next screen from its recorded intent.
 */
package com.telvavio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavio.Screens;
import com.telvavio.android.server.BackService;
import com.telvavio.db.SearchWorldDB;
import com.telvavio.travel.AboutActivity;
import com.telvavio.travel.BodyMapWebActivity;
import com.telvavio.travel.CollectionActivity;
import com.telvavio.travel.ExchangeRateActivity;
import com.telvavio.travel.GuideActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.PhoneActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.RaidersActivity;
import com.telvavio.travel.SettingActivity;
import com.telvavio.travel.WeatherActivity;
import com.telvavio.travel.actives.ActiveDetailsActivity;
import com.telvavio.travel.actives.ActiveListActivity;
import com.telvavio.travel.personal.MyActivityActivity;
import com.telvavio.travel.personal.MyInfomationActivity;
import com.telvavio.util.Const;

/**
 * Native graphics mode draws views with real pixels, so the screenshots taken by these tests show
 * rendered screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Before
	public void setUp() {
		// Runs before every test, so each starts as a new process would even though Robolectric
		// reuses the JVM and its statics.
		HomeSteps.freshProcess();
	}

	private static String text(MainActivity main, int id) {
		// The id must name a TextView in main's hierarchy; any other view fails the cast, and a
		// missing one throws on getText.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String opened(MainActivity main, int tile) {
		// Clicks the view and pops the next recorded start, returning its class name, or null when
		// the click started nothing.
		main.findViewById(tile).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * On a first run MainActivity keeps home hidden and starts the guide; finishing the guide
	 * seeds the destination table and preferences, and a later start must go straight to home.
	 */
	@Test
	public void firstRunGuideSeedsTheDestinationsAndReturnsHome() {
		BackService service = Screens.hostBackService();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		// GONE at first: on a first run the guide covers home until its result comes back.
		assertEquals(View.GONE, main.findViewById(R.id.home_rel).getVisibility());
		GuideActivity guide = HomeSteps.finishGuide(main);
		// Four pages and four indicator dots; HomeSteps.finishGuide jumps to index 3 on the
		// assumption of exactly this count.
		assertEquals(4, ((ViewPager) guide.findViewById(R.id.guide_view_pager)).getAdapter().getCount());
		assertEquals(4, ((LinearLayout) guide.findViewById(R.id.guide_linearLayout)).getChildCount());
		// The go button finished the guide itself; the result handed to MainActivity was only the
		// helper's.
		assertTrue(guide.isFinishing());

		Context app = RuntimeEnvironment.getApplication();
		// Nine rows in the seeded destination table, sydney among them with its help page address.
		assertEquals(9, SearchWorldDB.getInstance(app).querySum());
		assertEquals("http://www.travel.example/pages/help/sydney.html", SearchWorldDB.getInstance(app).queryHelpURL("sydney"));
		assertEquals("tokyo", app.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("world_city", ""));
		assertEquals(1, app.getSharedPreferences("sharedPreferencesJson", Context.MODE_PRIVATE).getInt("version_code", -1));
		// Home becomes visible only after the looper has processed the guide's result.
		assertTrue(HomeSteps.settle(() -> main.findViewById(R.id.home_rel).getVisibility() == View.VISIBLE));
		assertEquals("东京", text(main, R.id.tv_cityname));
		// Home comes back from under the full-screen guide: the push service follows the guide's city.
		screen.pause().stop().restart().start().resume();
		// location_key is a private field of the hosted service, so it is read by reflection after
		// the restart cycle above.
		assertEquals("tokyo", ReflectionHelpers.getField(service, "location_key"));

		// The next start goes straight to home.
		Const.isActive = false;
		// A new activity in the same process: the preferences the guide left make it skip the
		// guide.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(HomeSteps.settle(() -> again.findViewById(R.id.home_rel).getVisibility() == View.VISIBLE));
		// Nothing recorded means no guide was started this time.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/**
	 * Checks home's weather, date and time texts for Tokyo, the carousel's auto-scroll and its
	 * detail intent, and the intent each tile starts.
	 */
	@Test
	public void homeShowsTheCurrentCityAndItsTilesOpenTheirScreens() throws Exception {
		MainActivity main = HomeSteps.firstRun().get();
		// The weather arrives after the carousel, so firstRun's wait does not cover it; this polls
		// until the stub's 20° reading and a date are both on screen.
		assertTrue(Screens.waitFor(() -> text(main, R.id.tv_current_temper).equals("20°") && text(main, R.id.tv_date).length() > 0));
		assertEquals(Arrays.asList("20°", "22°", "14°"), Arrays.asList(text(main, R.id.tv_current_temper),
				text(main, R.id.tv_high_temper), text(main, R.id.tv_low_temper)));
		// Compared in GMT+8 because home writes the date in that zone; near midnight a local-time
		// date could be a day off.
		SimpleDateFormat beijing = new SimpleDateFormat("yyyy-MM-dd");
		beijing.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		assertEquals(beijing.format(new Date()), text(main, R.id.tv_date));
		// Only the HH:mm shape is checked, since the minute can change while the test runs.
		assertTrue(text(main, R.id.tv_time).matches("\\d\\d:\\d\\d"));
		assertNotNull(main.findViewById(R.id.main_rel).getBackground());
		Screens.screenshot(main.getWindow().getDecorView(), "home-tokyo");

		ViewPager carousel = (ViewPager) main.findViewById(R.id.vp_activity_images);
		// Five indicator dots, one for each of the five Tokyo activities in the table below.
		assertEquals(5, ((LinearLayout) main.findViewById(R.id.lin_images_pois)).getChildCount());
		int first = carousel.getCurrentItem();
		// The carousel moves on by its own timer; reaching first + 1 shows the auto-scroll ran.
		assertTrue(Screens.waitFor(() -> carousel.getCurrentItem() == first + 1));
		// The first attached child need not be the current page, so its title is read and then
		// mapped back to the id it must carry.
		View page = carousel.getChildAt(0);
		String name = ((TextView) page.findViewById(R.id.list_item_title_txt)).getText().toString();
		page.findViewById(R.id.vp_item).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(ActiveDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Id and title pairs: indexOf(name) - 1 gives the id just before a title; the second title
		// sits at index 3, so its id is tokyo[2], which is 5.
		String[] tokyo = { "6", "东京塔夜景拍摄", "5", "东京沙发客交流", "4", "上野公园赏樱野餐", "3", "银座购物一日游", "2", "筑地清晨寿司早餐" };
		assertEquals(tokyo[Arrays.asList(tokyo).indexOf(name) - 1], details.getStringExtra("id"));

		assertEquals(WeatherActivity.class.getName(), opened(main, R.id.rl_weather));
		// Eat, stay and play all open ListActivity; which list it shows travels through the type
		// preference, not the intent, so that is checked after each click.
		assertEquals(ListActivity.class.getName(), opened(main, R.id.rl_eatfood));
		assertEquals("eat", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("type", ""));
		assertEquals(ListActivity.class.getName(), opened(main, R.id.rl_travelhotel));
		assertEquals("stay", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("type", ""));
		assertEquals(ListActivity.class.getName(), opened(main, R.id.rl_relax_play));
		assertEquals("play", main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).getString("type", ""));
		assertEquals(BodyMapWebActivity.class.getName(), opened(main, R.id.rl_bodymap));
		assertEquals(ExchangeRateActivity.class.getName(), opened(main, R.id.rl_exchangemoney));
		main.findViewById(R.id.rl_phone911).performClick();
		Intent phone = shadowOf(main).getNextStartedActivity();
		assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
		// The help address comes from the destination table row for tokyo, the same table the
		// guide seeded.
		assertEquals("http://www.travel.example/pages/help/tokyo.html", phone.getStringExtra("url"));
		main.findViewById(R.id.rl_travelbook).performClick();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(RaidersActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("http://www.travel.example/pages/guide/tokyo.html", guide.getStringExtra("url"));
		main.findViewById(R.id.rl_locationactivity).performClick();
		Intent local = shadowOf(main).getNextStartedActivity();
		assertEquals(ActiveListActivity.class.getName(), local.getComponent().getClassName());
		// The local activity list receives the current city key as an extra.
		assertEquals("tokyo", local.getStringExtra("location_key"));
	}

	private static ListView drawer(MainActivity main) {
		return (ListView) main.findViewById(R.id.left_drawer);
	}

	private static String pick(MainActivity main, int item) {
		ListView list = drawer(main);
		// The clicked row's child view is passed with its position as the id as well.
		list.performItemClick(list.getChildAt(item), item, item);
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Logged out, the favourites and my-activities entries and the login area lead to login; after
	 * a login is saved they open their own screens, and the home entry brings home back from under
	 * the destination picker.
	 */
	@Test
	public void drawerShowsTheUserAndOpensItsItems() throws Exception {
		ActivityController<MainActivity> screen = HomeSteps.firstRun();
		MainActivity main = screen.get();
		// Positions here are what pick uses: 1 and 2 are the entries that need a login, 0 is home.
		assertEquals(Arrays.asList("首页", "我的收藏", "我的活动", "检查更新", "关于我们"), Screens.texts(drawer(main)));
		// Logged out: the login area shows and the user area is hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_login_rel).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_user_lin).getVisibility());
		assertEquals(LoginNicknameActivity.class.getName(), pick(main, 1));
		assertEquals(LoginNicknameActivity.class.getName(), pick(main, 2));
		assertEquals(LoginNicknameActivity.class.getName(), opened(main, R.id.main_login_rel));
		assertEquals(SettingActivity.class.getName(), opened(main, R.id.setting_go));

		// What a login leaves saved, then back on this screen.
		main.getSharedPreferences("theme_style", Context.MODE_PRIVATE).edit().putBoolean("isUserLogin", true)
				.putString("user_name", "小旅").putString("user_head", "http://www.travel.example/images/avatars/u1.png").commit();
		// A pause and resume make the screen read the saved login again, as the asserts below
		// show.
		screen.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.main_login_rel).getVisibility());
		assertEquals("小旅", text(main, R.id.main_user_name_txt));
		assertEquals(CollectionActivity.class.getName(), pick(main, 1));
		assertEquals(MyActivityActivity.class.getName(), pick(main, 2));
		assertEquals(MyInfomationActivity.class.getName(), opened(main, R.id.main_user_name_txt));
		// Tapping the city name covers home with the destination picker, so home is no longer
		// shown.
		main.findViewById(R.id.tv_cityname).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.findViewById(R.id.home_rel).isShown());
		// The home entry starts no activity; after idling, the picker is gone and home is shown
		// again.
		assertNull(pick(main, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.home_rel).isShown());
		Screens.screenshot(main.getWindow().getDecorView(), "home-logged-in");
	}

	/**
	 * A fresh install's version is older than the stub's 1.9.7, so the update offer appears on its
	 * own; accepting it downloads the APK under a notification.
	 */
	@Test
	public void updateCheckOffersTheNewerVersionAndDownloadsIt() throws Exception {
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.9.7", shadowOf(offer).getTitle().toString());
		ListView list = drawer(main);
		// Index 2 of the compound drawables is the right-hand one; only drawer entry 3 gets it,
		// marking a newer version, once the drawer has its five rows.
		assertTrue(Screens.waitFor(() -> list.getChildCount() == 5 && ((TextView) list.getChildAt(3)).getCompoundDrawables()[2] != null));
		assertNull(((TextView) list.getChildAt(2)).getCompoundDrawables()[2]);

		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowNotificationManager notes = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		// Steps the looper one task at a time, at most 20, so the notification with the logo id is
		// seen before the download's later tasks take it away.
		for (int i = 0; i < 20 && notes.getNotification(R.drawable.logo_icon) == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotNull(notes.getNotification(R.drawable.logo_icon));
		// The download ends by taking the notification away.
		assertTrue(HomeSteps.settle(() -> notes.size() == 0));
		// The progress the notification showed: every byte of the served APK.
		int total = ReflectionHelpers.getField(main, "total");
		// total and all are private fields of MainActivity read by reflection; equal values mean
		// the progress reached the full served size.
		assertTrue(total > 0);
		assertEquals((int) ReflectionHelpers.getField(main, "all"), total);

		// Drawer item 3 offers it again on demand.
		list.performItemClick(list.getChildAt(3), 3, 3);
		// Clicking entry 3 builds a new dialog rather than reshowing the first one.
		assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("发现新版本 1.9.7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * With the installed version set equal to the served one, nothing is offered on start and
	 * entry 3 answers that this is the latest version.
	 */
	@Test
	public void updateCheckSaysLatestWhenNothingIsNewer() {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the version Robolectric reports for this package before MainActivity is built, so
		// the check compares 1.9.7 with 1.9.7.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.7";
		Screens.hostBackService();
		// Only create runs first, so the adapter set up during creation can be captured before the
		// later lifecycle steps and the check replace it.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity main = screen.get();
		ListView list = drawer(main);
		ListAdapter before = list.getAdapter();
		screen.start().postCreate(null).resume().visible();
		// A different adapter with five rows means the drawer was rebuilt after the check
		// answered.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != before && list.getChildCount() == 5));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No right-hand marker on entry 3 when nothing is newer.
		assertNull(((TextView) list.getChildAt(3)).getCompoundDrawables()[2]);
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals("当前为最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aboutOpensFromTheDrawer() {
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards the guide intent the first start records, so the next pop is the drawer's.
		shadowOf(main).getNextStartedActivity();
		ListView list = drawer(main);
		// Position 4 is the last drawer entry, about us.
		list.performItemClick(list.getChildAt(4), 4, 4);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(Screens.texts(page.getWindow().getDecorView()).containsAll(Arrays.asList("关于我们", "Telvavio 旅行指南")));
		page.findViewById(R.id.about_back_rel).performClick();
		// The back area finishes the about page.
		assertTrue(page.isFinishing());
	}

	/**
	 * A first Back only warns with a toast; another Back within two seconds finishes the activity
	 * and calls System.exit(0).
	 */
	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		Screens.hostBackService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// System.exit is turned into a SecurityException by a manager that allows every other
		// permission; the previous manager is put back in finally.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The first Back is consumed and only shows the warning.
			assertTrue(main.dispatchKeyEvent(back));
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			// 2.1 s of real time puts the next Back outside the two-second window, so it only
			// warns again.
			Thread.sleep(2100);
			main.dispatchKeyEvent(back);
			assertFalse(main.isFinishing());
			// Pressed straight after, within two seconds: the activity exits with status 0, which
			// the manager turns into the exception caught below.
			main.dispatchKeyEvent(back);
			fail("the second Back must end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		// finish was called before the exit attempt, since the exception cut the call short.
		assertTrue(main.isFinishing());
	}

	/**
	 * With no network, a screen unlock reloads home and the carousel shows the no-network text;
	 * picking a city the stub has no activities for then shows the no-activity text.
	 */
	@Test
	public void homeShowsTheNoNetworkAndNoActivityPages() {
		MainActivity main = HomeSteps.firstRun().get();
		ViewPager carousel = (ViewPager) main.findViewById(R.id.vp_activity_images);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Unlocking the screen reloads home; with no network the placeholder shows at once.
		main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Runs single tasks until the no-network text is in the carousel, so nothing past that
		// reload runs first.
		while (!Screens.texts(carousel).contains("网络不给力，请检查网络设置"))
			shadowOf(Looper.getMainLooper()).runOneTask();

		main.findViewById(R.id.tv_cityname).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView world = (ListView) main.findViewById(R.id.world_list);
		// Row 3 of the picker is Sydney, as the city name checked below shows.
		world.performItemClick(world.getChildAt(3), 3, 3);
		assertTrue(Screens.waitFor(() -> Screens.texts(carousel).equals(Arrays.asList("当前城市暂无活动"))));
		assertEquals("悉尼", text(main, R.id.tv_cityname));
	}

	/**
	 * Closing home must unbind exactly one service connection.
	 */
	@Test
	public void closedHomeLetsThePushServiceGo() {
		Screens.hostBackService();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Counting after setup keeps the check independent of any other bindings present.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		screen.pause().stop().destroy();
		assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
