/*
 * Formats message times relative to the current day, counting days in GMT+8. A string of digits is
 * read as an epoch time, and other text is parsed as a date. Formatters come from a private
 * factory that binds each one to that zone.
 */
package com.telvavio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 消息时间的显示
 */
public class DateUtils {

	/** The server's times are Beijing times; days are counted there too. */
	private static final TimeZone BEIJING = TimeZone.getTimeZone("GMT+8");

	/**
	 * Shows a message time ("yyyy-MM-dd HH:mm:ss", or seconds / milliseconds since 1970): today
	 * as "HH:mm", yesterday as "昨天", this year as "MM-dd", earlier as "yyyy-MM-dd".
	 */
	public String getTimeStr(String sentTime) {
		if (sentTime == null || sentTime.length() == 0) {
			return "";
		}
		Date date;
		// Only digits count as an epoch value. A value of up to 10 digits is taken as seconds and
		// multiplied by 1000, and a longer one as milliseconds.
		if (sentTime.matches("[0-9]+")) {
			long time = Long.parseLong(sentTime);
			date = new Date(sentTime.length() <= 10 ? time * 1000 : time);
		} else {
			try {
				// A 'T' separator is turned into a space. Text of 19 or more characters is parsed
				// with seconds, shorter text without them, and unparseable text is returned
				// unchanged.
				String text = sentTime.replace('T', ' ');
				String pattern = text.length() >= 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
				date = format(pattern).parse(text);
			} catch (ParseException e) {
				return sentTime;
			}
		}
		Calendar now = Calendar.getInstance(BEIJING);
		Calendar sent = Calendar.getInstance(BEIJING);
		sent.setTime(date);
		String pattern;
		// The year is compared first, so day-of-year differences are compared only within one
		// year.
		if (now.get(Calendar.YEAR) != sent.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd";
		} else if (now.get(Calendar.DAY_OF_YEAR) == sent.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) - sent.get(Calendar.DAY_OF_YEAR) == 1) {
			return "昨天";
		} else {
			pattern = "MM-dd";
		}
		return format(pattern).format(date);
	}

	private static SimpleDateFormat format(String pattern) {
		// A new formatter on each call, because SimpleDateFormat instances are not thread-safe to
		// share.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		format.setTimeZone(BEIJING);
		return format;
	}
}
