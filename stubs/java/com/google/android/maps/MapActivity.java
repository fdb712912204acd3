/*
 * Stand-in for the Google Maps add-on library, which cannot be had here. The map renderer is not
 * rebuilt: this is a plain Activity that asks its subclasses for isRouteDisplayed(), as the
 * library's MapActivity does.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
