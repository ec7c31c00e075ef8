// Stand-in for the map library's map view: a plain view with no tiles. It keeps a centre and zoom,
// draws its overlays at a linear projection around the centre, pans when dragged, and hands every
// touch and each tap to its overlays.
package com.mutu.mapapi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mutu.mapapi.util.GeoPoint;
import com.mutu.mapapi.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private static final int MIN_ZOOM = 2;
	private static final int MAX_ZOOM = 18;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final int touchSlop;
	private double centerLat, centerLon;
	private int zoom = MIN_ZOOM;
	private double spanLat = -1, spanLon = -1;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** No pinch zoom in this stand-in. */
	public void setMultiTouchControls(boolean enabled) {
	}

	/** No zoom buttons in this stand-in. */
	public void setBuiltInZoomControls(boolean enabled) {
	}

	public List<Overlay> getOverlayManager() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLat, centerLon);
	}

	/** Screen position of a point: degrees scale linearly with the zoom around the view's centre. */
	public Point toPixels(GeoPoint point) {
		double ppd = pixelsPerDegree(zoom);
		return new Point((int) Math.round(getWidth() / 2.0 + (point.getLongitude() - centerLon) * ppd),
				(int) Math.round(getHeight() / 2.0 - (point.getLatitude() - centerLat) * ppd));
	}

	void setCenter(double lat, double lon) {
		centerLat = lat;
		centerLon = lon;
		invalidate();
	}

	void setZoom(int zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		spanLat = spanLon = -1;
		invalidate();
	}

	/** Picks the largest zoom that shows the span; before the view has a size, waits for one. */
	void zoomToSpan(double latSpan, double lonSpan) {
		if (getWidth() == 0 || getHeight() == 0) {
			spanLat = latSpan;
			spanLon = lonSpan;
			return;
		}
		int z = MAX_ZOOM;
		while (z > MIN_ZOOM && (lonSpan * pixelsPerDegree(z) > getWidth() || latSpan * pixelsPerDegree(z) > getHeight())) {
			z--;
		}
		setZoom(z);
	}

	/** Pans the map by pixels, as dragging does. */
	@Override
	public void scrollBy(int x, int y) {
		pan(x, y);
	}

	private void pan(float dx, float dy) {
		double ppd = pixelsPerDegree(zoom);
		setCenter(centerLat - dy / ppd, centerLon + dx / ppd);
	}

	private static double pixelsPerDegree(int zoom) {
		return 256 * Math.pow(2, zoom) / 360;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (spanLat >= 0 && w > 0 && h > 0) {
			zoomToSpan(spanLat, spanLon);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (Overlay overlay : current) {
			overlay.onTouchEvent(event, this);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				pan(lastX - event.getX(), lastY - event.getY());
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			for (int i = current.size() - 1; i >= 0 && !dragging; i--) {
				if (current.get(i).onSingleTapUp(event, this)) {
					break;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
}
