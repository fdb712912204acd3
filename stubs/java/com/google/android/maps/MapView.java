/*
 * Stand-in for the Google Maps add-on library, which cannot be had here. The map renderer is not
 * rebuilt: this is an empty FrameLayout that can be inflated from layout XML. It keeps a live
 * list of overlays (nothing draws them) and the centre and zoom its MapController is given.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center;
	int zoomLevel;

	/**
	 * Accepts any context, where the library's MapView throws IllegalArgumentException unless it
	 * is created in a MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The overlay list itself: changes to it are the map's overlays. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** The same controller on every call. */
	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** Ignored: no zoom controls are shown. */
	public void setBuiltInZoomControls(boolean on) {
	}
}
