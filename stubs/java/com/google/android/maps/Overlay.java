/*
 * Stand-in for the Google Maps add-on library, which cannot be had here: something kept in a
 * MapView's overlay list. The map renderer is not rebuilt, so draw() draws nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws nothing; subclasses may override it and call it through super. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
