/*
 * Wraps one Dialog, built in the constructor from the loading layout, and animates its image only
 * while it is shown. The showing flag, not the Dialog, tracks state: showProgress sets it, and
 * dissmiss and the dismiss listener clear it, while the listener also stops the animation. After
 * clears, dialog is null, so showProgress and dissmiss do nothing.
 */
package com.telvavio.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.telvavio.travel.R;

/**
 * 加载中对话框
 */
public class MyLoading {
	private Context context;
	private Dialog dialog;
	private ImageView loadingImg;
	private volatile boolean showing;

	public MyLoading(Context context) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
		loadingImg = (ImageView) view.findViewById(R.id.loading_progress);
		dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				showing = false;
				loadingImg.clearAnimation();
			}
		});
	}

	public void showProgress() {
		// Skips a second show while one is already up, and any show once the owning Activity is
		// finishing.
		if (dialog == null || showing
				|| (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		showing = true;
		loadingImg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		dialog.show();
	}

	/**
	 * Callable from any thread: the dialog then closes on its own thread, but isShowing() is false
	 * as soon as this returns.
	 */
	public void dissmiss() {
		// A local copy, so a clears call that nulls the field cannot change it between the check
		// and the dismiss.
		Dialog d = dialog;
		if (d != null && showing) {
			showing = false;
			d.dismiss();
		}
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * 释放内存
	 */
	public void clears() {
		dissmiss();
		dialog = null;
		context = null;
	}
}
