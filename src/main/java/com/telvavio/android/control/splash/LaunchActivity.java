/*
 * Picks which splash screen opens first from the launch settings saved under "launchInfo", then
 * starts it and finishes so this activity does not stay in the back stack.
 */
package com.telvavio.android.control.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvavio.android.entity.LaunchImageDowloadEntity;
import com.telvavio.android.savedatautil.sharedsave.SharedPreferencesUtil;

public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchImageDowloadEntity netentity = (LaunchImageDowloadEntity) SharedPreferencesUtil
				.readObject(LaunchActivity.this, "launchInfo");
		Intent intentFrist;
		// Only a saved entry whose start_screen.movable is false gets the static screen; no saved
		// entry, or a movable one, gets the panning screen.
		if (netentity != null) {
			if(!netentity.start_screen.movable){
				
				intentFrist = new Intent(this, SplashScreenActivityStaticImage.class);
			}else {
				
				intentFrist = new Intent(this, SplashScreenActivityAnimationImage.class);
			}
		}else {
			
			intentFrist = new Intent(this, SplashScreenActivityAnimationImage.class);
		}
		
		startActivity(intentFrist);
		finish();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}
