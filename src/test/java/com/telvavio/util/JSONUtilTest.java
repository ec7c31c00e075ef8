/*
 * Checks that a place goes through JSONUtil to JSON and back, and then through a Parcel, without
 * losing fields. It also checks that nested objects, lists and absent keys are read as the models
 * expect.
 */
package com.telvavio.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.model.WeatherInfo;
import com.telvavio.model.locationInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own, so the app's startup code does not run for these
 * checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONUtilTest {

	@Test
	public void placeSurvivesJsonAndParcelRoundTrips() throws Exception {
		// id is a JSON number and star a string here, yet the bean gives id as "12" and star as
		// the float 4.5.
		String json = "{\"id\":12,\"name\":\"海鲜餐厅\",\"star\":\"4.5\",\"category\":\"eat\","
				+ "\"phone_num\":\"\",\"img_urls\":[\"http://img/1.jpg\",\"http://img/2.jpg\"],"
				+ "\"channels\":[{\"id\":\"1\",\"channel_name\":\"agoda\",\"url\":\"http://hotel/1\"}],"
				+ "\"is_favorite\":\"1\",\"lat\":\"13.7\",\"lon\":\"100.5\",\"comments_count\":\"7\","
				+ "\"updated_at\":\"2015-04-22 10:00:00\"}";
		ServerPoisInfo poi = JSONUtil.toBean(json, ServerPoisInfo.class);
		String again = JSONUtil.toJSON(poi);
		// The stored JSON is read back with org.json by key (CollectionDB).
		assertEquals("2015-04-22 10:00:00", new JSONObject(again).getString("updated_at"));

		Parcel parcel = Parcel.obtain();
		// Parsed again from the re-serialized JSON, so the parcel check also covers what toJSON
		// wrote.
		JSONUtil.toBean(again, ServerPoisInfo.class).writeToParcel(parcel, 0);
		// Rewinds the parcel so that CREATOR reads from the first byte written.
		parcel.setDataPosition(0);
		ServerPoisInfo back = ServerPoisInfo.CREATOR.createFromParcel(parcel);
		assertEquals("12", back.getId());
		assertEquals("海鲜餐厅", back.getName());
		assertEquals(4.5f, back.getStar(), 0f);
		assertEquals("http://img/2.jpg", back.getImg_urls().get(1));
		assertEquals("http://hotel/1", back.getChannels().get(0).getUrl());
		assertEquals("1", back.getIs_favorite());
		assertEquals("100.5", back.getLon());
		// Absent keys read as "" (callers test phone_num and link with equals("")).
		assertEquals("", back.getPhone_num());
		assertEquals("", back.getLink());

		// The nested exchange becomes an object with a public currency_code field, and tags
		// becomes a list of strings.
		locationInfo location = JSONUtil.toBean("{\"id\":\"7\",\"key\":\"tokyo\",\"tags\":[\"夜景\",\"美食\"],"
				+ "\"exchange\":{\"currency_code\":\"JPY\",\"rmb_to_other\":\"19.9432\"}}", locationInfo.class);
		assertEquals("JPY", location.getExchange().currency_code);
		assertEquals("美食", location.getTags().get(1));
		assertEquals("", JSONUtil.toBean("{\"code\":\"32\",\"temp\":\"90\"}", WeatherInfo.class).getHigh());
	}
}
