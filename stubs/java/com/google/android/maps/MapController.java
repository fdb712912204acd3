/*
 * Stand-in for the Google Maps add-on library, which cannot be had here: moves a MapView by
 * setting the centre and zoom level it keeps. Nothing is redrawn.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	/**
	 * Stores the level unclamped and returns nothing, where the library's setZoom clamps it to the
	 * map's range and returns the new level.
	 */
	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
	}
}
