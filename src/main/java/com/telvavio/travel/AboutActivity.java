/*
 * Shows the about-us page from its layout; tapping the back area finishes the activity, and
 * nothing else happens here.
 */
package com.telvavio.travel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/*
 *  关于我们
 *
 */

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		findViewById(R.id.about_back_rel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
