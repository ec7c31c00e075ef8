/*
 * Settings screen with a back button, a password row, a questions row and a logout button. Login
 * state comes from the isUserLogin and isWXLogin flags in the theme_style preferences, read in
 * onCreate and again in onResume, so the logout button and the password route follow changes made
 * on other screens. The password row leads to login, password change or phone binding, depending
 * on those flags and the stored phone. Logout asks for confirmation, blanks the stored user data,
 * broadcasts the change and opens the main screen.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.personal.BindCellActivity;
import com.telvavio.travel.personal.UpdatePwdActivity;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rl_left,rl_right,rl_updatePwd,rl_question;
	private TextView tv_personal_title;
	private boolean islogin,isWxLogin;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		sp=getSharedPreferences("theme_style", 0);
		islogin = sp.getBoolean("isUserLogin", false);
		isWxLogin = sp.getBoolean("isWXLogin", false);
		initView();
	}
	private void initView() {
		rl_left=(RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title=(TextView) findViewById(R.id.tv_personal_title);
		tv_personal_title.setText("设置");
		rl_right=(RelativeLayout) findViewById(R.id.rl_right);
		rl_left.setOnClickListener(this);
		// The logout button is shown only for a logged-in user; onResume repeats this check.
		if (islogin) {
			rl_right.setVisibility(View.VISIBLE);
		}else{
			rl_right.setVisibility(View.GONE);
		}
		rl_right.setOnClickListener(this);
		// The password and questions rows use the lin_nickname and lin_sex ids from the layout.
		rl_updatePwd=(RelativeLayout) findViewById(R.id.lin_nickname);
		rl_question=(RelativeLayout) findViewById(R.id.lin_sex);
		rl_updatePwd.setOnClickListener(this);
		rl_question.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lin_nickname:
				// Routing: a logged-out user goes to login; a logged-in user without WeChat goes
				// to password change; a WeChat user goes there only with a stored phone, and
				// otherwise to phone binding first.
				if (islogin){
					//非微信用户直接进入更改密码
					if (!isWxLogin){
						Intent intent=new Intent(SettingActivity.this,UpdatePwdActivity.class);
						startActivity(intent);
						//微信用户，首先需要判断是否绑定手机号
					}else {
						String phone=sp.getString("user_phone","");
						//已经绑定手机号 跳到修改密码界面
						if (!("".equals(phone) || phone == null )){
							Intent intent=new Intent(SettingActivity.this,UpdatePwdActivity.class);
							startActivity(intent);
							//没有绑定手机号 跳到绑定手机号界面
						}else{
							Intent intent_bind = new Intent(SettingActivity.this, BindCellActivity.class);
							startActivity(intent_bind);
						}
					}
				}else{
					Intent intent_login = new Intent(SettingActivity.this, LoginNicknameActivity.class);
					startActivity(intent_login);
				}
				break;
			case R.id.lin_sex:
				Intent intent_question = new Intent(SettingActivity.this, OftenQuestionActivity.class);
				startActivity(intent_question);
				break;
			case R.id.rl_left:
				finish();
				break;
			case R.id.rl_right:
				setDialog();
				break;
		}

	}

	private void setDialog(){
		AlertDialog	dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Blanks every stored user field and clears both login flags; commit writes
				// synchronously, so the flags are already false before the broadcast is sent.
				SharedPreferences sp=getSharedPreferences("theme_style", 0);
				SharedPreferences.Editor editor=sp.edit();
				editor.putString("user_sex","");
				editor.putString("user_phone","");
				editor.putString("user_name","");
				editor.putString("user_head","");
				editor.putString("uuid","");
				editor.putString("private_token","");
				editor.putBoolean("isUserLogin",false);
				editor.putBoolean("isWXLogin",false);
				editor.commit();
				// The broadcast with action com.telvavio.android.USER_CHANGE lets registered
				// receivers react to the logout.
				Intent mIntent = new Intent("com.telvavio.android.USER_CHANGE");
				//发送广播
				sendBroadcast(mIntent);
				//退出登录后进入首页
				Intent intent =  new Intent(SettingActivity.this, MainActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.setTitle("提示");
		dialog.setMessage("确定注销？");
		if (!dialog.isShowing()){
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume: after logging in on another screen, for example, the logout
		// button appears on return.
		islogin = sp.getBoolean("isUserLogin", false);
		isWxLogin = sp.getBoolean("isWXLogin", false);
		if (islogin) {
			rl_right.setVisibility(View.VISIBLE);
		}else{
			rl_right.setVisibility(View.GONE);
		}
		// Analytics page and session tracking, paired with the calls in onPause.
		MobclickAgent.onPageStart(getResources().getString(R.string.setting));
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.setting));
		MobclickAgent.onPause(this);
	}
}
