/*
 * Stand-in for the Google Maps add-on library, which cannot be had here: the overlay that would
 * show the device's own position on a MapView. The map renderer is not rebuilt, so enabling it
 * does nothing.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/** Ignored here: no position is tracked or drawn. */
	public void enableMyLocation() {
	}
}
