/*
 * Parses one page of the message list: toObject copies error and exhausted as text, builds a
 * MailInfo for each element of list, and keeps anchor as a raw JSONObject. list is set to an empty
 * ArrayList when the key is absent, so callers can iterate it without a null check unless parsing
 * failed earlier. A JSONException stops parsing where it happens and is only printed.
 */
package com.telvavio.android.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮件列表
 */
public class MailListEntity extends BaseEntity
{
	private static final long serialVersionUID = 8444034295986060556L;

	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public String error;
	public String exhausted;
	public ArrayList<MailInfo> list;
	public JSONObject anchor;

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public String getExhausted()
	{
		return exhausted;
	}

	public void setExhausted(String exhausted)
	{
		this.exhausted = exhausted;
	}

	public static MailListEntity toObject(String jsonData)
	{
		MailListEntity entity = new MailListEntity();
		try
		{
			JSONObject json = new JSONObject(jsonData);
			if (json.has("error"))
				entity.error = json.get("error").toString();
			// exhausted keeps the value as text, so a JSON true arrives as "true" and callers must
			// compare strings.
			if (json.has("exhausted"))
				entity.exhausted = json.get("exhausted").toString();
			else
				entity.exhausted = null;

			if (json.has("list"))
			{
				// The list value is turned to text and parsed again as an array; if one element is
				// not an object, the loop stops there, keeping the items added so far, and anchor
				// is never read.
				JSONArray jsonArray = new JSONArray(json.get("list").toString());
				entity.list = new ArrayList<MailInfo>();
				for (int i = 0; i < jsonArray.length(); i++)
				{
					MailInfo info = new MailInfo(jsonArray.getJSONObject(i));
					entity.list.add(info);
				}
			} else
				entity.list = new ArrayList<MailInfo>();

			if (json.has("anchor"))
				entity.anchor = json.getJSONObject("anchor");
			else
				entity.anchor = null;
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return entity;
	}

	public static class MailInfo
	{
		public String id;
		public String title;
		public String sent_time;
		public String content;
		/**
		 * A Boolean object, so it is null rather than false when the key is absent.
		 */
		public Boolean read;

		public MailInfo(JSONObject obj)
		{
			try
			{
				if (obj.has("id"))
					this.id = obj.getString("id");
				if (obj.has("title"))
					this.title = obj.getString("title");
				if (obj.has("sent_time"))
					this.sent_time = obj.getString("sent_time");
				if (obj.has("content"))
					this.content = obj.getString("content");
				if (obj.has("read"))
					this.read = obj.getBoolean("read");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
