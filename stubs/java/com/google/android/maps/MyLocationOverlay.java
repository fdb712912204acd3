/*
 * Stand-in for the Google Maps add-on library, which cannot be had here: the overlay that would
 * show the device's own position on a MapView. The map renderer is not rebuilt, so enabling it
 * tracks and draws nothing; it only keeps whether it is enabled.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/** No position is tracked or drawn here. */
	public void enableMyLocation() {
		// Returns nothing, where the library's enableMyLocation returns whether any location
		// provider could be enabled.
		enabled = true;
	}

	public void disableMyLocation() {
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}
}
