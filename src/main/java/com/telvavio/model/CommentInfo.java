/*
 * Carries one comment on a place with read-only getters; each field starts as "", so an absent
 * value reads as an empty string rather than null.
 */
package com.telvavio.model;

/**
 * 地点的评论，字段名即服务器JSON的键
 */
public class CommentInfo {
	private String head_image_url = "";
	private String username = "";
	private String data_source = "";
	/** "yyyy-MM-dd HH:mm"，日期和时间以空格分开 */
	private String commented_at = "";
	private String description = "";

	public String getHead_image_url() {
		return head_image_url;
	}

	public String getUsername() {
		return username;
	}

	public String getData_source() {
		return data_source;
	}

	public String getCommented_at() {
		return commented_at;
	}

	public String getDescription() {
		return description;
	}
}
