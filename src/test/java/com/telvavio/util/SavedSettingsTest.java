/*
 * Checks that MethodUtil and ThemeSetting store values that can be read through any context, an
 * activity or the application, and that their clear methods leave those values in place.
 */
package com.telvavio.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedSettingsTest {

	@Test
	public void savedValuesSurviveClearAndDoNotDependOnTheContext() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();

		// Saved through the activity's context, then read back through the application's context
		// after clear.
		MethodUtil.init(screen).saveDataShared("list_json", "[{\"id\":\"1\"}]");
		MethodUtil.init(screen).clear();
		assertEquals("[{\"id\":\"1\"}]", MethodUtil.init(app).getDataShared("list_json"));
		// A key that was never saved reads as "".
		assertEquals("", MethodUtil.init(app).getDataShared("other"));

		ThemeSetting.init(screen).setThemeStyle("stay");
		ThemeSetting.init(screen).saveCityStay("湄南河");
		ThemeSetting.init(screen).clear();
		// Reads the raw preferences to pin the file name theme_style and the key type, the same
		// file that Places.prefs reads.
		assertEquals("stay", app.getSharedPreferences("theme_style", Context.MODE_PRIVATE)
				.getString("type", ""));
		assertEquals("湄南河", ThemeSetting.init(app).getCityStay());
	}
}
