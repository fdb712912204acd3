/*
 * Plain holder for one map marker, filled once by its constructor.
 */
package com.zalribex.shakeTool;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

/** 地图上的一个标注: 位置、图标、标题与内容 */
public class PointInfo
{
	public GeoPoint Mpoint;
	public Bitmap Icon;
	public String Title;
	public String Content;

	/**
	 * Stores the given references as they are, with no copy or check.
	 */
	public PointInfo(GeoPoint Mpoint, Bitmap Icon, String Title, String Content)
	{
		this.Mpoint = Mpoint;
		this.Icon = Icon;
		this.Title = Title;
		this.Content = Content;
	}
}
