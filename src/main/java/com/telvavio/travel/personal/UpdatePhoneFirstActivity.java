/*
 * Takes a new phone number for the account. onCreate shows the current number from the "cell"
 * extra, passed through Util.secretCell. A click on rl_btn checks the new number with the same
 * length and verifyCell rule as RegisterActivity.validCellAndPwd. A valid number goes to
 * BindCellActivity.updateCell as {"phone": number}, and an invalid one only gets a toast.
 */
package com.telvavio.travel.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavio.travel.R;
import com.telvavio.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更换手机号: shows the current number from "cell" and takes a new one, checked as on the login
 * screen.
 */
public class UpdatePhoneFirstActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_left, rl_btn;
	private TextView tv_personal_title, tv_cell_content;
	private EditText et_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cell);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_personal_title = (TextView) findViewById(R.id.tv_personal_title);
		tv_personal_title.setText("更换手机号");
		tv_cell_content = (TextView) findViewById(R.id.tv_cell_content);
		tv_cell_content.setText("当前手机号：" + Util.secretCell(getIntent().getStringExtra("cell")));
		et_register = (EditText) findViewById(R.id.et_register);
		rl_btn = (RelativeLayout) findViewById(R.id.rl_btn);
		rl_left.setOnClickListener(this);
		rl_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_left:
			finish();
			break;
		case R.id.rl_btn:
			String cell = et_register.getText().toString().trim();
			// The login screen's phone check.
			if (cell.length() >= 11 && Util.verifyCell(cell)) {
				// The body holds only the phone key. If the put throws, the empty object is still
				// passed on.
				JSONObject jsonRel = new JSONObject();
				try {
					jsonRel.put("phone", cell);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				BindCellActivity.updateCell(this, jsonRel);
			} else {
				Util.setToast(this, "手机号错误");
			}
			break;
		default:
			break;
		}
	}
}
