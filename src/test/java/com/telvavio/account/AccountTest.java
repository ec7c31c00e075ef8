package com.telvavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.telvavio.Screens;
import com.telvavio.StubServer;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.SettingActivity;
import com.telvavio.travel.personal.MyInfomationActivity;
import com.telvavio.travel.personal.RegisterActivity;
import com.telvavio.travel.personal.SelectSexActivity;
import com.telvavio.travel.personal.UpdateNicknameActivity;
import com.telvavio.travel.personal.UpdatePhoneFirstActivity;
import com.telvavio.travel.personal.UpdatePwdActivity;

/** The account jobs from the drawer, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	private ActivityController<MainActivity> home;
	private MainActivity main;

	@Before
	public void startApp() {
		StubServer.start();
		Screens.hostBackService();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		main = home.get();
	}

	@Test
	public void phoneLogin() throws Exception {
		LoginNicknameActivity login = login("13800138000", "abc123");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000", prefs().getString("user_phone", ""));
		assertEquals("小旅", drawerName());
		Screens.screenshot(main.findViewById(R.id.sidebar_lin), "login-drawer");
	}

	@Test
	public void registerLogoutLoginAndChangeEverything() throws Exception {
		String phone = freshPhone(), newPhone = freshPhone();
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		click(login, R.id.rl_right);
		Intent toRegister = started(login, RegisterActivity.class);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		type(register, R.id.et_register, phone);
		type(register, R.id.et_pwd, "first1");
		click(register, R.id.rl_register_btn);
		finished(register);
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals("用户" + phone.substring(7), drawerName());

		logout();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_login_rel).getVisibility());
		login(phone, "first1");
		assertEquals("用户" + phone.substring(7), drawerName());

		click(main, R.id.main_user_name_txt);
		ActivityController<MyInfomationActivity> infoScreen = Robolectric.buildActivity(MyInfomationActivity.class,
				started(main, MyInfomationActivity.class)).setup();
		MyInfomationActivity info = infoScreen.get();
		click(info, R.id.lin_nickname);
		UpdateNicknameActivity nickname = next(info, UpdateNicknameActivity.class);
		type(nickname, R.id.et_headname, "新名字");
		click(nickname, R.id.rl_right);
		finished(nickname);
		assertEquals("新名字", drawerName());

		click(info, R.id.lin_sex);
		SelectSexActivity sex = next(info, SelectSexActivity.class);
		click(sex, R.id.lin_female);
		click(sex, R.id.rl_right);
		finished(sex);
		assertEquals("新名字", prefs().getString("user_name", ""));

		click(info, R.id.lin_bindcell);
		UpdatePhoneFirstActivity cell = next(info, UpdatePhoneFirstActivity.class);
		assertTrue(Screens.texts(cell.getWindow().getDecorView()).contains("当前手机号：" + phone.substring(0, 3) + "****" + phone.substring(7)));
		type(cell, R.id.et_register, newPhone);
		click(cell, R.id.rl_btn);
		finished(cell);
		infoScreen.pause().resume();
		assertTrue(Screens.texts(info.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				"新名字", "女", "更换手机号", newPhone.substring(0, 3) + "****" + newPhone.substring(7))));
		Screens.screenshot(info.getWindow().getDecorView(), "profile");

		String token = prefs().getString("private_token", "");
		click(main, R.id.setting_go);
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.lin_nickname);
		UpdatePwdActivity pwd = next(setting, UpdatePwdActivity.class);
		type(pwd, R.id.et_oldpwd, "first1");
		type(pwd, R.id.et_newpwd, "second2");
		type(pwd, R.id.et_newpwd_verify, "second2");
		click(pwd, R.id.rl_btn);
		finished(pwd);
		assertNotEquals(token, prefs().getString("private_token", ""));

		// The next login, with the new phone and password, brings back the new nickname and sex.
		logout();
		login(newPhone, "second2");
		assertEquals("新名字", drawerName());
		assertEquals("female", prefs().getString("user_sex", ""));
	}

	private LoginNicknameActivity login(String phone, String pwd) {
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		type(login, R.id.et_register, phone);
		type(login, R.id.et_pwd, pwd);
		click(login, R.id.rl_login);
		finished(login);
		return login;
	}

	/** Settings, 退出登录, 确定; back on the home screen. */
	private void logout() {
		click(main, R.id.setting_go);
		home.pause().stop();
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.rl_right);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定注销？", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		started(setting, MainActivity.class);
		home.restart().start().resume();
		Screens.waitFor(() -> true);
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("theme_style", Context.MODE_PRIVATE);
	}

	private String drawerName() {
		return ((TextView) main.findViewById(R.id.main_user_name_txt)).getText().toString();
	}

	static String freshPhone() {
		return "15" + String.format("%09d", new Random().nextInt(1000000000));
	}

	/** The screen of this type that the last one started (the started-screen queue is shared by all). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	static Intent started(Activity from, Class<?> type) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
		assertTrue("no " + type.getSimpleName() + " started", intent != null);
		return intent;
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		Screens.waitFor(() -> true);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static void finished(Activity screen) {
		assertTrue(Screens.waitFor(() -> screen.isFinishing()));
	}
}
