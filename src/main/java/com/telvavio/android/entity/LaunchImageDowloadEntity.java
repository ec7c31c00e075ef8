/*
 * Parses the start screen response: toObject reads error and passes the start_screen object to
 * LaunchInfo, which passes its jump object on to JumpInfo, so the three classes mirror the JSON
 * nesting. Every value is optional and copied only when its key exists. A JSONException is
 * printed, not thrown, and ends parsing at that level, leaving later fields at their defaults.
 */
package com.telvavio.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchImageDowloadEntity extends BaseEntity
{
	private static final long serialVersionUID = -7098235718979972691L;

	public String error;

	public LaunchInfo start_screen;

	public static LaunchImageDowloadEntity toObject(String jsonData)
	{
		LaunchImageDowloadEntity entity = new LaunchImageDowloadEntity();
		try
		{
			JSONObject json = new JSONObject(jsonData);

			if (json.has("error"))
			{
				// get(...).toString() accepts any JSON type, so an error given as the number 42 is
				// kept as the text "42".
				entity.error = json.get("error").toString();
			}

			if (json.has("start_screen"))
			{
				entity.start_screen = new LaunchInfo(
						json.getJSONObject("start_screen"));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * 介绍信息
	 */
	public static class LaunchInfo implements Serializable
	{
		private static final long serialVersionUID = 1717093306033850427L;

		LaunchInfo(JSONObject jsondata)
		{
			try
			{
				if (jsondata.has("front"))
					front = jsondata.get("front").toString();
				if (jsondata.has("back"))
					back = jsondata.get("back").toString();
				// movable stays false when the key is absent, so callers cannot tell a missing
				// flag from an explicit false.
				if (jsondata.has("movable"))
					movable = jsondata.getBoolean("movable");
				if (jsondata.has("jump"))
					jump = new JumpInfo(jsondata.getJSONObject("jump"));
				if (jsondata.has("update_time"))
					update_time = jsondata.get("update_time").toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		public JumpInfo jump;
		public boolean movable;
		public String update_time;
		public String front;
		public String back;
	}

	/**
	 * 跳转信息
	 */
	public static class JumpInfo implements Serializable
	{
		private static final long serialVersionUID = -5791632343750741738L;

		JumpInfo(JSONObject jsonObject)
		{
			try
			{
				if (jsonObject.has("type"))
					type = jsonObject.get("type").toString();
				if (jsonObject.has("scheme"))
					scheme = jsonObject.get("scheme").toString();
				if (jsonObject.has("location"))
					location = jsonObject.get("location").toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		public String type;
		public String scheme;
		public String location;
	}
}
