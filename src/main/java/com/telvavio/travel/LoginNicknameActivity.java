/*
 * Signs a user in with a phone number and password against the login service, or checks a nickname
 * against a local word list and passes it to UserLogin, and closes itself when either path or a
 * sub-screen reports success. Edits in the phone and password fields post HANDLER_LOGIN_STATUS to
 * handler, which makes rl_login clickable only while both fields are non-blank. A click on
 * rl_login runs format checks and then loginUser, which stores the returned profile in the
 * "theme_style" preferences and broadcasts the change. Receiver is registered in onCreate and
 * unregistered in onDestroy, and any broadcast it receives closes the screen.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.tool.UserLogin;
import com.telvavio.travel.personal.ForgetPwdActivity;
import com.telvavio.travel.personal.RegisterActivity;
import com.telvavio.util.MethodUtil;
import com.telvavio.util.Util;
import com.telvavio.view.BackMainDialog;
import com.telvavio.view.HintDialog;
import com.telvavio.view.MyLoading;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginNicknameActivity extends Activity implements
		View.OnClickListener, UserLogin.ChangeHintListener, HintDialog.finishActivityListener,
		UserLogin.FinishActivityListener {
	/**
	 * Created at the end of onCreate; the text watchers use it only on later edits, and by then it
	 * is set.
	 */
	private Handler handler;
	private ImageView cell_delete_img, pwd_delete_img;
	private EditText et_register, et_pwd;
	private Button login_btn;
	private RelativeLayout rl_left, rl_right, rl_login,rl_forget_pwd;
	private TextView tv_personal_title, tv_right, tv_hint_txt;
	private EditText et_nickname;
	private ImageView iv_clean,iv_weixin_login;
	private String [] words; 
	/**
	 * Filled by initSensitiveWord with one entry per asset line; it stays empty if the asset can't
	 * be read, and then the word check passes every nickname.
	 */
	private ArrayList<String> list_words;
	/**
	 * Reset to false on each nickname click, then set to true if the trimmed nickname contains any
	 * listed word.
	 */
	private boolean errorName;
	// 数据
	private static final int INTENT_REGISTER_BACK = 1, INTENT_FORGET_BACK = 2;
	/**
	 * The DIALOG_* values choose the positive-button action in setDialog; HANDLER_LOGIN_STATUS is
	 * the message what value that handler reads.
	 */
	protected static final int DIALOG_NO_REGISTER = 3, DIALOG_NO_FORGETPWD = 4,
			HANDLER_LOGIN_STATUS = 0; // 弹框
	private UserLogin login;
	private TextView tv_title, tv_hint;
	private RelativeLayout rel_back;
	private Receiver receiver;
	/**
	 * The "update" extra; when it equals "update", the nickname goes out through
	 * loginRequest(false, ...) and the timeout hint refers to a change instead of a login.
	 */
	private String update;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// UserLogin is given MainActivity.handler1 and calls back into this activity through
		// changeHint and finishActivity, so both listeners are set before any request can start.
		login = new UserLogin(this, MainActivity.handler1);
		login.setChangeHintListener(this);
		login.setFinishActivityListener(this);
		
		initSensitiveWord();
		
		IntentFilter filter = new IntentFilter("com.telvavio.travel.finishactivity");
		receiver = new Receiver();
		// Must be balanced by unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
		
		update= getIntent().getStringExtra("update");
		
		// 网络检测
		if (!MethodUtil.init(this).isPhoneNetAvailable()) {
			Util.checkNetDiolog(LoginNicknameActivity.this);
		}

		initView();

		handler = new Handler() {
			public void dispatchMessage(android.os.Message msg) {
				super.dispatchMessage(msg);
				switch (msg.what) {
				case HANDLER_LOGIN_STATUS:
					// 登录按钮是否可点击状态改变
					String cell = et_register.getText().toString().trim();
					String pwd = et_pwd.getText().toString().trim();

					// Both values are trimmed, so a field holding only spaces counts as empty; a
					// valid phone with a password of "   " keeps the button dimmed.
					if (!"".equals(cell) && !"".equals(pwd)) {
						rl_login.setOnClickListener(LoginNicknameActivity.this);
						rl_login.setBackgroundResource(R.drawable.red_btn);
					} else {
						// Removing the listener, and not only changing the background, is what
						// stops a click from reaching onClick.
						rl_login.setOnClickListener(null);
						rl_login.setBackgroundResource(R.drawable.red_fuzzy_btn);
					}
					break;
				default:
					break;
				}
			};
		};
	}

	/** 初始化 */
	private void initView() {
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_right.setText("注册");
		tv_personal_title.setText("登录");

		rl_left.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		
		
		rl_login = (RelativeLayout) findViewById(R.id.rl_login);
		et_register = (EditText) findViewById(R.id.et_register);

		// cell_delete_img and handler are assigned later in this method and in onCreate, but these
		// callbacks fire only on edits made after onCreate returns.
		et_register.addTextChangedListener(new TextWatcher() {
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
				// The clear icon shows only while the field has text; the login button state is
				// then checked again.
				if (s.toString().length() > 0) {
					cell_delete_img.setVisibility(View.VISIBLE);
				} else {
					cell_delete_img.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(HANDLER_LOGIN_STATUS);
			}
		});

		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd.addTextChangedListener(new TextWatcher() {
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
					pwd_delete_img.setVisibility(View.VISIBLE);
				} else {
					pwd_delete_img.setVisibility(View.GONE);
				}

				handler.sendEmptyMessage(HANDLER_LOGIN_STATUS);
			}
		});

		cell_delete_img = (ImageView) findViewById(R.id.cell_delete_img);
		pwd_delete_img = (ImageView) findViewById(R.id.pwd_delete_img);
		cell_delete_img.setOnClickListener(this);
		pwd_delete_img.setOnClickListener(this);
	
		iv_weixin_login=(ImageView)findViewById(R.id.iv_weixin_login);
		iv_weixin_login.setOnClickListener(this);
		rl_forget_pwd=(RelativeLayout)findViewById(R.id.rl_forget_pwd);
		rl_forget_pwd.setOnClickListener(this);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);
	}
	
	/**
	 * Reads the whole asset into one buffer sized by available(), decodes it as UTF-8 and splits
	 * it on CRLF, so each line becomes one banned word. Any exception is printed and leaves
	 * list_words empty.
	 */
	private void initSensitiveWord() {
		
		list_words = new ArrayList<String>();
		try {
            InputStream in = getResources().getAssets().open("sensitiveword.txt");
           
            int length = in.available();
            byte [] buffer = new byte[length];
                  // 将读取的内容写到buffer
            in.read(buffer);
            in.close();
            
            String content = EncodingUtils.getString(buffer, "UTF-8");
            // A file with LF-only line endings is not split, so it becomes one long entry.
            String[] words = content.split("\r\n"); // 敏感词组

            for (int i = 0; i < words.length; i++) {
                // 添加到list
            	list_words.add(words[i]);
            }


            return;
			         
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired across onResume and onPause under the same name so the
		// analytics library can time the page.
		MobclickAgent.onPageStart(getResources().getString(
				R.string.login));
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(
				R.string.login));
		MobclickAgent.onPause(this);
	}
/**
 * 事件处理
 * 
 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 清除登录
		case R.id.cell_delete_img:
			cell_delete_img.setVisibility(View.GONE);
			et_register.setText("");
			break;
		// 清除密码
		case R.id.pwd_delete_img:
			pwd_delete_img.setVisibility(View.GONE);
			et_pwd.setText("");
			break;
		// 登录
		case R.id.rl_login:
			String cell = et_register.getText().toString().trim();
			String pwd = et_pwd.getText().toString();
			// The phone needs at least 11 characters and must pass Util.verifyCell; the password
			// needs at least 6 characters and must pass Util.verifyNumOrABC. If both fail, only
			// the phone error is shown.
			if (cell.length() >= 11 && Util.verifyCell(cell)) {
				if (pwd.length() >= 6 && Util.verifyNumOrABC(pwd)) {
					loginUser();
				} else {
					Util.setToast(this, "密码输入错误");
				}
			} else {
				Util.setToast(this, "手机号错误");
			}
			break;
		// 微信登录
		case R.id.iv_weixin_login:
			// 检测手机是否安装微信
			if (Util.isHasWX(this)) {
			    login.WXLogin();
			} else {
				HintDialog dialog = new HintDialog(this);
				dialog.setTitle("登录失败");
				dialog.setMessage("没有找到微信，请安装后重新登录");
				dialog.showProgress();
			}
			break;
		case R.id.login_btn:
			
			// 关键字检测
			errorName = false;
			String name=et_nickname.getText().toString();
			
			// The empty-word guard matters because every string contains "", so a blank line in
			// the asset would otherwise reject every nickname.
			for(int i=0;i<list_words.size();i++){
				if(name.trim().contains(list_words.get(i))&&!"".equals(list_words.get(i))){
					errorName = true;
                  break;
				}
			}
			
			
			// 数据检测
			//检测2个字符16个字符
			if((name.length()!=0&&name.length()<2)||name.length()>16){
            	tv_hint.setVisibility(View.VISIBLE);
            	tv_hint.setText("昵称输入限定2~16个字符！");
            }
			else if("".equals(name.trim())){
            	tv_hint.setVisibility(View.VISIBLE);
            	tv_hint.setText("昵称不能为空，请核对后重新输入！");
            }else if(errorName){
            	tv_hint.setVisibility(View.VISIBLE);
            	tv_hint.setText("当前昵称包含非法字符，请核对后重新输入！");
            }else{
				// The nickname is sent untrimmed, as typed, although the checks above trimmed it
				// for the emptiness and word tests.
				if(update!=null&&"update".equals(update)){
					login.loginRequest(false ,et_nickname.getText().toString());
				}else{
					login.loginRequest(true, et_nickname.getText().toString());
				}
             }
			break;
		
		case R.id.rl_left:
			finish();

			break;

		case R.id.rl_right:
			// The result comes back to onActivityResult under INTENT_REGISTER_BACK.
			Intent intent_register = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent_register, INTENT_REGISTER_BACK);
			break;
			
		// 忘记密码
		case R.id.rl_forget_pwd:
			Intent intent = new Intent(this, ForgetPwdActivity.class);
			// Passes the typed phone number so the reset screen starts with it.
			intent.putExtra("cell", et_register.getText().toString().trim());
			startActivityForResult(intent, INTENT_FORGET_BACK);	
			break;

		default:
			break;
		}
	}
	
	/**
	 * 登录请求
	 *
	 */
	private void loginUser(){
		
		// Requests time out after 10000 ms.
		AsyncHttpClient client = new AsyncHttpClient();
    	client.setTimeout(10000);
    	HttpEntity httpEntery = null;
    	
    	// The body has the form {"user":{"zone":"86","phone":...,"password":...}}, with the phone
    	// and password both trimmed.
    	JSONObject paramsJson = new JSONObject();
    	
    	JSONObject jsonRel = new JSONObject();
    	try {
    		jsonRel.put("zone", "86");
			jsonRel.put("phone", et_register.getText().toString().trim());
			jsonRel.put("password", et_pwd.getText().toString().trim());
			paramsJson.put("user", jsonRel);
			httpEntery = new StringEntity(paramsJson.toString());

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
    	// 等待状态提示
    	final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		
		// On failure the callback only dismisses the loading dialog, and the user sees no message.
		client.post(this, "https://www.travel-service.example/api/users/login.json", httpEntery,
				"application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						loading.dissmiss();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

						loading.dissmiss();
						try {
							// If a key is missing from the reply, a JSONException is thrown; it is
							// printed and the screen stays open with no message.
							JSONObject json = new JSONObject(new String(arg2));
							// 登陆成功
							if ("0".equals(json.getString("error"))) {
							
								JSONObject jsonObject2 = json.getJSONObject("user");

								String nickname = jsonObject2.getString("nickname");
								String uuid = jsonObject2
										.getString("uuid");
								String token = jsonObject2
										.getString("private_token");
								String sex = jsonObject2.getString("sex");
								String phone = jsonObject2.getString("phone");
								String headurl = jsonObject2.getString("headimgurl");

								// The profile fields and the token go into the "theme_style"
								// preferences, with isUserLogin set to true and isWXLogin set to
								// false.
								SharedPreferences.Editor editor = getSharedPreferences(
										"theme_style", 0).edit();
								editor.putString("user_sex", sex);
								editor.putString("user_phone", phone);
								editor.putString("user_name", nickname);
								editor.putString("user_head", headurl);
								editor.putString("uuid", uuid);
								editor.putString("private_token", token);
								editor.putBoolean("isUserLogin", true);
								editor.putBoolean("isWXLogin", false);
								Intent intent = new Intent(
										"com.telvavio.islogin");
								sendBroadcast(intent);
								// commit writes the preferences synchronously on this thread.
								editor.commit();
								Util.setToast(LoginNicknameActivity.this,
										"登录成功");
								// 更新个人中心
								MainActivity.handler1
										.sendEmptyMessage(4);

								// 个人中心安全设置状态改变
								Intent mIntent = new Intent(
										"com.telvavio.android.USER_CHANGE");
								sendBroadcast(mIntent);
								
								// 退出
								finish();

							} else {
								// 18:密码错误
								if ("18".equals(json.getString("error"))) {
									Util.setToast(LoginNicknameActivity.this, "密码错误");

								} else if ("5".equals(json.getString("error"))) {
									// Offers, through setDialog, to open registration with the
									// phone number filled in.
									setDialog("提示",
											"您当前手机号未注册，是否现在注册？",
											DIALOG_NO_REGISTER);
								} else if("9".equals(json
										.getString("error"))){
									
									// 未知错误
									BackMainDialog main_dialog=new BackMainDialog(
											LoginNicknameActivity.this);
									
									main_dialog.showProgress("错误", "未知错误，请重新操作！", false);
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
		
	}

	/** 时间提示区*/
	@Override
	public void changeHint() {
		// Called by UserLogin; the wording uses the same update check as the nickname request.
		tv_hint.setVisibility(View.VISIBLE);
		if(update!=null&&"update".equals(update)){
			tv_hint.setText("更改已超时，请稍后再试！");
		}else{
			tv_hint.setText("登录已超时，请稍后再试！");
		}
		
		
	}

	/** 弹框显示 */
	private void setDialog(String title, String message, final int id) {
		// Only DIALOG_NO_REGISTER has a positive action; for any other id, the OK button just
		// closes the dialog.
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (id) {
								case DIALOG_NO_REGISTER:
									Intent intent = new Intent(
											LoginNicknameActivity.this,
											RegisterActivity.class);
									intent.putExtra("cell", et_register.getText().toString().trim());
									startActivityForResult(intent,
											INTENT_REGISTER_BACK);
									break;

								}
							}
						}).create().show();
	}
	
	/**
	 * Result code 4 from registration and 5 from the password-reset screen close this screen too;
	 * any other code leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INTENT_REGISTER_BACK:
			// 注册返回
			if (resultCode == 4) {
				finish();
			}
			break;
		case INTENT_FORGET_BACK:
			if (resultCode == 5) {
				finish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Called by UserLogin and HintDialog when they want this screen closed.
	 */
	@Override
	public void finishActivity() {
		finish();
	}
	   


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		
		MethodUtil.init(this).clear();
	}

	
	/** 广播接收器 */
	class Receiver extends BroadcastReceiver{

		/**
		 * Any broadcast with the finish action closes the screen, whatever extras it carries.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 注销
			finish();
		}
		
	}
}
