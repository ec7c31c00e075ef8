/*
 * Tests the cover picker. Tapping the publish screen's cover image opens ActivesImageActivity with
 * five picture rows. Tapping a picture finishes the picker with result code 200 and the row index
 * in the extra "i". Feeding that result back to LaunchActivesActivity sets the cover as its
 * background.
 */
package com.telvavio.actives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.R;
import com.telvavio.travel.actives.ActivesImageActivity;
import com.telvavio.travel.actives.LaunchActivesActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverPickerTest {
	@Test
	public void pickCover() throws Exception {
		StubServer.start();
		LaunchActivesActivity launch = Robolectric.buildActivity(LaunchActivesActivity.class,
				new Intent().putExtra("location_key", "pattaya")).setup().get();
		launch.findViewById(R.id.details_iv).performClick();
		ActivesImageActivity covers = Steps.next(launch, ActivesImageActivity.class);
		ListView rows = (ListView) covers.findViewById(R.id.listview);
		// The picker offers five covers.
		assertEquals(5, rows.getAdapter().getCount());
		Screens.screenshot(covers.getWindow().getDecorView(), "covers");

		// getChildAt(1) is the second visible row, so the expected index is 1.
		rows.getChildAt(1).findViewById(R.id.iv_imge).performClick();
		assertTrue(covers.isFinishing());
		assertEquals(200, shadowOf(covers).getResultCode());
		assertEquals(1, shadowOf(covers).getResultIntent().getIntExtra("i", -1));
		// receiveResult hands the picker's intent and result to the launch screen's
		// onActivityResult, as the host would after the picker finishes.
		shadowOf(launch).receiveResult(covers.getIntent(), 200, shadowOf(covers).getResultIntent());
		// getCreatedFromResId gives the resource the background drawable was built from, so index
		// 1 must map to R.drawable.trip.
		assertEquals(R.drawable.trip, shadowOf(launch.findViewById(R.id.details_iv).getBackground()).getCreatedFromResId());
	}
}
