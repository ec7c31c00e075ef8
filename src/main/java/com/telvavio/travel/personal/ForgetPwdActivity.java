/*
 * Resets a phone account's password. A click on rl_btn checks the phone and password with
 * RegisterActivity.validCellAndPwd. resetPwd then posts the JSON body that
 * RegisterActivity.userEntity builds from the same two fields. On error "0" the returned user goes
 * through RegisterActivity.saveUser before the screen closes. On error "5" only a toast appears.
 * The loading dialog is shown before the post, and each callback dismisses it.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.R;
import com.telvavio.util.Util;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码: phone (prefilled from "cell") and a new password, checked as on the login screen. The
 * user is then saved as after a login, and result 5 closes the login screen too.
 */
public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_left, rl_btn;
	private TextView tv_personal_title;
	private EditText et_register, et_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		tv_personal_title.setText("忘记密码");
		et_register = (EditText) findViewById(R.id.et_register);
		et_register.setText(getIntent().getStringExtra("cell"));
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
			// The phone is trimmed before the check. The password is checked untrimmed, but
			// userEntity trims both fields again when it builds the body.
			String cell = et_register.getText().toString().trim();
			String pwd = et_pwd.getText().toString();
			if (RegisterActivity.validCellAndPwd(this, cell, pwd)) {
				resetPwd();
			}
			break;
		default:
			break;
		}
	}

	/** 重置密码请求 */
	private void resetPwd() {
		AsyncHttpClient client = new AsyncHttpClient();
		// 10000 ms, so a stalled request ends in onFailure after about ten seconds.
		client.setTimeout(10000);
		HttpEntity httpEntery = RegisterActivity.userEntity(et_register, et_pwd);
		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		client.post(this, "https://www.travel-service.example/api/users/reset_password.json", httpEntery,
				"application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						// A failure only closes the dialog, with no message. Both fields keep
						// their text, so another click retries.
						loading.dissmiss();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						loading.dissmiss();
						try {
							JSONObject json = new JSONObject(new String(arg2));
							// Codes other than "0" and "5" leave the screen silent. A missing
							// "error" key throws a JSONException, which the catch below absorbs.
							if ("0".equals(json.getString("error"))) {
								// saveUser throws before storing anything if a user key is
								// missing. setResult and finish are then skipped, and the screen
								// stays open.
								RegisterActivity.saveUser(ForgetPwdActivity.this, json.getJSONObject("user"));
								Util.setToast(ForgetPwdActivity.this, "密码重置成功");
								setResult(5);
								finish();
							} else if ("5".equals(json.getString("error"))) {
								Util.setToast(ForgetPwdActivity.this, "您当前手机号未注册");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
