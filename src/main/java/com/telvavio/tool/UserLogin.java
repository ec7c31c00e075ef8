/*
 * Signs the user in either through an auth request sent with the WX API or through a nickname
 * dialog whose button posts the nickname to the server. A successful nickname response is saved
 * into the "theme_style" preferences, announced by a broadcast and reported to the caller's
 * Handler as message 4. setDialogType chooses between a first login and an update that sends the
 * saved token. The two listener interfaces let the caller react to a success or to a failed
 * request. The context must be an Activity because the dialog is sized from that Activity's
 * display.
 */
package com.telvavio.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavio.travel.R;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin implements View.OnClickListener {

	private SharedPreferences sp;
	private Context context;
	private Handler handler;
	private Dialog loginDialog;
	private EditText nickNameEdt;
	private IWXAPI api;
	private MyLoading loading;
	/**
	 * Set by setDialogType and null until then.
	 */
	private String type;
	
	public TextView tv_nickname;
	
	private String successToast;
	private String errorToast;

	private FinishActivityListener finishActivityListener;
	private ChangeHintListener changeHintListener;

	/**
	 * initDialog runs before sp is assigned, which works because the dialog code never reads
	 * preferences.
	 */
	public UserLogin(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		initWXAPI();
		initDialog();
		sp = context.getSharedPreferences("theme_style",
				Context.MODE_PRIVATE);
	}

	/**
	 * 初始化微信登录接口
	 */
	private void initWXAPI() {
		api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER");

	}

	/**
	 * 初始化登录Dialog
	 */
	private void initDialog() {
		loginDialog = new Dialog(context, R.style.share_dialog);
		loginDialog.setContentView(R.layout.dialog_login);

		ImageView closeImg = (ImageView) loginDialog
				.findViewById(R.id.login_close_img);
		nickNameEdt = (EditText) loginDialog
				.findViewById(R.id.login_nickname_edt);
		final TextView hintTxt = (TextView) loginDialog
				.findViewById(R.id.login_nickname_hint_txt);
		tv_nickname = (TextView) loginDialog
				.findViewById(R.id.tv_nickname);
		
		Button loginBtn = (Button) loginDialog.findViewById(R.id.login_btn);

		nickNameEdt.addTextChangedListener(new TextWatcher() {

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
				// The hint is hidden as soon as any text is typed, spaces included, and shown
				// again once the field is empty.
				if (s.toString().length() > 0)
					hintTxt.setVisibility(View.GONE);
				else
					hintTxt.setVisibility(View.VISIBLE);

			}
		});

		closeImg.setOnClickListener(this);
		loginBtn.setOnClickListener(this);

		setDialogAttribute();
	}

	/**
	 * 将窗口宽度设为屏幕宽度
	 */
	private void setDialogAttribute() {
		// The cast fails for a non-Activity context. The attributes changed belong to the
		// dialog's window.
		Window window = loginDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Makes the dialog as wide as the default display, measured in pixels.
		lp.width = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth();
		window.setAttributes(lp);
	}

	/**
	 * 微信授权登陆
	 */
	public void WXLogin() {
		// Asks for the snsapi_userinfo scope; no response to this request is handled in this
		// class.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		api.sendReq(req);
	}

	/**
	 * 昵称登陆
	 */
	public void NickNameLogin() {
		// Nothing clears nickNameEdt, so the dialog shows any text left from an earlier use.
		loginDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_close_img:
			loginDialog.dismiss();
			break;
		case R.id.login_btn:
			// An empty nickname only shows a toast and sends nothing. Type "update" sends the
			// saved token with isFirstLogin false. Any other type, including null, is treated as a
			// first login.
			if(!"".equals(nickNameEdt.getText().toString())){
				if("update".equals(type)){
					loginRequest(false, nickNameEdt.getText().toString());
					// The toast texts are stored right after the request is started, before any of
					// its callbacks can run on this thread.
					setErrToastInfo("更改失败");
					setSucToastInfo("更改成功");
				}else{
					loginRequest(true, nickNameEdt.getText().toString());
					setSucToastInfo("登录成功");
					setErrToastInfo("登录失败");
				}
			}else{
				Toast.makeText(context, "昵称不能为空，请核对后重新输入", Toast.LENGTH_SHORT).show();
				
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the saved private_token with a new nickname and, when the server answers with error
	 * "0", stores the returned user as loginRequest does. Unlike loginRequest, it shows no
	 * progress, does nothing on failure and calls neither listener.
	 */
	public void refreshRequest(String nickName) {
		String private_token = sp.getString("private_token", "");
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		RequestParams params = new RequestParams();

		params.put("private_token", private_token);
		params.put("uuid", "");
		params.put("nickname", nickName);

		client.post("https://www.server.example/api/users/nickname_login.json", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json = new String(responseBody);

						try {
							JSONObject jsonObject = new JSONObject(json);
							String error = jsonObject.getString("error");
							// Any other error value leaves the dialog open and the preferences
							// unchanged; a missing key raises JSONException, which is caught
							// below.
							if ("0".equals(error)) {
								loginDialog.dismiss();

								JSONObject jsonObject2 = jsonObject
										.getJSONObject("user");
								String nickname = jsonObject2
										.getString("nickname");
								String uuid = jsonObject2.getString("uuid");
								String token = jsonObject2
										.getString("private_token");

								SharedPreferences sharedPreferences = context
										.getSharedPreferences("theme_style",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("user_name", nickname);
								editor.putString("user_head", "");
								editor.putString("uuid", uuid);
								editor.putString("private_token", token);
								editor.putBoolean("isUserLogin", true);

								Intent intent = new Intent("com.telvavio.islogin");
								context.sendBroadcast(intent);
								
								editor.putBoolean("isWXLogin", false);

								editor.commit();

								handler.sendEmptyMessage(4);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * isFirstLogin true sends an empty token and false sends the token saved in preferences; uuid
	 * is always sent empty. The loading indicator stays up until onFinish, which the library calls
	 * after either success or failure.
	 */
	public void loginRequest(boolean isFirstLogin, String nickName) {
		String private_token = sp.getString("private_token", "");
		loading = new MyLoading(context);
		loading.showProgress();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		RequestParams params = new RequestParams();
		if (isFirstLogin) {
			params.put("private_token", "");
			params.put("uuid", "");
			params.put("nickname", nickName);
		} else {
			params.put("private_token", private_token);
			params.put("uuid", "");
			params.put("nickname", nickName);
		}

		client.post("https://www.server.example/api/users/nickname_login.json", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
						loading.dissmiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The response bytes are decoded with the platform default charset.
						String json = new String(responseBody);

						try {
							JSONObject jsonObject = new JSONObject(json);
							String error = jsonObject.getString("error");
							// Only error "0" counts as success. The user fields are then saved
							// with isUserLogin true and isWXLogin false, the broadcast goes out
							// before commit, the Handler gets message 4, and
							// finishActivityListener is called if one is set.
							if ("0".equals(error)) {
								loginDialog.dismiss();

								JSONObject jsonObject2 = jsonObject
										.getJSONObject("user");
								String nickname = jsonObject2
										.getString("nickname");
								String uuid = jsonObject2.getString("uuid");
								String token = jsonObject2
										.getString("private_token");

								SharedPreferences sharedPreferences = context
										.getSharedPreferences("theme_style",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("user_name", nickname);
								editor.putString("user_head", "");
								editor.putString("uuid", uuid);
								editor.putString("private_token", token);
								editor.putBoolean("isUserLogin", true);

								editor.putBoolean("isWXLogin", false);
								
								Intent intent = new Intent("com.telvavio.islogin");
								context.sendBroadcast(intent);

								editor.commit();
								
								handler.sendEmptyMessage(4);
								if (finishActivityListener != null) {
									finishActivityListener.finishActivity();
								}
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Runs when the request itself fails, for example on a timeout after the
						// 20000 ms limit or a non-success status, but not when the server answers
						// with a non-zero error.
						if (changeHintListener != null)
							changeHintListener.changeHint();
					}
				});
	}

	public void setSucToastInfo(String success) {
		this.successToast = success;
	}

	public void setErrToastInfo(String error) {
		this.errorToast = error;
	}

	/**
	 * 设置登录控件类型
	 * 
	 * @param type
	 */
	public void setDialogType(String type) {
		this.type = type;
	}

	public FinishActivityListener getFinishActivityListener() {
		return finishActivityListener;
	}

	public void setFinishActivityListener(
			FinishActivityListener finishActivityListener) {
		this.finishActivityListener = finishActivityListener;
	}

	public ChangeHintListener getChangeHintListener() {
		return changeHintListener;
	}

	public void setChangeHintListener(ChangeHintListener changeHintListener) {
		this.changeHintListener = changeHintListener;
	}

	/**
	 * Set by the caller to close its screen after a successful loginRequest.
	 */
	public interface FinishActivityListener {
		public void finishActivity();
	}

	/**
	 * Set by the caller to update its hint when a loginRequest fails.
	 */
	public interface ChangeHintListener {
		public void changeHint();
	}
}
