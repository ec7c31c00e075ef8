package com.telvavio.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.db.SearchWorldDB;
import com.telvavio.travel.GuideActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Const;

/** The steps the tests share: a fresh process, a clock that runs, and the first run up to home. */
class HomeSteps {

	/** What a new process starts with: statics left by an earlier test of this JVM are reset. */
	static void freshProcess() {
		StubServer.start();
		Const.isActive = false;
		ReflectionHelpers.setStaticField(SearchWorldDB.class, "searchWorldDB", null);
	}

	/** Lets the clock run (animations, delayed posts) in 100 ms steps until the condition holds, for at most 20 s. */
	static boolean settle(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline)
					return false;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			return true;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the clock on for the given time. */
	static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The guide MainActivity opened on a first run: to its last page, the button, and back to home. */
	static GuideActivity finishGuide(MainActivity main) {
		assertTrue(Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent guideIntent = shadowOf(main).getNextStartedActivity();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		((ViewPager) guide.findViewById(R.id.guide_view_pager)).setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.item_guide_go_btn).performClick();
		shadowOf(main).receiveResult(guideIntent, 0, null);
		return guide;
	}

	/** A first run: MainActivity, the guide, and home shown with the default city's activities. */
	static ActivityController<MainActivity> firstRun() {
		freshProcess();
		Screens.hostBackService();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		finishGuide(main);
		boolean ok = settle(() -> main.findViewById(R.id.home_rel).getVisibility() == View.VISIBLE
				&& Screens.texts(main.findViewById(R.id.vp_activity_images)).size() > 0);
		assertTrue(ok);
		return screen;
	}
}
