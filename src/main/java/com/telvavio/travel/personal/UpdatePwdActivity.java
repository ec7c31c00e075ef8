/*
 * Lets a signed-in user change their password. Three input fields each show a clear icon while
 * they hold text, and every edit sends HANDLER_UPDATE_STATUS to a handler. That handler enables
 * the submit button only when all three fields are non-empty. Tapping the enabled button checks
 * the new password locally, then UpdatePwd posts the old and new passwords with the stored
 * private_token as JSON. On error "0" the returned user record overwrites the saved profile and
 * token, MainActivity.handler1 is signalled and the screen closes; three other codes show a dialog
 * or toast. Analytics page tracking covers the time between onResume and onPause.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends Activity implements View.OnClickListener {

	/**
	 * rl_btn is the submit button. It gets no click listener in initView, so it stays inert until
	 * the handler first finds all three fields filled.
	 */
	private RelativeLayout rl_right, rl_btn;
	private RelativeLayout rl_left;
	private TextView tv_personal_title;
	private EditText et_oldpwd;
	private EditText et_newpwd;
	private EditText et_newpwd_verify;
	private ImageView iv_oldpwd;
	private ImageView iv_newpwd;
	private ImageView iv_newpwd_verify;
	/**
	 * Holds the "theme_style" preferences, which supply the session token for the request and
	 * receive the refreshed profile on success.
	 */
	private SharedPreferences sp;
	/**
	 * The only message code the handler acts on; each of the three text watchers sends it after
	 * every edit.
	 */
	protected static final int HANDLER_UPDATE_STATUS = 0;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		sp = getSharedPreferences("theme_style", 0);
		initView();
		// The handler is assigned after initView registers the watchers. This works because the
		// watchers only read it when text changes, which happens after onCreate returns.
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				switch (msg.what) {
				case HANDLER_UPDATE_STATUS:
					String oldpwd = et_oldpwd.getText().toString();
					String newpwd = et_newpwd.getText().toString();
					String newpwd_verify = et_newpwd_verify.getText().toString();
					// Only emptiness is checked here, so whitespace-only input counts as filled;
					// length and format rules wait for onClick. Example: "a", "", "x" keeps the
					// faded background and detaches the listener.
					if (!"".equals(oldpwd) && !"".equals(newpwd)
							&& !"".equals(newpwd_verify)) {
						rl_btn.setOnClickListener(UpdatePwdActivity.this);
						rl_btn.setBackgroundResource(R.drawable.red_btn);
					} else {
						rl_btn.setOnClickListener(null);
						rl_btn.setBackgroundResource(R.drawable.red_fuzzy_btn);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initView() {
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		rl_right.setVisibility(View.GONE);
		rl_left.setOnClickListener(this);
		tv_personal_title.setText("修改密码");
		et_oldpwd = (EditText) findViewById(R.id.et_oldpwd);
		et_newpwd = (EditText) findViewById(R.id.et_newpwd);
		et_newpwd_verify = (EditText) findViewById(R.id.et_newpwd_verify);
		iv_oldpwd = (ImageView) findViewById(R.id.iv_oldpwd);
		iv_newpwd = (ImageView) findViewById(R.id.iv_newpwd);
		iv_newpwd_verify = (ImageView) findViewById(R.id.iv_newpwd_verify);
		iv_oldpwd.setOnClickListener(this);
		iv_newpwd.setOnClickListener(this);
		iv_newpwd_verify.setOnClickListener(this);
		rl_btn = (RelativeLayout) findViewById(R.id.rl_btn);
		et_oldpwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					iv_oldpwd.setVisibility(View.VISIBLE);
				} else {
					iv_oldpwd.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(HANDLER_UPDATE_STATUS);
			}
		});
		et_newpwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					iv_newpwd.setVisibility(View.VISIBLE);
				} else {
					iv_newpwd.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(HANDLER_UPDATE_STATUS);
			}
		});
		et_newpwd_verify.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					iv_newpwd_verify.setVisibility(View.VISIBLE);
				} else {
					iv_newpwd_verify.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(HANDLER_UPDATE_STATUS);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_oldpwd:
			iv_oldpwd.setVisibility(View.GONE);
			// setText("") fires this field's watcher, which hides the icon again and sends the
			// status message that detaches the submit button.
			et_oldpwd.setText("");
			break;
		case R.id.iv_newpwd:
			iv_newpwd.setVisibility(View.GONE);
			et_newpwd.setText("");
			break;
		case R.id.iv_newpwd_verify:
			iv_newpwd_verify.setVisibility(View.GONE);
			et_newpwd_verify.setText("");
			break;
		case R.id.rl_btn:
			// New and confirmation values are trimmed before checking, so "abc123 " and "abc123"
			// match. The old password is later sent untrimmed.
			String newpwd = et_newpwd.getText().toString().trim();
			String newpwd_verify = et_newpwd_verify.getText().toString().trim();
			// Example: "abc12" fails on its length of 5 before the character check runs; "abc123"
			// must still pass Util.verifyNumOrABC.
			if(newpwd.length()<6 || !Util.verifyNumOrABC(newpwd)){
				Util.setToast(this, "新密码输入错误");
				break;
			}
			// Each break after a toast skips UpdatePwd and leaves the entered text untouched.
			if(!newpwd.equals(newpwd_verify)){
				Util.setToast(this, "新密码不一致");
				break;
			}
			UpdatePwd();
			break;
		case R.id.rl_left:
			finish();
			break;
		default:
			break;
		}
	}

	private void UpdatePwd() {
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is in milliseconds, so a request gives up after 10 seconds and lands in
		// onFailure.
		client.setTimeout(10000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		JSONObject jsonRel = new JSONObject();
		try {
			jsonRel.put("original_password", et_oldpwd.getText().toString());
			jsonRel.put("new_password", et_newpwd.getText().toString().trim());
			// The body nests the passwords under "user" next to the token: {"private_token": ...,
			// "user": {"original_password": ..., "new_password": ...}}. A missing stored token is
			// sent as "".
			paramsJson.put("private_token", sp.getString("private_token", ""));
			paramsJson.put("user", jsonRel);

			httpEntery = new StringEntity(paramsJson.toString(), "utf-8");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The loader is shown before the post, and each callback dismisses it first.
		final MyLoading loading = new MyLoading(UpdatePwdActivity.this);
		loading.showProgress();
		client.post(UpdatePwdActivity.this,
				"https://www.travel.example/api/users/change_password.json",
				httpEntery, "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						// A failed request closes the loader and tells the user the network failed.
						loading.dissmiss();
						Util.checkNetDiolog(UpdatePwdActivity.this);
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						loading.dissmiss();
						try {
							// The response bytes are decoded with the platform default charset. If
							// the response is not JSON, or a field read below is missing, a
							// JSONException skips the rest of this block. Nothing is saved and the
							// screen stays open.
							JSONObject json = new JSONObject(new String(arg2));
							// Error codes are compared as strings. A code other than "0", "12",
							// "18" or "9" produces no visible reaction.
							if ("0".equals(json.getString("error"))) {
								JSONObject user = json.getJSONObject("user");
								String nickname = user.getString("nickname");
								String uuid = user.getString("uuid");
								String token = user.getString("private_token");
								String sex = user.getString("sex");
								String phone = user.getString("phone");
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("user_name", nickname);
								editor.putString("user_head",
										user.getString("headimgurl"));
								editor.putString("uuid", uuid);
								editor.putString("user_sex", sex);
								editor.putString("user_phone", phone);
								editor.putString("private_token", token);
								editor.putBoolean("isUserLogin", true);
								// commit writes synchronously, so the new profile and token are
								// stored before message 4 is sent and the activity finishes.
								editor.commit();
								MainActivity.handler1
										.sendEmptyMessage(4);
								finish();
							} else if ("12".equals(json.getString("error"))) {
								BackMainDialog dialog = new BackMainDialog(
										UpdatePwdActivity.this);
								dialog.showProgress("错误", "当前帐号已在其他地方登陆！",
										true);
							} else if ("18".equals(json.getString("error"))) {
								Util.setToast(UpdatePwdActivity.this,
										"原密码有误");
							} else if ("9".equals(json.getString("error"))) {
								BackMainDialog dialog = new BackMainDialog(
										UpdatePwdActivity.this);
								dialog.showProgress("错误", "未知错误，请重新操作！",
										false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	protected void onResume() {
		super.onResume();
		// The page name comes from the update_pwd string resource. onPageEnd uses the same name so
		// that page start and end pair up.
		MobclickAgent.onPageStart(getResources().getString(R.string.update_pwd));
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.update_pwd));
		MobclickAgent.onPause(this);
	};

}
