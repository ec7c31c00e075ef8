/*
 * Drives the app's screens under Robolectric. Each screen is built with setup(), then the main
 * looper is idled until that screen starts another activity, whose class is loaded from the
 * intent's component and built next. The loop ends when a screen starts nothing for ten seconds.
 * MainActivity is kept because the guide screen hands its result back to it, and the loop then
 * continues from MainActivity. shots numbers the screenshot names in the order they are taken.
 */
package com.telvavio;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telvavio.android.control.splash.LaunchActivity;
import com.telvavio.travel.R;

/**
 * The start command (README): plays the host. Starts the replacement server, launches LaunchActivity
 * as a launcher would, follows each screen the app starts until home shows, and writes a screenshot
 * of each to target/screens/ with its visible texts on the console. On the first run the guide's
 * last page is gone through as a new user would. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private int shots;

	@Test
	public void start() throws Exception {
		StubServer.start();
		Screens.hostBackService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Built from a MAIN intent with the LAUNCHER category, the same shape of intent a home
		// screen sends.
		Activity current = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		Activity main = null;
		while (true) {
			Intent next = waitForNext(current);
			if (next == null)
				break;
			Activity started = (Activity) Robolectric
					.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			if (started.getClass().getSimpleName().equals("MainActivity"))
				main = started;
			show(started);
			if (started.getClass().getSimpleName().equals("GuideActivity")) {
				ViewPager pager = (ViewPager) started.findViewById(R.id.guide_view_pager);
				// Jumps to the last page without smooth scrolling; idling the looper then lets the
				// pager settle before the screenshot.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				shadowOf(Looper.getMainLooper()).idle();
				show(started);
				clickVisible(started, R.id.item_guide_go_btn);
				// Needs MainActivity to have been started before the guide, because main receives
				// the guide's result code and intent.
				shadowOf(main).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
				current = main;
				continue;
			}
			current = started;
		}
		Screens.waitFor(() -> false); // 20 s for the server's answers
		// lets the carousel's page scroll run its course on the looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		show(current);
	}

	/** Idles the main looper, a second at a time, until the screen starts another (at most 10 s). */
	private Intent waitForNext(Activity current) {
		for (int i = 0; i < 10; i++) {
			Intent next = shadowOf(current).getNextStartedActivity();
			// getNextStartedActivity removes the intent it returns, so an intent with no component
			// is dropped and the wait goes on.
			if (next != null && next.getComponent() != null)
				return next;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return null;
	}

	private void clickVisible(Activity activity, int id) {
		// each guide page holds its own button; the visible one is on the current page
		for (View view : activity.getWindow().getDecorView().getTouchables())
			if (view.getId() == id && view.isShown()) {
				view.performClick();
				return;
			}
	}

	private void show(Activity activity) throws Exception {
		Screens.waitFor(() -> true);
		View root = activity.getWindow().getDecorView();
		// The pre-increment makes names start at 1, for example "1-LaunchActivity".
		String name = ++shots + "-" + activity.getClass().getSimpleName();
		System.out.println(Screens.screenshot(root, name) + ": " + Screens.texts(root));
	}
}
