/*
 * Holds one location record as plain string fields plus a nested Exchange record of currency data;
 * values go in through the full constructor or the setters and come back out unchanged through the
 * getters. Exchange is a non-static inner class, so each Exchange instance is tied to an enclosing
 * locationInfo.
 */
package com.telvavio.model;

import java.util.ArrayList;

public class locationInfo {
	/**
	 * Sets every field except tags, which stays null until setTags is called; the exchange
	 * argument is stored as given, so a null one is kept as null.
	 */
	public locationInfo(String id, String key, String name,
			String activities_count, String updated_at, String english_name,
			String guide_url, String help_url, String image_url,
			String android_list_image,Exchange exchange) {
		super();
		this.id = id;
		this.key = key;
		this.name = name;
		this.activities_count = activities_count;
		this.updated_at = updated_at;
		this.english_name = english_name;
		this.guide_url = guide_url;
		this.help_url = help_url;
		this.image_url = image_url;
		this.android_list_image = android_list_image;
		this.exchange = exchange;
	}
	/**
	 * Creates an empty Exchange so that getExchange returns a non-null object on a fresh instance;
	 * creating the inner class this way works because the constructor already has an enclosing
	 * instance.
	 */
	public locationInfo() {
		super();
		this.exchange = new Exchange();
	}
	/**
	 * 标签
	 */
	private ArrayList<String> tags ;
	/**
	 * id
	 */
	private String id;

	private String key;
	/**
	 * 中文名称
	 */
	private String name;
	/**
	 * 活动数量
	 */
	private String activities_count;
	/**
	 * Kept as a string, like the count field, so this class does no date parsing.
	 */
	private String updated_at;
	/**
	 * 英文名称
	 */
	private String english_name;
	
	private String guide_url;
	
	private String help_url;

	private String image_url;

	private String android_list_image;

	/**
	 * Its fields are public and have no getters, so callers read and write them directly; all are
	 * strings, including the two conversion rates.
	 */
	public class Exchange {
		public String country;
		public String currency_code;
		public String currency_name;
		public String other_to_rmb;
		public String rmb_to_other;
		public String icon_url;
		public  String updated_at;
	}

	public Exchange exchange;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActivities_count() {
		return activities_count;
	}

	public void setActivities_count(String activities_count) {
		this.activities_count = activities_count;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getEnglish_name() {
		return english_name;
	}

	public void setEnglish_name(String english_name) {
		this.english_name = english_name;
	}

	public String getGuide_url() {
		return guide_url;
	}

	public void setGuide_url(String guide_url) {
		this.guide_url = guide_url;
	}

	public String getHelp_url() {
		return help_url;
	}

	public void setHelp_url(String help_url) {
		this.help_url = help_url;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public Exchange getExchange() {
		return exchange;
	}

	public void setExchange(Exchange exchange) {
		this.exchange = exchange;
	}

	public String getAndroid_list_image() {
		return android_list_image;
	}

	public void setAndroid_list_image(String android_list_image) {
		this.android_list_image = android_list_image;
	}
	public ArrayList<String> getTags() {
		return tags;
	}
	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}
	
}
