/*
 * Plain holder with public fields and no constructor; all fields start null.
 */
package com.zalribex.shakeTool;

import com.google.android.maps.GeoPoint;

/** 地图图层上的一项: 位置、标题与内容 */
public class OverItemInfo
{
	public GeoPoint MgeoPoint;
	public String Title;
	public String Content;
}
