/*
 * Shared steps a user takes between screens. Every screen change reads getNextStartedActivity,
 * because Robolectric records started activities instead of launching them. Each screen built from
 * that intent is then brought up with setup. The dialog helpers read the latest AlertDialog, so
 * they always refer to whatever dialog the test showed last.
 */
package com.telvavio.actives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;

/** What a user of the activity screens does between the screens: open the app, follow a screen, log in. */
class Steps {
	/** MainActivity as a returning user (guide seen) sees it, with the given city chosen. */
	static MainActivity home(String city) {
		StubServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Screens.guideSeen();
		// Both city keys are set, so home opens on the given city as it would for a returning
		// user.
		app.getSharedPreferences("theme_style", 0).edit().putString("world_city", city)
				.putString("default_world_city", city).commit();
		Screens.hostBackService();
		// setup runs create, start and resume, so the returned screen is fully shown.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Builds the screen the activity just started, as the host would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return follow(from, type).get();
	}

	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class check fails early when a tap opened a different screen than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Logs in on the login screen the activity just opened. */
	static void logIn(Activity from, String phone, String password) {
		final LoginNicknameActivity login = next(from, LoginNicknameActivity.class);
		((EditText) login.findViewById(R.id.et_register)).setText(phone);
		((EditText) login.findViewById(R.id.et_pwd)).setText(password);
		// Idling flushes work posted by the text changes before the login tap.
		shadowOf(Looper.getMainLooper()).idle();
		login.findViewById(R.id.rl_login).performClick();
		// A successful login finishes the login screen. waitFor polls for that, and the assertion
		// fails the test on timeout.
		assertTrue(Screens.waitFor(() -> login.isFinishing()));
	}

	/** Waits until the list shows the given number of rows (its footer not counted). */
	static void rows(final ListView list, final int count) {
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getFooterViewsCount() == count));
		// Idling lays out the new rows so tests can read them with getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps OK on the dialog shown last. */
	static void ok() {
		// Idling after the click runs the dialog's button handler before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last. */
	static String hint() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
