/*
 * Wraps one AlertDialog whose OK button closes it and then reports to its owner according to info:
 * 1 calls finishActivityListener, 2 calls isScrollListener, and any other value, including the
 * default 0, does nothing more. The owner sets the title, message, info and listeners, then calls
 * showProgress.
 */
package com.telvavio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 终止条件的对话框
 * 
 * 
 */
public class HintDialog {
	private Context context;
	private TextView tv_hintname, tv_hintdes;
	private TextView btn_ok;
	private ImageView iv_icon;
	private AlertDialog dialog;
	private static MyLoading myLoading;

	private int info;//1点击OK关闭活动，2点击OK恢复滚动
	private finishActivityListener listener;
	private isScrollListener scrollListener;

	/**
	 * The dialog is built once here. Later setTitle and setMessage calls change this same
	 * instance. Pressing OK closes it and then acts on info.
	 */
	public HintDialog(Context context) {
		this.context = context;
		dialog = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT).setPositiveButton(
				"确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
							android.content.DialogInterface dialogInterface,
							int i) {
						dissmiss();
						switch (info) {
						case 1:
							// A missing listener is tolerated, and OK then only closes the dialog.
							if (listener != null) {
								listener.finishActivity();
							}
							break;
						case 2:
							if (scrollListener != null) {
								scrollListener.changeIsScroll();
							}
							break;
						default:
							break;
						}
					}
				}).create();
	}

	public void showProgress() {
		// Does nothing while the dialog is already visible, so repeated calls do not stack.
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
		// Call only when finished with the instance: setTitle, setMessage and showProgress use
		// dialog without a null check.
		if (dialog != null || context != null) {
			dialog = null;
			context = null;
		}
	}

	public void setMessage(String message) {
		dialog.setMessage(message);
	}

	/**
	 * Read only when OK is pressed, so it may be set before or after showProgress.
	 */
	public void setInfo(int info) {
		this.info = info;
	}

	public void setTitle(String string) {
		dialog.setTitle(string);
	}

	public finishActivityListener getListener() {
		return listener;
	}

	public void setListener(finishActivityListener listener) {
		this.listener = listener;
	}

	public isScrollListener getScrollListener() {
		return scrollListener;
	}

	public void setScrollListener(isScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Implemented by an owner that should close when info is 1.
	 */
	public interface finishActivityListener {
		void finishActivity();
	}

	/**
	 * Implemented by an owner that should re-enable scrolling when info is 2.
	 */
	public interface isScrollListener {
		void changeIsScroll();
	}

}
