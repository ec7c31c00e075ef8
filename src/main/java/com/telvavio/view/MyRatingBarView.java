/*
 * RatingBar subclass whose only constructor passes the context, attributes and default style
 * straight to RatingBar.
 */
package com.telvavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class MyRatingBarView extends RatingBar {

	public MyRatingBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
