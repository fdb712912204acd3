/*
 * Stand-in for the Baidu location SDK, which cannot be had here: the request options the app
 * sets before starting LocationClient. The stand-in accepts and ignores them; none of them
 * changes how LocationClient finds a position.
 */
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setPriority(int priority) {
	}

	public void setCoorType(String coorType) {
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
