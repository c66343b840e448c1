/*
 * Stand-in for the old Google Maps add-on for Android (com.google.android.maps), which no package
 * registry serves and which draws its tiles through the device's maps library. It keeps only the
 * members this app calls: no tiles are drawn, only the overlays.
 */
package com.google.android.maps;

public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
