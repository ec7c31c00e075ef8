/*
 * Shows a centred dialog with a title, a message and two buttons, then reports which button was
 * pressed to a listener given by the caller. Cancel passes 0 and delete passes 1, along with the
 * dialog itself, so the listener decides whether to dismiss it. onCreate inflates the layout,
 * finds the views and sets the window width. setTitleAndData needs the dialog to have been created
 * first, for example by calling show(), because the text views are null before onCreate.
 */
package com.telvavio.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvavio.travel.R;

public class ToolTipDialog extends Dialog {

	private Context context;
	/**
	 * Holds this dialog so the inner click listeners can hand it to the callback.
	 */
	private ToolTipDialog dialog;
	public interface ButtonListenerResult
	{
		public void ClickItem(int result,ToolTipDialog dialog);
	}
	private ButtonListenerResult buttonListener;
	private TextView titleTextView,dataTextView,cancelButton,deleteTextView;
	public ToolTipDialog(Context context,ButtonListenerResult listenResult) {
		super(context);
		this.context = context;
		buttonListener = listenResult;
		dialog = this;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tooltip_dialog);
		initView();
		// Runs after setContentView, so the window already exists and its attributes can be
		// changed.
		SetDialogPostion();
	}
	//初始化View
	void initView()
	{
		titleTextView = (TextView)findViewById(R.id.tooltipdialogtitle);
		dataTextView = (TextView)findViewById(R.id.tooltipdialogdata);
		cancelButton = (TextView)findViewById(R.id.tooltipdialogcancelbutton);
		deleteTextView = (TextView)findViewById(R.id.tooltipdialogdelbutton);
		cancelButton.setOnClickListener(new CancelButtonClickListener());
		deleteTextView.setOnClickListener(new DelbuttonClickListener());
		
	}
	private void SetDialogPostion()
	{
		WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		Point size = new Point();
		d.getSize(size);
		// On a display 1080px wide, the dialog becomes 972px wide; the height keeps its current
		// value.
		p.width = (int) (size.x*0.9);    //宽度设置为屏幕的0.9 
		getWindow().setAttributes(p);     //设置生效
		getWindow().setGravity(Gravity.CENTER);
	}
	public void setTitleAndData(String title,String data)
	{
		titleTextView.setText(title);
		dataTextView.setText(data);
	}
	//取消按钮监听器
	class CancelButtonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			buttonListener.ClickItem(0, dialog);//取消
		}
		
	}
	//删除按钮监听器
	class DelbuttonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			buttonListener.ClickItem(1, dialog);//删除
		}
		
	}

}
