/*
 * Copies the type, scheme and location keys of a flat JSON object into three strings; absent keys
 * stay null, and a parse failure is printed and yields an entity holding only the fields read
 * before it.
 */
package com.telvavio.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class MailItemDetailWebViewEntity extends BaseEntity
{
	private static final long serialVersionUID = -8047058812059877602L;

	public String type;

	public String scheme;

	public String location;

	public static MailItemDetailWebViewEntity toObject(String jsonData)
	{
		MailItemDetailWebViewEntity entity = new MailItemDetailWebViewEntity();

		try
		{
			JSONObject object = new JSONObject(jsonData);

			if (object.has("type"))
			{
				entity.type = object.getString("type");
			}

			if (object.has("scheme"))
			{
				entity.scheme = object.getString("scheme");
			}

			if (object.has("location"))
			{
				entity.location = object.getString("location");
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return entity;
	}
}
