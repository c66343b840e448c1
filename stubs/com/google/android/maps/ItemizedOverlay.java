/*
 * Stand-in for the old Google Maps add-on for Android (com.google.android.maps), which no package
 * registry serves and which draws its tiles through the device's maps library. It keeps only the
 * members this app calls: no tiles are drawn, only the overlays.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/** Draws each item's marker with its bottom centre on the item's point. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private int populated = 0;

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes in the items created so far; draw shows only those. */
	protected final void populate() {
		populated = size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws no shadow, unlike the real overlay.
		if (shadow) return;
		Point p = new Point();
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		for (int i = 0; i < populated; i++) {
			// Creates items again on each draw; the real one caches them in populate.
			mapView.getProjection().toPixels(createItem(i).getPoint(), p);
			marker.setBounds(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
			marker.draw(canvas);
		}
	}
}
