/*
 * Only measurement is overridden. The parent's height spec is ignored and replaced, so the list
 * reports the total height of its rows, while the width spec passes through unchanged.
 */
package com.telvavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as tall as all its rows, for a list placed inside a ScrollView. It does not
 * scroll by itself; the ScrollView around it does.
 */
public class ExpandableListView extends ListView {

	public ExpandableListView(Context context) {
		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a spec holds makes ListView measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		// The shift by two keeps the size clear of the top two bits, where a MeasureSpec stores
		// its mode.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
