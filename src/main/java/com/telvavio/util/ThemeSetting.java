/*
 * Applies category colours and images to views and keeps a few values in the "theme_style"
 * preferences. Every view setter maps the category through pick, so any value other than "stay" or
 * "play", including null, gets the red resource. Like MethodUtil, the instance is cached per
 * application context, and saved values are written with commit.
 */
package com.telvavio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvavio.travel.R;

/**
 * 按分类显示主题：eat红色，stay蓝色，play绿色
 */
public class ThemeSetting {
	private static ThemeSetting themeSetting;
	private Context context;

	private ThemeSetting(Context context) {
		this.context = context.getApplicationContext();
	}

	public static ThemeSetting init(Context context) {
		// Bound to one application context; a different one gets a new instance.
		if (themeSetting == null || themeSetting.context != context.getApplicationContext()) {
			themeSetting = new ThemeSetting(context);
		}
		return themeSetting;
	}

	/**
	 * Picks the resource of the category: red for eat (and anything unknown), blue for stay,
	 * green for play.
	 */
	private int pick(String category, int red, int blue, int green) {
		// Calling equals on the literal makes a null category fall through to red without an
		// exception.
		if ("stay".equals(category)) {
			return blue;
		} else if ("play".equals(category)) {
			return green;
		}
		return red;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("theme_style", Context.MODE_PRIVATE);
	}

	/**
	 * 保存当前分类，列表页从"theme_style"的"type"读取
	 */
	public void setThemeStyle(String category) {
		// commit writes synchronously, so the next screen reads the new type.
		prefs().edit().putString("type", category).commit();
	}

	/**
	 * 保存地图页标题使用的地点名称
	 */
	public void saveCityStay(String placeName) {
		prefs().edit().putString("city_stay", placeName).commit();
	}

	public String getCityStay() {
		// Gives "" when no place name has been saved.
		return prefs().getString("city_stay", "");
	}

	public void setStarColor(RatingBar ratingBar, String category) {
		// The resource id is resolved to a colour value before it is used as a filter.
		int color = context.getResources().getColor(
				pick(category, R.color.star_red, R.color.star_blue, R.color.star_green));
		// mutate keeps the colour to this bar; the drawable is otherwise shared by all bars.
		Drawable drawable = ratingBar.getProgressDrawable().mutate();
		if (drawable instanceof LayerDrawable) {
			// Only the progress layer is tinted, so the empty stars keep their own colour. A
			// drawable that is not a LayerDrawable is tinted whole.
			drawable = ((LayerDrawable) drawable).findDrawableByLayerId(android.R.id.progress);
		}
		// findDrawableByLayerId returns null when the drawable has no progress layer, and nothing
		// is tinted then.
		if (drawable != null) {
			// SRC_ATOP paints the colour only over existing pixels, so the star shapes are kept.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * 没有图片时显示分类默认图
	 */
	public void setLoadDefaultTheme(ImageView imageView, String category) {
		imageView.setImageResource(pick(category, R.drawable.default_eat,
				R.drawable.default_stay, R.drawable.default_play));
	}

	public void setTitleTheme(View view, String category) {
		view.setBackgroundResource(pick(category, R.color.red_bg, R.color.blue_bg, R.color.green_bg));
	}

	public void setBtnTheme(TextView textView, String category) {
		textView.setBackgroundResource(pick(category, R.drawable.red_btn_corners,
				R.drawable.blue_btn_corners, R.drawable.green_btn_corners));
	}

	public void setBtnBorderTheme(Button button, String category) {
		button.setBackgroundResource(pick(category, R.drawable.red_btn_publish,
				R.drawable.blue_btn_publish, R.drawable.green_btn_publish));
	}

	public void setGoTheme(ImageView imageView, String category) {
		imageView.setImageResource(pick(category, R.drawable.red_go,
				R.drawable.blue_go, R.drawable.green_go));
	}

	/**
	 * 收藏标签
	 */
	public void setLabelThemeType(CheckBox checkBox, String category) {
		checkBox.setButtonDrawable(pick(category, R.drawable.red_label_box,
				R.drawable.blue_label_box, R.drawable.green_label_box));
	}

	/**
	 * 未登录时代替收藏标签的图片（未选中的样子）
	 */
	public void setLabelImageThemeType(ImageView imageView, String category) {
		imageView.setImageResource(pick(category, R.drawable.red_label_box,
				R.drawable.blue_label_box, R.drawable.green_label_box));
	}

	public void setTextColorTheme(TextView textView, String category) {
		// The text uses the same colours as the title backgrounds.
		textView.setTextColor(context.getResources().getColor(
				pick(category, R.color.red_bg, R.color.blue_bg, R.color.green_bg)));
	}

	/**
	 * 城市的模糊背景图
	 */
	public void setCityFuzzyPic(String cityKey, View view) {
		// The bundled pictures are named welcome_<city key>_fuzzy; other cities have none.
		int resId = context.getResources().getIdentifier("welcome_" + cityKey + "_fuzzy",
				"drawable", context.getPackageName());
		// getIdentifier returns 0 when no such drawable exists, and the view then keeps its
		// background. For example, key "abc" looks up welcome_abc_fuzzy.
		if (resId != 0) {
			view.setBackgroundResource(resId);
		}
	}

	/**
	 * 释放缓存的实例，保存的数据不受影响
	 */
	public void clear() {
		themeSetting = null;
	}
}
