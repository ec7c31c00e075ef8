package com.telvavio.android.control.aboutour;

import android.app.Activity;

/*
 *  关于我们
 *
 */

public class AboutOur extends Activity {
}
