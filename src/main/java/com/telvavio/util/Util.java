/*
 * Static helpers shared by the screens: HintDialog-based hint dialogs, parsing and formatting of
 * server date and time strings, Fahrenheit conversion, input checks, and small stream, toast and
 * package helpers. The three weather lookups all go through weatherCode, which turns anything that
 * is not an integer inside the tables into -1, so each caller picks its own fallback. The class
 * keeps no state; only the constant tables are shared, and nothing writes to them.
 */
package com.telvavio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.telvavio.travel.R;
import com.telvavio.view.HintDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 工具类：对话框、天气、时间、校验等静态方法
 */
public class Util {

	/**
	 * Condition names indexed by code 0 to 47. Its length also bounds the codes accepted for both
	 * icon tables, so WEATHER_ICON and WEATHER_COLORFUL_ICON must keep exactly this length and
	 * order.
	 */
	private static final String[] WEATHER_TEXT = { "龙卷风", "热带风暴", "飓风", "强雷暴",
			"雷暴", "雨夹雪", "雨夹冰雹", "雪夹冰雹", "冻毛毛雨", "毛毛雨", "冻雨", "阵雨", "阵雨",
			"小雪", "阵雪", "吹雪", "雪", "冰雹", "雨夹雪", "沙尘", "雾", "霾", "烟雾", "大风",
			"有风", "寒冷", "阴", "多云", "多云", "晴间多云", "晴间多云", "晴", "晴", "晴", "晴",
			"雨夹冰雹", "炎热", "局部雷雨", "零星雷雨", "零星雷雨", "零星阵雨", "大雪", "零星阵雪",
			"大雪", "局部多云", "雷阵雨", "阵雪", "局部雷阵雨" };

	/** Icon of each Yahoo condition code 0-47; each drawable is named by the codes it covers. */
	private static final int[] WEATHER_ICON = { R.drawable.icon_weather0,
			R.drawable.icon_weather1_2, R.drawable.icon_weather1_2,
			R.drawable.icon_weather_3_4, R.drawable.icon_weather_3_4,
			R.drawable.icon_weather_5_18, R.drawable.icon_w_6_17,
			R.drawable.icon_w_7, R.drawable.icon_w_8_9_10,
			R.drawable.icon_w_8_9_10, R.drawable.icon_w_8_9_10,
			R.drawable.icon_w_11_12_40, R.drawable.icon_w_11_12_40,
			R.drawable.icon_w_13_14_42_46, R.drawable.icon_w_13_14_42_46,
			R.drawable.icon_w_15_16_41_43, R.drawable.icon_w_15_16_41_43,
			R.drawable.icon_w_6_17, R.drawable.icon_weather_5_18,
			R.drawable.icon_w_19, R.drawable.icon_w_20_21,
			R.drawable.icon_w_20_21, R.drawable.icon_w_22,
			R.drawable.icon_w_23_24, R.drawable.icon_w_23_24,
			R.drawable.icon_w_25_26, R.drawable.icon_w_25_26,
			R.drawable.icon_w_27_29, R.drawable.icon_w_28_30_44,
			R.drawable.icon_w_27_29, R.drawable.icon_w_28_30_44,
			R.drawable.icon_w_31_33, R.drawable.icon_w_32_34_36,
			R.drawable.icon_w_31_33, R.drawable.icon_w_32_34_36,
			R.drawable.icon_w_35, R.drawable.icon_w_32_34_36,
			R.drawable.icon_w_37_38_39_45_47, R.drawable.icon_w_37_38_39_45_47,
			R.drawable.icon_w_37_38_39_45_47, R.drawable.icon_w_11_12_40,
			R.drawable.icon_w_15_16_41_43, R.drawable.icon_w_13_14_42_46,
			R.drawable.icon_w_15_16_41_43, R.drawable.icon_w_28_30_44,
			R.drawable.icon_w_37_38_39_45_47, R.drawable.icon_w_13_14_42_46,
			R.drawable.icon_w_37_38_39_45_47 };

	/** The coloured set, in the same order as WEATHER_ICON. */
	private static final int[] WEATHER_COLORFUL_ICON = { R.drawable.w_c_0,
			R.drawable.wc_1_2, R.drawable.wc_1_2, R.drawable.wc_3_4,
			R.drawable.wc_3_4, R.drawable.wc_5_18, R.drawable.wc_6_17,
			R.drawable.wc_7, R.drawable.wc_8_9_10, R.drawable.wc_8_9_10,
			R.drawable.wc_8_9_10, R.drawable.wc_11_12_40,
			R.drawable.wc_11_12_40, R.drawable.wc_13_14_42_46,
			R.drawable.wc_13_14_42_46, R.drawable.wc_15_16_41_43,
			R.drawable.wc_15_16_41_43, R.drawable.wc_6_17, R.drawable.wc_5_18,
			R.drawable.wc_19, R.drawable.wc_20_21, R.drawable.wc_20_21,
			R.drawable.wc_22, R.drawable.wc_23_24, R.drawable.wc_23_24,
			R.drawable.wc_25_26, R.drawable.wc_25_26, R.drawable.wc_27_29,
			R.drawable.wc_28_30_44, R.drawable.wc_27_29,
			R.drawable.wc_28_30_44, R.drawable.wc_31_33,
			R.drawable.wc_32_34_36, R.drawable.wc_31_33,
			R.drawable.wc_32_34_36, R.drawable.wc_35, R.drawable.wc_32_34_36,
			R.drawable.wc_37_38_39_45_47, R.drawable.wc_37_38_39_45_47,
			R.drawable.wc_37_38_39_45_47, R.drawable.wc_11_12_40,
			R.drawable.wc_15_16_41_43, R.drawable.wc_13_14_42_46,
			R.drawable.wc_15_16_41_43, R.drawable.wc_28_30_44,
			R.drawable.wc_37_38_39_45_47, R.drawable.wc_13_14_42_46,
			R.drawable.wc_37_38_39_45_47 };

	/**
	 * Index 0 is January; month2num compares against these ignoring case, so "APR" and "apr" also
	 * match.
	 */
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * 无网络提示
	 */
	public static void checkNetDiolog(Context context) {
		// Unlike the overload below, neither setInfo nor a listener is set, so HintDialog's
		// defaults decide what its button does.
		HintDialog dialog = new HintDialog(context);
		dialog.setTitle("提示");
		dialog.setMessage(context.getString(R.string.no_net));
		dialog.showProgress();
	}

	/**
	 * 分页加载时的无网络提示。isScroll为true时，点击确定后恢复滚动加载
	 */
	public static void checkNetDiolog(boolean isScroll, Context context) {
		HintDialog dialog = new HintDialog(context);
		dialog.setTitle("提示");
		dialog.setMessage(context.getString(R.string.no_net));
		// The scroll listener is attached only when the caller asks for it and the context itself
		// implements isScrollListener. Otherwise this behaves like the one-argument overload.
		if (isScroll && context instanceof HintDialog.isScrollListener) {
			dialog.setInfo(2);
			dialog.setScrollListener((HintDialog.isScrollListener) context);
		}
		dialog.showProgress();
	}

	/**
	 * 详情加载失败提示，点击确定后关闭页面
	 */
	public static void checkDataDetail(Context context) {
		HintDialog dialog = new HintDialog(context);
		dialog.setTitle("提示");
		dialog.setMessage("数据加载失败，请稍后再试");
		// A context that does not implement finishActivityListener gets a plain hint, and the page
		// stays open.
		if (context instanceof HintDialog.finishActivityListener) {
			dialog.setInfo(1);
			dialog.setListener((HintDialog.finishActivityListener) context);
		}
		dialog.showProgress();
	}

	/**
	 * 服务器时间转为只含数字的yyyyMMdd，如"2015-04-22 10:00:00"为"20150422"
	 */
	public static String formatUpdateTime(String time) {
		// Every non-digit is stripped before the cut, so "2015-04-22 10:00:00" first becomes
		// "20150422100000". Null is treated as empty. Shorter inputs are not padded: "2015-4"
		// gives "20154".
		String digits = time == null ? "" : time.replaceAll("[^0-9]", "");
		if (digits.length() > 8) {
			digits = digits.substring(0, 8);
		}
		// Input with no digits at all yields "0", so the result is never empty.
		return digits.length() == 0 ? "0" : digits;
	}

	/**
	 * yyyy-MM-dd开头的时间转为中文日期，如"2015-04-22"为"4月22日"，其他格式原样返回
	 */
	public static String standard2chineseTime(String time) {
		try {
			// Any failure lands in the catch and returns the input unchanged: null, fewer than ten
			// characters, a missing dash, or a non-numeric part. parseInt drops leading zeros, so
			// "04" becomes 4.
			String[] date = time.substring(0, 10).split("-");
			return Integer.parseInt(date[1]) + "月" + Integer.parseInt(date[2]) + "日";
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 收藏表中使用的用户token
	 */
	public static String getTokenSub(Context context) {
		// Reads the "theme_style" preferences file and returns an empty string when no token has
		// been stored.
		return context.getSharedPreferences("theme_style", Context.MODE_PRIVATE)
				.getString("private_token", "");
	}

	/**
	 * 天气代码转中文
	 */
	public static String Code2Chinese(String code) {
		// A null code, a non-numeric code, or one outside 0 to 47 all give "未知".
		int i = weatherCode(code);
		return i < 0 ? "未知" : WEATHER_TEXT[i];
	}

	/**
	 * 华氏度转摄氏度（四舍五入取整），不是数字时返回""
	 */
	public static String f2c(String fahrenheit) {
		try {
			double f = Double.parseDouble(fahrenheit.trim());
			// Example: "100" gives (100 - 32) * 5 / 9 = 37.78, rounded to "38". Null input throws
			// inside the try and returns "", the same as text that is not a number.
			return String.valueOf(Math.round((f - 32) * 5 / 9));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 天气图标，未知代码返回0
	 */
	public static int weatherIcon(String code) {
		int i = weatherCode(code);
		// 0 is not a valid resource id, so callers can test for it before setting an image.
		return i < 0 ? 0 : WEATHER_ICON[i];
	}

	/**
	 * 彩色天气图标，未知代码返回0
	 */
	public static int weatherColorfulIcon(String code) {
		int i = weatherCode(code);
		return i < 0 ? 0 : WEATHER_COLORFUL_ICON[i];
	}

	/**
	 * Trims the code and parses it. Null, non-numeric, negative or too-large input gives -1.
	 * Bounding by WEATHER_TEXT.length also guards the icon tables only while all three have the
	 * same length.
	 */
	private static int weatherCode(String code) {
		try {
			int i = Integer.parseInt(code.trim());
			return i >= 0 && i < WEATHER_TEXT.length ? i : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 预报日期"24 Apr 2015"转为"4月24日"，其他格式原样返回
	 */
	public static String month2num(String date) {
		try {
			// Expects day, month and year separated by single spaces: "24 Apr 2015" splits into
			// ["24", "Apr", "2015"], matches index 3, and gives "4月24日". Double spaces leave empty
			// parts. Those, an unknown month, a missing part or a bad day number all fall through
			// to return the input as it is.
			String[] parts = date.trim().split(" ");
			for (int i = 0; i < MONTHS.length; i++) {
				if (MONTHS[i].equalsIgnoreCase(parts[1])) {
					return (i + 1) + "月" + Integer.parseInt(parts[0]) + "日";
				}
			}
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * 更新时间距现在多久
	 */
	public static String friendly_time(long time) {
		// Counts whole minutes, truncated: 119 minutes shows "1小时前更新", and 6 days 23 hours shows
		// "6天前更新". A time in the future gives a negative count and "刚刚更新". From seven days on, the
		// absolute date is shown instead.
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return "刚刚更新";
		} else if (minutes < 60) {
			return minutes + "分钟前更新";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前更新";
		} else if (minutes < 7 * 24 * 60) {
			return minutes / (24 * 60) + "天前更新";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time)) + "更新";
	}

	/**
	 * GPS未开启时提示打开
	 */
	public static void openGPS(final Context context) {
		// The positive button opens the system location settings screen. The negative button has
		// no listener, so it only closes the dialog.
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("提示")
				.setMessage("环游地图需要定位，请打开GPS")
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}

	public static int dip2px(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive results to the nearest pixel: 7 dip at
		// density 1.5 is 10.5, plus 0.5 gives 11.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * 手机号校验：1开头的11位数字
	 */
	public static boolean verifyCell(String cell) {
		// matches() must cover the whole string, so a leading "+", spaces or a twelfth digit all
		// fail.
		return cell != null && cell.matches("1[0-9]{10}");
	}

	/**
	 * 只含字母和数字
	 */
	public static boolean verifyNumOrABC(String str) {
		// Accepts ASCII letters and digits only; the + means an empty string fails too.
		return str != null && str.matches("[0-9a-zA-Z]+");
	}

	public static void setToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 检测手机是否安装微信
	 */
	public static boolean isHasWX(Context context) {
		try {
			// Looks the package up by name with no extra flags. NameNotFoundException is the only
			// sign of absence that is handled here.
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 隐藏手机号中间四位，如"138****5678"
	 */
	public static String secretCell(String cell) {
		// Strings shorter than eleven characters come back unchanged. A longer string keeps its
		// first three and last four characters, and everything between becomes exactly four stars.
		if (cell == null || cell.length() < 11) {
			return cell;
		}
		return cell.substring(0, 3) + "****" + cell.substring(cell.length() - 4);
	}

	/**
	 * 复制流，输出流由调用者关闭
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		// Copies in 4 KB chunks until read returns -1. Only the input stream is closed, and only
		// once the end has been reached.
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		is.close();
	}
}
