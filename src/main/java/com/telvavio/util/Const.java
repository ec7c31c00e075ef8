/*
 * Mutable static state shared between screens. Nothing here sets or synchronises it: other classes
 * write and read the values, and they last as long as the process does.
 */
package com.telvavio.util;

import com.telvavio.model.ServerPoisInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局共享的数据
 */
public class Const {
	/** 屏幕宽高 */
	public static int width;
	public static int height;
	/** 应用是否在前台，按Home键后为false */
	public static boolean isActive = false;
	/** 首页是否需要刷新活动 */
	public static boolean isRefreshHome;
	/** 地图卡片是否显示收藏标签 */
	public static boolean isVisable;
	/** 列表页传给详情页和地图页的地点 */
	public static List<ServerPoisInfo> list;
	/** 地图卡片上改变的收藏状态：地点id -> "1"/"0" */
	public static Map<Integer, String> map = new HashMap<Integer, String>();
	/** 活动开始日期和年份 */
	public static Date sd;
	public static int sy;
}
