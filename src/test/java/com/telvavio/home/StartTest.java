/*
 * Robolectric tests of the launch path: LaunchActivity picks a splash screen from the launch
 * entity saved under launchInfo, the splash screens count down, skip or follow a saved jump, and
 * MainActivity downloads the splash images for the next launch, replacing only an image whose
 * address changed. save stores an entity built from a JSON start_screen fragment, so each test
 * states its saved splash as JSON, and next pops the latest started intent. Several tests pause
 * the Choreographer and move the looper clock with HomeSteps.pass, so countdowns advance only when
 * the test says.
 */
package com.telvavio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telvavio.Screens;
import com.telvavio.android.control.splash.LaunchActivity;
import com.telvavio.android.control.splash.SplashScreenActivityAnimationImage;
import com.telvavio.android.control.splash.SplashScreenActivityStaticImage;
import com.telvavio.android.control.splash.SplashWebview;
import com.telvavio.android.entity.LaunchImageDowloadEntity;
import com.telvavio.android.net.http.TourHttpClient;
import com.telvavio.android.savedatautil.Imagesave.ImageSaveUtil;
import com.telvavio.android.savedatautil.sharedsave.SharedPreferencesUtil;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void setUp() {
		// Runs before every test so saved entities, the database instance and the stub server
		// start over.
		HomeSteps.freshProcess();
	}

	private static void save(String startScreen) {
		// The fragment is wrapped in an object with error 0 and stored under launchInfo, the key
		// MainActivity also writes after a download; it must form valid JSON.
		SharedPreferencesUtil.saveObject(RuntimeEnvironment.getApplication(), "launchInfo",
				LaunchImageDowloadEntity.toObject("{\"error\":\"0\",\"start_screen\":" + startScreen + "}"));
	}

	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * With nothing saved LaunchActivity opens the animated splash; a saved entity with movable
	 * false sends it to the static one.
	 */
	@Test
	public void launchRoutesToTheSplashTheSavedEntityAsksFor() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(SplashScreenActivityAnimationImage.class.getName(), next(launch).getComponent().getClassName());
		// LaunchActivity only routes: it finishes as soon as it has started the splash.
		assertTrue(launch.isFinishing());

		save("{\"front\":\"http://www.travel.example/a.png\",\"back\":\"http://www.travel.example/b.jpg\",\"movable\":false}");
		launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(SplashScreenActivityStaticImage.class.getName(), next(launch).getComponent().getClassName());
	}

	@Test
	public void splashCountsDownSkipsAndFollowsTheSavedJump() throws Exception {
		// Frames wait for the clock, so the countdown can be read second by second.
		ShadowChoreographer.setPaused(true);
		SplashScreenActivityAnimationImage splash = Robolectric.buildActivity(SplashScreenActivityAnimationImage.class).setup().get();
		TextView seconds = (TextView) splash.findViewById(R.id.splashskipsectext);
		assertNotNull(splash.findViewById(R.id.splashimage).getBackground());
		assertNotNull(splash.findViewById(R.id.splashImageButton).getBackground());
		// After one, two and three seconds of looper time the counter reads 3, 2 and 1;
		// MainActivity is started at the third second, not earlier.
		HomeSteps.pass(1000);
		Screens.screenshot(splash.getWindow().getDecorView(), "splash-bundled");
		assertEquals("3", seconds.getText().toString());
		HomeSteps.pass(1000);
		assertEquals("2", seconds.getText().toString());
		// At two seconds nothing has been started yet.
		assertNull(next(splash));
		HomeSteps.pass(1000);
		assertEquals("1", seconds.getText().toString());
		assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());

		splash = Robolectric.buildActivity(SplashScreenActivityAnimationImage.class).setup().get();
		// Skip starts MainActivity at once.
		splash.findViewById(R.id.splashskipbuttonlayout).performClick();
		assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
		// Four more seconds pass the countdown's end; it must not start MainActivity a second
		// time.
		HomeSteps.pass(4000);
		assertNull(next(splash));

		save("{\"front\":\"x\",\"back\":\"y\",\"movable\":false,\"jump\":{\"type\":\"url\",\"scheme\":\"http\",\"location\":\"www.travel.example/pages/guide/tokyo.html\"}}");
		SplashScreenActivityStaticImage still = Robolectric.buildActivity(SplashScreenActivityStaticImage.class).setup().get();
		still.findViewById(R.id.splashStaticImageButton).performClick();
		Intent web = next(still);
		assertEquals("http://www.travel.example/pages/guide/tokyo.html", web.getStringExtra("splashurl"));
		// The static splash finishes as it hands over to the web page.
		assertTrue(still.isFinishing());
		SplashWebview page = Robolectric.buildActivity(SplashWebview.class, web).setup().get();
		page.findViewById(R.id.splashwebviewclose).performClick();
		// Closing the web page goes on to home.
		assertEquals(MainActivity.class.getName(), next(page).getComponent().getClassName());
		HomeSteps.pass(4000);
		// The static splash, already finishing, must not start home when its countdown would have
		// run out.
		assertNull(next(still));

		// An activity jump with movable true: the animated splash's button opens details with
		// location as the id and splash as the source.
		save("{\"front\":\"x\",\"back\":\"y\",\"movable\":true,\"jump\":{\"type\":\"activity\",\"scheme\":\"http\",\"location\":\"1\"}}");
		splash = Robolectric.buildActivity(SplashScreenActivityAnimationImage.class).setup().get();
		splash.findViewById(R.id.splashImageButton).performClick();
		Intent details = next(splash);
		assertEquals(ActiveDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1", details.getStringExtra("id"));
		assertEquals("splash", details.getStringExtra("from"));
	}

	@Test
	public void mainActivityDownloadsTheSplashImagesForTheNextLaunch() throws Exception {
		Screens.hostBackService();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The entity is saved asynchronously, so the test polls until it is present.
		assertTrue(Screens.waitFor(() -> SharedPreferencesUtil.readObject(RuntimeEnvironment.getApplication(), "launchInfo") != null));
		LaunchImageDowloadEntity saved = (LaunchImageDowloadEntity) SharedPreferencesUtil
				.readObject(RuntimeEnvironment.getApplication(), "launchInfo");
		// Each image is stored at the path ImageSaveUtil derives from its address.
		assertTrue(new File(ImageSaveUtil.getPicturePath(saved.start_screen.front)).exists());
		assertTrue(new File(ImageSaveUtil.getPicturePath(saved.start_screen.back)).exists());

		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent splashIntent = next(launch);
		assertEquals(SplashScreenActivityAnimationImage.class.getName(), splashIntent.getComponent().getClassName());
		SplashScreenActivityAnimationImage splash = Robolectric.buildActivity(SplashScreenActivityAnimationImage.class, splashIntent).setup().get();
		View button = splash.findViewById(R.id.splashImageButton);
		// The served front image is square, the bundled one is not.
		assertEquals(button.getLayoutParams().width, button.getLayoutParams().height);
		Screens.screenshot(splash.getWindow().getDecorView(), "splash-downloaded");
		button.performClick();
		// The served jump leads to the activity details page.
		assertEquals(ActiveDetailsActivity.class.getName(), next(splash).getComponent().getClassName());
	}

	@Test
	public void onlyTheChangedSplashImageIsDownloadedAndTheOldOneDeleted() throws Exception {
		// The saved entity has an older update_time and a front address that the served entity
		// replaces, while the back address stays the same.
		String back = "http://www.travel.example/images/splash/back_2.jpg";
		String oldFront = "http://www.travel.example/images/splash/front_1.png";
		save("{\"front\":\"" + oldFront + "\",\"back\":\"" + back + "\",\"movable\":true,"
				+ "\"jump\":{\"type\":\"activity\",\"scheme\":\"http\",\"location\":\"1\"},\"update_time\":\"2026-01-01 08:00:00\"}");
		// One-byte files stand in for images already on disk; their size later tells whether they
		// were replaced.
		ImageSaveUtil.savePicture(new byte[] { 1 }, oldFront);
		ImageSaveUtil.savePicture(new byte[] { 2 }, back);
		Screens.hostBackService();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The wait ends when the served update_time has been stored.
		assertTrue(Screens.waitFor(() -> "2025-03-01 08:00:00".equals(((LaunchImageDowloadEntity) SharedPreferencesUtil
				.readObject(RuntimeEnvironment.getApplication(), "launchInfo")).start_screen.update_time)));
		LaunchImageDowloadEntity saved = (LaunchImageDowloadEntity) SharedPreferencesUtil
				.readObject(RuntimeEnvironment.getApplication(), "launchInfo");
		// More than one byte means the new front was downloaded.
		assertTrue(new File(ImageSaveUtil.getPicturePath(saved.start_screen.front)).length() > 1);
		// The file of the old front address is deleted.
		assertFalse(new File(ImageSaveUtil.getPicturePath(oldFront)).exists());
		// The back keeps its one byte: its address did not change, so it was not fetched again.
		assertEquals(1, new File(ImageSaveUtil.getPicturePath(back)).length());
	}

	@Test
	public void aSplashImageAddressServingNoImageIsReportedAsFailed() {
		// A one-element array lets the lambda store the result; it stays null until the callback
		// runs, so the wait checks for FALSE exactly.
		Boolean[] status = new Boolean[1];
		// This address serves an HTML page, not an image, so the callback's third argument must be
		// false.
		TourHttpClient.getNetImageFile("http://www.travel.example/pages/help/tokyo.html", (url, data, ok) -> status[0] = ok);
		assertTrue(Screens.waitFor(() -> Boolean.FALSE.equals(status[0])));
	}

	/**
	 * Back during the countdown, then teardown: neither splash may start anything when its
	 * countdown would have ended.
	 */
	@Test
	public void backDuringTheCountdownOpensNothing() {
		// Frames wait for the clock; Back is pressed a second into the countdown.
		ShadowChoreographer.setPaused(true);
		ActivityController<SplashScreenActivityAnimationImage> moving = Robolectric.buildActivity(SplashScreenActivityAnimationImage.class).setup();
		ActivityController<SplashScreenActivityStaticImage> still = Robolectric.buildActivity(SplashScreenActivityStaticImage.class).setup();
		HomeSteps.pass(1000);
		moving.get().onBackPressed();
		still.get().onBackPressed();
		// Full teardown after Back; the later pass shows the destroyed splashes' countdowns start
		// nothing.
		moving.pause().stop().destroy();
		still.pause().stop().destroy();
		HomeSteps.pass(4000);
		assertNull(next(moving.get()));
		assertNull(next(still.get()));
	}
}
