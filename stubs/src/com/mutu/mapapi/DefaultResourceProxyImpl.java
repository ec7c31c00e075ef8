// Stand-in for the map library's default resource proxy; overlays here draw their default marker themselves.
package com.mutu.mapapi;

import android.content.Context;

public class DefaultResourceProxyImpl implements ResourceProxy {

	public DefaultResourceProxyImpl(Context context) {
	}
}
