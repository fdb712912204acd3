/*
 * Stand-in for the Google Maps add-on library, which cannot be had here: an overlay of marked
 * items with one default marker. Subclasses supply the items through size() and createItem(int);
 * populate() reads them all, once they are added, and getItem(int) returns what it read. Nothing
 * is drawn and nothing calls onTap(int), since the map renderer is not rebuilt.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> items = new ArrayList<Item>();

	/** The marker is not kept: nothing is drawn. */
	protected ItemizedOverlay(Drawable defaultMarker) {
	}

	/**
	 * Sets the drawable's bounds to its intrinsic size with the bottom centre at (0, 0), so it
	 * would sit on top of its point. Returns the same drawable (null stays null).
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		if (drawable != null) {
			int width = Math.max(drawable.getIntrinsicWidth(), 0);
			int height = Math.max(drawable.getIntrinsicHeight(), 0);
			drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		}
		return drawable;
	}

	/** Replaces the items read so far with createItem(0) .. createItem(size() - 1). */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** The item read at this position by the last populate(). */
	public Item getItem(int position) {
		return items.get(position);
	}

	/** Called for a tapped item; nothing taps in this stand-in. Returns false (not handled). */
	protected boolean onTap(int index) {
		return false;
	}
}
