/*
 * Returns the fresher of the last cached GPS and network fixes without requesting new ones.
 */
package com.telvavio.tool;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 我的位置：最近一次的定位
 */
public class MyLocation {
	private LocationManager locationManager;

	public MyLocation(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newer of the last GPS and network fixes, or null when there is none (or no
	 * permission to ask).
	 */
	public Location getLocation() {
		Location gps = lastKnown(LocationManager.GPS_PROVIDER);
		Location network = lastKnown(LocationManager.NETWORK_PROVIDER);
		if (gps == null) {
			return network;
		}
		// Compares fix times: GPS wins a tie, while a network fix at 2000 ms beats a GPS fix at
		// 1000 ms.
		if (network == null || gps.getTime() >= network.getTime()) {
			return gps;
		}
		return network;
	}

	/**
	 * A missing permission or an unknown provider counts as no fix.
	 */
	private Location lastKnown(String provider) {
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
