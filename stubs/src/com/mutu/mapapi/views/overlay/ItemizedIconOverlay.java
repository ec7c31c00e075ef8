// Stand-in for the map library's icon overlay: draws each item's marker (bottom centre on its point,
// the focused one on top; a red dot when it has none), hands a tap on a marker to the gesture
// listener with the item's index, and any touch on the map to the touch listener.
package com.mutu.mapapi.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.mutu.mapapi.DefaultResourceProxyImpl;
import com.mutu.mapapi.ResourceProxy;
import com.mutu.mapapi.views.MapView;

import java.util.ArrayList;
import java.util.List;

public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnItemGestureListener<T> {
		boolean onItemSingleTapUp(int index, T item);

		boolean onItemLongPress(int index, T item);
	}

	private static final int DEFAULT_SIZE = 24;

	/** The overlay's own copy: callers clear and refill their list, then hand it to addItems. */
	private final List<Item> items = new ArrayList<Item>();
	private final OnItemGestureListener<Item> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTounchMapViewListener touchListener;
	private Item focus;

	public ItemizedIconOverlay(List<Item> items, OnItemGestureListener<Item> listener, ResourceProxy proxy) {
		this.items.addAll(items);
		this.listener = listener;
		paint.setColor(Color.RED);
	}

	public ItemizedIconOverlay(Context context, List<Item> items, OnItemGestureListener<Item> listener) {
		this(items, listener, new DefaultResourceProxyImpl(context));
	}

	public void addItems(List<Item> newItems) {
		items.addAll(newItems);
	}

	public void removeAllItems() {
		items.clear();
		focus = null;
	}

	/** The focused item is drawn and hit on top of the others; null clears it. */
	public void setFocus(Item item) {
		focus = item;
	}

	public void setTounchMapViewListener(OnTounchMapViewListener listener) {
		touchListener = listener;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		for (Item item : items) {
			if (item != focus) {
				drawItem(canvas, mapView, item);
			}
		}
		if (focus != null && items.contains(focus)) {
			drawItem(canvas, mapView, focus);
		}
	}

	private void drawItem(Canvas canvas, MapView mapView, Item item) {
		Rect r = bounds(mapView, item);
		Drawable marker = item.getMarker();
		if (marker != null) {
			marker.setBounds(r);
			marker.draw(canvas);
		} else {
			canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
		}
	}

	private Rect bounds(MapView mapView, Item item) {
		Point p = mapView.toPixels(item.getPoint());
		Drawable marker = item.getMarker();
		int w = marker != null && marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : DEFAULT_SIZE;
		int h = marker != null && marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : DEFAULT_SIZE;
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null) {
			touchListener.onTounch();
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		if (listener == null) {
			return false;
		}
		// The last marker hit is the one drawn on top, unless the focused one is hit.
		int hit = -1;
		for (int i = 0; i < items.size(); i++) {
			if (bounds(mapView, items.get(i)).contains((int) event.getX(), (int) event.getY())) {
				hit = i;
				if (items.get(i) == focus) {
					break;
				}
			}
		}
		return hit >= 0 && listener.onItemSingleTapUp(hit, items.get(hit));
	}
}
