// Stand-in for the map library's overlay base: something drawn over the map that may take touches.
package com.mutu.mapapi.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.mutu.mapapi.views.MapView;

public abstract class Overlay {

	/** Told of any touch on the map. */
	public interface OnTounchMapViewListener {
		boolean onTounch();
	}

	public abstract void draw(Canvas canvas, MapView mapView);

	/** Every touch event on the map, before the map handles it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/** A tap (no drag); returns true when this overlay took it. */
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		return false;
	}
}
