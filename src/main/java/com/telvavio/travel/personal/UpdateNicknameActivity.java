/*
 * Edits the user's nickname and saves it to the server. Three things decide whether a name may be
 * sent: a word list loaded from an asset at start-up, an input filter that caps the text by a
 * weighted length, and checks run when save is pressed. An accepted name is trimmed and posted
 * with the private token from the "theme_style" preferences. A successful reply rewrites the
 * cached profile, sends message 4 to MainActivity.handler1 and closes the screen.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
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

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNicknameActivity extends Activity implements View.OnClickListener{
	private TextView tv_personal_title,tv_right;
	private RelativeLayout rl_left,rl_right;
	private ImageView iv_cancel;
	private EditText et_headname;
	private SharedPreferences sp;

	/**
	 * Banned words, one per CRLF-separated line of the asset. The list stays empty if the asset
	 * cannot be read, and then no name is rejected for its words.
	 */
	private ArrayList<String> list_words;
	/**
	 * Reset on every save press by the word scan, and read only after the length and empty checks.
	 */
	private boolean errorName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatenickname);
		sp = this.getSharedPreferences("theme_style", Context.MODE_PRIVATE);
		// Runs before initView so the list exists before any save press scans it.
		initSensitiveWord();
		initView();
	}
	
	private void initSensitiveWord(){
		list_words = new ArrayList<String>();
		try {
			// available() is taken as the whole asset size, and a single read fills the buffer.
			InputStream in = getResources().getAssets().open("sensitiveword.txt");
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			String str = EncodingUtils.getString(buffer, "UTF-8");
			String[] strs = str.split("\r\n");
			for(int i=0;i<strs.length;i++){
				list_words.add(strs[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initView() {
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_personal_title.setText("昵称");
		rl_left.setOnClickListener(this);
		tv_right.setText("保存");
		rl_right.setOnClickListener(this);
		
		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(this);
		
		et_headname = (EditText) findViewById(R.id.et_headname);
		// The filter is installed before the stored name is set, so the prefilled text also passes
		// through it.
		et_headname.setFilters(new InputFilter[]{filter});
		String temp = sp.getString("user_name", "");
		if(!("".equals(temp))){
			et_headname.setText(temp);
			et_headname.setSelection(temp.length());
		}
		et_headname.setOnClickListener(this);
		// 设置文本监听,控制输入框显示
		et_headname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field has text; an empty field shows the
				// hint instead.
				if (s.toString().length() > 0) {
					iv_cancel.setVisibility(View.VISIBLE);
				} else {
					iv_cancel.setVisibility(View.GONE);
					et_headname.setHint("昵称限定8个汉字以内");
				}
			}
		});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getResources().getString(R.string.updatenickname));
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getResources().getString(R.string.updatenickname));
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_cancel:
			et_headname.setText("");
			iv_cancel.setVisibility(View.GONE);
			et_headname.setHint("昵称限定8个汉字以内");
			break;
		case R.id.rl_left:
			finish();
			break;
		case R.id.rl_right:
			errorName = false;
			String str_name = et_headname.getText().toString();
			// Empty entries are skipped because every string contains the empty string, and a
			// trailing CRLF in the asset would produce one. The name is trimmed for the scan.
			for (int i = 0; i < list_words.size(); i++) {
				if (str_name.trim().contains(list_words.get(i))&&!("".equals(list_words.get(i)))) {
					errorName = true;
					break;
				}
			}
			// Checks run in order: too many characters, then blank after trimming, then a banned
			// word. The first that fails shows its toast and stops the save. This check counts
			// every character as one, unlike the weighted filter.
			if(str_name.length()!=0&&str_name.length()>maxLen){
				Util.setToast(this, "昵称限定8个汉字以内");
				break;
			}
			if("".equals(str_name.trim())){
				Util.setToast(this, "昵称不可为空");
				break;
			}
			if(errorName){
				Util.setToast(this, "昵称包含非法字符");
				break;
			}
			SaveUpdateName();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * 保存更新资料
	 */
	private void SaveUpdateName() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		HttpEntity httpEntery = null;
		JSONObject paramsJson = new JSONObject();
		// http参数拼接
		JSONObject jsonRel = new JSONObject();
		// Trimmed here, so the value sent can be shorter than the text that was length-checked.
		String nickname = et_headname.getText().toString().trim();
		try {
			if (nickname != null) {
				jsonRel.put("nickname", nickname);
			}
			
			paramsJson.put("private_token", sp.getString("private_token", ""));
			paramsJson.put("user", jsonRel);
			Log.i("update", jsonRel.toString());
			// Encoded as UTF-8 so that non-ASCII nicknames reach the server intact.
			httpEntery = new StringEntity(paramsJson.toString(), "utf-8");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final MyLoading loading = new MyLoading(this);
		loading.showProgress();
		String url = "https://www.travel-api.example/api/users/update_info.json";
		client.post(this, url, httpEntery, "application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						loading.dissmiss();
						try {
							JSONObject json = new JSONObject(new String(responseBody));
							// "0" caches every returned field, commits, then sends message 4 and
							// closes; "12" and "9" show dialogs; other codes do nothing. A missing
							// key throws before commit, so nothing is stored.
							if("0".equals(json.getString("error"))){
								JSONObject user = json.getJSONObject("user");
								String nickname = user.getString("nickname");
								String uuid = user.getString("uuid");
								String token = user.getString("private_token");
								String sex = user.getString("sex");
								String phone = user.getString("phone");
								SharedPreferences.Editor edit = sp.edit();
								edit.putString("user_name", nickname);
								edit.putString("user_head", user.getString("headimgurl"));
							    edit.putString("uuid", uuid);
							    edit.putString("user_sex", sex);
							    edit.putString("user_phone", phone);
							    edit.putString("private_token", token);
							    edit.putBoolean("isUserLogin", true);
							    edit.commit();
							    MainActivity.handler1.sendEmptyMessage(4);
							    finish();
							}else if("12".equals(json.getString("error"))){
								new BackMainDialog(UpdateNicknameActivity.this).showProgress("错误","当前帐号已在其他地方登陆！", true);
							}else if("9".equals(json.getString("error"))){
								new BackMainDialog(UpdateNicknameActivity.this).showProgress("错误","未知错误，请重新操作！", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dissmiss();
					}
				});
	}
	
	/**
	 * Weighted limit for the filter: ASCII characters count 1 and all others count 2. So 16 allows
	 * 16 ASCII characters or 8 wider ones such as Chinese.
	 */
	final int maxLen = 16;// 要计算的字符数长度

	/**
	 * Weighs all text already in the field, then takes as much of the typed source as fits.
	 * Example: the field holds 7 Chinese characters (14) and "abc" is typed. 'a' makes 15, 'b'
	 * makes 16 and 'c' makes 17, which is over, so sindex drops from 3 to 2 and only "ab" is kept.
	 */
	InputFilter filter = new InputFilter() {
		// 最大输入长度
		public CharSequence filter(CharSequence src, int start, int end,
				Spanned dest, int dstart, int dend) {
			int dindex = 0;
			int count = 0;
			// The loop stops once count passes maxLen, leaving dindex one past the character that
			// crossed the limit.
			while (count <= maxLen && dindex < dest.length()) {
				char c = dest.charAt(dindex++);
				if (c < 128) {
					count = count + 1;
				} else {
					count = count + 2;
				}
			}
	 
			if (count > maxLen) {
				return dest.subSequence(0, dindex - 1);
			}
	 
			int sindex = 0;
			while (count <= maxLen && sindex < src.length()) {
				char c = src.charAt(sindex++);
				if (c < 128) {
					count = count + 1;
				} else {
					count = count + 2;
				}
			}
	 
			if (count > maxLen) {
				// Drops the last source character taken, the one that pushed count past maxLen.
				sindex--;
			}
	 
			return src.subSequence(0, sindex);
		}
	};
}
