// Stand-in for the map library's resource proxy type (where overlays would take their default art).
package com.mutu.mapapi;

public interface ResourceProxy {
}
