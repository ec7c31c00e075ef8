// Stand-in for the map library's map controller: moves and zooms its MapView.
package com.mutu.mapapi.views;

import com.mutu.mapapi.util.GeoPoint;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/** Zooms so the span fits the view and returns the span's centre (the caller centres on it). */
	public GeoPoint zoomToSpan(double maxLat, double maxLon, double minLat, double minLon) {
		map.zoomToSpan(maxLat - minLat, maxLon - minLon);
		return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
	}

	public void setCenter(GeoPoint point) {
		map.setCenter(point.getLatitude(), point.getLongitude());
	}

	public void setZoom(int zoom) {
		map.setZoom(zoom);
	}

	public void scrollBy(int x, int y) {
		map.scrollBy(x, y);
	}
}
