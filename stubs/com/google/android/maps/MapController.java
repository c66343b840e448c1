/*
 * Stand-in for the old Google Maps add-on for Android (com.google.android.maps), which no package
 * registry serves and which draws its tiles through the device's maps library. It keeps only the
 * members this app calls: no tiles are drawn, only the overlays.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}
}
