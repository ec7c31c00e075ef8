/*
 * Shows the questions layout under the title 常见问题 and closes when the back area is tapped.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 常见问题: the questions and answers, as text.
 */
public class OftenQuestionActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_left;
	private TextView tv_personal_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		// The title is set in code, overriding whatever text the layout gives it.
		tv_personal_title.setText("常见问题");
		rl_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only rl_left is registered here, so every other id falls to the empty default.
		switch (v.getId()) {
		case R.id.rl_left:
			finish();
			break;
		default:
			break;
		}
	}
}
