/*
 * Tests the my-activities list, reached from drawer item 2 and from the personal page. A
 * logged-out user is sent to login first. A logged-in user sees their activities with the
 * end-of-list footer. A new registrant sees the no-data layout. A token the server no longer knows
 * forces a logout. Login state lives in the "theme_style" preferences, which the second test edits
 * and reads directly.
 */
package com.telvavio.actives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.telvavio.Screens;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.personal.MyActivityActivity;
import com.telvavio.travel.personal.PersonalActivity;
import com.telvavio.travel.personal.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyActivitiesTest {
	@Test
	public void myActivities() throws Exception {
		MainActivity home = Steps.home("tokyo");
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// logged out, the drawer item asks for a login first
		drawer.performItemClick(null, 2, 2);
		// Steps.logIn builds the login screen this click started, fills it in and waits until it
		// finishes.
		Steps.logIn(home, "13800138000", "abc123");
		drawer.performItemClick(null, 2, 2);
		MyActivityActivity mine = Steps.next(home, MyActivityActivity.class);
		ListView rows = (ListView) mine.findViewById(R.id.lv_activelist);
		// Four rows fit on one page, and the texts below end with the end-of-list footer.
		Steps.rows(rows, 4);
		assertEquals(Arrays.asList("返回", "我的活动", "双龙寺日落", "东京塔夜景拍摄", "银座购物一日游", "浅草寺和服体验", "已显示全部内容"),
				Screens.texts(mine.getWindow().getDecorView()));
		Screens.screenshot(mine.getWindow().getDecorView(), "my_activities");
		// Row 1 opens the detail screen, passing that activity's id "6" as an extra.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals("6", shadowOf(mine).getNextStartedActivity().getStringExtra("id"));

		// the personal page's item opens the same screen
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		personal.findViewById(R.id.rl_myActivity).performClick();
		Steps.next(personal, MyActivityActivity.class);
	}

	@Test
	public void noneYetAndLoggedInElsewhere() {
		MainActivity home = Steps.home("tokyo");
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// a user who just registered has published nothing
		drawer.performItemClick(null, 2, 2);
		LoginNicknameActivity login = Steps.next(home, LoginNicknameActivity.class);
		// rl_right on the login screen leads to registration.
		login.findViewById(R.id.rl_right).performClick();
		final RegisterActivity register = Steps.next(login, RegisterActivity.class);
		((EditText) register.findViewById(R.id.et_register)).setText("137" + (10000000 + System.nanoTime() % 90000000));
		((EditText) register.findViewById(R.id.et_pwd)).setText("new123");
		((CheckBox) register.findViewById(R.id.cb_submit)).setChecked(true);
		register.findViewById(R.id.rl_register_btn).performClick();
		// Registration finishes its screen. The next drawer tap then opens the list with no login
		// step, as Steps.next asserts.
		assertTrue(Screens.waitFor(() -> register.isFinishing()));
		drawer.performItemClick(null, 2, 2);
		final MyActivityActivity none = Steps.next(home, MyActivityActivity.class);
		assertTrue(Screens.waitFor(() -> none.findViewById(R.id.list_no_data_lin).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, none.findViewById(R.id.lv_activelist).getVisibility());

		// a token the server no longer knows (logged in elsewhere): the forced logout
		SharedPreferences prefs = home.getSharedPreferences("theme_style", 0);
		// commit writes synchronously, so the screen built next reads the replaced token.
		prefs.edit().putString("private_token", "replaced").commit();
		drawer.performItemClick(null, 2, 2);
		MyActivityActivity elsewhere = Steps.next(home, MyActivityActivity.class);
		// The server's rejection of the token shows as this dialog message.
		assertTrue(Screens.waitFor(() -> "当前帐号已在其他地方登陆！".equals(Steps.hint())));
		Steps.ok();
		// The default of true means this passes only if the flag was stored as false.
		assertFalse(prefs.getBoolean("isUserLogin", true));
		// After the forced logout the screen starts MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(elsewhere).getNextStartedActivity().getComponent().getClassName());
	}
}
