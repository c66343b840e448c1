/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), which needs Google Play
 * services on the device and is not served by a package registry here. It keeps only the members
 * this app calls: the camera, the my-location fix and the markers, without tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context context;
	private final UiSettings uiSettings = new UiSettings();
	/** The markers on the map, in the order they were added. */
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private OnCameraChangeListener cameraListener;
	private OnMyLocationChangeListener myLocationListener;

	GoogleMap(Context context) {
		this.context = context;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		// Reports the target at once with no animation, unlike the real map.
		if (cameraListener != null) cameraListener.onCameraChange(update.position);
	}

	/** Hands the newest last-known fix of the device's providers to the my-location listener. */
	public void setMyLocationEnabled(boolean enabled) {
		// Needs no location permission, unlike the real map, which throws SecurityException
		// without it.
		if (!enabled || myLocationListener == null) return;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location loc = lm.getLastKnownLocation(provider);
			if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
		}
		if (best != null) myLocationListener.onMyLocationChange(best);
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void clear() {
		markers.clear();
	}
}
