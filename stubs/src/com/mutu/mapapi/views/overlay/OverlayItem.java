// Stand-in for the map library's overlay item: a point on the map with its marker drawable.
package com.mutu.mapapi.views.overlay;

import android.graphics.drawable.Drawable;

import com.mutu.mapapi.util.GeoPoint;

public class OverlayItem {

	private final GeoPoint point;
	private Drawable marker;

	public OverlayItem(String title, String snippet, GeoPoint point) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}
}
