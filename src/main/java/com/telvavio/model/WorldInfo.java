/*
 * One destination, exposing id, key, title and updated_at through getters, each "" on a new
 * instance.
 */
package com.telvavio.model;

/**
 * 目的地搜索结果和热门目的地
 */
public class WorldInfo {
	private String id = "";
	private String key = "";
	private String title = "";
	private String updated_at = "";

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getUpdated_at() {
		return updated_at;
	}
}
