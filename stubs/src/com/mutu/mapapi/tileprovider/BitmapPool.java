// Stand-in for the map library's pool of tile bitmaps. This map draws no tiles, so the pool is always empty.
package com.mutu.mapapi.tileprovider;

public class BitmapPool {

	private static final BitmapPool INSTANCE = new BitmapPool();

	public static BitmapPool getInstance() {
		return INSTANCE;
	}

	public void clearBitmapPool() {
	}
}
