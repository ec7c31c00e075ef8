/*
 * Helpers shared by the place tests. They talk to the stub server directly over HttpURLConnection
 * to register, log in and add favourites, then write the answer into the same theme_style
 * preferences the app reads. They also build activities from the intents a previous screen
 * started. signUp or login must come before favourite, because favourite reads the stored
 * private_token, and city and list write their keys before any activity is built.
 */
package com.telvavio.places;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavio.Screens;
import com.telvavio.travel.DetailsActivity;
import com.telvavio.travel.ListActivity;
import com.telvavio.travel.R;
import com.telvavio.util.ThemeSetting;

/**
 * What the place tests need from outside their screens: a signed-in user as the login and
 * register screens leave one (the same request, the same preferences), the city the home page
 * chose, and the steps from a category tile to the list and from a row to the place.
 */
class Places {

	/** Registers a fresh phone number, so the user starts with no favourites, and signs it in. */
	static String signUp() throws Exception {
		// An 11-digit number starting 137: nextInt giving 42 yields 13700000042. A number already
		// registered makes the stub answer error 6, which post turns into an exception.
		String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
		// The stub dispatches /api/ requests on the path alone, so the differing host and scheme
		// here and in favourite reach the same handler.
		JSONObject user = post("https://www.travel-service.example/api/users/sign_up.json",
				new JSONObject().put("user", new JSONObject().put("zone", "86").put("phone", phone).put("password", "abc123")));
		save(user.getJSONObject("user"));
		return phone;
	}

	/** Favourites the places for the signed-in user, as an earlier visit would have left them. */
	static void favourite(String... ids) throws Exception {
		// Each id is sent as its own request with the stored token; with no token stored, the stub
		// answers error 12 and post throws. The stub keeps favourites in the order they were added
		// and lists them newest first.
		for (String id : ids)
			post("http://www.travelguide.example/api/favorites/add.json", new JSONObject()
					.put("private_token", prefs().getString("private_token", "")).put("favorite", new JSONObject().put("rel_id", id)));
	}

	/** Signs in a user of the server's data as the phone login does. */
	static void login(String phone, String password) throws Exception {
		save(loginElsewhere(phone, password).getJSONObject("user"));
	}

	/** The same login on another phone: the server's new token replaces the one stored here. */
	static JSONObject loginElsewhere(String phone, String password) throws Exception {
		// Nothing is saved here, so the preferences keep the token that this login has just
		// invalidated.
		return post("https://www.travel-service.example/api/users/login.json",
				new JSONObject().put("user", new JSONObject().put("zone", "86").put("phone", phone).put("password", password)));
	}

	private static void save(JSONObject user) throws Exception {
		// commit writes synchronously, so an activity built right after this call already sees the
		// signed-in state.
		prefs().edit().putString("user_sex", user.getString("sex")).putString("user_phone", user.getString("phone"))
				.putString("user_name", user.getString("nickname")).putString("user_head", user.getString("headimgurl"))
				.putString("uuid", user.getString("uuid")).putString("private_token", user.getString("private_token"))
				.putBoolean("isUserLogin", true).putBoolean("isWXLogin", false).commit();
	}

	/** The city picked on the home page, as the first run and the home page store it. */
	static void city(String key) {
		prefs().edit().putString("world_city", key).putString("default_world_city", key).commit();
		Screens.guideSeen();
	}

	/** The place list as a category tile opens it (the tile stores the category, then starts the list). */
	static ActivityController<ListActivity> list(String category) {
		// Stores the category as ThemeSetting's type before the list is built, because the list is
		// built with no intent. It then waits until the list holds more than one row.
		ThemeSetting.init(RuntimeEnvironment.getApplication()).setThemeStyle(category);
		ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
		final ListView rows = (ListView) controller.get().findViewById(R.id.list_list);
		Screens.waitFor(() -> rows.getCount() > 1);
		return controller;
	}

	/** Taps the list's row and opens the screen it starts, once the place has loaded. */
	static DetailsActivity detail(ListActivity list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.list_list);
		// Converts the adapter position to a child index: with first visible position 3, position
		// 5 is child 2. The position is also passed as the row id.
		rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, position);
		return detail(Shadows.shadowOf(list).getNextStartedActivity());
	}

	static DetailsActivity detail(Intent intent) {
		final DetailsActivity detail = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		// details_front_rel turning GONE is taken as the sign that the place has loaded.
		Screens.waitFor(() -> detail.findViewById(R.id.details_front_rel).getVisibility() == View.GONE);
		return detail;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the oldest recorded intent, so each call must match one
		// earlier start, in order.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		// Login data and the chosen city live in this one file, named theme_style.
		return RuntimeEnvironment.getApplication().getSharedPreferences("theme_style", Context.MODE_PRIVATE);
	}

	private static JSONObject post(String url, JSONObject body) throws Exception {
		// Sends the body as UTF-8 JSON and reads the whole answer. A 4xx or 5xx status, such as
		// the stub's 404 for an unknown path, makes getInputStream throw an IOException.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
		// The stub reports failure as a string in the error field; any value other than "0" stops
		// the test here, with the whole answer in the message.
		if (!"0".equals(answer.getString("error")))
			throw new IllegalStateException(url + " answered " + answer);
		return answer;
	}
}
