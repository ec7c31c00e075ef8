/*
 * Describes the newest app version from the server; version is a float, 0 on a new instance, and
 * every String field starts as "".
 */
package com.telvavio.model;

/**
 * 最新版本信息
 */
public class VersionInfo {
	private float version;
	/** "1"强制更新 */
	private String is_forced = "";
	private String title = "";
	private String description = "";
	private String url = "";

	public float getVersion() {
		return version;
	}

	public String getIs_forced() {
		return is_forced;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}
}
