/*
 * Opens activity detail screens from the list, from the home carousel and from the start screen
 * against the replacement server, and checks what each shows and where back leads. open() builds
 * the screen and waits until the server's answer has either filled the image strip or raised a
 * dialog.
 */
package com.telvavio.actives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActiveDetailsActivity;
import com.telvavio.travel.actives.ActiveListActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActiveDetailsTest {
	static ActiveDetailsActivity open(Intent intent) {
		final ActiveDetailsActivity details = Robolectric.buildActivity(ActiveDetailsActivity.class, intent).setup().get();
		// The wait ends either way, so the same helper serves both found and withdrawn activities.
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| ((LinearLayout) details.findViewById(R.id.details_lin)).getChildCount() > 0));
		return details;
	}

	@Test
	public void activityDetails() throws Exception {
		StubServer.start();
		ActiveListActivity list = Robolectric.buildActivity(ActiveListActivity.class,
				new Intent().putExtra("location_key", "tokyo")).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lv_activelist);
		Steps.rows(rows, 4);
		// Taps the row at position 2, the third one; the list starts the detail screen, and that
		// intent is reused to open it.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActiveDetailsActivity details = open(intent);
		// one image with its dot; an activity without a user is signed 旅游点评; no contact, so no contact row
		assertEquals(1, ((LinearLayout) details.findViewById(R.id.details_lin)).getChildCount());
		// The exact list follows the depth-first order of Screens.texts, so moving or hiding a
		// view changes it.
		assertEquals(Arrays.asList("返回", "活动详情", "上野公园赏樱野餐", "旅游点评", "2025-03-30", "带上便当在上野公园赏樱。", "开始时间",
				"2027年03月30日", "结束时间", "2027年03月31日", "查看活动地点 ›"), Screens.texts(details.getWindow().getDecorView()));
		Screens.screenshot(details.getWindow().getDecorView(), "active_details");

		details.findViewById(R.id.rl_activityLocation).performClick();
		Intent place = shadowOf(details).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), place.getComponent().getClassName());
		// The location row opens the place screen with the place id 716 from the activity data.
		assertEquals("716", place.getStringExtra("id"));

		// back to the list it came from
		details.findViewById(R.id.back_iv).performClick();
		assertTrue(details.isFinishing());
		// Back only finishes the screen; it starts no other screen.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void withdrawnAndBack() {
		StubServer.start();
		// Id 9 is a withdrawn activity; opened from the list, its screen hides the detail scroll
		// and sets result code 100 even before the dialog is confirmed.
		ActiveDetailsActivity withdrawn = open(new Intent().putExtra("id", "9").putExtra("from", "activeList"));
		assertEquals("当前活动已下架", Steps.hint());
		assertEquals(View.GONE, withdrawn.findViewById(R.id.details_scroll).getVisibility());
		assertEquals(100, shadowOf(withdrawn).getResultCode());
		Steps.ok();
		assertTrue(withdrawn.isFinishing());

		// from the home carousel, back opens the list of the city shown there
		ShadowAlertDialog.reset();
		// Back from the carousel reads the city from theme_style's default_world_city and passes
		// it on as location_key.
		RuntimeEnvironment.getApplication().getSharedPreferences("theme_style", 0).edit()
				.putString("default_world_city", "seoul").commit();
		ActiveDetailsActivity fromHome = open(new Intent().putExtra("id", "12").putExtra("from", "homeFragment"));
		fromHome.findViewById(R.id.back_iv).performClick();
		Intent list = shadowOf(fromHome).getNextStartedActivity();
		assertEquals(ActiveListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("seoul", list.getStringExtra("location_key"));
		assertTrue(fromHome.isFinishing());

		// from the start screen, Back opens the home screen
		ActiveDetailsActivity fromSplash = open(new Intent().putExtra("id", "12").putExtra("from", "splash"));
		// The hardware Back key is simulated by calling onKeyDown directly.
		fromSplash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(),
				shadowOf(fromSplash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fromSplash.isFinishing());
	}
}
