/*
 * Stand-in for the old Google Maps add-on for Android (com.google.android.maps), which no package
 * registry serves and which draws its tiles through the device's maps library. It keeps only the
 * members this app calls: no tiles are drawn, only the overlays.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to be drawn again at once. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
