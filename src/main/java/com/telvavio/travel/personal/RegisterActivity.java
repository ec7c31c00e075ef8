/*
 * Registers a phone account and holds the helpers the password-reset screen shares.
 * validCellAndPwd checks the input and toasts the first problem it finds. userEntity builds the
 * JSON request body from the two fields. saveUser stores the returned user in the "theme_style"
 * preferences and notifies other screens. A register click runs the check, then requires the
 * agreement checkbox, then posts sign_up. Error "0" saves the user and closes with result 4, and
 * every other code is reported as an already registered number.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Util;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册: phone (prefilled from "cell") and password, checked as on the login screen. A new user is
 * saved and announced as after a phone login, and result 4 closes the login screen too.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_left, rl_register_btn;
	private TextView tv_personal_title;
	private EditText et_register, et_pwd;
	/**
	 * Read only when the button is clicked. Registration cannot start while it is unchecked.
	 */
	private CheckBox cb_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		tv_personal_title.setText("注册");
		et_register = (EditText) findViewById(R.id.et_register);
		et_register.setText(getIntent().getStringExtra("cell"));
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		cb_submit = (CheckBox) findViewById(R.id.cb_submit);
		rl_register_btn = (RelativeLayout) findViewById(R.id.rl_register_btn);
		rl_left.setOnClickListener(this);
		rl_register_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_left:
			finish();
			break;
		case R.id.rl_register_btn:
			String cell = et_register.getText().toString().trim();
			String pwd = et_pwd.getText().toString();
			// The input is checked before the agreement, so bad input gets its own toast first.
			if (validCellAndPwd(this, cell, pwd)) {
				if (cb_submit.isChecked()) {
					registerUser();
				} else {
					Util.setToast(this, "请先同意用户协议");
				}
			}
			break;
		default:
			break;
		}
	}

	/** 注册请求 */
	private void registerUser() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		HttpEntity httpEntery = userEntity(et_register, et_pwd);
		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		client.post(this, "https://www.travel-service.example/api/users/sign_up.json", httpEntery,
				"application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						// A failure only closes the dialog. The fields stay filled so the user can
						// try again.
						loading.dissmiss();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						loading.dissmiss();
						try {
							JSONObject json = new JSONObject(new String(arg2));
							if ("0".equals(json.getString("error"))) {
								saveUser(RegisterActivity.this, json.getJSONObject("user"));
								Util.setToast(RegisterActivity.this, "注册成功");
								setResult(4);
								finish();
							} else {
								// Every non-zero code gets this same toast, whatever the server
								// meant.
								Util.setToast(RegisterActivity.this, "该手机号已注册");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/** The login screen's checks, in its order: false after a toast for a bad phone or password. */
	static boolean validCellAndPwd(Activity activity, String cell, String pwd) {
		// The length test short-circuits, so "12345" is rejected without calling verifyCell. The
		// password is checked only after the phone passes: "abc12" has five characters and fails
		// the length test.
		if (cell.length() < 11 || !Util.verifyCell(cell)) {
			Util.setToast(activity, "手机号错误");
		} else if (pwd.length() < 6 || !Util.verifyNumOrABC(pwd)) {
			Util.setToast(activity, "密码输入错误");
		} else {
			return true;
		}
		return false;
	}

	/** The body of sign_up and reset_password: {"user":{"zone":"86","phone":…,"password":…}}. */
	static HttpEntity userEntity(EditText phone, EditText password) {
		// The inner object always carries zone "86", whatever number was typed.
		JSONObject jsonRel = new JSONObject();
		try {
			jsonRel.put("zone", "86");
			jsonRel.put("phone", phone.getText().toString().trim());
			// The password is trimmed here, although validCellAndPwd checked the untrimmed text.
			jsonRel.put("password", password.getText().toString().trim());
			// Wraps the inner object under "user" and sends the serialised text as the body.
			return new StringEntity(new JSONObject().put("user", jsonRel).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when building or encoding the body failed.
		return null;
	}

	/**
	 * Saves the user of a users/* answer and announces it exactly as the phone login does. If
	 * any of the six keys is missing, getString throws before anything is saved.
	 */
	static void saveUser(Activity activity, JSONObject user) throws JSONException {
		String nickname = user.getString("nickname");
		String uuid = user.getString("uuid");
		String token = user.getString("private_token");
		String sex = user.getString("sex");
		String phone = user.getString("phone");
		String headurl = user.getString("headimgurl");

		// The same preferences file that MyActivityActivity reads private_token from.
		SharedPreferences.Editor editor = activity.getSharedPreferences(
				"theme_style", 0).edit();
		editor.putString("user_sex", sex);
		editor.putString("user_phone", phone);
		editor.putString("user_name", nickname);
		editor.putString("user_head", headurl);
		editor.putString("uuid", uuid);
		editor.putString("private_token", token);
		// The two flags together mark a phone login rather than a WeChat one.
		editor.putBoolean("isUserLogin", true);
		editor.putBoolean("isWXLogin", false);
		activity.sendBroadcast(new Intent("com.telvavio.islogin"));
		// commit writes synchronously and returns only once the values are stored.
		editor.commit();
		// 更新个人中心
		MainActivity.handler1.sendEmptyMessage(4);
		// 个人中心安全设置状态改变
		activity.sendBroadcast(new Intent("com.telvavio.android.USER_CHANGE"));
	}
}
