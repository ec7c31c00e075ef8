/*
 * Shows a one-button dialog whose OK closes it, optionally clears the stored login fields, and
 * then starts MainActivity. Each showProgress call builds a new dialog and keeps it in a field so
 * that dissmiss and clears can reach it.
 */
package com.telvavio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvavio.travel.MainActivity;

/**
 * 轻量型的对话框：返回首页
 * 
 * 
 */
public class BackMainDialog {
	private Context context;
	private AlertDialog dialog;

	public BackMainDialog(Context context) {
		this.context = context;

	}

	/**
	 * isOut decides whether OK logs the user out before going home. Any dialog from an earlier
	 * call is replaced in the field, not dismissed.
	 */
	public void showProgress(String title, String messaage, final boolean isOut) {
		dialog = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT).setPositiveButton(
				"确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
							android.content.DialogInterface dialogInterface,
							int i) {
						// Closed first, whether or not isOut is set.
						dissmiss();
						if (isOut) {//点击确定是否退出登录
							// This is the same theme_style file from which MyMapViewPagerItem
							// reads isUserLogin and private_token at construction, so blanking
							// them here marks the user as logged out.
							SharedPreferences sp = context
									.getSharedPreferences("theme_style",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("user_sex", "");
							editor.putString("user_phone", "");
							editor.putString("user_name", "");
							editor.putString("user_head", "");
							editor.putString("uuid", "");
							editor.putString("private_token", "");
							editor.putBoolean("isUserLogin", false);
							editor.putBoolean("isWXLogin", false);
							// commit writes synchronously, so the cleared values are stored before
							// MainActivity starts.
							editor.commit();

						}

						Intent intent = new Intent(context,
								MainActivity.class);
						context.startActivity(intent);
					}
				}).create();

		dialog.setTitle(title);
		dialog.setMessage(messaage);

		if (!dialog.isShowing() && context != null) {
			dialog.show();
		}
	}

	public void dissmiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 释放内存
	 */
	public void clears() {
		// Drops both references together; after this, dissmiss does nothing because dialog is
		// null.
		if (dialog != null || context != null) {
			dialog = null;
			context = null;
		}
	}

}
