/*
 * Common Activity base whose onCreate only passes the saved state to the framework.
 */
package com.telvavio.android.control.Base;

import android.app.Activity;
import android.os.Bundle;

/*
 * 
 *  Activity的基类
 */
public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	


}
