/*
 * Holds one published activity as read from the server. Every String field starts as "" and
 * img_urls as an empty list, so a new instance returns no null from its getters except getUser.
 */
package com.telvavio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户发布的活动，字段名即服务器JSON的键
 */
public class ActivitysInfo {
	private String id = "";
	/** 第一个换行之前为标题 */
	private String name = "";
	/**
	 * The getter returns this list itself, not a copy.
	 */
	private List<String> img_urls = new ArrayList<String>();
	private String category = "";
	/** 发布者，可能为null */
	private User user;
	/** 以yyyy-MM-dd开头 */
	private String started_at = "";
	private String ended_at = "";
	private String created_at = "";
	private String description = "";
	private String contact = "";
	private String poi_id = "";

	/**
	 * Holds the publisher's public fields, nickname and head_img_url, both null until set.
	 */
	public static class User {
		public String nickname;
		public String head_img_url;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getImg_urls() {
		return img_urls;
	}

	public String getCategory() {
		return category;
	}

	public User getUser() {
		return user;
	}

	public String getStarted_at() {
		return started_at;
	}

	public String getEnded_at() {
		return ended_at;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getDescription() {
		return description;
	}

	public String getContact() {
		return contact;
	}

	public String getPoi_id() {
		return poi_id;
	}
}
