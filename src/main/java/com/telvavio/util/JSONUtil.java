/*
 * Converts between JSON text and objects through one shared Gson instance, so every caller maps
 * keys to field names in the same way.
 */
package com.telvavio.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvavio.model.ServerPoisInfo;

import java.util.List;

/**
 * JSON与对象互转，JSON的键即对象的字段名
 */
public class JSONUtil {
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public static <T> T toBean(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}

	public static String toJSON(Object object) {
		return gson.toJson(object);
	}

	public static String jsonToJSON(List<ServerPoisInfo> list) {
		return gson.toJson(list);
	}
}
