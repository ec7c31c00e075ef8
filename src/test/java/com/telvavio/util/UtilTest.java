/*
 * Unit checks of Util helpers: Fahrenheit to Celsius, weather codes to Chinese text and icons,
 * phone and password checks, phone masking, and update times turned into digit-only dates.
 */
package com.telvavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.telvavio.travel.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

	@Test
	public void weatherShowsCelsiusAndTheIconsNamedByEachCode() {
		// Rounded to the nearest degree: 90 F is 32.2 C, giving 32, and 0 F is -17.8 C, giving
		// -18, where cutting off the fraction would give -17; empty input stays empty.
		assertEquals("0", Util.f2c("32"));
		assertEquals("32", Util.f2c("90"));
		assertEquals("-18", Util.f2c("0"));
		assertEquals("", Util.f2c(""));
		assertEquals("晴", Util.Code2Chinese("32"));
		assertEquals("局部雷阵雨", Util.Code2Chinese("47"));
		// A code outside 0 to 47, such as 3200, gives 未知 and icon id 0.
		assertEquals("未知", Util.Code2Chinese("3200"));
		assertEquals(0, Util.weatherIcon("3200"));
		// Each icon is named by the codes it covers, e.g. icon_w_37_38_39_45_47.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// For every code from 0 to 47, both icon names are cut into their digit groups
		// (icon_weather_5_18 gives 5 and 18), and the code must be one of them.
		for (int code = 0; code <= 47; code++) {
			String c = String.valueOf(code);
			for (int id : new int[] { Util.weatherIcon(c), Util.weatherColorfulIcon(c) }) {
				List<String> codes = Arrays.asList(res.getResourceEntryName(id)
						.replaceAll("[^0-9]+", " ").trim().split(" "));
				assertTrue(code + " -> " + res.getResourceEntryName(id), codes.contains(c));
			}
		}
		assertEquals(R.drawable.icon_weather_5_18, Util.weatherIcon("18"));
		assertEquals(R.drawable.w_c_0, Util.weatherColorfulIcon("0"));
	}

	@Test
	public void phoneAndPasswordChecks() {
		// Eleven digits starting with 1 pass; a different first digit, a letter or a twelfth digit
		// fails.
		assertTrue(Util.verifyCell("13812345678"));
		assertFalse(Util.verifyCell("23812345678"));
		assertFalse(Util.verifyCell("1381234567a"));
		assertFalse(Util.verifyCell("138123456789"));
		// Only ASCII letters and digits pass: a space or Chinese characters fail.
		assertTrue(Util.verifyNumOrABC("abc123XYZ"));
		assertFalse(Util.verifyNumOrABC("abc 123"));
		assertFalse(Util.verifyNumOrABC("密码123"));
		// The first three and last four digits stay, and the four between them become stars.
		assertEquals("138****5678", Util.secretCell("13812345678"));
	}

	@Test
	public void formatUpdateTimeGivesDigitsOnlyDate() {
		assertEquals("20150422", Util.formatUpdateTime("20150422"));
		// The date is taken as written, 2015-04-23, with the +08:00 offset not applied.
		assertEquals("20150423", Util.formatUpdateTime("2015-04-23T10:11:12+08:00"));
		assertEquals("20150501", Util.formatUpdateTime("2015-05-01 09:00:00"));
		// Callers compare with Long.parseLong, so even a missing time must stay numeric.
		Long.parseLong(Util.formatUpdateTime(null));
		Long.parseLong(Util.formatUpdateTime(""));
	}
}
