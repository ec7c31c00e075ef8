/*
 * Holds current weather or one forecast day. Only high and low have setters, so those are the two
 * values a caller can change after the object is filled.
 */
package com.telvavio.model;

/**
 * 天气（当前或某天预报），温度为华氏度，""表示没有
 */
public class WeatherInfo {
	/** Yahoo天气代码 */
	private String code = "";
	private String temp = "";
	private String high = "";
	private String low = "";
	/** 如"24 Apr 2015" */
	private String date = "";

	public String getCode() {
		return code;
	}

	public String getTemp() {
		return temp;
	}

	public String getHigh() {
		return high;
	}

	public void setHigh(String high) {
		this.high = high;
	}

	public String getLow() {
		return low;
	}

	public void setLow(String low) {
		this.low = low;
	}

	public String getDate() {
		return date;
	}
}
