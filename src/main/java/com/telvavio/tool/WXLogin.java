/*
 * Rebuilds the user-info JSON from the name and head image saved in preferences and posts it to
 * MainActivity's static handler1.
 */
package com.telvavio.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.telvavio.travel.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信用户信息更新. WeChat's own servers are not contacted here, so the refresh hands MainActivity
 * the WeChat user saved in the "theme_style" preferences.
 */
public class WXLogin {
	private Context context;

	public WXLogin(Context context) {
		this.context = context;
	}

	/**
	 * Sends MainActivity message 5 with the saved user as JSON, under the keys of WeChat's
	 * user-info reply ("nickname", "headimgurl").
	 */
	public void getUserInfo() {
		// Missing keys give "" in the JSON rather than being left out.
		SharedPreferences sp = context.getSharedPreferences("theme_style", 0);
		JSONObject json = new JSONObject();
		try {
			json.put("nickname", sp.getString("user_name", ""));
			json.put("headimgurl", sp.getString("user_head", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// MainActivity.handler1 must already be non-null; the message carries what 5 and the JSON
		// string as obj.
		Message msg = MainActivity.handler1.obtainMessage(5, json.toString());
		MainActivity.handler1.sendMessage(msg);
	}
}
