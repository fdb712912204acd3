/*
 * Stand-in for the Baidu location SDK, which cannot be had here: the callback interface that
 * LocationClient calls on the main thread, with the two methods the app's listeners implement.
 */
package com.baidu.location;

public interface BDLocationListener {

	/** Receives the position found for a request, or null when no position is known. */
	void onReceiveLocation(BDLocation location);

	/** Point-of-interest callback. This stand-in never calls it. */
	void onReceivePoi(BDLocation poiLocation);
}
