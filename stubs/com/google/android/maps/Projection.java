/*
 * Stand-in for the old Google Maps add-on for Android (com.google.android.maps), which no package
 * registry serves and which draws its tiles through the device's maps library. It keeps only the
 * members this app calls: no tiles are drawn, only the overlays.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Places points around the map centre at 256 * 2^zoom pixels for the whole 360 degrees. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		double pixelsPerDegree = 256.0 * (1 << mapView.getZoomLevel()) / 360.0;
		GeoPoint c = mapView.getMapCenter();
		out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 * pixelsPerDegree);
		// Latitude scales linearly here, unlike the real Mercator projection.
		out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) / 1E6 * pixelsPerDegree);
		return out;
	}
}
