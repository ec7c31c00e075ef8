/*
 * Turns the anonymous sign-up response text into an entity: toObject reads the top-level error
 * string and hands the nested anonymous_user object to AnyUserInfo, which copies its private_token
 * and info. Parsing never throws; a JSONException is printed and the entity comes back with only
 * the fields set before it, so invalid text leaves both fields null.
 */
package com.telvavio.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousUserEntity extends BaseEntity
{
	private static final long serialVersionUID = 8512913151990553686L;
	
	public AnyUserInfo anonymous_user;
	public String error;

	public static AnonymousUserEntity toObject(String jsonString)
	{
		AnonymousUserEntity entity = new AnonymousUserEntity();
		try
		{
			JSONObject json = new JSONObject(jsonString);
			
			if (json.has("error"))
			{
				entity.error = json.getString("error");
			}
			
			if (json.has("anonymous_user"))
			{
				entity.anonymous_user = new AnyUserInfo(
						json.getJSONObject("anonymous_user"));
			}
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return entity;
	}
	
	public static class AnyUserInfo implements Serializable
	{
		private static final long serialVersionUID = -8072759271110930690L;
		
		public String private_token;
		public String info;
		
		/**
		 * Each key is copied only when present, so a reply without private_token leaves it null
		 * for the caller to check.
		 */
		public AnyUserInfo(JSONObject jsonObject)
		{
			try
			{
				if (jsonObject.has("private_token"))
				{
					private_token = jsonObject.getString("private_token");
				}
				
				if (jsonObject.has("info"))
				{
					info = jsonObject.getString("info");
				}
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
	}
}
