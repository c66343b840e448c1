/*
 * Mutable holder for one position: a Location, its address text, the provider type (Network by
 * default) and a radius.
 */
package qtec.object;

import android.location.Location;

public class ItemLocate {
	
	String text = "";
	Location location = null;
	DataLocate.Type type = DataLocate.Type.Network;
	int radius = 0;
	
	public void setradius(int radius) {
		this.radius = radius;
	}
	public int getradius() {
		return this.radius;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return this.text;
	}
	public void setType(DataLocate.Type type) {
		this.type = type;
	}
	public DataLocate.Type getType() {
		return this.type;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public Location getLocation() {
		return this.location;
	}
	
	/**
	 * A fix whose longitude truncates to 0 counts as absent, so any point with a longitude between
	 * -1 and 1 reads as not located.
	 */
	public boolean isLocate() {
		return location != null && (int)location.getLongitude() != 0;
	}
	public int getServerLat() {
		// Requires a non-null location. Latitude 37.5 gives (37.5 − 33) × 1,000,000 = 4,500,000,
		// truncated toward zero.
		return (int)((location.getLatitude() - 33) * 1000000);
	}
	public int getServerLng() {
		return (int)((location.getLongitude() - 125) * 1000000);
	}
}
