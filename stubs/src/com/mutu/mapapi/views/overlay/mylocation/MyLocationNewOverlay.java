// Stand-in for the map library's my-location overlay: once enabled, a blue dot at the device's last
// known location.
package com.mutu.mapapi.views.overlay.mylocation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import com.mutu.mapapi.util.GeoPoint;
import com.mutu.mapapi.views.MapView;
import com.mutu.mapapi.views.overlay.Overlay;

public class MyLocationNewOverlay extends Overlay {

	private final Context context;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint location;

	public MyLocationNewOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	public void enableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (last == null) {
			last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		location = last == null ? null : new GeoPoint(last);
		mapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView map) {
		if (location != null) {
			Point p = map.toPixels(location);
			canvas.drawCircle(p.x, p.y, 12, paint);
		}
	}
}
