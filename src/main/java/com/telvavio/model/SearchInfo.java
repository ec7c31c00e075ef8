/*
 * One place in search results, read-only through getters; every field starts as "", so none
 * returns null on a new instance.
 */
package com.telvavio.model;

/**
 * 地点搜索结果
 */
public class SearchInfo {
	private String id = "";
	private String name = "";
	private String address = "";
	/** eat、stay、play */
	private String category = "";

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getCategory() {
		return category;
	}
}
