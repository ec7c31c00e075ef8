/*
 * Stores values in the private preferences file shared_save: the guest token as a plain string,
 * and any Serializable object as Base64 text of its Java serialization. Every write uses commit,
 * which writes synchronously; objects come back through readObject for the caller to cast.
 */
package com.telvavio.android.savedatautil.sharedsave;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences存取：游客token和可序列化的对象
 */
public class SharedPreferencesUtil {
	/**
	 * The token's key and the keys given to saveObject share this one file, so saving an object
	 * under public_token would replace the token.
	 */
	private static final String NAME = "shared_save";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 游客token，没有时返回""
	 */
	public static String getPublicToken(Context context) {
		return prefs(context).getString("public_token", "");
	}

	public static void setPublicToken(Context context, String token) {
		prefs(context).edit().putString("public_token", token).commit();
	}

	/**
	 * 保存可序列化的对象
	 */
	public static void saveObject(Context context, String key, Object object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// An object that is not Serializable throws here; the exception is printed and nothing
			// is stored.
			oos.writeObject(object);
			oos.close();
			prefs(context).edit()
					.putString(key, Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT))
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取对象，没有或读取失败时返回null
	 */
	public static Object readObject(Context context, String key) {
		String data = prefs(context).getString(key, "");
		if (data.length() == 0) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(data, Base64.DEFAULT)));
			Object object = ois.readObject();
			ois.close();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
