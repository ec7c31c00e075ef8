/*
 * Lets the user pick male or female and saves the choice to the server. initData preselects a
 * choice from "user_sex" in the "theme_style" preferences. Clicks on the two rows move the check
 * image and the sex field together, and the save button posts that field with the stored private
 * token. A successful reply rewrites the cached user profile in the same preferences, sends
 * message 4 to MainActivity.handler1 and closes the screen.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.MainActivity;
import com.telvavio.travel.R;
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

public class SelectSexActivity extends Activity implements View.OnClickListener{
	private RelativeLayout lin_male,lin_female;
	private ImageView iv_male,iv_female;
	private TextView tv_personal_title;
	private RelativeLayout rl_left,rl_right;
	/**
	 * Pending choice, which saveUpdateSex sends; it holds the user's pick, not what the server
	 * holds.
	 */
	private String sex;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectsex);
		// Opened before initData reads the stored sex. initView must also run before initData,
		// because initData toggles the check images that initView looks up.
		sp = this.getSharedPreferences("theme_style", Context.MODE_PRIVATE);
		initView();
		initData();
	}
	
	private void initData() {
		//1.判断性别
		sex = sp.getString("user_sex", "");
		// With no stored sex the screen defaults to male, so saving without touching either row
		// sends "male". Any other stored value leaves both images as the layout sets them and is
		// sent back unchanged.
		if(!("".equals(sex))){
			if("male".equals(sex)){
				iv_female.setVisibility(View.GONE);
				iv_male.setVisibility(View.VISIBLE);
			}else if("female".equals(sex)){
				iv_female.setVisibility(View.VISIBLE);
				iv_male.setVisibility(View.GONE);
			}
		}else{
			sex = "male";
			iv_female.setVisibility(View.GONE);
			iv_male.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void initView() {
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		rl_left.setOnClickListener(this);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		tv_personal_title.setText("性别");
		
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		TextView tv_right = (TextView) findViewById(R.id.tv_right);
		tv_right.setText("保存");
		
		
		
		lin_male = (RelativeLayout) findViewById(R.id.lin_male);
		lin_female = (RelativeLayout) findViewById(R.id.lin_female);
		lin_male.setOnClickListener(this);
		lin_female.setOnClickListener(this);
		iv_male = (ImageView) findViewById(R.id.iv_male);
		iv_female = (ImageView) findViewById(R.id.iv_female);
		rl_right.setOnClickListener(this);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking is keyed by this string resource, and onPause ends the same page
		// name so start and end pair up.
		MobclickAgent.onPageStart(getResources().getString(R.string.selectsex));
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.selectsex));
		MobclickAgent.onPause(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each row updates the check mark and the sex field together; nothing is sent until the
		// save button is pressed.
		case R.id.lin_male:

			iv_female.setVisibility(View.GONE);
			iv_male.setVisibility(View.VISIBLE);
			sex = "male";
			break;
		case R.id.lin_female:
			iv_female.setVisibility(View.VISIBLE);
			iv_male.setVisibility(View.GONE);
			sex = "female";
			break;
		case R.id.rl_left:
			finish();
			break;
		case R.id.rl_right:
			saveUpdateSex();
			break;
		default:
			break;
		}

	}
	/**
	 * 保存更新资料
	 */
	private void saveUpdateSex() {
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout is in milliseconds, so a request gives up after 10 seconds and ends in
		// onFailure.
		client.setTimeout(10000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		// http参数拼接
		JSONObject jsonRel = new JSONObject();
		try {
			// The body takes the form {"private_token": ..., "user": {"sex": ...}}, and the sex
			// key is left out when sex is empty.
			if (sex != null && !("".equals(sex))) {
				jsonRel.put("sex", sex);
			}
			
			paramsJson.put("private_token", sp.getString("private_token", ""));
			paramsJson.put("user", jsonRel);
			Log.i("update", jsonRel.toString());
			httpEntery = new StringEntity(paramsJson.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		String url = "https://www.travel-api.example/api/users/update_info.json";
		// The loading indicator shown above is dismissed first in both callbacks, so it closes on
		// any reply or failure.
		client.post(this, url, httpEntery, "application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						loading.dissmiss();
						try {
							JSONObject json = new JSONObject(new String(responseBody));
							// The error field picks the branch: "0" is success, "12" and "9" show
							// a dialog, and any other code does nothing visible. A missing key in
							// the user object throws before commit, so no edit is stored and the
							// screen stays open.
							if("0".equals(json.getString("error"))){
								JSONObject user = json.getJSONObject("user");
								String nickname = user.getString("nickname");
								String uuid = user.getString("uuid");
								String token = user.getString("private_token");
								String sex = user.getString("sex");
								String phone = user.getString("phone");
								// Every profile field in the reply overwrites the cache, including
								// a new private token, not only the sex.
								SharedPreferences.Editor edit = sp.edit();
							    edit.putString("user_name", nickname);
							    edit.putString("user_sex", sex);
							    edit.putString("user_phone", phone);
							    edit.putString("user_head", user.getString("headimgurl"));
							    edit.putString("uuid", uuid);
							    edit.putString("private_token", token);
							    edit.putBoolean("isUserLogin", true);
							    MainActivity.handler1.sendEmptyMessage(4);
							    edit.commit();
							    finish();
							}else if("12".equals(json.getString("error"))){
								new BackMainDialog(SelectSexActivity.this).showProgress("错误","当前帐号已在其他地方登陆！", true);
							}else if("9".equals(json.getString("error"))){
								new BackMainDialog(SelectSexActivity.this).showProgress("错误","未知错误，请重新操作！", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A network or HTTP failure only hides the loading view; the choice is
						// kept and save can be pressed again.
						loading.dissmiss();
					}
				});
	}
	
}
