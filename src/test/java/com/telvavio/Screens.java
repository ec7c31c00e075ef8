/*
 * Lets tests drive screens as a host would: the service is registered for binding before any
 * screen binds it, and waitFor then pumps the main looper between short sleeps so answers arriving
 * on other threads reach the screens. The strings a screen shows and a PNG of a view are read back
 * for assertions and for review.
 */
package com.telvavio;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavio.android.server.BackService;

/**
 * What the tests and the launcher do as the host and the user: idle the main looper while the
 * replacement server answers, read the texts a screen shows, and save its screenshot.
 */
public class Screens {
	/**
	 * The host's part of bindService, which Robolectric does not do: builds BackService and hands
	 * its binder to whoever binds it.
	 */
	public static BackService hostBackService() {
		Application app = RuntimeEnvironment.getApplication();
		BackService service = Robolectric.buildService(BackService.class).create().get();
		// Must run before a screen calls bindService, otherwise the shadow has no binder to hand
		// it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
				service.onBind(new Intent(app, BackService.class)));
		return service;
	}

	/** A returning user: the first-run guide was seen for this version, so home opens straight away. */
	public static void guideSeen() {
		// commit writes synchronously, so the value is in place before the next screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferencesJson", 0).edit()
				.putInt("version_code", 1).commit();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	public static boolean waitFor(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				// Idles before the first check, so waitFor(() -> true) just runs everything
				// already posted and returns; the tests use it that way after typing or tapping.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return true;
				if (System.currentTimeMillis() > deadline)
					return false;
				// The sleep gives other threads time to post their results; a timeout returns
				// false rather than throwing, and exceptions from the condition or the sleep
				// become IllegalStateException.
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible TextViews (buttons and edit fields included) under the view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view skips its whole subtree; the walk is depth-first with parents
		// before children, which fixes the order that the exact-list assertions rely on.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the view into target/screens/<name>.png (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(View view, String name) throws IOException {
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		// createBitmap rejects a zero size, and a view that was never laid out reports 0 × 0, so
		// each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
