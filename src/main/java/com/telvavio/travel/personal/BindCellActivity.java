/*
 * Lets a user add a phone number and password to the account. onClick trims the phone, checks both
 * through RegisterActivity's validator, and passes them to updateCell. updateCell posts them with
 * the stored private token and handles the server's error code. It is static and takes any
 * Activity, so other screens in the package can send their own user fields the same way.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.R;
import com.telvavio.view.BackMainDialog;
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
 * 绑定手机号: a WeChat user without a phone gives a phone and a password, checked as on the login
 * screen.
 */
public class BindCellActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_left, rl_btn;
	private TextView tv_personal_title;
	private EditText et_register, et_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindcell);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		tv_personal_title.setText("绑定手机号");
		et_register = (EditText) findViewById(R.id.et_register);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		rl_btn = (RelativeLayout) findViewById(R.id.rl_btn);
		rl_left.setOnClickListener(this);
		rl_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_left:
			finish();
			break;
		case R.id.rl_btn:
			String cell = et_register.getText().toString().trim();
			// The raw password goes to the validator but the trimmed one is sent, so surrounding
			// spaces pass validation and are then dropped.
			String pwd = et_pwd.getText().toString();
			if (RegisterActivity.validCellAndPwd(this, cell, pwd)) {
				JSONObject jsonRel = new JSONObject();
				try {
					jsonRel.put("phone", cell);
					jsonRel.put("password", pwd.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				updateCell(this, jsonRel);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends user (the new phone, and the password when binding) to users/update_info. "0" saves
	 * the answer's phone as user_phone and closes the screen; "12" is the forced logout; any other
	 * answer (a number the server refuses) shows an error dialog.
	 */
	static void updateCell(final Activity activity, JSONObject user) {
		// Both the token read here and the saved user_phone live in the theme_style preferences
		// file.
		final SharedPreferences sp = activity.getSharedPreferences("theme_style", 0);
		AsyncHttpClient client = new AsyncHttpClient();
		// Ten seconds.
		client.setTimeout(10000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		try {
			paramsJson.put("private_token", sp.getString("private_token", ""));
			paramsJson.put("user", user);
			// The body is {"private_token": token, "user": user} as JSON text.
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(activity);
		// The loading indicator is shown before posting and dismissed first in both callbacks.
		loading.showProgress();
		client.post(activity, "https://www.travel-api.example/api/users/update_info.json",
				httpEntery, "application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						loading.dissmiss();
						try {
							// The body is read with the platform default charset. A reply missing
							// error, user or phone lands in the catch, which leaves the screen
							// open with the loading already gone.
							JSONObject json = new JSONObject(new String(responseBody));
							if ("0".equals(json.getString("error"))) {
								SharedPreferences.Editor edit = sp.edit();
								// Saves the phone the server returns, not the typed one, and
								// commits before finishing.
								edit.putString("user_phone", json.getJSONObject("user").getString("phone"));
								edit.commit();
								activity.finish();
							} else if ("12".equals(json.getString("error"))) {
								new BackMainDialog(activity).showProgress("错误", "当前帐号已在其他地方登陆！", true);
							} else {
								new BackMainDialog(activity).showProgress("错误", "未知错误，请重新操作！", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A network failure only hides the loading; no message is shown and the
						// form stays filled.
						loading.dissmiss();
					}
				});
	}
}
