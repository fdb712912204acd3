/*
 * Map overlay that draws every added OverlayItem with one marker, keeping them in a list the
 * ItemizedOverlay base reads through size() and createItem(i).
 */
package com.zalribex.shakeTool;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

/** 用同一个图标标注的一组地点 */
public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem>
{
	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	public MapItemizedOverlay(Drawable defaultMarker, Context context)
	{
		// boundCenterBottom puts the marker's bottom centre on each point.
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem overlay)
	{
		items.add(overlay);
		// populate() must follow each add so the base class reads the new item.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return items.get(i);
	}

	@Override
	public int size()
	{
		return items.size();
	}
}
