/*
 * Stand-in for the Baidu location SDK, which cannot be had here: a position as LocationClient
 * delivers it, with the getters the app reads.
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;

	/** addrStr may be null when no address is known for the position. */
	public BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The first address line the Geocoder gave for the position, or null if there was none. */
	public String getAddrStr() {
		return addrStr;
	}
}
