/*
 * Each test drives the app's screens as a user would and checks what the replacement server's
 * answers do to them: toasts, dialogs, drawer text and the theme_style preferences. Each screen is
 * built from the intent the previous one started, results are handed back with receiveResult, and
 * waitFor idles the main looper until asynchronous answers land. Tests that register use a random
 * number from freshPhone, while 13800138000 with abc123 is expected to log in.
 */
package com.telvavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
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
import com.telvavio.travel.CollectionActivity;
import com.telvavio.travel.LoginNicknameActivity;
import com.telvavio.travel.MainActivity;
import com.telvavio.travel.OftenQuestionActivity;
import com.telvavio.travel.R;
import com.telvavio.travel.SettingActivity;
import com.telvavio.travel.UserLoginActivity;
import com.telvavio.travel.personal.BindCellActivity;
import com.telvavio.travel.personal.ForgetPwdActivity;
import com.telvavio.travel.personal.MyActivityActivity;
import com.telvavio.travel.personal.MyInfomationActivity;
import com.telvavio.travel.personal.PersonalActivity;
import com.telvavio.travel.personal.RegisterActivity;
import com.telvavio.travel.personal.SelectSexActivity;
import com.telvavio.travel.personal.UpdateNicknameActivity;
import com.telvavio.travel.personal.UpdatePhoneFirstActivity;
import com.telvavio.travel.personal.UpdatePwdActivity;

/** The account jobs from the drawer, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	/**
	 * home is kept so tests can pause, stop and resume the home screen and make it refresh its
	 * drawer.
	 */
	private ActivityController<MainActivity> home;
	private MainActivity main;

	@Before
	public void startApp() {
		StubServer.start();
		// Registered before the home screen is built, so any bindService during its setup finds
		// the binder.
		Screens.hostBackService();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		main = home.get();
	}

	@Test
	public void phoneLogin() throws Exception {
		login("13800138000", "abc123");
		// login() has already waited for the login screen to finish, so the toast and preferences
		// are settled when checked.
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
		// started() rather than next(), because the intent is needed again to hand
		// RegisterActivity's result back to the login screen.
		Intent toRegister = started(login, RegisterActivity.class);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		type(register, R.id.et_register, phone);
		type(register, R.id.et_pwd, "first1");
		click(register, R.id.rl_register_btn);
		finished(register);
		// Robolectric does not pass results between separately built screens, so the register
		// screen's result code is delivered by hand; the login screen is expected to finish on it.
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		assertTrue(login.isFinishing());
		// A new account's name is 用户 plus the last four digits: for 15000000042, substring(7)
		// gives 0042.
		assertEquals("用户" + phone.substring(7), drawerName());

		logout();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_login_rel).getVisibility());
		login(phone, "first1");
		assertEquals("用户" + phone.substring(7), drawerName());

		click(main, R.id.main_user_name_txt);
		// The controller is kept so that pause().resume() further down can make the profile reread
		// what the sub-screens changed.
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
		// The number is shown masked: 15000000042 becomes 150****0042.
		assertTrue(Screens.texts(cell.getWindow().getDecorView()).contains("当前手机号：" + phone.substring(0, 3) + "****" + phone.substring(7)));
		// Another user's number is refused.
		type(cell, R.id.et_register, "13800138000");
		click(cell, R.id.rl_btn);
		// answer() clears older dialogs first, so this is the server's reply to this tap.
		assertEquals("未知错误，请重新操作！", shadowOf(answer()).getMessage().toString());
		assertTrue(!cell.isFinishing());
		type(cell, R.id.et_register, newPhone);
		click(cell, R.id.rl_btn);
		finished(cell);
		// Pausing and resuming the profile is what brings the new nickname, sex and phone into its
		// texts.
		infoScreen.pause().resume();
		assertTrue(Screens.texts(info.getWindow().getDecorView()).containsAll(Arrays.asList(
				"新名字", "女", "更换手机号", newPhone.substring(0, 3) + "****" + newPhone.substring(7))));
		Screens.screenshot(info.getWindow().getDecorView(), "profile");

		// Saved before the password change, which is expected to issue a new token.
		String token = prefs().getString("private_token", "");
		click(main, R.id.setting_go);
		SettingActivity setting = next(main, SettingActivity.class);
		// On the settings screen, the row with id lin_nickname opens the password screen for a
		// phone user.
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

	@Test
	public void loginHints() {
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		type(login, R.id.et_register, "13800138000");
		click(login, R.id.rl_login);
		// With the password field empty, tapping login shows no toast at all.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// Ten digits fail the phone check, five characters or a hyphen fail the password format,
		// and abc124 is a well-formed but wrong password.
		assertEquals("手机号错误", tryLogin(login, "1380013800", "abc123"));
		assertEquals("密码输入错误", tryLogin(login, "13800138000", "abc12"));
		assertEquals("密码输入错误", tryLogin(login, "13800138000", "abc-123"));
		assertEquals("密码错误", tryLogin(login, "13800138000", "abc124"));

		String phone = freshPhone();
		// An unregistered number brings a dialog instead of a toast, so tryLogin returns null here
		// and the dialog is read directly.
		tryLogin(login, phone, "abc123");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前手机号未注册，是否现在注册？", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		RegisterActivity register = next(login, RegisterActivity.class);
		// Confirming carries the typed number into the register form.
		assertEquals(phone, ((EditText) register.findViewById(R.id.et_register)).getText().toString());
	}

	@Test
	public void registerHints() {
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		click(login, R.id.rl_right);
		RegisterActivity register = next(login, RegisterActivity.class);
		type(register, R.id.et_register, "13800138000");
		type(register, R.id.et_pwd, "abc");
		click(register, R.id.rl_register_btn);
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_pwd, "abc123");
		// The agreement box starts checked: this click unchecks it, and the next one rechecks it.
		click(register, R.id.cb_submit);
		click(register, R.id.rl_register_btn);
		assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());
		click(register, R.id.cb_submit);
		click(register, R.id.rl_register_btn);
		// A duplicate number is refused by the server, so the toast arrives later and is polled
		// for.
		assertTrue(Screens.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(!register.isFinishing() && !prefs().getBoolean("isUserLogin", false));
	}

	@Test
	public void forgottenPassword() {
		String phone = register();
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		type(login, R.id.et_register, freshPhone());
		// Only the new password is typed on the forget screen; the phone is the one left in the
		// login field, here an unregistered one.
		click(login, R.id.rl_forget_pwd);
		ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
		type(forget, R.id.et_pwd, "again3");
		click(forget, R.id.rl_btn);
		assertTrue(Screens.waitFor(() -> "您当前手机号未注册".equals(ShadowToast.getTextOfLatestToast())));

		// The same login screen is reused, now with the registered number.
		type(login, R.id.et_register, phone);
		click(login, R.id.rl_forget_pwd);
		Intent toForget = started(login, ForgetPwdActivity.class);
		forget = Robolectric.buildActivity(ForgetPwdActivity.class, toForget).setup().get();
		type(forget, R.id.et_pwd, "again3");
		click(forget, R.id.rl_btn);
		finished(forget);
		// As with registering, the forget screen's result is handed back by hand and the login
		// screen finishes on it.
		shadowOf(login).receiveResult(toForget, shadowOf(forget).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(phone, prefs().getString("user_phone", ""));
		// The old password first1 is now refused, and again3 logs in.
		assertEquals("密码错误", tryLogin(login, phone, "first1"));
		login(phone, "again3");
	}

	@Test
	public void weChatLoginWithoutWeChat() {
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		click(login, R.id.iv_weixin_login);
		// With nothing installed to handle it, the login screen shows a dialog; UserLoginActivity
		// shows the same words as a text in its own layout.
		assertEquals("没有找到微信，请安装后重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		UserLoginActivity userLogin = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		click(userLogin, R.id.login_rel);
		assertTrue(Screens.texts(userLogin.getWindow().getDecorView()).contains("没有找到微信，请安装后重新登录"));
	}

	@Test
	public void nicknameHints() {
		register();
		click(main, R.id.main_user_name_txt);
		MyInfomationActivity info = next(main, MyInfomationActivity.class);
		click(info, R.id.lin_nickname);
		UpdateNicknameActivity nickname = next(info, UpdateNicknameActivity.class);
		EditText field = (EditText) nickname.findViewById(R.id.et_headname);
		type(nickname, R.id.et_headname, "一二三四五六七八九十");
		// The field keeps only eight characters: of the ten typed, 九 and 十 are dropped.
		assertEquals("一二三四五六七八", field.getText().toString());
		click(nickname, R.id.iv_cancel);
		assertEquals("昵称限定8个汉字以内", field.getHint().toString());
		// Spaces alone count as an empty nickname.
		type(nickname, R.id.et_headname, "  ");
		click(nickname, R.id.rl_right);
		assertEquals("昵称不可为空", ShadowToast.getTextOfLatestToast());
		// This nickname is refused as containing illegal characters, and the screen stays open.
		type(nickname, R.id.et_headname, "我是客服");
		click(nickname, R.id.rl_right);
		assertEquals("昵称包含非法字符", ShadowToast.getTextOfLatestToast());
		assertTrue(!nickname.isFinishing());
	}

	@Test
	public void bindPhoneAsWeChatUser() {
		register();
		// A WeChat user has no phone yet.
		prefs().edit().putBoolean("isWXLogin", true).putString("user_phone", "").commit();
		click(main, R.id.setting_go);
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.lin_nickname);
		// With isWXLogin set and no phone, the same settings row opens BindCellActivity instead of
		// the password screen.
		started(setting, BindCellActivity.class);

		click(main, R.id.main_user_name_txt);
		ActivityController<MyInfomationActivity> infoScreen = Robolectric.buildActivity(MyInfomationActivity.class,
				started(main, MyInfomationActivity.class)).setup();
		// The profile offers binding and shows 未绑定 while the phone is empty.
		assertTrue(Screens.texts(infoScreen.get().getWindow().getDecorView()).containsAll(Arrays.asList("绑定手机", "未绑定")));
		click(infoScreen.get(), R.id.lin_bindcell);
		BindCellActivity bind = next(infoScreen.get(), BindCellActivity.class);
		String phone = freshPhone();
		type(bind, R.id.et_register, phone);
		type(bind, R.id.et_pwd, "bound4");
		click(bind, R.id.rl_btn);
		finished(bind);
		assertEquals(phone, prefs().getString("user_phone", ""));
		infoScreen.pause().resume();
		assertTrue(Screens.texts(infoScreen.get().getWindow().getDecorView()).contains("更换手机号"));
		// The settings screen was not rebuilt, so the row decides at click time: with a phone
		// bound, it now opens the password screen.
		click(setting, R.id.lin_nickname);
		started(setting, UpdatePwdActivity.class);
	}

	@Test
	public void changePasswordHints() {
		register();
		click(main, R.id.setting_go);
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.lin_nickname);
		UpdatePwdActivity pwd = next(setting, UpdatePwdActivity.class);
		type(pwd, R.id.et_oldpwd, "first1");
		type(pwd, R.id.et_newpwd, "12345");
		click(pwd, R.id.rl_btn);
		// No toast appears while the confirm field is empty.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_newpwd_verify, "12345");
		click(pwd, R.id.rl_btn);
		// 12345 fails the local length check, while 123456 gets past it to the mismatch check.
		assertEquals("新密码输入错误", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_newpwd, "123456");
		click(pwd, R.id.rl_btn);
		assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());
		// first2 is a wrong old password for this account, which only the server can tell, so the
		// toast is polled for.
		type(pwd, R.id.et_oldpwd, "first2");
		type(pwd, R.id.et_newpwd_verify, "123456");
		click(pwd, R.id.rl_btn);
		assertTrue(Screens.waitFor(() -> "原密码有误".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(!pwd.isFinishing());
	}

	@Test
	public void settingsLoggedOutAndFaq() {
		click(main, R.id.setting_go);
		SettingActivity setting = next(main, SettingActivity.class);
		// When logged out, the settings screen hides its logout button rl_right.
		assertEquals(View.GONE, setting.findViewById(R.id.rl_right).getVisibility());
		click(setting, R.id.lin_nickname);
		// The same lin_nickname row sends a logged-out user to the login screen.
		started(setting, LoginNicknameActivity.class);
		click(setting, R.id.lin_sex);
		// The row with id lin_sex opens the FAQ.
		OftenQuestionActivity faq = next(setting, OftenQuestionActivity.class);
		// The list is searched through its toString, so the question only has to appear inside one
		// of the texts.
		assertTrue(Screens.texts(faq.getWindow().getDecorView()).toString().contains("问：忘记密码怎么办？"));
		click(faq, R.id.rl_left);
		assertTrue(faq.isFinishing());
	}

	@Test
	public void forcedLogout() {
		register();
		// The account signs in on another phone: the token here is replaced.
		prefs().edit().putString("private_token", "replaced").commit();
		click(main, R.id.main_user_name_txt);
		MyInfomationActivity info = next(main, MyInfomationActivity.class);
		click(info, R.id.lin_bindcell);
		UpdatePhoneFirstActivity cell = next(info, UpdatePhoneFirstActivity.class);
		type(cell, R.id.et_register, freshPhone());
		click(cell, R.id.rl_btn);
		// With the replaced token, the phone change is answered by the forced-logout message.
		assertEquals("当前帐号已在其他地方登陆！", shadowOf(answer()).getMessage().toString());
		click(info, R.id.lin_sex);
		SelectSexActivity sex = next(info, SelectSexActivity.class);
		// Saving without choosing a sex also meets the forced-logout message; confirming it this
		// time logs the user out and opens the home screen.
		click(sex, R.id.rl_right);
		AlertDialog dialog = answer();
		assertEquals("当前帐号已在其他地方登陆！", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		started(sex, MainActivity.class);
		// The defaults true and ? make the check prove that false and an empty name were actually
		// stored.
		assertTrue(!prefs().getBoolean("isUserLogin", true) && "".equals(prefs().getString("user_name", "?")));
		// Cycling the kept home screen makes it redraw as logged out.
		home.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_login_rel).getVisibility());
	}

	@Test
	public void personalCentre() {
		// A random suffix keeps the nickname new on every run.
		String name = "行者" + new Random().nextInt(10000);
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		// Nickname-only login through et_nickname, without phone or password.
		type(login, R.id.et_nickname, name);
		click(login, R.id.login_btn);
		finished(login);
		String token = prefs().getString("private_token", "");
		assertEquals(name, prefs().getString("user_name", ""));

		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		click(personal, R.id.rl_myCollection);
		started(personal, CollectionActivity.class);
		click(personal, R.id.rl_myActivity);
		started(personal, MyActivityActivity.class);
		click(personal, R.id.rl_updateNickname);
		Intent update = started(personal, LoginNicknameActivity.class);
		assertEquals("update", update.getStringExtra("update"));
		login = Robolectric.buildActivity(LoginNicknameActivity.class, update).setup().get();
		type(login, R.id.et_nickname, "x");
		click(login, R.id.login_btn);
		// One character breaks the 2 to 16 character rule, which is shown in tv_hint rather than
		// as a toast.
		assertEquals("昵称输入限定2~16个字符！", ((TextView) login.findViewById(R.id.tv_hint)).getText().toString());
		type(login, R.id.et_nickname, name + "改");
		click(login, R.id.login_btn);
		finished(login);
		assertEquals(name + "改", prefs().getString("user_name", ""));
		// Renaming keeps the same token.
		assertEquals(token, prefs().getString("private_token", ""));

		personal = Robolectric.buildActivity(PersonalActivity.class,
				new Intent(main, PersonalActivity.class).putExtra("isWXLogin", true)).setup().get();
		// Empties the started-screen queue, so the null further down shows that this tap started
		// nothing.
		while (shadowOf(personal).getNextStartedActivity() != null)
			;
		click(personal, R.id.rl_updateNickname);
		// With the isWXLogin extra, the rename row starts no screen.
		assertEquals(null, shadowOf(personal).getNextStartedActivity());
	}

	/** Registers a fresh phone with password first1 through the register screen; the user is then logged in. */
	private String register() {
		String phone = freshPhone();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.et_register, phone);
		type(register, R.id.et_pwd, "first1");
		click(register, R.id.rl_register_btn);
		finished(register);
		// Clears the registration toast so it cannot satisfy a later toast check.
		ShadowToast.reset();
		return phone;
	}

	/** Fills the login screen, taps login and returns the toast it shows. */
	private String tryLogin(LoginNicknameActivity login, String phone, String pwd) {
		// Both are reset so the wait below ends only on this tap's answer; when the answer is a
		// dialog, the return value is null.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		type(login, R.id.et_register, phone);
		type(login, R.id.et_pwd, pwd);
		click(login, R.id.rl_login);
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private LoginNicknameActivity login(String phone, String pwd) {
		click(main, R.id.main_login_rel);
		LoginNicknameActivity login = next(main, LoginNicknameActivity.class);
		type(login, R.id.et_register, phone);
		type(login, R.id.et_pwd, pwd);
		click(login, R.id.rl_login);
		// Returns only after the login screen finishes, that is, after the login succeeded.
		finished(login);
		return login;
	}

	/** Settings, 退出登录, 确定; back on the home screen. */
	private void logout() {
		click(main, R.id.setting_go);
		// Home is paused and stopped as it would be behind settings, so restart further down runs
		// its restart, start and resume steps and shows the logged-out state.
		home.pause().stop();
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.rl_right);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定注销？", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		started(setting, MainActivity.class);
		home.restart().start().resume();
		// One idle lets work posted by the resumed home screen run.
		Screens.waitFor(() -> true);
	}

	/** The dialog a server answer brings up. */
	static AlertDialog answer() {
		// Reset first, so a dialog from an earlier step is not mistaken for the reply; the reply
		// must therefore arrive after this call, as server answers do.
		ShadowAlertDialog.reset();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle runs what the button's handler posted.
		Screens.waitFor(() -> true);
	}

	static SharedPreferences prefs() {
		// The account state (login flag, phone, name, sex, token) lives in this file, not in the
		// one guideSeen writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("theme_style", Context.MODE_PRIVATE);
	}

	private String drawerName() {
		return ((TextView) main.findViewById(R.id.main_user_name_txt)).getText().toString();
	}

	static String freshPhone() {
		// Eleven digits: 15 followed by nine zero-padded digits, so nextInt 42 gives 15000000042.
		return "15" + String.format("%09d", new Random().nextInt(1000000000));
	}

	/** The screen of this type that the last one started (the started-screen queue is shared by all). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	static Intent started(Activity from, Class<?> type) {
		Intent intent;
		do {
			// Intents for other screen types are taken off the queue and dropped on the way.
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
		assertTrue("no " + type.getSimpleName() + " started", intent != null);
		return intent;
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		// One idle lets anything the field's listeners posted run before the next step.
		Screens.waitFor(() -> true);
	}

	static void click(Activity screen, int id) {
		// performClick runs the handler at once without idling; callers wait afterwards when the
		// effect is asynchronous.
		screen.findViewById(id).performClick();
	}

	static void finished(Activity screen) {
		// Waits up to 20 s, long enough for a server round trip before the screen closes itself.
		assertTrue(Screens.waitFor(() -> screen.isFinishing()));
	}
}
